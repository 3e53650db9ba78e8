/*
 * Keeps one map object's state and moves it a frame at a time. Each update counts timers down,
 * steers the player from the keys and retires a spent type-17 effect through the shared map. It
 * then moves x and y separately, refusing a step into a solid cell, and copies the whole-unit
 * position into the actor's own sprite for draw. saveState and restoreState keep one snapshot, and
 * restoreState needs a saveState first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Something on the map: the player (type 0), an effect (type 17) or a placed actor. Positions
 * are world units, posX and posY with 10 fractional bits; speeds are world units a second.
 */
public class Actor {
    /**
     * About 7.2 world units a frame at 50 ms: 144 * 50 * 1024 / 1000 = 7372 fixed-point units.
     */
    private static final int WALK_SPEED = 144;

    /**
     * Shared by every actor; update and isSolid read it, so it must be set before the first
     * update.
     */
    public static TileMap map;

    public SpriteType sprite;
    public int type;
    public byte[] script;
    public int updateMode;
    /**
     * A placed actor's index in its level; -1 for others.
     */
    public int id = -1;
    public int posX;
    public int posY;
    public int depth;
    public int health = 10;
    /**
     * 0 faces the negative side.
     */
    public int direction = 1;
    public int speed;
    public int verticalSpeed;
    public int[] stats = new int[45];
    public int[] timers = new int[4];
    public int[] counters = new int[4];

    private boolean active;
    private int animation = -1;
    private int[] saved;
    private int[][] savedArrays;

    public Actor(final SpriteType definition, final int type, final boolean active, final byte[] script, final int x, final int y, final int updateMode) {
        // A copy, so each actor has its own x and y while sharing the definition's image.
        sprite = new SpriteType(definition);
        this.type = type;
        this.active = active;
        this.script = script;
        this.updateMode = updateMode;
        if (type == 0) {
            stats[19] = 3;
        }
        setPosition(x, y, 0);
    }

    public final void setPosition(final int x, final int y, final int z) {
        posX = x << 10;
        posY = y << 10;
        depth = z;
        sprite.x = x;
        sprite.y = y;
    }

    /**
     * Counts the timers down, lets the player follow the keys, and moves, but not into a cell
     * whose tile has flag 0 (solid) set.
     */
    public void update(final int elapsed) {
        for (int i = 0; i < timers.length; ++i) {
            timers[i] = Math.max(0, timers[i] - elapsed);
        }
        if (this == map.player) {
            final int keys = Game.heldKeys;
            if ((keys & GameCanvas.LEFT_PRESSED) != 0) {
                direction = 0;
            } else if ((keys & GameCanvas.RIGHT_PRESSED) != 0) {
                direction = 1;
            }
            // Speed is only a size, and direction gives it a sign when moving. With both arrows
            // held, direction is 0 and the speed still applies.
            speed = (keys & (GameCanvas.LEFT_PRESSED | GameCanvas.RIGHT_PRESSED)) != 0 ? WALK_SPEED : 0;
            verticalSpeed = (keys & GameCanvas.UP_PRESSED) != 0 ? -WALK_SPEED : (keys & GameCanvas.DOWN_PRESSED) != 0 ? WALK_SPEED : 0;
            // Fire counts once per key press, not while held, since it reads the pressed keys that
            // Game.tick clears each frame.
            if (Game.isKeyPressed(GameCanvas.FIRE_PRESSED)) {
                map.spawnEffect(this, 1, 2 * WALK_SPEED, 1, posX >> 10, posY >> 10, direction);
            }
            if (health <= 0) {
                map.setState(2);
            }
        } else if (type == 17 && timers[0] == 0) {
            map.queueRemoval(this);
        }
        final int dx = (direction == 0 ? -speed : speed) * elapsed * 1024 / 1000;
        // x is tried first and y then from the new x, so a blocked axis still lets the actor slide
        // along the other.
        if (!isSolid(posX + dx, posY)) {
            posX += dx;
        }
        final int dy = verticalSpeed * elapsed * 1024 / 1000;
        if (!isSolid(posX, posY + dy)) {
            posY += dy;
        }
        sprite.x = posX >> 10;
        sprite.y = posY >> 10;
    }

    private static boolean isSolid(final int x, final int y) {
        // Only the single point x, y is tested; integer division puts units -23 to -1 in column 0.
        return map.isFlagSet(map.tileAt((x >> 10) / map.tileWidth, (y >> 10) / map.tileHeight), 0);
    }

    public final void draw(final Graphics g, final int dx, final int dy) {
        // Bottom centre minus half the width and the full height gives the top-left: a 24 by 32
        // frame at 84, 90 starts at 72, 58, screen pixels 36, 29.
        final int x = TileMap.toScreenUnits(sprite.x + sprite.offsetX()) + dx;
        final int y = TileMap.toScreenUnits(sprite.y + sprite.offsetY()) + dy;
        g.drawImage(sprite.image, x, y, Graphics.TOP | Graphics.LEFT);
        if (TileMap.debugOverlay) {
            g.setColor(0xFF00FF);
            g.drawRect(x, y, TileMap.toScreenUnits(sprite.frameWidth()) - 1, TileMap.toScreenUnits(sprite.frameHeight()) - 1);
        }
    }

    public final boolean isActive() {
        return active;
    }

    public final void setActive(final boolean active) {
        this.active = active;
    }

    public final void setAnimation(final int animation, final boolean restart) {
        this.animation = animation;
    }

    public final boolean hasState(final int animation) {
        return this.animation == animation;
    }

    public final void saveState() {
        saved = new int[] {posX, posY, depth, direction, speed, verticalSpeed, health};
        // Arrays are cloned on save and again on restore, so one snapshot can be restored any
        // number of times.
        savedArrays = new int[][] {(int[]) stats.clone(), (int[]) timers.clone(), (int[]) counters.clone()};
    }

    public final void restoreState() {
        // Throws if saveState has never run.
        posX = saved[0];
        posY = saved[1];
        depth = saved[2];
        direction = saved[3];
        speed = saved[4];
        verticalSpeed = saved[5];
        health = saved[6];
        stats = (int[]) savedArrays[0].clone();
        timers = (int[]) savedArrays[1].clone();
        counters = (int[]) savedArrays[2].clone();
        sprite.x = posX >> 10;
        sprite.y = posY >> 10;
    }
}
