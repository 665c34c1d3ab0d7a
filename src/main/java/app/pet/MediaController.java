package app.pet;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the looping background music: track 0 in the menus, 1 in battle. Where the handset
 * cannot play it, the game stays silent.
 */
public class MediaController {
    public static MediaController player = new MediaController();

    private static final String[] TRACKS = new String[]{"/menu.mid", "/battle.mid"};

    private Player music;

    /**
     * Stops the track that is loaded and makes the given one ready to play.
     */
    public void load(int track) {
        stop();
        if (this.music != null) {
            this.music.close();
            this.music = null;
        }
        try {
            InputStream in = getClass().getResourceAsStream(TRACKS[track]);
            Player loaded = Manager.createPlayer(in, "audio/midi");
            loaded.realize();
            loaded.setLoopCount(-1);
            loaded.prefetch();
            this.music = loaded;
        } catch (Exception e) {
            System.out.println("music " + track + " unavailable: " + e);
        }
    }

    public void play() {
        try {
            if (this.music != null) {
                this.music.start();
            }
        } catch (Exception e) {
            System.out.println("music unavailable: " + e);
        }
    }

    public void stop() {
        try {
            if (this.music != null) {
                this.music.stop();
            }
        } catch (Exception e) {
            System.out.println("music unavailable: " + e);
        }
    }
}
