/*
 * Runs a 320x240 MIDP game as a state machine whose states are negative integers. Each frame,
 * run() dispatches the queued keys, calls the exit handler of the state being left and the start
 * handler of the state being entered, then ticks and paints currentState through parallel switch
 * statements. A state changes when a tick returns a state number or when a handler writes
 * nextState directly. Screens share working fields such as stateTimer, the WrappedText panels, the
 * menu bar flags and titleScreen.options, and each start handler resets these. Settings, the save
 * game, progress counters and six score tables persist in store records 1, 2, 3 and 4 to 9.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends Canvas for painting and key callbacks, and implements Runnable so that run can drive the
 * frame loop. The static fields (states, stage, phase, loader, scene, fonts) can be reached as
 * GameCanvas members without an instance.
 */
public class GameCanvas extends Canvas implements Runnable
{
    /**
     * Owner application. It supplies the WAP-LINK and MIDlet-Version properties, openUrl for the
     * link page, and destroyApp once the exit confirmation is accepted.
     */
    public Main midlet;
    Display display;
    /**
     * Created during the first run of loadAssets, and null before it.
     */
    public static Random random;
    public boolean running;
    /**
     * Written by hideNotify and showNotify on the platform thread and read by the loop in run on
     * the game thread. The volatile modifier makes each write visible to the loop without locking.
     */
    public volatile boolean paused;
    /**
     * Reset to 0 by enterState on every state change and advanced by updateState, so the first
     * tick of a state sees 1. Blinking effects test frameTick % 2.
     */
    public static int frameTick;
    /**
     * One scratch counter reused by whichever state is active: splash timing, the title blink
     * cycle, the exit-confirm flag value 20, the about-screen scroll, the scroll offset of text
     * windows and the cutscene blink. Each start handler sets it before use.
     */
    public static int stateTimer;
    /**
     * Holds the splash logo during the splash, then the title picture from the first load.
     * drawSplash and drawTitle skip their drawing while it is null.
     */
    public Image titleImage;
    /**
     * Horizontal strip of eight equal-width frames used for the splash wipe. drawSplash picks a
     * frame by shifting the strip inside a one-frame clip.
     */
    public Image backgroundTile;
    /**
     * Splash wipe frame, 0 to 8. The logo is drawn only below 7, and 8 pushes the strip fully
     * outside its clip.
     */
    public int logoOffset;
    public Image tempImage;
    /**
     * Button-label artwork passed to RandomUtil.drawLabel on most screens. Both startLanguage and
     * the first load load it.
     */
    public Image cornerImage;
    public Image altImage;
    /**
     * Image cut into 3x3 tiles that drawFrame stretches into the box behind dialog, intro,
     * cutscene and gallery text.
     */
    public Image talkBox;
    /**
     * Portrait drawn left of the talk box. startDialog sets it to null for the story dialog, while
     * startStageIntro always loads one, because drawStageIntro reads its height unconditionally.
     */
    public Image enemyPortrait;
    /**
     * Set to 1 by any key other than -1 on the title screen, after which tickTitle returns -4.
     */
    public byte leaveTitle;
    /**
     * Requested state. It is written either by updateState from a tick's return value or directly
     * by key and tick handlers. The next frame's exitState and enterState act on it.
     */
    public static int nextState;
    /**
     * Starts at -1, which matches no case in any switch, so nothing is drawn or ticked until
     * enterState commits the first real state.
     */
    public static int currentState;
    /**
     * State to return to from the interrupt screen (-16). hideNotify records it and
     * interruptKeyPressed restores it.
     */
    public int previousState;
    /**
     * Every image in this class comes through loader.loadImage by resource name, except the two
     * link-page images.
     */
    public static ResourceLoader loader;
    /**
     * Gameplay controller for the current round. Every call on it passes stageOrder[stage]. Pause,
     * help, options, the quit prompt and the post-stage dialog draw its stage layer underneath
     * their own content.
     */
    public static StageController scene;
    /**
     * Main menu object for state -4. It is created by the first load and recreated when leaving
     * the quit prompt or the difficulty screen. Its options array also holds the three visible
     * label rows for the pause and difficulty lists.
     */
    public static TitleScreen titleScreen;
    /**
     * Single music player. select picks a track; menu screens call play(-1) and the result screen
     * calls play(1).
     */
    public static SoundPlayer sound;
    /**
     * Game storage opened in the first load under the name "Game". Record 1 holds the volume,
     * record 2 the save game, record 3 the progress counters, and records 4 to 9 the score tables.
     */
    public static RecordStore store;
    /**
     * Number of loadingStep calls one loadAssets run makes. loadAssets calls loadingStep eight
     * times, matching the 8 set in startLoading, so the bar ends full.
     */
    public int loadSteps;
    public int loadStep;
    public int loadBarWidth;
    /**
     * Read position in keyEvents while handleKeys dispatches the queue.
     */
    private int keyIndex;
    /**
     * Number of queued events in this frame, 0 to 5. keyPressed and keyReleased add to it and
     * handleKeys clears it.
     */
    private int keyCount;
    /**
     * Key queue of five rows, each holding [type, mapped key], where type 1 is a press and type 2
     * a release.
     */
    private int[][] keyEvents;
    public boolean soundFlag;
    /**
     * Master music switch, taken from record 1 (on when the saved volume is above 0) or from the
     * sound prompt and options screen. Every state that starts music checks it first.
     */
    public boolean soundOn;
    /**
     * Music bookkeeping. 1 is set after a select/play, 0 after stop, and 2 after the result screen
     * stops the music. States restart music only when it is not 1, so entering a screen while
     * music plays keeps it going.
     */
    public byte soundState;
    /**
     * Volume stored in record 1 as one byte. A value of 0 loads as sound off, and the first run
     * writes 4.
     */
    public byte savedVolume;
    /**
     * Volume being edited on the options screen, moving in steps of 2 between 0 and 10. It is
     * applied to the player at once but copied to savedVolume and record 1 only by key 10.
     */
    public byte volumeLevel;
    /**
     * True from startStage until the round ends in startResult or is abandoned from the quit
     * prompt. While it is set, startStage and exitStage keep the existing scene, so pause and its
     * overlays return to the same round.
     */
    public static boolean gameActive;
    /**
     * Start time of the current frame, used by run to pace the loop.
     */
    private static long lastFrameTime;
    /**
     * Page of charPanel shown in the cutscene. It restarts at 0 for each story entry.
     */
    public int cutscenePage;
    public int counterB;
    public int baseState;
    /**
     * Shared text panels. textPanel holds titles and single prompts, and charPanel holds dialog,
     * intro, cutscene, gallery and result text. Each start handler rewraps and resizes them, so
     * their contents belong to the current state only.
     */
    public WrappedText textPanel;
    public WrappedText charPanel;
    public WrappedText infoPanel;
    /**
     * Pause menu row, 0 to 3, wrapping at both ends. Key 10 acts on it: 0 resumes, 1 opens help, 2
     * opens options and 3 opens the quit prompt.
     */
    public int cursor;
    public int pos;
    public boolean soundChoiceYes;
    public int baseValue;
    /**
     * Options row: 0 is the volume row and 1 the music on/off row. Up keys select row 0 and down
     * keys row 1.
     */
    public byte menuSel;
    /**
     * Music switch being edited on the options screen. Key 10 copies it into soundOn.
     */
    public boolean musicOn;
    /**
     * Six name tables of five entries each, indexed first by the stageOrder value and then by
     * rank. Slot i pairs with scores[table][i], records 4 to 9 store the pairs, and a chapter
     * start refills every name with "COM".
     */
    public String[][] rankNames =
    {
        {
            "COM", "COM", "COM", "COM", "COM"
        },
        {
            "COM", "COM", "COM", "COM", "COM"
        },
        {
            "COM", "COM", "COM", "COM", "COM"
        },
        {
            "COM", "COM", "COM", "COM", "COM"
        },
        {
            "COM", "COM", "COM", "COM", "COM"
        },
        {
            "COM", "COM", "COM", "COM", "COM"
        }
    };
    /**
     * Three letters chosen on the name screen. They are written into record 2 and into the score
     * table when the player ranks.
     */
    public String playerName = "";
    /**
     * Index into GameData.LETTERS for each of the three name slots.
     */
    public int[] pickIndex = {0, 0, 0};
    /**
     * Name slot being edited, 0 to 2, wrapping at both ends.
     */
    public int nameCursor;
    /**
     * Score tables matching rankNames, kept in descending order by the insertion in startResult. A
     * chapter start reloads them from GameData.SCORE_TABLE, scaled by difficulty.
     */
    public int[][] scores =
    {
        {
            0, 0, 0, 0, 0
        },
        {
            0, 0, 0, 0, 0
        },
        {
            0, 0, 0, 0, 0
        },
        {
            0, 0, 0, 0, 0
        },
        {
            0, 0, 0, 0, 0
        },
        {
            0, 0, 0, 0, 0
        }
    };
    /**
     * Copy of stageScore taken when a round ends.
     */
    public int scoreValue;
    /**
     * Rank the last score was inserted at, or -1 when it placed below all five entries. tickResult
     * picks the result sound from it.
     */
    public int insertIndex;
    /**
     * Bitmap font built in loadAssets from the glyph strip in fontImage. Every drawString call
     * passes the image to draw with, so the bright, dim and large variants share one glyph map.
     */
    public static GlyphFont glyphFont;
    public static Image fontImage;
    public static Image fontImage2;
    /**
     * Always loaded from the first language name, whatever languageIndex is.
     */
    public static Image bigFontImage;
    public static Image dimFontImage;
    public static Image dimFontImage2;
    /**
     * Name-entry arrow bounce, toggling between 0 and 2 on every even frameTick.
     */
    public int blinkOffset;
    /**
     * Set once a name is confirmed. It is stored in record 2.
     */
    public boolean nameEntered;
    /**
     * Stage count reachable on the map. The story table sets it to 5 at chapter starts and when
     * bonus mode opens. It is stored in record 2.
     */
    public int unlockedStages;
    public int y;
    public int x;
    /**
     * Selected language, 0 to 5. It indexes LANGUAGE_NAMES for the text file and font images
     * loaded in loadAssets.
     */
    public int languageIndex;
    /**
     * Held-key flags for scrolled text. scrollUp raises stateTimer so the text moves up to show
     * later lines; scrollDown lowers it. Each moves 10 pixels per tick in advanceScroll, and the
     * release handlers clear them.
     */
    public boolean scrollUp;
    public boolean scrollDown;
    /**
     * Scroll-bar thumb height from setScroll. A value of 0, or one at least scrollRange, means the
     * text fits, and drawScroll centres it without a bar.
     */
    public int scrollBarSize;
    /**
     * Height of the scrolled text window in pixels. The about screen reuses it as the extra
     * distance its credits scroll past their own height.
     */
    public int scrollRange;
    public Image loadingImage0;
    public Image loadingImage1;
    /**
     * Open or close request for the menu bars. drawMenuBars moves menuBarLevel one step per paint,
     * toward 3 while this is true and toward 0 while it is false.
     */
    public boolean menuOpen;
    /**
     * Number of extra bars drawn above and below the centre bar, 0 to 3. Menu overlay ticks leave
     * their state once this is back to 0 with menuOpen false.
     */
    public int menuBarLevel;
    /**
     * Set by drawMenuBars once all three bars are out. Overlay text and most overlay keys wait for
     * it, and closing clears it before the bars fold.
     */
    public boolean showOverlayFlag;
    /**
     * When set, startPause puts the pause list back on its first entry and clears the flag.
     */
    public boolean resetPending;
    /**
     * Position in stageOrder, 0 to 5. Values below 4 are the ranked stages; 4 and 5 take the
     * separate branches keyed on mode. It is stored in record 2.
     */
    public static int stage;
    /**
     * Score table shown when the ranking is opened from the menu, 0 to 5, wrapping.
     */
    public int rankPage;
    /**
     * Horizontal offset of the map title, icon and info text. At 320 they are off screen, and 32
     * pixels per tick bring them in over 10 ticks.
     */
    public int slideX;
    /**
     * Direction flags chosen whenever a new map target is set. slideRight moves the crosshair
     * right, and slideUp moves it toward smaller y.
     */
    public boolean slideUp;
    public boolean slideRight;
    /**
     * Images icon1 to icon6. The third value of a mapPoints entry is a 1-based index into this
     * array.
     */
    public Image[] iconImages = new Image[6];
    /**
     * Icon drawn instead when the selected stage cannot be started.
     */
    public Image iconLocked;
    /**
     * Marker drawn on each reachable stage. mapBubbleNew marks the newest one in mode 3.
     */
    public Image mapBubble;
    public Image mapBubbleNew;
    public int mapClosedRows;
    public Image mapImage;
    // x, y and icon number for each stage on the world map
    public int[] mapPoints = {214, 82, 1, 184, 41, 2, 168, 66, 3, 184, 41, 4, 192, 52, 5, 116, 69, 6};
    /**
     * Maps a stage position to the table index used for scores, rankNames, mapPoints, text arrays
     * and the scene. For example, stage 1 uses table 2 and stage 3 uses table 5.
     */
    public static int[] stageOrder = {0, 2, 4, 5, 1, 3};
    /**
     * Crosshair position in map-image coordinates. In phase 1 it moves toward mapTargetX and
     * mapTargetY each tick.
     */
    public int mapCursorX;
    public int mapCursorY;
    public int mapTargetX;
    public int mapTargetY;
    public int pulseSize;
    /**
     * Map phase: 0 is opening, 1 is interactive and 2 is closing. Once the map has fully folded,
     * the closing phase decides the next state.
     */
    public byte mapPhase;
    /**
     * Set when the crosshair's x reaches its target. Stage switching and the pulse ring wait for
     * it, and atTargetY is the y counterpart.
     */
    public boolean atTarget;
    public boolean atTargetY;
    /**
     * Result layout. 0 means ranked on a normal stage, 1 means unranked, 2 means a mode 2 round
     * ended, 3 a mode 3 round ended, and 4 a story result reached from a cutscene. It decides
     * which labels show and what the keys do.
     */
    public int resultState;
    public Image resultBanner;
    public Image bgImage;
    public Image bgTile;
    /**
     * Placement medal image (item0 to item2), drawn only while panelOffsetB is on screen.
     */
    public Image resultItem;
    /**
     * Two animation frames side by side. drawResult clips to half its width and resultAnim picks
     * the frame.
     */
    public Image resultPanel;
    /**
     * Result panel frame, toggling between 0 and 1 on even frameTick values.
     */
    public int resultAnim;
    /**
     * X of the medal panel. A top-3 result starts it centred, then it slides left 32 pixels per
     * tick after holdTicks runs out, and at -160 it is hidden.
     */
    public int panelOffsetB;
    /**
     * Ticks the medal panel stays still before both panels slide. It is set to 50 for a top-3
     * placement and stays 0 otherwise.
     */
    public int holdTicks;
    /**
     * Offset of the banner panel from its centred position. It starts at 320 (off screen right)
     * for a top-3 placement and slides in to 0; other results start at 0.
     */
    public int panelOffsetA;
    /**
     * Scroll of the bottom background strip, 0 to the tile width. drawBackground advances it once
     * per paint.
     */
    public int bgScroll;
    /**
     * Highlighted result row. Row k shows label k + resultState.
     */
    public int hoverItem;
    /**
     * True when the ranking was opened from the result screen. In that case it shows the current
     * stage's table with the new entry highlighted, and key 10 goes back to the result.
     */
    public boolean showRanking;
    /**
     * Rank just reached, copied from insertIndex, used to highlight the table row.
     */
    public int placement;
    /**
     * Score of the round that just ended. startResult ranks it and startDialog compares it with
     * the table's best.
     */
    public static int stageScore;
    /**
     * Menu bar strip. Its height positions the bars, pause and difficulty rows, and the ranking
     * table.
     */
    public Image panelImage;
    public int textTimer;
    /**
     * Horizontal slide of the talk box and portrait. It starts at 320, moves 32 pixels per tick to
     * 0, and moves back out once slideActive is set.
     */
    public int slideOffset;
    /**
     * Set by the confirming key to start sliding the box out. The tick changes state once
     * slideOffset passes 320.
     */
    public boolean slideActive;
    /**
     * Chooses where a closing screen leads. On the map it stays true until key 10 picks a stage,
     * so a close by key 3 returns to the menu. In dialog and intro, key 10 clears it.
     */
    public boolean backToMenu;
    /**
     * New-game answer, starting on no.
     */
    public boolean choiceYes;
    /**
     * Set by hideNotify when the options screen was interrupted. startOptions then keeps the
     * unsaved edits once and clears it.
     */
    public boolean wasHidden;
    /**
     * Set to 30 in loadAssets. It raises the talk box (box y is 140 - topOffset) and enlarges the
     * box and its text window by the same amount.
     */
    public int topOffset;
    /**
     * Link-page picture, dropped by exitWap.
     */
    public Image wapImage;
    /**
     * Cutscene portraits. Index 0 is the left one (master or boss) and index 1 the right one
     * (player); either may be null.
     */
    public Image[] nameImages = new Image[2];
    /**
     * Row of GameData.EVENT_TABLE and GameText.stageTexts for the current story entry. Name entry
     * resets it to 0 and it is stored in record 2.
     */
    public int stageIndex;
    /**
     * Gallery cell, 0 to 24, on a 5x5 grid read left to right and top to bottom.
     */
    public int gallerySel;
    /**
     * True while the selected medal's text box is shown. Up and down keys then scroll the text
     * instead of moving the selection.
     */
    public boolean galleryOpen;
    /**
     * Two medal frames side by side: locked on the left and earned on the right.
     */
    public Image medalImage;
    /**
     * Paints left for the medal banner. Each new award sets it to 30 and drawMedalBanner counts it
     * down.
     */
    public int bannerTimer;
    /**
     * One flag per achievement, 0 or 1. The gallery draws and opens them, and record 3 stores
     * them.
     */
    public int[] achieved = new int[25];
    /**
     * Frames spent in the stage state, capped at 72000. Achievements fire at 3000, 6000, 18000,
     * 36000 and 72000.
     */
    public int playTicks;
    /**
     * Frames spent in the current pause, restarting at 0 on each pause entry and capped at 3000.
     * It is not saved.
     */
    public int pauseTicks;
    /**
     * Counts of first, second and third placements, each capped at 10, which is also the
     * achievement threshold.
     */
    public int firstPlaces;
    public int secondPlaces;
    public int thirdPlaces;
    /**
     * Unranked or below-third results, capped at 100, which is the achievement threshold.
     */
    public int failCount;
    /**
     * Number of distinct stages 0 to 3 that have ended without a top-3 placement. stageFailed
     * keeps each stage from counting twice.
     */
    public int failedStages;
    /**
     * Consecutive first places, capped at 10. Any other result resets it to 0, and it is not
     * saved.
     */
    public int streak;
    /**
     * Number of difficulties finished. Achievement 16 fires at 3.
     */
    public int victoryCount;
    public int easyClear;
    public int normalClear;
    /**
     * Capped at 4. Achievements 19 to 21 fire at 2, 3 and 4, and it is not saved.
     */
    public int missStreak;
    /**
     * Set to 1 when a mode 2 round ends. finalClear is the same for mode 3. They drive
     * achievements 22 and 23.
     */
    public int bossClear;
    public int finalClear;
    /**
     * 0 until the story is finished. Then 1 with lastName recorded, or 2 once it is finished again
     * under a different name, which earns achievement 24.
     */
    public int nameState;
    /**
     * Per-stage flag for stages 0 to 3 that feeds failedStages.
     */
    public int[] stageFailed = new int[4];
    /**
     * Per-difficulty flag for difficulties 0 to 2 that feeds victoryCount.
     */
    public int[] difficultyCleared = new int[3];
    public String lastName = new String();
    /**
     * Chapter number. Name entry sets it to 1, and some result paths raise it. thresholds and
     * SCORE_TABLE are read at phase - 1, so it must be 1 to 3 when they are used.
     */
    public static int phase;
    /**
     * Per-chapter targets of {first, second, third} placements used by canUnlockBonus.
     */
    public int[][] thresholds =
    {
        {
            1, 1, 2
        },
        {
            2, 1, 1
        },
        {
            3, 1, 0
        }
    };
    /**
     * Best placement (1 to 3) for stages 0 to 3, where 0 means none yet and lower is better.
     * Chapter starts clear them, and record 2 stores them.
     */
    public int[] ratings = new int[4];
    /**
     * Set when the story table opens bonus mode 1. While it is set, the result screen does not
     * send the player to the bonus cutscene again.
     */
    public boolean unlocked;
    /**
     * Play mode. 0 is a normal chapter, 1 is after the bonus opens, 2 is set by story event 2, and
     * 3 is set when a mode 2 result is confirmed. It changes map rules and result branches.
     */
    public byte mode;
    /**
     * Chosen difficulty, 0 to 2, with 1 as the default. At a chapter start, 0 lowers every rival
     * score by a fifth and 2 raises it by a fifth.
     */
    public int difficulty;
    /**
     * Extra picture for story entries 60 to 62, drawn above the talk box.
     */
    public Image endingImage;
    /**
     * False until the sound prompt first starts. While it is false, loadAssets performs its
     * one-time loads and record reads.
     */
    public boolean introDone;
    /**
     * One label image per language, loaded by tickLanguage.
     */
    public Image[] languageImages = new Image[6];
    public boolean wapEnabled = true;
    /**
     * Turned off when the WAP-LINK property equals NO, ignoring case. The link page then shows the
     * alternative image, and key 10 opens nothing.
     */
    public boolean wapOn = true;
    public String wapLink = null;

