package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Text, parse, resource and draw utilities.
 *
 * Data text syntax (UTF-8 .txt files, CR LF or LF line ends):
 *   key=value       one value per line. The key starts the line (leading blanks allowed) and is
 *                   matched whole: "logo" does not match "logoTime=". The value is the rest of
 *                   the line, trimmed. The first line with the key wins.
 *   a,b,c           list values are separated by ','; numbers are decimal, colours may be
 *                   0xRRGGBB or #RRGGBB.
 *   name:           a section starts at a line beginning with its start tag and ends at the next
 *   ...             line that is exactly its end tag (both tags are given by the caller, e.g.
 *   nameEnd         "chapter1:" and "chapter1End", or "menu:" and "end"). The line breaks next
 *                   to the tags are not part of the section.
 *   1<TAB>name<TAB>2,3   tables: one row per non-empty line of a section, cells split on the
 *                   caller's separator (tab, or '=' in the shop file).
 * An absent key gives null for texts and arrays and 0 for numbers.
 */
public final class DrawUtil {

    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    static short fontHeight = (short) font.getHeight();
    /** Width of one CJK character. */
    static int charWidth = font.charWidth((char) 0x4e00);

    /** Key for shifted text files; null = every byte was stored minus 10. */
    static byte[] textKey;

    /** Frame of the minus sign in a digit sheet (0-9 digits, 11 '/', 12 '-', 13 '+'). */
    private static final int MINUS_FRAME = 12;

    // ---- resources ----

    static String readText(String path) {
        return ResourceCache.loadText(path, false, -1);
    }

    static boolean resourceExists(String path) {
        InputStream in = DrawUtil.class.getResourceAsStream(path);
        if (in == null) {
            return false;
        }
        try {
            in.close();
        } catch (Exception e) {
        }
        return true;
    }

    /** Same resource path, ignoring case and a leading '/'. */
    static boolean samePath(String a, String b) {
        if (a.startsWith("/")) {
            a = a.substring(1);
        }
        if (b.startsWith("/")) {
            b = b.substring(1);
        }
        return a.toLowerCase().equals(b.toLowerCase());
    }

