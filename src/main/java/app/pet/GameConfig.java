package app.pet;

/**
 * Settings of the running game and the game data: ships, monsters and their items, UFOs, the
 * HUD layout, the skill effect and the stages.
 */
public final class GameConfig {
    private GameConfig() {
    }

    // ---------------- the running game ----------------

    /**
     * Size of the canvas; MainCanvas sets them from its full-screen size.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 220;
    public static boolean soundOn = true;
    /**
     * Music track playing: 0 menus, 1 battle.
     */
    public static int musicTrack = 0;
    /**
     * true: the battle plays the stored stage and a win moves the campaign on.
     */
    public static boolean campaignMode = true;
    /**
     * true after New Game, false after Continue.
     */
    public static boolean newGame = false;

    // ---------------- ships, by level ----------------
    // Tier 1 is the red ship (its skill slows UFOs), 2 the blue one (raises the monsters'
    // attack) and 3 the mystery ship (stops UFOs). A level is the last index whose exp level the
    // stored exp exceeds, so each list rises from 0.

    public static int[] type1ExpLevels = new int[]{0, 200, 600, 1500, 3000};
    public static int[] type2ExpLevels = new int[]{0, 300, 800, 2000, 4000};
    public static int[] type3ExpLevels = new int[]{0, 400, 1000, 2500, 5000};
    public static int[] type1Hp = new int[]{100, 120, 140, 170, 200};
    public static int[] type2Hp = new int[]{150, 180, 210, 250, 300};
    public static int[] type3Hp = new int[]{120, 150, 180, 220, 260};
    /**
     * Radar diameter of the skill. Each one needs ld_<diameter>.png and a skillParticleOffsets
     * row.
     */
    public static int[] type1Range = new int[]{150, 160, 170, 180, 190};
    public static int[] type2Range = new int[]{150, 160, 170, 180, 190};
    public static int[] type3Range = new int[]{160, 170, 180, 190, 200};
    /**
     * Ship movement in px per frame.
     */
    public static int[] type1Speed = new int[]{3, 3, 4, 4, 5};
    public static int[] type2Speed = new int[]{2, 2, 3, 3, 4};
    public static int[] type3Speed = new int[]{3, 4, 4, 5, 5};
    /**
     * Energy; the skill uses 2 a frame.
     */
    public static int[] type1Energy = new int[]{100, 120, 140, 160, 200};
    public static int[] type2Energy = new int[]{100, 120, 140, 160, 200};
    public static int[] type3Energy = new int[]{80, 100, 120, 140, 160};
    /**
     * Capacity each ship adds to the stored capacity, by level.
     */
    public static int[] budgetBonus1 = new int[]{30, 35, 40, 45, 50};
    public static int[] budgetBonus2 = new int[]{24, 28, 32, 36, 40};
    public static int[] budgetBonus3 = new int[]{40, 45, 50, 55, 60};
    /**
     * {x, y, width, height} of the ships' hit boxes; the box is centred on the ship.
     */
    public static int[] type1HitBox = new int[]{0, 0, 21, 44};
    public static int[] type2HitBox = new int[]{0, 0, 29, 64};
    public static int[] type3HitBox = new int[]{0, 0, 30, 42};
    /**
     * Extra damage, in percent of an attached item's damage, that the blue ship's radar adds.
     */
    public static int[] rangeDamagePercent = new int[]{50, 60, 70, 80, 100};

    // ---------------- monsters and their items ----------------
    // A cost code is monster index * 2, + 1 for the upgraded monster. The items fired in battle
    // carry the same codes. Monsters: 0 balanced, 1 strong attack, 2 stops UFOs (4, 5), 3 pierces
    // shields (6, 7), 4 flies home after a kill (8, 9), 5 resists wear (10, 11), 6 one-time blast
    // (12, 13), 7 heals the other item on its UFO (14, 15), 8 strong, stops, pierces and resists
    // (16, 17), 9 the mystery ship's own, passed on when its UFO dies (18, 19).

