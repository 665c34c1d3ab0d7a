/*
 * Opens the hub, PetBattleScreen, from an activated main menu and checks its menu, the set-up of
 * monsters and ships within a budget, the shop, what it draws and its touch input. open stores
 * gk_jh as "2" and any extra progress before choosing Continue, so the hub reads them when it
 * opens. Tests drive keys, frames and touches through Phone and read private fields back;
 * drawnTexts swaps the hub's Graphics for a recorder for one frame to capture the strings drawn.
 */
package app.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class HubTest {
    private Phone phone;
    private PetBattleScreen hub;

    /**
     * Continue from an activated main menu, with the given stored progress (key, value pairs).
     */
    private void open(String... progress) {
        phone = Phone.start();
        MainMID.store.save("gk_jh", "2");
        // Values come in key and value pairs, so the index moves by two.
        for (int i = 0; i < progress.length; i += 2) {
            MainMID.store.save(progress[i], progress[i + 1]);
        }
        // DOWN then FIRE picks Continue, the second main-menu item.
        phone.keys(Phone.DOWN, Phone.FIRE);
        hub = (PetBattleScreen) phone.screen();
    }

    private int field(String name) {
        return Phone.getInt(hub, name);
    }

    private boolean flag(String name) {
        return ((Boolean) Phone.get(hub, name)).booleanValue();
    }

    private int[] counts() {
        return (int[]) Phone.get(hub, "unitCounts");
    }

    private int[] shopItems() {
        // Only the first shopCount entries are the current list; the array may hold more.
        int[] items = new int[field("shopCount")];
        System.arraycopy((int[]) Phone.get(hub, "shopItems"), 0, items, 0, items.length);
        return items;
    }

    @Test
    public void theMenuWrapsHintsAndRefusesAnEmptyBattle() {
        open();
        // UP from item 0 wraps to item 4, the last of five.
        phone.key(Phone.UP);
        assertEquals(4, field("menuIndex"));
        phone.key(Phone.DOWN);
        assertEquals(0, field("menuIndex"));
        // Item 3 starts the battle; with nothing chosen the hub only raises notConfigured and
        // stays, and the next key clears the flag.
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue("not configured", flag("notConfigured"));
        assertTrue(phone.screen() instanceof PetBattleScreen);
        phone.key(Phone.UP);
        assertFalse(flag("notConfigured"));
    }

    @Test
    public void configurationSpendsTheBudgetAndStartsTheBattle() {
        open("mj_zc_m", "25", "g1_g", "1");
        phone.key(Phone.FIRE);
        assertEquals(1, field("state"));
        // Tier 1 adds budgetBonus1[0] to the stored mj_zc_m of 25; tier 2 adds budgetBonus2[0]
        // instead.
        assertEquals(25 + GameConfig.budgetBonus1[0], field("budget"));
        phone.key(Phone.RIGHT);
        assertEquals(2, field("tier"));
        assertEquals(25 + GameConfig.budgetBonus2[0], field("budget"));
        phone.key(Phone.LEFT);
        // LEFT goes back to tier 1; DOWN enters the list, two RIGHTs add two of monster 0, and
        // DOWN then RIGHT adds one of monster 1.
        phone.keys(Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.RIGHT);
        int[] counts = counts();
        assertEquals(2, counts[0]);
        assertEquals(1, counts[1]);
        // Monster 1 is upgraded: it takes its upgraded cost, and a refund gives back the same.
        int budget = 25 + 30 - 2 * GameConfig.baseCost1[0] - GameConfig.baseCost1[3];
        assertEquals(budget, field("budget"));
        // LEFT takes one monster 1 back.
        phone.key(Phone.LEFT);
        assertEquals(budget + GameConfig.baseCost1[3], field("budget"));
        phone.key(Phone.RIGHT);
        phone.key(Phone.DOWN);
        phone.key(Phone.RIGHT);
        assertEquals("stage 0 has not unlocked monster 2", 0, counts[2]);
        // CONFIRM starts the battle with the chosen units as slots: type code and count, -1 for an
        // empty slot.
        phone.key(Phone.CONFIRM);
        BaseScreen battle = phone.screen();
        assertTrue(battle instanceof BattleScene);
        int[][] slots = (int[][]) Phone.get(battle, "slots");
        assertEquals(0, slots[0][0]);
        assertEquals(2, slots[0][1]);
        assertEquals("the upgraded code", 3, slots[1][0]);
        assertEquals(-1, slots[2][0]);
    }

    @Test
    public void countsStayWithinTheBudgetAndSixTypes() {
        open("mj_zc_m", "100", "gk_curr", "8");
        phone.keys(Phone.FIRE, Phone.DOWN);
        // One RIGHT on each of the seven rows; the seventh type is refused because six are chosen
        // already.
        for (int row = 0; row < 7; ++row) {
            phone.keys(Phone.RIGHT, Phone.DOWN);
        }
        int[] counts = counts();
        int types = 0;
        for (int i = 0; i < counts.length; ++i) {
            types += counts[i] > 0 ? 1 : 0;
        }
        assertEquals(6, types);
        assertEquals(0, counts[6]);
        assertEquals("the cursor scrolled the list", 3, field("start"));
        phone.keys(Phone.UP, Phone.UP, Phone.RIGHT);
        assertEquals("more of a chosen type is fine", 2, counts[5]);
        int budget = field("budget");
        // More RIGHTs than the budget can pay; each adds one more of type 5 until less than its
        // cost remains: 37 left at a cost of 10 would add 3 and leave 7.
        for (int i = 0; i < 200; ++i) {
            phone.key(Phone.RIGHT);
        }
        assertTrue(field("budget") >= 0 && field("budget") < GameConfig.baseCost1[10]);
        assertEquals(2 + budget / GameConfig.baseCost1[10], counts[5]);
    }

    @Test
    public void aHeldKeyRepeats() {
        open("mj_zc_m", "100", "gk_curr", "8");
        phone.keys(Phone.FIRE, Phone.DOWN);
        phone.canvas.keyPressed(Phone.RIGHT);
        phone.frames(1);
        assertEquals(1, counts()[0]);
        // Held for 300 ms, the key repeats on the next frame; after release no repeat comes.
        Phone.sleep(300);
        phone.frames(1);
        assertEquals(2, counts()[0]);
        phone.canvas.keyReleased(Phone.RIGHT);
        Phone.sleep(300);
        phone.frames(1);
        assertEquals(2, counts()[0]);
    }

    @Test
    public void theMysteryShipWaitsForItsPurchase() {
        open("mj_zc_m", "50", "money", "9000", "g0_g", "1");
        phone.key(Phone.FIRE);
        // Tier 3 is the mystery ship, which cannot be chosen until bought, so RIGHT adds nothing.
        phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(3, field("tier"));
        phone.keys(Phone.DOWN, Phone.RIGHT);
        assertEquals("greyed", 0, counts()[0]);
        // An upgraded monster's row carries the badge, gai.png.
        assertEquals(0xf03c3c, phone.rgbAt(53, 69));
        // BACK to the hub menu, then item 2 opens the shop (state 2), where item 10 sits at index
        // 2.
        phone.keys(Phone.BACK, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(2, field("state"));
        int[] items = shopItems();
        assertEquals(10, items[2]);
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals("1", Phone.value("mj_m_jh"));
        // Back in set-up, tier 3 now takes monster 0, and the third slot id becomes 18.
        phone.keys(Phone.BACK, Phone.FIRE, Phone.RIGHT);
        assertEquals(1, counts()[0]);
        assertTrue(((int[]) Phone.get(hub, "slotIds"))[2] == 18);
    }

    @Test
    public void theShopListsTheStageItemsAndBuysWithBonusCoinsFirst() {
        open("gk_curr", "2", "g1_g", "1", "money", "12000", "b_money", "150");
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(2, field("state"));
        int[] items = shopItems();
        assertEquals(6, items.length);
        // The items stage 2 sells, in list order.
        int[] expected = {0, 2, 3, 9, 10, 11};
        for (int i = 0; i < expected.length; ++i) {
            assertEquals(expected[i], items[i]);
        }
        phone.key(Phone.FIRE);
        assertEquals("0", Phone.value("b_money"));
        // Item 0 costs 200: the 150 bonus coins go first and the other 50 come from money; the
        // bought item leaves the list.
        assertEquals(String.valueOf(12000 + 150 - 200), Phone.value("money"));
        assertEquals("1", Phone.value("g0_g"));
        assertEquals(5, shopItems().length);
        assertEquals(2, shopItems()[0]);
        // A purchase moves the selection to 0, so two DOWNs reach index 2, item 9; CONFIRM buys it
        // like FIRE, it raises mj_zc_m to 25 and stays in the list.
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.CONFIRM);
        assertEquals("25", Phone.value("mj_zc_m"));
        assertEquals(9, shopItems()[2]);
        // From index 0 again, four DOWNs reach item 11, which raises fys to 12 and leaves the
        // list; items 9 and 11 cost 2000 and 5000.
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals("12", Phone.value("fys"));
        assertEquals(4, shopItems().length);
        assertEquals(String.valueOf(11950 - 2000 - 5000), Phone.value("money"));
    }

    @Test
    public void tooFewCoinsWarnAndTheCoinPurchaseFailsThroughTheStandIn() {
        open("money", "100");
        // 100 coins do not pay for the first item, so a warning shows and money stays.
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertTrue("coin warning", flag("coinWarning"));
        assertEquals("100", Phone.value("money"));
        phone.key('0');
        assertEquals(0, field("dialogState"));
        phone.key(Phone.CONFIRM);
        phone.frames(1);
        // The coin purchase fails: dialogState 9, money unchanged; CONFIRM closes it to -1.
        assertEquals(9, field("dialogState"));
        assertEquals("100", Phone.value("money"));
        phone.key(Phone.CONFIRM);
        assertEquals(-1, field("dialogState"));
        phone.key(Phone.BACK);
        assertEquals(0, field("state"));
    }

    /**
     * Keeps the text a screen draws.
     */
    private static final class TextRecorder extends Graphics {
        final Vector texts = new Vector();

        /**
         * Only drawString is recorded, in draw order; other drawing does nothing.
         */
        public void drawString(String text, int x, int y, int anchor) {
            texts.addElement(text);
        }
    }

    /**
     * The texts the hub draws in one frame.
     */
    private Vector drawnTexts() {
        TextRecorder recorder = new TextRecorder();
        hub.graphics = recorder;
        phone.frames(1);
        // Restores the canvas's buffer so later frames draw to the screen again.
        hub.graphics = (Graphics) Phone.get(phone.canvas, "bufferGraphics");
        return recorder.texts;
    }

    @Test
    public void theShopScrollsPastItsVisibleRows() {
        open("gk_curr", "8", "money", "20000", "g0_g", "1", "g2_g", "1");
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        int[] items = shopItems();
        assertEquals(10, items.length);
        // Eleven DOWNs stop at the last index, 9: the shop list does not wrap.
        for (int i = 0; i < 11; ++i) {
            phone.key(Phone.DOWN);
        }
        assertEquals(9, field("shopIndex"));
        Vector texts = drawnTexts();
        // Seven rows fit, so rows 3 to 9 show, each as its name and price.
        String[] names = (String[]) Phone.get(hub, "itemNames");
        String[] prices = (String[]) Phone.get(hub, "itemPrices");
        for (int row = 0; row < 7; ++row) {
            assertEquals(names[items[3 + row]], texts.elementAt(row * 2));
            assertEquals(prices[items[3 + row]], texts.elementAt(row * 2 + 1));
        }
        phone.key(Phone.FIRE);
        assertEquals("12", Phone.value("fys"));
        assertEquals(9, shopItems().length);
        // A purchase returns the selection to 0.
        assertEquals(0, field("shopIndex"));
    }

    @Test
    public void theListDescribesOnlyTheCursorsMonster() {
        open();
        phone.keys(Phone.FIRE, Phone.DOWN, Phone.DOWN);
        assertEquals(1, field("cursor"));
        Vector texts = drawnTexts();
        String[] descs = (String[]) Phone.get(hub, "monsterDescs");
        // Only one string is drawn: the description of the monster under the cursor.
        assertEquals(1, texts.size());
        assertEquals(descs[1], texts.elementAt(0));
    }

    @Test
    public void helpAndRulesOpenTheirScreens() {
        open();
        // Item 1 opens the main menu's help page; UP wraps to item 4, the rules tutorial.
        phone.keys(Phone.DOWN, Phone.FIRE);
        BaseScreen menu = phone.screen();
        assertTrue(menu instanceof GameMenuScreen);
        assertEquals("the help page", 1, Phone.getInt(menu, "menuState"));
        open();
        phone.keys(Phone.UP, Phone.FIRE);
        assertTrue(phone.screen() instanceof TutorialScreen);
    }

    @Test
    public void touchDoesWhatTheKeysDo() {
        open("mj_zc_m", "20");
        // Taps at x 88 act by height: y 50 as UP, 100 as FIRE, 170 as DOWN; taps at y 100 on the
        // left or right edge act as LEFT or RIGHT.
        phone.touch(88, 50);
        assertEquals("up", 4, field("menuIndex"));
        phone.touch(88, 170);
        assertEquals("down", 0, field("menuIndex"));
        phone.touch(88, 100);
        assertEquals("select", 1, field("state"));
        phone.touch(170, 100);
        assertEquals("right", 2, field("tier"));
        phone.touch(10, 100);
        phone.touch(88, 170);
        phone.touch(170, 100);
        assertEquals(1, counts()[0]);
        // Bottom corners at y 210 act as the soft keys: left starts the battle, right goes back.
        phone.touch(10, 210);
        assertTrue("left soft key starts the battle", phone.screen() instanceof BattleScene);

        open();
        phone.touch(88, 100);
        phone.touch(170, 210);
        assertEquals("back", 0, field("state"));
    }
}
