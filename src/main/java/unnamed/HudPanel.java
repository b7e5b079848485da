package unnamed;

import javax.microedition.lcdui.Graphics;

/** The scene's overlay: its title, and the mode the scene's play is in. */
final class HudPanel {
    /** 0 normal play; 2 a marker in the scene has played out */
    byte mode;

    void setMode(int mode) {
        this.mode = (byte) mode;
        if (mode == 0 && AppHost.instance.chapterScreen != null) {
            // a chapter card that named no scene hands back to the scene, or to the one waiting for it
            AppHost.instance.chapterScreen = null;
            GameScreen s = AppHost.instance.gameScreen;
            if (s.pendingScene instanceof Short) {
                s.openSceneAt(((Short) s.pendingScene).shortValue(), (byte) 0);
            }
            s.pendingScene = null;
        }
    }

    /** The scene's title at the top and, while the pause menu is closed, the caption of the left soft key that opens it. */
    void paint(Graphics g, String title) {
        if (title != null) {
            DrawUtil.drawOutlinedString(g, title, 4, 4, 0xffe25c, 0x360e0e, Graphics.LEFT | Graphics.TOP);
        }
        if (!AppHost.instance.softKeysHidden && AppHost.instance.gameScreen.menu == null) {
            DrawUtil.drawOutlinedString(g, "菜单", 3, AppHost.screenHeight - 3, 0xffe25c, 0x360e0e, Graphics.LEFT | Graphics.BOTTOM);
        }
    }
}
