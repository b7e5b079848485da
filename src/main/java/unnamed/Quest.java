package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Rows of the scrolled detail pages (skills, meridians) and the level-up gains. */
public final class Quest {
    /** /sys/arrow05.png: left and right arrow side by side */
    static Image arrowImage;

    /** Whether a content row at y with height h shows in GameMenuScreen's scrolled detail window. */
    static boolean inView(int y, int h) {
        int scroll = GameMenuScreen.listContentHeight > GameMenuScreen.listMaxHeight ? GameMenuScreen.listScrollY : 0;
        return y + h + scroll > 0 && y + scroll < GameMenuScreen.listMaxHeight;
    }

    /**
     * One "label  cur -> next" row: the label cells from labelX, cur ending at curX, the right arrow
     * from arrowX and next from nextX.
     */
    static void drawStatRow(Graphics g, Image sheet, int cw, int ch, short[] label, Image digits, int dw, int dh,
            int cur, int next, int labelX, int curX, int arrowX, int nextX, int y) {
        DrawUtil.drawSprites(g, sheet, cw, ch, label, labelX, y, 0, Graphics.LEFT | Graphics.TOP);
        int digitY = y + (ch - dh) / 2;
        DrawUtil.drawNumber(g, cur, curX, digitY, digits, dw, dh, Graphics.RIGHT | Graphics.TOP);
        if (arrowImage == null) {
            arrowImage = ResourceCache.loadImage("/sys/arrow05.png", 0);
        }
        if (arrowImage != null) {
            DrawUtil.drawTile(g, arrowImage, arrowImage.getWidth() / 2, arrowImage.getHeight(), 1, arrowX, y + ch / 2,
                    Graphics.LEFT | Graphics.VCENTER, 0);
        }
        DrawUtil.drawNumber(g, next, nextX, digitY, digits, dw, dh, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Gives the meridian and skill points of the levels just gained (the level is already raised)
     * and reports them in the box.
     */
    static void showHeroGain(Hero hero, byte levels, MessageBox box, int color) {
        if (levels <= 0) {
            return;
        }
        int talent = levels * (GameData.levelPoints[0] + ItemShop.upgradeLevels[1]);
        int skill = levels * GameData.levelPoints[1];
        hero.attrs[27] += talent;
        hero.attrs[28] += skill;
        box.addLine(hero.name + "升到" + hero.attrs[0] + "级", null, color);
        box.addLine("获得" + Hero.statNames[11] + talent + "点，" + Hero.statNames[12] + skill + "点", null, color);
    }
}
