/*
 * Sets up a windowless emulator once, when the class is first used, and gives tests a 176 by 208
 * off-screen image to draw into instead of the canvas. load, press, placed and pixel drive
 * Game.tick the way the canvas loop does and read back the results. The static state is shared by
 * every test, so each test starts from a load.
 */
import java.io.InputStream;
import java.util.ArrayList;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * MicroEmulator's default device without a window, set up once as its Headless start does, and
 * the game started on it as GameMIDlet's canvas starts it.
 */
final class Device {
    static final int WIDTH = 176;
    static final int HEIGHT = 208;
    static Image screen;
    static Graphics g;
    static GameMIDlet.Screen canvas;

    static {
        final EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(final String name) {
                return Device.class.getResourceAsStream(name);
            }

            public boolean platformRequest(final String url) {
                return false;
            }
        };
        new Common(context).initParams(new ArrayList(), new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // Screen size is set before the map is made, as run does on the device.
        Game.screenWidth = WIDTH;
        Game.screenHeight = HEIGHT;
        screen = Image.createImage(WIDTH, HEIGHT);
        g = screen.getGraphics();
        // Made only so press can call its keyPressed; its thread is never started, so frames run
        // only when a test ticks.
        canvas = new GameMIDlet.Screen();
        new TileMap();
    }

    /**
     * Loads level through screen 27, as the game does, and returns the map in play.
     */
    static TileMap load(final int level) {
        Settings.currentLevel = level;
        // Resets the loading step, so the level loads from its start even if the last load
        // finished.
        Game.finishLevel();
        Game.setScreen(27);
        // At most 200 frames of 50 ms; a load that never reaches 100 leaves mode at 27 for the
        // caller's assertions to catch.
        for (int frame = 0; frame < 200 && Game.mode == 27; ++frame) {
            Game.tick(g, 50);
        }
        return Actor.map;
    }

    /**
     * A key pressed on the canvas, then one frame.
     */
    static void press(final int keyCode) {
        canvas.keyPressed(keyCode);
        // Zero elapsed time, so the frame acts on the key without time passing; tick then clears
        // the pressed keys.
        Game.tick(g, 0);
    }

    static Actor placed(final TileMap map, final int id) {
        for (int i = 0; i < map.sprites.size(); ++i) {
            if (((Actor) map.sprites.elementAt(i)).id == id) {
                return (Actor) map.sprites.elementAt(i);
            }
        }
        return null;
    }

    static int pixel(final int x, final int y) {
        final int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha, so colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }
}
