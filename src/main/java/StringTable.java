/**
 * All entries start null and must be filled before use; the arrays and strings are shared mutable
 * statics.
 */
public class StringTable {
    public static String[] menuLabels = null;
    public static String[] menuHints = null;
    public static String menuTitle   = null;
    public static String bannerText  = null;
    public static String titleText   = null;
    public static String helpText    = null;
    public static String gameOverText = null;
    public static String exitText    = null;
    public static String captionText = null;
    public static String footerText  = null;
    public static String detailText   = null;
    public static String infoText   = null;
    public static String[] optionItems   = null;
    public static String[] choiceItems   = null;
    public static String introText     = null;
    public static String noticeText    = null;
    public static String[] entryItems   = null;
    public static String bodyText    = null;
    public static String[] settingItems = null;
    public static String[] pageItems   = null;
    public static String[] tipItems  = null;
    public static String[] labelItems = null;
    public static String promptText       = null;
    public static String statusText    = null;
    public static String[] lineItems   = null;
    public static String[] noteItems   = null;
    public static String[] headerItems   = null;
    public static String[] rowItems   = null;
    public static String[] messageItems = null;
    public static String[] textItems   = null;
}