    static byte[] readResource(String path) {
        InputStream in = DrawUtil.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    // Pictures (.png, .jpg, .gf) are stored as plain image files.
    static byte[] readImageBytes(String path) {
        return readResource(path);
    }

    static Image createImage(String path) {
        byte[] data = readImageBytes(path);
        if (data == null) {
            return null;
        }
        try {
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            System.out.println("image error:" + path);
            return null;
        }
    }

    static void releaseMemory() {
        System.gc();
    }

    /*
     * Renders a .map file into one image. The file is plain text:
     *   tiles=/map/tile01.png   tile sheet, cells row-major
     *   tileW=16
     *   tileH=16
     *   bgColor=0x000000        fill under empty cells (optional)
     *   map:
     *   0,1,1,2                 one line per row of cells; -1 = empty
     *   mapEnd
     */
    static Image loadMap(String path) {
        byte[] data = readResource(path);
        if (data == null) {
            return null;
        }
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (Exception e) {
            text = new String(data);
        }
        Image tiles = ResourceCache.loadImage(getValue(text, "tiles"), 0);
        int tw = getInt(text, "tileW");
        int th = getInt(text, "tileH");
        short[][] cells = parseShortTable(text, "map:", "mapEnd", ",");
        if (tiles == null || tw <= 0 || th <= 0 || cells == null) {
            return null;
        }
        int cols = 0;
        for (int r = 0; r < cells.length; ++r) {
            if (cells[r].length > cols) {
                cols = cells[r].length;
            }
        }
        Image map = Image.createImage(cols * tw, cells.length * th);
        Graphics g = map.getGraphics();
        g.setColor(parseColor(getValue(text, "bgColor")));
        g.fillRect(0, 0, map.getWidth(), map.getHeight());
        for (int r = 0; r < cells.length; ++r) {
            for (int c = 0; c < cells[r].length; ++c) {
                if (cells[r][c] >= 0) {
                    drawTile(g, tiles, tw, th, cells[r][c], c * tw, r * th, Graphics.LEFT | Graphics.TOP, 0);
                }
            }
        }
        return map;
    }

    // ---- sections and key/value text ----

    /** Index of tag at a line start (after blanks), from index from; -1 if none. */
    private static int findTag(String text, String tag, int from, boolean wholeLine) {
        int idx = text.indexOf(tag, from);
        while (idx >= 0) {
            int p = idx - 1;
            while (p >= 0 && (text.charAt(p) == ' ' || text.charAt(p) == '\t' || text.charAt(p) == '\ufeff')) {
                --p;
            }
            if (p < 0 || text.charAt(p) == '\n') {
                int q = idx + tag.length();
                if (!wholeLine || q >= text.length() || text.charAt(q) <= ' ') {
                    return idx;
                }
            }
            idx = text.indexOf(tag, idx + 1);
        }
        return -1;
    }

    static String section(String text, String start, String end) {
        if (text == null) {
            return null;
        }
        int from = findTag(text, start, 0, false);
        if (from < 0) {
            return null;
        }
        from += start.length();
        int to = findTag(text, end, from, true);
        if (to < 0) {
            return null;
        }
        // drop the rest of the start tag's line break and the end tag's line start
        if (from < to && text.charAt(from) == '\r') {
            ++from;
        }
        if (from < to && text.charAt(from) == '\n') {
            ++from;
        }
        int stop = to;
        while (stop > from && (text.charAt(stop - 1) == ' ' || text.charAt(stop - 1) == '\t')) {
            --stop;
        }
        if (stop > from && text.charAt(stop - 1) == '\n') {
            --stop;
            if (stop > from && text.charAt(stop - 1) == '\r') {
                --stop;
            }
        }
        return text.substring(from, stop);
    }

    static String getValue(String text, String key) {
        if (text == null) {
            return null;
        }
        int pos = 0;
        int len = text.length();
        while (pos < len) {
            int eol = text.indexOf('\n', pos);
            if (eol < 0) {
                eol = len;
            }
            int p = pos;
            while (p < eol && (text.charAt(p) == ' ' || text.charAt(p) == '\t' || text.charAt(p) == '\ufeff')) {
                ++p;
            }
            if (text.startsWith(key, p)) {
                int q = p + key.length();
                while (q < eol && (text.charAt(q) == ' ' || text.charAt(q) == '\t')) {
                    ++q;
                }
                if (q < eol && text.charAt(q) == '=') {
                    return text.substring(q + 1, eol).trim();
                }
            }
            pos = eol + 1;
        }
        return null;
    }

    static int getInt(String text, String key) {
        return parseInt(getValue(text, key));
    }

    static short readShort(String text, String key) {
        return (short) getInt(text, key);
    }

    static byte getByte(String text, String key) {
        return (byte) getInt(text, key);
    }

    /** true for "1" or "true". */
    static boolean getFlag(String text, String key) {
        String v = getValue(text, key);
        return v != null && (v.equals("1") || v.toLowerCase().equals("true"));
    }

    static String[] getStringArray(String text, String key) {
        return parseList(getValue(text, key), ",");
    }

    static short[] readShorts(String text, String key) {
        return parseShorts(getValue(text, key), ",");
    }

    static byte[] readBytes(String text, String key) {
        return parseByteArray(getValue(text, key), ",");
    }

    static int[] getIntArray(String text, String key) {
        String[] parts = getStringArray(text, key);
        if (parts == null) {
            return null;
        }
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; ++i) {
            out[i] = parseColor(parts[i]);
        }
        return out;
    }

