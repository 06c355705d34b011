/*
 * Draws the game's screens and turns touch input into game actions, choosing what to do from
 * GameLogic.getState() in both paint and pointerReleased. In the playing state a press records a
 * start point. The matching release either hits one of three on-screen buttons or becomes a bed:
 * its endpoints are ordered, stretched, capped and classified into a size and direction bitmask
 * before GameLogic.addBed receives them. Other states map release regions to menu, retry, resume,
 * score submission or the buy page. Painting reads shared static state from GameLogic,
 * MasterPlayer, SlaveBallManager, ImageLoader and Localization, and some screens also advance
 * counters such as animStep and MasterPlayer.cooldown, so each repaint moves their animations one
 * step.
 */
package cc.jmap.btgames.jump;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The constructor stores each new canvas in the static instance field, and the layout fields below
 * are static and rewritten during paint, so they hold only the values of the last frame drawn.
 */
public final class JumpCanvas extends FullCanvas {
    /**
     * Press point recorded in state 1; the pair (0,0) marks that no press is pending, so a release
     * without a prior press places no bed.
     */
    private int touchStartX = 0;
    private int touchStartY = 0;
    /**
     * Release point, stretched and capped before it becomes the bed's second endpoint, and cleared
     * to zero after each placed bed.
     */
    private int targetX = 0;
    private int targetY = 0;
    /**
     * Frame counter for the state 7 goal animation, advanced once per paint in that state; every
     * five paints one more mark lights.
     */
    public static int animStep = 0;
    public static JumpCanvas instance = null;
    /**
     * Copy of MasterPlayer.getGoals() as a double, compared against multiples of goalsPerMark when
     * lighting HUD marks.
     */
    private static double goalCount;
    static double goalsPerRow;
    /**
     * Goals each single-player progress mark stands for; mark i needs goalsPerMark*(i+1) goals.
     */
    static double goalsPerMark;
    /**
     * Number shown beside the icon in single-player levels other than 10: ball limit minus target
     * score minus misses, plus one.
     */
    private static int hudValue;
    /**
     * Store-bar geometry for the state 6 screen, recomputed on each paint while jmapDefineEnabled
     * is set.
     */
    private static int barX;
    private static int barY;
    private static int lineHeight;
    private static int barHeight;
    private static int barWidth;
    private static int textX;
    /**
     * Vertical layout for the state 6 screen, set to one of two fixed value sets by
     * jmapDefineEnabled so the banners sit higher when the store bar is shown.
     */
    private static int bannerY;
    private static int bannerTop;
    private static int offsetY;
    private static int bannerShift;


    /**
     * Turns on full-screen mode and publishes this canvas through instance.
     */
    public JumpCanvas() {
        setFullScreenMode(true);
        instance = this;
    }

    /**
     * Only states 0 and 1 react to a press: state 0 starts a game at once, and state 1 remembers
     * where the swipe began. Every other state acts on release.
     */
    public final void pointerPressed(int x, int y) {
        if (GameLogic.getState() == 0) {
            // resetGame(false) runs on the press itself, so leaving the menu needs no release.
            GameLogic.instance.resetGame(false);
        } else if (GameLogic.getState() == 1) {
            touchStartX = x;
            touchStartY = y;

            Log.log("* start(" + touchStartX + "," + touchStartY + ")");
        }
    }

