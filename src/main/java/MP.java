/*
 * Starts the game once: startApp builds the single GameCore, makes it the current screen and runs
 * it on a new thread, and destroyApp stops the music.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: it makes the game canvas current and starts its thread. */
public final class MP extends MIDlet {
    public static GameCore main;
    public static MP midlet;
    public static byte sound = 1;
    public static byte replic = 1;
    public static byte aimtype;
    public boolean introShown;

    protected void startApp() {
        // A repeated startApp keeps the existing canvas and thread.
        if (midlet != null) return;
        midlet = this;
        main = new GameCore();
        Display.getDisplay(this).setCurrent(main);
        new Thread(main).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCore.music.stop();
    }
}
