package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * A party member. Enemies in battle are Hero objects too: their numbers are in stats.
 *
 * attrs: [0] level, [1] experience, [2] experience for the next level, [3] HP, [5] SP,
 * [16 + k] the value of stat k (statNames index, worked out by GameData.recalcHeroes):
 * [16] max HP, [17] max SP, [18] attack, [19] defense, [20] speed, [21] luck, [22] dodge,
 * [23] strength, [24] agility, [25] vitality, [26] intellect,
 * [27] meridian points (statNames[11]), [28] skill points (statNames[12]).
 */
public final class Hero {
    static final String[] statNames = {"气血", "灵力", "攻击", "防御", "速度", "幸运", "闪避", "力量", "身法", "体质",
            "悟性", "真气", "技能点"};
    /** Cells of /sys/wenzi16.png spelling statNames 0..10 */
    static final short[][] icons = {{0, 1}, {2, 3}, {4, 5}, {6, 7}, {8, 9}, {10, 11}, {26, 27}, {28, 29}, {30, 31},
            {32, 33}, {34, 35}};
    /** Clip actions of a hero at half HP or less, and of a fallen hero */
    static byte hurtAction = 1;
    static byte deadAction = 2;

    int[] attrs = new int[29];
    /** An enemy's numbers */
    EnemyData stats;
    TalentNode[] talents;
    /** The piece worn in each slot, null = empty */
    EquipData[] equipment;
    Skill[] skills;
    Skill[] battleSkills;
    /** Hero id from 1, or the enemy id */
    int id;
    String name;
    int heroClass;
    boolean inParty;
    /** Battle clip .av; its pictures are in the pics folder beside it */
    String clipPath;
    /** Action script of a plain attack */
    String attackScript;

    short x;
    short y;
    short battleX;
    short battleY;
    short offsetX;
    short offsetY;
    short width;
    short height;
    boolean visible = true;
    /** 0 image, 1 clip */
    byte renderMode;
    Image image;
    String path;
    AnimPlayer clip;
    AnimPlayer battleClip;

    /** -1 fallen, 0 attack, 1 skill, 2 item, 3 pass */
    byte action;
    /** Party slots 0..9, enemy slots from 10 */
    byte[] targets;
    short skillSlot;
    short itemSlot;
    int hpBefore;
    int spBefore;
    boolean dodged;
    byte stunTurns;
    short attackBuff;
    byte attackBuffTurns;
    short defenseBuff;
    byte defenseBuffTurns;
    short extraBuff;
    byte extraBuffTurns;

    Hero() {
    }

    /** An animated enemy */
    Hero(AnimPlayer clip) {
        this.clip = clip;
        renderMode = 1;
    }

    /** An enemy drawn from one picture */
    Hero(Image image, String path) {
        this.image = image;
        this.path = path;
        renderMode = 0;
    }

    int maxHp() {
        return attrs[16];
    }

    int maxSp() {
        return attrs[17];
    }

    int attack() {
        return attrs[18] + attackBuff;
    }

    int defense() {
        return attrs[19] + defenseBuff;
    }

    int speed() {
        return attrs[20];
    }

    int luck() {
        return attrs[21];
    }

    int strength() {
        return attrs[23];
    }

    int agility() {
        return attrs[24];
    }

    int vitality() {
        return attrs[25];
    }

    int intellect() {
        return attrs[26];
    }

    /** Crit rating in tenths of a percent */
    int critRate() {
        return luck();
    }

    /** Dodge rating in tenths of a percent */
    int dodgeRate() {
        return attrs[22];
    }

    /** Power behind skill damage */
    int getSpirit() {
        return attack();
    }

    /** Power behind healing and support skills */
    int getWisdom() {
        return intellect();
    }

    /** A hero with a battle clip stands at battleX/battleY, anything else at x/y; the point is the bottom centre. */
    void paint(Graphics g) {
        if (!visible) {
            return;
        }
        if (renderMode == 0) {
            if (image != null) {
                g.drawImage(image, x + offsetX, y + offsetY, Graphics.BOTTOM | Graphics.HCENTER);
            }
        } else if (battleClip != null) {
            battleClip.paintAt(g, battleX + offsetX, battleY + offsetY);
        } else if (clip != null) {
            clip.paintAt(g, x + offsetX, y + offsetY);
        }
    }

    void paintDebug(Graphics g) {
        int px = x + offsetX;
        int py = y + offsetY;
        if (battleClip != null) {
            px = battleX + offsetX;
            py = battleY + offsetY;
        }
        g.setColor(0xFF0000);
        g.drawRect(px - width / 2, py - height, width, height);
    }

    void advance(boolean loop) {
        if (clip != null) {
            clip.advance(loop);
        }
    }

    void setFrame(int f) {
        if (clip != null) {
            clip.setFrame(f);
        }
    }
}
