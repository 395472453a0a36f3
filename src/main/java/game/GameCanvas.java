/*
 * Runs the game on one full-screen canvas as a state machine keyed by the static state field:
 * splash logos, a sound question, menu screens, level loading, play and a game-complete screen.
 * Key callbacks only store lastKey, where -16 means no key. onUpdate consumes that key for menus
 * and screen changes, onPostUpdate runs timed transitions and each play tick, and onPaint draws
 * the current state and sometimes advances it. loadLevel parses a binary level resource into map,
 * player, enemies, items, traps, portals and goal. updatePlayer settles movement against tile
 * contacts, updateCamera follows the player, and progress and options persist as byte records.
 */
package game;

import base.Boss;
import base.Contacts;
import base.EnemySprite;
import base.Goal;
import base.Item;
import base.MenuScreen;
import base.MidiPlayer;
import base.Player;
import base.Portal;
import base.Registration;
import base.ScrollMap;
import base.Shot;
import base.TextDraw;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

/**
 * Screen geometry is fixed at 128 by 160 pixels throughout. Menus clear that rectangle, logos and
 * text centre on x 64 and y 80, and updateCamera keeps cameraX within mapWidth - 128 and uses
 * mapHeight - 160 at the bottom. A different screen size means changing all of those literals
 * together.
 */
public final class GameCanvas extends base.GameCanvas {
    /**
     * Built once, on the first loadLevel, from the frame size read in that level file. Later loads
     * reuse it: they call reset, move it to the new start cell and re-read health and damage,
     * while the animation tables parsed the first time stay in place.
     */
    private Player player;
    /**
     * While true, updatePlayer calls nextFrame every tick. Climbing clears it so the climb
     * animation only steps when an up or down key actually moves the player; most other actions
     * set it again.
     */
    private boolean playerAnimating = false;
    /**
     * Pixels the player drops per falling tick. It is also the most pixels a landing lifts the
     * player back out of the ground, and the base of the sideways drift curve. loadLevel sets it
     * to 4, and any tick without tile contact resets it to 4.
     */
    private int moveStep;
    /**
     * Milliseconds that must pass after lastFireTime before a pending shot may go on. If fewer
     * have passed, or ammo is out, the shot request is dropped rather than queued.
     */
    private int pauseDelay = 500;
    /**
     * Allows one attack or shot per airborne phase. Starting a jump or a wall kick sets it, and
     * using an attack or shot in the air clears it, so pressing the key repeatedly mid-air gives
     * only one action.
     */
    private boolean actionReady = true;
    /**
     * True for the six rising ticks of a jump plus the tick that ends it. moveTimer counts those
     * ticks from 0, and the jump ends once it reaches 6.
     */
    private boolean moveActive = false;
    private int moveTimer = 0;
    /**
     * Direction of the current jump or fall: 1 straight, 2 drifting left, 3 drifting right.
     * Landing, wall hangs and head bumps put it back to 1.
     */
    private int moveMode = 1;
    /**
     * Horizontal pixels added per rising tick of a straight jump. Wall contacts set it to 1 when
     * no jump is active; otherwise it is 0.
     */
    private int moveDir = 0;
    /**
     * Ticks spent in the current descent. The falling branch increments it and feeds it to isqrt
     * for the sideways drift, and any tick whose state is not 0 at the input switch resets it.
     */
    private int stepCount = 0;
    /**
     * A melee attack is running. attackTimer counts its ticks, damage is tested on every tick, and
     * the attack ends once the timer reaches attackLimit.
     */
    private boolean attacking = false;
    private int attackTimer;
    /**
     * Tick length of the melee attack, worked out in loadLevel from one of the player's animation
     * delay tables.
     */
    private int attackLimit;
    /**
     * A shot has been requested. fireTimer counts ticks until it reaches fireLimit; then
     * fireBullet spawns the bullet and the request ends.
     */
    private boolean firing = false;
    private int fireTimer;
    private int fireLimit;
    /**
     * Ticks since the player died. deathLimit is how many ticks pass before the level restarts;
     * both count update ticks, not milliseconds.
     */
    private int deathTimer = 0;
    private int deathLimit = 50;
    /**
     * Set by deaths from hazard tiles, enemy shots and boss parts. On the first death tick it
     * hides and removes the player sprite before the death effect starts, and it is passed to
     * player.explode.
     */
    private boolean lethal = false;
    /**
     * Set only by hazard tiles. Together with lethal, it moves the player down by half its height
     * before the death effect starts.
     */
    private boolean sinking = false;
    /**
     * Whether touching a rope tile grabs it. Leaving a rope sideways or dropping off a wall clears
     * it, so the player is not caught again at once. Hanging on a wall, or landing without side
     * contact, sets it back.
     */
    private boolean canGrab = true;
    /**
     * Whether the up key climbs the rope. The grab code clears it when the tile above the player
     * is not rope, so the player cannot climb past the rope's top.
     */
    private boolean pushReady = true;
    /**
     * Consecutive ticks spent walking into a wall on the ground with nothing overhead. Once it
     * exceeds stuckLimit the player hops 1 pixel toward the wall and 5 up; with the limit of 5
     * that happens on the sixth such tick.
     */
    private int stuckCount = 0;
    private int stuckLimit = 5;
    /**
     * True until the first level has been loaded from the menu. While true, the menu's first entry
     * loads currentLevel through state -1; afterwards it just resumes play in state 0.
     */
    private boolean showIntro = true;
    /**
     * Last key seen, shared between the key callbacks and the update code, with -16 meaning none.
     * Soft keys are -6 (left, confirm) and -7 (right, back), and -1 to -5 act as up, down, left,
     * right and fire beside the digit keys. Update code clears it after consuming a one-shot
     * action.
     */
    private int lastKey = 0;
    /**
     * One music and effects player shared by every screen. Tracks are picked by number, and each
     * call passes the relevant enabled flag first.
     */
    public static MidiPlayer sound = new MidiPlayer();
    public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private LayerManager layers;
    /**
     * Screen state shared by all callbacks. Startup runs -4, -3, -6, -2, -8, -7, 3, 7 and 6. Then
     * 1 draws the menu and 8 takes menu keys. -1 loads a level through 16 and 17, 4 waits for a
     * key, and 0 is play. 10/9 and 15/13/14 are extra menu screens, and 12/11 the finished screen.
     * onPaint itself advances -8, -6, -4, 1, 3, 10, 13 and 17.
     */
    public static int state = -4;
    private Image brandLogo;
    private Image gameLogo;
    /**
     * scrollY is how far the loading logo has moved up during state 6. scrollLimit is where that
     * scroll stops; it is set when state 7 ends.
     */
    private int scrollY;
    private int scrollLimit;
    /**
     * One tile map object reused for every level. loadLevel replaces its cells and tile image, and
     * pickups blank single cells in it during play.
     */
    private ScrollMap tiles = new ScrollMap(16, 16);
    private int tileWidth;
    private int tileHeight;
    /**
     * Set when map cells change or the player teleports. onPaint passes it to tiles.paint on the
     * next play frame and then clears it.
     */
    private boolean redrawMap = false;
    /**
     * Map size in pixels: columns times tile width and rows times tile height, e.g. 40 columns of
     * 16 pixels give 640. Camera clamps, enemy turning and the player's edge checks use these
     * values.
     */
    private int mapWidth;
    private int mapHeight;
    private int mapColumns;
    private int mapRows;
    /**
     * World pixel at the top-left corner of the view. updateCamera moves cameraX gradually and
     * sets cameraY directly, and painting subtracts both from world positions.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Kind of each tile id, indexed by id minus 1 because a cell value of 0 is an empty cell. Ids
     * listed in no group of the level file keep the default 0.
     */
    private int[] tileTypes;
    /**
     * What the player is doing: -2 hanging on a wall, -1 standing on a moving platform, 0 in the
     * air, 6 on a rope, 7 on the ground. Each tick it is reset to 0 (except while hanging) and
     * rebuilt from tile contacts, so the input switch acts on the previous tick's result.
     */
    private int playerState = 0;
    /**
     * Extra downward camera offset, in steps of 4 pixels, while the player looks down.
     * cameraBobbing keeps the offset easing back one step per tick after the key is released.
     */
    private int cameraBob = 0;
    private boolean cameraBobbing = false;
    private boolean cameraHold = false;
    /**
     * Set for the current tick when down is held while standing; updatePlayer clears it each tick
     * before input is read.
     */
    private boolean lookDown = false;
    /**
     * Index of the last portal whose touchState was 1 or 2 on this tick; nearPortal says whether
     * any portal matched. Pressing up while standing uses both to teleport.
     */
    private int portalIndex;
    private Portal[] portals;
    private boolean nearPortal;
    private int portalCount;
    private Goal goal;
    private Boss boss;
    /**
     * Paint gate: onPaint draws nothing while it is false. Update code sets it whenever the screen
     * changes, and single-frame screens clear it after drawing so they are not redrawn every tick.
     */
    private boolean repaintNeeded = true;
    private MenuScreen menu;
    /**
     * Static so other classes can read it; it is stored inverted in the options record.
     */
    public static boolean hintsEnabled = true;
    /**
     * Writes the save records; reading goes through the static RecordStore.read.
     */
    private RecordStore records = new RecordStore();
    /**
     * Set by any toggle on the options screen, so leaving that screen writes the options record
     * only when something changed.
     */
    private boolean optionsChanged = false;
    /**
     * Level being played or about to load. State -1 first adds one when advanceLevel is set, so
     * code that wants to replay a level subtracts one beforehand, and New Game sets it to 0.
     */
    private int currentLevel = 1;
    /**
     * Last level number; moving past it shows the game-complete screen instead of loading.
     */
    private int maxLevel = 9;
    /**
     * Set when the player attacks inside the open goal. From then on, play stops updating enemies
     * and bullets and waits for goal.openTimer to reach 50 before moving to the next level.
     */
    private boolean exiting = false;
    /**
     * Level enemies and traps, both sized from the level file; enemyCount and trapCount give the
     * number of entries to scan.
     */
    private EnemySprite[] enemies;
    private EnemySprite[] traps;
    private int enemyCount;
    private int trapCount;
    /**
     * Fixed pool of bulletCount shots, created on the first level and deactivated on later ones. A
     * shot is free while its inactive flag is set.
     */
    private Shot[] bullets;
    private int bulletCount = 10;
    private Item[] items;
    /**
     * Static count of moving-platform items in the current level, set when the level is parsed.
     */
    public static int itemCount;
    /**
     * Goal pickups still on the map. The goal only lets the player out when this is 0 or less.
     */
    private int pickupsLeft;
    /**
     * Floating text shown where a goal pickup was taken. The flag starts it, the timer counts
     * paint frames up to 30, and the position is in world pixels, rising 1 pixel per frame. The B
     * and C groups below do the same for health and ammo pickups.
     */
    private int hintATimer = 0;
    private boolean showHintA = false;
    private int hintAX;
    private int hintAY;
    private int hintBTimer = 0;
    private boolean showHintB = false;
    private int hintBX;
    private int hintBY;
    private int hintCTimer = 0;
    private boolean showHintC = false;
    private int hintCX;
    private int hintCY;
    public static Image logoImage;
    private Image menuImage;
    /**
     * A one-by-two pixel sprite used only as a probe. It is placed at a point next to the player
     * and tested with pixel-level collidesWith against the map layer to see whether that spot is
     * solid.
     */
    private Sprite pixelSprite;
    private Image statusBar;
    private Image digits;
    private Image elements;
    private Image hintImage;
    /**
     * When the last bullet spawned, in milliseconds; compared against pauseDelay.
     */
    private long lastFireTime = 0L;
    /**
     * Start time of the current timed screen, used for the 4-second logo waits and the 2-second
     * sound wait.
     */
    private long stateStart;
    /**
     * Painted play frames since the last left or right press or release, counted up to 10 in
     * onPaint. An up key arriving before it reaches 10 turns a straight jump into a diagonal one.
     */
    private int holdTicks = 1;
    /**
     * Direction of the last left or right key seen in play; it picks the side of a diagonal jump
     * started by the up key.
     */
    private boolean facingLeft = true;
    /**
     * Tells state -1 to add one to currentLevel before loading; it is cleared after each load
     * attempt.
     */
    private boolean advanceLevel = false;
    /**
     * Percentage shown by the loading bar, raised in steps by loadLevel: 5, 35, 65, 75, 85, 90, 95
     * and 100.
     */
    private int loadProgress = 0;
    /**
     * Values from application properties, handed to the menu. code and shortNumber are also used
     * for registration, and siteUrl is opened from one menu screen.
     */
    String paymentText;
    String code;
    String shortNumber;
    String siteUrl;
    /**
     * Total bytes of animation tables read on the first load; each table adds its count byte plus
     * its entries. Later loads skip exactly this many bytes instead of parsing again.
     */
    private int skipBytes = 0;
    /**
     * Set in play while the latest key is left or right. With walkRepeated and walkReleased, it
     * decides whether pressing up jumps diagonally.
     */
    boolean walkPressed = false;
    /**
     * Set while a left or right key is being repeated.
     */
    boolean walkRepeated = false;
    /**
     * Set when a left or right key has just been released.
     */
    boolean walkReleased = false;
    /**
     * Kind of the tile currently being handled in the contact checks; scratch only.
     */
    private int tileType;
    /**
     * Scratch result of the latest contact probe, shared by enemy, platform, bullet and tile
     * checks. Each check assigns it before reading it, so nothing carries over between them.
     */
    Contacts hit;
    /**
     * Which wall the player hangs on: 2 with the wall on the left and the player facing right, 5
     * with the wall on the right and the player facing left. It chooses the hang mirror and which
     * key kicks off.
     */
    private int slideDir;
    /**
     * When true, prints contact results and the shaped hit width of mode 2 enemies.
     */
    private boolean debugLog = false;
    /**
     * True while the player is coming down after a jump's rise, a fall step or a kick. The stomp
     * check needs it together with no active jump or kick, and landing clears it.
     */
    private boolean moveReady = false;
    /**
     * Horizontal pixels per wall-kick tick, its sign giving the direction. kickTimer counts the
     * ten push ticks, and kicking marks the kick as running.
     */
    private int kickSpeed = 5;
    private int kickTimer = 0;
    private boolean kicking = false;
    /**
     * Times of the last vibration and the last hurt sound. Vibration is limited to one per second
     * and the hurt sound to one per two seconds, however many hits arrive.
     */
    private long lastVibrateTime = 0L;
    private long lastSoundTime = 0L;

    /**
     * Builds the menu from application properties, restores the saved level and two of the saved
     * options, then loads the images every screen needs. Each image has its own try, so a missing
     * resource only leaves that field null and the rest still load.
     */
    public GameCanvas() {
        setFps(15);
        setFullScreenMode(true);
        paymentText = AppHolder.midlet.getAppProperty("Payment-Text");
        code = AppHolder.midlet.getAppProperty("Code");
        shortNumber = AppHolder.midlet.getAppProperty("Short-Number");
        siteUrl = AppHolder.midlet.getAppProperty("SiteURL");
        // Initialize the menu system
        menu = new MenuScreen(paymentText, code, shortNumber, siteUrl);
        // Attempt to load saved game data
        byte[] gameData;
        // The game record holds the level in byte 0; a missing record means there is no saved
        // game.
        if ((gameData = RecordStore.read("game")) != null) {
            // Restore the previously saved level
            currentLevel = gameData[0];
            // Guards the 0 that New Game saves; without this the game would start below level 1.
            if (currentLevel < 1) {
                currentLevel = 1;
            }
        } else {
            // No save exists - disable the "Continue" menu option
            menu.setItemEnabled(0, false);
        }
        // Load saved options
        byte[] optionData;
        if ((optionData = RecordStore.read("options")) != null) {
            try {
                // Options are stored inverted, with 0 meaning on. Only vibration (byte 0) and
                // hints (byte 3) are restored; music and sound are decided by the sound question
                // on every start. A short record throws at the missing byte and the rest is
                // skipped.
                MidiPlayer.vibraEnabled = optionData[0] != 1;
                hintsEnabled = optionData[3] != 1;
            } catch (Exception exception) {
                // unreadable options are ignored
            }
        }
        try {
            brandLogo = Image.createImage("/res/img/logo.png");
        } catch (Exception exception) {
            System.out.println("Exception in creatin Image mcf_logo: " + exception);
        }
        try {
            gameLogo = Image.createImage("/res/img/game_logo.png");
        } catch (Exception exception) {
            System.out.println("Exception in creatin Image game_logo: " + exception);
        }
        try {
            logoImage = Image.createImage("/res/img/logo_sc.png");
        } catch (Exception exception) {
            System.out.println("Exception in creatin Image logo: " + exception);
        }
        try {
            // A new mutable image is opaque white, so pixel-level collision tests treat both
            // pixels of this probe as solid.
            pixelSprite = new Sprite(Image.createImage(1, 2));
        } catch (Exception exception) {
            System.out.println("Exception in creatin Image pixel: " + exception);
        }
        try {
            statusBar = Image.createImage("/res/img/statusbar.png");
        } catch (Exception exception) {
            System.out.println("Exception in creatin Image status: " + exception);
        }
        try {
            menuImage = Image.createImage("/res/img/menu.png");
        } catch (Exception exception) {
            System.out.println("Exception in creatin Image menuImg: " + exception);
        }
        try {
            elements = Image.createImage("/res/img/elem.png");
        } catch (Exception exception) {
            System.out.println("Exception in creatin Image elements: " + exception);
        }
        try {
            hintImage = Image.createImage("/res/img/hint.png");
        } catch (Exception exception) {
            System.out.println("Exception in creatin Image hint: " + exception);
        }
        try {
            digits = Image.createImage("/res/img/number.png");
        } catch (Exception exception) {
            System.out.println("Exception in creatin Image number: " + exception);
        }
    }

