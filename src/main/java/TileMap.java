/*
 * Loads one level from a resource stream in numbered stages, then runs and paints it frame by
 * frame. A caller passes the returned step back into loadStep until it returns 100, then calls
 * update and paint each frame, and unload once update reaches state 3. Actors go through pending
 * queues that are applied in one batch per update. Tile, collision and flag data answer tileAt and
 * isFlagSet queries, and the camera follows a focus actor with lead and easing. Tiles reach the
 * screen through a static, wrapping off-screen image shared by every instance, drawn at half the
 * map scale: a 24-unit map tile appears as a 12-pixel cell.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * In update, state 0 runs the level and state 2 makes update return 102. State 3 unloads the level
 * and moves to the next screen. In paint, state 0 draws, state 3 draws nothing and state 5 fills
 * the screen black.
 */
public final class TileMap implements Drawable {
    /**
     * Read by update and paint, written by setState, by loadStep (set to 0), by the debug finish
     * sequence (set to 3) and by restoreState.
     */
    public int state;

    /**
     * One Actor per placement record in the level stream, in stream order; the index is also the
     * actor's id and its slot in actorStates.
     */
    private Actor[] actors;

    /**
     * Draw list kept sorted by ascending depth. A new entry goes before the first entry with a
     * strictly greater depth, so equal depths keep the order in which they were added.
     */
    public Vector       sprites;

    /**
     * Number of leading entries of sprites that paint draws before the tile layer; it rises on
     * each depth -10 addition and falls on each depth -10 removal.
     */
    private int underTilesCount;

    /**
     * Actors that update runs first each frame; addActor queues an actor here only when its
     * updateMode is not 0.
     */
    public  Vector      activeSprites;

    /**
     * Every actor that has been added; findActorById searches only this list, so a placed actor
     * cannot be found until it has been brought into play.
     */
    private Vector      creatures;

    /**
     * addedSprites, removedSprites, activatedSprites and deferredSprites hold changes requested
     * during a frame. update applies them after all actors have run, so the live lists do not
     * change while they are being iterated.
     */
    private Vector addedSprites = new Vector();

    private Vector      removedSprites = new Vector();

    private Vector      activatedSprites = new Vector();

    private Vector      deferredSprites = new Vector();

    /**
     * Created in loadStep only for a start event of type 0 or 2; unload, saveState, paint and
     * updateCamera all dereference it.
     */
    public Actor         player;

    /**
     * Holds only actors whose type is in the fixed list checked by addActor, filled through
     * deferredSprites.
     */
    public Vector      layerSprites;

    /**
     * Flag rows indexed by tile number; tileAt returns indices into this array and isFlagSet reads
     * row[flag] == 1.
     */
    private byte[][]   tileRows;

    /**
     * Indices of the four built-in rows appended after the rows read from the level; loadStep
     * assigns them consecutively starting at the count of stored rows.
     */
    private static int fillTile;
    private static int topTile;
    private static int sideTile;
    private static int bottomTile;

    private static byte[] solidRow;
    /**
     * solidRow, flagRow and solidRowCopy all end up referring to this one array, so fillTile,
     * topTile and bottomTile share a row with flag 0 set and the other five clear; a write to one
     * is seen by all three.
     */
    private static byte[] flagRow = solidRow = new byte[]{1, 0, 0, 0, 0, 0};
    /**
     * Used for sideTile, so every flag reads as clear beside the viewport.
     */
    private static byte[] blankRow = {0, 0, 0, 0, 0, 0};
    private static byte[] solidRowCopy = solidRow;

    /**
     * 12-by-12 pieces cut from the level's tileset image; redrawBuffer indexes it with tile values
     * below 40.
     */
    private Game[]          tileImages;

    /**
     * Visual tile layer, row-major with mapWidth entries per row, one unsigned byte per cell.
     */
    private byte[] tileIndices;

    /**
     * Map size in tiles; mapPixelWidth and mapPixelHeight are the same in map units (tiles times
     * 24).
     */
    public int          mapWidth;
    public int          mapHeight;
    private int         mapPixelWidth;
    public int          mapPixelHeight;

    /**
     * Map units per tile. Screen drawing halves map units (offsets use * 12 / 24), so a 24-unit
     * tile becomes a 12-pixel cell.
     */
    public int          tileWidth = 24;
    public int          tileHeight = 24;
    /**
     * Top-left corner of the visible area in map units.
     */
    public int          cameraX;
    public int cameraY;
    /**
     * Copied from Game.screenWidth in pixels; screenPixelWidth is the same width doubled into map
     * units, for example 176 pixels become 352 units.
     */
    public int          screenWidth;
    private int         screenHeight;

    public int          screenPixelWidth;
    public int          screenPixelHeight;

    /**
     * Tile bounds derived by setViewport from the viewport in map units; tileAt treats rows before
     * firstRow, rows from lastRow on, and columns outside firstCol..lastCol-1 as outside the view.
     */
    private int firstCol;
    private int firstRow;
    private int lastCol;
    private int lastRow;

    /**
     * Camera limits in map units. setViewport keeps each span at least one unit larger than the
     * screen.
     */
    private int  viewPixelX;
    public int  viewPixelY;
    private int  viewPixelWidth;
    public int  viewPixelHeight;

    /**
     * Shake state: shakeTimer is -1 while idle and counts down in milliseconds while active;
     * shakeDelta alternates sign each frame and is added to cameraY in paint.
     */
    private int shakeTotal;
    private int shakeDelta;
    private int shakeAmount;
    private int shakeTimer = -1;

    /**
     * Actor the camera follows while lastFocusX is -1; reset to the player by loadStep and
     * restoreState.
     */
    private Actor focusActor;

    /**
     * A lastFocusX of -1 selects following mode; otherwise lastFocusX and lastFocusY are used as a
     * fixed camera target and the lag values are cleared.
     */
    private int lastFocusX = -1;
    private int lastFocusY = -1;
    /**
     * Maximum camera speed in map units per second; -1 leaves the eased step uncapped.
     */
    private int scrollSpeedLimit = -1;

    /**
     * levelIndex selects entries in the per-level tables and the level resource table; levelTier
     * selects the tileset.
     */
    private int levelIndex;
    private int levelTier;

    /**
     * Optional layer read only when the stream's leading boolean is true.
     */
    private byte[] overlayTiles;
    private int overlayWidth;
    private int overlayHeight;

    /**
     * Collision layer of tileRows indices, collisionWidth per row, with its own size separate from
     * the visual map; stored -1 cells are rewritten to fillTile during loading.
     */
    private byte[] collisionMap;
    private int collisionWidth;
    private int collisionHeight;

    /**
     * Parallel arrays, one slot per sprite definition in the level; a definition whose first byte
     * has its high bit set leaves every slot at its default value.
     */
    private SpriteType[]      spriteDefs;
    private byte[][]      spriteScripts;
    private byte[]       spriteFlags;
    private boolean[]   spriteVisible;
    private int[]   spriteRangeX;
    private int[]   spriteRangeY;

    /**
     * Parallel arrays, one slot per placed actor. actorStates holds 0 while the actor waits for
     * the camera and 1 once update has added it.
     */
    private byte[] actorDefIndex;
    private short[]         actorTileX;
    private short[]         actorTileY;
    public int[]    actorStates;

    /**
     * Forty slots filled by type-1 level events; findActorById treats a slot's value as an actor
     * id.
     */
    private short[] flagValues;
    /**
     * At most the first five entries are recorded by saveState.
     */
    private Vector      popups;

    public  boolean autoScroll = true;
    private boolean frozen = false;

    /**
     * Camera centre in map units, refreshed each update and compared with each waiting actor's
     * activation range.
     */
    private int centerX;
    private int centerY;

    /**
     * Drawn at screen position (1, 1) after the sprites.
     */
    private Game hudBadge;

    /**
     * Static, so unload must null them to force fresh definitions on the next load.
     */
    private static SpriteType iconDef;
    private static SpriteType cursorDef;
    public static SpriteType blankDef;

    public static int turnCount;
    public static boolean noMoreLevels;
    private static long elapsedTicks = 0L;

