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
        short y = (short) (parent.y - parent.height + 3);
        if (parent.type == 21) {
            y += 28;
        }
        anim.setPosition(x, y);
        anim.draw(g);
        if ((AppHost.canvas.frameCount % 3) == 0) {
            if (anim.getFrame() < anim.getFrameCount() - 1) {
                anim.setLooping(false);
                return;
            }
            if (delayCounter < 0) {
                ++delayCounter;
                anim.setFrame(0);
                return;
            }
            for (short i = 0; AppHost.canvas.game.widgetList != null && AppHost.canvas.game.widgetList.widgets != null && i < AppHost.canvas.game.widgetList.widgets.length; ++i) {
                if ((SelectorItem) AppHost.canvas.game.widgetList.widgets[i] == this) {
                    ((SelectorItem) AppHost.canvas.game.widgetList.widgets[i]).centerText = true;
                    AppHost.canvas.game.screen.setFocus(2);
                }
            }
        }
    }
}
