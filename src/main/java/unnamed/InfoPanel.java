package unnamed;

import javax.microedition.lcdui.Graphics;

/*
 * A quest (任务). The table is /bin/quest.txt:
 *   quest:
 *   id  tab  status at start  title  text ('|' = line break)  items id,count|...  kills enemy id,count|...
 *   end                                                  (TAB separated; 0 = no items / no kills)
 * Tab 1 holds the main quests, tab 2 the others. Status: 0 not given, 1 active, 2 done; only 1 and 2
 * are listed.
 */
public final class InfoPanel {
    /** Number of quest tabs */
    static byte tabCount = 2;
    /** Wrapped text of the quest shown in detail; cleared when another one is opened */
    static String[] detailLines;

    short id;
    byte category;
    byte status;
    String title;
    String text;
    /** {item id, count} rows */
    short[][] requirements;
    /** {enemy id, count} rows */
    short[][] kills;
    /** Enemies killed so far, per kills row */
    short[] killCounts;

    boolean isMain() {
        return category == 1;
    }

    /** Draws the text and progress from y downwards; returns the height used. */
    int drawDetails(Graphics g, int x, int y, int width) {
        if (detailLines == null) {
            StringBuffer buf = new StringBuffer(text);
            for (int i = 0; requirements != null && i < requirements.length; ++i) {
                short idx = GameData.itemIndex(requirements[i][0]);
                if (idx >= 0) {
                    buf.append("|").append(GameData.itemNames[idx]).append("：").append(GameData.countOf(requirements[i][0]))
                            .append("/").append(requirements[i][1]);
                }
            }
            for (int i = 0; kills != null && i < kills.length; ++i) {
                short idx = EnemyData.indexOfId(kills[i][0]);
                if (idx >= 0) {
                    buf.append("|击败").append(EnemyData.names[idx]).append("：").append(killCounts[i]).append("/")
                            .append(kills[i][1]);
                }
            }
            if (status == 2) {
                buf.append("|（已完成）");
            }
            detailLines = DrawUtil.wrapText(buf.toString(), "|", width);
        }
        g.setFont(DrawUtil.font);
        g.setColor(0x373737);
        for (int i = 0; i < detailLines.length; ++i) {
            g.drawString(detailLines[i], x, y + i * DrawUtil.fontHeight, Graphics.LEFT | Graphics.TOP);
        }
        return detailLines.length * DrawUtil.fontHeight;
    }

    static InfoPanel[] append(InfoPanel[] a, InfoPanel q) {
        int n = a == null ? 0 : a.length;
        InfoPanel[] b = new InfoPanel[n + 1];
        if (a != null) {
            System.arraycopy(a, 0, b, 0, n);
        }
        b[n] = q;
        return b;
    }

    /** Counts a kill for the active quests that ask for this enemy. */
    static void onEnemyKilled(int enemyId) {
        for (int i = 0; GameData.quests != null && i < GameData.quests.length; ++i) {
            InfoPanel q = GameData.quests[i];
            for (int k = 0; q.status == 1 && q.kills != null && k < q.kills.length; ++k) {
                if (q.kills[k][0] == enemyId && q.killCounts[k] < q.kills[k][1]) {
                    ++q.killCounts[k];
                }
            }
        }
        update();
    }

    /** Active quests whose kills and items are all there become done. */
    static void update() {
        for (int i = 0; GameData.quests != null && i < GameData.quests.length; ++i) {
            InfoPanel q = GameData.quests[i];
            if (q.status != 1) {
                continue;
            }
            boolean done = true;
            for (int k = 0; q.kills != null && k < q.kills.length; ++k) {
                if (q.killCounts[k] < q.kills[k][1]) {
                    done = false;
                }
            }
            for (int k = 0; q.requirements != null && k < q.requirements.length; ++k) {
                if (GameData.countOf(q.requirements[k][0]) < q.requirements[k][1]) {
                    done = false;
                }
            }
            if (done) {
                q.status = 2;
            }
        }
    }
}
