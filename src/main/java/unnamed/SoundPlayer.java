package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

/** One piece of music played through the Mobile Media API from a resource. */
final class SoundPlayer {
    private javax.microedition.media.Player player;

    /**
     * Starts the piece name, loops times (-1 = endlessly). A bare name is looked up under /music/ (as .mid
     * when it has no extension). A missing or unplayable file leaves the music off.
     */
    SoundPlayer(String name, int loops) {
        String path = pathOf(name);
        InputStream in = getClass().getResourceAsStream(path);
        if (in == null) {
            return;
        }
        try {
            player = Manager.createPlayer(in, typeOf(path));
            player.realize();
            player.prefetch();
            player.setLoopCount(loops == 0 ? 1 : loops);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
            stop();
        }
    }

    void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            player.close();
            player = null;
        }
    }

    /** Volume 0..100 of the music. */
    void setVolume(int v) {
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(v < 0 ? 0 : (v > 100 ? 100 : v));
            }
        }
    }

    private static String pathOf(String name) {
        String path = name.startsWith("/") ? name : "/music/" + name;
        if (path.indexOf('.', path.lastIndexOf('/')) < 0) {
            path += ".mid";
        }
        return path;
    }

    private static String typeOf(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".wav")) {
            return "audio/x-wav";
        }
        if (p.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        if (p.endsWith(".amr")) {
            return "audio/amr";
        }
        return "audio/midi";
    }
}
