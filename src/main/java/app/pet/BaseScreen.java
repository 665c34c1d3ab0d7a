package app.pet;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Superclass of every screen. MainCanvas sets canvas and graphics when it switches to a screen,
 * calls onEnter before the screen's first frame, then paint once per frame, and hands key and
 * pointer events to the current screen.
 */
public abstract class BaseScreen {
    public MainCanvas canvas;
    /**
     * Graphics of the canvas's off-screen image; everything a screen draws goes there.
     */
    public Graphics graphics;

    /**
     * Images loaded so far, by name. GameSession.releaseResources empties it.
     */
    static Hashtable images = new Hashtable();

    /**
     * Loads "/name" from the jar once and keeps it. Returns null when it cannot be read.
     */
    public static Image loadImage(String name) {
        Image image = (Image) images.get(name);
        if (image == null) {
            try {
                image = Image.createImage("/" + name);
                images.put(name, image);
            } catch (Exception e) {
                return null;
            }
        }
        return image;
    }

    public static boolean hasAction(int[] actions, int action) {
        for (int i = 0; i < actions.length; ++i) {
            if (actions[i] == action) {
                return true;
            }
        }
        return false;
    }

    /**
     * The touch keys at a point: 0 up, 1 down, 2 left, 3 right, 5 select, 7 back, 8 left soft
     * key. The bottom 25 px hold the soft keys where the screens draw their hints: the left
     * third is the left soft key, the middle select and the right third back. Above them the
     * left and right quarters are left and right, and the middle column is up in its top third,
     * down in its bottom third and select between.
     */
    public int[] toActions(int x, int y) {
        int width = GameConfig.screenWidth;
        int height = GameConfig.screenHeight;
        if (y >= height - 25) {
            if (x < width / 3) {
                return new int[]{8};
            }
            return new int[]{x < width * 2 / 3 ? 5 : 7};
        }
        if (x < width / 4) {
            return new int[]{2};
        }
        if (x >= width * 3 / 4) {
            return new int[]{3};
        }
        if (y < height / 3) {
            return new int[]{0};
        }
        return new int[]{y < height * 2 / 3 ? 5 : 1};
    }

    public abstract void onKeyPressed(int keyCode);

    public abstract void onKeyReleased(int keyCode);

    public abstract void onEnter();

    public abstract void onPointerPressed(int x, int y);

    public abstract void onPointerReleased(int x, int y);

    public abstract void paint();
}
