/*
 * Runs one battle as a frame-driven state machine. The constructor reads the stored stage and
 * experience and takes the ammo slots; onEnter then derives the level, the stats and the first
 * wave. After that, each paint call both advances and draws the game, while handleKey records
 * input, fires shots and switches states. Enemies live in parallel arrays that share one index
 * (enemies, enemyTargets, spawnTimers, damageNumbers), and buildWave and resetEnemies rebuild them
 * for every wave. Items move between ammo slots, flying projectiles, slots on enemies, and falling
 * or homing drops that refill the slots when they touch the tower. onEnter must run before the
 * first paint, because the state 9 branch already draws the enemies.
 */
package app.pet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle screen. The player moves a tower, fires items from ammo slots that attach to descending
 * enemies, and must survive a configured number of waves. handleKey and paint are both
 * synchronized on this object, so a key never changes state partway through a frame.
 */
public final class BattleScene extends BaseScreen {
    // 攻击范围（半径）。
    private int rangeRadius = 0;
    /**
     * Tower centre in screen pixels; onEnter starts it at (90, 170), and paint clamps it against
     * the screen edges and the bottom of the top bar image t.png.
     */
    private int posX;
    private int posY;
    /**
     * Sprite size of the chosen tower, set in onEnter; used to centre the drawing on posX/posY and
     * to clamp movement, while collisions use the per-type hit boxes from GameConfig instead.
     */
    private int towerWidth;
    private int towerHeight;
    /**
     * Ammo slots, each row {item type, count}. The constructor stores the caller's array itself in
     * place of this default, so firing and pickups change the caller's counts as well.
     */
    private int[][] slots = new int[6][2];
    /**
     * Index into slots of the ammo fired next; key 1 and key 3 move it to the previous or next
     * slot whose count is positive.
     */
    private int selectedSlot = 0;
    /**
     * Skill energy: starts at maxEnergy, drains by 2 per frame while the skill is on, and kills
     * refill it up to the per-level cap.
     */
    private int energy = 0;
    /**
     * Tower hit points; enemy contact and both kinds of drop shot reduce it, and 0 or less
     * switches to the lost state 1.
     */
    private int houseHp = 0;
    /**
     * Stored experience read in the constructor; onEnter only uses it to pick the level.
     */
    private int exp = 0;
    private int maxEnergy = 0;
    private int maxHouseHp = 0;
    /**
     * Zero-based row into the per-type GameConfig tables for speed, hit points, energy and range,
     * and into rangeDamagePercent; the HUD shows level + 1 pips.
     */
    private int level = 0;
    /**
     * Pixels moved per frame per held direction; halved for the next frame after any enemy touches
     * the tower.
     */
    private int moveSpeed = 0;
    /**
     * Tower type 1, 2 or 3. It picks the tables and the skill effect: type 1 slows, type 2 deals
     * damage through attached items, type 3 stops.
     */
    private int trapType = 1;

    // 朝向："N"、"L"、"R"。
    private String facing = "N";
    /**
     * Small system font, used only for the result text.
     */
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Random random = new Random();

    /**
     * Campaign stage from the stored gk_curr key; stageIndex / 5 picks the chapter row and
     * stageIndex % 5 the column, so 7 means row 1, column 2.
     */
    private int stageIndex = 0;

    // 波次。
    private int wave = 1;

    /**
     * Parsed wave table: [0] wave count, [1] and [2] the smallest and largest spawn gap, [3] a
     * percent applied to the gap. Groups of five follow from index 4: enemy type, count for wave
     * 1, count for wave 2, a pool shared by the middle waves whose remainder is the second-to-last
     * wave's count, and the count for the last wave. buildWave writes back into the pool entries.
     */
    private int[] waveConfig;

    /**
     * Per-enemy launch counter: starts at -40 and gains the enemy's speed every frame once it has
     * left state 0, whatever state it reaches later. The next enemy launches when this value
     * reaches the next enemy's gap in column 5.
     */
    private int[] spawnTimers;

    /**
     * One row per enemy of the wave: [0] type (30 or more, since tables are indexed by type - 30),
     * [1] state, [2] hit points, [3] x, [4] y measured below the top bar, [5] spawn gap, [6]
     * animation frame, [7] shield.
     */
    private int[][] enemies;

    /**
     * Items stuck to each enemy, same index as enemies: [0] item type in slot 0 or -1, [1] its
     * durability, [2] its animation frame, [3] to [5] the same for slot 1, and [6] and [7] the
     * durability each slot started with.
     */
    private int[][] enemyTargets;

    /**
     * Fired items in flight, each {item type, x, y, frame}; they rise 4 px per frame until they
     * attach to an enemy or are dropped above the top bar.
     */
    private Vector projectiles = new Vector();

    /**
     * Items released by killed enemies, each {item type, x, y, frame}; they fall 1 px per frame
     * until the tower picks them up or they leave the screen.
     */
    private Vector fallingItems = new Vector();

    /**
     * Released items of types 8 and 9, with the same row layout as fallingItems, which fly toward
     * the tower instead of falling.
     */
    private Vector homingItems = new Vector();

    /**
     * Index of the next enemy waiting to launch; it is held at most at enemies.length - 1.
     */
    private int spawnIndex = 0;

    /**
     * Skill animation step: 1 to 3 grow the particle ring, 4 and 5 show the full range, and 6
     * repeats while the skill stays on; skillSubFrame cycles 0 to 2 within step 6.
     */
    private int skillStage = 0;
    private int skillSubFrame = 0;
    private boolean skillActive = false;

    /**
     * Frame of the three-image energy bar shown while the skill is on.
     */
    private int energyBarFrame = 0;
    private int towerFrame = 0;
    private SpriteSet spriteSet = new SpriteSet();

    /**
     * Explosion frame counter shared by every enemy in state 4; each exploding enemy drawn in a
     * frame advances it once.
     */
    private int explodeFrame = 0;

    /**
     * Each drop shot has a launch timestamp, a random delay in whole seconds, a {x, y, dx, dy}
     * array that is null while none is flying, and its own animation frame; dropShot uses sprite
     * set D and secondShot uses set X.
     */
    private long dropShotTime = 0L;
    private long secondShotTime = 0L;
    private int dropShotDelay = 0;
    private int secondShotDelay = 0;
    private int[] dropShot = null;
    private int[] secondShot = null;
    private int dropShotFrame;
    private int secondShotFrame = 0;

    /**
     * waveEnding is set once the last enemy of the wave is dead or escaped, and waveEndTime marks
     * that moment for the two-second pause before the next wave.
     */
    private boolean waveEnding = false;
    private long waveEndTime = System.currentTimeMillis();

    // 每波逃跑的敌人数。
    private int[] escapedPerWave = null;

    // 允许逃跑的敌人数。
    private int escapeLimit = 0;

    /**
     * Screen state: 9 until the first frame is drawn, 0 in play, 1 lost, 2 won, 3 going back to
     * the main menu, 4 paused.
     */
    private int GAME_STS = 9;

    /**
     * Set to 1 after drawResult has stored the gains, so the save happens once although the result
     * screen is drawn every frame.
     */
    private int resultSaved = 0;
    /**
     * Top-left corner of the panel image b3.png used by the pause menu and the result screen.
     */
    private int[] panelPos = new int[]{11, 70};
    /**
     * Battle totals for the result screen; lost counts items that wear out or leave the play field
     * without being recovered.
     */
    private int kills;
    private int lost;
    private int expGain;
    private int moneyGain;
    /**
     * Highlighted row of the three-row menu, 0 to 2.
     */
    private int menuSelection = 0;
    /**
     * Time of the last shot; a new shot needs 300 ms since then.
     */
    private long lastFireTime = System.currentTimeMillis();
    /**
     * Raw key codes of held directions in the order up, down, left, right, with 0 when not held;
     * paint moves the tower for every non-zero entry each frame, so two held directions move
     * diagonally.
     */
    private int[] pressedDirs = new int[4];
    private String bgImage = null;
    /**
     * Per enemy {x, y, value} of a floating damage number, drawn while the value is positive.
     */
    private int[][] damageNumbers = null;

    /**
     * Stored experience and money read once at construction. The HUD shows these plus the gains of
     * this battle, so these keep their pre-battle values even after drawResult saves.
     */
    private int totalExp = Integer.parseInt(MainMID.store.load("exp")[0]);
    private int totalMoney = Integer.parseInt(MainMID.store.load("money")[0]);

    /**
     * flashToggle flips on every contact hit and is cleared on frames without contact and on the
     * lost screen; hitCount counts contact hits.
     */
    private boolean flashToggle;
    private int hitCount;
    private int enemyHitCount;

    /**
     * trapType selects the tower (1, 2 or 3) and trapConfig becomes the ammo slots. Position,
     * level, stats and waves are set later in onEnter.
     */
    public BattleScene(int trapType, int[][] trapConfig) {
        flashToggle = false;
        hitCount = 0;
        enemyHitCount = 0;
        // Reads the current stage and the stored experience first; onEnter depends on both to
        // choose the wave table and the level.
        stageIndex = Integer.parseInt(MainMID.store.load("gk_curr")[0]);
        exp = Integer.parseInt(MainMID.store.load("exp")[0]);
        this.trapType = trapType;
        slots = trapConfig;
        moneyGain = 0;
        expGain = 0;
        lost = 0;
        kills = 0;
        // 清空四个方向键
        pressedDirs[0] = pressedDirs[1] = pressedDirs[2] = (pressedDirs[3] = 0);
        bgImage = "bg4.png";
        // With sound on, switches the music to track 1 for the battle; the paths that leave switch
        // to track 0.
        if (GameConfig.soundOn) {
            GameConfig.musicTrack = 1;
            MediaController.player.load(GameConfig.musicTrack);
            MediaController.player.play();
        }
    }

