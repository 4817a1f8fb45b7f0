/*
 * Runs the game's screens on its own thread and gives them bitmap text, dialogs and stored
 * settings. run loads the settings, then loops through the main menu, opening level select for
 * action 1 and ending the MIDlet for action 6. Text is measured by stringWidth and wrap using the
 * width tables. It is drawn by drawGlyphs, which clips the font image to one glyph at a time. The
 * fonts, settings and match state are static and shared by every screen, and the font images exist
 * only once the constructor has run.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas: bitmap fonts, text and dialogs, the settings, the state the match code
 * leaves for the menus, and the thread that runs the screens.
 */
public final class GameCore extends BaseCanvas implements Runnable {
    /**
     * A character's index in this string is its index in the width and offset tables; a character
     * absent from it, including the space, is drawn as blank space.
     */
    public static final String SMALL_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,?!\"()/:;@_-АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ^";
    public static final String BIG_CHARS = "АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ";
    // Each font image holds its glyphs in one row, and the highlighted glyphs in a second row below.
    public static Image smallFont;
    public static int smallFontHeight = 8;
    public static int[] smallFontWidths = new int[SMALL_CHARS.length()];
    public static int[] smallFontOffsets = new int[SMALL_CHARS.length()];
    public static Image bigFont;
    public static int bigFontHeight = 10;
    public static int[] bigFontWidths = new int[BIG_CHARS.length()];
    public static int[] bigFontOffsets = new int[BIG_CHARS.length()];

    public static MusicPlayer music = new MusicPlayer();
    // set by the match code
    public static boolean[] levelUnlocked = new boolean[7];
    public static int nextStage = -1;
    public static boolean endingPending;
    public static String playerName = "";

    static {
        // Every glyph has the same width, so glyph i starts at i times that width in the image:
        // with 6-pixel small glyphs, index 2 starts at x 12.
        for (int i = 0; i < SMALL_CHARS.length(); i++) {
            smallFontWidths[i] = 6;
            smallFontOffsets[i] = 6 * i;
        }
        for (int i = 0; i < BIG_CHARS.length(); i++) {
            bigFontWidths[i] = 8;
            bigFontOffsets[i] = 8 * i;
        }
    }

    /**
     * Loads both fonts into static fields, so no text can be drawn before one GameCore exists.
     */
    public GameCore() {
        smallFont = loadImage("/font_small.png");
        bigFont = loadImage("/font_big.png");
    }

    public void run() {
        loadSettings();
        while (true) {
            new MainMenu();
            int action = MainMenu.show();
            MainMenu.release();
            // Action 6 ends the MIDlet and this thread; every other action leads back to a fresh
            // menu on the next pass.
            if (action == 6) {
                MP.midlet.notifyDestroyed();
                return;
            }
            // The match that follows a chosen level, or action 0, is not part of this program.
            if (action == 1) {
                new LevelSelectScreen();
                LevelSelectScreen.selectLevel(0);
                LevelSelectScreen.release();
            }
        }
    }

