package unnamed;

/*
 * An artifact (神器). The table is /bin/artifact.txt:
 *   artifact:
 *   id  name  image (palette PNG)  source kind,price  effect  base,per level  description   (TAB separated)
 *   end
 * Source kind: 1 SMS purchase, 2 silver (price), 3 chest, 4 story.
 * Effect: 1 revive chance %, 2 HP regained % per round, 3 SP regained % per round, 4 experience %,
 * 5 drop chance %, 6 enemy level and HP shown, 7 attack +, 8 defense +, 9 skill SP cost -%.
 * An artifact works for the hero it is attached to (ownerId); it gains points in battle and
 * levels up every level * 10 points.
 */
public final class ArtifactData {
    private static final String[] EFFECT_NAMES = {"", "倒下时复活几率", "每回合恢复生命", "每回合恢复灵力",
            "战斗经验增加", "战斗掉宝几率增加", "显示敌人等级和生命", "攻击", "防御", "技能灵力消耗减少"};

    byte id;
    String name;
    String imagePath;
    /** [0] how it is obtained, [1] price in silver */
    short[] source;
    boolean owned;
    byte level = 1;
    int points;
    /** Id of the hero it is attached to, 0 = none */
    int ownerId;
    byte effect;
    /** {base, per level} of the effect */
    short[] values;
    String text;

    /** The effect amount at the current level */
    int value() {
        return values == null ? 0 : values[0] + values[1] * (level - 1);
    }

    /** Spends the points of one level when there are enough; true when the level rose. */
    boolean tryLevelUp() {
        if (level < Combat.maxTreasureLevel && points >= level * 10) {
            points -= level * 10;
            ++level;
            return true;
        }
        return false;
    }

    void describe(MessageBox box) {
        StringBuffer buf = new StringBuffer();
        buf.append(text).append("|").append(EFFECT_NAMES[effect]);
        if (effect == 7 || effect == 8) {
            buf.append("+").append(value());
        } else if (effect != 6) {
            buf.append(value()).append("%");
        }
        if (owned) {
            buf.append("|灵力点：").append(points).append("/").append(level * 10);
        }
        box.addLine(buf.toString(), "|", 0x373737);
    }

    /** Ids of the artifacts attached to this hero, or null */
    static byte[] idsForHero(int heroId) {
        byte[] out = null;
        for (int i = 0; GameData.artifacts != null && i < GameData.artifacts.length; ++i) {
            if (GameData.artifacts[i] != null && GameData.artifacts[i].owned && GameData.artifacts[i].ownerId == heroId) {
                out = DrawUtil.append(out, GameData.artifacts[i].id);
            }
        }
        return out;
    }

    /** Sum of the effect amounts of the attached artifacts with this effect; heroId 0 = any wearer. */
    static int total(int effect, int heroId) {
        int sum = 0;
        for (int i = 0; GameData.artifacts != null && i < GameData.artifacts.length; ++i) {
            ArtifactData a = GameData.artifacts[i];
            if (a != null && a.owned && a.ownerId > 0 && a.effect == effect && (heroId == 0 || a.ownerId == heroId)) {
                sum += a.value();
            }
        }
        return sum;
    }
}