    /**
     * Per-level tables indexed by levelIndex. After a constructor run completes they are replaced
     * by the five-entry defaults below, and levelDepths.length then sets how many levels update
     * counts before reporting the game complete.
     */
    private static int[] levelDepths = {0, 0, 0, 1, 1, 1, 2, 2, 2};
    public static int[] levelScales = {1, 1, 1, 1, 1, 1, 1, 1, 1};
    private static int[] levelFlags = {0, 1, 1, 0, 1, 1, 1, 1, 1};
    private static int[] levelBackgrounds = {0, 0, 0, 0, 15365144, 15365144, 0, 0, 0};

    private static int[] defaultDepths = {0, 0, 0, 1, 1};
    private static int[] defaultScales = {1, 1, 1, 1, 1};
    private static int[] defaultFlags = {0, 1, 1, 1, 1};
    private static int[] defaultBackgrounds = {328708, 328708, 328708, 328708, 328708};

    /**
     * Colour used to clear the screen, the tile buffer and empty buffer cells; taken from
     * levelBackgrounds at load.
     */
    private static int backgroundColor = 0;

    /**
     * Open only between the stage that creates it and the stage that closes it; the stages in
     * between read from it in a fixed order.
     */
    private DataInputStream levelStream;

    /**
     * Needed only to shift placement positions and released as soon as the placements are read.
     */
    private byte[] spriteMoveTypes;

    /**
     * Last position event read from the stream; later events of types 0, 2, 3 or 4 overwrite
     * earlier ones, and eventType decides whether a player is created.
     */
    private int eventType;
    private int eventX;
    private int eventY;

    /**
     * Each key sequence pairs a step counter with a key array. A press of the expected key
     * advances the step, any other press resets it to 0, and reaching the array length toggles or
     * triggers the effect and restarts at 0.
     */
    private static int finishLevelStep = 0;
    private static int[] finishLevelKeys = {524288, 524288, 2048};
    private static int killPlayerStep = 0;
    private static int[] killPlayerKeys = {2048, 524288, 524288};
    private static int godModeStep = 0;
    private static int[] godModeKeys = {524288, 524288, 524288};
    private static boolean godMode = false;
    private static int unlockStep = 0;
    private static int[] unlockKeys = {131072, 131072, 131072};
    private static boolean cheatsUnlocked = false;
    static boolean debugOverlay = false;
    static boolean debugPaths = false;
    private static int tilesStep = 0;
    private static int[] tilesKeys = {8192, 8192, 8192};
    private static boolean tilesVisible = true;
    private static int soundStep = 0;
    private static int[] soundKeys = {2048, 2048, 2048};
    private static boolean soundOn = true;

    /**
     * lastTickTime tracks wall-clock time for Game.playTime. phase is set to 2 on load; paint
     * hides four actor types while it is 0, and update turns 3 back into 2.
     */
    private static long lastTickTime = 0L;
    private static int phase;

    private SpriteType effectDef;

    /**
     * Horizontal look-ahead in map units, moved 5 per camera update and bounded by two tiles
     * either way.
     */
    public int cameraLead;
    /**
     * In following mode the camera is eased as an offset from the focus point: lagX and lagY are
     * the current offset and lagTargetX and lagTargetY the wanted one.
     */
    private int lagX;
    private int lagY;
    private int lagTargetX;
    private int lagTargetY;
    /**
     * When true the lead keeps moving even while the player's speed is 0.
     */
    private boolean alwaysLead = true;

    /**
     * Forces paint to clear and refill the whole tile buffer on its next frame; set by loadStep
     * and restoreState.
     */
    private static boolean bufferDirty = true;

    /**
     * Shared by all instances and created once. Its size is whole 12-pixel cells covering the
     * screen plus one or two spare cells, so a cell can scroll in before it is visible.
     */
    private static Image tileBuffer;
    private static Graphics tileBufferGraphics;
    private static int bufferWidth;
    private static int bufferHeight;

    /**
     * Camera movement of the last updateCamera call and running scroll phases wrapped by the
     * screen size.
     */
    private static int deltaX;
    private static int deltaY;
    private static int prevCameraX;
    private static int prevCameraY;
    private static int scrollPhaseX;
    private static int scrollPhaseY;

    /**
     * Tile range currently held in tileBuffer, in 12-pixel cell coordinates; paint compares it
     * with the range now needed to redraw only new cells.
     */
    private static int bufStartCol;
    private static int bufStartRow;
    private static int bufEndCol;
    private static int bufEndRow;

    /**
     * Fifteen fixed slots followed by a copy of actorStates; sized in the last loading stage.
     */
    private int[] snapshot;

    /**
     * Registers this map in the static Actor.map, so the most recently constructed map is the one
     * actors see.
     */
    public TileMap() {
        try {
            Actor.map = this;
            if (tileBuffer == null) {
                // Example: a 176-pixel width gives 14 cells with a remainder, so 16 cells and a
                // 192-pixel buffer; 240 pixels divide evenly, so 21 cells and 252 pixels.
                int bufferCols = Game.screenWidth / 12 + (Game.screenWidth % 12 == 0 ? 1 : 2);
                int bufferRows = Game.screenHeight / 12 + (Game.screenHeight % 12 == 0 ? 1 : 2);
                tileBuffer = Image.createImage(bufferCols * 12, bufferRows * 12);
                tileBufferGraphics = tileBuffer.getGraphics();
                bufferWidth = tileBuffer.getWidth();
                bufferHeight = tileBuffer.getHeight();
            }
            // Replaces the nine-entry level tables with the default ones each time a map is
            // constructed.
            levelDepths = defaultDepths;
            levelScales = defaultScales;
            levelFlags = defaultFlags;
            levelBackgrounds = defaultBackgrounds;
        } catch (Exception ex) {}
    }

    /**
     * Fresh empty lists for a new level; underTilesCount must return to 0 because no entry is
     * under the tiles yet.
     */
    private void resetLists() {
        this.sprites = new Vector();
        this.activeSprites = new Vector();
        this.creatures = new Vector();
        this.layerSprites = new Vector();
        this.addedSprites = new Vector();
        this.removedSprites = new Vector();
        this.activatedSprites = new Vector();
        this.deferredSprites = new Vector();
        this.underTilesCount = 0;
    }