    /**
     * Leaves currentState at -1 and nextState at -2, so the first frame's enterState starts the
     * splash. Nothing else is loaded here; images, text and records wait for loadAssets.
     */
    public GameCanvas(Main midlet, Display display)
    {
        this.display = display;
        this.midlet = midlet;
        this.baseState = 0;
        currentState = -1;
        nextState = -2;
        this.keyCount = 0;
        this.keyEvents = new int[5][2];
        loader = new ResourceLoader();
        // Panel sizes 9 and 17 match the glyph cell size used with the font strip in loadAssets.
        this.textPanel = new WrappedText(9, 17);
        this.charPanel = new WrappedText(9, 17);
        this.infoPanel = new WrappedText(9, 17);
        sound = new SoundPlayer();
        sound.select(0);
        gameActive = false;
        // All layout in this class assumes the full 320x240 area that full-screen mode provides.
        this.setFullScreenMode(true);
        this.soundState = 0;
        this.wasHidden = false;
        this.introDone = false;
        this.activate();
    }

    /**
     * Destroys a leftover scene only when no round is running. The exit confirmation calls it
     * before the application is destroyed.
     */
    public void releaseScene()
    {
        if (!gameActive && scene != null)
        {
            scene.destroyStage(stageOrder[stage]);
            scene = null;
        }
    }

    /**
     * Lets run keep looping and unpauses it. deactivate ends the loop after the current frame.
     */
    public void activate()
    {
        this.running = true;
        this.paused = false;
    }

    public void deactivate()
    {
        this.running = false;
    }

    /**
     * Platform callback when the canvas leaves the screen. The loop stops updating via paused, and
     * music stops except on the splash (-2) and language (-21) screens. showNotify lets those two
     * screens resume directly.
     */
    protected void hideNotify()
    {
        this.paused = true;

        if (nextState != -2 && nextState != -21 && this.soundOn)
        {
            if (sound != null)
            {
                sound.stop();
            }

            this.soundState = 0;
        }

        // Only options keep their unsaved edits across an interruption.
        this.wasHidden = nextState == -10 || nextState == -16 && this.previousState == -10;

        // While already on the interrupt screen, previousState is kept. A second interruption
        // therefore still returns to the screen the player was on, not to the interrupt screen
        // itself.
        if (nextState != -16)
        {
            this.previousState = nextState;
        }
    }

    /**
     * Platform callback on return. Play goes to the interrupt screen (-16) instead of resuming at
     * once, and its key 10 restores previousState. Splash and language continue without it.
     */
    protected void showNotify()
    {
        if (nextState != -2 && nextState != -21)
        {
            nextState = -16;
        }

        this.paused = false;
    }

