/*
 * Plays a selector animation pinned to a parent widget's position. On every third tick it advances
 * one frame. On the last frame it either restarts while delayCounter is negative, or marks itself
 * played out in the game screen's widget list and sets the panel to mode 2.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SelectorItem extends Widget {

    Widget parent;
    private short delayCounter;

    public SelectorItem(Widget parent, AnimPlayer selectorAnim) {
        this.parent = parent;
        this.anim = selectorAnim;
    }

    public final short[] getBounds() {
        return null;
    }

    public final short[] getPoints(int key) {
        return null;
    }

    public final void paintOverlay(Graphics g) {
    }

    public final void paint(Graphics g) {
        short x = (short) (parent.x + 6);
        // Placed above the parent by the parent's height, plus 3; parents of type 21 move it 28
        // pixels lower.
        short y = (short) (parent.y - parent.height + 3);
        if (parent.type == 21) {
            y += 28;
        }
        anim.setPosition(x, y);
        anim.paint(g);
        if ((AppHost.instance.tick % 3) == 0) {
            if (anim.currentFrame() < anim.frameCount() - 1) {
                anim.advance(false);
                return;
            }
            // Each restart raises delayCounter by one, so a value of -n gives n extra loops.
            if (delayCounter < 0) {
                ++delayCounter;
                anim.setFrame(0);
                return;
            }
            for (short i = 0; AppHost.instance.gameScreen.widgetList != null && AppHost.instance.gameScreen.widgetList.widgets != null && i < AppHost.instance.gameScreen.widgetList.widgets.length; ++i) {
                if (AppHost.instance.gameScreen.widgetList.widgets[i] == this) {
                    AppHost.instance.gameScreen.widgetList.widgets[i].playedOut = true;
                    AppHost.instance.gameScreen.panel.setMode(2);
                }
            }
        }
    }
}
