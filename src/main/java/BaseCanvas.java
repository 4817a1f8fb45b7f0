import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The full-screen canvas the screens draw on. getKeyStates() reports the GameCanvas bits plus
 * 0x2000 for the left soft key and 0x4000 for the right one.
 */
public class BaseCanvas extends GameCanvas {
    public Graphics graphics;
    public boolean keyRepeated;
    public boolean keyEventPending;
    public boolean hidden;
    private final Random rnd = new Random();
    private int heldKeys;
    private int latchedKeys;
    private boolean repeatSeen;
    private boolean pressSeen;

    public BaseCanvas() {
        super(false);
        setFullScreenMode(true);
        graphics = getGraphics();
    }

    public static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (IOException e) {
            throw new RuntimeException(name);
        }
    }

    public static void waitFrame() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
        }
    }

    public int random(int n) {
        return rnd.nextInt(n);
    }

    private int keyBit(int keyCode) {
        if (keyCode == -6) return 0x2000;
        if (keyCode == -7) return 0x4000;
        int action = getGameAction(keyCode);
        return action == 0 ? 0 : 1 << action;
    }

    /** A key counts from its press until its release; a press released before this call shows once. */
    public synchronized int getKeyStates() {
        int keys = heldKeys | latchedKeys;
        latchedKeys = 0;
        keyRepeated = repeatSeen;
        keyEventPending = pressSeen;
        repeatSeen = pressSeen = false;
        return keys;
    }

    /** Forgets every key, so one still held shows nothing until it is pressed again. Every caller passes false. */
    public synchronized void resetKeys(boolean unused) {
        heldKeys = latchedKeys = 0;
        repeatSeen = pressSeen = false;
    }

    protected synchronized void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        heldKeys |= bit;
        latchedKeys |= bit;
        pressSeen = true;
    }

    protected synchronized void keyRepeated(int keyCode) {
        repeatSeen = true;
    }

    protected synchronized void keyReleased(int keyCode) {
        heldKeys &= ~keyBit(keyCode);
    }

    protected void hideNotify() {
        hidden = true;
    }

    protected void showNotify() {
        hidden = false;
    }
}
