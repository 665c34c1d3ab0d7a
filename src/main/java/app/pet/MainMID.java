package app.pet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: opens the store, shows the canvas with the main menu, starts the menu music when
 * sound is on and starts the frame loop.
 */
public class MainMID extends MIDlet {
    /**
     * Saved progress, one RMS record per key.
     */
    public static GameStore store;
    private MainCanvas canvas;

    protected void startApp() {
        // startApp runs again after a pause; the game then simply goes on.
        if (this.canvas != null) {
            return;
        }
        store = new GameStore();
        store.open();
        this.canvas = new MainCanvas(this);
        Display.getDisplay(this).setCurrent(this.canvas);
        this.canvas.setScreen(new GameMenuScreen());
        if (GameConfig.soundOn) {
            GameConfig.musicTrack = 0;
            MediaController.player.load(GameConfig.musicTrack);
            MediaController.player.play();
        }
        this.canvas.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        this.canvas.stop();
        MediaController.player.stop();
        store.close();
    }

    /**
     * Ends the MIDlet.
     */
    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
