import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A sprite definition, whose art is one image resource (-1 for none), or an actor's own sprite
 * made from one. Sizes are world units, twice the image's pixels; x, y is the bottom centre.
 */
public final class SpriteType {
    /**
     * For a level's sprite type index, the resource id of its image.
     */
    public static int[] resourceIds = {6, 7, 8};

    public final int id;
    /**
     * The definition this sprite was made from; a definition's own source is itself.
     */
    public SpriteType source = this;
    public int x;
    public int y;
    Image image;

    public SpriteType(final int id) throws IOException {
        this.id = id;
        load();
    }

    /**
     * Shares the definition's image. x and y start at 0 until the actor sets them.
     */
    SpriteType(final SpriteType definition) {
        id = definition.id;
        source = definition;
        image = definition.image;
    }

    public final void load() throws IOException {
        // -1 loads nothing and leaves image null.
        if (id != -1) {
            // This goes through the cache, so sprites with the same id share one Image.
            image = Game.loadImage(id);
        }
    }

    public final int width() {
        return TileMap.toPixels(image.getWidth());
    }

    public final int height() {
        return TileMap.toPixels(image.getHeight());
    }

    public final int frameWidth() {
        return width();
    }

    public final int frameHeight() {
        return height();
    }

    public final int offsetX() {
        // A 24-unit frame gives -12, which puts x at the centre. offsetY puts y at the bottom.
        return -(frameWidth() >> 1);
    }

    public final int offsetY() {
        return -frameHeight();
    }
}
