/*
 * Runs the game's menu screen. onKeyPressed moves the selection and switches menuState, and paint,
 * called once per frame, draws the view that menuState names and also pushes the paid SMS
 * activation forward. The two methods share state: a send made on a key press leaves its outcome
 * in smsResult, and paint reads it to raise the stored gk_jh count, make the second send, and move
 * smsStep to success or failure. Both New Game and Continue check that gk_jh has reached 2, and
 * below that they open the activation dialog instead. The constructor wraps the help text once, so
 * paint only has to slice the prepared lines by scrollOffset.
 */
package app.pet;

import com.ophyer.SmsSender;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * Main menu and its sub-screens. menuState selects the view: 0 is the button list, 1 the wrapped
 * help text, 2 the sound toggle, 3 the typed-out about text, 4 a two-option choice, 5 a prompt,
 * and 10 or 11 the SMS activation dialog. onKeyPressed changes the state, and paint renders
 * it and also advances the activation steps.
 */
public final class GameMenuScreen extends BaseScreen {
    /**
     * Each row is {x, y, width, height} of one menu button, in selectedItem order. The row count
     * sets where the selection wraps, and paint centres each button image inside its row.
     */
    private int[][] buttonRects = new int[][]{{63, 90, 51, 12}, {63, 107, 51, 12}, {63, 127, 51, 12}, {63, 147, 51, 12}, {63, 167, 51, 12}, {63, 187, 51, 12}};
    private int[] scrollBarPos = new int[]{165, 40};
    /**
     * Paragraphs are split on '#'. A blank line is written as one ideographic space because the
     * wrapping loop adds no line for an empty paragraph.
     */
    private String helpText = "按键说明#1.母舰移动：导航键与2、4、6、8键#2.系统菜单：战斗中左软键#3.发射怪物：数字键5键#4.选择怪物：战斗中数字键1、3键切换#5.母舰特技：按数字键9发动技能#\u3000#胜利条件：#飞碟移动到屏幕下方视线外，屏幕右下角数字即减少1，消灭此关的所有飞碟，使屏幕右下角数字大于0，即胜利过关。反之，当此数字为0，即失败。#\u3000#母舰与怪物配置#每关战斗开始前，需要选择战斗的母舰和搭载的怪物。在母舰配置界面中，使用上下键移动标注到母舰和怪物位置，左右键配置母舰和怪物数量。#\u3000#关于母舰特技：#每架母舰有自身独特的技能，按数字9键使用，使用时雷达圈会张开，在雷达圈内特技才有效，但同时会消耗母舰的能量。#1.红色母舰：在雷达圈范围内的敌方飞碟速减半。#2.蓝色母舰：在雷达圈范围内的我方怪物攻击力提升，提升大小视等级而定。#3.迷之母舰：在雷达圈范围内的敌方飞碟停止移动。#";
    private String[] wrappedLines = null;
    private Font font;
    private int aboutScrollY;
    private SmsSender smsSender;
    private String aboutText;
    private int[] textArea;
    /**
     * Largest allowed scrollOffset. It stays 0 when every wrapped help line fits in the box.
     */
    private int maxScroll;
    private int scrollOffset;
    private int visibleLines;
    private int pendingCount;
    private int retryCount;
    private int modeOption;
    private int lineHeight;
    /**
     * Counts the characters of aboutText that the about view reveals. paint raises it by one per
     * frame up to the text length and nothing here lowers it, so the typing effect is counted from
     * construction, not from opening the view.
     */
    private int typedChars;
    private int tickCount;
    /**
     * Frame counter for showDialog, which scrolls the text only on even values.
     */
    private int blinkFrame;
    /**
     * Vertical pixel offset of the dialog text, always zero or negative.
     */
    private int textScroll;
    /**
     * Activation progress: 0 is the offer, 1 and 3 wait on a send result, 2 makes the second send,
     * 4 is success and 9 is failure. Both onKeyPressed and paint advance it.
     */
    private int smsStep;
    private int menuState;
    private int selectedItem;
    /**
     * Outcome of the latest send: 1 for success, 2 for failure, and 0 once paint has consumed a
     * success.
     */
    private int smsResult;

