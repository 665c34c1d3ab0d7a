package app.pet;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts MainMID in the headless emulator with the game's device, stops its frame
 * loop so that a test steps frames itself, and sends key codes and pointer presses to the canvas.
 */
final class Phone {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int CONFIRM = -21;
    static final int BACK = -22;

    final MainMID midlet;
    final MainCanvas canvas;

    private Phone(MainMID midlet, MainCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    /**
     * A fresh start: empty record store, sound on, campaign mode.
     */
    static Phone start() {
        return start("memory");
    }

    /**
     * Starts with the given record store, "memory" (empty) or "file" (kept in the test home).
     */
    static Phone start(String rms) {
        GameConfig.soundOn = true;
        GameConfig.campaignMode = true;
        Headless.main(new String[]{"--rms", rms, "--device", "device/device.xml", "--appclassloader", "system", "app.pet.MainMID"});
        MainMID midlet = (MainMID) MIDletBridge.getCurrentMIDlet();
        MainCanvas canvas = (MainCanvas) Display.getDisplay(midlet).getCurrent();
        canvas.stop();
        sleep(120);
        Phone phone = new Phone(midlet, canvas);
        phone.frames(1);
        return phone;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    void frames(int count) {
        for (int i = 0; i < count; ++i) {
            canvas.frame();
        }
    }

    /**
     * Press and release, then one frame.
     */
    void key(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        frames(1);
    }

    void keys(int... keyCodes) {
        for (int keyCode : keyCodes) {
            key(keyCode);
        }
    }

    void touch(int x, int y) {
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
        frames(1);
    }

    /**
     * The current screen after a frame, and after one more if that frame switched screens.
     */
    BaseScreen screen() {
        frames(1);
        if (get(canvas, "nextScreen") != null) {
            frames(1);
        }
        return (BaseScreen) get(canvas, "screen");
    }

    int rgbAt(int x, int y) {
        int[] pixel = new int[1];
        ((Image) get(canvas, "buffer")).getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xffffff;
    }

    static String value(String key) {
        return MainMID.store.load(key)[0];
    }

    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static int getInt(Object target, String name) {
        return ((Integer) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object target, String name) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }
}
