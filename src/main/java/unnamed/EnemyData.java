/*
 * Loads enemy definitions from /bin/enemy.txt into static parallel arrays indexed by table row.
 * load() parses once, guarded by names being null, and reads the enemy: table plus the attack,
 * strong, add and out sections. indexOfId calls load() and then maps an id to its row. clear()
 * drops the static tables so the next load parses the file again. The instance fields are not
 * filled by the code here.
 */
package unnamed;

public final class EnemyData {

    private static short[] ids;

    static short[] strongIds;

    static String[] names = null;

    static String[] descriptions;

    // 属性id
    final static byte IDX_ID = 0;

    final static byte IDX_ENEMY_NAME = 1;

    final static byte IDX_ENEMY_DESC = 2;

    final static byte IDX_HP = 3;


    /**
     * The 11 stat columns start at IDX_HP, filling columns 3..13, which is why the drop columns
     * begin at 14.
     */
    static byte statCount = 11;

    static int[][] stats;


    /**
     * Drop, reward, extra and bonus columns hold comma-separated lists; "-1" or "0" means none and
     * leaves that row's entry null.
     */
    final static byte IDX_DROP_PROB = 14;
    final static byte IDX_REWARD_ITEM = 15;
    final static byte IDX_REWARD_COUNT = 16;
    final static byte IDX_REWARD_TYPE = 17;

    final static byte IDX_EXTRA_ITEM = 18;
    final static byte IDX_EXTRA_COUNT = 19;
    final static byte IDX_EXTRA_TYPE = 20;

    final static byte IDX_BONUS_ITEM = 21;
    final static byte IDX_BONUS_COUNT = 22;
    final static int IDX_ROST = 23;


    static byte[][] dropChances;

    static short[][] rewardIds;

    static short[][] rewardCounts;

    static byte[][] rewardTypes;

    static short[][] extraIds;

    static short[][] extraCounts;

    static byte[][] extraTypes;

    static short[][] bonusIds;

    static short[][] bonusCounts;
    static short[][][] spawnPoints;
  
    static short[][] addRules;
    static short[][] outRules;

    short[] itemDrops;

    short[] itemRates;

    byte[] itemMinTiers;
 
    short[] equipDrops;

    short[] equipRates;

    short[] materialDrops;

    short[] materialRates;

    byte[] equipMinTiers;

    int[] values;

    short[][] skills;

    byte eliteTier;

    static String attackText;

    public static void load() {

        // After clear() resets names, the next call parses again, and because ids is also reset
        // the appended ids start fresh.
        if (names == null) {

            String text = DrawUtil.readText("/bin/enemy.txt");

            if (attackText == null) {
                attackText = DrawUtil.section(text, "attack:", "attackEnd" );
            }

            String[][] rows = DrawUtil.parseTable(
                    text, "enemy:", "end", null, "\t");

            strongIds = DrawUtil.readShorts(text, "strong");

            addRules = DrawUtil.parseShortTable(
                    text, "add:", "end", "\t");

            outRules = DrawUtil.parseShortTable(
                    text, "out:", "end", "\t");


            // Per-row tables are sized from the row count up front, while ids, names and
            // descriptions grow by appending one value per row.
            if (rows != null) {

                stats = new int[rows.length][];

                dropChances = new byte[rows.length][];

                rewardIds = new short[rows.length][];

                rewardCounts = new short[rows.length][];

                rewardTypes = new byte[rows.length][];

                extraIds = new short[rows.length][];
                extraCounts = new short[rows.length][];
                extraTypes = new byte[rows.length][];
                bonusIds = new short[rows.length][];
                bonusCounts = new short[rows.length][];
                spawnPoints = new short[rows.length][][];

                for (short i = 0; i < rows.length; i++) {

                    // id
                    ids = DrawUtil.append(
                            ids, DrawUtil.parseShort(rows[i][IDX_ID]));

                    names = DrawUtil.append(names, rows[i][IDX_ENEMY_NAME]);
                    descriptions = DrawUtil.append(descriptions, rows[i][IDX_ENEMY_DESC]);

                    stats[i] = new int[statCount];

                    // 属性
                    for (int g = 0; g < statCount; g++) {

                        stats[i][g] = DrawUtil.parseInt(rows[i][g + IDX_HP]);

                    }

                    if (!rows[i][IDX_DROP_PROB].equals("-1") && !rows[i][IDX_DROP_PROB].equals("0")) {

                        dropChances[i] = DrawUtil.parseByteArray(
                                rows[i][IDX_DROP_PROB], ",");

                    }

                    //掉落情况
                    if (!rows[i][IDX_REWARD_ITEM].equals("-1") && !rows[i][IDX_REWARD_ITEM].equals("0")) {

                        rewardIds[i] = DrawUtil.parseShorts(
                                rows[i][IDX_REWARD_ITEM], ",");
                        rewardCounts[i] = DrawUtil.parseShorts(
                                rows[i][IDX_REWARD_COUNT], ",");
                        rewardTypes[i] = DrawUtil.parseByteArray(
                                rows[i][IDX_REWARD_TYPE], ",");

                    }

                    if (!rows[i][IDX_EXTRA_ITEM].equals("-1") && !rows[i][IDX_EXTRA_ITEM].equals("0")) {
                        extraIds[i] = DrawUtil.parseShorts(
                                rows[i][IDX_EXTRA_ITEM], ",");
                        extraCounts[i] = DrawUtil.parseShorts(
                                rows[i][IDX_EXTRA_COUNT], ",");
                        extraTypes[i] = DrawUtil.parseByteArray(
                                rows[i][IDX_EXTRA_TYPE], ",");
                    }
                    if (!rows[i][IDX_BONUS_ITEM].equals("-1") && !rows[i][IDX_BONUS_ITEM].equals("0")) {
                        bonusIds[i] = DrawUtil.parseShorts(
                                rows[i][IDX_BONUS_ITEM], ",");
                        bonusCounts[i] = DrawUtil.parseShorts(
                                rows[i][IDX_BONUS_COUNT], ",");
                    }
                    // Column 23 is optional; rows with fewer than 24 columns keep a null
                    // spawnPoints entry, and present values are split first by "|" and then by
                    // ",".
                    if (rows[i].length >= 24 && !rows[i][IDX_ROST].equals("-1") && !rows[i][IDX_ROST].equals("0")) {
                        spawnPoints[i] = BorderDrawer.parseTable(
                                rows[i][IDX_ROST], "|", ",");
                    }

                }
            }

        }

    }

    /**
     * Returns the first row whose id matches, or -1 when id is 0 or negative, no ids are loaded or
     * nothing matches.
     */
    public static short indexOfId(int id) {

        load();

        short index = -1;

        for (short i = 0; id > 0 && ids != null && i < ids.length; i++) {

            if (ids[i] == id) {

                index = i;
                break;

            }

        }

        return index;

    }


    /**
     * Resets the static tables so the next lookup reloads the file; attackText is not reset here.
     */
    public static void clear() {
        ids = null;

        strongIds = null;
        bonusCounts = null;
        bonusIds = null;
        extraCounts = null;
        extraIds = null;
        rewardCounts = null;
        addRules = null;
        outRules = null;
        names = null;
        descriptions = null;
        stats = null;
         dropChances = null;
        extraTypes = null;
        rewardTypes = null;
        rewardIds = null;
        spawnPoints = null;
    }


}
