/*
 * Animates rain over a rectangle. setup scatters n slanted streaks with random positions, speeds
 * and lengths, and each draw call both paints the streaks and moves them one step, so draw must
 * follow setup. Before setup, draw does nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** Rain over an area: n slanted streaks that fall and come back in at the top. */
final class Transition {
    private int left;
    private int top;
    private int width;
    private int height;
    private short[] dropX;
    private short[] dropY;
    private byte[] speed;
    private byte[] length;

    Transition() {
    }

    void setup(int x, int y, int w, int h, int n) {
        left = x;
        top = y;
        width = w;
        height = h;
        dropX = new short[n];
        dropY = new short[n];
        speed = new byte[n];
        length = new byte[n];
        for (int i = 0; i < n; i++) {
            // x is spread over w plus a third of h because each drop drifts left by a third of
            // what it falls, so drops starting right of the area still slant into it.
            dropX[i] = (short) (x + BorderDrawer.randomInt(0, w + h / 3));
            dropY[i] = (short) (y + BorderDrawer.randomInt(0, h));
            speed[i] = (byte) BorderDrawer.randomInt(8, 14);
            length[i] = (byte) BorderDrawer.randomInt(6, 14);
        }
    }

    void draw(Graphics g) {
        if (dropX == null) {
            return;
        }
        g.setClip(left, top, width, height);
        g.setColor(0xb4c8dc);
        for (int i = 0; i < dropX.length; i++) {
            // The streak leans left by a third of its length, which matches the motion below: it
            // moves speed down and speed/3 left per frame.
            g.drawLine(dropX[i], dropY[i], dropX[i] - length[i] / 3, dropY[i] + length[i]);
            dropY[i] += speed[i];
            dropX[i] -= speed[i] / 3;
            // A drop that leaves through the bottom or the left edge restarts above the top, at
            // top minus its length, so it slides into view instead of appearing whole.
            if (dropY[i] > top + height || dropX[i] < left) {
                dropX[i] = (short) (left + BorderDrawer.randomInt(0, width + height / 3));
                dropY[i] = (short) (top - length[i]);
            }
        }
        // Restores the full-screen clip so later painting is not limited to the rain area.
        g.setClip(0, 0, AppHost.screenWidth, AppHost.screenHeight);
    }
}
