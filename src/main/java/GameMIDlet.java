/*
 * Starts the game once and then runs it on a canvas thread. Each pass polls the held keys, runs
 * Game.tick with the real milliseconds since the last pass, flushes and sleeps 50 ms. Key events
 * are added to Game.pressedKeys between passes.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the canvas, whose thread runs Game.tick about every 50 ms.
 */
public final class GameMIDlet extends MIDlet {
    private Screen screen;

    protected void startApp() {
        // startApp runs again after a pause, so the canvas and its thread are made only the first
        // time.
        if (screen == null) {
            screen = new Screen();
            Display.getDisplay(this).setCurrent(screen);
            new Thread(screen).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(final boolean unconditional) {
    }

    static final class Screen extends GameCanvas implements Runnable {
        Screen() {
            // false keeps key events coming, so keyPressed is called.
            super(false);
        }

        public void run() {
            Game.screenWidth = getWidth();
            Game.screenHeight = getHeight();
            new TileMap();
            Settings.currentLevel = 0;
            Game.setScreen(27);
            final Graphics g = getGraphics();
            long last = System.currentTimeMillis();
            while (true) {
                final long now = System.currentTimeMillis();
                Game.heldKeys = getKeyStates();
                Game.tick(g, (int) (now - last));
                last = now;
                flushGraphics();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {}
            }
        }

        protected void keyPressed(final int keyCode) {
            if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                // Number keys start at bit 10: key 5 sets 1 << 15.
                Game.pressedKeys |= 1 << (10 + keyCode - KEY_NUM0);
            } else if (keyCode == KEY_STAR) {
                Game.pressedKeys |= 1 << 9;
            } else {
                // Game actions line up with GameCanvas's key-state bits: FIRE is 8, so 1 << 8
                // equals FIRE_PRESSED.
                Game.pressedKeys |= 1 << getGameAction(keyCode);
            }
        }
    }
}
