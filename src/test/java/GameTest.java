/*
 * Drives the whole MIDlet through its screens in a headless emulator and checks the static state
 * the screens leave behind. Each step injects a key press and release on the canvas and waits,
 * through the canvas's private latch field, until the game loop has read it. A new MainMenu.scores
 * array together with the timer's private frame end shows that a fresh menu is running. keyLatch
 * sorts before test01 and textRules after test11, so both run outside the menu sequence.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Plays the game in MicroEmulator without a window, pressing keys on the game canvas as a user
 * does. The tests run in order, each leaving the game in the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * Key codes passed straight to keyPressed; -6 and -7 are the soft keys BaseCanvas maps to
     * 0x2000 and 0x4000, the rest go through the canvas's game-action mapping.
     */
    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static Field latchedKeys, frameEnd;

    @BeforeClass
    public static void startGame() throws Exception {
        // latchedKeys shows when a tap has been consumed, frameEnd when a screen's frame loop is
        // running.
        latchedKeys = BaseCanvas.class.getDeclaredField("latchedKeys");
        latchedKeys.setAccessible(true);
        frameEnd = FrameTimer.class.getDeclaredField("frameEnd");
        frameEnd.setAccessible(true);
        org.microemu.app.Headless.main(new String[] {"--propertiesjad", "MP.jad", "--appclassloader", "system", "MP"});
        // The emulator starts the MIDlet asynchronously, so the test waits until startApp has
        // published the canvas.
        waitFor("the game canvas", () -> MP.main != null);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        // Polls every 20 ms for up to 15 s; the extra 400 ms after success gives the game time to
        // act on the change before the next step.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            sleep(20);
        }
        sleep(400);
    }

    /** A private field the game keeps, read as a number. */
    static long read(Field field, Object owner) {
        try {
            return field.getLong(owner);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Taps each key and waits until the game has read it. */
    static void press(int... keys) {
        for (int key : keys) {
            // Press and release come together, so heldKeys is already clear and only the latch
            // carries the tap; getKeyStates clears the latch, which marks the key as read.
            MP.main.keyPressed(key);
            MP.main.keyReleased(key);
            waitFor("the key to be read", () -> read(latchedKeys, MP.main) == 0);
        }
    }

    /** Waits until show() has returned and a new menu runs its first screen's frames, past its key reset. */
    static void waitForNewMenu(Object oldMenu) {
        // Each menu gets a new scores array, so a different reference means a new menu was built;
        // frameEnd ahead of now means its timer has started a frame.
        waitFor("a new menu", () -> MainMenu.scores != null && MainMenu.scores != oldMenu
                && read(frameEnd, MainMenu.timer) > System.currentTimeMillis());
    }

    /** From the menu with "НОВАЯ ИГРА" selected: name entry, ДАЛЕЕ, level select. */
    static void openLevelSelect() {
        press(FIRE);
        press(LEFT_SOFT);
        waitFor("level select", () -> LevelSelectScreen.menu != null);
    }

    /** What the canvas shows. */
    static int[] screen() {
        try {
            // Reads the emulator GameCanvas's private off-screen image, which holds what the game
            // last drew, as 132 by 176 RGB values.
            Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
            buffer.setAccessible(true);
            int[] rgb = new int[132 * 176];
            ((Image) buffer.get(MP.main)).getRGB(rgb, 0, 132, 0, 0, 132, 176);
            return rgb;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void saveGame() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("MPOOL.SavedGame", true);
        // One byte is enough, since hasSavedGame only checks that the store holds a record.
        rs.addRecord(new byte[] {1}, 0, 1);
        rs.closeRecordStore();
    }

    @Test
    public void test01SoundQuestionThenMenu() {
        // More than one distinct colour means the first screen has been drawn.
        waitFor("the sound question", () -> Arrays.stream(screen()).distinct().count() > 1);
        // The right soft key answers the sound question with no, leaving MP.sound at 0.
        press(RIGHT_SOFT);
        waitFor("the menu", () -> MainMenu.menuBackground != null);
        assertEquals(0, MP.sound);
        assertTrue(MP.midlet.introShown);
    }

    @Test
    public void test02MenuWithoutSavedGame() {
        // Without a saved game the menu has five items, since continue is left out.
        assertEquals(5, MainMenu.menuSize);
        assertEquals("НОВАЯ ИГРА", MainMenu.itemNames[0]);
        // Selection wraps: UP from item 0 goes to item 4, and DOWN from 4 back to 0.
        press(UP);
        assertEquals(4, MainMenu.selected);
        press(DOWN);
        assertEquals(0, MainMenu.selected);
    }

    @Test
    public void test03NewGameNameEntry() {
        Object menu = MainMenu.scores;
        press(FIRE);
        // ДАЛЕЕ is refused while the name is empty
        press(LEFT_SOFT);
        // А, Б, then ^ in the last cell deletes Б
        press(FIRE, RIGHT, FIRE, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
        // Still in name entry after the grid input.
        assertNull(LevelSelectScreen.menu);
        press(LEFT_SOFT);
        waitFor("level select", () -> LevelSelectScreen.menu != null);
        assertEquals("А", GameCore.playerName);
        // Clearing the name before loading shows that it came back from the record store.
        GameCore.playerName = "";
        GameCore.loadSettings();
        assertEquals("А", GameCore.playerName);
        press(RIGHT_SOFT);
        waitForNewMenu(menu);

        // МЕНЮ cancels name entry and keeps the name
        menu = MainMenu.scores;
        press(FIRE, FIRE, RIGHT_SOFT, DOWN);
        assertEquals("А", GameCore.playerName);
        assertSame(menu, MainMenu.scores);
        assertEquals(1, MainMenu.selected);
        press(UP);
    }

    @Test
    public void test04LevelSelect() {
        GameCore.levelUnlocked[0] = GameCore.levelUnlocked[1] = true;
        Object menu = MainMenu.scores;
        openLevelSelect();
        press(RIGHT_SOFT);
        waitForNewMenu(menu);
        // -1 records that the screen was left without choosing a level.
        assertEquals(-1, LevelSelectScreen.selectedIndex);

        menu = MainMenu.scores;
        openLevelSelect();
        press(RIGHT, RIGHT, RIGHT, FIRE);
        waitForNewMenu(menu);
        assertEquals(2, LevelSelectScreen.selectedIndex);

        // confirm during a slide keeps the card shown; the next level select starts at level 0
        menu = MainMenu.scores;
        openLevelSelect();
        slideThenPress(4, FIRE);
        waitForNewMenu(menu);
        assertEquals(0, LevelSelectScreen.selectedIndex);
        menu = MainMenu.scores;
        openLevelSelect();
        assertEquals(0, LevelSelectScreen.selectedIndex);
        press(RIGHT_SOFT);
        waitForNewMenu(menu);

        // back on the frame that ends a slide cancels
        menu = MainMenu.scores;
        openLevelSelect();
        slideThenPress(1, RIGHT_SOFT);
        waitForNewMenu(menu);
        assertEquals(-1, LevelSelectScreen.selectedIndex);
    }

    /** Starts a slide to the right and presses the key as the slide reaches the frame. */
    static void slideThenPress(int frame, int key) {
        // Raw press and release without waiting, then polling every millisecond, so the next key
        // arrives while the slide is at the wanted frame.
        MP.main.keyPressed(RIGHT);
        MP.main.keyReleased(RIGHT);
        long end = System.currentTimeMillis() + 15000;
        while (LevelSelectScreen.slideDirection == 0 || LevelSelectScreen.slideFrame != frame) {
            if (System.currentTimeMillis() > end) fail("no slide");
            sleep(1);
        }
        press(key);
    }

    @Test
    public void test05ContinueSavedGame() throws Exception {
        // With a saved game, НОВАЯ ИГРА first asks whether to give it up.
        saveGame();
        Object menu = MainMenu.scores;
        // НЕТ to losing the saved game keeps the menu
        press(FIRE, RIGHT_SOFT, DOWN);
        assertSame(menu, MainMenu.scores);
        assertEquals(1, MainMenu.selected);
        // ДА, then ДАЛЕЕ in name entry
        press(UP, FIRE, LEFT_SOFT, LEFT_SOFT);
        waitFor("level select", () -> LevelSelectScreen.menu != null);
        press(RIGHT_SOFT);
        waitForNewMenu(menu);
        assertEquals(6, MainMenu.menuSize);
        assertEquals("ПРОДОЛЖИТЬ", MainMenu.itemNames[0]);

        menu = MainMenu.scores;
        press(FIRE);
        waitForNewMenu(menu);
        // Choosing ПРОДОЛЖИТЬ returns to a new menu without opening level select.
        assertNull(LevelSelectScreen.menu);
    }

    @Test
    public void test06HighScores() {
        assertEquals("ИГРОК 1", MainMenu.scoreNames[0]);
        assertArrayEquals(new int[] {6, 5, 4, 3, 2, 1}, MainMenu.scores);
        PlayerProfile.score = 3;
        Object menu = MainMenu.scores;
        press(FIRE);
        waitForNewMenu(menu);
        assertEquals(0, PlayerProfile.score);
        // A score of 3 goes after the existing 3, at index 4, and PlayerProfile.score is cleared
        // so it is entered only once.
        assertEquals(4, MainMenu.newScoreIndex);
        press(RIGHT_SOFT);

        menu = MainMenu.scores;
        press(FIRE);
        waitForNewMenu(menu);
        // The old last entry, 1, dropped off the end, and the earlier 3 kept index 3.
        assertArrayEquals(new int[] {6, 5, 4, 3, 3, 2}, MainMenu.scores);
        assertEquals("А", MainMenu.scoreNames[4]);
        assertEquals("ИГРОК 4", MainMenu.scoreNames[3]);
    }

    @Test
    public void test07PendingStage() {
        GameCore.nextStage = 0;
        PlayerProfile.score = 50;
        Object menu = MainMenu.scores;
        press(FIRE);
        waitForNewMenu(menu);
        // fire on the scores screen goes back to play: show() returns at once while the stage is pending
        Object scoresScreen = MainMenu.scores;
        press(FIRE);
        waitFor("play", () -> MainMenu.scores != scoresScreen);
        // Clearing the stage lets the next show stay in the menu.
        GameCore.nextStage = -1;
        waitForNewMenu(scoresScreen);

        GameCore.nextStage = 0;
        PlayerProfile.score = 60;
        menu = MainMenu.scores;
        press(FIRE);
        waitForNewMenu(menu);
        // МЕНЮ drops the stage and opens the menu
        menu = MainMenu.scores;
        press(RIGHT_SOFT, DOWN);
        assertEquals(-1, GameCore.nextStage);
        assertSame(menu, MainMenu.scores);
        assertEquals(1, MainMenu.selected);
        press(UP);
    }

    @Test
    public void test08Options() {
        press(DOWN, DOWN, DOWN, FIRE);
        // Toggles the first three options: sound from 0 to 1, replic from 1 to 0, aimtype from 0
        // to 1.
        press(FIRE, DOWN, FIRE, DOWN, FIRE);
        assertEquals(1, MP.sound);
        press(RIGHT_SOFT);
        assertEquals(0, MP.replic);
        assertEquals(1, MP.aimtype);
        // Overwriting the values before loadSettings shows they were saved when the options screen
        // closed.
        MP.replic = 1;
        MP.aimtype = 0;
        MP.sound = 0;
        GameCore.loadSettings();
        assertEquals(0, MP.replic);
        assertEquals(1, MP.aimtype);
        assertEquals(1, MP.sound);
        press(UP, UP, UP);
    }

    @Test
    public void test09HelpAndAbout() throws Exception {
        Object menu = MainMenu.scores;
        // The version comes from the MP.jad the emulator was started with.
        assertEquals("1.0.0", MP.midlet.getAppProperty("MIDlet-Version"));
        for (int item = 4; item <= 5; item++) {
            // Item 4 is reached by four DOWN presses and item 5 by five, each from item 0.
            for (int i = 0; i < item; i++) press(DOWN);
            press(FIRE);
            int[] page = screen();
            // Holding DOWN for half a second, rather than tapping it, gives the text time to
            // scroll.
            MP.main.keyPressed(DOWN);
            sleep(500);
            MP.main.keyReleased(DOWN);
            sleep(200);
            assertFalse("the text scrolls", Arrays.equals(page, screen()));
            press(FIRE);
            assertEquals(item, MainMenu.selected);
            press(DOWN);
            assertEquals((item + 1) % 6, MainMenu.selected);
            while (MainMenu.selected != 0) press(DOWN);
        }
        assertSame(menu, MainMenu.scores);
    }

    @Test
    public void test10Ending() {
        GameCore.endingPending = true;
        Object menu = MainMenu.scores;
        press(FIRE);
        waitForNewMenu(menu);
        sleep(1000);
        // The ending stays pending until a key is pressed on it.
        assertTrue(GameCore.endingPending);
        press(FIRE);
        assertFalse(GameCore.endingPending);
        waitForNewMenu(menu);
    }

    @Test
    public void test11Exit() {
        Object menu = MainMenu.scores;
        // The first right soft key opens the exit question and the second declines it.
        press(RIGHT_SOFT, RIGHT_SOFT, DOWN);
        assertSame(menu, MainMenu.scores);
        assertEquals(1, MainMenu.selected);
        press(RIGHT_SOFT, LEFT_SOFT);
        // Accepting with the left soft key ends the game, and MainMenu.core is cleared; the later
        // check shows it stays null.
        waitFor("the end", () -> MainMenu.core == null);
        sleep(1000);
        assertNull(MainMenu.core);
    }

    @Test
    public void textRules() {
        // Each '~' ends a line and the end of the text adds one more, so "А~~Б~" gives four lines.
        assertArrayEquals(new String[] {"А", "", "Б", ""}, MP.main.wrapText("А~~Б~", 100));
        int w = GameCore.smallFontWidths[0];
        assertArrayEquals(new String[] {"ААА", "ББ В"}, MP.main.wrapText("ААА ББ В", 4 * w + 3));
        // Ten letters at four per line break inside the word as 4, 4 and 2.
        assertArrayEquals(new String[] {"АААА", "АААА", "АА"}, MP.main.wrapText("АААААААААА", 4 * w));
        // The space, absent from the charset, counts 3 pixels.
        assertEquals(3 * w + 3, GameCore.stringWidth("АБ В", GameCore.smallFont, GameCore.SMALL_CHARS, GameCore.smallFontWidths, 3));
    }

    @Test
    public void keyLatch() {
        // A separate canvas, so the game's keys are untouched.
        BaseCanvas canvas = new BaseCanvas();
        canvas.keyPressed(FIRE);
        canvas.keyReleased(FIRE);
        // The latch keeps the released FIRE for exactly one read.
        assertEquals(GameCanvas.FIRE_PRESSED, canvas.getKeyStates());
        assertEquals(0, canvas.getKeyStates());
        canvas.keyPressed(RIGHT_SOFT);
        // A held key shows on every read, while keyEventPending is true only on the first read
        // after the press.
        assertEquals(0x4000, canvas.getKeyStates());
        assertTrue(canvas.keyEventPending);
        assertEquals(0x4000, canvas.getKeyStates());
        assertFalse(canvas.keyEventPending);
        // After the reset the still-held key no longer shows.
        canvas.resetKeys(false);
        assertEquals(0, canvas.getKeyStates());
    }
}