    /** Removes carriage returns. */
    static String cleanText(String text) {
        if (text == null) {
            return null;
        }
        StringBuffer buf = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c != '\r' && c != '\ufeff') {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    // ---- tables ----

    /** The non-empty lines of a section, or null when the section is absent. */
    private static String[] sectionLines(String text, String start, String end, String rowSep) {
        String body = section(text, start, end);
        if (body == null) {
            return null;
        }
        if (rowSep == null) {
            body = cleanText(body);
            rowSep = "\n";
        }
        String[] lines = null;
        int pos = 0;
        while (pos <= body.length()) {
            int next = body.indexOf(rowSep, pos);
            if (next < 0) {
                next = body.length();
            }
            String line = body.substring(pos, next);
            if (line.trim().length() > 0) {
                lines = append(lines, line);
            }
            pos = next + rowSep.length();
        }
        return lines == null ? new String[0] : lines;
    }

    /** Rows of a section split on colSep; rowSep is the row separator (null = line break). */
    static String[][] parseTable(String text, String start, String end, String rowSep, String colSep) {
        String[] lines = sectionLines(text, start, end, rowSep);
        if (lines == null) {
            return null;
        }
        String[][] rows = new String[lines.length][];
        for (int i = 0; i < lines.length; ++i) {
            rows[i] = parseList(lines[i], colSep);
        }
        return rows;
    }

    static String[][] parseTable(String text, String start, String end, String colSep) {
        return parseTable(text, start, end, null, colSep);
    }

    static short[][] parseShortTable(String text, String start, String end, String colSep) {
        String[] lines = sectionLines(text, start, end, null);
        if (lines == null) {
            return null;
        }
        short[][] rows = new short[lines.length][];
        for (int i = 0; i < lines.length; ++i) {
            rows[i] = parseShorts(lines[i], colSep);
        }
        return rows;
    }

    /** Rows of a section; every row is split on sep and on ',' ("3=1,0,50" gives {3,1,0,50}). */
    static byte[][] readByteTable(String text, String start, String end, String sep) {
        String[] lines = sectionLines(text, start, end, null);
        if (lines == null) {
            return null;
        }
        byte[][] rows = new byte[lines.length][];
        for (int i = 0; i < lines.length; ++i) {
            String[] cells = parseList(lines[i], sep);
            byte[] row = null;
            for (int c = 0; c < cells.length; ++c) {
                byte[] values = parseByteArray(cells[c], ",");
                for (int k = 0; values != null && k < values.length; ++k) {
                    row = append(row, values[k]);
                }
            }
            rows[i] = row == null ? new byte[0] : row;
        }
        return rows;
    }

    /** One element per line of a section: the text after the first sep (the whole line without sep). */
    static String[] parseList(String text, String start, String end, String sep) {
        String[] lines = sectionLines(text, start, end, null);
        if (lines == null) {
            return null;
        }
        String[] out = new String[lines.length];
        for (int i = 0; i < lines.length; ++i) {
            int at = lines[i].indexOf(sep);
            out[i] = (at < 0 ? lines[i] : lines[i].substring(at + sep.length())).trim();
        }
        return out;
    }

    static short[] parseShortList(String text, String start, String end, String sep) {
        String[] values = parseList(text, start, end, sep);
        if (values == null) {
            return null;
        }
        short[] out = new short[values.length];
        for (int i = 0; i < values.length; ++i) {
            out[i] = parseShort(values[i]);
        }
        return out;
    }

    // ---- splitting and numbers ----

    /** Splits s on sep, keeping empty parts; every part is trimmed. null for null or blank s. */
    static String[] parseList(String s, String sep) {
        if (s == null || s.trim().length() == 0) {
            return null;
        }
        String[] out = null;
        int pos = 0;
        while (true) {
            int next = s.indexOf(sep, pos);
            if (next < 0) {
                out = append(out, s.substring(pos).trim());
                break;
            }
            out = append(out, s.substring(pos, next).trim());
            pos = next + sep.length();
        }
        return out;
    }

    static short[] parseShorts(String s, String sep) {
        String[] parts = parseList(s, sep);
        if (parts == null) {
            return null;
        }
        short[] out = new short[parts.length];
        for (int i = 0; i < parts.length; ++i) {
            out[i] = parseShort(parts[i]);
        }
        return out;
    }

    static byte[] parseByteArray(String s, String sep) {
        String[] parts = parseList(s, sep);
        if (parts == null) {
            return null;
        }
        byte[] out = new byte[parts.length];
        for (int i = 0; i < parts.length; ++i) {
            out[i] = parseByte(parts[i]);
        }
        return out;
    }

    /** Decimal number; 0 for null or bad text. */
    static int parseInt(String s) {
        if (s == null) {
            return 0;
        }
        s = s.trim();
        if (s.startsWith("+")) {
            s = s.substring(1);
        }
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }

    static short parseShort(String s) {
        return (short) parseInt(s);
    }

    static byte parseByte(String s) {
        return (byte) parseInt(s);
    }

    /** 0xRRGGBB, #RRGGBB or decimal; null gives 0. */
    static int parseColor(String s) {
        if (s == null) {
            return 0;
        }
        s = s.trim();
        try {
            if (s.startsWith("0x") || s.startsWith("0X")) {
                return (int) Long.parseLong(s.substring(2), 16);
            }
            if (s.startsWith("#")) {
                return (int) Long.parseLong(s.substring(1), 16);
            }
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }

    // ---- arrays ----

    static short[] append(short[] a, int v) {
        int n = a == null ? 0 : a.length;
        short[] b = new short[n + 1];
        if (a != null) {
            System.arraycopy(a, 0, b, 0, n);
        }
        b[n] = (short) v;
        return b;
    }

    static byte[] append(byte[] a, int v) {
        int n = a == null ? 0 : a.length;
        byte[] b = new byte[n + 1];
        if (a != null) {
            System.arraycopy(a, 0, b, 0, n);
        }
        b[n] = (byte) v;
        return b;
    }

    static String[] append(String[] a, String v) {
        int n = a == null ? 0 : a.length;
        String[] b = new String[n + 1];
        if (a != null) {
            System.arraycopy(a, 0, b, 0, n);
        }
        b[n] = v;
        return b;
    }

    static boolean[] append(boolean[] a, boolean v) {
        int n = a == null ? 0 : a.length;
        boolean[] b = new boolean[n + 1];
        if (a != null) {
            System.arraycopy(a, 0, b, 0, n);
        }
        b[n] = v;
        return b;
    }

    static byte[][] append(byte[][] a, byte[] v) {
        int n = a == null ? 0 : a.length;
        byte[][] b = new byte[n + 1][];
        if (a != null) {
            System.arraycopy(a, 0, b, 0, n);
        }
        b[n] = v;
        return b;
    }

    static short[][] append(short[][] a, short[] v) {
        int n = a == null ? 0 : a.length;
        short[][] b = new short[n + 1][];
        if (a != null) {
            System.arraycopy(a, 0, b, 0, n);
        }
        b[n] = v;
        return b;
    }

    static boolean contains(short[] a, int v) {
        for (int i = 0; a != null && i < a.length; ++i) {
            if (a[i] == v) {
                return true;
            }
        }
        return false;
    }

    /** Copy of a without the first element equal to v. */
    static short[] remove(short[] a, short v) {
        if (a == null) {
            return null;
        }
        for (int i = 0; i < a.length; ++i) {
            if (a[i] == v) {
                short[] b = new short[a.length - 1];
                System.arraycopy(a, 0, b, 0, i);
                System.arraycopy(a, i + 1, b, i, a.length - 1 - i);
                return b;
            }
        }
        return a;
    }

    /** true when every slot holds value (all material slots empty). */
    static boolean isIdenticalMaterials(short[] slots, int value) {
        for (int i = 0; slots != null && i < slots.length; ++i) {
            if (slots[i] != value) {
                return false;
            }
        }
        return true;
    }

    /** Number of digit cells for v, the minus sign included. */
    static int digitCount(int v) {
        return String.valueOf(v).length();
    }

    static boolean isKeyDown(int keys, int action) {
        return (keys & (1 << action)) != 0;
    }

    // ---- text wrapping ----

    static String[] wrapText(String text, int width) {
        return wrapText(text, null, width);
    }

    /** Splits text on sep and on line breaks, skips empty parts and wraps each part to width pixels. */
    static String[] wrapText(String text, String sep, int width) {
        if (text == null) {
            return null;
        }
        text = cleanText(text);
        if (sep != null) {
            sep = cleanText(sep);
        }
        String[] lines = null;
        int pos = 0;
        while (pos <= text.length()) {
            int next = text.indexOf('\n', pos);
            if (sep != null && sep.length() > 0) {
                int at = text.indexOf(sep, pos);
                if (at >= 0 && (next < 0 || at < next)) {
                    next = at;
                }
            }
            int skip = 1;
            if (next < 0) {
                next = text.length();
            } else if (text.charAt(next) != '\n') {
                skip = sep.length();
            }
            String part = text.substring(pos, next).trim();
            if (part.length() > 0) {
                lines = wrapPart(lines, part, width);
            }
            pos = next + skip;
        }
        return lines == null ? new String[0] : lines;
    }

    private static String[] wrapPart(String[] lines, String part, int width) {
        int start = 0;
        int lineWidth = 0;
        int wordStart = -1;
        for (int i = 0; i < part.length(); ++i) {
            char c = part.charAt(i);
            boolean latin = c > ' ' && c < 128;
            if (latin && (i == 0 || part.charAt(i - 1) <= ' ' || part.charAt(i - 1) >= 128)) {
                wordStart = i;
            }
            int cw = font.charWidth(c);
            if (lineWidth + cw > width && i > start) {
                // a latin word moves whole to the next line when it does not start the line
                int cut = latin && wordStart > start ? wordStart : i;
                lines = append(lines, part.substring(start, cut).trim());
                start = cut;
                if (c == ' ' && cut == i) {
                    start = i + 1;
                    lineWidth = 0;
                    continue;
                }
                lineWidth = font.substringWidth(part, start, i - start);
            }
            lineWidth += cw;
        }
        if (start < part.length()) {
            lines = append(lines, part.substring(start).trim());
        }
        return lines;
    }

    // ---- drawing ----

    private static int alignX(int x, int w, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - w / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return x - w;
        }
        return x;
    }

    private static int alignY(int y, int h, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - h / 2;
        }
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            return y - h;
        }
        return y;
    }

    /** Draws cell frame of a sheet cut into fw x fh cells, row-major. */
    static void drawTile(Graphics g, Image sheet, int fw, int fh, int frame, int x, int y, int anchor, int transform) {
        if (sheet == null) {
            return;
        }
        int cols = sheet.getWidth() / fw;
        if (cols < 1) {
            cols = 1;
        }
        g.drawRegion(sheet, frame % cols * fw, frame / cols * fh, fw, fh, transform, x, y, anchor);
    }

    /** Draws v with a digit sheet; the anchor applies to the whole number. */
    static void drawNumber(Graphics g, int v, int x, int y, Image digits, int dw, int dh, int anchor) {
        String s = String.valueOf(v);
        x = alignX(x, s.length() * dw, anchor);
        y = alignY(y, dh, anchor);
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            int frame = c == '-' ? MINUS_FRAME : c - '0';
            drawTile(g, digits, dw, dh, frame, x + i * dw, y, Graphics.LEFT | Graphics.TOP, 0);
        }
    }

    /** Draws the cells side by side as one run; the anchor applies to the whole run. */
    static void drawSprites(Graphics g, Image sheet, int cw, int ch, short[] cells, int x, int y, int transform, int anchor) {
        if (cells == null) {
            return;
        }
        x = alignX(x, cells.length * cw, anchor);
        y = alignY(y, ch, anchor);
        for (int i = 0; i < cells.length; ++i) {
            drawTile(g, sheet, cw, ch, cells[i], x + i * cw, y, Graphics.LEFT | Graphics.TOP, transform);
        }
    }

    /** Text with a one-pixel shadow to the lower right. */
    static void drawShadowText(Graphics g, String s, int x, int y, int color, int shadow, int anchor) {
        g.setFont(font);
        g.setColor(shadow);
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /** Text with a one-pixel edge all round. */
    static void drawOutlinedString(Graphics g, String s, int x, int y, int color, int edge, int anchor) {
        g.setFont(font);
        g.setColor(edge);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }
}