    public GameMenuScreen() {
        this.font = null;
        this.aboutText = "游戏名称：异星保卫战#版本：v1.0.0#版权所有：示例软件工作室#客服电话：000-00000000";
        // {x, y, width, height} of the text box shared by the help and about views. The help
        // wrapping width and visible line count come from it.
        this.textArea = new int[]{16, 54, 150, 100};
        this.maxScroll = 0;
        this.scrollOffset = 0;
        this.visibleLines = 0;
        this.pendingCount = 0;
        this.modeOption = 0;
        this.selectedItem = 0;
        this.menuState = 0;
        this.retryCount = 0;
        this.aboutScrollY = 0;
        this.blinkFrame = 0;
        this.smsStep = 0;
        this.textScroll = 0;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.lineHeight = this.font.getHeight();
        char[] sampleChar = "御".toCharArray();
        String text = this.helpText;
        String[] paragraphs = UiUtil.split(text, "#");
        int charWidth = this.font.charsWidth(sampleChar, 0, sampleChar.length);
        // The width of one wide glyph stands for every character, so charsPerLine is a character
        // count. With a 12-pixel glyph, the 150-pixel box holds 12 characters per line.
        int charsPerLine = this.textArea[2] / charWidth;
        Vector lines = new Vector();

        // Break each paragraph into lines of at most charsPerLine characters
        for(int index = 0; index < paragraphs.length; ++index) {
            // A paragraph exactly charsPerLine long takes the else branch and leaves an empty
            // remainder, which ends the loop without an empty line. At 12 per line, a 30-character
            // paragraph gives lines of 12, 12 and 6.
            while(paragraphs[index].length() > 0) {
                if(paragraphs[index].length() < charsPerLine) {
                    lines.addElement(paragraphs[index]);
                    paragraphs[index] = "";
                } else {
                    lines.addElement(paragraphs[index].substring(0, charsPerLine));
                    paragraphs[index] = paragraphs[index].substring(charsPerLine);
                }
            }
        }

        this.wrappedLines = new String[lines.size()];

        for(int index = 0; index < this.wrappedLines.length; ++index) {
            this.wrappedLines[index] = (String)lines.elementAt(index);
        }

        lines.removeAllElements();
        // With the 100-pixel box and a 14-pixel font, 7 lines show, so 20 wrapped lines give
        // maxScroll 13.
        this.visibleLines = this.textArea[3] / this.font.getHeight();
        if(this.visibleLines < this.wrappedLines.length) {
            this.maxScroll = this.wrappedLines.length - this.visibleLines;
        }

    }

