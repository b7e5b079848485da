package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Images shared between screens.
 */
public final class ImageCache {

    /** /sys/arrow11.png: up and down arrows stacked, loaded by the title menu. */
    static Image arrowImage;
}
