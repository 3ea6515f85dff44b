/*
 * Gathers the app's shared string constants in one place: names for crash-report values, a path
 * delimiter, file-name suffixes, font asset paths, preference keys and graph type names. Every
 * member is a static final String built only from literals and other constants, so it is a
 * compile-time constant that Java copies into each class using it; after changing a value,
 * recompile the callers too.
 */
package com.quarevik.businessontapp.utils;

/**
 * Common values we use through the app
 *
 */
public class SVault {

    //Crashlytics
    public static final String CRASHLYTICS_SERVER = "Server";
    public static final String CRASHLYTICS_LAST_URL = "Last Query";
    public static final String CRASHLYTICS_LAST_IMAGE = "Last Image Loaded";
    public static final String CRASHLYTICS_DEV_NUMBER = "DevelopmentNumber";

    //Misc
    public static final String DELIMITER = "/";
    public static final String END_USER_CREATION_ACTION = "GoToUser";

    //FILE ENDINGS
    public static final String BLUR_FILE_END = ".blur";
    public static final String COMPRESS_FILE_END = ".compress";

    //FONTS
    public static final String FONTS_DIR = "fonts/";
    /**
     * Each font path is FONTS_DIR joined to a file name, so FONT_LATO_REG evaluates to
     * "fonts/Lato-Reg.ttf", and editing FONTS_DIR changes the folder for all ten fonts at once.
     */
    public static final String FONT_LATO_BOL = FONTS_DIR+"Lato-Bol.ttf";
    public static final String FONT_LATO_BOLTA = FONTS_DIR+"Lato-Bollta.ttf";
    public static final String FONT_LATO_LIG = FONTS_DIR+"Lato-Lig.ttf";
    public static final String FONT_LATO_LIGLTA = FONTS_DIR+"Lato-LigIta.ttf";
    public static final String FONT_LATO_REG = FONTS_DIR+"Lato-Reg.ttf";
    public static final String FONT_LATO_REGLTA = FONTS_DIR+"Lato-Reglta.ttf";
    public static final String FONT_MONTSERRAT_BOLD = FONTS_DIR+"Montserrat-Bold.ttf";
    public static final String FONT_MONTSERRAT_REG = FONTS_DIR+"Montserrat-Regular.ttf";
    public static final String FONT_ROBOTOCONDENSED_REG = FONTS_DIR+"RobotoCondensed-Regular.ttf";
    public static final String FONT_ROBOTO_THIN = FONTS_DIR+"Roboto-Thin.ttf";

    //Shared Preferences
    public static final String PREF_LAUNCH = "launch";
    /**
     * If one of these key strings is renamed, any value saved under the old name is no longer
     * found through the new one.
     */
    public static final String PREF_LAST_TIMESTAMP = "lastTimestamp";
    public static final String PREF_SHOWN_LEADERBOARD = "shownLeaderboardModal";
    public static final String PREF_SHOWN_INTEREST = "shownInterestInfoPanel";
    public static final String PREF_SHOWN_REMOVE = "shownRemoveItems";
    public static final String PREF_SHOWN_RATE = "shownRate";
    public static final String PREF_IS_PUSH_ALLOWED = "isPushAllowed";
    public static final String PREF_SHOWN_ALERT_COUNT = "shownAlertCount";
    public static final String PREF_SHOWN_INTERSTITIAL = "shownInterstitual";
    public static final String PREF_COLLAPSED_LIST_VIEW = "collapsedView";

    //Graph types
    public static final String GRAPH_TYPE_PERCENT = "percentage";
    /**
     * These are plain strings, so matching them against other strings works only on an exact,
     * case-sensitive equal value.
     */
    public static final String GRAPH_TYPE_SURVEY = "survey";
    public static final String GRAPH_TYPE_RANGE = "range";
    public static final String GRAPH_TYPE_OPEN = "open";
    public static final String GRAPH_TYPE_BOOLEAN = "boolean";
    public static final String GRAPH_TYPE_CHOICE = "choice";
    
}
