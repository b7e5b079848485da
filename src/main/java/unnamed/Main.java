package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/** The game's MIDlet: starts the canvas, the logos, the title menu and the game. */
public final class Main extends MIDlet {
    static Main midlet;
    static Display display;
    static SoundPlayer soundPlayer;
    boolean newGameFlag;
    boolean continueFlag;
    long lastPlayTime;
    /** Save slot that continueGame loads */
    byte saveSlot;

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

    /** The title menu; its resources load off the frame thread so that the loading bar moves. */
    void showMenu() {
        final GameMenu menu = new GameMenu();
        menu.start();
        AppHost.instance.slideShow = null;
        AppHost.instance.gameMenu = menu;
        new Thread() {
            public void run() {
                menu.loadMenu();
            }
        }.start();
    }

    /** After the logos: asks whether to play sound, then the title menu. */
    void showSoundSet() {
        AppHost.instance.slideShow = null;
        AppHost.instance.soundPrompt = true;
    }

    /** A new game: its state from the data files, then the card of chapter 1. */
    void newGame() {
        newGameFlag = false;
        AppHost host = AppHost.instance;
        GameData.newGame();
        host.gameScreen = new GameScreen();
        ChapterScreen chapter = new ChapterScreen();
        if (chapter.showChapter("/bin/chapter.txt", 1)) {
            host.chapterScreen = chapter;
        } else {
            host.gameScreen.openScene((byte) 0);
        }
        host.gameMenu = null;
    }

    /** Loads save slot saveSlot and goes on in its scene (loadRecord restores gameScreen.sceneId). */
    void continueGame() {
        continueFlag = false;
        AppHost host = AppHost.instance;
        GameScreen last = host.gameScreen;
        host.gameScreen = new GameScreen();
        if (!GameData.loadRecord(saveSlot)) {
            host.gameScreen = last;
            host.showMessage("读取记录失败", true);
            return;
        }
        stopMusic();
        host.gameScreen.openSceneAt(host.gameScreen.sceneId, host.gameScreen.entry);
        host.gameMenu = null;
    }

    void playMusic(String name, int loops, int volume) {
        stopMusic();
        if (name != null && !name.equals("") && Config.musicOn) {
            soundPlayer = new SoundPlayer(name, loops);
            soundPlayer.setVolume(volume);
        }
    }

    void stopMusic() {
        if (soundPlayer != null) {
            soundPlayer.stop();
            soundPlayer = null;
        }
    }

    void stopThread() {
        AppHost.instance.running = false;
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        stopMusic();
        stopThread();
        notifyDestroyed();
    }
}