    // Loads the level in stages; returns the next step, 100 once loading is complete.
    public final int loadStep(int step) {
        // Each branch handles a range of steps and assigns step only after its work. Exceptions
        // and errors are swallowed, so a failed stage returns the step it was given. The actor
        // stage advances one step at a time, so calls with 70 through 89 each rebuild the actors
        // array before 90 leads on to 99 and then 100.
        try {
            if (step < 2) {
                Game.prepareLoading();
                step = 2;
                noMoreLevels = false;
            } else if (step < 5) {
                // A current level of -1 loads level 0 and makes the next stage create cursorDef
                // and blankDef.
                if (Settings.currentLevel == -1) {
                    noMoreLevels = true;
                }
                phase = 2;
                levelIndex = noMoreLevels ? 0 : Settings.currentLevel;
                backgroundColor = levelBackgrounds[levelIndex];
                levelTier = levelDepths[levelIndex];
                this.screenWidth = Game.screenWidth;
                screenHeight = Game.screenHeight;
                // Screen size converted to map units, for example 176 pixels become 352 units.
                screenPixelWidth = this.screenWidth * 24 / 12;
                screenPixelHeight = toPixels(screenHeight);
                resetLists();
                popups = new Vector(5);
                bufferDirty = true;
                step = 5;
            } else if (step < 10) {
                effectDef = new SpriteType(4);
                hudBadge = new Game(Game.loadImage(33554718));
                iconDef = new SpriteType(5);
                if (noMoreLevels) {
                    cursorDef = new SpriteType(-1);
                    cursorDef.load();
                    blankDef = new SpriteType(-1);
                }
                step = 10;
            } else if (step < 15) {
                final int[] tilesetIds = Game.readIntTable(621871368);
                // A tier beyond the table is clamped to its last entry rather than failing.
                if (levelTier > tilesetIds.length - 1) {
                    levelTier = tilesetIds.length - 1;
                }
                // Cuts the tileset into 12-by-12 cells; tileIndices values select among them.
                tileImages = Game.splitTiles(new Game(Game.loadImage(tilesetIds[levelTier])), 12, 12);
                step = 15;
            } else if (step < 18) {
                final int[] levelIds = Game.readIntTable(621871367);
                levelStream = new DataInputStream(Game.openResource(levelIds[levelIndex]));
                step = 18;
            } else if (step < 22) {
                // The overlay block is present only when this leading boolean is true.
                if (levelStream.readBoolean()) {
                    overlayWidth = levelStream.readShort();
                    overlayHeight = levelStream.readShort();
                    overlayTiles = new byte[overlayWidth * overlayHeight];
                    levelStream.readFully(overlayTiles);
                }
                step = 22;
            } else if (step < 25) {
                // tileRows gets the flag rows read from the stream followed by four built-in rows:
                // fillTile = count, topTile = count + 1, sideTile = count + 2, bottomTile = count
                // + 3. With 10 rows read, indices 10–13 are the built-ins and the array length is
                // 14.
                tileRows = new byte[(bottomTile = (sideTile = (topTile = (fillTile = levelStream.read()) + 1) + 1) + 1) + 1][];
                // Each stored flag row has a one-byte unsigned length followed by that many flag
                // bytes.
                for (int i = 0; i < fillTile; ++i) {
                    final int rowLength = levelStream.read();
                    tileRows[i] = new byte[rowLength];
                    levelStream.readFully(tileRows[i]);
                }
                tileRows[fillTile] = solidRow;
                tileRows[sideTile] = blankRow;
                tileRows[bottomTile] = solidRowCopy;
                tileRows[topTile] = flagRow;
                step = 25;
            } else if (step < 30) {
                collisionWidth = levelStream.readShort();
                collisionHeight = levelStream.readShort();
                collisionMap = new byte[collisionWidth * collisionHeight];
                levelStream.readFully(collisionMap);
                // Empty collision cells become fillTile, so they read the shared built-in row with
                // flag 0 set.
                for (int i = 0; i < collisionMap.length; ++i) {
                    if (collisionMap[i] == -1) {
                        collisionMap[i] = (byte)fillTile;
                    }
                }
                step = 30;
            } else if (step < 40) {
                mapWidth = levelStream.readShort();
                mapHeight = levelStream.readShort();
                mapPixelWidth = mapWidth * tileWidth;
                mapPixelHeight = mapHeight * tileHeight;
                // Starts with the viewport covering the whole map.
                setViewport(0, 0, mapWidth, mapHeight);
                tileIndices = new byte[mapWidth * mapHeight];
                levelStream.readFully(tileIndices);
                step = 40;
            } else if (step < 50) {
                final int defCount = levelStream.read();
                spriteDefs = new SpriteType[defCount];
                spriteFlags = new byte[defCount];
                spriteScripts = new byte[defCount][];
                spriteVisible = new boolean[defCount];
                spriteRangeX = new int[defCount];
                spriteRangeY = new int[defCount];
                spriteMoveTypes = new byte[defCount];
                for (int def = 0; def < defCount; ++def) {
                    int flags;
                    // A definition whose first byte has its high bit set carries no further data
                    // here, and a stored 127 becomes -1 as the definition's flags.
                    if (((flags = levelStream.read()) & 0x80) == 0x0) {
                        if (flags == 127) {
                            flags = -1;
                        }
                        spriteFlags[def] = (byte)flags;
                        int typeIndex;
                        // With the high bit set, the low seven bits name an earlier slot whose
                        // definition is reused; if that slot is empty a new one is built from the
                        // same resource slot.
                        if (((typeIndex = levelStream.read() & 0xFF) & 0x80) != 0) {
                            // High bit set: share the definition loaded for an earlier entry
                            final int sharedIndex = typeIndex & 0x7F;
                            if (spriteDefs[sharedIndex] != null) {
                                spriteDefs[def] = spriteDefs[sharedIndex];
                            } else {
                                spriteDefs[def] = new SpriteType(SpriteType.resourceIds[sharedIndex]);
                            }
                        } else {
                            spriteDefs[def] = new SpriteType(SpriteType.resourceIds[typeIndex]);
                        }
                        spriteMoveTypes[def] = levelStream.readByte();
                        // Three is subtracted from the stored length, so a stored 10 yields a
                        // 7-byte script read after the visibility and range bytes.
                        final int scriptLength = levelStream.read() - 3;
                        spriteVisible[def] = levelStream.read() == 1;
                        final byte rangeX = levelStream.readByte();
                        final byte rangeY = levelStream.readByte();
                        // Range rules per axis: negative means screen size plus the sprite's size,
                        // zero means the whole map, and 1 to 127 counts tiles, so 5 gives 5 * 24 =
                        // 120 units.
                        if (rangeX < 0) {
                            if (spriteDefs[def] != null) {
                                spriteRangeX[def] = screenPixelWidth + spriteDefs[def].width();
                            }
                        } else if (rangeX == 0) {
                            spriteRangeX[def] = mapPixelWidth;
                        } else {
                            spriteRangeX[def] = (rangeX & 0xFF) * tileWidth;
                        }
                        if (rangeY < 0) {
                            if (spriteDefs[def] != null) {
                                spriteRangeY[def] = screenPixelHeight + spriteDefs[def].height();
                            }
                        } else if (rangeY == 0) {
                            spriteRangeY[def] = mapPixelHeight;
                        } else {
                            spriteRangeY[def] = (rangeY & 0xFF) * tileHeight;
                        }
                        spriteScripts[def] = new byte[scriptLength];
                        levelStream.readFully(spriteScripts[def]);
                    }
                }
                step = 50;
            } else if (step < 60) {
                final byte[] countBytes;
                (countBytes = new byte[2])[0] = levelStream.readByte();
                countBytes[1] = levelStream.readByte();
                // The actor count is decoded from two raw bytes by Game.readShort rather than by
                // readShort on the stream.
                final short actorCount = Game.readShort(countBytes, 0);
                actors = new Actor[actorCount];
                actorDefIndex = new byte[actorCount];
                actorTileX = new short[actorCount];
                actorTileY = new short[actorCount];
                actorStates = new int[actorCount];
                for (int i = 0; i < actorCount; ++i) {
                    actorDefIndex[i] = levelStream.readByte();
                    final SpriteType spriteType = spriteDefs[actorDefIndex[i]];
                    actorTileX[i] = levelStream.readShort();
                    actorTileY[i] = levelStream.readShort();
                    // Move type 0 raises the start row by half the sprite's height, one more for
                    // odd heights: height 5 gives 2 + 1 = 3. Move type 1 lowers it by half the
                    // height.
                    if (spriteMoveTypes[actorDefIndex[i]] == 0) {
                        final int height = spriteType.height();
                        actorTileY[i] -= height >> 1;
                        if (height % 2 != 0) {
                            --actorTileY[i];
                        }
                    } else if (spriteMoveTypes[actorDefIndex[i]] == 1) {
                        actorTileY[i] += spriteType.height() >> 1;
                    }
                }
                spriteMoveTypes = null;
                step = 60;
            } else if (step < 65) {
                // Only slots 0 to 39 exist, so a type-1 event naming a larger slot throws and the
                // whole stage is retried.
                flagValues = new short[40];
                final short eventCount = levelStream.readShort();
                for (int i = 0; i < eventCount; ++i) {
                    final int type;
                    // Types 0, 2, 3 and 4 carry a position and type 1 sets a flag slot; any other
                    // type reads nothing more, so later bytes are taken as the next event.
                    switch (type = levelStream.read()) {
                        case 0:
                        case 2:
                        case 3:
                        case 4: {
                            eventX = levelStream.readShort();
                            eventY = levelStream.readShort();
                            eventType = type;
                            continue;
                        }
                        case 1: {
                            flagValues[levelStream.read()] = levelStream.readShort();
                            continue;
                        }
                    }
                }
                step = 65;
            } else if (step < 68) {
                levelStream.close();
                levelStream = null;
                // Requests a collection once the level data has been read and the stream dropped.
                System.gc();
                step = 68;
            } else if (step < 70) {
                // Only event types 0 and 2 create the player, placed at the last position event;
                // type 2 also sets direction 0, which updateCamera treats as leading to the left.
                switch (eventType) {
                    case 0:
                    case 2: {
                        player = new Actor(new SpriteType(3), 0, false, null, 0, 0, 0);
                        addActor(player);
                        player.setPosition(eventX, eventY, 0);
                        // Stat 19 is drawn as the row of small bars in paint; levels flagged 0
                        // start with it cleared.
                        if (levelFlags[levelIndex] == 0) {
                            player.stats[19] = 0;
                        }
                        if (eventType == 2) {
                            player.direction = 0;
                        }
                        break;
                    }
                }
                step = 70;
            } else if (step < 90) {
                for (int i = 0; i < actorDefIndex.length; ++i) {
                    // Each placed actor is built from its definition's type, flags, visibility and
                    // script at its adjusted start position; its id matches its array index, which
                    // findActorById compares against flag values.
                    actors[i] = new Actor(spriteDefs[actorDefIndex[i]], spriteFlags[actorDefIndex[i]], spriteVisible[actorDefIndex[i]], spriteScripts[actorDefIndex[i]], actorTileX[i], actorTileY[i], 2);
                    actors[i].id = i;
                }
                step++;
            } else if (step < 95) {
                step = 99;
            } else if (step < 100) {
                // Resets the camera to follow the player, snaps it into place and takes the
                // initial snapshot that restoreState returns to.
                autoScroll = true;
                frozen = false;
                shakeAmount = 0;
                cameraLead = 0;
                lastFocusX = -1;
                lastFocusY = -1;
                focusActor = player;
                lagTargetX = 0;
                lagTargetY = 0;
                updateCamera(0, true);
                turnCount = 0;
                state = 0;
                snapshot = new int[15 + actorStates.length];
                saveState();
                step = 100;
                elapsedTicks = 0L;
            }
        } catch (Exception | Error ex) {}
        return step;
    }

