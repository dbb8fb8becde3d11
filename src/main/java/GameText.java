/**
 * All entries start null and must be filled before use; the arrays and strings are shared mutable
 * statics.
 */
public class GameText {
    public static String[] labelsA = null;
    public static String[] dealLabels = null;
    public static String introLabel   = null;
    public static String overlayText  = null;
    public static String titleA   = null;
    public static String titleB    = null;
    public static String gameLabel = null;
    public static String openText    = null;
    public static String hintText = null;
    public static String stageMsgText  = null;
    public static String bossIntroText   = null;
    public static String roundLabel   = null;
    public static String[] buttonLabels   = null;
    public static String[] introTexts   = null;
    public static String creditsText     = null;
    public static String versionSuffix    = null;
    public static String[] menuLabels   = null;
    public static String nameEntryText    = null;
    public static String[] resultTexts = null;
    public static String[] extraTexts   = null;
    public static String[] resultLabels  = null;
    public static String[] longTexts = null;
    public static String hintLabel       = null;
    public static String talkText    = null;
    public static String[] stageTitles   = null;
    public static String[] stageSubtitles   = null;
    public static String[] masterTexts   = null;
    public static String[] spareTexts   = null;
    public static String[] stageTexts = null;
    public static String[] galleryTexts   = null;
}