    /**
     * Space one unit takes in a ship.
     */
    public static int[] baseCost1 = new int[]{1, 2, 2, 3, 2, 3, 3, 4, 3, 4, 3, 4, 4, 5, 3, 4, 5, 6, 4, 5};
    /**
     * Damage per frame while attached; items 12 and 13 deal it once.
     */
    public static int[] itemDamage = new int[]{2, 3, 3, 4, 1, 2, 2, 3, 2, 3, 2, 3, 60, 100, 1, 2, 4, 5, 3, 4};
    public static int[] itemDurability = new int[]{60, 80, 40, 60, 80, 100, 60, 80, 60, 80, 100, 130, 50, 50, 80, 100, 80, 100, 100, 120};
    /**
     * {x, y, width, height} within the item's frame.
     */
    public static int[][] itemHitBox = new int[20][];
    /**
     * Durability per frame that items 14 and 15 give the other item on their UFO.
     */
    public static int[] itemRegen = new int[]{1, 2};
    /**
     * Size of a fired item's frame.
     */
    public static int[] projectileSize = new int[]{20, 20};

    // ---------------- UFOs, types 30 to 47, indexed by type - 30 ----------------
    // 33 to 35 and 42 to 44 wear attached items down, 36 to 38 carry a shield.

    public static int[] enemyMaxHp = new int[]{60, 90, 120, 80, 110, 140, 90, 120, 150, 150, 200, 250, 180, 220, 260, 200, 260, 320};
    public static int[][] enemyHitBox = new int[18][];
    /**
     * px per frame.
     */
    public static int[] enemySpeed = new int[]{2, 2, 3, 2, 2, 3, 2, 2, 2, 2, 3, 3, 2, 2, 3, 2, 2, 2};
    /**
     * How many items a UFO can carry.
     */
    public static int[] enemySlotCount = new int[]{1, 2, 2, 1, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 1, 1, 1};
    /**
     * Damage to the ship per frame of contact.
     */
    public static int[] enemyContactDamage = new int[]{1, 1, 2, 1, 2, 2, 1, 2, 2, 2, 2, 3, 2, 3, 3, 3, 3, 4};
    public static int[] enemyEnergyReward = new int[]{8, 10, 12, 10, 12, 14, 12, 14, 16, 14, 16, 18, 16, 18, 20, 18, 20, 24};
    public static int[] enemyExp = new int[]{5, 6, 8, 7, 8, 10, 9, 10, 12, 10, 12, 14, 12, 14, 16, 15, 18, 20};
    public static int[] enemyMoney = new int[]{5, 6, 8, 8, 9, 11, 10, 12, 14, 12, 14, 16, 15, 17, 20, 18, 20, 25};
    /**
     * Shields of types 36 to 38.
     */
    public static int[] enemyShield = new int[]{40, 60, 80};
    /**
     * Wear per frame on items attached to types 33 to 35.
     */
    public static int[] enemyItemWear = new int[]{1, 1, 2};
    /**
     * Wear per frame on items attached to types 42 to 44.
     */
    public static int[] heavyEnemyItemWear = new int[]{2, 2, 3};

    // ---------------- enemy shots: index 0 the "X" shot, 1 the "D" shot ----------------

    /**
     * px per frame.
     */
    public static int[] shotSpeed = new int[]{4, 3};
    public static int[] shotDamage = new int[]{4, 3};
    /**
     * {shortest, longest} wait in seconds before the next shot.
     */
    public static int[] dropShotInterval = new int[]{4, 8};
    public static int[] secondShotInterval = new int[]{6, 12};

    // ---------------- HUD ----------------

    /**
     * {x, y, width, height} of the six ammo slots in the top bar.
     */
    public static int[][] slotRects = new int[6][];
    /**
     * {x, y, width, height}: the level pips, the 33 px health bar and the 34 px energy bar.
     */
    public static int[][] hudBars = new int[][]{{118, 2, 56, 5}, {118, 9, 33, 5}, {118, 16, 34, 5}};
    /**
     * Left and right pixel column of each digit in sz1.png, ten glyphs 113 / 10 px apart.
     */
    public static int[][] digitRanges = new int[10][];

    // ---------------- skill effect ----------------

    /**
     * Twelve 20 x 20 ARGB particles.
     */
    public static int[][] skillParticles = new int[12][];
    /**
     * Per radar diameter (row diameter / 10 - 15): twelve particle positions around the radar
     * circle, relative to the ship, as the particle's top-left corner.
     */
    public static int[][][] skillParticleOffsets = new int[6][12][];

    // ---------------- stages ----------------

