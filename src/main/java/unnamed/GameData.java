/*
 * Keeps the game's static tables and the running game in static fields, and saves it to the device
 * record store. Item, material and hero tables load lazily from text resources, and each loader
 * returns at once once its table exists. setup() loads every table and builds fresh heroes, quests
 * and artifacts. newGame() then fills them from the start values, while loadRecord() overlays a
 * save on them instead. recalcHeroes() derives each hero's stats into attrs[16..26] and has to run
 * again after anything that feeds them changes. A save is one byte stream: a version byte, a
 * summary head (name, level, silver) that summary() reads back, then the bag, materials,
 * equipment, heroes, quests, artifacts and the scene.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/*
 * The game's data: item, material and hero tables, the bag, materials and equipment carried, the
 * heroes, quests and artifacts, silver, and the saves in the record store.
 *
 * /bin/item.txt (TAB separated rows, 0 = none):
 *   item:
 *   id  name  type  target  battle  icon sheet,frame  price  sell price  effects kind,value|...  description
 *   end
 *     type 1 is used on one hero (target 1) or on all, 2 on the current hero, 3 can only be
 *     dropped, 4 is special (quests). battle 1 = usable in battle. A sell price of 0 = not sold.
 *     Effects: 1 HP +value, 2 SP +value, 3 a fallen hero rises with value HP.
 *   material:
 *   id  name  icon sheet,frame  base price  description
 *   end
 *     ids 0, 1, 2 in order (ore, fur, gem); in the bag a material is coded id * 10 + grade 1..3.
 *   itemUse:
 *   the action script played when a hero uses an item in battle
 *   itemUseEnd
 * /bin/hero.txt:
 *   levelPoints=3,1     meridian and skill points per level gained
 *   startPoints=6,2     meridian and skill points in a new game
 *   hero:
 *   id  name  class  battle clip  in party  level  hp,sp,attack,defense,speed,luck,dodge
 *   strength,agility,vitality,intellect  growth per level: strength,agility,vitality,intellect,hp,sp
 *   skills id,level|...  worn equipment id,quality|...
 *   end
 *   attack<id>: ... attack<id>End    the hero's plain-attack action script
 * /bin/game.txt: the new game (gold=, items=id,count|..., materials=code,count|...,
 *   equips=id,quality|...) and bagCapacity=, equipCapacity=, battleMusic=, victoryMusic=,
 *   defeatMusic=, eliteEnemies=, debugEnemies=.
 * Quests: InfoPanel (/bin/quest.txt). Artifacts: ArtifactData (/bin/artifact.txt).
 * Equipment: EquipData (/bin/equip.txt).
 *
 * Record store SAVE_STORE: record slotId holds the purchase state (ItemShop), record slot + 2
 * the save of slot 0..2.
 */
public final class GameData {
    /**
     * Record store that holds the purchase record and the three save records.
     */
    static final String SAVE_STORE = "wxsave";
    /** Record of the purchase state */
    static int slotId = 1;
    /**
     * The saves sit in records 2, 3 and 4, at slot + 2.
     */
    private static final int SLOTS = 3;
    /**
     * Written as the first byte of every save; loadRecord returns false for any save whose first
     * byte differs, so changing it makes all existing saves unreadable.
     */
    private static final byte RECORD_VERSION = 2;

    /** Silver */
    static int gold;

    /**
     * The item arrays below run in parallel and are indexed by table row, not by item id;
     * itemIndex maps an id to its row.
     */
    private static short[] itemIds;
    static String[] itemNames;
    static String[] itemLabels;
    /** {sheet, frame+1} */
    static byte[][] itemIconInfo;
    static byte[] itemTypes;
    /** 1 = used on one hero */
    static byte[] itemTargets;
    static byte[] battleUsable;
    static int[] itemPrices;
    static short[] sellPrices;
    /**
     * For each item row, its {kind, value} effect pairs, or null when the effects column is "0",
     * "-1" or empty.
     */
    private static short[][][] itemEffects;
    static String itemUseScript;
    /** The item-effect table; item use waits until it is loaded */
    static Object loadedItemEffects;

    /** Item bag, rows {id, count} */
    static short[][] bagItems;
    /**
     * Read from bagCapacity in /bin/game.txt by loadItems.
     */
    static short bagCapacity;
    /** Equipment bag, one row per slot, null when empty */
    static EquipData[][] equipBag;
    static short equipCap;
    /**
     * Counter for equipment uids; newPiece pre-increments it, so the first piece of a game gets
     * uid 1, and saves keep it so uids stay unique after a load.
     */
    private static short nextUid;
    /** Materials [ore, fur, gem][row] {code, count} */
    static short[][][] materials = new short[3][][];
    static String[] materialNames;
    static String[] materialDescriptions;
    /** {sheet, frame+1} per material id */
    static byte[][] upgradeIcons;
    static short[] upgradeBase;

    /**
     * Built by setup in hero table order, so heroes[i] belongs to table row i; heroIndexOf and
     * loadRecord depend on that.
     */
    static Hero[] heroes;
    static String[] heroNames;
    /** Meridian and skill points per level */
    static short[] levelPoints;
    private static short[] heroIds;
    private static byte[] heroClasses;
    private static String[] heroClips;
    /** {in party, level} */
    private static byte[][] heroStart;
    /**
     * Per hero row: heroBase holds the seven values hp..dodge, heroPrimary strength, agility,
     * vitality and intellect, heroGrowth the four primaries then hp and sp per level.
     */
    private static short[][] heroBase;
    private static short[][] heroPrimary;
    private static short[][] heroGrowth;
    private static short[][][] heroSkills;
    private static short[][][] heroEquips;
    private static String heroText;

    static InfoPanel[] quests;
    static ArtifactData[] artifacts;

    /** /sys/wenzi16.png, cells cellWidth x cellHeight */
    static Image sprite;
    static byte cellWidth = 16;
    static byte cellHeight = 16;