    public final void unload() {
        // Releases every loaded definition's resource by source id, skipping ids of -1, then
        // clears the references so the level can be collected; the player must still exist here.
        int index = spriteDefs.length;
        while (--index >= 0) {
            final int resourceId;
            if (spriteDefs[index] != null && (resourceId = spriteDefs[index].source.id) != -1) {
                Game.releaseResource(resourceId, 0);
            }
        }
        Game.releaseResource(player.sprite.source.id, 0);
        if (effectDef != null) {
            Game.releaseResource(effectDef.source.id, 0);
            effectDef = null;
        }
        if (iconDef != null) {
            Game.releaseResource(iconDef.source.id, 0);
            iconDef = null;
        }
        // cursorDef and blankDef exist only when no further level was available at load time.
        if (cursorDef != null) {
            Game.releaseResource(cursorDef.source.id, 0);
            cursorDef = null;
        }
        if (blankDef != null) {
            Game.releaseResource(blankDef.source.id, 0);
            blankDef = null;
        }
        sprites = null;
        activeSprites = null;
        creatures = null;
        layerSprites = null;
        addedSprites = null;
        removedSprites = null;
        activatedSprites = null;
        deferredSprites = null;
        actors = null;
        snapshot = null;
        hudBadge = null;
        tileImages = null;
        player = null;
        tileRows = null;
        tileIndices = null;
        overlayTiles = null;
        collisionMap = null;
        spriteDefs = null;
        spriteFlags = null;
        spriteScripts = null;
        spriteVisible = null;
        spriteRangeX = null;
        spriteRangeY = null;
        actorDefIndex = null;
        actorTileX = null;
        actorTileY = null;
        actorStates = null;
        popups = null;
        focusActor = null;
    }

    /**
     * Converts a tile range to map-unit limits at least one unit wider than the screen, shifting a
     * narrow range left so it still ends at toCol. Example with a 100-tile map and a 352-unit
     * screen: viewPixelX = min(0, 2400 - 353) = 0, viewPixelWidth = 2400, firstCol = 1 / 24 = 0
     * and lastCol = 2400 / 24 = 100.
     */
    public final void setViewport(final int fromCol, final int fromRow, final int toCol, final int toRow) {
        viewPixelX = Math.min(fromCol * tileWidth, toCol * tileWidth - screenPixelWidth - 1);
        viewPixelY = Math.min(fromRow * tileHeight, toRow * tileHeight - screenPixelHeight - 1);
        viewPixelWidth = Math.max((toCol - fromCol) * tileWidth, screenPixelWidth + 1);
        viewPixelHeight = Math.max((toRow - fromRow) * tileHeight, screenPixelHeight + 1);
        firstCol = (viewPixelX + 1) / tileWidth;
        firstRow = (viewPixelY + 1) / tileHeight;
        lastCol = (viewPixelX + viewPixelWidth) / tileWidth;
        lastRow = (viewPixelY + viewPixelHeight) / tileHeight;
    }

    public final void setState(final int state) {
        this.state = state;
    }