    /**
     * The nine monster cost codes in the order stages unlock them.
     */
    public static int[] lockedSlots = new int[]{0, 2, 4, 6, 8, 10, 12, 14, 16};
    /**
     * The monster cost codes a stage offers: a prefix of lockedSlots.
     */
    public static String[] stageSlots = new String[15];
    /**
     * Waves of each stage by chapter and stage: wave count, shortest and longest base spawn gap,
     * gap factor in percent, then per UFO type "type,wave 1,wave 2,middle waves' pool,last wave".
     */
    public static String[][] stageWaves = new String[][]{
            {"3,40,80,90#30,2,3,0,3",
                    "4,40,80,90#30,3,3,4,3:31,1,2,2,2",
                    "5,40,80,90#30,3,4,6,3:31,2,2,4,3:33,0,1,3,2",
                    "5,40,80,85#30,3,3,6,3:31,2,3,4,3:33,1,2,3,2:36,0,1,2,1",
                    "6,40,80,85#30,3,3,8,3:31,2,3,6,3:33,2,2,4,2:36,1,1,3,2:39,0,1,2,1"},
            {"5,30,80,85#31,3,3,6,3:32,1,2,4,2:34,1,1,3,2:36,1,2,3,2",
                    "5,30,80,85#31,3,3,6,3:32,2,2,4,2:37,1,1,3,2:40,1,1,2,2",
                    "6,30,80,85#32,3,3,8,3:34,2,2,5,2:37,1,2,4,2:42,0,1,3,2",
                    "6,30,70,85#32,3,3,8,3:35,2,2,5,2:37,2,2,4,2:42,1,1,3,2:45,0,1,2,1",
                    "7,30,70,80#32,3,3,10,3:35,2,3,6,2:38,1,2,4,2:43,1,1,4,2:45,1,1,3,2"},
            {"6,30,70,80#33,3,3,8,3:38,2,2,5,2:41,1,2,4,2:43,1,1,4,2:46,0,1,3,2",
                    "6,30,70,80#34,3,3,8,3:38,2,3,6,2:41,2,2,4,2:44,1,1,4,2:46,1,1,3,2",
                    "7,20,70,80#35,3,3,10,3:38,2,3,6,3:41,2,2,5,2:44,1,2,4,2:46,1,1,4,2",
                    "7,20,60,80#35,3,4,10,3:39,2,3,6,3:41,2,2,6,2:44,2,2,5,2:47,1,1,4,2",
                    "7,20,60,75#36,3,4,12,3:40,3,3,8,3:41,2,3,6,3:44,2,2,5,2:47,1,2,5,3"}};

    static {
        for (int i = 0; i < itemHitBox.length; ++i) {
            itemHitBox[i] = new int[]{2, 2, 16, 16};
        }
        for (int i = 0; i < enemyHitBox.length; ++i) {
            enemyHitBox[i] = new int[]{2, 2, 26, 20};
        }
        for (int i = 0; i < slotRects.length; ++i) {
            slotRects[i] = new int[]{1 + i * 19, 2, 18, 20};
        }
        for (int d = 0; d < digitRanges.length; ++d) {
            digitRanges[d] = new int[]{d * 113 / 10, d * 113 / 10 + 9};
        }
        // Stage n offers the first n + 2 monsters, all nine from stage 7 on.
        for (int stage = 0; stage < stageSlots.length; ++stage) {
            StringBuffer codes = new StringBuffer();
            for (int i = 0; i < lockedSlots.length && i < stage + 2; ++i) {
                codes.append(i == 0 ? "" : ",").append(lockedSlots[i]);
            }
            stageSlots[stage] = codes.toString();
        }
        // Each particle is a round dot whose alpha falls from its centre; the twelve share four
        // colours.
        int[] colours = new int[]{0x66ff66, 0x66ccff, 0xffff66, 0xff9966};
        for (int p = 0; p < skillParticles.length; ++p) {
            skillParticles[p] = new int[400];
            for (int y = 0; y < 20; ++y) {
                for (int x = 0; x < 20; ++x) {
                    int dx = x * 2 - 19;
                    int dy = y * 2 - 19;
                    int alpha = 255 - (dx * dx + dy * dy) * 255 / 361;
                    skillParticles[p][y * 20 + x] = alpha <= 0 ? 0 : alpha << 24 | colours[p % 4];
                }
            }
        }
        // Offsets 0-3 sit at 0, 90, 180 and 270 degrees, 4-7 30 degrees further and 8-11 60.
        for (int row = 0; row < skillParticleOffsets.length; ++row) {
            int radius = (150 + row * 10) / 2;
            for (int i = 0; i < 12; ++i) {
                int[] point = UiUtil.pointOnCircle(new int[]{0, 0}, radius, i % 4 * 90 + i / 4 * 30);
                skillParticleOffsets[row][i] = new int[]{point[0] - 10, point[1] - 10};
            }
        }
    }
}
