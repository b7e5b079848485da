package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A number that floats up over a combatant for a short while, then expires. */
final class FloatText {
    /** Frames a text lives */
    private static final byte LIFE = 20;
    /** Frames it rises, 3 pixels a frame */
    private static final byte RISE = 6;

    /** false once the text has expired */
    boolean alive = true;
    private String text;
    private int x;
    private int y;
    /** 1: rises before it stays; 0: stays where it was put */
    private int kind;
    private int age;
    /** Digit strip: 12 cells side by side, 0-9 then '+' and '-' */
    private Image digits;
    private int cellW;
    private int cellH;
    private int gap;
    /** Font colours when there is no digit strip */
    private int color;
    private int edge;

    FloatText(String text, int x, int y, int kind) {
        this.text = text;
        this.x = x;
        this.y = y;
        this.kind = kind;
    }

    /** Draws the text with a digit strip of cells w x h, gap pixels apart. */
    void setDigits(Image sheet, int w, int h, int gap) {
        digits = sheet;
        cellW = w;
        cellH = h;
        this.gap = gap;
    }

    /** Draws the text in the font: color, outlined with edge when it differs. */
    void setStyle(int color, int edge) {
        this.color = color;
        this.edge = edge;
    }

    /** Draws the text at its point with the anchor, moves it on and counts down its life. */
    void paint(Graphics g, int anchor) {
        if (!alive) {
            return;
        }
        int py = y;
        if (kind == 1) {
            py -= 3 * (age < RISE ? age : RISE);
        }
        if (digits != null) {
            int n = 0;
            for (int i = 0; i < text.length(); i++) {
                if (cellOf(text.charAt(i)) >= 0) {
                    n++;
                }
            }
            int w = n * cellW + (n > 0 ? (n - 1) * gap : 0);
            int px = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                px -= w / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                px -= w;
            }
            if ((anchor & Graphics.BOTTOM) != 0) {
                py -= cellH;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                py -= cellH / 2;
            }
            for (int i = 0; i < text.length(); i++) {
                int cell = cellOf(text.charAt(i));
                if (cell >= 0) {
                    g.drawRegion(digits, cell * cellW, 0, cellW, cellH, 0, px, py, Graphics.LEFT | Graphics.TOP);
                    px += cellW + gap;
                }
            }
        } else if (edge != color) {
            DrawUtil.drawOutlinedString(g, text, x, py, color, edge, anchor);
        } else {
            g.setFont(DrawUtil.font);
            g.setColor(color);
            g.drawString(text, x, py, anchor);
        }
        if (++age >= LIFE) {
            alive = false;
        }
    }

    private static int cellOf(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c == '+') {
            return 10;
        }
        if (c == '-') {
            return 11;
        }
        return -1;
    }
}
