/*
 * Loads animation data through ResourceCache.openPlayer and keeps the current action and frame
 * index for it. Paint draws the image of that frame at the stored or given position, moved by the
 * frame's offsets and flipped when mirrored. A player whose data is missing draws nothing and
 * reports one action of one frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Plays an .av animation (see Player) at a position: one action at a time, one frame per advance. */
public final class AnimPlayer {
    short x;
    short y;
    boolean mirrored;
    boolean visible = true;
    private Player data;
    private int action;
    private int frame;
    private int priority;

    public void load(String av, String pics, int tier) {
        if (pics == null) {
            // With no pics folder, the folder "pics/" beside the .av is used, so "anims/hero.av"
            // gives "anims/pics/"; a path with no '/' gives plain "pics/".
            pics = av.substring(0, av.lastIndexOf('/') + 1) + "pics/";
        }
        data = ResourceCache.openPlayer(av, pics, null, null, null, null, tier, false, false, tier);
        reset();
    }

    public void load(String av, int tier) {
        load(av, null, tier);
    }

    public void loadTinted(String av, String pics, String[] swapFrom, String[] swapTo, int[] fromColors, int[] toColors, int tier) {
        data = ResourceCache.openPlayer(av, pics, swapFrom, swapTo, fromColors, toColors, tier, false, false, -1);
        reset();
    }

    public void loadWithSwaps(String av, String pics, String[] swapFrom, String[] swapTo, int tier) {
        data = ResourceCache.openPlayer(av, pics, swapFrom, swapTo, null, null, tier, false, false, tier);
        reset();
    }

    private void reset() {
        action = 0;
        frame = 0;
        // Data without images is dropped, so paint returns early and frameCount reports 1 instead
        // of reading the tables.
        if (data != null && data.images == null) {
            data = null;
        }
    }

    /** Switches to action a; the same action goes on from its current frame. */
    public void setAction(int a) {
        // Unloaded data and out-of-range actions are ignored, so action always indexes
        // data.actions.
        if (a != action && data != null && a >= 0 && a < data.actions.length) {
            action = a;
            frame = 0;
        }
    }

    public int getPose() {
        return action;
    }

    public void setFrame(int f) {
        frame = f;
    }

    public int currentFrame() {
        return frame;
    }

    public int frameCount() {
        return frameCount(action);
    }

    public int frameCount(int a) {
        return data == null ? 1 : data.actions[a].length;
    }

    public int animCount() {
        return data == null ? 1 : data.actions.length;
    }

    /** One frame on; without loop the last frame stays. */
    public void advance(boolean loop) {
        // With 4 frames, frame 3 either stays or wraps back to 0.
        if (frame < frameCount() - 1) {
            ++frame;
        } else if (loop) {
            frame = 0;
        }
    }

    public void setSelection(int f, int direction) {
        setFrame(f);
    }

    public void setPriority(int p) {
        priority = p;
    }

    public void setPosition(int px, int py) {
        x = (short) px;
        y = (short) py;
    }

    public void paint(Graphics g) {
        paintAt(g, x, y);
    }

    public void paintAt(Graphics g, int px, int py) {
        if (data == null || !visible) {
            return;
        }
        // setFrame accepts any value, so the frame is clamped to the action's last one; f holds
        // the image index, then the x and y offsets.
        short[] f = data.frames[data.actions[action][Math.min(frame, frameCount() - 1)]];
        Image image = data.images[f[0]];
        if (image == null) {
            return;
        }
        if (mirrored) {
            // Anchor 20 is TOP|LEFT, and transform 2 is the horizontal mirror. The offset is
            // reflected about px: with px 100, x offset 10 and width 30, the image spans 60 to 90
            // instead of 110 to 140.
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, px - f[1] - image.getWidth(), py + f[2], 20);
        } else {
            g.drawImage(image, px + f[1], py + f[2], 20);
        }
    }

    /** {x, y, w, h} of the current frame relative to the clip position */
    public short[] frameBounds(int kind) {
        // kind is not used.
        return actionFrameBounds(action, frame);
    }

    public short[] actionFrameBounds(int a, int f) {
        if (data == null) {
            return null;
        }
        short[] fr = data.frames[data.actions[a][Math.min(f, data.actions[a].length - 1)]];
        Image image = data.images[fr[0]];
        if (image == null) {
            return null;
        }
        return new short[]{fr[1], fr[2], (short) image.getWidth(), (short) image.getHeight()};
    }

    public void drawDebug(Graphics g) {
        short[] b = frameBounds(1);
        if (b != null) {
            g.setColor(0xff0000);
            // The rectangle uses the unmirrored offsets even when mirrored is set.
            g.drawRect(x + b[0], y + b[1], b[2], b[3]);
        }
    }
}