    /**
     * Saves progress, drops the previous level's objects, then reads the level resource in a fixed
     * order. The order is map header and tile groups, cells, player data, animation tables (first
     * load only), enemies, platforms, traps, portals and goal. Between stages it raises
     * loadProgress and calls repaint for the loading bar. It then resets the bullet pool, fills a
     * fresh LayerManager, paints the map once and snaps the camera.
     */
    private void loadLevel(int levelNumber) {
        // Saving first records currentLevel as it stands, so after a death the same level is
        // written back.
        saveProgress();
        exiting = false;

        System.out.println("in creatind game");
        System.out.println("freeMemory: " + Runtime.getRuntime().freeMemory());

        repaintNeeded = true;
        loadProgress = 5;
        repaint();

        // Dropping these references before System.gc lets the old level's sprites be collected
        // before the new ones are allocated.
        boss = null;
        portals = null;
        enemies = null;
        items = null;

        System.gc();
        try {
            Thread.sleep(50L);
        } catch (Exception exception) { /* noop */ }

        // A new manager per level, so no sprite of the previous level stays drawn.
        layers = new LayerManager();
        try {
            // Levels 2..9 have their own file, anything else loads level 1
            int levelFile = (levelNumber >= 2 && levelNumber <= 9) ? levelNumber : 1;
            String levelPath = "/res/level/level" + levelFile + ".leg";
            InputStream levelStream = getClass().getResourceAsStream(levelPath);
            System.out.println("freeMemory: " + Runtime.getRuntime().freeMemory());
            // Read map dimensions and tile size from the header
            mapColumns = levelStream.read();
            mapRows = levelStream.read();
            tileWidth = levelStream.read();
            tileHeight = levelStream.read();
            // Pixel size of the map, e.g. 40 columns by 10 rows of 16-pixel tiles gives 640 by
            // 160.
            mapWidth = mapColumns * tileWidth;
            mapHeight = mapRows * tileHeight;
            // Read which tile ids belong to each of the nine tile types
            tileTypes = new int[levelStream.read()];
            // Fallback id for goal pickups when the level lists none in group 5. If group 5 lists
            // several ids, only the last one read is kept and counted for pickupsLeft.
            int pyramidTileId = 25;
            for (int type = 0; type < 9; ++type) {
                int groupCount = levelStream.read();
                for (int j = 0; j < groupCount; j++) {
                    int tileIndex = levelStream.read();
                    if (type == 5) {
                        pyramidTileId = tileIndex;
                    }
                    // Tile ids start at 1, so id n is stored at index n - 1; the array length
                    // comes from the byte read just before the groups.
                    tileTypes[tileIndex - 1] = type;
                }
            }
            // One byte per cell, row after row: later code takes index % columns as the column and
            // index / columns as the row.
            byte[] mapCells = new byte[mapColumns * mapRows];
            levelStream.read(mapCells);
            System.out.println("creating map");
            System.out.println("freeMemory: " + Runtime.getRuntime().freeMemory());
            // Select tileset image depending on the current level
            switch (levelNumber) {
                case 3:
                case 6:
                    tiles.load(mapColumns, mapRows, "/res/img/tiles_n.png", tileWidth, tileHeight, mapCells, false);
                    break;
                case 7:
                case 8:
                    tiles.load(mapColumns, mapRows, "/res/img/tiles.png", tileWidth, tileHeight, mapCells, true);
                    break;
                case 9:
                    tiles.load(mapColumns, mapRows, "/res/img/tiles.png", tileWidth, tileHeight, mapCells, true);
                    // The boss is placed 105 pixels left of the map's right edge, at y 70.
                    boss = new Boss(mapWidth - 105, 70);
                    break;
                default:
                    tiles.load(mapColumns, mapRows, "/res/img/tiles_n.png", tileWidth, tileHeight, mapCells, true);
                    break;
            }
            // Counts the map cells holding the goal-pickup id; collecting one decrements this, and
            // the goal needs it at 0.
            pickupsLeft = tiles.countTile(pyramidTileId);
            repaintNeeded = true;
            loadProgress = 35;
            repaint();
            System.gc();
            try {
                Thread.sleep(30L);
            } catch (Exception ex) { /* noop */ }
            System.out.println("map created");
            System.out.println("freeMemory: " + Runtime.getRuntime().freeMemory());
            // Read player frame size
            levelStream.read();
            int playerFrameWidth = levelStream.read();
            int playerFrameHeight = levelStream.read();
            System.out.println("creating player");
            System.out.println("freeMemory: " + Runtime.getRuntime().freeMemory());
            boolean playerExists = true;
            // Only the first load builds the player, so only then are the animation tables below
            // parsed.
            if (player == null) {
                // First-time creation: load player spritesheet
                player = new Player("/res/img/player2.png", playerFrameWidth, playerFrameHeight, 8);
                playerExists = false;
            }
            player.setTileTypes(tileTypes);
            player.reset();
            // Place player on the map grid
            player.setPosition(levelStream.read() * tileWidth, levelStream.read() * tileHeight);
            player.setAnimFrame(levelStream.read(), 0);
            // Per-level health, melee damage and shot damage
            player.health = levelStream.read();
            player.stompDamage = levelStream.read();
            player.shotDamage = levelStream.read();
            // Unused byte
            levelStream.read();
            // Reference pixel at half the body width plus the hit width across, and half the
            // height down.
            player.defineReferencePixel(player.getBodyWidth() / 2 + player.getHitWidth(), player.getHeight() / 2);
            // On first load, read animation frame data from the level file
            if (!playerExists) {
                player.setAnim(11);
                int slideCount = levelStream.read();
                // Every table counts its length byte plus its entries, e.g. 4 frames add 5. Later
                // loads skip this sum, so every level file must carry tables of exactly the same
                // lengths as the one loaded first.
                skipBytes += slideCount + 1;
                int[] slideFrames = new int[slideCount];
                for (int j = 0; j < slideCount; ++j) {
                    slideFrames[j] = levelStream.read();
                }
                int slideDelayCount = levelStream.read();
                skipBytes += slideDelayCount + 1;
                // Delays for the first table are skipped rather than stored.
                levelStream.skip(slideDelayCount);
                int walkFrameCount = levelStream.read();
                skipBytes += walkFrameCount + 1;
                int[] walkFrames = new int[walkFrameCount];
                for (int j = 0; j < walkFrameCount; ++j) {
                    walkFrames[j] = levelStream.read();
                }
                int walkDelayCount = levelStream.read();
                skipBytes += walkDelayCount + 1;
                int[] walkDelays = new int[walkDelayCount];
                for (int j = 0; j < walkDelayCount; ++j) {
                    walkDelays[j] = levelStream.read();
                }
                int fallFrameCount = levelStream.read();
                skipBytes += fallFrameCount + 1;
                int[] fallFrames = new int[fallFrameCount];
                for (int j = 0; j < fallFrameCount; ++j) {
                    fallFrames[j] = levelStream.read();
                }
                int fallDelayCount = levelStream.read();
                skipBytes += fallDelayCount + 1;
                int[] fallDelays = new int[fallDelayCount];
                for (int j = 0; j < fallDelayCount; ++j) {
                    fallDelays[j] = levelStream.read();
                }
                int jumpFrameCount = levelStream.read();
                skipBytes += jumpFrameCount + 1;
                int[] jumpFrames = new int[jumpFrameCount];
                for (int j = 0; j < jumpFrameCount; ++j) {
                    jumpFrames[j] = levelStream.read();
                }
                int jumpDelayCount = levelStream.read();
                skipBytes += jumpDelayCount + 1;
                int[] jumpDelays = new int[jumpDelayCount];
                for (int j = 0; j < jumpDelayCount; ++j) {
                    jumpDelays[j] = levelStream.read();
                }
                int jumpAtkFrameCount = levelStream.read();
                skipBytes += jumpAtkFrameCount + 1;
                int[] jumpAtkFrames = new int[jumpAtkFrameCount];
                for (int j = 0; j < jumpAtkFrameCount; ++j) {
                    jumpAtkFrames[j] = levelStream.read();
                }
                int jumpAtkDelayCount = levelStream.read();
                skipBytes += jumpAtkDelayCount + 1;
                int[] jumpAtkDelays = new int[jumpAtkDelayCount];
                for (int j = 0; j < jumpAtkDelayCount; ++j) {
                    jumpAtkDelays[j] = levelStream.read();
                }
                int attackFrameCount = levelStream.read();
                skipBytes += attackFrameCount + 1;
                int[] attackFrames = new int[attackFrameCount];
                for (int j = 0; j < attackFrameCount; ++j) {
                    attackFrames[j] = levelStream.read();
                }
                int attackDelayCount = levelStream.read();
                skipBytes += attackDelayCount + 1;
                int[] attackDelays = new int[attackDelayCount];
                for (int j = 0; j < attackDelayCount; ++j) {
                    attackDelays[j] = levelStream.read();
                }
                int runAtkFrameCount = levelStream.read();
                skipBytes += runAtkFrameCount + 1;
                int[] runAtkFrames = new int[runAtkFrameCount];
                for (int j = 0; j < runAtkFrameCount; ++j) {
                    runAtkFrames[j] = levelStream.read();
                }
                int runAtkDelayCount = levelStream.read();
                skipBytes += runAtkDelayCount + 1;
                int[] runAtkDelays = new int[runAtkDelayCount];
                for (int j = 0; j < runAtkDelayCount; ++j) {
                    runAtkDelays[j] = levelStream.read();
                }
                int fireFrameCount = levelStream.read();
                skipBytes += fireFrameCount + 1;
                int[] fireFrames = new int[fireFrameCount];
                for (int j = 0; j < fireFrameCount; ++j) {
                    fireFrames[j] = levelStream.read();
                }
                int fireDelayCount = levelStream.read();
                skipBytes += fireDelayCount + 1;
                int[] fireDelays = new int[fireDelayCount];
                for (int j = 0; j < fireDelayCount; ++j) {
                    fireDelays[j] = levelStream.read();
                }
                int jumpFireFrameCount = levelStream.read();
                skipBytes += jumpFireFrameCount + 1;
                int[] jumpFireFrames = new int[jumpFireFrameCount];
                for (int j = 0; j < jumpFireFrameCount; ++j) {
                    jumpFireFrames[j] = levelStream.read();
                }
                int jumpFireDelayCount = levelStream.read();
                skipBytes += jumpFireDelayCount + 1;
                int[] jumpFireDelays = new int[jumpFireDelayCount];
                for (int j = 0; j < jumpFireDelayCount; ++j) {
                    jumpFireDelays[j] = levelStream.read();
                }
                int walkFireFrameCount = levelStream.read();
                skipBytes += walkFireFrameCount + 1;
                int[] walkFireFrames = new int[walkFireFrameCount];
                for (int j = 0; j < walkFireFrameCount; ++j) {
                    walkFireFrames[j] = levelStream.read();
                }
                int walkFireDelayCount = levelStream.read();
                skipBytes += walkFireDelayCount + 1;
                int[] walkFireDelays = new int[walkFireDelayCount];
                for (int j = 0; j < walkFireDelayCount; ++j) {
                    walkFireDelays[j] = levelStream.read();
                }
                int duckFrameCount = levelStream.read();
                skipBytes += duckFrameCount + 1;
                int[] duckFrames = new int[duckFrameCount];
                for (int j = 0; j < duckFrameCount; ++j) {
                    duckFrames[j] = levelStream.read();
                }
                int duckDelayCount = levelStream.read();
                skipBytes += duckDelayCount + 1;
                int[] duckDelays = new int[duckDelayCount];
                for (int j = 0; j < duckDelayCount; ++j) {
                    duckDelays[j] = levelStream.read();
                }
                int kickFrameCount = levelStream.read();
                skipBytes += kickFrameCount + 1;
                int[] kickFrames = new int[kickFrameCount];
                for (int j = 0; j < kickFrameCount; ++j) {
                    kickFrames[j] = levelStream.read();
                }
                int kickDelayCount = levelStream.read();
                skipBytes += kickDelayCount + 1;
                int[] kickDelays = new int[kickDelayCount];
                for (int j = 0; j < kickDelayCount; ++j) {
                    kickDelays[j] = levelStream.read();
                }
                int climbFrameCount = levelStream.read();
                skipBytes += climbFrameCount + 1;
                int[] climbFrames = new int[climbFrameCount];
                for (int j = 0; j < climbFrameCount; ++j) {
                    climbFrames[j] = levelStream.read();
                }
                int climbDelayCount = levelStream.read();
                skipBytes += climbDelayCount + 1;
                int[] climbDelays = new int[climbDelayCount];
                for (int j = 0; j < climbDelayCount; ++j) {
                    climbDelays[j] = levelStream.read();
                }
                int hurtFrameCount = levelStream.read();
                skipBytes += hurtFrameCount + 1;
                int[] hurtFrames = new int[hurtFrameCount];
                for (int j = 0; j < hurtFrameCount; ++j) {
                    hurtFrames[j] = levelStream.read();
                }
                int hurtDelayCount = levelStream.read();
                skipBytes += hurtDelayCount + 1;
                int[] hurtDelays = new int[hurtDelayCount];
                for (int j = 0; j < hurtDelayCount; ++j) {
                    hurtDelays[j] = levelStream.read();
                }
                int runFrameCount = levelStream.read();
                skipBytes += runFrameCount + 1;
                int[] runFrames = new int[runFrameCount];
                for (int j = 0; j < runFrameCount; ++j) {
                    runFrames[j] = levelStream.read();
                }
                int runDelayCount = levelStream.read();
                skipBytes += runDelayCount + 1;
                int[] runDelays = new int[runDelayCount];
                for (int j = 0; j < runDelayCount; ++j) {
                    runDelays[j] = levelStream.read();
                }
                // Apply parsed animation data to their animation slots
                player.setFrames(0, walkFrames);
                player.setFrameGates(0, walkDelays);
                player.setFrames(6, fallFrames);
                player.setFrameGates(6, fallDelays);
                player.setFrames(7, jumpAtkFrames);
                player.setFrameGates(7, jumpAtkDelays);
                player.setFrames(2, attackFrames);
                player.setFrameGates(2, attackDelays);
                player.setFrames(3, fireFrames);
                player.setFrameGates(3, fireDelays);
                player.setFrames(5, walkFireFrames);
                player.setFrameGates(5, walkFireDelays);
                player.setFrames(8, kickFrames);
                player.setFrameGates(8, kickDelays);
                player.setFrames(4, climbFrames);
                player.setFrameGates(4, climbDelays);
                player.setFrames(1, runFrames);
                player.setFrameGates(1, runDelays);
                // Fixed animations not stored in the level file
                int[] throwFrames = new int[]{3, 17};
                int[] throwDelays = new int[]{2, 3};
                player.setFrames(9, throwFrames);
                player.setFrameGates(9, throwDelays);
                int[] swimFrames = new int[]{1, 15, 16};
                int[] swimDelays = new int[]{10, 20, 200};
                player.setFrames(10, swimFrames);
                player.setFrameGates(10, swimDelays);
                // Durations of the melee and fire animations
                attackLimit = 0;
                for (int j = 0; j < jumpDelays.length; j++) {
                    attackLimit += jumpDelays[j];
                }
                attackLimit--;
                // With throw delays 2 and 3, fireLimit is 4. A shot therefore spawns on the fifth
                // tick after the key, once fireTimer has counted 0 to 4.
                fireLimit = 0;
                for (int j = 0; j < throwDelays.length; j++) {
                    fireLimit += throwDelays[j];
                }
                fireLimit--;
            } else {
                // Subsequent levels: skip past animation data (already parsed before)
                levelStream.skip(skipBytes);
            }
            // Set player to default idle animation
            player.setAnim(0, true);
            playerAnimating = true;
            // facing 1 is right, 0 is left and 2 is the rope pose used while climbing; each level
            // starts facing right.
            player.facing = 1;
            // baseSpeed keeps the level's speed so updatePlayer can restore it at the end of every
            // tick.
            player.baseSpeed = player.speed;
            moveMode = 1;
            moveDir = 0;
            moveTimer = 0;
            playerState = 0;
            repaintNeeded = true;
            loadProgress = 65;
            repaint();
            System.gc();
            try {
                Thread.sleep(30L);
            } catch (Exception ex) { /* noop */ }
            // Create enemy sprite objects from the level data
            enemyCount = levelStream.read();
            enemies = new EnemySprite[enemyCount];
            for (int idx = 0; idx < enemyCount; ++idx) {
                byte[] enemyHeader = new byte[13];
                levelStream.read(enemyHeader);
                // E.g. a header ending in 7 reads 8 bytes; if that block ends in 20, 20 more
                // follow, 41 bytes in all.
                byte[] enemySlide = new byte[enemyHeader[enemyHeader.length - 1] + 1];
                levelStream.read(enemySlide);
                byte[] enemyFrames = new byte[enemySlide[enemySlide.length - 1]];
                levelStream.read(enemyFrames);
                byte[] enemyAllData = new byte[enemyHeader.length + enemySlide.length + enemyFrames.length];
                for (int j = 0; j < enemyHeader.length; ++j) {
                    enemyAllData[j] = enemyHeader[j];
                }
                for (int j = 0; j < enemySlide.length; ++j) {
                    enemyAllData[j + enemyHeader.length] = enemySlide[j];
                }
                for (int j = 0; j < enemyFrames.length; ++j) {
                    enemyAllData[j + enemyHeader.length + enemySlide.length] = enemyFrames[j];
                }
                enemies[idx] = new EnemySprite(enemyAllData, tileWidth, tileHeight);
            }
            repaintNeeded = true;
            loadProgress = 75;
            repaint();
            System.gc();
            try {
                Thread.sleep(30L);
            } catch (Exception ex) { /* noop */ }
            // Create items from the level data
            itemCount = levelStream.read();
            items = new Item[itemCount];
            for (int idx = 0; idx < itemCount; ++idx) {
                byte[] itemData = new byte[10];
                levelStream.read(itemData);
                items[idx] = new Item(itemData, tileWidth, tileHeight);
            }
            repaintNeeded = true;
            loadProgress = 85;
            repaint();
            System.gc();
            try {
                Thread.sleep(30L);
            } catch (Exception ex) { /* noop */ }
            // Create static traps from the level data
            trapCount = levelStream.read();
            traps = new EnemySprite[trapCount];
            for (int idx = 0; idx < trapCount; ++idx) {
                int trapType = levelStream.read();
                int trapFrameWidth = levelStream.read();
                int trapFrameHeight = levelStream.read();
                int trapPointCount = levelStream.read();
                byte[] trapWaypoints = new byte[2 * trapPointCount];
                levelStream.read(trapWaypoints);
                traps[idx] = new EnemySprite(trapType, trapFrameWidth, trapFrameHeight, trapPointCount, trapWaypoints, tileWidth, tileHeight);
            }
            // The file may end before the portal section. read then returns -1, new Portal[-1]
            // throws NegativeArraySizeException, and the catch leaves no portals.
            try {
                portalCount = levelStream.read();
                portals = new Portal[portalCount];
                for (int idx = 0; idx < portalCount; ++idx) {
                    int column1 = levelStream.read();
                    int row1 = levelStream.read();
                    int column2 = levelStream.read();
                    int row2 = levelStream.read();
                    portals[idx] = new Portal(column1, row1, column2, row2, tileWidth, tileHeight);
                }
            } catch (Exception exception) {
                portalCount = 0;
            }
            repaintNeeded = true;
            loadProgress = 90;
            repaint();
            System.gc();
            try {
                Thread.sleep(30L);
            } catch (Exception ex) { /* noop */ }
            // Once the goal exists it is reused across levels and only moved.
            try {
                int goalCol = levelStream.read();
                int goalRow = levelStream.read();
                if (goal == null) {
                    goal = new Goal(goalCol, goalRow, tileWidth, tileHeight);
                } else {
                    goal.reset(goalCol, goalRow, tileWidth, tileHeight);
                }
            } catch (Exception exception) {
                System.out.println("bez gonga uroven");
            }
            levelStream.close();
        } catch (Exception exception) {
            // Any failure in the parse lands here and skips the remaining sections; bullets,
            // layers and the camera are still set up below.
            exception.printStackTrace();
        }
        // The bullet pool is made once; on later levels every bullet is simply deactivated.
        if (bullets == null) {
            bullets = new Shot[bulletCount];
            for (int j = 0; j < bulletCount; j++) {
                bullets[j] = new Shot(1);
            }
        } else {
            for (int j = 0; j < bulletCount; j++) {
                bullets[j].deactivate();
            }
        }
        repaintNeeded = true;
        loadProgress = 95;
        repaint();
        System.gc();
        try {
            Thread.sleep(30L);
        } catch (Exception ex) { /* noop */ }
        // Restores the falling step for the new level.
        moveStep = 4;
        // append puts each layer below those already added. The player, added first, is therefore
        // drawn over platforms, enemies, traps and boss parts, and anything appended during play
        // lies underneath.
        layers.append(player);
        for (int idx = 0; idx < itemCount; ++idx) {
            layers.append(items[idx]);
        }
        for (int idx = 0; idx < enemyCount; ++idx) {
            layers.append(enemies[idx]);
        }
        for (int idx = 0; idx < trapCount; ++idx) {
            layers.append(traps[idx]);
        }
        if (boss != null) {
            for (int b = 0; b < boss.parts.length; b++) {
                layers.append(boss.parts[b]);
            }
        }
        // Runs one full tile paint with the redraw flag into a throwaway 1-by-1 image before the
        // first real frame.
        Graphics offscreenGraphics = Image.createImage(1, 1).getGraphics();
        tiles.paint(offscreenGraphics, 0, 0, true);
        // Instant mode snaps the camera to its target instead of sliding there.
        updateCamera(true);
        repaintNeeded = true;
        loadProgress = 100;
        repaint();
        System.gc();
        try {
            Thread.sleep(30L);
        } catch (Exception ex) { /* noop */ }
    }

