package unnamed;

import javax.microedition.lcdui.Graphics;

/** An object placed in a scene: its foot point (x, y), its height and its animation. */
abstract class Widget {
    short x;
    short y;
    short height;
    /** Kind of object; 21 stands taller, markers above it move down */
    byte type;
    AnimPlayer anim;
    /** Set by a marker once its animation has played out */
    boolean playedOut;

    /** {left, top, width, height} of the object, or null when it takes no room. */
    public short[] getBounds() {
        return null;
    }

    /** Points of the object for the given key, or null when it has none. */
    public short[] getPoints(int key) {
        return null;
    }

    /** Drawn after every object of the scene. */
    public void paintOverlay(Graphics g) {
    }

    public void paint(Graphics g) {
        if (anim != null) {
            anim.setPosition(x, y);
            anim.paint(g);
        }
    }
}
