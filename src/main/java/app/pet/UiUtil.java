package app.pet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Text, drawing and geometry helpers shared by the screens, and the screen changes.
 */
public final class UiUtil {
    private UiUtil() {
    }

    /**
     * Splits s at every sep. Empty parts are kept, so "a##b" gives "a", "" and "b".
     */
    public static String[] split(String s, String sep) {
        Vector parts = new Vector();
        int from = 0;
        int at;
        while ((at = s.indexOf(sep, from)) >= 0) {
            parts.addElement(s.substring(from, at));
            from = at + sep.length();
        }
        parts.addElement(s.substring(from));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * The numbers in s, which may be separated by ',', '#' or ':'.
     */
    public static int[] parseInts(String s) {
        Vector numbers = new Vector();
        int from = 0;
        for (int i = 0; i <= s.length(); ++i) {
            if (i == s.length() || s.charAt(i) == ',' || s.charAt(i) == '#' || s.charAt(i) == ':') {
                if (i > from) {
                    numbers.addElement(s.substring(from, i).trim());
                }
                from = i + 1;
            }
        }
        int[] result = new int[numbers.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = Integer.parseInt((String) numbers.elementAt(i));
        }
        return result;
    }

    /**
     * Draws the track image at (x, y) and the thumb on it. The thumb travels between top px
     * below the track's top and bottom px above its end, pos of max along the way.
     */
    public static void drawScrollBar(Graphics g, int x, int y, int top, int bottom, int pos, int max, Image track, Image thumb) {
        g.drawImage(track, x, y, Graphics.TOP | Graphics.LEFT);
        int travel = track.getHeight() - top - bottom - thumb.getHeight();
        int thumbY = y + top;
        if (max > 0) {
            thumbY += travel * pos / max;
        }
        g.drawImage(thumb, x + (track.getWidth() - thumb.getWidth()) / 2, thumbY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws img mirrored left to right with its top-left corner at (x, y).
     */
    public static void drawMirrored(Graphics g, Image img, int x, int y) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The point r px from centre at the given angle; 0 degrees points right and 90 down.
     */
    public static int[] pointOnCircle(int[] centre, int r, int degrees) {
        double angle = Math.toRadians(degrees);
        return new int[]{centre[0] + (int) Math.floor(r * Math.cos(angle) + 0.5),
                centre[1] + (int) Math.floor(r * Math.sin(angle) + 0.5)};
    }

    /**
     * Whether two rectangles given as x, y, width, height overlap.
     */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * Whether the circle around (cx, cy) with radius r touches the rectangle.
     */
    public static boolean circleIntersects(int cx, int cy, int r, int x, int y, int w, int h) {
        int nearX = cx < x ? x : (cx > x + w ? x + w : cx);
        int nearY = cy < y ? y : (cy > y + h ? y + h : cy);
        long dx = cx - nearX;
        long dy = cy - nearY;
        return dx * dx + dy * dy <= (long) r * r;
    }

    public static void showIntro(Graphics g, MainCanvas canvas) {
        canvas.setScreen(new TutorialScreen());
    }

    public static void showLevelMap(Graphics g, MainCanvas canvas) {
        canvas.setScreen(new PetBattleScreen());
    }

    public static void startGame(Graphics g, MainCanvas canvas, int shipType, int[][] slots) {
        canvas.setScreen(new BattleScene(shipType, slots));
    }

    public static void returnToMenu(Graphics g, MainCanvas canvas) {
        canvas.setScreen(new GameMenuScreen());
    }

    /**
     * Opens the main menu on its help page, reached through the menu's own keys: down twice
     * to the help button, then select.
     */
    public static void showHelp(Graphics g, MainCanvas canvas) {
        GameMenuScreen menu = new GameMenuScreen();
        canvas.setScreen(menu);
        menu.onKeyPressed(canvas.getKeyCode(Canvas.DOWN));
        menu.onKeyPressed(canvas.getKeyCode(Canvas.DOWN));
        menu.onKeyPressed(canvas.getKeyCode(Canvas.FIRE));
    }

    public static void showRules(Graphics g, MainCanvas canvas) {
        canvas.setScreen(new TutorialScreen());
    }
}
