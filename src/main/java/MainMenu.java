/*
 * Runs the front-end screens of a MIDP game on a fixed 132x176 canvas. The constructor loads
 * images, seeds the ball animation and reads the high-score table. show() then runs the main menu
 * loop and returns an action code to its caller. Along the way it hands control to modal
 * sub-screens for options, scores, scrolling text, name entry and the ending credits. Each
 * sub-screen polls keys in its own loop and shares the static graphics, core, timer and layout
 * fields. Because every field is static and filled by the constructor, an instance must be built
 * before show() is called, and release() drops the loaded resources.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class MainMenu {
    public static GameCore core;
    public static Graphics graphics;
    public static Image background;
    public static Image scrollBall;
    public static Image scrollArrow;
    public static Image menuBackground;
    public static Image pageBackground;
    /**
     * Half the scroll arrow image height. The image holds the up arrow above the down arrow, and
     * each half is shown through a clip of this height.
     */
    public static int arrowHeight;
    public static int scrollTop;
    public static int scrollBottom;
    /**
     * Pixel track length for the scroll ball, from just below the top arrow to the bottom arrow's
     * position.
     */
    public static int scrollRange;
    /**
     * Either 0 or 1. It is the first index of LevelData.menuItems that is listed, so 1 leaves out
     * the first entry.
     */
    public static int menuMode;
    public static int selected;
    public static int menuSize;
    public static int centerX;
    /**
     * Action code for each visible item, taken from the AnimationTables.menuActions row for the
     * current menuMode so it lines up with itemNames.
     */
    public static int[] itemActions;
    public static int[] itemY;
    public static String[] itemNames;
    public static FrameTimer timer;
    private static final int SCORE_COUNT = 6;
    public static String[] scoreNames;
    public static String[] scoreTexts;
    public static int[] scores;
    /**
     * Row of the table that blinks on the scores screen, or -1 for no row.
     */
    public static int newScoreIndex = -1;
    public static Image[] ballImages;
    public static int[] stepIndexX;
    public static int[] stepIndexY;
    /**
     * Animation position from 0 to 31 for each ball. Divided by 4 it gives the column, 0 to 7,
     * within the 8x8 sprite sheet; frameY gives the row the same way.
     */
    public static int[] frameX;
    public static int[] frameY;
    /**
     * Index into ballImages for each ball. pickBallSprite always sets both to the same value.
     */
    public static int[] ballSprite;
    public static int[] ballX;
    public static int ballWidth;
    public static int ballHeight;
    /**
     * Vertical offset that centres a ball cell on a line of big-font text.
     */
    public static int ballOffsetY;
    public static boolean nameEntryCancelled;

    /**
     * Resets every shared static field, so it must run before show() or release().
     */
    public MainMenu() {
        core = MP.main;
        graphics = core.graphics;
        centerX = 66;
        background = BaseCanvas.loadImage("/menubg.png");
        pageBackground = BaseCanvas.loadImage("/menubg3.png");
        // The loading screen is only shown once the intro has already played, for example when
        // coming back from a game.
        if (MP.midlet.introShown) core.showLoading(background, "ЗАГРУЗКА");
        scrollBall = BaseCanvas.loadImage("/sc_ball.png");
        scrollArrow = BaseCanvas.loadImage("/sc_arrow.png");
        arrowHeight = scrollArrow.getHeight() / 2;
        scrollTop = 32;
        // Example with a 16 px arrow image: arrowHeight 8, scrollBottom 136, scrollRange 136-32-8
        // = 96.
        scrollBottom = 144 - arrowHeight;
        scrollRange = scrollBottom - scrollTop - arrowHeight;

        ballSprite = new int[2];
        ballX = new int[2];
        stepIndexX = new int[2];
        stepIndexY = new int[2];
        frameX = new int[2];
        frameY = new int[2];
        for (int i = 0; i < 2; i++) {
            // Each ball starts at a random point in the step tables and a random frame, so the two
            // balls do not move in step.
            stepIndexX[i] = core.random(AnimationTables.stepsX.length);
            frameX[i] = core.random(8);
            stepIndexY[i] = core.random(AnimationTables.stepsY.length);
            frameY[i] = core.random(8);
        }
        ballImages = new Image[16];
        for (int i = 0; i < ballImages.length; i++) {
            ballImages[i] = BaseCanvas.loadImage("/b" + i + ".png");
        }
        // each ball image is a sheet of 8x8 animation frames
        ballWidth = ballImages[0].getWidth() / 8;
        ballHeight = ballImages[0].getHeight() / 8;
        pickBallSprite();
        // Example: bigFontHeight 14 and ballHeight 10 give an offset of 2.
        ballOffsetY = (GameCore.bigFontHeight - ballHeight) / 2;

        timer = new FrameTimer(20);
        scoreNames = new String[SCORE_COUNT];
        scoreTexts = new String[SCORE_COUNT];
        scores = new int[SCORE_COUNT];
        // Fills all three score arrays, either from storage or from the defaults.
        loadScores();
    }

    /**
     * Reads ballImages.length, so it needs the state set up by the constructor. System.gc() is
     * called once the references are cleared.
     */
    public static final void release() {
        core = null;
        graphics = null;
        background = null;
        menuBackground = null;
        pageBackground = null;
        scrollBall = null;
        scrollArrow = null;
        scoreNames = null;
        scoreTexts = null;
        scores = null;
        ballSprite = null;
        ballX = null;
        stepIndexX = null;
        stepIndexY = null;
        frameX = null;
        frameY = null;
        for (int i = 0; i < ballImages.length; i++) {
            ballImages[i] = null;
        }
        ballImages = null;
        System.gc();
    }

    /**
     * Called once per menu loop iteration. Each step index moves forward one place and wraps to 0
     * at the end of its table. The step value it points to is then added to the frame position,
     * which is brought back into 0..31 by adding or subtracting 32. Example: frameX 30 plus a step
     * of 3 gives 33, which becomes 1.
     */
    private static void animateBalls() {
        for (int i = 0; i < 2; i++) {
            stepIndexX[i] = stepIndexX[i] + 1;
            if (stepIndexX[i] >= AnimationTables.stepsX.length) stepIndexX[i] = 0;
            stepIndexY[i] = stepIndexY[i] + 1;
            if (stepIndexY[i] >= AnimationTables.stepsY.length) stepIndexY[i] = 0;
            frameX[i] = frameX[i] + AnimationTables.stepsX[stepIndexX[i]];
            if (frameX[i] > 31) frameX[i] = frameX[i] - 32;
            if (frameX[i] < 0) frameX[i] = frameX[i] + 32;
            frameY[i] = frameY[i] + AnimationTables.stepsY[stepIndexY[i]];
            if (frameY[i] > 31) frameY[i] = frameY[i] - 32;
            if (frameY[i] < 0) frameY[i] = frameY[i] + 32;
        }
    }

    /**
     * Both balls get one randomly chosen sprite. show() calls this on each up or down move, so the
     * ball look changes as the selection moves.
     */
    private static void pickBallSprite() {
        ballSprite[1] = ballSprite[0] = AnimationTables.ballSprites[core.random(AnimationTables.ballSprites.length)];
    }

    private static void loadScores() {
        RecordStore rs = null;
        boolean useDefaults = true;
        try {
            // The second argument creates the store when it does not exist, so a first run reaches
            // the empty-store path instead of an exception.
            rs = RecordStore.openRecordStore("MPOOL.HiScores", true);
            if (rs.getNumRecords() > 0) {
                // Layout is SCORE_COUNT pairs of (UTF name, int score) in record 1. Any read
                // failure, including a short record, leaves useDefaults true, so every entry is
                // replaced by the defaults.
                DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                for (int i = 0; i < SCORE_COUNT; i++) {
                    scoreNames[i] = dataStream.readUTF();
                    scores[i] = dataStream.readInt();
                    scoreTexts[i] = Integer.toString(scores[i]);
                }
                useDefaults = false;
            }
        } catch (Exception e) {
        }
        // no stored table: fill in default entries
        if (useDefaults) {
            // Default entry i gets score SCORE_COUNT - i, which makes the table 6, 5, ... 1 in
            // descending order, the order insertScore relies on.
            for (int i = 0; i < SCORE_COUNT; i++) {
                scoreNames[i] = "ИГРОК" + " " + Integer.toString(i + 1);
                scores[i] = SCORE_COUNT - i;
                scoreTexts[i] = Integer.toString(scores[i]);
            }
        }
        // The store is closed whether the read worked or not.
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * The whole store is deleted before writing. The table is then added to a fresh store, where
     * it becomes record 1, which is where loadScores reads. Every exception is swallowed.
     */
    private static void saveScores() {
        RecordStore rs = null;
        try {
            RecordStore.deleteRecordStore("MPOOL.HiScores");
        } catch (Exception e) {}
        try {
            ByteArrayOutputStream store = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(store);
            for (int i = 0; i < SCORE_COUNT; i++) {
                dataStream.writeUTF(scoreNames[i]);
                dataStream.writeInt(scores[i]);
            }
            dataStream.flush();
            rs = RecordStore.openRecordStore("MPOOL.HiScores", true);
            byte[] bytes = store.toByteArray();
            rs.addRecord(bytes, 0, bytes.length);
        } catch (Exception exception) {}
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    // shows /logo1.png, /logo2.png, ... until the next one fails to load
    private static void showLogos() {
        Image img = null;
        int imageNumber = 1;
        do {
            try {
                System.gc();
                // Once the next numbered logo can no longer be created, the catch sets imageNumber
                // to -1 and ends the loop. An interrupted sleep also ends it.
                img = Image.createImage("/logo" + imageNumber + ".png");
                System.gc();
                graphics.setClip(0, 0, 132, 176);
                graphics.drawImage(background, 0, 0, 0);
                // Each logo is centred on the background. It stays on screen for the 3000 ms sleep
                // below.
                graphics.drawImage(img, (132 - img.getWidth())/2, (176 - img.getHeight())/2, 0);
                core.flushGraphics();
                System.gc();
                imageNumber++;
                Thread.sleep(3000);
            } catch (Exception e) {
                imageNumber = -1;
            }
        } while (imageNumber != -1);
    }

    private static void buildMenu() {
        // Example: with six menu items, menuMode 1 gives five entries, starting from the second
        // item.
        menuSize = LevelData.menuItems.length - menuMode;
        itemNames = new String[menuSize];
        itemActions = AnimationTables.menuActions[menuMode];
        itemY = new int[menuSize];
        int itemCount = 0;
        int y = AnimationTables.menuStartY[menuMode];
        for (int i = menuMode; i < LevelData.menuItems.length; i++) {
            itemNames[itemCount] = LevelData.menuItems[i];
            itemY[itemCount] = y;
            // Items sit 11 px apart, starting from a per-mode Y taken from
            // AnimationTables.menuStartY.
            y += 11;
            itemCount++;
        }
    }

    /**
     * Pauses the music and waits frame by frame until the canvas is no longer hidden. Only then
     * does it reload and restart the menu tune.
     */
    private static void restartMusic() {
        GameCore.music.pause();
        do BaseCanvas.waitFrame(); while (core.hidden);
        GameCore.music.load("/menu.mid");
        GameCore.music.play(0, 1, MP.sound);
    }

    private static void drawMenu() {
        graphics.setClip(0, 0, 132, 176);
        graphics.drawImage(menuBackground, 0, 0, 0);
        int cellY = 0;
        for (int i = 0; i < menuSize; i++) {
            core.drawText(itemNames[i], centerX, itemY[i], 1, graphics, i == selected, true);
            if (i == selected) {
                // Half the selected text width, widened by 20%. Example: a 50 px label gives 50/2
                // = 25, then 25*120/100 = 30, so the balls sit 30 px either side of centre.
                int halfWidth = GameCore.stringWidth(itemNames[i], GameCore.bigFont,
                        GameCore.BIG_CHARS,
                        GameCore.bigFontWidths, 3) / 2 * 120 / 100;
                // The left ball ends one cell width before the widened text. The right ball starts
                // right where it ends.
                ballX[0] = centerX - halfWidth - ballWidth;
                ballX[1] = centerX + halfWidth;
                cellY = itemY[i] + ballOffsetY;
            }
        }
        for (int i = 0; i < 2; i++) {
            // The clip is one ball cell, so only the chosen frame of the 8x8 sheet shows. cellY
            // keeps its last value from the loop above, because selected is always a valid index.
            graphics.setClip(ballX[i], cellY, ballWidth, ballHeight);
            // The sheet is moved left and up by whole cells. Example: frameX 13 gives column 13/4
            // = 3, so the image is drawn 3*ballWidth to the left and column 3 falls inside the
            // clip.
            graphics.drawImage(ballImages[ballSprite[i]], ballX[i] - frameX[i]/4*ballWidth, cellY - frameY[i]/4 * ballHeight, 0);
        }
        core.drawSoftKey(graphics, "ВЫБОР", true, 176);
        core.drawSoftKey(graphics, "ВЫХОД", false, 176);
        core.flushGraphics();
    }

    /**
     * Edits three on/off settings. Sound takes effect at once. All three are written back to MP
     * and saved through GameCore.saveSettings when the screen closes.
     */
    private static void showOptions() {
        int[] options = new int[3];
        String[][] optionsLabels = new String[options.length][2];
        optionsLabels[0][0] = "РЕПЛИКИ" + ": " + "НЕТ";
        optionsLabels[0][1] = "РЕПЛИКИ" + ": " + "ДА";
        options[0] = MP.replic;
        optionsLabels[1][0] = "УПРАВЛЕНИЕ" + ": " + "ПРОСТОЕ";
        optionsLabels[1][1] = "УПРАВЛЕНИЕ" + ": " + "ТОЧНОЕ";
        options[1] = MP.aimtype;
        optionsLabels[2][0] = "ЗВУК" + ": " + "НЕТ";
        optionsLabels[2][1] = "ЗВУК" + ": " + "ДА";
        options[2] = MP.sound;
        core.resetKeys(false);
        // Centres a block five small-font lines high: three labels at a spacing of two lines.
        // Example: a line height of 10 gives (176-50)/2 = 63.
        int offset = (176 - 5 * GameCore.smallFontHeight)/2;
        int selected = 0;
        boolean stop = false;
        int pressed = 0;
        int prev = pressed;
        timer.reset();
        do {
            timer.startFrame();
            pressed = core.getKeyStates();
            // Input is handled only when the key state changes, so holding a key moves or toggles
            // once.
            if (pressed != prev) {
                if ((pressed & GameCanvas.UP_PRESSED) != 0 && selected > 0) selected--;
                if ((pressed & GameCanvas.DOWN_PRESSED) != 0 && selected < options.length - 1) selected++;
                // 0x2000 and 0x4000 are the soft key bits
                if ((pressed & (0x2000 | GameCanvas.FIRE_PRESSED | GameCanvas.RIGHT_PRESSED | GameCanvas.LEFT_PRESSED)) != 0) {
                    // Values are always 0 or 1, so 1 - v switches the setting. The same value also
                    // picks the column of the label.
                    options[selected] = 1 - options[selected];
                    if (selected == 2) {
                        // Sound is written to MP and the music is restarted right away, so the
                        // player hears the change before leaving.
                        MP.sound = (byte)options[selected];
                        GameCore.music.play(0, 1, MP.sound);
                    }
                }
                // The other soft key closes the screen. The settings are stored only after the
                // loop ends.
                if ((pressed & 0x4000) != 0) stop = true;
                prev = pressed;
            }
            if (timer.isDrawFrame()) {
                graphics.setClip(0, 0, 132, 176);
                graphics.drawImage(pageBackground, 0, 0, 0);
                core.drawText(LevelData.menuItems[3], centerX, 10, 1, graphics, false, true);
                for (int i = 0; i < options.length; i++) {
                    core.drawText(optionsLabels[i][options[i]], centerX, offset + i*2*GameCore.smallFontHeight, 0, graphics, (i == selected), true);
                }
                core.drawSoftKey(graphics, "ВЫБОР", true, 176);
                core.drawSoftKey(graphics, "МЕНЮ", false, 176);
                core.flushGraphics();
            }
            timer.endFrame();
        } while (!stop);
        MP.replic = (byte)options[0];
        MP.aimtype = (byte)options[1];
        MP.sound = (byte)options[2];
        GameCore.saveSettings();
        core.resetKeys(false);
        timer.reset();
    }

    /**
     * Shows the high-score table. Leaving with 0x4000 sets GameCore.nextStage to -1, so show()
     * will not go straight into a pending game. The select keys exit only while a stage is
     * pending, and they keep it.
     */
    private static void showScores() {
        int lineSep = 10;
        int top = 10 + GameCore.bigFontHeight;
        // Centres six rows at 10 px under the title. Example: bigFontHeight 12 gives top 22 and
        // offset 22 + (176-22-60)/2 = 69.
        int offset = top + (176 - top - 60)/2;
        int blink = 0;
        core.resetKeys(false);
        timer.reset();
        boolean stop = false;
        int pressed = 0;
        do {
            timer.startFrame();
            pressed = core.getKeyStates();
            if ((pressed & 0x4000) != 0) {
                stop = true;
                GameCore.nextStage = -1;
            }
            if (GameCore.nextStage > -1 && (pressed & (0x2000 | GameCanvas.FIRE_PRESSED)) != 0) stop = true;
            // blink cycles 0..9 once per loop iteration. blink/5%2 == 0 holds for 0..4, so the new
            // entry is highlighted for five iterations and plain for the next five.
            blink = (blink + 1) % 10;
            if (timer.isDrawFrame()) {
                graphics.setClip(0, 0, 132, 176);
                graphics.drawImage(pageBackground, 0, 0, 0);
                core.drawText(LevelData.menuItems[2], centerX, 10, 1, graphics, false, true);
                for (int i = 0; i < SCORE_COUNT; i++) {
                    core.drawText(scoreNames[i], 17, offset + i*lineSep, 0, graphics, (i == newScoreIndex && blink/5%2 == 0), false);
                    int width = GameCore.stringWidth(scoreTexts[i], GameCore.smallFont,
                            GameCore.SMALL_CHARS,
                            GameCore.smallFontWidths, 3);
                    // Scores are right-aligned so that they end at x = 115.
                    core.drawText(scoreTexts[i], 115 - width, offset + i*lineSep, 0, graphics, (i == newScoreIndex && blink/5%2 == 0), false);
                }
                if (GameCore.nextStage > -1) core.drawSoftKey(graphics, "ИГРАТЬ", true, 176);
                core.drawSoftKey(graphics, "МЕНЮ", false, 176);
                core.flushGraphics();
            }
            timer.endFrame();
        } while (!stop);
        newScoreIndex = -1;
        core.resetKeys(false);
        timer.reset();
    }

    // puts the last score into the table if it beats the lowest entry; returns its place or -1
    private static int insertScore() {
        int result = -1;
        // A new score must be strictly greater than the lowest entry. It then replaces that last
        // entry before sorting.
        if (scores[SCORE_COUNT - 1] < PlayerProfile.score) {
            String newName = GameCore.playerName;
            // An empty player name is replaced by a fixed default label.
            newName = (newName.length() > 0) ? newName : "ИГРОК";
            scores[SCORE_COUNT - 1] = PlayerProfile.score;
            scoreTexts[SCORE_COUNT - 1] = Integer.toString(PlayerProfile.score);
            scoreNames[SCORE_COUNT - 1] = newName;
            result = SCORE_COUNT - 1;
            int ti;
            // This is an exchange sort into descending order. result follows the new entry through
            // every swap. Example: 9,7,5,4,3 with the new 6 in last place ends as 9,7,6,5,4,3 with
            // result 2.
            for (int i = 0; i < SCORE_COUNT - 1; i++) {
                for (int j = i + 1; j < SCORE_COUNT; j++) {
                    if (scores[i] < scores[j]) {
                        if (result == i) {
                            result = j;
                        } else if (result == j) {
                            result = i;
                        }
                        String ts = scoreNames[i];
                        scoreNames[i] = scoreNames[j];
                        scoreNames[j] = ts;
                        ts = scoreTexts[i];
                        scoreTexts[i] = scoreTexts[j];
                        scoreTexts[j] = ts;
                        ti = scores[i];
                        scores[i] = scores[j];
                        scores[j] = ti;
                    }
                }
            }
            saveScores();
            // The score is cleared once saved, so a later show() cannot insert it again.
            PlayerProfile.score = 0;
        }
        return result;
    }

    private static void showText(String title, String text, boolean showVersion) {
        // The version comes from the MIDlet-Version application property and is only used when
        // showVersion is true.
        String ver = MP.midlet.getAppProperty("MIDlet-Version");
        String header = "МУЛЬТ~БИЛЬЯРД~~ВЕРСИЯ " + ver;
        int maxLineLength = 98;
        String[] lines = core.wrapText(showVersion ? header + "~~" + text : text, maxLineLength);
        // First text line: below the title line, a 2 px gap and one more small-font line.
        int lineOffset = 10 + GameCore.bigFontHeight + 2 + GameCore.smallFontHeight;
        // Lines that fit above a 17 px bottom margin. Example: fonts 12 and 10 give lineOffset 34
        // and (176-34-17)/10 = 12 lines.
        int linesFit = (176 - lineOffset - 17)/GameCore.smallFontHeight;
        if (lines.length < linesFit) {
            // Short texts are centred vertically in the space left below lineOffset.
            lineOffset += (176 - lineOffset - lines.length * GameCore.smallFontHeight)/2;
        }
        int scrollOffset = 0;
        boolean stop = false;
        int pressed = 0;
        core.resetKeys(false);
        timer.reset();
        do {
            timer.startFrame();
            pressed = core.getKeyStates();
            // Scrolling is not edge-triggered, so a held key moves one line per loop iteration.
            // scrollOffset stays between 0 and lines.length - linesFit.
            if ((pressed & GameCanvas.UP_PRESSED) != 0 && scrollOffset > 0) scrollOffset--;
            if ((pressed & GameCanvas.DOWN_PRESSED) != 0 && scrollOffset + linesFit < lines.length) scrollOffset++;
            if ((pressed & (0x4000 | GameCanvas.FIRE_PRESSED)) != 0) stop = true;
            if (timer.isDrawFrame()) {
                graphics.setClip(0, 0, 132, 176);
                graphics.drawImage(pageBackground, 0, 0, 0);
                core.drawText(title, centerX, 10, 1, graphics, false, true);
                for (int i = 0; i < (lines.length < linesFit ? lines.length : linesFit); i++) {
                    core.drawText(lines[i + scrollOffset], centerX, lineOffset + i*GameCore.smallFontHeight, 0, graphics, false, true);
                }
                if (lines.length > linesFit) {
                    // Maps the offset linearly onto the track. Offset 0 puts the ball at scrollTop
                    // + arrowHeight, and the maximum offset puts it scrollRange lower. The divisor
                    // is positive because this branch only runs when lines overflow.
                    int barPos = scrollTop + arrowHeight + (scrollRange * (scrollOffset))/(lines.length - linesFit);
                    int imageWidth = scrollArrow.getWidth();
                    if (scrollOffset > 0) {
                        // The clip shows only the top half of the arrow image, which is the up
                        // arrow.
                        graphics.setClip(123, scrollTop, imageWidth, arrowHeight);
                        graphics.drawImage(scrollArrow, 123, scrollTop, 0);
                    }
                    if (scrollOffset + linesFit < lines.length) {
                        graphics.setClip(123, scrollBottom, imageWidth, arrowHeight);
                        // The image is drawn arrowHeight higher, so its lower half, the down
                        // arrow, falls in the clip at scrollBottom.
                        graphics.drawImage(scrollArrow, 123, scrollBottom - arrowHeight, 0);
                    }
                    graphics.setClip(0, 0, 132, 176);
                    graphics.drawImage(scrollBall, 123, barPos - scrollBall.getHeight()/2, 0);
                }
                core.drawSoftKey(graphics, "МЕНЮ", false, 176);
                core.flushGraphics();
            }
            timer.endFrame();
        } while (!stop);
        core.resetKeys(false);
        timer.reset();
    }

    /**
     * Builds a name of up to six characters by picking symbols from an on-screen grid. The last
     * symbol, '^', deletes a character. Cancelling sets nameEntryCancelled and still returns the
     * current text, trimmed.
     */
    private static String enterName(String startValue) {
        nameEntryCancelled = false;
        int maxLength = 6;
        char[] input = new char[maxLength];
        for (int i = 0; i < maxLength; i++) {
            // The buffer is padded with spaces up to maxLength, and the trim calls remove them
            // again.
            input[i] = (i < startValue.length()) ? startValue.charAt(i) : ' ';
        }
        String letters = "АБВГДЕЖЗИКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ0123456789^";

        int totalItems = letters.length();
        int linesCount = totalItems/maxLength;
        // Rows are the symbol count divided by 6, rounded up. The 42 symbols here give exactly 7
        // rows.
        linesCount = ((totalItems % maxLength > 0) ? linesCount + 1 : linesCount);
        // Rows share 100 px minus one line height. Example: a small-font line height of 10 gives
        // (100-10)/7 = 12 px per row.
        int lineSpacing = (100 - GameCore.smallFontHeight)/linesCount;
        boolean stop = false;
        int pressed = 0;

        int selected = 0;
        int curLen = startValue.length();
        int blink = 0;
        core.resetKeys(false);
        do {
            startValue = String.valueOf(input, 0, input.length).trim();
            int baseWidth = GameCore.stringWidth(startValue, GameCore.smallFont,
                    GameCore.SMALL_CHARS,
                    GameCore.smallFontWidths, 3);
            int startX = centerX + 1;
            // The blinking cursor is placed just right of the centred name.
            startX += baseWidth/2;
            // Redraws until a key is held, so the cursor keeps blinking while no key is down. Each
            // outer iteration handles one key state.
            do {
                blink = (blink + 1)%10;
                graphics.setClip(0, 0, 132, 176);
                graphics.drawImage(background, 0, 0, 0);

                core.drawText("ВАШЕ ИМЯ", centerX, 10, 1, graphics, true, true);
                core.drawText(startValue, centerX, 34, 0, graphics, false, true);
                if (blink/5%2 == 0 && curLen < maxLength) core.drawText("_", startX, 34, 0, graphics, false, false);
                for (int i = 0; i < totalItems; i++) {
                    // Six columns, 16 px apart, starting at x = 24. The column and row come from
                    // i%6 and i/6, matching the ±maxLength steps for up and down.
                    int cellX = 24 + i%6*16;
                    int cellY = 58 + i/6*lineSpacing;
                    if (i == selected) {
                        // The box is 4 px wider than the selected glyph. The glyph width is looked
                        // up by the symbol's position in GameCore.SMALL_CHARS.
                        int w = 4 + GameCore.smallFontWidths[GameCore.SMALL_CHARS
                                .indexOf(letters.charAt(i))];
                        int boxX = 1 + cellX - w/2;
                        int boxY = cellY - 2;
                        graphics.setClip(0, 0, 132, 176);
                        graphics.setColor(0xfefefe);
                        graphics.drawLine(1 + boxX, boxY, boxX + w - 2, boxY);
                        graphics.drawLine(1 + boxX, boxY + GameCore.smallFontHeight + 3, boxX + w - 2, boxY + GameCore.smallFontHeight + 3);
                        graphics.drawLine(boxX, 1 + boxY, boxX, boxY + GameCore.smallFontHeight + 2);
                        graphics.drawLine(boxX + w - 1, 1 + boxY, boxX + w - 1, boxY + GameCore.smallFontHeight + 2);
                    }
                    core.drawText(letters.substring(i, i + 1), cellX, cellY, 0, graphics, (i == selected), true);
                }
                if (curLen > 0) core.drawSoftKey(graphics, "ДАЛЕЕ", true, 176);
                core.drawSoftKey(graphics, "МЕНЮ", false, 176);
                core.flushGraphics();
                pressed = core.getKeyStates();
                BaseCanvas.waitFrame();
            } while (pressed == 0);
            if ((pressed & GameCanvas.RIGHT_PRESSED) != 0) {
                if (selected < totalItems - 1) selected++;
            }
            if ((pressed & GameCanvas.LEFT_PRESSED) != 0) {
                if (selected > 0) selected--;
            }
            if ((pressed & GameCanvas.UP_PRESSED) != 0) {
                // Moves up one row only when that row exists, so the selection never goes below 0.
                if (selected - maxLength > -1) selected -= maxLength;
            }
            if ((pressed & GameCanvas.DOWN_PRESSED) != 0) {
                // Moves down one row only when the target index exists. The last row can be
                // shorter than the others.
                if (selected + maxLength < totalItems) selected += maxLength;
            }
            if ((pressed & GameCanvas.FIRE_PRESSED) != 0) {
                //если введён символ ВОЗВРАТ
                if (letters.charAt(selected) == '^') {
                    //если длина имени > 0, уменьшаем на единицу
                    if (curLen > 0) {
                        curLen--;
                        input[curLen] = ' ';
                    }
                } else {
                    //иначе если длина имени меньше разрешённой
                    if (curLen < maxLength) {
                        input[curLen] = letters.charAt(selected);
                        curLen++;
                    }
                }
            }
            //если длина имени > 0, завершаем диалог ввода
            if ((pressed & 0x2000) != 0 && curLen > 0) {
                stop = true;
            }
            if ((pressed & 0x4000) != 0) {
                stop = true;
                nameEntryCancelled = true;
            }
            core.resetKeys(false);
        } while (!stop);
        // Trimming removes the space padding, so the returned name has at most six characters.
        startValue = String.valueOf(input, 0, input.length).trim();
        return startValue;
    }

    /**
     * Plays the ending. The greeting blinks for 80 iterations, then the credits scroll up 1 px per
     * iteration until the last line is centred, and that frame is held for 120 iterations. A
     * select key ends it at any point.
     */
    private static void showEnding() {
        int maxLineLength = 105;

        Image endImage = BaseCanvas.loadImage("/theend.png");
        // The picture is centred vertically. Text is drawn only across the band between imgOffset
        // and clipBottom.
        int imgOffset = (176 - endImage.getHeight())/2;
        int clipBottom = 176 - imgOffset;
        String[] lines = core.wrapText("ПОЗДРАВЛЯЕМ!~ВЫ ПОБЕДИЛИ ВСЕХ!", maxLineLength);
        // The greeting is only wrapped to count its lines. It is the start of the credits, so it
        // begins centred on screen.
        int linesCount = lines.length;
        String creditsText = "ПОЗДРАВЛЯЕМ!~ВЫ ПОБЕДИЛИ ВСЕХ!~~~~~~~~~~В РОЛЯХ:~~КАРЛСОН~ПОЧТАЛЬОН ПЕЧКИН~КОТ БУБЛЬГУМ~ПОПУГАЙ КЕША~ВИННИ ПУХ~ВОВКА С ТРИДЕСЯТОГО ЦАРСТВА~ПЯТАЧОК"
                + "~~AP~(\u0421) 2007~~ПРОДЮССЕР:~ПЕТРОВ АНТОН~~ТЕХНИЧЕСКАЯ ПОДДЕРЖКА:~ДЕНИС ОРЛОВ~~TEST LAB \u2013 DEMO SOFT~(\u0421) 2007"
                + "~~ИГРОВОЙ ДИЗАЙН:~ЗАЙЦЕВ ОЛЕГ~ЛЕБЕДЕВ ИГОРЬ~~ПРОГРАММИСТ:~МОРОЗОВ ПАВЕЛ~~ХУДОЖНИК:~МОРОЗОВА ЕЛЕНА~~МУЗЫКА:~ПОЛЯКОВ ЮРИЙ~~~~~~~~КОНЕЦ";
        String[] credits = core.wrapText(creditsText, maxLineLength);
        int creditCount = credits.length;
        int startY = (176 - linesCount*GameCore.smallFontHeight)/2;
        // Solves for the position of the last line: stopY + (creditCount-1)*h = (176-h)/2, so
        // scrolling stops with the final credit line centred.
        int stopY = (176 - GameCore.smallFontHeight)/2 - (creditCount - 1)*GameCore.smallFontHeight;
        int pause = 80;
        int stopFor = 0;
        boolean stop = false;
        int pressed = 0;
        core.resetKeys(false);
        timer.reset();
        boolean highlighted = false;
        do {
            timer.startFrame();
            pressed = core.getKeyStates();
            if ((pressed & (0x2000 | GameCanvas.FIRE_PRESSED)) != 0) {
                stop = true;
            }
            // blink the greeting, scroll the credits up, then hold the last screen
            if (stopFor > 0) {
                stopFor--;
                if (stopFor < 1) stop = true;
            } else if (pause > 0) {
                pause--;
                // Highlight is on for five iterations and off for five while the pause runs down.
                highlighted = (pause/5%2 == 0);
            } else {
                highlighted = false;
                if (startY > stopY) {
                    startY--;
                } else {
                    stopFor = 120;
                }
            }
            if (timer.isDrawFrame() && !stop) {
                graphics.setClip(0, 0, 132, 176);
                graphics.drawImage(endImage, 0, imgOffset, 0);
                int y = startY;
                for (int i = 0; i < creditCount; i++, y += GameCore.smallFontHeight) {
                    // Skips lines that lie wholly outside the picture band.
                    if (y > imgOffset - GameCore.smallFontHeight && y < clipBottom) {
                        core.drawText(credits[i], centerX, y, 0, graphics, highlighted, true);
                    }
                }
                graphics.setClip(0, 0, 132, 176);
                graphics.setColor(0x000000);
                // Black bars above and below the band hide any text drawn past its edges.
                graphics.fillRect(0, 0, 132, imgOffset);
                graphics.fillRect(0, clipBottom, 132, imgOffset);
                core.flushGraphics();
            }
            timer.endFrame();
        } while (!stop);
        System.gc();
        core.resetKeys(false);
    }

    /**
     * Returns the action code of the chosen item: 0 to continue, 1 for a new game, or 6 when the
     * player quits. It returns 0 straight away when a stage is pending after the scores screen.
     */
    public static final int show() {
        if (!MP.midlet.introShown) {
            // Only on the first run, before the intro, the player is asked whether to turn sound
            // on.
            boolean soundOn = GameCore.confirm("ВКЛЮЧИТЬ ЗВУК?", background);
            MP.sound = (byte)(soundOn ? 1 : 0);
        }
        if (GameCore.endingPending) {
            GameCore.music.load("/menu.mid");
            GameCore.music.play(0, 1, MP.sound);
            showEnding();
            GameCore.endingPending = false;
        }
        // A saved game keeps menuMode 0, which includes the continue entry. Otherwise menuMode 1
        // drops it.
        if (PlayerProfile.hasSavedGame(true)) {
            menuMode = 0;
        } else {
            menuMode = 1;
        }
        if (!MP.midlet.introShown) {
            showLogos();
            MP.midlet.introShown = true;
        }
        menuBackground = BaseCanvas.loadImage("/menubg2.png");
        // Any new score is inserted here. When it makes the table, the scores screen comes up
        // before the menu.
        newScoreIndex = insertScore();
        buildMenu();
        selected = 0;
        boolean stop = false;
        int pressed = 0;
        int prev = pressed;
        if (newScoreIndex > -1) {
            GameCore.music.load("/zavershenie_partii.mid");
            GameCore.music.play(0, 1, MP.sound);
            showScores();
            newScoreIndex = -1;
        }
        // a game is pending: skip the menu and go straight back to play
        if (GameCore.nextStage > -1) {
            GameCore.music.stop();
            core.showLoading(background, "ЗАГРУЗКА");
            return 0;
        }
        GameCore.music.load("/menu.mid");
        GameCore.music.play(0, 1, MP.sound);
        timer.reset();
        do {
            timer.startFrame();
            pressed = core.getKeyStates();
            // Besides edge changes, core.keyRepeated and core.keyEventPending also let a held or
            // queued key act again.
            if ((prev != pressed) || core.keyRepeated || core.keyEventPending) {
                if ((pressed & GameCanvas.UP_PRESSED) != 0) {
                    pickBallSprite();
                    selected--;
                    // The selection wraps around at both ends of the list.
                    if (selected < 0) selected += menuSize;
                }
                if ((pressed & GameCanvas.DOWN_PRESSED) != 0) {
                    pickBallSprite();
                    selected++;
                    if (selected >= menuSize) selected -= menuSize;
                }
                if ((pressed & (0x2000 | GameCanvas.FIRE_PRESSED)) != 0) {
                    // actions: 0 continue, 1 new game, 2 scores, 3 options, 4 help, 5 about
                    if (itemActions[selected] != 1 && itemActions[selected] != 0) {
                        if (itemActions[selected] == 2) {
                            showScores();
                        } else if (itemActions[selected] == 3) {
                            showOptions();
                        } else if (itemActions[selected] == 5) {
                            showText(LevelData.menuItems[5], "ИЗДАТЕЛЬ~ACME PUBLISHING.~~ALL RIGHTS RESERVED.~~ТЕХНИЧЕСКАЯ ПОДДЕРЖКА~SUPPORT@PUBLISHER.EXAMPLE~~ПРОДЮСЕР~ПЕТРОВ АНТОН~~QA~ОРЛОВ ДЕНИС~~РАЗРАБОТЧИК~DEMO SOFT~(\u0421)2007~ALL RIGHTS RESERVED.~WWW.DEMOSOFT.EXAMPLE~~ДИЗАЙН~ЗАЙЦЕВ ОЛЕГ~ЛЕБЕДЕВ ИГОРЬ~~ХУДОЖНИК~МОРОЗОВА ЕЛЕНА~~ПРОГРАММИСТ~МОРОЗОВ ПАВЕЛ~~МУЗЫКА~ПОЛЯКОВ ЮРИЙ", true);
                        } else if (itemActions[selected] == 4) {
                            showText(LevelData.menuItems[4], "УПРАВЛЕНИЕ:~~4,6-ПОВОРОТ КИЯ~5 - УДАР~ПРАВЫЙ СОФТКЕЙ-МЕНЮ ПАУЗЫ~~ ПРАВИЛА:~~ИГРА ВЕДЕТСЯ ДО ДВУХ ВЫИГРАННЫХ ИЛИ ПРОИГРАННЫХ ПАРТИЙ." +
                                    "~~В СЛУЧАЕ ПОБЕДЫ, ИГРОКУ ПРЕДОСТАВЛЯЕТСЯ ВОЗМОЖНОСТЬ СЫГРАТЬ С НОВЫМ МУЛЬТПЕРСОНАЖЕМ.~~ИГРОК ПЕРВЫМ ДОЛЖЕН ЗАБИТЬ ЧЕРНЫЙ ШАР. ДЛЯ ЭТОГО ЕМУ СЛЕДУЕТ СНАЧАЛА ЗАБИТЬ ВСЕ ШАРЫ СВОЕЙ ГРУППЫ.~~ОДИН ИЗ ИГРОКОВ ДОЛЖЕН ЗАБИТЬ ШАРЫ ГРУППЫ СПЛОШНОГО ЦВЕТА, А ДРУГОЙ - ПОЛОСАТЫЕ.~~ИГРОК, КОТОРЫЙ ЗАБЬЕТ ШАРЫ КАКОЙ-ЛИБО ГРУППЫ, А ЗАТЕМ ПРАВИЛЬНЫМ УДАРОМ ЗАБЬЕТ ЧЕРНЫЙ ШАР, ПОБЕЖДАЕТ В ПАРТИИ." +
                                    "~~ИГРА НАЧИНАЕТСЯ С УСТАНОВКИ БИТКА (БЕЛЫЙ ШАР) В НИЖНЕЙ ЧАСТИ СТОЛА. ЗАТЕМ ПРОИСХОДИТ РАЗБИТИЕ ПИРАМИДЫ ШАРОВ." +
                                    "~~ГРУППА ШАРОВ, КОТОРЫЕ ДОЛЖЕН ЗАБИВАТЬ ИГРОК, ОПРЕДЕЛЯЕТСЯ РАСЦВЕТКОЙ ПЕРВОГО ЗАБИТОГО ШАРА." +
                                    "~~ПРИ ВЫПОЛНЕНИИ ЛЮБОГО УДАРА БИТОК ДОЛЖЕН ВНАЧАЛЕ КОСНУТЬСЯ ШАРА СВОЕЙ ГРУППЫ (ЛЕГАЛЬНОГО ШАРА), А ЗАТЕМ В ЛУЗУ ДОЛЖЕН УПАСТЬ КАКОЙ-ЛИБО ПРИЦЕЛЬНЫЙ ШАР." +
                                    "~~В СЛУЧАЕ, ЕСЛИ ИГРОК ПРОМАХНУЛСЯ ПО ШАРУ, ПЕРВЫМ УДАРИЛ ШАР ЧУЖОЙ ГРУППЫ, ЗАБИЛ БЕЛЫЙ ИЛИ ЧУЖОЙ ШАР, ТО ХОД ПЕРЕХОДИТ К ОППОНЕНТУ." +
                                    "~~В СЛУЧАЕ, ЕСЛИ БЕЛЫЙ ШАР ЗАБИТ, ТО ХОД ПЕРЕХОДИТ К СОПЕРНИКУ И БЕЛЫЙ ШАР УСТАНАВЛИВАЕТСЯ НА СТОЛЕ В ЛЮБОМ МЕСТЕ НИЖЕ ЛИНИИ." +
                                    "~~ЕСЛИ ЧЕРНЫЙ ШАР БЫЛ ЗАБИТ ОДНИМ ИЗ ИГРАЮЩИХ ПРЕЖДЕВРЕМЕННО, ТО ПАРТИЯ СЧИТАЕТСЯ АВТОМАТИЧЕСКИ ВЫИГРАННОЙ ЕГО ОППОНЕНТОМ." +
                                    "~~ЗА КАЖДЫЕ УДАЧНЫЕ И НЕУДАЧНЫЕ УДАРЫ ИГРОК ПОЛУЧАЕТ ОЧКИ." +
                                    "~~РЕЗУЛЬТАТЫ ИГР СОХРАНЯЮТСЯ В ТАБЛИЦЕ РЕКОРДОВ.~", false);
                        }
                    } else if (itemActions[selected] == 0 || !PlayerProfile.hasSavedGame(true)
                            || GameCore.confirm("ТЕКУЩАЯ ИГРА БУДЕТ ПОТЕРЯНА. НАЧАТЬ НОВУЮ ИГРУ?", background)) {
                        GameCore.music.stop();
                        if (itemActions[selected] == 1) {
                            // Music was stopped above. If name entry is cancelled, the menu tune
                            // is reloaded and the loop goes on.
                            String newName = enterName(GameCore.playerName);
                            if (!nameEntryCancelled) {
                                GameCore.playerName = newName;
                                GameCore.saveSettings();
                                stop = true;
                            } else {
                                GameCore.music.load("/menu.mid");
                                GameCore.music.play(0, 1, MP.sound);
                            }
                        } else {
                            stop = true;
                        }
                    }
                }
                if ((pressed & 0x4000) != 0
                        && GameCore.confirm("ВЫЙТИ ИЗ ИГРЫ?", background)) {
                    stop = true;
                    // 255 marks the exit choice
                    selected = 255;
                }
                prev = pressed;
            }
            // The balls advance every iteration, including ones where the timer skips drawing.
            animateBalls();
            if (core.hidden) {
                restartMusic();
            }
            // The last frame is not drawn once stop is set, so whatever screen comes next is not
            // overwritten.
            if (timer.isDrawFrame() && !stop) {
                drawMenu();
            }
            timer.endFrame();
        } while (!stop);
        GameCore.music.stop();
        // The loading screen is shown only when a game is starting or continuing.
        if (selected != 255 && (itemActions[selected] == 1 || itemActions[selected] == 0)) {
            core.showLoading(background, "ЗАГРУЗКА");
        }
        if (selected == 255) {
            return 6;
        } else {
            return itemActions[selected];
        }
    }
}
