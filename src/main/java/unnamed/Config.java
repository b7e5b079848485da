package unnamed;

/** Static flags and tunables of the game. */
public final class Config {
    /** Clear the resource caches around screens */
    static boolean debug = false;
    /** Draw debug rectangles and info */
    static boolean debugMode = false;
    static boolean gcOnLoad = true;
    /** Music volume 0..100 */
    static int volume = 60;
    static boolean musicOn = true;
    /** Ask whether to play sound after the logos */
    static boolean soundSetEnabled = true;
    static boolean showSettingsMenu = true;
    /** Play the intro movie on the title */
    static boolean useMovie = false;
    /** The intro movie may be skipped before a save store exists */
    static boolean allowNoSave = false;
    static boolean showAnim = true;
    static boolean useShadowText = true;
    static boolean flashHits = true;
    static byte listSpacing = 3;
    static int difficulty = 2;
    static int digitImageMode = 1;
    /** 0: every cached animation may be reused; above 0: only an unused one with the same looping */
    static int playerMode = 0;
    static boolean checkModel = false;
    static String model = String.valueOf(System.getProperty("microedition.platform"));
    /** Logos shown when /bin/sms.txt names none */
    static String[] slideNames;
    static short[] slideDurations;
    static int[] slideColors;
}
