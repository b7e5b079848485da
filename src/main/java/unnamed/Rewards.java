package unnamed;

/*
 * Rewards of the cumulative silver purchases (/bin/gift.txt). A tier is a list of rows
 * {type, id, count}: type 1 item, 2 equipment (count pieces, quality rolled), 3 material code,
 * 4 artifact (count unused).
 */
public final class Rewards {
    /** Artifacts given as rewards; kept with the purchase state, so every game owns them */
    static short[] rewardIds;

    /** One text per row, or null when the tier holds nothing known */
    static String[] describe(int[][] tier) {
        String[] out = null;
        for (int i = 0; tier != null && i < tier.length; ++i) {
            int[] r = tier[i];
            if (r == null || r.length < 2) {
                continue;
            }
            int count = r.length > 2 ? r[2] : 1;
            short idx;
            if (r[0] == 1 && (idx = GameData.itemIndex(r[1])) >= 0) {
                out = DrawUtil.append(out, "道具：" + GameData.itemNames[idx] + count + "个");
            } else if (r[0] == 2 && (idx = EquipData.indexOf(r[1])) >= 0) {
                out = DrawUtil.append(out, "装备：" + EquipData.names[idx] + count + "件");
            } else if (r[0] == 3 && GameData.materialNames != null && r[1] / 10 < GameData.materialNames.length) {
                out = DrawUtil.append(out, "材料：" + GameData.materialNames[r[1] / 10] + count + "个");
            } else if (r[0] == 4 && artifact(r[1]) != null) {
                out = DrawUtil.append(out, "神器：" + artifact(r[1]).name);
            }
        }
        return out;
    }

    static void grant(int[][] tier) {
        for (int i = 0; tier != null && i < tier.length; ++i) {
            int[] r = tier[i];
            if (r == null || r.length < 2) {
                continue;
            }
            int count = r.length > 2 ? r[2] : 1;
            if (r[0] == 1) {
                GameData.grantItem(r[1], count);
            } else if (r[0] == 2) {
                for (int n = 0; n < count; ++n) {
                    GameData.grantEquip(r[1], -1);
                }
            } else if (r[0] == 3) {
                GameData.giveToPack(r[1], count);
            } else if (r[0] == 4 && artifact(r[1]) != null) {
                artifact(r[1]).owned = true;
                if (!DrawUtil.contains(rewardIds, r[1])) {
                    rewardIds = DrawUtil.append(rewardIds, r[1]);
                }
            }
        }
    }

    private static ArtifactData artifact(int id) {
        for (int i = 0; GameData.artifacts != null && i < GameData.artifacts.length; ++i) {
            if (GameData.artifacts[i] != null && GameData.artifacts[i].id == id) {
                return GameData.artifacts[i];
            }
        }
        return null;
    }
}