    /**
     * Main loop: every frame runs keys, exit, enter, update, then paint, in that order. The exit
     * handler must run while currentState still names the old state, and enterState is what
     * finally moves currentState to nextState. Keys are dispatched before both, so keys from a
     * frame go to the state that was active when they queued, and a state left by a key still
     * runs its exit handler.
     */
    public void run()
    {
        while (this.running)
        {
            if (!this.paused)
            {
                // The frame's start time paces the wait at the end of the loop body.
                lastFrameTime = System.currentTimeMillis();
                this.handleKeys();
                this.exitState();
                this.enterState();
                this.updateState();
                repaint();

                // serviceRepaints makes the queued paint finish before the frame is timed. In the
                // exit confirmation state (-7) the paint is only queued.
                if (currentState != -7)
                {
                    serviceRepaints();
                }

                // Yields until 62 ms have passed since the frame began, then sleeps 10 ms. A frame
                // therefore takes at least 72 ms, about 14 frames a second at most, and every
                // tick-based count in this class (pause ticks, play ticks, slides) is in these
                // frames.
                while (System.currentTimeMillis() - lastFrameTime < 62L)
                {
                    Thread.yield();
                }

                try
                {
                    Thread.sleep(10L);
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * Runs the start handler of nextState when it differs from currentState, then commits it.
     * Before that check, every call re-reads the link setting from the application property.
     */
    public void enterState()
    {
        try
        {
            // The property is read every frame. A missing property leaves wapLink null and clears
            // wapEnabled.
            if (this.midlet.getAppProperty("WAP-LINK") != null)
            {
                this.wapLink = this.midlet.getAppProperty("WAP-LINK").trim();
            }

            if (this.wapLink == null)
            {
                this.wapEnabled = false;
            }
            else if (this.wapLink.toUpperCase().equals("NO"))
            {
                this.wapOn = false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // In the stage state the scene enters its own next state here on every frame,
        // before the same-state early return, not only on entry.
        if (nextState == -5 && scene != null)
        {
            scene.enterStageState(stageOrder[stage]);
        }

        if (nextState == currentState)
        {
            return;
        }

        // frameTick restarts for each new state, so two-frame blinks begin the same way on every
        // entry.
        frameTick = 0;

        switch (nextState)
        {
            case -28:
                this.startDifficulty();
                break;

            case -27:
                this.startGallery();
                break;

            case -26:
                this.startWap();
                break;

            case -25:
                this.startCutscene();
                break;

            case -24:
                this.startNewGamePrompt();
                break;

            case -23:
                this.startStageIntro();
                break;

            case -22:
                this.startDialog();
                break;

            case -21:
                this.startLanguage();
                break;

            case -20:
                this.startResult();
                break;

            case -18:
                this.startRanking();
                break;

            case -17:
                this.startNameEntry();
                break;

            case -16:
                this.startInterrupt();
                break;

            case -15:
                this.startMap();
                break;

            case -14:
                this.startSoundPrompt();
                break;

            case -13:
                this.startPause();
                break;

            case -11:
                this.startHelp();
                break;

            case -10:
                this.startOptions();
                break;

            case -9:
                this.startTitle();
                break;

            case -8:
                this.startAbout();
                break;

            case -7:
                this.startExitConfirm();
                break;

            case -6:
                this.startQuitMenu();
                break;

            case -5:
                this.startStage();
                break;

            case -4:
                // States -4 are handled entirely by the TitleScreen object titleScreen. Its load,
                // update, paint, key and reset calls mirror the local start, tick, draw, key and
                // exit methods.
                titleScreen.load();
                break;

            case -3:
                this.startLoading();
                break;

            case -2:
                this.startSplash();
                break;

            default:
                break;
        }

        // Committed after the start handler. If a start handler wrote nextState itself,
        // currentState would take that value without running its start handler.
        currentState = nextState;
    }

    /**
     * Ticks the active state once and turns a returned state number into nextState, then checks
     * achievements. The switch mirrors the one in paint; a state added to one needs its case in
     * enterState, paint, handleKeys and, if it needs cleanup, exitState.
     */
    public void updateState()
    {
        // -1 keeps the current state
        int result = -1;

        // Counts up to 2520 and then restarts at 0.
        if (frameTick < 2520)
        {
            ++frameTick;
        }
        else
        {
            frameTick = 0;
        }

        switch (currentState)
        {
            case -28:
                result = this.tickDifficulty();
                break;

            case -27:
                result = this.tickGallery();
                break;

            case -26:
                result = this.tickWap();
                break;

            case -25:
                result = this.tickCutscene();
                break;

            case -24:
                result = this.tickNewGamePrompt();
                break;

            case -23:
                result = this.tickStageIntro();
                break;

            case -22:
                result = this.tickDialog();
                break;

            case -21:
                result = this.tickLanguage();
                break;

            case -20:
                result = this.tickResult();
                break;

            case -18:
                result = this.tickRanking();
                break;

            case -17:
                result = this.tickNameEntry();
                break;

            case -16:
                result = this.tickInterrupt();
                break;

            case -15:
                result = this.tickMap();
                break;

            case -14:
                result = this.tickSoundPrompt();
                break;

            case -13:
                result = this.tickPause();
                break;

            case -11:
                result = this.tickHelp();
                break;

            case -10:
                result = this.tickOptions();
                break;

            case -9:
                result = this.tickTitle();
                break;

            case -8:
                result = this.tickAbout();
                break;

            case -7:
                result = this.tickExitConfirm();
                break;

            case -6:
                result = this.tickQuitMenu();
                break;

            case -5:
                result = this.tickStage();
                break;

            case -4:
                result = titleScreen.update();
                break;

            case -3:
                result = this.tickLoading();
                break;

            case -2:
                result = this.tickSplash();
                break;

            default:
                break;
        }

        // A returned state overrides any nextState a key handler wrote earlier in the same frame.
        // Most ticks here return -1 and leave the switch to handlers or to direct writes.
        if (result != -1)
        {
            nextState = result;
        }

        // Runs after every tick, so counters changed this frame are checked in the same frame.
        this.checkAchievements();
    }

    /**
     * Paints whatever state is committed. Because enterState ran first in the same frame, a new
     * state's first paint sees its start handler's setup.
     */
    protected void paint(Graphics g)
    {
        // Draw helpers leave their own clips behind, so each paint starts by clipping to the whole
        // 320x240 area.
        g.setClip(0, 0, 320, 240);
        g.setColor(1971015);
        g.drawRect(0, 0, 320, 240);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        switch (currentState)
        {
            case -28:
                this.drawDifficulty(g);
                break;

            case -27:
                this.drawGallery(g);
                break;

            case -26:
                this.drawWap(g);
                break;

            case -25:
                this.drawCutscene(g);
                break;

            case -24:
                this.drawNewGamePrompt(g);
                break;

            case -23:
                this.drawStageIntro(g);
                break;

            case -22:
                this.drawDialog(g);
                break;

            case -21:
                this.drawLanguage(g);
                break;

            case -20:
                this.drawResult(g);
                break;

            case -18:
                this.drawRanking(g);
                break;

            case -17:
                this.drawNameEntry(g);
                break;

            case -16:
                this.drawInterrupt(g);
                break;

            case -15:
                this.drawMap(g);
                break;

            case -14:
                this.drawSoundPrompt(g);
                break;

            case -13:
                this.drawPause(g);
                break;

            case -11:
                this.drawHelp(g);
                break;

            case -10:
                this.drawOptions(g);
                break;

            case -9:
                this.drawTitle(g);
                break;

            case -8:
                this.drawAbout(g);
                break;

            case -7:
                this.drawExitConfirm(g);
                break;

            case -6:
                this.drawQuitMenu(g);
                break;

            case -5:
                this.drawStage(g);
                break;

            case -4:
                titleScreen.paint(g);
                break;

            case -3:
                this.drawLoading(g);
                break;

            case -2:
                this.drawSplash(g);
                break;

            default:
                break;
        }

        // Drawn after the state, so the medal banner sits on top of any screen.
        this.drawMedalBanner(g);
    }

    /**
     * Runs cleanup for the state being left while currentState still names it. States without a
     * case here need none; exitStage keeps the scene while a round is running.
     */
    public void exitState()
    {
        if (nextState == currentState)
        {
            return;
        }

        switch (currentState)
        {
            case -27:
                this.exitGallery();
                break;

            case -26:
                this.exitWap();
                break;

            case -25:
                this.exitCutscene();
                break;

            case -7:
                this.exitExitConfirm();
                break;

            case -6:
                this.exitQuitMenu();
                break;

            case -5:
                this.exitStage();
                break;

            case -4:
                titleScreen.reset();
                break;

            case -3:
                this.exitLoading();
                break;

            case -2:
                this.exitSplash();
                break;

            default:
                break;
        }
    }

    /**
     * Runs on the platform's event thread. The queue is shared with handleKeys on the loop thread,
     * so both are synchronized. A sixth event in one frame is dropped. Codes pass through
     * KeyMapper.mapKey, so handlers see mapped keys, not raw key codes.
     */
    public synchronized void keyPressed(int keyCode)
    {
        if (this.keyCount < 5)
        {
            this.keyEvents[this.keyCount][0] = 1;
            this.keyEvents[this.keyCount++][1] = KeyMapper.mapKey(keyCode);
        }
    }

    public synchronized void keyReleased(int keyCode)
    {
        if (this.keyCount < 5)
        {
            this.keyEvents[this.keyCount][0] = 2;
            this.keyEvents[this.keyCount++][1] = KeyMapper.mapKey(keyCode);
        }
    }

    // Dispatches the queued key events: type 1 is a press, anything else a release
    public synchronized void handleKeys()
    {
        // Each case below repeats one loop: events run in arrival order, presses go to the state's
        // pressed handler and releases to its released handler.
        this.keyIndex = 0;

        switch (currentState)
        {
            case -28:
                while (this.keyIndex < this.keyCount)
                {
                    if (this.keyEvents[this.keyIndex][0] == 1)
                    {
                        this.difficultyKeyPressed(this.keyEvents[this.keyIndex++][1]);
                        continue;
                    }

                    this.difficultyKeyReleased(this.keyEvents[this.keyIndex++][1]);
                }

                break;

            case -27:
                while (this.keyIndex < this.keyCount)
                {
                    if (this.keyEvents[this.keyIndex][0] == 1)
                    {
                        this.galleryKeyPressed(this.keyEvents[this.keyIndex++][1]);
                        continue;
                    }

                    this.galleryKeyReleased(this.keyEvents[this.keyIndex++][1]);
                }

                break;

            case -26:
                while (this.keyIndex < this.keyCount)
                {
                    if (this.keyEvents[this.keyIndex][0] == 1)
                    {
                        this.wapKeyPressed(this.keyEvents[this.keyIndex++][1]);
                        continue;
                    }

                    this.wapKeyReleased(this.keyEvents[this.keyIndex++][1]);
                }

                break;

            case -25:
                while (this.keyIndex < this.keyCount)
                {
                    if (this.keyEvents[this.keyIndex][0] == 1)
                    {
                        this.cutsceneKeyPressed(this.keyEvents[this.keyIndex++][1]);
                        continue;
                    }

                    this.cutsceneKeyReleased(this.keyEvents[this.keyIndex++][1]);
                }

                break;

            case -24:
                while (this.keyIndex < this.keyCount)
                {
                    if (this.keyEvents[this.keyIndex][0] == 1)
                    {
                        this.newGamePromptKeyPressed(this.keyEvents[this.keyIndex++][1]);
                        continue;
                    }

                    this.newGamePromptKeyReleased(this.keyEvents[this.keyIndex++][1]);
                }

                break;

            case -23:
                while (this.keyIndex < this.keyCount)
                {
                    if (this.keyEvents[this.keyIndex][0] == 1)
                    {
                        this.stageIntroKeyPressed(this.keyEvents[this.keyIndex++][1]);
                        continue;
                    }

                    this.stageIntroKeyReleased(this.keyEvents[this.keyIndex++][1]);
                }

                break;

            case -22:
                while (this.keyIndex < this.keyCount)
                {
                    if (this.keyEvents[this.keyIndex][0] == 1)
                    {
                        this.dialogKeyPressed(this.keyEvents[this.keyIndex++][1]);
                        continue;
                    }

                    this.dialogKeyReleased(this.keyEvents[this.keyIndex++][1]);
                }

                break;

            case -21:
                while (this.keyIndex < this.keyCount)
                {
                    if (this.keyEvents[this.keyIndex][0] == 1)
                    {
                        this.languageKeyPressed(this.keyEvents[this.keyIndex++][1]);
                        continue;
                    }

                    this.languageKeyReleased(this.keyEvents[this.keyIndex++][1]);
                }

                break;

            case -20:
                while (this.keyIndex < this.keyCount)
                {
                    if (this.keyEvents[this.keyIndex][0] == 1)
                    {
                        this.resultKeyPressed(this.keyEvents[this.keyIndex++][1]);
                        continue;
                    }

                    this.resultKeyReleased(this.keyEvents[this.keyIndex++][1]);
                }

                break;

            case -18:
                while (this.keyIndex < this.keyCount)
                {
                    if (this.keyEvents[this.keyIndex][0] == 1)
                    {
                        this.rankingKeyPressed(this.keyEvents[this.keyIndex++][1]);
                        continue;
                    }

                    this.rankingKeyReleased(this.keyEvents[this.keyIndex++][1]);
                }

                break;

            case -17:
                while (this.keyIndex < this.keyCount)
                {
                    if (this.keyEvents[this.keyIndex][0] == 1)
                    {
                        this.nameKeyPressed(this.keyEvents[this.keyIndex++][1]);
                        continue;
                    }

                    this.nameKeyReleased(this.keyEvents[this.keyIndex++][1]);
                }

                break;

            case -16:
                while (this.keyIndex < this.keyCount)
                {
                    if (this.keyEvents[this.keyIndex][0] == 1)
                    {
                        this.interruptKeyPressed(this.keyEvents[this.keyIndex++][1]);
                        continue;
                    }

                    this.interruptKeyReleased(this.keyEvents[this.keyIndex++][1]);
                }

                break;

            case -15:
                while (this.keyIndex < this.keyCount)
                {
                    if (this.keyEvents[this.keyIndex][0] == 1)
                    {
                        this.mapKeyPressed(this.keyEvents[this.keyIndex++][1]);
                        continue;
                    }

                    this.mapKeyReleased(this.keyEvents[this.keyIndex++][1]);
                }

                break;

            case -14:
                while (this.keyIndex < this.keyCount)
                {
                    if (this.keyEvents[this.keyIndex][0] == 1)
                    {
                        this.soundPromptKeyPressed(this.keyEvents[this.keyIndex++][1]);
                        continue;
                    }

                    this.soundPromptKeyReleased(this.keyEvents[this.keyIndex++][1]);
                }

                break;

            case -13:
                while (this.keyIndex < this.keyCount)
                {
                    if (this.keyEvents[this.keyIndex][0] == 1)
                    {
                        this.pauseKeyPressed(this.keyEvents[this.keyIndex++][1]);
                        continue;
                    }

                    this.pauseKeyReleased(this.keyEvents[this.keyIndex++][1]);
                }

                break;

            case -11:
                while (this.keyIndex < this.keyCount)
                {
                    if (this.keyEvents[this.keyIndex][0] == 1)
                    {
                        this.helpKeyPressed(this.keyEvents[this.keyIndex++][1]);
                        continue;
                    }

                    this.helpKeyReleased(this.keyEvents[this.keyIndex++][1]);
                }

                break;

            case -10:
                while (this.keyIndex < this.keyCount)
                {
                    if (this.keyEvents[this.keyIndex][0] == 1)
                    {
                        this.optionsKeyPressed(this.keyEvents[this.keyIndex++][1]);
                        continue;
                    }

                    this.optionsKeyReleased(this.keyEvents[this.keyIndex++][1]);
                }

                break;

            case -9:
                while (this.keyIndex < this.keyCount)
                {
                    if (this.keyEvents[this.keyIndex][0] == 1)
                    {
                        this.titleKeyPressed(this.keyEvents[this.keyIndex++][1]);
                        continue;
                    }

                    this.titleKeyReleased(this.keyEvents[this.keyIndex++][1]);
                }

                break;

            case -8:
                while (this.keyIndex < this.keyCount)
                {
                    if (this.keyEvents[this.keyIndex][0] == 1)
                    {
                        this.aboutKeyPressed(this.keyEvents[this.keyIndex++][1]);
                        continue;
                    }

                    this.aboutKeyReleased(this.keyEvents[this.keyIndex++][1]);
                }

                break;

            case -7:
                while (this.keyIndex < this.keyCount)
                {
                    if (this.keyEvents[this.keyIndex][0] == 1)
                    {
                        this.exitConfirmKeyPressed(this.keyEvents[this.keyIndex++][1]);
                        continue;
                    }

                    this.exitConfirmKeyReleased(this.keyEvents[this.keyIndex++][1]);
                }

                break;

            case -6:
                while (this.keyIndex < this.keyCount)
                {
                    if (this.keyEvents[this.keyIndex][0] == 1)
                    {
                        this.quitMenuKeyPressed(this.keyEvents[this.keyIndex++][1]);
                        continue;
                    }

                    this.quitMenuKeyReleased(this.keyEvents[this.keyIndex++][1]);
                }

                break;

            case -5:
                while (this.keyIndex < this.keyCount)
                {
                    if (this.keyEvents[this.keyIndex][0] == 1)
                    {
                        this.stageKeyPressed(this.keyEvents[this.keyIndex++][1]);
                        continue;
                    }

                    this.stageKeyReleased(this.keyEvents[this.keyIndex++][1]);
                }

                break;

            case -4:
                while (this.keyIndex < this.keyCount)
                {
                    if (this.keyEvents[this.keyIndex][0] == 1)
                    {
                        titleScreen.handleKey(this.keyEvents[this.keyIndex++][1]);
                        continue;
                    }

                    titleScreen.onKeyReleased(this.keyEvents[this.keyIndex++][1]);
                }

                break;

            case -2:
                while (this.keyIndex < this.keyCount)
                {
                    if (this.keyEvents[this.keyIndex][0] == 1)
                    {
                        this.ignoreKey(this.keyEvents[this.keyIndex++][1]);
                        continue;
                    }

                    this.ignoreKeyUp(this.keyEvents[this.keyIndex++][1]);
                }

                break;

            // States without a case, such as loading (-3), discard their queued keys.
            default:
                break;
        }

        // The queue is emptied every frame, so keys never carry over to the next state.
        this.keyCount = 0;
    }

    // Splash logos
    private void startSplash()
    {
        stateTimer = 0;
    }

    /**
     * Timeline: at tick 0 Logo1 loads with the wipe at frame 7, and the wipe runs down to 0 by
     * tick 6. Ticks 21 to 28 close it back to 8. At tick 40 Logo3 loads and the wipe opens again;
     * ticks 61 to 68 close it. At tick 80, with the wipe at 8, the splash returns the language
     * screen (-21).
     */
    private int tickSplash()
    {
        if (stateTimer == 0)
        {
            logoOffset = 7;
            titleImage = loader.loadImage("Logo1");
            backgroundTile = loader.loadImage("touming");
        }
        else if (stateTimer == 40)
        {
            logoOffset = 7;
            titleImage = loader.loadImage("Logo3");
        }

        // The wipe opens during ticks 0 to 20, 40 to 60 and after 80, and closes otherwise.
        if (titleImage != null && (stateTimer <= 20 || stateTimer >= 40) && (stateTimer <= 60 || stateTimer > 80))
        {
            if (logoOffset > 0)
            {
                --logoOffset;
            }
        }
        else if (logoOffset < 8)
        {
            ++logoOffset;
        }
        else if (stateTimer == 80)
        {
            return -21;
        }

        ++stateTimer;
        return -1;
    }

    private void drawSplash(Graphics g)
    {
        if (titleImage == null)
        {
            return;
        }

        g.setColor(16777215);
        g.fillRect(0, 0, 320, 240);

        if (logoOffset < 7)
        {
            // Shift binds looser than minus, so this is (320 - width) / 2: the logo is centred.
            // Anchor 20 is TOP|LEFT.
            g.drawImage(titleImage, 320 - titleImage.getWidth() >> 1, 240 - titleImage.getHeight() >> 1, 20);
        }

        // Tiles the wipe over the screen in cells one frame wide. With a 320-pixel strip, frames
        // are 40 wide, giving 9 columns. Each cell clips to one frame and shifts the strip left by
        // logoOffset frames, so all cells show the same frame.
        for (int col = 0; col < 320 / (backgroundTile.getWidth() / 8) + 1; ++col)
        {
            for (int row = 0; row < 240 / backgroundTile.getHeight() + 1; ++row)
            {
                g.setClip(col * (backgroundTile.getWidth() / 8), row * backgroundTile.getHeight(), backgroundTile.getWidth() / 8, backgroundTile.getHeight());
                g.drawImage(backgroundTile, col * (backgroundTile.getWidth() / 8) - logoOffset * (backgroundTile.getWidth() / 8), row * backgroundTile.getHeight(), 0);
            }
        }
    }

    private void exitSplash() {}

    private void ignoreKey(int key) {}

    private void ignoreKeyUp(int key) {}

    // Loading screen
    private void startLoading()
    {
        this.loadSteps = 8;
        this.loadStep = 0;
        this.loadBarWidth = 0;
    }

    /**
     * Returns on the first tick, because the whole load happens inside loadAssets. Before the
     * sound question has been answered it goes to the sound prompt (-14), afterwards to the main
     * menu (-4).
     */
    private int tickLoading()
    {
        this.loadAssets();

        if (!introDone)
        {
            return -14;
        }

        return -4;
    }

    /**
     * The outline is 296 by 12 at x 12. The fill starts 2 pixels inside, one pixel column at a
     * time, up to loadBarWidth (at most 292).
     */
    private void drawLoading(Graphics g)
    {
        g.setColor(1971015);
        g.fillRect(0, 0, 320, 240);
        g.setColor(16777215);
        g.drawRect(12, 122, 296, 12);

        for (int i = 0; i < this.loadBarWidth; ++i)
        {
            // shade = 64 + 4 * |32 - (i mod 64)|. i = 0 gives 192, i = 32 gives 64 and i = 63
            // gives 188, so the bar repeats a light-dark-light band every 64 pixels.
            int shade = 64 + (Math.abs(32 - (i & 0x3f)) << 2);
            g.setColor(shade, shade, shade);
            g.fillRect(14 + i, 124, 1, 9);
        }
    }

    private void exitLoading() {}

    /**
     * The bar width is loadStep * 292 / loadSteps. With 8 steps that gives 36, 73, 109, ..., 292,
     * which fills the 296-wide outline inside its 2-pixel border.
     */
    public void loadingStep()
    {
        ++this.loadStep;
        this.loadBarWidth = this.loadStep * 292 / this.loadSteps;
        this.repaint();
    }

    /**
     * Loads text and fonts for the chosen language on every run. On the first run, while introDone
     * is false, it also loads the shared artwork, resets all counters and reads or creates records
     * 1, 2, 3 and 4 to 9. loadingStep marks each of the eight stages.
     */
    public void loadAssets()
    {
        this.loadingStep();
        this.beforeLoad();
        this.topOffset = 30;

        // introDone becomes true when the sound prompt starts, so any later run skips every block
        // guarded this way.
        if (!introDone)
        {
            this.titleImage = null;
            this.titleImage = loader.loadImage("title");
        }

        this.loadingStep();
        // The text file is named after the selected entry in LANGUAGE_NAMES. parseText spreads it into
        // GameText, so GameText must be filled before any screen uses its strings.
        this.parseText(this.readText(GameData.LANGUAGE_NAMES[this.languageIndex], 1));
        this.loadingStep();

        if (!introDone)
        {
            store = new RecordStore("Game");
            this.cornerImage = loader.loadImage("aj");
            this.altImage = loader.loadImage("aj1");
            this.panelImage = loader.loadImage("xuantiao");

            for (int i = 0; i < this.iconImages.length; ++i)
            {
                this.iconImages[i] = loader.loadImage("icon" + (i + 1));
            }

            this.iconLocked = loader.loadImage("icon7");
            this.mapBubble = loader.loadImage("liangdian");
            this.mapBubbleNew = loader.loadImage("liangdian1");
            this.mapImage = loader.loadImage("world");
            this.bgImage = loader.loadImage("baseMap2");
            this.bgTile = loader.loadImage("baseMap3");
            this.bgScroll = 0;
        }

        this.loadingStep();
        glyphFont = new GlyphFont();
        // Font images are named after the language: the plain name for the bright font, L for the
        // large one, and 1 and L1 for the dim variants. Only fontImage feeds the glyph map; the
        // others are passed to drawString as alternative artwork.
        fontImage = loader.loadImage(GameData.LANGUAGE_NAMES[this.languageIndex]);
        fontImage2 = loader.loadImage(GameData.LANGUAGE_NAMES[this.languageIndex] + "L");
        bigFontImage = loader.loadImage(GameData.LANGUAGE_NAMES[0] + "XL");
        dimFontImage = loader.loadImage(GameData.LANGUAGE_NAMES[this.languageIndex] + "1");
        dimFontImage2 = loader.loadImage(GameData.LANGUAGE_NAMES[this.languageIndex] + "L1");
        glyphFont.loadGlyphStrip(fontImage, 9, 17);
        glyphFont.setGlyphMap(0, 26, 36, GameData.SYMBOL_CHARS[this.languageIndex]);

        if (!introDone)
        {
            this.talkBox = loader.loadImage("talk");
        }

        this.loadingStep();

        if (!introDone)
        {
            this.loadingImage0 = loader.loadImage("loading0");
            this.loadingImage1 = loader.loadImage("loading1");
            this.medalImage = loader.loadImage("jinpai");
            stage = 0;
            this.stageIndex = 0;
            phase = 0;
            this.playTicks = 0;
            this.pauseTicks = 0;
            this.firstPlaces = 0;
            this.secondPlaces = 0;
            this.thirdPlaces = 0;
            this.failCount = 0;
            this.failedStages = 0;
            this.streak = 0;
            this.victoryCount = 0;
            this.easyClear = 0;
            this.normalClear = 0;
            this.missStreak = 0;
            this.bossClear = 0;
            this.finalClear = 0;
            this.nameState = 0;
            this.lastName = "null";

            for (int i = 0; i < this.stageFailed.length; ++i)
            {
                this.stageFailed[i] = 0;
            }

            for (int i = 0; i < this.difficultyCleared.length; ++i)
            {
                this.difficultyCleared[i] = 0;
            }

            for (int i = 0; i < this.achieved.length; ++i)
            {
                this.achieved[i] = 0;
            }
        }

        this.loadingStep();

        if (!introDone)
        {
            // Record 1 is a single byte holding the saved volume.
            byte[] volumeRecord = store.readRecord(1);

            if (volumeRecord == null)
            {
                // First run: sound on at volume 4, applied to the player and written as record 1.
                byte[] data = new byte[1];
                this.soundOn = true;
                this.savedVolume = 4;
                data[0] = this.savedVolume;
                sound.setVolume(this.savedVolume);
                store.writeRecord(1, data);
            }
            else
            {
                // A stored 0 means sound off; any positive value turns sound on at that volume.
                this.savedVolume = volumeRecord[0];

                if (this.savedVolume > 0)
                {
                    this.soundOn = true;
                    sound.setVolume(this.savedVolume);
                }
                else
                {
                    this.soundOn = false;
                }
            }
        }

        this.loadingStep();

        if (!introDone)
        {
            // Record 2 layout: boolean nameEntered, UTF playerName, int unlockedStages, int stage,
            // int stageIndex, int phase, four ints of ratings, boolean unlocked, byte mode, int
            // difficulty. loadAssets, quitMenuKeyPressed and tickMap write the same order, so
            // readers and writers must change together.
            byte[] gameRecord = store.readRecord(2);

            if (gameRecord != null)
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(gameRecord));

                try
                {
                    // A short record stops at the failing read. Fields read before it keep their
                    // new values, and the rest keep the defaults set above.
                    this.nameEntered = in.readBoolean();
                    this.playerName = in.readUTF();
                    this.unlockedStages = in.readInt();
                    stage = in.readInt();
                    this.stageIndex = in.readInt();
                    phase = in.readInt();

                    for (int i = 0; i < this.ratings.length; ++i)
                    {
                        this.ratings[i] = in.readInt();
                    }

                    this.unlocked = in.readBoolean();
                    this.mode = in.readByte();
                    this.difficulty = in.readInt();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                // First run: writes the defaults so that later reads find a complete record.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);

                try
                {
                    out.writeBoolean(this.nameEntered);
                    out.writeUTF(this.playerName);
                    out.writeInt(this.unlockedStages);
                    out.writeInt(stage);
                    out.writeInt(this.stageIndex);
                    out.writeInt(phase);

                    for (int i = 0; i < this.ratings.length; ++i)
                    {
                        out.writeInt(this.ratings[i]);
                    }

                    out.writeBoolean(this.unlocked);
                    out.writeByte(this.mode);
                    out.writeInt(this.difficulty);
                    out.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                byte[] data = bytes.toByteArray();
                store.writeRecord(2, data);
            }

            // Record 3 is the progress record written by saveProgress. streak, missStreak and
            // pauseTicks are not part of it, so they start at 0 on every launch.
            byte[] progressRecord = store.readRecord(3);

            // If record 3 is missing, saveProgress writes the zeroed counters as the new record.
            if (progressRecord != null)
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(progressRecord));

                try
                {
                    this.playTicks = in.readInt();
                    this.firstPlaces = in.readInt();
                    this.secondPlaces = in.readInt();
                    this.thirdPlaces = in.readInt();
                    this.failCount = in.readInt();
                    this.failedStages = in.readInt();
                    this.victoryCount = in.readInt();
                    this.easyClear = in.readInt();
                    this.normalClear = in.readInt();
                    this.bossClear = in.readInt();
                    this.finalClear = in.readInt();
                    this.nameState = in.readInt();
                    this.lastName = in.readUTF();

                    for (int i = 0; i < this.stageFailed.length; ++i)
                    {
                        this.stageFailed[i] = in.readInt();
                    }

                    for (int i = 0; i < this.difficultyCleared.length; ++i)
                    {
                        this.difficultyCleared[i] = in.readInt();
                    }

                    for (int i = 0; i < this.achieved.length; ++i)
                    {
                        this.achieved[i] = in.readInt();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                this.saveProgress();
            }

            // Records 4 to 9 hold the six score tables. A missing record leaves that table at its
            // built-in "COM" and 0 values.
            for (int i = 0; i < stageOrder.length; ++i)
            {
                this.loadRanking(i);
            }

            this.baseValue = this.baseState;
            random = new Random();
            // titleScreen exists only from this point. Every state that uses it must therefore
            // come after the first load.
            titleScreen = new TitleScreen(this);

            // Writes every table straight back, which creates records 4 to 9 on a first run.
            for (int i = 0; i < stageOrder.length; ++i)
            {
                this.saveRanking(i);
            }
        }

        this.loadingStep();
    }

    // In-game stage
    private void startStage()
    {
        // Result artwork is dropped on every entry, including a resume from pause.
        this.clearResultImages();

        // A running round is resumed as it is: the existing scene continues and nothing is reset.
        if (gameActive)
        {
            return;
        }

        // A scene left from an earlier round is destroyed before a new one is created. System.gc
        // asks the VM to reclaim its images first.
        if (scene != null)
        {
            scene.destroyStage(stageOrder[stage]);
            scene = null;
            System.gc();
        }

        if (this.soundOn && this.soundState != 0)
        {
            sound.stop();
            this.soundState = 0;
        }

        // The new controller enters the stage at once. While the state stays -5, enterState also
        // calls enterStageState on every frame.
        scene = new StageController(this);
        scene.enterStageState(stageOrder[stage]);
        gameActive = true;
    }

    /**
     * The scene's answer is treated like any tick result: -1 stays in play, and any other value
     * becomes nextState.
     */
    private int tickStage()
    {
        return scene.pollStageResult(stageOrder[stage]);
    }

    private void drawStage(Graphics g)
    {
        scene.paintStage(stageOrder[stage], g);
    }

    /**
     * While gameActive is set, the scene is kept for pause and its overlays, and startResult
     * destroys it when the round ends. Otherwise it is destroyed here.
     */
    private void exitStage()
    {
        if (gameActive)
        {
            return;
        }

        scene.destroyStage(stageOrder[stage]);
        scene = null;
    }

    private void stageKeyPressed(int key)
    {
        scene.pressKey(stageOrder[stage], key);
    }

    private void stageKeyReleased(int key)
    {
        scene.releaseKey(stageOrder[stage], key);
    }

    // Quit-to-menu confirmation
    public void startQuitMenu() {}

    /**
     * The quit confirmation closes back to pause (-13) once the bars have folded, meaning menuOpen
     * is false and menuBarLevel is 0.
     */
    public int tickQuitMenu()
    {
        if (!this.menuOpen && this.menuBarLevel == 0)
        {
            nextState = -13;
        }

        return -1;
    }

    public void exitQuitMenu() {}

    /**
     * Draws the frozen stage layer under the bars. The prompt and button labels appear only once
     * the bars are fully open.
     */
    public void drawQuitMenu(Graphics g)
    {
        g.setClip(0, 0, 320, 240);
        g.setColor(1971015);
        g.fillRect(0, 0, 320, 240);
        scene.drawStageLayer(stageOrder[stage], g);
        this.drawMenuBars(g, this.menuOpen);

        if (this.showOverlayFlag)
        {
            glyphFont.drawString(g, GameText.quitPromptText, 160, 100, 17, fontImage, 9, 17);
            RandomUtil.drawLabel(g, this.cornerImage, GameText.buttonLabels[0], 1);
            RandomUtil.drawLabel(g, this.cornerImage, GameText.buttonLabels[1], 2);
        }
    }

    /**
     * Key 3 folds the bars, after which tickQuitMenu returns to pause. Key 10 abandons the round
     * and returns to the main menu.
     */
    public void quitMenuKeyPressed(int key)
    {
        switch (key)
        {
            case 3:
                if (this.showOverlayFlag)
                {
                    this.menuOpen = false;
                    this.showOverlayFlag = false;
                }

                break;

            case 10:
                // Abandoning a running round destroys the scene and saves record 2 in the layout
                // loadAssets reads, so map position and chapter survive. Score tables and progress
                // counters are not written here.
                if (gameActive)
                {
                    if (scene != null)
                    {
                        scene.destroyStage(stageOrder[stage]);
                        scene = null;
                    }

                    gameActive = false;
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bytes);

                    try
                    {
                        out.writeBoolean(this.nameEntered);
                        out.writeUTF(this.playerName);
                        out.writeInt(this.unlockedStages);
                        out.writeInt(stage);
                        out.writeInt(this.stageIndex);
                        out.writeInt(phase);

                        for (int i = 0; i < this.ratings.length; ++i)
                        {
                            out.writeInt(this.ratings[i]);
                        }

                        out.writeBoolean(this.unlocked);
                        out.writeByte(this.mode);
                        out.writeInt(this.difficulty);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    byte[] data = bytes.toByteArray();
                    store.writeRecord(2, data);
                }

                // A fresh TitleScreen resets the menu's own state, and cursor and currOption put
                // the selection back on the first entry.
                titleScreen = null;
                titleScreen = new TitleScreen(this);
                this.cursor = 0;
                TitleScreen.currOption = 0;
                nextState = -4;
                break;

            default:
                break;
        }
    }

    public void quitMenuKeyReleased(int key) {}

    // Exit-application confirmation
    private void startExitConfirm()
    {
        // stateTimer is a flag here: 20 means not yet confirmed.
        stateTimer = 20;
        this.textPanel.wrap(GameText.exitPromptText);
        this.textPanel.setSize(320, 240);
    }

    /**
     * After key 10 lowers stateTimer to 19, the next tick saves progress, destroys any leftover
     * scene, stops the loop and destroys the application. Otherwise it waits for the bars to fold
     * and returns to the menu.
     */
    private int tickExitConfirm()
    {
        if (this.soundOn && this.soundState != 0)
        {
            sound.stop();
            this.soundState = 0;
        }

        // The application is destroyed from the loop thread inside this tick. Code after this
        // point still runs for the rest of the frame.
        if (stateTimer != 20)
        {
            this.saveProgress();
            this.releaseScene();
            this.deactivate();
            this.midlet.destroyApp(true);
        }

        titleScreen.advanceScroll();

        if (!this.menuOpen && this.menuBarLevel == 0 && stateTimer == 20)
        {
            nextState = -4;
        }

        return -1;
    }

    /**
     * Record 3 layout: ints playTicks, firstPlaces, secondPlaces, thirdPlaces, failCount,
     * failedStages, victoryCount, easyClear, normalClear, bossClear and finalClear, then nameState
     * and UTF lastName, then 4 stageFailed, 3 difficultyCleared and 25 achieved ints. loadAssets
     * reads the same order.
     */
    public void saveProgress()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        try
        {
            out.writeInt(this.playTicks);
            out.writeInt(this.firstPlaces);
            out.writeInt(this.secondPlaces);
            out.writeInt(this.thirdPlaces);
            out.writeInt(this.failCount);
            out.writeInt(this.failedStages);
            out.writeInt(this.victoryCount);
            out.writeInt(this.easyClear);
            out.writeInt(this.normalClear);
            out.writeInt(this.bossClear);
            out.writeInt(this.finalClear);
            out.writeInt(this.nameState);
            out.writeUTF(this.lastName);

            for (int i = 0; i < this.stageFailed.length; ++i)
            {
                out.writeInt(this.stageFailed[i]);
            }

            for (int i = 0; i < this.difficultyCleared.length; ++i)
            {
                out.writeInt(this.difficultyCleared[i]);
            }

            for (int i = 0; i < this.achieved.length; ++i)
            {
                out.writeInt(this.achieved[i]);
            }

            out.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        byte[] data = bytes.toByteArray();
        store.writeRecord(3, data);
    }

    private void drawExitConfirm(Graphics g)
    {
        g.setClip(0, 0, 320, 240);
        g.setColor(1971015);
        g.fillRect(0, 0, 320, 240);
        titleScreen.drawBackground(g);
        this.drawMenuBars(g, this.menuOpen);

        if (this.showOverlayFlag)
        {
            this.textPanel.drawPageWithImage(g, 0, 0, 16777215, 0, fontImage);
            RandomUtil.drawLabel(g, this.cornerImage, GameText.buttonLabels[0], 1);
            RandomUtil.drawLabel(g, this.cornerImage, GameText.buttonLabels[1], 2);
        }
    }

    private void exitExitConfirm() {}

    /**
     * Key 3 folds the prompt back to the menu. Key 10 confirms, and it acts only once because it
     * requires stateTimer to still be 20.
     */
    private void exitConfirmKeyPressed(int key)
    {
        switch (key)
        {
            case 3:
                if (this.showOverlayFlag)
                {
                    this.menuOpen = false;
                    this.showOverlayFlag = false;
                }

                break;

            case 10:
                if (this.showOverlayFlag && stateTimer == 20)
                {
                    --stateTimer;
                }

                break;

            default:
                break;
        }
    }

    private void exitConfirmKeyReleased(int key) {}

    // About / version screen
    private void startAbout()
    {
        // The version comes from the MIDlet-Version property and sits between the fixed title
        // string and the language's versionSuffix.
        String title = "KUNGFU/NMASTERCLASS/NVERSION:";
        String version = this.midlet.getAppProperty("MIDlet-Version");
        this.textPanel.wrap(title + version + GameText.versionSuffix);
        this.textPanel.setSize(300, this.textPanel.getTextHeight());
        stateTimer = 0;
        this.scrollRange = 100;
    }

    /**
     * While the overlay is open, stateTimer climbs one pixel per tick up to the text height plus
     * 100 and then restarts. For 80 pixels of text, the credits loop every 181 ticks.
     */
    private int tickAbout()
    {
        if (this.soundOn && this.soundState != 1)
        {
            sound.select(0);
            sound.setVolume(this.savedVolume);
            sound.play(-1);
            this.soundState = 1;
        }

        if (this.showOverlayFlag)
        {
            if (stateTimer < this.textPanel.getTextHeight() + this.scrollRange)
            {
                ++stateTimer;
            }
            else
            {
                stateTimer = 0;
            }
        }

        titleScreen.advanceScroll();

        if (!this.menuOpen && this.menuBarLevel == 0)
        {
            nextState = -4;
        }

        return -1;
    }

    private void drawAbout(Graphics g)
    {
        g.setClip(0, 0, 320, 240);
        g.setColor(1971015);
        g.fillRect(0, 0, 320, 240);
        titleScreen.drawBackground(g);
        this.drawMenuBars(g, this.menuOpen);

        if (this.showOverlayFlag)
        {
            // Text is drawn from y 174 minus stateTimer, so it rises one pixel per tick.
            this.textPanel.drawVisibleLinesWithImage(g, 10, 174 - stateTimer, 16777215, 60, 170);
            RandomUtil.drawLabel(g, this.cornerImage, GameText.buttonLabels[0], 1);
        }

        RandomUtil.drawLabel(g, this.cornerImage, GameText.buttonLabels[0], 1);
    }

    private void aboutKeyPressed(int key)
    {
        switch (key)
        {
            case 10:
                if (this.showOverlayFlag)
                {
                    this.menuOpen = false;
                    this.showOverlayFlag = false;
                }

                break;

            default:
                break;
        }
    }

    private void aboutKeyReleased(int key) {}

    // Title screen
    private void startTitle()
    {
        // stateTimer drives an 11-tick blink cycle for the hint text.
        stateTimer = 0;
        this.leaveTitle = 0;
        this.textPanel.wrap(GameText.hintText);
        this.textPanel.setSize(300, 240);
    }

    public void releaseImages()
    {
        this.titleImage = null;
        this.tempImage = null;
        System.gc();
    }

    private int tickTitle()
    {
        if (this.soundOn && this.soundState != 1)
        {
            sound.select(0);
            sound.setVolume(this.savedVolume);
            sound.play(-1);
            this.soundState = 1;
        }

        // Counts 0 to 10 and wraps. The hint is drawn while the count is below 5, so it shows 5
        // ticks and hides 6.
        if (stateTimer < 10)
        {
            ++stateTimer;
        }
        else
        {
            stateTimer = 0;
        }

        if (this.leaveTitle == 1)
        {
            return -4;
        }

        return -1;
    }

    private void drawTitle(Graphics g)
    {
        g.setClip(0, 0, 320, 240);
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);

        if (this.titleImage == null)
        {
            return;
        }

        g.setClip(0, 0, 320, 240);
        g.drawImage(this.titleImage, 0, 0, 0);

        if (stateTimer < 5)
        {
            this.textPanel.drawPageWithImage(g, 10, 0, 16777215, 0, fontImage);
        }
    }

    /**
     * Any key except a mapped -1 leaves the title. The change takes effect at the next tick
     * through leaveTitle.
     */
    private void titleKeyPressed(int key)
    {
        if (key != -1)
        {
            this.leaveTitle = 1;
        }
    }

    private void titleKeyReleased(int key) {}

    // Help text with scroll bar
    public void startHelp()
    {
        // The panel is sized to the full text height and setScroll decides whether a 120-pixel
        // window needs a bar.
        this.textPanel.wrap(GameText.helpText);
        this.textPanel.setSize(300, this.textPanel.getTextHeight());
        this.setScroll(this.textPanel, 120);
    }

    /**
     * Resets the scroll offset and works out the bar thumb for a window range pixels tall. Text
     * scrolls 10 pixels per step over overflow = height - range pixels. With overflow above 10,
     * the thumb moves 1 pixel per step and is sized to fill the remaining track. With a small
     * overflow, the thumb is the range minus the overflow.
     */
    public void setScroll(WrappedText panel, int range)
    {
        stateTimer = 0;
        this.scrollBarSize = 0;
        this.scrollRange = range;
        this.scrollUp = false;
        this.scrollDown = false;

        if (panel.getTextHeight() - this.scrollRange > 10)
        {
            // Example: text 320 and range 120 give overflow 200 and step 20, so pages is 6 and the
            // thumb is 0 + 5 * 20 = 100. It moves stateTimer / 10, from 0 to 20, so it reaches 120
            // exactly.
            int pages = this.scrollRange / ((panel.getTextHeight() - this.scrollRange) / 10);
            this.scrollBarSize = this.scrollRange % ((panel.getTextHeight() - this.scrollRange) / 10) + (pages - 1) * ((panel.getTextHeight() - this.scrollRange) / 10);
        }
        else
        {
            // Example: text 125 and range 120 give a 115 thumb that moves up to 5 pixels. Text
            // shorter than the range gives a thumb larger than the range, which drawScroll treats
            // as no bar.
            this.scrollBarSize = this.scrollRange - (panel.getTextHeight() - this.scrollRange);
        }
    }

    /**
     * Moves the offset 10 pixels per call while a key is held and clamps it between 0 and the
     * overflow, so the last line stops at the window bottom.
     */
    public void advanceScroll(WrappedText panel)
    {
        if (this.scrollUp)
        {
            stateTimer += 10;

            if (stateTimer > panel.getTextHeight() - this.scrollRange)
            {
                stateTimer = panel.getTextHeight() - this.scrollRange;
            }
        }

        if (this.scrollDown)
        {
            stateTimer -= 10;

            if (stateTimer < 0)
            {
                stateTimer = 0;
            }
        }
    }

    /**
     * With a usable bar, clips the text to a window scrollRange tall at textY, draws it shifted by
     * stateTimer, then draws the track and thumb at barX. Otherwise it centres the whole text
     * between textY and areaBottom. The area bounds are passed on to the panel's line drawing.
     */
    public void drawScroll(Graphics g, WrappedText panel, int textX, int textY, int barX, int barY, int barWidth, int areaTop, int areaBottom)
    {
        if (this.scrollBarSize > 0 && this.scrollBarSize < this.scrollRange)
        {
            g.setClip(0, textY, 320, this.scrollRange);
            panel.drawAllLinesWithImage(g, textX, textY - stateTimer, fontImage, areaTop, areaBottom);
            g.setClip(0, 0, 320, 240);
            g.setColor(16777215);
            g.drawRect(barX, barY, barWidth, this.scrollRange);

            if (panel.getTextHeight() - this.scrollRange > 10)
            {
                g.fillRect(barX, barY + stateTimer / 10, barWidth, this.scrollBarSize);
            }
            else
            {
                g.fillRect(barX, barY + stateTimer % 10, barWidth, this.scrollBarSize);
            }
        }
        else
        {
            g.setClip(0, 0, 320, 240);
            // Centring: the text top is textY plus half of the free space (areaBottom - textY + 5
            // - text height).
            panel.drawAllLinesWithImage(g, textX, textY + (areaBottom - textY + 5 - panel.getTextHeight() >> 1), fontImage, areaTop, areaBottom);
        }
    }

    /**
     * Help is shared by the title menu and pause. With no round running it returns to the menu
     * (-4), otherwise to pause (-13), and it starts music only on the menu side.
     */
    public int tickHelp()
    {
        if (!gameActive && this.soundOn && this.soundState != 1)
        {
            sound.select(0);
            sound.setVolume(this.savedVolume);
            sound.play(-1);
            this.soundState = 1;
        }

        this.advanceScroll(this.textPanel);

        if (!gameActive)
        {
            titleScreen.advanceScroll();
        }

        if (!this.menuOpen && this.menuBarLevel == 0)
        {
            if (!gameActive)
            {
                nextState = -4;
            }
            else
            {
                nextState = -13;
            }
        }

        return -1;
    }

    public void drawHelp(Graphics g)
    {
        if (!gameActive)
        {
            titleScreen.drawBackground(g);
        }
        else
        {
            scene.drawStageLayer(stageOrder[stage], g);
        }

        this.drawMenuBars(g, this.menuOpen);

        if (this.showOverlayFlag)
        {
            // Text window 120 pixels tall at y 60, with a 4-pixel bar at x 312.
            this.drawScroll(g, this.textPanel, 10, 60, 312, 60, 4, 50, 170);
            RandomUtil.drawLabel(g, this.cornerImage, GameText.buttonLabels[0], 1);
        }
    }

    public void helpKeyPressed(int key)
    {
        switch (key)
        {
            case 2:
            case 50:
                if (this.showOverlayFlag)
                {
                    this.scrollDown = true;
                }

                break;

            case 8:
            case 56:
                if (this.showOverlayFlag)
                {
                    this.scrollUp = true;
                }

                break;

            case 10:
                if (this.showOverlayFlag)
                {
                    this.menuOpen = false;
                    this.showOverlayFlag = false;
                }

                break;

            default:
                break;
        }
    }

    public void helpKeyReleased(int key)
    {
        switch (key)
        {
            case 2:
            case 50:
                this.scrollDown = false;
                break;

            case 8:
            case 56:
                this.scrollUp = false;
                break;

            default:
                break;
        }
    }

    // Sound options
    public void startOptions()
    {
        // On a normal entry the edit copies start from the saved values. After an interruption the
        // earlier edits are kept instead.
        if (!this.wasHidden)
        {
            this.menuSel = 0;
            this.musicOn = this.soundOn;
            this.volumeLevel = this.savedVolume;
        }

        if (this.wasHidden)
        {
            this.wasHidden = false;
        }

        // Music starts at the saved volume, even if volumeLevel holds an unsaved edit.
        if (this.musicOn && this.soundState != 1)
        {
            sound.select(0);
            sound.setVolume(this.savedVolume);
            sound.play(-1);
            this.soundState = 1;
        }
    }

    public int tickOptions()
    {
        if (!gameActive)
        {
            titleScreen.advanceScroll();
        }

        if (!this.menuOpen && this.menuBarLevel == 0)
        {
            if (!gameActive)
            {
                nextState = -4;
            }
            else
            {
                nextState = -13;
            }
        }

        return -1;
    }

    public void drawOptions(Graphics g)
    {
        g.setClip(0, 0, 320, 240);
        g.setColor(1971015);
        g.fillRect(0, 0, 320, 240);

        if (!gameActive)
        {
            titleScreen.drawBackground(g);
        }
        else
        {
            scene.drawStageLayer(stageOrder[stage], g);
        }

        this.drawMenuBars(g, this.menuOpen);

        if (this.showOverlayFlag)
        {
            if (this.menuSel == 0)
            {
                glyphFont.drawString(g, GameText.menuLabels[1], 80, 90, 0, fontImage, 9, 17);
                glyphFont.drawString(g, GameText.menuLabels[2], 80, 140, 0, dimFontImage, 9, 17);
                RandomUtil.drawArrow(g, 195, 95, 0, 16776960);
                RandomUtil.drawArrow(g, 255, 95, 1, 16776960);
                RandomUtil.drawArrow(g, 160, 145, 0, 9737364);
                RandomUtil.drawArrow(g, 255, 145, 1, 9737364);

                if (this.musicOn)
                {
                    glyphFont.drawString(g, GameText.menuLabels[3], 210, 140, 17, dimFontImage, 9, 17);
                }
                else
                {
                    glyphFont.drawString(g, GameText.menuLabels[4], 210, 140, 17, dimFontImage, 9, 17);
                }

                // The value is shown as 0 to 100. The x position moves 4 pixels per extra digit so
                // that 0, the two-digit values and 100 line up.
                if (this.volumeLevel > 0 && this.volumeLevel < 10)
                {
                    glyphFont.drawString(g, this.volumeLevel * 10 + "", 217, 90, 0, fontImage, 9, 17);
                }
                else if (this.volumeLevel == 0)
                {
                    glyphFont.drawString(g, this.volumeLevel * 10 + "", 221, 90, 0, fontImage, 9, 17);
                }
                else if (this.volumeLevel == 10)
                {
                    glyphFont.drawString(g, this.volumeLevel * 10 + "", 213, 90, 0, fontImage, 9, 17);
                }
            }
            else
            {
                glyphFont.drawString(g, GameText.menuLabels[1], 80, 90, 0, dimFontImage, 9, 17);
                glyphFont.drawString(g, GameText.menuLabels[2], 80, 140, 0, fontImage, 9, 17);
                RandomUtil.drawArrow(g, 190, 95, 0, 9737364);
                RandomUtil.drawArrow(g, 255, 95, 1, 9737364);
                RandomUtil.drawArrow(g, 160, 145, 0, 16776960);
                RandomUtil.drawArrow(g, 255, 145, 1, 16776960);

                if (this.musicOn)
                {
                    glyphFont.drawString(g, GameText.menuLabels[3], 210, 140, 17, fontImage, 9, 17);
                }
                else
                {
                    glyphFont.drawString(g, GameText.menuLabels[4], 210, 140, 17, fontImage, 9, 17);
                }

                if (this.volumeLevel > 0 && this.volumeLevel < 10)
                {
                    glyphFont.drawString(g, this.volumeLevel * 10 + "", 217, 90, 0, dimFontImage, 9, 17);
                }
                else if (this.volumeLevel == 0)
                {
                    glyphFont.drawString(g, this.volumeLevel * 10 + "", 221, 90, 0, dimFontImage, 9, 17);
                }
                else if (this.volumeLevel == 10)
                {
                    glyphFont.drawString(g, this.volumeLevel * 10 + "", 213, 90, 0, dimFontImage, 9, 17);
                }
            }

            RandomUtil.drawLabel(g, this.cornerImage, GameText.buttonLabels[0], 1);
        }
    }

    /**
     * Row 0 changes volume with keys 4/52 and 6/54. Row 1 toggles music with either of them. Key
     * 10 saves the edits to record 1 and closes the bars.
     */
    public void optionsKeyPressed(int key)
    {
        switch (key)
        {
            case 2:
            case 50:
                if (this.showOverlayFlag && this.menuSel == 1)
                {
                    this.menuSel = 0;
                }

                break;

            case 4:
            case 52:
                if (this.showOverlayFlag)
                {
                    if (this.menuSel == 1)
                    {
                        if (!this.musicOn)
                        {
                            this.musicOn = true;
                            sound.play(-1);
                            this.soundState = 1;
                            break;
                        }

                        this.musicOn = false;
                        sound.stop();
                        this.soundState = 0;
                        break;
                    }

                    // Steps of 2 from an even saved value keep volumeLevel on 0, 2, ..., 10. The
                    // new level is applied at once so the player hears it.
                    if (this.volumeLevel > 0)
                    {
                        this.volumeLevel -= 2;
                        sound.setVolume(this.volumeLevel);
                    }
                }

                break;

            case 6:
            case 54:
                if (this.showOverlayFlag)
                {
                    if (this.menuSel == 1)
                    {
                        if (this.musicOn)
                        {
                            this.musicOn = false;
                            sound.stop();
                            this.soundState = 0;
                            break;
                        }

                        this.musicOn = true;
                        sound.play(-1);
                        this.soundState = 1;
                        break;
                    }

                    if (this.volumeLevel < 10)
                    {
                        this.volumeLevel += 2;
                        sound.setVolume(this.volumeLevel);
                    }
                }

                break;

            case 8:
            case 56:
                if (this.showOverlayFlag && this.menuSel == 0)
                {
                    this.menuSel = 1;
                }

                break;

            // Only the volume byte is stored. On the next launch a volume of 0 reads as sound off,
            // even if music was left on here.
            case 10:
                if (this.showOverlayFlag)
                {
                    this.savedVolume = this.volumeLevel;
                    this.soundOn = this.musicOn;
                    byte[] data = new byte[1];
                    data[0] = this.savedVolume;
                    store.writeRecord(1, data);
                    this.menuOpen = false;
                    this.showOverlayFlag = false;
                }

                break;

            default:
                break;
        }
    }

    public void optionsKeyReleased(int key) {}

    // Pause menu
    private void startPause()
    {
        // Puts the list back on resume, with rows showing labels 3, 0 and 1 around cursor 0.
        if (this.resetPending)
        {
            titleScreen.options[0] = 3;
            titleScreen.options[1] = 0;
            titleScreen.options[2] = 1;
            this.cursor = 0;
            this.resetPending = false;
        }

        this.pauseTicks = 0;
    }

    /**
     * Music is stopped on every pause tick, and pauseTicks counts up to 3000 for achievements 1
     * and 2.
     */
    private int tickPause()
    {
        if (this.soundOn)
        {
            sound.stop();
            this.soundState = 0;
        }

        if (this.pauseTicks < 3000)
        {
            ++this.pauseTicks;
        }

        return -1;
    }

    public void drawPause(Graphics g)
    {
        g.setClip(0, 0, 320, 240);
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        scene.drawStageLayer(stageOrder[stage], g);
        // Only the centre bar is drawn, and the three labels sit on and around it. Rows use anchor
        // 17, TOP|HCENTER.
        this.drawBars(g, 0);
        // The three rows show the entries before, at and after the cursor. options holds
        // those three label indices, each rotating over 0 to 3 in step with cursor.
        glyphFont.drawString(g, GameText.pauseLabels[titleScreen.options[0]], 160, (240 - this.panelImage.getHeight() >> 1) - 25 - 1, 17, dimFontImage2, 9, 17);
        glyphFont.drawString(g, GameText.pauseLabels[titleScreen.options[1]], 160, (240 - this.panelImage.getHeight() >> 1) - 1, 17, fontImage2, 9, 17);
        glyphFont.drawString(g, GameText.pauseLabels[titleScreen.options[2]], 160, (240 - this.panelImage.getHeight() >> 1) + 27 - 1, 17, dimFontImage2, 9, 17);
        RandomUtil.drawLabel(g, this.cornerImage, GameText.buttonLabels[0], 1);
        RandomUtil.drawLabel(g, this.cornerImage, GameText.buttonLabels[1], 2);
    }

    /**
     * Keys 2/50 and 8/56 move the cursor up and down with wrap. Key 3 resumes at once, and key 10
     * acts on the cursor.
     */
    private void pauseKeyPressed(int key)
    {
        switch (key)
        {
            case 2:
            case 50:
                if (this.cursor > 0)
                {
                    --this.cursor;
                }
                else
                {
                    this.cursor = 3;
                }

                // The three visible label indices rotate with the cursor over 0 to 3. For example,
                // cursor 0 shows 3, 0, 1, and moving up to cursor 3 shows 2, 3, 0.
                for (int i = 0; i < 3; ++i)
                {
                    if (titleScreen.options[i] > 0)
                    {
                        --titleScreen.options[i];
                    }
                    else
                    {
                        titleScreen.options[i] = 3;
                    }
                }

                break;

            case 3:
                nextState = -5;
                break;

            case 8:
            case 56:
                if (this.cursor < 3)
                {
                    ++this.cursor;
                }
                else
                {
                    this.cursor = 0;
                }

                for (int i = 0; i < 3; ++i)
                {
                    if (titleScreen.options[i] < 3)
                    {
                        ++titleScreen.options[i];
                    }
                    else
                    {
                        titleScreen.options[i] = 0;
                    }
                }

                break;

            case 10:
                switch (this.cursor)
                {
                    case 0:
                        nextState = -5;
                        break;

                    case 1:
                        // Overlays open from level 0 so that drawMenuBars unfolds the bars. The
                        // overlay's tick returns to pause once they fold again.
                        this.menuOpen = true;
                        this.menuBarLevel = 0;
                        this.showOverlayFlag = false;
                        nextState = -11;
                        break;

                    case 2:
                        this.menuOpen = true;
                        this.menuBarLevel = 0;
                        this.showOverlayFlag = false;
                        nextState = -10;
                        break;

                    case 3:
                        this.menuOpen = true;
                        this.menuBarLevel = 0;
                        this.showOverlayFlag = false;
                        nextState = -6;
                        break;

                    default:
                        break;
                }

                break;

            default:
                break;
        }
    }

    private void pauseKeyReleased(int key) {}

    // First-start sound question
    private void startSoundPrompt()
    {
        // soundChoiceYes is the yes/no choice of the sound question, and it starts out on
        // yes. The first visit also sets introDone, so later loads skip the one-time work.
        this.soundChoiceYes = true;

        if (!introDone)
        {
            introDone = true;
        }
    }

    /**
     * Waits for a key; soundPromptKeyPressed moves on to the title screen.
     */
    private int tickSoundPrompt()
    {
        return -1;
    }

    public void drawSoundPrompt(Graphics g)
    {
        g.setClip(0, 0, 320, 240);
        g.setColor(1971015);
        g.fillRect(0, 0, 320, 240);

        if (!this.soundChoiceYes)
        {
            glyphFont.drawString(g, GameText.yesLabel, 160, 120, 17, dimFontImage, 9, 17);
            glyphFont.drawString(g, GameText.noLabel, 160, 150, 17, fontImage, 9, 17);
        }
        else
        {
            glyphFont.drawString(g, GameText.yesLabel, 160, 120, 17, fontImage, 9, 17);
            glyphFont.drawString(g, GameText.noLabel, 160, 150, 17, dimFontImage, 9, 17);
        }

        glyphFont.drawString(g, GameText.menuLabels[0], 160, 90, 17, fontImage, 9, 17);
        RandomUtil.drawLabel(g, this.cornerImage, GameText.buttonLabels[0], 1);
    }

    private void soundPromptKeyPressed(int key)
    {
        switch (key)
        {
            case 2:
            case 50:
                if (!this.soundChoiceYes)
                {
                    this.soundChoiceYes = true;
                }

                break;

            case 8:
            case 56:
                if (this.soundChoiceYes)
                {
                    this.soundChoiceYes = false;
                }

                break;

            // With a saved volume, the answer sets soundOn. If the volume is 0, a yes restores
            // volume 4 and turns sound on, while a no leaves sound off.
            case 10:
                if (this.savedVolume > 0)
                {
                    this.soundOn = this.soundChoiceYes;
                }
                else if (this.soundChoiceYes)
                {
                    this.savedVolume = 4;
                    this.soundOn = this.soundChoiceYes;
                }

                nextState = -9;
                break;

            default:
                break;
        }
    }

    private void soundPromptKeyReleased(int key) {}

    // World map
    private void startMap()
    {
        // Opens the map on the current stage with the crosshair already at its target, the texts
        // off screen and the map folded.
        this.slideUp = false;
        this.slideRight = false;
        this.pulseSize = 0;
        this.mapCursorX = this.mapPoints[3 * stageOrder[stage]];
        this.mapCursorY = this.mapPoints[3 * stageOrder[stage] + 1];
        this.mapTargetX = this.mapCursorX;
        this.mapTargetY = this.mapCursorY;
        // mapClosedRows counts how far the map is still closed. The visible band is clipped by
        // mapClosedRows * 5 pixels at top and bottom, and it starts just over half the image
        // height, so the map starts fully hidden.
        this.mapClosedRows = (this.mapImage.getHeight() / 5 >> 1) + 2;
        this.slideX = 320;
        this.atTarget = false;
        this.atTargetY = false;
        this.mapPhase = 0;
        this.backToMenu = true;
        this.textPanel.wrap(GameText.stageTitles[stageOrder[stage]]);
        this.textPanel.setSize(320, 40);
        this.charPanel.wrap(GameText.stageSubtitles[stageOrder[stage]]);
        this.charPanel.setSize(190, 60);
    }

    /**
     * Phase 0 slides the texts in and unfolds the map 2 rows per tick. Phase 1 moves the crosshair
     * 10 pixels in x and 5 in y per tick. Phase 2 slides out, folds and then picks the next state.
     */
    private int tickMap()
    {
        if (this.soundOn && this.soundState != 1)
        {
            sound.select(0);
            sound.setVolume(this.savedVolume);
            sound.play(-1);
            this.soundState = 1;
        }

        if (this.mapPhase == 0)
        {
            if (this.slideX > 0)
            {
                this.slideX -= 32;
            }
            else
            {
                this.slideX = 0;
            }

            // For a 150-pixel map, rows start at 15 + 2 = 17 and fall 17, 15, ..., 1, -1. The next
            // tick sets 0 and enters phase 1, about 10 ticks after opening.
            if (this.mapClosedRows > 0)
            {
                this.mapClosedRows -= 2;
            }
            else
            {
                this.mapClosedRows = 0;
                this.mapPhase = 1;
            }
        }
        else if (this.mapPhase == 1)
        {
            if (this.slideX > 0)
            {
                this.slideX -= 32;
            }
            else
            {
                this.slideX = 0;
            }

            if (this.slideRight)
            {
                this.mapCursorX += 10;

                // The crosshair always steps once, so if it already sits on the target it
                // overshoots, is clamped back and sets atTarget on the first phase-1 tick.
                if (this.mapCursorX > this.mapTargetX)
                {
                    this.mapCursorX = this.mapTargetX;
                    this.atTarget = true;
                }
            }
            else
            {
                this.mapCursorX -= 10;

                if (this.mapCursorX < this.mapTargetX)
                {
                    this.mapCursorX = this.mapTargetX;
                    this.atTarget = true;
                }
            }

            if (this.slideUp)
            {
                this.mapCursorY -= 5;

                if (this.mapCursorY < this.mapTargetY)
                {
                    this.mapCursorY = this.mapTargetY;
                    this.atTargetY = true;
                }
            }
            else
            {
                this.mapCursorY += 5;

                if (this.mapCursorY > this.mapTargetY)
                {
                    this.mapCursorY = this.mapTargetY;
                    this.atTargetY = true;
                }
            }
        }
        else if (this.mapPhase == 2)
        {
            if (this.slideX < 320)
            {
                this.slideX += 32;
            }
            else
            {
                this.slideX = 320;
            }

            // The map is fully folded when rows are back at their start value, and the next state
            // is chosen only then.
            if (this.mapClosedRows < (this.mapImage.getHeight() / 5 >> 1) + 2)
            {
                this.mapClosedRows += 2;
            }
            else
            {
                this.mapClosedRows = (this.mapImage.getHeight() / 5 >> 1) + 2;

                // Closed with key 3: saves record 2 and progress and returns to the menu.
                if (this.backToMenu)
                {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bytes);

                    try
                    {
                        out.writeBoolean(this.nameEntered);
                        out.writeUTF(this.playerName);
                        out.writeInt(this.unlockedStages);
                        out.writeInt(stage);
                        out.writeInt(this.stageIndex);
                        out.writeInt(phase);

                        for (int i = 0; i < this.ratings.length; ++i)
                        {
                            out.writeInt(this.ratings[i]);
                        }

                        out.writeBoolean(this.unlocked);
                        out.writeByte(this.mode);
                        out.writeInt(this.difficulty);
                        out.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    byte[] data = bytes.toByteArray();
                    store.writeRecord(2, data);
                    this.saveProgress();
                    nextState = -4;
                }
                else if (stage < 4)
                {
                    nextState = -23;
                }
                else if (this.mode == 1)
                {
                    nextState = -25;
                }
                else if (this.mode == 3)
                {
                    stage = 5;
                    nextState = -23;
                }
                else
                {
                    nextState = -23;
                }
            }
        }

        return -1;
    }

    /**
     * Draws the map band inside the fold clip, the stage markers and crosshair in phase 1, and the
     * sliding title, icon and description.
     */
    public void drawMap(Graphics g)
    {
        int mapX = 0;
        int mapY = 30;
        int titleY = 0;
        int iconX = 60;
        int iconY = mapY + this.mapImage.getHeight() + 15;
        int infoX = 135;
        int infoY = iconY - 10;
        this.drawBackground(g);
        // The clip keeps a band mapClosedRows * 5 pixels in from the top and bottom of the image.
        // For a 150-pixel map at 5 rows, the band is y 55 to 155 of the 30 to 180 image.
        g.setClip(mapX, mapY + this.mapClosedRows * 5, this.mapImage.getWidth(), this.mapImage.getHeight() - (this.mapClosedRows << 1) * 5);
        g.drawImage(this.mapImage, mapX, mapY, 0);

        if (this.mapPhase == 1)
        {
            // Each marker sits at its stageOrder point. In mode 0 the markers stop one short of
            // unlockedStages; in other modes they cover all unlocked stages.
            for (int i = 0; i < this.mapPoints.length / 3; ++i)
            {
                if (this.mode > 0)
                {
                    if (i < this.unlockedStages)
                    {
                        g.drawImage(this.mapBubble, this.mapPoints[3 * stageOrder[i]] - (this.mapBubble.getWidth() >> 1), this.mapPoints[3 * stageOrder[i] + 1] + mapY - (this.mapBubble.getHeight() >> 1), 0);
                    }

                    if (this.mode == 3 && i == this.unlockedStages - 1)
                    {
                        g.drawImage(this.mapBubbleNew, this.mapPoints[3 * stageOrder[i]] - (this.mapBubble.getWidth() >> 1), this.mapPoints[3 * stageOrder[i] + 1] + mapY - (this.mapBubble.getHeight() >> 1), 0);
                    }
                }
                else if (i < this.unlockedStages - 1)
                {
                    g.drawImage(this.mapBubble, this.mapPoints[3 * stageOrder[i]] - (this.mapBubble.getWidth() >> 1), this.mapPoints[3 * stageOrder[i] + 1] + mapY - (this.mapBubble.getHeight() >> 1), 0);
                }
            }

            g.setClip(0, 0, 320, 240);
            g.setColor(16711680);
            g.drawLine(this.mapCursorX, mapY, this.mapCursorX, mapY + this.mapImage.getHeight());
            g.drawLine(mapX, mapY + this.mapCursorY, this.mapImage.getWidth(), mapY + this.mapCursorY);
            glyphFont.drawString(g, GameText.chapterLabel + phase, mapX + 5, mapY, 20, fontImage, 9, 17);
        }

        if (this.atTarget && this.mapPhase == 1)
        {
            g.setClip(0, 0, 320, 240);

            // The pulse ring cycles 0, 8, 12 pixels, advancing once per paint.
            if (this.pulseSize == 0)
            {
                this.pulseSize = 8;
            }
            else if (this.pulseSize == 8)
            {
                this.pulseSize = 12;
            }
            else if (this.pulseSize == 12)
            {
                this.pulseSize = 0;
            }

            g.drawArc(this.mapCursorX - (this.pulseSize >> 1), mapY + this.mapCursorY - (this.pulseSize >> 1), this.pulseSize, this.pulseSize, 0, 360);
        }

        this.textPanel.drawPageWithImage(g, 0, titleY - this.slideX, 0, 0, fontImage);
        g.setClip(iconX - this.slideX, iconY, this.iconImages[this.mapPoints[3 * stageOrder[stage] + 2] - 1].getWidth(), this.iconImages[this.mapPoints[3 * stageOrder[stage] + 2] - 1].getHeight());

        // The stage can be started in mode 0 when stage is below unlockedStages - 1, and in other
        // modes when it is at most unlockedStages. The same test gates key 10 in mapKeyPressed.
        // For example, with 3 stages in mode 0, stage 2 can be viewed but shows the locked icon.
        if (this.mode == 0 && stage < this.unlockedStages - 1 || this.mode > 0 && stage <= this.unlockedStages)
        {
            g.drawImage(this.iconImages[this.mapPoints[3 * stageOrder[stage] + 2] - 1], iconX - this.slideX, iconY, 0);
        }
        else
        {
            g.drawImage(this.iconLocked, iconX - this.slideX, iconY, 0);
        }

        g.setClip(0, 0, 320, 240);

        if (this.mode == 0 && stage < this.unlockedStages - 1 || this.mode > 0 && stage <= this.unlockedStages)
        {
            this.charPanel.drawPageWithImage(g, infoX + this.slideX, infoY, 0, 0, fontImage);
        }

        // The left arrow is shown when an earlier stage exists, and the right arrow when the right
        // key can still move.
        if (this.mapPhase == 1)
        {
            if (stage > 0)
            {
                RandomUtil.drawArrow(g, 10, titleY + 16, 0, 12840432);
            }

            if (stage < this.unlockedStages - 1)
            {
                RandomUtil.drawArrow(g, 305, titleY + 16, 1, 12840432);
            }
        }

        RandomUtil.drawLabel(g, this.cornerImage, GameText.buttonLabels[0], 1);
        RandomUtil.drawLabel(g, this.cornerImage, GameText.buttonLabels[1], 2);
    }

    /**
     * Key 3 closes the map toward the menu. Keys 4/52 and 6/54 change stage once the crosshair has
     * arrived. Key 10 closes the map toward the chosen stage if it can be started.
     */
    private void mapKeyPressed(int key)
    {
        switch (key)
        {
            case 3:
                this.mapPhase = 2;
                break;

            case 4:
            case 52:
                if (this.atTarget && this.atTarget && this.mapPhase == 1 && stage > 0)
                {
                    --stage;

                    // In mode 3, stage 4 is skipped in both directions, so the neighbours are 3
                    // and 5.
                    if (this.mode == 3 && stage == 4)
                    {
                        --stage;
                    }

                    this.textPanel.wrap(GameText.stageTitles[stageOrder[stage]]);
                    this.charPanel.wrap(GameText.stageSubtitles[stageOrder[stage]]);
                    this.mapTargetX = this.mapPoints[3 * stageOrder[stage]];
                    this.mapTargetY = this.mapPoints[3 * stageOrder[stage] + 1];

                    if (this.mapCursorX < this.mapTargetX)
                    {
                        this.slideRight = true;
                    }
                    else
                    {
                        this.slideRight = false;
                    }

                    if (this.mapCursorY < this.mapTargetY)
                    {
                        this.slideUp = true;
                    }
                    else
                    {
                        this.slideUp = false;
                    }

                    // The crosshair sets off toward the new stage's point, and the texts slide in
                    // again from 320.
                    this.atTarget = false;
                    this.atTargetY = false;
                    this.slideX = 320;
                }

                break;

            case 6:
            case 54:
                if (this.atTarget && this.atTarget && this.mapPhase == 1 && stage < this.unlockedStages - 1)
                {
                    ++stage;

                    if (this.mode == 3 && stage == 4)
                    {
                        stage = 5;
                    }

                    this.textPanel.wrap(GameText.stageTitles[stageOrder[stage]]);
                    this.charPanel.wrap(GameText.stageSubtitles[stageOrder[stage]]);
                    this.mapTargetX = this.mapPoints[3 * stageOrder[stage]];
                    this.mapTargetY = this.mapPoints[3 * stageOrder[stage] + 1];

                    if (this.mapCursorX < this.mapTargetX)
                    {
                        this.slideRight = true;
                    }
                    else
                    {
                        this.slideRight = false;
                    }

                    if (this.mapCursorY < this.mapTargetY)
                    {
                        this.slideUp = true;
                    }
                    else
                    {
                        this.slideUp = false;
                    }

                    this.atTarget = false;
                    this.atTargetY = false;
                    this.slideX = 320;
                }

                break;

            case 10:
                if (this.mode == 0 && stage < this.unlockedStages - 1 || this.mode > 0 && stage <= this.unlockedStages)
                {
                    this.mapPhase = 2;
                    this.backToMenu = false;
                }

                break;

            default:
                break;
        }
    }

    private void mapKeyReleased(int key) {}

    // Shown after the application was hidden
    private void startInterrupt()
    {
        // Waits for key 10, which returns to the state recorded in previousState.
        this.textPanel.wrap(GameText.resumePromptText);
        this.textPanel.setSize(280, 240);
    }

    private int tickInterrupt()
    {
        return -1;
    }

    public void drawInterrupt(Graphics g)
    {
        g.setClip(0, 0, 320, 240);
        g.setColor(1971015);
        g.fillRect(0, 0, 320, 240);
        this.textPanel.drawPageWithImage(g, 20, 0, 16777215, 0, fontImage);
    }

    private void interruptKeyPressed(int key)
    {
        switch (key)
        {
            case 10:
                nextState = this.previousState;
                break;

            default:
                break;
        }
    }

    private void interruptKeyReleased(int key) {}

    // Player name entry
    private void startNameEntry()
    {
        // Clears the name so that key 10 builds it afresh from the three slots.
        this.blinkOffset = 0;
        this.nameCursor = 0;
        this.playerName = new String();

        // The name is always three letters chosen from GameData.LETTERS. Each slot wraps
        // around at both ends, and the cursor wraps over positions 0 to 2.
        for (int i = 0; i < 3; ++i)
        {
            this.pickIndex[i] = 0;
        }

        this.textPanel.wrap(GameText.nameEntryText);
        this.textPanel.setSize(300, 30);
    }

    private int tickNameEntry()
    {
        if (this.soundOn && this.soundState != 1)
        {
            sound.select(0);
            sound.setVolume(this.savedVolume);
            sound.play(-1);
            this.soundState = 1;
        }

        // The arrows bounce between 0 and 2 pixels on every other frame.
        if (frameTick % 2 == 0)
        {
            if (this.blinkOffset == 0)
            {
                this.blinkOffset = 2;
            }
            else
            {
                this.blinkOffset = 0;
            }
        }

        return -1;
    }

    public void drawNameEntry(Graphics g)
    {
        g.setClip(0, 0, 320, 240);
        g.setColor(1971015);
        g.fillRect(0, 0, 320, 240);
        this.drawBackground(g);
        this.textPanel.drawPageWithImage(g, 10, 70, 16777215, 0, fontImage);

        if (this.nameCursor <= 2)
        {
            g.setColor(11842740);
        }

        for (int i = 0; i < 3; ++i)
        {
            // Slots are 12 pixels apart starting at x 145, with the arrows 2 pixels right of each
            // slot.
            glyphFont.drawString(g, GameData.LETTERS[this.pickIndex[i]], 145 + 12 * i, 137, 20, fontImage, 9, 17);
        }

        RandomUtil.drawVerticalArrow(g, 147 + 12 * this.nameCursor, 127 - this.blinkOffset + 3, 0, 16777215);
        RandomUtil.drawVerticalArrow(g, 147 + 12 * this.nameCursor, 147 + this.blinkOffset + 6, 1, 16777215);
        RandomUtil.drawLabel(g, this.cornerImage, GameText.buttonLabels[0], 1);
    }

    /**
     * Keys 2/50 and 8/56 cycle the letter in the current slot, keys 4/52 and 6/54 move between
     * slots, and key 10 confirms.
     */
    private void nameKeyPressed(int key)
    {
        switch (key)
        {
            case 2:
            case 50:
                if (this.nameCursor <= 2)
                {
                    if (this.pickIndex[this.nameCursor] > 0)
                    {
                        --this.pickIndex[this.nameCursor];
                        break;
                    }

                    this.pickIndex[this.nameCursor] = GameData.LETTERS.length - 1;
                }

                break;

            case 4:
            case 52:
                if (this.nameCursor > 0)
                {
                    --this.nameCursor;
                    break;
                }

                this.nameCursor = 2;
                break;

            case 6:
            case 54:
                if (this.nameCursor < 2)
                {
                    ++this.nameCursor;
                    break;
                }

                this.nameCursor = 0;
                break;

            case 8:
            case 56:
                if (this.nameCursor <= 2)
                {
                    if (this.pickIndex[this.nameCursor] < GameData.LETTERS.length - 1)
                    {
                        ++this.pickIndex[this.nameCursor];
                        break;
                    }

                    this.pickIndex[this.nameCursor] = 0;
                }

                break;

            // Confirming starts a new story: chapter 1, story entry 0, and the title menu rows
            // reset. It then opens the story dialog, which leads into the cutscene.
            case 10:
                for (int i = 0; i < 3; ++i)
                {
                    this.playerName = this.playerName + GameData.LETTERS[this.pickIndex[i]];
                }

                this.nameEntered = true;
                titleScreen.options[0] = 9;
                titleScreen.options[1] = 0;
                titleScreen.options[2] = 1;
                TitleScreen.currOption = 0;
                phase = 1;
                this.stageIndex = 0;
                nextState = -22;
                break;

            default:
                break;
        }
    }

    private void nameKeyReleased(int key) {}

    // High score tables
    private void startRanking()
    {
        // Opened from the result screen, it shows the current stage's table. From the menu it
        // starts on table 0 and pages through all six.
        this.rankPage = 0;

        if (!this.showRanking)
        {
            this.textPanel.wrap(GameText.stageTitles[stageOrder[this.rankPage]]);
        }
        else
        {
            this.textPanel.wrap(GameText.stageTitles[stageOrder[stage]]);
        }

        this.textPanel.setSize(320, 40);
    }

    /**
     * Only the menu side plays music, runs the menu background and leaves to the menu once the
     * bars fold. From the result screen the state is left by key 10.
     */
    private int tickRanking()
    {
        if (!this.showRanking)
        {
            titleScreen.advanceScroll();

            if (this.soundOn && this.soundState != 1)
            {
                sound.select(0);
                sound.setVolume(this.savedVolume);
                sound.play(-1);
                this.soundState = 1;
            }
        }

        if (!this.menuOpen && this.menuBarLevel == 0 && !this.showRanking)
        {
            nextState = -4;
        }

        return -1;
    }

    public void drawRanking(Graphics g)
    {
        if (!this.showRanking)
        {
            titleScreen.drawBackground(g);
            this.drawMenuBars(g, this.menuOpen);
        }
        else
        {
            this.drawBackground(g);
        }

        if (this.showRanking || this.showOverlayFlag)
        {
            // The table's top sits three bar heights above the centre bar. For a 30-pixel bar it
            // is 105 - 90 - 5 = 10, and rows follow every 20 pixels from top + 40.
            int top = (240 - this.panelImage.getHeight() >> 1) - 3 * this.panelImage.getHeight() - 5;
            this.textPanel.drawPageWithImage(g, 0, top + 10, 0, 0, fontImage);

            if (this.showRanking)
            {
                for (int i = 0; i < this.scores[stageOrder[stage]].length; ++i)
                {
                    // The row just reached uses the bright font and the others the dim one.
                    if (this.placement == i)
                    {
                        glyphFont.drawString(g, i + 1 + "", 75, top + 40 + 20 * i, 0, fontImage, 9, 17);
                        glyphFont.drawString(g, this.rankNames[stageOrder[stage]][i], 90, top + 40 + 20 * i, 0, fontImage, 9, 17);
                        glyphFont.drawString(g, this.scores[stageOrder[stage]][i] + "", 245, top + 40 + 20 * i, 24, fontImage, 9, 17);
                    }
                    else
                    {
                        glyphFont.drawString(g, i + 1 + "", 75, top + 40 + 20 * i, 0, dimFontImage, 9, 17);
                        glyphFont.drawString(g, this.rankNames[stageOrder[stage]][i], 90, top + 40 + 20 * i, 0, dimFontImage, 9, 17);
                        glyphFont.drawString(g, this.scores[stageOrder[stage]][i] + "", 245, top + 40 + 20 * i, 24, dimFontImage, 9, 17);
                    }
                }
            }
            else
            {
                for (int i = 0; i < this.scores[stageOrder[this.rankPage]].length; ++i)
                {
                    glyphFont.drawString(g, i + 1 + "", 75, top + 40 + 20 * i, 0, fontImage, 9, 17);
                    glyphFont.drawString(g, this.rankNames[stageOrder[this.rankPage]][i], 90, top + 40 + 20 * i, 0, fontImage, 9, 17);
                    glyphFont.drawString(g, this.scores[stageOrder[this.rankPage]][i] + "", 245, top + 40 + 20 * i, 24, fontImage, 9, 17);
                }

                RandomUtil.drawArrow(g, 10, 120, 0, 16777215);
                RandomUtil.drawArrow(g, 305, 120, 1, 16777215);
            }
        }

        RandomUtil.drawLabel(g, this.cornerImage, GameText.buttonLabels[0], 1);
    }

    /**
     * Keys 4/52 and 6/54 page through the six tables with wrap while the menu overlay is open. Key
     * 10 closes the overlay or returns to the result.
     */
    private void rankingKeyPressed(int key)
    {
        switch (key)
        {
            case 4:
            case 52:
                if (this.showOverlayFlag && !this.showRanking)
                {
                    if (this.rankPage > 0)
                    {
                        --this.rankPage;
                    }
                    else
                    {
                        this.rankPage = stageOrder.length - 1;
                    }

                    this.textPanel.wrap(GameText.stageTitles[stageOrder[this.rankPage]]);
                }

                break;

            case 6:
            case 54:
                if (this.showOverlayFlag && !this.showRanking)
                {
                    if (this.rankPage < stageOrder.length - 1)
                    {
                        ++this.rankPage;
                    }
                    else
                    {
                        this.rankPage = 0;
                    }

                    this.textPanel.wrap(GameText.stageTitles[stageOrder[this.rankPage]]);
                }

                break;

            case 10:
                if (!this.showRanking)
                {
                    if (this.showOverlayFlag)
                    {
                        this.menuOpen = false;
                        this.showOverlayFlag = false;
                    }

                    break;
                }

                nextState = -20;
                break;

            default:
                break;
        }
    }

    private void rankingKeyReleased(int key) {}

    /**
     * Writes one table as five (int score, UTF name) pairs to record 4 + table.
     */
    public void saveRanking(int table)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        try
        {
            for (int i = 0; i < this.scores[table].length; ++i)
            {
                out.writeInt(this.scores[table][i]);
                out.writeUTF(this.rankNames[table][i]);
            }

            out.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        byte[] data = bytes.toByteArray();
        store.writeRecord(4 + table, data);
    }

    /**
     * Reads five pairs from record 4 + table into the table. A missing record leaves it unchanged;
     * a short record keeps the pairs read before the failure.
     */
    public void loadRanking(int table)
    {
        byte[] data = store.readRecord(4 + table);

        if (data != null)
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

            try
            {
                for (int i = 0; i < this.scores[table].length; ++i)
                {
                    this.scores[table][i] = in.readInt();
                    this.rankNames[table][i] = in.readUTF();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    // Draws a box from an image split into 3x3 tiles
    public void drawFrame(Graphics g, Image image, int x, int y, int width, int height)
    {
        g.setClip(0, 0, 320, 240);
        int tile = image.getWidth() / 3;
        int cols = width / tile;
        // When width is not a multiple of the tile, one more column is drawn and the last column
        // is shifted back by colRest so that the right border ends at x + width. For example, tile
        // 10 and width 312 give 32 columns and colRest 8.
        int colRest = tile - width % tile;

        if (colRest == tile)
        {
            colRest = 0;
        }
        else
        {
            ++cols;
        }

        int rows = height / tile;
        int rowRest = tile - height % tile;

        if (rowRest == tile)
        {
            rowRest = 0;
        }
        else
        {
            ++rows;
        }

        for (int col = 0; col < cols; ++col)
        {
            for (int row = 0; row < rows; ++row)
            {
                if (col == 0)
                {
                    if (row == 0)
                    {
                        g.setClip(x, y, tile, tile);
                        g.drawImage(image, x, y, 0);
                    }
                    else if (row == rows - 1)
                    {
                        g.setClip(x, y + row * tile, tile, tile);
                        // Bottom row: the image is placed so that its lower tile row lands in this
                        // cell, moved up by rowRest to end at y + height.
                        g.drawImage(image, x, y + row * tile - rowRest - (tile << 1), 0);
                    }
                    else
                    {
                        g.setClip(x, y + row * tile, tile, tile);
                        g.drawImage(image, x, y + row * tile - tile, 0);
                    }
                }
                else if (col < cols - 1)
                {
                    if (row == 0)
                    {
                        g.setClip(x + col * tile, y, tile, tile);
                        g.drawImage(image, x + col * tile - tile, y, 0);
                    }
                    else if (row == rows - 1)
                    {
                        g.setClip(x + col * tile, y + row * tile, tile, tile);
                        g.drawImage(image, x + col * tile - tile, y + row * tile - rowRest - (tile << 1), 0);
                    }
                    else
                    {
                        g.setClip(x + col * tile, y + row * tile, tile, tile);
                        g.drawImage(image, x + col * tile - tile, y + row * tile - tile, 0);
                    }
                }
                else if (col == cols - 1)
                {
                    if (row == 0)
                    {
                        g.setClip(x + col * tile, y, tile, tile);
                        g.drawImage(image, x + col * tile - colRest - (tile << 1), y, 0);
                    }
                    else if (row == rows - 1)
                    {
                        g.setClip(x + col * tile, y + row * tile, tile, tile);
                        g.drawImage(image, x + col * tile - colRest - (tile << 1), y + row * tile - rowRest - (tile << 1), 0);
                    }
                    else
                    {
                        g.setClip(x + col * tile, y + row * tile, tile, tile);
                        g.drawImage(image, x + col * tile - colRest - (tile << 1), y + row * tile - tile, 0);
                    }
                }
            }
        }
    }

    /**
     * Loads text/<name>.txt relative to this class. It drops every zero byte and builds a String
     * with the platform's default encoding. On an IOException it returns an empty string.
     */
    public String readText(String name, int flags)
    {
        InputStream in = this.getClass().getResourceAsStream("text/" + name + ".txt");
        String text;

        try
        {
            // The buffer is sized by available() and filled by a single read.
            byte[] raw = new byte[in.available()];
            in.read(raw);
            int count = 0;

            // zero bytes are dropped
            for (int i = 0; i < raw.length; ++i)
            {
                if (raw[i] != 0)
                {
                    raw[count] = raw[i];
                    ++count;
                }
            }

            // Copies the kept bytes into an array of exactly count bytes so that the zero bytes do
            // not reach the String.
            byte[] data = new byte[count];

            for (int i = 0; i < data.length; ++i)
            {
                data[i] = raw[i];
            }

            in.close();
            text = new String(data);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return "";
        }

        if (text != null)
        {
            return text;
        }

        return "";
    }

    // Splits the text into groups separated by ';' and items separated by '$'
    public void parseText(String text)
    {
        // Uses a fixed grid of 30 groups by 70 items. Arrays assigned to GameText are whole rows,
        // so unused slots after the last item are null.
        int length = text.length();
        int start = 0;
        String[][] parts = new String[30][70];
        int group = 0;
        int item = 0;

        for (int i = 0; i < length; ++i)
        {
            String ch = text.substring(i, i + 1);

            // Any character that trims to nothing but is not a space, such as a line break or tab,
            // restarts the current item after it. For example, "ab\ncd$" stores "cd".
            if (ch.trim().equals("") && ch.indexOf(" ") == -1)
            {
                start = i + 1;
            }
            else if (ch.equals("$"))
            {
                // A '$' ends an item in the current group. Text after the final separator of the
                // file is not stored.
                parts[group][item] = text.substring(start, i);
                start = i + 1;
                ++item;
            }
            else if (ch.equals(";"))
            {
                parts[group][item] = text.substring(start, i);
                start = i + 1;
                item = 0;
                ++group;
            }
        }

        GameText.titleMenuLabels = parts[0];
        GameText.pauseLabels = parts[1];
        GameText.loadingLabel = parts[2][0];
        GameText.quitPromptText = parts[3][0];
        GameText.yesLabel = parts[4][0];
        GameText.noLabel = parts[5][0];
        GameText.gameLabel = parts[6][0];
        GameText.exitPromptText = parts[7][0];
        GameText.hintText = parts[8][0];
        GameText.resumePromptText = parts[9][0];
        GameText.newGamePromptText = parts[10][0];
        GameText.chapterLabel = parts[11][0];
        GameText.buttonLabels = parts[12];
        GameText.introTexts = parts[13];
        GameText.helpText = parts[14][0];
        GameText.versionSuffix = parts[15][0];
        GameText.menuLabels = parts[16];
        GameText.nameEntryText = parts[17][0];
        GameText.resultTexts = parts[18];
        GameText.comboTexts = parts[19];
        GameText.resultLabels = parts[20];
        GameText.longTexts = parts[21];
        GameText.hintLabel = parts[22][0];
        GameText.talkText = parts[23][0];
        GameText.stageTitles = parts[24];
        GameText.stageSubtitles = parts[25];
        GameText.masterTexts = parts[26];
        GameText.spareTexts = parts[27];
        GameText.stageTexts = parts[28];
        GameText.galleryTexts = parts[29];
    }

    // Stage result
    private void startResult()
    {
        if (gameActive)
        {
            if (this.soundOn)
            {
                sound.stop();
                this.soundState = 2;
            }

            if (scene != null)
            {
                scene.destroyStage(stageOrder[stage]);
                scene = null;
            }

            gameActive = false;
            this.scoreValue = stageScore;
            this.insertIndex = -1;
            // Insertion into a descending table. With scores 900, 700, 500, 300, 100 and a score
            // of 600, rank stops at 2, the two lower entries shift down and 600 takes slot 2. An
            // equal score goes below the existing entry; a score not above the last entry is not
            // inserted.
            int rank = 0;

            while (rank < this.scores[stageOrder[stage]].length)
            {
                if (this.scoreValue <= this.scores[stageOrder[stage]][rank])
                {
                    ++rank;
                    continue;
                }

                for (int i = this.scores[stageOrder[stage]].length - 1; i > rank; --i)
                {
                    this.scores[stageOrder[stage]][i] = this.scores[stageOrder[stage]][i - 1];
                    this.rankNames[stageOrder[stage]][i] = this.rankNames[stageOrder[stage]][i - 1];
                }

                this.scores[stageOrder[stage]][rank] = this.scoreValue;
                this.insertIndex = rank;
                break;
            }

            stateTimer = 0;
            this.hoverItem = 0;
            this.resultPanel = loader.loadImage("yaodai");

            if (this.insertIndex == -1)
            {
                this.resultState = 1;
                this.resultBanner = loader.loadImage("item6");
                this.panelOffsetA = 0;
                this.panelOffsetB = -160;
                this.charPanel.wrap(GameText.resultTexts[3]);

                // Counters are capped (failCount at 100) so that they stay at their achievement
                // thresholds.
                if (this.failCount < 100)
                {
                    ++this.failCount;
                }

                if (stage < 4 && this.stageFailed[stage] == 0)
                {
                    ++this.failedStages;
                    this.stageFailed[stage] = 1;
                }

                this.streak = 0;

                if (this.missStreak < 4)
                {
                    ++this.missStreak;
                }
            }
            else if (stage < 4)
            {
                this.resultState = 0;
                this.placement = this.insertIndex;
                // The player's name fills the inserted slot, and the table is saved at once to its
                // record.
                this.rankNames[stageOrder[stage]][this.insertIndex] = this.playerName;
                this.saveRanking(stageOrder[stage]);

                if (this.placement < 3)
                {
                    this.resultBanner = loader.loadImage("item5");

                    // Keeps the best placement. A smaller number wins, and 0 means no rating yet,
                    // so 2 replaces 0 or 3 but not 1.
                    if (this.placement + 1 < this.ratings[stage] || this.ratings[stage] == 0)
                    {
                        this.ratings[stage] = this.placement + 1;
                    }

                    this.resultItem = loader.loadImage("item" + this.placement);
                    this.resultAnim = 0;
                    // The medal panel starts centred and the banner starts off screen right. After
                    // 50 held ticks they slide left together.
                    this.panelOffsetB = 320 - (this.resultPanel.getWidth() >> 1) >> 1;
                    this.panelOffsetA = 320;
                    this.holdTicks = 50;
                    this.charPanel.wrap(GameText.resultTexts[this.placement]);

                    if (this.placement == 0)
                    {
                        if (this.firstPlaces < 10)
                        {
                            ++this.firstPlaces;
                        }

                        if (this.streak < 10)
                        {
                            ++this.streak;
                        }
                    }
                    else if (this.placement == 1)
                    {
                        if (this.secondPlaces < 10)
                        {
                            ++this.secondPlaces;
                        }

                        this.streak = 0;
                    }
                    else if (this.placement == 2)
                    {
                        if (this.thirdPlaces < 10)
                        {
                            ++this.thirdPlaces;
                        }

                        this.streak = 0;
                    }

                    // missStreak counts consecutive rounds without a top-3 placement, up to 4.
                    this.missStreak = 0;
                }
                else
                {
                    // Fourth and fifth places stay in the table, but the counters treat them like
                    // a miss.
                    this.resultBanner = loader.loadImage("item6");
                    this.panelOffsetA = 0;
                    this.panelOffsetB = -160;
                    this.charPanel.wrap(GameText.resultTexts[3]);

                    if (this.failCount < 100)
                    {
                        ++this.failCount;
                    }

                    if (stage < 4 && this.stageFailed[stage] == 0)
                    {
                        ++this.failedStages;
                        this.stageFailed[stage] = 1;
                    }

                    this.streak = 0;

                    if (this.missStreak < 4)
                    {
                        ++this.missStreak;
                    }
                }
            }
            else
            {
                // Rounds from stage 4 on do not update ratings or counters, apart from the mode
                // flags.
                if (this.mode == 2)
                {
                    this.bossClear = 1;
                    this.resultState = 2;
                    this.charPanel.wrap(GameText.resultTexts[7]);
                }
                else if (this.mode == 3)
                {
                    this.finalClear = 1;
                    this.resultState = 3;

                    if (phase < 3)
                    {
                        this.charPanel.wrap(GameText.resultTexts[8]);
                    }
                }

                // The final mode 3 result in chapter 3 uses its own banner, and drawResult hides
                // the text for it.
                if (phase == 3 && this.mode == 3)
                {
                    this.resultBanner = loader.loadImage("over4");
                }
                else
                {
                    this.resultBanner = loader.loadImage("item5");
                }

                this.panelOffsetA = 0;
                this.panelOffsetB = -160;
            }
        }
        else if (stage >= 4)
        {
            this.hoverItem = 0;
            this.resultPanel = loader.loadImage("yaodai");
            this.resultState = 4;

            if (phase == 1)
            {
                this.resultBanner = loader.loadImage("item3");
                this.charPanel.wrap(GameText.resultTexts[9]);
            }
            else
            {
                this.resultBanner = loader.loadImage("item4");
                this.charPanel.wrap(GameText.resultTexts[10]);
            }

            this.panelOffsetA = 0;
            this.panelOffsetB = -160;
        }

        // Every branch sizes the text the same: 300 wide and 50 tall.
        this.charPanel.setSize(300, 50);
    }

    private int tickResult()
    {
        // Plays once per result. Track 2 is used when the score was not ranked and track 1
        // otherwise.
        if (this.soundOn && this.soundState != 1)
        {
            if (this.insertIndex == -1)
            {
                sound.select(2);
            }
            else
            {
                sound.select(1);
            }

            sound.setVolume(this.savedVolume);
            sound.play(1);
            this.soundState = 1;
        }

        if (frameTick % 2 == 0)
        {
            if (this.resultAnim == 0)
            {
                this.resultAnim = 1;
            }
            else
            {
                this.resultAnim = 0;
            }
        }

        // Holds for holdTicks, then slides both panels left 32 pixels per tick. The banner stops
        // at 0 and the medal at -160, where drawResult stops drawing it.
        if (this.holdTicks > 0)
        {
            --this.holdTicks;
        }
        else
        {
            this.panelOffsetA -= 32;

            if (this.panelOffsetA < 0)
            {
                this.panelOffsetA = 0;
            }

            this.panelOffsetB -= 32;

            if (this.panelOffsetB < -160)
            {
                this.panelOffsetB = -160;
            }
        }

        return -1;
    }

    public void clearResultImages()
    {
        this.resultBanner = null;
        this.resultItem = null;
        this.resultPanel = null;
    }

    private void drawResult(Graphics g)
    {
        g.setClip(0, 0, 320, 240);
        this.drawBackground(g);

        // The banner panel is drawn centred plus panelOffsetA, clipped to one frame of resultPanel
        // with resultAnim choosing the frame.
        if (this.panelOffsetA < 320)
        {
            g.setClip((320 - (this.resultPanel.getWidth() >> 1) >> 1) + this.panelOffsetA, 75, this.resultPanel.getWidth() >> 1, this.resultPanel.getHeight());
            g.drawImage(this.resultPanel, (320 - (this.resultPanel.getWidth() >> 1) >> 1) + this.panelOffsetA - (this.resultPanel.getWidth() >> 1) * this.resultAnim, 75, 0);
            g.drawImage(this.resultBanner, (320 - this.resultBanner.getWidth() >> 1) + this.panelOffsetA, 75 + (this.resultPanel.getHeight() - this.resultBanner.getHeight() >> 1), 0);
        }

        if (this.panelOffsetB > -160)
        {
            g.setClip(this.panelOffsetB, 75, this.resultPanel.getWidth() >> 1, this.resultPanel.getHeight());
            g.drawImage(this.resultPanel, this.panelOffsetB - (this.resultPanel.getWidth() >> 1) * this.resultAnim, 75, 0);
            g.drawImage(this.resultItem, this.panelOffsetB + ((320 - this.resultItem.getWidth() >> 1) - (320 - (this.resultPanel.getWidth() >> 1) >> 1)), 75 + (this.resultPanel.getHeight() - this.resultItem.getHeight() >> 1), 0);
        }

        if (phase < 3 || phase == 3 && this.mode < 3)
        {
            g.setClip(0, 0, 320, 240);
            this.charPanel.drawPageWithImage(g, 10, 10, 16777215, 0, fontImage);
        }

        // For states 0 and 1, labels resultState to 2 are listed dimmed, and the hovered one is
        // redrawn bright over its row. States 2 to 4 show one fixed label, where state 4 and the
        // chapter-3 case of state 3 use the next label index.
        if (this.resultState < 2)
        {
            for (int i = this.resultState; i < 3; ++i)
            {
                glyphFont.drawString(g, GameText.resultLabels[i] + "", 160, 160 + 20 * (i - this.resultState), 17, dimFontImage, 9, 17);
            }

            glyphFont.drawString(g, GameText.resultLabels[this.hoverItem + this.resultState] + "", 160, 160 + 20 * this.hoverItem, 17, fontImage, 9, 17);
        }
        else if (this.resultState == 2)
        {
            glyphFont.drawString(g, GameText.resultLabels[this.resultState] + "", 160, 160 + 20 * this.hoverItem, 17, fontImage, 9, 17);
        }
        else if (this.resultState == 3)
        {
            if (phase < 3)
            {
                glyphFont.drawString(g, GameText.resultLabels[this.resultState] + "", 160, 160 + 20 * this.hoverItem, 17, fontImage, 9, 17);
            }
            else
            {
                glyphFont.drawString(g, GameText.resultLabels[this.resultState + 1] + "", 160, 160 + 20 * this.hoverItem, 17, fontImage, 9, 17);
            }
        }
        else if (this.resultState == 4)
        {
            glyphFont.drawString(g, GameText.resultLabels[this.resultState + 1] + "", 160, 160 + 20 * this.hoverItem, 17, fontImage, 9, 17);
        }

        RandomUtil.drawLabel(g, this.cornerImage, GameText.buttonLabels[0], 1);
    }

    /**
     * Keys 2/50 and 8/56 move the hover within the listed labels. Key 10 acts on label hoverItem +
     * resultState: label 0 opens the ranking, label 1 replays the stage and label 2 continues.
     */
    private void resultKeyPressed(int key)
    {
        switch (key)
        {
            case 2:
            case 50:
                if (this.resultState < 2 && this.hoverItem > 0)
                {
                    --this.hoverItem;
                }

                break;

            case 8:
            case 56:
                // Hover runs 0 to 2 in state 0 and 0 to 1 in state 1. Other states have one row.
                if (this.resultState < 2 && this.hoverItem < 2 - this.resultState)
                {
                    ++this.hoverItem;
                }

                break;

            case 10:
                switch (this.hoverItem)
                {
                    case 0:
                        if (this.resultState == 1)
                        {
                            nextState = -5;
                            break;
                        }

                        if (this.resultState == 0)
                        {
                            this.showRanking = true;
                            nextState = -18;
                            break;
                        }

                        // Confirming a mode 2 result switches to mode 3 and opens the map on stage
                        // 5.
                        if (this.resultState == 2)
                        {
                            this.mode = 3;
                            stage = 5;
                            nextState = -15;
                            break;
                        }

                        if (this.resultState != 3 && this.resultState != 4)
                        {
                            break;
                        }

                        // State 4 advances the chapter before the story continues.
                        if (this.resultState == 4)
                        {
                            ++phase;
                        }

                        nextState = -25;
                        break;

                    case 1:
                        // Continuing stops the jingle. The bonus cutscene plays once the ratings
                        // reach the chapter target and the bonus is not yet open; otherwise play
                        // returns to the map.
                        if (this.resultState == 1)
                        {
                            if (this.soundOn)
                            {
                                sound.stop();
                                this.soundState = 2;
                            }

                            if (this.canUnlockBonus() && !this.unlocked)
                            {
                                nextState = -25;
                                break;
                            }

                            nextState = -15;
                            break;
                        }

                        nextState = -5;
                        break;

                    case 2:
                        if (this.soundOn)
                        {
                            sound.stop();
                            this.soundState = 2;
                        }

                        if (this.canUnlockBonus() && !this.unlocked)
                        {
                            nextState = -25;
                            break;
                        }

                        nextState = -15;
                        break;

                    default:
                        break;
                }

                break;

            default:
                break;
        }
    }

    private void resultKeyReleased(int key) {}

    // Language selection
    private void startLanguage()
    {
        // Loads the button artwork here because the first load has not run yet, and starts on the
        // first language.
        this.cornerImage = loader.loadImage("aj");
        this.languageIndex = 0;
    }

    private int tickLanguage()
    {
        // Loads one label image per language entry. The highlight below assumes six entries, since
        // languageIndex stops at 5.
        for (int i = 0; i < GameData.LANGUAGE_NAMES.length; ++i)
        {
            this.languageImages[i] = loader.loadImage(GameData.LANGUAGE_NAMES[i] + "LAN");
        }

        return -1;
    }

    private void beforeLoad() {}

    private void drawLanguage(Graphics g)
    {
        g.setClip(0, 0, 320, 240);
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        g.setColor(16711680);
        // The red highlight bar sits behind the selected row. Rows are 20 pixels apart from y 60,
        // with labels anchored TOP|HCENTER.
        g.fillRect(0, 60 + 20 * this.languageIndex - 3, 320, 20);
        g.setColor(16777215);

        for (int i = 0; i < GameData.LANGUAGE_NAMES.length; ++i)
        {
            g.drawImage(this.languageImages[i], 160, 60 + 20 * i, 17);
        }

        RandomUtil.drawLabel(g, this.cornerImage, "0", 1);
    }

    private void languageKeyPressed(int key)
    {
        switch (key)
        {
            case 2:
            case 50:
                if (this.languageIndex > 0)
                {
                    --this.languageIndex;
                }

                break;

            case 8:
            case 56:
                // Stops at 5, the last of the six language rows.
                if (this.languageIndex < 5)
                {
                    ++this.languageIndex;
                }

                break;

            // Key 10 starts the load for the highlighted language.
            case 10:
                nextState = -3;
                break;

            default:
                break;
        }
    }

    private void languageKeyReleased(int key) {}

    // Talk box before or after a stage
    private void startDialog()
    {
        this.enemyPortrait = null;

        // A null scene means the story dialog. Stages 0 to 3 show the master's reply chosen by the
        // scene's resultRank. In boss stages, beating the top score and falling short pick
        // different portraits and texts.
        if (scene == null)
        {
            this.charPanel.wrap(GameText.talkText);
        }
        else if (stage < 4)
        {
            this.enemyPortrait = loader.loadImage("Master0");
            this.charPanel.wrap(GameText.masterTexts[scene.resultRank]);
        }
        else if (stageScore > this.scores[stageOrder[stage]][0])
        {
            this.enemyPortrait = loader.loadImage("Boss0");

            if (this.mode == 2)
            {
                this.charPanel.wrap(GameText.resultTexts[5]);
            }
            else if (this.mode == 3)
            {
                this.charPanel.wrap(GameText.resultTexts[6]);
            }
        }
        else
        {
            this.enemyPortrait = loader.loadImage("Boss6");
            this.charPanel.wrap(GameText.resultTexts[4]);
        }

        // The panel is as tall as its text, and the scroll window is 65 + topOffset + 5 pixels,
        // which is 100 with topOffset 30.
        this.charPanel.setSize(290, this.charPanel.getTextHeight());
        this.setScroll(this.charPanel, 65 + this.topOffset + 5);
        this.textTimer = 20;
        this.slideOffset = 320;
        this.slideActive = false;
        this.backToMenu = true;
    }

    private int tickDialog()
    {
        // The story dialog plays menu music, while the post-stage dialog keeps it stopped over the
        // frozen stage.
        if (scene == null)
        {
            if (this.soundOn && this.soundState != 1)
            {
                sound.select(0);
                sound.setVolume(this.savedVolume);
                sound.play(-1);
                this.soundState = 1;
            }
        }
        else if (this.soundOn && this.soundState != 0)
        {
            sound.stop();
            this.soundState = 0;
        }

        // The box slides in over 10 ticks (320 down to 0 in steps of 32). Once key 10 sets
        // slideActive it slides out, and after passing 320 it leads to the cutscene when there is
        // no scene, otherwise to the result.
        if (this.slideActive)
        {
            this.slideOffset += 32;

            if (this.slideOffset > 320)
            {
                if (this.backToMenu)
                {
                    nextState = -4;
                }
                else if (scene == null)
                {
                    nextState = -25;
                }
                else
                {
                    nextState = -20;
                }
            }
        }
        else if (this.slideOffset > 0)
        {
            this.slideOffset -= 32;
        }
        else
        {
            this.slideOffset = 0;
        }

        this.advanceScroll(this.charPanel);
        return -1;
    }

    /**
     * Advances the bottom strip one pixel per paint, not per tick, and draws two copies side by
     * side so the wrap at the tile width is seamless.
     */
    public void drawBackground(Graphics g)
    {
        if (this.bgScroll < this.bgTile.getWidth())
        {
            ++this.bgScroll;
        }
        else
        {
            this.bgScroll = 0;
        }

        g.drawImage(this.bgImage, 0, 0, 0);

        for (int i = 0; i < 2; ++i)
        {
            g.drawImage(this.bgTile, this.bgTile.getWidth() * i - this.bgScroll, 240 - this.bgTile.getHeight(), 0);
        }
    }

    private void drawDialog(Graphics g)
    {
        // With topOffset 30 the box top is y 110 and its height is 113, reaching y 223. The
        // portrait stands on the box's top edge.
        int boxX = 4;
        int boxY = 140 - this.topOffset;
        int portraitX = 4;
        int portraitY = 0;

        if (this.enemyPortrait != null)
        {
            portraitY = boxY - this.enemyPortrait.getHeight();
        }

        g.setClip(0, 0, 320, 240);

        if (scene == null)
        {
            this.drawBackground(g);
        }
        else
        {
            scene.drawStageLayer(stageOrder[stage], g);
        }

        this.drawFrame(g, this.talkBox, boxX + this.slideOffset, boxY, 312, 78 + this.topOffset + 5);

        // Text is drawn only once the box has fully arrived.
        if (this.slideOffset == 0)
        {
            this.drawScroll(g, this.charPanel, boxX + 11, boxY + 5, 306, boxY + 7, 4, boxY, boxY + 70 + this.topOffset);
        }

        if (this.enemyPortrait != null)
        {
            g.setClip(portraitX - this.slideOffset, portraitY, this.enemyPortrait.getWidth(), this.enemyPortrait.getHeight());
            g.drawImage(this.enemyPortrait, portraitX - this.slideOffset, portraitY, 0);
        }

        RandomUtil.drawLabel(g, this.cornerImage, "0", 1);
    }

    private void dialogKeyPressed(int key)
    {
        switch (key)
        {
            case 2:
            case 50:
                // Scrolling keys work only while the box is still and the text actually has a bar.
                if (this.slideOffset == 0 && !this.slideActive && this.scrollBarSize > 0 && this.scrollBarSize < this.scrollRange)
                {
                    this.scrollDown = true;
                }

                break;

            case 8:
            case 56:
                if (this.slideOffset == 0 && !this.slideActive && this.scrollBarSize > 0 && this.scrollBarSize < this.scrollRange)
                {
                    this.scrollUp = true;
                }

                break;

            case 10:
                if (this.slideOffset == 0 && !this.slideActive)
                {
                    this.slideActive = true;
                    this.backToMenu = false;
                }

                break;

            default:
                break;
        }
    }

    private void dialogKeyReleased(int key)
    {
        switch (key)
        {
            case 2:
            case 50:
                this.scrollDown = false;
                break;

            case 8:
            case 56:
                this.scrollUp = false;
                break;

            default:
                break;
        }
    }

    // Stage introduction with the score table
    private void startStageIntro()
    {
        // Loads the master portrait, the stage title and its intro text. The intro window is 5
        // pixels shorter than the dialog's, and the box sits 10 pixels lower.
        this.enemyPortrait = loader.loadImage("Master0");
        this.textPanel.wrap(GameText.stageTitles[stageOrder[stage]]);
        this.textPanel.setSize(320, 40);
        this.charPanel.wrap(GameText.introTexts[stageOrder[stage]]);
        this.charPanel.setSize(290, this.charPanel.getTextHeight());
        this.setScroll(this.charPanel, 65 + this.topOffset);
        this.textTimer = 20;
        this.slideOffset = 320;
        this.slideActive = false;
        this.backToMenu = true;
    }

    private int tickStageIntro()
    {
        if (this.soundOn && this.soundState != 1)
        {
            sound.select(0);
            sound.setVolume(this.savedVolume);
            sound.play(-1);
            this.soundState = 1;
        }

        if (this.slideActive)
        {
            this.slideOffset += 32;

            // Once slid out, key 3 leads back to the map and key 10 leads into the stage. When a
            // round is already running it always goes to the stage.
            if (this.slideOffset > 320)
            {
                if (!gameActive)
                {
                    if (this.backToMenu)
                    {
                        nextState = -15;
                    }
                    else
                    {
                        nextState = -5;
                    }
                }
                else
                {
                    nextState = -5;
                }
            }
        }
        else if (this.slideOffset > 0)
        {
            this.slideOffset -= 32;
        }
        else
        {
            this.slideOffset = 0;
        }

        this.advanceScroll(this.charPanel);
        return -1;
    }

    private void drawStageIntro(Graphics g)
    {
        int frameX = 7;
        int frameY = 12;
        int boxX = 4;
        int boxY = 140 - this.topOffset + 10;
        int portraitX = 4;
        int portraitY = boxY - this.enemyPortrait.getHeight();
        int tableX = 97;
        int tableY = 0;
        this.drawBackground(g);

        // The top five of the stage's table slide in from above with the box. Columns sit at x
        // 147, 167 and 260, and the score is anchored TOP|RIGHT.
        for (int i = 0; i < 5; ++i)
        {
            glyphFont.drawString(g, i + 1 + "", tableX - 30 + 40 + 40, tableY + 32 - 3 + 18 * i - this.slideOffset, 0, fontImage, 9, 17);
            glyphFont.drawString(g, this.rankNames[stageOrder[stage]][i], tableX - 10 + 40 + 40, tableY + 35 - 6 + 18 * i - this.slideOffset, 0, fontImage, 9, 17);
            glyphFont.drawString(g, this.scores[stageOrder[stage]][i] + "", tableX + 70 + 40 + 80, tableY + 35 - 6 + 18 * i - this.slideOffset, 24, fontImage, 9, 17);
        }

        this.drawFrame(g, this.talkBox, boxX + this.slideOffset, boxY, 312, 78 + this.topOffset);

        if (this.slideOffset == 0)
        {
            this.drawScroll(g, this.charPanel, boxX + 11, boxY + 5, 306, boxY + 7, 4, boxY, boxY + 60 + this.topOffset);
        }

        g.setClip(portraitX - this.slideOffset, portraitY, this.enemyPortrait.getWidth(), this.enemyPortrait.getHeight());
        g.drawImage(this.enemyPortrait, portraitX - this.slideOffset, portraitY, 0);
        g.setClip(0, 0, 320, 240);
        this.textPanel.drawPageWithImage(g, 0, tableY - this.slideOffset, 0, 0, fontImage);
        RandomUtil.drawLabel(g, this.cornerImage, "0", 1);

        // The back label appears only outside a running round, matching the key 3 rule below.
        if (!gameActive)
        {
            RandomUtil.drawLabel(g, this.cornerImage, "1", 2);
        }
    }

    private void stageIntroKeyPressed(int key)
    {
        switch (key)
        {
            case 2:
            case 50:
                if (this.slideOffset == 0 && !this.slideActive && this.scrollBarSize > 0 && this.scrollBarSize < this.scrollRange)
                {
                    this.scrollDown = true;
                }

                break;

            // Key 3 leaves without starting, keeping backToMenu true, and only outside a running
            // round.
            case 3:
                if (!gameActive && this.slideOffset == 0 && !this.slideActive)
                {
                    this.slideActive = true;
                }

                break;

            case 8:
            case 56:
                if (this.slideOffset == 0 && !this.slideActive && this.scrollBarSize > 0 && this.scrollBarSize < this.scrollRange)
                {
                    this.scrollUp = true;
                }

                break;

            case 10:
                if (this.slideOffset == 0 && !this.slideActive)
                {
                    this.slideActive = true;
                    this.backToMenu = false;
                }

                break;

            default:
                break;
        }
    }

    private void stageIntroKeyReleased(int key)
    {
        switch (key)
        {
            case 2:
            case 50:
                this.scrollDown = false;
                break;

            case 8:
            case 56:
                this.scrollUp = false;
                break;

            default:
                break;
        }
    }

    // New game question
    private void startNewGamePrompt()
    {
        // Defaults to no, so an accidental key 10 returns to the menu.
        this.choiceYes = false;
        this.charPanel.wrap(GameText.newGamePromptText);
        this.charPanel.setSize(310, 60);
    }

    private int tickNewGamePrompt()
    {
        if (this.soundOn && this.soundState != 1)
        {
            sound.select(0);
            sound.setVolume(this.savedVolume);
            sound.play(-1);
            this.soundState = 1;
        }

        return -1;
    }

    public void drawNewGamePrompt(Graphics g)
    {
        g.setClip(0, 0, 320, 240);
        g.setColor(1971015);
        g.fillRect(0, 0, 320, 240);
        this.drawBackground(g);
        g.setClip(0, 0, 320, 240);
        this.charPanel.drawPageWithImage(g, 5, 60, 16777215, 0, fontImage);

        if (!this.choiceYes)
        {
            glyphFont.drawString(g, GameText.yesLabel, 160, 130, 17, dimFontImage, 9, 17);
            glyphFont.drawString(g, GameText.noLabel, 160, 160, 17, fontImage, 9, 17);
        }
        else
        {
            glyphFont.drawString(g, GameText.yesLabel, 160, 130, 17, fontImage, 9, 17);
            glyphFont.drawString(g, GameText.noLabel, 160, 160, 17, dimFontImage, 9, 17);
        }

        RandomUtil.drawLabel(g, this.cornerImage, "0", 1);
    }

    private void newGamePromptKeyPressed(int key)
    {
        switch (key)
        {
            case 2:
            case 50:
                if (!this.choiceYes)
                {
                    this.choiceYes = true;
                }

                break;

            case 8:
            case 56:
                if (this.choiceYes)
                {
                    this.choiceYes = false;
                }

                break;

            // Yes goes to difficulty selection and then to name entry; no returns to the menu.
            case 10:
                if (this.choiceYes)
                {
                    nextState = -28;
                    break;
                }

                nextState = -4;
                break;

            default:
                break;
        }
    }

    private void newGamePromptKeyReleased(int key) {}

    // Operator link page
    private void startWap()
    {
        // Chooses the picture from wapOn. A loading failure leaves wapImage null, and drawWap then
        // skips it.
        try
        {
            if (this.wapOn)
            {
                this.wapImage = Image.createImage("/WapLink1.png");
            }
            else
            {
                this.wapImage = Image.createImage("/NoWapLink1.png");
                System.out.println("no");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private int tickWap()
    {
        return -1;
    }

    private void exitWap()
    {
        this.wapImage = null;
    }

    private void drawWap(Graphics g)
    {
        g.setClip(0, 0, 320, 240);
        g.setColor(1971015);
        g.fillRect(0, 0, 320, 240);

        if (this.wapImage != null)
        {
            g.drawImage(this.wapImage, 0, 0, 0);
        }

        g.setColor(16777215);

        // With the link on, both answers are drawn as glyphs at the bottom corners. Otherwise only
        // the back label is drawn.
        if (this.wapOn)
        {
            glyphFont.drawStringGlyphs(g, GameText.yesLabel, 5, 220, 20);
            glyphFont.drawStringGlyphs(g, GameText.noLabel, 315, 220, 24);
        }
        else
        {
            RandomUtil.drawLabel(g, this.cornerImage, "1", 2);
        }
    }

    /**
     * Key 3 returns to the menu. Key 10 asks the application to open the link, only when wapOn is
     * set.
     */
    private void wapKeyPressed(int key)
    {
        switch (key)
        {
            case 3:
                nextState = -4;
                break;

            case 10:
                if (this.wapOn)
                {
                    this.midlet.openUrl("http://portal.example/0/accueil/Retour?SA=EXTJEUXMOBI");
                }

                break;

            default:
                break;
        }
    }

    private void wapKeyReleased(int key) {}

    // Achievement gallery
    private void startGallery()
    {
        // Starts on the first medal with the text box closed.
        this.gallerySel = 0;
        this.galleryOpen = false;
    }

    private int tickGallery()
    {
        if (this.soundOn && this.soundState != 1)
        {
            sound.select(0);
            sound.setVolume(this.savedVolume);
            sound.play(-1);
            this.soundState = 1;
        }

        // The text scroll is advanced every tick, but the flags are set only while the box is
        // open.
        this.advanceScroll(this.charPanel);
        return -1;
    }

    private void exitGallery() {}

    private void drawGallery(Graphics g)
    {
        g.setClip(0, 0, 320, 240);
        g.setColor(1971015);
        g.fillRect(0, 0, 320, 240);
        this.drawBackground(g);
        g.setColor(16711680);

        // Three nested red outlines of 32, 34 and 36 pixels mark the selected cell.
        for (int i = 1; i < 4; ++i)
        {
            g.drawRect((320 - ((this.medalImage.getWidth() >> 1) + 10) * 5 >> 1) + 5 - i + this.gallerySel % 5 * ((this.medalImage.getWidth() >> 1) + 10), 20 - i + this.gallerySel / 5 * ((this.medalImage.getWidth() >> 1) + 10), 30 + i * 2, 30 + i * 2);
        }

        for (int i = 0; i < this.achieved.length; ++i)
        {
            // Cells are one medal frame plus 10 pixels wide, and the grid is centred and shifted 5
            // right. For 30-pixel frames the cells are 40 wide, so cell i sits at x 65 + (i % 5) *
            // 40 and y 20 + (i / 5) * 40.
            g.setClip((320 - ((this.medalImage.getWidth() >> 1) + 10) * 5 >> 1) + 5 + i % 5 * ((this.medalImage.getWidth() >> 1) + 10), 20 + i / 5 * ((this.medalImage.getWidth() >> 1) + 10), this.medalImage.getWidth() >> 1, this.medalImage.getHeight());
            // medalImage is two frames side by side. achieved[i] (0 or 1) shifts the image by
            // one frame width to pick the locked or the earned look.
            g.drawImage(this.medalImage, (320 - ((this.medalImage.getWidth() >> 1) + 10) * 5 >> 1) + 5 + i % 5 * ((this.medalImage.getWidth() >> 1) + 10) - this.achieved[i] * (this.medalImage.getWidth() >> 1), 20 + i / 5 * ((this.medalImage.getWidth() >> 1) + 10), 0);
        }

        if (this.galleryOpen)
        {
            int boxX = 4;
            int boxY = 140 - this.topOffset;
            this.drawFrame(g, this.talkBox, boxX, boxY, 312, 78 + this.topOffset + 5);
            this.drawScroll(g, this.charPanel, boxX + 6, boxY + 5, 306, boxY + 7, 4, boxY, boxY + 70 + this.topOffset);
        }

        RandomUtil.drawLabel(g, this.cornerImage, "0", 1);
        RandomUtil.drawLabel(g, this.cornerImage, "1", 2);
    }

    private void galleryKeyPressed(int key)
    {
        switch (key)
        {
            case 2:
            case 50:
                // Moving up from the top row wraps to the same column on the bottom row. For
                // example, 2 - 5 = -3 becomes 22.
                if (!this.galleryOpen)
                {
                    this.gallerySel -= 5;

                    if (this.gallerySel < 0)
                    {
                        this.gallerySel = 25 + this.gallerySel;
                    }

                    break;
                }

                this.scrollDown = true;
                break;

            case 3:
                nextState = -4;
                break;

            case 4:
            case 52:
                if (!this.galleryOpen)
                {
                    --this.gallerySel;

                    if (this.gallerySel < 0)
                    {
                        this.gallerySel = 24;
                    }
                }

                break;

            // Keys 5 and 10 open or close the text, but only for an earned medal. Locked medals
            // stay closed.
            case 5:
            case 10:
                if (this.achieved[this.gallerySel] == 1)
                {
                    if (!this.galleryOpen)
                    {
                        this.charPanel.wrap(GameText.galleryTexts[this.gallerySel]);
                        this.charPanel.setSize(300, this.charPanel.getTextHeight());
                        this.setScroll(this.charPanel, 65 + this.topOffset + 5);
                        this.galleryOpen = true;
                        break;
                    }

                    this.galleryOpen = false;
                }

                break;

            // Left and right step through all 25 cells in order, wrapping between 24 and 0.
            case 6:
            case 54:
                if (!this.galleryOpen)
                {
                    ++this.gallerySel;

                    if (this.gallerySel > 24)
                    {
                        this.gallerySel = 0;
                    }
                }

                break;

            case 8:
            case 56:
                if (!this.galleryOpen)
                {
                    this.gallerySel += 5;

                    if (this.gallerySel > 24)
                    {
                        this.gallerySel -= 25;
                    }

                    break;
                }

                this.scrollUp = true;
                break;

            default:
                break;
        }
    }

    private void galleryKeyReleased(int key)
    {
        switch (key)
        {
            case 2:
            case 50:
                this.scrollDown = false;
                break;

            case 8:
            case 56:
                this.scrollUp = false;
                break;

            default:
                break;
        }
    }

    // Medal shown at the top while an achievement is new
    public void drawMedalBanner(Graphics g)
    {
        g.setClip(0, 0, 320, 240);

        // Shown while bannerTimer is positive, counting one down per paint. The medal sits in a
        // red and yellow frame centred at the top.
        if (this.medalImage != null && this.bannerTimer > 0)
        {
            g.setColor(16711680);
            g.fillRect((320 - (this.medalImage.getWidth() >> 1) >> 1) - 3, 7, (this.medalImage.getWidth() >> 1) + 6, this.medalImage.getHeight() + 6);
            g.setColor(16776960);
            g.fillRect((320 - (this.medalImage.getWidth() >> 1) >> 1) - 1, 9, (this.medalImage.getWidth() >> 1) + 2, this.medalImage.getHeight() + 2);
            g.setClip(320 - (this.medalImage.getWidth() >> 1) >> 1, 10, this.medalImage.getWidth() >> 1, this.medalImage.getHeight());
            // Shifting the image one frame left puts the earned frame inside the clip.
            g.drawImage(this.medalImage, (320 - (this.medalImage.getWidth() >> 1) >> 1) - (this.medalImage.getWidth() >> 1), 10, 0);
            --this.bannerTimer;
        }
    }

    // Story cutscenes
    private void startCutscene()
    {
        // Clears the previous portraits, then loads them from the story table. Column 0 chooses
        // the left portrait (1 master, 2 boss) with column 1 as its number, and a 0 in column 2
        // shows the player portrait numbered by column 3.
        this.nameImages[0] = null;
        this.nameImages[1] = null;
        this.endingImage = null;

        if (GameData.EVENT_TABLE[this.stageIndex][0] == 1)
        {
            this.nameImages[0] = loader.loadImage("Master" + GameData.EVENT_TABLE[this.stageIndex][1]);
        }
        else if (GameData.EVENT_TABLE[this.stageIndex][0] == 2)
        {
            this.nameImages[0] = loader.loadImage("Boss" + GameData.EVENT_TABLE[this.stageIndex][1]);
        }

        if (GameData.EVENT_TABLE[this.stageIndex][2] == 0)
        {
            this.nameImages[1] = loader.loadImage("Player" + GameData.EVENT_TABLE[this.stageIndex][3]);
        }

        // Entry 60 carries its own ending picture; entries 61 and 62 load theirs in
        // cutsceneKeyPressed.
        if (this.stageIndex == 60)
        {
            this.endingImage = loader.loadImage("over3");
        }

        stateTimer = 0;
        this.cutscenePage = 0;
        this.charPanel.wrap(GameText.stageTexts[this.stageIndex]);
        this.charPanel.setSize(290, 78 + this.topOffset + 5);
    }

    private int tickCutscene()
    {
        if (this.soundOn && this.soundState != 1)
        {
            sound.select(0);
            sound.setVolume(this.savedVolume);
            sound.play(-1);
            this.soundState = 1;
        }

        // stateTimer cycles 0 to 10, and drawCutscene blinks its page marker while the value is
        // below 5.
        if (stateTimer < 10)
        {
            ++stateTimer;
        }
        else
        {
            stateTimer = 0;
        }

        return -1;
    }

    private void exitCutscene()
    {
        this.nameImages[0] = null;
        this.nameImages[1] = null;
        this.endingImage = null;
    }

    private void drawCutscene(Graphics g)
    {
        g.setClip(0, 0, 320, 240);
        g.setColor(1971015);
        g.fillRect(0, 0, 320, 240);
        int boxX = 4;
        int boxY = 140 - this.topOffset;
        int portraitX = 4;
        int portraitY = 0;

        if (this.nameImages[0] != null)
        {
            portraitY = boxY - this.nameImages[0].getHeight();
        }

        // When both portraits exist, the right one's height sets the shared y.
        if (this.nameImages[1] != null)
        {
            portraitY = boxY - this.nameImages[1].getHeight();
        }

        int mapX = 0;
        int mapY = 0;
        this.drawBackground(g);

        // Entries 8 to 12 show the map with the first four stage markers, using mapClosedRows as
        // the map screen left it.
        if (this.stageIndex > 7 && this.stageIndex < 13)
        {
            g.setClip(mapX, mapY + this.mapClosedRows * 5, this.mapImage.getWidth(), this.mapImage.getHeight() - (this.mapClosedRows << 1) * 5);
            g.drawImage(this.mapImage, mapX, mapY, 0);

            for (int i = 0; i < this.mapPoints.length / 3; ++i)
            {
                if (i < 4)
                {
                    g.drawImage(this.mapBubble, this.mapPoints[3 * stageOrder[i]] - (this.mapBubble.getWidth() >> 1), this.mapPoints[3 * stageOrder[i] + 1] + mapY - (this.mapBubble.getHeight() >> 1), 0);
                }
            }
        }

        this.drawFrame(g, this.talkBox, boxX, boxY, 312, 78 + this.topOffset + 5);
        // Shows the current page of the entry's text in the talk box.
        this.charPanel.drawPageWithImage(g, boxX + 11, boxY, 16777215, this.cutscenePage, fontImage);

        if (this.nameImages[0] != null)
        {
            g.setClip(portraitX, portraitY, this.nameImages[0].getWidth(), this.nameImages[0].getHeight());
            g.drawImage(this.nameImages[0], portraitX, portraitY, 0);
        }

        if (this.nameImages[1] != null)
        {
            g.setClip(320 - this.nameImages[1].getWidth() - portraitX, portraitY, this.nameImages[1].getWidth(), this.nameImages[1].getHeight());
            g.drawImage(this.nameImages[1], 320 - this.nameImages[1].getWidth() - portraitX, portraitY, 0);
        }

        if (this.endingImage != null)
        {
            g.setClip(320 - this.endingImage.getWidth() >> 1, 100 - this.endingImage.getHeight(), this.endingImage.getWidth(), this.endingImage.getHeight());
            g.drawImage(this.endingImage, 320 - this.endingImage.getWidth() >> 1, 100 - this.endingImage.getHeight(), 0);
        }

        if (stateTimer < 5)
        {
            g.setClip(0, 0, 320, 240);
            g.setColor(16777215);
            g.fillRect(290, 210, 15, 3);
        }

        RandomUtil.drawLabel(g, this.cornerImage, "0", 1);
    }

    // Column 4 of the story table tells what follows the current entry
    private void cutsceneKeyPressed(int key)
    {
        // Keys 5 and 10 advance the story. Type 0 pages through the text and then moves to the
        // next entry. Types 1 to 4 move on to the map, the boss intro, the result or the menu.
        switch (key)
        {
            case 5:
            case 10:
                if (GameData.EVENT_TABLE[this.stageIndex][4] == 0)
                {
                    // Pages of the current entry come first; the entry changes only after its last
                    // page.
                    if (this.cutscenePage < this.charPanel.getPageCount() - 1)
                    {
                        ++this.cutscenePage;
                        break;
                    }

                    this.cutscenePage = 0;
                    ++this.stageIndex;
                    this.nameImages[0] = null;
                    this.nameImages[1] = null;

                    if (GameData.EVENT_TABLE[this.stageIndex][0] == 1)
                    {
                        this.nameImages[0] = loader.loadImage("Master" + GameData.EVENT_TABLE[this.stageIndex][1]);
                    }
                    else if (GameData.EVENT_TABLE[this.stageIndex][0] == 2)
                    {
                        this.nameImages[0] = loader.loadImage("Boss" + GameData.EVENT_TABLE[this.stageIndex][1]);
                    }

                    if (GameData.EVENT_TABLE[this.stageIndex][2] == 0)
                    {
                        this.nameImages[1] = loader.loadImage("Player" + GameData.EVENT_TABLE[this.stageIndex][3]);
                    }

                    if (this.stageIndex == 61)
                    {
                        this.endingImage = loader.loadImage("over2");
                    }
                    else if (this.stageIndex == 62)
                    {
                        this.endingImage = loader.loadImage("over1");
                    }

                    // Entry 2 has the player's name appended to its text.
                    if (this.stageIndex == 2)
                    {
                        this.charPanel.wrap(GameText.stageTexts[this.stageIndex] + this.playerName);
                        break;
                    }

                    this.charPanel.wrap(GameText.stageTexts[this.stageIndex]);
                    break;
                }

                if (GameData.EVENT_TABLE[this.stageIndex][4] == 1)
                {
                    ++this.stageIndex;

                    // Entries 13, 32 and 51 start a chapter. Entries 19, 37 and 56 open bonus mode
                    // 1 with five stages.
                    if (this.stageIndex != 13 && this.stageIndex != 32 && this.stageIndex != 51)
                    {
                        if (this.stageIndex == 19 || this.stageIndex == 37 || this.stageIndex == 56)
                        {
                            this.unlockedStages = 5;
                            this.unlocked = true;
                            this.mode = 1;
                        }
                    }
                    else
                    {
                        this.unlockedStages = 5;
                        stage = 0;

                        for (int table = 0; table < this.rankNames.length; ++table)
                        {
                            for (int i = 0; i < this.rankNames[table].length; ++i)
                            {
                                this.rankNames[table][i] = "COM";
                                // SCORE_TABLE is indexed by phase - 1, so phase must already be 1
                                // or more when a chapter starts.
                                this.scores[table][i] = GameData.SCORE_TABLE[phase - 1][table][i];
                            }
                        }

                        // Difficulty 0 removes a fifth of each score and difficulty 2 adds a
                        // fifth, using integer division. For example, 1000 becomes 800 or 1200,
                        // and 7 becomes 6 or 8.
                        if (this.difficulty != 1)
                        {
                            for (int table = 0; table < this.scores.length; ++table)
                            {
                                for (int i = 0; i < this.scores[table].length; ++i)
                                {
                                    if (this.difficulty == 0)
                                    {
                                        this.scores[table][i] -= this.scores[table][i] / 5;
                                    }
                                    else
                                    {
                                        this.scores[table][i] += this.scores[table][i] / 5;
                                    }
                                }
                            }
                        }

                        for (int i = 0; i < this.ratings.length; ++i)
                        {
                            this.ratings[i] = 0;
                        }

                        // A new chapter starts with no ratings and bonus mode closed.
                        this.unlocked = false;
                        this.mode = 0;
                    }

                    nextState = -15;
                    break;
                }

                // Type 2 switches to mode 2 and opens the stage intro.
                if (GameData.EVENT_TABLE[this.stageIndex][4] == 2)
                {
                    ++this.stageIndex;
                    this.mode = 2;
                    nextState = -23;
                    break;
                }

                // Type 3 opens the result screen, which shows the story result because no round is
                // running.
                if (GameData.EVENT_TABLE[this.stageIndex][4] == 3)
                {
                    ++this.stageIndex;
                    nextState = -20;
                    break;
                }

                // Type 4 records the finish for the chosen difficulty and the name bookkeeping,
                // then returns to the menu.
                if (GameData.EVENT_TABLE[this.stageIndex][4] == 4)
                {
                    if (this.difficulty == 0)
                    {
                        this.easyClear = 1;
                    }
                    else if (this.difficulty == 1)
                    {
                        this.normalClear = 1;
                    }

                    // victoryCount counts distinct difficulties cleared. difficultyCleared makes sure
                    // each difficulty is counted once.
                    if (this.difficultyCleared[this.difficulty] == 0)
                    {
                        ++this.victoryCount;
                        this.difficultyCleared[this.difficulty] = 1;
                    }

                    // The first finish records the name. A later finish under a different name
                    // sets state 2.
                    if (this.nameState == 0)
                    {
                        this.nameState = 1;
                        this.lastName = this.playerName;
                    }
                    else if (!this.lastName.equals(this.playerName))
                    {
                        this.nameState = 2;
                    }

                    nextState = -4;
                }

                break;

            default:
                break;
        }
    }

    private void cutsceneKeyReleased(int key) {}

    // Difficulty selection
    private void startDifficulty()
    {
        // Difficulty 1 is the default. options 10 to 12 are the label indices for the rows
        // above, at and below it, and they rotate in step with difficulty.
        this.difficulty = 1;
        titleScreen.options[0] = 10;
        titleScreen.options[1] = 11;
        titleScreen.options[2] = 12;
    }

    private int tickDifficulty()
    {
        if (this.soundOn && this.soundState != 1)
        {
            sound.select(0);
            sound.setVolume(this.savedVolume);
            sound.play(-1);
            this.soundState = 1;
        }

        return -1;
    }

    private void exitDifficulty() {}

    /**
     * Same three-row layout as pause, but with the bar drawn directly and labels taken from
     * titleMenuLabels.
     */
    private void drawDifficulty(Graphics g)
    {
        g.setClip(0, 0, 320, 240);
        g.setColor(1971015);
        g.fillRect(0, 0, 320, 240);
        this.drawBackground(g);
        g.drawImage(this.panelImage, 0, (240 - this.panelImage.getHeight() >> 1) + 1, 0);
        glyphFont.drawString(g, GameText.titleMenuLabels[titleScreen.options[0]], 160, (240 - this.panelImage.getHeight() >> 1) - 25, 17, dimFontImage2, 9, 17);
        glyphFont.drawString(g, GameText.titleMenuLabels[titleScreen.options[1]], 160, 240 - this.panelImage.getHeight() >> 1, 17, fontImage2, 9, 17);
        glyphFont.drawString(g, GameText.titleMenuLabels[titleScreen.options[2]], 160, (240 - this.panelImage.getHeight() >> 1) + 27, 17, dimFontImage2, 9, 17);
        RandomUtil.drawLabel(g, this.cornerImage, "0", 1);
        RandomUtil.drawLabel(g, this.cornerImage, "1", 2);
    }

    /**
     * Keys 2/50 and 8/56 rotate difficulty 0 to 2 and the three label rows over indices 10 to 12
     * together. Key 3 returns to a fresh menu, and keys 5 and 10 go to name entry.
     */
    private void difficultyKeyPressed(int key)
    {
        switch (key)
        {
            case 2:
            case 50:
                if (this.difficulty > 0)
                {
                    --this.difficulty;
                }
                else
                {
                    this.difficulty = 2;
                }

                // For example, from the default rows 10, 11, 12 at difficulty 1, moving up gives
                // difficulty 0 and rows 12, 10, 11.
                for (int i = 0; i < 3; ++i)
                {
                    if (titleScreen.options[i] > 10)
                    {
                        --titleScreen.options[i];
                    }
                    else
                    {
                        titleScreen.options[i] = 12;
                    }
                }

                break;

            case 3:
                titleScreen = null;
                titleScreen = new TitleScreen(this);
                nextState = -4;
                break;

            case 5:
            case 10:
                nextState = -17;
                break;

            case 8:
            case 56:
                if (this.difficulty < 2)
                {
                    ++this.difficulty;
                }
                else
                {
                    this.difficulty = 0;
                }

                for (int i = 0; i < 3; ++i)
                {
                    if (titleScreen.options[i] < 12)
                    {
                        ++titleScreen.options[i];
                    }
                    else
                    {
                        titleScreen.options[i] = 10;
                    }
                }

                break;

            default:
                break;
        }
    }

    private void difficultyKeyReleased(int key) {}

    // Opens or closes the menu bars one step per frame
    public void drawMenuBars(Graphics g, boolean opening)
    {
        // Moves one level per paint, so opening takes three paints and the overlay flag is set on
        // the fourth. Speed follows paints, not ticks.
        if (opening)
        {
            if (this.menuBarLevel < 3)
            {
                ++this.menuBarLevel;
            }
            else
            {
                this.showOverlayFlag = true;
            }
        }
        else if (this.menuBarLevel > 0)
        {
            --this.menuBarLevel;
        }

        this.drawBars(g, this.menuBarLevel);
    }

    /**
     * Draws the centre bar and count bars above and below it. Anchor 36 is BOTTOM|LEFT, so bar i
     * ends where bar i - 1 begins; anchor 20 is TOP|LEFT for the bars below.
     */
    public void drawBars(Graphics g, int count)
    {
        g.setClip(0, 0, 320, 240);
        g.drawImage(this.panelImage, 0, 240 - this.panelImage.getHeight() >> 1, 0);

        for (int i = 0; i < count; ++i)
        {
            g.drawImage(this.panelImage, 0, (240 - this.panelImage.getHeight() >> 1) - i * this.panelImage.getHeight(), 36);
            g.drawImage(this.panelImage, 0, (240 - this.panelImage.getHeight() >> 1) + (i + 1) * this.panelImage.getHeight(), 20);
        }
    }

    // True when every stage has a rating and the ratings reach the chapter's threshold
    public boolean canUnlockBonus()
    {
        // Counts first, second and third ratings. It succeeds only with all four stages rated and
        // the counts reaching the chapter target: more firsts, or equal firsts and more seconds,
        // or exactly equal counts. For chapter 1 ({1, 1, 2}), ratings 1, 2, 3, 3 pass and ratings
        // 1, 3, 3, 3 fail.
        boolean result = false;
        int missing = 0;
        int firsts = 0;
        int seconds = 0;
        int thirds = 0;

        for (int i = 0; i < this.ratings.length; ++i)
        {
            if (this.ratings[i] == 0)
            {
                missing = 1;
            }
            else if (this.ratings[i] == 1)
            {
                ++firsts;
            }
            else if (this.ratings[i] == 2)
            {
                ++seconds;
            }
            else if (this.ratings[i] == 3)
            {
                ++thirds;
            }
        }

        if (missing == 0 && (firsts > this.thresholds[phase - 1][0] || firsts == this.thresholds[phase - 1][0] && seconds > this.thresholds[phase - 1][1] || firsts == this.thresholds[phase - 1][0] && seconds == this.thresholds[phase - 1][1] && thirds == this.thresholds[phase - 1][2]))
        {
            result = true;
        }

        return result;
    }

    public void checkAchievements()
    {
        // Play time grows only during play, capped at 72000 frames.
        if (currentState == -5 && this.playTicks < 72000)
        {
            ++this.playTicks;
        }

        // Awards are checked outside the stage and the interrupt screen, so a medal earned in play
        // shows after the round. Each award sets the banner and saves record 3 at once.
        if (currentState != -16 && currentState != -5)
        {
            if (this.failCount == 100 && this.achieved[0] == 0)
            {
                this.bannerTimer = 30;
                this.achieved[0] = 1;
                this.saveProgress();
            }

            if (this.pauseTicks >= 1200 && this.achieved[1] == 0)
            {
                this.bannerTimer = 30;
                this.achieved[1] = 1;
                this.saveProgress();
            }

            if (this.pauseTicks >= 3000 && this.achieved[2] == 0)
            {
                this.bannerTimer = 30;
                this.achieved[2] = 1;
                this.saveProgress();
            }

            if (this.failedStages == 4 && this.achieved[3] == 0)
            {
                this.bannerTimer = 30;
                this.achieved[3] = 1;
                this.saveProgress();
            }

            if (this.playTicks >= 3000 && this.achieved[4] == 0)
            {
                this.bannerTimer = 30;
                this.achieved[4] = 1;
                this.saveProgress();
            }

            if (this.playTicks >= 6000 && this.achieved[5] == 0)
            {
                this.bannerTimer = 30;
                this.achieved[5] = 1;
                this.saveProgress();
            }

            if (this.playTicks >= 18000 && this.achieved[6] == 0)
            {
                this.bannerTimer = 30;
                this.achieved[6] = 1;
                this.saveProgress();
            }

            if (this.firstPlaces >= 10 && this.achieved[7] == 0)
            {
                this.bannerTimer = 30;
                this.achieved[7] = 1;
                this.saveProgress();
            }

            if (this.secondPlaces >= 10 && this.achieved[8] == 0)
            {
                this.bannerTimer = 30;
                this.achieved[8] = 1;
                this.saveProgress();
            }

            if (this.thirdPlaces >= 10 && this.achieved[9] == 0)
            {
                this.bannerTimer = 30;
                this.achieved[9] = 1;
                this.saveProgress();
            }

            // Streak medals test exact values. A streak of 3 reached one win at a time earns
            // achievements 13, 12 and 11 in turn, one per result.
            if (this.streak == 4 && this.achieved[10] == 0)
            {
                this.bannerTimer = 30;
                this.achieved[10] = 1;
                this.saveProgress();
            }

            if (this.streak == 3 && this.achieved[11] == 0)
            {
                this.bannerTimer = 30;
                this.achieved[11] = 1;
                this.saveProgress();
            }

            if (this.streak == 2 && this.achieved[12] == 0)
            {
                this.bannerTimer = 30;
                this.achieved[12] = 1;
                this.saveProgress();
            }

            if (this.streak == 1 && this.achieved[13] == 0)
            {
                this.bannerTimer = 30;
                this.achieved[13] = 1;
                this.saveProgress();
            }

            if (this.playTicks >= 36000 && this.achieved[14] == 0)
            {
                this.bannerTimer = 30;
                this.achieved[14] = 1;
                this.saveProgress();
            }

            if (this.playTicks >= 72000 && this.achieved[15] == 0)
            {
                this.bannerTimer = 30;
                this.achieved[15] = 1;
                this.saveProgress();
            }

            if (this.victoryCount == 3 && this.achieved[16] == 0)
            {
                this.bannerTimer = 30;
                this.achieved[16] = 1;
                this.saveProgress();
            }

            if (this.easyClear == 1 && this.achieved[17] == 0)
            {
                this.bannerTimer = 30;
                this.achieved[17] = 1;
                this.saveProgress();
            }

            if (this.normalClear == 1 && this.achieved[18] == 0)
            {
                this.bannerTimer = 30;
                this.achieved[18] = 1;
                this.saveProgress();
            }

            if (this.missStreak == 2 && this.achieved[19] == 0)
            {
                this.bannerTimer = 30;
                this.achieved[19] = 1;
                this.saveProgress();
            }

            if (this.missStreak == 3 && this.achieved[20] == 0)
            {
                this.bannerTimer = 30;
                this.achieved[20] = 1;
                this.saveProgress();
            }

            if (this.missStreak == 4 && this.achieved[21] == 0)
            {
                this.bannerTimer = 30;
                this.achieved[21] = 1;
                this.saveProgress();
            }

            if (this.bossClear == 1 && this.achieved[22] == 0)
            {
                this.bannerTimer = 30;
                this.achieved[22] = 1;
                this.saveProgress();
            }

            if (this.finalClear == 1 && this.achieved[23] == 0)
            {
                this.bannerTimer = 30;
                this.achieved[23] = 1;
                this.saveProgress();
            }

            if (this.nameState == 2 && this.achieved[24] == 0)
            {
                this.bannerTimer = 30;
                this.achieved[24] = 1;
                this.saveProgress();
            }
        }
    }
}