    /**
     * Dispatches on the current state. In state 1 a release either operates a button or builds a
     * bed from the press and release points. Other states use fixed screen regions tested in
     * order, so where regions overlap the first test wins.
     */
    public final void pointerReleased(int x, int y) {
        if (GameLogic.getState() == 1) {
            // Each button needs both press and release inside its box. The boxes match the images
            // drawn in paint: pause at (10,10), music at x 540, effects at x 590, both at y 50.
            // A button press places no bed.
            if (y < 70 && x < 70 && touchStartX < 70 && touchStartY < 70) {
                GameLogic.instance.pauseGame();
                repaint();
                return;
            } else if (y > 30 && y < 90 && x < 630 && x > 590 &&
                    touchStartY > 30 && touchStartY < 90 && touchStartX < 630 && touchStartX > 590) {
                SoundManager.toggleSfx();
                repaint();
                return;
            } else if (y > 30 && y < 90 && x < 580 && x > 540 &&
                    touchStartY > 30 && touchStartY < 90 && touchStartX < 580 && touchStartX > 540) {
                SoundManager.toggleMusic();
                repaint();
                return;
            }
            // (0,0) means no press is pending, either because none was recorded or because the
            // last placed bed cleared it.
            if (touchStartX == 0 && touchStartY == 0) {
                return;
            }

            targetX = x;
            targetY = y;

            // keep the start point on the left side
            if (touchStartX > targetX) {
                // Both coordinates are swapped together, so the segment is unchanged and only its
                // orientation flips; afterwards touchStartX is never greater than targetX.
                int tempX = targetX;
                int tempY = targetY;
                targetX = touchStartX;
                targetY = touchStartY;
                touchStartX = tempX;
                touchStartY = tempY;
            }
            // stretch too short swipes to the minimum length
            if ((touchStartX - targetX) * (touchStartX - targetX) +
                    (touchStartY - targetY) * (touchStartY - targetY) < GameLogic.bedScale * Bed.LIMIT_A) {
                // Both legs are scaled by the same factor, the square root of threshold over
                // squared length, so the direction is kept. For example, legs 6 and 8 give squared
                // length 100; with a threshold of 400 the factor is 2 and the legs become 12 and
                // 16, squared length 400. The int casts truncate, so the result can land just
                // short of the threshold.
                int ostr = Math.abs(touchStartX - targetX);
                int katet = Math.abs(touchStartY - targetY);
                double lMultiplier = (GameLogic.bedScale * Bed.LIMIT_A) / (ostr * ostr + katet * katet);
                lMultiplier = Math.sqrt(lMultiplier);
                // targetX is pushed rightward because the start is already the left end; targetY
                // keeps the swipe's original vertical direction.
                targetX = touchStartX + (int) (ostr * lMultiplier);
                if (targetY > touchStartY) {
                    targetY = touchStartY + (int) (katet * lMultiplier);
                } else {
                    targetY = touchStartY - (int) (katet * lMultiplier);
                }
            }
            // Each leg is capped separately at half the screen size times bedScale. A capped swipe
            // can therefore change angle, but it never gets longer along either axis.
            int maxSide = (int) ((GameLoop.screenWidth / 2) * GameLogic.bedScale);
            int maxHeight = (int) ((GameLoop.screenHeight / 2) * GameLogic.bedScale);
            if (Math.abs(targetX - touchStartX) > maxSide) {
                if (touchStartX < targetX) {
                    targetX = touchStartX + maxSide;
                } else {
                    targetX = touchStartX - maxSide;
                }
            }
            if (Math.abs(touchStartY - targetY) > maxHeight) {
                if (touchStartY < targetY) {
                    targetY = touchStartY + maxHeight;
                } else {
                    targetY = touchStartY - maxHeight;
                }
            }
            // A tap or a vertical swipe has no width: the direction test below would divide by
            // zero, so no bed is placed.
            if (targetX == touchStartX) {
                return;
            }
            // Bit flags: the low bits 0x1, 0x2 and 0x4 give a size from the squared length, and
            // higher bits add a direction.
            int type;

            // Squared lengths are compared with the scaled limits, so no square root is needed.
            // The tests run in order, so any swipe under LIMIT_B is size 0x1 whatever LIMIT_C
            // holds.
            if ((touchStartX - targetX) * (touchStartX - targetX) + (touchStartY - targetY) * (touchStartY - targetY) < (int) (GameLogic.bedScale * Bed.LIMIT_B)) {
                type = 0x1;
            } else if ((touchStartX - targetX) * (touchStartX - targetX) + (touchStartY - targetY) * (touchStartY - targetY) < (int) (GameLogic.bedScale * Bed.LIMIT_C)) {
                type = 0x2;
            } else {
                type = 0x4;
            }

            // The chain below sets at most one direction bit. Screen y grows downward, so
            // touchStartY > targetY means the swipe rises to the right: 0x8 when steeper than 45
            // degrees, 0x10 when flatter. A falling swipe gets 0x40 when flatter and 0x80 when
            // steeper. Equal legs or a level swipe add no direction bit.
            if (Math.abs(touchStartY - targetY) / Math.abs(touchStartX - targetX) < 0) {
                type |= 0x20;
            } else if (touchStartY > targetY && Math.abs(touchStartX - targetX) < Math.abs(touchStartY - targetY)) {
                type |= 0x8;
            } else if (touchStartY > targetY && Math.abs(touchStartX - targetX) > Math.abs(touchStartY - targetY)) {
                type |= 0x10;
            } else if (touchStartY < targetY && Math.abs(touchStartX - targetX) > Math.abs(touchStartY - targetY)) {
                type |= 0x40;
            } else if (touchStartY < targetY && Math.abs(touchStartX - targetX) < Math.abs(touchStartY - targetY)) {
                type |= 0x80;
            }
            // Endpoints reach GameLogic in left-to-right order. All four coordinates are then
            // zeroed, so a later release without a new press is ignored.
            GameLogic.addBed(touchStartX, touchStartY, targetX, targetY, type);
            touchStartX = 0;
            touchStartY = 0;
            targetX = 0;
            targetY = 0;

            return;
        } else if (GameLogic.getState() == 2) {
            // The bands 201–359 and 101–219 overlap. The abort test runs first, so a release with
            // y from 201 to 219 ends the game rather than resuming it.
            if (y > 200 && y < 360) {
                GameLogic.abortGame();
                GameLogic.returnToMenu();
            } else if (y < 220 && y > 100) {
                GameLogic.instance.resumeGameSynced();
            }
        } else if (GameLogic.getState() == 6 || GameLogic.getState() == 9) {
            // The bottom row (y above 300) holds three targets. x under 200 retries, x from 220 to
            // 420 submits the score in gameMode 0 only, and x above 440 returns to the menu.
            // Releases at x 200–219 or 421–440 do nothing.
            if (y > 300 && x < 200) {

                // In state 9 the level is set back to 0 before retrying.
                if (GameLogic.getState() == 9) {
                    GameLogic.setLevel(0);
                }
                GameLogic.retryAfterEnd(true);
            } else if (y > 300 && x > 440) {
                GameLogic.returnToMenu();
            } else if (y > 300 && x <= 420 && x >= 220) {
                if (GameLogic.gameMode == 0) {
                    GameLogic.submitScore();
                }
            } else if (y > 150 && y < 290 && BallJumpMidlet.jmapDefineEnabled) {
                BallJumpMidlet.openBuyPage();
            }
        } else if (GameLogic.getState() == 3) {
            // States 3 and 4 offer only the abort band, y from 201 to 359; other releases are
            // ignored.
            if (y > 200 && y < 360) {
                GameLogic.abortGame();
                GameLogic.returnToMenu();
            }

        } else if (GameLogic.getState() == 4) {
            if (y > 200 && y < 360) {
                GameLogic.abortGame();
                GameLogic.returnToMenu();
            }
        } else if (GameLogic.getState() == 8) {
            // Any release in state 8 continues; clampLevel runs first, so resetGame sees the level
            // as clampLevel leaves it.
            GameLogic.clampLevel();
            GameLogic.instance.resetGame(false);
        } else if (GameLogic.getState() == 10) {
            // State 10 treats the bottom-right area (x above 300, y above 600) as the way back to
            // the menu; any other release opens the buy page.
            if (x > 300 && y > 600) {
                GameLogic.abortGame();
                GameLogic.returnToMenu();
            } else {
                BallJumpMidlet.openBuyPage();
            }
        }
    }