    /**
     * Advances the level by elapsed milliseconds and returns 102 in state 2, otherwise 0. Debug
     * keys are handled first, then the state's work.
     */
    public final int update(int elapsed) {
        if (Game.features[2]) {
            long currentTimeMillis;
            // A gap longer than one second resets lastTickTime first, so the addition below counts
            // 0 and pauses do not use up play time.
            if ((currentTimeMillis = System.currentTimeMillis()) - lastTickTime > 1000L) {
                lastTickTime = currentTimeMillis;
            }
            Game.playTime += (int)(currentTimeMillis - lastTickTime);
            lastTickTime = currentTimeMillis;
            // Exceeding the time limit queues the time-up message and switches to screen 33.
            if (Game.timeLimit > 0 && Game.playTime > Game.timeLimit) {
                Game.pendingMessage = Game.timeUpMessage;
                Game.setScreen(33);
            }
        }
        // Key sequences are checked only on frames with a key down, and all of them are checked on
        // every such frame.
        if (Game.debugEnabled) {
            if (Game.pressedKeys != 0) {
                if (Game.isKeyPressed(TileMap.finishLevelKeys[TileMap.finishLevelStep])) {
                    if (++TileMap.finishLevelStep == TileMap.finishLevelKeys.length) {
                        state = 3;
                        TileMap.finishLevelStep = 0;
                    }
                } else {
                    TileMap.finishLevelStep = 0;
                }
                if (Game.isKeyPressed(TileMap.killPlayerKeys[TileMap.killPlayerStep])) {
                    if (++TileMap.killPlayerStep == TileMap.killPlayerKeys.length) {
                        player.health = 0;
                        TileMap.killPlayerStep = 0;
                    }
                } else {
                    TileMap.killPlayerStep = 0;
                }
                if (Game.isKeyPressed(TileMap.unlockKeys[TileMap.unlockStep])) {
                    if (++TileMap.unlockStep == TileMap.unlockKeys.length) {
                        TileMap.cheatsUnlocked = !TileMap.cheatsUnlocked;
                        TileMap.unlockStep = 0;
                    }
                } else {
                    TileMap.unlockStep = 0;
                }
                if (Game.isKeyPressed(TileMap.godModeKeys[TileMap.godModeStep])) {
                    if (++TileMap.godModeStep == TileMap.godModeKeys.length) {
                        TileMap.godMode = !TileMap.godMode;
                        // The god-mode sequence writes 10000000 to two player stats when turned on
                        // and 0 when turned off.
                        player.stats[29] = (TileMap.godMode ? 10000000 : 0);
                        player.stats[44] = (TileMap.godMode ? 10000000 : 0);
                        TileMap.godModeStep = 0;
                    }
                } else {
                    TileMap.godModeStep = 0;
                }
                if (Game.isKeyPressed(TileMap.tilesKeys[TileMap.tilesStep])) {
                    if (++TileMap.tilesStep == TileMap.tilesKeys.length) {
                        TileMap.tilesVisible = !TileMap.tilesVisible;
                        TileMap.tilesStep = 0;
                    }
                } else {
                    TileMap.tilesStep = 0;
                }
                if (Game.isKeyPressed(TileMap.soundKeys[TileMap.soundStep])) {
                    if (++TileMap.soundStep == TileMap.soundKeys.length) {
                        TileMap.soundOn = !TileMap.soundOn;
                        TileMap.soundStep = 0;
                    }
                } else {
                    TileMap.soundStep = 0;
                }
            }
            // Once unlocked, a single press toggles the overlay together with DebugInfo, or the
            // path display.
            if (TileMap.cheatsUnlocked) {
                if (Game.isKeyPressed(512)) {
                    TileMap.debugOverlay = !TileMap.debugOverlay;
                    DebugInfo.enabled = !DebugInfo.enabled;
                } else if (Game.isKeyPressed(1024)) {
                    TileMap.debugPaths = !TileMap.debugPaths;
                }
            }
        }
        int result = 0;
        switch (state) {
            // Order matters here: active actors run first, then the other sprites, then shake,
            // activation of placed actors, queued removals, queued additions, activations,
            // deferred layer entries and finally the camera. Removals come before additions, so an
            // actor removed and re-added in one frame ends up present.
            case 0: {
                TileMap.elapsedTicks += elapsed;
                centerX = this.cameraX + (screenPixelWidth >> 1);
                centerY = this.cameraY + (screenPixelHeight >> 1);

                if (phase == 3) {
                    phase = 2;
                }
                if (player.type == 0) {
                    player.stats[39] = 0;
                }
                final int activeCount = activeSprites.size();
                for (int i = 0; i < activeCount; ++i) {
                    ((Actor)activeSprites.elementAt(i)).update(elapsed);
                }
                final int spriteCount = sprites.size();
                // Actors in both lists are skipped here so none runs twice in a frame.
                for (int i = 0; i < spriteCount; ++i) {
                    final Actor actor = (Actor) sprites.elementAt(i);
                    if (!activeSprites.contains(actor)) {
                        actor.update(elapsed);
                    }
                }
                // Each frame counts the timer down and flips shakeDelta to the opposite sign with
                // a magnitude from Game.random(1, shakeAmount); when the timer runs out every
                // shake field is reset and the timer returns to -1.
                if (shakeTimer > 0) {
                    shakeTimer -= elapsed;
                    if (shakeAmount > 0) {
                        if (shakeDelta >= 0) {
                            shakeDelta = -Game.random(1, shakeAmount);
                        } else {
                            shakeDelta = Game.random(1, shakeAmount);
                        }
                    }
                    if (shakeTimer <= 0) {
                        shakeTotal = 0;
                        shakeDelta = 0;
                        shakeAmount = 0;
                        shakeTimer = -1;
                    }
                }

                // Bring placed actors into play once the camera centre is within their range
                for (int i = 0; i < actorDefIndex.length; ++i) {
                    // Positions are shifted right by 10 bits to compare with the camera centre in
                    // map units. With a range of 120, an actor 100 units from the centre on both
                    // axes is added and marked 1. An actor already marked 1 that reports itself
                    // active is switched off with setActive(false).
                    if (actorStates[i] == 0) {
                        final byte def = actorDefIndex[i];
                        if (Math.abs(centerX - (actors[i].posX >> 10)) <= spriteRangeX[def] && Math.abs(centerY - (actors[i].posY >> 10)) <= spriteRangeY[def]) {
                            addActor(actors[i]);
                            actorStates[i] = 1;
                        }
                    }
                    else if (actorStates[i] == 1 && actors[i].isActive()) {
                        actors[i].setActive(false);
                    }
                }
                // Each removal leaves every list. A depth -10 removal lowers underTilesCount,
                // never below 0.
                int index = 0;
                while (index < removedSprites.size()) {
                    final Actor removed;
                    if ((removed = (Actor) removedSprites.elementAt(index)).depth == -10) {
                        // paint draws the first underTilesCount entries beneath the tiles, so this
                        // count relies on depth -10 entries sorting to the front of sprites.
                        underTilesCount = ((underTilesCount - 1 < 0) ? 0 : (underTilesCount - 1));
                    }
                    sprites.removeElement(removed);
                    activeSprites.removeElement(removed);
                    layerSprites.removeElement(removed);
                    if (removed instanceof Actor) {
                        creatures.removeElement(removed);
                    }
                    ++index;
                }
                removedSprites.removeAllElements();
                index = 0;
                // Additions are placed by linear search into the depth order. Example: depths
                // [-10, 0, 5] and a new depth 0 give [-10, 0, new, 5].
                while (index < addedSprites.size()) {
                    final Actor added;
                    if ((added = (Actor) addedSprites.elementAt(index)).depth == -10) {
                        // underTilesCount is capped at one more than the list size before this
                        // insertion.
                        underTilesCount = ((underTilesCount + 1 > sprites.size() + 1) ? (sprites.size() + 1) : (underTilesCount + 1));
                    }
                    final int size = sprites.size();
                    int position = 0;
                    while (position < size) {
                        if (added.depth < ((Actor) sprites.elementAt(position)).depth) {
                            sprites.insertElementAt(added, position);
                            break;
                        }
                        ++position;
                    }
                    if (position == size) {
                        sprites.addElement(added);
                    }
                    if (added instanceof Actor) {
                        creatures.addElement(added);
                    }
                    ++index;
                }
                addedSprites.removeAllElements();
                index = 0;
                while (index < activatedSprites.size()) {
                    activeSprites.addElement(activatedSprites.elementAt(index));
                    ++index;
                }
                activatedSprites.removeAllElements();
                index = 0;
                while (index < deferredSprites.size()) {
                    layerSprites.addElement(deferredSprites.elementAt(index));
                    ++index;
                }
                deferredSprites.removeAllElements();
                // While Scene.cameraLocked is set the camera stays where it is.
                if (!Scene.cameraLocked) {
                    updateCamera(elapsed, false);
                }
                break;
            }
            case 2: {
                result = 102;
                break;
            }
            // Unloads before choosing the next screen. A demo level limit shows its message on
            // screen 33 and returns early without calling Game.finishLevel. With five levels,
            // level 2 moves to level 3 on screen 27, while level 4 sets maxLevel to 4, marks the
            // game completed and goes to screen 18.
            case 3: {
                unload();
                if (Game.features[2] && levelIndex + 1 < TileMap.levelDepths.length && Game.levelLimit != 0 && levelIndex + 1 >= Game.levelLimit) {
                    Game.pendingMessage = Game.levelLimitMessage;
                    Game.setScreen(33);
                    return 0;
                }
                if (levelIndex + 1 < TileMap.levelDepths.length) {
                    Settings.currentLevel = (levelIndex + 1) % TileMap.levelDepths.length;
                    Settings.maxLevel = ((Settings.maxLevel < Settings.currentLevel) ? Settings.currentLevel : Settings.maxLevel);
                    Game.gameCompleted = false;
                    Game.setScreen(27);
                } else {
                    Settings.maxLevel = TileMap.levelDepths.length - 1;
                    Game.gameCompleted = true;
                    Game.setScreen(18);
                }
                Game.finishLevel();
                break;
            }
        }
        return result;
    }

