/*
 * Runs a screen with three states: a main menu (state 0), mother ship and squad configuration
 * (state 1), and an upgrade shop (state 2). Key and pointer handlers change the state fields.
 * paint redraws the current state on every frame and also fires key repeat through
 * processHeldKeys, so repeat only advances while frames are being painted. Squad choices live in
 * unitCounts and are priced against budget, and collectEquipped turns them into equipSlots for
 * UiUtil.startGame. Coins, upgrade flags, capacity and activation flags are read and written
 * through MainMID.store; buyItem changes them and then has buildShop refresh the shop list.
 */
package app.pet;

import com.ophyer.SmsSender;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * Uses canvas, graphics and loadImage from BaseScreen. All of its own state is kept in instance
 * fields.
 */
public final class PetBattleScreen extends BaseScreen {

    /*** 主菜单中被选中项的索引（0-4） ****/
    private int menuIndex;
    /**
     * Menu hint texts indexed by menuIndex 0 to 3; paint wraps them into textBox.
     */
    private String[] hints;
    /**
     * Menu column as x, y, width, height. paint divides the height by 5 to get one row per item:
     * 110 / 5 = 22 px.
     */
    private int[] menuBounds;
    /*** 提示文字区域（x, y, width, height） ****/
    private int[] textBox;
    /**
     * Description per monster index, which is a slot code divided by 2. drawBattleScreen shows the
     * entry for the cursor row after an up or down key.
     */
    private String[] monsterDescs;
    /**
     * Shop hint per item code 0 to 11, shown by drawShopScreen while showUpgrade is set.
     */
    private String[] upgradeDescs;

    /*** 当前场景：0 主菜单，1 母舰配置，2 商店（进化） ****/
    private int state;
    /*** 0 选择母舰，1 调整怪物数量 ****/
    private int subMode;
    /*** 母舰类型（1-3） ****/
    private int tier;
    /*** 当前关卡 ****/
    private int stage;

    /*** 剩余可用配置值 ****/
    private int budget;
    /*** 由经验值换算出的等级索引 ****/
    private int levelIdx;
    /*** 滚动条位置 ****/
    private int listOffset;
    /**
     * Number of rows the list can scroll past the five visible ones: 4 for tiers 1 and 2 (9 slots)
     * and 5 for tier 3 (10 slots). The cursor is capped at listLength + 4, and drawScrollBar
     * receives this value as its range.
     */
    private int listLength;
    /**
     * Two top-left x, y pairs for the highlight images drawn around the ship while subMode is 0.
     */
    private int highlightPos[];
    /**
     * Centre point of the ship image, which is drawn with anchor 3 (HCENTER | VCENTER).
     */
    private int shipPos[];
    /**
     * Centre point of the title image on the configuration screen.
     */
    private int configTitlePos[];

    /**
     * Menu layout values: index 0 is a right margin and index 1 the y of u_l1.png, which is drawn
     * a further 72 px left of that margin.
     */
    private int[] pzkSz1_jp;
    /**
     * Top-left position of pz_wz.png on the menu.
     */
    private int[] pzkSz2_jp;
    /*** 怪物图标文件名前缀 ****/
    private String[] unitImages;
    /*** 滚动条坐标 ****/
    private int[] barPos;

    /*** 怪物列表中的光标位置 ****/
    private int cursor;
    /*** 尚未选择怪物的错误提示标志 ****/
    private boolean notConfigured;
    /*** 出战怪物列表：[怪物编号, 数量] ****/
    private int[][] equipSlots;

    /*** 当前显示区段的起始索引 ****/
    private int start;
    /*** 当前显示区段的结束索引 ****/
    private int end;

    /*** 迷之母舰是否已激活 ****/
    private boolean mysteryShipActive;
    /*** 商店：金币不足提示 ****/
    private boolean coinWarning;
    /*** 短信支付结果：0 无，1 成功，2 失败 ****/
    private int payResult;
    /*** 商店购物项中物品计数 ****/
    private int shopCount;

    /*** 商店物品名称 ****/
    private String itemNames[];
    /*** 商店价格 ****/
    private String itemPrices[];

    /**
     * Created on the first confirmation in the SMS dialog and reused for later sends.
     */
    private SmsSender smsSender;

    /*** 最近一次成功购买项，-1 表示无 ****/
    private int lastPurchase;
    /*** 短信购买流程状态：-1 商店，0 确认，1 发送，4 成功，9 失败 ****/
    private int dialogState;

    /*** 最后一次按键，用于决定显示哪条提示文字 ****/
    private int lastKey;
    /*** 重复触发间隔（毫秒）****/
    final long REPEAT_INTERVAL = 250;
    /*** 上次触发连发的时间 ****/
    private long lastInputTime;
    /*** 消息滚动计数与偏移 ****/
    private int scrollTick;
    /**
     * Vertical pixel shift added to each line in drawMessage. It grows by 2 px on every other call
     * and goes back to 0 once the text has scrolled far enough.
     */
    private int scrollOffset;
    /*** 按住的方向键（上、下、左、右），用于长按连发 ****/
    private int heldKeys[];
    /*** 单个汉字的宽度 ****/
    private int charWidth;
    /**
     * Small plain system font, used for all text here and for measuring charWidth.
     */
    private Font font;
    /*** 商店列表光标 ****/
    private int shopIndex;
    /*** 商店列表中各行对应的物品编号 ****/
    private int[] shopItems;
    private int tick;
    /*** 各怪物的出战数量 ****/
    private int[] unitCounts;
    private int[] pressedKeys;
    /*** 当前母舰可选的怪物编号，负数表示未解锁 ****/
    private int[] slotIds;

    private boolean showSmsHint;
    /*** 是否显示升级说明 ****/
    private boolean showUpgrade;

    /**
     * Sets the fixed layout and text tables, then reads exp and gk_curr from the store to fix
     * levelIdx, budget and stage. Each store value is taken from element 0 of the loaded array and
     * parsed with Integer.parseInt, so a non-numeric value throws here. The order matters: stage
     * must be set before buildSlots, which indexes GameConfig.stageSlots with it.
     */
    public PetBattleScreen() {
        this.menuBounds = new int[]{18, 12, 71, 110};
        this.highlightPos = new int[]{15, 8, 92, 9};
        this.configTitlePos = new int[]{128, 4};
        this.shipPos = new int[]{56, 17};

        this.pzkSz1_jp = new int[]{10, 1};
        this.pzkSz2_jp = new int[]{7, 148};
        this.textBox = new int[]{20, 160, 140, 45};
        this.hints = new String[]{"战斗前进行母舰和怪物的选择哦！", "我的资料库，看看就知道啦！", "想要升级怪物就来这里看看吧！哈哈", "要开始战斗罗。。。"};
        this.monsterDescs = new String[]{"攻守均衡的怪物", "强攻弱防", "使敌人不可移动", "无视敌人的铠甲", "灭敌后自动返回", "抵御闪电攻击", "自爆一次性伤害", "治疗飞碟上怪物", "有强大的攻击力", "迷之母舰专有怪物"};
        this.upgradeDescs = new String[]{"升级后大幅提升防御力以及攻击伤害", "升级后弥补防御力不足增大伤害数值", "升级后强劲的防御能力得到了提升", "升级后加强了防御力、攻击、穿甲", "升级后增加怪物攻击、防御能力", "升级后防御力是原来的二倍", "升级后爆炸威力是原来的二倍", "升级后治疗能力大幅提升", "升级后属性全面提升,附带减速和穿甲", "提升母舰承载怪物的容积", "拥有强悍未知能力的专属怪物", "使灵动星承受飞碟攻击的能力翻倍"};

        this.tier = 1;
        this.notConfigured = false;

        // Icon name prefixes indexed by monster index. drawBattleScreen appends ".png" for a
        // usable slot and "_h.png" for a greyed one.
        this.unitImages = new String[]{"g0_s", "g8_s", "g6_s", "g1_s", "g4_s", "g2_s", "g3_s", "g5_s", "g7_s", "g9_s"};
        // At most six distinct monsters go into battle, one [code, count] pair each. hasRoomFor
        // enforces the same limit of six.
        this.equipSlots = new int[6][2];
        this.barPos = new int[]{214, 63};
        this.unitCounts = new int[10];
        // Stays null until buildSlots runs at the end of the constructor, which lets computeBudget
        // skip its cost subtraction on the first call.
        this.slotIds = null;

        this.start = 0;
        // start and end bound the five visible list rows; end is always start + 4.
        this.end = this.start + 4;

        this.mysteryShipActive = false;

        this.itemNames = new String[]{"改红章鱼", "改三眼章鱼", "改巨魔虫", "改毒眼兽", "改鬼面蜘蛛", "改波波鱼", "改炸弹蠕虫", "改绿魔虫", "改灵魂兽",
                "增加座仓25个", "激活迷之母舰", "抵御数翻倍"};
        // itemNames and itemPrices are indexed by shop item code 0-11; prices are parsed when used.
        this.itemPrices = new String[]{"200", "250", "300", "400", "1500", "400", "600", "450", "2000", "2000", "4500", "5000"};
        // One entry per possible item code. buildShop fills the front and marks the rest -1.
        this.shopItems = new int[12];
        // -1 shows the shop list. payResult 0 means there is no SMS outcome yet, and lastPurchase
        // -1 means no success message is shown.
        this.dialogState = -1;
        this.payResult = 0;
        this.lastPurchase = -1;
        // Seeded with the current time, so the first repeat check in paint waits one full
        // interval.
        this.lastInputTime = System.currentTimeMillis();
        // Raw key code held per direction (up, down, left, right), or 0 when released.
        this.heldKeys = new int[4];
        this.pressedKeys = new int[4];
        this.tick = 0;

        this.showSmsHint = false;
        // Starts true so the shop opens showing the first item's hint.
        this.showUpgrade = true;

        // charWidth is the width of one CJK glyph and is used everywhere to estimate how many
        // characters fit on a line.
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Dividing a box width by this glyph width gives the characters per line. For example, a
        // 140 px box with a 12 px glyph holds 11.
        this.charWidth = this.font.charsWidth("御".toCharArray(), 0, "御".toCharArray().length);

        this.listOffset = 0;
        this.listLength = 4;
        // Experience from the store decides levelIdx below.
        int exp = Integer.parseInt(MainMID.store.load("exp")[0]);

        int level = 0;
        // tier is always 1 at this point, so levelIdx comes from type1ExpLevels. It is computed
        // only here and is not redone when the tier changes.
        int[] arr = null;
        if (this.tier == 1) {
            arr = GameConfig.type1ExpLevels;
        } else if (this.tier == 2) {
            arr = GameConfig.type2ExpLevels;
        } else if (this.tier == 3) {
            arr = GameConfig.type3ExpLevels;
        }
        if (arr != null) {
            // Walks the thresholds while exp exceeds them and keeps the last index passed. With
            // thresholds {0, 100, 300} and exp 150, the loop sets 0, then 1, and stops at 300,
            // giving level 1. An exp of 0 stops at once and leaves level 0.
            for (int i = 0; i < arr.length && exp > arr[i]; i++) {
                level = i;
            }
        }

        this.levelIdx = level;
        // Called while slotIds is still null and all counts are 0, so the result is just the
        // stored capacity plus the tier bonus for levelIdx.
        this.budget = computeBudget(tier, levelIdx);
        this.stage = Integer.parseInt(MainMID.store.load("gk_curr")[0]);
        this.buildSlots();
        // buildShop reads gk_curr itself and resets shopIndex to 0.
        this.buildShop();
    }

