/*
 * Checks TileMap through the emulated device. It covers level loading, actors coming into range,
 * depth order, the camera, painting, solid cells, the cheat and debug key sequences, level ends,
 * the demo limits, restarting after death, effects and unit conversions. Each test begins with
 * Device.load because the game's static state carries over between tests. Any test that changes a
 * static switch puts it back in a finally block.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Test;

public class TileMapTest {
    @Test
    public void everyLevelLoadsToItsStartWithActorsWaitingAndACheckpoint() {
        for (int level = 4; level >= 0; --level) {
            final TileMap map = Device.load(level);
            assertEquals(101, Game.mode);
            assertEquals(40, map.mapWidth);
            // Levels 3 and 4 start with event type 2, which faces the player to the negative side.
            assertEquals(level >= 3 ? 0 : 1, map.player.direction);
        }
        // Current level -1 is the no-more-levels case; it loads the first level's map.
        Device.load(-1);
        assertEquals(101, Game.mode);
        assertTrue(TileMap.noMoreLevels);
        final TileMap map = Device.load(0);
        assertEquals(30, map.mapHeight);
        assertEquals(84, map.player.posX >> 10);
        assertEquals(90, map.player.posY >> 10);
        // Level 0's flag is 0: no pips.
        assertEquals(0, map.player.stats[19]);
        // Five placed actors, none in play before the first update.
        assertArrayEquals(new int[5], map.actorStates);
        // Moving the player away and restoring shows the load also took the checkpoint.
        map.player.setPosition(300, 300, 0);
        map.restoreState();
        assertEquals(84, map.player.posX >> 10);
    }

    @Test
    public void placedActorsComeIntoPlayWithinRangeAndChangesMergeInDepthOrder() {
        final TileMap map = Device.load(0);
        // A zero-length frame is enough to bring actor 0, near the start, into play.
        map.update(0);
        assertEquals(1, map.actorStates[0]);
        // Actor 1 stands at 800, 612 with a range of 5 tiles, 120 world units.
        map.cameraX = 800 - 121 - map.screenPixelWidth / 2;
        map.cameraY = 612 - map.screenPixelHeight / 2;
        map.update(0);
        assertEquals(0, map.actorStates[1]);
        map.cameraX = 800 - 120 - map.screenPixelWidth / 2;
        map.cameraY = 612 - map.screenPixelHeight / 2;
        map.update(0);
        assertEquals(1, map.actorStates[1]);
        assertNotNull(Device.placed(map, 1));

        // Depths 5 and -10 are added and the player is queued for removal; after one update the
        // list is sorted by depth, lowest first, without the player.
        map.spawnEffect(map.player, 0, 0, 5, 100, 100, 1);
        map.spawnEffect(map.player, 0, 0, -10, 100, 100, 1);
        map.queueRemoval(map.player);
        map.update(0);
        assertFalse(map.sprites.contains(map.player));
        assertEquals(-10, ((Actor) map.sprites.firstElement()).depth);
        assertEquals(5, ((Actor) map.sprites.lastElement()).depth);
        for (int i = 1; i < map.sprites.size(); ++i) {
            assertTrue(((Actor) map.sprites.elementAt(i - 1)).depth <= ((Actor) map.sprites.elementAt(i)).depth);
        }
    }

    @Test
    public void cameraEasesAfterThePlayerWithItsLeadInsideTheViewAndHoldsAfterDeath() {
        final TileMap map = Device.load(0);
        map.player.setPosition(480, 360, 0);
        map.update(50);
        // After one frame the camera is partway to its target, neither at its start nor there yet.
        assertTrue(map.cameraX > 0 && map.cameraX < 480 - map.screenPixelWidth / 2);
        for (int frame = 0; frame < 60; ++frame) {
            map.update(50);
        }
        // Facing the positive side, the lead is two tiles; the view aims a tenth of a screen above the feet.
        assertEquals(48, map.cameraLead);
        assertEquals(480 + 48 - map.screenPixelWidth / 2, map.cameraX);
        assertEquals(360 - map.screenPixelHeight / 10 - map.screenPixelHeight / 2, map.cameraY);

        map.player.setPosition(940, 700, 0);
        for (int frame = 0; frame < 60; ++frame) {
            map.update(50);
        }
        // Near the far corner the camera stops at the map's edge: 40 by 30 tiles of 24 units,
        // minus the view.
        assertEquals(40 * 24 - map.screenPixelWidth, map.cameraX);
        assertEquals(30 * 24 - map.screenPixelHeight, map.cameraY);

        // With no health the camera does not follow the player back.
        map.player.health = 0;
        map.player.setPosition(480, 360, 0);
        map.update(50);
        assertEquals(40 * 24 - map.screenPixelWidth, map.cameraX);
    }

    @Test
    public void paintDrawsTilesSpritesAndHudAndState5Black() {
        final TileMap map = Device.load(0);
        Game.tick(Device.g, 0);
        // Tiles are cut row by row from the 2 x 2 tileset: 0 floor, 1 wall, 2 floor, 3 decor.
        assertEquals(0x3C783C, Device.pixel(8 * 12 + 6, 8 * 12 + 6));
        assertEquals(0x5A5A5A, Device.pixel(6, 5 * 12 + 6));
        assertEquals(0x468246, Device.pixel(9 * 12 + 6, 8 * 12 + 6));
        assertEquals(0xC8B43C, Device.pixel(12 + 6, 5 * 12 + 6));
        // The player's bottom centre is 84, 90: pixels 36-47 by 29-44. Placed actor 0 at 200, 138.
        assertEquals(0xF0F0F0, Device.pixel(40, 35));
        assertEquals(0xC82828, Device.pixel(100, 62));
        // The badge, then a health bar of 2 pixels a point.
        assertEquals(0xE6C828, Device.pixel(3, 3));
        // Health 10 lights pixels 20 to 39; pixel 40 is the first past the bar.
        assertEquals(0xDF0000, Device.pixel(20 + 2 * map.player.health - 1, 7));
        assertFalse(0xDF0000 == Device.pixel(20 + 2 * map.player.health, 7));

        map.setState(5);
        map.paint(Device.g);
        assertEquals(0, Device.pixel(40, 35));
    }

    @Test
    public void solidCellsStopActors() {
        final TileMap map = Device.load(0);
        assertTrue(map.isFlagSet(map.tileAt(0, 0), 0));
        assertTrue(map.isFlagSet(map.tileAt(10, 5), 0));
        assertFalse(map.isFlagSet(map.tileAt(3, 3), 0));
        // Above and below the view are solid; beside it is not.
        assertTrue(map.isFlagSet(map.tileAt(3, -1), 0));
        assertTrue(map.isFlagSet(map.tileAt(3, 30), 0));
        assertFalse(map.isFlagSet(map.tileAt(-1, 3), 0));

        // At about 7.2 units a frame, 40 frames could carry the player 288 units left from 84. The
        // solid column 0 (units 0 to 23) stops it in column 1.
        Game.heldKeys = GameCanvas.LEFT_PRESSED;
        try {
            for (int frame = 0; frame < 40; ++frame) {
                map.update(50);
            }
        } finally {
            Game.heldKeys = 0;
        }
        assertEquals(1, (map.player.posX >> 10) / 24);
    }

    @Test
    public void aCheatSequenceDoesItsActionAndAnotherKeyStartsItOver() {
        Device.load(0);
        // The first five presses leave play running; the three after them act, reloading through
        // screen 27 with the level advanced to 1.
        Device.press(Canvas.KEY_NUM5);
        Device.press(Canvas.KEY_NUM9);
        Device.press(Canvas.KEY_NUM9);
        Device.press(Canvas.KEY_NUM5);
        Device.press(Canvas.KEY_NUM1);
        assertEquals(101, Game.mode);
        Device.press(Canvas.KEY_NUM9);
        Device.press(Canvas.KEY_NUM9);
        Device.press(Canvas.KEY_NUM1);
        assertEquals(27, Game.mode);
        assertEquals(1, Settings.currentLevel);
    }

    @Test
    public void debugOverlayKeyWorksOnlyAfterUnlocking() {
        Device.load(0);
        // * after 5 does nothing, and after 7, 7, 7 it turns on the overlay and DebugInfo; *
        // followed by 7, 7, 7 leaves the overlay off.
        Device.press(Canvas.KEY_NUM5);
        Device.press(Canvas.KEY_STAR);
        assertFalse(TileMap.debugOverlay);
        Device.press(Canvas.KEY_NUM7);
        Device.press(Canvas.KEY_NUM7);
        Device.press(Canvas.KEY_NUM7);
        Device.press(Canvas.KEY_STAR);
        assertTrue(TileMap.debugOverlay);
        assertTrue(DebugInfo.enabled);
        Device.press(Canvas.KEY_STAR);
        Device.press(Canvas.KEY_NUM7);
        Device.press(Canvas.KEY_NUM7);
        Device.press(Canvas.KEY_NUM7);
        assertFalse(TileMap.debugOverlay);
    }

    @Test
    public void aLevelsEndOpensTheNextUntilTheDemoLimitOrTheLastLevel() {
        TileMap map = Device.load(1);
        // maxLevel is lowered first to show that ending level 1 raises it to the level opened
        // next.
        Settings.maxLevel = 0;
        map.setState(3);
        Game.tick(Device.g, 0);
        assertEquals(27, Game.mode);
        assertEquals(2, Settings.currentLevel);
        assertEquals(2, Settings.maxLevel);

        // levelLimit - 1 is 3: with the demo on, ending it shows the limit message instead of
        // loading level 4.
        map = Device.load(Game.levelLimit - 1);
        map.setState(3);
        Game.tick(Device.g, 0);
        assertEquals(33, Game.mode);
        assertEquals(Game.levelLimitMessage, Game.pendingMessage);

        // With the demo off, ending level 4 completes the game and records it as the highest
        // level.
        Game.features[2] = false;
        try {
            map = Device.load(4);
            map.setState(3);
            Game.tick(Device.g, 0);
        } finally {
            Game.features[2] = true;
        }
        assertEquals(18, Game.mode);
        assertTrue(Game.gameCompleted);
        assertEquals(4, Settings.maxLevel);
    }

    @Test
    public void playPastTheDemoTimeShowsTimeUp() {
        Device.load(0);
        // One millisecond over the limit is enough for the next frame to stop play.
        Game.playTime = Game.timeLimit + 1;
        try {
            Game.tick(Device.g, 0);
        } finally {
            Game.playTime = 0;
        }
        assertEquals(33, Game.mode);
        assertEquals(Game.timeUpMessage, Game.pendingMessage);
    }

    @Test
    public void deathRestartsTheLevelFromItsCheckpoint() {
        final TileMap map = Device.load(0);
        Game.tick(Device.g, 0);
        final Actor placed = Device.placed(map, 0);
        placed.setPosition(300, 300, 0);
        map.player.setPosition(300, 300, 0);
        map.player.health = 0;
        // The first frame sees no health and changes state, the second moves to screen 102, and
        // the third restores the checkpoint.
        Game.tick(Device.g, 0);
        Game.tick(Device.g, 0);
        assertEquals(102, Game.mode);
        Game.tick(Device.g, 0);
        assertEquals(101, Game.mode);
        assertEquals(84, map.player.posX >> 10);
        assertEquals(10, map.player.health);
        // The placed actor goes back to its start, 200, and to not yet in play.
        assertEquals(200, placed.posX >> 10);
        assertEquals(0, map.actorStates[0]);
    }

    @Test
    public void effectsTakeTheirTimeFromTheSourceAndGoWhenItRunsOut() {
        final TileMap map = Device.load(0);
        Game.tick(Device.g, 0);
        // getKeyCode(FIRE) gives a key whose game action is FIRE, so the press sets FIRE_PRESSED
        // and the player fires.
        Device.press(Device.canvas.getKeyCode(Canvas.FIRE));
        final Actor fired = (Actor) map.layerSprites.lastElement();
        assertEquals(17, fired.type);
        assertEquals(300, fired.timers[0]);
        // The effect's timer is 300 ms: after 299 it is still there, and 1 ms more brings it to 0.
        map.update(299);
        assertTrue(map.sprites.contains(fired));
        map.update(1);
        assertFalse(map.sprites.contains(fired));

        // Source types 1, 2 (with stats[40] set) and 3 (in animation 4), in that order.
        map.player.stats[40] = 1;
        map.player.setAnimation(4, true);
        for (int type = 1; type <= 3; ++type) {
            map.player.type = type;
            map.spawnEffect(map.player, 0, 0, 1, 100, 100, 1);
        }
        map.player.type = 0;
        map.update(0);
        final int count = map.layerSprites.size();
        final Actor[] effects = new Actor[3];
        // The three effects are the last three in layerSprites, in spawn order.
        for (int i = 0; i < 3; ++i) {
            effects[i] = (Actor) map.layerSprites.elementAt(count - 3 + i);
        }
        assertEquals(200, effects[0].timers[0]);
        assertTrue(effects[0].hasState(0));
        assertEquals(4000, effects[1].timers[0]);
        assertTrue(effects[1].hasState(-1));
        assertEquals(200, effects[2].timers[0]);
        assertTrue(effects[2].hasState(0));
    }

    @Test
    public void findReinsertAndQueueRemovalWorkOnTheMergedLists() {
        final TileMap map = Device.load(0);
        assertNull(map.findActorById(3));
        map.update(0);
        // Level 0's type 1 event gives flag 3 the value 2; flag 0 is 0, placed actor 0, not the player.
        assertEquals(2, map.findActorById(3).id);
        assertEquals(0, map.findActorById(0).id);

        final Actor player = map.player;
        player.depth = 100;
        // With depth 100 the player is moved to the end of the depth-ordered list.
        map.reinsertActor(player);
        assertSame(player, map.sprites.lastElement());

        map.queueRemoval(player);
        // Adding back after queueing for removal keeps the player through the next update; a later
        // queueRemoval takes effect only at the following update.
        map.addActor(player);
        map.update(0);
        assertTrue(map.sprites.contains(player));
        map.queueRemoval(player);
        assertTrue(map.sprites.contains(player));
        map.update(0);
        assertFalse(map.sprites.contains(player));
    }

    @Test
    public void screenUnitsTruncateAndCeilHalfRoundsAwayFromZero() {
        // Halving truncates toward zero, while ceilHalf rounds an odd half away from zero.
        assertEquals(12, TileMap.toScreenUnits(25));
        assertEquals(-12, TileMap.toScreenUnits(-25));
        assertEquals(4, TileMap.ceilHalf(7));
        assertEquals(-4, TileMap.ceilHalf(-7));
        assertEquals(4, TileMap.ceilHalf(8));
    }

    @Test
    public void unloadDropsTheLevelAndReleasesItsImages() throws Exception {
        final TileMap map = Device.load(0);
        final Image art = Game.loadImage(3);
        map.unload();
        assertNull(map.player);
        assertNull(map.sprites);
        // After unload the image cache no longer holds id 3, so loading it again makes a new
        // Image.
        assertNotSame(art, Game.loadImage(3));
    }
}