    /** Slot summaries, null until loadSaves */
    static Object[] saveSlots;
    /** Save data per slot, null = empty */
    static Object[] saveSlotData;

    static String musicName;
    static String battleMusic;
    static String victoryMusic;
    static String defeatMusic;
    /** Enemies that may always turn elite */
    static short[] eliteEnemyIds;
    /** Enemies per battle in debug mode */
    static byte debugEnemyCount;

    // ---- tables ----

    private static void loadItems() {
        // itemNames being set marks the item, material and game.txt values as loaded together, so
        // they are read only once.
        if (itemNames != null) {
            return;
        }
        String text = DrawUtil.readText("/bin/item.txt");
        // Rows between the "item:" and "end" markers, split on TAB; the columns are used by
        // position as the file header gives them.
        String[][] rows = DrawUtil.parseTable(text, "item:", "end", null, "\t");
        int n = rows == null ? 0 : rows.length;
        itemIds = new short[n];
        itemNames = new String[n];
        itemTypes = new byte[n];
        itemTargets = new byte[n];
        battleUsable = new byte[n];
        itemIconInfo = new byte[n][];
        itemPrices = new int[n];
        sellPrices = new short[n];
        itemEffects = new short[n][][];
        itemLabels = new String[n];
        for (int i = 0; i < n; ++i) {
            itemIds[i] = DrawUtil.parseShort(rows[i][0]);
            itemNames[i] = rows[i][1];
            itemTypes[i] = DrawUtil.parseByte(rows[i][2]);
            itemTargets[i] = DrawUtil.parseByte(rows[i][3]);
            battleUsable[i] = DrawUtil.parseByte(rows[i][4]);
            itemIconInfo[i] = DrawUtil.parseByteArray(rows[i][5], ",");
            itemPrices[i] = DrawUtil.parseInt(rows[i][6]);
            sellPrices[i] = DrawUtil.parseShort(rows[i][7]);
            itemEffects[i] = parseRows(rows[i][8]);
            itemLabels[i] = rows[i][9];
        }
        // Published only after every item row is parsed, so a non-null value means the effect
        // table is complete.
        loadedItemEffects = itemEffects;
        // Column 0 of a material row is not stored: the row index is the material id, so the rows
        // must be in id order 0, 1, 2 for the codes id * 10 + grade to line up.
        rows = DrawUtil.parseTable(text, "material:", "end", null, "\t");
        n = rows == null ? 0 : rows.length;
        materialNames = new String[n];
        upgradeIcons = new byte[n][];
        upgradeBase = new short[n];
        materialDescriptions = new String[n];
        for (int i = 0; i < n; ++i) {
            materialNames[i] = rows[i][1];
            upgradeIcons[i] = DrawUtil.parseByteArray(rows[i][2], ",");
            upgradeBase[i] = DrawUtil.parseShort(rows[i][3]);
            materialDescriptions[i] = rows[i][4];
        }
        itemUseScript = DrawUtil.section(text, "itemUse:", "itemUseEnd");
        // The game.txt values are loaded here as well, so battle music, elite enemies and the
        // capacities exist only after the first item lookup or setup.
        String game = DrawUtil.readText("/bin/game.txt");
        bagCapacity = DrawUtil.readShort(game, "bagCapacity");
        equipCap = DrawUtil.readShort(game, "equipCapacity");
        battleMusic = DrawUtil.getValue(game, "battleMusic");
        victoryMusic = DrawUtil.getValue(game, "victoryMusic");
        defeatMusic = DrawUtil.getValue(game, "defeatMusic");
        eliteEnemyIds = DrawUtil.readShorts(game, "eliteEnemies");
        debugEnemyCount = DrawUtil.getByte(game, "debugEnemies");
    }

    private static void loadHeroes() {
        // heroNames doubles as the loaded flag for every hero array and for heroText.
        if (heroNames != null) {
            return;
        }
        heroText = DrawUtil.readText("/bin/hero.txt");
        levelPoints = DrawUtil.readShorts(heroText, "levelPoints");
        String[][] rows = DrawUtil.parseTable(heroText, "hero:", "end", null, "\t");
        int n = rows == null ? 0 : rows.length;
        heroIds = new short[n];
        heroNames = new String[n];
        heroClasses = new byte[n];
        heroClips = new String[n];
        heroStart = new byte[n][];
        heroBase = new short[n][];
        heroPrimary = new short[n][];
        heroGrowth = new short[n][];
        heroSkills = new short[n][][];
        heroEquips = new short[n][][];
        for (int i = 0; i < n; ++i) {
            heroIds[i] = DrawUtil.parseShort(rows[i][0]);
            heroNames[i] = rows[i][1];
            heroClasses[i] = DrawUtil.parseByte(rows[i][2]);
            heroClips[i] = rows[i][3];
            // Columns 4 and 5 are the in-party flag and the starting level; newGame reads them
            // back as heroStart[i][0] and [1].
            heroStart[i] = new byte[]{DrawUtil.parseByte(rows[i][4]), DrawUtil.parseByte(rows[i][5])};
            heroBase[i] = DrawUtil.parseShorts(rows[i][6], ",");
            heroPrimary[i] = DrawUtil.parseShorts(rows[i][7], ",");
            heroGrowth[i] = DrawUtil.parseShorts(rows[i][8], ",");
            heroSkills[i] = parseRows(rows[i][9]);
            heroEquips[i] = parseRows(rows[i][10]);
        }
    }

    /** "a,b|c,d" as {{a,b},{c,d}}; null for none ("0", "-1" or empty) */
    private static short[][] parseRows(String s) {
        // Each of the "none" spellings becomes null, so callers test for null instead of parsing
        // an empty table.
        if (s == null || s.length() == 0 || s.equals("0") || s.equals("-1")) {
            return null;
        }
        return BorderDrawer.parseTable(s, "|", ",");
    }