    public final void pointerDragged(int x, int y) {
    }

    /**
     * Paints the screen for the current state. The whole body sits in a try block: any Exception
     * thrown while drawing is logged and ends that frame early instead of escaping paint.
     */
    public final void paint(Graphics g) {
        int digitCount;
        int frameIndex;
        int score;
        int row;
        try {
            if (GameLogic.getState() == 0) { //menu
                drawBackdrop(g);
                drawLogo(g);
                g.setColor(0xD7D7D7);
                g.setFont(BallJumpCanvas.font);
                drawCenteredText(g, Localization.hintTexts[0], 100);
                drawCenteredText(g, Localization.hintTexts[1], 130);
                drawCenteredText(g, Localization.hintTexts[2], 160);
                return;
            } else if (GameLogic.getState() == 1) { // gameloop
                drawBackdrop(g);

                // MasterPlayer's score is shown when gameMode is 0 or MessageHandler.connected is
                // set; otherwise SlaveBallManager's score is shown.
                if (GameLogic.gameMode == 0 || GameLogic.gameMode != 0 && MessageHandler.connected) {
                    // scoreBase chases the real score: it rises by MasterPlayer.height per paint
                    // and is then clamped down, so it never shows more than the score and drops at
                    // once when the score falls. With score 100, base 90 and height 4, successive
                    // paints show 94, 98, then 100.
                    if (MasterPlayer.getScore() > MasterPlayer.scoreBase) {
                        MasterPlayer.scoreBase += MasterPlayer.height;
                    }
                    if (MasterPlayer.getScore() < MasterPlayer.scoreBase) {
                        MasterPlayer.scoreBase = MasterPlayer.getScore();
                    }

                    drawNumber(g, 630, 10, MasterPlayer.scoreBase, ImageLoader.numberImages[3], false);
                } else if (GameLogic.gameMode != 0) {
                    // Same chase for the slave score, stepping by SlaveBallManager.progress.
                    if (SlaveBallManager.getScore() > SlaveBallManager.scoreOffset) {
                        SlaveBallManager.scoreOffset += SlaveBallManager.progress;
                    }
                    if (SlaveBallManager.getScore() < SlaveBallManager.scoreOffset) {
                        SlaveBallManager.scoreOffset = SlaveBallManager.getScore();
                    }

                    drawNumber(g, 630, 10, SlaveBallManager.scoreOffset, ImageLoader.numberImages[3], false);
                }
                // Levels 0–2, 3–5 and 6–8 use image sets 0, 1 and 2; level 9 (9/3) and level 10
                // both use set 3, matching drawBackdrop.
                if (GameLogic.level == 10) {
                    frameIndex = 3;
                } else {
                    frameIndex = GameLogic.level / 3;
                }
                // The goal image's left edge sits at playWidth and its top 10 pixels above
                // goalCliffY.
                g.drawImage(ImageLoader.goalImages[frameIndex], GameLogic.playWidth, GameLogic.goalCliffY - 10, Graphics.TOP | Graphics.LEFT);
                if (GameLogic.level == 10) {
                    frameIndex = 3;
                } else {
                    frameIndex = GameLogic.level / 3;
                }
                g.drawImage(ImageLoader.startImages[frameIndex], 0, GameLogic.startCliffY, Graphics.TOP | Graphics.LEFT);

                if (GameLogic.gameMode == 0) {
                    g.drawImage(ImageLoader.numberImages[2][10], 35, 330, Graphics.TOP | Graphics.LEFT);
                    if (GameLogic.level != 10) {
                        // For example, a ball limit of 20, a target score of 10 and 3 misses give
                        // 20 - 10 - 3 + 1 = 8.
                        hudValue = (GameLogic.getBallLimit() - GameLogic.getTargetScore() - (MasterPlayer.getMisses()) + 1);

                        // While cooldown is below 30 the number uses digit set 3 at y 320 and the
                        // icon blinks, shown while cooldown % 8 is 0–3 and hidden for 4–7.
                        // cooldown rises once per paint, so this lasts until it reaches 30.
                        // drawNumber right-aligns, so the right edge is 100 for two or more digits
                        // and 80 for one.
                        if (MasterPlayer.cooldown < 30) {
                            if (hudValue >= 10) {
                                drawNumber(g, 55 + 45, 320, hudValue, ImageLoader.numberImages[3], false);
                            } else {
                                drawNumber(g, 55 + 25, 320, hudValue, ImageLoader.numberImages[3], false);
                            }
                            if ((MasterPlayer.cooldown % 8) < 4) {
                                g.drawImage(ImageLoader.animalFrames[0][12], 10, 330, Graphics.TOP | Graphics.LEFT);
                            }
                            MasterPlayer.cooldown++;
                        } else {
                            g.drawImage(ImageLoader.animalFrames[0][12], 10, 330, Graphics.TOP | Graphics.LEFT);
                            if (hudValue >= 10) {
                                drawNumber(g, 55 + 35, 330, hudValue, ImageLoader.numberImages[2], false);
                            } else {
                                drawNumber(g, 55 + 16, 330, hudValue, ImageLoader.numberImages[2], false);
                            }
                        }
                        // Five empty slots (image 0) stacked 25 pixels apart, from y 330 up to
                        // 230.
                        for (int i = 0; i < 5; i++) {
                            g.drawImage(ImageLoader.goalBarImages[0], 600, 330 - i * 25, Graphics.TOP | Graphics.LEFT);
                        }
                        goalCount = (MasterPlayer.getGoals());
                        // Fifteen progress marks fill three per row, five rows high. Mark i lights
                        // once goalCount reaches goalsPerMark*(i+1). For example, with
                        // goalsPerMark 2 and 5 goals, marks 0 and 1 light. Marks whose start
                        // lies below the target score use images 1–3; the rest use images 4–6.
                        for (int i = 0; i < 15; i++) {
                            if (goalCount >= (goalsPerMark * (i + 1))) {
                                if (goalsPerMark * i < GameLogic.getTargetScore()) {
                                    g.drawImage(ImageLoader.goalBarImages[1 + (i % 3)], 600, 330 - 25 * (i / 3), Graphics.TOP | Graphics.LEFT);
                                } else {
                                    g.drawImage(ImageLoader.goalBarImages[4 + (i % 3)], 600, 330 - 25 * (i / 3), Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                    } else {
                        // Level 10 shows retryCount where other levels show hudValue, with the
                        // same blink rule.
                        if (MasterPlayer.cooldown < 30) {
                            drawNumber(g, 80, 320, GameLogic.retryCount, ImageLoader.numberImages[3], false);
                            if ((MasterPlayer.cooldown % 8) < 4) {
                                g.drawImage(ImageLoader.animalFrames[0][12], 10, 330, Graphics.TOP | Graphics.LEFT);
                            }
                            MasterPlayer.cooldown++;
                        } else {
                            g.drawImage(ImageLoader.animalFrames[0][12], 10, 330, Graphics.TOP | Graphics.LEFT);
                            drawNumber(g, 70, 330, GameLogic.retryCount, ImageLoader.numberImages[2], false);
                        }
                    }
                } else {
                    g.drawImage(ImageLoader.animalFrames[0][12], 570, 330, Graphics.TOP | Graphics.LEFT);
                    // In two-player mode each side shows up to five marks, one lit per goal.
                    for (row = 0; row < 5; row++) {
                        // Mark r lights when goals exceed r. With 3 goals rows 0–2 use image 6 and
                        // rows 3–4 stay on image 0. Master marks sit at x 570 and slave marks at
                        // 600.
                        if ((MasterPlayer.getGoals() - 1) >= row) {
                            frameIndex = 6;
                        } else {
                            frameIndex = 0;
                        }
                        g.drawImage(ImageLoader.goalBarImages[frameIndex], 570, 305 - row * 25, Graphics.TOP | Graphics.LEFT);
                    }
                    g.drawImage(ImageLoader.animalFrames[3][12], 600, 330, Graphics.TOP | Graphics.LEFT);
                    for (row = 0; row < 5; row++) {
                        if ((SlaveBallManager.getGoals() - 1) >= row) {
                            frameIndex = 6;
                        } else {
                            frameIndex = 0;
                        }
                        g.drawImage(ImageLoader.goalBarImages[frameIndex], 600, 305 - row * 25, Graphics.TOP | Graphics.LEFT);
                    }
                }


                // Button images: index 4 is pause, 0/1 is music off/on and 2/3 is effects off/on.
                // Their positions must match the hit boxes in pointerReleased.
                if (SoundManager.musicOn) {
                    frameIndex = 1;
                } else {
                    frameIndex = 0;
                }

                g.drawImage(ImageLoader.buttonImages[4], 10, 10, Graphics.TOP | Graphics.LEFT);
                g.drawImage(ImageLoader.buttonImages[frameIndex], 540, 50, Graphics.TOP | Graphics.LEFT);
                if (SoundManager.sfxOn) {
                    frameIndex = 3;
                } else {
                    frameIndex = 2;
                }
                g.drawImage(ImageLoader.buttonImages[frameIndex], 590, 50, Graphics.TOP | Graphics.LEFT);
                // Draw order sets layering: objects first, then balls, then beds on top. Slave
                // balls and beds are drawn only outside gameMode 0.
                for (int i = 0; i < 3; i++) {
                    GameLogic.objects[i].draw(g);
                }

                for (int i = 0; i < 3; i++) {
                    MasterPlayer.balls[i].render(g);
                    if (GameLogic.gameMode != 0) {
                        SlaveBallManager.balls[i].render(g);
                    }
                }

                for (int i = 0; i < 3; i++) {
                    MasterPlayer.beds[i].draw(g);
                    if (GameLogic.gameMode != 0) {
                        SlaveBallManager.beds[i].draw(g);
                    }
                }

                return;
            } else if (GameLogic.getState() == 2) {
                // No backdrop is drawn in this state; only the centred image, and nothing at all
                // if it is null.
                Image i18nSprite = Localization.i18nImages[8];
                if (i18nSprite != null) {
                    g.drawImage(i18nSprite, (GameLoop.screenWidth - i18nSprite.getWidth()) / 2, (GameLoop.screenHeight - i18nSprite.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                }

                return;
            } else if (GameLogic.getState() == 5) {
                // State 5 draws nothing. GameLogic.endGame runs during painting, once per paint
                // while the state stays 5.
                GameLogic.endGame();
                return;
            } else if (GameLogic.getState() == 3) {
                // States 3 and 4 share centred overlay 16, with two or three text lines drawn over
                // it.
                Image i18nSprite = Localization.i18nImages[16];
                if (i18nSprite != null) {
                    g.drawImage(i18nSprite, (GameLoop.screenWidth - i18nSprite.getWidth()) / 2, (GameLoop.screenHeight - i18nSprite.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                }
                g.setFont(BallJumpCanvas.font);
                g.setColor(0xFFFFFF);
                drawCenteredText(g, Localization.btTexts[24], 140);
                drawCenteredText(g, Localization.btTexts[25], 167);
            } else if (GameLogic.getState() == 4) {
                Image i18nSprite = null;
                g.setFont(BallJumpCanvas.font);
                g.setColor(0xFFFFFF);
                i18nSprite = Localization.i18nImages[16];
                if (i18nSprite != null) {
                    g.drawImage(i18nSprite, (GameLoop.screenWidth - i18nSprite.getWidth()) / 2, (GameLoop.screenHeight - i18nSprite.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                }
                drawCenteredText(g, Localization.btTexts[10], 125);
                drawCenteredText(g, Localization.btTexts[11], 152);
                drawCenteredText(g, Localization.btTexts[12], 179);
            } else if (GameLogic.getState() == 6) {
                drawBackdrop(g);
                drawGround(g);
                // With the store bar on, the layout moves up: banners start higher, and the score
                // rises by bannerShift*3/2.
                if (BallJumpMidlet.jmapDefineEnabled) {
                    bannerY = 0;
                    bannerTop = 25;
                    offsetY = 5;
                    bannerShift = 25;
                } else {
                    offsetY = 0;
                    bannerY = 20;
                    bannerTop = 80;
                    bannerShift = 0;
                }

                if (GameLogic.gameMode == 0) {
                    Image banner = ImageLoader.overImages[0];
                    g.drawImage(banner, (GameLoop.screenWidth - banner.getWidth()) / 2, bannerY, Graphics.TOP | Graphics.LEFT);
                    banner = ImageLoader.overImages[4];
                    g.drawImage(banner, (GameLoop.screenWidth - banner.getWidth()) / 2, bannerY + 170 - bannerShift, Graphics.TOP | Graphics.LEFT);
                    if (MessageHandler.connected) {
                        score = MasterPlayer.getScore();
                    } else {
                        score = SlaveBallManager.getScore();
                    }
                    // digitCount is the number of decimal digits, capped at 6; drawScore uses it
                    // to centre the number. For example 4321 gives 4.
                    if (score >= 100000) {
                        digitCount = 6;
                    } else if (score >= 10000) {
                        digitCount = 5;
                    } else if (score >= 1000) {
                        digitCount = 4;
                    } else if (score >= 100) {
                        digitCount = 3;
                    } else if (score >= 10) {
                        digitCount = 2;
                    } else {
                        digitCount = 1;
                    }
                    // With jmapDefineEnabled the score's y is 0 + 220 + 5 - 37 = 188, since 25*3/2
                    // truncates to 37. Otherwise it is 20 + 220 + 0 - 0 = 240, the same y the
                    // state 9 screen uses.
                    drawScore(g, 320, bannerY + 170 + 50 + offsetY - bannerShift * 3 / 2, score, digitCount);
                } else {
                    Image banner = null;
                    if (MessageHandler.connected) {
                        // The winner is decided by strictly more goals, so a tie falls to the
                        // second branch. Banners 10 and 11 trade places when not connected, so the
                        // same comparison shows the opposite banner on the other device.
                        if (MasterPlayer.goals > SlaveBallManager.goals) {
                            banner = ImageLoader.overImages[10];
                            g.drawImage(ImageLoader.overImages[5], 40, 60, Graphics.TOP | Graphics.LEFT);
                            g.drawImage(ImageLoader.overImages[8], 450, 100, Graphics.TOP | Graphics.LEFT);
                        } else {
                            banner = ImageLoader.overImages[11];
                            g.drawImage(ImageLoader.overImages[7], 35, 110, Graphics.TOP | Graphics.LEFT);
                            g.drawImage(ImageLoader.overImages[6], 450, 70, Graphics.TOP | Graphics.LEFT);
                        }
                    } else if (MasterPlayer.goals > SlaveBallManager.goals) {
                        banner = ImageLoader.overImages[11];
                        g.drawImage(ImageLoader.overImages[5], 30, 110, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(ImageLoader.overImages[8], 445, 70, Graphics.TOP | Graphics.LEFT);
                    } else {
                        banner = ImageLoader.overImages[10];
                        g.drawImage(ImageLoader.overImages[7], 40, 70, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(ImageLoader.overImages[6], 450, 110, Graphics.TOP | Graphics.LEFT);
                    }
                    // The result banner of a two-player game is centred horizontally at bannerTop.
                    if (banner != null) {
                        g.drawImage(banner, (GameLoop.screenWidth - banner.getWidth()) / 2, bannerTop, Graphics.TOP | Graphics.LEFT);
                    }
                }
                if (BallJumpMidlet.jmapDefineEnabled) {
                    // The bar is tall enough for the larger of two text lines or the store image,
                    // plus offsetY above and below. The padding appears on both sides of the test,
                    // so only the line pair and the image height are really compared.
                    lineHeight = BallJumpCanvas.font.getHeight() + 5;
                    if ((lineHeight * 2) + offsetY * 2 > ImageLoader.storeImages[0].getHeight() + (offsetY * 2)) {
                        barHeight = (lineHeight * 2) + offsetY * 2;
                    } else {
                        barHeight = ImageLoader.storeImages[0].getHeight() + (offsetY * 2);
                    }
                    barX = 5;
                    // The bar's bottom sits 5 pixels above the top of the bottom-right ground
                    // image.
                    barY = GameLoop.screenHeight - barHeight - ImageLoader.overImages[3].getHeight() - 5;
                    // barWidth is the x where the store image starts, so that image's right edge
                    // lands 5 pixels from the screen edge. The text area is the span from x 5 to
                    // barWidth.
                    barWidth = GameLoop.screenWidth - 5 - 5 - ImageLoader.storeImages[0].getWidth();
                    BallJumpCanvas.drawHighlight(g, 0, 0xFFFF00, barX, barY, GameLoop.screenWidth - 10, barHeight);
                    g.drawImage(ImageLoader.storeImages[0], barWidth, barY + ((barHeight - ImageLoader.storeImages[0].getHeight()) / 2), Graphics.TOP | Graphics.LEFT);

                    g.setFont(BallJumpCanvas.font);
                    // Each line is centred in that span: left = 5 + (barWidth - 5 - textWidth) /
                    // 2. With barWidth 505 and a 100-wide string the text starts at 205.
                    textX = (barWidth - 5 - BallJumpCanvas.font.stringWidth(Localization.trialTexts[0])) / 2;
                    g.drawString(Localization.trialTexts[0], textX + 5, barY + offsetY, Graphics.TOP | Graphics.LEFT);
                    textX = (barWidth - 5 - BallJumpCanvas.font.stringWidth(Localization.trialTexts[1])) / 2;
                    g.drawString(Localization.trialTexts[1], textX + 5, barY + lineHeight + offsetY, Graphics.TOP | Graphics.LEFT);
                }
                return;
            } else if (GameLogic.getState() == 9) {
                drawBackdrop(g);
                drawGround(g);
                // State 9 uses fixed positions: banner 10 at y 20, panel 4 at y 190 and the score
                // at y 240. Outside gameMode 0 only the backdrop and ground are drawn.
                if (GameLogic.gameMode == 0) {
                    Image banner = ImageLoader.overImages[10];
                    g.drawImage(banner, (GameLoop.screenWidth - banner.getWidth()) / 2, 20, Graphics.TOP | Graphics.LEFT);
                    banner = ImageLoader.overImages[4];
                    g.drawImage(banner, (GameLoop.screenWidth - banner.getWidth()) / 2, 190, Graphics.TOP | Graphics.LEFT);
                    if (MessageHandler.connected) {
                        score = MasterPlayer.getScore();
                    } else {
                        score = SlaveBallManager.getScore();
                    }
                    if (score >= 100000) {
                        digitCount = 6;
                    } else if (score >= 10000) {
                        digitCount = 5;
                    } else if (score >= 1000) {
                        digitCount = 4;
                    } else if (score >= 100) {
                        digitCount = 3;
                    } else if (score >= 10) {
                        digitCount = 2;
                    } else {
                        digitCount = 1;
                    }
                    drawScore(g, 320, 240, score, digitCount);
                }
                return;
            } else if (GameLogic.getState() == 7) {
                drawBackdrop(g);
                int goalIndex;
                // The five marks light from the bottom, one more every five paints: none for steps
                // 0–4, one for 5–9, and all five for 25–29. The y step 50/2 is 25, the same
                // spacing as the HUD bar.
                if (animStep < 5) {
                    for (row = 0; row < 5; row++) {
                        g.drawImage(ImageLoader.goalBarImages[3], 600, 330 - row * 50 / 2, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (animStep < 10) {
                    for (row = 0; row < 5; row++) {
                        if (row <= 0) {
                            goalIndex = 6;
                        } else {
                            goalIndex = 3;
                        }
                        g.drawImage(ImageLoader.goalBarImages[goalIndex], 600, 330 - row * 50 / 2, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (animStep < 15) {
                    for (row = 0; row < 5; row++) {
                        if (row < 2) {
                            goalIndex = 6;
                        } else {
                            goalIndex = 3;
                        }
                        g.drawImage(ImageLoader.goalBarImages[goalIndex], 600, 330 - row * 50 / 2, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (animStep < 20) {
                    for (row = 0; row < 5; row++) {
                        if (row < 3) {
                            goalIndex = 6;
                        } else {
                            goalIndex = 3;
                        }
                        g.drawImage(ImageLoader.goalBarImages[goalIndex], 600, 330 - row * 50 / 2, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (animStep < 25) {
                    for (row = 0; row < 5; row++) {
                        if (row < 4) {
                            goalIndex = 6;
                        } else {
                            goalIndex = 3;
                        }
                        g.drawImage(ImageLoader.goalBarImages[goalIndex], 600, 330 - row * 50 / 2, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (animStep < 30) {
                    for (row = 0; row < 5; row++) {
                        if (row < 5) {
                            goalIndex = 6;
                        } else {
                            goalIndex = 3;
                        }
                        g.drawImage(ImageLoader.goalBarImages[goalIndex], 600, 330 - row * 50 / 2, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (animStep < 40) {
                    // At step 30 the state switches to 8 and effect 9 plays, and this frame shows
                    // only the backdrop. Because the state has changed, this branch does not run
                    // again unless the state is set back to 7.
                    GameLogic.state = 8;
                    SoundManager.playEffect(9);
                }
                // animStep rises on every paint in state 7, including the frame that switches to
                // state 8.
                animStep++;
                return;
            } else if (GameLogic.getState() == 8) {
                drawBackdrop(g);
                drawLogo(g);

                g.drawImage(ImageLoader.levelUpImage, (GameLoop.screenWidth - ImageLoader.levelUpImage.getWidth()) / 2, 30, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xD7D7D7);
                g.setFont(BallJumpCanvas.font);
                // Levels 0–8 show group label 3, 4 or 5 plus the sub-stage level % 3 + 1. Level 5,
                // for example, reads as label 4 with sub-stage 3. Levels 9 and 10 get no stage
                // line.
                if (GameLogic.level < 3) {
                    drawCenteredText(g, Localization.stageLabels[0] + Localization.stageLabels[3] + " - " + Localization.stageLabels[6] + ((GameLogic.level % 3) + 1) + Localization.stageLabels[7], 150);
                } else if (GameLogic.level < 6) {
                    drawCenteredText(g, Localization.stageLabels[0] + Localization.stageLabels[4] + " - " + Localization.stageLabels[6] + ((GameLogic.level % 3) + 1) + Localization.stageLabels[7], 150);
                } else if (GameLogic.level < 9) {
                    drawCenteredText(g, Localization.stageLabels[0] + Localization.stageLabels[5] + " - " + Localization.stageLabels[6] + ((GameLogic.level % 3) + 1) + Localization.stageLabels[7], 150);
                }
                // An extra line appears when the level is 3 or 6 and bestLevel is still below it.
                if (( GameLogic.level == 3) && ( GameLogic.bestLevel < 3)) {
                    drawCenteredText(g, Localization.stageLabels[1], 176);
                    return;
                }
                if (( GameLogic.level == 6) && ( GameLogic.bestLevel < 6)) {
                    drawCenteredText(g, Localization.stageLabels[2], 176);
                    return;
                }

            }
            return;
        } catch (Exception e) {
            Log.log("screen paint Exception " + e.toString());
            Log.log("screen paint updateException " + e.getMessage());
            return;
        }

    }

    /**
     * Picks the background by the same grouping as the cliffs: level / 3, with level 10 forced to
     * 3.
     */
    private static void drawBackdrop(Graphics g) {
        int backgroundIndex;
        if (GameLogic.level == 10) {
            backgroundIndex = 3;
        } else {
            backgroundIndex = GameLogic.level / 3;
        }
        g.drawImage(ImageLoader.backgroundImages[backgroundIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Centres screenImages[2] at y 20 and goImage at y 210; the menu and the level-up screen both
     * use this.
     */
    private static void drawLogo(Graphics g) {
        Image image = BallJumpCanvas.screenImages[2];
        g.drawImage(image, (GameLoop.screenWidth - image.getWidth()) / 2, 20, Graphics.TOP | Graphics.LEFT);
        image = ImageLoader.goImage;
        g.drawImage(image, (GameLoop.screenWidth - image.getWidth()) / 2, 210, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Centres by BallJumpCanvas.font's string width, so callers set that font on g first;
     * otherwise the measured and drawn widths differ.
     */
    private static void drawCenteredText(Graphics g, String pText, int y) {
        g.drawString(pText, (GameLoop.screenWidth - BallJumpCanvas.font.stringWidth(pText)) / 2, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Lines the ground images along the bottom edge: image 1 from the left, image 2 centred
     * (gameMode 0 only) and image 3 flush right.
     */
    private static void drawGround(Graphics g) {
        Image overSprite = ImageLoader.overImages[1];
        g.drawImage(overSprite, 0, GameLoop.screenHeight - overSprite.getHeight(), Graphics.TOP | Graphics.LEFT);
        if (GameLogic.gameMode == 0) {
            overSprite = ImageLoader.overImages[2];
            g.drawImage(overSprite, (GameLoop.screenWidth - overSprite.getWidth()) / 2, GameLoop.screenHeight - overSprite.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        overSprite = ImageLoader.overImages[3];
        g.drawImage(overSprite, GameLoop.screenWidth - overSprite.getWidth(), GameLoop.screenHeight - overSprite.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws number right-aligned so its last digit ends at rightX, each digit one sprites[0] width
     * wide. sprites[0..9] are indexed by digit value, and sprites[10] is the extra leading glyph.
     * For 345 with rightX 100 and width 10, the digits land at 70, 80 and 90. Only the low six
     * digits appear, so 1234567 draws as 234567.
     */
    public static void drawNumber(Graphics g, int rightX, int y, int number, Image[] sprites, boolean forceLeadingZero) {
        int digitWidth = sprites[0].getWidth();
        if (number >= 100000) {
            g.drawImage(sprites[number / 100000 % 10], rightX - (digitWidth * 6), y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(sprites[number / 10000 % 10], rightX - (digitWidth * 5), y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(sprites[number / 1000 % 10], rightX - (digitWidth * 4), y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(sprites[number / 100 % 10], rightX - (digitWidth * 3), y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(sprites[number / 10 % 10], rightX - (digitWidth * 2), y, Graphics.TOP | Graphics.LEFT);
        } else if (number >= 10000) {
            g.drawImage(sprites[number / 10000 % 10], rightX - (5 * digitWidth), y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(sprites[number / 1000 % 10], rightX - (4 * digitWidth), y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(sprites[number / 100 % 10], rightX - (3 * digitWidth), y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(sprites[number / 10 % 10], rightX - (2 * digitWidth), y, Graphics.TOP | Graphics.LEFT);
        } else if (number >= 1000) {
            // forceLeadingZero adds sprites[10] one slot left of the top digit, and only for
            // numbers below 10000.
            if (forceLeadingZero) {
                g.drawImage(sprites[10], rightX - (5 * digitWidth), y, Graphics.TOP | Graphics.LEFT);
            }
            g.drawImage(sprites[number / 1000 % 10], rightX - (4 * digitWidth), y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(sprites[number / 100 % 10], rightX - (3 * digitWidth), y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(sprites[number / 10 % 10], rightX - (2 * digitWidth), y, Graphics.TOP | Graphics.LEFT);
        } else if (number >= 100) {
            if (forceLeadingZero) {
                g.drawImage(sprites[10], rightX - (4 * digitWidth), y, Graphics.TOP | Graphics.LEFT);
            }
            g.drawImage(sprites[number / 100 % 10], rightX - (3 * digitWidth), y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(sprites[number / 10 % 10], rightX - (2 * digitWidth), y, Graphics.TOP | Graphics.LEFT);
        } else if (number >= 10) {
            if (forceLeadingZero) {
                g.drawImage(sprites[10], rightX - (3 * digitWidth), y, Graphics.TOP | Graphics.LEFT);
            }
            g.drawImage(sprites[number / 10 % 10], rightX - (2 * digitWidth), y, Graphics.TOP | Graphics.LEFT);
        } else if (forceLeadingZero) {
            g.drawImage(sprites[10], rightX - (2 * digitWidth), y, Graphics.TOP | Graphics.LEFT);
        }
        // The units digit is drawn in every case, so 0 shows as a single 0.
        g.drawImage(sprites[number % 10], rightX - digitWidth, y, Graphics.TOP | Graphics.LEFT);
    }

    // always centred around x = 320; rightX is not used
    private static void drawScore(Graphics g, int rightX, int y, int score, int digitSet) {
        int digitWidth = ImageLoader.digitImages[0].getWidth();
        // The right edge is 320 plus half the digits' total width. For example, 3 digits 20 wide
        // give rightX 350, so the number spans 290 to 350.
        drawNumber(g, 320 + ((digitSet * digitWidth) / 2), y, score, ImageLoader.digitImages, false);
    }

}