    /**
     * Writes the game record as two bytes: the level and a constant 1. A negative level is stored
     * as 1; 0 is written as is and fixed on the next start.
     */
    private void saveProgress() {
        byte[] data = new byte[2];
        if (currentLevel < 0) {
            currentLevel = 1;
        }
        data[0] = (byte) currentLevel;
        data[1] = 1;
        records.write("game", data);
    }

    /**
     * Packs four flags into the options record, with 0 meaning on: vibration, music, sound and
     * hints, in that order.
     */
    private void saveOptions() {
        byte[] optionsData = new byte[4];
        optionsData[0] = MidiPlayer.vibraEnabled ? (byte) 0 : (byte) 1;
        optionsData[1] = MidiPlayer.musicEnabled ? (byte) 0 : (byte) 1;
        optionsData[2] = MidiPlayer.soundEnabled ? (byte) 0 : (byte) 1;
        optionsData[3] = hintsEnabled ? (byte) 0 : (byte) 1;
        records.write("options", optionsData);
    }

    /**
     * Releases the sound player and saves the level before calling the base class stop.
     */
    private void exitGame() {
        sound.release();
        saveProgress();
        stop();
    }

    /**
     * Only records the key; nothing acts on it until the update step. Codes other than star and
     * pound are stored unchanged, so keys that already report -6 or -7 behave as soft keys too.
     */
    public final void keyPressed(int keyCode) {
        lastKey = keyCode;
        // '*' and '#' act as the soft keys
        if (keyCode == KEY_STAR) {
            lastKey = -6;
        }
        if (keyCode == KEY_POUND) {
            lastKey = -7;
        }
    }

    /**
     * Only left and right repeats count: they set walkRepeated and keep lastKey on that key. Any
     * other repeat clears walkRepeated.
     */
    public final void keyRepeated(int keyCode) {
        walkRepeated = false;
        if (keyCode == KEY_NUM4 || keyCode == -3) {
            walkRepeated = true;
            lastKey = keyCode;
        }
        if (keyCode == KEY_NUM6 || keyCode == -4) {
            walkRepeated = true;
            lastKey = keyCode;
        }
    }

    /**
     * Clears the walk flags, marks walkReleased and restarts holdTicks when left or right is
     * released, then forgets the key. While standing, releasing any key other than left or right
     * returns early and leaves lastKey as it was, so the update step still sees that key.
     */
    public final void keyReleased(int keyCode) {
        walkReleased = false;
        walkPressed = false;
        walkRepeated = false;
        if (playerState == 7) {
            if (keyCode == KEY_NUM4 || keyCode == -3) {
                walkReleased = true;
                holdTicks = 0;
                lastKey = -16;
            }
            if (keyCode != KEY_NUM6 && keyCode != -4) {
                return;
            }
            walkReleased = true;
            holdTicks = 0;
        } else if (playerState == 6) {
            if (keyCode == KEY_NUM4 && keyCode == -3 && keyCode == KEY_NUM6 && keyCode == -4) {
                return;
            }
        } else {
            if (keyCode == KEY_NUM4 || keyCode == -3) {
                walkReleased = true;
                holdTicks = 0;
            }
            if (keyCode == KEY_NUM6 || keyCode == -4) {
                walkReleased = true;
                holdTicks = 0;
            }
        }
        // -16 means "no key"
        lastKey = -16;
    }

