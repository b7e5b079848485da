package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The game's full-screen canvas: the frame loop, key input and the screen that is showing. */
public final class AppHost extends Canvas implements Runnable {
    static AppHost instance;
    static short screenWidth;
    static short screenHeight;
    static Random random = new Random();
    /** Frame counter */
    short tick;
    /** Oscillating x offset of bobbing arrows */
    int arrowOffset;
    /** true: the screens draw no soft-key captions */
    boolean softKeysHidden;
    /** Held game actions, bit 1 << action */
    int keys;
    Image loadedImage;
    SlideShowScreen slideShow;
    boolean menuShown;
    volatile boolean running;

    AppHost() {
        instance = this;
        setFullScreenMode(true);
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
    }

    void start() {
        running = true;
        new Thread(this).start();
    }

    public void run() {
        while (running) {
            long began = System.currentTimeMillis();
            ++tick;
            arrowOffset = (tick >> 1) % 4;
            repaint();
            serviceRepaints();
            long wait = 60 - (System.currentTimeMillis() - began);
            try {
                Thread.sleep(wait > 10 ? wait : 10);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void sizeChanged(int w, int h) {
        screenWidth = (short) w;
        screenHeight = (short) h;
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (slideShow != null) {
            slideShow.paint(g);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
    }

    /** The key as the screens test it: game actions, '*' 42, '#' 35 and the soft keys KeyCodes.SELECT / CANCEL. */
    int translate(int keyCode) {
        if (keyCode == KeyCodes.SELECT || keyCode == KeyCodes.CANCEL || keyCode == KEY_STAR || keyCode == KEY_POUND) {
            return keyCode;
        }
        try {
            int action = getGameAction(keyCode);
            if (action != 0) {
                return action;
            }
        } catch (IllegalArgumentException e) {
        }
        return keyCode;
    }

    protected void keyPressed(int keyCode) {
        int key = translate(keyCode);
        if (key > 0 && key < 32) {
            keys |= 1 << key;
        }
    }

    protected void keyReleased(int keyCode) {
        int key = translate(keyCode);
        if (key > 0 && key < 32) {
            keys &= ~(1 << key);
        }
    }
}