    /** Loads the item tables if needed and drops emptied bag rows. */
    static void refreshBag() {
        loadItems();
        short[][] rows = null;
        // Rebuilds the bag from rows whose count is above 0, reusing the same row arrays; when
        // none remain the bag becomes null rather than an empty array.
        for (int i = 0; bagItems != null && i < bagItems.length; ++i) {
            if (bagItems[i][1] > 0) {
                rows = DrawUtil.append(rows, bagItems[i]);
            }
        }
        bagItems = rows;
    }

    static short itemIndex(int id) {
        loadItems();
        // Linear search; -1 when the id is not in the table.
        for (short i = 0; i < itemIds.length; ++i) {
            if (itemIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    static short heroIndexOf(int heroId) {
        loadHeroes();
        for (short i = 0; i < heroIds.length; ++i) {
            if (heroIds[i] == heroId) {
                return i;
            }
        }
        return -1;
    }

    // ---- bag ----

    static short countOf(int id) {
        // Returns the count of the first row with this id, 0 when the bag is null or holds none.
        for (int i = 0; bagItems != null && i < bagItems.length; ++i) {
            if (bagItems[i][0] == id) {
                return bagItems[i][1];
            }
        }
        return 0;
    }

    /** Item rows used */
    static short bagCount() {
        return (short) (bagItems == null ? 0 : bagItems.length);
    }

    /**
     * Adds to the existing row when there is one, otherwise appends a new {id, count} row; there
     * is no capacity test, and a count past 32767 wraps because rows are short.
     */
    static void grantItem(int id, int n) {
        for (int i = 0; bagItems != null && i < bagItems.length; ++i) {
            if (bagItems[i][0] == id) {
                bagItems[i][1] += n;
                // InfoPanel.update runs on both paths, after the count has changed.
                InfoPanel.update();
                return;
            }
        }
        bagItems = DrawUtil.append(bagItems, new short[]{(short) id, (short) n});
        InfoPanel.update();
    }

    /** Takes n of item id; the row goes when it is empty (its count drops in place first). */
    static void removeItem(int id, int n) {
        for (int i = 0; bagItems != null && i < bagItems.length; ++i) {
            if (bagItems[i][0] == id) {
                // Taking more than the row holds drives the count to zero or below, and the row is
                // then dropped entirely.
                bagItems[i][1] -= n;
                if (bagItems[i][1] <= 0) {
                    // refreshBag also ensures the item tables are loaded.
                    refreshBag();
                }
                return;
            }
        }
    }

    /** Material group of a code: ore, fur or gem */
    private static int materialKind(int code) {
        // Codes are id * 10 + grade, so 1..3 are ore, 11..13 fur and 21..23 gem; for example code
        // 12 is fur grade 2, group 1.
        return code > 20 ? 2 : code > 10 ? 1 : 0;
    }

    static void giveToPack(int code, int n) {
        int kind = materialKind(code);
        // Adds to the matching row of the code's group or appends a new {code, count} row.
        for (int i = 0; materials[kind] != null && i < materials[kind].length; ++i) {
            if (materials[kind][i][0] == code) {
                materials[kind][i][1] += n;
                return;
            }
        }
        materials[kind] = DrawUtil.append(materials[kind], new short[]{(short) code, (short) n});
    }

    static void removeFromPack(int code, int n) {
        int kind = materialKind(code);
        short[][] rows = null;
        // Rebuilds the whole group: the matching row is reduced first, then every row with a count
        // above 0 is kept, so the group becomes null when it empties; an unknown code only drops
        // rows that were already at zero.
        for (int i = 0; materials[kind] != null && i < materials[kind].length; ++i) {
            if (materials[kind][i][0] == code) {
                materials[kind][i][1] -= n;
            }
            if (materials[kind][i][1] > 0) {
                rows = DrawUtil.append(rows, materials[kind][i]);
            }
        }
        materials[kind] = rows;
    }

    // ---- equipment ----

    /** Equipment pieces in the bag */
    static short countEquips() {
        // Counts pieces over all slot rows, skipping empty (null) rows.
        short n = 0;
        for (int i = 0; equipBag != null && i < equipBag.length; ++i) {
            if (equipBag[i] != null) {
                n += equipBag[i].length;
            }
        }
        return n;
    }

    /** Bag pieces of one equipment id */
    static int countEquip(int equipId) {
        int n = 0;
        for (int i = 0; equipBag != null && i < equipBag.length; ++i) {
            for (int j = 0; equipBag[i] != null && j < equipBag[i].length; ++j) {
                if (equipBag[i][j].typeId == equipId) {
                    ++n;
                }
            }
        }
        return n;
    }

    static EquipData findEquip(int uid) {
        for (int i = 0; equipBag != null && i < equipBag.length; ++i) {
            for (int j = 0; equipBag[i] != null && j < equipBag[i].length; ++j) {
                if (equipBag[i][j].uid == uid) {
                    return equipBag[i][j];
                }
            }
        }
        return null;
    }

    /** Copy of a without element i; null when nothing is left; a itself for i < 0. */
    static EquipData[] removeAt(EquipData[] a, int i) {
        // Out-of-range or negative i returns a unchanged; removing the last element yields null,
        // matching how empty bag rows are stored.
        if (a == null || i < 0 || i >= a.length) {
            return a;
        }
        if (a.length == 1) {
            return null;
        }
        EquipData[] b = new EquipData[a.length - 1];
        System.arraycopy(a, 0, b, 0, i);
        System.arraycopy(a, i + 1, b, i, a.length - 1 - i);
        return b;
    }

    /**
     * Always returns a new array one longer with e last; a null a gives a one-element array.
     */
    static EquipData[] append(EquipData[] a, EquipData e) {
        int n = a == null ? 0 : a.length;
        EquipData[] b = new EquipData[n + 1];
        if (a != null) {
            System.arraycopy(a, 0, b, 0, n);
        }
        b[n] = e;
        return b;
    }

    /** A new piece with its own uid; quality 1 普通, 2 精致, 3 天赐, below 1 rolled by EquipData.qualityWeights. */
    private static EquipData newPiece(int id, int quality) {
        // Unknown equipment ids yield null, so grantEquip and newGame skip them.
        if (EquipData.indexOf(id) < 0) {
            return null;
        }
        if (quality < 1) {
            // roll is 0..99; with weights 70,25,5 it gives quality 1 for 0..69, 2 for 70..94 and 3
            // for 95..99, and any roll beyond the weight total keeps the default 3.
            int roll = Math.abs(AppHost.random.nextInt() % 100);
            quality = 3;
            for (int q = 0, sum = 0; q < EquipData.qualityWeights.length; ++q) {
                sum += EquipData.qualityWeights[q];
                if (roll < sum) {
                    quality = q + 1;
                    break;
                }
            }
        }
        EquipData e = new EquipData();
        e.typeId = (short) id;
        // Qualities above 3 are capped, since quality - 1 indexes the three-entry quality tables
        // in EquipData.
        e.quality = (byte) (quality > 3 ? 3 : quality);
        e.uid = ++nextUid;
        // New pieces enforce their stat requirement until a forced equip clears the flag.
        e.restricted = true;
        return e;
    }

    /** Adds one piece of equipment id to its bag row. */
    static void grantEquip(int id, int quality) {
        EquipData e = newPiece(id, quality);
        if (e != null) {
            // The bag gets one row per slot name the first time it is needed.
            if (equipBag == null) {
                equipBag = new EquipData[EquipData.slotNames.length][];
            }
            // slotNumber is 1-based, so slot k goes to row k - 1; newPiece has already rejected
            // ids whose slotNumber would be 0.
            equipBag[e.slotNumber() - 1] = append(equipBag[e.slotNumber() - 1], e);
        }
    }

    // ---- items on heroes ----

    /** null: the item may be used on the targets; "": refused without a word; else the reason. */
    static String checkItemUse(Hero[] targets, short id) {
        // An unknown id or an item not in the bag is refused with the empty string, so the caller
        // shows nothing.
        short idx = itemIndex(id);
        if (idx < 0 || countOf(id) <= 0) {
            return "";
        }
        for (int t = 0; targets != null && t < targets.length; ++t) {
            Hero h = targets[t];
            for (int k = 0; itemEffects[idx] != null && k < itemEffects[idx].length; ++k) {
                short kind = itemEffects[idx][k][0];
                // The use is allowed as soon as any target gains from any effect: kind 1 needs a
                // living hero below max HP, kind 2 a living hero below max SP, kind 3 a fallen
                // hero (attrs[3] is current HP, attrs[5] current SP).
                if (kind == 1 && h.attrs[3] > 0 && h.attrs[3] < h.maxHp() || kind == 2 && h.attrs[3] > 0 && h.attrs[5] < h.maxSp()
                        || kind == 3 && h.attrs[3] <= 0) {
                    return null;
                }
            }
        }
        // Reached when no target gains anything, including a null or empty target list.
        return "使用" + itemNames[idx] + "没有效果";
    }

    /** Applies item id to the targets and takes one from the bag. */
    static void useItem(Hero[] targets, short id) {
        // Applies effects without calling checkItemUse; only the id and bag count are tested here.
        short idx = itemIndex(id);
        if (idx < 0 || countOf(id) <= 0) {
            return;
        }
        for (int t = 0; targets != null && t < targets.length; ++t) {
            Hero h = targets[t];
            for (int k = 0; itemEffects[idx] != null && k < itemEffects[idx].length; ++k) {
                short[] e = itemEffects[idx][k];
                if (e[0] == 1 && h.attrs[3] > 0) {
                    // Healing is capped at the maximum, e.g. HP 90 of 100 with a value of 50
                    // becomes 100.
                    h.attrs[3] = Math.min(h.attrs[3] + e[1], h.maxHp());
                } else if (e[0] == 2 && h.attrs[3] > 0) {
                    h.attrs[5] = Math.min(h.attrs[5] + e[1], h.maxSp());
                } else if (e[0] == 3 && h.attrs[3] <= 0) {
                    // Revival sets HP to the effect value capped at max HP, not added to the
                    // current value.
                    h.attrs[3] = Math.min(e[1], h.maxHp());
                }
            }
        }
        // Exactly one item is consumed, however many targets were affected.
        removeItem(id, 1);
    }

    // ---- heroes ----

    /**
     * Works out the stats of the heroes (Hero.attrs[16..26]) from their table values and level,
     * meridians, skills, equipment, attached artifacts and the flying-sword bonus, and keeps HP and
     * SP within the new maximums.
     */
    static void recalcHeroes(Hero[] hs) {
        for (int i = 0; hs != null && i < hs.length; ++i) {
            Hero h = hs[i];
            short row;
            // Heroes missing from the table are skipped and keep their old stats.
            if (h == null || (row = heroIndexOf(h.id)) < 0) {
                continue;
            }
            // v: statNames order, 0 max HP .. 6 dodge, 7 strength, 8 agility, 9 vitality, 10 intellect
            int[] v = new int[11];
            // Growth is applied level - 1 times, so a level 1 hero has its table values; e.g.
            // strength 10 with growth 2 at level 5 gives 10 + 2 * 4 = 18.
            int up = h.attrs[0] - 1;
            short[] base = heroBase[row];
            short[] growth = heroGrowth[row];
            for (int k = 0; k < 4; ++k) {
                v[7 + k] = heroPrimary[row][k] + growth[k] * up;
            }
            // Derived stats come from the primaries: HP gains vitality * 8, SP intellect * 10,
            // attack strength * 2, defense agility * 4, speed agility, luck agility / 2 and dodge
            // intellect / 2; e.g. base HP 100, growth 20, level 3, vitality 12 gives 100 + 40 + 96
            // = 236.
            v[0] = base[0] + growth[4] * up + v[9] * 8;
            v[1] = base[1] + growth[5] * up + v[10] * 10;
            v[2] = base[2] + v[7] * 2;
            v[3] = base[3] + v[8] * 4;
            v[4] = base[4] + v[8];
            v[5] = base[5] + v[8] / 2;
            v[6] = base[6] + v[10] / 2;
            // meridians and skills give the four base stats plus what those add to the others
            for (int k = 0; h.talents != null && k < h.talents.length; ++k) {
                TalentNode t = h.talents[k];
                // The primary bonuses added here and below come after the derived formulas, so
                // they do not raise HP, attack and the rest; bonus types 9 and 10 go to luck and
                // dodge, and 11 to speed.
                v[7] += t.getBonusType1();
                v[8] += t.getBonusType2();
                v[9] += t.getBonusType3();
                v[10] += t.getBonusType4();
                v[0] += t.getBonusType5();
                v[1] += t.getBonusType6();
                v[2] += t.getBonusType7();
                v[3] += t.getBonusType8();
                v[5] += t.getBonusType9();
                v[6] += t.getBonusType10();
                v[4] += t.getBonusType11();
            }
            for (int k = 0; h.skills != null && k < h.skills.length; ++k) {
                Skill s = h.skills[k];
                // Skill values fill v in the same order as the talent bonuses: the first four into
                // the primaries, then max HP, max SP, attack, defense, luck, dodge and speed.
                v[7] += s.attack();
                v[8] += s.defense();
                v[9] += s.agility();
                v[10] += s.wisdom();
                v[0] += s.critical();
                v[1] += s.maxHp();
                v[2] += s.spellPower();
                v[3] += s.armor();
                v[5] += s.hitRate();
                v[6] += s.dodgeRate();
                v[4] += s.moveSpeed();
            }
            for (int k = 0; h.equipment != null && k < h.equipment.length; ++k) {
                EquipData e = h.equipment[k];
                if (e != null) {
                    // Each piece's six bonuses are already scaled by its quality and forge level
                    // in EquipData.
                    v[0] += e.maxHpBonus();
                    v[1] += e.maxMpBonus();
                    v[2] += e.attackBonus();
                    v[3] += e.defenseBonus();
                    v[4] += e.speedBonus();
                    v[5] += e.luckBonus();
                }
            }
            // Artifact effects 7 and 8 attached to this hero add attack and defense.
            v[2] += ArtifactData.total(7, h.id);
            v[3] += ArtifactData.total(8, h.id);
            if (ItemShop.swordLevel > 0) {
                // Sword bonus entries 0..3 go to max HP, max SP, attack and defense, and entry 4
                // to luck.
                v[0] += ItemShop.swordBonusMax[0];
                v[1] += ItemShop.swordBonusMax[1];
                v[2] += ItemShop.swordBonusMax[2];
                v[3] += ItemShop.swordBonusMax[3];
                v[5] += ItemShop.swordBonusMax[4];
            }
            // v[0..10] lands in attrs[16..26]; maxHp() and maxSp() used elsewhere read from these.
            for (int k = 0; k < v.length; ++k) {
                h.attrs[16 + k] = v[k];
            }
            // Current HP and SP are only lowered to fit a smaller maximum, never raised.
            if (h.attrs[3] > v[0]) {
                h.attrs[3] = v[0];
            }
            if (h.attrs[5] > v[1]) {
                h.attrs[5] = v[1];
            }
        }
    }

    /** Slot of the skill in s, or -1 */
    static short findSkill(Skill[] s, int skillId) {
        // Compares skillId slot by slot; a null array gives -1.
        for (short i = 0; s != null && i < s.length; ++i) {
            if (s[i].skillId == skillId) {
                return i;
            }
        }
        return -1;
    }

    /** Gives the hero the skill at level 1 unless it has it. */
    static void learnSkill(Hero h, short skillId) {
        // A skill the hero already has keeps its level.
        if (findSkill(h.skills, skillId) >= 0) {
            return;
        }
        Skill s = new Skill(skillId);
        s.level = 1;
        // The new skill always goes last; newGame relies on this to set the level of the skill it
        // has just learned.
        Skill[] skills = new Skill[h.skills == null ? 1 : h.skills.length + 1];
        if (h.skills != null) {
            System.arraycopy(h.skills, 0, skills, 0, h.skills.length);
        }
        skills[skills.length - 1] = s;
        h.skills = skills;
    }

    // ---- game state ----

    /** Fresh heroes, quests and artifacts from the tables, and an empty bag. */
    private static void setup() {
        // Loading order matters: EquipData.init supplies slotNames for the bag and equipment
        // sizes, loadHeroes supplies heroIds, and TalentNode.loadTables supplies the talent ids
        // used below.
        loadItems();
        EquipData.init();
        loadHeroes();
        TalentNode.loadTables();
        // Wipes the running game's silver, uid counter, bag and materials so a load or new game
        // starts from nothing.
        gold = 0;
        nextUid = 0;
        bagItems = null;
        materials = new short[3][][];
        equipBag = new EquipData[EquipData.slotNames.length][];
        heroes = new Hero[heroIds.length];
        for (int i = 0; i < heroes.length; ++i) {
            Hero h = new Hero();
            h.id = heroIds[i];
            h.name = heroNames[i];
            h.heroClass = heroClasses[i];
            h.clipPath = heroClips[i];
            // Each hero's plain-attack script is the hero.txt section between "attack<id>:" and
            // "attack<id>End".
            h.attackScript = DrawUtil.section(heroText, "attack" + h.id + ":", "attack" + h.id + "End");
            h.inParty = heroStart[i][0] == 1;
            h.equipment = new EquipData[EquipData.slotNames.length];
            // Every hero gets one node per talent id, each loading its own data.
            if (TalentNode.ids != null) {
                h.talents = new TalentNode[TalentNode.ids.length];
                for (int k = 0; k < h.talents.length; ++k) {
                    h.talents[k] = new TalentNode(TalentNode.ids[k]);
                    h.talents[k].loadData();
                }
            }
            heroes[i] = h;
        }
        String text = DrawUtil.readText("/bin/quest.txt");
        String[][] rows = DrawUtil.parseTable(text, "quest:", "end", null, "\t");
        quests = null;
        for (int i = 0; rows != null && i < rows.length; ++i) {
            InfoPanel q = new InfoPanel();
            q.id = DrawUtil.parseShort(rows[i][0]);
            q.category = DrawUtil.parseByte(rows[i][1]);
            q.status = DrawUtil.parseByte(rows[i][2]);
            q.title = rows[i][3];
            q.text = rows[i][4];
            q.requirements = parseRows(rows[i][5]);
            q.kills = parseRows(rows[i][6]);
            // One kill counter per kill requirement row, all starting at zero.
            q.killCounts = new short[q.kills == null ? 0 : q.kills.length];
            quests = InfoPanel.append(quests, q);
        }
        text = DrawUtil.readText("/bin/artifact.txt");
        rows = DrawUtil.parseTable(text, "artifact:", "end", null, "\t");
        artifacts = new ArtifactData[rows == null ? 0 : rows.length];
        for (int i = 0; i < artifacts.length; ++i) {
            ArtifactData a = new ArtifactData();
            a.id = DrawUtil.parseByte(rows[i][0]);
            a.name = rows[i][1];
            a.imagePath = rows[i][2];
            a.source = DrawUtil.parseShorts(rows[i][3], ",");
            a.effect = DrawUtil.parseByte(rows[i][4]);
            a.values = DrawUtil.parseShorts(rows[i][5], ",");
            a.text = rows[i][6];
            // An artifact starts owned when its id is in Rewards.rewardIds.
            a.owned = DrawUtil.contains(Rewards.rewardIds, a.id);
            artifacts[i] = a;
        }
    }

    /** A new game: the party, bag, silver and quests as /bin/game.txt and /bin/hero.txt give them. */
    static void newGame() {
        setup();
        String text = DrawUtil.readText("/bin/game.txt");
        gold = DrawUtil.getInt(text, "gold");
        short[][] rows = parseRows(DrawUtil.getValue(text, "items"));
        for (int i = 0; rows != null && i < rows.length; ++i) {
            // Going through grantItem merges repeated ids in the items list into one row.
            grantItem(rows[i][0], rows[i][1]);
        }
        rows = parseRows(DrawUtil.getValue(text, "materials"));
        for (int i = 0; rows != null && i < rows.length; ++i) {
            giveToPack(rows[i][0], rows[i][1]);
        }
        rows = parseRows(DrawUtil.getValue(text, "equips"));
        for (int i = 0; rows != null && i < rows.length; ++i) {
            // The second number is the quality; 0 or below makes newPiece roll it from the
            // weights.
            grantEquip(rows[i][0], rows[i][1]);
        }
        short[] points = DrawUtil.readShorts(heroText, "startPoints");
        for (int i = 0; i < heroes.length; ++i) {
            Hero h = heroes[i];
            // attrs[0] is the level; attrs[2] is set to BattleScene.expForLevel of that level and
            // attrs[1] to 0.
            h.attrs[0] = heroStart[i][1];
            h.attrs[1] = 0;
            h.attrs[2] = BattleScene.expForLevel(h.attrs[0]);
            // The startPoints pair goes to attrs[27] and attrs[28], the meridian and skill points
            // of the file header.
            h.attrs[27] = points[0];
            h.attrs[28] = points[1];
            for (int k = 0; heroSkills[i] != null && k < heroSkills[i].length; ++k) {
                learnSkill(h, heroSkills[i][k][0]);
                h.skills[h.skills.length - 1].level = (byte) heroSkills[i][k][1];
            }
            for (int k = 0; heroEquips[i] != null && k < heroEquips[i].length; ++k) {
                // Starting equipment is worn directly and never passes through the bag; it is
                // restricted like any new piece.
                EquipData e = newPiece(heroEquips[i][k][0], heroEquips[i][k][1]);
                if (e != null) {
                    h.equipment[e.slotNumber() - 1] = e;
                }
            }
        }
        // Stats are worked out first so maxHp() and maxSp() hold the new maximums before HP and SP
        // are filled to them.
        recalcHeroes(heroes);
        for (int i = 0; i < heroes.length; ++i) {
            heroes[i].attrs[3] = heroes[i].maxHp();
            heroes[i].attrs[5] = heroes[i].maxSp();
        }
    }

    /** Lets go of the running game's data. */
    static void cleanup() {
        heroes = null;
        bagItems = null;
        equipBag = null;
        // A fresh outer array rather than null, since giveToPack and removeFromPack index
        // materials[kind] without checking the outer array.
        materials = new short[3][][];
        quests = null;
        artifacts = null;
        gold = 0;
        sprite = null;
        saveSlots = null;
        saveSlotData = null;
    }

    // ---- saves ----

    static void loadSaves() {
        saveSlots = new Object[SLOTS];
        saveSlotData = new Object[SLOTS];
        for (int i = 0; i < SLOTS; ++i) {
            // Slot i reads record i + 2, the same mapping saveRecord writes.
            byte[] data = readSlot(i + 2);
            saveSlotData[i] = data;
            // "空" marks an empty slot in the list.
            saveSlots[i] = data == null ? "空" : summary(data);
        }
    }

    /** "name 等级n 银两m" from the head of a save */
    private static String summary(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Skips the version byte, then reads the name, level and silver written at the head of
            // every save; any read failure shows the slot as "空".
            in.readByte();
            return in.readUTF() + " 等级" + in.readInt() + " 银两" + in.readInt();
        } catch (Exception e) {
            return "空";
        }
    }

    /** The slot list, one framed row per slot, row sel highlighted. */
    static void drawSaveSlots(Graphics g, int sel, int x, int y, int w) {
        if (saveSlots == null) {
            return;
        }
        // Each row is the font height plus 8 and rows are 4 pixels apart; with fontHeight 16 a row
        // is 24 high and row 2 starts at y + 56.
        int rowH = DrawUtil.fontHeight + 8;
        g.setFont(DrawUtil.font);
        for (int i = 0; i < saveSlots.length; ++i) {
            int ry = y + i * (rowH + 4);
            if (i == sel) {
                g.setColor(0xF5DEA0);
                g.fillRect(x, ry, w, rowH);
            }
            g.setColor(0x8B5A2B);
            // Width and height less one keep the frame on the filled area, since drawRect covers
            // one pixel more than its size.
            g.drawRect(x, ry, w - 1, rowH - 1);
            g.setColor(i == sel ? 0xFF0000 : 0x373737);
            g.drawString("记录" + (i + 1) + "：" + saveSlots[i], x + 6, ry + 4, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * The field order must match readEquip exactly, since both sides read and write fields by
     * position.
     */
    private static void writeEquip(DataOutputStream out, EquipData e) throws Exception {
        out.writeShort(e.typeId);
        out.writeByte(e.quality);
        out.writeShort(e.uid);
        out.writeByte(e.enhanceLevel);
        out.writeBoolean(e.restricted);
    }

    private static EquipData readEquip(DataInputStream in) throws Exception {
        EquipData e = new EquipData();
        e.typeId = in.readShort();
        e.quality = in.readByte();
        e.uid = in.readShort();
        e.enhanceLevel = in.readByte();
        e.restricted = in.readBoolean();
        return e;
    }

    /** Writes the running game into save slot 0..2. */
    static void saveRecord(int slot) {
        // Without a running game there is nothing to save.
        if (heroes == null) {
            return;
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeByte(RECORD_VERSION);
            // The first hero's name and level form the summary head that summary() reads back.
            out.writeUTF(heroes[0].name);
            out.writeInt(heroes[0].attrs[0]);
            out.writeInt(gold);
            out.writeShort(nextUid);
            out.writeShort(bagCount());
            for (int i = 0; i < bagCount(); ++i) {
                out.writeShort(bagItems[i][0]);
                out.writeShort(bagItems[i][1]);
            }
            for (int k = 0; k < 3; ++k) {
                out.writeShort(materials[k] == null ? 0 : materials[k].length);
                for (int i = 0; materials[k] != null && i < materials[k].length; ++i) {
                    out.writeShort(materials[k][i][0]);
                    out.writeShort(materials[k][i][1]);
                }
            }
            // Requires setup to have created equipBag; the slot count is written so loading can
            // skip rows it has no slot for.
            out.writeByte(equipBag.length);
            for (int k = 0; k < equipBag.length; ++k) {
                out.writeShort(equipBag[k] == null ? 0 : equipBag[k].length);
                for (int i = 0; equipBag[k] != null && i < equipBag[k].length; ++i) {
                    writeEquip(out, equipBag[k][i]);
                }
            }
            out.writeByte(heroes.length);
            for (int i = 0; i < heroes.length; ++i) {
                Hero h = heroes[i];
                out.writeInt(h.id);
                out.writeBoolean(h.inParty);
                // Lengths are written before every list so loadRecord can read a save whose arrays
                // differ in size from the current tables.
                out.writeByte(h.attrs.length);
                for (int k = 0; k < h.attrs.length; ++k) {
                    out.writeInt(h.attrs[k]);
                }
                out.writeByte(h.skills == null ? 0 : h.skills.length);
                for (int k = 0; h.skills != null && k < h.skills.length; ++k) {
                    h.skills[k].write(out);
                }
                out.writeByte(h.equipment.length);
                for (int k = 0; k < h.equipment.length; ++k) {
                    out.writeBoolean(h.equipment[k] != null);
                    if (h.equipment[k] != null) {
                        writeEquip(out, h.equipment[k]);
                    }
                }
                out.writeByte(h.talents == null ? 0 : h.talents.length);
                for (int k = 0; h.talents != null && k < h.talents.length; ++k) {
                    out.writeShort(h.talents[k].nodeId);
                    out.writeShort(h.talents[k].level);
                }
            }
            out.writeByte(quests == null ? 0 : quests.length);
            for (int i = 0; quests != null && i < quests.length; ++i) {
                out.writeShort(quests[i].id);
                out.writeByte(quests[i].status);
                out.writeByte(quests[i].killCounts.length);
                for (int k = 0; k < quests[i].killCounts.length; ++k) {
                    out.writeShort(quests[i].killCounts[k]);
                }
            }
            out.writeByte(artifacts.length);
            for (int i = 0; i < artifacts.length; ++i) {
                out.writeByte(artifacts[i].id);
                out.writeBoolean(artifacts[i].owned);
                out.writeByte(artifacts[i].level);
                out.writeInt(artifacts[i].points);
                out.writeInt(artifacts[i].ownerId);
            }
            // the scene and the object in focus
            out.writeShort(AppHost.instance.gameScreen.sceneId);
            out.writeByte(AppHost.instance.gameScreen.focus);
            byte[] data = buffer.toByteArray();
            // Save slot n is record n + 2, leaving the purchase record alone.
            writeSlot(slot + 2, data);
            // The cached list is refreshed only when loadSaves has built it.
            if (saveSlots != null) {
                saveSlotData[slot] = data;
                saveSlots[slot] = summary(data);
            }
        } catch (Exception e) {
            // Failures are only printed; the caller gets no sign that the save did not happen.
            e.printStackTrace();
        }
    }

    /** Continues the game saved in slot 0..2; false when the slot is empty or unreadable. */
    static boolean loadRecord(int slot) {
        byte[] data = readSlot(slot + 2);
        // An empty slot returns before setup, so the running game is left as it was.
        if (data == null) {
            return false;
        }
        setup();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // A save from another layout version is refused rather than misread.
            if (in.readByte() != RECORD_VERSION) {
                return false;
            }
            // The summary name and level are read only to move past them.
            in.readUTF();
            in.readInt();
            gold = in.readInt();
            nextUid = in.readShort();
            int n = in.readShort();
            for (int i = 0; i < n; ++i) {
                bagItems = DrawUtil.append(bagItems, new short[]{in.readShort(), in.readShort()});
            }
            for (int k = 0; k < 3; ++k) {
                n = in.readShort();
                for (int i = 0; i < n; ++i) {
                    materials[k] = DrawUtil.append(materials[k], new short[]{in.readShort(), in.readShort()});
                }
            }
            int slots = in.readByte();
            for (int k = 0; k < slots; ++k) {
                n = in.readShort();
                for (int i = 0; i < n; ++i) {
                    EquipData e = readEquip(in);
                    // Rows beyond the current slot count are still read, which keeps the stream in
                    // step, and then dropped.
                    if (k < equipBag.length) {
                        equipBag[k] = append(equipBag[k], e);
                    }
                }
            }
            int count = in.readByte();
            for (int i = 0; i < count; ++i) {
                int id = in.readInt();
                short row = heroIndexOf(id);
                // A hero id no longer in the table is read into a throwaway Hero so the rest of
                // the stream stays aligned.
                Hero h = row >= 0 ? heroes[row] : new Hero();
                h.inParty = in.readBoolean();
                n = in.readByte();
                for (int k = 0; k < n; ++k) {
                    int value = in.readInt();
                    // Saved attrs beyond the current array length are discarded; missing ones keep
                    // their fresh values.
                    if (k < h.attrs.length) {
                        h.attrs[k] = value;
                    }
                }
                n = in.readByte();
                h.skills = n > 0 ? new Skill[n] : null;
                for (int k = 0; k < n; ++k) {
                    h.skills[k] = new Skill();
                    h.skills[k].read(in);
                }
                n = in.readByte();
                for (int k = 0; k < n; ++k) {
                    EquipData e = in.readBoolean() ? readEquip(in) : null;
                    if (h.equipment != null && k < h.equipment.length) {
                        h.equipment[k] = e;
                    }
                }
                n = in.readByte();
                for (int k = 0; k < n; ++k) {
                    short nodeId = in.readShort();
                    short level = in.readShort();
                    // Talent levels are matched by node id, so saved nodes the tables no longer
                    // have are ignored.
                    for (int t = 0; h.talents != null && t < h.talents.length; ++t) {
                        if (h.talents[t].nodeId == nodeId) {
                            h.talents[t].level = level;
                        }
                    }
                }
            }
            count = in.readByte();
            for (int i = 0; i < count; ++i) {
                short id = in.readShort();
                byte status = in.readByte();
                short[] kills = new short[in.readByte()];
                for (int k = 0; k < kills.length; ++k) {
                    kills[k] = in.readShort();
                }
                for (int q = 0; quests != null && q < quests.length; ++q) {
                    if (quests[q].id == id) {
                        quests[q].status = status;
                        // Kill counts are copied up to the shorter of the saved and current
                        // lengths.
                        for (int k = 0; k < kills.length && k < quests[q].killCounts.length; ++k) {
                            quests[q].killCounts[k] = kills[k];
                        }
                    }
                }
            }
            count = in.readByte();
            for (int i = 0; i < count; ++i) {
                byte id = in.readByte();
                boolean owned = in.readBoolean();
                byte level = in.readByte();
                int points = in.readInt();
                int ownerId = in.readInt();
                for (int a = 0; a < artifacts.length; ++a) {
                    if (artifacts[a].id == id) {
                        // An artifact already owned through Rewards stays owned even if the save
                        // says otherwise.
                        artifacts[a].owned = owned || artifacts[a].owned;
                        artifacts[a].level = level;
                        artifacts[a].points = points;
                        artifacts[a].ownerId = ownerId;
                    }
                }
            }
            // Main.continueGame opens this scene with this object in focus
            AppHost.instance.gameScreen.sceneId = in.readShort();
            // The byte saved from focus is restored into entry.
            AppHost.instance.gameScreen.entry = in.readByte();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Stats are rebuilt from the current tables rather than trusting the saved attrs[16..26].
        recalcHeroes(heroes);
        return true;
    }

    /** The record with this id in SAVE_STORE, or null when it is missing or empty. */
    static byte[] readSlot(int id) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            // Opened without creating it, so reading from a store that does not exist just gives
            // null.
            rs = RecordStore.openRecordStore(SAVE_STORE, false);
            // Ids at or past getNextRecordID were never added, so they are treated as missing
            // instead of being requested.
            if (id < rs.getNextRecordID()) {
                data = rs.getRecord(id);
            }
        } catch (Exception e) {
            data = null;
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
        // The empty placeholder records that writeSlot adds also count as missing.
        return data == null || data.length == 0 ? null : data;
    }

    /** Stores data as record id of SAVE_STORE, adding empty records up to it. */
    static void writeSlot(int id, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(SAVE_STORE, true);
            // setRecord needs the record to exist, so empty records are added until id does; in a
            // new store, where ids start at 1, writing id 4 first adds records 1 to 4.
            while (rs.getNextRecordID() <= id) {
                rs.addRecord(new byte[0], 0, 0);
            }
            rs.setRecord(id, data, 0, data.length);
        } catch (Exception e) {
            // Failures are printed only; a save that could not be stored is still reported as
            // written by saveRecord.
            e.printStackTrace();
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
