/*
 * Walks the tutorial screen through its steps using only key presses, then checks the battle scene
 * it opens. Along the way it checks the step counter, the chosen ship type and remaining space,
 * and the unit counts. Before most keys it zeroes the screen's lastInput, because otherwise a key
 * arriving soon after a step change is dropped.
 */
package app.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class TutorialTest {
    private Phone phone;
    private TutorialScreen tutorial;

    /**
     * From an activated main menu, New Game at stage 0 opens the tutorial.
     */
    @Before
    public void openTutorial() {
        phone = Phone.start();
        MainMID.store.save("gk_jh", "2");
        phone.key(Phone.FIRE);
        // screen() runs an extra frame when a switch is pending, so the cast sees the tutorial and
        // not the menu.
        tutorial = (TutorialScreen) phone.screen();
    }

    private int step() {
        return Phone.getInt(tutorial, "step");
    }

    /**
     * A key once the 500 ms after the last step change have passed.
     */
    private void later(int keyCode) {
        // With lastInput at zero, the current time is far past it, so the key is taken at once
        // without the test sleeping.
        Phone.set(tutorial, "lastInput", Long.valueOf(0));
        phone.key(keyCode);
    }

    private int space() {
        return Phone.getInt(tutorial, "remainingSpace");
    }

    @Test
    public void stepsShipAndUnitsLeadIntoTheBattle() {
        phone.key(Phone.FIRE);
        assertEquals("keys wait 500 ms after a step change", 0, step());
        later(Phone.FIRE);
        later(Phone.FIRE);
        later(Phone.FIRE);
        assertEquals(3, step());
        later(Phone.FIRE);
        assertEquals("the ship reminder", 4, step());
        later(Phone.FIRE);
        assertEquals(3, step());
        later(Phone.RIGHT);
        phone.key(Phone.RIGHT);
        assertEquals(2, Phone.getInt(tutorial, "shipType"));
        assertEquals(24, space());
        // From type 2 with 24 space, the first LEFT gives type 1 with 30 space, and the second
        // leaves it at 1.
        phone.key(Phone.LEFT);
        phone.key(Phone.LEFT);
        assertEquals(1, Phone.getInt(tutorial, "shipType"));
        assertEquals(30, space());
        for (int i = 0; i < 4; ++i) {
            later(Phone.FIRE);
        }
        assertEquals(8, step());

        // Reflection returns the screen's own array, so the checks below see the counts as the
        // keys change them.
        int[] counts = (int[]) Phone.get(tutorial, "unitCounts");
        later(Phone.RIGHT);
        // Forty presses is more than 30 space can buy, so the count stops at 30 divided by the row
        // cost.
        for (int i = 0; i < 40; ++i) {
            phone.key(Phone.RIGHT);
        }
        assertEquals(30 / GameConfig.baseCost1[0], counts[0]);
        assertEquals(30 % GameConfig.baseCost1[0], space());
        phone.key(Phone.LEFT);
        assertEquals(GameConfig.baseCost1[0], space());
        phone.keys(Phone.DOWN, Phone.DOWN);
        phone.key(Phone.RIGHT);
        assertEquals("a locked row keeps its count", 0, counts[2]);
        phone.key(Phone.FIRE);
        assertEquals("the units reminder", 9, step());
        later(Phone.FIRE);
        later(Phone.UP);
        phone.keys(Phone.RIGHT, Phone.UP, Phone.LEFT, Phone.DOWN, Phone.RIGHT);
        assertEquals(1, counts[1]);
        phone.key(Phone.FIRE);
        BaseScreen battle = phone.screen();
        assertTrue(battle instanceof BattleScene);
        assertEquals(1, Phone.getInt(battle, "trapType"));
        int[][] slots = (int[][]) Phone.get(battle, "slots");
        assertEquals(0, slots[0][0]);
        assertEquals(10, slots[0][1]);
        assertEquals(2, slots[1][0]);
        assertEquals(10, slots[1][1]);
        assertEquals(-1, slots[2][0]);
        // Running 100 frames checks that the battle keeps stepping without throwing.
        phone.frames(100);
    }
}
