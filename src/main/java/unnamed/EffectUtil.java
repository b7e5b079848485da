package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen effects.
 */
public final class EffectUtil {

    /** How far the vignette band is pushed out of its box, in pixels, and the direction it moves in. */
    private static int pulse;
    private static int pulseDir = 1;

    /** Stops the running effects; the next one starts from rest. */
    static void stopAll() {
        pulse = 0;
        pulseDir = 1;
    }

    /**
     * A soft band along the inside edges of the box x, y, w, h, fading from the edge inwards.
     * band = band width in pixels; dark = 0 for a light (gold) glow, 1 for a black shade;
     * speed = pixels a frame the band breathes by (0 = still).
     * The band images are kept in BorderDrawer.effects.
     */
    static void drawVignette(Graphics g, int x, int y, int w, int h, int band, int dark, int speed) {
        if (band > w / 2) {
            band = w / 2;
        }
        if (band > h / 2) {
            band = h / 2;
        }
        if (band <= 0) {
            return;
        }
        if (speed > 0) {
            pulse += pulseDir * speed;
            if (pulse >= band / 2) {
                pulse = band / 2;
                pulseDir = -1;
            } else if (pulse <= 0) {
                pulse = 0;
                pulseDir = 1;
            }
        } else {
            pulse = 0;
        }
        int rgb = dark > 0 ? 0x000000 : 0xffe25c;
        String key = w + "," + h + "," + band + "," + rgb;
        Image[] sides = (Image[]) BorderDrawer.effects.get(key);
        if (sides == null) {
            sides = new Image[] { bandImage(w, band, rgb, 0), bandImage(w, band, rgb, 1),
                    bandImage(band, h, rgb, 2), bandImage(band, h, rgb, 3) };
            BorderDrawer.effects.put(key, sides);
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.drawImage(sides[0], x, y - pulse, Graphics.LEFT | Graphics.TOP);
        g.drawImage(sides[1], x, y + h - band + pulse, Graphics.LEFT | Graphics.TOP);
        g.drawImage(sides[2], x - pulse, y, Graphics.LEFT | Graphics.TOP);
        g.drawImage(sides[3], x + w - band + pulse, y, Graphics.LEFT | Graphics.TOP);
        g.setClip(cx, cy, cw, ch);
    }

    /** A w x h gradient, opaque-ish (alpha 0xC0) at its outer edge: 0 top, 1 bottom, 2 left, 3 right. */
    private static Image bandImage(int w, int h, int rgb, int edge) {
        int[] argb = new int[w * h];
        int band = edge < 2 ? h : w;
        for (int j = 0; j < h; ++j) {
            for (int i = 0; i < w; ++i) {
                int d = edge == 0 ? j : edge == 1 ? h - 1 - j : edge == 2 ? i : w - 1 - i;
                argb[j * w + i] = ((0xc0 * (band - d) / band) << 24) | rgb;
            }
        }
        return Image.createRGBImage(argb, w, h, true);
    }
}
