package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared UI drawing: soft-key captions, scroll bars, marquee text, image regions and the digit sheets.
 *
 * A digit sheet is one row of 14 equal cells: 0-9 the digits, 10 ':', 11 '/', 12 '-', 13 '+'.
 * Sheet n (1..5) is /sys/num0n.png.
 */
public final class BorderDrawer {

    private static final int DIGIT_CELLS = 14;

    /** Width of one CJK character (list cells are sized in characters). */
    static int glyphWidth = DrawUtil.charWidth;

    /** Digit set 1: counts, money, levels. */
    static Image numberDigits;
    static byte numberDigitWidth, numberDigitHeight;
    /** Digit set 2: HP numbers. */
    static Image hpDigits;
    static byte hpDigitWidth, hpDigitHeight;
    /** Digit set 3: SP numbers. */
    static Image mpDigits;
    static byte mpDigitWidth, mpDigitHeight;
    /** Digit set 4: attribute numbers. */
    static Image statDigits;
    static byte statDigitWidth, statDigitHeight;
    /** Digit set 5. */
    static Image extraDigits;
    static byte extraDigitWidth, extraDigitHeight;

    /** Buffers kept by the screen effects; may be cleared at any time. */
    static Hashtable effects = new Hashtable();

    /** Scroll state of the marquee texts, by text: {offset, wait}. */
    private static Hashtable marquees = new Hashtable();

    // ---- digit sheets ----

    /** Makes sure digit set n (1..5) is loaded. */
    static void loadDigitSet(int set) {
        Image img;
        switch (set) {
            case 1:
                if (numberDigits == null && (img = loadDigits(1)) != null) {
                    numberDigits = img;
                    numberDigitWidth = (byte) (img.getWidth() / DIGIT_CELLS);
                    numberDigitHeight = (byte) img.getHeight();
                }
                break;
            case 2:
                if (hpDigits == null && (img = loadDigits(2)) != null) {
                    hpDigits = img;
                    hpDigitWidth = (byte) (img.getWidth() / DIGIT_CELLS);
                    hpDigitHeight = (byte) img.getHeight();
                }
                break;
            case 3:
                if (mpDigits == null && (img = loadDigits(3)) != null) {
                    mpDigits = img;
                    mpDigitWidth = (byte) (img.getWidth() / DIGIT_CELLS);
                    mpDigitHeight = (byte) img.getHeight();
                }
                break;
            case 4:
                if (statDigits == null && (img = loadDigits(4)) != null) {
                    statDigits = img;
                    statDigitWidth = (byte) (img.getWidth() / DIGIT_CELLS);
                    statDigitHeight = (byte) img.getHeight();
                }
                break;
            case 5:
                if (extraDigits == null && (img = loadDigits(5)) != null) {
                    extraDigits = img;
                    extraDigitWidth = (byte) (img.getWidth() / DIGIT_CELLS);
                    extraDigitHeight = (byte) img.getHeight();
                }
                break;
        }
    }

    private static Image loadDigits(int set) {
        return ResourceCache.loadImage("/sys/num0" + set + ".png", -1);
    }

    /** Frees all digit sets. */
    static void release() {
        numberDigits = null;
        hpDigits = null;
        mpDigits = null;
        statDigits = null;
        extraDigits = null;
        effects.clear();
        marquees.clear();
    }

    static int digitCount(int v) {
        return String.valueOf(v).length();
    }

    /** Digit-sheet frame of each character of v. */
    static short[] digitFrames(int v) {
        String s = String.valueOf(v);
        short[] frames = new short[s.length()];
        for (int i = 0; i < s.length(); ++i) {
            frames[i] = (short) (s.charAt(i) == '-' ? 12 : s.charAt(i) - '0');
        }
        return frames;
    }

    /** One image cut from the sheet per character of v. */
    static Image[] digitImages(int v, Image sheet, int w, int h) {
        short[] frames = digitFrames(v);
        Image[] images = new Image[frames.length];
        int cols = sheet.getWidth() / w;
        for (int i = 0; i < frames.length; ++i) {
            images[i] = Image.createImage(sheet, frames[i] % cols * w, frames[i] / cols * h, w, h, 0);
        }
        return images;
    }

    // ---- drawing ----

