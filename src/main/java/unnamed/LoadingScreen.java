package unnamed;

import javax.microedition.lcdui.Graphics;

/** Loading view: a progress bar that follows progress (0..100) while a blocking load runs. */
final class LoadingScreen {
    /** Set by the loader, 0..100 */
    int progress;
    /** Width the bar shows, catching up with progress a little every frame */
    private int shown;

    LoadingScreen() {
    }

    void start() {
        progress = 0;
        shown = 0;
    }

    void paint(Graphics g) {
        int w = AppHost.screenWidth;
        int h = AppHost.screenHeight;
        g.setClip(0, 0, w, h);
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);
        int target = progress < 0 ? 0 : (progress > 100 ? 100 : progress);
        if (shown < target) {
            int step = (target - shown) / 3;
            shown += step > 0 ? step : 1;
        } else if (shown > target) {
            shown = target;
        }
        int barW = w * 2 / 3;
        int barH = 8;
        int barX = (w - barW) / 2;
        int barY = h / 2 - barH / 2;
        g.setColor(0x5a3c1e);
        g.drawRect(barX - 2, barY - 2, barW + 3, barH + 3);
        g.setColor(0x2a1a0e);
        g.fillRect(barX, barY, barW, barH);
        g.setColor(0xffe25c);
        g.fillRect(barX, barY, barW * shown / 100, barH);
        DrawUtil.drawShadowText(g, shown + "%", w / 2, barY + barH + 6, 0xffffff, 0x360e0e,
                Graphics.HCENTER | Graphics.TOP);
    }
}
