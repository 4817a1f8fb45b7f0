import javax.microedition.rms.RecordStore;

/** The player's last score and the saved game, which the match code writes. */
public final class PlayerProfile {
    public static int score;

    /** Whether the saved game's store holds a record. Both callers pass true. */
    public static boolean hasSavedGame(boolean unused) {
        try {
            RecordStore rs = RecordStore.openRecordStore("MPOOL.SavedGame", false);
            boolean saved = rs.getNumRecords() > 0;
            rs.closeRecordStore();
            return saved;
        } catch (Exception e) {
            return false;
        }
    }
}