    /**
     * Moves the camera toward the focus point, or snaps to it, and records the movement in the
     * static deltas. Nothing changes while the player's health is 0 or below, and the deltas are
     * left unchanged as well.
     */
    private void updateCamera(final int elapsed, final boolean snap) {
        prevCameraX = this.cameraX;
        prevCameraY = this.cameraY;
        if (player.health <= 0) {
            return;
        }
        if (snap) {
            // A snap starts from the bottom of the viewport; the later clamps and the snap result
            // replace it.
            this.cameraY = viewPixelY + viewPixelHeight - screenPixelHeight;
        }
        this.cameraX = Math.max(0, this.cameraX);
        this.cameraY = Math.max(0, this.cameraY);
        this.cameraY = Math.min(this.cameraY, viewPixelY + viewPixelHeight - screenPixelHeight);
        int targetX = lastFocusX;
        int targetY = lastFocusY;
        int focusX = 0;
        int focusY = 0;
        final int following;
        if ((following = targetX == -1 ? 1 : 0) != 0) {
            // Focus point is the horizontal centre and bottom edge of the focus actor's current
            // frame; the target sits a tenth of the screen above it, for example 64 units for a
            // 640-unit screen, except for the player with stat 8 equal to 7.
            focusX = focusActor.sprite.x + focusActor.sprite.offsetX() + (focusActor.sprite.frameWidth() >> 1);
            focusY = focusActor.sprite.y + focusActor.sprite.offsetY() + focusActor.sprite.frameHeight();
            targetY = focusY - screenPixelHeight / 10;
            if (focusActor == player && focusActor.stats[8] == 7) {
                targetY = focusY;
            }
            if (focusActor != player) {
                cameraLead = 0;
            } else if (alwaysLead || focusActor.speed != 0) {
                // Look ahead in the direction the player faces
                if (focusActor.direction == 0) {
                    // The lead moves 5 units per call toward -48 or +48 (two tiles), so turning
                    // around sweeps the view across over about 20 calls.
                    cameraLead -= 5;
                    cameraLead = Math.max(cameraLead, -(tileWidth << 1));
                } else {
                    cameraLead += 5;
                    cameraLead = Math.min(cameraLead, tileWidth << 1);
                }
            }
            targetX = focusX + cameraLead;
        } else {
            lagX = 0;
            lagY = 0;
            lagTargetX = 0;
            lagTargetY = 0;
        }
        int viewX;
        // The wanted top-left centres the target on screen and is then clamped so the screen stays
        // inside the viewport.
        if (viewPixelWidth > screenPixelWidth) {
            if ((viewX = targetX - screenPixelWidth / 2) < viewPixelX) {
                viewX = viewPixelX;
            } else if (viewX + screenPixelWidth > viewPixelX + viewPixelWidth) {
                viewX = viewPixelX + viewPixelWidth - screenPixelWidth;
            }
        } else {
            viewX = viewPixelWidth - screenPixelWidth >> 1;
        }
        int viewY;
        if (viewPixelHeight > screenPixelHeight) {
            if ((viewY = targetY - (screenPixelHeight >> 1)) < viewPixelY) {
                viewY = viewPixelY;
            } else if (viewY + screenPixelHeight > viewPixelY + viewPixelHeight) {
                viewY = viewPixelY + viewPixelHeight - screenPixelHeight;
            }
        } else {
            viewY = viewPixelHeight - screenPixelHeight >> 1;
        }
        if (!snap) {
            // In following mode the easing works on the offset from the focus point, so the focus
            // actor's own movement is applied at once and only changes of offset are smoothed.
            int goalX = viewX;
            int goalY = viewY;
            int currentX = this.cameraX;
            int currentY = this.cameraY;
            if (following != 0) {
                if (lagTargetX != viewX - focusX) {
                    lagTargetX = viewX - focusX;
                    lagX = this.cameraX - focusX;
                }
                if (lagTargetY != viewY - focusY) {
                    lagTargetY = viewY - focusY;
                    lagY = this.cameraY - focusY;
                }
                goalX = lagTargetX;
                goalY = lagTargetY;
                currentX = lagX;
                currentY = lagY;
            }
            // Each step covers a quarter of the remaining distance; when that truncates to 0 it
            // moves by at least elapsed * 20 / 1000, never less than 1. Example: goal 100 and
            // current 20 give a step of 20. With a limit of 200 per second and 50 ms elapsed,
            // steps are capped at 10.
            final int minStep = Math.max(elapsed * 20 / 1000, 1);
            int dx = 0;
            int dy = 0;
            if (goalX != currentX && (dx = (goalX - currentX) / 4) == 0) {
                dx = ((goalX > currentX) ? minStep : (-minStep));
            }
            if (goalY != currentY && (dy = (goalY - currentY) / 4) == 0) {
                dy = ((goalY > currentY) ? minStep : (-minStep));
            }
            if (scrollSpeedLimit != -1) {
                final int maxStep = Math.max(scrollSpeedLimit * elapsed / 1000, minStep);
                if (Math.abs(dx) > maxStep) {
                    dx = ((dx > 0) ? maxStep : (-maxStep));
                }
                if (Math.abs(dy) > maxStep) {
                    dy = ((dy > 0) ? maxStep : (-maxStep));
                }
            }
            // Moves only toward the goal and never past it.
            if ((goalX > currentX && dx > 0) || (goalX < currentX && dx < 0)) {
                if (goalX > currentX) {
                    currentX = Math.min(currentX + dx, goalX);
                } else {
                    currentX = Math.max(currentX + dx, goalX);
                }
            }
            if ((goalY > currentY && dy > 0) || (goalY < currentY && dy < 0)) {
                if (goalY > currentY) {
                    currentY = Math.min(currentY + dy, goalY);
                } else {
                    currentY = Math.max(currentY + dy, goalY);
                }
            }
            if (following != 0) {
                this.cameraX = focusX + currentX;
                this.cameraY = focusY + currentY;
                lagX = currentX;
                lagY = currentY;
            } else {
                this.cameraX = currentX;
                this.cameraY = currentY;
            }
        } else {
            this.cameraX = viewX;
            this.cameraY = viewY;
            lagX = 0;
            lagY = 0;
            lagTargetX = 0;
            lagTargetY = 0;
        }
        // The camera is kept from showing below the viewport even after easing.
        this.cameraY = Math.min(this.cameraY, this.viewPixelY + this.viewPixelHeight - this.screenPixelHeight);
        // scrollPhaseX and scrollPhaseY add up the camera movement modulo the screen size in
        // pixels; Java's remainder keeps the sign, so they can become negative.
        deltaX = prevCameraX - this.cameraX;
        deltaY = prevCameraY - this.cameraY;
        scrollPhaseX = (scrollPhaseX - deltaX) % Game.screenWidth;
        scrollPhaseY = (scrollPhaseY + deltaY) % Game.screenHeight;
    }

    /**
     * Cells above the view report topTile, cells at or below lastRow report bottomTile, and cells
     * beside the view report sideTile, whose flag row is all zero. In-view cells past the end of
     * the collision map report fillTile. The collision map is indexed with its own width, not
     * mapWidth.
     */
    public final int tileAt(final int col, final int row) {
        if (row < firstRow) {
            return topTile;
        }
        if (row >= lastRow) {
            return bottomTile;
        }
        if (col < firstCol || col >= lastCol) {
            return sideTile;
        }
        // The collision index uses collisionWidth: with a width of 50, row 3 and column 7 read
        // cell 157.
        if (row * collisionWidth + col < collisionMap.length) {
            return collisionMap[row * collisionWidth + col];
        }
        return fillTile;
    }

