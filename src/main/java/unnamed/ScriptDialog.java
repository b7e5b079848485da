package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A conversation in the scene: pages of text in a box at the bottom ('|' breaks a line). FIRE turns the
 * page; after the last page the talk opens its NPC shop, if it has one, and then ends. The shop opened
 * from the talk (screenType 2) hands back to it.
 */
final class ScriptDialog {
    /** 0: the talk shows its text; 1: a screen opened from the talk is up */
    int state;
    private String[] pages;
    private int page;
    private MessageBox box;
    /** NPC shop opened after the last page (ShopPanel mode and shop key), 0 = none or already opened */
    private byte shopMode;
    private byte shopKey;

    ScriptDialog(String[] pages, byte shopMode, byte shopKey) {
        this.pages = pages;
        this.shopMode = shopMode;
        this.shopKey = shopKey;
        showPage();
    }

    private void showPage() {
        int boxH = (DrawUtil.fontHeight + 2) * 3;
        box = new MessageBox();
        box.setPosition(12, AppHost.screenHeight - boxH - 10);
        box.setSize(AppHost.screenWidth - 28, boxH);
        box.addLine(pages != null && page < pages.length ? pages[page] : null, "|", 0x373737);
        box.layout();
    }

    void paint(Graphics g) {
        int top = box.y - 6;
        GameMenuScreen.drawPanelBackground1(g, 0, top, AppHost.screenWidth, AppHost.screenHeight - top);
        GameMenuScreen.drawPanelFrame(g, 0, top, AppHost.screenWidth, AppHost.screenHeight - top);
        box.paint(g, 2);
    }

    void keyPressed(int key) {
        if (key == 8 || key == KeyCodes.SELECT) {
            if (!box.isAtEnd()) {
                box.handleKey(6);
            } else {
                confirm();
            }
        } else if (key == KeyCodes.CANCEL) {
            page = pages == null ? 0 : pages.length;
            confirm();
        } else {
            box.handleKey(key);
        }
    }

    /** Goes on with the talk: closes the shop it opened, or turns the page, or opens its shop, or ends the talk. */
    void confirm() {
        GameScreen s = AppHost.instance.gameScreen;
        if (s.screenType == 2 && s.npcShop != null) {
            s.npcShop = null;
            s.screenType = 0;
            state = 0;
            s.refresh();
            return;
        }
        if (pages != null && page < pages.length - 1) {
            page++;
            showPage();
            return;
        }
        if (shopMode != 0 && pages != null && page < pages.length) {
            byte mode = shopMode;
            shopMode = 0;
            s.screenType = 2;
            state = 1;
            s.openShop(mode, shopKey);
            return;
        }
        s.dialog = null;
        s.screenType = 0;
        s.refresh();
        s.clearHeldKeys();
        s.panel.setMode(0);
    }
}