    /** The text's width; a character the font lacks, such as a space, is spaceWidth wide. */
    public static int stringWidth(String text, Image font, String charset, int[] widths, int spaceWidth) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            // indexOf gives -1 for a character the charset lacks, which then counts spaceWidth:
            // with 6-pixel glyphs and spaceWidth 3, "АБ В" measures 6+6+3+6 = 21.
            int glyph = charset.indexOf(text.charAt(i));
            width += glyph < 0 ? spaceWidth : widths[glyph];
        }
        return width;
    }

    public static void drawGlyphs(Graphics g, String text, int x, int y, Image font, String charset, int[] widths,
            int[] offsets, int height, int spaceWidth, boolean highlighted) {
        for (int i = 0; i < text.length(); i++) {
            int glyph = charset.indexOf(text.charAt(i));
            if (glyph < 0) {
                x += spaceWidth;
            } else {
                // The clip limits the draw to this glyph's cell, and the image is shifted left by
                // the glyph's offset so that cell lands at x. The clip stays set afterwards, which
                // is why showLoading, confirm and TextMenu set it again before drawing a
                // background.
                g.setClip(x, y, widths[glyph], height);
                // For highlighted text the image moves up one glyph height, bringing the second
                // row into the clipped cell.
                g.drawImage(font, x - offsets[glyph], highlighted ? y - height : y, Graphics.TOP | Graphics.LEFT);
                x += widths[glyph];
            }
        }
    }

    /** Font 0 is the small font, 1 the big one; centred takes x as the text's centre. */
    public void drawText(String text, int x, int y, int font, Graphics g, boolean highlighted, boolean centred) {
        Image image = font == 0 ? smallFont : bigFont;
        String charset = font == 0 ? SMALL_CHARS : BIG_CHARS;
        int[] widths = font == 0 ? smallFontWidths : bigFontWidths;
        if (centred) x -= stringWidth(text, image, charset, widths, 3) / 2;
        drawGlyphs(g, text, x, y, image, charset, widths, font == 0 ? smallFontOffsets : bigFontOffsets,
                font == 0 ? smallFontHeight : bigFontHeight, 3, highlighted);
    }

    /** Splits the text at each '~' and wraps its words to maxWidth in the given font. */
    public static String[] wrap(String text, int maxWidth, String charset, int[] widths, int spaceWidth) {
        Vector lines = new Vector();
        String line = "";
        // The loop runs one step past the end and treats it as '~', so the last line is always
        // added; text ending in '~' therefore gets an empty last line.
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '~';
            if (c == '~') {
                lines.addElement(line.trim());
                line = "";
            } else {
                line += c;
                if (stringWidth(line.trim(), null, charset, widths, spaceWidth) > maxWidth) {
                    // Break after the last space, or inside a word too long for a line.
                    int cut = line.trim().lastIndexOf(' ') > 0 ? line.lastIndexOf(' ') : line.length() - 1;
                    lines.addElement(line.substring(0, cut).trim());
                    line = line.substring(cut);
                }
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public String[] wrapText(String text, int maxWidth) {
        return wrap(text, maxWidth, SMALL_CHARS, smallFontWidths, 3);
    }

    public void drawSoftKey(Graphics g, String label, boolean left, int screenHeight) {
        int x = left ? 2 : 130 - stringWidth(label, smallFont, SMALL_CHARS, smallFontWidths, 3);
        drawText(label, x, screenHeight - smallFontHeight - 2, 0, g, false, false);
    }

    public void showLoading(Image background, String text) {
        // Resets the clip left by earlier glyph drawing so the whole background shows, then
        // centres the big-font text on the 176-pixel height.
        graphics.setClip(0, 0, 132, 176);
        graphics.drawImage(background, 0, 0, 0);
        drawText(text, 66, (176 - bigFontHeight) / 2, 1, graphics, false, true);
        flushGraphics();
    }

    /** Asks a yes/no question: the left soft key or fire answers yes, the right soft key no. */
    public static boolean confirm(String question, Image background) {
        GameCore core = MP.main;
        String[] lines = core.wrapText(question, 120);
        // Centres the wrapped block: three 8-pixel lines give top (176 - 24) / 2 = 76.
        int top = (176 - lines.length * smallFontHeight) / 2;
        int keys;
        // Clearing keys first keeps a press that opened the dialog, such as fire, from answering
        // it at once; clearing after the loop keeps the answer from reaching the next screen.
        core.resetKeys(false);
        do {
            core.graphics.setClip(0, 0, 132, 176);
            core.graphics.drawImage(background, 0, 0, 0);
            for (int i = 0; i < lines.length; i++) {
                core.drawText(lines[i], 66, top + i * smallFontHeight, 0, core.graphics, false, true);
            }
            core.drawSoftKey(core.graphics, "ДА", true, 176);
            core.drawSoftKey(core.graphics, "НЕТ", false, 176);
            core.flushGraphics();
            waitFrame();
            keys = core.getKeyStates();
        } while ((keys & (0x2000 | FIRE_PRESSED | 0x4000)) == 0);
        core.resetKeys(false);
        // Any answer without the right soft key bit is yes, so fire and the right soft key in one
        // frame count as no.
        return (keys & 0x4000) == 0;
    }

    public static void saveSettings() {
        try {
            // Record layout, which loadSettings reads in the same order: the name as UTF, then
            // sound, replic and aimtype as one byte each.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(playerName);
            out.writeByte(MP.sound);
            out.writeByte(MP.replic);
            out.writeByte(MP.aimtype);
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("MPOOL.Settings", true);
            // The store keeps one record; RMS numbers records from 1, so an existing record is
            // overwritten rather than a second one added.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static void loadSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore("MPOOL.Settings", false);
            // A missing store throws here, so a first run keeps the defaults; a short record stops
            // at the failing read and keeps the values read before it.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            rs.closeRecordStore();
            playerName = in.readUTF();
            MP.sound = in.readByte();
            MP.replic = in.readByte();
            MP.aimtype = in.readByte();
        } catch (Exception e) {
        }
    }
}
