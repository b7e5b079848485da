package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/** The game's MIDlet: starts the canvas, the logos, the title menu and the game. */
public final class Main extends MIDlet {
    static Main midlet;
    static Display display;

    public Main() {
        midlet = this;
    }

    protected void startApp() throws MIDletStateChangeException {
        if (display == null) {
            display = Display.getDisplay(this);
            AppHost host = new AppHost();
            display.setCurrent(host);
            GameConfig.load();
            host.slideShow = new SlideShowScreen();
            host.start();
        } else {
            display.setCurrent(AppHost.instance);
        }
    }

    protected void pauseApp() {
    }

    /** After the logos: the title menu. */
    void showMenu() {
        AppHost.instance.slideShow = null;
        AppHost.instance.menuShown = true;
    }

    /** After the logos, when Config.soundSetEnabled: ask whether to play sound, then the title menu. */
    void showSoundSet() {
        showMenu();
    }

    void stopThread() {
        AppHost.instance.running = false;
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        stopThread();
        notifyDestroyed();
    }
}