    /**
     * Handles input per state, but only when a key is waiting; with lastKey at -16 it returns at
     * once. Most branches change state and set repaintNeeded so onPaint draws the next screen.
     * Play keys other than the menu key are left in lastKey for updatePlayer.
     */
    public final void onUpdate() {
        if (lastKey == -16) {
            return;
        }
        switch (state) {
            case -7:
                // Sound question: left soft key enables sound, right soft key disables it
                if (lastKey == -6) {
                    MidiPlayer.soundEnabled = true;
                    MidiPlayer.musicEnabled = true;
                    state = 3;
                    repaintNeeded = true;
                    return;
                }
                if (lastKey == -7) {
                    MidiPlayer.soundEnabled = false;
                    MidiPlayer.musicEnabled = false;
                    state = 3;
                    repaintNeeded = true;
                    return;
                }
                // Any other key is discarded and the question stays on screen.
                lastKey = -16;
                return;
            case 0:
                // The walk flags and facingLeft record the latest left or right key for the jump
                // logic. holdTicks restarts, so a following up key counts as a running jump.
                walkPressed = false;
                if (lastKey == -3 || lastKey == KEY_NUM4) {
                    walkPressed = true;
                    holdTicks = 0;
                    facingLeft = true;
                }
                if (lastKey == -4 || lastKey == KEY_NUM6) {
                    walkPressed = true;
                    holdTicks = 0;
                    facingLeft = false;
                }
                if (lastKey == KEY_POUND) {
                    advanceLevel = true;
                    lastKey = -16;
                    state = -1;
                }
                if (lastKey == KEY_NUM0) {
                    lastKey = -16;
                }
                if (lastKey == KEY_STAR) {
                    lastKey = -16;
                }
                // The right soft key pauses into the main menu, restarting its music if music is
                // enabled.
                if (lastKey == -7) {
                    state = 1;
                    menu.resetCursor();
                    menu.screenMode = 0;
                    lastKey = -16;
                    if (MidiPlayer.musicEnabled) {
                        sound.playTrack(MidiPlayer.musicEnabled, 3, true);
                        return;
                    }
                }
                break;
            // Start prompt: any key begins play and starts track 5.
            case 4:
                if (lastKey == KEY_POUND) {
                    advanceLevel = true;
                    repaintNeeded = true;
                    state = -1;
                    return;
                }
                sound.playTrack(MidiPlayer.soundEnabled, 5, true);
                state = 0;
                lastKey = -16;
                System.out.println("freeMemory: " + Runtime.getRuntime().freeMemory());
                return;
            // Menu input, dispatched on menu.screenMode. Each handled key sets state 1, so onPaint
            // redraws the menu and returns to state 8.
            case 8:
                if (lastKey != -16) {
                    switch (menu.screenMode) {
                        case 0:
                            // Up navigation: move selection cursor up
                            if (lastKey == KEY_NUM2 || lastKey == -1) {
                                menu.moveUp();
                                repaintNeeded = true;
                                state = 1;
                                lastKey = -16;
                            }
                            // Select with 5, fire or the left soft key.
                            if (lastKey == KEY_NUM5 || lastKey == -5 || lastKey == -6) {
                                switch (menu.getSelectedIndex()) {
                                    case 0: // Continue / Start Game
                                        // Before any level has loaded, this goes through state -1
                                        // with advanceLevel clear and loads the saved
                                        // currentLevel; afterwards it simply resumes play.
                                        if (showIntro) {
                                            repaintNeeded = true;
                                            state = -1;
                                            showIntro = false;
                                        } else {
                                            lastKey = -16;
                                            state = 0;
                                        }
                                        if (MidiPlayer.musicEnabled) {
                                            sound.playTrack(false, 3, false);
                                        }
                                        lastKey = -16;
                                        break;
                                    case 1: // New Game
                                        // Set to 0 so that state -1, with advanceLevel set, steps
                                        // to level 1. The saved 0 is raised to 1 the next time the
                                        // game starts.
                                        currentLevel = 0;
                                        if (MidiPlayer.musicEnabled) {
                                            sound.playTrack(false, 3, false);
                                        }
                                        advanceLevel = true;
                                        menu.setItemEnabled(0, true);
                                        showIntro = false;
                                        repaintNeeded = true;
                                        saveProgress();
                                        state = -1;
                                        lastKey = -16;
                                        break;
                                    // State 10 draws the order screen, whose keys are handled in
                                    // state 9.
                                    case 2:
                                        state = 10;
                                        repaintNeeded = true;
                                        break;
                                    case 3: // Options
                                        menu.screenMode = 4;
                                        repaintNeeded = true;
                                        optionsChanged = false;
                                        state = 1;
                                        lastKey = -16;
                                        break;
                                    // Screen modes 1, 3, 5 and 2 are text screens: mode 1 scrolls,
                                    // mode 5 can open siteUrl, and mode 2 exits on the left soft
                                    // key.
                                    case 4:
                                        menu.screenMode = 1;
                                        repaintNeeded = true;
                                        state = 1;
                                        lastKey = -16;
                                        break;
                                    case 5:
                                        menu.screenMode = 3;
                                        repaintNeeded = true;
                                        state = 1;
                                        lastKey = -16;
                                        break;
                                    case 6:
                                        menu.screenMode = 5;
                                        repaintNeeded = true;
                                        state = 1;
                                        lastKey = -16;
                                        break;
                                    case 7:
                                        menu.screenMode = 2;
                                        repaintNeeded = true;
                                        state = 1;
                                        lastKey = -16;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Down navigation: move selection cursor down
                            if (lastKey == KEY_NUM8 || lastKey == -2) {
                                menu.moveDown();
                                repaintNeeded = true;
                                state = 1;
                                lastKey = -16;
                            }
                            // The right soft key on the main list goes straight to the exit
                            // screen.
                            if (lastKey == -7) {
                                menu.screenMode = 2;
                                repaintNeeded = true;
                                state = 1;
                                lastKey = -16;
                                return;
                            }
                            break;
                        case 1:
                            // Text screen: close or scroll
                            if (lastKey == -5 || lastKey == KEY_NUM5 || lastKey == -7) {
                                menu.screenMode = 0;
                                menu.resetScroll();
                                repaintNeeded = true;
                                state = 1;
                                lastKey = -16;
                            }
                            if (lastKey == -1 || lastKey == KEY_NUM2) {
                                menu.scroll(false);
                                lastKey = -16;
                                repaintNeeded = true;
                                state = 1;
                            }
                            if (lastKey != -2 && lastKey != KEY_NUM8) {
                                break;
                            }
                            menu.scroll(true);
                            lastKey = -16;
                            repaintNeeded = true;
                            state = 1;
                            return;
                        // Exit screen: the left soft key quits through exitGame, and the close
                        // keys go back.
                        case 2:
                            if (lastKey == -5 || lastKey == KEY_NUM5 || lastKey == -7) {
                                menu.screenMode = 0;
                                repaintNeeded = true;
                                state = 1;
                                lastKey = -16;
                            }
                            if (lastKey == -6) {
                                exitGame();
                            }
                            lastKey = -16;
                            break;
                        case 3:
                            if (lastKey != -5 && lastKey != KEY_NUM5 && lastKey != -7) {
                                break;
                            }
                            menu.screenMode = 0;
                            repaintNeeded = true;
                            state = 1;
                            lastKey = -16;
                            return;
                        // Option rows 0 to 3 are vibration, music, sound and hints. Up and down
                        // wrap, e.g. down from row 3 goes to row 0.
                        case 4:
                            if (lastKey == -2 || lastKey == KEY_NUM8) {
                                menu.optionIndex++;
                                if (menu.optionIndex > 3) {
                                    menu.optionIndex = 0;
                                }
                                repaintNeeded = true;
                                state = 1;
                                lastKey = -16;
                            }
                            if (lastKey == -1 || lastKey == KEY_NUM2) {
                                menu.optionIndex--;
                                if (menu.optionIndex < 0) {
                                    menu.optionIndex = 3;
                                }
                                repaintNeeded = true;
                                state = 1;
                                lastKey = -16;
                            }
                            // Toggle the selected option
                            if (lastKey == -6 || lastKey == -5 || lastKey == KEY_NUM5) {
                                // Toggling marks the options changed so leaving the screen saves
                                // them; a music change is passed straight to the sound player with
                                // track 3.
                                optionsChanged = true;
                                if (menu.optionIndex == 0) {
                                    MidiPlayer.vibraEnabled = !MidiPlayer.vibraEnabled;
                                }
                                if (menu.optionIndex == 1) {
                                    MidiPlayer.musicEnabled = !MidiPlayer.musicEnabled;
                                    sound.playTrack(MidiPlayer.musicEnabled, 3, true);
                                }
                                if (menu.optionIndex == 2) {
                                    MidiPlayer.soundEnabled = !MidiPlayer.soundEnabled;
                                }
                                if (menu.optionIndex == 3) {
                                    hintsEnabled = !hintsEnabled;
                                }
                                repaintNeeded = true;
                                state = 1;
                                lastKey = -16;
                            }
                            // Back: persist options then return to main menu
                            if (lastKey == -7) {
                                menu.optionIndex = 0;
                                lastKey = -16;
                                // Writes only when something was toggled.
                                if (optionsChanged) {
                                    saveOptions();
                                }
                                optionsChanged = false;
                                menu.screenMode = 0;
                                repaintNeeded = true;
                                state = 1;
                                return;
                            }
                            break;
                        // The left soft key asks the platform to open siteUrl; a refused request
                        // is ignored.
                        case 5:
                            if (lastKey == -5 || lastKey == KEY_NUM5 || lastKey == -7) {
                                menu.screenMode = 0;
                                repaintNeeded = true;
                                state = 1;
                                lastKey = -16;
                            }
                            if (lastKey == -6) {
                                try {
                                    AppHolder.midlet.platformRequest(siteUrl);
                                } catch (Exception exception) {
                                    // noop
                                }
                            }
                            lastKey = -16;
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Order screen: back returns to the menu, the left soft key goes to state 15, and up
            // or down scroll and redraw through state 10.
            case 9:
                switch (lastKey) {
                    case -7:
                        repaintNeeded = true;
                        menu.resetCursor();
                        menu.screenMode = 0;
                        lastKey = -16;
                        state = 1;
                        return;
                    case -6:
                        state = 15;
                        lastKey = -16;
                        break;
                    case -2:
                    case KEY_NUM8:
                        menu.scroll(true);
                        state = 10;
                        repaintNeeded = true;
                        break;
                    case -1:
                    case KEY_NUM2:
                        repaintNeeded = true;
                        menu.scroll(false);
                        state = 10;
                        return;
                    default:
                        return;
                }
                break;
            case 11:
                // Game finished: start over or go back to the menu
                if (lastKey != -6 && lastKey != KEY_NUM5 && lastKey != -5) {
                    currentLevel = 1;
                    repaintNeeded = true;
                    menu.setItemEnabled(0, false);
                    state = 1;
                } else {
                    currentLevel = 1;
                    menu.setItemEnabled(0, true);
                    repaintNeeded = true;
                    state = -1;
                }
                lastKey = -16;
                return;
            // Screen shown after registration: back goes to the menu, or up and down scroll and
            // redraw through state 13.
            case 14:
                switch (lastKey) {
                    case -7:
                        repaintNeeded = true;
                        menu.resetCursor();
                        menu.screenMode = 0;
                        lastKey = -16;
                        state = 1;
                        break;
                    case -2:
                    case KEY_NUM8:
                        menu.scroll(true);
                        state = 13;
                        repaintNeeded = true;
                        break;
                    case -1:
                    case KEY_NUM2:
                        repaintNeeded = true;
                        menu.scroll(false);
                        state = 13;
                        break;
                    default:
                        break;
                }
                repaintNeeded = true;
                return;
            default:
                break;
        }
    }

    /**
     * Runs timed transitions and, in play, one game tick. Cases that break fall through to setting
     * repaintNeeded; cases that return manage it themselves.
     */
    public final void onPostUpdate() {
        // Below 20000 free bytes, it runs the collector twice with a short pause between.
        if (Runtime.getRuntime().freeMemory() < 20000L) {
            System.gc();
            try {
                Thread.sleep(60L);
            } catch (Exception ignored) { /* noop */ }
            System.gc();
        }
        switch (state) {
            // State -4 waits for onPaint to draw the first logo.
            case -4:
                break;
            case -3:
                repaintNeeded = false;
                // Each logo stays 4 seconds, counted from the stateStart that onPaint recorded
                // when drawing it.
                if (System.currentTimeMillis() - stateStart > 4000L) {
                    repaintNeeded = true;
                    state = -6;
                }
                return;
            case -2:
                repaintNeeded = false;
                if (System.currentTimeMillis() - stateStart > 4000L) {
                    repaintNeeded = true;
                    state = -8;
                }
                return;
            // Load step. Normally advanceLevel moves to the next level; a death first lowers
            // currentLevel, so this brings it back, e.g. dying on level 4 gives 3, then 4 again.
            // State 16 is the loading screen and 17 the start prompt.
            case -1:
                if (advanceLevel) {
                    currentLevel++;
                }
                if (currentLevel <= maxLevel) {
                    repaintNeeded = true;
                    state = 16;
                    loadProgress = 0;
                    repaintNeeded = true;
                    repaint();
                    loadLevel(currentLevel);
                    repaintNeeded = true;
                    lastKey = -16;
                    state = 17;
                } else {
                    // Past maxLevel, state 12 saves level 1 and shows the finished screen.
                    state = 12;
                    currentLevel = 1;
                }
                advanceLevel = false;
                exiting = false;
                return;
            case 0:
                // While exiting, enemies and bullets freeze but the player still updates.
                if (!exiting) {
                    updateEnemies();
                    updateBullets();
                } else if (goal != null) {
                    // Sound starts on the goal's first open tick; at 50 ticks the next level
                    // loads.
                    if (goal.openTimer == 1) {
                        sound.playTrack(MidiPlayer.soundEnabled, 6, true);
                    }
                    if (goal.openTimer >= 50) {
                        advanceLevel = true;
                        state = -1;
                    }
                }
                updatePlayer();
                break;
            case 6:
                // Scroll the logo up before showing the menu
                scrollY += 2;
                if (scrollY > scrollLimit - 1) {
                    state = 1;
                    if (MidiPlayer.musicEnabled) {
                        sound.playTrack(MidiPlayer.musicEnabled, 3, true);
                    }
                }
                return;
            case 7:
                // Waits at least 2 seconds and until the sound player reports loaded. scrollLimit
                // brings the logo's top to the screen top: with a 40-pixel logo it is 80 - 20 - 1
                // = 59, and the scroll stops at scrollY 60, where 80 - 20 - 60 = 0.
                if (System.currentTimeMillis() - stateStart > 2000L && sound.loaded) {
                    state = 6;
                    scrollLimit = 80 - logoImage.getHeight() / 2 - 1;
                    scrollY = 0;
                }
                return;
            case 12:
                // Saves level 1, set by the load step, before the finished screen.
                saveProgress();
                state = 11;
                break;
            case 15:
                // Registers once; state 13 then shows the registration screen.
                if (!Registration.registered) {
                    Registration.register(code, shortNumber);
                }
                state = 13;
                break;
            default:
                return;
        }
        repaintNeeded = true;
    }

    /**
     * Advances each moving platform. For platforms marked triggered because the player stands on
     * them, it moves the player by the platform's offset: kind 1 carries horizontally, other kinds
     * vertically.
     */
    private void updateItems() {
        for (int i = 0; i < itemCount; i++) {
            items[i].update();
            if (items[i].triggered) {
                // Carry the player along with a moving platform
                if (items[i].kind == 1) {
                    player.shift(items[i].offsetX, 0);
                } else {
                    player.shift(0, items[i].offsetY);
                }
            }
        }
    }

    /**
     * Advances the boss, traps and enemies for one tick and resolves enemy shots: against the
     * player, at the end of their flight, and against wall or hazard tiles. Each loop sits in a
     * try, so a failing sprite stops only the rest of its loop.
     */
    private void updateEnemies() {
        if (boss != null && !player.dead) {
            // The boss aims at the centre of the player's body.
            boss.track(player.getBodyX() + player.getBodyWidth() / 2, player.getY() + player.getHeight() / 2);
        }
        try {
            for (int i = 0; i < trapCount; i++) {
                // Active traps update, retarget the player's centre and move; no wall turning is
                // applied to them here.
                if (traps[i].isActive()) {
                    traps[i].update();
                    traps[i].setTarget(player.getBodyX() + player.getBodyWidth() / 2, player.getY() + player.getHeight() / 2);
                    traps[i].move();
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        try {
            for (int i = 0; i < enemyCount; i++) {
                if (enemies[i].isActive()) {
                    enemies[i].update();
                    enemies[i].setTarget(player.getBodyX() + player.getBodyWidth() / 2, player.getY() + player.getHeight() / 2);
                    // Kind 1 enemies skip wall turning. Other enemies turn when a probed contact
                    // is a wall or hazard tile, checked body first and then left, right, head and
                    // feet; only the first present contact decides.
                    if (enemies[i].kind != 1) {
                        // Turn around on walls, hazards or at the map border
                        Contacts wall;
                        if ((wall = enemies[i].probe(tiles)) != null) {
                            if (wall.body > 0) {
                                switch (tileTypes[wall.body - 1]) {
                                    case 7:
                                    case 8:
                                        enemies[i].turnPending = true;
                                        break;
                                    default:
                                        break;
                                }
                            } else if (wall.left > 0) {
                                switch (tileTypes[wall.left - 1]) {
                                    case 7:
                                    case 8:
                                        enemies[i].turnPending = true;
                                        break;
                                    default:
                                        break;
                                }
                            } else if (wall.right > 0) {
                                switch (tileTypes[wall.right - 1]) {
                                    case 7:
                                    case 8:
                                        enemies[i].turnPending = true;
                                        break;
                                    default:
                                        break;
                                }
                            } else if (wall.head > 0) {
                                switch (tileTypes[wall.head - 1]) {
                                    case 7:
                                    case 8:
                                        enemies[i].turnPending = true;
                                        break;
                                    default:
                                        break;
                                }
                            } else if (wall.feet > 0) {
                                switch (tileTypes[wall.feet - 1]) {
                                    case 7:
                                    case 8:
                                        enemies[i].turnPending = true;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else if (enemies[i].getX() <= 0 || enemies[i].getX() + enemies[i].getWidth() >= mapWidth || enemies[i].getY() <= 0
                                || enemies[i].getY() + enemies[i].getHeight() >= mapHeight) {
                            // Only when there is no tile contact at all does touching a map border
                            // turn the enemy.
                            enemies[i].turnPending = true;
                        }
                    }
                    // A shooting mode 1 enemy adds its shot to the layers once, when spawned is
                    // set; clearing spawned stops repeat appends.
                    if (enemies[i].spawned && enemies[i].shooting && enemies[i].mode == 1) {
                        layers.append(enemies[i].shot);
                        enemies[i].spawned = false;
                    }
                    if (enemies[i].firing) {
                        // On the enemy's shot frame, the shot skips ahead two frames.
                        if (enemies[i].frameTick == enemies[i].shotFrame) {
                            enemies[i].shot.nextFrame();
                            enemies[i].shot.nextFrame();
                        }
                        if (enemies[i].shot.collidesWith(player, true)) {
                            layers.remove(enemies[i].shot);
                            enemies[i].shot.deactivate();
                            enemies[i].firing = false;
                            // An invulnerable or dead player loses the shot without damage. Health
                            // is only lowered while above 0, and reaching 0 kills with the sprite
                            // hidden at the start of the death effect.
                            if (!player.isInvulnerable() && !player.dead) {
                                if (player.health > 0) {
                                    player.health -= enemies[i].attackPower;
                                }
                                if (player.health <= 0) {
                                    player.dead = true;
                                    lethal = true;
                                    sinking = false;
                                }
                                player.setHurt(true);
                                // Vibrates 150 ms at most once a second, and plays the hurt sound
                                // at most once every two seconds, however many hits land.
                                if (MidiPlayer.vibraEnabled && System.currentTimeMillis() - lastVibrateTime > 1000L) {
                                    AppHolder.display.vibrate(150);
                                    lastVibrateTime = System.currentTimeMillis();
                                }
                                if (MidiPlayer.soundEnabled && System.currentTimeMillis() - lastSoundTime > 2000L) {
                                    sound.playTrack(MidiPlayer.soundEnabled, 10, false);
                                    lastSoundTime = System.currentTimeMillis();
                                }
                            }
                        }
                        // A finished shot is removed and the enemy stops firing.
                        if (enemies[i].shotDone) {
                            layers.remove(enemies[i].shot);
                            enemies[i].shot.deactivate();
                            enemies[i].firing = false;
                        } else if (!enemies[i].shot.inactive) {
                            try {
                                Contacts shotHit;
                                if ((shotHit = enemies[i].shot.probe(tiles)) != null && shotHit.left > 0) {
                                    switch (tileTypes[shotHit.left - 1]) {
                                        case 7:
                                        case 8:
                                            // Converts the world position into tiles.map
                                            // coordinates. x - cameraX + cameraX % cellWidth is
                                            // relative to the cell boundary at or left of the
                                            // camera, e.g. cameraX 37 with 16-pixel cells turns x
                                            // 100 into 68.
                                            enemies[i].shot.sprite.setPosition(enemies[i].shot.getX() - cameraX + cameraX % tiles.getCellWidth(),
                                                    enemies[i].shot.getY() - cameraY + cameraY % tiles.getCellHeight());
                                            // A pixel-level hit on the map ends the shot, and so
                                            // does leaving the map layer horizontally.
                                            if (enemies[i].shot.sprite.collidesWith(tiles.map, true)) {
                                                layers.remove(enemies[i].shot);
                                                enemies[i].shot.deactivate();
                                                enemies[i].firing = false;
                                            }
                                            if (enemies[i].shot.sprite.getX() >= 0 && enemies[i].shot.sprite.getX() <= tiles.map.getWidth()) {
                                                break;
                                            }
                                            layers.remove(enemies[i].shot);
                                            enemies[i].shot.deactivate();
                                            enemies[i].firing = false;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } catch (Exception exception) {
                                // noop
                            }
                        }
                    }
                    enemies[i].move();
                } else if (enemies[i].shot != null && !enemies[i].shot.inactive) {
                    // Shots of inactive enemies keep flying until they hit something
                    if (enemies[i].firing) {
                        enemies[i].shot.update();
                        if (enemies[i].frameTick == enemies[i].shotFrame) {
                            enemies[i].shot.nextFrame();
                            enemies[i].shot.nextFrame();
                        }
                        if (enemies[i].shot.collidesWith(player, true)) {
                            layers.remove(enemies[i].shot);
                            enemies[i].shot.deactivate();
                            enemies[i].firing = false;
                            if (!player.isInvulnerable() && !player.dead) {
                                if (player.health > 0) {
                                    player.health -= enemies[i].attackPower;
                                }
                                if (player.health <= 0) {
                                    player.dead = true;
                                    lethal = true;
                                    sinking = false;
                                }
                                player.setHurt(true);
                                if (MidiPlayer.vibraEnabled && System.currentTimeMillis() - lastVibrateTime > 1000L) {
                                    AppHolder.display.vibrate(150);
                                    lastVibrateTime = System.currentTimeMillis();
                                }
                                if (MidiPlayer.soundEnabled && System.currentTimeMillis() - lastSoundTime > 2000L) {
                                    sound.playTrack(MidiPlayer.soundEnabled, 10, false);
                                    lastSoundTime = System.currentTimeMillis();
                                }
                            }
                        }
                        if (enemies[i].shotDone) {
                            layers.remove(enemies[i].shot);
                            enemies[i].shot.deactivate();
                            enemies[i].firing = false;
                        } else if (!enemies[i].shot.inactive) {
                            try {
                                Contacts shotHit;
                                if ((shotHit = enemies[i].shot.probe(tiles)) != null && shotHit.left > 0) {
                                    switch (tileTypes[shotHit.left - 1]) {
                                        case 7:
                                        case 8:
                                            enemies[i].shot.sprite.setPosition(enemies[i].shot.getX() - cameraX + cameraX % tiles.getCellWidth(),
                                                    enemies[i].shot.getY() - cameraY + cameraY % tiles.getCellHeight());
                                            if (enemies[i].shot.sprite.collidesWith(tiles.map, true)) {
                                                layers.remove(enemies[i].shot);
                                                enemies[i].shot.deactivate();
                                                enemies[i].firing = false;
                                            }
                                            if (enemies[i].shot.sprite.getX() >= 0 && enemies[i].shot.sprite.getX() <= tiles.map.getWidth()) {
                                                break;
                                            }
                                            layers.remove(enemies[i].shot);
                                            enemies[i].shot.deactivate();
                                            enemies[i].firing = false;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } catch (Exception exception) {
                                // noop
                            }
                        }
                    } else {
                        // A stray shot whose enemy no longer fires is only flagged inactive; it is
                        // not removed from the layers here.
                        enemies[i].shot.inactive = true;
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Spawns one bullet in the facing direction, moving at the player's speed plus one, and spends
     * one ammo. The caller checks ammo and the pause beforehand.
     */
    private void fireBullet() {
        int freeBullet = -1;
        for (int b = 0; b < bulletCount; b++) {
            if (bullets[b].inactive) {
                freeBullet = b;
                break;
            }
        }
        // All bullets in flight: reuse the first one
        if (freeBullet == -1) {
            freeBullet = 0;
        }
        layers.remove(bullets[freeBullet]);
        bullets[freeBullet].deactivate();
        int startX;
        // Facing 0 launches kind 2 from 5 pixels inside the left edge; any other facing launches
        // kind 3 from 5 pixels inside the right edge. Both start 12 pixels below the top.
        if (player.facing == 0) {
            bullets[freeBullet].launch(2, player.speed + 1);
            startX = player.getX() + 5;
        } else {
            bullets[freeBullet].launch(3, player.speed + 1);
            startX = player.getX() + player.getWidth() - 5;
        }
        bullets[freeBullet].setPosition(startX, player.getY() + 12);
        layers.append(bullets[freeBullet]);
        bullets[freeBullet].setVisible(true);
        bullets[freeBullet].inactive = false;
        lastFireTime = System.currentTimeMillis();
        // Ammo drops after the spawn; this method itself does not check for 0.
        player.ammo--;
    }

    /**
     * Moves each live bullet and tests it against enemies, traps, the boss and map walls. A hit
     * takes player.shotDamage from the target and deactivates the bullet; any exception skips only
     * that bullet for this tick.
     */
    private void updateBullets() {
        for (int i = 0; i < bulletCount; i++) {
            try {
                if (!bullets[i].inactive) {
                    bullets[i].update();
                    for (int e = 0; e < enemyCount; e++) {
                        // Hurt enemies are skipped, so one enemy takes at most one bullet hit
                        // while isHurt is true.
                        if (!enemies[e].isDead() && bullets[i].collidesWith(enemies[e], false) && !enemies[e].isHurt()) {
                            bullets[i].deactivate();
                            // E.g. hitsLeft 3 with shotDamage 2 leaves 1 and the enemy turns hurt;
                            // a second hit brings it to -1 and it dies with an explosion.
                            enemies[e].hitsLeft -= player.shotDamage;
                            if (enemies[e].hitsLeft <= 0) {
                                enemies[e].die();
                                layers.append(EnemySprite.explosionFx);
                            } else {
                                enemies[e].setHurt(true);
                            }
                        }
                    }
                    for (int t = 0; t < trapCount; t++) {
                        if (!traps[t].isDead() && bullets[i].collidesWith(traps[t], false) && !traps[t].isHurt()) {
                            bullets[i].deactivate();
                            traps[t].hitsLeft -= player.shotDamage;
                            if (traps[t].hitsLeft <= 0) {
                                // Also remove its projectile if it is firing
                                if (traps[t].firing) {
                                    layers.remove(traps[t].shot);
                                    traps[t].shot.deactivate();
                                }
                                traps[t].die();
                                layers.append(EnemySprite.explosionFx);
                            } else {
                                traps[t].setHurt(true);
                            }
                        }
                    }
                    // The boss box is Boss.width by Boss.height, starting 10 pixels below its y.
                    // The bullet is spent even when isDead is true; the boss then just takes no hp
                    // loss.
                    if (boss != null && Contacts.overlap(bullets[i].getX(), bullets[i].getY(), bullets[i].getWidth(), bullets[i].getHeight(),
                            boss.getX(), boss.getY() + 10, Boss.width(), Boss.height())) {
                        bullets[i].deactivate();
                        if (!boss.isDead()) {
                            boss.hp -= player.shotDamage;
                            boss.hit(true);
                        }
                    }
                    // Only wall and hazard tiles beside the bullet stop it. The bullet is moved
                    // into map coordinates and pixel-tested against the map, and it is also
                    // dropped once it leaves the map layer horizontally.
                    hit = bullets[i].probe(tiles);
                    if (hit != null) {
                        if (hit.left > 0) {
                            switch (tileTypes[hit.left - 1]) {
                                case 7:
                                case 8:
                                    bullets[i].sprite.setPosition(bullets[i].getX() - cameraX + cameraX % tiles.getCellWidth(),
                                            bullets[i].getY() - cameraY + cameraY % tiles.getCellHeight());
                                    if (bullets[i].sprite.collidesWith(tiles.map, true)) {
                                        bullets[i].deactivate();
                                    }
                                    if (bullets[i].sprite.getX() >= 0 && bullets[i].sprite.getX() <= tiles.map.getWidth()) {
                                        break;
                                    }
                                    bullets[i].deactivate();
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The right contact is only tested while the left contact has not already
                        // spent the bullet.
                        if (hit.right > 0 && !bullets[i].inactive) {
                            switch (tileTypes[hit.right - 1]) {
                                case 7:
                                case 8:
                                    bullets[i].sprite.setPosition(bullets[i].getX() - cameraX + cameraX % tiles.getCellWidth(),
                                            bullets[i].getY() - cameraY + cameraY % tiles.getCellHeight());
                                    if (bullets[i].sprite.collidesWith(tiles.map, true)) {
                                        bullets[i].deactivate();
                                    }
                                    if (bullets[i].sprite.getX() >= 0 && bullets[i].sprite.getX() <= tiles.map.getWidth()) {
                                        break;
                                    }
                                    bullets[i].deactivate();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            } catch (Exception exception) {
                // noop
            }
        }
    }

    /**
     * Integer square root (Newton's method), used for jump arcs.
     */
    private static int isqrt(int n) {
        int x = n;
        // Zero and negative inputs return 0.
        if (n <= 0) {
            return 0;
        }
        // Rough initial estimate
        int y = (n & 0xFFFF0000) != 0 ? (n & 0xFF000000) != 0 ? 16383 : 2047 : (n & 0xFF00) != 0 ? 63 : 7;
        // Trace for 20: start at 7, then (7 + 2) rounds up to 5; since x 20 > 5 the loop goes on,
        // (5 + 4) gives 5 again, and it stops at 5. Then 20 / 5 = 4 with no remainder, so the
        // check below returns 4. For 24 the same steps end at 5 with remainder 4, so 5 is
        // returned.
        while (true) {
            int sum = y + n / y;
            // Halves the sum rounding up, e.g. a sum of 9 gives 5.
            y = (sum & 1) + (sum >> 1);
            if (x <= y) {
                break;
            }
            x = y;
        }
        // Adjust for rounding error
        if (n / x == x - 1 && n % x == 0) {
            x--;
        }
        return x;
    }

    /**
     * One play tick for the player. The order is: damage and stomps from enemies, traps and the
     * boss; portal and goal checks; platforms, gravity and animation; key handling by playerState;
     * death, shooting, melee, wall kick and jump; map edges; tile contacts for pickups, ropes,
     * wall hangs, climbs, landings and deaths; then the camera. safeX and safeY, taken before the
     * movement steps, let blocked moves be undone.
     */
    private void updatePlayer() {
        for (int i = 0; i < enemyCount; i++) {
            boolean shouldUpdate = true;
            if (enemies[i].isActive() && !enemies[i].isDead() && !player.dead) {
                // Landing on an enemy from above kills it
                if (moveReady && !moveActive && !kicking && enemies[i].idle) {
                    // A stomp needs the player coming down (moveReady), not mid-jump or kicking,
                    // and the enemy idle. A feet contact kills the enemy; a head contact only
                    // spares the player damage this tick.
                    hit = player.checkEnemy(enemies[i], true);
                    if (hit != null) {
                        if (hit.feet > 0) {
                            enemies[i].die();
                            layers.append(EnemySprite.explosionFx);
                            shouldUpdate = false;
                        }
                        if (hit.head > 0) {
                            shouldUpdate = false;
                        }
                    }
                }
                if (shouldUpdate && !enemies[i].isDead()) {
                    // Modes 0 and 1 deal damage on any contact; mode 2 uses a narrower box.
                    switch (enemies[i].mode) {
                        case 0:
                        case 1:
                            hit = player.checkEnemy(enemies[i], false);
                            if (hit != null && !player.isInvulnerable()) {
                                try {
                                    player.health -= enemies[i].attackPower;
                                    if (player.health <= 0) {
                                        player.dead = true;
                                        lethal = false;
                                        sinking = false;
                                    }
                                    player.setHurt(true);
                                    if (MidiPlayer.vibraEnabled && System.currentTimeMillis() - lastVibrateTime > 1000L) {
                                        AppHolder.display.vibrate(150);
                                        lastVibrateTime = System.currentTimeMillis();
                                    }
                                    if (MidiPlayer.soundEnabled && System.currentTimeMillis() - lastSoundTime > 2000L) {
                                        sound.playTrack(MidiPlayer.soundEnabled, 10, false);
                                        lastSoundTime = System.currentTimeMillis();
                                    }
                                } catch (Exception exception) {
                                    // noop
                                }
                            }
                            break;
                        case 2: {
                            // While shooting, the box is the enemy minus 3 pixels on each side,
                            // e.g. 26 wide for a 32-pixel enemy. Otherwise it is 16 wide, starting
                            // 3 pixels in, or 12 in when the enemy moves left.
                            int cutX = 3;
                            int cutLen = enemies[i].getWidth() - 6;
                            if (debugLog) {
                                System.out.println(cutLen);
                            }
                            if (!enemies[i].shooting) {
                                if (enemies[i].speedX < 0) {
                                    cutX = 12;
                                }
                                cutLen = 16;
                            }
                            if (debugLog) {
                                System.out.println(cutLen);
                            }
                            if (player.overlaps(enemies[i].getX() + cutX, enemies[i].getY(), cutLen, enemies[i].getHeight()) && !player.isInvulnerable()) {
                                try {
                                    player.health -= enemies[i].attackPower;
                                    if (player.health <= 0) {
                                        player.dead = true;
                                        lethal = false;
                                        sinking = false;
                                    }
                                    player.setHurt(true);
                                    if (MidiPlayer.vibraEnabled && System.currentTimeMillis() - lastVibrateTime > 1000L) {
                                        AppHolder.display.vibrate(150);
                                        lastVibrateTime = System.currentTimeMillis();
                                    }
                                    if (MidiPlayer.soundEnabled && System.currentTimeMillis() - lastSoundTime > 2000L) {
                                        sound.playTrack(MidiPlayer.soundEnabled, 10, false);
                                        lastSoundTime = System.currentTimeMillis();
                                    }
                                } catch (Exception exception) {
                                    // noop
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
        for (int i = 0; i < trapCount; i++) {
            boolean shouldUpdate = true;
            if (traps[i].isActive() && !traps[i].isDead() && !player.dead) {
                if (moveReady && !moveActive && !kicking && traps[i].idle) {
                    hit = player.checkEnemy(traps[i], true);
                    if (hit != null) {
                        if (hit.feet > 0) {
                            if (traps[i].firing) {
                                layers.remove(traps[i].shot);
                                traps[i].shot.deactivate();
                            }
                            traps[i].die();
                            layers.append(EnemySprite.explosionFx);
                            shouldUpdate = false;
                        }
                        if (hit.head > 0) {
                            shouldUpdate = false;
                        }
                    }
                }
                if (shouldUpdate) {
                    hit = player.checkEnemy(traps[i], false);
                    if (hit != null && !player.isInvulnerable()) {
                        try {
                            player.health -= traps[i].attackPower;
                            if (player.health <= 0) {
                                player.dead = true;
                                lethal = false;
                                sinking = false;
                            }
                            player.setHurt(true);
                            if (MidiPlayer.vibraEnabled && System.currentTimeMillis() - lastVibrateTime > 1000L) {
                                AppHolder.display.vibrate(150);
                                lastVibrateTime = System.currentTimeMillis();
                            }
                            if (MidiPlayer.soundEnabled && System.currentTimeMillis() - lastSoundTime > 2000L) {
                                sound.playTrack(MidiPlayer.soundEnabled, 10, false);
                                lastSoundTime = System.currentTimeMillis();
                            }
                            // break leaves the trap loop, so at most one trap hurts the player per
                            // tick.
                            break;
                        } catch (Exception ignored) {
                            // noop
                        }
                    }
                }
            }
        }
        // Touches with the boss and its parts
        if (boss != null && !player.dead && !boss.defeated) {
            // Boss body box: 15 pixels right and 10 down from the boss position, Boss.width by
            // Boss.height.
            if (player.overlaps(boss.getX() + 15, boss.getY() + 10, Boss.width(), Boss.height()) && !player.isInvulnerable()) {
                try {
                    player.health -= boss.attackPower;
                    if (player.health <= 0) {
                        player.dead = true;
                        lethal = false;
                        sinking = false;
                    }
                    player.setHurt(true);
                    if (MidiPlayer.vibraEnabled && System.currentTimeMillis() - lastVibrateTime > 1000L) {
                        AppHolder.display.vibrate(150);
                        lastVibrateTime = System.currentTimeMillis();
                    }
                    if (MidiPlayer.soundEnabled && System.currentTimeMillis() - lastSoundTime > 2000L) {
                        sound.playTrack(MidiPlayer.soundEnabled, 10, false);
                        lastSoundTime = System.currentTimeMillis();
                    }
                } catch (Exception ignored) {
                    // noop
                }
            }
            for (int p = 0; p < boss.parts.length; p++) {
                // Parts use their bounds shrunk by 2 pixels on each side horizontally and 1
                // vertically. A touching part is deactivated even when the player is invulnerable.
                if (player.overlaps(boss.parts[p].getX() + 2, boss.parts[p].getY() + 1, boss.parts[p].getWidth() - 4, boss.parts[p].getHeight() - 2)) {
                    if (!player.isInvulnerable()) {
                        try {
                            player.health -= boss.attackPower;
                            if (player.health <= 0) {
                                player.dead = true;
                                lethal = true;
                                sinking = false;
                            }
                            player.setHurt(true);
                            if (MidiPlayer.vibraEnabled && System.currentTimeMillis() - lastVibrateTime > 1000L) {
                                AppHolder.display.vibrate(150);
                                lastVibrateTime = System.currentTimeMillis();
                            }
                            if (MidiPlayer.soundEnabled && System.currentTimeMillis() - lastSoundTime > 2000L) {
                                sound.playTrack(MidiPlayer.soundEnabled, 10, false);
                                lastSoundTime = System.currentTimeMillis();
                            }
                        } catch (Exception ignored) {
                            // noop
                        }
                    }
                    boss.parts[p].deactivate();
                }
            }
            for (int p = 0; p < boss.parts.length; p++) {
                Contacts bossHit;
                // A part whose left contact is a wall tile is deactivated; hazard tiles do not
                // stop parts.
                if ((bossHit = boss.parts[p].probe(tiles)) != null && bossHit.left > 0) {
                    switch (tileTypes[bossHit.left - 1]) {
                        case 7:
                            boss.parts[p].deactivate();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        if (portals != null) {
            nearPortal = false;
            for (int idx = 0; idx < portalCount; idx++) {
                // touchState 1 or 2 means the player's centre is at one end of that portal; with
                // several matches, the last index wins.
                switch (portals[idx].touchState(player.getBodyX() + player.getBodyWidth() / 2, player.getY() + player.getHeight() / 2)) {
                    case 1:
                    case 2:
                        nearPortal = true;
                        portalIndex = idx;
                        break;
                    default:
                        break;
                }
            }
        }
        if (goal != null) {
            // goal.active follows the player's full bounds each tick, and the exit check in the
            // ground state needs it.
            goal.active = goal.overlaps(player.getX(), player.getY(), player.getWidth(), player.getHeight());
        }
        // Remember current position so we can revert if collision resolution fails
        int safeX = player.getBodyX();
        int safeY = player.getY();
        // Platforms move first and carry the player, then gravity applies, then the animation
        // frame advances.
        updateItems();
        player.applyGravity();
        if (playerAnimating) {
            player.nextFrame();
        }
        cameraHold = false;
        lookDown = false;
        if (!moveActive) {
            // Platform handling, skipped during a jump. Only the first platform with a contact is
            // handled; the loop breaks on it.
            for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
                if (items[itemIndex] != null) {
                    hit = player.checkItem(items[itemIndex]);
                    if (hit != null) {
                        if (hit.feet > 0) {
                            if (!items[itemIndex].triggered) {
                                lastKey = -16;
                                moveMode = 1;
                            }
                            // The player stands on the platform only when the platform overlaps
                            // the middle third of the body, e.g. body x 100 with width 12 needs
                            // the platform to cover part of 104 to 108.
                            if (player.getBodyX() + 2 * player.getBodyWidth() / 3 >= items[itemIndex].getX()
                                    && player.getBodyX() + player.getBodyWidth() / 3 <= items[itemIndex].getX() + items[itemIndex].getWidth()) {
                                boolean otherMoving = false;
                                // A platform earlier in the array that is already carrying the
                                // player takes priority, and this one is not triggered.
                                for (int otherItem = 0; otherItem < itemIndex; otherItem++) {
                                    if (items[otherItem].triggered) {
                                        otherMoving = true;
                                    }
                                }
                                // Stand on the platform
                                if (!otherMoving) {
                                    player.setTop(items[itemIndex].getY() - player.getHeight() + 1);
                                    playerState = -1;
                                    items[itemIndex].triggered = true;
                                }
                                break;
                            }
                            // A feet contact outside the middle third means the player falls and
                            // the platform stops carrying.
                            playerState = 0;
                            items[itemIndex].triggered = false;
                        }
                        break;
                    }
                    // With no contact, this platform stops carrying.
                    if (items[itemIndex].triggered) {
                        items[itemIndex].triggered = false;
                    }
                }
            }
        }
        if (!moveActive && !kicking && !player.dead) {
            // stepCount measures one continuous fall, so any other state restarts it.
            if (playerState != 0) {
                stepCount = 0;
            }
            switch (playerState) {
                case -2: {
                    // Hanging on a wall
                    canGrab = true;
                    // slideDir 2 means the wall is on the left; the hang frame is mirrored to face
                    // away from it.
                    if (slideDir == 2) {
                        player.setAnim(5, false);
                        player.facing = 1;
                    } else {
                        player.setAnim(5, true);
                        player.facing = 0;
                    }
                    playerAnimating = true;
                    if (!player.dead) {
                        switch (lastKey) {
                            // Pushing away from the wall starts a wall kick: positive kickSpeed
                            // when the wall is on the left, negative when it is on the right.
                            // Pushing toward the wall only consumes the key.
                            case -4:
                            case KEY_NUM3:
                            case KEY_NUM6:
                                if (slideDir == 2) {
                                    player.facing = 0;
                                    kicking = true;
                                    kickSpeed = Math.abs(kickSpeed);
                                    kickTimer = 0;
                                    playerState = 0;
                                }
                                lastKey = -16;
                                break;
                            case -3:
                            case KEY_NUM1:
                            case KEY_NUM4:
                                if (slideDir == 5) {
                                    player.facing = 1;
                                    kicking = true;
                                    kickSpeed = -Math.abs(kickSpeed);
                                    kickTimer = 0;
                                    playerState = 0;
                                }
                                lastKey = -16;
                                break;
                            // Down lets go: a 2-pixel nudge off the wall, with canGrab cleared so
                            // a rope is not caught straight away.
                            case -2:
                            case KEY_NUM8:
                                player.shift(slideDir == 2 ? 2 : -2, 0);
                                playerState = 0;
                                canGrab = false;
                                moveReady = true;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                case -1: {
                    // Standing on a moving platform
                    if (moveReady && !player.dead && !attacking && !firing) {
                        player.setAnim(3, player.facing == 0);
                        playerAnimating = true;
                        moveReady = false;
                    }
                    if (!player.dead && !firing && !attacking) {
                        switch (lastKey) {
                            // Platform controls mirror the ground ones, without the goal and
                            // portal actions.
                            case -16:
                                player.setAnim(0, player.facing == 0);
                                break;
                            case -5:
                            case KEY_NUM5:
                                attacking = true;
                                attackTimer = 0;
                                playerAnimating = true;
                                player.setAnim(7, player.facing == 0);
                                break;
                            case -4:
                            case KEY_NUM6:
                                player.shift(player.speed, 0);
                                player.setAnim(1, false);
                                player.nextFrame();
                                player.facing = 1;
                                playerAnimating = true;
                                break;
                            case -3:
                            case KEY_NUM4:
                                player.shift(-player.speed, 0);
                                player.setAnim(1, true);
                                player.nextFrame();
                                player.facing = 0;
                                playerAnimating = true;
                                break;
                            // Up within 10 painted frames of a walk key jumps toward facingLeft's
                            // side; later, it jumps straight up.
                            case -1:
                            case KEY_NUM2:
                                moveActive = true;
                                moveTimer = 0;
                                if (holdTicks < 10) {
                                    holdTicks = 0;
                                    if (facingLeft) {
                                        moveMode = 2;
                                    } else {
                                        moveMode = 3;
                                    }
                                } else {
                                    moveMode = 1;
                                }
                                moveDir = 0;
                                break;
                            case KEY_NUM1:
                                moveMode = 2;
                                moveActive = true;
                                moveTimer = 0;
                                player.facing = 0;
                                break;
                            case KEY_NUM3:
                                moveMode = 3;
                                moveActive = true;
                                moveTimer = 0;
                                player.facing = 1;
                                break;
                            case KEY_NUM7:
                                player.facing = 0;
                                firing = true;
                                fireTimer = 0;
                                playerAnimating = true;
                                player.setAnim(9, player.facing == 0);
                                lastKey = -16;
                                break;
                            case KEY_NUM9:
                                player.facing = 1;
                                firing = true;
                                fireTimer = 0;
                                playerAnimating = true;
                                lastKey = -16;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                case 0:
                case 1:
                case 2: {
                    // Falling
                    if (!attacking && !firing) {
                        player.setAnim(2, player.facing == 0);
                        playerAnimating = true;
                        // In the air, an attack and a shot each need actionReady and clear it.
                        // Left and right only choose the drift direction for the next fall step.
                        boolean fire = false;
                        switch (lastKey) {
                            case -5:
                            case KEY_NUM5:
                                if (actionReady) {
                                    actionReady = false;
                                    attacking = true;
                                    attackTimer = 0;
                                    playerAnimating = true;
                                    player.setAnim(7, player.facing == 0);
                                }
                                break;
                            case -4:
                            case KEY_NUM6:
                                player.facing = 1;
                                moveMode = 3;
                                break;
                            case -3:
                            case KEY_NUM4:
                                player.facing = 0;
                                moveMode = 2;
                                break;
                            case KEY_NUM7:
                            case KEY_NUM9:
                                fire = actionReady;
                                break;
                            default:
                                break;
                        }
                        if (fire) {
                            actionReady = false;
                            firing = true;
                            fireTimer = 0;
                            playerAnimating = true;
                            lastKey = -16;
                        }
                    }
                    // Fall step: moveStep pixels down, plus sideways drift in modes 2 and 3.
                    switch (moveMode) {
                        case 1:
                            if (!attacking && !firing) {
                                player.setAnim(2, player.facing == 0);
                            }
                            playerAnimating = true;
                            player.shift(0, moveStep);
                            moveReady = true;
                            break;
                        case 2: {
                            if (!attacking && !firing) {
                                player.setAnim(2, true);
                            }
                            playerAnimating = true;
                            player.facing = 0;
                            // Drift is 2 pixels times the growth of isqrt between successive
                            // falls, at least 1. E.g. stepCount 8 gives isqrt(36) - isqrt(32) = 6
                            // - 6 = 0, raised to 1, so 2 pixels sideways.
                            int jumpLateral = isqrt(moveStep * (stepCount + 1)) - isqrt(moveStep * stepCount);
                            if (jumpLateral <= 0) {
                                jumpLateral = 1;
                            }
                            player.shift(-2 * jumpLateral, moveStep);
                            moveReady = true;
                            break;
                        }
                        case 3: {
                            if (!attacking && !firing) {
                                player.setAnim(2, false);
                            }
                            playerAnimating = true;
                            player.facing = 1;
                            int jumpLateral = isqrt(moveStep * (stepCount + 1)) - isqrt(moveStep * stepCount);
                            if (jumpLateral <= 0) {
                                jumpLateral = 1;
                            }
                            player.shift(2 * jumpLateral, moveStep);
                            moveReady = true;
                            break;
                        }
                        default:
                            break;
                    }
                    stepCount++;
                    break;
                }
                case 6: {
                    // Climbing: centre the player on the rope column
                    if (!player.dead && !attacking && !firing) {
                        player.setAnim(4, true);
                        // Aligns the body to the tile grid from the hit width and the cell
                        // remainder, with a different formula per facing, before facing becomes
                        // the climb pose.
                        if (player.facing == 0) {
                            int rightBound = player.getX() + player.getHitWidth();
                            int residue = rightBound % tiles.getCellWidth();
                            player.setBodyX(player.getX() + player.getHitWidth() / 2 - residue + (tiles.getCellWidth() / 2 - player.getBodyWidth() / 2));
                        }
                        if (player.facing == 1) {
                            int leftBound = player.getX() + player.getBodyWidth();
                            int residue = leftBound % tiles.getCellWidth();
                            player.setBodyX(player.getX() - residue + player.getWidth() / 2);
                        }
                        player.facing = 2;
                        // Frames advance only when up or down moves the player.
                        playerAnimating = false;
                    }
                    if (!player.dead && !attacking && !firing) {
                        switch (lastKey) {
                            // Right or left jumps off the rope by 5/4 of a cell, e.g. 20 pixels
                            // right or 17 left with 16-pixel cells. canGrab is cleared so the same
                            // rope is not grabbed again at once.
                            case -4:
                            case KEY_NUM3:
                            case KEY_NUM6:
                                player.facing = 1;
                                player.setAnim(2, true);
                                player.shift(5 * tiles.getCellWidth() / 4, 0);
                                canGrab = false;
                                pushReady = true;
                                break;
                            case -3:
                            case KEY_NUM1:
                            case KEY_NUM4:
                                canGrab = false;
                                player.facing = 0;
                                player.setAnim(2, false);
                                player.shift(-5 * tiles.getCellWidth() / 4 + 3, 0);
                                pushReady = true;
                                break;
                            // Climbing moves at half the walking speed per tick.
                            case -2:
                            case KEY_NUM8:
                                player.shift(0, player.speed / 2);
                                player.nextFrame();
                                break;
                            case -1:
                            case KEY_NUM2:
                                // Up works only while the tile above is still rope.
                                if (pushReady) {
                                    player.shift(0, -player.speed / 2);
                                    player.nextFrame();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                case 7: {
                    // Standing on the ground
                    if (!player.dead && !attacking && !firing) {
                        switch (lastKey) {
                            case -16:
                                player.setAnim(0, player.facing == 0);
                                playerAnimating = true;
                                break;
                            case -5:
                            case KEY_NUM5: {
                                attacking = true;
                                attackTimer = 0;
                                playerAnimating = true;
                                player.setAnim(7, player.facing == 0);
                                // Attacking the open goal after collecting all pickups ends the level
                                if (goal.active && pickupsLeft <= 0) {
                                    // The goal is tested against the hit box in front of the
                                    // player: at x when facing left, at x plus the body width
                                    // otherwise.
                                    boolean playerInGoal = player.facing == 0
                                            ? goal.overlaps(player.getX(), player.getY(), player.getHitWidth(), player.getHeight())
                                            : goal.overlaps(player.getX() + player.getBodyWidth(), player.getY(), player.getHitWidth(), player.getHeight());
                                    // The boss must be defeated before exiting
                                    if (boss != null && !boss.defeated) {
                                        playerInGoal = false;
                                    }
                                    if (playerInGoal) {
                                        exiting = true;
                                    }
                                }
                                lastKey = -16;
                                break;
                            }
                            case -4:
                            case KEY_NUM6:
                                player.facing = 1;
                                player.shift(player.speed, 0);
                                player.setAnim(1, false);
                                player.nextFrame();
                                playerAnimating = true;
                                break;
                            case -3:
                            case KEY_NUM4:
                                player.facing = 0;
                                player.shift(-player.speed, 0);
                                player.setAnim(1, true);
                                player.nextFrame();
                                playerAnimating = true;
                                break;
                            case -2:
                            case KEY_NUM8:
                                // Holding down lowers the camera while standing.
                                lookDown = true;
                                break;
                            case -1:
                            case KEY_NUM2: {
                                if (nearPortal) {
                                    int entryTouchState;
                                    if ((entryTouchState = portals[portalIndex].touchState(player.getBodyX() + player.getBodyWidth() / 2,
                                            player.getY() + player.getHeight() / 2)) > 0) {
                                        // The other end is looked up from the end the player
                                        // stands on. redrawMap and an instant camera snap follow
                                        // the jump across the map.
                                        int exitIndex = Portal.portalFor(entryTouchState);
                                        player.setPosition(portals[portalIndex].pointX(exitIndex), portals[portalIndex].pointY(exitIndex));
                                        redrawMap = true;
                                        updateCamera(true);
                                        lastKey = -16;
                                    }
                                    break;
                                }
                                // Up without a portal jumps. It goes diagonally toward
                                // facingLeft's side if a walk key was released less than 10
                                // painted frames ago, or is still held or repeating; otherwise it
                                // goes straight up.
                                moveActive = true;
                                moveTimer = 0;
                                if (walkReleased && holdTicks < 10) {
                                    holdTicks = 0;
                                    moveMode = facingLeft ? 2 : 3;
                                } else if (walkPressed || walkRepeated) {
                                    holdTicks = 0;
                                    moveMode = facingLeft ? 2 : 3;
                                } else {
                                    moveMode = 1;
                                }
                                moveDir = 0;
                                break;
                            }
                            // 1 and 3 jump diagonally left and right directly.
                            case KEY_NUM1:
                                moveActive = true;
                                moveTimer = 0;
                                moveMode = 2;
                                player.facing = 0;
                                break;
                            case KEY_NUM3:
                                moveActive = true;
                                moveTimer = 0;
                                moveMode = 3;
                                player.facing = 1;
                                break;
                            // 7 and 9 turn and shoot.
                            case KEY_NUM7:
                                player.facing = 0;
                                firing = true;
                                fireTimer = 0;
                                playerAnimating = true;
                                lastKey = -16;
                                break;
                            case KEY_NUM9:
                                player.facing = 1;
                                firing = true;
                                fireTimer = 0;
                                playerAnimating = true;
                                lastKey = -16;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
        if (player.dead) {
            // First death tick: optionally hide the player, start the death effect, take the idle
            // pose and play the death track.
            if (deathTimer == 0) {
                if (lethal) {
                    if (sinking) {
                        player.move(0, player.getHeight() / 2);
                    }
                    player.setVisible(false);
                    layers.remove(player);
                }
                player.explode(lethal);
                layers.append(player.deathEffect);
                playerState = 7;
                sound.playTrack(MidiPlayer.soundEnabled, 9, true);
                player.setAnim(0, player.facing == 0);
                playerAnimating = false;
            }
            player.deathEffect.nextFrame();
            deathTimer++;
            // The player vanishes once the effect's frameTicks pass 1.5 times its frame count, and
            // the effect is removed past 3 times. E.g. with 6 frames it is hidden after 9 and
            // removed after 18.
            if (player.deathEffect.frameTicks > 3 * player.deathEffect.frames.length / 2) {
                player.setVisible(false);
            }
            if (player.deathEffect.frameTicks > 3 * player.deathEffect.frames.length) {
                player.deathEffect.reset();
                layers.remove(player.deathEffect);
            }
            // Restart the current level
            if (deathTimer > deathLimit && !player.deathEffect.finished) {
                // Lowering currentLevel with advanceLevel set makes the load step rebuild the same
                // level.
                currentLevel--;
                deathTimer = 0;
                state = -1;
                advanceLevel = true;
            }
        }
        if (firing && !player.dead) {
            // A shot needs ammo and pauseDelay milliseconds since the last one; otherwise the
            // request is dropped.
            if (player.ammo > 0 && System.currentTimeMillis() - lastFireTime > pauseDelay) {
                player.setAnim(9, player.facing != 1);
                if (fireTimer >= fireLimit) {
                    firing = false;
                    fireTimer = 0;
                    fireBullet();
                }
                fireTimer++;
            } else {
                firing = false;
                fireTimer = 0;
            }
        }
        if (attacking && !player.dead) {
            if (attackTimer >= attackLimit) {
                attacking = false;
                attackTimer = 0;
            } else {
                // Player melee-attacks enemies
                for (int i = 0; i < enemyCount; i++) {
                    // Mode 2 enemies are hit with the player's front hit box against the enemy's
                    // box inset 3 pixels. When the enemy moves left, 14 more pixels are trimmed
                    // from its left side.
                    if (enemies[i].mode != 2) {
                        if (player.touches(enemies[i]) && !enemies[i].isHurt()) {
                            // Melee uses stompDamage and the same hurt-based one-hit rule as
                            // bullets. A killed enemy's shot is removed, and the try covers
                            // enemies that have none.
                            enemies[i].hitsLeft -= player.stompDamage;
                            if (enemies[i].hitsLeft <= 0) {
                                try {
                                    layers.remove(enemies[i].shot);
                                    enemies[i].shot.deactivate();
                                } catch (Exception exception) {
                                    // noop
                                }
                                enemies[i].die();
                                layers.append(EnemySprite.explosionFx);
                            } else {
                                enemies[i].setHurt(true);
                            }
                        }
                    } else {
                        int knockOffset = 0;
                        if (enemies[i].speedX < 0) {
                            knockOffset = 14;
                        }
                        if (Contacts.overlap(player.facing == 0 ? player.getX() : player.getX() + player.getBodyWidth(), player.getY(),
                                player.getHitWidth(), player.getHeight(), enemies[i].getX() + knockOffset + 3, enemies[i].getY() + 3,
                                enemies[i].getWidth() - knockOffset - 6, enemies[i].getHeight() - 6) && !enemies[i].isHurt()) {
                            enemies[i].hitsLeft -= player.stompDamage;
                            if (enemies[i].hitsLeft <= 0) {
                                try {
                                    layers.remove(enemies[i].shot);
                                    enemies[i].shot.deactivate();
                                } catch (Exception exception) {
                                    // noop
                                }
                                enemies[i].die();
                                layers.append(EnemySprite.explosionFx);
                            } else {
                                enemies[i].setHurt(true);
                            }
                        }
                    }
                }
                // Player melee-attacks traps
                for (int i = 0; i < trapCount; i++) {
                    if (player.touches(traps[i]) && !traps[i].isHurt()) {
                        traps[i].hitsLeft -= player.stompDamage;
                        if (traps[i].hitsLeft <= 0) {
                            try {
                                layers.remove(traps[i].shot);
                                traps[i].shot.deactivate();
                            } catch (Exception exception) {
                                // noop
                            }
                            traps[i].die();
                            layers.append(EnemySprite.explosionFx);
                        } else {
                            traps[i].setHurt(true);
                        }
                    }
                }
                // Player melee-attacks boss
                if (boss != null && !boss.isDead()) {
                    if (Contacts.overlap(player.facing == 0 ? player.getX() : player.getX() + player.getBodyWidth(), player.getY(),
                            player.getHitWidth(), player.getHeight(), boss.getX(), boss.getY() + 10, Boss.width(), Boss.height())) {
                        // The boss has no hurt check here: every attack tick that overlaps calls
                        // hit and subtracts stompDamage.
                        boss.hit(true);
                        boss.hp -= player.stompDamage;
                    }
                }
            }
            attackTimer++;
        }
        if (kicking) {
            // Wall kick: push off the wall for a few frames
            playerAnimating = true;
            if (!firing && !attacking) {
                player.setAnim(8, slideDir != 2);
            }
            // The kick's first tick re-arms actionReady for one attack or shot.
            if (kickTimer == 0) {
                actionReady = true;
            }
            // Ten ticks of kickSpeed sideways and 4 up, e.g. 50 pixels out and 40 up with speed 5;
            // from the third tick the player faces away from the wall. After that the player falls
            // diagonally the same way.
            if (kickTimer < 10) {
                player.shift(kickSpeed, -4);
                if (kickTimer > 1) {
                    player.facing = slideDir == 2 ? 1 : 0;
                }
                kickTimer++;
            } else {
                kicking = false;
                moveReady = true;
                moveActive = false;
                moveTimer = 0;
                moveMode = kickSpeed > 0 ? 3 : 2;
                playerState = 0;
            }
            if (actionReady) {
                switch (lastKey) {
                    case -5:
                    case KEY_NUM5:
                        actionReady = false;
                        attacking = true;
                        attackTimer = 0;
                        playerAnimating = true;
                        player.setAnim(7, player.facing == 0);
                        break;
                    case KEY_NUM7:
                    case KEY_NUM9:
                        actionReady = false;
                        firing = true;
                        fireTimer = 0;
                        playerAnimating = true;
                        lastKey = -16;
                        break;
                    default:
                        break;
                }
            }
        }
        if (moveActive) {
            // Jump
            if (moveTimer == 0) {
                // A diagonal jump drops the key on its first tick, while a straight jump keeps it.
                if (moveMode != 1) {
                    lastKey = -16;
                }
                actionReady = true;
                if (!attacking && !firing) {
                    player.setAnim(2, player.facing == 0);
                    playerAnimating = true;
                }
            }
            // One attack or shot is allowed per jump.
            if (actionReady) {
                switch (lastKey) {
                    case -5:
                    case KEY_NUM5:
                        actionReady = false;
                        attacking = true;
                        attackTimer = 0;
                        playerAnimating = true;
                        player.setAnim(7, player.facing == 0);
                        break;
                    case KEY_NUM7:
                        player.facing = 0;
                        actionReady = false;
                        firing = true;
                        fireTimer = 0;
                        playerAnimating = true;
                        lastKey = -16;
                        break;
                    case KEY_NUM9:
                        player.facing = 1;
                        actionReady = false;
                        firing = true;
                        fireTimer = 0;
                        playerAnimating = true;
                        lastKey = -16;
                        break;
                    default:
                        break;
                }
            }
            // The jump rises for six ticks, 7 pixels up each. Diagonal jumps add 4 pixels times
            // the isqrt growth, at least 1. The growth values are 0 or 1, e.g. tick 4 gives
            // isqrt(18) - isqrt(12) = 4 - 3 = 1, so every tick moves 4 sideways: 24 in total
            // against 42 up.
            if (moveTimer < 6) {
                moveReady = false;
                int lift;
                switch (moveMode) {
                    case 1:
                        player.shift(moveDir, -7);
                        break;
                    case 2:
                        lift = isqrt((6 - moveTimer + 1) * 6) - isqrt((6 - moveTimer) * 6);
                        if (lift < 1) {
                            lift = 1;
                        }
                        player.shift(-4 * lift, -7);
                        break;
                    case 3:
                        lift = isqrt((6 - moveTimer + 1) * 6) - isqrt((6 - moveTimer) * 6);
                        if (lift < 1) {
                            lift = 1;
                        }
                        player.shift(4 * lift, -7);
                        break;
                    default:
                        break;
                }
            } else {
                // After the rise the jump ends and gravity takes over.
                moveActive = false;
                moveTimer = 0;
                playerState = 0;
                moveReady = true;
                lastKey = -16;
            }
            moveTimer++;
        }
        // Map edges block the body by undoing this tick's horizontal move.
        if (player.getBodyX() <= 0) {
            player.setX(safeX);
        }
        if (player.getBodyX() + player.getBodyWidth() >= mapWidth) {
            player.setX(safeX);
        }
        // Dropping below the last row kills the player without the lethal hiding.
        if (player.getY() > tiles.getRows() * tileHeight) {
            player.dead = true;
            lethal = false;
        }
        // Reset before the tile probe rebuilds the state; a hang survives so the wall checks can
        // see it.
        if (playerState != -2) {
            playerState = 0;
        }
        try {
            // The probe returns the tile ids at the body, left, right, head and feet contact
            // points with their cell indices. They are handled in that order, and each pass may
            // clear contacts that later passes would read.
            hit = player.probeTiles(tiles, cameraX, cameraY);
            if (hit != null && !player.dead) {
                if (debugLog) {
                    System.out.println(hit.toString());
                }
                // Per-tick guards: pickedUp blocks the landing lift-out, and the other two stop
                // one pickup kind being counted twice through different contact points.
                boolean pickedUp = false;
                boolean pyramidTaken = false;
                boolean coinTaken = false;
                // Tile types: 1 coin, 2 health, 4 ammo, 5 goal pickup, 6 rope, 7 wall, 8 hazard
                if (hit.body > 0) {
                    tileType = tileTypes[hit.body - 1];
                    switch (tileType) {
                        case 1: {
                            // A coin under the body: same-kind head and feet contacts are cleared
                            // so later checks treat them as empty, then the cell is blanked and
                            // the coin counted.
                            int coinIndex = hit.bodyCell;
                            if (hit.head > 0 && tileTypes[hit.head - 1] == 1) {
                                hit.head = 0;
                            }
                            if (hit.feet > 0 && tileTypes[hit.feet - 1] == 1) {
                                hit.feet = 0;
                            }
                            tiles.setCellIndex(coinIndex, 0);
                            player.coins++;
                            coinTaken = true;
                            redrawMap = true;
                            pickedUp = true;
                            break;
                        }
                        case 2: {
                            int heartIndex = hit.bodyCell;
                            if (hit.head > 0 && tileTypes[hit.head - 1] == 2) {
                                hit.head = 0;
                            }
                            if (hit.feet > 0 && tileTypes[hit.feet - 1] == 2) {
                                hit.feet = 0;
                            }
                            player.health++;
                            tiles.setCellIndex(heartIndex, 0);
                            redrawMap = true;
                            pickedUp = true;
                            showHintB = true;
                            // The hint starts at the cell's top-left, e.g. cell 85 on a 40-column
                            // map of 16-pixel cells is column 5, row 2: x 80, y 32.
                            hintBX = heartIndex % tiles.getColumns() * tiles.getCellWidth();
                            hintBY = heartIndex / tiles.getColumns() * tiles.getCellHeight();
                            break;
                        }
                        case 4: {
                            int bonusIndex = hit.bodyCell;
                            if (hit.head > 0 && tileTypes[hit.head - 1] == 4) {
                                hit.head = 0;
                            }
                            if (hit.feet > 0 && tileTypes[hit.feet - 1] == 4) {
                                hit.feet = 0;
                            }
                            player.ammo += 10;
                            tiles.setCellIndex(bonusIndex, 0);
                            redrawMap = true;
                            showHintC = true;
                            hintCX = bonusIndex % tiles.getColumns() * tiles.getCellWidth();
                            hintCY = bonusIndex / tiles.getColumns() * tiles.getCellHeight();
                            pickedUp = true;
                            break;
                        }
                        case 5: {
                            int pyramidIndex = hit.bodyCell;
                            if (hit.feet > 0 && tileTypes[hit.feet - 1] == 5) {
                                hit.feet = 0;
                            }
                            tiles.setCellIndex(pyramidIndex, 0);
                            redrawMap = true;
                            pyramidTaken = true;
                            pickedUp = true;
                            pickupsLeft--;
                            showHintA = true;
                            hintAX = pyramidIndex % tiles.getColumns() * tiles.getCellWidth();
                            hintAY = pyramidIndex / tiles.getColumns() * tiles.getCellHeight();
                            break;
                        }
                        case 6:
                            // Grab the rope
                            if (canGrab && playerState != -2) {
                                kicking = false;
                                moveActive = false;
                                moveTimer = 0;
                                playerState = 6;
                                if (hit.head > 0 && tileTypes[hit.head - 1] != 6) {
                                    hit.head = 0;
                                    pushReady = false;
                                } else {
                                    pushReady = true;
                                }
                                // Up and down are kept so climbing continues; any other key is
                                // dropped.
                                if (lastKey != -1 && lastKey != KEY_NUM2 && lastKey != -2 && lastKey != KEY_NUM8) {
                                    lastKey = -16;
                                }
                                break;
                            }
                            if (playerState != -2) {
                                playerState = 0;
                            }
                            break;
                        // Hazard: death with sinking.
                        case 8:
                            player.dead = true;
                            sinking = true;
                            lethal = true;
                            break;
                        default:
                            break;
                    }
                }
                if (hit.left > 0) {
                    tileType = tileTypes[hit.left - 1];
                    switch (tileType) {
                        case 1:
                            // Side pickups are guarded by the body pass: coins by coinTaken,
                            // hearts and ammo by their hint flags. While a health or ammo hint
                            // still floats, a side contact leaves another such item on the map,
                            // and only a body contact takes it.
                            if (!coinTaken) {
                                int coinIndex = hit.leftCell;
                                if (hit.head > 0 && tileTypes[hit.head - 1] == 1) {
                                    hit.head = 0;
                                }
                                if (hit.feet > 0 && tileTypes[hit.feet - 1] == 1) {
                                    hit.feet = 0;
                                }
                                tiles.setCellIndex(coinIndex, 0);
                                player.coins++;
                                coinTaken = true;
                                redrawMap = true;
                                pickedUp = true;
                            }
                            break;
                        case 2:
                            if (!showHintB) {
                                int heartIndex = hit.leftCell;
                                if (hit.head > 0 && tileTypes[hit.head - 1] == 2) {
                                    hit.head = 0;
                                }
                                if (hit.feet > 0 && tileTypes[hit.feet - 1] == 2) {
                                    hit.feet = 0;
                                }
                                tiles.setCellIndex(heartIndex, 0);
                                player.health++;
                                redrawMap = true;
                                pickedUp = true;
                                showHintB = true;
                                hintBX = heartIndex % tiles.getColumns() * tiles.getCellWidth();
                                hintBY = heartIndex / tiles.getColumns() * tiles.getCellHeight();
                            }
                            break;
                        case 4:
                            if (!showHintC) {
                                int bonusIndex = hit.leftCell;
                                if (hit.head > 0 && tileTypes[hit.head - 1] == 4) {
                                    hit.head = 0;
                                }
                                if (hit.feet > 0 && tileTypes[hit.feet - 1] == 4) {
                                    hit.feet = 0;
                                }
                                player.ammo += 10;
                                tiles.setCellIndex(bonusIndex, 0);
                                redrawMap = true;
                                pickedUp = true;
                                showHintC = true;
                                hintCX = bonusIndex % tiles.getColumns() * tiles.getCellWidth();
                                hintCY = bonusIndex / tiles.getColumns() * tiles.getCellHeight();
                            }
                            break;
                        case 5: {
                            int pyramidIndex = hit.leftCell;
                            if (hit.feet > 0 && tileTypes[hit.feet - 1] == 5) {
                                hit.feet = 0;
                            }
                            tiles.setCellIndex(pyramidIndex, 0);
                            redrawMap = true;
                            pickedUp = true;
                            if (!pyramidTaken) {
                                pickupsLeft--;
                                showHintA = true;
                                hintAX = pyramidIndex % tiles.getColumns() * tiles.getCellWidth();
                                hintAY = pyramidIndex / tiles.getColumns() * tiles.getCellHeight();
                                pyramidTaken = true;
                            }
                            break;
                        }
                        // A rope beside the player stops jumps and kicks but does not set the rope
                        // state; that comes only from body, head or feet contacts.
                        case 6:
                            if (canGrab) {
                                moveActive = false;
                                moveTimer = 0;
                                kicking = false;
                                if (lastKey != -1 && lastKey != KEY_NUM2 && lastKey != -2 && lastKey != KEY_NUM8) {
                                    lastKey = -16;
                                }
                            }
                            break;
                        case 7: {
                            // Wall on the left
                            if (playerState == -2) {
                                while (player.overlapsWall(tiles, cameraX, cameraY, 1, false)) {
                                    player.shift(1, 0);
                                }
                                if (hit.feet > 0) {
                                    hit.feet = 0;
                                }
                                if (hit.head > 0) {
                                    hit.head = 0;
                                }
                            }
                            // Kick into a left wall: the kick ends and the body snaps to the last
                            // pixel of its cell, e.g. x 37 with 16-pixel cells moves 10 to 47.
                            if (kicking) {
                                kicking = false;
                                int gap = tiles.getCellWidth() - player.getBodyX() % tiles.getCellWidth() - 1;
                                player.shift(gap, 0);
                                // Two probes beside the body, at its top and a third of the way
                                // down, decide the outcome. If both are free, it is a ledge,
                                // stepped over half a cell up and to the left; if the lower one is
                                // solid, the player hangs. A solid top probe goes on to the wall
                                // count.
                                pixelSprite.setPosition(player.getBodyX() - cameraX + cameraX % tiles.getCellWidth(),
                                        player.getY() - cameraY + cameraY % tiles.getCellHeight());
                                if (!pixelSprite.collidesWith(tiles.map, true)) {
                                    pixelSprite.setPosition(player.getBodyX() - cameraX + cameraX % tiles.getCellWidth(),
                                            player.getY() + player.getHeight() / 3 - cameraY + cameraY % tiles.getCellHeight());
                                    if (!pixelSprite.collidesWith(tiles.map, true)) {
                                        System.out.println("free _L4");
                                        if (!player.dead) {
                                            player.shift(-tiles.getCellHeight() / 2, -tiles.getCellHeight() / 2);
                                        }
                                        playerState = 0;
                                        break;
                                    }
                                    System.out.println("free _L44");
                                    playerState = -2;
                                    slideDir = 2;
                                    player.facing = 1;
                                    player.nextFrame();
                                    break;
                                }
                                if (hit.head > 0) {
                                    hit.head = 0;
                                }
                                // Wall count: cells in the column just left of the body, at mid
                                // height and one row above and below. Two or more wall tiles allow
                                // hanging, unless the cell one row down and one column right is
                                // also wall, which cancels it.
                                int wallCell = tiles.tileIndexAt(player.getBodyX() - 2, player.getY() + player.getHeight() / 2);
                                int wallCells = 0;
                                try {
                                    for (int k = -1; k < 2; k++) {
                                        if (tiles.getCell(wallCell + k * tiles.getColumns()) > 0
                                                && tileTypes[tiles.getCell(wallCell + k * tiles.getColumns()) - 1] == 7) {
                                            wallCells++;
                                        }
                                    }
                                    if (tiles.getCell(wallCell + tiles.getColumns() + 1) > 0
                                            && tileTypes[tiles.getCell(wallCell + tiles.getColumns() + 1) - 1] == 7) {
                                        wallCells = 0;
                                    }
                                } catch (Exception exception) {
                                    // noop
                                }
                                if (wallCells > 1) {
                                    playerState = -2;
                                    slideDir = 2;
                                    player.facing = 1;
                                    player.nextFrame();
                                    break;
                                }
                                // Not enough wall to hang: undo this tick's horizontal move, set
                                // moveDir to 1 unless a jump is active, and shift 1 pixel right
                                // when the feet have no contact.
                                player.setX(safeX);
                                if (!moveActive) {
                                    moveMode = 1;
                                    moveDir = 1;
                                }
                                if (hit.feet <= 0) {
                                    player.setX(player.getBodyX() + 1);
                                }
                                break;
                            }
                            // Jumping or falling diagonally into a left wall.
                            if (moveActive && moveMode != 1 || moveReady && moveMode != 1) {
                                // With a non-rope tile at the right and something at the head, the
                                // wall is ignored this tick.
                                if (hit.right > 0 && (hit.right <= 0 || tileTypes[hit.right - 1] != 6) && hit.head > 0) {
                                    break;
                                }
                                int wallCell = tiles.tileIndexAt(player.getBodyX() - 2, player.getY() + player.getHeight() / 2);
                                int wallCells = 0;
                                try {
                                    for (int k = -1; k < 2; k++) {
                                        if (tiles.getCell(wallCell + k * tiles.getColumns()) > 0
                                                && tileTypes[tiles.getCell(wallCell + k * tiles.getColumns()) - 1] == 7) {
                                            wallCells++;
                                        }
                                    }
                                    if (tiles.getCell(wallCell + tiles.getColumns() + 1) > 0
                                            && tileTypes[tiles.getCell(wallCell + tiles.getColumns() + 1) - 1] == 7) {
                                        wallCells = 0;
                                    }
                                } catch (Exception exception) {
                                    // noop
                                }
                                if (wallCells > 1) {
                                    int gap = tiles.getCellWidth() - player.getBodyX() % tiles.getCellWidth() - 1;
                                    player.shift(gap, 0);
                                    pixelSprite.setPosition(player.getBodyX() - cameraX + cameraX % tiles.getCellWidth(),
                                            player.getY() - cameraY + cameraY % tiles.getCellHeight());
                                    boolean hang = true;
                                    // Probes at the body's top and at a third of its height less
                                    // half a cell. If both are free, the player climbs over the
                                    // edge, one cell sideways and a full body height up; otherwise
                                    // the player hangs. Either way the jump is cancelled.
                                    if (!pixelSprite.collidesWith(tiles.map, true)) {
                                        pixelSprite.setPosition(player.getBodyX() - cameraX + cameraX % tiles.getCellWidth() - 1,
                                                player.getY() + player.getHeight() / 3 - tiles.getCellHeight() / 2 - cameraY + cameraY % tiles.getCellHeight());
                                        if (!pixelSprite.collidesWith(tiles.map, true)) {
                                            // Free above: climb over the edge
                                            System.out.println("free _L5");
                                            if (!player.dead) {
                                                player.shift(-tiles.getCellHeight(), -player.getHeight());
                                            }
                                            playerState = 0;
                                            player.facing = 0;
                                            hang = false;
                                        } else {
                                            System.out.println("free _L54");
                                        }
                                    } else {
                                        System.out.println("free _L53");
                                    }
                                    if (hang) {
                                        playerState = -2;
                                        slideDir = 2;
                                        player.facing = 1;
                                        player.nextFrame();
                                    }
                                    moveActive = false;
                                    moveReady = false;
                                    moveDir = 0;
                                    moveMode = 1;
                                    moveTimer = 0;
                                    break;
                                }
                                // Too little wall: undo the horizontal move; with the feet on the
                                // ground the player is nudged 1 pixel right.
                                player.setX(safeX);
                                if (!moveActive) {
                                    moveMode = 1;
                                    moveDir = 1;
                                }
                                if (hit.feet > 0) {
                                    player.setX(player.getBodyX() + 1);
                                }
                                break;
                            }
                            // Count frames stuck against the wall while standing
                            if (hit.head <= 0 && hit.feet > 0 && hit.right <= 0) {
                                stuckCount = stuckCount + 1;
                            } else {
                                stuckCount = 0;
                            }
                            // After more than stuckLimit such ticks, if the step cell is empty or
                            // not a wall, hop 1 pixel toward the wall and 5 up to climb a low
                            // step.
                            if (stuckCount > stuckLimit && (hit.leftStepCell <= 0 || hit.leftStepCell >= 0 && tileTypes[tiles.getCell(hit.leftStepCell) - 1] != 7)) {
                                player.shift(-1, -5);
                            }
                            player.setX(safeX);
                            if (!moveActive) {
                                moveMode = 1;
                                moveDir = 1;
                            }
                            if (hit.feet <= 0) {
                                player.setX(player.getBodyX() + 1);
                            }
                            break;
                        }
                        case 8:
                            player.dead = true;
                            lethal = true;
                            sinking = true;
                            break;
                        default:
                            break;
                    }
                }
                // Right contacts mirror the left ones.
                if (hit.right > 0) {
                    tileType = tileTypes[hit.right - 1];
                    switch (tileType) {
                        case 1:
                            if (!coinTaken) {
                                int coinIndex = hit.rightCell;
                                if (hit.head > 0 && tileTypes[hit.head - 1] == 1) {
                                    hit.head = 0;
                                }
                                if (hit.feet > 0 && tileTypes[hit.feet - 1] == 1) {
                                    hit.feet = 0;
                                }
                                tiles.setCellIndex(coinIndex, 0);
                                player.coins++;
                                coinTaken = true;
                                redrawMap = true;
                                pickedUp = true;
                            }
                            break;
                        case 2:
                            if (!showHintB) {
                                int heartIndex = hit.rightCell;
                                if (hit.head > 0 && tileTypes[hit.head - 1] == 2) {
                                    hit.head = 0;
                                }
                                if (hit.feet > 0 && tileTypes[hit.feet - 1] == 2) {
                                    hit.feet = 0;
                                }
                                tiles.setCellIndex(heartIndex, 0);
                                player.health++;
                                redrawMap = true;
                                pickedUp = true;
                                showHintB = true;
                                hintBX = heartIndex % tiles.getColumns() * tiles.getCellWidth();
                                hintBY = heartIndex / tiles.getColumns() * tiles.getCellHeight();
                            }
                            break;
                        case 4:
                            if (!showHintC) {
                                int bonusIndex = hit.rightCell;
                                if (hit.head > 0 && tileTypes[hit.head - 1] == 4) {
                                    hit.head = 0;
                                }
                                if (hit.feet > 0 && tileTypes[hit.feet - 1] == 4) {
                                    hit.feet = 0;
                                }
                                player.ammo += 10;
                                tiles.setCellIndex(bonusIndex, 0);
                                redrawMap = true;
                                pickedUp = true;
                                showHintC = true;
                                hintCX = bonusIndex % tiles.getColumns() * tiles.getCellWidth();
                                hintCY = bonusIndex / tiles.getColumns() * tiles.getCellHeight();
                            }
                            break;
                        case 5: {
                            int pyramidIndex = hit.rightCell;
                            if (hit.feet > 0 && tileTypes[hit.feet - 1] == 5) {
                                hit.feet = 0;
                            }
                            tiles.setCellIndex(pyramidIndex, 0);
                            redrawMap = true;
                            pickedUp = true;
                            if (!pyramidTaken) {
                                pickupsLeft--;
                                pyramidTaken = true;
                                showHintA = true;
                                hintAX = pyramidIndex % tiles.getColumns() * tiles.getCellWidth();
                                hintAY = pyramidIndex / tiles.getColumns() * tiles.getCellHeight();
                            }
                            break;
                        }
                        case 6:
                            if (canGrab) {
                                moveActive = false;
                                moveTimer = 0;
                                kicking = false;
                                if (lastKey != -1 && lastKey != KEY_NUM2 && lastKey != -2 && lastKey != KEY_NUM8) {
                                    lastKey = -16;
                                }
                            }
                            break;
                        case 7: {
                            // Wall on the right
                            if (playerState == -2) {
                                while (player.overlapsWall(tiles, cameraX, cameraY, 1, true)) {
                                    player.shift(-1, 0);
                                }
                                if (hit.feet > 0) {
                                    hit.feet = 0;
                                }
                                if (hit.head > 0) {
                                    hit.head = 0;
                                }
                            }
                            if (kicking) {
                                kicking = false;
                                // Java's % keeps the sign of its left operand, so -(45) % 16 is
                                // -13. The gap of -12 moves a right edge at 45 to 33, just past
                                // the cell boundary at 32.
                                int gap = -(player.getBodyX() + player.getBodyWidth()) % tiles.getCellWidth() + 1;
                                player.shift(gap, 0);
                                // The snapped position becomes the new safe x, so later undo steps
                                // keep it.
                                safeX = player.getBodyX();
                                pixelSprite.setPosition(player.getBodyX() + player.getBodyWidth() - cameraX + cameraX % tiles.getCellWidth(),
                                        player.getY() - cameraY + cameraY % tiles.getCellHeight());
                                if (!pixelSprite.collidesWith(tiles.map, true)) {
                                    pixelSprite.setPosition(player.getBodyX() + player.getBodyWidth() - cameraX + cameraX % tiles.getCellWidth() + 1,
                                            player.getY() + player.getHeight() / 3 - tiles.getCellHeight() / 2 - cameraY + cameraY % tiles.getCellHeight());
                                    if (!pixelSprite.collidesWith(tiles.map, true)) {
                                        System.out.println("free _R56");
                                        if (!player.dead) {
                                            player.shift(tiles.getCellHeight() / 2, -tiles.getCellHeight() / 2);
                                        }
                                        playerState = 0;
                                        playerAnimating = true;
                                        player.facing = 1;
                                        break;
                                    }
                                    System.out.println("free _R6");
                                    playerState = -2;
                                    slideDir = 5;
                                    player.facing = 0;
                                    player.nextFrame();
                                    break;
                                }
                                // Unlike the left side, no extra diagonal cell cancels the count
                                // here.
                                int wallCell = tiles.tileIndexAt(player.getBodyX() + player.getBodyWidth() + 2, player.getY() + player.getHeight() / 2);
                                int wallCells = 0;
                                try {
                                    for (int k = -1; k < 2; k++) {
                                        if (tiles.getCell(wallCell + k * tiles.getColumns()) > 0
                                                && tileTypes[tiles.getCell(wallCell + k * tiles.getColumns()) - 1] == 7) {
                                            wallCells++;
                                        }
                                    }
                                } catch (Exception exception) {
                                    // noop
                                }
                                if (wallCells > 1) {
                                    // Snaps the right edge to one pixel past the start of its
                                    // cell, e.g. 45 becomes 33 with 16-pixel cells.
                                    int edge = (player.getBodyX() + player.getBodyWidth()) / tiles.getCellWidth() * tiles.getCellWidth() + 1;
                                    player.setX(edge - player.getBodyWidth());
                                    if (wallCells > 1) {
                                        System.out.println("free _R4");
                                        playerState = -2;
                                        slideDir = 5;
                                        player.facing = 0;
                                        player.nextFrame();
                                        break;
                                    }
                                    System.out.println("free _R46");
                                    player.setX(safeX);
                                    if (!moveActive) {
                                        moveMode = 1;
                                        moveDir = 1;
                                    }
                                    if (hit.feet > 0) {
                                        player.setX(player.getBodyX() - 1);
                                    }
                                }
                                break;
                            }
                            // Jumping or falling diagonally into a right wall, handled like the
                            // left case.
                            if (moveActive && moveMode != 1 || moveReady && moveMode != 1) {
                                System.out.println("in");
                                if (hit.left > 0 && (hit.left <= 0 || tileTypes[hit.left - 1] != 6) && hit.head > 0) {
                                    break;
                                }
                                int wallCell = tiles.tileIndexAt(player.getBodyX() + player.getBodyWidth() + 2, player.getY() + player.getHeight() / 2);
                                int wallCells = 0;
                                try {
                                    for (int k = -1; k < 2; k++) {
                                        if (tiles.getCell(wallCell + k * tiles.getColumns()) > 0
                                                && tileTypes[tiles.getCell(wallCell + k * tiles.getColumns()) - 1] == 7) {
                                            wallCells++;
                                        }
                                    }
                                } catch (Exception exception) {
                                    // noop
                                }
                                if (wallCells > 1) {
                                    int gap = -(player.getBodyX() + player.getBodyWidth()) % tiles.getCellWidth() + 1;
                                    player.shift(gap, 0);
                                    pixelSprite.setPosition(player.getBodyX() + player.getBodyWidth() - cameraX + cameraX % tiles.getCellWidth(),
                                            player.getY() - tiles.getCellHeight() - cameraY + cameraY % tiles.getCellHeight());
                                    boolean hang = true;
                                    if (!pixelSprite.collidesWith(tiles.map, true)) {
                                        System.out.println("free _R3");
                                        pixelSprite.setPosition(player.getBodyX() + player.getBodyWidth() - cameraX + cameraX % tiles.getCellWidth(),
                                                player.getY() + player.getHeight() / 3 - tiles.getCellHeight() / 2 - cameraY + cameraY % tiles.getCellHeight());
                                        if (!pixelSprite.collidesWith(tiles.map, true)) {
                                            // Free above: climb over the edge
                                            System.out.println("free _6");
                                            if (!player.dead) {
                                                player.shift(tiles.getCellHeight(), -player.getHeight());
                                            }
                                            playerState = 0;
                                            player.facing = 1;
                                            hang = false;
                                        } else {
                                            System.out.println("free _R36");
                                        }
                                    } else {
                                        System.out.println("free _R5");
                                    }
                                    if (hang) {
                                        playerState = -2;
                                        slideDir = 5;
                                        player.facing = 0;
                                        player.nextFrame();
                                    }
                                    moveActive = false;
                                    moveReady = false;
                                    moveDir = 0;
                                    moveMode = 1;
                                    moveTimer = 0;
                                    break;
                                }
                                player.setX(safeX);
                                if (!moveActive) {
                                    moveMode = 1;
                                    moveDir = 1;
                                }
                                if (hit.feet > 0) {
                                    player.setX(player.getBodyX() - 1);
                                }
                                break;
                            }
                            // Count frames stuck against the wall while standing
                            if (hit.head <= 0 && hit.feet > 0 && hit.left <= 0) {
                                stuckCount = stuckCount + 1;
                            } else {
                                stuckCount = 0;
                            }
                            // Stuck against a right wall: the hop also needs the cell just below
                            // the body's first third to exist and not be a wall.
                            if (stuckCount > stuckLimit && (hit.rightStepCell <= 0 || hit.rightStepCell >= 0 && tileTypes[tiles.getCell(hit.rightStepCell) - 1] != 7)) {
                                int belowCell = tiles.tileIndexAt(player.getBodyX() + player.getBodyWidth() / 3, player.getY() + player.getHeight() + 1);
                                try {
                                    if (belowCell >= 0 && tileTypes[tiles.getCell(belowCell) - 1] != 7) {
                                        player.shift(1, -5);
                                    }
                                } catch (Exception exception) {
                                    // noop
                                }
                            }
                            // While hanging, x is not reset.
                            if (playerState != -2) {
                                player.setX(safeX);
                            }
                            if (!moveActive) {
                                moveMode = 1;
                                moveDir = 1;
                            }
                            if (hit.feet <= 0) {
                                player.setX(player.getBodyX() - 1);
                            }
                            break;
                        }
                        case 8:
                            player.dead = true;
                            lethal = true;
                            sinking = true;
                            break;
                        default:
                            break;
                    }
                }
                if (hit.head > 0) {
                    tileType = tileTypes[hit.head - 1];
                    switch (tileType) {
                        // Tile ids in no group (type 0) above the head push the player down a
                        // pixel.
                        case 0:
                            player.shift(0, 1);
                            break;
                        case 1:
                            if (!coinTaken) {
                                int coinIndex = hit.headCell;
                                if (hit.feet > 0 && tileTypes[hit.feet - 1] == 1) {
                                    hit.feet = 0;
                                }
                                tiles.setCellIndex(coinIndex, 0);
                                player.coins++;
                                redrawMap = true;
                                pickedUp = true;
                            }
                            break;
                        case 2:
                            if (!showHintB) {
                                int heartIndex = hit.headCell;
                                if (hit.feet > 0 && tileTypes[hit.feet - 1] == 2) {
                                    hit.feet = 0;
                                }
                                tiles.setCellIndex(heartIndex, 0);
                                player.health++;
                                redrawMap = true;
                                pickedUp = true;
                                showHintB = true;
                                hintBX = heartIndex % tiles.getColumns() * tiles.getCellWidth();
                                hintBY = heartIndex / tiles.getColumns() * tiles.getCellHeight();
                            }
                            break;
                        case 4:
                            if (!showHintC) {
                                int bonusIndex = hit.headCell;
                                if (hit.feet > 0 && tileTypes[hit.feet - 1] == 4) {
                                    hit.feet = 0;
                                }
                                player.ammo += 10;
                                tiles.setCellIndex(bonusIndex, 0);
                                redrawMap = true;
                                pickedUp = true;
                                showHintC = true;
                                hintCX = bonusIndex % tiles.getColumns() * tiles.getCellWidth();
                                hintCY = bonusIndex / tiles.getColumns() * tiles.getCellHeight();
                            }
                            break;
                        case 5: {
                            int pyramidIndex = hit.headCell;
                            if (hit.feet > 0 && tileTypes[hit.feet - 1] == 5) {
                                hit.feet = 0;
                            }
                            tiles.setCellIndex(pyramidIndex, 0);
                            redrawMap = true;
                            pickedUp = true;
                            if (!pyramidTaken) {
                                pickupsLeft--;
                                showHintA = true;
                                hintAX = pyramidIndex % tiles.getColumns() * tiles.getCellWidth();
                                hintAY = pyramidIndex / tiles.getColumns() * tiles.getCellHeight();
                            }
                            break;
                        }
                        case 6:
                            // Grab the rope above and centre on its column
                            if (canGrab && playerState != -2) {
                                kicking = false;
                                moveActive = false;
                                moveTimer = 0;
                                moveMode = 1;
                                moveDir = 0;
                                playerState = 6;
                                // Centres the player on the rope's column, e.g. column 5 of
                                // 16-pixel cells with a 24-pixel-wide player gives 80 + 8 - 12 =
                                // 76.
                                int ropeColumn = (hit.headLeftCell > 0 ? hit.headLeftCell : hit.headRightCell) % tiles.getColumns();
                                int ropeX = ropeColumn * tiles.getCellWidth() + tiles.getCellWidth() / 2 - player.getWidth() / 2;
                                player.setX(ropeX);
                                player.facing = 2;
                                if (lastKey != -1 && lastKey != KEY_NUM2 && lastKey != -2 && lastKey != KEY_NUM8) {
                                    lastKey = -16;
                                }
                                break;
                            }
                            if (playerState != -2) {
                                playerState = 0;
                            }
                            break;
                        case 7:
                            // Bumped the head: undo the move
                            if (kicking) {
                                kicking = false;
                                moveReady = false;
                            }
                            if (playerState == -2) {
                                hit.head = 0;
                                break;
                            }
                            player.setPosition(safeX, safeY);
                            // A head bump right at the start of a jump counts as standing.
                            if (moveActive && moveTimer <= 1) {
                                playerState = 7;
                            }
                            // Without ground, and without walls on both sides, the player drops 5
                            // pixels away from the ceiling.
                            if (hit.feet <= 0 && (hit.right <= 0 || hit.left <= 0)) {
                                player.shift(0, 5);
                            }
                            moveActive = false;
                            moveTimer = 0;
                            break;
                        default:
                            break;
                    }
                }
                if (hit.feet > 0) {
                    tileType = tileTypes[hit.feet - 1];
                    switch (tileType) {
                        case 6:
                            // Rope below: grab it, and if the tile above is not rope, step 3
                            // pixels in the facing direction.
                            if (canGrab && playerState != -2) {
                                kicking = false;
                                moveActive = false;
                                moveTimer = 0;
                                moveMode = 1;
                                moveDir = 0;
                                playerState = 6;
                                if (hit.head > 0 && tileTypes[hit.head - 1] != 6) {
                                    if (player.facing == 1 && !player.dead) {
                                        player.shift(3, 0);
                                    }
                                    if (player.facing == 0 && !player.dead) {
                                        player.shift(-3, 0);
                                    }
                                }
                                if (lastKey != -1 && lastKey != KEY_NUM2 && lastKey != -2 && lastKey != KEY_NUM8) {
                                    lastKey = -16;
                                }
                                break;
                            }
                            if (playerState != -2) {
                                playerState = 0;
                            }
                            break;
                        case 7:
                            // Landed on solid ground
                            if (playerState == 0) {
                                // The first ground tick after a fall switches to the idle pose.
                                if (moveReady) {
                                    player.setAnim(0, player.facing == 0);
                                    playerAnimating = true;
                                    moveReady = false;
                                }
                                // Standing needs no wall above and no active jump.
                                if ((hit.head <= 0 || tileTypes[hit.head - 1] != 7) && !moveActive) {
                                    playerState = 7;
                                }
                                if (!pickedUp) {
                                    // Lifts the player out of the ground a pixel at a time, at
                                    // most moveStep pixels, e.g. sunk 3 pixels gives 3 lifts.
                                    // Skipped on ticks with a pickup.
                                    for (int k = 0; k < moveStep; k++) {
                                        if (player.overlapsGround(tiles, cameraX, cameraY, 1)) {
                                            player.shift(0, -1);
                                        }
                                    }
                                }
                                moveReady = false;
                                // Landing with no side contact lets ropes be grabbed again.
                                if (hit.left <= 0 && hit.right <= 0) {
                                    canGrab = true;
                                }
                            }
                            moveReady = false;
                            moveMode = 1;
                            moveDir = 0;
                            break;
                        case 8:
                            player.dead = true;
                            lethal = true;
                            sinking = true;
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // No contact: the fall step returns to 4.
                moveStep = 4;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        updateCamera(false);
        // Speed changes last one tick only.
        player.speed = player.baseSpeed;
    }

    /**
     * Picks a target view from the player's position and facing and adds the look-down offset. It
     * then moves cameraX toward the target at limited speed and sets cameraY directly; instant
     * skips the horizontal easing.
     */
    private void updateCamera(boolean instant) {
        int targetX = 0;
        int targetY = 0;
        // Vertical: keep player roughly centered on screen
        if (player.getY() >= 80 && player.getY() <= mapHeight - 80) {
            // E.g. y 300 on a 480-pixel map gives target 220, keeping the player 80 pixels from
            // the top of the view.
            targetY = player.getY() - 80;
        } else if (player.getY() < 80) {
            targetY = 0;
        } else if (player.getY() > mapHeight - 80) {
            // Near the bottom, the view shows the last 160 pixels of the map.
            targetY = mapHeight - 160;
        }
        // Horizontal: leave more room in the facing direction
        if (player.facing == 1) {
            if (player.getBodyX() + player.getBodyWidth() > 42 && player.getBodyX() - 10 < mapWidth - 85) {
                // Facing right, the body's right edge sits at screen x 42, leaving 86 pixels
                // ahead; e.g. a right edge at 212 gives target 170.
                targetX = player.getBodyX() + player.getBodyWidth() - 42;
            } else if (player.getBodyX() + player.getBodyWidth() <= 42) {
                targetX = 0;
            } else if (player.getBodyX() + player.getBodyWidth() >= mapWidth - 85) {
                targetX = mapWidth - 128;
            }
        }
        if (player.facing == 0) {
            if (player.getBodyX() > 85 && player.getBodyX() < mapWidth - 42) {
                // Facing left, the body's left edge sits at screen x 85.
                targetX = player.getBodyX() - 85;
            } else if (player.getBodyX() <= 85) {
                targetX = 0;
            } else if (player.getBodyX() >= mapWidth - 42) {
                targetX = mapWidth - 128;
            }
        }
        if (player.facing == 2) {
            if (player.getBodyX() + player.getBodyWidth() / 2 > 64 && player.getBodyX() + player.getBodyWidth() / 2 < mapWidth - 64) {
                // On a rope, the body is centred at x 64.
                targetX = player.getBodyX() + player.getBodyWidth() / 2 - 64;
            } else if (player.getBodyX() + player.getBodyWidth() / 2 <= 64) {
                targetX = 0;
            } else if (player.getBodyX() + player.getBodyWidth() / 2 >= mapWidth - 64) {
                targetX = mapWidth - 128;
            }
        }
        if (!cameraHold && player.getY() > 40 && player.getY() < mapHeight - 80) {
            if (lookDown) {
                cameraBobbing = true;
                // Each tick down is held, the offset grows by 4 while the shifted view stays above
                // the player (less the status bar) and within the map.
                if (targetY + (cameraBob + 1) * 4 <= player.getY() - statusBar.getHeight() && targetY + (cameraBob + 1) * 4 <= mapHeight - 160) {
                    cameraBob++;
                }
                targetY += cameraBob * 4;
            } else if (cameraBobbing) {
                // After release, the offset falls 4 pixels per tick until it reaches zero.
                cameraBob--;
                targetY += cameraBob * 4;
                if (cameraBob <= 0) {
                    cameraBobbing = false;
                }
            }
        }
        // Far from the target, cameraX moves baseSpeed + 2 pixels while walking, jumping or
        // kicking, otherwise 2. E.g. cameraX 100, target 60 and baseSpeed 3 give 98 when idle and
        // 95 when walking. When close enough, it jumps to the target.
        if (Math.abs(cameraX - targetX) > player.baseSpeed + 2) {
            if (!kicking && !moveActive) {
                switch (lastKey) {
                    case -4:
                    case -3:
                    case KEY_NUM1:
                    case KEY_NUM3:
                    case KEY_NUM4:
                    case KEY_NUM6:
                        cameraX = cameraX - (player.baseSpeed + 2) * ((cameraX - targetX) / Math.abs(cameraX - targetX));
                        break;
                    default:
                        cameraX = cameraX - 2 * ((cameraX - targetX) / Math.abs(cameraX - targetX));
                        break;
                }
            } else {
                cameraX = cameraX - (player.baseSpeed + 2) * ((cameraX - targetX) / Math.abs(cameraX - targetX));
            }
        } else {
            cameraX = targetX;
        }
        // Clamp to the map, then take the vertical target as is.
        if (cameraX > mapWidth - 128) {
            cameraX = mapWidth - 128;
        }
        if (cameraX < 0) {
            cameraX = 0;
        }
        cameraY = targetY;
        if (cameraY < 0) {
            cameraY = 0;
        }
        // The snap is applied after the clamps.
        if (instant) {
            cameraX = targetX;
        }
    }

    /**
     * Draws the current state only while repaintNeeded is set. Several single-frame screens clear
     * the flag and move to their input or wait state after drawing, while play and the logo scroll
     * keep redrawing.
     */
    public final void onPaint(Graphics graphics) {
        if (repaintNeeded) {
            switch (state) {
                case -8: {
                    // Ask whether to enable sound
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 160);
                    String question = "Включить звук?";
                    // The question is centred just above mid-screen, with the two answers at the
                    // bottom corners matching the left and right soft keys.
                    TextDraw.drawText(graphics, question, 64 - (TextDraw.stringWidth(question) >> 1), 80 - TextDraw.getFontHeight());
                    TextDraw.drawText(graphics, "Да", 5, 160 - TextDraw.getFontHeight());
                    TextDraw.drawText(graphics, "Нет", 128 - TextDraw.stringWidth("Нет") - 5,
                            160 - TextDraw.getFontHeight());
                    repaintNeeded = false;
                    // Input for the question is read in state -7.
                    state = -7;
                    return;
                }
                case -6:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 160);
                    graphics.drawImage(gameLogo, 64 - gameLogo.getWidth() / 2, 80 - gameLogo.getHeight() / 2, 0);
                    // Each logo is drawn once and its image dropped to free memory; stateStart
                    // starts its 4-second wait.
                    gameLogo = null;
                    System.gc();
                    stateStart = System.currentTimeMillis();
                    repaintNeeded = false;
                    state = -2;
                    return;
                case -4:
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, 128, 160);
                    graphics.drawImage(brandLogo, 64 - brandLogo.getWidth() / 2, 80 - brandLogo.getHeight() / 2, 0);
                    brandLogo = null;
                    System.gc();
                    stateStart = System.currentTimeMillis();
                    repaintNeeded = false;
                    state = -3;
                    return;
                case 0: {
                    // Map first, then portals, goal and boss, then the sprite layers, then the
                    // status bar and hints on top.
                    tiles.paint(graphics, cameraX, cameraY, redrawMap);
                    redrawMap = false;
                    if (portals != null) {
                        for (int i = 0; i < portalCount; i++) {
                            // Portal ends are drawn when they lie within one screen of the view in
                            // each direction.
                            if (portals[i].isVisible(cameraX - 128, cameraY - 160, 256, 320, 1)) {
                                graphics.drawRegion(elements, 0, 24, 31, 32, 0, portals[i].pointX(1) - cameraX, portals[i].pointY(1) - cameraY, 0);
                            }
                            if (portals[i].isVisible(cameraX - 128, cameraY - 160, 256, 320, 2)) {
                                graphics.drawRegion(elements, 0, 24, 31, 32, 0, portals[i].pointX(2) - cameraX, portals[i].pointY(2) - cameraY, 0);
                            }
                        }
                    }
                    if (goal != null && goal.overlaps(cameraX - 128, cameraY - 160, 256, 320)) {
                        // The goal is two 7-pixel posts, the right one mirrored 25 pixels over,
                        // around a 24-pixel door whose transform depends on exiting.
                        graphics.drawRegion(elements, 24, 0, 7, 24, 0, goal.getX() - cameraX, goal.getY() - cameraY, 0);
                        graphics.drawRegion(elements, 24, 0, 7, 24, Sprite.TRANS_MIRROR, goal.getX() + 25 - cameraX, goal.getY() - cameraY, 0);
                        graphics.drawRegion(elements, 0, 0, 24, 24, goal.doorTransform(exiting), goal.getX() + 4 - cameraX, goal.getY() - cameraY, 0);
                    }
                    if (boss != null) {
                        boss.paint(graphics, cameraX, cameraY);
                    }
                    // Layers are in world coordinates, so offsetting by the negative camera puts
                    // them on screen.
                    layers.paint(graphics, -cameraX, -cameraY);
                    graphics.setColor(0);
                    // Blanks the strip under the status bar across the full canvas width, then
                    // draws the bar image centred.
                    graphics.fillRect(0, 0, getWidth(), statusBar.getHeight());
                    graphics.drawImage(statusBar, 64 - statusBar.getWidth() / 2, 0, 0);
                    graphics.drawImage(menuImage, 128 - menuImage.getWidth() - 3, 160 - menuImage.getHeight() - 3, 0);
                    graphics.setColor(0x9CCEF4);
                    graphics.setFont(font);
                    // Floating pickup hints
                    if (showHintA) {
                        // Hints draw for 30 painted frames, rising a pixel each frame, and only
                        // when hintsEnabled is set; the timers run even with hints off.
                        if (hintATimer >= 30) {
                            hintATimer = 0;
                            showHintA = false;
                        } else {
                            if (hintsEnabled) {
                                graphics.drawRegion(hintImage, 0, 0, 32, 8, 0, hintAX - cameraX, hintAY - cameraY, 0);
                            }
                            hintAY--;
                        }
                        hintATimer++;
                    }
                    if (showHintC) {
                        if (hintCTimer >= 30) {
                            hintCTimer = 0;
                            showHintC = false;
                        } else {
                            if (hintsEnabled) {
                                graphics.drawRegion(hintImage, 0, 16, 49, 9, 0, hintCX - cameraX, hintCY - cameraY, 0);
                            }
                            hintCY--;
                        }
                        hintCTimer++;
                    }
                    if (showHintB) {
                        if (hintBTimer >= 30) {
                            hintBTimer = 0;
                            showHintB = false;
                        } else {
                            if (hintsEnabled) {
                                graphics.drawRegion(hintImage, 0, 8, 32, 8, 0, hintBX - cameraX, hintBY - cameraY, 0);
                            }
                            hintBY--;
                        }
                        hintBTimer++;
                    }
                    // Status bar counters
                    String healthText = player.health < 10 ? "0" + player.health : String.valueOf(player.health);
                    for (int i = 0; i < 2; i++) {
                        try {
                            graphics.drawRegion(digits, "0123456789".indexOf(healthText.substring(i, i + 1)) * 7, 0, 7, 10, 0,
                                    64 - statusBar.getWidth() / 2 + 28 + i * 7, 3, 0);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                    String ammoText = player.ammo < 10 ? "0" + player.ammo : String.valueOf(player.ammo);
                    for (int i = 0; i < 2; i++) {
                        try {
                            graphics.drawRegion(digits, "0123456789".indexOf(ammoText.substring(i, i + 1)) * 7, 0, 7, 10, 0,
                                    64 + statusBar.getWidth() / 2 - 20 + i * 7, 3, 0);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                    try {
                        // Pickups remaining, drawn as one digit at x 81.
                        String pickupsText = String.valueOf(pickupsLeft);
                        graphics.drawRegion(digits, "0123456789".indexOf(pickupsText) * 7, 0, 7, 10, 0, 81, 3, 0);
                    } catch (Exception exception) {
                        // noop
                    }
                    // Counts painted play frames for the running-jump window.
                    if (holdTicks < 10) {
                        holdTicks++;
                        return;
                    }
                    break;
                }
                case 1:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 160);
                    // Menu screen: logo at the top, then the menu; input goes to state 8.
                    graphics.drawImage(logoImage, 64 - logoImage.getWidth() / 2, 2, 0);
                    menu.draw(graphics);
                    repaintNeeded = false;
                    state = 8;
                    return;
                case 3:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 160);
                    graphics.drawImage(logoImage, 64 - logoImage.getWidth() / 2, 80 - logoImage.getHeight() / 2, 0);
                    // Starts loading the sound player while the logo shows; state 7 waits for it.
                    sound.startLoading();
                    state = 7;
                    stateStart = System.currentTimeMillis();
                    repaintNeeded = true;
                    return;
                case 6:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 160);
                    // The logo is drawn scrollY pixels higher each frame.
                    graphics.drawImage(logoImage, 64 - logoImage.getWidth() / 2, 80 - logoImage.getHeight() / 2 - scrollY, 0);
                    return;
                case 10:
                    repaintNeeded = false;
                    // Order screen, drawn once; its keys are handled in state 9.
                    menu.drawOrder(graphics);
                    state = 9;
                    return;
                case 11: {
                    // Game complete screen
                    repaintNeeded = false;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 160);
                    graphics.setColor(0xFFFFFF);
                    String doneText = "Игра пройдена";
                    graphics.setFont(menu.font);
                    // Finished-game screen with the confirm answer at the bottom left; its keys
                    // are handled in state 11.
                    graphics.drawString(doneText, 64 - menu.font.stringWidth(doneText) / 2, 70, 0);
                    String restartText = "Начать заново?";
                    graphics.drawString(restartText, 64 - menu.font.stringWidth(restartText) / 2, 73 + menu.font.getHeight(), 0);
                    graphics.drawString("Да", 0, 160 - menu.font.getHeight() - 1, 0);
                    graphics.drawImage(menuImage, 128 - menuImage.getWidth() - 3, 160 - menuImage.getHeight() - 3, 0);
                    return;
                }
                case 13:
                    repaintNeeded = false;
                    // Registration screen, drawn with the flag saying whether registration is
                    // done; its keys are handled in state 14.
                    menu.drawSms(graphics, Registration.registered);
                    state = 14;
                    return;
                case 16: {
                    // Level loading screen with progress bar
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, 128, 160);
                    graphics.setColor(255, 0, 0);
                    // The row below the digits in the strip holds the level label, drawn left of
                    // centre; the level number follows it.
                    graphics.drawRegion(digits, 0, 10, digits.getWidth(), digits.getHeight() - 10, 0, 64 - digits.getWidth() / 2 - 7, 80, 0);
                    String levelText = String.valueOf(currentLevel);
                    int digitCount = 1;
                    if (currentLevel > 10) {
                        digitCount = 2;
                    }
                    for (int i = 0; i < digitCount; i++) {
                        try {
                            graphics.drawRegion(digits, "0123456789".indexOf(levelText.substring(i, i + 1)) * 7, 0, 7, 10, 0,
                                    64 + digits.getWidth() / 2 + i * 7, 80, 0);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                    repaintNeeded = false;
                    graphics.setColor(0x6BE0DA);
                    // The bar is 60 pixels wide at 100%, e.g. 35% fills 21 pixels.
                    graphics.fillRect(getWidth() / 2 - 30, getHeight() / 2 + 45, loadProgress * 60 / 100, 9);
                    graphics.setColor(0);
                    graphics.fillRect(getWidth() / 2 - 30, getHeight() / 2 + 45, 2, 1);
                    graphics.fillRect(getWidth() / 2 + 58, getHeight() / 2 + 45, 2, 1);
                    graphics.fillRect(getWidth() / 2 - 30, getHeight() / 2 + 45 + 8, 2, 1);
                    graphics.fillRect(getWidth() / 2 + 58, getHeight() / 2 + 45 + 8, 2, 1);
                    graphics.fillRect(getWidth() / 2 - 30, getHeight() / 2 + 45 + 1, 1, 1);
                    graphics.fillRect(getWidth() / 2 + 59, getHeight() / 2 + 45 + 1, 1, 1);
                    graphics.fillRect(getWidth() / 2 - 30, getHeight() / 2 + 45 + 7, 1, 1);
                    graphics.fillRect(getWidth() / 2 + 59, getHeight() / 2 + 45 + 7, 1, 1);
                    break;
                }
                case 17: {
                    // Level loaded: wait for a key to start
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, 128, 160);
                    graphics.setColor(255, 0, 0);
                    graphics.drawRegion(digits, 0, 10, digits.getWidth(), digits.getHeight() - 10, 0, 64 - digits.getWidth() / 2 - 7, 80, 0);
                    String levelText = String.valueOf(currentLevel);
                    int digitCount = 1;
                    if (currentLevel > 10) {
                        digitCount = 2;
                    }
                    for (int i = 0; i < digitCount; i++) {
                        try {
                            graphics.drawRegion(digits, "0123456789".indexOf(levelText.substring(i, i + 1)) * 7, 0, 7, 10, 0,
                                    64 + digits.getWidth() / 2 + i * 7, 80, 0);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                    // Start prompt under the level number; state 4 waits for a key.
                    TextDraw.drawText(graphics, "старт",
                            getWidth() / 2 - TextDraw.stringWidth("старт") / 2, getHeight() / 2 + 45);
                    repaintNeeded = false;
                    state = 4;
                    return;
                }
                default:
                    break;
            }
        }
    }
}