    /**
     * Key code -22 always returns to menuState 0 from the sub-screens, and -21 confirms in the
     * prompt and dialog states.
     */
    public final void onKeyPressed(int keyCode) {
        if(this.menuState == 0) {
            // The selection wraps at both ends over the six button rows.
            if(canvas.getGameAction(keyCode) == Canvas.DOWN) {
                ++this.selectedItem;
                if(this.selectedItem > this.buttonRects.length - 1) {
                    this.selectedItem = 0;
                }
            }

            if(canvas.getGameAction(keyCode) == Canvas.UP) {
                --this.selectedItem;
                if(this.selectedItem < 0) {
                    this.selectedItem = this.buttonRects.length - 1;
                }
            }

            if(canvas.getGameAction(keyCode) == Canvas.FIRE) {
                if(this.selectedItem == 0) {
                    // This test always holds, because the enclosing branch already required FIRE.
                    if(keyCode == -21 || canvas.getGameAction(keyCode) == Canvas.FIRE) {
                        // modeOption is the choice last made in state 4 and stays 0 unless that
                        // view changed it.
                        if(this.modeOption == 0) {
                            GameConfig.campaignMode = true;
                        } else {
                            GameConfig.campaignMode = false;
                        }

                        GameConfig.newGame = true;

                        // Starting a new game resets the saved progress
                        MainMID.store.save("g0_g", "0");
                        MainMID.store.save("g1_g", "0");
                        MainMID.store.save("g2_g", "0");
                        MainMID.store.save("g3_g", "0");
                        MainMID.store.save("g4_g", "0");
                        MainMID.store.save("g5_g", "0");
                        MainMID.store.save("g6_g", "0");
                        MainMID.store.save("g7_g", "0");
                        MainMID.store.save("g8_g", "0");
                        MainMID.store.save("g9_g", "0");
                        MainMID.store.save("mj_m_jh", "0");
                        MainMID.store.save("exp", "0");
                        MainMID.store.save("b_money", "0");
                        MainMID.store.save("gk_curr", "0");
                        MainMID.store.save("mj_zc_m", "0");
                        MainMID.store.save("fys", "6");
                        MainMID.store.flush();

                        // paint raises gk_jh once per successful SMS send, so 2 means both
                        // activation messages went through. The progress reset above has already
                        // been saved even when this check sends the player to the activation
                        // dialog.
                        if(Integer.parseInt(MainMID.store.load("gk_jh")[0]) >= 2) {
                            // gk_curr was written as 0 just above, so this reads back the reset
                            // value.
                            if(Integer.parseInt(MainMID.store.load("gk_curr")[0]) == 0) {
                                UiUtil.showIntro(graphics, canvas);
                            } else {
                                UiUtil.showLevelMap(graphics, canvas);
                            }
                        } else {
                            this.menuState = 10;
                        }
                    }
                } else if(this.selectedItem == 1) {
                    // Continue keeps saved progress and needs the same count of 2. Otherwise it
                    // opens state 11, whose success path goes to the level map with newGame false.
                    if(Integer.parseInt(MainMID.store.load("gk_jh")[0]) >= 2) {
                        GameConfig.newGame = false;
                        UiUtil.showLevelMap(graphics, canvas);
                    } else {
                        this.menuState = 11;
                    }
                } else if(this.selectedItem == 2) {
                    this.menuState = 1;
                } else if(this.selectedItem == 3) {
                    this.menuState = 2;
                } else if(this.selectedItem == 4) {
                    this.menuState = 3;
                } else if(this.selectedItem == 5) {
                    // Shutdown order: release game resources, stop the canvas, stop the music,
                    // then ask the MIDlet to quit.
                    GameSession.releaseResources();
                    canvas.stop();
                    MediaController.player.stop();
                    canvas.midlet.quit();
                }
            }
        } else if(this.menuState == 1) {
            if(canvas.getGameAction(keyCode) == Canvas.DOWN) {
                // Clamped to 0..maxScroll, so the window paint draws never starts past the last
                // full page.
                ++this.scrollOffset;
                if(this.scrollOffset > this.maxScroll) {
                    this.scrollOffset = this.maxScroll;
                }
            }

            if(canvas.getGameAction(keyCode) == Canvas.UP) {
                --this.scrollOffset;
                if(this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                }
            }

            if(keyCode == -22) {
                this.menuState = 0;
            }
        } else if(this.menuState == 2) {
            if(keyCode == -22) {
                this.menuState = 0;
            }

            if(canvas.getGameAction(keyCode) == Canvas.FIRE) {
                // Turning sound on always restarts from track 0 rather than resuming.
                GameConfig.soundOn = !GameConfig.soundOn;
                if(!GameConfig.soundOn) {
                    MediaController.player.stop();
                }

                if(GameConfig.soundOn) {
                    GameConfig.musicTrack = 0;
                    MediaController.player.load(GameConfig.musicTrack);
                    MediaController.player.play();
                }
            }
        } else if(this.menuState == 3) {
            if(canvas.getGameAction(keyCode) == Canvas.DOWN) {
                // Scrolls by whole lines, at most seven lines down, whatever the about text's
                // length.
                this.aboutScrollY += this.lineHeight;
                if(this.aboutScrollY > this.lineHeight * 7) {
                    this.aboutScrollY = this.lineHeight * 7;
                }

                System.out.println(new StringBuffer().append("curr_Move1:").append(0).append("all_Move1:").append(0).toString());
            }

            if(canvas.getGameAction(keyCode) == Canvas.UP) {
                this.aboutScrollY -= this.lineHeight;
                if(this.aboutScrollY < 0) {
                    this.aboutScrollY = 0;
                }
            }

            if(keyCode == -22) {
                this.menuState = 0;
            }
        } else if(this.menuState == 4) {
            if(canvas.getGameAction(keyCode) == Canvas.DOWN) {
                // The two options wrap. Option 0 makes New Game set campaignMode to true, and
                // option 1 sets it to false.
                ++this.modeOption;
                if(this.modeOption > 1) {
                    this.modeOption = 0;
                }
            }

            if(canvas.getGameAction(keyCode) == Canvas.UP) {
                --this.modeOption;
                if(this.modeOption < 0) {
                    this.modeOption = 1;
                }
            }

            if(keyCode == -22) {
                this.menuState = 0;
            }
        } else if(this.menuState == 5) {
            // In this prompt -21 opens the intro and -22 the level map, and neither resets
            // menuState here.
            if(keyCode == -21) {
                UiUtil.showIntro(graphics, canvas);
            }

            if(keyCode == -22) {
                UiUtil.showLevelMap(graphics, canvas);
            }
        } else if(this.menuState == 10 || this.menuState == 11) {
            // SMS activation dialog
            if(this.smsStep == 0) {
                if(keyCode == -22) {
                    if(GameConfig.soundOn) {
                        GameConfig.musicTrack = 0;
                        MediaController.player.load(GameConfig.musicTrack);
                        MediaController.player.play();
                    }

                    this.menuState = 0;
                } else if(keyCode == -21) {
                    this.smsStep = 1;
                    // Created on first use and kept, so the second send made in paint uses the
                    // same sender.
                    if(this.smsSender == null) {
                        this.smsSender = new SmsSender(canvas.midlet);
                    }

                    if(this.smsSender.send()) {
                        this.smsResult = 1;
                    } else {
                        this.smsResult = 2;
                    }
                }
            }

            // In the new-game path, success waits for the confirm code. menuState -1 matches no
            // view, so afterwards paint draws only the cleared screen.
            if(this.smsStep == 4 && this.menuState == 10 && keyCode == -21) {
                if(Integer.parseInt(MainMID.store.load("gk_curr")[0]) == 0) {
                    UiUtil.showIntro(graphics, canvas);
                } else {
                    UiUtil.showLevelMap(graphics, canvas);
                }

                this.menuState = -1;
            }

            // The continue path checks no key code, so any key after success opens the level map.
            if(this.smsStep == 4 && this.menuState == 11) {
                GameConfig.newGame = false;
                UiUtil.showLevelMap(graphics, canvas);
            }

            // After a failure any key returns to the menu with smsStep reset, so a later attempt
            // starts again from the offer.
            if(this.smsStep == 9) {
                this.smsStep = 0;
                this.menuState = 0;
            }
        }

    }