    /**
     * Dispatches a key press by state: menu navigation in state 0, ship and squad editing in state
     * 1, and the shop list or SMS dialog in state 2. Afterwards it records direction keys in
     * heldKeys for the repeat that paint drives. Key codes -21, -22 and '0' are compared directly
     * rather than through getGameAction.
     */
    public final void onKeyPressed(int key) {

        // lastKey picks which text drawBattleScreen shows for the cursor row. Left and right are
        // recorded only on a locked (negative) slot. So changing a count on an unlocked slot keeps
        // the description already shown, while on a locked slot it brings up the not-activated
        // message.
        if (canvas.getGameAction(key) != Canvas.LEFT && canvas.getGameAction(key) != Canvas.RIGHT
                || this.slotIds[this.cursor] < 0) {
            this.lastKey = key;
        }
        if (this.state == 0) {
            if (canvas.getGameAction(key) == Canvas.DOWN) {
                this.notConfigured = false;
                // Five items, 0 to 4, wrapping at both ends. Moving also clears the not-configured
                // message.
                ++this.menuIndex;
                if (this.menuIndex > 4) {
                    this.menuIndex = 0;
                }
            }

            if (canvas.getGameAction(key) == Canvas.UP) {
                this.notConfigured = false;
                --this.menuIndex;
                if (this.menuIndex < 0) {
                    this.menuIndex = 4;
                }
            }

            if (canvas.getGameAction(key) == Canvas.FIRE) {
                if (this.menuIndex == 0) {
                    this.state = 1;
                    // Recomputed from the current counts each time the configuration screen opens,
                    // so capacity bought in the shop takes effect here.
                    this.budget = this.computeBudget(this.tier, this.levelIdx);
                } else if (this.menuIndex == 1) {
                    UiUtil.showHelp(this.graphics, this.canvas);
                } else if (this.menuIndex == 2) {
                    this.state = 2;
                    // Entering the shop clears any earlier purchase result or coin warning.
                    this.lastPurchase = -1;
                    this.coinWarning = false;
                } else if (this.menuIndex == 3) {
                    // collectEquipped fills equipSlots and returns false when every count is zero.
                    // In that case notConfigured raises the "not configured" message rather than
                    // starting an empty battle.
                    if (this.collectEquipped()) {
                        UiUtil.startGame(this.graphics, this.canvas, this.tier, this.equipSlots);
                    } else {
                        this.notConfigured = true;
                    }
                } else if (this.menuIndex == 4) {
                    UiUtil.showRules(this.graphics, this.canvas);
                }
            }
        } else if (this.state == 1) {
            // Key -22 leaves configuration. Counts and tier are kept, so the squad survives a
            // visit to the menu and can be started from item 3 there.
            if (key == -22) {
                this.state = 0;
                this.menuIndex = 0;
                this.cursor = 0;
            }

            // Key code -21 starts the battle straight from this screen. With no units assigned,
            // notConfigured is set and the "not configured" message is drawn instead.
            if (key == -21) {
                this.notConfigured = false;
                if (this.collectEquipped()) {
                    UiUtil.startGame(this.graphics, this.canvas, this.tier, this.equipSlots);
                } else {
                    this.notConfigured = true;
                }
            }

            if (this.subMode == 0) {
                if (canvas.getGameAction(key) == Canvas.LEFT) {
                    this.notConfigured = false;
                    // Tier is clamped to 1..3 without wrapping. Changing it rebuilds slotIds,
                    // which has 10 entries on tier 3 and 9 otherwise, and sets listLength to
                    // match.
                    --this.tier;
                    if (this.tier <= 0) {
                        this.tier = 1;
                    }
                    if (this.tier == 3) {
                        this.listOffset = 0;
                        this.listLength = 5;
                        this.buildSlots();
                    } else {
                        this.listOffset = 0;
                        this.listLength = 4;
                        this.buildSlots();
                    }
                    // Counts are cleared before computeBudget, so the new budget is the full
                    // capacity plus the tier bonus with nothing subtracted.
                    for (int i = 0; i < this.unitCounts.length; i++) {
                        this.unitCounts[i] = 0;
                    }
                    this.budget = this.computeBudget(this.tier, this.levelIdx);
                    this.resetCounts();
                }
                // Mirror of the LEFT branch, clamped at tier 3.
                if (canvas.getGameAction(key) == Canvas.RIGHT) {
                    this.notConfigured = false;
                    ++this.tier;
                    if (this.tier > 3) {
                        this.tier = 3;
                    }
                    if (this.tier == 3) {
                        this.listOffset = 0;
                        this.listLength = 5;
                        this.buildSlots();
                    } else {
                        this.listOffset = 0;
                        this.listLength = 4;
                        this.buildSlots();
                    }
                    for (int i = 0; i < this.unitCounts.length; i++) {
                        this.unitCounts[i] = 0;
                    }
                    this.budget = this.computeBudget(this.tier, this.levelIdx);
                    this.resetCounts();
                }
                if (canvas.getGameAction(key) == Canvas.DOWN) {
                    this.notConfigured = false;
                    // DOWN moves focus from the ship selector into the monster list and keeps the
                    // earlier cursor position.
                    ++this.subMode;
                }
            } else if (this.subMode == 1) {
                if (canvas.getGameAction(key) == Canvas.DOWN) {
                    this.notConfigured = false;
                    // The cursor is capped at the last slot, listLength + 4 (8 or 9). When it
                    // passes end, the window shifts so the cursor becomes the bottom row: start 0,
                    // end 4 and cursor 5 give start 1 and end 5.
                    ++this.cursor;
                    if (this.cursor > this.listLength + 5 - 1) {
                        this.cursor = this.listLength + 5 - 1;
                    }

                    if (this.cursor > this.end) {
                        this.start = this.cursor - 4;
                        this.end = this.start + 4;
                        this.listOffset = this.start;
                    }
                }
                if (canvas.getGameAction(key) == Canvas.UP) {
                    this.notConfigured = false;
                    // Moving above row 0 hands focus back to the ship selector. Scrolling up makes
                    // the cursor the top row.
                    --this.cursor;
                    if (this.cursor < 0) {
                        this.cursor = 0;
                        this.subMode = 0;
                    }

                    if (this.cursor < this.start) {
                        this.start = this.cursor;
                        this.end = this.start + 4;
                        this.listOffset = this.cursor;
                    }
                }
                if (canvas.getGameAction(key) == Canvas.LEFT) {
                    this.notConfigured = false;
                    // On tier 3, counts may change only once the mystery ship has been activated.
                    if (this.slotIds[this.cursor] >= 0 && this.unitCounts[this.slotIds[this.cursor] / 2] > 0
                            && (this.tier != 3 || this.mysteryShipActive)) {

                        String[] arr = MainMID.store.load("g" + slotIds[this.cursor] / 2 + "_g");
                        // A slot value is a cost code. Code / 2 is the monster index into
                        // unitCounts, baseCost1[code] is its base cost, and baseCost1[code + 1]
                        // is the upgraded cost, used when "g<index>_g" holds "1". The refund must
                        // use the same lookup as the add path so budget gets back exactly what was
                        // taken.
                        int fysCount = GameConfig.baseCost1[this.slotIds[this.cursor]];
                        if (arr != null && arr.length == 2) {
                            if (arr[0].equals("1")) {
                                fysCount = GameConfig.baseCost1[this.slotIds[this.cursor] + 1];
                            }
                        }
                        --this.unitCounts[this.slotIds[this.cursor] / 2];
                        this.budget += fysCount;
                    }
                }
                if (this.slotIds[this.cursor] >= 0
                        && canvas.getGameAction(key) == Canvas.RIGHT
                        && (this.tier != 3 || this.mysteryShipActive)) {
                    this.notConfigured = false;
                    // hasRoomFor caps the squad at six distinct monsters; adding more of a monster
                    // already chosen is still allowed.
                    if (this.hasRoomFor(this.slotIds[this.cursor] / 2)) {

                        String[] arr = MainMID.store.load("g" + slotIds[this.cursor] / 2 + "_g");
                        int fysCount = GameConfig.baseCost1[this.slotIds[this.cursor]];
                        if (arr != null && arr.length == 2) {
                            if (arr[0].equals("1")) {
                                fysCount = GameConfig.baseCost1[this.slotIds[this.cursor] + 1];
                            }
                        }
                        // The add is refused when it would make budget negative. With budget 30
                        // and cost 25, the first press leaves 5, and the next is refused because 5
                        // - 25 < 0.
                        if (this.budget - fysCount >= 0) {
                            ++this.unitCounts[this.slotIds[this.cursor] / 2];
                            this.budget -= fysCount;
                        }
                    }
                }
            }
        } else if (this.state == 2) {
            // dialogState -1 is the shop list; the other values are steps of the SMS coin dialog.
            if (this.dialogState == -1) {
                if (key == -22) {
                    this.showUpgrade = true;
                    this.state = 0;
                    this.menuIndex = 0;
                }
                if (canvas.getGameAction(key) == Canvas.DOWN) {
                    this.showUpgrade = true;
                    this.coinWarning = false;
                    this.lastPurchase = -1;
                    ++this.shopIndex;
                    // The cursor stays within 0..shopCount - 1, and shopCount is at least 1
                    // because buildShop always lists item 9. Moving restores the upgrade hint and
                    // drops any warning or result message.
                    if (this.shopIndex > this.shopCount - 1) {
                        this.shopIndex = this.shopCount - 1;
                    }
                }
                if (canvas.getGameAction(key) == Canvas.UP) {
                    this.showUpgrade = true;
                    this.coinWarning = false;
                    this.lastPurchase = -1;
                    --this.shopIndex;
                    if (this.shopIndex < 0) {
                        this.shopIndex = 0;
                    }
                }
                // FIRE or key -21 tries to buy the highlighted item. It hides the upgrade hint so
                // the result or warning text can show.
                if (canvas.getGameAction(key) == Canvas.FIRE || key == -21) {
                    this.showUpgrade = false;
                    this.coinWarning = false;
                    // Both stored coin balances count toward the price. With money 300, b_money 50
                    // and a price of 400, the sum of 350 is short, so only coinWarning is set and
                    // nothing is bought.
                    int totalFys = Integer.parseInt(MainMID.store.load("money")[0]) + Integer.parseInt(MainMID.store.load("b_money")[0]);
                    if (Integer.parseInt(this.itemPrices[this.shopItems[this.shopIndex]]) > totalFys) {
                        this.coinWarning = true;
                    } else {
                        // lastPurchase is read before buyItem runs, because buyItem rebuilds
                        // shopItems and resets shopIndex, which would then point at another item.
                        this.lastPurchase = this.shopItems[this.shopIndex];
                        this.buyItem(this.shopItems[this.shopIndex]);
                    }
                }
                // '0' is the keypad digit code. It opens the SMS confirmation only while the coin
                // warning is shown.
                if (key == '0' && this.coinWarning) {
                    this.dialogState = 0;
                    this.showSmsHint = false;
                }
            } else if (this.dialogState == 0) {
                if (key == -22) {
                    // -22 cancels the confirmation without sending.
                    this.dialogState = -1;
                    this.coinWarning = false;
                } else if (key == -21) {
                    // The sender is created on first use and reused afterwards. The result of
                    // send() is stored in payResult, and paint then moves the dialog to state 4
                    // or 9.
                    this.dialogState = 1;
                    if (this.smsSender == null) {
                        this.smsSender = new SmsSender(this.canvas.midlet);
                    }
                    if (this.smsSender.send()) {
                        this.payResult = 1;
                    } else {
                        this.payResult = 2;
                    }
                }
            } else if (this.dialogState == 4) {
                // Steps 4 (success) and 9 (failure) wait for -21 before returning to the shop
                // list.
                if (key == -21) {
                    this.coinWarning = false;
                    this.dialogState = -1;
                }
            } else if (this.dialogState == 9 && key == -21) {
                this.dialogState = -1;
                this.coinWarning = false;
            }
        }

        // Each direction press stores its key code and restarts lastInputTime, so the first repeat
        // from paint comes one interval later.
        if (canvas.getGameAction(key) == Canvas.UP) {
            this.heldKeys[0] = key;
            this.lastInputTime = System.currentTimeMillis();
        }

        if (canvas.getGameAction(key) == Canvas.DOWN) {
            this.heldKeys[1] = key;
            this.lastInputTime = System.currentTimeMillis();
        }

        if (canvas.getGameAction(key) == Canvas.LEFT) {
            this.heldKeys[2] = key;
            this.lastInputTime = System.currentTimeMillis();
        }

        if (canvas.getGameAction(key) == Canvas.RIGHT) {
            this.heldKeys[3] = key;
            this.lastInputTime = System.currentTimeMillis();
        }
    }

