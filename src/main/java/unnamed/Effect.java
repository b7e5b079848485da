package unnamed;

import javax.microedition.lcdui.Graphics;

/** Full-screen effect over the battle for duration frames, shaded with line patterns. */
final class Effect {
    /** Frames the effect lasts */
    int duration;
    /** 1: white flash fading out; otherwise the screen darkens */
    int mode;
    private int frame;

    Effect() {
    }

    void start() {
        frame = 0;
    }

    void paint(Graphics g) {
        if (duration <= 0 || frame >= duration) {
            return;
        }
        int w = AppHost.screenWidth;
        int h = AppHost.screenHeight;
        // every step-th line is filled: 1 covers the screen, 5 leaves a light veil
        int step;
        if (mode == 1) {
            g.setColor(0xffffff);
            step = 1 + frame * 5 / duration;
        } else {
            g.setColor(0x000000);
            step = 5 - frame * 5 / duration;
        }
        g.setClip(0, 0, w, h);
        if (step <= 1) {
            g.fillRect(0, 0, w, h);
        } else {
            for (int y = frame % step; y < h; y += step) {
                g.fillRect(0, y, w, 1);
            }
        }
        frame++;
    }
}
