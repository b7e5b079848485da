package unnamed;

import javax.microedition.lcdui.Image;

/*
 * One piece of equipment, plus the static equipment tables read from /bin/equip.txt:
 *   slots=武器,衣服,...        slot names; slot k is equipment category k+1 and bag row k
 *   qualityColors=a,b,c       text colour of quality 1 普通, 2 精致, 3 天赐 (also material grades)
 *   qualityWeights=70,25,5    percent chance of each quality when a piece is rolled
 *   qualityScale=100,120,150  bonus percent of each quality; every forge level adds 10
 *   iconSize=1,16,16|...      cell width and height of each icon sheet /icon/<sheet>.png
 *   equip:
 *   id  name  category  icon sheet,frame  price  sell value  hp,sp,attack,defense,speed,luck
 *       requirement stat,value (Hero.statNames index; 0 = none)  description      (TAB separated)
 *   end
 */
public final class EquipData {
    static String[] slotNames;
    /** Highest forge level */
    static byte maxEnhance = 10;
    static int[] qualityColors;
    static short[] qualityWeights;
    /** {sheet, frame+1} per table row */
    static byte[][] iconTable;
    static String[] names;
    static String[] equipDescs;
    /** 1-based slot of each row */
    static byte[] equipCategory;
    static int[] equipPrices;
    static short[] equipValues;
    private static short[] ids;
    private static short[][] bonuses;
    private static short[][] requirements;
    private static short[] qualityScale;
    private static short[][] iconSizes;
    private static final String[] QUALITY_NAMES = {"普通", "精致", "天赐"};

    short typeId;
    byte quality = 1;
    /** Unique number of the piece */
    short uid;
    byte enhanceLevel;
    /** The stat requirement is enforced; a forced equip clears it */
    boolean restricted;

    static void init() {
        if (names != null) {
            return;
        }
        String text = DrawUtil.readText("/bin/equip.txt");
        slotNames = DrawUtil.getStringArray(text, "slots");
        qualityColors = DrawUtil.getIntArray(text, "qualityColors");
        qualityWeights = DrawUtil.readShorts(text, "qualityWeights");
        qualityScale = DrawUtil.readShorts(text, "qualityScale");
        String sizes = DrawUtil.getValue(text, "iconSize");
        if (sizes != null) {
            iconSizes = BorderDrawer.parseTable(sizes, "|", ",");
        }
        String[][] rows = DrawUtil.parseTable(text, "equip:", "end", null, "\t");
        int n = rows == null ? 0 : rows.length;
        ids = new short[n];
        names = new String[n];
        equipCategory = new byte[n];
        iconTable = new byte[n][];
        equipPrices = new int[n];
        equipValues = new short[n];
        bonuses = new short[n][];
        requirements = new short[n][];
        equipDescs = new String[n];
        for (int i = 0; i < n; ++i) {
            ids[i] = DrawUtil.parseShort(rows[i][0]);
            names[i] = rows[i][1];
            equipCategory[i] = DrawUtil.parseByte(rows[i][2]);
            iconTable[i] = DrawUtil.parseByteArray(rows[i][3], ",");
            equipPrices[i] = DrawUtil.parseInt(rows[i][4]);
            equipValues[i] = DrawUtil.parseShort(rows[i][5]);
            bonuses[i] = DrawUtil.parseShorts(rows[i][6], ",");
            if (!rows[i][7].equals("0")) {
                requirements[i] = DrawUtil.parseShorts(rows[i][7], ",");
            }
            equipDescs[i] = rows[i][8];
        }
    }

    static short indexOf(int id) {
        init();
        for (short i = 0; i < ids.length; ++i) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /** The icon sheet /icon/<type>.png */
    static Image iconImage(int type) {
        return ResourceCache.loadImage("/icon/" + type + ".png", 0);
    }

    /** {w, h} of one cell of icon sheet type */
    static byte[] iconSize(int type) {
        init();
        for (int i = 0; iconSizes != null && i < iconSizes.length; ++i) {
            if (iconSizes[i][0] == type) {
                return new byte[]{(byte) iconSizes[i][1], (byte) iconSizes[i][2]};
            }
        }
        return new byte[]{16, 16};
    }

    /** Table bonus k (hp, sp, attack, defense, speed, luck) scaled by quality and forge level */
    private int bonus(int k) {
        short idx = indexOf(typeId);
        if (idx < 0 || bonuses[idx] == null || k >= bonuses[idx].length) {
            return 0;
        }
        return bonuses[idx][k] * (qualityScale[quality - 1] + enhanceLevel * 10) / 100;
    }

    int maxHpBonus() {
        return bonus(0);
    }

    int maxMpBonus() {
        return bonus(1);
    }

    int attackBonus() {
        return bonus(2);
    }

    int defenseBonus() {
        return bonus(3);
    }

    short speedBonus() {
        return (short) bonus(4);
    }

    short luckBonus() {
        return (short) bonus(5);
    }

    /** 1-based slot */
    int slotNumber() {
        short idx = indexOf(typeId);
        return idx < 0 ? 0 : equipCategory[idx];
    }

    boolean meetsRequirement(Hero hero) {
        short idx = indexOf(typeId);
        if (idx < 0 || requirements[idx] == null) {
            return true;
        }
        return hero.attrs[16 + requirements[idx][0]] >= requirements[idx][1];
    }

    /** false when the requirement is enforced and the hero misses it */
    boolean canUse(Hero hero) {
        return !restricted || meetsRequirement(hero);
    }

    /** Silver to forge this piece one level further with the chosen material codes (0 = empty slot) */
    short craftCost(short[] materials) {
        short idx = indexOf(typeId);
        int cost = (enhanceLevel + 1) * (idx < 0 ? 100 : equipValues[idx]) / 2;
        for (int i = 0; materials != null && i < materials.length; ++i) {
            if (materials[i] > 0) {
                cost += GameData.upgradeBase[materials[i] / 10] * (materials[i] % 10);
            }
        }
        return (short) cost;
    }

    /**
     * The piece's name, quality, slot, bonuses, requirement and description as one line; with a box
     * (mode 0) the lines are also added to it.
     */
    String describe(MessageBox box, int mode) {
        short idx = indexOf(typeId);
        if (idx < 0) {
            return "";
        }
        String title = names[idx] + "+" + enhanceLevel + "(" + QUALITY_NAMES[quality - 1] + ")";
        StringBuffer buf = new StringBuffer();
        buf.append(slotNames[equipCategory[idx] - 1]);
        int[] values = {maxHpBonus(), maxMpBonus(), attackBonus(), defenseBonus(), speedBonus(), luckBonus()};
        for (int k = 0; k < values.length; ++k) {
            if (values[k] != 0) {
                buf.append("|").append(Hero.statNames[k]).append("+").append(values[k]);
            }
        }
        if (requirements[idx] != null) {
            buf.append("|需要").append(Hero.statNames[requirements[idx][0]]).append(requirements[idx][1]);
        }
        if (equipDescs[idx] != null && equipDescs[idx].length() > 0) {
            buf.append("|").append(equipDescs[idx]);
        }
        String text = buf.toString();
        if (box != null && mode == 0) {
            box.addLine(title, null, qualityColors[quality - 1]);
            box.addLine(text, "|", 0x373737);
        }
        return title + "，" + TextUtil.replace(text, "|", "，");
    }
}