    public final void onKeyReleased(int keyCode) {
    }

    public final void onPointerPressed(int x, int y) {
    }

    public final void onPointerReleased(int x, int y) {
    }

    public final void onEnter() {
    }

    public final void paint() {
        int line;
        // Each frame starts with a full-screen black clear, and states 10 and above get no
        // background image.
        this.graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        if(this.menuState == 0) {
            // Anchor 20 is Graphics.TOP|LEFT. Elsewhere 36 is BOTTOM|LEFT, 3 is HCENTER|VCENTER
            // and 40 is BOTTOM|RIGHT.
            this.graphics.drawImage(loadImage("fm.png"), 0, 0, 20);
        } else if(this.menuState < 10) {
            this.graphics.drawImage(loadImage("b1.png"), 0, GameConfig.screenHeight, 36);
            this.graphics.drawImage(loadImage("bt_1.png"), 0, 0, 20);
        }

        this.graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        if(this.menuState == 0) {
            if(this.selectedItem != 0) {
                // Each button image is centred in its rect as rectX + (rectW - imageW) / 2, so a
                // 41-pixel image in the first rect lands at 63 + 5 = 68. The selected item uses
                // the w_ image and the others the ws_ image.
                this.graphics.drawImage(loadImage("ws_1.png"), this.buttonRects[0][0] + (this.buttonRects[0][2] - loadImage("ws_1.png").getWidth()) / 2, this.buttonRects[0][1] + (this.buttonRects[0][3] - loadImage("ws_1.png").getHeight()) / 2, 20);
            } else {
                this.graphics.drawImage(loadImage("w_1.png"), this.buttonRects[0][0] + (this.buttonRects[0][2] - loadImage("w_1.png").getWidth()) / 2, this.buttonRects[0][1] + (this.buttonRects[0][3] - loadImage("w_1.png").getHeight()) / 2, 20);
            }

            if(this.selectedItem != 1) {
                this.graphics.drawImage(loadImage("ws_2.png"), this.buttonRects[1][0] + (this.buttonRects[1][2] - loadImage("ws_2.png").getWidth()) / 2, this.buttonRects[1][1] + (this.buttonRects[1][3] - loadImage("ws_2.png").getHeight()) / 2, 20);
            } else {
                this.graphics.drawImage(loadImage("w_2.png"), this.buttonRects[1][0] + (this.buttonRects[1][2] - loadImage("w_2.png").getWidth()) / 2, this.buttonRects[1][1] + (this.buttonRects[1][3] - loadImage("w_2.png").getHeight()) / 2, 20);
            }

            if(this.selectedItem != 2) {
                this.graphics.drawImage(loadImage("ws_3.png"), this.buttonRects[2][0] + (this.buttonRects[2][2] - loadImage("ws_3.png").getWidth()) / 2, this.buttonRects[2][1] + (this.buttonRects[2][3] - loadImage("ws_3.png").getHeight()) / 2, 20);
            } else {
                this.graphics.drawImage(loadImage("w_3.png"), this.buttonRects[2][0] + (this.buttonRects[2][2] - loadImage("w_3.png").getWidth()) / 2, this.buttonRects[2][1] + (this.buttonRects[2][3] - loadImage("w_3.png").getHeight()) / 2, 20);
            }

            if(this.selectedItem != 3) {
                this.graphics.drawImage(loadImage("ws_4.png"), this.buttonRects[3][0] + (this.buttonRects[3][2] - loadImage("ws_4.png").getWidth()) / 2, this.buttonRects[3][1] + (this.buttonRects[3][3] - loadImage("ws_4.png").getHeight()) / 2, 20);
            } else {
                this.graphics.drawImage(loadImage("w_4.png"), this.buttonRects[3][0] + (this.buttonRects[3][2] - loadImage("w_4.png").getWidth()) / 2, this.buttonRects[3][1] + (this.buttonRects[3][3] - loadImage("w_4.png").getHeight()) / 2, 20);
            }

            if(this.selectedItem != 4) {
                // The fifth button, at rect index 4, uses the _7 images.
                this.graphics.drawImage(loadImage("ws_7.png"), this.buttonRects[4][0] + (this.buttonRects[4][2] - loadImage("ws_7.png").getWidth()) / 2, this.buttonRects[4][1] + (this.buttonRects[4][3] - loadImage("ws_7.png").getHeight()) / 2, 20);
            } else {
                this.graphics.drawImage(loadImage("w_7.png"), this.buttonRects[4][0] + (this.buttonRects[4][2] - loadImage("w_7.png").getWidth()) / 2, this.buttonRects[4][1] + (this.buttonRects[4][3] - loadImage("w_7.png").getHeight()) / 2, 20);
            }

            if(this.selectedItem != 5) {
                this.graphics.drawImage(loadImage("ws_5.png"), this.buttonRects[5][0] + (this.buttonRects[5][2] - loadImage("ws_5.png").getWidth()) / 2, this.buttonRects[5][1] + (this.buttonRects[5][3] - loadImage("ws_5.png").getHeight()) / 2, 20);
            } else {
                this.graphics.drawImage(loadImage("w_5.png"), this.buttonRects[5][0] + (this.buttonRects[5][2] - loadImage("w_5.png").getWidth()) / 2, this.buttonRects[5][1] + (this.buttonRects[5][3] - loadImage("w_5.png").getHeight()) / 2, 20);
            }
        }

        if(this.menuState == 1) {
            this.graphics.setColor(16777215);
            this.graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            this.graphics.setFont(this.font);
            this.graphics.drawImage(loadImage("w_31.png"), 85, 16, 3);
            this.graphics.drawImage(loadImage("an_1.png"), GameConfig.screenWidth - loadImage("an_1.png").getWidth(), GameConfig.screenHeight - loadImage("an_1.png").getHeight() - 5, 20);

            // Draws at most visibleLines lines starting at scrollOffset, the k-th at y = 54 + k *
            // font height.
            for(line = this.scrollOffset; line < this.wrappedLines.length && line - this.scrollOffset <= this.visibleLines - 1; ++line) {
                this.graphics.drawString(this.wrappedLines[line], this.textArea[0], this.textArea[1] + (line - this.scrollOffset) * this.font.getHeight(), 20);
            }

            UiUtil.drawScrollBar(this.graphics, this.scrollBarPos[0], this.scrollBarPos[1], 0, 0, this.scrollOffset, this.maxScroll, loadImage("gd_1.png"), loadImage("gd_2.png"));
        }

        if(this.menuState == 2) {
            this.graphics.setColor(16777215);
            this.graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            this.graphics.drawImage(loadImage("w_41.png"), 85, 16, 3);
            this.graphics.drawImage(loadImage("an_1.png"), GameConfig.screenWidth - loadImage("an_1.png").getWidth(), GameConfig.screenHeight - loadImage("an_1.png").getHeight() - 5, 20);
            this.graphics.drawImage(loadImage("an_2.png"), 50, 80, 20);
            // The sound state icon sits 5 pixels to the right of the an_2 image.
            if(!GameConfig.soundOn) {
                this.graphics.drawImage(loadImage("sy_2.png"), 55 + loadImage("an_2.png").getWidth(), 80, 20);
            } else {
                this.graphics.drawImage(loadImage("sy_1.png"), 55 + loadImage("an_2.png").getWidth(), 80, 20);
            }
        }

        if(this.menuState == 3) {
            this.graphics.setColor(16777215);
            this.graphics.setFont(this.font);
            this.graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            this.graphics.drawImage(loadImage("wz11_1.png"), 85, 16, 3);
            this.graphics.drawImage(loadImage("an_1.png"), GameConfig.screenWidth - loadImage("an_1.png").getWidth(), GameConfig.screenHeight - loadImage("an_1.png").getHeight() - 5, 20);
            String text = this.aboutText;
            this.graphics.setFont(this.font);
            // Clipping to the text box cuts lines shifted by aboutScrollY at the box edges.
            this.graphics.setClip(this.textArea[0], this.textArea[1], this.textArea[2], this.textArea[3]);
            int charIndex = 0;
            int drawX = this.textArea[0];
            int drawY = this.textArea[1];

            // Typewriter effect: draw the first typedChars characters, '#' starts a new line
            for(; charIndex < this.typedChars; ++charIndex) {
                char current;
                // '#' forces a line break. Otherwise a new line starts once drawX passes
                // textArea[2], the value 150, measured from the screen edge.
                if((current = text.charAt(charIndex)) == '#') {
                    drawX = this.textArea[0];
                    drawY += this.lineHeight;
                } else if(drawX > this.textArea[2]) {
                    drawX = this.textArea[0];
                    drawY += this.lineHeight;
                }

                // The character after '#' is drawn at the start of the new line and skipped by the
                // extra increment, so the break and that character appear in the same frame.
                // aboutText must therefore not end in '#'.
                if(current == '#') {
                    this.graphics.drawChar(text.charAt(charIndex + 1), drawX, drawY - this.aboutScrollY, 20);
                    ++charIndex;
                } else {
                    this.graphics.drawChar(current, drawX, drawY - this.aboutScrollY, 20);
                }

                // Advances by the width of the character actually drawn.
                if(current == '#') {
                    drawX += this.font.charWidth(text.charAt(charIndex));
                } else {
                    drawX += this.font.charWidth(current);
                }
            }

            System.out.println(new StringBuffer().append("countHang").append(0).toString());
        }

        if(this.menuState == 10 || this.menuState == 11) {
            // Steps 1 to 3 change smsStep inside paint, so the send sequence moves on from frame
            // to frame without a key press. Steps 2 and 3 draw no dialog, leaving the cleared
            // screen for those frames.
            switch(this.smsStep) {
                case 0:
                    this.showDialog("灵动星上最强的战士带着一群小怪兽的保卫之战，我知道你就是英雄，是否想继续你的英雄传奇？点击确定激活游戏，只需信息费共计4元，需发送2条短信，信息费每条2元/条（不含通讯费）。继续点播开始享受服务，返回则不扣费。客服电话：4000000000。");
                    break;
                case 1:
                    this.showDialog("已经发送第1条短信，还需发送1条扣费短信。请点击确认发送第2条。");
                    // smsResult was set by the send in onKeyPressed before this frame, so step 1
                    // moves on at its first paint. A success adds 1 to gk_jh and flushes it at
                    // once, so the first message is counted even if the second fails.
                    if(this.smsResult == 1) {
                        this.smsStep = 2;
                        this.smsResult = 0;
                        MainMID.store.save("gk_jh", String.valueOf(Integer.parseInt(MainMID.store.load("gk_jh")[0]) + 1));
                        MainMID.store.flush();
                    } else if(this.smsResult == 2) {
                        this.smsStep = 9;
                    }
                    break;
                case 2:
                    this.smsStep = 3;
                    // The second send runs from paint, and its outcome is read on the next frame
                    // in step 3.
                    if(this.smsSender.send()) {
                        this.smsResult = 1;
                    } else {
                        this.smsResult = 2;
                    }
                    break;
                case 3:
                    if(this.smsResult == 1) {
                        this.smsResult = 0;
                        this.smsStep = 4;
                        // One increment per message means two successes add 2, the threshold that
                        // New Game and Continue check.
                        MainMID.store.save("gk_jh", String.valueOf(Integer.parseInt(MainMID.store.load("gk_jh")[0]) + 1));
                        MainMID.store.flush();
                    } else if(this.smsResult == 2) {
                        this.smsStep = 9;
                    }
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                    this.showDialog("激活游戏成功．．．");
                    break;
                case 9:
                case 10:
                case 11:
                case 12:
                    this.showDialog("激活游戏失败．．．");
            }
        }

        if(this.menuState == 4) {
            this.graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            this.graphics.drawImage(loadImage("ms.png"), 120, 26, 3);
            this.graphics.drawImage(loadImage("an_1.png"), GameConfig.screenWidth, GameConfig.screenHeight - 5, 40);
            this.graphics.drawImage(loadImage("an_3.png"), 0, GameConfig.screenHeight - 5, 36);
            int[] rowY = new int[]{120, 160};
            if(this.modeOption == 0) {
                this.graphics.drawImage(loadImage("ms_1.png"), GameConfig.screenWidth / 2, rowY[0], 3);
            } else {
                this.graphics.drawImage(loadImage("ms_11.png"), GameConfig.screenWidth / 2, rowY[0], 3);
            }

            if(this.modeOption == 1) {
                this.graphics.drawImage(loadImage("ms_2.png"), GameConfig.screenWidth / 2, rowY[1], 3);
            } else {
                this.graphics.drawImage(loadImage("ms_21.png"), GameConfig.screenWidth / 2, rowY[1], 3);
            }
        }

        if(this.menuState == 5) {
            this.graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            this.graphics.drawImage(loadImage("tishi.png"), GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1, 3);
            this.graphics.drawImage(loadImage("an_3.png"), 0, GameConfig.screenHeight - 5, 36);
            this.graphics.drawImage(loadImage("tg.png"), GameConfig.screenWidth, GameConfig.screenHeight, 40);
        }

        // Advances the about view's typing effect every frame in every state, clamped at the text
        // length.
        ++this.typedChars;
        if(this.typedChars > this.aboutText.length()) {
            this.typedChars = this.aboutText.length();
        }

    }