    /**
     * 处理长按连发逻辑（每次 250ms 才触发一次）
     */
    private void processHeldKeys() {
        int k;
        // Replays held directions. In state 1 only subMode 1 list movement and count changes
        // repeat; in state 2 only list movement repeats while dialogState is -1. Tier selection
        // and the menu do not repeat. All four slots are checked, so two held directions both act
        // in the same tick.
        for (int i = 0; i < this.heldKeys.length; ++i) {
            k = this.heldKeys[i];

            if (k != 0) {
                if (this.state == 1) {
                    if (this.subMode == 1) {
                        if (canvas.getGameAction(k) == Canvas.DOWN) {
                            this.notConfigured = false;
                            ++this.cursor;
                            if (this.cursor > this.listLength + 5 - 1) {
                                this.cursor = this.listLength + 5 - 1;
                            }

                            if (this.cursor > this.end) {
                                this.start = this.cursor - 4;
                                this.end = this.start + 4;
                                this.listOffset = this.start;
                            }
                        }
                        if (canvas.getGameAction(k) == Canvas.UP) {
                            this.notConfigured = false;
                            --this.cursor;
                            if (this.cursor < 0) {
                                this.cursor = 0;
                                this.subMode = 0;
                            }

                            if (this.cursor < this.start) {
                                this.start = this.cursor;
                                this.end = this.start + 4;
                                this.listOffset = this.cursor;
                            }
                        }
                        if (canvas.getGameAction(k) == Canvas.LEFT) {
                            this.notConfigured = false;
                            if (this.slotIds[this.cursor] >= 0 && this.unitCounts[this.slotIds[this.cursor] / 2] > 0) {

                                String[] arr = MainMID.store.load("g" + slotIds[this.cursor] / 2 + "_g");
                                int fysCount = GameConfig.baseCost1[this.slotIds[this.cursor]];
                                if (arr != null && arr.length == 2) {
                                    if (arr[0].equals("1")) {
                                        fysCount = GameConfig.baseCost1[this.slotIds[this.cursor] + 1];
                                    }
                                }
                                --this.unitCounts[this.slotIds[this.cursor] / 2];
                                this.budget += fysCount;
                            }
                        }
                        if (this.slotIds[this.cursor] >= 0
                                && canvas.getGameAction(k) == Canvas.RIGHT) {
                            this.notConfigured = false;
                            if (this.hasRoomFor(this.slotIds[this.cursor] / 2)) {

                                String[] arr = MainMID.store.load("g" + slotIds[this.cursor] / 2 + "_g");
                                int fysCount = GameConfig.baseCost1[this.slotIds[this.cursor]];
                                if (arr != null && arr.length == 2) {
                                    if (arr[0].equals("1")) {
                                        fysCount = GameConfig.baseCost1[this.slotIds[this.cursor] + 1];
                                    }
                                }
                                if (this.budget - fysCount >= 0) {
                                    ++this.unitCounts[this.slotIds[this.cursor] / 2];
                                    this.budget -= fysCount;
                                }
                            }
                        }
                    }
                } else if (this.state == 2) {
                    if (this.dialogState == -1) {
                        if (k == -22) {
                            this.showUpgrade = true;
                            this.state = 0;
                            this.menuIndex = 0;
                        }
                        if (canvas.getGameAction(k) == Canvas.DOWN) {
                            this.showUpgrade = true;
                            this.coinWarning = false;
                            this.lastPurchase = -1;
                            ++this.shopIndex;
                            if (this.shopIndex > this.shopCount - 1) {
                                this.shopIndex = this.shopCount - 1;
                            }
                        }
                        if (canvas.getGameAction(k) == Canvas.UP) {
                            this.showUpgrade = true;
                            this.coinWarning = false;
                            this.lastPurchase = -1;
                            --this.shopIndex;
                            if (this.shopIndex < 0) {
                                this.shopIndex = 0;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Zeroes the slot for the released direction so processHeldKeys stops repeating it. Releasing
     * any other key changes nothing.
     */
    public final void onKeyReleased(int key) {

        if (canvas.getGameAction(key) == Canvas.UP) {
            this.heldKeys[0] = 0;
        }

        if (canvas.getGameAction(key) == Canvas.DOWN) {
            this.heldKeys[1] = 0;
        }

        if (canvas.getGameAction(key) == Canvas.LEFT) {
            this.heldKeys[2] = 0;
        }

        if (canvas.getGameAction(key) == Canvas.RIGHT) {
            this.heldKeys[3] = 0;
        }
    }

    public final void onEnter() {
    }

    /**
     * Pointer counterpart of onKeyPressed. toActions turns the touch point into action codes. In
     * this method 0 to 3 act as up, down, left and right, 5 as select, 7 where key -22 is handled
     * and 8 where key -21 is handled. The SMS dialog steps have no pointer handling here.
     */
    public final void onPointerPressed(int x, int y) {

        int[] actions = this.toActions(x, y);
        if (!hasAction(actions, 2) && !hasAction(actions, 3)) {
            // lastKey is filled with the real key code of the matching direction, so
            // drawBattleScreen can run its getGameAction checks unchanged. With no direction
            // action it becomes 0, and no description is drawn.
            this.lastKey = hasAction(actions, 0) ? canvas.getKeyCode(Canvas.UP)
                    : hasAction(actions, 1) ? canvas.getKeyCode(Canvas.DOWN) : 0;
        } else if (this.slotIds[this.cursor] < 0) {
            this.lastKey = canvas.getKeyCode(hasAction(actions, 2) ? Canvas.LEFT : Canvas.RIGHT);
        }

        if (this.state == 0) {
            if (hasAction(actions, 1)) {
                this.notConfigured = false;
                ++this.menuIndex;
                if (this.menuIndex > 4) {
                    this.menuIndex = 0;
                }
            }

            if (hasAction(actions, 0)) {
                this.notConfigured = false;
                --this.menuIndex;
                if (this.menuIndex < 0) {
                    this.menuIndex = 4;
                }
            }

            if (hasAction(actions, 5)) {
                if (this.menuIndex == 0) {
                    this.state = 1;
                    this.budget = this.computeBudget(this.tier, this.levelIdx);
                } else if (this.menuIndex == 1) {
                    UiUtil.showHelp(this.graphics, this.canvas);
                } else if (this.menuIndex == 2) {
                    this.state = 2;
                    this.lastPurchase = -1;
                    this.coinWarning = false;
                } else if (this.menuIndex == 3) {
                    if (this.collectEquipped()) {
                        UiUtil.startGame(this.graphics, this.canvas, this.tier, this.equipSlots);
                    } else {
                        this.notConfigured = true;
                    }
                } else if (this.menuIndex == 4) {
                    UiUtil.showRules(this.graphics, this.canvas);
                }
            }
        } else if (this.state == 1) {
            if (hasAction(actions, 7)) {
                this.state = 0;
                this.menuIndex = 0;
                this.cursor = 0;
            }

            if (hasAction(actions, 8)) {
                this.notConfigured = false;
                if (this.collectEquipped()) {
                    UiUtil.startGame(this.graphics, this.canvas, this.tier, this.equipSlots);
                } else {
                    this.notConfigured = true;
                }
            }

            if (this.subMode == 0) {
                if (hasAction(actions, 2)) {
                    this.notConfigured = false;
                    --this.tier;
                    if (this.tier <= 0) {
                        this.tier = 1;
                    }
                    if (this.tier == 3) {
                        this.listOffset = 0;
                        this.listLength = 5;
                        this.buildSlots();
                    } else {
                        this.listOffset = 0;
                        this.listLength = 4;
                        this.buildSlots();
                    }
                    for (int i = 0; i < this.unitCounts.length; i++) {
                        this.unitCounts[i] = 0;
                    }
                    this.budget = this.computeBudget(this.tier, this.levelIdx);
                    this.resetCounts();
                }
                if (hasAction(actions, 3)) {
                    this.notConfigured = false;
                    ++this.tier;
                    if (this.tier > 3) {
                        this.tier = 3;
                    }
                    if (this.tier == 3) {
                        this.listOffset = 0;
                        this.listLength = 5;
                        this.buildSlots();
                    } else {
                        this.listOffset = 0;
                        this.listLength = 4;
                        this.buildSlots();
                    }
                    for (int i = 0; i < this.unitCounts.length; i++) {
                        this.unitCounts[i] = 0;
                    }
                    this.budget = this.computeBudget(this.tier, this.levelIdx);
                    this.resetCounts();
                }
                if (hasAction(actions, 1)) {
                    this.notConfigured = false;
                    ++this.subMode;
                }
            } else if (this.subMode == 1) {

                if (hasAction(actions, 1)) {
                    this.notConfigured = false;
                    ++this.cursor;
                    if (this.cursor > this.listLength + 5 - 1) {
                        this.cursor = this.listLength + 5 - 1;
                    }
                    if (this.cursor > this.end) {
                        this.start = this.cursor - 4;
                        this.end = this.start + 4;
                        this.listOffset = this.start;
                    }
                }
                if (hasAction(actions, 0)) {
                    this.notConfigured = false;
                    --this.cursor;
                    if (this.cursor < 0) {
                        this.cursor = 0;
                        this.subMode = 0;
                    }
                    if (this.cursor < this.start) {
                        this.start = this.cursor;
                        this.end = this.start + 4;
                        this.listOffset = this.cursor;
                    }
                }

                if (hasAction(actions, 2)) {
                    this.notConfigured = false;
                    if (this.slotIds[this.cursor] >= 0 && this.unitCounts[this.slotIds[this.cursor] / 2] > 0
                            && (this.tier != 3 || this.mysteryShipActive)) {

                        String[] arr = MainMID.store.load("g" + slotIds[this.cursor] / 2 + "_g");
                        int fysCount = GameConfig.baseCost1[this.slotIds[this.cursor]];
                        if (arr != null && arr.length == 2) {
                            if (arr[0].equals("1")) {
                                fysCount = GameConfig.baseCost1[this.slotIds[this.cursor] + 1];
                            }
                        }
                        --this.unitCounts[this.slotIds[this.cursor] / 2];
                        this.budget += fysCount;
                    }
                }
                if (this.slotIds[this.cursor] >= 0 && hasAction(actions, 3)
                        && (this.tier != 3 || this.mysteryShipActive)) {
                    this.notConfigured = false;
                    if (this.hasRoomFor(this.slotIds[this.cursor] / 2)) {

                        String[] arr = MainMID.store.load("g" + slotIds[this.cursor] / 2 + "_g");
                        int fysCount = GameConfig.baseCost1[this.slotIds[this.cursor]];
                        if (arr != null && arr.length == 2) {
                            if (arr[0].equals("1")) {
                                fysCount = GameConfig.baseCost1[this.slotIds[this.cursor] + 1];
                            }
                        }
                        if (this.budget - fysCount >= 0) {
                            ++this.unitCounts[this.slotIds[this.cursor] / 2];
                            this.budget -= fysCount;
                        }
                    }
                }
            }
        } else if (this.state == 2) {
            if (this.dialogState == -1) {
                if (hasAction(actions, 7)) {
                    this.showUpgrade = true;
                    this.state = 0;
                    this.menuIndex = 0;
                }

                if (hasAction(actions, 1)) {
                    this.showUpgrade = true;
                    this.coinWarning = false;
                    this.lastPurchase = -1;
                    ++this.shopIndex;
                    if (this.shopIndex > this.shopCount - 1) {
                        this.shopIndex = this.shopCount - 1;
                    }
                }
                if (hasAction(actions, 0)) {
                    this.showUpgrade = true;
                    this.coinWarning = false;
                    this.lastPurchase = -1;
                    --this.shopIndex;
                    if (this.shopIndex < 0) {
                        this.shopIndex = 0;
                    }
                }
                // Select or action 8 buys, as FIRE or -21 does. Opening the SMS dialog with the 0
                // key has no pointer equivalent here.
                if (hasAction(actions, 5) || hasAction(actions, 8)) {
                    this.showUpgrade = false;
                    this.coinWarning = false;
                    int totalFys = Integer.parseInt(MainMID.store.load("money")[0]) + Integer.parseInt(MainMID.store.load("b_money")[0]);
                    if (Integer.parseInt(this.itemPrices[this.shopItems[this.shopIndex]]) > totalFys) {
                        this.coinWarning = true;
                    } else {
                        this.lastPurchase = this.shopItems[this.shopIndex];
                        this.buyItem(this.shopItems[this.shopIndex]);
                    }
                }
            }
        }

        // Any direction action restarts lastInputTime, which delays the next repeat check in paint
        // by one interval.
        if (hasAction(actions, 0)) {
            this.pressedKeys[0] = 1;
            this.lastInputTime = System.currentTimeMillis();
        }

        if (hasAction(actions, 1)) {
            this.pressedKeys[0] = 1;
            this.lastInputTime = System.currentTimeMillis();
        }

        if (hasAction(actions, 2)) {
            this.pressedKeys[0] = 1;
            this.lastInputTime = System.currentTimeMillis();
        }

        if (hasAction(actions, 3)) {
            this.pressedKeys[0] = 1;
            this.lastInputTime = System.currentTimeMillis();
        }
    }

    public final void onPointerReleased(int x, int y) {
    }

    /**
     * Clears the screen to black, draws the current state, then runs the repeat check. In state 2
     * the SMS dialog also advances here: step 1 turns payResult into step 4 or 9.
     */
    public final void paint() {
        PetBattleScreen screen = this;
        screen.graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        screen.graphics.setColor(0);
        screen.graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        if (this.state == 0) {
            PetBattleScreen menu = this;
            graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            menu.graphics.drawImage(loadImage("pz_d.png"), 0, 0, 20);
            // rowHeight is 110 / 5 = 22. Item i is therefore centred at x 18 + 71 / 2 = 53 and y
            // 12 + 22i + 11; anchor 3 is HCENTER | VCENTER.
            final int rowHeight = menu.menuBounds[3] / 5;
            // Anchor 20 is TOP | LEFT. The image's left edge sits 10 + 72 px left of the right
            // screen edge.
            menu.graphics.drawImage(loadImage("u_l1.png"), GameConfig.screenWidth - menu.pzkSz1_jp[0] - 72, menu.pzkSz1_jp[1], 20);
            menu.graphics.drawImage(loadImage("pz_wz.png"), menu.pzkSz2_jp[0], menu.pzkSz2_jp[1], 20);
            for (int item = 0; item < 5; ++item) {
                menu.graphics.drawImage(loadImage("m_1.png"), menu.menuBounds[0] + menu.menuBounds[2] / 2, menu.menuBounds[1] + item * rowHeight + rowHeight / 2, 3);
                // Unselected items use the image name with a trailing "1"; the selected item uses
                // the plain name.
                if (menu.menuIndex != item) {
                    menu.graphics.drawImage(loadImage("wz_p" + (item + 1) + "1.png"), menu.menuBounds[0] + menu.menuBounds[2] / 2, menu.menuBounds[1] + item * rowHeight + rowHeight / 2, 3);
                } else {
                    menu.graphics.drawImage(loadImage("wz_p" + (item + 1) + ".png"), menu.menuBounds[0] + menu.menuBounds[2] / 2, menu.menuBounds[1] + item * rowHeight + rowHeight / 2, 3);
                }
            }
            menu.graphics.setFont(menu.font);
            // 16777215 is 0xFFFFFF, which is white.
            menu.graphics.setColor(16777215);
            // hints holds 4 texts for 5 menu items, so item 4 shows no hint. Item 3 shows the "not
            // configured" message instead of its hint while notConfigured is set.
            if (menu.menuIndex < 4) {
                if (menu.menuIndex == 3) {
                    final int lineChars = menu.textBox[2] / menu.charWidth;
                    if (menu.notConfigured) {
                        menu.graphics.drawString("尚未对母舰进行配置", menu.textBox[0] + (menu.textBox[2] - menu.charWidth * lineChars) / 2, menu.textBox[1] + (menu.textBox[3] - menu.font.getHeight()) / 2, 20);
                    } else {
                        int lineCount;
                        // Ceiling division into lines of lineChars characters. With lineChars 11
                        // and a 14-character hint, 14 / 11 = 1 and 1 × 11 < 14, so there are 2
                        // lines: characters 0 to 10, then the rest.
                        if ((lineCount = menu.hints[menu.menuIndex].length() / lineChars) * lineChars < menu.hints[menu.menuIndex].length()) {
                            lineCount += 1;
                        }
                        final String[] lines = new String[lineCount];
                        for (int i = 0; i < lines.length; ++i) {
                            if (i == lines.length - 1) {
                                lines[i] = menu.hints[menu.menuIndex].substring(i * lineChars);
                            } else {
                                lines[i] = menu.hints[menu.menuIndex].substring(i * lineChars, (i + 1) * lineChars);
                            }
                        }
                        for (int i = 0; i < lines.length; ++i) {
                            // x insets the full-width block so it is centred: (140 - 12 × 11) / 2
                            // = 4 px with a 12 px glyph. y centres all lines together in the 45 px
                            // box.
                            menu.graphics.drawString(lines[i], menu.textBox[0] + (menu.textBox[2] - menu.charWidth * lineChars) / 2, menu.textBox[1] + (menu.textBox[3] - menu.font.getHeight() * lines.length) / 2 + menu.font.getHeight() * i, 20);
                        }
                    }
                } else {
                    int lineCount;
                    final int lineChars = menu.textBox[2] / menu.charWidth;
                    if ((lineCount = menu.hints[menu.menuIndex].length() / lineChars) * lineChars < menu.hints[menu.menuIndex].length()) {
                        lineCount += 1;
                    }
                    final String[] lines = new String[lineCount];
                    for (int i = 0; i < lines.length; ++i) {
                        if (i == lines.length - 1) {
                            lines[i] = menu.hints[menu.menuIndex].substring(i * lineChars);
                        } else {
                            lines[i] = menu.hints[menu.menuIndex].substring(i * lineChars, (i + 1) * lineChars);
                        }
                    }
                    for (int i = 0; i < lines.length; ++i) {
                        menu.graphics.drawString(lines[i], menu.textBox[0] + (menu.textBox[2] - menu.charWidth * lineChars) / 2, menu.textBox[1] + (menu.textBox[3] - menu.font.getHeight() * lines.length) / 2 + menu.font.getHeight() * i, 20);
                    }
                }
            }
        }
        if (this.state == 1) {
            this.drawBattleScreen();
        }
        if (this.state == 2) {
            if (this.dialogState == -1) {
                this.drawShopScreen();
            } else {
                // Any dialog step other than -1 replaces the shop with a black screen and that
                // step's message.
                final PetBattleScreen dialog = this;
                graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                dialog.graphics.setColor(0);
                dialog.graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                switch (dialog.dialogState) {
                    case 0:
                        // Confirmation text for step 0. drawMessage scrolls it when it is taller
                        // than the text area.
                        dialog.drawMessage("购买金币共需2元，需发送1条付费短信（不含通信费）。如遇产品使用问题，请咨询：4001234567 。信息费2元/条，继续点播开始享受服务，返回则不扣费。");
                        break;
                    case 1:
                        // On success 5000 coins are added to "money" and flushed. The dialog then
                        // moves to state 4 and payResult is cleared, so the credit happens once
                        // even though paint runs every frame.
                        if (dialog.payResult == 1) {
                            dialog.dialogState = 4;
                            dialog.payResult = 0;
                            MainMID.store.save("money", String.valueOf(Integer.parseInt(MainMID.store.load("money")[0]) + 5000));
                            MainMID.store.flush();
                            break;
                        }
                        // A failed send moves to step 9. While payResult is still 0, the dialog
                        // stays on step 1 and shows only the black screen.
                        if (dialog.payResult == 2) {
                            dialog.dialogState = 9;
                        }
                        break;
                    // Anchor 36 is BOTTOM | LEFT, which places an_3.png in the lower-left corner 5
                    // px above the bottom edge.
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        dialog.drawMessage("获取游戏金币成功．．．");
                        dialog.graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                        dialog.graphics.drawImage(loadImage("an_3.png"), 0, GameConfig.screenHeight - 5, 36);
                        break;
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        dialog.drawMessage("获取游戏金币失败．．．");
                        break;
                    default:
                        break;
                }
            }
        }

        // Held direction keys repeat from here. Every press resets lastInputTime, so the first
        // repeat comes 250 ms after the press and then one every 250 ms while the key stays down.
        // The repeat rate therefore depends on paint being called regularly.
        if (System.currentTimeMillis() - this.lastInputTime > REPEAT_INTERVAL) {
            this.lastInputTime = System.currentTimeMillis();
            this.processHeldKeys();
        }
    }


    private void buildShop() {
        // Rebuilds shopItems from stored progress and resets the cursor to the first row. Monsters
        // come from the current stage's slot list: each code is halved to a monster index and
        // listed only while its g<index>_g flag is 0. Item 9 always follows, then items 10 and 11
        // when their flags allow. For a slot list "0,2,4" with monster 1 upgraded, the list starts
        // 0, 2, 9.
        this.shopIndex = 0;
        for (int i = 0; i < this.shopItems.length; i++) {
            this.shopItems[i] = -1;
        }

        // 商店物品：0-8 怪物改造；9 扩充座仓；10 激活迷之母舰；11 抵御数翻倍
        int level = Integer.parseInt(MainMID.store.load("gk_curr")[0]);
        // The stage is read from gk_curr here rather than from the stage field, so each rebuild
        // follows the stored value.
        String[] pool = UiUtil.split(GameConfig.stageSlots[level], ",");
        int pr = 0;
        for (int i = 0; i < pool.length; ++i) {
            if (Integer.parseInt(MainMID.store.load("g" + Integer.parseInt(pool[i]) / 2 + "_g")[0]) == 0) {
                this.shopItems[pr] = Integer.parseInt(pool[i]) / 2;
                ++pr;
            }
        }
        this.shopItems[pr] = 9;
        ++pr;

        // 迷之母舰未激活时可购买激活
        int activated;
        if ((activated = Integer.parseInt(MainMID.store.load("mj_m_jh")[0])) == 0) {
            this.shopItems[pr] = 10;
            ++pr;
        }

        // 抵御数为 6 时可购买翻倍
        int defense;
        if ((defense = Integer.parseInt(MainMID.store.load("fys")[0])) == 6) {
            this.shopItems[pr] = 11;
            ++pr;
        }

        // shopCount is the number of filled entries. It is at least 1 because item 9 is always
        // added.
        this.shopCount = pr;
    }

    private void buildSlots() {
        // Builds the slot codes for the current tier from GameConfig.stageSlots[stage]; a negative
        // code means locked. Positions after the stage's codes take negated codes from
        // GameConfig.lockedSlots, starting at the same index. Tier 3 has one extra position right
        // after the stage's codes, so its lockedSlots entries shift down by one. Without
        // activation, every tier-3 code is stored negated.
        this.slotIds = null;
        String[] ids = UiUtil.split(GameConfig.stageSlots[this.stage], ",");
        if (this.tier == 3) {
            this.slotIds = new int[10];
            // Any stored activation value other than "0" counts as active.
            this.mysteryShipActive = !MainMID.store.load("mj_m_jh")[0].equals("0");
            for (int i = 0; i < ids.length; ++i) {
                if (this.mysteryShipActive) {
                    this.slotIds[i] = Integer.parseInt(ids[i]);
                } else {
                    // A code of 0 stays 0 when negated, so it still reads as unlocked wherever
                    // code >= 0 is tested.
                    this.slotIds[i] = -Integer.parseInt(ids[i]);
                }
            }
            if (this.mysteryShipActive) {
                // Code 18 halves to monster 9, whose icon prefix is g9_s and whose description is
                // the ship-only monster text.
                this.slotIds[ids.length] = 18;
            } else {
                this.slotIds[ids.length] = -18;
            }
            for (int i = ids.length; i < GameConfig.lockedSlots.length; ++i) {
                this.slotIds[i + 1] = -GameConfig.lockedSlots[i];
            }
            return;
        }
        // Tiers 1 and 2 never include code 18, so monster 9 cannot be chosen there; hasRoomFor
        // likewise scans only 9 indexes for them.
        this.slotIds = new int[9];
        for (int i = 0; i < ids.length; ++i) {
            this.slotIds[i] = Integer.parseInt(ids[i]);
        }
        // Positions ids.length to lockedSlots.length - 1 are filled, so this 9-entry array takes a
        // lockedSlots of at most 9 entries. Any positions beyond that keep the default 0.
        for (int i = ids.length; i < GameConfig.lockedSlots.length; ++i) {
            this.slotIds[i] = -GameConfig.lockedSlots[i];
        }
    }

    private void resetCounts() {
        for (int i = 0; i < this.unitCounts.length; ++i) {
            this.unitCounts[i] = 0;
        }
    }

    private boolean collectEquipped() {
        // Builds equipSlots from unitCounts in monster order. Each monster with a positive count
        // gets code index × 2, or index × 2 + 1 when g<index>_g is "1", together with its count.
        // Counts {2, 0, 3, 0, ...} with monster 2 upgraded give [0, 2] and [5, 3], then [-1, 0]
        // for the remaining pairs. Returns whether any pair was written.
        boolean found = false;
        for (int i = 0; i < this.equipSlots.length; ++i) {
            this.equipSlots[i][0] = -1;
            this.equipSlots[i][1] = 0;
        }
        int slot = 0;
        for (int id = 0; id < this.unitCounts.length; ++id) {
            if (this.unitCounts[id] > 0) {
                this.equipSlots[slot][0] = id << 1;
                if (MainMID.store.load("g" + id + "_g")[0].equals("1")) {
                    this.equipSlots[slot][0] = (id << 1) + 1;
                }
                this.equipSlots[slot][1] = this.unitCounts[id];
                ++slot;
                found = true;
                // Returns once all six pairs are filled, so any later monsters are dropped;
                // hasRoomFor keeps the squad within six types anyway.
                if (slot > this.equipSlots.length - 1) {
                    return found;
                }
            }
        }
        return found;
    }

    private boolean hasRoomFor(int id) {
        // Counts the monsters other than id that have a positive count, over 10 indexes on tier 3
        // and 9 otherwise. There is room while fewer than six others are in use. So a monster
        // already in a full six-type squad can still be added, but a seventh type cannot.
        boolean room = false;
        int used = 0;
        for (int i = 0; i < (this.tier == 3 ? 10 : 9); ++i) {
            if (this.unitCounts[i] > 0 && id != i) {
                ++used;
            }
        }
        if (used < 6) {
            room = true;
        }
        return room;
    }

    private int computeBudget(int shipTier, int level) {
        // Starts from the stored capacity mj_zc_m plus the tier's bonus at level. It then
        // subtracts count × cost for each slot whose monster has a positive count, using the
        // upgraded cost at code + 1 when the monster's flag is "1". Math.abs lets locked slots map
        // to their monster too. With capacity 100, bonus 20 and two of a monster costing 15, the
        // result is 120 - 30 = 90. A tier outside 1..3 adds no bonus.
        int total = Integer.parseInt(MainMID.store.load("mj_zc_m")[0]);
        if (shipTier == 1) {
            total += GameConfig.budgetBonus1[level];
        } else if (shipTier == 2) {
            total += GameConfig.budgetBonus2[level];
        } else if (shipTier == 3) {
            total += GameConfig.budgetBonus3[level];
        }
        // Skipped while slotIds is still null, as on the constructor's call.
        if (this.unitCounts != null && this.slotIds != null) {
            for (int i = 0; i < this.slotIds.length; ++i) {
                int id = Math.abs(this.slotIds[i]) / 2;
                if (this.unitCounts[id] > 0) {
                    if (MainMID.store.load("g" + id + "_g")[0].equals("1")) {
                        total -= GameConfig.baseCost1[Math.abs(this.slotIds[i]) + 1] * this.unitCounts[id];
                    } else {
                        total -= GameConfig.baseCost1[Math.abs(this.slotIds[i])] * this.unitCounts[id];
                    }
                }
            }
        }
        return total;
    }

    /*** 绘制母舰配置界面（怪物列表+配置值） ****/
    private void drawBattleScreen() {
        // Draws the configuration screen. In order: background and corner images, the ship for the
        // tier, the budget number, the scroll bar, five list rows from start, the text box for the
        // cursor row, and the status messages.
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        graphics.drawImage(loadImage("b1.png"), 0, GameConfig.screenHeight, 36);
        graphics.drawImage(loadImage("bt_2.png"), 0, 0, 20);
        // Anchor 40 is BOTTOM | RIGHT, which puts an_1.png in the lower-right corner.
        graphics.drawImage(loadImage("an_1.png"), GameConfig.screenWidth, GameConfig.screenHeight - 5, 40);
        graphics.drawImage(loadImage("wz_p4.png"), 0, GameConfig.screenHeight - 5, 36);

        if (this.tier == 1) {
            graphics.drawImage(loadImage("mj_cr.png"), this.shipPos[0], this.shipPos[1], 3);
        }
        if (this.tier == 2) {
            graphics.drawImage(loadImage("mj_cl.png"), this.shipPos[0], this.shipPos[1], 3);
        }
        if (this.tier == 3) {
            graphics.drawImage(loadImage("mj_cm.png"), this.shipPos[0], this.shipPos[1], 3);
        }

        // The ship highlight appears only while focus is on the ship selector.
        if (this.subMode == 0) {
            graphics.drawImage(loadImage("pz_k_4.png"), this.highlightPos[0], this.highlightPos[1], 20);
            graphics.drawImage(loadImage("pz_k_41.png"), this.highlightPos[2], this.highlightPos[3], 20);
        }

        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        graphics.drawImage(loadImage("wz_p6.png"), this.configTitlePos[0], this.configTitlePos[1], 3);
        graphics.drawImage(loadImage("wz_p7.png"), 85, 47, 3);
        graphics.drawImage(loadImage("b2.png"), 20, 53, 20);
        String budgetText = String.valueOf(this.budget);
        // Two passes: the first sums the digit widths, the second draws each digit from left to
        // right. For widths 9 and 10 the total is 19, so drawing starts at 103 + (46 - 19) / 2 =
        // 116. The second digit goes at 116 + 9 = 125 as remaining drops from 19 to 10.
        int totalWidth = 0;
        for (int i = 0; i < budgetText.length(); ++i) {
            String digit = budgetText.substring(i, i + 1);
            totalWidth += GameConfig.digitRanges[Integer.parseInt(digit)][1] - GameConfig.digitRanges[Integer.parseInt(digit)][0];
        }

        int remaining = totalWidth;
        for (int i = 0; i < budgetText.length(); ++i) {
            String digit = budgetText.substring(i, i + 1);
            // Budget digits are cut from the sprite sz1.png; digitRanges[d] holds the start and end
            // x of digit d. The summed width centres the number in a 46 px field starting at x
            // 103. Each digit is clipped to 11 × 8 and the sprite is shifted left by the span
            // start so only that digit shows.
            graphics.setClip(103 + (46 - totalWidth) / 2 + (totalWidth - remaining), 18, 11, 8);
            graphics.drawImage(loadImage("sz1.png"), 103 + (46 - totalWidth) / 2 + (totalWidth - remaining) - GameConfig.digitRanges[Integer.parseInt(digit)][0], 18, 20);
            remaining -= GameConfig.digitRanges[Integer.parseInt(digit)][1] - GameConfig.digitRanges[Integer.parseInt(digit)][0];
        }
        // listOffset is the scroll position and listLength the range passed to the scroll bar.
        UiUtil.drawScrollBar(this.graphics, this.barPos[0], this.barPos[1], 39, 17, this.listOffset, this.listLength,
                loadImage("gd_1.png"), loadImage("gd_2.png"));

        // Rebuilt every frame so mysteryShipActive and the grey icons follow the stored
        // activation flag.
        this.buildSlots();
        // start never exceeds listLength, so start + row stays within slotIds for rows 0 to 4: 4 +
        // 4 = 8 on tiers 1 and 2, and 5 + 4 = 9 on tier 3.
        for (int row = 0; row < 5; ++row) {
            graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            String ext = ".png";
            // Grey icons mark locked slots, and every slot on tier 3 until the activation flag is
            // set.
            if (this.slotIds[this.start + row] < 0 || this.tier == 3 && !this.mysteryShipActive) {
                ext = "_h.png";
            }
            // Rows are 16 px apart starting at y 68; row << 4 is row × 16.
            graphics.drawImage(loadImage(this.unitImages[Math.abs(this.slotIds[this.start + row]) / 2] + ext), 33, 68 + (row << 4), 20);
            // Math.abs(code / 2) equals Math.abs(code) / 2 because integer division truncates
            // toward zero: -5 / 2 = -2.
            String[] upgraded = MainMID.store.load("g" + Math.abs(this.slotIds[this.start + row] / 2) + "_g");
            int unitCost = GameConfig.baseCost1[Math.abs(this.slotIds[this.start + row])];
            if (upgraded != null && upgraded.length == 2) {
                if (upgraded[0].equals("1")) {
                    // An upgraded monster gets the gai.png badge 3 px right of its icon, and its
                    // cost switches to the code + 1 entry.
                    graphics.drawImage(loadImage("gai.png"), 36 + loadImage(this.unitImages[Math.abs(this.slotIds[this.start + row] / 2)] + ".png").getWidth(), 68 + (row << 4), 20);
                    unitCost = GameConfig.baseCost1[Math.abs(this.slotIds[this.start + row]) + 1];
                }
            }
            String countText = String.valueOf(this.unitCounts[Math.abs(this.slotIds[this.start + row] / 2)]);
            for (int d = 0; d < countText.length(); ++d) {
                String digit = countText.substring(d, d + 1);
                // Count digits come from sz2.png at 8 px per digit (80 / 10), clipped to 8 × 7 and
                // centred in a 22 px field from x 75. A count of 12 starts at 75 + (22 - 16) / 2 =
                // 78, with its second digit at 86. The sprite is shifted left by digit × 8 so only
                // that digit shows.
                graphics.setClip(75 + (22 - 8 * countText.length()) / 2 + d * 80 / 10, 68 + (row << 4) + 4, 8, 7);
                graphics.drawImage(loadImage("sz2.png"), 75 + (22 - 8 * countText.length()) / 2 + d * 80 / 10 - Integer.parseInt(digit) * 80 / 10, 68 + (row << 4) + 4, 20);
            }
            // The row's total cost, count × unitCost, uses the same sprite centred in a 32 px
            // field starting at x 118.
            String costText = String.valueOf(this.unitCounts[Math.abs(this.slotIds[this.start + row] / 2)] * unitCost);
            for (int d = 0; d < costText.length(); ++d) {
                String digit = costText.substring(d, d + 1);
                graphics.setClip(118 + (32 - 8 * costText.length()) / 2 + d * 80 / 10, 68 + (row << 4) + 4, 8, 7);
                graphics.drawImage(loadImage("sz2.png"), 118 + (32 - 8 * costText.length()) / 2 + d * 80 / 10 - Integer.parseInt(digit) * 80 / 10, 68 + (row << 4) + 4, 20);
            }
            // Arrows appear on both sides of the cursor row only while the list has focus; the
            // left one is the mirrored image.
            if (this.state == 1 && this.subMode == 1 && row == this.cursor - this.start) {
                UiUtil.drawMirrored(this.graphics, loadImage("sj_1.png"), 25, 68 + (row << 4) + (16 - loadImage("sj_1.png").getHeight()) / 2);
                graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                graphics.drawImage(loadImage("sj_1.png"), 145, 68 + (row << 4) + 4, 20);
            }
            // Text box for the cursor row. If lastKey is up or down, the monster description is
            // wrapped to 120 px and drawn from the box top. If it is left or right, the
            // not-activated text appears, but only on a locked slot. A lastKey of 0 shows nothing.
            if (this.start + row == this.cursor) {
                final int[] descBox = new int[]{13, 167, 120, 39};
                graphics.setColor(16777215);
                graphics.setFont(this.font);
                if (this.lastKey != 0) {
                    if (canvas.getGameAction(this.lastKey) == Canvas.DOWN || canvas.getGameAction(this.lastKey) == Canvas.UP) {
                        final int lineChars = descBox[2] / this.charWidth;
                        int lineCount;
                        if ((lineCount = this.monsterDescs[Math.abs(this.slotIds[this.start + row]) / 2].length() / lineChars) * lineChars < this.monsterDescs[Math.abs(this.slotIds[this.start + row]) / 2].length()) {
                            lineCount += 1;
                        }
                        final String[] lines = new String[lineCount];
                        for (int i = 0; i < lines.length; ++i) {
                            if (i == lines.length - 1) {
                                lines[i] = this.monsterDescs[Math.abs(this.slotIds[this.start + row]) / 2].substring(i * lineChars);
                            } else {
                                lines[i] = this.monsterDescs[Math.abs(this.slotIds[this.start + row]) / 2].substring(i * lineChars, (i + 1) * lineChars);
                            }
                            System.out.println(lineCount + "++++++" + lines[i]);
                        }
                        for (int i = 0; i < lines.length; ++i) {
                            graphics.setFont(this.font);
                            graphics.drawString(lines[i], descBox[0] + (descBox[2] - this.charWidth * lineChars) / 2, descBox[1] + this.font.getHeight() * i, 20);
                            System.out.println(lines[i] + "      " + (descBox[0] + (descBox[2] - this.charWidth * lineChars) / 2) + "," + (descBox[1] + (descBox[3] - this.font.getHeight() * lines.length) / 2 + this.font.getHeight() * i));
                        }
                    } else if ((canvas.getGameAction(this.lastKey) == Canvas.LEFT || canvas.getGameAction(this.lastKey) == Canvas.RIGHT)
                            && this.slotIds[this.start + row] < 0) {
                        graphics.setFont(this.font);
                        // Drawn at the left edge of the box and vertically centred in its 39 px
                        // height.
                        graphics.drawString("尚未激活怪物", descBox[0], descBox[1] + (descBox[3] - this.font.getHeight()) / 2, 20);
                    }
                }
            }
        }
        // Shown below the list until the next navigation clears notConfigured.
        if (this.notConfigured) {
            graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            final int[] msgBox;
            final int lineChars = (msgBox = new int[]{33, 260, 169, 39})[2] / this.charWidth;
            graphics.setFont(this.font);
            graphics.setColor(16777215);
            graphics.drawString("尚未对母舰进行配置", msgBox[0] + (msgBox[2] - this.charWidth * lineChars) / 2, msgBox[1] + (msgBox[3] - this.font.getHeight()) / 2, 20);
        }
        // On tier 3 without activation, asks the player to activate the ship first. It is shown
        // only while focus is on the ship and the not-configured message is not using the same
        // box.
        if (this.tier == 3 && !this.mysteryShipActive && !this.notConfigured && this.subMode == 0) {
            graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            final int[] msgBox;
            final int lineChars = (msgBox = new int[]{33, 260, 169, 39})[2] / this.charWidth;
            graphics.setFont(this.font);
            graphics.setColor(16777215);
            graphics.drawString("先在超级研究所激活母舰", msgBox[0] + (msgBox[2] - this.charWidth * lineChars) / 2, msgBox[1] + (msgBox[3] - this.font.getHeight()) / 2, 20);
        }
    }

    /*** 绘制进化商店主界面（列表+提示） ****/
    private void drawShopScreen() {
        // Draws the shop: the combined coin total in the title, the item list with names and
        // prices, and one text in the hint box. That text is chosen by priority: the upgrade hint
        // if showUpgrade is set, else the coin warning, else the last purchase result.
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        graphics.drawImage(loadImage("pz_d.png"), 0, 0, 20);

        final int[] titlePos = new int[]{70, 7};
        graphics.drawImage(loadImage("wz_p12.png"), titlePos[0], titlePos[1], 20);
        // The total shown is money + b_money, matching what a purchase may spend.
        String moneyText = String.valueOf(Integer.parseInt(MainMID.store.load("money")[0]) + Integer.parseInt(MainMID.store.load("b_money")[0]));
        int moneyLength = moneyText.length();
        for (int i = 0; i < moneyLength; ++i) {
            String digit = moneyText.substring(i, i + 1);
            // sz1.png digits are 11.3 px apart, rounded by integer division: i × 113 / 10 gives 0,
            // 11, 22 and 33 for i from 0 to 3. Digit 7 shifts the sprite left by 79.
            graphics.setClip(titlePos[0] + 40 + i * 113 / 10, titlePos[1] + 4 - 3, 11, 8);
            graphics.drawImage(loadImage("sz1.png"), titlePos[0] + 40 + i * 113 / 10 - Integer.parseInt(digit) * 113 / 10, titlePos[1] + 4 - 3, 20);
        }
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

        final int[] listPos = new int[]{13, 25};
        graphics.drawImage(loadImage("b3.png"), listPos[0], listPos[1], 20);
        final int rowHeight = loadImage("bjt.png").getHeight();
        final int[] listBox = new int[]{12, 9, 176, 120};
        // Visible rows = 120 / row image height. firstRow keeps the selection on the last visible
        // row once it passes the bottom. With 20 px rows, 6 are visible, and shopIndex 8 gives
        // firstRow 3 with the highlight in row 5.
        int visibleRows = listBox[3] / rowHeight;
        int firstRow;
        if ((firstRow = this.shopIndex - visibleRows + 1) < 0) {
            firstRow = 0;
        }
        graphics.drawImage(loadImage("bjt.png"), listPos[0] + 2, listPos[1] + listBox[1] + (this.shopIndex - firstRow) * rowHeight, 20);
        graphics.setFont(this.font);
        graphics.setColor(16777215);
        // Clamped after the highlight is placed, so a short list draws only shopCount rows.
        if (visibleRows > this.shopCount) {
            visibleRows = this.shopCount;
        }
        final int[] hintPos = new int[]{7, 150};
        graphics.drawImage(loadImage("pz_wz.png"), hintPos[0], hintPos[1], 20);
        for (int row = 0; row < visibleRows; ++row) {
            graphics.setFont(this.font);
            graphics.drawString(this.itemNames[this.shopItems[firstRow + row]], listPos[0] + listBox[0], listPos[1] + listBox[1] + (rowHeight - this.font.getHeight()) / 2 + row * rowHeight, 20);
            // Anchor 24 is TOP | RIGHT, so each price ends at x 13 + 12 + 176 - 45 = 156.
            graphics.drawString(this.itemPrices[this.shopItems[firstRow + row]], listPos[0] + listBox[0] + listBox[2] - 45, listPos[1] + listBox[1] + (rowHeight - this.font.getHeight()) / 2 + row * rowHeight, 24);
            graphics.setColor(16777215);
        }
        if (this.showUpgrade) {
            // Each branch passes the upgradeDescs entry whose index equals the item code, 0 to 11.
            if (this.shopItems[this.shopIndex] == 0) {
                this.drawHint(this.upgradeDescs[0]);
            } else if (this.shopItems[this.shopIndex] == 1) {
                this.drawHint(this.upgradeDescs[1]);
            } else if (this.shopItems[this.shopIndex] == 2) {
                this.drawHint(this.upgradeDescs[2]);
            } else if (this.shopItems[this.shopIndex] == 3) {
                this.drawHint(this.upgradeDescs[3]);
            } else if (this.shopItems[this.shopIndex] == 4) {
                this.drawHint(this.upgradeDescs[4]);
            } else if (this.shopItems[this.shopIndex] == 5) {
                this.drawHint(this.upgradeDescs[5]);
            } else if (this.shopItems[this.shopIndex] == 6) {
                this.drawHint(this.upgradeDescs[6]);
            } else if (this.shopItems[this.shopIndex] == 7) {
                this.drawHint(this.upgradeDescs[7]);
            } else if (this.shopItems[this.shopIndex] == 8) {
                this.drawHint(this.upgradeDescs[8]);
            } else if (this.shopItems[this.shopIndex] == 9) {
                this.drawHint(this.upgradeDescs[9]);
            } else if (this.shopItems[this.shopIndex] == 10) {
                this.drawHint(this.upgradeDescs[10]);
            } else if (this.shopItems[this.shopIndex] == 11) {
                this.drawHint(this.upgradeDescs[11]);
            }
        } else if (this.coinWarning) {
            // Red (0xFF0000) prompt for the 0 key, which onKeyPressed turns into the SMS dialog.
            // It is drawn 10 px up and left of the centred position.
            graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            final int[] msgBox;
            final int lineChars = (msgBox = new int[]{24, 15, 176, 64})[2] / this.charWidth;
            graphics.setFont(this.font);
            graphics.setColor(16777215);
            String message = "0键购买金币";
            int lineCount;
            // The message has 6 characters, so it takes one line whenever lineChars is 6 or more.
            if ((lineCount = "0键购买金币".length() / lineChars) * lineChars < message.length()) {
                lineCount += 1;
            }
            String[] lines = new String[lineCount];
            for (int i = 0; i < lines.length; ++i) {
                if (i == lines.length - 1) {
                    lines[i] = message.substring(i * lineChars);
                } else {
                    lines[i] = message.substring(i * lineChars, (i + 1) * lineChars);
                }
            }
            for (int i = 0; i < lines.length; ++i) {
                graphics.setColor(16711680);
                graphics.drawString(lines[i], hintPos[0] + msgBox[0] + (msgBox[2] - this.charWidth * lineChars) / 2 - 10, hintPos[1] + msgBox[1] + (msgBox[3] - this.font.getHeight() * lines.length) / 2 + this.font.getHeight() * i - 10, 20);
            }
        } else if (this.lastPurchase != -1) {
            // After a purchase, the item name followed by the success text is wrapped and centred
            // in the hint box.
            graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            final int[] msgBox;
            final int lineChars = (msgBox = new int[]{24, 15, 176, 64})[2] / this.charWidth;
            graphics.setFont(this.font);
            graphics.setColor(16777215);
            String message;
            int lineCount;
            if ((lineCount = (message = this.itemNames[this.lastPurchase] + "成功").length() / lineChars) * lineChars < message.length()) {
                lineCount += 1;
            }
            String[] lines = new String[lineCount];
            for (int i = 0; i < lines.length; ++i) {
                if (i == lines.length - 1) {
                    lines[i] = message.substring(i * lineChars);
                } else {
                    lines[i] = message.substring(i * lineChars, (i + 1) * lineChars);
                }
            }
            for (int i = 0; i < lines.length; ++i) {
                graphics.drawString(lines[i], hintPos[0] + msgBox[0] + (msgBox[2] - this.charWidth * lineChars) / 2, hintPos[1] + msgBox[1] + (msgBox[3] - this.font.getHeight() * lines.length) / 2 + this.font.getHeight() * i, 20);
            }
        }
        graphics.drawImage(loadImage("an_3.png"), 0, GameConfig.screenHeight - 5, 36);
        graphics.drawImage(loadImage("an_1.png"), GameConfig.screenWidth, GameConfig.screenHeight - 5, 40);
    }

    /*** 绘制系统消息（充值提示/成功失败） ****/
    private void drawMessage(String message) {
        // Clears the screen and wraps message to an area screenWidth - 10 wide. It then draws the
        // lines clipped to that area and shifted by scrollOffset; each call is one frame of
        // scrolling.
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        int[] area;
        (area = new int[4])[0] = 10;
        area[1] = 10;
        area[2] = GameConfig.screenWidth - 10;
        area[3] = GameConfig.screenHeight - 20;
        // Reassigns the font field to the same small system font before measuring the glyph.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        int glyphWidth = font.charsWidth("御".toCharArray(), 0, "御".toCharArray().length);
        int lineChars = area[2] / glyphWidth;
        int lineCount;
        if ((lineCount = message.length() / lineChars) * lineChars < message.length()) {
            lineCount += 1;
        }
        String[] lines = new String[lineCount];
        for (int i = 0; i < lines.length; ++i) {
            if (i == lines.length - 1) {
                lines[i] = message.substring(i * lineChars);
            } else {
                lines[i] = message.substring(i * lineChars, (i + 1) * lineChars);
            }
        }
        graphics.setFont(this.font);
        graphics.setColor(16777215);
        graphics.setClip(area[0], area[1], area[2], area[3]);
        for (int i = 0; i < lines.length; ++i) {
            graphics.drawString(lines[i], area[0], area[1] + i * this.font.getHeight() + scrollOffset, 20);
        }
        // Scrolls 2 px every second frame. The reset test compares whole lines scrolled plus one
        // against the number of lines that do not fit. With 14 px lines and a 300 px area, 21
        // lines fit. A 4-line text gives a limit of -17, so the offset returns to 0 at once and
        // the text stays still. A 30-line text scrolls until the offset reaches 126 px.
        if (this.scrollTick % 2 == 0) {
            this.scrollOffset -= 2;
        }
        ++this.scrollTick;
        if (Math.abs(this.scrollOffset) / font.getHeight() + 1 > lines.length - area[3] / font.getHeight()) {
            this.scrollOffset = 0;
        }
        // Corner images are drawn only on the confirmation step, where -21 and -22 are handled.
        if (this.dialogState == 0) {
            graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            graphics.drawImage(loadImage("an_3.png"), 0, GameConfig.screenHeight - 5, 36);
            graphics.drawImage(loadImage("an_1.png"), GameConfig.screenWidth, GameConfig.screenHeight - 5, 40);
        }
    }

    private void drawHint(String message) {
        // Places the text area from the size of pz_wz.png: x = screenWidth - width + 10 and y =
        // screenHeight - height + 10, with a usable width 20 px narrower. Lines are drawn top-down
        // without a clip.
        int[] area;
        (area = new int[4])[0] = GameConfig.screenWidth - loadImage("pz_wz.png").getWidth() + 10;
        area[1] = GameConfig.screenHeight - loadImage("pz_wz.png").getHeight() + 10;
        int width = loadImage("pz_wz.png").getWidth();
        int height = loadImage("pz_wz.png").getHeight();
        area[2] = width - 20;
        area[3] = height - 10;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        int glyphWidth = font.charsWidth("御".toCharArray(), 0, "御".toCharArray().length);
        int lineChars = area[2] / glyphWidth;
        int lineCount;
        if ((lineCount = message.length() / lineChars) * lineChars < message.length()) {
            lineCount += 1;
        }

        String[] lines = new String[lineCount];
        for (int i = 0; i < lines.length; ++i) {
            if (i == lines.length - 1) {
                lines[i] = message.substring(i * lineChars);
            } else {
                lines[i] = message.substring(i * lineChars, (i + 1) * lineChars);
            }
        }
        graphics.setFont(this.font);
        graphics.setColor(16777215);
        for (int i = 0; i < lines.length; ++i) {
            graphics.drawString(lines[i], area[0], area[1] + i * this.font.getHeight(), 20);
        }
    }

    // 用金币购买升级项目
    private void buyItem(int item) {
        // Spends bonus coins first. If b_money covers the price, only b_money is reduced.
        // Otherwise b_money becomes 0 and money pays the rest: b_money 150 and a price of 400
        // lower money by 250. Callers check money + b_money against the price first, so the
        // combined balance does not go negative.
        int bonusMoney = Integer.parseInt(MainMID.store.load("b_money")[0]);
        int price = Integer.parseInt(this.itemPrices[item]);
        if (bonusMoney - price < 0) {
            int money = Integer.parseInt(MainMID.store.load("money")[0]);
            MainMID.store.save("b_money", "0");
            MainMID.store.save("money", String.valueOf(money + bonusMoney - price));
            MainMID.store.flush();
        } else {
            MainMID.store.save("b_money", String.valueOf(bonusMoney - price));
            MainMID.store.flush();
        }
        // Item codes 0 to 8 mark that monster as upgraded, which later lookups read as the code +
        // 1 cost and the odd battle code. Item 9 adds 25 capacity, 10 sets the activation flag,
        // and 11 sets fys to 12.
        if (item < 9) {
            MainMID.store.save("g" + item + "_g", "1");
            MainMID.store.flush();
        } else if (item == 9) {
            int capacity = Integer.parseInt(MainMID.store.load("mj_zc_m")[0]);
            MainMID.store.save("mj_zc_m", String.valueOf(capacity + 25));
            MainMID.store.flush();
        } else if (item == 10) {
            MainMID.store.save("mj_m_jh", "1");
            MainMID.store.flush();
        } else if (item == 11) {
            MainMID.store.save("fys", "12");
            MainMID.store.flush();
        }
        // Rebuilding drops items whose flags are now set and resets shopIndex to 0. Item 9 stays
        // listed.
        this.buildShop();
    }
}
