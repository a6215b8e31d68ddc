/*
 * Runs a skiing game on a 176 by 220 canvas as one state machine: update() turns held keys into
 * keyAction and dispatches on state, and paint() draws the screen for the same state. A word-coded
 * menu program in menuScript drives the menus. The start dial (state 12) charges the start, state
 * 13 loads the track one step per update, and state 14 runs the race through updatePhysics,
 * updateObjects and checkCollisions in that order. Result screens (200 to 210) and the best-times
 * table (300) follow, while states -1, -2, 100 and 101 are overlays that return through
 * savedState. loadPhase frees the resources of the current phase and loads the next one, so phase
 * has to follow the screen being shown. Settings and best times are kept in two records, and most
 * state lives in fields shared by all of these methods.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main class of the game.
 */
public final class GameScreen
    extends GameCanvasBase
{
    /**
     * Time of the current frame, copied from the base class on each update. scaleByStep treats 64
     * as one reference step, and the race doubles this value on every other update.
     */
    public static int frameDelta;
    /**
     * Shared timer. updateDial turns it into the needle angle at one degree per 4 units, and
     * repeatScroll resets it to 0 after every 70 units.
     */
    public static int animTimer;
    /**
     * Counts frameDelta once all three start changes are in. Above 36 the dial hands over to track
     * loading in state 13.
     */
    public static int finishDelay;
    /**
     * Adds up frameDelta during the race. Each 100 units advances frameCounter, which paces
     * flicker and tumbling frames.
     */
    public static int elapsedTicks;
    /**
     * Race clock in the units that checkpointTimes stores. formatTime receives it divided by 10 as
     * hundredths, so 300000 shows as 5:00.00.
     */
    public static int raceTimer;
    /**
     * Time since the last sound effect. In effects mode playSound uses it to space effects apart.
     */
    public static int sfxTimer;
    /**
     * Action code for this frame from readKeys, or 0 when no key is held. When several keys are
     * down, the last matching test in readKeys wins.
     */
    public static int keyAction;
    /**
     * Raw held-key bits from the base class. They are used where a key counts for as long as it is
     * held: steering, boost and auto-repeat scrolling.
     */
    public static int pressedKeys;
    /**
     * Screen state read by update() and paint(): 0 to 4 splash and loading, 5 menu, 12 start dial,
     * 13 track loading, 14 race, -1 and -2 pause prompts, 100 quit box, 101 text screen, 200 to
     * 210 results, and 300 best times.
     */
    public static int state;
    /**
     * Counts update calls during the splash. loadInit only does work on step 0, and the splash may
     * move on once this reaches 9.
     */
    public static int loadStep;
    /**
     * State to return to when an overlay (-1, -2, 100 or 101) closes. It also tells the -1 and -2
     * screens whether to draw the dial or the track beneath them.
     */
    public static int savedState;
    /**
     * State that the results chain moves to on confirm. The first setup block that runs in
     * update() sets it once.
     */
    public static int nextState;
    /**
     * Resource group that loadPhase releases before it loads the next one. Each call ends by
     * incrementing it, except in the middle of race loading.
     */
    public int phase = 0;
    /**
     * Step of loadTrackData, from 0 to 12. In state 13 one step runs per update, and the loading
     * bar draws one square per step.
     */
    public int raceLoadStep = 0;
    /**
     * Set by onEvent(3); while it is set, paint returns without drawing.
     */
    private volatile boolean pendingExit;
    public static NBCskiMIDlet midlet;
    public static SoundPlayer sound;
    public Random random = new Random();
    /**
     * When set, drawBackground also draws hudSprites[0] at the top right.
     */
    public static boolean showHud = false;
    /**
     * Soft key labels. Outside the race, dial and pause states they are string ids for getString.
     * Inside those states they index labels[] (see drawSoftKeys).
     */
    public static int rightLabelIndex = 160;
    public static int leftLabelIndex = 159;
    /**
     * Title shown by drawTitleBar; updateTitle refreshes it on every draw.
     */
    public static String titleText;
    public static SpriteFrame hudSprites[];
    public static SpriteFrame fontNormal[];
    public static SpriteFrame fontSelected[];
    public static SpriteFrame fontBlack[];
    /**
     * Text box rectangle set by layoutText and read by drawWrapped, which draws its frame 6 pixels
     * outside it.
     */
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    /**
     * Wrapped lines built by layoutText. The last filled entry is always an empty line, and
     * lineCount includes it.
     */
    public static String lines[];
    /**
     * Strings that layoutText uses, in order, for each id of -3.
     */
    public static String dynamicText[];
    /**
     * Per-line flags from layoutText: bit 2 left-aligns the line, 0x40 selects highlightColor, and
     * 0x80 adds a black shadow.
     */
    public static byte lineFlags[];
    public static int lineCount;
    public static int normalColor;
    public static int highlightColor;
    /**
     * First line shown by drawWrapped. moveCursor changes it, and layoutText resets it to 0.
     */
    public static int scrollPos;
    /**
     * Set by drawWrapped when the last line fitted in the box. moveCursor stops scrolling down
     * once it is set.
     */
    public static boolean atTextEnd;
    public static boolean scrollable;
    /**
     * Number of rows drawn by drawHighScores; it is 5 everywhere it is set.
     */
    public static int itemCount;
    /**
     * Each refers to one row of saveNames and saveTimes (array references, not copies), so the
     * table shows the live best times of the track chosen.
     */
    public static String rowNames[];
    public static int rowValues[];
    /**
     * Font line height. It is 12 until loadFonts reads the real value from the font.
     */
    public static int lineHeight = 12;
    /**
     * Best-time names per track: 12 tracks by 5 places, fastest first.
     */
    public static String saveNames[][] = new String[12][5];
    /**
     * Best times matching saveNames, in raceTimer units. 300000 fills an empty place.
     */
    public static int saveTimes[][] = new int[12][5];
    /**
     * A 97-byte palette slice copied from paletteData for one racer, before sprites are recoloured
     * with it.
     */
    public byte palette[] = new byte[97];
    /**
     * Palettes for all racers, 97 bytes each, indexed by racer number.
     */
    public byte paletteData[];
    /**
     * One-entry id and flag lists that layoutText receives for the results comment.
     */
    public int commentIds[] = new int[1];
    public byte commentFlags[] = new byte[1];
    /**
     * Guards the one-time setup blocks in the results states. It is reset to false on every state
     * change there.
     */
    public boolean actionDone;
    /**
     * First row shown in the results list, from 0 to maxVisibleRows - 1.
     */
    public int selection;
    /**
     * Base index into skierSprites for the current pose; animFrame is added to it when the skier
     * is drawn.
     */
    public static int animState;
    public static int animFrame;
    /**
     * Advances once per 100 units of race time. Its low bits drive flicker and animation speed.
     */
    public int frameCounter = 0;
    /**
     * 1 or 2, taken from the menu entry chosen (programCounter 0 or 1). With 2, the pickers and
     * the race each run once per player.
     */
    public int playerCount;
    public int currentPlayer;
    /**
     * Racer shown in the picker for each player, from 0 to 14.
     */
    public int charIndex[] = new int[2];
    /**
     * Ski setup shown in the picker for each player, from 0 to 4.
     */
    public int skiIndex[] = new int[2];
    /**
     * Confirmed racer for each player. It selects palettes, flags, names and the racer in the
     * results table.
     */
    public int selectedIndex[] = new int[2];
    /**
     * Confirmed ski setup for each player; it selects a row of skiStats.
     */
    public int skiSetup[] = new int[2];
    /**
     * trackIndex is cupIndex * 4 + cupTrack, and both values are saved with the settings.
     */
    public int cupIndex;
    public int cupTrack;
    public SpriteFrame smallFont[];
    public SpriteFrame skiIcons[];
    public SpriteFrame skierSprites[];
    public SpriteFrame dialSprites[];
    public SpriteFrame meterSprites[];
    public Image racerFlags[] = new Image[15];
    /**
     * True while the portraits are released. It becomes false once phase 1 or 8 has loaded its
     * images.
     */
    public boolean portraitsNeeded = true;
    public SpriteFrame portraits[] = new SpriteFrame[15];
    /**
     * Vertical layout of the racer picker, computed when a one- or two-player game starts.
     */
    public int portraitsTop;
    public int panelTop;
    public int labelsTop;
    public int lineTop;
    public SpriteFrame titleLogo;
    public Image background;
    public SpriteFrame sideRight;
    public SpriteFrame sideLeft;
    public SpriteFrame podiumStep;
    public Image flagImages[] = new Image[2];
    public SpriteFrame podiumBlocks[] = new SpriteFrame[3];
    public SpriteFrame placeLabels[] = new SpriteFrame[3];
    public Image podiumFigures[] = new Image[3];
    /**
     * Raw map bytes of the current track. They are read at load step 0 and dropped at step 12,
     * after decodeMapObjects has used them.
     */
    public byte trackData[];
    /**
     * Switches readKeys so that digit keys give character codes for typing a name.
     */
    public static boolean nameEntry = false;
    /**
     * farLeftIdx and farRightIdx hold the nearest border marker at or above the skier's y, and the
     * near ones the nearest marker below it. -1 means none was found.
     */
    public static int farRightIdx;
    public static int farLeftIdx;
    public static int nearRightIdx;
    public static int nearLeftIdx;
    /**
     * Multi-tap letters for each keypad digit, indexed by digit. The last character of each entry
     * is the digit itself.
     */
    public static char keyLetters[][] = {{'0'}, {'1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'},
            {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'},
            {'W', 'X', 'Y', 'Z', '9'}};
    /**
     * Typed name of 8 characters. '#' marks an empty place, and drawOptionMenu shows the name up
     * to the first '#'.
     */
    public static char nameBuffer[] = {'#', '#', '#', '#', '#', '#', '#', '#'};
    /**
     * Index in nameBuffer that is being edited, from 0 to 7.
     */
    public static int nameCursor;
    /**
     * Set after a delete, so that the next key writes into the current place instead of moving on.
     */
    public boolean nameAdvance;
    /**
     * Previous name-entry key. A different key starts a new letter.
     */
    public char lastKey;
    /**
     * Position within keyLetters of the key being tapped.
     */
    public byte letterIndex = 0;
    /**
     * Set once the third checkpoint is passed; the race then waits for a confirm key.
     */
    public boolean finished = false;
    public int arrowWidth;
    public int arrowHeight;
    /**
     * Single-entry lists for layoutText, used by the pickers and the confirm box.
     */
    public int screenTextIds[] = new int[1];
    public byte screenTextFlags[] = new byte[1];
    /**
     * Text ids for the ski picker. -1 becomes an empty line in layoutText.
     */
    public int menuIds[] = {0, -1, 0};
    public byte menuStyles[] = new byte[3];
    /**
     * Menu program counters to go back to. returnTop is the number in use; runActions pushes them
     * and a back action pops them.
     */
    public int returnStack[] = new int[8];
    public int returnTop = 0;
    /**
     * World scroll offset in fixed point with 8 fractional bits. Objects are drawn at (map -
     * camera) >> 8.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Camera movement per update, in the same fixed point, taken from updatePhysics.
     */
    public int velocityY;
    public int velocityX;
    /**
     * cameraY plus 220 << 8, which is the world y of the bottom screen edge. updateCameraWindow
     * extends drawEnd up to it.
     */
    public int viewY;
    /**
     * Heading in whole degrees; 180 points straight down the slope.
     */
    public int heading;
    /**
     * Target heading in degrees with 8 fractional bits, kept between 116 and 244. displayHeading
     * eases toward it.
     */
    public int steerAngle;
    public int displayHeading;
    /**
     * Fixed screen position of the skier (88, 55 from initRaceState); the world scrolls beneath
     * it.
     */
    public int skierY;
    public int skierX;
    /**
     * Number of frames in the current pose; animFrame is kept below it.
     */
    public int idleFrame = 9;
    /**
     * Contact found in this update, which the next updatePhysics reads and clears: 4 brush, 5
     * stumble, 6 to 8 crash.
     */
    public int collisionCode;
    /**
     * Type of each object id: 1 to 3 patches that set driveState, 4 jump, 5 obstacle, 6 gate part,
     * 7 crowd, 8 checkpoint. Other values are only drawn.
     */
    public byte tileTypes[];
    /**
     * Jump height in pixels, negative while in the air. It offsets the skier and sprite slot 0x24.
     */
    public int bounceY;
    public int airBase;
    public int airOffset;
    public boolean shaking = false;
    /**
     * Split and finish times to beat. In single player they come from splitTargets; in the second
     * run they are the first player's times.
     */
    public int targetTimes[] = new int[3];
    /**
     * raceTimer at each of the three checkpoints. 300000 marks a checkpoint that was never
     * reached.
     */
    public int checkpointTimes[] = new int[3];
    /**
     * Gate penalty seconds per player. Each second adds 1000 to the time that is compared.
     */
    public int penalties[] = new int[2];
    /**
     * World position of the start marker plus 50. It is used to shift the map so that the marker
     * sits near the skier.
     */
    public int startX;
    public int startY;
    public int finishLineY;
    public int finishDistance;
    /**
     * Top speed without boost. speedCap rises above it while boosting and then falls back by 3 per
     * update.
     */
    public int baseSpeedCap;
    public int speedCap;
    /**
     * Speed in 1/256 pixel units per step; mph is derived from it.
     */
    public int speed;
    /**
     * Boost charge, from 0 to 4096.
     */
    public int boost;
    /**
     * Recharge delay. It is negative while boosting, becomes positive on release, and counts down
     * before boost refills.
     */
    public int boostDecay;
    public boolean crashed;
    /**
     * Racer in each result place from 0 to 14, built by seedOpponents.
     */
    public int slotOrder[] = new int[15];
    /**
     * Time for each result place, in raceTimer units.
     */
    public int slotTimes[] = new int[15];
    /**
     * Speed above which an extra drag of 1 per step applies; it comes from skiStats.
     */
    public int grip;
    /**
     * How fast displayHeading follows steerAngle, out of 256; it comes from skiStats.
     */
    public int turnRate = 0;
    /**
     * Boost used per unit of frameDelta, out of 256; it comes from skiStats.
     */
    public int boostDrain;
    /**
     * Ground condition for this step: 0 normal, 1 to 3 from patches, 4 take-off, 5 airborne.
     */
    public int driveState = 0;
    /**
     * Stumble countdown. When it runs out the skier crashes, unless boost clears it first.
     */
    public int stumbleTimer;
    /**
     * Start animation countdown; steering is locked while it is not zero.
     */
    public int startAnimTimer;
    /**
     * Vertical speed and height of a jump, in fixed point. Negative values are upward.
     */
    public int jumpVel;
    public int jumpHeight;
    public boolean airborne;
    /**
     * Player's result place, 0 for first; it is 14 after a crash.
     */
    public int rankIndex;
    /**
     * Number of checkpoints passed, from 0 to 3.
     */
    public int finishedCount;
    /**
     * How long the split or final times stay on the HUD.
     */
    public int splitTimer;
    /**
     * Short countdown set at each checkpoint. While it is not zero, the crowd changes pose.
     */
    public int flashTimer;
    public int mph;
    /**
     * Boost shown on a 0 to 32 scale (boost >> 7).
     */
    public int boostBar;
    /**
     * Track from 0 to 11. It selects map data, split targets, names and the mph scale.
     */
    public int trackIndex;
    /**
     * Makes sure seedOpponents builds the table only once per race.
     */
    public boolean rankComputed;
    /**
     * True while the skier is near object 29. A boost there uses the tuck pose 18, which trims the
     * finish time.
     */
    public boolean nearFinish;
    /**
     * Maps a track number to its text and split-target index; here each track maps to itself.
     */
    private static final byte trackTextOrder[] = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
    /**
     * Map resource id for each track.
     */
    private static final byte trackResourceIds[] = {6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
    /**
     * Race and dial strings, loaded by phase 3 of loadPhase. In the race, dial and pause states
     * drawSoftKeys indexes this array.
     */
    public static String labels[] = new String[9];
    /**
     * 0 off, 1 music, 2 effects.
     */
    public static int soundMode;
    public static boolean vibrationEnabled;
    public static boolean resultsUnlocked = false;
    private boolean textLoaded;
    /**
     * Last screen created. The static drawing helpers call getString through it.
     */
    private static GameCanvasBase instance;
    /**
     * Selected text language, from 0 to 4. At 0, loadBytecode also starts on the language menu.
     */
    public static int languageIndex = 0;
    /**
     * Set by onEvent(1). The next key press clears it, first playing sound 0 in music mode. While
     * it is set, event 5 does not play sound 0.
     */
    public boolean pendingBack;
    /**
     * Toggles on every race update so that frameDelta is doubled on alternate updates.
     */
    public boolean flipFlag = false;
    /**
     * Place highlighted in the best-times table after insertScore, or -1 for none.
     */
    public int selectedRow = -1;
    /**
     * Rating from 1 to 3 for each start change, drawn as icons below the dial.
     */
    public int chargeRatings[] = new int[3];
    /**
     * Number of start changes made: -1 before the first, 2 when all three are done.
     */
    public int chargeCount;
    /**
     * Pixel offsets for the dial. dialOffset places the marker from the last change, spinOffset
     * shifts the meter, and needleOffset moves the needle.
     */
    public int dialOffset = 0;
    public int spinOffset = 0;
    public int needleOffset = 0;
    /**
     * Start charge gathered on the dial. updatePhysics adds half of it to speed once and then
     * clears it.
     */
    public int accumSpin = 0;
    /**
     * True while a key of the boost group is held. The dial uses it to register a change.
     */
    public boolean fireHeld;
    /**
     * Which of the four meter sprites to show. It is 0 when the needle is near either end of its
     * sweep.
     */
    public int meterIndex;
    /**
     * Score of a change, from 0 to 256. It is highest when the needle is at the middle of its
     * sweep.
     */
    public int spinRate;
    /**
     * Side tracking for updateDial. prevTurnState is the side seen in the last update, and
     * turnState is set by a key change and flipped by each counted crossing.
     */
    public boolean turnState;
    public boolean prevTurnState;
    /**
     * Crowd countdown step for this update.
     */
    public int crowdStep;
    /**
     * Object the skier last touched. drawTrack draws it before the skier, so the skier appears on
     * top.
     */
    public int touchedIndex;
    /**
     * Map index that updateObjects and its handlers are working on.
     */
    public int objIndex;
    /**
     * Chooses whether distanceToSkier measures from the bottom or from the middle of the hit box.
     */
    public boolean fromHitBottom = false;
    public int currentObject;
    /**
     * Gate entries for type 6 objects in view: map index, draw kind (0, 1 or 2) and flash timer.
     */
    public int gateObjects[] = new int[20];
    public int gateTimers[] = new int[20];
    public byte gateKinds[] = new byte[20];
    public int gateCount = 0;
    /**
     * Gate entry that the current type 6 object uses.
     */
    public int gateIndex;
    /**
     * Highest map index already judged by updateGate, so that each object is judged only once.
     */
    public int lastGateObject;
    public int lastPenalty = 0;
    public String penaltyText = "0";
    /**
     * Set when times change, so that drawRaceHud rebuilds its labels.
     */
    public boolean timesDirty = true;
    public String timeLabels[] = new String[3];
    /**
     * Crowd entries: map index, pose kind from 0 to 5, change rate and countdown.
     */
    public int crowdObjects[] = new int[50];
    public byte crowdKinds[] = new byte[50];
    public byte crowdRates[] = new byte[50];
    public byte crowdTimes[] = new byte[50];
    public int crowdCount = 0;
    public int crowdIndex;
    /**
     * Map indexes of objects 0x38 and 0x1d, in map order. checkCheckpoint expects them in this
     * order.
     */
    public static int checkpoints[] = new int[4];
    public static int checkpointIndex;
    /**
     * Snow particles in screen fixed point, each with a velocity and an animation frame from 0 to
     * 7.
     */
    public int trailX[] = new int[50];
    public int trailY[] = new int[50];
    public int trailVelX[] = new int[50];
    public int trailVelY[] = new int[50];
    public byte trailFrames[] = new byte[50];
    public int particleCount = 0;
    /**
     * Counts down by frameDelta; each 400 units advance the particle frames by one step.
     */
    public int particleTimer;
    /**
     * Ids and flags for the quit prompt text.
     */
    public static final int quitTextIds[] = {123};
    public static final byte quitTextFlags[] = {4};
    /**
     * Time left on the current splash image.
     */
    public static int splashTimer;
    public static Image background2;
    /**
     * Splash images for states 2 to 5, indexed by state - 2.
     */
    public static final int splashIds[] = {3074, 3075, 3073, 1045};
    /**
     * Tunes that playRandomTune chooses from.
     */
    private int tuneIds[] = {0x1000, 0x1001, 0x1002, 0x1003};
    /**
     * Menu program of 32-bit words. The low byte is a string id or a screen code, and bits 8 to 15
     * a jump target, or 255 at a block end. Bit 25 marks a selectable entry, bit 22 stops the
     * forward search and bit 23 the backward one. Bits 16 to 18 hold a choice index, and bits 26
     * and up the entry kind.
     */
    public static int menuScript[];
    /**
     * Entry position returned by handleAction on confirm, or -1. runActions uses it for the cup
     * and track choices.
     */
    public static int lastValue;
    /**
     * Index of the current menu word.
     */
    public static int programCounter;
    /**
     * Entry that an action ran from. closeScreen and updateTitle use it to return to, or name, the
     * info screens 3, 4, 6 and 7.
     */
    public static int lastProgramCounter;
    public SpriteFrame tileSprites[];
    public SpriteFrame objectSprites[];
    public SpriteFrame particleSprites[];
    /**
     * Decoded map: object id (negative for mirrored objects), x and y in fixed point with 8
     * fractional bits. y never decreases along the list.
     */
    public byte mapObjects[] = new byte[797];
    public int mapX[] = new int[797];
    public int mapY[] = new int[797];
    /**
     * Number of objects in use, at most 797.
     */
    public int mapSize;
    private static final short skiStats[] = new short[] {
        256, 25, 128, 225, 25, 160, 275, 30, 128,
        240, 21, 110, 275, 24, 90
    };
    public static final int splitTargets[] = {
        5585955, 5585442, 5652262, 5652259, 4995106, 5718306, 4995106, 4863779, 3220249,
        4469533, 3813406, 5062442
    };
    /**
     * Layout list for the info screens: a single entry of -3, which takes dynamicText[0].
     */
    public static final int textCodes[] = {
        -3
    };
    public static final byte textFlags[] = {
        2
    };
    /**
     * String ids for the info screens, indexed by programCounter - 2.
     */
    public static final byte menuTextIds[] = {
        0, 4, 3, 0, 2, 1
    };
    /**
     * Track shown in the best-times table, from 0 to 11. runActions steps it with left and right.
     */
    public int savedSlot;
    /**
     * Last mph value turned into mphText, so the string is rebuilt only when it changes.
     */
    public int lastMph = -1;
    public String mphText;
    /**
     * Shared buffer for HUD and table text; each user resets its length first.
     */
    public static final StringBuffer textBuilder = new StringBuffer(12);
    /**
     * Strip position and width for drawBackdrop, set just before each call.
     */
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    /**
     * Window of map indexes in view. Objects strictly between drawStart and drawEnd are updated.
     */
    public int drawStart;
    public int drawEnd;
    /**
     * Height of the title area: 6 + (lineHeight + 1) + 5, which is 24 with a 12-pixel font.
     * loadFonts recomputes it, but the final fields below keep the value from class load.
     */
    public static int lineUnit = 6 + (lineHeight + 1) + 5;
    /**
     * With lineUnit 24, panelHeight is 179, visibleRows is min(15, 13 - 3) = 10, maxVisibleRows is
     * 6, and listTopY is 24 + (179 - 169) / 2 = 29.
     */
    public static final int panelHeight = 203 - lineUnit;
    public static final int visibleRows = Math.min(15, panelHeight / 13 - 3);
    public static final int maxVisibleRows = 16 - visibleRows;
    public static final int listTopY = lineUnit + (panelHeight - (visibleRows + 3) * 13) / 2;
    /**
     * Top of the dial; loadFonts sets it to 50.
     */
    public static int dialTop;
    public int lineTextHeight;
    public int lineBaseY;
    /**
     * Box of the option menu or the ski picker, set while it is laid out or drawn.
     */
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    /**
     * Height of the scroll thumb, computed once after each layoutText.
     */
    public static int scrollThumb;
    /**
     * Language codes indexed by languageIndex, used by setLanguage.
     */
    public static final String languageCodes[] = {
        "", "en", "fr", "de", "it"
    };

    /**
     * Keeps this object in instance for the static helpers, and fixes the screen height at 220.
     */
    public GameScreen(NBCskiMIDlet midlet)
    {
        super(midlet);
        instance = this;
        GameScreen.midlet = midlet;
        super.screenHeight = 220;
    }

    /*
     * Returns sin(angle + 270 degrees), i.e. -cos(angle), scaled by 256.
     */
    private static int fixedCos(int angle)
    {
        angle += 270;
        // Adds 270 and wraps once past 360; 360 itself is kept, and fixedSin folds it to 0.
        // Example: heading 180 becomes 450, then 90, giving about 257, so a straight-down heading
        // moves fully downhill.
        while(angle > 360)
            angle -= 360;
        return fixedSin(angle);
    }

    /*
     * Fixed-point sine of an angle in degrees, scaled by 256. The angle is
     * folded into the first quadrant and evaluated with a fifth-order
     * Taylor series in fixed point.
     */
    private static int fixedSin(int angle)
    {
        // Angles above 180 give a negative result. The fold below maps 91 to 179 onto 180 - a, 180
        // to 269 onto a - 180, and 270 and up onto 360 - a, so every angle ends within 0 to 90.
        boolean positive = angle <= 180;
        if(angle > 90)
            if(angle < 270)
                if(angle < 180)
                    angle = 180 - angle;
                else
                    angle -= 180;
            else
                angle = 360 - angle;
        // 804 / 180 turns degrees into radians times 256, since 804 is about pi times 256. Worked
        // for 90: x is 402, x3 is 991, and 402 - 165 + 20 gives 257.
        int x = angle * 804 / 180;
        int x3 = x * x * x >> 16;
        // x - x^3/6 + x^5/120, with each term rescaled by shifts so that the result keeps 8
        // fractional bits.
        int result = x + (-x3 / 6 + (x3 * (x * x >> 8) / 120 >> 8));
        return positive ? result : -result;
    }

    public final void onEvent(int event)
    {
        // Event 0 creates the SoundPlayer that every sound call here goes through.
        if(event == 0)
            sound = new SoundPlayer(this, 10);
        else if(event == 1)
        {
            // Event 1 marks a pending back. In the dial or the race, it also opens the pause
            // prompt (state -1) and saves the current state for the return.
            pendingBack = true;
            if(state == 12 || state == 14)
            {
                savedState = state;
                state = -1;
            }
        }
        else if(event == 5)
        {
            // Event 5 replays sound 0 in music mode unless a back is still pending. Event 3 stops
            // all painting.
            if(!pendingBack && soundMode == 1)
                playSound(0);
        }
        else if(event == 3)
            pendingExit = true;
        // Every event is also passed on to the base class.
        super.onEvent(event);
    }

    private void readKeys()
    {
        int keys;

        // keys holds the held key bits. With nothing held, keyAction is cleared and fireHeld
        // becomes false.
        if((keys = super.keyState) != 0)
        {
            // The first key after onEvent(1) replays sound 0 in music mode.
            if(pendingBack && soundMode == 1)
                playSound(0);
            pendingBack = false;
            // In nameEntry, digit keys 2, 4, 5, 6 and 8 keep their character codes (50 to 56) for
            // text entry. Otherwise they share actions 1, 2, 8, 5 and 6 with the keys paired with
            // them.
            if(nameEntry)
            {
                if((0x100 & keys) != 0)
                    keyAction = 8;
                if((0x200000 & keys) != 0)
                    keyAction = 53;
                if((0x20 & keys) != 0)
                    keyAction = 5;
                if((0x400000 & keys) != 0)
                    keyAction = 54;
                if((4 & keys) != 0)
                    keyAction = 2;
                if((0x100000 & keys) != 0)
                    keyAction = 52;
                if((2 & keys) != 0)
                    keyAction = 1;
                if((0x40000 & keys) != 0)
                    keyAction = 50;
                if((0x40 & keys) != 0)
                    keyAction = 6;
                if((0x1000000 & keys) != 0)
                    keyAction = 56;
            } else
            {
                // Each action here merges a digit key bit with a direction or soft key bit, for
                // example 0x200100 for action 8 and 0x100004 for action 2.
                if((0x200100 & keys) != 0)
                    keyAction = 8;
                if((0x400020 & keys) != 0)
                    keyAction = 5;
                if((0x100004 & keys) != 0)
                    keyAction = 2;
                if((0x40002 & keys) != 0)
                    keyAction = 1;
                if((0x1000040 & keys) != 0)
                    keyAction = 6;
            }
            // Keys 1, 3, 7, 9, 0, * and # always give their character codes (49, 51, 55, 57, 48,
            // 42 and 35). 27 and 29 are tested last, so they override any other key held at the
            // same time.
            if((0x20000 & keys) != 0)
                keyAction = 49;
            if((0x80000 & keys) != 0)
                keyAction = 51;
            if((0x800000 & keys) != 0)
                keyAction = 55;
            if((0x2000000 & keys) != 0)
                keyAction = 57;
            if((0x10000 & keys) != 0)
                keyAction = 48;
            if((0x400 & keys) != 0)
                keyAction = 42;
            if((8 & keys) != 0)
                keyAction = 35;
            if((0x8000000 & keys) != 0)
                keyAction = 27;
            if((0x24008000 & keys) != 0)
                keyAction = 29;
        } else
        {
            keyAction = 0;
        }

        // Computed on every update, so it turns false as soon as the keys are released.
        fireHeld = (keys & 0x240100) != 0;
    }

    public final void update()
    {
        // frameDelta is refreshed before any handler runs; the race may double it further down.
        frameDelta = super.frameTime;
        pollInput();
        // Input is polled before the key state is read, so keyAction reflects this frame.
        pressedKeys = super.keysPressed;
        readKeys();
        sfxTimer += frameDelta;
        switch(state)
        {
            case -2:
                // Gives up the run: unreached times read 300000 (5:00.00) and the results follow.
                // With two players, the first player's targetTimes also become 300000 and the second
                // player's run is skipped.
                if(keyAction == 27)
                {
                    // From the dial, the dial's sprites are released without loading the track,
                    // and raceLoadStep is set to its last step.
                    if(savedState == 12)
                    {
                        loadPhase(false, true);
                        raceLoadStep = 12;
                    }
                    playTune(4104);
                    // The targets are set again so that the times compare against the right
                    // values, and rankIndex 14 puts the player last.
                    initOpponents();
                    rankIndex = 14;
                    if(playerCount == 2)
                    {
                        if(currentPlayer == 0)
                        {
                            checkpointTimes[0] = 300000;
                            checkpointTimes[1] = 300000;
                            checkpointTimes[2] = 300000;
                            targetTimes[0] = 300000;
                            targetTimes[1] = 300000;
                            targetTimes[2] = 300000;
                        } else
                        {
                            checkpointTimes[0] = 300000;
                            checkpointTimes[1] = 300000;
                            checkpointTimes[2] = 300000;
                        }
                        currentPlayer = 1;
                        // Two players go to the two-player result list. loadPhase runs until phase
                        // reaches 8, so the call below releases that phase and loads the racer
                        // flags for the list.
                        while(phase != 8)
                            loadPhase(false, false);
                        state = 210;
                    } else
                    {
                        checkpointTimes[0] = 300000;
                        checkpointTimes[1] = 300000;
                        checkpointTimes[2] = 300000;
                        // Single player: the table is built with the player last, and the results
                        // chain starts at 200.
                        seedOpponents(rankIndex);
                        state = 200;
                    }
                    loadPhase(false, false);
                    actionDone = false;
                    requestRepaint();
                }
                // 29 returns to the saved state without giving up.
                if(keyAction == 29)
                {
                    state = savedState;
                    requestRepaint();
                    return;
                }
                break;

            case -1:
                // The pause prompt resumes on 8, 27 or 29.
                if(keyAction != 8 && keyAction != 27 && keyAction != 29)
                    break;
                state = savedState;
                requestRepaint();
                return;

            // loadSettings runs before the loading steps, so loadFonts sees the saved language and
            // playMenuTune sees the sound mode. It needs the SoundPlayer made by onEvent(0).
            case 0:
                // splashTimer gives each splash image 2000 units unless a key skips it.
                splashTimer = 2000;
                loadStep = 0;
                phase = 1;
                // state becomes 1 before falling through, so the loading code runs on this same
                // update.
                state++;
                loadSettings();
                // fall through
            case 1:
            case 2:
            case 3:
            case 4:
                // loadInit runs once per update until loadStep reaches 9. advanceLoading then
                // decides when to move to the next splash.
                if(loadStep < 9)
                    loadInit();
                advanceLoading();
                return;

            case 5:
            {
                // In the menus, 27 acts as confirm.
                if(keyAction == 27)
                    keyAction = 8;
                int opcode = menuScript[programCounter] & 0xff;
                // On screen 129, held keys auto-repeat scrolling.
                if(pressedKeys != 0 && opcode == 129)
                    repeatScroll(pressedKeys);
                if(keyAction != 0)
                {
                    // With two players on the racer or ski picker, the first player only changes
                    // the picker and the menu stays on this screen. For the second player, a
                    // confirm is dropped while charIndex[1] equals the first player's racer. In
                    // these two-player branches lastValue is not updated.
                    if(opcode != 55 && opcode != 78 || playerCount != 2)
                    {
                        lastValue = handleAction();
                        runActions(keyAction);
                    } else if(currentPlayer == 0)
                    {
                        handleAction();
                    } else if(charIndex[1] != selectedIndex[0] || keyAction != 8)
                    {
                        handleAction();
                        runActions(keyAction);
                    }
                    // Back (29 or 26) does nothing while rightLabelIndex is 0, as on the first
                    // language menu.
                    if((keyAction == 29 || keyAction == 26) && rightLabelIndex != 0)
                    {
                        goBack:
                        {
                            // At entries up to 7, back opens the quit box.
                            if(programCounter <= 7)
                            {
                                showMessageBox();
                            } else
                            {
                                int op;
                                // Leaving a name entry screen (126) or screen 56 clears the
                                // matching mode.
                                if((op = menuScript[findBlockEnd()] & 0xff) == 126)
                                    nameEntry = false;
                                if(op == 56)
                                    showHud = false;
                                // Pops the return address, then lets the parent's screen code
                                // decide what to reload.
                                returnTop--;
                                programCounter = returnStack[returnTop];
                                int parentOp;
                                switch(parentOp = menuScript[findBlockEnd()] & 0xff)
                                {
                                    // Going back to screen 54 restores the labels and saves the
                                    // settings. Going back to screens 77 or 78 resets to the first
                                    // player.
                                    case 54:
                                        leftLabelIndex = 159;
                                        rightLabelIndex = 160;
                                        saveSettings();
                                        // fall through
                                    case 77:
                                    case 78:
                                        currentPlayer = 0;
                                        break;

                                    // Going back onto the racer picker only refreshes its text; no
                                    // resources change.
                                    case 55:
                                        showPlayerPicker();
                                        break goBack;

                                    case 129:
                                        break;

                                    default:
                                        break goBack;
                                }
                                // skipBefore steps phase back by two, so the previous screen's
                                // resources load again.
                                loadPhase(true, false);
                                showHud = true;
                                // Returning to screen 54 restarts the phases at 1.
                                if(parentOp == 54)
                                    phase = 1;
                            }
                        }
                        // While the portraits are not loaded, the HUD icon is shown.
                        if(portraitsNeeded)
                            showHud = true;
                    }
                    requestRepaint();
                    return;
                }
                break;
            }

            case 12:
                // The dial handles its own keys and timing.
                updateDial();
                return;

            case 13:
                // Runs one race load step per update. phase stays where it is until step 12 (see
                // loadPhase), and then the race starts with cleared timers.
                loadPhase(false, false);
                raceLoadStep++;
                if(raceLoadStep == 13)
                {
                    state = 14;
                    elapsedTicks = 0;
                    raceTimer = 0;
                    updateCameraWindow();
                }
                requestRepaint();
                return;

            case 14:
                // Alternate updates get a doubled frameDelta. With frameDelta 64 the race sees
                // 128, 64, 128 and so on, which is on average 1.5 times the step.
                if(!flipFlag)
                {
                    flipFlag = true;
                    frameDelta = frameDelta << 1;
                } else
                {
                    flipFlag = false;
                }
                // raceTimer and elapsedTicks use the doubled value too, so race time and animation
                // speed follow the same scaled clock.
                elapsedTicks += frameDelta;
                raceTimer += frameDelta;
                if(elapsedTicks > 100)
                {
                    elapsedTicks -= 100;
                    frameCounter++;
                }
                // The order matters: physics uses the collisionCode from the last update, then the
                // camera moves, the window and objects update, and checkCollisions uses the
                // borders just marked, leaving its code for the next update.
                updatePhysics();
                cameraX += velocityX;
                cameraY += velocityY;
                finishDistance -= velocityY;
                viewY = 56320 + cameraY;
                updateCameraWindow();
                updateObjects();
                checkCollisions();
                // Passing all three checkpoints ends the run. After that the pause key is ignored
                // and confirm leaves.
                if(finishedCount > 2)
                    finished = true;
                if(!finished && keyAction == 27)
                {
                    savedState = state;
                    state = -1;
                    requestRepaint();
                }
                // 29 opens the give-up prompt (state -2).
                if(keyAction == 29)
                {
                    savedState = state;
                    state = -2;
                    requestRepaint();
                }
                if(finished && (keyAction == 27 || keyAction == 8))
                {
                    finished = false;
                    actionDone = false;
                    // After the first player's run, the second player gets the dial with every
                    // start value cleared.
                    if(playerCount == 2 && currentPlayer == 0)
                    {
                        currentPlayer = 1;
                        chargeCount = -1;
                        accumSpin = 0;
                        fireHeld = false;
                        finishDelay = 0;
                        requestRepaint();
                        loadPhase(true, false);
                        state = 12;
                        return;
                    }
                    playTune(4104);
                    // Two players go to the side-by-side list (210) after two phase steps. One
                    // player starts the results chain at 200.
                    if(playerCount == 2)
                    {
                        state = 210;
                        loadPhase(false, false);
                        loadPhase(false, false);
                        requestRepaint();
                    } else
                    {
                        state = 200;
                    }
                    selection = 0;
                    loadPhase(false, false);
                    return;
                }
                break;

            case 100:
                if(keyAction != 29 && keyAction != 26)
                {
                    if(keyAction != 8 && keyAction != 27)
                        break;
                    sound.stopAll();
                    midlet.destroyApp(false);
                    return;
                }
                closeScreen();
                state = savedState;
                return;

            case 101:
                if(keyAction == 27 || keyAction == 8)
                {
                    keyAction = 29;
                }
                if(keyAction == 29)
                {
                    if(returnStack[returnTop - 1] == 6)
                    {
                        background2 = null;
                        background2 = loadImage(1045);
                    }
                    closeScreen();
                }
                repeatScroll(pressedKeys);
                return;

            // 202 is the results list, where up and down move selection between 0 and
            // maxVisibleRows - 1. Its setup then falls through into the 200, 201 and 203 blocks,
            // whose guards are already set.
            case 202:
                if(!actionDone)
                {
                    actionDone = true;
                    nextState = 203;
                }
                if(keyAction == 6)
                {
                    if(selection < maxVisibleRows - 1)
                        selection++;
                    requestRepaint();
                }
                if(keyAction == 1)
                {
                    if(selection > 0)
                        selection--;
                    requestRepaint();
                }
                // fall through
            case 200:
                // Each of 200, 201, 202 and 203 sets actionDone and its own nextState once, so the
                // blocks below skip their setup and only share key handling. For example, entering
                // 200 sets nextState to 201, and confirm then moves there.
                if(!actionDone)
                {
                    actionDone = true;
                    nextState = 201;
                    // Comment text by place: first to third picks 145 to 147, places below ninth
                    // pick 139 to 141, and the rest 142 to 144.
                    int roll = Math.abs(random.nextInt()) % 3;
                    int textId;
                    if(rankIndex < 3)
                        textId = 145 + roll;
                    else if(rankIndex > 8)
                        textId = 139 + roll;
                    else
                        textId = 142 + roll;
                    commentIds[0] = textId;
                    commentFlags[0] = 2;
                    layoutText(commentIds, commentFlags, 6, lineBaseY, 164, lineTextHeight, 25, 0xffffff, 102);
                    leftLabelIndex = 166;
                    rightLabelIndex = 160;
                    requestRepaint();
                }
                // fall through
            case 201:
                // 201 shows a second comment: the top three get 136 to 138, places below seventh
                // 132 or 133, and the rest 134 or 135.
                if(!actionDone)
                {
                    actionDone = true;
                    nextState = 202;
                    int roll = Math.abs(random.nextInt()) % 2;
                    int textId;
                    if(rankIndex < 3)
                        textId = 136 + Math.abs(random.nextInt()) % 3;
                    else if(rankIndex > 6)
                        textId = 132 + roll;
                    else
                        textId = 134 + roll;
                    commentIds[0] = textId;
                    commentFlags[0] = 2;
                    layoutText(commentIds, commentFlags, 6, lineBaseY, 164, lineTextHeight, 25, 0xffffff, 102);
                    actionDone = true;
                }
                // Down and up scroll the wrapped comment text in 200, 201 and 202.
                if(keyAction == 6)
                    moveCursor(false);
                if(keyAction == 1)
                    moveCursor(true);
                // fall through
            case 203:
                // 203 shows the podium. On entry it points the table rows at the current track's
                // best times and sets 300 as the next state.
                if(!actionDone)
                {
                    actionDone = true;
                    nextState = 300;
                    itemCount = 5;
                    savedSlot = trackIndex;
                    rowValues = saveTimes[trackIndex];
                    rowNames = saveNames[trackIndex];
                }
                // 29 leaves the results at any step.
                if(keyAction == 29)
                    exitToMenu();
                if(keyAction != 8 && keyAction != 27)
                    break;
                // From the podium, a single player who did not place first goes back to the menu.
                // Otherwise the result is inserted as the table opens.
                if(state == 203 && (playerCount == 1 && rankIndex != 0 || !resultsUnlocked && nextState != 300))
                {
                    exitToMenu();
                } else
                {
                    if(nextState == 300)
                        insertScore();
                    state = nextState;
                    loadPhase(false, false);
                    actionDone = false;
                }
                requestRepaint();
                return;

            case 204:
                return;

            case 206:
                return;

            case 209:
                return;

            case 210:
                // Any key leaves the two-player list.
                if(keyAction != 0)
                    exitToMenu();
                break;

            case 300:
                // Best-times table: confirm or back returns to the menu.
                itemCount = 5;
                if(keyAction != 8 && keyAction != 27 && keyAction != 29)
                    break;
                exitToMenu();
                return;

            default:
                break;
        }
    }

    private void insertScore()
    {
        /* Inserts the player's result into the high score table of the
           current track and saves it. */
        int position = 5;
        // Scans from the bottom, so position ends as the first place with a slower stored time,
        // and equal times go below. Example: stored times 100, 200, 300, 400 and 500 with a new
        // 250 give position 2.
        int newTime = slotTimes[rankIndex];
        for(int i = 4; i >= 0; i--)
            if(newTime < saveTimes[trackIndex][i])
                position = i;
        if(position == 5)
            return;
        // Later entries shift down one place and the fifth is dropped. At position 4 the entry is
        // simply overwritten.
        if(position < 4)
        {
            System.arraycopy(saveTimes[trackIndex], position, saveTimes[trackIndex], position + 1, 5 - position - 1);
            System.arraycopy(saveNames[trackIndex], position, saveNames[trackIndex], position + 1, 5 - position - 1);
        }
        saveTimes[trackIndex][position] = newTime;
        // Stored under the racer's name from the string table, not the typed name.
        saveNames[trackIndex][position] = getString(37 + selectedIndex[currentPlayer]);
        selectedRow = position;
        saveSettings();
    }

    private void exitToMenu()
    {
        // Phase 11 makes loadPhase free the podium and list images (case 11 falls into 9) and load
        // the menu backdrop, before closeScreen returns to state 5.
        phase = 11;
        loadPhase(false, false);
        closeScreen();
        requestRepaint();
    }

    /**
     * Start charge. The needle turns one degree per 4 units of animTimer. Three changes
     * (chargeCount -1 to 2) each score spinRate. accumSpin, at most 3 × 256 = 768, fills the bar in
     * drawDial and later becomes speed.
     */
    private void updateDial()
    {
        animTimer += frameDelta;
        int angle;
        // Angle from 0 to 359 taken from animTimer; the needle moves as the sine of it.
        int sinValue = fixedSin(angle = (animTimer >> 2) % 360);
        short scaleHeight = dialSprites[11].height;
        // side splits the cycle at 90 and 270, the points where the needle turns round.
        boolean side = angle < 90 || angle > 270;
        int changed = 0;
        // Before the first change (chargeCount -1) only the key counts; crossings count once
        // chargeCount is 0 or more.
        if(chargeCount >= 0 && side != prevTurnState && side == turnState)
        {
            // A crossing counted without a key press is a change with spinRate 0, so it adds
            // nothing and rates 1. needleOffset then sits half the scale up or down.
            changed = 1;
            turnState = !turnState;
            spinRate = 0;
            needleOffset = (sinValue > 0 ? 1 : sinValue == 0 ? 0 : -1) * scaleHeight >> 1;
        } else if(fireHeld)
        {
            changed = 1;
            turnState = side;
        }
        prevTurnState = side;
        // dist is 256 at the middle of the sweep (sine 0) and near 0 at its ends. spinOffset is
        // the opposite, up to 8 pixels.
        int dist = 256 - Math.abs(sinValue);
        spinOffset = 256 - dist >> 5;
        if(dist < 50)
            meterIndex = 0;
        else if(dist < 125)
            meterIndex = 1;
        else if(dist < 200)
            meterIndex = 2;
        else
            meterIndex = 3;
        if(changed != 0)
        {
            dialOffset = needleOffset;
            // Ratings: spinRate below 80 gives 1, below 180 gives 2, otherwise 3. A press at sine
            // 200 has dist 56 and rates 1; a press at sine 0 scores 256 and rates 3.
            if(chargeCount < 2)
            {
                chargeCount++;
                accumSpin += spinRate;
                if(spinRate < 80)
                    chargeRatings[chargeCount] = 1;
                else if(spinRate < 180)
                    chargeRatings[chargeCount] = 2;
                else
                    chargeRatings[chargeCount] = 3;
            }
        }
        // The pause and give-up prompts work the same way as in the race.
        if(keyAction == 27)
        {
            savedState = state;
            state = -1;
            requestRepaint();
        }
        if(keyAction == 29)
        {
            savedState = state;
            state = -2;
            requestRepaint();
        }
        // After three changes the needle stops and the skier pose is set to the start animation.
        // Once finishDelay passes 36, track loading begins.
        if(chargeCount == 2)
        {
            animState = 0;
            animFrame = 41;
            finishDelay += frameDelta;
            if(finishDelay > 36)
            {
                raceLoadStep = 0;
                state = 13;
                return;
            }
        } else
        {
            // sinValue 256 moves the needle by half the scale height: with height 40, 20 pixels.
            needleOffset = sinValue * scaleHeight >> 9;
            spinRate = dist;
        }
    }

    private void drawText(Graphics graphics, String text, int x1, int y1, int align)
    {
        // The font set is chosen from the current color
        int color;
        if((color = graphics.getColor()) == 16763648)
            setFontSet(fontSelected);
        else if(color == 0)
            setFontSet(fontBlack);
        else
            setFontSet(fontNormal);
        // Callers choose the font through setColor before calling. Any colour other than 16763648
        // or 0 uses fontNormal.
        drawString(graphics, text, x1, y1, align);
    }

    private void markLeftEdge()
    {
        // limit is the skier's world y. A marker below it can become the near one (the lowest y
        // wins), and one at or above it the far one (the highest y wins).
        int limit = cameraY + (skierY << 8);
        int v;
        if((v = mapY[objIndex]) > limit)
        {
            if(nearLeftIdx == -1 || v < mapY[nearLeftIdx])
            {
                nearLeftIdx = objIndex;
                return;
            }
        } else if(farLeftIdx == -1 || v > mapY[farLeftIdx])
        {
            farLeftIdx = objIndex;
        }
    }

    private void markRightEdge()
    {
        // Same rule as markLeftEdge, for the right border markers.
        int limit = cameraY + (skierY << 8);
        int v;
        if((v = mapY[objIndex]) > limit)
        {
            if(nearRightIdx == -1 || v < mapY[nearRightIdx])
            {
                nearRightIdx = objIndex;
                return;
            }
        } else if(farRightIdx == -1 || v > mapY[farRightIdx])
        {
            farRightIdx = objIndex;
        }
    }

    private void checkCollisions()
    {
        // Interpolates the piste borders at the skier's height
        int baseY = cameraY + (skierY - (skierSprites[0].hitHeight >> 1) << 8);
        // Needs a marker on each side of the skier's y. dy and span are clamped to 1, so the
        // division never divides by zero.
        if(farRightIdx != -1 && nearRightIdx != -1)
        {
            int dy = baseY - mapY[farRightIdx];
            int span = mapY[nearRightIdx] - mapY[farRightIdx];
            int dx = mapX[nearRightIdx] - mapX[farRightIdx];
            if(dy < 1)
                dy = 1;
            if(span < 1)
                span = 1;
            // Example in pixels: far marker at (20, 0), near marker at (40, 100) and the skier at
            // y 50 give a border at x 30.
            int xAt = mapX[farRightIdx] + dx * dy / span;
            if(cameraX + (skierX << 8) > xAt)
            {
                // A short span between markers, under 32 pixels, gives code 8; a longer one gives
                // code 7.
                if(Math.abs(span >> 8) < 32)
                    collisionCode = 8;
                else
                    collisionCode = 7;
            }
        }
        if(farLeftIdx != -1 && nearLeftIdx != -1)
        {
            int dy = baseY - mapY[farLeftIdx];
            int span = mapY[nearLeftIdx] - mapY[farLeftIdx];
            int dx = mapX[nearLeftIdx] - mapX[farLeftIdx];
            if(dy < 1)
                dy = 1;
            if(span < 1)
                span = 1;
            int xAt = mapX[farLeftIdx] + dx * dy / span;
            if(cameraX + (skierX << 8) < xAt)
            {
                // The left side returns on code 8 so that code is kept. Otherwise the left result
                // may replace the right one.
                if(Math.abs(span >> 8) < 32)
                {
                    collisionCode = 8;
                    return;
                }
                collisionCode = 7;
            }
        }
    }

    private void updateObjects()
    {
        // crowdStep is frameDelta * 5 / 16, so 64 gives 20.
        crowdStep = frameDelta * 5 >> 4;
        updateParticles();
        crowdIndex = 0;
        gateIndex = 0;
        // Near markers are searched afresh on each update. Far ones keep their earlier value, so a
        // far marker stays known after it has left the window.
        nearRightIdx = -1;
        nearLeftIdx = -1;
        // Only objects strictly inside the window are handled. 126 and 127 are border markers, and
        // other ids above 119 are skipped.
        for(int i1 = drawStart + 1; i1 < drawEnd; i1++)
        {
            objIndex = i1;
            if(mapObjects[i1] == 126)
            {
                markLeftEdge();
                continue;
            }
            if(mapObjects[i1] == 127)
            {
                markRightEdge();
                continue;
            }
            if(mapObjects[i1] > 119)
                continue;
            // Negative ids are mirrored copies; the type comes from the absolute id.
            currentObject = mapObjects[i1] < 0 ? -mapObjects[i1] : mapObjects[i1];
            switch(tileTypes[currentObject])
            {
                case 1:
                case 2:
                case 3:
                    handlePatch();
                    break;

                case 4:
                    handleJump();
                    break;

                case 5:
                    handleObstacle();
                    break;

                // Gate entries follow the visited type 6 objects in index order: the nth such
                // object uses entry n. A new entry is appended when the visit runs past the end of
                // the list. At most 20 can be in view.
                case 6:
                    pruneGates();
                    if(gateCount - gateIndex == 0)
                        addGate();
                    updateGate();
                    gateIndex++;
                    break;

                // Same scheme for crowd entries, up to 50.
                case 7:
                    pruneCrowds();
                    if(crowdCount - crowdIndex == 0)
                        addCrowd();
                    updateCrowd();
                    crowdIndex++;
                    break;

                case 8:
                    // Checkpoint objects record the split times.
                    checkCheckpoint();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Scales a per-step amount by frameDelta / 64: 10 becomes 20 at frameDelta 128 and 5 at 32.
     */
    private static int scaleByStep(int value)
    {
        return value * frameDelta >> 6;
    }

    /**
     * Called on every crash. Unreached splits read 300000, the player is ranked last (14) and the
     * final display runs. With two players, the first player's times are kept in targetTimes to
     * compare the second run against.
     */
    private void finishRace()
    {
        if(finishedCount < 3)
        {
            if(playerCount == 2)
            {
                if(currentPlayer == 0)
                {
                    for(int i1 = 0; i1 < finishedCount; i1++)
                        targetTimes[i1] = checkpointTimes[i1];
                    for(int i1 = finishedCount; i1 < 3; i1++)
                    {
                        checkpointTimes[i1] = 300000;
                        targetTimes[i1] = 300000;
                    }
                } else
                {
                    for(int i1 = finishedCount; i1 < 3; i1++)
                        checkpointTimes[i1] = 300000;
                }
            } else
            {
                for(int i1 = finishedCount; i1 < 3; i1++)
                    checkpointTimes[i1] = 300000;
            }
        }
        rankIndex = 14;
        seedOpponents(rankIndex);
        // finishedCount 3 stops any further checkpoint times and boost recharge, and splitTimer
        // 60000 keeps the final times on screen.
        finishedCount = 3;
        splitTimer = 60000;
        timesDirty = true;
    }

    private void seedOpponents(int slot)
    {
        /* Builds the result table around the player's place: shuffles the
           other racers and gives them times spaced around the player's. */
        int baseTime = checkpointTimes[2] + penalties[currentPlayer] * 1000;
        int reset = 0;
        // Runs once per race; initRaceState clears rankComputed.
        if(rankComputed)
            return;
        if(checkpointTimes[2] == 300000)
            reset = 1;
        rankComputed = true;
        int mine = selectedIndex[currentPlayer];
        for(int i5 = 0; i5 < 15; i5++)
            slotOrder[i5] = i5;
        // Swap the player's chosen racer into the player's place
        int swap = slotOrder[slot];
        slotOrder[slot] = mine;
        slotOrder[mine] = swap;
        // Makes 23 random swaps among the other 14 places. The indexes slot + 1 to slot + 14,
        // wrapped below 15, never include slot itself.
        for(int i6 = 0; i6 < 23; i6++)
        {
            int i7 = slot + (1 + (Math.abs(random.nextInt()) & 0xff) % 14);
            if(i7 >= 15)
                i7 -= 15;
            int i8 = slot + (1 + (Math.abs(random.nextInt()) & 0xff) % 14);
            if(i8 >= 15)
                i8 -= 15;
            if(i7 != i8)
            {
                int i9 = slotOrder[i7];
                slotOrder[i7] = slotOrder[i8];
                slotOrder[i8] = i9;
            }
        }
        int t;
        // A run that never reached the finish still shows 300000. The faster racers then count
        // back from targetTimes[2] + 15450, fifteen steps of 1030.
        if(reset != 0)
            t = targetTimes[2] + 15450;
        else
            t = baseTime;
        // Places above the player are 1030 apart with up to 512 of noise either way. First place
        // is pinned near the track target, targetTimes[2].
        for(int i7 = slot - 1; i7 >= 0; i7--)
        {
            int abs = Math.abs(random.nextInt());
            if(i7 == 0)
                t = targetTimes[2];
            else
                t -= 1030;
            slotTimes[i7] = t + ((abs & 0x3ff) - 512);
        }
        if(reset == 0)
        {
            // Places below the player are also 1030 apart, with the same noise. Example: baseTime
            // 60000 at slot 3 gives about 61030 for place 4 and 62060 for place 5.
            int i7 = baseTime;
            for(int i8 = slot + 1; i8 < 15; i8++)
            {
                int abs = Math.abs(random.nextInt());
                i7 += 1030;
                slotTimes[i8] = i7 + ((abs & 0x3ff) - 512);
            }
        }
        // The player's own place gets the exact time and racer, whatever the shuffle did.
        slotTimes[slot] = baseTime;
        slotOrder[slot] = mine;
    }

    private void updatePhysics()
    {
        int rate = turnRate;
        // heading is refreshed from displayHeading before the state check, so it also happens
        // outside the race.
        heading = displayHeading >> 8;
        int spinFlag = 0;
        if(state != 14)
            return;
        int crashDust = 0;
        int boosting = 0;
        int done = 0;
        if(finishedCount > 2)
        {
            finished = true;
            done = 1;
        }
        // In driveState 3, odd frameCounter values select the spin pose further down.
        if(driveState == 3 && (frameCounter & 1) != 0)
            spinFlag = 1;
        int dirSin = fixedSin(heading);
        int dirCos;
        // Negative downhill components are clamped to 0, so the skier never moves uphill.
        if((dirCos = fixedCos(heading)) < 0)
            dirCos = 0;
        if(accumSpin < 0)
            accumSpin = 0;
        // The start charge goes into speed only once: a full 768 adds 384. A charge above 0 but
        // below 90 also starts a 3000 stumble.
        speed += accumSpin >> 1;
        int moveX = dirSin * speed;
        int moveY = dirCos * speed;
        if(accumSpin > 0)
        {
            if(accumSpin < 90)
                stumbleTimer = 3000;
            accumSpin = 0;
        }
        // Movement per step with 8 fractional bits. Heading 180 and speed 512 give 257 * 512 >> 9
        // = 257 down, which is about one pixel per update at frameDelta 64.
        int stepX = moveX >> 9;
        int stepY = moveY >> 9;
        if(collisionCode != 0)
        {
            switch(collisionCode)
            {
                // Code 4, a brush: speed loses 1/128 per step.
                case 4:
                    speed -= scaleByStep(speed) >> 7;
                    break;

                // Code 5 starts a 2000 stumble unless one is already running, and speed loses 1/64
                // per step.
                case 5:
                    if(stumbleTimer == 0)
                        stumbleTimer = 2000;
                    speed -= scaleByStep(speed) >> 6;
                    break;

                // Codes 6 to 8 are crashes, and crashed makes each act only once. Code 8 keeps
                // speed 10 and sets the fall pose 36.
                case 6:
                    if(!crashed)
                    {
                        speed = 0;
                        crashed = true;
                        if(vibrationEnabled)
                            vibrate(250);
                        finishRace();
                        crashDust = 1;
                        playSound(4);
                    }
                    break;

                case 7:
                {
                    int roll = Math.abs(random.nextInt()) % 6;
                    if(!crashed)
                    {
                        crashed = true;
                        if(vibrationEnabled)
                            vibrate(250);
                        finishRace();
                        crashDust = 1;
                        if(roll < 6)
                            playSound(4);
                    }
                    break;
                }

                case 8:
                    if(!crashed)
                    {
                        crashed = true;
                        if(vibrationEnabled)
                            vibrate(250);
                        finishRace();
                        speed = 10;
                        animState = 36;
                        crashDust = 1;
                        playSound(4);
                    }
                    break;

                default:
                    break;
            }
            // Cleared so that each contact affects one update; the handlers set it again on any
            // later update where contact holds.
            collisionCode = 0;
        }
        // No steering during the start animation (startAnimTimer) or at speed 10 or below.
        // scaleByStep(1024) turns the target 4 degrees per 64 units of frameDelta. Halving rate
        // makes the heading follow more slowly while a key is held.
        if(startAnimTimer == 0 && speed > 10)
        {
            if(0 != (pressedKeys & 0x120004))
            {
                steerAngle += scaleByStep(1024);
                rate -= rate >> 1;
            } else if(0 != (pressedKeys & 0x480020))
            {
                steerAngle -= scaleByStep(1024);
                rate -= rate >> 1;
            }
        }
        int turnAmount;
        // turnDiff is the signed gap between the shown and target headings, and turnAmount is its
        // size, in 1/256 degree.
        int turnDiff = turnAmount = displayHeading - steerAngle;
        if(turnAmount < 0)
            turnAmount = -turnAmount;
        // In driveState 1, turning costs no speed and displayHeading does not move. Example: a
        // 20-degree gap is 5120, which costs 5 speed per step.
        if(driveState != 1)
        {
            if(speed > turnAmount >> 10)
                speed -= scaleByStep(turnAmount >> 10);
            // While airborne (5) or crashed, the shown heading stays put.
            if(driveState != 5 && !crashed)
                displayHeading += scaleByStep((steerAngle - displayHeading) * rate) >> 8;
        }
        heading = steerAngle >> 8;
        heading %= 360;
        // The heading is kept within 64 degrees either side of straight down (180).
        if(heading < 116)
        {
            heading = 116;
            steerAngle = heading << 8;
        }
        if(heading > 244)
        {
            heading = 244;
            steerAngle = heading << 8;
        }
        if(!crashed)
        {
            // Pose frame from the heading: 244 gives 0, 180 gives 4 and 116 gives 8.
            animFrame = 252 - heading >> 4;
            if(animFrame >= idleFrame)
                animFrame = idleFrame - 1;
        }
        if(stumbleTimer != 0 && !crashed)
        {
            // A stumble moves the frame one step toward the middle for two ticks out of every four
            // of frameCounter.
            if(animFrame < 4)
                animFrame += (frameCounter & 2) >> 1;
            else
                animFrame -= (frameCounter & 2) >> 1;
        }
        // These are the same keys as fireHeld in readKeys. Holding them with boost left cancels a
        // stumble, raises the cap by a sixteenth (1536 to 1632) and drains boost by frameDelta *
        // boostDrain / 256. With drain 128 and frameDelta 64, a full 4096 lasts 128 frames.
        if(0 != (pressedKeys & 0x240100))
        {
            if(boost != 0)
            {
                if(finishedCount < 3)
                    boosting = 1;
                stumbleTimer = 0;
                boostDecay = -1500;
                boost -= frameDelta * boostDrain >> 8;
                if(boost < 0)
                {
                    boost = 0;
                    boostDecay = -3000;
                }
                speedCap = baseSpeedCap + (baseSpeedCap >> 4);
                if(driveState != 5)
                {
                    // Boosting also eases the heading a second time, and adds 3 plus one for each
                    // degree of turn gap.
                    displayHeading += (steerAngle - displayHeading) * rate >> 8;
                    speed += scaleByStep(3 + (turnAmount >> 8));
                }
            } else if(speedCap > baseSpeedCap)
            {
                speedCap -= 3;
            }
        } else
        {
            // With the keys released, the cap returns toward its base by 3 per update. A -1500 or
            // -3000 delay then counts down before boost refills by frameDelta >> 3: 8 per update
            // at frameDelta 64, so 512 updates from empty to 4096.
            if(speedCap > baseSpeedCap)
                speedCap -= 3;
            if(boostDecay < 0)
                boostDecay = -boostDecay;
            if(boostDecay > 0)
            {
                boostDecay -= frameDelta;
                if(boostDecay < 0)
                    boostDecay = 0;
            }
            if(boostDecay == 0)
            {
                if(finishedCount < 3)
                    boost += frameDelta >> 3;
                if(boost > 4096)
                    boost = 4096;
            }
        }
        if(driveState != 5 && !crashed && done == 0)
        {
            if(stumbleTimer == 0)
            {
                // Slope push: straight down gives 257 >> 4 = 16 per step, and half of that while
                // stumbling.
                int slope = fixedCos(heading) >> 4;
                speed += scaleByStep(slope);
            } else
            {
                int slope = fixedCos(heading) >> 5;
                speed += scaleByStep(slope);
            }
        }
        // After the finish the skier brakes by 24 per step, down to 0.
        if(done != 0)
        {
            speed += scaleByStep(-24);
            if(speed < 0)
                speed = 0;
        }
        // Above grip there is one extra unit of drag per step. After that, 1/128 of speed is lost
        // as drag on every step.
        if(speed > grip)
            speed -= scaleByStep(1);
        if(speed > 0)
            speed -= scaleByStep(speed) >> 7;
        // Patch type 2 adds 1/64 more drag and throws snow above 30 mph.
        if(driveState == 2)
        {
            speed -= scaleByStep(speed) >> 6;
            if(mph > 30)
                crashDust = 1;
        }
        // The cap is applied last, so boost and slope cannot take speed past it.
        if(speed > speedCap)
            speed = speedCap;
        velocityY = stepY * frameDelta >> 6;
        velocityX = stepX * frameDelta >> 6;
        // The mph scale depends on the track group: speed 1536 reads 84 on tracks 0 to 3, 72 on
        // tracks 4 to 7 and 60 on tracks 8 to 11.
        if(trackIndex < 4)
            mph = speed * 14 >> 8;
        else if(trackIndex < 8)
            mph = speed * 12 >> 8;
        else
            mph = speed * 10 >> 8;
        // boostBar runs from 0 to 32 and feeds the HUD gauge.
        boostBar = boost >> 7;
        // driveState 4 comes from handleJump. Taking off while stumbling is a crash. A boosted
        // take-off gets 8/1024 of the lift and a plain one 11/1024. Negative jumpVel and
        // jumpHeight mean upward.
        if(driveState == 4)
        {
            airborne = true;
            if(stumbleTimer != 0)
            {
                int lift = scaleByStep(-(25 * speed));
                jumpVel += lift >> 6;
                playSound(4);
                crashed = true;
                if(vibrationEnabled)
                    vibrate(250);
                finishRace();
            } else if(boosting != 0)
            {
                int lift = scaleByStep(-(25 * speed));
                jumpVel += 8 * lift >> 10;
            } else
            {
                int lift = scaleByStep(-(25 * speed));
                jumpVel += 11 * lift >> 10;
                playSound(5);
            }
        }
        int nextDriveState;
        if(airborne)
        {
            int gravity;
            // Gravity is scaled twice: 25 at frameDelta 64 and 100 at 128.
            if((gravity = scaleByStep(25)) < 1)
                gravity = 1;
            jumpVel += scaleByStep(gravity);
            jumpHeight += scaleByStep(jumpVel);
            // Landing resets the jump. A landing faster than 125 throws snow.
            if(jumpHeight >= 0)
            {
                if(jumpVel > 125)
                    crashDust = 1;
                jumpHeight = 0;
                jumpVel = 0;
                airborne = false;
                nextDriveState = 0;
            } else
            {
                // While still in the air, driveState stays 5, which blocks patches, jumps and
                // heading easing.
                nextDriveState = 5;
            }
            bounceY = jumpHeight >> 8;
        } else
        {
            nextDriveState = 0;
        }
        if(crashed && mph > 20)
            crashDust = 1;
        // Snow trails appear on hard turns (a gap over 18 degrees above 25 mph) or on any dust
        // event. In driveState 1 or 5 only dust makes them, and at most 50 exist at a time.
        if((driveState != 1 && driveState != 5 || crashDust != 0)
                && (turnAmount >> 8 > 18 && mph > 25 || crashDust != 0) && particleCount < 50)
        {
            int angle = heading;
            int rnd = random.nextInt();
            if(!crashed && mph > 40)
                playSound(2);
            // Spray goes out 150 degrees toward the turn side, with up to 32 degrees of jitter for
            // dust and 15 otherwise.
            angle += 150 * (turnDiff > 0 ? 1 : turnDiff == 0 ? 0 : -1);
            if(crashDust != 0)
                angle += (rnd & 0x3f) - 32;
            else
                angle += (rnd & 0x1f) - 15;
            int p = particleCount++;
            trailFrames[p] = 0;
            trailX[p] = skierX << 8;
            trailY[p] = skierY << 8;
            trailVelX[p] = fixedSin(angle) * speed >> 8;
            trailVelY[p] = fixedCos(angle) * speed >> 8;
            // Particles take on the camera motion, with the vertical part scaled by 280/256.
            trailVelX[p] += velocityX;
            trailVelY[p] += velocityY * 280 >> 8;
        }
        // Patch and take-off states last one update; the handlers set them again while the skier
        // is still on the object.
        driveState = nextDriveState;
        if(shaking)
        {
            int h = jumpHeight >> 8;
            airOffset = (short)(airBase - h);
            airOffset <<= 8;
        }
        if(crashed)
        {
            animState = 36;
            // A crashed skier turns toward straight down by 1/256 degree per update. On the ground
            // he slows to 240/256 each update and stops below 2 mph, and faster slides tumble
            // faster.
            if(displayHeading >> 8 < 180)
                displayHeading++;
            else
                displayHeading--;
            if(driveState != 5)
                speed = speed * 240 >> 8;
            if(mph < 2)
                speed = 0;
            else if(mph > 50)
                animFrame = frameCounter % 5;
            else if(mph > 30)
                animFrame = (frameCounter >> 1) % 5;
            else if(mph > 10)
                animFrame = (frameCounter >> 2) % 5;
            else if(mph > 4)
                animFrame = (frameCounter >> 3) % 5;
        } else if(stumbleTimer != 0)
        {
            // Stumble pose; when the countdown runs out, the skier crashes.
            animState = 27;
            stumbleTimer -= frameDelta;
            if(stumbleTimer <= 0)
            {
                stumbleTimer = 0;
                crashed = true;
                if(vibrationEnabled)
                    vibrate(250);
                finishRace();
                animFrame = 0;
            }
        } else
        {
            // Start animation in two stages: 17 frames while startAnimTimer falls from 2174, then
            // 4 frames over 511, after which normal posing resumes.
            if(startAnimTimer != 0)
            {
                if(animState != 41)
                {
                    animState = 41;
                    idleFrame = 17;
                }
                int frame;
                if(idleFrame == 17)
                    frame = 2174 - startAnimTimer >> 7;
                else
                    frame = 1 + (511 - startAnimTimer >> 7);
                animFrame = frame;
                startAnimTimer -= frameDelta;
                if(startAnimTimer <= 0)
                {
                    if(idleFrame == 17)
                    {
                        startAnimTimer = 511;
                        idleFrame = 5;
                        return;
                    }
                    startAnimTimer = 0;
                    idleFrame = 9;
                }
                return;
            }
            // Boosting shows pose 9, or the tuck pose 18 near the finish.
            if(boosting != 0)
            {
                if(!nearFinish)
                {
                    if(animState != 9)
                    {
                        animState = 9;
                        idleFrame = 9;
                    }
                    return;
                }
                if(animState != 18)
                {
                    animState = 18;
                    idleFrame = 9;
                    return;
                }
            } else
            {
                // Otherwise the pose is 58 or 67 for a turn gap over 20 degrees, by direction, 76
                // for the spin, or 0. idleFrame resets to 9 whenever the pose changes.
                int pose = 0;
                if(turnAmount >> 8 > 20)
                {
                    if(turnDiff > 0)
                        pose = 58;
                    else if(turnDiff < 0)
                        pose = 67;
                } else if(spinFlag != 0)
                {
                    pose = 76;
                }
                if(animState != pose)
                {
                    animState = pose;
                    idleFrame = 9;
                }
            }
        }
    }

    /**
     * Octagonal estimate of the distance to the object's centre: max + min / 2. Offsets 30 and 40
     * give 55 against a true 50. With fromHitBottom, the vertical reference is the full hit
     * height instead of half.
     */
    private int distanceToSkier()
    {
        // Offsets in pixels from the skier to the object's top-left. Adding half the hit width,
        // and half or all of the hit height, measures to the object's centre or its bottom.
        int dx = (mapX[objIndex] - cameraX >> 8) - skierX;
        int dy = (mapY[objIndex] - cameraY >> 8) - skierY;
        int ax1 = dx + (tileSprites[currentObject].hitWidth >> 1);
        int ay1 = dy + (tileSprites[currentObject].hitHeight >> (fromHitBottom ? 0 : 1));
        if(ax1 < 0)
            ax1 = -ax1;
        if(ay1 < 0)
            ay1 = -ay1;
        if(ax1 > ay1)
            return ax1 + (ay1 >> 1);
        return ay1 + (ax1 >> 1);
    }

    private void handleObstacle()
    {
        fromHitBottom = true;
        int distance = distanceToSkier();
        // A 32-pixel hit width gives a stumble range of 12.
        int limit = tileSprites[currentObject].hitWidth * 3 >> 3;
        // Within 5 pixels is a crash (code 7); within 3/8 of the hit width, a stumble (code 5).
        // touchedIndex makes drawTrack draw this object under the skier.
        if(distance <= 5)
        {
            collisionCode = 7;
            touchedIndex = objIndex;
            return;
        }
        if(distance <= limit)
        {
            collisionCode = 5;
            touchedIndex = objIndex;
        }
    }

    private void handleJump()
    {
        int dy;
        // Take-off happens when the skier is within half the sprite height of the jump's centre
        // line and within half its hit width across. It is ignored while airborne.
        if((dy = (mapY[objIndex] - cameraY >> 8) - skierY + (tileSprites[currentObject].hitHeight >> 1)) < 0)
            dy = -dy;
        if(dy < tileSprites[currentObject].height >> 1)
        {
            int dx;
            if((dx = (mapX[objIndex] - cameraX >> 8) + (tileSprites[currentObject].hitWidth >> 1) - skierX) < 0)
                dx = -dx;
            if(dx < tileSprites[currentObject].hitWidth >> 1 && driveState != 5)
                driveState = 4;
        }
    }

    private void pruneGates()
    {
        if(gateCount > 0)
        {
            int removed = 0;
            // Entries are appended in rising map order, so those now above drawStart sit at the
            // front and the rest shift down.
            for(int i2 = 0; i2 < gateCount; i2++)
                if(gateObjects[i2] < drawStart)
                    removed++;

            if(removed != 0)
            {
                System.arraycopy(gateObjects, removed, gateObjects, 0, gateCount - removed);
                System.arraycopy(gateKinds, removed, gateKinds, 0, gateCount - removed);
                System.arraycopy(gateTimers, removed, gateTimers, 0, gateCount - removed);
                gateCount -= removed;
            }
        }
    }

    private void addGate()
    {
        // Kind 1 draws the object unchanged, and timer 0 means no flash.
        gateObjects[gateCount] = objIndex;
        gateKinds[gateCount] = 1;
        gateTimers[gateCount] = 0;
        gateCount++;
    }

    /**
     * Poles (ids under 4) reach half their hit width; flags reach 4 pixels. Each
     * object is judged once, when the skier's y passes below its bottom and its index is beyond
     * lastGateObject.
     */
    private void updateGate()
    {
        int slot = gateIndex;
        boolean isPole;
        int reach;
        if(currentObject < 4)
        {
            isPole = true;
            reach = tileSprites[currentObject].hitWidth >> 1;
        } else
        {
            isPole = false;
            reach = 4;
        }
        // A flag hit recently flashes: its kind cycles 0, 1, 2, with 3 read as 1. It changes every
        // two frameCounter ticks while the timer is above 1000, and every four below that.
        if(!isPole && gateTimers[slot] != 0)
        {
            if(gateTimers[slot] > 1000)
                gateKinds[slot] = (byte)(frameCounter >> 1 & 3);
            else
                gateKinds[slot] = (byte)(frameCounter >> 2 & 3);
            if(gateKinds[slot] == 3)
                gateKinds[slot] = 1;
            gateTimers[slot] -= frameDelta;
            if(gateTimers[slot] <= 0)
                gateTimers[slot] = 0;
        }
        // Skier position and object centre in world pixels; oy is the object's bottom.
        int cx1 = (cameraX >> 8) + skierX;
        int cy1 = (cameraY >> 8) + skierY;
        int ox = (mapX[objIndex] >> 8) + (tileSprites[currentObject].hitWidth >> 1);
        int oy = (mapY[objIndex] >> 8) + tileSprites[currentObject].hitHeight;
        if(lastGateObject < objIndex && cy1 > oy)
        {
            // The skier has just passed this object
            lastGateObject = objIndex;
            int dxs;
            int abs = Math.abs(dxs = cx1 - ox);
            if(isPole)
            {
                // A pole within reach is a stumble, and within 4 more a brush. Kind becomes 2 if
                // the skier passed to its right and 0 if to its left.
                if(abs <= reach)
                {
                    if(dxs > 0)
                        gateKinds[slot] = 2;
                    else
                        gateKinds[slot] = 0;
                    collisionCode = 5;
                    touchedIndex = objIndex;
                } else if(abs <= reach + 4)
                {
                    if(dxs > 0)
                        gateKinds[slot] = 2;
                    else
                        gateKinds[slot] = 0;
                    collisionCode = 4;
                    touchedIndex = objIndex;
                }
            } else if(abs <= 4)
            {
                // Flags: within 4 pixels is a stumble with a 2000 flash; within 8 is a brush with
                // a flash of at least 1000.
                gateTimers[slot] = 2000;
                collisionCode = 5;
                touchedIndex = objIndex;
            } else if(abs <= 8)
            {
                if(1000 > gateTimers[slot])
                    gateTimers[slot] = 1000;
                if(collisionCode != 5)
                    collisionCode = 4;
                touchedIndex = objIndex;
            }
            // Passing a gate on the wrong side costs 2 seconds, or 3 on tracks 8 to 11. Objects 0
            // and 4 need the skier at or right of ox + reach, and objects 2 and 6 at or left of ox
            // - reach.
            int penaltyAmount = trackIndex >= 8 ? 3 : 2;
            if(currentObject == 4)
            {
                if(cx1 < ox + reach)
                    penalties[currentPlayer] += penaltyAmount;
            } else if(currentObject == 6)
            {
                if(cx1 > ox - reach)
                    penalties[currentPlayer] += penaltyAmount;
            } else if(currentObject == 0)
            {
                if(cx1 < ox + reach)
                    penalties[currentPlayer] += penaltyAmount;
            } else if(currentObject == 2 && cx1 > ox - reach)
            {
                penalties[currentPlayer] += penaltyAmount;
            }
            // The penalty label is rebuilt only when the count changes.
            if(lastPenalty != penalties[currentPlayer])
            {
                lastPenalty = penalties[currentPlayer];
                penaltyText = new StringBuffer().append("PEN +").append(penalties[currentPlayer]).toString();
            }
        }
    }

    private void pruneCrowds()
    {
        if(crowdCount > 0)
        {
            int removed = 0;
            // Trims from the front in the same way as pruneGates.
            for(int i2 = 0; i2 < crowdCount; i2++)
                if(crowdObjects[i2] < drawStart)
                    removed++;

            if(removed != 0)
            {
                System.arraycopy(crowdObjects, removed, crowdObjects, 0, crowdCount - removed);
                System.arraycopy(crowdKinds, removed, crowdKinds, 0, crowdCount - removed);
                System.arraycopy(crowdRates, removed, crowdRates, 0, crowdCount - removed);
                System.arraycopy(crowdTimes, removed, crowdTimes, 0, crowdCount - removed);
                crowdCount -= removed;
            }
        }
    }

    private void addCrowd()
    {
        crowdObjects[crowdCount] = objIndex;
        int rnd = Math.abs(random.nextInt());
        // Pose kind from 0 to 5, and a countdown rate of 64 or 96.
        crowdKinds[crowdCount] = (byte)(rnd % 6);
        int rnd1 = Math.abs(random.nextInt());
        crowdRates[crowdCount] = (byte)(2 + (rnd1 & 1) << 5);
        crowdCount++;
    }

    private void updateCrowd()
    {
        if(crowdCount > 0)
        {
            // Kinds 1 to 3 cycle 1, 2, 3, 1 each time the countdown runs out; kinds 0, 4 and 5
            // stay put. With rate 64 and crowdStep 20, the kind changes every fourth frame.
            if((crowdTimes[crowdIndex] -= crowdStep) < 0)
            {
                crowdTimes[crowdIndex] = crowdRates[crowdIndex];
                if(crowdKinds[crowdIndex] >= 1 && crowdKinds[crowdIndex] <= 3)
                {
                    crowdKinds[crowdIndex]++;
                    if(crowdKinds[crowdIndex] > 3)
                        crowdKinds[crowdIndex] = 1;
                }
            }
            // For about two draws after a checkpoint the crowd reacts to the place: rankIndex
            // above 9 shows kind 0 or 4, 4 to 9 any of 0 to 4, and 0 to 3 shows 1 to 3.
            if(flashTimer != 0)
            {
                int rnd = Math.abs(random.nextInt());
                if(rankIndex > 9)
                {
                    if((rnd & 1) != 0)
                        crowdKinds[crowdIndex] = 0;
                    else
                        crowdKinds[crowdIndex] = (byte)(4 + (rnd & 1));
                } else if(rankIndex > 3)
                    crowdKinds[crowdIndex] = (byte)(rnd % 5);
                else
                    crowdKinds[crowdIndex] = (byte)(1 + rnd % 3);
            }
        }
    }

    private void checkCheckpoint()
    {
        // dy is the object's bottom minus the skier's y; it turns negative once the skier passes
        // below it.
        int dy = (mapY[objIndex] - cameraY >> 8) - skierY + tileSprites[currentObject].hitHeight;
        // Object 29 marks the finish zone: nearFinish holds while the object's top is less than 20
        // pixels below the skier and less than 40 above him.
        if(currentObject == 29)
        {
            int offset = dy - tileSprites[currentObject].hitHeight;
            if(offset < 20 && offset > -40)
                nearFinish = true;
            else
                nearFinish = false;
        }
        // Checkpoints count only in map order, through checkpointIndex.
        if(checkpoints[checkpointIndex] == objIndex && dy < 0)
        {
            if(finishedCount < 3)
            {
                timesDirty = true;
                checkpointTimes[finishedCount++] = raceTimer;
                if(finishedCount == 3)
                {
                    splitTimer = 60000;
                    flashTimer = 2;
                    playSound(5);
                    // Finishing in the tuck pose takes mph * 2 off the time; at 60 mph that saves
                    // 120.
                    if(animState == 18)
                        checkpointTimes[finishedCount - 1] -= mph << 1;
                } else
                {
                    // Splits stay on screen for 2000 with two players and 4000 with one.
                    if(playerCount == 2)
                        splitTimer = 2000;
                    else
                        splitTimer = 4000;
                    flashTimer = 2;
                }
            }
            checkpointIndex++;
        }
    }

    private void handlePatch()
    {
        fromHitBottom = false;
        int distance = distanceToSkier();
        byte kind = tileTypes[currentObject];
        // Triggers within half the larger hit dimension, plus 5 pixels for type 3, and sets
        // driveState to the type. It does nothing while airborne.
        if(distance < (Math.max(tileSprites[currentObject].hitHeight, tileSprites[currentObject].hitWidth) >> 1) + (kind == 3 ? 5 : 0)
                && driveState != 5)
            driveState = kind;
    }

    private void removeParticle(int index)
    {
        int count;
        // Shifts the later particles down one place; removing the last one needs no copy.
        if((count = particleCount - 1 - index) > 0)
        {
            System.arraycopy(trailX, index + 1, trailX, index, count);
            System.arraycopy(trailY, index + 1, trailY, index, count);
            System.arraycopy(trailVelX, index + 1, trailVelX, index, count);
            System.arraycopy(trailVelY, index + 1, trailVelY, index, count);
            System.arraycopy(trailFrames, index + 1, trailFrames, index, count);
        }
        particleCount--;
    }

    private void updateParticles()
    {
        int wraps = 0;
        particleTimer -= frameDelta;
        // One animation step per 400 units; a long frame can add several steps.
        while(particleTimer < 0)
        {
            particleTimer += 400;
            wraps++;
        }
        // Walks backwards, so a removal only moves particles that were already handled.
        for(int i2 = particleCount - 1; i2 >= 0; i2--)
        {
            // Positions move against the camera so that particles stay put on the slope, and their
            // speeds decay to 220/256 on each update.
            trailX[i2] += trailVelX[i2] - velocityX;
            trailY[i2] += trailVelY[i2] - velocityY;
            trailVelX[i2] = trailVelX[i2] * 220 >> 8;
            trailVelY[i2] = trailVelY[i2] * 220 >> 8;
            if(wraps > 0)
            {
                trailFrames[i2] += wraps;
                // Removed at the end of its animation
                if(trailFrames[i2] >= 8)
                    removeParticle(i2);
            }
        }
    }

    private void repeatScroll(int keys)
    {
        animTimer += frameDelta;
        // One step per 70 units while a down key (0x1000040) or an up key (0x40002) is held.
        if(animTimer >= 70)
        {
            animTimer = 0;
            if((keys & 0x1000040) != 0)
                moveCursor(false);
            if((keys & 0x40002) != 0)
                moveCursor(true);
        }
    }

    private void showMessageBox()
    {
        savedState = state;
        state = 100;
        leftLabelIndex = 160;
        rightLabelIndex = 162;
        // Box width is the widest wrapped line plus 8, centred on the 176-pixel screen. For
        // example, a 100-pixel line gives boxX 34.
        boxWidth = layoutText(quitTextIds, quitTextFlags, 13, 101, 150, lineHeight * 3, 120, 0xffffff, 16763648) + 4 + 4;
        boxX = (176 - boxWidth) / 2;
        scrollable = false;
        requestRepaint();
    }

    private void closeScreen()
    {
        // loadFonts only reloads what is missing.
        loadFonts();
        if(state != 100)
            showHud = true;
        state = 5;
        // Info screens 3, 4, 6 and 7 return to their own entry; anything else returns to the first
        // entry.
        switch(lastProgramCounter)
        {
            case 3:
            case 4:
            case 6:
            case 7:
                programCounter = lastProgramCounter;
                break;

            default:
                programCounter = 0;
                break;
        }
        leftLabelIndex = 159;
        rightLabelIndex = 160;
        // The return stack is emptied and the phases restart at 1.
        returnTop = 0;
        phase = 1;
        requestRepaint();
    }

    private void advanceLoading()
    {
        requestRepaint();
        splashTimer -= frameDelta;
        // isTimerExpired can end the current splash early.
        if(isTimerExpired())
            splashTimer = 0;
        // Moves on when the splash time is up after loading, or at once on a key of action 8 or
        // 27.
        if(splashTimer <= 0 && loadStep >= 9 || (pressedKeys & 0x8200100) != 0)
        {
            splashTimer = 2000;
            state++;
            // Entering the menu loads the HUD sprites and the menu program.
            if(state == 5)
            {
                showHud = true;
                leftLabelIndex = 159;
                rightLabelIndex = 160;
                hudSprites = loadSprites(0x403);
                loadBytecode(0x401);
            }
            // States 2 to 5 each show splashIds[state - 2].
            if(state <= 5)
            {
                background2 = null;
                background2 = loadImage(splashIds[state - 2]);
            }
        }
    }

    private void loadFonts()
    {
        // The text table loads only once: languages 0 and 1 use 0x1405, and languages 2 to 4 use
        // 0x1406 to 0x1408.
        if(!textLoaded)
        {
            int i1 = 0x1405;
            switch(languageIndex)
            {
                case 1:
                    languageIndex = 1;
                    break;

                case 2:
                    languageIndex = 2;
                    i1 = 0x1406;
                    break;

                case 3:
                    languageIndex = 3;
                    i1 = 0x1407;
                    break;

                case 4:
                    languageIndex = 4;
                    i1 = 0x1408;
                    break;

                default:
                    break;
            }
            loadTextTable(i1);
            textLoaded = true;
        }
        if(paletteData == null)
            paletteData = readData(0x1404);
        if(fontNormal == null)
            fontNormal = loadSprites(0x1400);
        // The selected and black fonts are the normal font recoloured with other palette data.
        if(fontSelected == null)
            fontSelected = loadSpritesFromData(0x1400, readData(0x1403));
        if(fontBlack == null)
            fontBlack = loadSpritesFromData(0x1400, readData(0x1402));
        setFontSet(fontNormal);
        // Layout values follow the font: with a 12-pixel font, lineBaseY is 208 - 36 - 6 = 166.
        lineHeight = getFontHeight();
        lineTextHeight = lineHeight * 3;
        lineBaseY = 208 - lineTextHeight - 2 - 4;
        lineUnit = 6 + (lineHeight + 1) + 5;
        dialTop = 50;
    }

    private void loadInit()
    {
        // Only step 0 does any work; later steps just count toward 9.
        switch(loadStep)
        {
            case 0:
                loadFonts();
                playMenuTune();
                background2 = loadImage(0xc00);
                break;

            default:
                break;
        }
        loadStep++;
    }

    private void playRandomTune()
    {
        if(soundMode == 1)
        {
            stopAllChannels();
            // & 3 keeps the index between 0 and 3, even when nextInt is negative.
            playTune(tuneIds[random.nextInt() & 3]);
        }
    }

    private void playTune(int tune)
    {
        // Only plays in music mode; other modes leave the channels alone.
        if(soundMode == 1)
        {
            stopAllChannels();
            sound.play(0, tune, -1, 0);
            playSound(0);
        }
    }

    private static void stopAllChannels()
    {
        // Clears channels 0 to 5.
        for(int i1 = 0; i1 < 6; i1++)
            sound.clearChannel(i1);
    }

    private void playMenuTune()
    {
        if(soundMode == 1)
        {
            playTune(4104);
            return;
        }
        // In the other modes, the menu plays id 4102 on channel 1 instead.
        sound.play(1, 4102, 1, 0);
    }

    private static void playSound(int sfx)
    {
        // 127 stops everything.
        if(sfx == 127)
        {
            sound.stopAll();
            return;
        }
        // Music mode plays only sound 0. Effects mode plays any other sound, spaced by sfxTimer:
        // in the race only sound 2 has to wait 1000, and outside it every sound waits 150.
        if(soundMode == 1)
        {
            if(sfx == 0)
            {
                sound.playSfx(sfx);
                return;
            }
        } else if(soundMode == 2 && sfx != 0
                && (state == 14 && (sfxTimer > 1000 || sfx != 2) || state != 14 && sfxTimer > 150))
        {
            sound.playSfx(sfx);
            sfxTimer = 0;
        }
    }

    private void loadPhase(boolean skipBefore, boolean skipSame)
    {
        // Releases the resources of the current phase
        switch(phase)
        {
            case 2:
                // skipBefore keeps the portraits and the small font when going back to the racer
                // picker.
                if(!skipBefore)
                {
                    for(int i1 = 0; i1 < 15; i1++)
                        portraits[i1] = null;
                    portraitsNeeded = true;
                    smallFont = null;
                }
                break;

            case 3:
                skiIcons = null;
                if(!skipBefore)
                {
                    hudSprites = null;
                    background2 = null;
                }
                break;

            case 4:
                titleLogo = null;
                background = null;
                break;

            case 5:
                dialSprites = null;
                meterSprites = null;
                break;

            case 6:
                tileSprites = null;
                objectSprites = null;
                particleSprites = null;
                sideRight = null;
                sideLeft = null;
                tileTypes = null;
                skierSprites = null;
                break;

            case 7:
                titleLogo = null;
                break;

            case 8:
                background2 = null;
                break;

            case 11:
                podiumStep = null;
                flagImages[0] = null;
                flagImages[1] = null;
                background = null;
                background2 = null;
                for(int i1 = 0; i1 < 3; i1++)
                {
                    placeLabels[i1] = null;
                    podiumFigures[i1] = null;
                    podiumBlocks[i1] = null;
                }
                // fall through
            case 9:
                if(portraits[0] != null)
                {
                    for(int i1 = 0; i1 < 15; i1++)
                        portraits[i1] = null;
                }
                portraitsNeeded = true;
                smallFont = null;
                break;

            case 10:
                background2 = null;
                break;

            default:
                break;
        }
        // Going back lowers phase by two, so after the load below and the final increment, phase
        // is one past the screen reloaded. Example: back from the ski picker at phase 3 reloads
        // the racer picker (case 1) and ends at phase 2.
        if(skipBefore)
            phase -= 2;
        if(!skipSame)
        {
            // Loads the resources of the new phase
            switch(phase)
            {
                case 1:
                    // Phase 1: racer picker with 15 portraits and the small font.
                    showPlayerPicker();
                    if(portraits[0] == null)
                    {
                        for(int i1 = 0; i1 < 15; i1++)
                            portraits[i1] = loadSprites(0x404 + i1)[0];
                    }
                    portraitsNeeded = false;
                    if(smallFont == null)
                        smallFont = loadSprites(0x402);
                    break;

                // Phase 2: ski picker.
                case 2:
                    if(hudSprites == null)
                        hudSprites = loadSprites(0x403);
                    if(background2 == null)
                        background2 = loadImage(0x415);
                    showSkiPicker();
                    if(skiIcons == null)
                        skiIcons = loadSprites(0x413);
                    break;

                // Phase 3: race HUD strings into labels, and both players' flags.
                case 3:
                    if(titleLogo == null)
                        titleLogo = loadSprites(0x2000)[0];
                    if(background == null)
                        background = loadImage(0x2002);
                    labels[2] = getString(122);
                    labels[0] = getString(124);
                    labels[3] = getString(167);
                    labels[4] = getString(168);
                    labels[1] = getString(165);
                    labels[6] = getString(160);
                    labels[5] = getString(166);
                    labels[7] = getString(58);
                    labels[8] = getString(59);
                    flagImages[0] = loadImage(0x2004 + selectedIndex[0]);
                    flagImages[1] = loadImage(0x2004 + selectedIndex[1]);
                    break;

                case 4:
                    // Phase 4: dial sprites, with the meter recoloured by the current racer's
                    // palette.
                    System.arraycopy(paletteData, 97 * selectedIndex[currentPlayer], palette, 0, 97);
                    meterSprites = loadSpritesFromData(0x1802, palette);
                    dialSprites = loadSprites(0x1801);
                    break;

                case 5:
                    // Phase 5: one track load step per call.
                    loadTrackData();
                    break;

                case 6:
                    // Phase 6: first results screen.
                    loadFonts();
                    leftLabelIndex = 166;
                    rightLabelIndex = 160;
                    if(titleLogo == null)
                        titleLogo = loadSprites(0x2000)[0];
                    if(background == null)
                        background = loadImage(0x2002);
                    break;

                case 7:
                    background2 = loadImage(0x2003);
                    break;

                case 8:
                    // Phase 8: a flag for each of the 15 racers, for the results list.
                    for(int i1 = 0; i1 < 15; i1++)
                        racerFlags[i1] = loadImage(0x2004 + i1);
                    portraitsNeeded = false;
                    if(background == null)
                        background = loadImage(0x2002);
                    break;

                case 9:
                {
                    // Phase 9: podium labels recoloured for the top three racers, three block
                    // colours of 52 bytes each, and the three racers' figures.
                    for(int i1 = 0; i1 < 3; i1++)
                    {
                        System.arraycopy(paletteData, 97 * slotOrder[i1], palette, 0, 97);
                        placeLabels[i1] = loadSpritesFromData(0x1c02, palette)[i1];
                    }
                    podiumStep = loadSprites(0x1c01)[0];
                    byte blockPalettes[] = readData(0x1c15);
                    byte blockPalette[] = new byte[52];
                    for(int i1 = 0; i1 < 3; i1++)
                    {
                        System.arraycopy(blockPalettes, 52 * i1, blockPalette, 0, 52);
                        podiumBlocks[i1] = loadSpritesFromData(0x1c00, blockPalette)[0];
                    }
                    for(int i1 = 0; i1 < 3; i1++)
                        podiumFigures[i1] = loadImage(0x1c04 + slotOrder[i1]);
                    break;
                }

                case 10:
                    // Phases 10 and 11: menu backdrop and HUD sprites.
                    background2 = loadImage(0x415);
                    hudSprites = loadSprites(0x403);
                    break;

                case 11:
                    background2 = loadImage(0x415);
                    hudSprites = loadSprites(0x403);
                    break;

                default:
                    break;
            }
        }
        // While the race loads in state 13, phase stays where it is, so each call reruns load case
        // 5 for the next raceLoadStep. Phase moves on only at the last step, 12.
        if(state != 13 || raceLoadStep == 12)
            phase++;
        finishLoad();
    }

    private void loadBytecode(int id)
    {
        byte fileContents[];
        // One word per 4 bytes; any leftover bytes are ignored.
        int count = (fileContents = readData(id)).length >> 2;
        menuScript = new int[count];
        for(int i3 = count - 1; i3 >= 0; i3--)
        {
            // The menu script is made of 32-bit big-endian words
            int i4 = i3 << 2;
            menuScript[i3] = ((fileContents[i4] & 0xff) << 24) + ((fileContents[i4 + 1] & 0xff) << 16)
                    + ((fileContents[i4 + 2] & 0xff) << 8) + (fileContents[i4 + 3] & 0xff);
        }
        // Word 37 carries the vibration setting in bit 8, which runActions reads back.
        if(vibrationEnabled)
            menuScript[37] |= 0x100;
        // Words 38, 40 and 3 lose bit 25, so they are no longer selectable entries.
        menuScript[38] &= 0xfdffffff;
        menuScript[40] &= 0xfdffffff;
        menuScript[3] &= 0xfdffffff;
        // With no language chosen, the menu opens on the language list at word 51, with no back
        // label.
        if(languageIndex == 0)
        {
            programCounter = 51;
            rightLabelIndex = 0;
            return;
        }
        rightLabelIndex = 160;
    }

    private void loadTrackData()
    {
        SpriteFrame spriteFrames[] = null;
        byte idMap[] = new byte[1];
        boolean isObjectLoad = false;
        switch(raceLoadStep)
        {
            case 0:
                releaseTextBuffers();
                // Step 0 reads the map and the object type table and creates 128 sprite slots.
                trackData = readData(trackResourceIds[trackIndex]);
                tileTypes = readData(1024);
                tileSprites = new SpriteFrame[128];
                break;

            case 1:
            {
                byte[] all = readData(6162);
                byte[] part = new byte[52];
                // Step 1 loads the skier sprites with the racer's 52-byte palette slice.
                System.arraycopy(all, 52 * selectedIndex[currentPlayer], part, 0, 52);
                skierSprites = loadSpritesFromData(6144, part);
                break;
            }

            case 2:
                if(soundMode == 2)
                {
                    stopAllChannels();
                    sound.play(1, 4102, 1, 0);
                    sound.play(2, 4103, 1, 0);
                    sound.play(5, 4100, 1, 0);
                    sound.play(4, 4101, 1, 0);
                }
                // Steps 2 to 10 each load one sprite sheet, with an id map that places its frames
                // in slots.
                spriteFrames = loadSprites(0x80e);
                idMap = readData(0x804);
                break;

            case 3:
                spriteFrames = loadSprites(0x811);
                idMap = readData(0x807);
                break;

            case 4:
                spriteFrames = loadSprites(0x80b);
                idMap = readData(0x801);
                break;

            case 5:
                spriteFrames = loadSprites(0x812);
                idMap = readData(0x808);
                break;

            case 6:
                spriteFrames = loadSprites(0x80d);
                idMap = readData(0x803);
                break;

            case 7:
                // Step 7 fills objectSprites instead of tileSprites.
                objectSprites = new SpriteFrame[0x24];
                spriteFrames = loadSprites(0x80a);
                idMap = readData(0x800);
                isObjectLoad = true;
                break;

            case 8:
                spriteFrames = loadSprites(0x810);
                idMap = readData(0x806);
                break;

            case 9:
                spriteFrames = loadSprites(0x80f);
                idMap = readData(0x805);
                break;

            case 10:
                spriteFrames = loadSprites(0x80c);
                idMap = readData(0x802);
                break;

            case 11:
                particleSprites = loadSprites(0x814);
                sideRight = loadSprites(0x809)[0];
                sideLeft = loadSprites(0x813)[0];
                // Map objects are decoded only for the first player; the second run reuses the
                // shifted map.
                if(currentPlayer == 0)
                    decodeMapObjects();
                break;

            case 12:
                // Step 12 resets the race and skier state and opens the draw window at indexes -1
                // to 99.
                initRaceState();
                initSkierState();
                drawStart = -1;
                drawEnd = 99;
                trackData = null;
                break;

            default:
                break;
        }
        // A negative id takes the next sprite, other ids reuse the current one.
        if(spriteFrames != null)
        {
            SpriteFrame target[];
            if(isObjectLoad)
                target = objectSprites;
            else
                target = tileSprites;
            int spriteToLoadIndex = 0;
            for(int i1 = 0; i1 < idMap.length; i1++)
            {
                int entry = idMap[i1];
                boolean signed = entry < 0;
                // A negative entry names slot entry + 128. Example: entries -125, 5, -121 put
                // frame 0 in slot 3, frame 1 in slot 5 and frame 1 in slot 7.
                target[signed ? entry + 0x80 : entry] = spriteFrames[signed ? spriteToLoadIndex++ : spriteToLoadIndex];
            }
        }
        // Slots 0x25 to 0x2a get the first frame of each six-frame object group, so sizing and
        // culling can go through tileSprites. drawTrack maps these slots back to objectSprites[(id
        // - 0x25) * 6 + crowd kind].
        if(isObjectLoad)
            for(int i2 = 0; i2 < 6; i2++)
                tileSprites[0x25 + i2] = objectSprites[i2 * 6];

        finishLoad();
    }

    private void decodeMapObjects()
    {
        // Three bytes per object, at most 797 objects.
        mapSize = trackData.length / 3;
        if(mapSize > 797)
            mapSize = 797;
        int checkPointIndex = 0;
        for(int i2 = 0; i2 < mapSize; i2++)
        {
            int i3 = i2 * 3;
            mapObjects[i2] = trackData[i3];
            // x has 10 bits: the second byte times 4 plus the low two bits of the third. The upper
            // six bits of the third byte are the y step from the previous object. Example: bytes
            // 0x10 and 0x0D give x 65 and a step of 3.
            mapX[i2] = (trackData[i3 + 1] & 0xff) << 2;
            byte b1 = trackData[i3 + 2];
            mapX[i2] |= b1 & 3;
            int i4 = (trackData[i3 + 2] & 0xff) >> 2;
            if(i2 > 0)
                mapY[i2] = (mapY[i2 - 1] >> 8) + i4;
            else
                mapY[i2] = i4;
            mapY[i2] <<= 8;
            mapX[i2] <<= 8;
            // Objects 0x38 and 0x1d become checkpoints, in map order.
            if(mapObjects[i2] == 0x38 || mapObjects[i2] == 0x1d)
            {
                checkpoints[checkPointIndex] = i2;
                checkPointIndex++;
            }
        }
    }

    private void runActions(int action)
    {
        int savedPc = programCounter;
        int word;
        // kind (bits 26 and up) picks what confirm does; target (bits 8 to 15) is the jump
        // address.
        int kind = (word = menuScript[programCounter]) >> 26;
        int target = word >> 8 & 0xff;
        switch(action)
        {
            case 1:
                // Up and down move between entries and play the move sound, except on entries 8,
                // 29 and 31.
                savedPc = findPrevStop(savedPc);
                if(programCounter != 8 && programCounter != 29 && programCounter != 31)
                    playSound(1);
                break;

            case 2:
                // On the best-times screen (word 56), left and right step through tracks 0 to 11.
                if(programCounter == 56)
                {
                    if(savedSlot > 0)
                    {
                        savedSlot--;
                        requestRepaint();
                    }
                    rowNames = saveNames[savedSlot];
                    rowValues = saveTimes[savedSlot];
                }
                break;

            case 5:
                if(programCounter == 56)
                {
                    if(savedSlot < 11)
                    {
                        savedSlot++;
                        requestRepaint();
                    }
                    rowNames = saveNames[savedSlot];
                    rowValues = saveTimes[savedSlot];
                }
                break;

            case 6:
                savedPc = findNextStop(savedPc, true);
                if(programCounter != 8 && programCounter != 29 && programCounter != 31)
                    playSound(1);
                break;

            case 8:
                switch(kind)
                {
                    // Kind 0 jumps to another screen; the screen code at the current block end
                    // says what the choice means.
                    case 0:
                    {
                        int op;
                        switch(op = menuScript[findBlockEnd()] & 0xff)
                        {
                            case 52:
                            {
                                int textId = 0x1405;
                                switch(word & 0xff)
                                {
                                    // Language entries 154 to 157 set languageIndex to 1 to 4 and
                                    // reload the text.
                                    case 154:
                                        languageIndex = 1;
                                        break;

                                    case 155:
                                        languageIndex = 2;
                                        textId = 0x1406;
                                        break;

                                    case 156:
                                        languageIndex = 3;
                                        textId = 0x1407;
                                        break;

                                    case 157:
                                        languageIndex = 4;
                                        textId = 0x1408;
                                        break;

                                    default:
                                        break;
                                }
                                if(programCounter > 51)
                                    rightLabelIndex = 160;
                                loadTextTable(textId);
                                saveSettings();
                                break;
                            }

                            // Cup choice: picking a different cup resets the track to 0.
                            case 56:
                                if(lastValue >= 0)
                                {
                                    if(cupIndex != lastValue)
                                        cupTrack = 0;
                                    cupIndex = lastValue;
                                }
                                break;

                            case 77:
                                if(lastValue >= 0)
                                    cupTrack = lastValue;
                                break;

                            default:
                                break;
                        }
                        // Three cups of four tracks each; for example, cup 2 with track 1 is track
                        // 9.
                        trackIndex = cupIndex * 4 + cupTrack;
                        // Jumps push a return address, except from the language list, which pops
                        // one instead.
                        if(op != 52)
                        {
                            returnStack[returnTop] = programCounter;
                            returnTop++;
                        } else if(returnTop > 0)
                        {
                            returnTop--;
                        }
                        // A target that is not an entry moves on to the next entry.
                        if((menuScript[target] & 0x2000000) == 0)
                            target = findNextStop(target, false);
                        programCounter = target;
                        // On the cup or track list, the cursor starts on the saved cup or track.
                        switch(menuScript[findBlockEnd()] & 0xff)
                        {
                            case 56:
                                for(int j6 = 0; j6 < cupIndex; j6++)
                                    target = findNextStop(target, false);
                                break;

                            case 77:
                                for(int j6 = 0; j6 < cupTrack; j6++)
                                    target = findNextStop(target, false);
                                break;

                            case 78:
                                saveSettings();
                                break;

                            default:
                                break;
                        }
                        savedPc = target;
                        break;
                    }

                    case 1:
                        // Kind 1 returns to the pushed address.
                        returnTop--;
                        savedPc = returnStack[returnTop];
                        break;

                    case 2:
                        // Kind 2 toggles bit 8 of the entry, and vibrationEnabled follows word 37.
                        if((word & 0x100) == 0)
                            menuScript[programCounter] |= 0x100;
                        else
                            menuScript[programCounter] &= ~0x100;
                        vibrationEnabled = (menuScript[37] & 0x100) != 0;
                        break;

                    case 3:
                    case 4:
                    {
                        // Cycles through the comma separated choices of the entry
                        int count = 1;
                        String text = getString(word >> 8 & 0xff);
                        for(int i5 = 0; i5 < text.length(); i5++)
                            if(text.charAt(i5) == ',')
                                count++;
                        // The choice index in bits 16 to 18 wraps by the number of choices. With
                        // three comma-separated choices, index 2 becomes 0.
                        int next = ((word >> 16 & 7) + 1) % count;
                        menuScript[programCounter] = word & ~0x70000 | next << 16;
                        break;
                    }

                    case 5:
                        // Sound modes cycle 0, 1, 2, 0: (m + 4) % 3 is m + 1 modulo 3.
                        soundMode = (soundMode + 3 + 1) % 3;
                        sound.setEnabled(soundMode > 0);
                        if(soundMode == 1)
                        {
                            playTune(4104);
                            break;
                        }
                        if(soundMode == 2)
                        {
                            stopAllChannels();
                            sound.play(1, 4102, 1, 0);
                            playSound(1);
                            break;
                        }
                        playSound(127);
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
        // lastProgramCounter keeps the entry that was acted on, and programCounter moves to the
        // new one.
        lastProgramCounter = programCounter;
        programCounter = savedPc;
        if(programCounter == 0)
            rightLabelIndex = 160;
    }

    private static int findNextStop(int searchIndex, boolean moveUp)
    {
        // Moves forward to the next entry (bit 25), stopping before a word with bit 22. With
        // moveUp it then walks back to an entry, so the cursor stays put on the last entry.
        while((menuScript[searchIndex + 1] & 0x400000) == 0)
        {
            searchIndex++;
            if((menuScript[searchIndex] & 0x2000000) != 0)
                break;
        }
        if(moveUp)
        {
            while((menuScript[searchIndex] & 0x2000000) == 0)
                searchIndex--;
        }
        return searchIndex;
    }

    private static int findPrevStop(int searchIndex)
    {
        int found = searchIndex;
        // Walks back to the nearest entry, but not past a word with bit 23. If none is found, the
        // start index is returned.
        while((menuScript[searchIndex] & 0x800000) == 0)
        {
            searchIndex--;
            if((menuScript[searchIndex] & 0x2000000) != 0)
                found = searchIndex;
            if((menuScript[searchIndex] & 0x2000000) != 0)
                break;
        }
        return found;
    }

    private void initRaceState()
    {
        skierX = 88;
        skierY = 55;
        startX = 0;
        startY = 0;
        finishLineY = 30000;
        rankComputed = false;
        rankIndex = 7;
        nearFinish = false;
        initOpponents();
        checkpointTimes[0] = 0;
        checkpointTimes[1] = 0;
        checkpointTimes[2] = 0;
        finishedCount = 0;
        splitTimer = 0;
        timesDirty = true;
        checkpointIndex = 0;
        // Start markers are ids 100 to 102, and the last one found wins; id 124 is the finish
        // line.
        for(int i3 = 0; i3 < mapSize; i3++)
        {
            if(mapObjects[i3] >= 100 && mapObjects[i3] <= 102)
            {
                startX = (mapX[i3] >> 8) + 50;
                startY = (mapY[i3] >> 8) + 50;
            }
            if(mapObjects[i3] == 124)
                finishLineY = mapY[i3];
        }
        // Shifts the whole map so the start marker sits 50 pixels left of and above the skier.
        // With skierX 88 and a marker at x 300, startX is 350 and every x moves by -262, putting the
        // marker at 38. A second run finds startX 88 and shifts by nothing.
        for(int i3 = 0; i3 < mapSize; i3++)
        {
            mapX[i3] += skierX - startX << 8;
            mapY[i3] += skierY - startY << 8;
        }
        finishDistance = finishLineY - startY << 8;
        mph = 0;
        boostBar = 1500;
        cameraX = 0;
        cameraY = 0;
        viewY = 56320 + cameraY;
        velocityY = 0;
        velocityX = 0;
        // Penalties are cleared only before the first player's run, so both players' counts
        // survive to the results.
        if(currentPlayer == 0)
        {
            penalties[0] = 0;
            penalties[1] = 0;
        }
        // lastGateObject -1 lets the first gate be judged.
        lastGateObject = -1;
        crowdCount = 0;
        gateCount = 0;
        particleCount = 0;
        crashed = false;
        collisionCode = 0;
        touchedIndex = -1;
        farLeftIdx = -1;
        farRightIdx = -1;
    }

    private void initSkierState()
    {
        // Points straight down, with speed 10 and full boost.
        heading = 180;
        steerAngle = heading << 8;
        displayHeading = steerAngle;
        baseSpeedCap = 1536;
        speedCap = baseSpeedCap;
        speed = 10;
        boost = 4096;
        boostDecay = 0;
        crashed = false;
        // skiStats holds grip, turnRate and boostDrain for each setup; skiSetup 0 to 4 picks the
        // row.
        int j2 = skiSetup[currentPlayer] * 3;
        grip = skiStats[j2++];
        turnRate = skiStats[j2++];
        boostDrain = skiStats[j2];
        jumpHeight = 0;
        jumpVel = 0;
        airborne = false;
        driveState = 0;
        stumbleTimer = 0;
        // 2174 starts the first stage of the start animation in updatePhysics.
        startAnimTimer = 2174;
    }

    private void initOpponents()
    {
        if(playerCount == 2)
        {
            if(currentPlayer == 0)
            {
                // Large placeholders for the first player's run; ranks are not shown with two
                // players. During the second run, targetTimes holds the first player's times.
                targetTimes[0] = 500000;
                targetTimes[1] = 600000;
                targetTimes[2] = 700000;
                return;
            }
            targetTimes[0] = checkpointTimes[0];
            targetTimes[1] = checkpointTimes[1];
            targetTimes[2] = checkpointTimes[2];
            return;
        }
        // Single player: each byte of the track's splitTargets entry, minus 5, gives a split
        // target in seconds. A byte of 35 gives 30000.
        for(int i1 = 0; i1 < 3; i1++)
            targetTimes[i1] = ((splitTargets[trackTextOrder[trackIndex]] >> (i1 << 3) & 0xff) - 5) * 1000;
    }

    private int handleAction()
    {
        // Returns the entry's position in its list on confirm, or -1 otherwise.
        int savedPc = -1;
        int word;
        int op = (word = menuScript[programCounter]) & 0xff;
        // Bit 21 skips the info-screen handling further down.
        int skipScreens = (word & 0x200000) != 0 ? 1 : 0;
        switch(op)
        {
            case 55:
                arrowWidth = hudSprites[2].width;
                switch(keyAction)
                {
                    case 2:
                        // Left steps back one racer (+14 mod 15) and right steps forward (+16 mod
                        // 15), so stepping back from 0 gives 14.
                        charIndex[currentPlayer] = (charIndex[currentPlayer] + 14) % 15;
                        showPlayerPicker();
                        break;

                    case 5:
                        charIndex[currentPlayer] = (charIndex[currentPlayer] + 16) % 15;
                        showPlayerPicker();
                        break;

                    case 29:
                        rightLabelIndex = 160;
                        break;

                    default:
                        break;
                }
                break;

            case 78:
                switch(keyAction)
                {
                    case 2:
                        // Ski setups wrap the same way over 5.
                        skiIndex[currentPlayer] = (skiIndex[currentPlayer] + 4) % 5;
                        showSkiPicker();
                        break;

                    case 5:
                        skiIndex[currentPlayer] = (skiIndex[currentPlayer] + 6) % 5;
                        showSkiPicker();
                        break;

                    default:
                        break;
                }
                break;

            case 126:
            {
                // Name entry with the phone keypad
                char key;
                switch(key = (char)keyAction)
                {
                    // Left writes '#' at the cursor and moves back one place; the next key then
                    // writes in place.
                    case 2:
                        letterIndex = 0;
                        if(nameCursor > 0)
                        {
                            nameBuffer[nameCursor--] = '#';
                            nameAdvance = true;
                        }
                        break;

                    // Right moves on only past a filled place.
                    case 5:
                        letterIndex = 0;
                        if(nameCursor < 7 && nameBuffer[nameCursor] != '#')
                            nameCursor++;
                        break;

                    case '0':
                    case '1':
                        letterIndex = 0;
                        // 0 and 1 type themselves: into the current place if it is empty or was
                        // just deleted, otherwise into the next one, and the cursor then moves on.
                        // At the last place the character overwrites it.
                        if(nameCursor < 7)
                        {
                            boolean overwrite = nameAdvance || nameBuffer[nameCursor] == '#';
                            int nc;
                            if(overwrite)
                            {
                                nc = nameCursor;
                                nameCursor = nc + 1;
                            } else
                            {
                                nc = nameCursor + 1;
                                nameCursor = nc;
                            }
                            nameBuffer[nc] = key;
                            break;
                        }
                        nameBuffer[nameCursor] = key;
                        break;

                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                    {
                        // Multi-tap: repeating the same key cycles through its letters (2, 2, 2, 2
                        // gives A, B, C, 2). A new key first moves past a filled place.
                        byte digit = (byte)(key - 48);
                        if(key != lastKey)
                        {
                            letterIndex = 0;
                            if(!nameAdvance && nameCursor < 7 && nameBuffer[nameCursor] != '#')
                                nameCursor++;
                        }
                        nameBuffer[nameCursor] = keyLetters[digit][letterIndex];
                        if(++letterIndex == keyLetters[digit].length)
                            letterIndex = 0;
                        nameAdvance = false;
                        break;
                    }

                    default:
                        break;
                }
                lastKey = key;
                requestRepaint();
                break;
            }

            default:
                break;
        }
        if(keyAction == 8)
        {
            // opNext is the screen code. savedPc becomes the number of entries above this one in
            // its list, for example 2 for the third entry.
            int opNext = menuScript[findBlockEnd()] & 0xff;
            savedPc = 0;
            int bg1 = programCounter;
            while((menuScript[bg1] & 0x800000) == 0)
            {
                bg1--;
                if((menuScript[bg1] & 0x2000000) != 0)
                    savedPc++;
            }
            switch(opNext)
            {
                case 54:
                    // Opening best times from an entry with op 53 shows track 0 with no
                    // highlighted row.
                    if(op == 53)
                    {
                        savedSlot = 0;
                        selectedRow = -1;
                        itemCount = 5;
                        rowNames = saveNames[savedSlot];
                        rowValues = saveTimes[savedSlot];
                        leftLabelIndex = 162;
                        rightLabelIndex = 162;
                    }
                    break;

                case 55:
                    // Two players confirm their racers in turn, and the HUD icon returns after the
                    // second.
                    if(playerCount == 2)
                    {
                        if(currentPlayer == 0)
                        {
                            selectedIndex[0] = charIndex[currentPlayer];
                            currentPlayer = 1;
                            showPlayerPicker();
                        } else
                        {
                            selectedIndex[1] = charIndex[currentPlayer];
                            currentPlayer = 0;
                            showHud = true;
                        }
                    } else
                    {
                        selectedIndex[0] = charIndex[currentPlayer];
                        showHud = true;
                    }
                    requestRepaint();
                    break;

                case 77:
                    loadPhase(false, false);
                    break;

                case 78:
                    // The last player's ski confirm loads the next phase and shows the
                    // confirmation text for the cup.
                    if(currentPlayer == playerCount - 1)
                    {
                        loadPhase(false, false);
                        showConfirmBox();
                    }
                    if(playerCount == 2)
                    {
                        if(currentPlayer == 0)
                        {
                            skiSetup[0] = skiIndex[currentPlayer];
                            currentPlayer = 1;
                            showSkiPicker();
                        } else
                        {
                            skiSetup[1] = skiIndex[currentPlayer];
                            currentPlayer = 0;
                            showHud = false;
                        }
                    } else
                    {
                        skiSetup[0] = skiIndex[currentPlayer];
                        showHud = false;
                    }
                    requestRepaint();
                    break;

                case 126:
                    nameEntry = false;
                    break;

                case 129:
                    // Confirming on screen 129 starts the dial with a clean charge.
                    chargeCount = -1;
                    accumSpin = 0;
                    fireHeld = false;
                    finishDelay = 0;
                    requestRepaint();
                    state = 12;
                    playRandomTune();
                    loadPhase(false, false);
                    break;

                default:
                    break;
            }
            if(skipScreens == 0)
            {
                // Entries 0 and 1 start a one- or two-player game. Entries 3, 4, 6 and 7 open an
                // info text screen in state 101, and entry 5 only changes the label.
                switch(programCounter)
                {
                    case 0:
                    case 1:
                    {
                        loadPhase(false, false);
                        int topY = 6 + lineHeight;
                        // Centres the portrait, name panel and labels between the title and y 208.
                        // With a 12-pixel font and 60-pixel portraits, portraitsTop is 18 + 19 +
                        // 12 = 49.
                        portraitsTop = topY + (208 - topY - (12 + portraits[0].height + 12 + 26 + 12 + lineHeight * 3 / 2 + 12)) / 2 + 12;
                        panelTop = portraitsTop + portraits[0].height + 12;
                        labelsTop = panelTop + 26 + lineHeight / 2 + 12;
                        lineTop = panelTop + 26 + 12;
                        rightLabelIndex = 162;
                        leftLabelIndex = 166;
                        // Entry 0 is one player and entry 1 is two.
                        playerCount = programCounter == 0 ? 1 : 2;
                        currentPlayer = 0;
                        arrowWidth = hudSprites[2].width;
                        showPlayerPicker();
                        if(!portraitsNeeded)
                            showHud = false;
                        requestRepaint();
                        return savedPc;
                    }

                    case 3:
                    case 4:
                    case 7:
                        break;

                    case 5:
                        rightLabelIndex = 162;
                        return savedPc;

                    case 6:
                        // Entry 6 frees the portraits, then loads its own backdrop.
                        background2 = null;
                        for(int i1 = 0; i1 < 15; i1++)
                            portraits[i1] = null;
                        portraitsNeeded = true;
                        smallFont = null;
                        background2 = loadImage(0x416);
                        showHud = false;
                        break;

                    default:
                        return savedPc;
                }
                // The screen text goes through dynamicText and the -3 in textCodes.
                dynamicText = new String[1];
                dynamicText[0] = getString(menuTextIds[programCounter - 2]);
                if(programCounter == 7)
                    dynamicText[0] = new StringBuffer().append(getString(190)).append(dynamicText[0]).append("0.8.17").toString();
                leftLabelIndex = 162;
                rightLabelIndex = 162;
                savedState = state;
                state = 101;
                layoutText(textCodes, textFlags, 13, 125, 150, 70, 200, 0xffffff, 16763648);
                scrollable = true;
                requestRepaint();
            } else if(op == 83)
            {
                // With bit 21 set, op 83 starts name entry instead.
                nameEntry = true;
                requestRepaint();
            }
        }
        return savedPc;
    }

    private void showPlayerPicker()
    {
        scrollable = false;
        screenTextIds[0] = 22 + charIndex[currentPlayer];
        screenTextFlags[0] = 4;
        // The second player sees text 60 while on the first player's racer.
        if(currentPlayer == 1 && charIndex[currentPlayer] == selectedIndex[0])
            screenTextIds[0] = 60;
        int half = arrowWidth << 1;
        int h1;
        // The text width leaves room for two arrows on each side and is at least 84 pixels. For
        // example, arrows 20 wide give a width of 103 placed at x 39.
        if((h1 = 176 - half - half + 7) < 84)
            h1 = 84;
        layoutText(screenTextIds, screenTextFlags, 181 - h1 >> 1, lineTop, h1, lineHeight * 3, 7, 0, 0);
    }

    private void showSkiPicker()
    {
        scrollable = false;
        menuIds[0] = 0x6f;
        menuIds[1] = -1;
        menuIds[2] = 0x6a;
        menuStyles[0] = 66;
        menuStyles[1] = 2;
        menuStyles[2] = 2;
        // Measured once at full screen with setup 2's strings (0x6f and 0x6a) and widened by a
        // quarter, then laid out again with the current setup's strings.
        menuWidth = layoutText(menuIds, menuStyles, 0, 0, 176, 220, 10, 0xffffff, 16763648);
        menuWidth += menuWidth >> 2;
        menuIds[0] = 0x6d + skiIndex[currentPlayer];
        menuIds[1] = -1;
        menuIds[2] = 0x68 + skiIndex[currentPlayer];
        menuHeight = lineHeight * 5;
        // The box extends mostly to the right of centre and sits three arrow heights above y 208.
        menuX = 88 - menuWidth / 3;
        arrowHeight = hudSprites[2].height;
        menuY = 208 - arrowHeight * 3 - menuHeight;
        layoutText(menuIds, menuStyles, menuX, menuY, menuWidth, menuHeight, 10, 0xffffff, 16763648);
        menuWidth += 8;
        menuX -= 6;
    }

    private void showConfirmBox()
    {
        scrollable = true;
        // Text 129 + cup, in the lower text box, with scrolling.
        screenTextIds[0] = 129 + cupIndex;
        screenTextFlags[0] = 2;
        layoutText(screenTextIds, screenTextFlags, 6, lineBaseY, 164, lineTextHeight, 25, 0xffffff, 16763648);
    }

    public final void paint(Graphics graphics)
    {
        // Nothing is drawn once an exit is pending.
        if(pendingExit)
            return;
        setupGraphics(graphics);
        switch(state)
        {
            case -2:
                // Overlays redraw the dial or track beneath them, then a banner at y 110. The
                // give-up prompt uses labels 3 and 4, and the pause prompt uses label 5 on both
                // keys.
                if(super.fullRedraw)
                {
                    if(savedState == 12)
                        drawDial(graphics);
                    if(savedState == 14)
                        drawTrack(graphics, false);
                    clipX = 0;
                    clipY = 110;
                    clipWidth = 176;
                    drawBackdrop(graphics);
                    graphics.setColor(0);
                    drawText(graphics, labels[0], 88, 110, 17);
                    rightLabelIndex = 4;
                    leftLabelIndex = 3;
                    drawSoftKeys(graphics);
                    return;
                }
                break;

            case -1:
                if(super.fullRedraw)
                {
                    if(savedState == 12)
                        drawDial(graphics);
                    if(savedState == 14)
                        drawTrack(graphics, false);
                    clipX = 0;
                    clipY = 110;
                    clipWidth = 176;
                    drawBackdrop(graphics);
                    graphics.setColor(0);
                    drawText(graphics, labels[2], 88, 110, 17);
                    rightLabelIndex = 5;
                    leftLabelIndex = 5;
                    drawSoftKeys(graphics);
                }
                finishLoad();
                return;

            case 1:
            case 2:
            case 3:
            case 4:
                // Splash states draw their image; state 4 also draws the soft keys with label 0.
                if(super.fullRedraw)
                    drawLogo(graphics);
                if(state == 4)
                {
                    leftLabelIndex = 0;
                    rightLabelIndex = 0;
                    drawSoftKeys(graphics);
                    return;
                }
                break;

            case 5:
                if(super.fullRedraw)
                {
                    // The screen code at programCounter picks the menu view; any other code gives
                    // a list menu.
                    switch(menuScript[programCounter] & 0xff)
                    {
                        case 55:
                            drawBackground(graphics);
                            drawTitleBar(graphics, playerCount == 2 ? currentPlayer + 1 : 0);
                            drawSoftKeys(graphics);
                            drawRacerPicker(graphics);
                            break;

                        case 78:
                            drawBackground(graphics);
                            drawTitleBar(graphics, playerCount == 2 ? currentPlayer + 1 : 0);
                            drawSoftKeys(graphics);
                            drawSkiPicker(graphics);
                            break;

                        case 120:
                            drawHighScores(graphics, true);
                            break;

                        case 126:
                        {
                            drawBackground(graphics);
                            drawTitleBar(graphics, 0);
                            drawSoftKeys(graphics);
                            // Name box: two lines plus padding, with eight letters spaced by the
                            // width of "W." and the letter at the cursor highlighted.
                            int boxH = 2 + lineHeight << 1;
                            int boxTop = 220 - boxH - (lineHeight + 3) * 3 - 12;
                            graphics.setColor(0);
                            drawText(graphics, getString(187), 88, boxTop, 17);
                            boxTop += lineHeight + 3;
                            int letterW = stringWidth("W.");
                            drawTextBox(graphics, 86 - letterW * 5, boxTop, letterW * 10, boxH);
                            int letterX = 88 - letterW * 4;
                            for(int i5 = 0; i5 < 8; i5++)
                            {
                                graphics.setColor(0xffffff);
                                if(i5 == nameCursor)
                                    graphics.setColor(16763648);
                                drawText(graphics, "" + nameBuffer[i5], letterX, boxTop + (boxH - lineHeight >> 1), 20);
                                letterX += letterW;
                            }
                            graphics.setColor(0);
                            drawText(graphics, getString(188), 88, boxTop + (boxH + 3), 17);
                            break;
                        }

                        case 129:
                            graphics.setColor(0xffffff);
                            graphics.fillRect(0, 0, 176, 220);
                            graphics.drawImage(background, 88, 0, 17);
                            titleLogo.drawFrame(graphics, 88 - 4 * titleLogo.width / 6, lineBaseY - 6 - titleLogo.height, 0);
                            drawSoftKeys(graphics);
                            drawWrapped(graphics, true);
                            break;

                        default:
                            drawOptionMenu(graphics);
                            return;
                    }
                }
                break;

            case 12:
                drawDial(graphics);
                return;

            case 13:
                // Race loading draws the finished dial once, then one bar square per step: step n
                // sits at x 14n, so step 12 is at 168.
                if(chargeCount == 2)
                {
                    drawDial(graphics);
                    chargeCount = -1;
                    graphics.setColor(12631757);
                    graphics.fillRect(0, 208, 176, 12);
                }
                graphics.setColor(65280);
                graphics.fillRect(raceLoadStep * 14, 196, 12, 12);
                graphics.setColor(102);
                graphics.drawRect(0, 196, 175, 12);
                graphics.setColor(12435150);
                return;

            case 14:
                drawTrack(graphics, true);
                break;

            case 100:
            case 101:
                if(super.fullRedraw)
                {
                    drawBackground(graphics);
                    if(state != 100)
                        drawTitleBar(graphics, 0);
                    drawWrapped(graphics, true);
                    return;
                }
                break;

            case 200:
                if(super.fullRedraw && actionDone)
                {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, 176, 220);
                    graphics.drawImage(background, 88, 0, 17);
                    titleLogo.drawFrame(graphics, 88 - 4 * titleLogo.width / 6, lineBaseY - 6 - titleLogo.height, 0);
                    drawWrapped(graphics, true);
                    drawSoftKeys(graphics);
                    return;
                }
                break;

            case 201:
                if(super.fullRedraw)
                {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, 176, 220);
                    graphics.drawImage(background2, 88, 0, 17);
                    drawWrapped(graphics, true);
                    drawSoftKeys(graphics);
                    return;
                }
                break;

            case 202:
            case 210:
                if(super.fullRedraw)
                {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, 176, 220);
                    graphics.drawImage(background, 88, 0, 17);
                    int i1 = listTopY;
                    drawTextBox(graphics, 8, i1, 160, 13 * (visibleRows + 3));
                    i1 += 6;
                    // A single player gets a scroll bar for the 15 places.
                    if(playerCount == 1 && maxVisibleRows > 1)
                    {
                        int barY = i1 + 26;
                        int barH = 13 * (visibleRows - 1) + lineHeight;
                        graphics.setColor(16775019);
                        graphics.drawRect(160, barY, 5, barH);
                        barY++;
                        graphics.fillRect(160, barY + selection * barH / maxVisibleRows, 5, barH / maxVisibleRows);
                    }
                    graphics.setColor(16763648);
                    drawText(graphics, getString(92 + trackTextOrder[trackIndex]), 88, i1, 17);
                    i1 += 13;
                    // With two players only two rows are shown.
                    int rows = playerCount == 2 ? 2 : visibleRows;
                    // With two players only their two results are ranked
                    if(playerCount == 2)
                    {
                        int currentPlacement = 0;
                        int nextPlacement = 1;
                        // p1Time is the first player's finish, held in targetTimes during the
                        // second run, plus that player's penalties.
                        int p1Time = targetTimes[2] + penalties[0] * 1000;
                        int p2Time = checkpointTimes[2] + penalties[1] * 1000;
                        if(p1Time > p2Time)
                        {
                            currentPlacement = 1;
                            nextPlacement = 0;
                        }
                        slotTimes[currentPlacement] = p1Time;
                        slotTimes[nextPlacement] = p2Time;
                        slotOrder[currentPlacement] = selectedIndex[0];
                        slotOrder[nextPlacement] = selectedIndex[1];
                    }
                    for(int i2 = 0; i2 < rows; i2++)
                    {
                        if(playerCount != 2)
                        {
                            // The player's own place is highlighted.
                            if(i2 + selection == rankIndex)
                                graphics.setColor(16763648);
                            else
                                graphics.setColor(0xffffff);
                        }
                        i1 += 13;
                        int i3 = selection + 1 + i2;
                        graphics.drawImage(racerFlags[slotOrder[i2 + selection]], 88, i1, 17);
                        int i4 = 0;
                        textBuilder.setLength(0);
                        // Places below 10 are shifted by one digit width, so the names line up.
                        if(i3 < 10)
                            i4 = stringWidth("0");
                        textBuilder.append(i3).append(": ").append(getString(37 + slotOrder[i2 + selection]));
                        drawText(graphics, textBuilder.toString(), 16 + i4, i1, 20);
                        drawText(graphics, formatTime(slotTimes[selection + i2] / 10, false), 152, i1, 24);
                        drawTitleBar(graphics, 0);
                    }
                    drawSoftKeys(graphics);
                    return;
                }
                break;

            case 203:
                if(super.fullRedraw)
                {
                    setupGraphics(graphics);
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, 176, 220);
                    graphics.drawImage(background, 88, 0, 17);
                    // Podium order from left to right is second, first, third, with tops at 13, 22
                    // and 30 for places 0, 1 and 2.
                    int[] order = {1, 0, 2};
                    for(int i1 = 0; i1 < 3; i1++)
                    {
                        int slot = order[i1];
                        int top = 220 * (6 + slot * 4) / 100;
                        int x;
                        if(i1 == 0)
                            x = 8 + (podiumFigures[0].getWidth() >> 1);
                        else if(i1 == 1)
                            x = 88;
                        else
                            x = 168 - (podiumFigures[0].getWidth() >> 1);
                        graphics.drawImage(podiumFigures[slot], x, top, 17);
                        // Each block sits lower by a quarter of its height per place.
                        int y = 208 - podiumBlocks[0].height + (podiumBlocks[0].height >> 2) * slot;
                        setClipArea(graphics, 0, 0, 176, 208 - (podiumBlocks[0].height * 3 >> 3));
                        podiumStep.drawFrame(graphics, x - (podiumStep.width >> 1), y, 0);
                        podiumStep.drawFrame(graphics, x - (podiumStep.width >> 1), y - 12, 0);
                        setupGraphics(graphics);
                        y -= 3;
                        podiumBlocks[slot].drawFrame(graphics, x, y, 0);
                        y -= 3;
                        placeLabels[slot].drawFrame(graphics, x, y - 2, 0);
                    }
                    drawSoftKeys(graphics);
                    return;
                }
                break;

            case 204:
            case 205:
            case 206:
            case 208:
            case 209:
                return;

            case 207:
            case 300:
                if(super.fullRedraw)
                {
                    drawHighScores(graphics, false);
                    return;
                }
                break;

            default:
                break;
        }
    }

    private void drawHighScores(Graphics graphics, boolean arrows)
    {
        int leftPadding = stringWidth("10:");
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 176, 220);
        drawBackground(graphics);
        drawSoftKeys(graphics);
        drawTitleBar(graphics, 0);
        graphics.setColor(0);
        // With 5 rows and 12-pixel lines, the box is 104 high and its top is at 97.
        int boxH = lineHeight * (itemCount + 2 + 2) - 4;
        int rowY = 208 - boxH - 7;
        drawTextBox(graphics, 17, rowY, 142, boxH);
        rowY += lineHeight >> 1;
        int maxNameW = 0;
        for(int i1 = 0; i1 < itemCount; i1++)
            maxNameW = Math.max(maxNameW, stringWidth(rowNames[i1]));
        rowY += 2;
        int columnX = 17 + leftPadding + 6;
        drawText(graphics, getString(92 + trackTextOrder[savedSlot]), 88, rowY, 17);
        // Each arrow shows only when another track lies in that direction.
        if(arrows)
        {
            if(savedSlot != 0)
                hudSprites[1].drawFrame(graphics, 20, rowY + (hudSprites[1].height >> 1), 0);
            if(savedSlot < 11)
                hudSprites[2].drawFrame(graphics, 156, rowY + (hudSprites[1].height >> 1), 0);
        }
        rowY += lineHeight << 1;
        for(int i1 = 0; i1 < itemCount; i1++)
        {
            graphics.setColor(0xffffff);
            if(i1 == selectedRow)
                graphics.setColor(16763648);
            textBuilder.setLength(0);
            // The place number is right-aligned at columnX, the name left-aligned after it, and
            // the time right-aligned at 153.
            textBuilder.append(i1 + 1).append(':');
            drawText(graphics, textBuilder.toString(), columnX, rowY, 24);
            textBuilder.setLength(0);
            textBuilder.append(' ').append(rowNames[i1]);
            drawText(graphics, textBuilder.toString(), columnX, rowY, 20);
            drawText(graphics, formatTime(rowValues[i1] / 10, false), 153, rowY, 24);
            rowY += lineHeight;
        }
    }

    private void drawTrack(Graphics g, boolean withHud)
    {
        g.setColor(12631757);
        g.fillRect(0, 0, 176, 220);
        // Ground objects first
        for(int i2 = drawStart + 1; i2 < drawEnd + 1; i2++)
        {
            currentObject = mapObjects[i2] < 0 ? -mapObjects[i2] : mapObjects[i2];
            byte b1;
            // Ground layer first: types 0 (except object 28), 1, 2, 3 and 4, so particles, sprite
            // 0x24 and the skier are drawn over them.
            if(currentObject < 119
                    && ((b1 = tileTypes[currentObject]) == 1 || b1 == 3 || b1 == 2 || b1 == 0 && currentObject != 28 || b1 == 4)
                    && tileSprites[currentObject] != null)
            {
                int i5 = mapX[i2] - cameraX >> 8;
                int i6 = i5 + tileSprites[currentObject].hitWidth;
                // Culls objects that lie fully outside the 176-pixel width.
                if(i5 <= 176 && i6 >= 0)
                {
                    // Negative ids are drawn mirrored (mode 2) and shifted right by their hit
                    // width.
                    int mirror = mapObjects[i2] > -1 ? 0 : 2;
                    short offset = 0;
                    if(mapObjects[i2] < 0)
                        offset = tileSprites[currentObject].hitWidth;
                    tileSprites[currentObject].drawFrame(g, (mapX[i2] - cameraX >> 8) + offset, mapY[i2] - cameraY >> 8, mirror);
                }
            }
        }
        for(int i2 = particleCount - 1; i2 >= 0; i2--)
            particleSprites[trailFrames[i2]].drawFrame(g, trailX[i2] >> 8, trailY[i2] >> 8, 0);
        int i1 = skierY + bounceY;
        // Sprite slot 0x24 is drawn beneath the skier, shifted by bounceY, which is negative in
        // the air, in both directions.
        tileSprites[0x24].drawFrame(g, skierX - bounceY, i1, 0);
        // -2 draws the touched object first, -1 the skier, then the objects in order
        for(int i2 = -2; i2 < drawEnd + 1; i2++)
        {
            int i3 = i2;
            if(i2 == -2)
            {
                if(touchedIndex == -1)
                    continue;
                i3 = touchedIndex;
            } else
            {
                if(i2 == -1)
                {
                    skierSprites[animState + animFrame].drawFrame(g, skierX, i1, 0);
                    // After the skier, the loop jumps to drawStart and continues through the
                    // window.
                    i2 = drawStart;
                    continue;
                }
                if(i2 == touchedIndex)
                    continue;
            }
            currentObject = mapObjects[i3] < 0 ? -mapObjects[i3] : mapObjects[i3];
            if(currentObject < 119 && tileSprites[currentObject] != null)
            {
                int i5 = mapX[i3] - cameraX >> 8;
                int i6 = i5 + tileSprites[currentObject].hitWidth;
                if(i5 <= 176 && i6 >= 0)
                {
                    int i7 = mapObjects[i3] > -1 ? 0 : 2;
                    // Slot 0x25 + n maps to objectSprites[n * 6] plus the entry's crowd kind.
                    if(currentObject >= 0x25 && currentObject <= 0x2a)
                    {
                        currentObject = (currentObject - 0x25) * 6;
                        for(int i8 = 0; i8 < crowdCount; i8++)
                            if(i3 == crowdObjects[i8])
                            {
                                currentObject += crowdKinds[i8];
                                break;
                            }

                        if(objectSprites[currentObject] != null)
                            objectSprites[currentObject].drawFrame(g, mapX[i3] - cameraX >> 8, mapY[i3] - cameraY >> 8, i7);
                        continue;
                    }
                    // Gate objects 0 to 7 are drawn by their gate entry's kind.
                    if(currentObject >= 0 && currentObject <= 7)
                    {
                        int gateMirror = 0;
                        short gateOffset = 0;
                        for(int gate = 0; gate < gateCount; gate++)
                        {
                            if(i3 != gateObjects[gate])
                                continue;
                            byte gateKind;
                            // Gate kind 0 draws the next sprite. Kind 2 draws the next sprite in
                            // mode 2, shifted by its hit width. Kind 1 leaves the object as is.
                            if((gateKind = gateKinds[gate]) == 0)
                            {
                                currentObject++;
                            } else if(gateKind == 2)
                            {
                                currentObject++;
                                gateOffset = tileSprites[currentObject].hitWidth;
                                gateMirror = 2;
                            }
                            break;
                        }
                        tileSprites[currentObject].drawFrame(g, gateOffset + (mapX[i3] - cameraX >> 8), mapY[i3] - cameraY >> 8, gateMirror);
                        continue;
                    }
                    byte b1 = tileTypes[currentObject];
                    // Everything that was not drawn in the ground pass is drawn here, mirrored as
                    // before.
                    if(currentObject == 28 || b1 != 1 && b1 != 3 && b1 != 2 && b1 != 0 && b1 != 4)
                    {
                        short offset = 0;
                        if(mapObjects[i3] < 0)
                            offset = tileSprites[currentObject].hitWidth;
                        tileSprites[currentObject].drawFrame(g, (mapX[i3] - cameraX >> 8) + offset, mapY[i3] - cameraY >> 8, i7);
                    }
                }
            }
        }

        if(withHud)
        {
            // Shaded bar at the top of the screen
            int bg = 214;
            // The top bar has 12 rows: it darkens by 18 per row over the first three and the last
            // three rows, and stays at 160 in between.
            for(int i = 0; i < 12; i++)
            {
                g.setColor(bg, bg, bg);
                g.drawLine(0, i, 176, i);
                if(i < 3 || i > 7)
                    bg -= 18;
            }
            g.drawImage(flagImages[currentPlayer], 0, 0, 20);
            drawRaceHud(g);
            sideLeft.drawFrame(g, 0, 14, 0);
            sideRight.drawFrame(g, 144, 0, 0);
            // Boost gauge
            g.setColor(0);
            setupGraphics(g);
            // Black covers the spent part of the gauge from the right; for example, boostBar 10
            // blacks out 18 pixels.
            int barWidth = 28 - boostBar;
            if(barWidth < 0)
                barWidth = 0;
            g.fillRect(174 - barWidth, 2, barWidth, 8);
            int rightWidth = stringWidth(labels[6]) + 1;
            // The left label is 5 after the finish and 1 during the run. Each label gets a
            // backdrop as wide as its text.
            int leftLabel = finished ? 5 : 1;
            int leftWidth = stringWidth(labels[leftLabel]) + 1;
            clipY = 220 - lineHeight;
            clipX = 0;
            clipWidth = leftWidth + 1;
            drawBackdrop(g);
            clipX = 176 - rightWidth;
            clipWidth = rightWidth;
            drawBackdrop(g);
            drawText(g, labels[leftLabel], 2, 220, 36);
            drawText(g, labels[6], 176, 220, 40);
        }
    }

    private void drawDial(Graphics g)
    {
        // The dial is centred on x 88 and starts at dialTop.
        int left = 88 - (dialSprites[12].width >> 1);
        int top = dialTop;
        g.setColor(12435150);
        // A full redraw paints the whole dial; otherwise only the areas around the needle and the
        // bar are repainted.
        if(super.fullRedraw)
        {
            setupGraphics(g);
            g.fillRect(0, 0, 176, 220);
            dialSprites[0].drawFrame(g, left, top, 0);
            dialSprites[10].drawFrame(g, left, top, 0);
            dialSprites[11].drawFrame(g, left, top, 0);
            if(playerCount == 2)
            {
                clipX = 0;
                clipY = 0;
                clipWidth = 176;
                drawBackdrop(g);
                g.setColor(0);
                drawText(g, labels[7 + currentPlayer], 88, 0, 17);
            }
            clipX = 0;
            clipY = 220 - lineHeight;
            clipWidth = 176;
            drawBackdrop(g);
            rightLabelIndex = 6;
            leftLabelIndex = 1;
            drawSoftKeys(g);
        } else
        {
            arrowWidth = dialSprites[11].width;
            arrowHeight = dialSprites[1].height;
            g.fillRect(0, top + dialSprites[3].y, left, dialSprites[3].height);
            int gapTop = top - arrowHeight;
            int gapBottom = top + dialSprites[11].height + arrowHeight;
            g.fillRect(left - arrowWidth, gapTop, arrowWidth * 3, gapBottom - gapTop);
            g.fillRect(left + dialSprites[12].x, top + dialSprites[12].y, dialSprites[12].hitWidth, dialSprites[12].hitHeight);
            dialSprites[10].drawFrame(g, left, top, 0);
            dialSprites[11].drawFrame(g, left, top, 0);
            dialSprites[0].drawFrame(g, left, top, 0);
        }
        // The charge bar is clipped to accumSpin / 768 of its width, so 384 shows half of it.
        setClipArea(g, left + dialSprites[12].x, top + dialSprites[12].y, accumSpin * dialSprites[12].hitWidth / 768, dialSprites[12].hitHeight);
        dialSprites[12].drawFrame(g, left, top, 0);
        setupGraphics(g);
        meterSprites[meterIndex].drawFrame(g, left, top, 0);
        // The meter is shifted left by spinOffset.
        dialSprites[3 + meterIndex].drawFrame(g, left - spinOffset, top, 0);
        int top2 = playerCount == 2 ? lineHeight : 0;
        setClipArea(g, 0, top2, 176, 220 - top2 - (chargeCount == -1 ? 12 : 0));
        if(chargeCount > -1)
            dialSprites[2].drawFrame(g, left, top + dialOffset, 0);
        dialSprites[1].drawFrame(g, left, top + needleOffset, 0);
        setupGraphics(g);
        // One rating icon for each change made, stacked by the icon height.
        for(int i6 = 0; i6 <= chargeCount; i6++)
            if(chargeRatings[i6] > -1)
                dialSprites[7 + chargeRatings[i6] - 1].drawFrame(g, left, top + dialSprites[7].hitHeight * i6, 0);
    }

    private void drawRaceHud(Graphics graphics)
    {
        boolean raceHud = true;
        int player = currentPlayer;
        int hMargin = 23;
        // flashTimer counts down once per draw.
        if(flashTimer != 0)
            flashTimer--;
        if(splitTimer != 0)
        {
            // timesIndex is the latest checkpoint passed, or 0 before any.
            int timesIndex = finishedCount - 1;
            if(timesIndex < 0)
                timesIndex = 0;
            int base;
            int num;
            int yPos;
            boolean rankingHud;
            boolean timerHud;
            if(timesIndex < 2)
            {
                // A single split time, followed by the rank in single player
                base = timesIndex;
                num = 1;
                yPos = 1;
                raceHud = false;
                // In single player the split shows first, and the rank takes over for the last
                // 2000 units.
                if(splitTimer < 2000 && playerCount == 1)
                {
                    rankingHud = true;
                    timerHud = false;
                } else
                {
                    rankingHud = false;
                    timerHud = true;
                }
            } else
            {
                // Final result: all three times and the rank
                rankingHud = true;
                timerHud = true;
                num = 3;
                base = 0;
                yPos = 86;
                raceHud = true;
                hMargin = 58;
            }
            if(timerHud)
            {
                for(int i5 = base; i5 < num + base; i5++)
                {
                    if(num > 1)
                    {
                        clipX = 0;
                        clipY = yPos;
                        clipWidth = 176;
                        drawBackdrop(graphics);
                    }
                    if(timesDirty)
                    {
                        String s1 = formatTime(checkpointTimes[i5] / 10, penalties[player] != 0);
                        timeLabels[i5] = new StringBuffer().append(i5 < 2 ? "SPLIT: " : "TIME: ").append(s1).toString();
                    }
                    graphics.setColor(0);
                    drawText(graphics, timeLabels[i5], hMargin, yPos, 20);
                    yPos += lineHeight;
                }
                timesDirty = false;
            }
            if(playerCount == 2)
                rankingHud = false;
            if(rankingHud)
            {
                int rank;
                int diff;
                // Place from the gap to the target: 0 if at or under it, otherwise 1 + gap / 1030.
                // Being 2500 behind gives place 3 (fourth), which matches the 1030 spacing in
                // seedOpponents.
                if((diff = checkpointTimes[timesIndex] + penalties[player] * 1000 - targetTimes[timesIndex]) <= 0)
                    rank = 0;
                else
                    rank = 1 + diff / 1030;
                if(rank >= 15)
                    rank = 14;
                rankIndex = rank;
                // At the finish the table is built around this place.
                if(timesIndex == 2 && !rankComputed)
                    seedOpponents(rank);
                if(num > 1)
                {
                    clipX = 0;
                    clipY = yPos;
                    clipWidth = 176;
                    drawBackdrop(graphics);
                }
                textBuilder.setLength(0);
                // Place strings start at id 6.
                textBuilder.append(getString(6 + rank));
                graphics.setColor(0);
                drawText(graphics, textBuilder.toString(), hMargin, yPos, 20);
            }
            splitTimer -= frameDelta;
            if(splitTimer < 0)
                splitTimer = 0;
        }
        if(raceHud)
        {
            if(lastMph != mph)
            {
                lastMph = mph;
                mphText = new StringBuffer().append(mph).append(" MPH").toString();
            }
            graphics.setColor(0);
            drawText(graphics, mphText, 28, 0, 20);
            if(penalties[player] != 0)
            {
                graphics.setColor(0);
                drawText(graphics, penaltyText, 68, 0, 20);
            }
        }
    }

    private String formatTime(int time, boolean showPenalty)
    {
        // Takes hundredths: 6543 gives 1:05.43. The player's penalty count is appended when asked.
        int minutes = time / 6000;
        int seconds = time / 100 % 60;
        int hundredths = time % 100;
        textBuilder.setLength(0);
        textBuilder.append(minutes).append(':');
        if(seconds < 10)
            textBuilder.append('0');
        textBuilder.append(seconds).append('.');
        if(hundredths < 10)
            textBuilder.append('0');
        textBuilder.append(hundredths);
        if(showPenalty)
            textBuilder.append(" +").append(penalties[currentPlayer]);
        return textBuilder.toString();
    }

    private static void drawBackdrop(Graphics graphics)
    {
        int oldColor = graphics.getColor();
        int rows = lineHeight;
        int shade = 214;
        // Draws lineHeight rows that darken by 18 in the first three and the last four rows. The
        // caller's colour is restored, so drawText keeps its font.
        for(int i2 = 0; i2 < rows; i2++)
        {
            graphics.setColor(shade, shade, shade);
            graphics.drawLine(clipX, clipY + i2, clipX + clipWidth, clipY + i2);
            if(i2 < 3 || i2 > rows - 5)
                shade -= 18;
        }
        graphics.setColor(oldColor);
    }

    private void updateCameraWindow()
    {
        int top = cameraY;
        // drawStart only moves forward, to just before the first object whose bottom is still
        // below the top edge.
        for(int i2 = drawStart + 1; i2 < mapSize && mapY[i2] < top; i2++)
        {
            byte b1;
            if((b1 = mapObjects[i2]) < 119)
            {
                SpriteFrame lb;
                // Markers and empty slots count as zero height.
                int height = (lb = tileSprites[Math.abs(b1)]) != null ? lb.height << 8 : 0;
                // The first object still reaching into the view starts the window
                if(mapY[i2] + height > top)
                {
                    drawStart = i2 - 1;
                    break;
                }
            }
        }
        // drawEnd grows while the next object starts above the bottom edge.
        for(int i2 = drawEnd + 1; i2 < mapSize && mapY[i2] < viewY; i2++)
            drawEnd++;
    }

    private void drawRacerPicker(Graphics graphics)
    {
        graphics.setColor(102);
        graphics.fillRect(0, panelTop, 176, 26);
        // Panel edges drawn in three shades.
        for(int i2 = 0; i2 < 3; i2++)
        {
            if(i2 == 1)
                graphics.setColor(3092354);
            else if(i2 == 2)
                graphics.setColor(4408206);
            else
                graphics.setColor(6579363);
            graphics.drawLine(0, panelTop + i2 + 1, 176, panelTop + i2 + 1);
            graphics.drawLine(0, panelTop + 26 - i2 - 2, 176, panelTop + 26 - i2 - 2);
            graphics.drawLine(0, panelTop + 26 - i2 - 2, 176, panelTop + 26 - i2 - 2);
        }
        int[] columns = {
            22, 88, 154
        };
        // Names of the previous, current and next racers, at x 22, 88 and 154.
        for(int row = -1; row < 2; row++)
        {
            int[] glyphs = new int[3];
            String name = getString(0x25 + (charIndex[currentPlayer] + 15 + row) % 15);
            // Maps the first three letters to the glyphs of the small font
            for(int s = 0; s < 3; s++)
            {
                int charAt;
                // Letter codes are shifted down once for each threshold passed (86, 81, 77, 76,
                // 68), then made 0-based from 'A'; for example, 'N' becomes 10.
                if((charAt = name.charAt(s)) >= 86)
                    charAt--;
                if(charAt >= 81)
                    charAt--;
                if(charAt >= 77)
                    charAt--;
                if(charAt >= 76)
                    charAt--;
                if(charAt >= 68)
                    charAt--;
                glyphs[s] = charAt - 65;
            }

            // Centres the three glyphs on the column, using the middle glyph.
            int glyphX = columns[row + 1] - smallFont[glyphs[0]].width - (smallFont[glyphs[1]].width >> 1);
            for(int ch = 0; ch < 3; ch++)
            {
                smallFont[glyphs[ch]].drawFrame(graphics, glyphX, panelTop + 13, 0);
                glyphX += smallFont[glyphs[ch]].width + 1;
            }
        }

        SpriteFrame lb;
        (lb = portraits[charIndex[currentPlayer]]).drawFrame(graphics, 176 - lb.width >> 1, portraitsTop, 0);
        hudSprites[3].drawFrame(graphics, 59, panelTop, 0);
        hudSprites[4].drawFrame(graphics, 117, panelTop, 0);
        int i2 = hudSprites[1].width - 1;
        hudSprites[1].drawFrame(graphics, i2, labelsTop, 0);
        hudSprites[2].drawFrame(graphics, 176 - i2, labelsTop, 0);
        graphics.setColor(0);
        drawWrapped(graphics, false);
    }

    private void drawSkiPicker(Graphics graphics)
    {
        arrowWidth = skiIcons[0].width;
        SpriteFrame lb;
        (lb = skiIcons[skiIndex[currentPlayer]]).drawFrame(graphics, arrowWidth, 208 - arrowWidth / 2, 0);
        lb.drawFrame(graphics, arrowWidth * 3, 208 - arrowWidth / 2, 0);
        arrowHeight = 208 - hudSprites[1].height;
        hudSprites[1].drawFrame(graphics, menuX + 2, arrowHeight, 0);
        hudSprites[2].drawFrame(graphics, menuX + 2 + menuWidth, arrowHeight, 0);
        drawWrapped(graphics, true);
    }

    private static void drawTextBox(Graphics graphics, int x, int y, int width, int height)
    {
        // Dark fill with a light border inset by 2.
        graphics.setColor(102);
        graphics.fillRect(x, y, width + 1, height + 1);
        graphics.setColor(16775019);
        graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
    }

    private static void drawBackground(Graphics graphics)
    {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 176, 220);
        Image bgTmp;
        // The backdrop is centred horizontally when it is loaded.
        if((bgTmp = background2) != null)
            graphics.drawImage(bgTmp, 176 - bgTmp.getWidth() >> 1, 0, 20);
        if(showHud)
            hudSprites[0].drawFrame(graphics, 169 - hudSprites[0].width, 6, 0);
    }

    private void drawTitleBar(Graphics graphics, int player)
    {
        updateTitle();
        int width = stringWidth(titleText);
        graphics.setColor(102);
        // A rounded tab from the left edge; the plain rectangle squares off its left end.
        graphics.fillRoundRect(0, 6, width + 10, lineHeight + 1, lineHeight + 1, lineHeight + 1);
        graphics.fillRect(0, 6, width, lineHeight + 1);
        graphics.setColor(0xffffff);
        drawText(graphics, titleText, 5, 7, 20);
        // Two-player screens add string 58 or 59 on a second line.
        if(player > 0)
        {
            graphics.setColor(16763648);
            drawText(graphics, instance.getString(58 + player - 1), 5, 7 + lineHeight - 1, 20);
        }
    }

    private static int findBlockEnd()
    {
        int i1;
        // Scans forward from programCounter to the next word whose bits 8 to 15 are 255; that
        // word's low byte is the screen code.
        for(i1 = programCounter; (menuScript[i1] & 0xff00) >> 8 != 255; i1++);
        return i1;
    }

    private static void updateTitle()
    {
        int index = findBlockEnd();
        int code = menuScript[index] & 0xff;
        // The title is the screen code's string, except that info screens use their entry's own
        // string, states 204 to 209 use 171 and the best-times table uses 53.
        switch(state)
        {
            case 101:
                switch(lastProgramCounter)
                {
                    case 3:
                    case 4:
                    case 6:
                    case 7:
                        code = menuScript[lastProgramCounter] & 0xff;
                        titleText = instance.getString(code);
                        return;

                    default:
                        titleText = instance.getString(code);
                        return;
                }

            case 204:
            case 205:
            case 206:
            case 207:
            case 208:
            case 209:
                code = 171;
                break;

            case 300:
                code = 53;
                break;

            default:
                break;
        }
        titleText = instance.getString(code);
    }

    private void drawOptionMenu(Graphics graphics)
    {
        drawBackground(graphics);
        drawTitleBar(graphics, 0);
        int bg = programCounter;
        int depth = 0;
        // depth counts the entries above the current one in its list; stepping back that many
        // times finds the first entry.
        while((menuScript[bg] & 0x800000) == 0)
        {
            bg--;
            if((menuScript[bg] & 0x2000000) != 0)
                depth++;
        }
        bg = programCounter;
        for(int i2 = 0; i2 < depth; i2++)
            bg = findPrevStop(bg);
        int first = bg;
        int items = 0;
        menuWidth = 0;
        boolean next;
        // First pass measures the entries
        do
        {
            int word;
            // The width pass measures each entry with the longest suffix it can have.
            if(((word = menuScript[bg]) & 0x2000000) != 0)
            {
                String text = instance.getString(word & 0xff);
                if(word >> 26 == 2)
                    text = text + instance.getString(150);
                if((word & 0x200000) != 0)
                    text = text + new String(nameBuffer);
                menuWidth = Math.max(menuWidth, stringWidth(text));
                items++;
            }
            next = (menuScript[bg + 1] & 0xff00) >> 8 != 255;
            if(next)
                bg = findNextStop(bg, false);
        } while(next);

        // Adds 12 pixels of padding, up to the screen width. The box hangs from the right at 169,
        // with its bottom at 198.
        menuWidth += 12;
        menuWidth = Math.min(176, menuWidth);
        menuHeight = items * lineHeight + 12;
        menuX = 169 - menuWidth;
        int arrowX = menuX - 2;
        menuY = 196 - menuHeight + 2;
        drawTextBox(graphics, menuX, menuY, menuWidth, menuHeight);
        menuX += 8;
        menuY += 6;
        graphics.setColor(0xffffff);
        bg = first;
        // Second pass draws them
        do
        {
            int word;
            if(((word = menuScript[bg]) & 0x2000000) != 0)
            {
                // The current entry gets the arrow and the highlight colour.
                if(bg == programCounter)
                {
                    hudSprites[2].drawFrame(graphics, arrowX, menuY + (lineHeight >> 1), 0);
                    graphics.setColor(16763648);
                } else
                {
                    graphics.setColor(0xffffff);
                }
                String text = instance.getString(word & 0xff);
                int match = word >> 26;
                if(match == 5)
                {
                    // Sound entries show the mode, toggles show their state (149 or 150), and word
                    // 40 shows the typed name up to its first '#'.
                    if(soundMode == 0)
                        text = text + "Off";
                    else if(soundMode == 1)
                        text = text + "Music";
                    else if(soundMode == 2)
                        text = text + "Effects";
                }
                if(match == 2)
                    text = text + instance.getString((word & 0x100) != 0 ? 149 : 150);
                if(bg == 40)
                {
                    int ichar;
                    for(ichar = 0; ichar < nameBuffer.length && nameBuffer[ichar] != '#'; ichar++);
                    text = text + new String(nameBuffer, 0, ichar);
                }
                drawText(graphics, text, menuX, menuY, 20);
                menuY += lineHeight;
            }
            next = (menuScript[bg + 1] & 0xff00) >> 8 != 255;
            if(next)
                bg = findNextStop(bg, false);
        } while(next);
        drawSoftKeys(graphics);
    }

    private static void drawLogo(Graphics graphics)
    {
        Image logoImage;
        if((logoImage = background2) != null)
        {
            int color = 8224125;
            // The image is centred vertically, except in states 4 and 5, where it sits at the top
            // on white; states 2 and 3 use black.
            int top = 220 - logoImage.getHeight() >> 1;
            switch(state)
            {
                case 2:
                case 3:
                    color = 0;
                    break;

                case 4:
                case 5:
                    color = 0xffffff;
                    top = 0;
                    break;

                default:
                    break;
            }
            graphics.setColor(color);
            graphics.fillRect(0, 0, 176, 220);
            graphics.drawImage(logoImage, 176 - logoImage.getWidth() >> 1, top, 20);
        }
    }

    private void drawSoftKeys(Graphics graphics)
    {
        String left;
        String right;
        // Menus get a black bar with a four-line gradient and labels from the string table. The
        // race, dial and pause screens use labels[] on a shaded strip.
        if(state != 14 && state != 12 && state != 13 && state != -1 && state != -2)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 208, 176, 12);
            drawHLine(graphics, 5921114, 209);
            drawHLine(graphics, 4343106, 210);
            drawHLine(graphics, 3223601, 211);
            drawHLine(graphics, 2169889, 212);
            graphics.setColor(0xffffff);
            left = instance.getString(leftLabelIndex);
            right = instance.getString(rightLabelIndex);
        } else
        {
            clipX = 0;
            clipY = 220 - lineHeight;
            clipWidth = 176;
            drawBackdrop(graphics);
            graphics.setColor(0);
            left = labels[leftLabelIndex];
            right = labels[rightLabelIndex];
        }
        // Labels are anchored to the bottom corners; race loading shows none.
        if(state != 13)
        {
            drawText(graphics, left, 4, 220, 36);
            drawText(graphics, right, 172, 220, 40);
        }
    }

    private static void drawHLine(Graphics graphics, int color, int y)
    {
        graphics.setColor(color);
        graphics.drawLine(0, y, 175, y);
    }

    private int layoutText(int[] ids, byte[] flags, int left, int top, int width, int height, int maxLines, int normal, int highlight)
    {
        // The arrays are sized maxLines, which has to hold every wrapped line plus the closing
        // empty one.
        lines = new String[maxLines];
        lineFlags = new byte[maxLines];
        boxX = left;
        boxY = top;
        boxWidth = width;
        boxHeight = height;
        normalColor = normal;
        highlightColor = highlight;
        int dynIdx = 0;
        requestRepaint();
        int lineIdx = 0;
        String str = "";
        int max = 0;
        for(int i5 = 0; i5 < ids.length; i5++)
        {
            byte flag = flags[i5];
            int id;
            // Ids of 0 and up are strings. -1 adds an empty line, -2 uses string 186 with a
            // suffix, and -3 takes the next dynamicText entry.
            if((id = ids[i5]) >= 0)
                str = getString(ids[i5]);
            else if(id == -1)
            {
                // Empty paragraph line
                lines[lineIdx] = "";
                lineFlags[lineIdx++] = flag;
                str = "";
            } else if(id == -2)
                str = new StringBuffer().append(getString(186)).append("0.8.17").toString();
            else if(id == -3)
                str = dynamicText[dynIdx++];
            int l3 = str.length();
            int matchPos = 0;
            int srcp = 0;
            String line = "";
            // Word-wraps the text to the box width
            while(matchPos < l3)
            {
                int curW = 0;
                boolean lineBreak = false;
                // Collects characters until the line is wider than width - 8, or a newline comes;
                // for example, width 164 allows 156 pixels.
                for(; srcp < l3 && curW <= width - 1 - 5 - 2; srcp++)
                {
                    if(str.charAt(srcp) == '\n')
                    {
                        lineBreak = true;
                        break;
                    }
                    curW += stringWidth("" + str.charAt(srcp));
                    line = line + "" + str.charAt(srcp);
                }
                max = Math.max(max, curW);
                // A break that lands on a space steps back, so the space ends the previous line.
                if(srcp < l3 && str.charAt(srcp) == ' ' && srcp > 0)
                    srcp--;
                int startPos;
                // Breaks at a newline, at the end of the text, or at the last space or period
                // before the limit. If there is none, or it lies before the line start, the line
                // is cut at the limit.
                if(lineBreak)
                    startPos = srcp;
                else if(srcp == l3)
                    startPos = l3 - 1;
                else if((startPos = Math.max(str.lastIndexOf(32, srcp), str.lastIndexOf(46, srcp - 1))) == -1)
                    startPos = Math.min(srcp, l3 - 1);
                else if(startPos < matchPos)
                    startPos = srcp - 1;
                // Each line is trimmed and takes its paragraph's flag.
                lines[lineIdx] = str.substring(matchPos, startPos + 1).trim();
                lineFlags[lineIdx++] = flag;
                srcp = matchPos = startPos + 1;
                line = "";
            }
        }
        lines[lineIdx++] = "";
        lineCount = lineIdx;
        scrollPos = 0;
        atTextEnd = false;
        scrollThumb = 0;
        // Returns the widest collected width, which callers use to size their boxes.
        return max;
    }

    private static void releaseTextBuffers()
    {
        lines = null;
        lineFlags = null;
        dynamicText = null;
    }

    private void moveCursor(boolean up)
    {
        // Down stops once drawWrapped has shown the last line.
        if(up)
        {
            if(scrollPos > 0)
            {
                scrollPos--;
                requestRepaint();
                return;
            }
        } else if(scrollPos < lineCount - 1 && !atTextEnd)
        {
            scrollPos++;
            requestRepaint();
        }
    }

    private void drawWrapped(Graphics graphics, boolean paintFrame)
    {
        setupGraphics(graphics);
        if(paintFrame)
            drawTextBox(graphics, boxX - 6, boxY - 6, boxWidth + 12, boxHeight + 12);
        drawSoftKeys(graphics);
        graphics.setClip(0, boxY, 176, boxHeight);
        int y = boxY;
        int i = scrollPos;
        // Flag bit 2 anchors the line LEFT|TOP at the box edge; otherwise lines are centred with
        // HCENTER|TOP.
        for(; i < lineCount && y < boxY + boxHeight; y += lineHeight, i++)
        {
            byte flag = lineFlags[i];
            int style = 0x10 | ((flag & 2) != 0 ? 4 : 1);
            int x = boxX + ((flag & 2) != 0 ? 0 : (boxWidth - 5) / 2) + 1;
            if((flag & 0x80) != 0)
            {
                graphics.setColor(0);
                drawText(graphics, lines[i], x + 1, y + 1, style);
            }
            graphics.setColor((lineFlags[i] & 0x40) != 0 ? highlightColor : normalColor);
            drawText(graphics, lines[i], x, y, style);
        }
        if(i == lineCount)
            atTextEnd = true;
        else
            atTextEnd = false;
        setupGraphics(graphics);
        // The scroll bar appears only when the text does not fit. The thumb height is set from the
        // first page drawn.
        if(scrollable && (!atTextEnd || scrollPos != 0))
        {
            graphics.setColor(16775019);
            graphics.drawRect(boxX + boxWidth - 2, boxY, 5, boxHeight);
            int scrollTop = boxY + scrollPos * boxHeight / lineCount;
            if(scrollThumb == 0)
                scrollThumb = boxY + i * boxHeight / lineCount - scrollTop + 1;
            graphics.fillRect(boxX + boxWidth + 1 - 2, scrollTop, 4, scrollThumb);
        }
    }

    private void loadSettings()
    {
        int reset = 0;
        byte[] settings;
        // Settings record of 16 bytes starting with 111: byte 2 vibration, 3 sound mode, 4 name
        // cursor, 5 cup, 6 track, 7 to 14 the name, and 15 the language.
        if((settings = GameCanvasBase.readRecord(0)) != null && settings[0] == 111 && settings.length == 16)
        {
            vibrationEnabled = settings[2] == 1;
            soundMode = settings[3];
            nameCursor = settings[4];
            cupIndex = settings[5];
            cupTrack = settings[6];
            for(int i2 = 0; i2 < 8; i2++)
                nameBuffer[i2] = (char)settings[7 + i2];
            languageIndex = settings[15];
        } else
        {
            // Missing or malformed settings fall back to defaults and are written back.
            vibrationEnabled = true;
            for(int i2 = 0; i2 < 8; i2++)
                nameBuffer[i2] = '#';
            soundMode = 2;
            if(soundMode > 0)
                sound.setEnabled(true);
            reset = 1;
        }
        byte[] scores;
        // Scores record of 720 bytes: 60 big-endian times, then 60 names of eight characters. For
        // example, the bytes 0, 4, 147 and 224 give 300000.
        if((scores = GameCanvasBase.readRecord(1)) != null && scores.length == 720)
        {
            int readIndex = 0;
            for(int i3 = 0; i3 < 12; i3++)
            {
                for(int i4 = 0; i4 < 5; i4++)
                {
                    saveTimes[i3][i4] = 0;
                    for(int i5 = 0; i5 < 4; i5++)
                        saveTimes[i3][i4] += (scores[readIndex++] & 0xff) << (3 - i5) * 8;
                }
            }
            for(int i3 = 0; i3 < 12; i3++)
            {
                for(int i4 = 0; i4 < 5; i4++)
                {
                    saveNames[i3][i4] = new String();
                    for(int i5 = 0; i5 < 8; i5++)
                        saveNames[i3][i4] = new StringBuffer().append(saveNames[i3][i4]).append((char)scores[readIndex++]).toString();
                }
            }
        } else
        {
            // Without a scores record, every place starts empty at 300000.
            for(int i2 = 0; i2 < 12; i2++)
            {
                saveNames[i2] = new String[5];
                saveTimes[i2] = new int[5];
                for(int i3 = 0; i3 < 5; i3++)
                {
                    saveNames[i2][i3] = new String();
                    saveTimes[i2][i3] = 300000;
                }
            }
            reset = 1;
        }
        if(reset != 0)
            saveSettings();
    }

    private void saveSettings()
    {
        byte[] data = new byte[16];
        // Same layout that loadSettings reads; byte 1 holds resultsUnlocked.
        data[0] = 111;
        data[1] = (byte)(resultsUnlocked ? 1 : 0);
        data[2] = (byte)(vibrationEnabled ? 1 : 0);
        data[3] = (byte)soundMode;
        data[4] = (byte)nameCursor;
        data[5] = (byte)cupIndex;
        data[6] = (byte)cupTrack;
        for(int i1 = 0; i1 < 8; i1++)
            data[7 + i1] = (byte)nameBuffer[i1];
        data[15] = (byte)languageIndex;
        GameCanvasBase.writeRecord(0, data);
        data = new byte[720];
        int writeIndex = 0;
        for(int i2 = 0; i2 < 12; i2++)
        {
            for(int i3 = 0; i3 < 5; i3++)
                for(int i4 = 0; i4 < 4; i4++)
                    data[writeIndex++] = (byte)(saveTimes[i2][i3] >> (3 - i4) * 8);
        }
        for(int i2 = 0; i2 < 12; i2++)
        {
            for(int i3 = 0; i3 < 5; i3++)
                for(int i4 = 0; i4 < 8; i4++)
                    if(i4 < saveNames[i2][i3].length())
                        data[writeIndex++] = (byte)saveNames[i2][i3].charAt(i4);
                    else
                        data[writeIndex++] = 32;
        }
        GameCanvasBase.writeRecord(1, data);
    }

    public static void setLanguage(String s1)
    {
        // Case-insensitive match against languageCodes; no match leaves languageIndex unchanged.
        for(int i1 = 0; i1 < languageCodes.length; i1++)
        {
            if(s1.equalsIgnoreCase(languageCodes[i1]))
            {
                languageIndex = i1;
                return;
            }
        }
    }
}
