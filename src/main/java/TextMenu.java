/*
 * Renders wrapped text into its own image, which a screen then draws. setText wraps the text to
 * the box width and draws it from the top; each scroll call either waits or moves it one pixel,
 * and isScrollDone reports when the last line is in view. Every redraw first paints the background
 * at the given offset, so the box shows the picture behind it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A box of text lines over a copy of the screen's background; longer text scrolls up through it. */
public final class TextMenu {
    public Image image;
    private Image font;
    private String charset;
    private int[] widths;
    private int[] offsets;
    private int lineHeight;
    private int spaceWidth;
    private int width;
    private Image background;
    private int backgroundX;
    private int backgroundY;
    private String[] lines;
    private int scrollY;
    private int pause;

    public TextMenu(Image font, String charset, int[] widths, int[] offsets, int lineHeight, int spaceWidth,
            int width, int lineCount, Image background, int backgroundX, int backgroundY) {
        this.font = font;
        this.charset = charset;
        this.widths = widths;
        this.offsets = offsets;
        this.lineHeight = lineHeight;
        this.spaceWidth = spaceWidth;
        this.width = width;
        this.background = background;
        this.backgroundX = backgroundX;
        this.backgroundY = backgroundY;
        // The height holds lineCount lines; text beyond that shows only by scrolling.
        image = Image.createImage(width, lineHeight * lineCount);
    }

    public void setText(String text) {
        lines = GameCore.wrap(text, width, charset, widths, spaceWidth);
        scrollY = 0;
        pause = 0;
        draw();
    }

    public boolean isScrollDone() {
        // With 8-pixel lines and a 32-pixel image, six lines are done at scrollY 16; text that
        // fits is done at once.
        return scrollY + image.getHeight() >= lines.length * lineHeight;
    }

    /** Moves the text up one pixel; each line rests a second in view before it moves on. */
    public void scroll() {
        // At each line boundary the first 19 calls only count, and the 20th moves the text on.
        if (scrollY % lineHeight == 0 && ++pause < 20) return;
        pause = 0;
        scrollY++;
        draw();
    }

    private void draw() {
        Graphics g = image.getGraphics();
        g.setClip(0, 0, width, image.getHeight());
        g.drawImage(background, backgroundX, backgroundY, 0);
        for (int i = 0; i < lines.length; i++) {
            GameCore.drawGlyphs(g, lines[i], 0, i * lineHeight - scrollY, font, charset, widths, offsets, lineHeight,
                    spaceWidth, false);
        }
    }

    public void release() {
        image = null;
        font = null;
        background = null;
        lines = null;
    }
}
