/*
 * Starts the game afresh before each test and drives the main menu, GameMenuScreen, through its
 * six buttons: new game, continue, help, sound, about and exit, plus the activation flow that
 * sends two paid messages. gk_jh holds activation: "0" not activated, "1" after the first paid
 * message and "2" after the second. PaidSender takes the place of the menu's smsSender so sends
 * succeed and are counted. Tests read menuState, smsStep and other fields through Phone and check
 * drawn pixels and stored values.
 */
package app.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ophyer.SmsSender;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MainMenuTest {
    private Phone phone;
    private GameMenuScreen menu;

    /**
     * The handset's billing answering paid, which the stand-in never does.
     */
    private static final class PaidSender extends SmsSender {
        /**
         * How many times send was called.
         */
        int sent;

        PaidSender() {
            super(null);
        }

        public boolean send() {
            ++sent;
            return true;
        }
    }

    @Before
    public void startGame() {
        phone = Phone.start();
        menu = (GameMenuScreen) phone.screen();
    }

    private int state() {
        return Phone.getInt(menu, "menuState");
    }

    private void choose(int item) {
        // Moves down item times from the first button, then selects.
        for (int i = 0; i < item; ++i) {
            phone.key(Phone.DOWN);
        }
        phone.key(Phone.FIRE);
    }

    private static void activate() {
        MainMID.store.save("gk_jh", "2");
    }

    @Test
    public void startShowsTheMenuWithMusic() {
        assertEquals(176, GameConfig.screenWidth);
        assertEquals(220, GameConfig.screenHeight);
        assertEquals(0, GameConfig.musicTrack);
        // The first button is highlighted (w_1.png), the second is not (ws_2.png).
        assertEquals(0xe6aa28, phone.rgbAt(88, 96));
        assertEquals(0x4664a0, phone.rgbAt(88, 113));
    }

    @Test
    public void upAndDownWrapAroundTheSixButtons() {
        // UP from button 0 wraps to 5, the exit button, which is then drawn highlighted.
        phone.key(Phone.UP);
        assertEquals(5, Phone.getInt(menu, "selectedItem"));
        assertEquals(0xe6aa28, phone.rgbAt(88, 193));
        phone.key(Phone.DOWN);
        assertEquals(0, Phone.getInt(menu, "selectedItem"));
        phone.keys(Phone.DOWN, Phone.DOWN);
        assertEquals(2, Phone.getInt(menu, "selectedItem"));
    }

    @Test
    public void newGameResetsProgressAndAsksForActivation() {
        MainMID.store.save("exp", "300");
        MainMID.store.save("gk_curr", "4");
        MainMID.store.save("g3_g", "1");
        MainMID.store.save("fys", "12");
        MainMID.store.save("money", "700");
        choose(0);
        // Not activated, so new game resets progress and shows the activation page, state 10.
        assertEquals(10, state());
        assertTrue(GameConfig.newGame);
        // Saved to the record store, not only in memory; money and activation stay.
        GameStore reread = new GameStore();
        reread.open();
        assertEquals("0", reread.load("exp")[0]);
        assertEquals("0", reread.load("gk_curr")[0]);
        assertEquals("0", reread.load("g3_g")[0]);
        assertEquals("6", reread.load("fys")[0]);
        assertEquals("700", reread.load("money")[0]);
        assertEquals("0", reread.load("gk_jh")[0]);
    }

    @Test
    public void newGameWhenActivatedOpensTheTutorial() {
        activate();
        MainMID.store.save("gk_curr", "3");
        choose(0);
        assertTrue(phone.screen() instanceof TutorialScreen);
    }

    @Test
    public void continueAsksForActivationThenOpensTheHub() {
        choose(1);
        // Continue without activation shows state 11; BACK keeps the selection on Continue, so
        // FIRE after activating opens the hub.
        assertEquals(11, state());
        phone.key(Phone.BACK);
        activate();
        phone.key(Phone.FIRE);
        assertFalse(GameConfig.newGame);
        assertTrue(phone.screen() instanceof PetBattleScreen);
    }

    @Test
    public void activationBackReturnsAndTheStandInsSendFails() {
        choose(0);
        phone.key(Phone.BACK);
        assertEquals(0, state());
        phone.key(Phone.FIRE);
        assertEquals(10, state());
        // CONFIRM starts sending; the default sender fails, so smsStep ends at 9 and gk_jh stays
        // "0".
        phone.key(Phone.CONFIRM);
        phone.frames(2);
        assertEquals(9, Phone.getInt(menu, "smsStep"));
        assertEquals("0", Phone.value("gk_jh"));
        phone.key(Phone.DOWN);
        assertEquals(0, state());
        assertEquals(0, Phone.getInt(menu, "smsStep"));
    }

    @Test
    public void twoPaidMessagesActivateTheGame() {
        PaidSender sender = new PaidSender();
        Phone.set(menu, "smsSender", sender);
        choose(0);
        phone.key(Phone.CONFIRM);
        // After one frame the first paid message sets gk_jh to "1"; two more frames send the
        // second and reach step 4.
        phone.frames(1);
        assertEquals("1", Phone.value("gk_jh"));
        phone.frames(2);
        assertEquals(2, sender.sent);
        assertEquals(4, Phone.getInt(menu, "smsStep"));
        GameStore reread = new GameStore();
        reread.open();
        assertEquals("2", reread.load("gk_jh")[0]);
        phone.key(Phone.CONFIRM);
        assertTrue(phone.screen() instanceof TutorialScreen);
    }

    @Test
    public void paidActivationFromContinueOpensTheHub() {
        Phone.set(menu, "smsSender", new PaidSender());
        choose(1);
        phone.key(Phone.CONFIRM);
        phone.frames(3);
        phone.key(Phone.FIRE);
        assertTrue(phone.screen() instanceof PetBattleScreen);
    }

    @Test
    public void helpWrapsItsTextAndScrollsWithinBounds() {
        choose(2);
        assertEquals(1, state());
        String[] lines = (String[]) Phone.get(menu, "wrappedLines");
        int maxScroll = Phone.getInt(menu, "maxScroll");
        assertTrue(maxScroll > 0);
        assertEquals(lines.length - Phone.getInt(menu, "visibleLines"), maxScroll);
        // Wrapping only cuts the paragraphs: no line is empty or wider than the 150 px text area
        // in wide glyphs, and together they hold every character of the text but the '#' breaks.
        int charsPerLine = 150 / Font.getFont(0, 0, 8).charWidth('\u5fa1');
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; ++i) {
            assertTrue(lines[i].length() > 0 && lines[i].length() <= charsPerLine);
            joined.append(lines[i]);
        }
        String text = (String) Phone.get(menu, "helpText");
        assertEquals(text.replace("#", ""), joined.toString());
        phone.key(Phone.UP);
        assertEquals(0, Phone.getInt(menu, "scrollOffset"));
        // Three DOWNs beyond maxScroll show that scrolling stops there.
        for (int i = 0; i < maxScroll + 3; ++i) {
            phone.key(Phone.DOWN);
        }
        assertEquals(maxScroll, Phone.getInt(menu, "scrollOffset"));
        phone.key(Phone.UP);
        assertEquals(maxScroll - 1, Phone.getInt(menu, "scrollOffset"));
        phone.key(Phone.BACK);
        assertEquals(0, state());
    }

    @Test
    public void soundTogglesTheMusic() {
        choose(3);
        assertEquals(2, state());
        phone.key(Phone.FIRE);
        assertFalse(GameConfig.soundOn);
        // Set to 1 so that reading 0 after sound comes back on shows the music restarted.
        GameConfig.musicTrack = 1;
        phone.key(Phone.FIRE);
        assertTrue(GameConfig.soundOn);
        assertEquals(0, GameConfig.musicTrack);
        phone.key(Phone.BACK);
        assertEquals(0, state());
    }

    @Test
    public void aboutScrollsAtMostSevenLines() {
        choose(4);
        assertEquals(3, state());
        int lineHeight = Phone.getInt(menu, "lineHeight");
        // Nine DOWNs, but scrolling stops at seven lines.
        for (int i = 0; i < 9; ++i) {
            phone.key(Phone.DOWN);
        }
        assertEquals(lineHeight * 7, Phone.getInt(menu, "aboutScrollY"));
        phone.key(Phone.UP);
        assertEquals(lineHeight * 6, Phone.getInt(menu, "aboutScrollY"));
        // After 200 frames the whole about text has been typed out.
        phone.frames(200);
        assertEquals(((String) Phone.get(menu, "aboutText")).length(), Phone.getInt(menu, "typedChars"));
        phone.key(Phone.BACK);
        assertEquals(0, state());
    }

    @Test
    public void exitEndsTheMidlet() {
        assertFalse(BaseScreen.images.isEmpty());
        phone.key(Phone.UP);
        // UP wraps to exit; the press alone ends the MIDlet: images cleared, canvas stopped, store
        // records closed to null.
        phone.canvas.keyPressed(Phone.FIRE);
        assertTrue(BaseScreen.images.isEmpty());
        assertFalse(((Boolean) Phone.get(phone.canvas, "running")).booleanValue());
        assertNull(Phone.get(MainMID.store, "records"));
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void progressSurvivesARestart() {
        // Both starts pass "file", so the second Phone reads what the first flushed before
        // exiting.
        phone = Phone.start("file");
        MainMID.store.save("money", "450");
        MainMID.store.save("exp", "120");
        MainMID.store.save("gk_curr", "2");
        MainMID.store.save("g1_g", "1");
        MainMID.store.save("gk_jh", "2");
        MainMID.store.flush();
        phone.key(Phone.UP);
        phone.canvas.keyPressed(Phone.FIRE);
        phone = Phone.start("file");
        assertEquals("450", Phone.value("money"));
        assertEquals("120", Phone.value("exp"));
        assertEquals("2", Phone.value("gk_curr"));
        assertEquals("1", Phone.value("g1_g"));
        assertEquals("2", Phone.value("gk_jh"));
    }
}