    public final boolean isFlagSet(final int tile, final int flag) {
        // The tile must be a valid tileRows index and flag must be within that row; the built-in
        // rows have six entries, so isFlagSet(topTile, 0) is true and isFlagSet(sideTile, 0) is
        // false.
        if (tileRows[tile][flag] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Only state 0 draws the level: background, sprites under the tiles, the tile buffer, the
     * remaining sprites, then the health bar and the stat 19 bars.
     */
    public final void paint(final Graphics graphics) {
        switch (state) {
            case 0: {
                graphics.setColor(backgroundColor);
                graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                // During a shake, and only in Game.mode 101, the offset is added to cameraY
                // itself, so it carries into the next camera update. Both axes are then clamped to
                // the map.
                if (Game.mode == 101 && shakeDelta != 0) {
                    this.cameraY += shakeDelta;
                    if (this.cameraX < 0) {
                        this.cameraX = 0;
                    }
                    if (this.cameraX + screenPixelWidth > mapPixelWidth) {
                        this.cameraX = mapPixelWidth - screenPixelWidth;
                    }
                    if (this.cameraY < 0) {
                        this.cameraY = 0;
                    }
                    if (this.cameraY + screenPixelHeight > mapPixelHeight) {
                        this.cameraY = mapPixelHeight - screenPixelHeight;
                    }
                }
                // Camera position converted from map units to screen pixels, for example 300
                // becomes 150.
                final int offsetX = cameraX * 12 / 24;
                final int offsetY = cameraY * 12 / 24;
                // The first underTilesCount sprites (those added with depth -10) are drawn beneath
                // the tile layer; the rest are drawn after it.
                for (int i = 0; i < underTilesCount; ++i) {
                    ((Actor)sprites.elementAt(i)).draw(graphics, -offsetX, -offsetY);
                }
                // The whole tile layer is skipped while tilesVisible is off.
                if (tilesVisible && tileImages != null) {
                    // The buffer holds bufW / 12 columns starting at the first visible cell.
                    // Example: a 192-pixel buffer and offsetX 150 give columns 12 to 27.
                    final int tileBufW = TileMap.bufferWidth;
                    final int tileBufH = TileMap.bufferHeight;
                    final int firstTileX = offsetX / 12;
                    final int firstTileY = offsetY / 12;
                    final int lastTileX = firstTileX + tileBufW / 12 - 1;
                    final int lastTileY = firstTileY + tileBufH / 12 - 1;
                    if (TileMap.bufferDirty) {
                        TileMap.bufferDirty = false;
                        TileMap.tileBufferGraphics.setColor(backgroundColor);
                        TileMap.tileBufferGraphics.fillRect(0, 0, TileMap.bufferWidth, TileMap.bufferHeight);
                        redrawBuffer(firstTileX, firstTileY, lastTileX, lastTileY);
                        TileMap.bufStartCol = firstTileX;
                        TileMap.bufEndCol = lastTileX;
                        TileMap.bufStartRow = firstTileY;
                        TileMap.bufEndRow = lastTileY;
                    }
                    // Redraw only the columns and rows that scrolled into the wrapped buffer
                    if (TileMap.bufStartCol != firstTileX) {
                        int fromCol;
                        int toCol;
                        // Scrolling left redraws from the new first column up to the column before
                        // the old start, capped at the new last column when the jump is larger
                        // than the buffer. Scrolling right redraws from the column after the old
                        // end, starting no earlier than the new first column. Rows use the old row
                        // range here; the row pass that follows uses the updated column range.
                        if (firstTileX < TileMap.bufStartCol) {
                            fromCol = firstTileX;
                            if ((toCol = TileMap.bufStartCol - 1) > lastTileX) {
                                toCol = lastTileX;
                            }
                        } else {
                            fromCol = TileMap.bufEndCol + 1;
                            toCol = lastTileX;
                            if (fromCol < firstTileX) {
                                fromCol = firstTileX;
                            }
                        }
                        redrawBuffer(fromCol, TileMap.bufStartRow, toCol, TileMap.bufEndRow);
                        TileMap.bufStartCol = firstTileX;
                        TileMap.bufEndCol = lastTileX;
                    }
                    if (TileMap.bufStartRow != firstTileY) {
                        int fromRow;
                        int toRow;
                        if (firstTileY < TileMap.bufStartRow) {
                            fromRow = firstTileY;
                            if ((toRow = TileMap.bufStartRow - 1) > lastTileY) {
                                toRow = lastTileY;
                            }
                        } else {
                            fromRow = TileMap.bufEndRow + 1;
                            toRow = lastTileY;
                            if (fromRow < firstTileY) {
                                fromRow = firstTileY;
                            }
                        }
                        redrawBuffer(TileMap.bufStartCol, fromRow, TileMap.bufEndCol, toRow);
                        TileMap.bufStartRow = firstTileY;
                        TileMap.bufEndRow = lastTileY;
                    }
                    // Maps the screen's top-left onto the wrapped buffer. When the screen crosses
                    // the buffer's right or bottom edge, the image is drawn in two or four clipped
                    // pieces. Example: bufW 192, offsetX 150 and a 176-pixel screen give left 150
                    // and right 134, so a 42-pixel piece is drawn first and a 134-pixel piece
                    // after it.
                    final int left = offsetX % tileBufW;
                    final int right = (offsetX + Game.screenWidth) % tileBufW;
                    final int top = offsetY % tileBufH;
                    final int bottom = (offsetY + Game.screenHeight) % tileBufH;
                    if (right > left) {
                        if (bottom > top) {
                            graphics.drawImage(TileMap.tileBuffer, -left, -top, 0);
                        } else {
                            graphics.setClip(0, 0, Game.screenWidth, tileBufH - top);
                            graphics.drawImage(TileMap.tileBuffer, -left, -top, 0);
                            graphics.setClip(0, tileBufH - top, Game.screenWidth, bottom);
                            graphics.drawImage(TileMap.tileBuffer, -left, tileBufH - top, 0);
                        }
                    } else if (bottom > top) {
                        graphics.setClip(0, 0, tileBufW - left, Game.screenHeight);
                        graphics.drawImage(TileMap.tileBuffer, -left, -top, 0);
                        graphics.setClip(tileBufW - left, 0, right, Game.screenHeight);
                        graphics.drawImage(TileMap.tileBuffer, tileBufW - left, -top, 0);
                    } else {
                        graphics.setClip(0, 0, tileBufW - left, tileBufH - top);
                        graphics.drawImage(TileMap.tileBuffer, -left, -top, 0);
                        graphics.setClip(tileBufW - left, 0, right, tileBufH - top);
                        graphics.drawImage(TileMap.tileBuffer, tileBufW - left, -top, 0);
                        graphics.setClip(0, tileBufH - top, tileBufW - left, bottom);
                        graphics.drawImage(TileMap.tileBuffer, -left, tileBufH - top, 0);
                        graphics.setClip(tileBufW - left, tileBufH - top, right, bottom);
                        graphics.drawImage(TileMap.tileBuffer, tileBufW - left, tileBufH - top, 0);
                    }
                    // Restores the full-screen clip so sprites and the HUD are not cut by the last
                    // piece's clip.
                    graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                }
                int index = underTilesCount;
                final int size = sprites.size();
                while (index < size) {
                    final Actor actor = (Actor)sprites.elementAt(index);
                    // While phase is 0, actors of types 1, 3, 59 and 67 are not drawn.
                    if (phase == 0) {
                        switch (actor.type) {
                            case 1:
                            case 3:
                            case 59:
                            case 67: {
                                ++index;
                                continue;
                            }
                        }
                    }
                    actor.draw(graphics, -offsetX, -offsetY);
                    ++index;
                }
                if (hudBadge != null) {
                    hudBadge.draw(graphics, 1, 1);
                }
                graphics.setColor(14614528);
                // Health bar 2 pixels wide per health point; stat 19 is drawn below it as 8-by-3
                // bars spaced 9 pixels apart.
                graphics.fillRect(20, 5, 2 * player.health, 5);
                if (player.stats[19] > 0) {
                    graphics.setColor(16315659);
                    for (int i = 0; i < player.stats[19]; ++i) {
                        graphics.fillRect(20 + i * 9, 12, 8, 3);
                    }
                }
                break;
            }
            case 3: {
                return;
            }
            case 5: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                return;
            }
        }
    }

    public static int toScreenUnits(final int value) {
        // Halves a map value into screen pixels, truncating toward zero: 7 gives 3 and -7 gives
        // -3.
        return value * 12 / 24;
    }

    public static int toPixels(final int value) {
        // Doubles a screen value into map units, the inverse of toScreenUnits for even values.
        return value * 24 / 12;
    }

    private void redrawBuffer(final int fromCol, final int fromRow, final int toCol, final int toRow) {
        // A map cell always lands at column modulo bufferCols and row modulo bufferRows, which
        // matches the offsetX % bufW wrapping in paint because bufW is bufferCols * 12. Example:
        // with 16 columns, map column 20 is drawn at buffer x 48. Bounds are inclusive, cells
        // outside the map are left untouched, and values of 40 or more get only the background
        // fill.
        final int bufferCols = Game.screenWidth / 12 + ((Game.screenWidth % 12 == 0) ? 1 : 2);
        final int bufferRows = Game.screenHeight / 12 + ((Game.screenHeight % 12 == 0) ? 1 : 2);
        tileBufferGraphics.setColor(backgroundColor);
        for (int col = fromCol; col <= toCol; ++col) {
            if (col >= 0 && col < mapWidth) {
                final int bufferX = col % bufferCols * 12;
                for (int row = fromRow; row <= toRow; ++row) {
                    if (row >= 0 && row < mapHeight) {
                        final int tileIndex = col + row * mapWidth;
                        final int bufferY = row % bufferRows * 12;
                        tileBufferGraphics.fillRect(bufferX, bufferY, 12, 12);
                        final int tile;
                        if ((tile = tileIndices[tileIndex] & 0xFF) >= 0 && tile < 40) {
                            tileImages[tile].draw(tileBufferGraphics, bufferX, bufferY);
                        }
                    }
                }
            }
        }
    }

    public final Actor findActorById(final int flag) {
        // flag selects a slot in flagValues whose value is matched against actor ids; the first
        // added actor with that id is returned, or null when none has been added.
        final short id = flagValues[flag];
        final int size = creatures.size();
        for (int i = 0; i < size; ++i) {
            final Actor actor;
            if ((actor = (Actor) creatures.elementAt(i)).id == id) {
                return actor;
            }
        }
        return null;
    }

    public final void addActor(final Actor actor) {
        // Queues the actor unless it is already present or pending. An actor that is present but
        // queued for removal is queued again, and since removals are applied first it stays in the
        // lists. Activation and layer entries are queued only for a queued actor, under the same
        // rules.
        if (!sprites.contains(actor) && !addedSprites.contains(actor) || sprites.contains(actor) && removedSprites.contains(actor)) {
            addedSprites.addElement(actor);
            if (actor.updateMode != 0) {
                if (!activeSprites.contains(actor) && !activatedSprites.contains(actor)) {
                    activatedSprites.addElement(actor);
                }
            }
            final int type;
            if ((type = actor.type) == 17 || type == 6 || type == 53 || type == 40 || type == 42 || type == 45 || type == 38 || type == 54 || type == 50) {
                if (!layerSprites.contains(actor) && !deferredSprites.contains(actor) || layerSprites.contains(actor) && removedSprites.contains(actor)) {
                    deferredSprites.addElement(actor);
                }
            }
        }
    }

    public final void queueRemoval(final Actor actor) {
        // No duplicate check is made; the removal happens at the next update, where removing an
        // absent element leaves the lists unchanged.
        removedSprites.addElement(actor);
    }

    /**
     * Takes effect at once, unlike addActor; call it after changing depth to restore the sort
     * order. The actor is placed after entries of equal depth, and underTilesCount is not
     * adjusted.
     */
    public final void reinsertActor(final Actor actor) {
        int i = 0;
        // Unlike the queued paths, this edits sprites immediately, so it must not run while update
        // is iterating sprites with a fixed size.
        while (i < sprites.size()) {
            final Actor current;
            if ((current = (Actor) sprites.elementAt(i)) == actor) {
                sprites.removeElement(current);
            }
            ++i;
        }
        i = 0;
        while (i < sprites.size()) {
            if (actor.depth < ((Actor) sprites.elementAt(i)).depth) {
                sprites.insertElementAt(actor, i);
                return;
            }
            ++i;
        }
        sprites.addElement(actor);
    }

    public final void saveState() {
        // Snapshot layout: camera position, autoScroll, turnCount and frozen in slots 0 to 4; up
        // to five popup values shifted left by 16, or -1, in slots 5 to 9; the viewport tile
        // bounds in 10 to 13; state in 14; and actorStates from 15. Each actor and the player also
        // save their own state.
        snapshot[0] = cameraX;
        snapshot[1] = cameraY;
        snapshot[2] = (autoScroll ? 1 : 0);
        snapshot[3] = turnCount;
        snapshot[4] = (frozen ? 1 : 0);
        for (int i = 0; i < 5; ++i) {
            if (i < popups.size()) {
                final Popup popup = (Popup)popups.elementAt(i);
                snapshot[i + 5] = popup.value << 16;
            } else {
                snapshot[i + 5] = -1;
            }
        }
        snapshot[10] = firstCol;
        snapshot[11] = firstRow;
        snapshot[12] = lastCol;
        snapshot[13] = lastRow;
        snapshot[14] = state;
        System.arraycopy(actorStates, 0, snapshot, 15, actorStates.length);
        player.saveState();
        for (int i = actors.length - 1; i >= 0; --i) {
            if (actors[i] != null) {
                actors[i].saveState();
            }
        }
    }

    public final void restoreState() {
        // Brings back the saved camera, flags, viewport and actor states. Actors marked 1 are set
        // back to 0, so they re-enter through the range check on the next update. Every list is
        // emptied and only the player is queued again. The camera returns to following the player,
        // and the tile buffer is marked for a full redraw.
        cameraX = snapshot[0];
        cameraY = snapshot[1];
        autoScroll = (snapshot[2] != 0);
        turnCount = snapshot[3];
        frozen = (snapshot[4] != 0);
        popups.removeAllElements();
        setViewport(snapshot[10], snapshot[11], snapshot[12], snapshot[13]);
        state = snapshot[14];
        System.arraycopy(snapshot, 15, actorStates, 0, actorStates.length);
        for (int i = actors.length - 1; i >= 0; --i) {
            if (actors[i] != null) {
                actors[i].restoreState();
                if (actorStates[i] == 1) {
                    actorStates[i] = 0;
                }
            }
        }
        sprites.removeAllElements();
        activeSprites.removeAllElements();
        creatures.removeAllElements();
        layerSprites.removeAllElements();
        addedSprites.removeAllElements();
        removedSprites.removeAllElements();
        activatedSprites.removeAllElements();
        deferredSprites.removeAllElements();
        underTilesCount = 0;
        addActor(player);
        player.restoreState();
        autoScroll = true;
        focusActor = player;
        lastFocusX = -1;
        lastFocusY = -1;
        lagTargetX = 0;
        lagTargetY = 0;
        bufferDirty = true;
    }

    public final void startShake() {
        // Runs for 300 ms with a magnitude of 2; a later call restarts the timer.
        shakeTimer = 300;
        shakeAmount = 2;
    }

    /**
     * Builds an effect actor at the given position with the source's type in stat 1 and the power
     * in stat 0. The source type picks the animation and lifetime, for example 200 ms for type 1,
     * or 4000 ms for type 2 while player stat 40 is positive. Types without a case keep animation
     * -1 and set no timer. The effect joins the lists at the next update.
     */
    public final void spawnEffect(final Actor source, final int power, final int speed, final int layer, final int x, final int y, final int direction) {
        final Actor effect;
        (effect = new Actor(effectDef, 17, false, null, 0, 0, 0)).direction = direction;
        effect.setPosition(x, y, layer);
        effect.speed = speed;
        effect.verticalSpeed = 0;
        effect.stats[0] = power;
        effect.stats[1] = source.type;
        int animation = -1;
        switch (effect.stats[1]) {
            case 0: {
                animation = -1;
                effect.timers[0] = 300;
                break;
            }
            case 1: {
                animation = 0;
                effect.counters[0] = 0;
                effect.timers[0] = 200;
                break;
            }
            case 2: {
                if (player.stats[40] > 0) {
                    animation = -1;
                    effect.timers[0] = 4000;
                    break;
                }
                animation = -1;
                effect.timers[0] = 800;
                break;
            }
            case 3: {
                if (source.hasState(4)) {
                    animation = 0;
                } else if (source.hasState(-1)) {
                    animation = -1;
                }
                effect.counters[0] = 0;
                effect.timers[0] = 200;
                break;
            }
            case 41: {
                animation = -1;
                break;
            }
        }
        effect.setAnimation(animation, true);
        addActor(effect);
    }

    public static int ceilHalf(final int value) {
        final int remainder;
        // Halves a map value, rounding any remainder away from zero: 7 gives 84 % 24 = 12, so 3 +
        // 1 = 4; -7 gives -4; 6 gives exactly 3.
        if ((remainder = value * 12 % 24) == 0) {
            return value * 12 / 24;
        }
        if (remainder > 0) {
            return value * 12 / 24 + 1;
        }
        return value * 12 / 24 - 1;
    }
}
