/*
 * Reads the settings file /bin/sms.txt into static fields that other screens read, such as the
 * startup logo lists used by the slideshow. load must run before those readers, or they see null.
 */
package unnamed;

public final class GameConfig {

    /** 最高充值总额 */
    static int maxPayTotal = -1;
    
    /** 增加的菜单文字 */
    static String addMenuText;

    /** 增加的菜单连接 */
    static String addMenuLinkUrl;

    /** 开机图片列表 */
    static String[] logoNames;

    /** 开机图片展示时间列表 */
    static short[] logoTimes;

    /** logo 背景色 */
    static int[] logoBgColors;

    /** 关于我们内容 */
    static String aboutUsText;

    public static void load() {
        final String config = DrawUtil.readText("/bin/sms.txt");
        addMenuText = DrawUtil.getValue(config,"addMenu");
        addMenuLinkUrl = DrawUtil.getValue(config,"addMenuLink");
        logoNames = DrawUtil.getStringArray(config,"logo");
        logoTimes = DrawUtil.readShorts(config,"logoTime");
        logoBgColors = DrawUtil.getIntArray(config,"logoBgColor");
        // The about text is the block between "aboutus:" and "aboutusEnd".
        aboutUsText = DrawUtil.section(config, "aboutus:", "aboutusEnd");
        maxPayTotal = DrawUtil.getInt(config,"maxPayTotal");
        DrawUtil.getFlag(config,"useFreeCode");
        String appProperty;
        if ((appProperty = Main.midlet.getAppProperty("useFreeCode")) != null)
        {
            appProperty.equals("1");
        }
        DrawUtil.getInt(config, "smsNum");
        DrawUtil.getValue(config,"CPID");
        DrawUtil.getValue(config,"GAMEID");
        DrawUtil.getValue(config,"channelCode");

    }


}
