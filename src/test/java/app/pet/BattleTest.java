/*
 * Runs a BattleScene through the Phone harness to check ship movement, firing and slot choice,
 * items attached to UFOs and what each does, kills and rewards, enemy shots, the ship skills, wave
 * building, and how a battle is won or lost. Each test first calls start, which writes the stage
 * and the escape limit to the store before UiUtil.startGame so the scene reads them, then parks
 * both enemy shot timers and holds back every UFO but the first. The helpers reach the scene's
 * private arrays through Phone and write into them, so a change to a UFO row or an item row takes
 * effect on the next frame.
 */
package app.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class BattleTest {
    private Phone phone;
    /**
     * Replaced by each call to start; every helper below works on the current one.
     */
    private BattleScene battle;
    /**
     * The stored number of escapes that lose a battle.
     */
    private String escapes = "6";

    /**
     * Slot 0 holds count items of the given type, slot 1 ten of type 2, and the other four are
     * empty (type -1). The scene works on this same array, so tests read ammo counts from it and
     * fill or empty slots in it.
     */
    private static int[][] loadout(int type, int count) {
        return new int[][]{{type, count}, {2, 10}, {-1, 0}, {-1, 0}, {-1, 0}, {-1, 0}};
    }

    /**
     * A battle of the stored stage started as the hub and the tutorial start it; only the first
     * UFO comes, and no enemy shot is due.
     */
    private void start(int stage, int ship, int[][] slots) {
        phone = Phone.start();
        // Stored before startGame so the new scene reads them; escapeLimit comes from fys, which
        // is why a test can change escapes before calling start.
        MainMID.store.save("gk_curr", String.valueOf(stage));
        MainMID.store.save("fys", escapes);
        UiUtil.startGame(null, phone.canvas, ship, slots);
        battle = (BattleScene) phone.screen();
        // Both delays are pushed far out, so no enemy shot lands unless a test places dropShot or
        // secondShot itself.
        Phone.set(battle, "dropShotDelay", Integer.valueOf(100000));
        Phone.set(battle, "secondShotDelay", Integer.valueOf(100000));
        int[][] enemies = enemies();
        // Starts at 1, so enemies[0] keeps its own timing and is the only UFO that comes.
        for (int i = 1; i < enemies.length; ++i) {
            enemies[i][5] = 1 << 30;
        }
        // One frame lets the scene take up the values above before a test reads or edits its
        // state.
        phone.frames(1);
    }

    /**
     * These accessors return the scene's own arrays and vectors, so writes through them change the
     * running battle.
     */
    private int[][] enemies() {
        return (int[][]) Phone.get(battle, "enemies");
    }

    private int[][] targets() {
        return (int[][]) Phone.get(battle, "enemyTargets");
    }

    private int field(String name) {
        return Phone.getInt(battle, name);
    }

    private Vector items(String name) {
        return (Vector) Phone.get(battle, name);
    }

    /**
     * Puts the first UFO, of the given type, in the path of the item fired last.
     */
    private void meetProjectile(int type) {
        // Index 1 and 2 of a projectile are its x and y; the UFO goes 5 px left of it and 10 px
        // above, right in its way for the next frame.
        int[] projectile = (int[]) items("projectiles").lastElement();
        int[] ufo = enemies()[0];
        ufo[0] = type;
        // Enemy types start at 30, so each per-type config table is indexed by type - 30: type 31
        // takes enemyMaxHp[1].
        ufo[2] = GameConfig.enemyMaxHp[type - 30];
        ufo[3] = projectile[1] - 5;
        ufo[4] = projectile[2] - 10;
    }

    /**
     * The first UFO, of the given type, high on the screen and carrying the given items.
     */
    private int[] carrying(int type, int upper, int lower) {
        int[] ufo = enemies()[0];
        ufo[0] = type;
        // State 1 is the live state the tests start from; they read 2 as dead, 5 as slowed and 6
        // as stopped.
        ufo[1] = 1;
        ufo[2] = GameConfig.enemyMaxHp[type - 30];
        ufo[3] = 20;
        ufo[4] = 20;
        // (type - 30) / 3 is 2 only for types 36 to 38, which get a shield from enemyShield
        // indexed from 36: type 36 takes enemyShield[0], type 33 gets 0.
        ufo[7] = (type - 30) / 3 == 2 ? GameConfig.enemyShield[type - 36] : 0;
        // Each target row holds two item places of three values: type, durability, then 0; type -1
        // marks an empty place.
        int[] target = targets()[0];
        target[0] = upper;
        // An empty place (-1) has no itemDurability entry, so it takes durability 0.
        target[1] = upper < 0 ? 0 : GameConfig.itemDurability[upper];
        target[2] = 0;
        target[3] = lower;
        target[4] = lower < 0 ? 0 : GameConfig.itemDurability[lower];
        target[5] = 0;
        return ufo;
    }

    private void fire() {
        // Clearing lastFireTime lifts the 300 ms gap between shots, so the press below always
        // fires.
        Phone.set(battle, "lastFireTime", Long.valueOf(0));
        phone.key(Phone.FIRE);
    }

    /**
     * The ship keeps moving only while the key is down, so the frame count sets how far it goes.
     */
    private void hold(int keyCode, int frames) {
        phone.canvas.keyPressed(keyCode);
        phone.frames(frames);
        phone.canvas.keyReleased(keyCode);
    }

    @Test
    public void theShipMovesWithinTheScreen() {
        start(0, 1, loadout(0, 10));
        // Enough frames to reach each edge, where the position clamps: left at 25 / 2 = 12, right
        // at 176 - 12 = 164, top at 24 + 28 = 52, bottom at 220 - 18 * 2 + 24 = 208.
        hold(Phone.LEFT, 60);
        assertEquals(25 / 2, field("posX"));
        hold(Phone.RIGHT, 80);
        assertEquals(176 - 25 / 2, field("posX"));
        hold(Phone.UP, 60);
        assertEquals(24 + 56 / 2, field("posY"));
        hold(Phone.DOWN, 80);
        assertEquals(220 - 56 / 3 * 2 + 24, field("posY"));
    }

    @Test
    public void firingTakesTheSelectedSlotAndKeysSwitchSlots() {
        int[][] slots = loadout(0, 2);
        start(0, 1, slots);
        fire();
        assertEquals(1, slots[0][1]);
        assertEquals(1, items("projectiles").size());
        // Key 53 is the character '5'; this press does not clear lastFireTime, so it falls inside
        // the gap and fires nothing.
        phone.key(53);
        assertEquals("300 ms between shots", 1, slots[0][1]);
        fire();
        assertEquals(0, slots[0][1]);
        assertEquals("an empty slot passes the selection on", 1, field("selectedSlot"));
        // Only slot 1 still holds items, so stepping back with '1' lands on slot 1 again.
        phone.key('1');
        assertEquals(1, field("selectedSlot"));
        slots[4][0] = 6;
        slots[4][1] = 3;
        // '3' steps forward past the empty slots 2 and 3 to 4; pressed again it wraps past 5 and
        // the emptied 0 to 1, and '1' steps back the same way to 4.
        phone.key('3');
        assertEquals(4, field("selectedSlot"));
        phone.key('3');
        assertEquals(1, field("selectedSlot"));
        phone.key('1');
        assertEquals(4, field("selectedSlot"));
    }

    @Test
    public void aHitItemAttachesAndTheKillRewardsAndDropsIt() {
        int[][] slots = loadout(0, 10);
        start(0, 1, slots);
        fire();
        // Twenty frames carry the projectile clear of the ship before a UFO is put in front of it.
        phone.frames(20);
        meetProjectile(30);
        phone.frames(1);
        assertEquals(0, targets()[0][0]);
        phone.frames(1);
        assertEquals("an attached item slows its UFO", 5, enemies()[0][1]);
        // Zeroed so that after the kill energy equals the reward alone.
        Phone.set(battle, "energy", Integer.valueOf(0));
        // No further shot is fired, so the kill can come only from what the attached item does;
        // the loop stops at state 2 or after 200 frames.
        for (int i = 0; i < 200 && enemies()[0][1] != 2; ++i) {
            phone.frames(1);
        }
        assertEquals(2, enemies()[0][1]);
        assertEquals(1, field("kills"));
        assertEquals(GameConfig.enemyExp[0], field("expGain"));
        assertEquals(GameConfig.enemyMoney[0], field("moneyGain"));
        assertEquals(GameConfig.enemyEnergyReward[0], field("energy"));
        assertEquals(1, items("fallingItems").size());
        int[] falling = (int[]) items("fallingItems").firstElement();
        // The falling item's centre is 10 px right of its x; the ship is steered toward it and the
        // key released within 4 px.
        int key = falling[1] + 10 < field("posX") ? Phone.LEFT : Phone.RIGHT;
        phone.canvas.keyPressed(key);
        for (int i = 0; i < 300 && items("fallingItems").size() > 0; ++i) {
            if (Math.abs(falling[1] + 10 - field("posX")) < 4) {
                phone.canvas.keyReleased(key);
            }
            phone.frames(1);
        }
        // Firing took the count from 10 to 9; catching the dropped item puts it back.
        assertEquals("caught", 10, slots[0][1]);
        assertEquals(0, field("lost"));
    }

    @Test
    public void twoSlotUfosTakeTwoItemsAndOneSlotUfosOne() {
        int[][] slots = loadout(0, 10);
        start(0, 1, slots);
        fire();
        phone.frames(20);
        meetProjectile(31);
        // A second shot by a bare press, moved onto the first projectile so both reach the
        // two-slot UFO in the same frame.
        Phone.set(battle, "lastFireTime", Long.valueOf(0));
        phone.canvas.keyPressed(Phone.FIRE);
        int[] second = (int[]) items("projectiles").lastElement();
        second[1] = ((int[]) items("projectiles").firstElement())[1];
        second[2] = ((int[]) items("projectiles").firstElement())[2];
        phone.frames(1);
        assertEquals(0, targets()[0][0]);
        assertEquals(0, targets()[0][3]);
        assertEquals(0, items("projectiles").size());

        fire();
        phone.frames(20);
        int[] ufo = carrying(30, -1, -1);
        meetProjectile(30);
        // With its single place taken, a type 30 UFO has no room, so the projectile must pass
        // through.
        targets()[0][0] = 2;
        phone.frames(1);
        assertEquals("a one-slot UFO with an item lets the next one pass", 1, items("projectiles").size());
        assertEquals(-1, targets()[0][3]);
        assertTrue(ufo[4] > 0);
    }

    @Test
    public void itemsActByType() {
        start(0, 1, loadout(0, 10));
        int[] ufo = carrying(30, 4, -1);
        phone.frames(1);
        int y = ufo[4];
        // Item 4 holds the UFO in state 6, so its y stays the same over five frames.
        phone.frames(5);
        assertEquals("items 4 and 5 stop their UFO", 6, ufo[1]);
        assertEquals(y, ufo[4]);

        // Type 36 has a shield: item 0 only wears the shield down, while item 6 takes HP directly.
        ufo = carrying(36, 0, 6);
        phone.frames(1);
        assertEquals("the shield takes item 0", GameConfig.enemyShield[0] - GameConfig.itemDamage[0], ufo[7]);
        assertEquals("item 6 pierces it", GameConfig.enemyMaxHp[6] - GameConfig.itemDamage[6], ufo[2]);

        ufo = carrying(33, 0, 10);
        int[] target = targets()[0];
        phone.frames(1);
        assertEquals("33 wears item 0", GameConfig.itemDurability[0] - GameConfig.enemyItemWear[0], target[1]);
        assertEquals("item 10 resists", GameConfig.itemDurability[10], target[4]);
        // One durability left, so the next wear by type 33 breaks item 0: the place goes to -1 and
        // lost counts it.
        target[1] = 1;
        phone.frames(1);
        assertEquals(-1, target[0]);
        assertEquals(1, field("lost"));

        ufo = carrying(30, 14, -1);
        target = targets()[0];
        // Item 0 with durability 5 goes in the lower place so the heal from item 14 can be
        // measured from 5.
        target[3] = 0;
        target[4] = 5;
        phone.frames(1);
        assertEquals("item 14 heals the other item", 5 + GameConfig.itemRegen[0], target[4]);

        ufo = carrying(31, 12, -1);
        // Item 12 acts on the last frame of its animation: one frame earlier the HP is still full.
        int frames = new SpriteSet().itemFrames(12, "G").length;
        phone.frames(frames - 1);
        assertEquals(GameConfig.enemyMaxHp[1], ufo[2]);
        phone.frames(1);
        assertEquals("item 12 blasts once and leaves", GameConfig.enemyMaxHp[1] - GameConfig.itemDamage[12], ufo[2]);
        assertEquals(-1, targets()[0][0]);
    }

    @Test
    public void flyHomeAndPassOnItems() {
        int[][] slots = loadout(8, 3);
        start(0, 1, slots);
        int[] ufo = carrying(30, 8, -1);
        // HP 0 kills the UFO; item 8 then flies back to the ship instead of falling.
        ufo[2] = 0;
        for (int i = 0; i < 10 && items("homingItems").size() == 0; ++i) {
            phone.frames(1);
        }
        assertEquals(1, items("homingItems").size());
        for (int i = 0; i < 200 && items("homingItems").size() > 0; ++i) {
            phone.frames(1);
        }
        // The slot started at 3, so the returning item 8 makes it 4.
        assertEquals("item 8 flew home", 4, slots[0][1]);

        int[][] enemies = enemies();
        // A host of type 45 to 47 takes item 18 only into an empty pair of slots, so it moves on.
        ufo = carrying(45, 18, -1);
        // A marked durability, to show that the item keeps it when it moves to another UFO.
        targets()[0][1] = 77;
        // The second UFO is made live at y 20 so it can take the item over.
        enemies[1][1] = 1;
        enemies[1][4] = 20;
        ufo[2] = 0;
        phone.frames(1);
        assertEquals("item 18 moves on when its UFO dies", 18, targets()[1][0]);
        assertEquals(77, targets()[1][1]);
    }

    @Test
    public void enemyShotsHurtTheShip() {
        start(0, 1, loadout(0, 10));
        int hp = field("houseHp");
        // Shot placed 4 px up and left of the ship, close enough to hit on the next frame; a hit
        // clears it to null.
        Phone.set(battle, "dropShot", new int[]{field("posX") - 4, field("posY") - 4, 0, 0});
        phone.frames(1);
        assertEquals(hp - GameConfig.shotDamage[1], field("houseHp"));
        assertEquals(null, Phone.get(battle, "dropShot"));
    }

    @Test
    public void theSkillActsWithinTheRadarAndDrainsEnergy() {
        start(0, 1, loadout(0, 10));
        int[] ufo = carrying(30, -1, -1);
        // 15 px left of the ship and 24 + 70 px above it, inside the radar range the skill needs.
        ufo[3] = field("posX") - 15;
        ufo[4] = field("posY") - 24 - 70;
        int energy = field("energy");
        phone.key('9');
        assertTrue(((Boolean) Phone.get(battle, "skillActive")).booleanValue());
        // Turning the skill on costs 2 energy.
        assertEquals(energy - 2, field("energy"));
        assertEquals("the red ship halves the speed", 5, ufo[1]);
        int y = ufo[4];
        phone.frames(2);
        assertEquals(5, ufo[1]);
        // At half speed, rounded down, for two frames: a speed of 7 would move it 3 * 2 = 6 px.
        assertEquals(y + GameConfig.enemySpeed[0] / 2 * 2, ufo[4]);
        phone.frames(8);
        phone.key('9');
        assertFalse(((Boolean) Phone.get(battle, "skillActive")).booleanValue());

        start(0, 3, loadout(0, 10));
        ufo = carrying(30, -1, -1);
        ufo[3] = field("posX") - 15;
        ufo[4] = field("posY") - 24 - 70;
        phone.key('9');
        assertEquals("the mystery ship stops", 6, ufo[1]);
        // Two energy left is not enough to keep the skill on past the next frame.
        Phone.set(battle, "energy", Integer.valueOf(2));
        phone.frames(1);
        assertFalse("no energy, no skill", ((Boolean) Phone.get(battle, "skillActive")).booleanValue());

        start(0, 2, loadout(0, 10));
        ufo = carrying(30, 0, -1);
        ufo[3] = field("posX") - 15;
        ufo[4] = field("posY") - 24 - 70;
        phone.key('9');
        int percent = GameConfig.rangeDamagePercent[0];
        // The expected HP is full HP minus 2 and minus the extra share of 2 set by
        // rangeDamagePercent, rounded down: at 50 percent that is 2 + 1.
        assertEquals("the blue ship adds damage", GameConfig.enemyMaxHp[0] - 2 - 2 * percent / 100, ufo[2]);
    }

    /**
     * Kills every UFO of the wave through the game's explosion, then lets the 2 s after the
     * wave's end pass.
     */
    private void winWave() {
        int[][] enemies = enemies();
        for (int i = 0; i < enemies.length; ++i) {
            // Live, at zero HP and near the top, with items cleared, so each dies through the
            // game's own explosion and nothing drops.
            enemies[i][1] = 1;
            enemies[i][2] = 0;
            enemies[i][4] = 10;
            targets()[i][0] = targets()[i][3] = -1;
        }
        for (int i = 0; i < 100 && !allDead(enemies); ++i) {
            phone.frames(1);
        }
        assertTrue(allDead(enemies));
        // Skips the 2 s wait after the wave, so a single frame starts the next one.
        Phone.set(battle, "waveEndTime", Long.valueOf(0));
        phone.frames(1);
    }

    /**
     * Dead means state 2; an empty array counts as all dead.
     */
    private static boolean allDead(int[][] enemies) {
        for (int i = 0; i < enemies.length; ++i) {
            if (enemies[i][1] != 2) {
                return false;
            }
        }
        return true;
    }

    private int[] countTypes() {
        // One count per enemy type from 30 to 47, indexed by type - 30.
        int[] counts = new int[18];
        int[][] enemies = enemies();
        for (int i = 0; i < enemies.length; ++i) {
            ++counts[enemies[i][0] - 30];
        }
        return counts;
    }

    @Test
    public void wavesAreBuiltFromTheStageString() {
        // Stage 2: five waves of 30, 31 and 33; waves 3 and 4 share the middle pools.
        assertEquals("5,40,80,90#30,3,4,6,3:31,2,2,4,3:33,0,1,3,2", GameConfig.stageWaves[0][2]);
        start(2, 1, loadout(0, 10));
        int[] counts = countTypes();
        // The first number of each pool gives wave 1: 3 of type 30, 2 of 31, none of 33.
        assertEquals(3, counts[0]);
        assertEquals(2, counts[1]);
        assertEquals(0, counts[3]);
        winWave();
        assertEquals(2, field("wave"));
        counts = countTypes();
        assertEquals(4, counts[0]);
        assertEquals(2, counts[1]);
        assertEquals(1, counts[3]);
        // Starts from wave 2's counts (4, 2, 1) and adds waves 3 and 4, which together must use
        // the shared pools of 6, 4 and 3.
        int[] middle = countTypes();
        for (int wave = 3; wave <= 4; ++wave) {
            winWave();
            assertEquals(wave, field("wave"));
            counts = countTypes();
            middle[0] += counts[0];
            middle[1] += counts[1];
            middle[3] += counts[3];
        }
        assertEquals(4 + 6, middle[0]);
        assertEquals(2 + 4, middle[1]);
        assertEquals(1 + 3, middle[3]);
        winWave();
        counts = countTypes();
        // Wave 5 takes the last number of each pool: 3, 3 and 2.
        assertEquals(3, counts[0]);
        assertEquals(3, counts[1]);
        assertEquals(2, counts[3]);
        int[][] enemies = enemies();
        for (int i = 1; i < enemies.length; ++i) {
            // Index 5 keeps each UFO's spacing; of two neighbours at least one must be 44 or more.
            assertTrue("neighbours are not both closer than 44", enemies[i - 1][5] >= 44 || enemies[i][5] >= 44);
        }
    }

    @Test
    public void winningTheLastWaveSavesTheResultsOnceAndReturnsToTheMenu() {
        start(0, 1, loadout(0, 10));
        MainMID.store.save("exp", "100");
        MainMID.store.save("money", "40");
        for (int wave = 0; wave < 3; ++wave) {
            winWave();
        }
        // State 2 is the win, reached after the third and last wave of stage 0.
        assertEquals(2, field("GAME_STS"));
        // Frames for the scene to save the results to the store.
        phone.frames(5);
        int kills = field("kills");
        assertEquals(8, kills);
        assertEquals(String.valueOf(100 + kills * GameConfig.enemyExp[0]), Phone.value("exp"));
        assertEquals(String.valueOf(40 + kills * GameConfig.enemyMoney[0]), Phone.value("money"));
        // The stage advances from 0 to 1 on a win.
        assertEquals("1", Phone.value("gk_curr"));
        phone.canvas.keyPressed(Phone.FIRE);
        phone.frames(1);
        // The battle leaves only on the release, so a key still held from play does not skip the
        // result.
        assertEquals("the press alone does not leave", 2, field("GAME_STS"));
        phone.canvas.keyReleased(Phone.FIRE);
        // A value other than 0, so reading 0 afterwards shows the menu set its own track.
        GameConfig.musicTrack = 1;
        assertTrue(phone.screen() instanceof GameMenuScreen);
        assertEquals(0, GameConfig.musicTrack);
    }

    @Test
    public void escapesHealthOrAmmoLoseTheBattle() {
        // JUnit builds a new instance for each test, so only this test starts with the limit of 2.
        escapes = "2";
        start(1, 1, loadout(0, 10));
        assertEquals(2, field("escapeLimit"));
        int[][] enemies = enemies();
        // Placed at y 197, near the bottom, the UFO escapes on the next frame; one escape of two
        // keeps the battle going.
        enemies[0][4] = 197;
        phone.frames(1);
        assertEquals(0, field("GAME_STS"));
        enemies[1][1] = 1;
        enemies[1][4] = 197;
        phone.frames(1);
        assertEquals("escapes reached fys", 1, field("GAME_STS"));
        phone.frames(3);
        assertEquals("a loss keeps the stage", "1", Phone.value("gk_curr"));

        start(0, 1, loadout(0, 10));
        // HP of exactly one shot, so a hit from secondShot leaves the ship with none.
        Phone.set(battle, "houseHp", Integer.valueOf(GameConfig.shotDamage[0]));
        Phone.set(battle, "secondShot", new int[]{field("posX") - 4, field("posY") - 4, 0, 0});
        phone.frames(1);
        assertEquals("no health", 1, field("GAME_STS"));

        int[][] slots = loadout(0, 1);
        // Slot 0 holds one item and slot 1 none, so after one shot there is no ammo left.
        slots[1][1] = 0;
        start(0, 1, slots);
        // The UFO is moved to x 140, out of the projectile's way, so the shot misses and nothing
        // is caught.
        enemies()[0][3] = 140;
        fire();
        phone.frames(1);
        assertEquals("the item in flight may still come back", 0, field("GAME_STS"));
        for (int i = 0; i < 80 && items("projectiles").size() > 0; ++i) {
            phone.frames(1);
        }
        phone.frames(1);
        assertEquals("no ammo left", 1, field("GAME_STS"));
    }

    @Test
    public void thePauseMenuTogglesSoundResumesAndLeaves() {
        start(0, 1, loadout(0, 10));
        phone.key(Phone.CONFIRM);
        // State 4 is the pause menu; while in it UFOs stop moving.
        assertEquals(4, field("GAME_STS"));
        int y = enemies()[0][4];
        phone.frames(3);
        assertEquals("paused", y, enemies()[0][4]);
        phone.key(Phone.FIRE);
        assertFalse(GameConfig.soundOn);
        phone.key(Phone.FIRE);
        assertTrue(GameConfig.soundOn);
        assertEquals(1, GameConfig.musicTrack);
        // DOWN then FIRE picks resume and returns to state 0; the next sequence pauses again and
        // leaves for the main menu.
        phone.keys(Phone.DOWN, Phone.FIRE);
        assertEquals(0, field("GAME_STS"));
        phone.keys(Phone.CONFIRM, Phone.UP, Phone.FIRE);
        assertTrue(phone.screen() instanceof GameMenuScreen);
        assertEquals(0, GameConfig.musicTrack);
    }
}
