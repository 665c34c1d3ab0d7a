package app.pet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one full-screen canvas. Its frame loop draws the current screen into an off-screen image
 * and shows it; key and pointer events go to the current screen. Frames and events hold the
 * canvas lock, so an event never lands partway through a frame.
 */
public class MainCanvas extends Canvas implements Runnable {
    /**
     * Time from the start of one frame to the start of the next, in ms.
     */
    private static final int FRAME_TIME = 50;

    public MainMID midlet;
    private BaseScreen screen;
    /**
     * The screen set by setScreen, made current before the next frame or event.
     */
    private BaseScreen nextScreen;
    private Image buffer;
    private Graphics bufferGraphics;
    private volatile boolean running;

    public MainCanvas(MainMID midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        GameConfig.screenWidth = getWidth();
        GameConfig.screenHeight = getHeight();
        this.buffer = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight);
        this.bufferGraphics = this.buffer.getGraphics();
    }

    /**
     * Switches to a screen: it draws into the off-screen image, and its onEnter runs before its
     * first frame.
     */
    public synchronized void setScreen(BaseScreen next) {
        next.canvas = this;
        next.graphics = this.bufferGraphics;
        this.nextScreen = next;
    }

    private BaseScreen current() {
        if (this.nextScreen != null) {
            this.screen = this.nextScreen;
            this.nextScreen = null;
            this.screen.onEnter();
        }
        return this.screen;
    }

    public void start() {
        this.running = true;
        new Thread(this).start();
    }

    public void stop() {
        this.running = false;
    }

    public void run() {
        while (this.running) {
            long frameStart = System.currentTimeMillis();
            frame();
            repaint();
            serviceRepaints();
            long rest = FRAME_TIME - (System.currentTimeMillis() - frameStart);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Draws one frame of the current screen into the off-screen image.
     */
    synchronized void frame() {
        if (current() != null) {
            this.screen.paint();
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected synchronized void keyPressed(int keyCode) {
        if (current() != null) {
            this.screen.onKeyPressed(keyCode);
        }
    }

    protected synchronized void keyReleased(int keyCode) {
        if (current() != null) {
            this.screen.onKeyReleased(keyCode);
        }
    }

    protected synchronized void pointerPressed(int x, int y) {
        if (current() != null) {
            this.screen.onPointerPressed(x, y);
        }
    }

    protected synchronized void pointerReleased(int x, int y) {
        if (current() != null) {
            this.screen.onPointerReleased(x, y);
        }
    }
}
