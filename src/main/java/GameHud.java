/*
 * Runs and draws the in-match heads-up display: a countdown timer or a step counter depending on
 * the level type, scores, timed message boxes that slide in, hint panels and, in mode 1, a bonus
 * meter that turns accumulated points into extra time. initResources must run first to load texts
 * and sprites and size the message slots. setFonts and init then clear that state. After that,
 * update advances timers each frame and returns 1 when the level ends, and drawHud renders.
 * addScore feeds the scores and the bonus meter, showMessage fills slots that drawMessage paints,
 * and startSlide with advanceSlide animate the HUD in while filling the clock.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameHud {
    private static OutlinedFont textFont;
    public static OutlinedFont font;
    /**
     * Per-player message slot state, sized by BattleScene.playerCount; only slots 0 (left box) and
     * 1 (right box) are ever drawn.
     */
    private static boolean[] slotActive;
    private static String[] slotTexts;
    private static int[] slotTimers;
    /**
     * Score per player, always four entries, reused across init calls.
     */
    public static int[] scores;
    private static int[] bestScores;
    /**
     * rank[place] holds a player index, ordered by descending score by sortRanks.
     */
    private static int[] rank;
    /**
     * The place (index into rank) currently held by player 0.
     */
    private static int playerSlot;
    public static int levelIndex;
    public static int loadedLevel;
    /**
     * Milliseconds left on the clock for timed level types; for level types 0 and 1 update
     * decrements it by one per step instead.
     */
    public static int remaining;
    public static AnimationPlayer timeBar;
    private static AnimationPlayer gauge;
    private static AnimationPlayer icon;
    private static AnimationPlayer counter;
    private static AnimationPlayer sparkle;
    public static AnimationPlayer leftPanel;
    private static AnimationPlayer rightPanel;
    private static AnimationPlayer leftIcon;
    private static AnimationPlayer rightIcon;
    public static String[] texts;
    private static AnimationPlayer tensionBar;
    private static boolean warned;
    private static int progress;
    /**
     * Raised by outside code and consumed by update to move the step counter on level types 0 and
     * 1.
     */
    public static boolean advance;
    private static AnimationPlayer bonusMeter;
    private static int centerX;
    private static int baseY;
    /**
     * Counts down from 1000 ms after player 0 scores; formatScore uses it to roll the shown score
     * up to the real one.
     */
    private static int flashTimer;
    private static int lastGain;
    private static int strikes;
    /**
     * Set to 1 when accumulated reaches 10000; each unit adds 30 seconds when the bonus bar fills.
     */
    private static int bonusReady;
    public static boolean leftVisible;
    public static boolean rightVisible;
    private static int[] slotStates;
    /**
     * Set to 600 whenever ranks reorder and counted down to zero in update.
     */
    private static int delay = 0;

    /**
     * Points collected toward the mode 1 bonus, capped at 10000.
     */
    public static int accumulated;
    private static String bonusMessage;
    /**
     * Meter time the bonus bar is easing toward, 0..2000 ms, proportional to accumulated.
     */
    public static int bonusProgress;
    private static int phase;
    /**
     * True while the bonus message flies from the meter toward the timer.
     */
    private static boolean animating;
    private static int startX, startY;
    private static int currentX, currentY;
    private static int targetX, targetY;
    private static int duration;
    private static int elapsed;
    private static int slideTime = 0;
    private static int slideStart;
    private static TweenAnimator bonusSlider;
    /**
     * Every sprite built by createSprite, so release can free their frames.
     */
    private static Vector ownedSprites;
    private static TweenAnimator slider = new TweenAnimator();

    static {
        new TweenAnimator();
    }

    public static void initResources() {
        // Slots 0..21 hold HUD strings pulled from the Display2 string table; other methods read
        // them by these fixed indices.
        texts = new String[22];
        texts[0] = Display2.getText(2);
        texts[1] = Display2.getText(3);
        texts[2] = Display2.getText(4);
        texts[3] = Display2.getText(5);
        texts[9] = Display2.getText(10);
        texts[13] = Display2.getText(136);
        texts[14] = Display2.getText(137);
        texts[15] = Display2.getText(138);
        texts[16] = Display2.getText(139);
        texts[20] = Display2.getText(18);
        texts[21] = Display2.getText(19);

        // The slot arrays depend on BattleScene.playerCount, so the player count must be known
        // before this call.
        slotActive = new boolean[BattleScene.playerCount];
        slotTexts = new String[BattleScene.playerCount];
        slotTimers = new int[BattleScene.playerCount];
        slotStates = new int[BattleScene.playerCount];

        texts[4] = "TID Deleted";
        texts[5] = "TID Deleted";
        texts[6] = "TID Deleted";
        texts[7] = Display2.getText(8);
        texts[8] = Display2.getText(9);
        texts[10] = Display2.getText(6);
        texts[11] = Display2.getText(11);
        texts[12] = Display2.getText(12);
        texts[17] = Display2.getText(13);
        texts[18] = Display2.getText(14);
        texts[19] = Display2.getText(31);
        Display2.getText(31);

        // The three timer sprites are built only when absent (first call or after release); the
        // others are rebuilt on every call.
        if (timeBar == null) {
            timeBar = createSprite(65579, true);
            gauge = createSprite(65581, true);
            icon = createSprite(65580, true);
        }

        sparkle = createSprite(65753, true);
        counter = createSprite(65588, true);
        // These two sprites keep no field reference; loading them only adds them to ownedSprites.
        createSprite(65585, true);
        createSprite(65584, true);

        leftIcon = createSprite(65582, true);
        rightIcon = createSprite(65583, true);
        // The panels alias the icon sprites, so advancing or painting a panel drives the same
        // player object.
        assignPanels();

        tensionBar = createSprite(65593, true);
        // The bonus meter exists only in mode 1, and every other use of bonusMeter is guarded by
        // the same mode check.
        if (RaceScreen.mode == 1) {
            bonusMeter = createSprite(65767, true);
        }
    }

    public static void assignPanels() {
        leftPanel = leftIcon;
        rightPanel = rightIcon;
    }

    /** Back to the state of a match's start, for a restart. */
    public static void reset() {
        init();
    }

    public static void init() {
        strikes = 0;
        bonusReady = 0;
        phase = 0;

        // Rewinds the sprites built in initResources, which must have run before this.
        gauge.setFrame(0, 1, true);
        timeBar.setFrame(0, -1, true);
        counter.setFrame(0, 1, true);
        leftPanel.setFrame(0, -1, true);
        rightPanel.setFrame(0, -1, true);
        tensionBar.setFrame(0, -1, true);

        progress = 0;
        advance = false;

        // Score arrays are allocated on the first init and only zeroed afterwards.
        if (scores == null) {
            scores = new int[4];
            bestScores = new int[4];
            rank = new int[4];
        }
        delay = 0;
        scores[0] = 0;
        bestScores[0] = 0;
        scores[1] = 0;
        bestScores[1] = 0;
        scores[2] = 0;
        bestScores[2] = 0;
        scores[3] = 0;
        bestScores[3] = 0;
        // Ranks start as 3,2,1,0. With all scores zero, sortRanks swaps nothing because it
        // compares with a strict >, so playerSlot becomes 3.
        for (int i = 0; i < 4; i++) {
            rank[i] = (4 - i) - 1;
        }
        sortRanks();

        // Disable all player slots
        for (int i = 0; i < BattleScene.playerCount; i++) {
            slotActive[i] = false;
        }

        remaining = 0;
        timeBar.startAt(0);
        warned = false;

        if (RaceScreen.mode == 1) {
            accumulated = 0;
            bonusProgress = 0;
            // The bonus text is filled with "30", matching the 30 seconds update adds per
            // bonusReady.
            bonusMessage = Display2.format(Display2.getText(17), new String[]{"30"});
            bonusMeter.seek(0);
            animating = false;
            bonusSlider = new TweenAnimator();
        }

        ParticleSystem2.clear();
    }

    public static int update(int frameTime, boolean input) {
        int result = -1;

        // A message lives 2100 ms, which covers drawMessage's 300 ms slide-in, hold until 1800 ms,
        // and 300 ms slide-out.
        for (int i = 0; i < BattleScene.playerCount; i++) {
            if (slotActive[i]) {
                slotTimers[i] += frameTime;
                if (slotTimers[i] > 2100) {
                    slotActive[i] = false;
                }
            }
        }

        if (flashTimer > 0) {
            flashTimer -= frameTime;
        }

        // The clock only runs when input is false and the level type is a timed one (not 0 or 1).
        if (!input && LevelData.levels[levelIndex][0] != 0 && LevelData.levels[levelIndex][0] != 1) {
            // In mode 1 the clock pauses while player 0 has flagF set or is in mode 7.
            if (RaceScreen.mode != 1 || (!BattleScene.players[0].flagF && BattleScene.players[0].mode != 7)) {
                remaining -= frameTime;
            }
            if (remaining < 0) {
                remaining = 0;
            } else if (remaining < 15000) {
                if (!warned) {
                    showMessage(-1, texts[7], 0);
                    warned = true;
                }
                timeBar.advance(frameTime);
            }
            gauge.advance(frameTime);
        }

        if (leftPanel != null) {
            leftPanel.advance(frameTime);
        }

        delay -= frameTime;
        if (delay < 0) {
            delay = 0;
        }

        if (rightPanel != null) {
            rightPanel.advance(frameTime);
        }

        if (RaceScreen.mode == 1) {
            if (animating) {
                elapsed += frameTime;
                if (elapsed > duration) {
                    elapsed = duration;
                    animating = false;
                }
                // Linear move of the bonus message. For example, startX 10, targetX 110, duration
                // 1500 and elapsed 750 give currentX 60.
                currentX = startX + ((targetX - startX) * elapsed) / duration;
                currentY = startY + ((targetY - startY) * elapsed) / duration;
            }

            int s = bonusMeter.getTime();
            // A meter time of 2000 or more means the bar is full. It plays the rest of its
            // animation, and once the next step would reach its duration, the meter, bonusProgress
            // and accumulated all reset to zero.
            if (s >= 2000) {
                if (s + frameTime >= bonusMeter.getDuration()) {
                    bonusProgress = 0;
                    bonusMeter.seek(bonusProgress);
                    accumulated = 0;
                } else {
                    s += frameTime;
                    bonusMeter.seek(s);
                }
            } else if (bonusProgress > s) {
                int diff = bonusProgress - s;
                int target = s + frameTime;
                if (diff < frameTime) {
                    target = s + (bonusProgress - s);
                }
                if (target >= 2000) {
                    // Bonus bar filled: grant extra time and fly the bonus message towards the timer
                    remaining += bonusReady * 30 * 1000;
                    bonusReady = 0;
                    // The granted time never pushes the clock past the level's limit in column 1.
                    if (remaining > LevelData.levels[levelIndex][1]) {
                        remaining = LevelData.levels[levelIndex][1];
                    }

                    animating = true;
                    startX = bonusMeter.getLayer(1).left;
                    // The start point is converted from the meter's layer offset to screen space,
                    // measured up from the command bar.
                    startY = Display2.getScreenHeight() - Display2.getCommandBarHeight() - bonusMeter.getLayer(1).top;
                    currentX = startX;
                    currentY = startY;
                    targetX = (Display2.getScreenWidth() + icon.getX()) / 2;
                    targetY = icon.getY() / 2;
                    elapsed = 0;
                    duration = 1500;
                    // The slider wobble amplitude is half the horizontal travel, and the same
                    // offset is added to both x and y in drawHud.
                    bonusSlider.start((50 * (targetX - startX)) / 100, duration, true, 3);

                    ParticleSystem2.clear();
                    Region sl = bonusMeter.getLayer(1);
                    int x = sl.left;
                    // Sparkles come from the left edge of layer 1 at its vertical middle, in the
                    // same screen space as the meter drawn in drawHud.
                    int y = (Display2.getScreenHeight() - Display2.getCommandBarHeight() - bonusMeter.getLayer(0).top) + sl.top + (sl.height >> 1);
                    for (int j = 0; j < 24; j++) {
                        ParticleSystem2.spawn(sparkle, x, y, GameUtils.nextRandom(2000) - 1000, -3000 - GameUtils.nextRandom(500), 0, 2000, 10 + GameUtils.nextRandom(10), 5, 5);
                    }
                }
                bonusMeter.seek(target);
            }
        }

        // Level column 0 is the level type. Types 0 and 1 count steps; all others end when the
        // clock reaches zero.
        switch (LevelData.levels[levelIndex][0]) {
            case 0:
            case 1:
                if (advance) {
                    advance = false;
                    progress++;
                    remaining--;
                    // With a total of 5, an advance at progress 4 makes it 5 > 4, so the method
                    // returns 1 and progress stays at 4, the last shown step. Otherwise it returns
                    // -1.
                    if (progress > LevelData.levels[levelIndex][1] - 1) {
                        result = 1;
                        progress--;
                    }
                }
                break;
            default:
                if (remaining == 0) {
                    result = 1;
                }
                break;
        }

        ParticleSystem2.update(frameTime);
        return result;
    }

    public static void drawHud(Graphics g, int screenW, int screenH) {
        int topY;
        int sideX;
        int labelX;
        int textY;

        // In mode 0, the player's number sprite sits in the top-left corner, inset by 3/5 of its
        // size, and the labels go beside it. Other modes draw the two text labels in the top
        // corners instead.
        if (RaceScreen.mode == 0) {
            topY = RaceScreen.numberSprites[GameScreen.shuffleOrder[GameScreen.currentPairs[0]]].getHeight() * 3 / 5;
            sideX = RaceScreen.numberSprites[GameScreen.shuffleOrder[GameScreen.currentPairs[0]]].getWidth() * 3 / 5;
            RaceScreen.numberSprites[GameScreen.shuffleOrder[GameScreen.currentPairs[0]]].paintAt(g, sideX, topY);
            labelX = sideX - (RaceScreen.numberSprites[GameScreen.shuffleOrder[GameScreen.currentPairs[0]]].getWidth() / 2);
            textY = topY + (RaceScreen.numberSprites[GameScreen.shuffleOrder[GameScreen.currentPairs[0]]].getHeight() / 2);
        } else {
            topY = (font.getHeight() >> 2);
            sideX = font.getHeight() / 2;
            labelX = sideX;
            font.drawText(g, texts[20], labelX, topY, Graphics.TOP | Graphics.LEFT);
            font.drawText(g, texts[21], screenW - labelX, topY, Graphics.TOP | Graphics.RIGHT);
            textY = topY + font.getHeight();
        }

        // Only level type 3 shows scores; mode 1 also shows GameScreen.bestScore on the right.
        switch (LevelData.levels[levelIndex][0]) {
            case 3:
                font.drawText(g, formatScore(scores[0], true), labelX, textY, Graphics.TOP | Graphics.LEFT);
                if (RaceScreen.mode == 1) {
                    font.drawText(g, formatScore(GameScreen.bestScore, false), screenW - labelX, textY, Graphics.TOP | Graphics.RIGHT);
                }
                break;
        }

        int displayW = Display2.getScreenWidth();
        int displayH = Display2.getScreenHeight();
        // The timer or counter is centred at 48% of the screen width plus the icon's X offset.
        centerX = ((displayW + icon.getX()) * 48) / 100;
        switch (LevelData.levels[levelIndex][0]) {
            case 0:
            case 1: {
                int labelY = baseY + (font.getHeight() >> 1);
                // Progress is shown 1-based, as "current/total".
                font.drawText(g, new StringBuffer().append(progress + 1).append("/").append(LevelData.levels[levelIndex][1]).toString(), centerX, labelY, Graphics.TOP | Graphics.RIGHT);
                font.getHeight();
                break;
            }
            default: {
                icon.paintAt(g, centerX, baseY);

                int barW = gauge.getWidth();
                // The clip reveals only the rightmost valW pixels of the gauge. For example, barW
                // 100, remaining 7500 and total 15000 give valW 51.
                int valW = ((remaining * barW) / LevelData.levels[levelIndex][1]) + 1;
                int x = centerX - gauge.getX();

                g.setClip(((x + barW) - valW), 0, valW, displayH);
                if (RaceScreen.screenState <= 3) {
                    // The gauge is also seeked by elapsed time, so its animation frame tracks how
                    // much of the limit is used.
                    gauge.seek(((LevelData.levels[levelIndex][1] - remaining) * gauge.getDuration()) / LevelData.levels[levelIndex][1]);
                    gauge.paintAt(g, centerX, baseY);
                }

                // The full clip is restored so the time bar and everything after are not cut off.
                g.setClip(0, 0, displayW, displayH);
                timeBar.paintAt(g, centerX, baseY);
                font.getHeight();
                break;
            }
        }

        if (RaceScreen.mode == 0) {
            // In mode 0, the rival's number sprite mirrors the player's on the right, and its
            // score is right-aligned beside it.
            int rivalX = screenW - sideX;
            RaceScreen.numberSprites[GameScreen.shuffleOrder[GameScreen.currentPairs[1]]].paintAt(g, rivalX, topY);
            textY = topY + (RaceScreen.numberSprites[GameScreen.shuffleOrder[GameScreen.currentPairs[1]]].getHeight() / 2);
            labelX = rivalX + (RaceScreen.numberSprites[GameScreen.shuffleOrder[GameScreen.currentPairs[1]]].getWidth() / 2);
            switch (LevelData.levels[levelIndex][0]) {
                case 3:
                    font.drawText(g, new StringBuffer().append(GameScreen.formatNumber(scores[1])).append(" ").append(texts[9]).toString(), labelX, textY, Graphics.TOP | Graphics.RIGHT);
                    break;
            }
        }

        // Messages are placed 1.5 font heights below the last score line.
        textY += (font.getHeight() * 3) / 2;
        if (RaceScreen.mode == 0) {
            // The right slot is anchored at the screen's right edge, and drawMessage slides it
            // leftward from there.
            drawMessage(g, screenW, textY, 1);
        } else if (RaceScreen.mode == 1) {
            Region sr = bonusMeter.getLayer(0);
            // The meter is anchored to the bottom of the screen, above the command bar, using its
            // layer 0 offset.
            int barY = screenH - Display2.getCommandBarHeight() - sr.top;
            bonusMeter.paintAt(g, 0, barY);
            if (animating) {
                font.drawText(g, bonusMessage, currentX + bonusSlider.getOffset(), currentY + bonusSlider.getOffset(), Graphics.TOP | Graphics.HCENTER);
            }
        }
        drawMessage(g, 0, textY, 0);

        if (Rope.label != null) {
            // The rope label's x is shifted by the view scroll before converting to screen units.
            font.drawText(g, Rope.label, GameScreen.toScreen(Rope.labelX - BattleScene.viewX), GameScreen.toScreen(Rope.labelY), Graphics.TOP | Graphics.HCENTER);
        }

        // Particles are drawn last so they lie on top of the HUD.
        ParticleSystem2.render(g, 0, 0);
    }

    private static String formatScore(int score, boolean useScore) {
        // During the flash, the part of the last gain not yet counted is subtracted. For example,
        // lastGain 200 and flashTimer 250 show the score minus 50.
        if (useScore && flashTimer > 0) {
            score -= (lastGain * flashTimer) / 1000;
        }
        return new StringBuffer().append(GameScreen.formatNumber(score)).append(" ").append(texts[9]).toString();
    }

    /**
     * f1 becomes the HUD font and f2 the message-box font. The slot reset needs the arrays created
     * in initResources.
     */
    public static void setFonts(OutlinedFont f1, OutlinedFont f2) {
        textFont = f2;
        font = f1;
        for (int i = 0; i < BattleScene.playerCount; i++) {
            slotActive[i] = false;
            slotTimers[i] = 0;
        }
    }

    public static void showMessage(int id, String text, int slot) {
        // A space is padded on the inner side: before the text for the left box and after it for
        // the right. The slot index must be below playerCount.
        if (slot == 0) {
            slotTexts[slot] = new StringBuffer().append(" ").append(text).toString();
        } else {
            slotTexts[slot] = new StringBuffer().append(text).append(" ").toString();
        }

        slotTimers[slot] = 0;
        slotActive[slot] = true;
        // State -1 is the only state drawMessage draws.
        slotStates[slot] = -1;
    }

    private static void drawMessage(Graphics g, int x, int y, int slot) {
        int maxHeight;
        int maxWidth;
        int i;

        if (slot == 0) {
            if (!slotActive[0]) {
                return;
            }
            switch (slotStates[0]) {
                case -1: {
                    if (slotTexts[slot] == null) break;

                    int iconW = GameScreen.focusFrame[4].getWidth();
                    int iconH = GameScreen.focusFrame[4].getHeight();
                    // The box is the widest wrapped line plus two frame-edge widths, and its
                    // height is one edge height plus all line heights.
                    int padding = iconW << 1;
                    OutlinedFont font2 = textFont;
                    String[] lines = ScrollMenu.wrapText(slotTexts[slot], font2, Display2.getScreenWidth());
                    maxHeight = iconH;
                    maxWidth = 0;
                    for (i = 0; i < lines.length; i++) {
                        int lineW = font2.stringWidth(lines[i]) + padding;
                        if (maxWidth < lineW) {
                            maxWidth = lineW;
                        }
                    }

                    maxHeight += font2.getHeight() * lines.length;
                    int offset = maxWidth - iconW;
                    // The offset eases from 0 up to maxWidth - iconW over the first 300 ms, holds
                    // until 1800 ms, and then eases back by 2100 ms. For example, maxWidth 120,
                    // iconW 10 and timer 150 give offset 55, so x is -65.
                    if (slotTimers[0] < 300) {
                        offset = (offset * slotTimers[0]) / 300;
                    } else if (slotTimers[0] < 1800) {
                    } else {
                        offset -= ((offset * (slotTimers[0] - 1800)) / 300);
                    }

                    // The left message slides in from the screen edge, independent of x
                    x = (-maxWidth) + offset;
                    y = y + (maxHeight / 2) - font2.getHeight();
                    GameUtils.drawTiledFrame(g, GameScreen.focusFrame, x, y, maxWidth, maxHeight);

                    int drawY = y + (iconH >> 1);

                    for (int j = 0; j < lines.length; j++) {
                        font2.drawText(g, lines[j], x + (maxWidth >> 1), drawY, Graphics.TOP | Graphics.HCENTER);
                        drawY += font2.getHeight();
                    }
                    break;
                }
            }
            return;
        }

        if (!slotActive[1]) {
            return;
        }

        switch (slotStates[1]) {
            case -1: {
                if (slotTexts[slot] == null) break;

                int iconW = GameScreen.itemFrame[4].getWidth();
                int iconH = GameScreen.itemFrame[4].getHeight();
                int padding = iconW << 1;
                OutlinedFont font2 = textFont;
                String[] lines = ScrollMenu.wrapText(slotTexts[slot], font2, Display2.getScreenWidth());
                maxHeight = iconH;
                maxWidth = 0;
                for (i = 0; i < lines.length; i++) {
                    int lineW = font2.stringWidth(lines[i]) + padding;
                    if (maxWidth < lineW) {
                        maxWidth = lineW;
                    }
                }

                maxHeight += font2.getHeight() * lines.length;
                // For the right box the offset is negative, so it slides leftward from x (the
                // screen width) and back out.
                int offset = -maxWidth + iconW;
                if (slotTimers[1] < 300) {
                    offset = (offset * slotTimers[1]) / 300;
                } else if (slotTimers[1] < 1800) {
                } else {
                    offset -= (offset * (slotTimers[1] - 1800)) / 300;
                }

                x = x + offset;
                y = y + (maxHeight / 2) - font2.getHeight();
                GameUtils.drawTiledFrame(g, GameScreen.itemFrame, x, y, maxWidth, maxHeight);

                int drawY = y + (iconH >> 1);

                for (int j = 0; j < lines.length; j++) {
                    font2.drawText(g, lines[j], x + (maxWidth >> 1), drawY, Graphics.TOP | Graphics.HCENTER);
                    drawY += font2.getHeight();
                }
                break;
            }
        }
    }

    public static void showLeft() {
        // Hint panels appear only on level 0 or in mode 1, and only until hintsDone is set
        // (addScore sets it after three strikes in mode 1).
        if ((levelIndex == 0 || RaceScreen.mode == 1) && !GameScreen.hintsDone) {
            leftVisible = true;
        }
    }

    public static void hideLeft() {
        leftVisible = false;
    }

    public static void showRight() {
        if ((levelIndex == 0 || RaceScreen.mode == 1) && !GameScreen.hintsDone) {
            rightVisible = true;
        }
    }

    public static void hideRight() {
        rightVisible = false;
    }

    public static void drawPanels(Graphics g, int x, int y) {
        if (leftVisible) {
            leftPanel.paintAt(g, x, y);
            // The panel label uses a fixed pixel offset from the panel anchor.
            font.drawText(g, texts[19], x + 1, y + 7, Graphics.BASELINE | Graphics.HCENTER);
        }
        if (rightVisible) {
            rightPanel.paintAt(g, x, y);
            font.drawText(g, texts[19], x + 1, y + 7, Graphics.BASELINE | Graphics.HCENTER);
        }
    }

    public static void drawProgress(Graphics g, int x, int y, int progress, int total) {
        // Drawn only in screen state 3. The tension bar frame is the progress fraction of its
        // duration, so total must be nonzero.
        if (RaceScreen.screenState == 3) {
            int duration = tensionBar.getDuration();
            int time = (progress * duration) / total;
            tensionBar.seek(time);
            tensionBar.paintAt(g, x, y);
        }
    }

    /**
     * Runs one bubble pass and recurses until a pass makes no swap. Each reordering pass sets
     * delay to 600. The strict > keeps tied players in their current order.
     */
    private static void sortRanks() {
        boolean swapped = false;
        for (int i = 1; i < 4; i++) {
            if (scores[rank[i]] > scores[rank[i - 1]]) {
                swapped = true;
                int tmp = rank[i];
                rank[i] = rank[i - 1];
                rank[i - 1] = tmp;
            }
        }
        if (swapped) {
            delay = 600;
            sortRanks();
            return;
        }

        // Finds the place held by player 0.
        for (int i = 0; i < 4; i++) {
            if (rank[i] == 0) {
                playerSlot = i;
            }
        }
    }

    public static void addScore(int slot, int points) {
        // Only player 0's scores update the catch counters (in mode 0), start the score roll-up,
        // and count strikes toward ending the hints (in mode 1).
        if (slot == 0) {
            if (RaceScreen.mode == 0) {
                if (points > Counters.heaviestFish) {
                    Counters.heaviestFish = points;
                }
                Counters.totalCatch += points;
                Counters.fishCaught++;
            }

            flashTimer = 1000;
            if (RaceScreen.mode == 1) {
                strikes++;
                if (strikes >= 3) {
                    GameScreen.hintsDone = true;
                }
            }
        }

        // Points change scores only on level type 3, but sortRanks and the mode 1 bonus below
        // still run for every level type.
        switch (LevelData.levels[levelIndex][0]) {
            case 3:
                if (points > bestScores[slot]) {
                    bestScores[slot] = points;
                }
                scores[slot] += points;
                lastGain = points;
                break;
        }

        sortRanks();

        if (RaceScreen.mode == 1) {
            accumulated += points;
            // The bonus fills linearly. For example, accumulated 4000 gives bonusProgress 800, and
            // 10000 or more caps accumulated and sets the target to the full 2000.
            if (accumulated >= 10000) {
                bonusReady = 1;
                phase = 0;
                accumulated = 10000;
                bonusProgress = 2000;
            } else {
                bonusProgress = (accumulated * 2000) / 10000;
            }

            // Past 65000 points, the last battle sprite moves from state 7 to state 11.
            if (scores[0] > 65000 && BattleScene.sprites[BattleScene.sprites.length - 1].state == 7) {
                BattleScene.sprites[BattleScene.sprites.length - 1].setState(11);
            }

            if (scores[0] > GameScreen.bestScore) {
                GameScreen.bestScore = scores[0];
            }
        }
    }

    public static void checkMilestone(int slot, int oldScore) {
        switch (LevelData.levels[levelIndex][0]) {
            case 3:
                String[] args;
                if (slot == 0) {
                    // Each test requires the gain since oldScore to be below the threshold and the
                    // new score to be at or above it, and the first match from the highest
                    // threshold down wins. For example, new 12000 and old 11500 first match at
                    // 10010, which shows "10".
                    if (scores[slot] - oldScore < 1000010 && scores[slot] >= 1000010) {
                        args = new String[1];
                        args[0] = "1000";
                        showMessage(-1, Display2.format(texts[10], args), slot);
                    } else if (scores[slot] - oldScore < 500010 && scores[slot] >= 500010) {
                        args = new String[1];
                        args[0] = "500";
                        showMessage(-1, Display2.format(texts[10], args), slot);
                    } else if (scores[slot] - oldScore < 250010 && scores[slot] >= 250010) {
                        args = new String[1];
                        args[0] = "250";
                        showMessage(-1, Display2.format(texts[10], args), slot);
                    } else if (scores[slot] - oldScore < 100010 && scores[slot] >= 100010) {
                        args = new String[1];
                        args[0] = "100";
                        showMessage(-1, Display2.format(texts[10], args), slot);
                    } else if (scores[slot] - oldScore < 50010 && scores[slot] >= 50010) {
                        args = new String[1];
                        args[0] = "50";
                        showMessage(-1, Display2.format(texts[10], args), slot);
                    } else if (scores[slot] - oldScore < 25010 && scores[slot] >= 25010) {
                        args = new String[1];
                        args[0] = "25";
                        showMessage(-1, Display2.format(texts[10], args), slot);
                    } else if (scores[slot] - oldScore < 20010 && scores[slot] >= 20010) {
                        args = new String[1];
                        args[0] = "20";
                        showMessage(-1, Display2.format(texts[10], args), slot);
                    } else if (scores[slot] - oldScore < 15010 && scores[slot] >= 15010) {
                        args = new String[1];
                        args[0] = "15";
                        showMessage(-1, Display2.format(texts[10], args), slot);
                    } else if (scores[slot] - oldScore < 10010 && scores[slot] >= 10010) {
                        args = new String[1];
                        args[0] = "10";
                        showMessage(-1, Display2.format(texts[10], args), slot);
                    } else if (scores[slot] - oldScore < 5010 && scores[slot] >= 5010) {
                        args = new String[1];
                        args[0] = "5";
                        showMessage(-1, Display2.format(texts[10], args), slot);
                    } else if (scores[slot] >= 15010) {
                        showMessage(-1, texts[3], slot);
                    } else if (scores[slot] >= 10010) {
                        showMessage(-1, texts[2], slot);
                    } else if (scores[slot] >= 5010) {
                        showMessage(-1, texts[1], slot);
                    } else {
                        showMessage(-1, texts[0], slot);
                    }
                }
                break;
        }
    }

    public static void release() {
        // After release, initResources must run again before init or setFonts, because the slot
        // arrays and sprites are gone. The timeBar null check there rebuilds the timer sprites.
        slotActive = null;
        slotTimers = null;
        timeBar = null;
        gauge = null;
        icon = null;
        counter = null;
        leftPanel = null;
        rightPanel = null;
        tensionBar = null;
        bonusMeter = null;
        sparkle = null;
        if (ownedSprites != null) {
            for (int i = 0; i < ownedSprites.size(); i++) {
                AnimationPlayer s = (AnimationPlayer) ownedSprites.elementAt(i);
                s.releaseFrames();
            }
            ownedSprites = null;
        }
        ParticleSystem2.clear();
    }

    // Loads a sprite and keeps track of it so release() can free its frames
    private static AnimationPlayer createSprite(int id, boolean free) {
        // The sprite list is created lazily on first use.
        AnimationPlayer a = new AnimationPlayer(ImageCache.loadAllFrames(new int[]{id}), true);
        if (ownedSprites == null) {
            ownedSprites = new Vector();
        }
        ownedSprites.addElement(a);
        return a;
    }

    public static void startSlide() {
        slideTime = 0;
        // baseY starts above the screen top by the timer's height plus its Y offset, so the HUD
        // slides down into view over 3000 ms.
        slideStart = -(timeBar.getHeight() + timeBar.getY());
        slider.start(slideStart, 3000, false, 2);
        baseY = slideStart;
    }

    public static void advanceSlide(int dt) {
        // In mode 1, the clock fill pauses during the bonus flight or while player 0 has flagF
        // set.
        if (RaceScreen.mode != 1 || (!animating && !BattleScene.players[0].flagF)) {
            slideTime += dt;
        }
        if (slideTime > 3000) {
            slideTime = 3000;
        }
        if (slider.isFinished()) {
            finishSlide();
            return;
        }
        // The clock fills in step with the slide. For example, a limit of 60000 with slideTime
        // 1500 gives remaining 30000.
        remaining = (LevelData.levels[levelIndex][1] * slideTime) / 3000;
        baseY = slider.getOffset();
    }

    public static void finishSlide() {
        // Snaps to the final state: a full clock and the HUD at its resting position.
        remaining = LevelData.levels[levelIndex][1];
        baseY = 0;
    }

}