    /**
     * Builds the enemy list for the current wave from waveConfig. It writes one int per enemy into
     * a byte stream, reads them back into an array, shuffles them, fills each enemy row, and
     * finishes with resetEnemies. Any exception inside the try is swallowed, and resetEnemies then
     * works on whatever enemies held before.
     */
    private void buildWave() {
        waveEnding = false;
        // Needs at least one five-entry group after the four header values; otherwise no new
        // enemies are made.
        if (waveConfig != null && waveConfig.length >= 9) {
            spawnIndex = 0;
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                // The group count is (length - 4) / 5, so a 14-entry table gives two enemy types;
                // each branch writes the group's type once per enemy of that type.
                for (int group = 0; group < (waveConfig.length - 4) / 5; group++) {
                    // Branch order matters: waves 1 and 2 use their own columns even when the
                    // table has only two waves, and the last wave is checked before the
                    // second-to-last.
                    if (wave == 1) {

                        for (int ww = 0; ww < waveConfig[5 + group * 5]; ww++) {
                            dos.writeInt(waveConfig[4 + group * 5]);
                        }
                    } else if (wave == 2) {

                        for (int ww = 0; ww < waveConfig[6 + group * 5]; ww++) {
                            dos.writeInt(waveConfig[4 + group * 5]);
                        }
                    } else if (wave == waveConfig[0]) {

                        for (int ww = 0; ww < waveConfig[8 + group * 5]; ww++) {
                            dos.writeInt(waveConfig[4 + group * 5]);
                        }
                    } else if (wave == waveConfig[0] - 1) {

                        for (int ww = 0; ww < waveConfig[7 + group * 5]; ww++) {
                            dos.writeInt(waveConfig[4 + group * 5]);
                        }
                    } else {

                        // Middle waves take a random share of the pool: the pool divided by the
                        // waves still ahead, times 0.7 to 1.3. Example: pool 30, 7 waves and wave
                        // 3 give 30 / 4 = 7, times 7 to 13 over 10, so 4 to 9 enemies, and the
                        // pool shrinks by that amount for later waves.
                        int jhTotal = waveConfig[7 + group * 5];
                        int jh = jhTotal / (waveConfig[0] - wave) * (nextRandom(7) + 7) / 10;
                        waveConfig[7 + group * 5] = waveConfig[7 + group * 5] - jh;

                        for (int ww = 0; ww < jh; ww++) {
                            dos.writeInt(waveConfig[4 + group * 5]);
                        }
                    }
                }
                // count2 is taken after flush and count after close; the list is used only when
                // both agree.
                dos.flush();
                int count2 = bos.size() / 4;
                dos.close();

                int count = bos.size() / 4;
                if (count == count2) {
                    ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
                    DataInputStream dis = new DataInputStream(bis);
                    // 存储wave数据
                    int[] temp = new int[count];

                    // Reads back the type ids in the order they were written, which is grouped by
                    // type.
                    for (int i = 0; i < count; i++) {
                        temp[i] = dis.readInt(); // 暂存到这里
                    }
                    bos.close();
                    bis.close();
                    dis.close();

                    // Shuffles with count swaps of two random positions, which mixes the types; a
                    // position swapped with itself changes nothing.
                    for (int i = 0; i < count; i++) {
                        int k = nextRandom(count);
                        int l = nextRandom(count);
                        int tmp = temp[k];
                        temp[k] = temp[l];
                        temp[l] = tmp;
                    }
                    int lastX = 0;
                    // New arrays for every wave; resetEnemies rebuilds enemyTargets to the same
                    // length.
                    enemies = new int[count][8];
                    spawnTimers = new int[count];
                    damageNumbers = new int[count][3];
                    for (int m = 0; m < count; m++) {
                        // 敌方类型随机排序
                        enemies[m][0] = temp[m];
                        // 敌方状态：0未出场，1前进，2死亡，3逃跑，4爆炸，5减速，6停止
                        enemies[m][1] = 0;
                        // 敌方血量
                        enemies[m][2] = GameConfig.enemyMaxHp[enemies[m][0] - 30];

                        // 出场横坐标
                        enemies[m][3] = (33 + nextRandom(77) + lastX) % 143;
                        // Each spawn x lies 33 to 109 px right of the previous one, wrapped into 0
                        // to 142. Example: previous 43 and random 50 give 126; then random 40
                        // gives 199 % 143 = 56.
                        lastX = enemies[m][3];
                        // 单位出现高度
                        enemies[m][4] = -40;
                        // The enemy starts 40 px above the play field, and its launch counter
                        // starts at the same -40.
                        spawnTimers[m] = enemies[m][4];
                        // 怪物出现间隔
                        enemies[m][5] = ((nextRandom(waveConfig[2] - waveConfig[1] + 1)) * (waveConfig[3])) / 100 + waveConfig[1];
                        // 出现间隔叠加
                        for (int j = 0; j < m; j++) {
                            // The drawn gap is scaled by the percent once per earlier enemy in the
                            // list. Example: with percent 80, a drawn gap of 40 ends as 32 at
                            // index 1 or 25 at index 2, so with a percent below 100 later gaps
                            // shrink.
                            enemies[m][5] = enemies[m][5] * waveConfig[3] / 100;
                        }
                        // 相邻两只间隔过小时拉开
                        if (m > 0) {
                            // When both this gap and the previous one are under 44, 44 is added,
                            // so two short gaps never follow each other.
                            if (enemies[m - 1][5] < 44 && enemies[m][5] < 44) {
                                enemies[m][5] = enemies[m][5] + 44;
                            }
                        }
                        // 动画帧
                        enemies[m][6] = 0;
                        // 敌人的护盾
                        enemies[m][7] = 0;
                        // Types 36 to 38 ((type - 30) / 3 == 2) get a shield from enemyShield,
                        // indexed by type - 36; all other types keep 0.
                        if ((enemies[m][0] - 30) / 3 == 2) {
                            // 给敌人加护盾
                            enemies[m][7] = GameConfig.enemyShield[enemies[m][0] - 36];
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        // Runs even when no new wave was built, clearing attachments, projectiles and falling
        // items and restarting both drop-shot timers.
        resetEnemies();
    }

    public final void onKeyPressed(int i) {
        handleKey(i, true);
    }

    public final void onKeyReleased(int i) {
        handleKey(i, false);
    }

    /**
     * Besides firing, which adds a projectile here, it only records input or changes state;
     * movement and all game updates happen in paint. Presses act in play (0) and in the two menus
     * (3, 4), state 9 ignores them, and releases only matter in states 0, 1 and 2.
     */
    private synchronized void handleKey(int i, boolean pressed) {
        if (pressed) {
            if (GAME_STS == 0) { // 游戏状态
                if (canvas.getGameAction(i) == Canvas.UP
                        || canvas.getGameAction(i) == Canvas.DOWN
                        || canvas.getGameAction(i) == Canvas.RIGHT
                        || canvas.getGameAction(i) == Canvas.LEFT) {
                    if (canvas.getGameAction(i) == Canvas.UP) {
                        // The raw key code is kept, not the game action. paint maps it back
                        // each frame.
                        pressedDirs[0] = i;
                    } else if (canvas.getGameAction(i) == Canvas.DOWN) {
                        pressedDirs[1] = i;
                    } else if (canvas.getGameAction(i) == Canvas.LEFT) {
                        pressedDirs[2] = i;
                    } else if (canvas.getGameAction(i) == Canvas.RIGHT) {
                        pressedDirs[3] = i;
                    }
                } else if (i == Canvas.KEY_NUM1 || i == Canvas.KEY_NUM3) {
                    if (i == Canvas.KEY_NUM1) {
                        // Searches backwards for a slot with ammo, wrapping around. p runs up to
                        // slots.length, so the current slot is the last candidate and the
                        // selection stays put when no slot has ammo. Example with 6 slots,
                        // selected 1 and p 2: 1 - 2 = -1, so the index is (-1 + 6) % 6 = 5.
                        for (int p = 1; p <= slots.length; p++) { // 上一个
                            int index = selectedSlot - p >= 0 ? (selectedSlot - p) % slots.length
                                    : (selectedSlot - p + slots.length) % slots.length;
                            if (slots[index][1] > 0) {
                                selectedSlot = index;
                                break;
                            }
                        }
                    } else {
                        // Forward search with the same wrap and stop rule as the backward one.
                        for (int p = 1; p <= slots.length; p++) { // 下一个
                            int index = (selectedSlot + p) % slots.length;
                            if (slots[index][1] > 0) {
                                selectedSlot = index;
                                break;
                            }
                        }
                    }
                } else if (canvas.getGameAction(i) == Canvas.FIRE || i == Canvas.KEY_NUM5) {
                    // 300毫秒射击
                    if (System.currentTimeMillis() - lastFireTime >= 300) {
                        // Each shot takes one from the slot's count and starts the projectile
                        // centred on the tower; the cooldown restarts only when a shot was
                        // actually made.
                        if (selectedSlot >= 0 && selectedSlot < slots.length
                                && slots[selectedSlot][1] > 0) {
                            // 塔发射子弹
                            int[] proj = new int[4];
                            proj[0] = slots[selectedSlot][0];
                            slots[selectedSlot][1]--;
                            proj[1] = posX - GameConfig.projectileSize[0] / 2; // X坐标
                            proj[2] = posY - GameConfig.projectileSize[1] / 2; // Y坐标
                            proj[3] = 0; // 帧索引
                            projectiles.addElement(proj);

                            lastFireTime = System.currentTimeMillis();
                        }
                        // After firing, an emptied slot hands the selection to the next slot with
                        // ammo, using the same forward search as key 3.
                        if (selectedSlot >= 0 && selectedSlot < slots.length
                                && slots[selectedSlot][1] <= 0) {
                            if (slots[selectedSlot][1] <= 0) {
                                for (int p = 1; p <= slots.length; p++) {
                                    int index = (selectedSlot + p) % slots.length;
                                    if (slots[index][1] > 0) {
                                        selectedSlot = index;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else if (i == Canvas.KEY_NUM9) { // 技能开关
                    // Turning the skill on needs energy above 0; turning it off needs none. Both
                    // restart the effect at step 1, so the next activation grows from the start.
                    if (energy > 0 && !skillActive) {
                        skillActive = true;
                        skillStage = 1;
                        skillSubFrame = 0;
                        energyBarFrame = 0;
                    } else if (skillActive) {
                        skillActive = false;
                        skillStage = 1;
                        skillSubFrame = 0;
                        energyBarFrame = 0;
                    }
                } else if (i == Canvas.KEY_NUM8) {
                    // Key 56 (KEY_NUM8) steps the sub-frame used by skill stage 6 through 0..2.
                    skillSubFrame++;
                    if (skillSubFrame > 2) { // 共3帧，从零开始数
                        skillSubFrame = 0;
                    }
                } else if (i == -21) {
                    // Raw key code -21 pauses: the menu opens on its first row, and paint stops
                    // advancing the game.
                    menuSelection = 0;
                    GAME_STS = 4;
                }
            } else if (GAME_STS == 3 || GAME_STS == 4) {
                // Both menus share three rows with wrap-around: row 0 toggles sound, row 1 leaves
                // from state 3 or resumes from the pause menu, and row 2 leaves for the main menu.
                if (canvas.getGameAction(i) == Canvas.UP) {
                    menuSelection--;
                    if (menuSelection < 0) {
                        menuSelection = 2;
                    }
                }
                if (canvas.getGameAction(i) == Canvas.DOWN) {
                    menuSelection++;
                    if (menuSelection > 2) {
                        menuSelection = 0;
                    }
                }

                if (canvas.getGameAction(i) == Canvas.FIRE) {
                    if (menuSelection == 0) {
                        if (canvas.getGameAction(i) == Canvas.FIRE) {
                            GameConfig.soundOn = !GameConfig.soundOn;
                        }
                        // Turning sound off stops the player, and turning it on restarts track 1;
                        // the return keeps the current state.
                        if (!GameConfig.soundOn) {
                            MediaController.player.stop();
                        }
                        if (GameConfig.soundOn) {
                            GameConfig.musicTrack = 1;
                            MediaController.player.load(GameConfig.musicTrack);
                            MediaController.player.play();
                        }
                        return;
                    } else if (menuSelection == 1) {
                        // Row 1 depends on the state: in state 3 it goes to the main menu with
                        // track 0, and in the pause menu it resumes play.
                        if (GAME_STS == 3) {
                            if (GameConfig.soundOn) {
                                GameConfig.musicTrack = 0;
                                MediaController.player.load(GameConfig.musicTrack);
                                MediaController.player.play();
                            }
                            UiUtil.returnToMenu(graphics, canvas);
                            return;
                        } else if (GAME_STS == 4) {
                            GAME_STS = 0;
                            return;
                        }
                    } else if (menuSelection == 2) {
                        // Row 2 always leaves for the main menu, switching the music to track 0
                        // first.
                        if (GameConfig.soundOn) {
                            GameConfig.musicTrack = 0;
                            MediaController.player.load(GameConfig.musicTrack);
                            MediaController.player.play();
                        }
                        UiUtil.returnToMenu(graphics, canvas);
                        return;
                    }
                }
            } else if (GAME_STS == 9) {
                return; // 首帧未画完，忽略按键
            }
        } else { // KeyReleased
            // On the result screens the FIRE release, not the press, moves to state 3. paint
            // does the return on its next call.
            if (GAME_STS == 1) {
                if (canvas.getGameAction(i) == Canvas.FIRE) {
                    menuSelection = 0;
                    GAME_STS = 3;
                }
            } else if (GAME_STS == 2) {
                if (canvas.getGameAction(i) == Canvas.FIRE) {
                    menuSelection = 0;
                    GAME_STS = 3;
                }
            } else if (GAME_STS == 0) {
                // Releasing a direction clears only that entry, but facing goes back to N at once;
                // paint sets L or R again on the next frame if left or right is still held.
                if (canvas.getGameAction(i) == Canvas.UP
                        || canvas.getGameAction(i) == Canvas.DOWN
                        || canvas.getGameAction(i) == Canvas.RIGHT
                        || canvas.getGameAction(i) == Canvas.LEFT) {
                    if (canvas.getGameAction(i) == Canvas.UP) {
                        pressedDirs[0] = 0;
                    } else if (canvas.getGameAction(i) == Canvas.DOWN) {
                        pressedDirs[1] = 0;
                    } else if (canvas.getGameAction(i) == Canvas.LEFT) {
                        pressedDirs[2] = 0;
                    } else if (canvas.getGameAction(i) == Canvas.RIGHT) {
                        pressedDirs[3] = 0;
                    }
                    facing = "N";
                }
            }
        }
    }

    /**
     * Sets up the battle after construction. level must be set before getSpeed and getMaxEnergy,
     * which read it, and the wave table must exist before escapedPerWave is sized and buildWave
     * runs. Any exception ends the method early and keeps the fields set so far.
     */
    public final void onEnter() {
        try {
            // 初始化城堡位置
            posX = 90;
            posY = 170;
            int type = trapType;
            int currentExp = exp;
            int[] thresholds = null;
            // The three threshold tables belong to the three tower types; any other type leaves
            // thresholds null and level 0.
            if (type == 1) {
                thresholds = GameConfig.type1ExpLevels;
            } else if (type == 2) {
                thresholds = GameConfig.type2ExpLevels;
            } else if (type == 3) {
                thresholds = GameConfig.type3ExpLevels;
            }
            int lv = 0;
            if (thresholds != null) {
                // level is the last index whose threshold the experience exceeds, and the loop
                // stops at the first threshold it does not exceed. Example: thresholds {0, 100,
                // 300} and 150 exp give level 1, while 0 exp gives level 0 because 0 > 0 fails.
                for (int i = 0; i < thresholds.length; i++) {
                    if (currentExp > thresholds[i]) {
                        lv = i;
                    } else {
                        break;
                    }
                }
            }
            level = lv;
            // 初始化移动速度
            moveSpeed = getSpeed(trapType);
            // Sprite size per type; any type other than 1 or 2 gets the third size.
            if (trapType == 1) {
                towerWidth = 25;
                towerHeight = 56;
            } else if (trapType == 2) {
                towerWidth = 35;
                towerHeight = 81;
            } else {
                towerWidth = 36;
                towerHeight = 52;
            }
            // 初始化城堡HP
            int hp = 0;
            if (trapType == 1) {
                hp = GameConfig.type1Hp[level];
            } else if (trapType == 2) {
                hp = GameConfig.type2Hp[level];
            } else if (trapType == 3) {
                hp = GameConfig.type3Hp[level];
            }
            maxHouseHp = hp;
            houseHp = hp;
            // 初始化城堡能量(上限)
            energy = maxEnergy = getMaxEnergy(trapType);
            // 初始化攻击范围
            int range = 0;
            if (trapType == 1) {
                range = GameConfig.type1Range[level];
            } else if (trapType == 2) {
                range = GameConfig.type2Range[level];
            } else if (trapType == 3) {
                range = GameConfig.type3Range[level];
            }
            // The tables hold the range diameter and the skill uses half of it as the circle
            // radius; drawSkillEffect doubles it back to name the ld_ image.
            rangeRadius = range / 2;
            // 闯关模式读取关卡配置，否则使用默认配置
            if (GameConfig.campaignMode) {
                waveConfig = UiUtil.parseInts(GameConfig.stageWaves[stageIndex / 5][stageIndex % 5]);
            } else {
                waveConfig = UiUtil.parseInts("7,0,80,80#30,20,20,80,20:31,30,30,150,200:33,20,20,140,20:34,10,20,140,40:36,20,30,180,20:39,10,20,150,60");
            }
            // 初始化波次逃跑怪的数量
            escapedPerWave = new int[waveConfig[0]];
            resultSaved = 0;
            moneyGain = 0;
            expGain = 0;
            lost = 0;
            kills = 0;
            // 构造新一波怪物
            buildWave();
            // The escape limit comes from the stored fys key and is read after the first wave is
            // built.
            escapeLimit = Integer.parseInt(MainMID.store.load("fys")[0]);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Pointer events only log the coordinates.
     */
    public final void onPointerPressed(int x, int y) {
        System.out.println("pointerPressed" + x + "," + y);
    }

    public final void onPointerReleased(int x, int y) {
        System.out.println("pointerReleased" + x + "," + y);
    }

    /**
     * Called every frame. In state 0 it advances the whole game in a fixed order: movement, drop
     * shots, enemy movement, item effects, launches, deaths, escapes, wave change, drops,
     * projectiles, homing items, skill, contact damage, projectile hits and the ammo check,
     * drawing along the way and the HUD last. Other states redraw the scene frozen, because every
     * draw helper moves things only in state 0, and then add their overlay.
     */
    public final synchronized void paint() {
        // Play starts with a clip that leaves out the top 40 rows for clearScreen; drawBackground
        // and the other helpers then set the clip to the full screen before they draw.
        graphics.setClip(0, 40, 240, 320);
        if (GAME_STS == 0) {
            clearScreen();
            drawBackground();
            // 更新方向及位置
            for (int i = 0; i < pressedDirs.length; i++) {
                int dir = pressedDirs[i];
                if (dir != 0) {
                    if (canvas.getGameAction(dir) == Canvas.LEFT) {
                        facing = "L";
                        posX -= moveSpeed;
                        // The horizontal limits keep the whole sprite on screen: the centre stays
                        // between half the width and screenWidth minus half the width.
                        if (posX < towerWidth / 2)
                            posX = towerWidth / 2;
                    } else if (canvas.getGameAction(dir) == Canvas.RIGHT) {
                        facing = "R";
                        posX += moveSpeed;
                        if (posX > GameConfig.screenWidth - towerWidth / 2)
                            posX = GameConfig.screenWidth - towerWidth / 2;
                    } else if (canvas.getGameAction(dir) == Canvas.UP) {
                        posY -= moveSpeed;
                        // The top limit keeps the sprite under the top bar: posY never goes above
                        // the bar height plus half the tower height.
                        int topH = loadImage("t.png").getHeight();
                        if (posY - topH < towerHeight / 2)
                            posY = topH + towerHeight / 2;
                    } else if (canvas.getGameAction(dir) == Canvas.DOWN) {
                        posY += moveSpeed;
                        int topH = loadImage("t.png").getHeight();
                        // Type 2 may move lower, until a third of its height would be off the
                        // bottom, while the other types stop at two thirds. towerHeight / 3 << 1
                        // is (towerHeight / 3) * 2, for example 18 * 2 = 36 for height 56, and
                        // both limits are offset by the bar height.
                        if (trapType == 2) {
                            if (posY - topH > GameConfig.screenHeight - towerHeight / 3)
                                posY = GameConfig.screenHeight - towerHeight / 3 + topH;
                        } else {
                            if (posY - topH > GameConfig.screenHeight
                                    - (towerHeight / 3 << 1))
                                posY = GameConfig.screenHeight
                                        - (towerHeight / 3 << 1) + topH;
                        }
                    }
                }
            }
            // A new drop shot starts only when none is in flight and its delay has passed. Elapsed
            // time is cut to whole seconds and must exceed the delay, so a delay of 3 needs 4000
            // ms: 3999 ms gives 3, which is not more than 3.
            if ((System.currentTimeMillis() - dropShotTime) / 1000 > dropShotDelay && dropShot == null) {
                // The shot starts with its sprite's bottom edge at the bottom of the top bar, at a
                // random x that keeps the sprite on screen.
                int yEnd = loadImage("t.png").getHeight() - loadImage(spriteSet.frames("D")[0]).getHeight();
                int xEnd = nextRandom(GameConfig.screenWidth - loadImage(spriteSet.frames("D")[0]).getWidth());
                int ox = Math.abs(posX - xEnd);
                int oy = Math.abs(posY - yEnd);
                long ah = ox * ox + oy * oy;
                long ah2 = GameConfig.shotSpeed[1] * GameConfig.shotSpeed[1];
                // stepCount is the number of steps needed to cover the distance at shotSpeed[1] px
                // per step. Example: ox 60, oy 80, speed 5 give 10000 / 25 = 400, so 20 steps with
                // dx 3 and dy 4.
                int stepCount = (int) isqrt(ah / ah2);
                int o1 = ox / stepCount;
                int o2 = oy / stepCount;
                if (stepCount > 0 && o1 > 0 && o2 > 0) {
                    dropShot = new int[4];
                    // Only shots that start above the tower get a velocity: from the right they
                    // move left and down, and from the left they move right and down, by the
                    // per-step amounts.
                    if (xEnd > posX && yEnd < posY) {
                        dropShot[0] = xEnd;
                        dropShot[1] = yEnd;
                        dropShot[2] = -o1;
                        dropShot[3] = o2;
                    }
                    if (xEnd < posX && yEnd < posY) {
                        dropShot[0] = xEnd;
                        dropShot[1] = yEnd;
                        dropShot[2] = o1;
                        dropShot[3] = o2;
                    }
                }
            }
            // The second drop shot works the same way, with its own timer, sprite set X and
            // shotSpeed[0].
            if ((System.currentTimeMillis() - secondShotTime) / 1000 > secondShotDelay && secondShot == null) {

                int yEnd = loadImage("t.png").getHeight() - loadImage(spriteSet.frames("X")[0]).getHeight();
                int xEnd = nextRandom(GameConfig.screenWidth - loadImage(spriteSet.frames("X")[0]).getWidth());
                int ox = Math.abs(posX - xEnd);
                int oy = Math.abs(posY - yEnd);
                long ah = ox * ox + oy * oy;
                long ah2 = GameConfig.shotSpeed[0] * GameConfig.shotSpeed[0];
                int stepCount = (int) isqrt(ah / ah2);
                int o1 = ox / stepCount;
                int o2 = oy / stepCount;
                if (stepCount > 0 && o1 > 0 && o2 > 0) {
                    secondShot = new int[4];
                    if (xEnd > posX && yEnd < posY) {
                        secondShot[0] = xEnd;
                        secondShot[1] = yEnd;
                        secondShot[2] = -o1;
                        secondShot[3] = o2;
                    }
                    if (xEnd < posX && yEnd < posY) {
                        secondShot[0] = xEnd;
                        secondShot[1] = yEnd;
                        secondShot[2] = o1;
                        secondShot[3] = o2;
                    }
                }
            }
            // Both drop shots are drawn before the enemies, so the enemies appear on top of them.
            updateDropShots();
            drawEnemies();
            // 敌方伤害计算，以及怪物爆炸
            for (int idx = 0; idx < enemyTargets.length; idx++) {
                // Shielded types 36 to 38: items other than 6, 7 and 17 wear the shield first and
                // reach hit points only once the shield is 0 or less, while items 6, 7 and 17
                // always hit the hit points.
                if ((enemies[idx][0] - 30) / 3 == 2) {
                    if (enemyTargets[idx][0] >= 0 && enemyTargets[idx][0] / 2 != 6) {
                        if (enemyTargets[idx][0] != 6 && enemyTargets[idx][0] != 7 && enemyTargets[idx][0] != 17) {
                            if (enemies[idx][7] > 0) {
                                enemies[idx][7] -= GameConfig.itemDamage[enemyTargets[idx][0]];
                            } else {
                                enemies[idx][2] -= GameConfig.itemDamage[enemyTargets[idx][0]];
                            }
                        } else {
                            enemies[idx][2] -= GameConfig.itemDamage[enemyTargets[idx][0]];
                        }
                    }
                    if (enemyTargets[idx][3] >= 0 && enemyTargets[idx][3] / 2 != 6) {
                        if (enemyTargets[idx][3] != 6 && enemyTargets[idx][3] != 7 && enemyTargets[idx][3] != 17) {
                            if (enemies[idx][7] > 0) {
                                enemies[idx][7] -= GameConfig.itemDamage[enemyTargets[idx][3]];
                            } else {
                                enemies[idx][2] -= GameConfig.itemDamage[enemyTargets[idx][3]];
                            }
                        } else {
                            enemies[idx][2] -= GameConfig.itemDamage[enemyTargets[idx][3]];
                        }
                    }
                } else if ((enemies[idx][0] - 30) / 3 == 1) {
                    if (enemyTargets[idx][0] >= 0 && enemyTargets[idx][0] / 2 != 6) {
                        enemies[idx][2] -= GameConfig.itemDamage[enemyTargets[idx][0]];
                        if (enemyTargets[idx][0] != 10 && enemyTargets[idx][0] != 11 && enemyTargets[idx][0] != 17) {
                            enemyTargets[idx][1] -= GameConfig.enemyItemWear[enemies[idx][0] - 33];
                            if (enemyTargets[idx][1] <= 0) {
                                lost++;
                                enemyTargets[idx][0] = -1;
                            }
                        }
                    }
                    if (enemyTargets[idx][3] >= 0 && enemyTargets[idx][3] / 2 != 6) {
                        enemies[idx][2] -= GameConfig.itemDamage[enemyTargets[idx][3]];
                        if (enemyTargets[idx][3] != 10 && enemyTargets[idx][3] != 11 && enemyTargets[idx][3] != 17) {
                            enemyTargets[idx][4] -= GameConfig.enemyItemWear[enemies[idx][0] - 33];
                            if (enemyTargets[idx][4] <= 0) {
                                enemyTargets[idx][3] = -1;
                                lost++;
                            }
                        }
                    }
                } else if ((enemies[idx][0] - 30) / 3 == 4) {
                    if (enemyTargets[idx][0] >= 0 && enemyTargets[idx][0] / 2 != 6) {
                        enemies[idx][2] -= GameConfig.itemDamage[enemyTargets[idx][0]];
                        enemyTargets[idx][1] -= GameConfig.heavyEnemyItemWear[enemies[idx][0] - 42];
                        if (enemyTargets[idx][1] <= 0) {
                            enemyTargets[idx][0] = -1;
                            lost++;
                        }
                    }
                    if (enemyTargets[idx][3] >= 0 && enemyTargets[idx][3] / 2 != 6) {
                        enemies[idx][2] -= GameConfig.itemDamage[enemyTargets[idx][3]];
                        enemyTargets[idx][4] -= GameConfig.heavyEnemyItemWear[enemies[idx][0] - 42];
                        if (enemyTargets[idx][4] <= 0) {
                            enemyTargets[idx][3] = -1;
                            lost++;
                        }
                    }
                } else {
                    // Other types only take damage; their items never wear out here.
                    if (enemyTargets[idx][0] >= 0 && enemyTargets[idx][0] / 2 != 6) {
                        enemies[idx][2] -= GameConfig.itemDamage[enemyTargets[idx][0]];
                    }
                    if (enemyTargets[idx][3] >= 0 && enemyTargets[idx][3] / 2 != 6) {
                        enemies[idx][2] -= GameConfig.itemDamage[enemyTargets[idx][3]];
                    }
                }
                // Items 14 and 15 repair the item in the other slot by itemRegen each frame, up to
                // that item's full durability. Example: regen 2 and durability 9 of 10 give 11,
                // which is cut back to 10.
                if (enemyTargets[idx][0] == 14 || enemyTargets[idx][0] == 15) {
                    if (enemyTargets[idx][3] >= 0 && enemyTargets[idx][3] / 2 != 6) {
                        enemyTargets[idx][4] += GameConfig.itemRegen[enemyTargets[idx][0] - 14];
                        if (enemyTargets[idx][4] > GameConfig.itemDurability[enemyTargets[idx][3]]) {
                            enemyTargets[idx][4] = GameConfig.itemDurability[enemyTargets[idx][3]];
                        }
                    }
                }
                if (enemyTargets[idx][3] == 14 || enemyTargets[idx][3] == 15) {
                    if (enemyTargets[idx][0] >= 0 && enemyTargets[idx][0] / 2 != 6) {
                        enemyTargets[idx][1] += GameConfig.itemRegen[enemyTargets[idx][3] - 14];
                        if (enemyTargets[idx][1] > GameConfig.itemDurability[enemyTargets[idx][0]]) {
                            enemyTargets[idx][1] = GameConfig.itemDurability[enemyTargets[idx][0]];
                        }
                    }
                }
                // Item 18 outlives its carrier: once the enemy has no hit points left, it moves
                // with its remaining durability to another live enemy through placeUnit, or is
                // gone if none has room.
                if (enemyTargets[idx][0] == 18) {
                    if (enemies[idx][2] <= 0) {
                        placeUnit(enemyTargets[idx][1]);
                        enemyTargets[idx][0] = -1;
                    }
                }
                if (enemyTargets[idx][3] == 18) {
                    if (enemies[idx][2] <= 0) {
                        placeUnit(enemyTargets[idx][4]);
                        enemyTargets[idx][3] = -1;
                    }
                }
                // 判断附着物是否让敌人停下
                int j = 0;
                if (enemyTargets[idx][0] == 4 || enemyTargets[idx][0] == 17) {
                    j++;
                }
                if (enemyTargets[idx][0] == 5) {
                    j += 2;
                }
                if (enemyTargets[idx][3] == 4 || enemyTargets[idx][3] == 17) {
                    j++;
                }
                if (enemyTargets[idx][3] == 5) {
                    j += 2;
                }
                if (j > 0) {
                    enemies[idx][1] = 6;
                } else if (enemyTargets[idx][0] >= 0 || enemyTargets[idx][3] >= 0) {
                    enemies[idx][1] = 5; // 有附着物则减速
                }

                // An enemy left with no items returns from slowed or stopped to normal speed; the
                // skill pass later in the frame may slow it again.
                if (enemyTargets[idx][0] == -1 && enemyTargets[idx][3] == -1
                        && (enemies[idx][1] == 5 || enemies[idx][1] == 6)) {
                    enemies[idx][1] = 1;
                }
            }
            // The first enemy launches on the first play frame, and each later one waits until the
            // previous enemy's launch counter reaches its own gap. Example: gap 60 and
            // previous-enemy speed 2 need (60 + 40) / 2 = 50 frames after that launch.
            if (spawnIndex == 0 && enemies[spawnIndex][1] == 0) {
                enemies[0][1] = 1; // 第一只敌方（第一只特殊考虑）开始前进
                spawnIndex++;
            } else if (spawnIndex < enemies.length) {
                if ((spawnIndex - 1) >= 0) {
                    if (enemies[spawnIndex][1] == 0) {
                        if (spawnTimers[spawnIndex - 1] >= enemies[spawnIndex][5]) {
                            enemies[spawnIndex][1] = 1; // 下一只敌方开始前进
                            spawnIndex++;
                            // spawnIndex stays at the last index once it gets there, so the last
                            // enemy is launched through the same check and nothing past the array
                            // is read.
                            if (spawnIndex >= enemies.length - 1) {
                                spawnIndex = enemies.length - 1;
                            }
                        }
                    }
                }
            }

            // Live enemies (states 1, 5, 6) with no hit points start exploding; drawEnemies then
            // plays the explosion and pays the rewards.
            for (int idx = 0; idx < enemies.length; idx++) {
                // 怪物死后状态 --->> 准备爆炸
                if (enemies[idx][1] == 1 || enemies[idx][1] == 5 || enemies[idx][1] == 6) {
                    if (enemies[idx][2] <= 0) {
                        enemies[idx][1] = 4; // 开始爆炸
                    }
                }
            }
            // An enemy whose y passes the screen height minus the bar height escapes (state 3)
            // unless it is already dead, even while exploding; the current wave's count is
            // recounted from scratch every frame.
            int escaped = 0;
            int TowerTop = loadImage("t.png").getHeight();
            for (int j = 0; j < enemies.length; j++) {
                if (enemies[j][4] > GameConfig.screenHeight - TowerTop) {
                    if (enemies[j][1] != 2) {
                        enemies[j][1] = 3;
                    }
                }
                if (enemies[j][1] == 3) {
                    escaped++;
                }
            }
            escapedPerWave[wave - 1] = escaped;
            int escapedTotal = 0;
            for (int j = 0; j < escapedPerWave.length; j++) {
                escapedTotal = escapedTotal + escapedPerWave[j];
            }
            // The battle is lost once escapes over all waves reach the limit. Example: limit 5
            // with 2 escaped in wave 1 and 3 in wave 2 gives 5 - 5 = 0.
            if (escapeLimit - escapedTotal <= 0) {
                GAME_STS = 1;
            }
            // The wave ends when the last enemy in the shuffled list, which is also the last to
            // launch, is dead or escaped; earlier enemies are not checked.
            if ((enemies[enemies.length - 1][1] == 2 || enemies[enemies.length - 1][1] == 3) && !waveEnding) {
                waveEndTime = System.currentTimeMillis();
                waveEnding = true;
            }
            // After the two-second pause, the next wave starts only once no item is attached,
            // flying, falling or homing; until then this check repeats every frame.
            if ((System.currentTimeMillis() - waveEndTime) > 2 * 1000 && waveEnding) {
                int j = 0;
                for (int m = 0; m < enemyTargets.length; m++) {
                    if (enemyTargets[m][0] >= 0) {
                        j++;
                    }
                    if (enemyTargets[m][3] >= 0) {
                        j++;
                    }
                }
                if (projectiles.size() == 0 && fallingItems.size() == 0 && homingItems.size() == 0 && j == 0) {
                    // 转波
                    wave++;
                    buildWave();
                }
                // Passing the configured wave count wins the battle.
                if (waveConfig != null) {
                    if (wave > waveConfig[0]) {
                        GAME_STS = 2;
                    }
                }
            }
            // Falling items are drawn and moved before the pickup test, so a pickup uses this
            // frame's position.
            drawFallingItems();

            for (int m = 0; m < fallingItems.size();) {
                int[] fall = (int[]) (fallingItems.elementAt(m));
                if (fall != null) {

                    int itemX = fall[1] + GameConfig.itemHitBox[fall[0]][0];
                    int itemY = fall[2] + GameConfig.itemHitBox[fall[0]][1];
                    int itemW = GameConfig.itemHitBox[fall[0]][2];
                    int itemH = GameConfig.itemHitBox[fall[0]][3];
                    int zux = 0;
                    int zuy = 0;
                    int zuz1 = 0;
                    int zuz2 = 0;
                    if (trapType == 1) {
                        zuz1 = GameConfig.type1HitBox[2];
                        zuz2 = GameConfig.type1HitBox[3];
                        zux = posX - zuz1 / 2;
                        zuy = posY - zuz2 / 2;
                    } else if (trapType == 2) {
                        zuz1 = GameConfig.type2HitBox[2];
                        zuz2 = GameConfig.type2HitBox[3];
                        zux = posX - zuz1 / 2;
                        zuy = posY - zuz2 / 2;
                    } else if (trapType == 3) {
                        zuz1 = GameConfig.type3HitBox[2];
                        zuz2 = GameConfig.type3HitBox[3];
                        zux = posX - zuz1 / 2;
                        zuy = posY - zuz2 / 2;
                    }
                    // Touching the tower's hit box adds one to the first slot holding the same
                    // item type; if no slot matches, the item is still removed, and it does not
                    // count as lost. Removal skips m++, so the item that moves into this index is
                    // still checked.
                    if (UiUtil.intersects(zux, zuy, zuz1, zuz2, itemX, itemY, itemW, itemH)) {
                        // 拾取道具，对应弹药加一
                        for (int slot = 0; slot < slots.length; slot++) {
                            if (slots[slot][0] == fall[0]) {
                                slots[slot][1]++;
                                break;
                            }
                        }
                        fallingItems.removeElementAt(m);
                        continue;
                    }
                    m++;
                }
            }
            // 掉出屏幕的道具清理
            for (int m = 0; m < fallingItems.size();) {
                int[] fall = (int[]) (fallingItems.elementAt(m));
                if (fall != null) {
                    if (fall[2] > GameConfig.screenHeight) {
                        fallingItems.removeElementAt(m);
                        lost++;
                        continue;
                    }
                    m++;
                }
            }

            drawProjectiles();

            // 追踪道具飞向城堡
            if (homingItems.size() > 0) {
                for (int m = 0; m < homingItems.size();) {
                    int[] homing = (int[]) (homingItems.elementAt(m));
                    int ox = Math.abs(posX - homing[1]);
                    int oy = Math.abs(posY - homing[2]);
                    long ah = ox * ox + oy * oy;
                    long ah2 = 3 * 3;
                    int stepCount = (int) isqrt(ah / ah2);

                    int zuz1 = 0;
                    int zuz2 = 0;
                    int zux = 0;
                    int zuy = 0;
                    if (trapType == 1) {
                        zuz1 = GameConfig.type1HitBox[2];
                        zuz2 = GameConfig.type1HitBox[3];
                        zux = posX - zuz1 / 2;
                        zuy = posY - zuz2 / 2;
                    } else if (trapType == 2) {
                        zuz1 = GameConfig.type2HitBox[2];
                        zuz2 = GameConfig.type2HitBox[3];
                        zux = posX - zuz1 / 2;
                        zuy = posY - zuz2 / 2;
                    } else if (trapType == 3) {
                        zuz1 = GameConfig.type3HitBox[2];
                        zuz2 = GameConfig.type3HitBox[3];
                        zux = posX - zuz1 / 2;
                        zuy = posY - zuz2 / 2;
                    }
                    // While the item is still away from the centre, the hit test uses a 29 by 29
                    // item box; after the jump to the box corner, it uses the tower box size.
                    int zdw2 = zuz1;
                    int zdh2 = zuz2;
                    if (stepCount > 0) {
                        zdw2 = 29;
                        zdh2 = 29;
                        int o1 = ox / stepCount;
                        int o2 = oy / stepCount;
                        if (o1 == 0) {
                            o1 = 3;
                        }
                        if (o2 == 0) {
                            o2 = 3;
                        }
                        if (homing[1] > posX && homing[2] < posY) {
                            homing[1] -= o1;
                            homing[2] += o2;
                        }
                        if (homing[1] > posX && homing[2] > posY) {
                            homing[1] -= o1;
                            homing[2] -= o2;
                        }
                        if (homing[1] < posX && homing[2] < posY) {
                            homing[1] += o1;
                            homing[2] += o2;
                        }
                        if (homing[1] < posX && homing[2] > posY) {
                            homing[1] += o1;
                            homing[2] -= o2;
                        }
                        // An item level with the tower centre on one axis moves only along the
                        // other axis.
                        if (homing[1] == posX) {
                            if (homing[2] < posY) {
                                homing[2] += o2;
                            } else if (homing[2] > posY) {
                                homing[2] -= o2;
                            }
                        }
                        if (homing[2] == posY) {
                            if (homing[1] < posX) {
                                homing[1] += o1;
                            } else if (homing[1] > posX) {
                                homing[1] -= o1;
                            }
                        }
                    } else {
                        // Within 3 px of the tower centre (stepCount 0), the item jumps to the hit
                        // box's top-left corner.
                        homing[1] = zux;
                        homing[2] = zuy;
                    }
                    // Collection tests a 6 by 6 square at the middle of the item's box against the
                    // tower hit box. An item that jumped to the box corner has its square at the
                    // box centre, inside the box, so it is collected on that frame and adds one to
                    // the matching slot.
                    if (UiUtil.intersects(homing[1] + (zdw2) / 2 - 3, homing[2] + (zdh2) / 2 - 3, 6, 6, zux, zuy, zuz1, zuz2)) {
                        // 城堡回复1个子弹
                        for (int slot = 0; slot < slots.length; slot++) {
                            if (slots[slot][0] == homing[0]) {
                                slots[slot][1]++;
                                break;
                            }
                        }
                        homingItems.removeElement(homing);
                        continue;
                    }
                    m++;
                }
            }
            // Homing items, the skill effect and the tower are drawn after the enemies and drops,
            // so they appear on top.
            drawHomingItems();
            drawSkillEffect();
            drawTower(facing);

            // -------------- 技能范围作用 --------------
            if (skillActive) {

                TowerTop = loadImage("t.png").getHeight();
                for (int idx = 0; idx < enemies.length; idx++) {
                    if (enemies[idx][1] == 2 || enemies[idx][1] == 0 || enemies[idx][1] == 3 || enemies[idx][1] == 4) {
                        continue;
                    }
                    int mx = enemies[idx][3] + GameConfig.enemyHitBox[enemies[idx][0] - 30][0];
                    int my = enemies[idx][4] + TowerTop + GameConfig.enemyHitBox[enemies[idx][0] - 30][1];
                    int mw = GameConfig.enemyHitBox[enemies[idx][0] - 30][2];
                    int mh = GameConfig.enemyHitBox[enemies[idx][0] - 30][3];
                    if (UiUtil.circleIntersects(posX, posY, rangeRadius, mx, my, mw, mh)) {
                        // Because the item pass earlier in the frame returns item-free enemies to
                        // state 1, a type 1 tower keeps such enemies at half speed and stops only
                        // enemies that an item already slows.
                        if (trapType == 1) {
                            // 逐级减速
                            if (enemies[idx][1] == 1) {
                                enemies[idx][1] = 5;
                            } else if (enemies[idx][1] == 5) {
                                enemies[idx][1] = 6;
                            }
                        } else if (trapType == 3) {
                            // 直接停止
                            enemies[idx][1] = 6;
                        } else if (trapType == 2) {
                            // Type 2 repeats each attached item's damage, scaled by
                            // rangeDamagePercent for the level. Example: damage 10 at 50 percent
                            // takes 5 hit points per frame per item.
                            if (enemyTargets[idx][0] >= 0) {
                                enemies[idx][2] -= GameConfig.itemDamage
                                        [enemyTargets[idx][0]]
                                        * GameConfig.rangeDamagePercent[level] / 100;
                            }
                            if (enemyTargets[idx][3] >= 0) {
                                enemies[idx][2] -= GameConfig.itemDamage
                                        [enemyTargets[idx][3]]
                                        * GameConfig.rangeDamagePercent[level] / 100;
                            }
                        }
                    } else {
                        // Outside the circle, an item-free enemy gets its normal speed back.
                        if (enemyTargets[idx][0] == -1 && enemyTargets[idx][3] == -1
                                && (enemies[idx][1] == 5 || enemies[idx][1] == 6)) {
                            enemies[idx][1] = 1;
                        }
                    }
                }
            }
            // -------------- 城堡碰撞伤害--------------
            int hit = 0;
            TowerTop = loadImage("t.png").getHeight();
            int towerX = 0;
            int towerY = 0;
            int towerW = 0;
            int towerH = 0;
            if (trapType == 1) {
                towerW = GameConfig.type1HitBox[2];
                towerH = GameConfig.type1HitBox[3];
                towerX = posX - towerW / 2;
                towerY = posY - towerH / 2;
            } else if (trapType == 2) {
                towerW = GameConfig.type2HitBox[2];
                towerH = GameConfig.type2HitBox[3];
                towerX = posX - towerW / 2;
                towerY = posY - towerH / 2;
            } else if (trapType == 3) {
                towerW = GameConfig.type3HitBox[2];
                towerH = GameConfig.type3HitBox[3];
                towerX = posX - towerW / 2;
                towerY = posY - towerH / 2;
            }
            for (int idx = 0; idx < enemies.length; idx++) {
                int mx = enemies[idx][3] + GameConfig.enemyHitBox[enemies[idx][0] - 30][0];
                int my = enemies[idx][4] + TowerTop + GameConfig.enemyHitBox[enemies[idx][0] - 30][1];
                int mw = GameConfig.enemyHitBox[enemies[idx][0] - 30][2];
                int mh = GameConfig.enemyHitBox[enemies[idx][0] - 30][3];

                if (enemies[idx][1] == 1 || enemies[idx][1] == 5 || enemies[idx][1] == 6) {
                    if (UiUtil.intersects(mx, my, mw, mh, towerX, towerY, towerW, towerH)) {
                        houseHp -= GameConfig.enemyContactDamage[enemies[idx][0] - 30];
                        hitCount++;
                        flashToggle = !flashToggle;
                        hit = 1;
                        if (houseHp <= 0) {
                            GAME_STS = 1;
                        }
                    }
                }
            }
            // 受到撞击的时候移动速度减一半
            if (hit != 0) {
                // moveSpeed is recomputed from the table each frame, so halving never piles up.
                moveSpeed = getSpeed(trapType) / 2;
            } else {
                moveSpeed = getSpeed(trapType);
                flashToggle = false;
            }

            // -------------- 子弹命中敌人 --------------

            if (projectiles.size() > 0) {
                // Projectiles whose sprite is completely above the bottom of the top bar are
                // removed and counted as lost.
                TowerTop = loadImage("t.png").getHeight();

                for (int m = 0; m < projectiles.size();) {
                    int[] proj = (int[]) (projectiles.elementAt(m));
                    // 飞出顶部的子弹清理
                    if (proj[2] < TowerTop - GameConfig.projectileSize[1]) {
                        projectiles.removeElementAt(m);
                        lost++;
                        continue;
                    }
                    m++;
                }

                // Each live enemy checks every projectile; the projectile's box is shifted 20 px
                // down from its sprite position.
                for (int idx = 0; idx < enemies.length; idx++) {
                    if (enemies[idx][1] == 1 || enemies[idx][1] == 5 || enemies[idx][1] == 6) {
                        int mx1 = enemies[idx][3] + GameConfig.enemyHitBox[enemies[idx][0] - 30][0];
                        int my1 = enemies[idx][4] + TowerTop + GameConfig.enemyHitBox[enemies[idx][0] - 30][1];
                        int mw1 = GameConfig.enemyHitBox[enemies[idx][0] - 30][2];
                        int mh1 = GameConfig.enemyHitBox[enemies[idx][0] - 30][3];

                        for (int m = 0; m < projectiles.size();) {
                            int[] proj = (int[]) (projectiles.elementAt(m));
                            if (proj != null) {

                                // 子弹碰撞区域
                                int projX = proj[1] + GameConfig.itemHitBox[proj[0]][0];
                                int projY = proj[2] + 20 + GameConfig.itemHitBox[proj[0]][1];
                                int projW = GameConfig.itemHitBox[proj[0]][2];
                                int projH = GameConfig.itemHitBox[proj[0]][3];
                                if (UiUtil.intersects(mx1, my1, mw1, mh1, projX, projY, projW, projH)) {
                                    boolean attached = false;
                                    if (m < projectiles.size() && idx < enemies.length) {
                                        int[] proj2 = (int[]) (projectiles.elementAt(m));
                                        // Two-slot enemies take the item in slot 0 if it is free,
                                        // else in slot 1, while one-slot enemies take it only in
                                        // slot 0 and only when both slots are empty. Item 18 takes
                                        // the tower's current hit points as its durability, and
                                        // other items take their itemDurability. A projectile that
                                        // finds no free slot flies on.
                                        if (GameConfig.enemySlotCount[(enemies[idx][0] - 30)] == 2) {
                                            if (enemyTargets[idx][0] == -1) {
                                                enemyTargets[idx][0] = proj2[0];
                                                if (enemyTargets[idx][0] == 18) {
                                                    enemyTargets[idx][1] = enemyTargets[idx][6] = houseHp;
                                                } else {
                                                    enemyTargets[idx][1] = enemyTargets[idx][6] = GameConfig.itemDurability[proj2[0]];
                                                }
                                                enemyTargets[idx][2] = 0;
                                                attached = true;
                                            } else if (enemyTargets[idx][3] == -1) {
                                                enemyTargets[idx][3] = proj2[0];
                                                if (enemyTargets[idx][3] == 18) {
                                                    enemyTargets[idx][4] = enemyTargets[idx][7] = houseHp;
                                                } else {
                                                    enemyTargets[idx][4] = enemyTargets[idx][7] = GameConfig.itemDurability[proj2[0]];
                                                }
                                                enemyTargets[idx][5] = 0;
                                                attached = true;
                                            }
                                        } else if (GameConfig.enemySlotCount[enemies[idx][0] - 30] == 1) {
                                            // 只有一格，只占用上格
                                            if (enemyTargets[idx][0] < 0 && enemyTargets[idx][3] < 0) {
                                                enemyTargets[idx][0] = proj2[0]; // 上格
                                                enemyTargets[idx][1] = GameConfig.itemDurability[proj2[0]];
                                                enemyTargets[idx][2] = 0;
                                                attached = true;
                                            } else {
                                                attached = false;
                                            }
                                        }
                                    }
                                    if (attached) {
                                        projectiles.removeElementAt(m);
                                        continue;
                                    }
                                }
                                m++;
                            }
                        }
                    }
                }
            }

            // -------------- 弹药耗尽判负 ------------
            boolean hasAmmo = false;
            for (int idx = 0; idx < slots.length; idx++) {
                if (slots[idx][1] > 0) {
                    hasAmmo = true;
                    break;
                }
            }
            for (int idx = 0; idx < enemyTargets.length; idx++) {
                if (enemyTargets[idx][0] >= 0 || enemyTargets[idx][3] >= 0) {
                    hasAmmo = true;
                    break;
                }
            }
            if (projectiles.size() > 0 || fallingItems.size() > 0 || homingItems.size() > 0) {
                hasAmmo = true;
            }
            if (!hasAmmo) {
                GAME_STS = 1;
            }
            drawHud();
            graphics.setClip(0, 0, 240, 320);
            return;
        } else if (GAME_STS > 0) {
            // Frozen redraw for every state other than play; the helpers move and animate only in
            // state 0.
            clearScreen();
            drawBackground();
            updateDropShots();
            drawEnemies();
            drawFallingItems();
            drawProjectiles();
            drawHomingItems();
            drawSkillEffect();
            drawTower(facing);
            drawHud();
            // The lost and won screens draw the panel and the totals over the scene every frame;
            // handleKey moves on to state 3 when FIRE is released.
            if (GAME_STS == 1) {
                // 失败
                flashToggle = false;
                drawMenuBackground();
                drawResult(false);
                return;
            } else if (GAME_STS == 2) {
                // 成功
                drawMenuBackground();
                drawResult(true);
                return;
            } else if (GAME_STS == 3) {
                // State 3 leaves for the main menu on the first frame after it is set.
                if (GameConfig.soundOn) {
                    GameConfig.musicTrack = 0;
                    MediaController.player.load(GameConfig.musicTrack);
                    MediaController.player.play();
                }
                UiUtil.returnToMenu(graphics, canvas);
                return;
            } else if (GAME_STS == 4) {
                // 菜单
                graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight); // 设置剪贴区为无效
                // The pause menu shows the sound row with an on or off image, then two text rows
                // 25 px apart, with an arrow on each side of the selected row.
                graphics.drawImage(loadImage("b3.png"), panelPos[0], panelPos[1], Graphics.TOP | Graphics.LEFT);
                int menuYStart = panelPos[1] + 22;
                int menuXStart = panelPos[0] + 44;
                graphics.drawImage(loadImage("yy.png"), menuXStart, menuYStart, Graphics.TOP | Graphics.LEFT);
                if (GameConfig.soundOn) {
                    graphics.drawImage(loadImage("yy_c.png"), menuXStart + 57, menuYStart, Graphics.TOP | Graphics.RIGHT);
                } else {
                    graphics.drawImage(loadImage("yy_o.png"), menuXStart + 57, menuYStart, Graphics.TOP | Graphics.RIGHT);
                }
                menuYStart += 25;
                graphics.drawImage(loadImage("w_2.png"), menuXStart, menuYStart, Graphics.TOP | Graphics.LEFT);
                menuYStart += 25;
                graphics.drawImage(loadImage("w_6.png"), menuXStart, menuYStart, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(loadImage("sj_1.png"), menuXStart + 57, panelPos[1] + 22 + menuSelection * 25,
                        Graphics.TOP | Graphics.LEFT);

                UiUtil.drawMirrored(graphics, loadImage("sj_1.png"), menuXStart - 4, panelPos[1] + 22 + menuSelection * 25);
                return;
            } else if (GAME_STS == 9) {
                // State 9 draws one full frame before play starts, which is when keys begin to
                // count.
                // 首帧画完后进入游戏
                GAME_STS = 0;
            }
        }
    }

    /**
     * Draws the panel image with the clip reset, ready for the result text on top.
     */
    private void drawMenuBackground() {
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight); // 设置剪贴区为无效
        graphics.drawImage(loadImage("b3.png"), panelPos[0], panelPos[1], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Writes the four battle totals on the panel. On the first call only, it adds the gains to the
     * stored exp and money and, after a campaign win, stores the next stage as current, then
     * flushes the store.
     */
    private void drawResult(boolean win) {
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight); // 设置剪贴区为无效
        int[] textOffset = new int[]{4, 15};
        if (win) {
            System.out.println("胜利");
            graphics.drawImage(loadImage("zd_sl.png"), GameConfig.screenWidth / 2, panelPos[1] + 19,
                    Graphics.HCENTER | Graphics.VCENTER);
        } else {
            graphics.drawImage(loadImage("zd_sb.png"), GameConfig.screenWidth / 2, panelPos[1] + 19,
                    Graphics.HCENTER | Graphics.VCENTER);
        }

        graphics.setColor(0xFFFFFF);
        graphics.setFont(font);
        // Each following line is one font height lower than the one before.
        graphics.drawString("消灭敌人飞碟:" + kills, panelPos[0] + textOffset[0],
                panelPos[1] + textOffset[1] + 20, Graphics.TOP | Graphics.LEFT);
        textOffset[1] += font.getHeight();
        graphics.drawString("损失怪物:" + lost, panelPos[0] + textOffset[0], panelPos[1] + textOffset[1] + 18,
                Graphics.TOP | Graphics.LEFT);
        textOffset[1] += font.getHeight();

        graphics.drawString("获得经验:" + expGain, panelPos[0] + textOffset[0],
                panelPos[1] + textOffset[1] + 18, Graphics.TOP | Graphics.LEFT);
        textOffset[1] += font.getHeight();

        graphics.drawString("获得金币:" + moneyGain, panelPos[0]
                        + textOffset[0], panelPos[1] + textOffset[1] + 18,
                Graphics.TOP | Graphics.LEFT);
        int[] confirmPos = new int[]{5, 110};
        // Rereads the stored values rather than using totalExp and totalMoney, so the gains are
        // added to whatever is stored now.
        if (resultSaved == 0) {
            // 增加经验
            int exp = Integer.parseInt(MainMID.store.load("exp")[0]);
            int money = Integer.parseInt(MainMID.store.load("money")[0]);
            MainMID.store.save("exp", String.valueOf(exp + expGain));
            // 增加金币
            MainMID.store.save("money", String.valueOf(money
                    + moneyGain));
            if (win) {
                if (GameConfig.campaignMode) {
                    MainMID.store.save("gk_curr", String.valueOf(stageIndex + 1));
                }
            }
            MainMID.store.flush();
            resultSaved = 1;
        }
        graphics.drawImage(loadImage("queren.png"), (GameConfig.screenWidth - 35) / 2, panelPos[1] + confirmPos[1],
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Sets every enemy's two item slots to -1 and all durability and frame columns to 0, drops
     * in-flight projectiles and falling items, and restarts both drop-shot timers. Homing items
     * are kept, and with no enemies nothing happens.
     */
    private void resetEnemies() {
        if (enemies != null) {
            enemyTargets = new int[enemies.length][8];
            for (int i = 0; i < enemies.length; i++) {
                enemyTargets[i][3] = (enemyTargets[i][0] = -1);
                enemyTargets[i][7] = (enemyTargets[i][6] = (enemyTargets[i][5] = (enemyTargets[i][4] = (enemyTargets[i][2] = (enemyTargets[i][1] = 0)))));
            }
            projectiles.removeAllElements();
            fallingItems.removeAllElements();
            resetDropShot();
            resetSecondDropShot();
        }
    }

    // 移动并绘制两种落弹，判定是否命中城堡
    private void updateDropShots() {
        // Moves, draws and tests both drop shots against the tower's hit box. A shot that leaves
        // the screen sideways or past the bottom, or hits the tower, is removed and its timer
        // restarts, so the next delay counts from that moment.
        int targetX, targetY, targetW, targetH;
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight); // 设置剪贴区为无效
        targetX = targetY = targetW = targetH = 0;
        if (trapType == 1) {
            targetW = GameConfig.type1HitBox[2];
            targetH = GameConfig.type1HitBox[3];
            targetX = posX - targetW / 2;
            targetY = posY - targetH / 2;
        } else if (trapType == 2) {
            targetW = GameConfig.type2HitBox[2];
            targetH = GameConfig.type2HitBox[3];
            targetX = posX - targetW / 2;
            targetY = posY - targetH / 2;
        } else if (trapType == 3) {
            targetW = GameConfig.type3HitBox[2];
            targetH = GameConfig.type3HitBox[3];
            targetX = posX - targetW / 2;
            targetY = posY - targetH / 2;
        }
        if (dropShot != null) {
            Image shotImage = loadImage(spriteSet.frames("D")[dropShotFrame]);
            graphics.drawImage(shotImage, dropShot[0], dropShot[1],
                    Graphics.TOP | Graphics.LEFT);

            // Shots move only in play, but are still drawn in the other states.
            if (GAME_STS == 0) {
                dropShot[0] = dropShot[0] + dropShot[2];
                dropShot[1] = dropShot[1] + dropShot[3];
            }

            int shotX = dropShot[0];
            int shotY = dropShot[1];
            int shotW = loadImage(spriteSet.frames("D")[0]).getWidth();
            int shotH = loadImage(spriteSet.frames("D")[0]).getHeight();
            if (shotX > 0 && shotX < GameConfig.screenWidth && shotY < GameConfig.screenHeight) {
                // 落弹命中城堡
                if (UiUtil.intersects(shotX, shotY, shotW, shotH, targetX, targetY, targetW, targetH)) {
                    // Drop shots use shotDamage[1] and second shots shotDamage[0], matching the
                    // speed indices used when they are launched.
                    houseHp -= GameConfig.shotDamage[1];
                    if (houseHp <= 0) {
                        GAME_STS = 1;
                    }
                    resetDropShot();
                    dropShot = null;
                }
            } else {
                resetDropShot();
                dropShot = null;
            }
            if (GAME_STS == 0) {
                dropShotFrame++;
            }
            // The frame wraps after the last image of the D set.
            if (dropShotFrame > spriteSet.frames("D").length - 1) {
                dropShotFrame = 0;
            }
        }
        if (secondShot != null) {
            Image shotImage = loadImage(spriteSet.frames("X")[secondShotFrame]);
            graphics.drawImage(shotImage, secondShot[0], secondShot[1],
                    Graphics.TOP | Graphics.LEFT);

            if (GAME_STS == 0) {
                secondShot[0] = secondShot[0] + secondShot[2];
                secondShot[1] = secondShot[1] + secondShot[3];
            }

            int shotX = secondShot[0];
            int shotY = secondShot[1];
            int shotW = loadImage(spriteSet.frames("X")[0]).getWidth();
            int shotH = loadImage(spriteSet.frames("X")[0]).getHeight();
            if (shotX > 0 && shotX < GameConfig.screenWidth && shotY < GameConfig.screenHeight) {
                // 第二种落弹命中城堡
                if (UiUtil.intersects(shotX, shotY, shotW, shotH, targetX, targetY, targetW, targetH)) {
                    houseHp -= GameConfig.shotDamage[0];
                    if (houseHp <= 0) {
                        GAME_STS = 1;
                    }
                    resetSecondDropShot();
                    secondShot = null;
                }
            } else {
                resetSecondDropShot();
                secondShot = null;
            }
            if (GAME_STS == 0) {
                secondShotFrame++;
            }
            if (secondShotFrame > spriteSet.frames("X").length - 1) {
                secondShotFrame = 0;
            }
        }
    }

    /**
     * Draws homing items, cycling each item's own frame index through its M frame list.
     */
    private void drawHomingItems() {
        if (homingItems.size() > 0) {
            // 追踪道具
            for (int m = 0; m < homingItems.size(); m++) {
                int[] homing = (int[]) (homingItems.elementAt(m));
                String[] slist = spriteSet.itemFrames(homing[0], "M");
                if (homing != null) {
                    Image shotImage;
                    if (homing[3] < slist.length) {
                        shotImage = loadImage(slist[homing[3]]);
                        homing[3]++;
                    } else {
                        homing[3] = 0;
                        shotImage = loadImage(slist[homing[3]]);
                    }
                    graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight); // 设置剪贴区为无效
                    graphics.drawImage(shotImage, homing[1], homing[2],
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Restarts the timer and draws a delay between dropShotInterval[0] and dropShotInterval[1]
     * seconds inclusive. Example: bounds 2 and 5 give 2 + nextRandom(4), so 2 to 5.
     */
    private void resetDropShot() {
        dropShotTime = System.currentTimeMillis();
        dropShotDelay = GameConfig.dropShotInterval[0]
                + nextRandom(GameConfig.dropShotInterval[1] - GameConfig.dropShotInterval[0] + 1);
    }


    /**
     * Same as resetDropShot for the second shot, using secondShotInterval.
     */
    private void resetSecondDropShot() {
        secondShotTime = System.currentTimeMillis();
        secondShotDelay = GameConfig.secondShotInterval[0] + nextRandom(GameConfig.secondShotInterval[1] - GameConfig.secondShotInterval[0] + 1);
    }

    // 技能特效
    private void drawSkillEffect() {

        // Draws the skill animation around the tower, one step per frame; particles are 20 by 20
        // ARGB arrays drawn with alpha.
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight); // 设置剪贴区为无效
        int[] point;
        int size = 20;
        if (skillActive) {
            // Steps 1 to 3 put four particles at 0, 90, 180 and 270 degrees on circles of a
            // quarter, a half and three quarters of the radius, then move to the next step.
            if (skillStage == 1) {
                point = UiUtil.pointOnCircle(new int[]{posX, posY}, rangeRadius / 4, 360);
                graphics.drawRGB(GameConfig.skillParticles[0], 0, size, point[0], point[1], size, size, true);
                point = UiUtil.pointOnCircle(new int[]{posX, posY}, rangeRadius / 4, 90);
                point[0] -= (size / 2);
                point[1] -= (size / 2);
                graphics.drawRGB(GameConfig.skillParticles[1], 0, size, point[0], point[1], size, size, true);
                point = UiUtil.pointOnCircle(new int[]{posX, posY}, rangeRadius / 4, 180);
                point[0] -= (size / 2);
                point[1] -= (size / 2);
                graphics.drawRGB(GameConfig.skillParticles[2], 0, size, point[0], point[1], size, size, true);
                point = UiUtil.pointOnCircle(new int[]{posX, posY}, rangeRadius / 4, 270);
                point[0] -= (size / 2);
                point[1] -= (size / 2);
                graphics.drawRGB(GameConfig.skillParticles[3], 0, size, point[0], point[1], size, size, true);
                skillStage++;
            } else if (skillStage == 2) {
                point = UiUtil.pointOnCircle(new int[]{posX, posY}, (rangeRadius / 4) << 1, 360);
                point[0] -= (size / 2);
                point[1] -= (size / 2);
                graphics.drawRGB(GameConfig.skillParticles[0], 0, size, point[0], point[1], size, size, true);
                point = UiUtil.pointOnCircle(new int[]{posX, posY}, (rangeRadius / 4) << 1, 90);
                point[0] -= (size / 2);
                point[1] -= (size / 2);
                graphics.drawRGB(GameConfig.skillParticles[1], 0, size, point[0], point[1], size, size, true);
                point = UiUtil.pointOnCircle(new int[]{posX, posY}, (rangeRadius / 4) << 1, 180);
                point[0] -= (size / 2);
                point[1] -= (size / 2);
                graphics.drawRGB(GameConfig.skillParticles[2], 0, size, point[0], point[1], size, size, true);
                point = UiUtil.pointOnCircle(new int[]{posX, posY}, (rangeRadius / 4) << 1, 270);
                point[0] -= (size / 2);
                point[1] -= (size / 2);
                graphics.drawRGB(GameConfig.skillParticles[3], 0, size, point[0], point[1], size, size, true);
                skillStage++;
            } else if (skillStage == 3) {
                // From step 3 on, the range image ld_<diameter>.png is drawn centred on the tower;
                // for radius 80 that is ld_160.png.
                graphics.drawImage(loadImage("ld_" + (rangeRadius << 1) + ".png"), posX, posY, Graphics.HCENTER | Graphics.VCENTER);
                point = UiUtil.pointOnCircle(new int[]{posX, posY}, (rangeRadius / 4) * 3, 360);
                point[0] -= (size / 2);
                point[1] -= (size / 2);
                graphics.drawRGB(GameConfig.skillParticles[0], 0, size, point[0], point[1], size, size, true);
                point = UiUtil.pointOnCircle(new int[]{posX, posY}, (rangeRadius / 4) * 3, 90);
                point[0] -= (size / 2);
                point[1] -= (size / 2);
                graphics.drawRGB(GameConfig.skillParticles[1], 0, size, point[0], point[1], size, size, true);
                point = UiUtil.pointOnCircle(new int[]{posX, posY}, (rangeRadius / 4) * 3, 180);
                point[0] -= (size / 2);
                point[1] -= (size / 2);
                graphics.drawRGB(GameConfig.skillParticles[2], 0, size, point[0], point[1], size, size, true);
                point = UiUtil.pointOnCircle(new int[]{posX, posY}, (rangeRadius / 4) * 3, 270);
                point[0] -= (size / 2);
                point[1] -= (size / 2);
                graphics.drawRGB(GameConfig.skillParticles[3], 0, size, point[0], point[1], size, size, true);
                skillStage++;
            } else if (skillStage == 4 || skillStage == 5) {
                int[] TkTableXy = new int[2];
                int fjW = loadImage("ld_" + (rangeRadius << 1) + ".png").getWidth();
                int fjH = loadImage("ld_" + (rangeRadius << 1) + ".png").getHeight();
                graphics.drawImage(loadImage("ld_" + (rangeRadius << 1) + ".png"), posX - fjW / 2,
                        posY - fjH / 2, Graphics.TOP | Graphics.LEFT);

                // Steps 4 to 6 take particle offsets from a table row chosen by the diameter,
                // (diameter / 10) - 15, so a diameter of 150 selects row 0 and 180 selects row 3.
                TkTableXy[0] = GameConfig.skillParticleOffsets[((rangeRadius << 1) / 10) - 15][0][0] + posX;
                TkTableXy[1] = GameConfig.skillParticleOffsets[((rangeRadius << 1) / 10) - 15][0][1] + posY;
                graphics.drawRGB(GameConfig.skillParticles[0], 0, size, TkTableXy[0], TkTableXy[1], size, size, true);
                TkTableXy[0] = GameConfig.skillParticleOffsets[((rangeRadius << 1) / 10) - 15][1][0] + posX;
                TkTableXy[1] = GameConfig.skillParticleOffsets[((rangeRadius << 1) / 10) - 15][1][1] + posY;
                graphics.drawRGB(GameConfig.skillParticles[1], 0, size, TkTableXy[0], TkTableXy[1], size, size, true);
                TkTableXy[0] = GameConfig.skillParticleOffsets[((rangeRadius << 1) / 10) - 15][2][0] + posX;
                TkTableXy[1] = GameConfig.skillParticleOffsets[((rangeRadius << 1) / 10) - 15][2][1] + posY;
                graphics.drawRGB(GameConfig.skillParticles[2], 0, size, TkTableXy[0], TkTableXy[1], size, size, true);
                TkTableXy[0] = GameConfig.skillParticleOffsets[((rangeRadius << 1) / 10) - 15][3][0] + posX;
                TkTableXy[1] = GameConfig.skillParticleOffsets[((rangeRadius << 1) / 10) - 15][3][1] + posY;
                graphics.drawRGB(GameConfig.skillParticles[3], 0, size, TkTableXy[0], TkTableXy[1], size, size, true);
                skillStage++;
            } else if (skillStage == 6) {
                int[] TkTableXy = new int[2];
                int fjW = loadImage("ld_" + (rangeRadius << 1) + ".png").getWidth();
                int fjH = loadImage("ld_" + (rangeRadius << 1) + ".png").getHeight();
                graphics.drawImage(loadImage("ld_" + (rangeRadius << 1) + ".png"), posX - fjW / 2,
                        posY - fjH / 2, Graphics.TOP | Graphics.LEFT);
                if (skillSubFrame == 0) {
                    TkTableXy[0] = GameConfig.skillParticleOffsets[((rangeRadius << 1) / 10) - 15][0][0] + posX;
                    TkTableXy[1] = GameConfig.skillParticleOffsets[((rangeRadius << 1) / 10) - 15][0][1] + posY;
                    graphics.drawRGB(GameConfig.skillParticles[0], 0, size, TkTableXy[0], TkTableXy[1], size, size, true);

                    TkTableXy[0] = GameConfig.skillParticleOffsets[((rangeRadius << 1) / 10) - 15][1][0] + posX;
                    TkTableXy[1] = GameConfig.skillParticleOffsets[((rangeRadius << 1) / 10) - 15][1][1] + posY;
                    graphics.drawRGB(GameConfig.skillParticles[1], 0, size, TkTableXy[0], TkTableXy[1], size, size, true);

                    TkTableXy[0] = GameConfig.skillParticleOffsets[((rangeRadius << 1) / 10) - 15][2][0] + posX;
                    TkTableXy[1] = GameConfig.skillParticleOffsets[((rangeRadius << 1) / 10) - 15][2][1] + posY;
                    graphics.drawRGB(GameConfig.skillParticles[2], 0, size, TkTableXy[0], TkTableXy[1], size, size, true);

                    TkTableXy[0] = GameConfig.skillParticleOffsets[((rangeRadius << 1) / 10) - 15][3][0] + posX;
                    TkTableXy[1] = GameConfig.skillParticleOffsets[((rangeRadius << 1) / 10) - 15][3][1] + posY;
                    graphics.drawRGB(GameConfig.skillParticles[3], 0, size, TkTableXy[0], TkTableXy[1], size, size, true);
                    skillSubFrame++;
                } else if (skillSubFrame == 1) {
                    TkTableXy[0] = GameConfig.skillParticleOffsets[((rangeRadius << 1) / 10) - 15][4][0] + posX;
                    TkTableXy[1] = GameConfig.skillParticleOffsets[((rangeRadius << 1) / 10) - 15][4][1] + posY;
                    graphics.drawRGB(GameConfig.skillParticles[8], 0, size, TkTableXy[0], TkTableXy[1], size, size, true);

                    TkTableXy[0] = GameConfig.skillParticleOffsets[((rangeRadius << 1) / 10) - 15][5][0] + posX;
                    TkTableXy[1] = GameConfig.skillParticleOffsets[((rangeRadius << 1) / 10) - 15][5][1] + posY;
                    graphics.drawRGB(GameConfig.skillParticles[9], 0, size, TkTableXy[0], TkTableXy[1], size, size, true);

                    TkTableXy[0] = GameConfig.skillParticleOffsets[((rangeRadius << 1) / 10) - 15][6][0] + posX;
                    TkTableXy[1] = GameConfig.skillParticleOffsets[((rangeRadius << 1) / 10) - 15][6][1] + posY;
                    graphics.drawRGB(GameConfig.skillParticles[10], 0, size, TkTableXy[0], TkTableXy[1], size, size, true);

                    TkTableXy[0] = GameConfig.skillParticleOffsets[((rangeRadius << 1) / 10) - 15][7][0] + posX;
                    TkTableXy[1] = GameConfig.skillParticleOffsets[((rangeRadius << 1) / 10) - 15][7][1] + posY;
                    graphics.drawRGB(GameConfig.skillParticles[11], 0, size, TkTableXy[0], TkTableXy[1], size, size, true);
                    skillSubFrame++;
                } else if (skillSubFrame == 2) {
                    TkTableXy[0] = GameConfig.skillParticleOffsets[((rangeRadius << 1) / 10) - 15][8][0] + posX;
                    TkTableXy[1] = GameConfig.skillParticleOffsets[((rangeRadius << 1) / 10) - 15][8][1] + posY;
                    graphics.drawRGB(GameConfig.skillParticles[4], 0, size, TkTableXy[0], TkTableXy[1], size, size, true);

                    TkTableXy[0] = GameConfig.skillParticleOffsets[((rangeRadius << 1) / 10) - 15][9][0] + posX;
                    TkTableXy[1] = GameConfig.skillParticleOffsets[((rangeRadius << 1) / 10) - 15][9][1] + posY;
                    graphics.drawRGB(GameConfig.skillParticles[5], 0, size, TkTableXy[0], TkTableXy[1], size, size, true);

                    TkTableXy[0] = GameConfig.skillParticleOffsets[((rangeRadius << 1) / 10) - 15][10][0] + posX;
                    TkTableXy[1] = GameConfig.skillParticleOffsets[((rangeRadius << 1) / 10) - 15][10][1] + posY;
                    graphics.drawRGB(GameConfig.skillParticles[6], 0, size, TkTableXy[0], TkTableXy[1], size, size, true);

                    TkTableXy[0] = GameConfig.skillParticleOffsets[((rangeRadius << 1) / 10) - 15][11][0] + posX;
                    TkTableXy[1] = GameConfig.skillParticleOffsets[((rangeRadius << 1) / 10) - 15][11][1] + posY;
                    graphics.drawRGB(GameConfig.skillParticles[7], 0, size, TkTableXy[0], TkTableXy[1], size, size, true);
                    skillSubFrame = 0;
                }
            }
        }
    }

    /**
     * Draws falling items and, in play only, moves each down 1 px and steps its animation.
     */
    private void drawFallingItems() {
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        if (fallingItems.size() > 0) {
            for (int m = 0; m < fallingItems.size(); m++) {
                int[] fall = (int[]) (fallingItems.elementAt(m));
                String[] slist = spriteSet.itemFrames(fall[0], "M");
                Image shotImage = loadImage(slist[fall[3]]);
                graphics.drawImage(shotImage, fall[1], fall[2], Graphics.TOP | Graphics.LEFT);
                // 动画开始
                if (GAME_STS == 0) {
                    fall[2]++;
                    fall[3]++;
                    if (fall[3] > (slist.length) - 1) {
                        fall[3] = 0;
                    }
                }
            }
        }
    }

    /**
     * Draws projectiles and, in play only, moves each up 4 px and steps its animation.
     */
    private void drawProjectiles() {
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        if (projectiles.size() > 0) {
            for (int m = 0; m < projectiles.size(); m++) {
                int[] proj = (int[]) (projectiles.elementAt(m));
                if (proj != null) {
                    String[] slist = spriteSet.itemFrames(proj[0], "M");
                    Image shotImage = loadImage(slist[proj[3]]);
                    graphics.drawImage(shotImage, proj[1], proj[2], Graphics.TOP | Graphics.LEFT);
                    // 子弹上移动画
                    if (GAME_STS == 0) {
                        proj[2] -= 4;
                        proj[3]++;
                        if (proj[3] > (slist.length) - 1) {
                            proj[3] = 0;
                        }
                    }
                }
            }
        }
    }


    /**
     * 绘制敌人
     */
    private void drawEnemies() {
        // Enemy y is stored relative to the bottom of the top bar, so every draw adds the bar
        // height.
        int TopHeight = loadImage("t.png").getHeight();

        for (int m = 0; m < enemies.length; m++) {
            if (enemies[m][1] > 0) {
                // Launch counters keep growing after death or escape, so the next launch does not
                // depend on the previous enemy's state.
                spawnTimers[m] += GameConfig.enemySpeed[enemies[m][0] - 30];
            }
            if (enemies[m][1] == 1 || enemies[m][1] == 5 || enemies[m][1] == 6) {
                String[] slist = spriteSet.enemyFrames(enemies[m][0]);
                // Wraps the frame before use, in case the index is past the end of this enemy's
                // frame list.
                if (enemies[m][6] > (slist.length) - 1) {
                    enemies[m][6] = 0;
                }
                Image shotImage = loadImage(slist[enemies[m][6]]);

                graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                graphics.drawImage(shotImage, enemies[m][3], enemies[m][4] + TopHeight,
                        Graphics.TOP | Graphics.LEFT);

                // Health bar: d_x.png clipped to hp * 9 / maxHp pixels wide. Example: 50 of 100
                // hit points gives 4 px.
                int healthbarax = enemies[m][2] * 9 / GameConfig.enemyMaxHp[enemies[m][0] - 30];
                int barX = (enemies[m][3]) + (shotImage.getWidth() - 9) / 2;
                int barY = enemies[m][4] + TopHeight + shotImage.getHeight() + 2;

                graphics.setClip(barX, barY, healthbarax, 2);
                graphics.drawImage(loadImage("d_x.png"), barX, barY,
                        Graphics.TOP | Graphics.LEFT);

                // The shield bar sits 4 px below the health bar and is scaled to 9 px the same
                // way.
                if (enemies[m][7] > 0) {
                    int healthbarax2 = enemies[m][7] * 9 / GameConfig.enemyShield[enemies[m][0] - 36];
                    int barX2 = (enemies[m][3]) + (shotImage.getWidth() - 9) / 2;
                    int barY2 = enemies[m][4] + TopHeight + shotImage.getHeight() + 6;
                    graphics.setClip(barX2, barY2, healthbarax2, 2);
                    graphics.drawImage(loadImage("d_j.png"), barX2, barY2,
                            Graphics.TOP | Graphics.LEFT);
                }

                // 怪物行走动画
                if (GAME_STS == 0) {
                    // Normal enemies move their full speed each frame, slowed ones half of it
                    // rounded down, and stopped ones not at all. Example: speed 3 gives 1 px when
                    // slowed.
                    if (enemies[m][1] > 0) {
                        if (enemies[m][1] == 1 || enemies[m][1] == 2) {
                            enemies[m][4] += GameConfig.enemySpeed[enemies[m][0] - 30];
                        } else if (enemies[m][1] == 5) {
                            enemies[m][4] += (GameConfig.enemySpeed[enemies[m][0] - 30] / 2);
                        } else if (enemies[m][1] == 6 || enemies[m][1] == 4) {
                            enemies[m][4] = (enemies[m][4]);
                        }
                    }

                    // 无附着物时清空伤害数字
                    if (enemyTargets[m][0] < 0 && enemyTargets[m][3] < 0) {
                        damageNumbers[m][0] = (damageNumbers[m][1] = (damageNumbers[m][2] = 0));
                    }

                    // 扣血飘字
                    if (damageNumbers[m][2] > 0 && damageNumbers[m][1] > TopHeight) {
                        String s = String.valueOf(damageNumbers[m][2]);
                        for (int sl = 0; sl < s.length(); sl++) {
                            String ss = s.substring(sl, sl + 1);
                            graphics.setClip(damageNumbers[m][0] + (sl) * 80 / 10,
                                    damageNumbers[m][1], 8, 7);
                            graphics.drawImage(loadImage("sz2.png"),
                                    damageNumbers[m][0] + (sl) * 80 / 10 - Integer.parseInt(ss) * 80 / 10,
                                    damageNumbers[m][1], Graphics.TOP | Graphics.LEFT);
                        }
                        damageNumbers[m][1] -= 3;
                    }
                }

                graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                // Slot 0's item is drawn at the enemy's right edge, and slot 1's, mirrored, at its
                // left edge.
                if (enemyTargets[m][0] >= 0) {
                    String[] attachFrames = spriteSet.itemFrames(enemyTargets[m][0], "G");

                    Image shotImageA;
                    if (enemyTargets[m][2] < attachFrames.length) {
                        shotImageA = loadImage(attachFrames[enemyTargets[m][2]]);
                        // 动画开始
                        if (GAME_STS == 0) {
                            enemyTargets[m][2]++;
                        }
                        // Items 12 and 13 play their animation once, hold the last frame, and then
                        // deal their damage through reduceTargetHealth, which clears the slot.
                        if (enemyTargets[m][0] / 2 == 6) {
                            if (enemyTargets[m][2] >= attachFrames.length) {
                                enemyTargets[m][2] = attachFrames.length - 1;
                                reduceTargetHealth(m, 0);
                            }
                        }
                    } else {
                        enemyTargets[m][2] = 0;
                        shotImageA = loadImage(attachFrames[enemyTargets[m][2]]);
                    }

                    graphics.drawImage(shotImageA, (enemies[m][3])
                                    + shotImage.getWidth() - shotImageA.getWidth() / 2 - 7,
                            enemies[m][4] + TopHeight - shotImageA.getHeight() / 2 + 5,
                            Graphics.TOP | Graphics.LEFT);
                }
                if (enemyTargets[m][3] >= 0) {
                    String[] attachFrames = spriteSet.itemFrames(enemyTargets[m][3], "G");

                    Image shotImageA;
                    if (enemyTargets[m][5] < attachFrames.length) {
                        shotImageA = loadImage(attachFrames[enemyTargets[m][5]]);
                        // 动画开始
                        if (GAME_STS == 0) {
                            enemyTargets[m][5]++;
                        }
                        if (enemyTargets[m][3] / 2 == 6) {
                            if (enemyTargets[m][5] >= attachFrames.length) {
                                enemyTargets[m][5] = attachFrames.length - 1;
                                reduceTargetHealth(m, 1);
                            }
                        }
                    } else {
                        enemyTargets[m][5] = 0;
                        shotImageA = loadImage(attachFrames[enemyTargets[m][5]]);
                    }

                    UiUtil.drawMirrored(graphics, shotImageA, (enemies[m][3])
                                    - shotImageA.getWidth() / 2 + 7,
                            enemies[m][4] + TopHeight - shotImageA.getHeight() / 2 + 5);

                }

                // 动画开始
                if (GAME_STS == 0) {
                    enemies[m][6]++;
                    if (enemies[m][6] > (slist.length) - 1) {
                        enemies[m][6] = 0;
                    }
                }
            } else if (enemies[m][1] == 4) { // 爆炸状态
                // Exploding enemies use the shared explodeFrame. When it passes the last image,
                // the enemy is dead (state 2), and the kill pays energy up to the cap, experience
                // and money.
                Image shotImage;
                String[] slist = spriteSet.explosionFrames;
                if ((shotImage = loadImage(slist[explodeFrame])) != null) {
                    graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    graphics.drawImage(shotImage,
                            enemies[m][3] + loadImage(slist[(enemies[m][6])])
                                    .getWidth() / 2,
                            enemies[m][4]
                                    + TopHeight
                                    + loadImage(slist[(enemies[m][6])])
                                    .getHeight() / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                    explodeFrame++;
                    // 动画结束
                    if (explodeFrame >= slist.length) {
                        explodeFrame = 0;
                        enemies[m][1] = 2;
                        energy = energy + GameConfig.enemyEnergyReward[enemies[m][0] - 30]; // 通过杀怪回复城堡能量
                        if (energy > getMaxEnergy(trapType)) {
                            energy = getMaxEnergy(trapType);
                        }
                        kills++;
                        expGain += GameConfig.enemyExp[enemies[m][0] - 30];
                        moneyGain += GameConfig.enemyMoney
                                [enemies[m][0] - 30];
                        int i = m;
                        if (i < enemies.length && i < enemyTargets.length) {
                            int TopH = loadImage("t.png").getHeight();
                            // Items still attached drop from the dead enemy: types 8 and 9 become
                            // homing items and the others falling items, and slot 0's item starts
                            // 20 px to the right of slot 1's.
                            if (enemyTargets[i][0] >= 0) {
                                if (enemyTargets[i][0] / 2 == 4) {
                                    homingItems.addElement(new int[]{
                                            enemyTargets[i][0],
                                            (enemies[i][3]) + 20,
                                            enemies[i][4] + TopH, 0});
                                } else {
                                    fallingItems.addElement(new int[]{
                                            enemyTargets[i][0],
                                            (enemies[i][3]) + 20,
                                            enemies[i][4] + TopH, 0});
                                }
                            }
                            if (enemyTargets[i][3] >= 0) {
                                if (enemyTargets[i][3] / 2 == 4) {
                                    homingItems.addElement(new int[]{
                                            enemyTargets[i][3],
                                            (enemies[i][3]), enemies[i][4] + TopH,
                                            0});
                                } else {
                                    fallingItems.addElement(new int[]{
                                            enemyTargets[i][3],
                                            (enemies[i][3]), enemies[i][4] + TopH,
                                            0});
                                }
                            }
                            // The slots are cleared so the items are not dropped twice.
                            enemyTargets[i][3] = (enemyTargets[i][0] = -1);
                            enemyTargets[i][5] = (enemyTargets[i][4] = (enemyTargets[i][2] = (enemyTargets[i][1] = 0)));
                        }
                    }
                }
            }
        }
    }

    /**
     * Settles a one-time item (12 or 13) in the given slot. Shielded types with shield above 0
     * take the damage on the shield and any excess on hit points, and other types take it on hit
     * points. The same damage wears the item in the other slot, which is removed at 0 or less, and
     * this slot is cleared last. Example: shield 3 and damage 10 leave shield -7 and take 7 hit
     * points.
     */
    private void reduceTargetHealth(int index, int slot) {
        if (slot == 0) {
            // 结算上格附着物对怪物的伤害
            if ((enemies[index][0] - 30) / 3 == 2) {
                if (enemies[index][7] > 0) {
                    enemies[index][7] -= GameConfig.itemDamage
                            [enemyTargets[index][0]];
                    if (enemies[index][7] < 0) {
                        enemies[index][2] -= Math.abs(enemies[index][7]);
                    }
                }
            } else {
                enemies[index][2] -= GameConfig.itemDamage
                        [enemyTargets[index][0]];
            }
            if (enemyTargets[index][3] >= 0) {
                if (enemyTargets[index][3] / 2 != 6) {
                    enemyTargets[index][4] -= GameConfig.itemDamage
                            [enemyTargets[index][0]];
                    if (enemyTargets[index][4] <= 0) {
                        enemyTargets[index][3] = -1;
                    }
                }
            }
            enemyTargets[index][0] = -1;
        } else if (slot == 1) {
            if ((enemies[index][0] - 30) / 3 == 2) {
                if (enemies[index][7] > 0) {
                    enemies[index][7] -= GameConfig.itemDamage
                            [enemyTargets[index][3]];
                    if (enemies[index][7] < 0) {
                        enemies[index][2] -= Math.abs(enemies[index][7]);
                    }
                }
            } else {
                enemies[index][2] -= GameConfig.itemDamage
                        [enemyTargets[index][3]];
            }
            if (enemyTargets[index][0] >= 0) {
                if (enemyTargets[index][0] / 2 != 6) {
                    enemyTargets[index][1] -= GameConfig.itemDamage
                            [enemyTargets[index][3]];
                    if (enemyTargets[index][1] <= 0) {
                        enemyTargets[index][0] = -1;
                    }
                }
            }
            enemyTargets[index][3] = -1;
        }
    }

    /**
     * Gives item 18 with durability HP to the first live enemy, in array order, that has room.
     * Types 45 to 47 take it only in slot 0 and only when both slots are empty; other types take
     * it in slot 0, or else in slot 1. With no such enemy, the item is gone.
     */
    private void placeUnit(int HP) {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i][1] == 1 || enemies[i][1] == 5
                    || enemies[i][1] == 6) {

                if ((enemies[i][0] - 30) / 3 == 5) {
                    if (enemyTargets[i][0] == -1
                            && enemyTargets[i][3] == -1) {
                        // 放在上格
                        enemyTargets[i][0] = 18;
                        // 血量
                        enemyTargets[i][6] = enemyTargets[i][1] = HP;
                        enemyTargets[i][2] = 0;
                        break;
                    }
                } else {
                    if (enemyTargets[i][0] == -1) {
                        // 上格
                        enemyTargets[i][0] = 18;
                        // 血量
                        enemyTargets[i][6] = enemyTargets[i][1] = HP;
                        enemyTargets[i][2] = 0;
                        break;
                    } else if (enemyTargets[i][3] == -1) {
                        // 下格
                        enemyTargets[i][3] = 18;
                        // 血量
                        enemyTargets[i][7] = enemyTargets[i][4] = HP;
                        enemyTargets[i][5] = 0;
                        break;
                    }
                }
            }
        }
    }

    // 绘制城堡
    private void drawTower(String dir) {
        // Picks the frame list for the tower type and facing; facing R draws the image mirrored.
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        String[] slist = null;

        if (trapType == 1) {
            slist = spriteSet.towerFrames(1, dir);
        } else if (trapType == 2) {
            slist = spriteSet.towerFrames(2, dir);
        } else if (trapType == 3) {
            slist = spriteSet.towerFrames(3, dir);
        }

        if (dir.equals("R")) {
            UiUtil.drawMirrored(graphics, loadImage(slist[towerFrame]), posX - towerWidth / 2, posY - towerHeight / 2);
        } else {
            graphics.drawImage(loadImage(slist[towerFrame]), posX - towerWidth / 2, posY - towerHeight / 2,
                    Graphics.TOP | Graphics.LEFT);
        }

        // In play, also steps the tower animation and drains 2 energy per frame while the skill is
        // on, turning it off at 0 or less. Example: 100 energy lasts 50 frames.
        if (GAME_STS == 0) { // 游戏状态
            // 城堡移动动画
            towerFrame++;
            if (towerFrame > (slist.length) - 1) {
                towerFrame = 0;
            }
            // 能量管理
            if (skillActive) {
                energy = energy - 2;
            }
            if (energy <= 0) {
                skillActive = false;
            }
        }
    }

    /**
     * Draws the top bar and the HUD: ammo slots with counts, level pips, hit point and energy
     * bars, the campaign stage, the escapes still allowed, and the money and experience totals.
     */
    private void drawHud() {
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight); // 设置剪贴区为无效
        // 顶部栏位
        graphics.drawImage(loadImage("t.png"), 0, 0, Graphics.TOP | Graphics.LEFT);

        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight); // 设置剪贴区为无效

        // Measures how long drawing the slots takes and prints it every frame.
        long startTime = System.currentTimeMillis();
        for (int i = 0; i < slots.length; i++) {
            graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight); // 设置剪贴区为无效
            if (selectedSlot == i) {
                graphics.drawImage(loadImage("d.png"), GameConfig.slotRects[i][0]
                                + GameConfig.slotRects[i][2] / 2, GameConfig.slotRects[i][1]
                                + GameConfig.slotRects[i][3] / 2, Graphics.HCENTER
                                | Graphics.VCENTER);
            }

            // 弹药图标
            Image ammoIcon = null;
            int num = 0;
            // Slots with a negative item type draw nothing.
            if (slots[i][0] >= 0) {
                ammoIcon = loadImage(SpriteSet.iconName(slots[i][0]));
                num = slots[i][1];
            }
            if (num < 0) {
                num = 0;
            }
            if (ammoIcon != null) {
                graphics.drawImage(ammoIcon, GameConfig.slotRects[i][0]
                                + GameConfig.slotRects[i][2] / 2, GameConfig.slotRects[i][1]
                                + GameConfig.slotRects[i][3] / 2, Graphics.HCENTER
                                | Graphics.VCENTER);
                // Odd item types get the gai.png overlay on their icon.
                if (slots[i][0] % 2 == 1) {
                    int gaix = GameConfig.slotRects[i][0]
                            + GameConfig.slotRects[i][2] / 2 - ammoIcon.getWidth() / 2;
                    int gaiy = GameConfig.slotRects[i][1]
                            + GameConfig.slotRects[i][3] / 2 - ammoIcon.getHeight() / 2;

                    graphics.drawImage(loadImage("gai.png"), gaix, gaiy,
                            Graphics.TOP | Graphics.LEFT);
                }

                String numStr = String.valueOf(num);
                if (slots[i][0] >= 0) {
                    // Counts are right-aligned in the slot's lower right corner using sz1.png,
                    // where digit n spans digitRanges[n][0] to [1]. The first pass sums the
                    // widths; the second clips each digit and shifts the strip left by the digit's
                    // start. Example: widths 5 and 6 for "12" sum to 11, so the 1 is drawn 11 px
                    // left of the edge and the 2 at 6 px.
                    int offsetX = 0;
                    for (int d = 0; d < numStr.length(); d++) {
                        String digit = numStr.substring(d, d + 1);
                        offsetX += (GameConfig.digitRanges[Integer.parseInt(digit)][1] - GameConfig.digitRanges[Integer.parseInt(digit)][0]);
                    }
                    for (int d = 0; d < numStr.length(); d++) {

                        String digit = numStr.substring(d, d + 1);

                        int digitWidth = GameConfig.digitRanges[Integer.parseInt(digit)][1] - GameConfig.digitRanges[Integer.parseInt(digit)][0];
                        graphics.setClip(GameConfig.slotRects[i][0] + GameConfig.slotRects[i][2] - offsetX,
                                GameConfig.slotRects[i][1] + GameConfig.slotRects[i][3] - 8, digitWidth, 8);
                        graphics.drawImage(loadImage("sz1.png"),
                                GameConfig.slotRects[i][0] + GameConfig.slotRects[i][2] - offsetX - GameConfig.digitRanges[Integer.parseInt(digit)][0],
                                GameConfig.slotRects[i][1] + GameConfig.slotRects[i][3] - 8, Graphics.TOP | Graphics.LEFT);
                        offsetX -= digitWidth;
                    }
                }
            }
        }
        System.out.println(System.currentTimeMillis() - startTime);
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

        // 等级
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

        // Draws level + 1 pips 3 px apart, so level 0 shows one pip.
        int lv = level + 1;

        for (int d = 0; d < lv; d++) {

            graphics.drawImage(loadImage("lv_1.png"), GameConfig.hudBars[0][0]
                            + d * 3, GameConfig.hudBars[0][1]
                            + (GameConfig.hudBars[0][3] - 3) / 2,
                    Graphics.TOP | Graphics.LEFT);
        }

        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

        // 血条
        int houseHpax = houseHp * 33 / maxHouseHp;
        int barX = GameConfig.hudBars[1][0];
        int barY = GameConfig.hudBars[1][1];
        graphics.setClip(barX, barY, houseHpax, GameConfig.hudBars[1][3]);
        graphics.drawImage(loadImage("hp_l.png"), barX, barY + (GameConfig.hudBars[1][3] - loadImage("hp_l.png").getHeight())
                        / 2, Graphics.TOP | Graphics.LEFT);

        // 能量条
        int pax = energy * 34 / maxEnergy;
        int energyBarX = GameConfig.hudBars[2][0];
        int energyBarY = GameConfig.hudBars[2][1];
        graphics.setClip(energyBarX, energyBarY, pax, GameConfig.hudBars[2][3]);
        if (!skillActive) {
            graphics.drawImage(loadImage("nl_1.png"), GameConfig.hudBars[2][0],
                    GameConfig.hudBars[2][1]
                            + (GameConfig.hudBars[2][3] - loadImage(
                            "nl_1.png").getHeight()) / 2,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            if (energyBarFrame == 0) {
                graphics.drawImage(loadImage("nl_1.png"), GameConfig.hudBars[2][0],
                        GameConfig.hudBars[2][1]
                                + (GameConfig.hudBars[2][3] - loadImage(
                                "nl_1.png").getHeight()) / 2,
                        Graphics.TOP | Graphics.LEFT);
            }
            if (energyBarFrame == 1) {
                graphics.drawImage(loadImage("nl_2.png"), GameConfig.hudBars[2][0],
                        GameConfig.hudBars[2][1]
                                + (GameConfig.hudBars[2][3] - loadImage(
                                "nl_1.png").getHeight()) / 2,
                        Graphics.TOP | Graphics.LEFT);
            }
            if (energyBarFrame == 2) {
                graphics.drawImage(loadImage("nl_3.png"), GameConfig.hudBars[2][0],
                        GameConfig.hudBars[2][1]
                                + (GameConfig.hudBars[2][3] - loadImage(
                                "nl_1.png").getHeight()) / 2,
                        Graphics.TOP | Graphics.LEFT);
            }
            energyBarFrame++;
            if (energyBarFrame > 2) {
                energyBarFrame = 0;
            }
        }

        // 关卡
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        // Campaign stage digits come from 11 px cells of sz1.png: the 11 by 11 clip at x 80 shows
        // cell n when the strip starts at 80 - n * 11. Example: stageIndex 7 shows 2 and 3.
        if (GameConfig.campaignMode) {
            graphics.drawImage(loadImage("hg.png"), 90, 195, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(80, 192, 11, 11);
            graphics.drawImage(loadImage("sz1.png"), 80 - (stageIndex / 5 + 1) * 11, 192,
                    Graphics.TOP | Graphics.LEFT);
            graphics.setClip(97, 192, 11, 11);
            graphics.drawImage(loadImage("sz1.png"), 97 - (stageIndex % 5 + 1) * 11, 192,
                    Graphics.TOP | Graphics.LEFT);
        }
        int escapedTotal = 0;
        for (int i = 0; i < escapedPerWave.length; i++) {
            escapedTotal = escapedTotal + escapedPerWave[i];
        }
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

        // 剩余可逃跑数量
        int remaining = (escapeLimit - escapedTotal <= 0) ? 0
                : escapeLimit - escapedTotal;
        int surplusX = 0;
        int height = loadImage("sz1.png").getHeight();
        String str = String.valueOf(remaining);
        for (int d = 0; d < str.length(); d++) {
            String digit = str.substring(d, d + 1);
            surplusX += (GameConfig.digitRanges[Integer.parseInt
                    (digit)][1] - GameConfig.digitRanges[Integer.parseInt(digit)][0]);
        }
        for (int d = 0; d < str.length(); d++) {

            String digit = str.substring(d, d + 1);

            int digitWidth = GameConfig.digitRanges[Integer.parseInt(digit)][1] - GameConfig.digitRanges[Integer.parseInt(digit)][0];
            graphics.setClip(GameConfig.screenWidth - surplusX, GameConfig.screenHeight
                            - height - 10, digitWidth, height);
            graphics.drawImage(
                    loadImage("sz1.png"),
                    GameConfig.screenWidth - surplusX
                            - GameConfig.digitRanges[Integer
                            .parseInt(digit)][0],
                    GameConfig.screenHeight - height - 10,
                    Graphics.TOP | Graphics.LEFT);
            surplusX -= (digitWidth);
        }

        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight); // 设置剪贴区为无效
        graphics.setColor(255, 255, 255); // 设置画笔颜色
        int iconY = loadImage("t.png").getHeight() + 5;
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        graphics.drawImage(loadImage("jb.png"), 0, iconY,
                Graphics.TOP | Graphics.LEFT);
        // Money and experience show the stored totals plus this battle's gains, using 8 px cells
        // of sz2.png; the experience icon sits 20 px after the money digits, and its digits 26 px
        // further.
        String strMoney = String.valueOf(totalMoney
                + moneyGain);

        int moneyOffsetY = (loadImage("jb.png").getHeight() - loadImage("sz2.png")
                .getHeight()) / 2;

        for (int d = 0; d < strMoney.length(); d++) {
            String digit = strMoney.substring(d, d + 1);
            graphics.setClip(26 + (d) * 80 / 10, iconY + moneyOffsetY, 8, 7);
            graphics.drawImage(loadImage("sz2.png"), 26 + (d) * 80 / 10
                            - Integer.parseInt(digit) * 80 / 10, iconY + moneyOffsetY,
                    Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        int iconX = 26 + strMoney.length() * 80 / 10;
        iconX += 20;

        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        graphics.drawImage(loadImage("jy.png"), iconX, iconY,
                Graphics.TOP | Graphics.LEFT);


        iconX += 26;
        String expStr = String.valueOf(totalExp
                + expGain);
        int expOffsetY = (loadImage("jy.png").getHeight() - loadImage("sz2.png")
                .getHeight()) / 2;

        for (int d = 0; d < expStr.length(); d++) {
            String digit = expStr.substring(d, d + 1);
            graphics.setClip(iconX + (d) * 80 / 10, iconY
                    + expOffsetY, 8, 7);
            graphics.drawImage(loadImage("sz2.png"), iconX + (d) * 80 / 10
                            - Integer.parseInt(digit) * 80 / 10, iconY + expOffsetY,
                    Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }

    private void drawBackground() {
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight); // 设置剪贴区为无效
        graphics.drawImage(loadImage(bgImage), 0, 0, Graphics.TOP
                        | Graphics.LEFT);
    }

    private void clearScreen() {
        graphics.setColor(0x000000); // 设置画笔颜色
        graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight); //填充矩形区域
    }

    /**
     * Tower speed for the type at the current level; any other type gives 0.
     */
    private int getSpeed(int traptype) {
        int move_speed = 0;
        if (traptype == 1) {
            move_speed = GameConfig.type1Speed[level];
        } else if (traptype == 2) {
            move_speed = GameConfig.type2Speed[level];
        } else if (traptype == 3) {
            move_speed = GameConfig.type3Speed[level];
        }
        return move_speed;
    }

    /**
     * 获得城堡当前等级的能量上限
     *
     * @param traptype
     * @return
     */
    private int getMaxEnergy(int traptype) {
        // Like getSpeed, this reads level, so onEnter must set level first.
        int maxValue = 0;
        if (traptype == 1) {
            maxValue = GameConfig.type1Energy[level];
        } else if (traptype == 2) {
            maxValue = GameConfig.type2Energy[level];
        } else if (traptype == 3) {
            maxValue = GameConfig.type3Energy[level];
        }
        return maxValue;
    }

    /**
     * Clears the sign bit of a random int and takes the remainder, giving 0 to max - 1; max must
     * be positive.
     */
    private int nextRandom(int max) {
        // 返回 [0, max) 范围内的随机数
        return (random.nextInt() >>> 1) % max;
    }

    // 整数平方根（逐位求法）
    private static long isqrt(long n) {
        // Returns the floor of the square root of a non-negative n, settling one result bit per
        // step from the highest. Example: 400 gives 20 and 399 gives 19.
        long root = 0L;
        for (long bit = 0x4000000000000000L; bit > 0L; bit >>= 2) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        return root;
    }
}
