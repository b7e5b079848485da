package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/*
 * Text, parse, resource and draw utilities.
 *
 * Data text syntax (UTF-8 .txt files):
 *   key=value          one value per line; the key must start the line (leading blanks allowed)
 *                      and match the whole key; the value is the rest of the line, trimmed
 *   a,b,c              list values are separated by ','
 *   name: ... nameEnd  a section is the text between a start tag and an end tag (both given by the caller)
 *   rows of a table    one row per non-empty line of a section, cells split on the caller's separator (tab)
 * An absent key gives null for texts and arrays and 0 for numbers.
 */
public final class DrawUtil {

    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    static short fontHeight = (short) font.getHeight();
    static int charWidth = font.charWidth((char) 0x4e00);

    /** Key for shifted text files; null = every byte was stored minus 10. */
    static byte[] textKey;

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

    // ---- key/value text ----

    static String section(String text, String start, String end) {
        if (text == null) {
            return null;
        }
        int from = text.indexOf(start);
        if (from < 0) {
            return null;
        }
        from += start.length();
        int to = text.indexOf(end, from);
        if (to < 0) {
            return null;
        }
        return text.substring(from, to);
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

    // ---- splitting and numbers ----

    /** Splits s on sep; every part is trimmed. null for null or empty s. */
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

    static int parseInt(String s) {
        if (s == null) {
            return 0;
        }
        s = s.trim();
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
}
