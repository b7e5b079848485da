package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The data of one .av animation, cached by ResourceCache and played by AnimPlayer.
 * An .av file is UTF-8 text, one entry a line:
 *   img=a.png,b.png     the pictures, in the pictures folder given to setup
 *   frame=0,-16,-32     a frame: picture index, x and y of its top-left corner from the clip position
 *   action=0,1,2        an action: its frames in play order (the first action line is action 0)
 */
public final class Player {
    String uri;
    String[] imageNames;
    Image[] images;
    /** {picture, dx, dy} per frame */
    short[][] frames;
    /** frame indices per action */
    short[][] actions;
    private String[] swapFrom;
    private String[] swapTo;

    public boolean open(String uri) {
        byte[] data = DrawUtil.readResource(uri);
        if (data == null) {
            return false;
        }
        this.uri = uri;
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (Exception e) {
            text = new String(data);
        }
        frames = new short[0][];
        actions = new short[0][];
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            start = end + 1;
            int eq = line.indexOf('=');
            if (line.startsWith("#") || eq < 0) {
                continue;
            }
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            if (key.equals("img")) {
                imageNames = DrawUtil.parseList(value, ",");
            } else if (key.equals("frame")) {
                frames = DrawUtil.append(frames, DrawUtil.parseShorts(value, ","));
            } else if (key.equals("action")) {
                actions = DrawUtil.append(actions, DrawUtil.parseShorts(value, ","));
            }
        }
        return imageNames != null && frames.length > 0 && actions.length > 0;
    }

    /**
     * Loads the pictures from the folder picsDir. A picture named in swapFrom is replaced by the one at the
     * same index of swapTo; with toColors the pictures' palettes are recoloured (fromColors null: every colour).
     */
    public void setup(String picsDir, String[] swapFrom, String[] swapTo, int[] fromColors, int[] toColors, int tier, boolean loop, boolean flag, int cacheTier) {
        this.swapFrom = swapFrom;
        this.swapTo = swapTo;
        if (!picsDir.endsWith("/")) {
            picsDir = picsDir + "/";
        }
        images = new Image[imageNames.length];
        for (int i = 0; i < imageNames.length; ++i) {
            String name = imageNames[i];
            for (int j = 0; swapFrom != null && j < swapFrom.length; ++j) {
                if (swapFrom[j].equals(name)) {
                    name = swapTo[j];
                }
            }
            String path = picsDir + name;
            if (toColors == null) {
                images[i] = ResourceCache.loadImage(path, cacheTier);
            } else {
                byte[] data = PngImageTool.replaceColors(ResourceCache.loadBytes(path, -1), fromColors, toColors);
                if (data != null) {
                    images[i] = Image.createImage(data, 0, data.length);
                }
            }
        }
    }

    public boolean matches(String uri, String[] swapFrom, String[] swapTo) {
        return this.uri.equals(uri) && same(this.swapFrom, swapFrom) && same(this.swapTo, swapTo);
    }

    private static boolean same(String[] a, String[] b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; ++i) {
            if (!a[i].equals(b[i])) {
                return false;
            }
        }
        return true;
    }
}
