/*
 * Shows the startup sequence of logo images and AV animations. The lists come from GameConfig when
 * it loaded logo names, and from Config otherwise. paint loads each entry on its first frame,
 * draws it and calls advance, which times the entry against durations[index] in milliseconds.
 * After the last entry it opens the sound settings screen when that is enabled, and the menu
 * otherwise.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SlideShowScreen {
    /** 要显示的图片路径 */
    private String[] paths;
    /** 每一项是否已加载 */
    private boolean[] shown;
    /** 当前展示的图片的索引 */
    private byte index;
    /** 每张图的展示时长 */
    private short[] durations;
    /** 每张图的背景色 */
    private int[] colors;

    private Image image;
    private AnimPlayer animation;
    private long startTime;
    private boolean timerStarted;

    /**
     * paths, durations and colors share one index, so each list needs an entry for every path.
     */
    public SlideShowScreen() {
        if (GameConfig.logoNames != null) {
            paths = GameConfig.logoNames;
            durations = GameConfig.logoTimes;
            colors = GameConfig.logoBgColors;
        } else {
            paths = Config.slideNames;
            durations = Config.slideDurations;
            colors = Config.slideColors;
        }
        if (paths != null) {
            shown = new boolean[paths.length];
        }
    }

    public final void paint(Graphics g) {
        if (colors != null) {
            g.setColor(colors[index]);
        } else {
            g.setColor(0xff9000);
        }
        g.setClip(0, 0, AppHost.instance.getWidth(), AppHost.instance.getHeight());
        g.fillRect(0, 0, AppHost.instance.getWidth(), AppHost.instance.getHeight());
        // Each entry is loaded only once; because shown is set even when loading yields nothing, a
        // load is never retried.
        if (!shown[index]) { // 尚未加载时先加载资源
            if (paths[index].toLowerCase().endsWith(".av")) {
                animation = new AnimPlayer();
                animation.load(paths[index], 1);
                animation.setPosition(AppHost.instance.getWidth() / 2, AppHost.instance.getHeight() / 2);
            } else if (paths[index].toLowerCase().endsWith(".gf") || paths[index].toLowerCase().endsWith(".png")) {
                image = ResourceCache.loadImage(paths[index], 1);
                startTime = System.currentTimeMillis();
            }
            shown[index] = true;
        }
        if (paths[index].toLowerCase().endsWith(".gf") || paths[index].toLowerCase().endsWith(".png")) {
            if (image != null) {
                g.drawImage(image, AppHost.instance.getWidth()/2, AppHost.instance.getHeight()/2, (Graphics.HCENTER | Graphics.VCENTER));
            }
            advance();
        } else if (paths[index].toLowerCase().endsWith(".av") && animation != null) {
            animation.paint(g);
            // An AV plays at one frame per third tick, and its duration starts timing only after
            // the last frame is reached.
            if (animation.currentFrame() < animation.frameCount(0) - 1) {
                if ((AppHost.instance.tick % 3) == 0) {
                    animation.advance(false);
                }
            } else {
                advance();
            }
        }
    }

    /**
     * The first call stamps the start time; later calls compare the elapsed time with the entry's
     * duration. E.g. with durations {2000, 1500}, entry 0 stays until more than 2000 ms have
     * passed, then the timer restarts for entry 1. On the last entry the index does not change, so
     * the closing call repeats on each later paint while this screen is still drawn.
     */
    private void advance() {
        if (!timerStarted) {
            startTime = System.currentTimeMillis();
            timerStarted = true;
        } else {
            if (System.currentTimeMillis() - startTime > durations[index]) {
                if (index < paths.length - 1) {
                    ++index;
                    timerStarted = false;
                } else {
                    if (Config.soundSetEnabled) {
                        Main.midlet.showSoundSet();
                    } else {
                        Main.midlet.showMenu();
                    }
                }
            }
        }
    }

}
