package app.pet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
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
        this.bufferGraphics = new ScreenGraphics(this.buffer.getGraphics());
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

    /**
     * The screens' graphics, drawing into the off-screen image. drawRGB goes through an image, so
     * that it is clipped and blends alpha as MIDP asks; the emulator's own drawRGB on an
     * off-screen image does neither and throws past the image's edges.
     */
    private static final class ScreenGraphics extends Graphics {
        private final Graphics target;

        ScreenGraphics(Graphics target) {
            this.target = target;
        }

        public void setClip(int x, int y, int width, int height) {
            this.target.setClip(x, y, width, height);
        }

        public void setColor(int rgb) {
            this.target.setColor(rgb);
        }

        public void setColor(int red, int green, int blue) {
            this.target.setColor(red, green, blue);
        }

        public void setFont(Font font) {
            this.target.setFont(font);
        }

        public void fillRect(int x, int y, int width, int height) {
            this.target.fillRect(x, y, width, height);
        }

        public void drawRect(int x, int y, int width, int height) {
            this.target.drawRect(x, y, width, height);
        }

        public void drawString(String text, int x, int y, int anchor) {
            this.target.drawString(text, x, y, anchor);
        }

        public void drawChar(char character, int x, int y, int anchor) {
            this.target.drawChar(character, x, y, anchor);
        }

        public void drawImage(Image image, int x, int y, int anchor) {
            this.target.drawImage(image, x, y, anchor);
        }

        public void drawRegion(Image image, int xSrc, int ySrc, int width, int height, int transform, int x, int y, int anchor) {
            this.target.drawRegion(image, xSrc, ySrc, width, height, transform, x, y, anchor);
        }

        public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
            int[] pixels = new int[width * height];
            for (int row = 0; row < height; ++row) {
                System.arraycopy(rgbData, offset + row * scanlength, pixels, row * width, width);
            }
            this.target.drawImage(Image.createRGBImage(pixels, width, height, processAlpha), x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
