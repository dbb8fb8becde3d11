/**
 * Public static display strings that screens read directly: single labels and prompts as String,
 * lists as String[]. Every field starts null and nothing here assigns one, so reading a field
 * before it is set gives null.
 */
public class GameText {
    public static String[] titleMenuLabels = null;
    public static String[] pauseLabels = null;
    public static String loadingLabel   = null;
    public static String quitPromptText  = null;
    public static String yesLabel   = null;
    public static String noLabel    = null;
    public static String gameLabel = null;
    public static String exitPromptText    = null;
    public static String hintText = null;
    public static String resumePromptText  = null;
    public static String newGamePromptText   = null;
    public static String chapterLabel   = null;
    public static String[] buttonLabels   = null;
    public static String[] introTexts   = null;
    public static String helpText     = null;
    /**
     * The about text ends with ":" and the MIDlet-Version, followed by this suffix.
     */
    public static String versionSuffix    = null;
    public static String[] menuLabels   = null;
    public static String nameEntryText    = null;
    public static String[] resultTexts = null;
    public static String[] comboTexts   = null;
    public static String[] resultLabels  = null;
    public static String[] longTexts = null;
    public static String hintLabel       = null;
    public static String talkText    = null;
    /**
     * Indexed by level: the ranking page for map index n shows
     * stageTitles[GameCanvas.stageOrder[n]].
     */
    public static String[] stageTitles   = null;
    public static String[] stageSubtitles   = null;
    public static String[] masterTexts   = null;
    public static String[] spareTexts   = null;
    public static String[] stageTexts = null;
    /**
     * One entry per gallery cell; opening earned cell 24 shows entry 24.
     */
    public static String[] galleryTexts   = null;
}
