/*
 * Runs a level-selection screen on a 132x176 display. The constructor loads the images and builds
 * a scrolling text menu. selectLevel then runs a frame-timed input loop that slides between
 * character cards, and draw renders either a still card with arrows, title, description and stars,
 * or two cards in mid-slide. All state is static and shared, so the constructor must run before
 * selectLevel, and release drops the images and menu afterwards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class LevelSelectScreen {
    public static GameCore canvas;
    public static Graphics graphics;
    public static TextMenu menu;
    public static Image menuBackground;
    public static Image bevelImage;
    public static Image arrowImage;
    public static int arrowHalfWidth;
    public static Image[] characterImages;
    public static Image logoImage;
    public static Image starImage;
    public static int starWidth;
    public static FrameTimer frameTimer;
    public static int slideDirection;
    public static int slideFrame;
    public static int maxIndex = 7;
    public static int selectedIndex;
    public static int targetIndex;

    public LevelSelectScreen() {
        canvas = MP.main;
        graphics = canvas.graphics;
        // the highest selectable entry is the first one that is still locked
        maxIndex = 6;
        for (int level = 0; level < 7; level++) {
            if (!GameCore.levelUnlocked[level]) {
                maxIndex = level;
                break;
            }
        }
        menuBackground = BaseCanvas.loadImage("/menubg.png");
        // The logo is optional: if creation fails it stays null and draw skips it.
        try {
            logoImage = Image.createImage("/ch_logo.png");
        } catch (Exception exception) {
            logoImage = null;
        }
        bevelImage = BaseCanvas.loadImage("/ch_bevel.png");
        arrowImage = BaseCanvas.loadImage("/ch_arrow.png");
        // The arrow image holds both arrows side by side, and draw clips to one half of it per
        // side.
        arrowHalfWidth = arrowImage.getWidth() / 2;
        characterImages = new Image[7];
        for (int index = 0; index < 7; index++) {
            characterImages[index] = BaseCanvas.loadImage("/ch" + index + ".png");
        }
        starImage = BaseCanvas.loadImage("/star.png");
        starWidth = starImage.getWidth();
        menu = new TextMenu(GameCore.smallFont, GameCore.SMALL_CHARS, GameCore.smallFontWidths, GameCore.smallFontOffsets, GameCore.smallFontHeight, 3, 94, 1, menuBackground, -19, -136);
        frameTimer = new FrameTimer(20);
    }

    public static final void release() {
        starImage = null;
        menuBackground = null;
        logoImage = null;
        bevelImage = null;
        arrowImage = null;
        for (int index = 0; index < 7; index++) {
            characterImages[index] = null;
        }
        characterImages = null;
        canvas = null;
        graphics = null;
        // The menu is dereferenced here, so release only works after the constructor has run.
        menu.release();
        menu = null;
        frameTimer = null;
    }

    private static void draw() {
        // The clip is reset to the full screen first, since the arrow drawing of the previous
        // frame narrowed it.
        graphics.setClip(0, 0, 132, 176);
        graphics.drawImage(menuBackground, 0, 0, 0);
        if (logoImage != null)
            graphics.drawImage(logoImage, 22, 6, 0);
        if (slideDirection == 0) {
            graphics.drawImage(characterImages[selectedIndex], 36, 64, 0);
            graphics.drawImage(bevelImage, 29, 58, 0);
            // left arrow uses the left half of the image, right arrow the right half
            for (int side = 0; side < 2; side++) {
                if ((side == 0 && selectedIndex > 0) || (side == 1 && selectedIndex < maxIndex)) {
                    graphics.setClip(AnimationTables.arrowX[side], 87, arrowHalfWidth, arrowImage.getHeight());
                    // For side 0 the image's left half falls inside the clip; for side 1 the image
                    // is shifted left by half its width, so its right half shows instead.
                    graphics.drawImage(arrowImage, AnimationTables.arrowX[side] - arrowHalfWidth * side, 87, 0);
                }
            }
            canvas.drawText(LevelData.titles[selectedIndex], 66, 45, 1, graphics, false, true);
            graphics.setClip(0, 0, 132, 176);
            graphics.drawImage(menu.image, 19, 136, 0);
            int starCount = selectedIndex + 1;
            // The stars are centred; with starWidth 10 and index 2, three stars start at
            // (132-30)/2 = 51.
            int starX = (132 - starWidth * starCount) / 2;
            for (int star = 0; star < starCount; star++) {
                graphics.drawImage(starImage, starX, 149, 0);
                starX += starWidth;
            }
            canvas.drawSoftKey(graphics, "ИГРАТЬ", true, 176);
            canvas.drawSoftKey(graphics, "МЕНЮ", false, 176);
        } else {
            int currentX;
            int targetX;
            if (slideDirection < 0) {
                // slideFrame counts down before each draw, so draw sees values 5 to 1. For a left
                // slide, frame 5 gives currentX 51 and targetX -81, and frame 1 gives 139 and 7,
                // just short of the still position 29.
                currentX = 29 + 132 * (6 - slideFrame) / 6;
                targetX = 29 - 132 * slideFrame / 6;
            } else {
                currentX = 29 - 132 * (6 - slideFrame) / 6;
                targetX = 29 + 132 * slideFrame / 6;
            }
            // The narrower clip hides card edges past the screen margins during the slide.
            graphics.setClip(5, 0, 122, 176);
            // The +7 keeps the card at the same offset from its bevel as the still layout (36
            // against 29).
            graphics.drawImage(characterImages[selectedIndex], currentX + 7, 64, 0);
            graphics.drawImage(characterImages[targetIndex], targetX + 7, 64, 0);
            graphics.drawImage(bevelImage, currentX, 58, 0);
            graphics.drawImage(bevelImage, targetX, 58, 0);
        }
        canvas.flushGraphics();
    }

    /** Runs the selection loop; returns the chosen index, or -1 when cancelled. */
    public static final int selectLevel(int index) {
        selectedIndex = index;
        slideDirection = 0;
        menu.setText(LevelData.descriptions[selectedIndex]);
        int done = 0;
        frameTimer.reset();
        int lastKeys = 0;
        do {
            frameTimer.startFrame();
            int direction = 0;
            int keyStates;
            // Keys act only when the state changes, so a held key fires once; a release is also a
            // change but sets nothing.
            if ((keyStates = canvas.getKeyStates()) != lastKeys) {
                // confirm
                if ((keyStates & (0x2000 | GameCanvas.FIRE_PRESSED)) != 0)
                    done = 1;
                // back
                if ((keyStates & 0x4000) != 0) {
                    selectedIndex = -1;
                    done = 1;
                }
                // If left and right are both held, right wins because it is checked last.
                if ((keyStates & GameCanvas.LEFT_PRESSED) != 0)
                    direction = -1;
                if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0)
                    direction = 1;
                lastKeys = keyStates;
            }
            // Direction input is ignored while a slide is running.
            if (slideDirection != 0) {
                slideFrame--;
                if (slideFrame < 1 && selectedIndex != -1) {
                    slideDirection = 0;
                    // The index switches only after the last slide frame, so draw() keeps the old
                    // card and text until then. Back on that frame keeps the -1.
                    selectedIndex = targetIndex;
                    menu.setText(LevelData.descriptions[selectedIndex]);
                }
            } else if (direction != 0) {
                slideDirection = direction;
                slideFrame = 6;
                // At either end of the range the slide is cancelled and nothing moves.
                if (slideDirection < 0 && selectedIndex > 0)
                    targetIndex = selectedIndex - 1;
                else if (slideDirection > 0 && selectedIndex < maxIndex)
                    targetIndex = selectedIndex + 1;
                else
                    slideDirection = 0;
            } else if (!menu.isScrollDone())
                menu.scroll();
            // Drawing is skipped on the exiting frame, so a selectedIndex of -1 never reaches the
            // image and title arrays.
            if (frameTimer.isDrawFrame() && done == 0)
                draw();
            frameTimer.endFrame();
        } while (done == 0);
        // The loading screen appears only when a level was chosen, not on back.
        if (selectedIndex != -1)
            canvas.showLoading(menuBackground, "ЗАГРУЗКА");
        return selectedIndex;
    }
}
