/** Paces a screen loop at the given number of frames per second. */
public final class FrameTimer {
    private final long frameTime;
    private long frameEnd;

    public FrameTimer(int framesPerSecond) {
        frameTime = 1000 / framesPerSecond;
    }

    public void reset() {
        frameEnd = System.currentTimeMillis();
    }

    public void startFrame() {
        long now = System.currentTimeMillis();
        // A loop that fell more than five frames behind (a dialog in between) starts afresh.
        if (now - frameEnd > 5 * frameTime) frameEnd = now;
        frameEnd += frameTime;
    }

    /** False while the loop runs behind, so its logic catches up without drawing. */
    public boolean isDrawFrame() {
        return System.currentTimeMillis() < frameEnd;
    }

    public void endFrame() {
        long rest = frameEnd - System.currentTimeMillis();
        if (rest > 0) {
            try {
                Thread.sleep(rest);
            } catch (InterruptedException e) {
            }
        }
    }
}
