/*
 * Holds the objects of the open scene in an array that is replaced on every add and remove.
 * Insertion order is paint order. paint runs two passes so that each overlay lands above every
 * object's body.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** The objects of the open scene, painted in list order. */
final class WidgetList {
    Widget[] widgets;

    void add(Widget w) {
        // A null array stands for the empty list, so the first add creates a one-element array.
        Widget[] list = new Widget[widgets == null ? 1 : widgets.length + 1];
        if (widgets != null) {
            System.arraycopy(widgets, 0, list, 0, widgets.length);
        }
        list[list.length - 1] = w;
        widgets = list;
    }

    void remove(Widget w) {
        if (widgets == null) {
            return;
        }
        // Counts the entries that are not w, compared by reference. Every copy of w is dropped,
        // and when none match, the array is kept as it is.
        int n = 0;
        for (int i = 0; i < widgets.length; i++) {
            if (widgets[i] != w) {
                n++;
            }
        }
        if (n == widgets.length) {
            return;
        }
        if (n == 0) {
            // Removing the last object returns the list to null, which is the empty state that add
            // and paint expect.
            widgets = null;
            return;
        }
        Widget[] list = new Widget[n];
        n = 0;
        for (int i = 0; i < widgets.length; i++) {
            if (widgets[i] != w) {
                list[n++] = widgets[i];
            }
        }
        widgets = list;
    }

    void paint(Graphics g) {
        for (int i = 0; widgets != null && i < widgets.length; i++) {
            widgets[i].paint(g);
        }
        for (int i = 0; widgets != null && i < widgets.length; i++) {
            widgets[i].paintOverlay(g);
        }
    }
}
