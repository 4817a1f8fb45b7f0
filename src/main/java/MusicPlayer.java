import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Plays one MIDI tune at a time. A phone without sound leaves it silent. */
public final class MusicPlayer {
    private Player player;

    public void load(String resource) {
        stop();
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/midi");
            player.realize();
        } catch (Exception e) {
            player = null;
        }
    }

    /** Starts the loaded tune at startTime, played loopCount times; sound 0 keeps it silent. */
    public void play(int startTime, int loopCount, byte sound) {
        if (player == null) return;
        try {
            player.stop();
            if (sound == 0) return;
            player.setLoopCount(loopCount);
            player.setMediaTime(startTime);
            player.start();
        } catch (Exception e) {
        }
    }

    public void pause() {
        try {
            if (player != null) player.stop();
        } catch (Exception e) {
        }
    }

    public void stop() {
        if (player != null) player.close();
        player = null;
    }
}