    /** Soft-key captions: style 3 = confirm (bottom-left at lx, ly) and back (bottom-right at rx, ry); 2 = back only. */
    static void drawSoftKeys(Graphics g, byte style, int lx, int ly, int rx, int ry) {
        if (style == 3) {
            DrawUtil.drawOutlinedString(g, "确定", lx, ly, 0xffe25c, 0x360e0e, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (style == 2 || style == 3) {
            DrawUtil.drawOutlinedString(g, "返回", rx, ry, 0xffe25c, 0x360e0e, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /** Vertical scroll bar: track in border, thumb in fill; visPct = thumb size, posPct = thumb position. */
    static void drawScrollBar(Graphics g, int x, int y, int h, int border, int fill, int visPct, int posPct, int w) {
        g.setColor(border);
        g.fillRect(x, y, w, h);
        int th = h * visPct / 100;
        if (th < 4) {
            th = 4;
        }
        if (th > h) {
            th = h;
        }
        if (posPct < 0) {
            posPct = 0;
        } else if (posPct > 100) {
            posPct = 100;
        }
        g.setColor(fill);
        g.fillRect(x, y + (h - th) * posPct / 100, w, th);
    }

    static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
    }

    /**
     * Text in the box x, y, w, h. A one-line box scrolls text wider than w sideways; a taller box wraps
     * the text and scrolls it up when it does not fit. pause = ticks to wait at each end, step = pixels a tick.
     */
    static void drawMarqueeText(Graphics g, String text, int x, int y, int w, int h, int pause, int step, int color) {
        marquee(g, text, x, y, w, h, pause, step, color, -1);
    }

    /** As drawMarqueeText, with a shadow. */
    static void drawScrollingText(Graphics g, String text, int x, int y, int w, int h, int pause, int step, int color, int shadow) {
        marquee(g, text, x, y, w, h, pause, step, color, shadow);
    }

    private static void marquee(Graphics g, String text, int x, int y, int w, int h, int pause, int step, int color, int shadow) {
        if (text == null) {
            return;
        }
        int fh = DrawUtil.fontHeight;
        String[] lines;
        int max;
        if (h >= fh << 1) {
            lines = DrawUtil.wrapText(text, w);
            max = lines.length * fh - h;
        } else {
            lines = new String[] { text };
            max = DrawUtil.font.stringWidth(text) - w;
        }
        int offset = 0;
        if (max > 0) {
            int[] st = (int[]) marquees.get(text);
            if (st == null) {
                if (marquees.size() > 16) {
                    marquees.clear();
                }
                st = new int[2];
                marquees.put(text, st);
            }
            if (st[1] < pause) {
                ++st[1];
            } else if (st[0] < max) {
                st[0] += step;
                if (st[0] >= max) {
                    st[0] = max;
                    st[1] = 0;
                }
            } else {
                st[0] = 0;
                st[1] = 0;
            }
            offset = st[0];
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.setFont(DrawUtil.font);
        for (int i = 0; i < lines.length; ++i) {
            int tx = x;
            int ty = y + i * fh;
            if (lines.length == 1 && h < fh << 1) {
                tx -= offset;
            } else {
                ty -= offset;
            }
            if (ty + fh < y || ty > y + h) {
                continue;
            }
            if (shadow >= 0) {
                DrawUtil.drawShadowText(g, lines[i], tx, ty, color, shadow, Graphics.LEFT | Graphics.TOP);
            } else {
                g.setColor(color);
                g.drawString(lines[i], tx, ty, Graphics.LEFT | Graphics.TOP);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** Restarts every marquee text from its beginning. */
    static void reset() {
        marquees.clear();
    }

    // ---- numbers and tables ----

    /** Inclusive random number. */
    static int randomInt(int lo, int hi) {
        if (hi <= lo) {
            return lo;
        }
        return lo + (AppHost.random.nextInt() >>> 1) % (hi - lo + 1);
    }

    /** v of max as a width out of w, clamped to 0..w. */
    static int scaledWidth(int v, int max, int w) {
        if (max <= 0) {
            return 0;
        }
        int r = v * w / max;
        return r < 0 ? 0 : (r > w ? w : r);
    }

    /** Row {from, key, to} of table matching current and dir gives to; no match keeps current. */
    static byte nextIndex(byte[][] table, int current, int dir) {
        for (int i = 0; table != null && i < table.length; ++i) {
            if (table[i][0] == current && table[i][1] == dir) {
                return table[i][2];
            }
        }
        return (byte) current;
    }

    /** "1,501|2,3" with "|" and "," gives {{1,501},{2,3}}. */
    static short[][] parseTable(String s, String rowSep, String colSep) {
        String[] rows = DrawUtil.parseList(s, rowSep);
        if (rows == null) {
            return null;
        }
        short[][] out = new short[rows.length][];
        for (int i = 0; i < rows.length; ++i) {
            out[i] = DrawUtil.parseShorts(rows[i], colSep);
        }
        return out;
    }

    static int[][] parseIntTable(String s, String rowSep, String colSep) {
        String[] rows = DrawUtil.parseList(s, rowSep);
        if (rows == null) {
            return null;
        }
        int[][] out = new int[rows.length][];
        for (int i = 0; i < rows.length; ++i) {
            String[] cells = DrawUtil.parseList(rows[i], colSep);
            out[i] = new int[cells == null ? 0 : cells.length];
            for (int c = 0; c < out[i].length; ++c) {
                out[i][c] = DrawUtil.parseInt(cells[c]);
            }
        }
        return out;
    }
}
