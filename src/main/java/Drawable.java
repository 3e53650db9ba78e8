import javax.microedition.lcdui.Graphics;

/**
 * What the game loop drives each frame: update with the elapsed milliseconds, then paint.
 */
public interface Drawable {
    /**
     * Returns the screen to switch Game.mode to, or 0 to stay on this one.
     */
    int update(int elapsed);

    void paint(Graphics g);
}
