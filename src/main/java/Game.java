import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An instance is a piece of an image: a whole image, or one tile of a tileset. The static part
 * runs the game: resources, screens, keys and the demo limits.
 */
public final class Game {
    /**
     * The current screen: 27 loads level Settings.currentLevel, 101 plays, 102 restarts the level
     * from its checkpoint, 18 says the game is complete and 33 shows pendingMessage.
     */
    public static int mode;
    /**
     * Filled in from the canvas before the first tick.
     */
    public static int screenWidth;
    public static int screenHeight;

    /**
     * features[2] is this build's demo switch: while it is on, play stops after timeLimit
     * milliseconds of playTime and before level levelLimit.
     */
    public static boolean[] features = {false, false, true};
    public static int playTime;
    /**
     * 300000 ms is five minutes.
     */
    public static int timeLimit = 300000;
    public static int levelLimit = 4;
    public static String timeUpMessage = "Demo: time is up";
    public static String levelLimitMessage = "Demo: last level reached";
    public static String pendingMessage;
    public static boolean gameCompleted;
    public static boolean debugEnabled = true;

    /**
     * Keys pressed since the last frame: number key n is 1 << (10 + n), '*' is 1 << 9, arrows and
     * fire are 1 << their game action.
     */
    public static int pressedKeys;
    /**
     * Arrows and fire held down, as GameCanvas.getKeyStates gives them.
     */
    public static int heldKeys;

    private static int loadingStep;
    private static Hashtable images = new Hashtable();
    private static Random randomSource = new Random();

    private final Image image;
    private int left;
    private int top;
    private int width;
    private int height;

    public Game(final Image image) {
        this.image = image;
        width = image.getWidth();
        height = image.getHeight();
    }

    public final void draw(final Graphics g, final int x, final int y) {
        g.drawRegion(image, left, top, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Cuts image into w-by-h pieces, row by row: piece index = row * columns + column.
     */
    public static Game[] splitTiles(final Game image, final int w, final int h) {
        // Leftover pixels past the last whole column or row are dropped. An image 50 wide cut 24
        // wide gives 2 columns.
        final int columns = image.width / w;
        final Game[] tiles = new Game[columns * (image.height / h)];
        for (int i = 0; i < tiles.length; ++i) {
            tiles[i] = new Game(image.image);
            // With 2 columns, piece 3 is column 1 of row 1.
            tiles[i].left = image.left + i % columns * w;
            tiles[i].top = image.top + i / columns * h;
            tiles[i].width = w;
            tiles[i].height = h;
        }
        return tiles;
    }

    /**
     * A resource id names the jar file "/" + id in decimal.
     */
    public static InputStream openResource(final int id) {
        return Game.class.getResourceAsStream("/" + id);
    }

    /**
     * Kept by id until releaseResource or prepareLoading drops it.
     */
    public static Image loadImage(final int id) throws IOException {
        Image loaded = (Image) images.get(new Integer(id));
        if (loaded == null) {
            loaded = Image.createImage(openResource(id));
            images.put(new Integer(id), loaded);
        }
        return loaded;
    }

    public static void releaseResource(final int id, final int unused) {
        images.remove(new Integer(id));
    }

    /**
     * A count, then that many big-endian ints.
     */
    public static int[] readIntTable(final int id) throws IOException {
        final DataInputStream in = new DataInputStream(openResource(id));
        final int[] table = new int[in.readInt()];
        for (int i = 0; i < table.length; ++i) {
            table[i] = in.readInt();
        }
        in.close();
        return table;
    }

    public static short readShort(final byte[] bytes, final int offset) {
        // The low byte is masked so its sign extension can't overwrite the high byte. Bytes 0x01
        // and 0xFF give 511, not -1.
        return (short) ((bytes[offset] << 8) | (bytes[offset + 1] & 0xFF));
    }

    /**
     * The first step of every load: frees what the level before held.
     */
    public static void prepareLoading() {
        images.clear();
    }

    public static void setScreen(final int screen) {
        mode = screen;
    }

    /**
     * The finished level is done with: screen 27 loads the next one from step 0.
     */
    public static void finishLevel() {
        loadingStep = 0;
    }

    public static boolean isKeyPressed(final int keys) {
        return (pressedKeys & keys) != 0;
    }

    /**
     * From min to max, both included.
     */
    public static int random(final int min, final int max) {
        // max must not be less than min, because nextInt rejects a bound of 0 or less. random(1,
        // 6) calls nextInt(6).
        return min + randomSource.nextInt(max - min + 1);
    }

    /**
     * One frame of the current screen, drawn into g; the keys pressed are then cleared.
     */
    public static void tick(final Graphics g, final int elapsed) {
        final TileMap map = Actor.map;
        switch (mode) {
            case 27: {
                // loadStep returns progress out of 100. The bar fills (screenWidth - 20) * step /
                // 100 pixels, so 78 of 156 at step 50 on a 176 screen.
                loadingStep = map.loadStep(loadingStep);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xFFFFFF);
                // drawRect covers width + 1 pixels, so the outline spans the same 156 pixels as a
                // full bar.
                g.drawRect(10, screenHeight / 2, screenWidth - 21, 6);
                g.fillRect(10, screenHeight / 2, (screenWidth - 20) * loadingStep / 100, 6);
                if (loadingStep == 100) {
                    setScreen(101);
                }
                break;
            }
            case 101: {
                final Drawable level = map;
                final int next = level.update(elapsed);
                if (next != 0) {
                    setScreen(next);
                }
                // A finished level is unloaded by update and is not painted.
                if (mode == 101) {
                    level.paint(g);
                }
                break;
            }
            case 102: {
                // A restore switches straight back to play and paints nothing this frame.
                map.restoreState();
                setScreen(101);
                break;
            }
            case 18:
            case 33: {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xFFFFFF);
                g.drawString(mode == 18 ? "Game complete" : pendingMessage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.BASELINE);
                break;
            }
        }
        // A press counts for one frame only, whichever screen is showing.
        pressedKeys = 0;
    }
}
