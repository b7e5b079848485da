package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A text box at x, y of width x height. Text is added line by line, wrapped to the width and shown a
 * page at a time; UP/DOWN scroll it. Text may carry markup: <img>/path.png</> puts an image in the line,
 * <1>text</> shows text highlighted. A line can also be built from pieces (appendText, appendImage, ...,
 * then build).
 */
final class MessageBox {
    /** Colour of highlighted text */
    private static final int MARK_COLOR = 0xff0000;

    int x;
    int y;
    private int width;
    int height;

    /** Added paragraphs, each {Vector pieces, Vector colors}; a piece is a String, an Image or an Integer space */
    private Vector paragraphs = new Vector();
    /** Wrapped lines, rebuilt when dirty */
    private Object[][] linePieces;
    private int[][] lineColors;
    private int[] lineHeights;
    private boolean dirty = true;
    /** First line shown */
    private int top;
    /** Extra pixels between lines; paint and draw set it */
    private int lineGap = 2;
    /** Frames counted by draw() while it scrolls a box on its own */
    private int autoTimer;

    /** Pieces of a line being built; build() turns them into a line */
    Vector segments = new Vector();
    Vector segmentColors = new Vector();
    Vector segmentImages = new Vector();

    MessageBox() {
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void setSize(int w, int h) {
        if (w != width) {
            dirty = true;
        }
        width = w;
        height = h;
    }

    /**
     * Adds text in color. sep (may be null) and line breaks in the text start new lines; each line is
     * wrapped to the width.
     */
    void addLine(String text, String sep, int color) {
        if (text == null) {
            return;
        }
        int from = 0;
        while (true) {
            int at = sep == null || sep.length() == 0 ? -1 : text.indexOf(sep, from);
            String part = at < 0 ? text.substring(from) : text.substring(from, at);
            addBroken(part, color);
            if (at < 0) {
                break;
            }
            from = at + sep.length();
        }
    }

    void addLines(String[] lines, String sep, int color) {
        for (int i = 0; lines != null && i < lines.length; i++) {
            addLine(lines[i], sep, color);
        }
    }

    /** Adds part as one paragraph per '\n'. */
    private void addBroken(String part, int color) {
        int from = 0;
        while (true) {
            int at = part.indexOf('\n', from);
            String p = at < 0 ? part.substring(from) : part.substring(from, at);
            Vector pieces = new Vector();
            Vector colors = new Vector();
            parseMarkup(p, color, pieces, colors);
            addParagraph(pieces, colors);
            if (at < 0) {
                break;
            }
            from = at + 1;
        }
    }

    private void addParagraph(Vector pieces, Vector colors) {
        paragraphs.addElement(new Object[] {pieces, colors});
        dirty = true;
    }

    /** Splits s into text runs and images. */
    private static void parseMarkup(String s, int color, Vector pieces, Vector colors) {
        int i = 0;
        StringBuffer plain = new StringBuffer();
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '\r') {
                i++;
                continue;
            }
            if (c == '<') {
                int gt = s.indexOf('>', i);
                int close = gt < 0 ? -1 : s.indexOf("</>", gt);
                String tag = gt < 0 ? null : s.substring(i + 1, gt);
                if (close >= 0 && (tag.equals("img") || isNumber(tag))) {
                    addText(plain.toString(), color, pieces, colors);
                    plain.setLength(0);
                    String body = s.substring(gt + 1, close);
                    if (tag.equals("img")) {
                        Image img = ResourceCache.loadImage(body);
                        if (img != null) {
                            pieces.addElement(img);
                            colors.addElement(new Integer(color));
                        }
                    } else {
                        addText(body, MARK_COLOR, pieces, colors);
                    }
                    i = close + 3;
                    continue;
                }
            }
            plain.append(c);
            i++;
        }
        addText(plain.toString(), color, pieces, colors);
    }

    private static void addText(String s, int color, Vector pieces, Vector colors) {
        if (s.length() > 0) {
            pieces.addElement(s);
            colors.addElement(new Integer(color));
        }
    }

    private static boolean isNumber(String s) {
        if (s.length() == 0) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    // ---- a line from pieces ----

    void appendText(String text, int color) {
        segments.addElement(text);
        segmentColors.addElement(new Integer(color));
        segmentImages.addElement(null);
    }

    void appendImage(Image img) {
        if (img == null) {
            return;
        }
        segments.addElement(null);
        segmentColors.addElement(new Integer(0));
        segmentImages.addElement(img);
    }

    void appendImages(Image[] imgs) {
        for (int i = 0; imgs != null && i < imgs.length; i++) {
            appendImage(imgs[i]);
        }
    }

    /** Appends a blank of px pixels. */
    void appendSpace(int px) {
        segments.addElement(new Integer(px));
        segmentColors.addElement(new Integer(0));
        segmentImages.addElement(null);
    }

    /** Appends the cells frames of a sheet cut into w x h cells. */
    void appendDigits(Image sheet, int w, int h, short[] frames) {
        if (sheet == null || frames == null) {
            return;
        }
        int cols = sheet.getWidth() / w;
        if (cols < 1) {
            cols = 1;
        }
        for (int i = 0; i < frames.length; i++) {
            appendImage(Image.createImage(sheet, frames[i] % cols * w, frames[i] / cols * h, w, h, 0));
        }
    }

    /** Adds the appended pieces as one line and starts a new one. */
    void build(Vector pieces, Vector colors, Vector images) {
        Vector p = new Vector();
        Vector c = new Vector();
        for (int i = 0; i < pieces.size(); i++) {
            Object piece = pieces.elementAt(i);
            p.addElement(piece != null ? piece : images.elementAt(i));
            c.addElement(colors.elementAt(i));
        }
        addParagraph(p, c);
        segments = new Vector();
        segmentColors = new Vector();
        segmentImages = new Vector();
    }

    // ---- layout ----

    /** Wraps the text and shows it from its first line. */
    void layout() {
        wrap();
        top = 0;
        autoTimer = 0;
    }

    private void ensureLayout() {
        if (dirty) {
            wrap();
            if (top > lineHeights.length - 1) {
                top = lineHeights.length > 0 ? lineHeights.length - 1 : 0;
            }
        }
    }

    private void wrap() {
        Vector pieces = new Vector();
        Vector colors = new Vector();
        Vector heights = new Vector();
        for (int k = 0; k < paragraphs.size(); k++) {
            Object[] para = (Object[]) paragraphs.elementAt(k);
            Vector src = (Vector) para[0];
            Vector srcColors = (Vector) para[1];
            Vector line = new Vector();
            Vector lineCol = new Vector();
            int lineW = 0;
            int lineH = DrawUtil.fontHeight;
            for (int i = 0; i < src.size(); i++) {
                Object piece = src.elementAt(i);
                Integer color = (Integer) srcColors.elementAt(i);
                if (piece instanceof String) {
                    String s = (String) piece;
                    StringBuffer run = new StringBuffer();
                    for (int j = 0; j < s.length(); j++) {
                        char ch = s.charAt(j);
                        int cw = DrawUtil.font.charWidth(ch);
                        if (width > 0 && lineW + cw > width && lineW > 0) {
                            // a Latin word goes whole to the next line
                            String carry = "";
                            if (isWordChar(ch)) {
                                int cut = run.length();
                                while (cut > 0 && isWordChar(run.charAt(cut - 1))) {
                                    cut--;
                                }
                                if (cut > 0) {
                                    carry = run.toString().substring(cut);
                                    run.setLength(cut);
                                }
                            }
                            if (run.length() > 0) {
                                line.addElement(run.toString());
                                lineCol.addElement(color);
                                run.setLength(0);
                            }
                            endLine(line, lineCol, lineH, pieces, colors, heights);
                            line = new Vector();
                            lineCol = new Vector();
                            run.append(carry);
                            lineW = DrawUtil.font.stringWidth(carry);
                            lineH = DrawUtil.fontHeight;
                        }
                        run.append(ch);
                        lineW += cw;
                    }
                    if (run.length() > 0) {
                        line.addElement(run.toString());
                        lineCol.addElement(color);
                    }
                } else if (piece instanceof Image) {
                    Image img = (Image) piece;
                    if (width > 0 && lineW + img.getWidth() > width && lineW > 0) {
                        endLine(line, lineCol, lineH, pieces, colors, heights);
                        line = new Vector();
                        lineCol = new Vector();
                        lineW = 0;
                        lineH = DrawUtil.fontHeight;
                    }
                    line.addElement(img);
                    lineCol.addElement(color);
                    lineW += img.getWidth();
                    if (img.getHeight() > lineH) {
                        lineH = img.getHeight();
                    }
                } else if (piece instanceof Integer) {
                    line.addElement(piece);
                    lineCol.addElement(color);
                    lineW += ((Integer) piece).intValue();
                }
            }
            endLine(line, lineCol, lineH, pieces, colors, heights);
        }
        int n = pieces.size();
        linePieces = new Object[n][];
        lineColors = new int[n][];
        lineHeights = new int[n];
        for (int i = 0; i < n; i++) {
            linePieces[i] = (Object[]) pieces.elementAt(i);
            lineColors[i] = (int[]) colors.elementAt(i);
            lineHeights[i] = ((Integer) heights.elementAt(i)).intValue();
        }
        dirty = false;
    }

    private static boolean isWordChar(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9';
    }

    private static void endLine(Vector line, Vector lineCol, int lineH, Vector pieces, Vector colors, Vector heights) {
        Object[] p = new Object[line.size()];
        line.copyInto(p);
        int[] c = new int[lineCol.size()];
        for (int i = 0; i < c.length; i++) {
            c[i] = ((Integer) lineCol.elementAt(i)).intValue();
        }
        pieces.addElement(p);
        colors.addElement(c);
        heights.addElement(new Integer(lineH));
    }

    int lineCount() {
        ensureLayout();
        return lineHeights.length;
    }

    /** Height of all lines together. */
    int contentHeight() {
        ensureLayout();
        int h = 0;
        for (int i = 0; i < lineHeights.length; i++) {
            h += lineHeights[i] + (i > 0 ? lineGap : 0);
        }
        return h;
    }

    /** Height of the lines from first on. */
    private int heightFrom(int first) {
        int h = 0;
        for (int i = first; i < lineHeights.length; i++) {
            h += lineHeights[i] + (i > first ? lineGap : 0);
        }
        return h;
    }

    // ---- scrolling ----

    /** true when the last line is in view. */
    boolean isAtEnd() {
        ensureLayout();
        return heightFrom(top) <= height;
    }

    /** UP (1) and DOWN (6) scroll by a line. */
    void handleKey(int key) {
        ensureLayout();
        if (key == 1) {
            if (top > 0) {
                top--;
            }
        } else if (key == 6) {
            if (!isAtEnd()) {
                top++;
            }
        }
    }

    // ---- drawing ----

    /** Draws the lines in view, gap pixels apart, and a scroll bar beside the box when the text is longer. */
    void paint(Graphics g, int gap) {
        lineGap = gap;
        ensureLayout();
        drawLines(g, x, top);
        int total = contentHeight();
        if (total > height && height > 0) {
            int above = 0;
            for (int i = 0; i < top; i++) {
                above += lineHeights[i] + lineGap;
            }
            int range = total - height;
            BorderDrawer.drawScrollBar(g, x + width + 1, y, height, PagedList.borderColor, PagedList.fillColor,
                    height * 100 / total, (above > range ? range : above) * 100 / range, 3);
        }
    }

    /**
     * Draws the box dx pixels to the right, gap pixels between lines. Text longer than the box scrolls on
     * by itself: a line at a time, with a pause at either end.
     */
    void draw(Graphics g, int dx, int gap) {
        lineGap = gap;
        ensureLayout();
        if (heightFrom(0) > height) {
            autoTimer++;
            int wait = top == 0 ? 40 : 20;
            if (autoTimer >= wait) {
                autoTimer = 0;
                if (isAtEnd()) {
                    top = 0;
                } else {
                    top++;
                }
            }
        } else {
            top = 0;
        }
        drawLines(g, x + dx, top);
    }

    private void drawLines(Graphics g, int left, int first) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(left, y, width > 0 ? width : AppHost.screenWidth, height);
        g.setFont(DrawUtil.font);
        int ly = y;
        for (int i = first; i < lineHeights.length && ly < y + height; i++) {
            int lh = lineHeights[i];
            int lx = left;
            Object[] pieces = linePieces[i];
            for (int j = 0; j < pieces.length; j++) {
                Object piece = pieces[j];
                if (piece instanceof String) {
                    String s = (String) piece;
                    g.setColor(lineColors[i][j]);
                    g.drawString(s, lx, ly + (lh - DrawUtil.fontHeight) / 2, Graphics.LEFT | Graphics.TOP);
                    lx += DrawUtil.font.stringWidth(s);
                } else if (piece instanceof Image) {
                    Image img = (Image) piece;
                    g.drawImage(img, lx, ly + (lh - img.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                    lx += img.getWidth();
                } else if (piece instanceof Integer) {
                    lx += ((Integer) piece).intValue();
                }
            }
            ly += lh + lineGap;
        }
        g.setClip(cx, cy, cw, ch);
    }
}