    /**
     * Draws text wrapped by character count into a box at (10, 10) and scrolls it upward when it
     * is taller than the box. paint calls it once per frame, so the scroll state advances with the
     * frames.
     */
    private void showDialog(String text) {
        this.graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        int[] area;
        (area = new int[4])[0] = 10;
        area[1] = 10;
        area[2] = GameConfig.screenWidth - 10;
        area[3] = GameConfig.screenHeight - 20;
        // Fetches the same small system font again and stores it in this.font, which the help and
        // about views also use.
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        char[] sampleChar = "御".toCharArray();
        int charWidth = this.font.charsWidth(sampleChar, 0, sampleChar.length);
        int charsPerLine = area[2] / charWidth;
        // Ceiling division: at 20 characters per line, 100 characters give 5 lines and 101 give 6.
        int lineCount = text.length() / charsPerLine;
        if(charsPerLine * lineCount < text.length()) {
            ++lineCount;
        }

        String[] lines = new String[lineCount];

        for(int index = 0; index < lines.length; ++index) {
            // The last line takes the whole remainder, which is shorter than charsPerLine when the
            // length is not an exact multiple.
            if(index == lines.length - 1) {
                lines[index] = text.substring(index * charsPerLine);
            } else {
                lines[index] = text.substring(index * charsPerLine, (index + 1) * charsPerLine);
            }
        }

        this.graphics.setFont(this.font);
        this.graphics.setColor(16777215);
        this.graphics.setClip(area[0], area[1], area[2], area[3]);

        for(int index = 0; index < lines.length; ++index) {
            // textScroll is zero or negative and shifts every line up by the same amount.
            this.graphics.drawString(lines[index], area[0], area[1] + index * this.font.getHeight() + this.textScroll, 20);
        }

        // Scroll the text upwards every second frame and wrap around at the end
        if(this.blinkFrame % 2 == 0) {
            this.textScroll -= 2;
        }

        ++this.blinkFrame;
        // Resets when the scrolled-off rows plus one exceed the rows that overflow the box. With a
        // 12-pixel font and a 300-pixel box, 25 rows fit, so 30 lines overflow by 5 and textScroll
        // returns to 0 on reaching -48. For text that fits, the right side is zero or negative, so
        // the offset snaps back every frame and the text stays still.
        if(Math.abs(this.textScroll) / this.font.getHeight() + 1 > lines.length - area[3] / this.font.getHeight()) {
            this.textScroll = 0;
        }

        // Both soft-key images show during the offer, and only the left one after a result.
        if(this.smsStep == 0) {
            this.graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            this.graphics.drawImage(loadImage("an_3.png"), 0, GameConfig.screenHeight - 5, 36);
            this.graphics.drawImage(loadImage("an_1.png"), GameConfig.screenWidth, GameConfig.screenHeight - 5, 40);
        }

        if(this.smsStep == 3) {
            this.graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            this.graphics.drawImage(loadImage("an_3.png"), 0, GameConfig.screenHeight - 5, 36);
        }

        if(this.smsStep == 4) {
            this.graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            this.graphics.drawImage(loadImage("an_3.png"), 0, GameConfig.screenHeight - 5, 36);
        }

        if(this.smsStep == 9) {
            this.graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            this.graphics.drawImage(loadImage("an_3.png"), 0, GameConfig.screenHeight - 5, 36);
        }

    }
}
