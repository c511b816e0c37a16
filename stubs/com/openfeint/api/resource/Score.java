package com.openfeint.api.resource;

import com.openfeint.api.Notification;

/**
 * Stand-in for an OpenFeint score (a game's social server). Submitting stores it, with its blob, on
 * the leaderboard in memory; the sign-in service is a stand-in too: one local player submits.
 */
public class Score {
    private static final User signedInPlayer = new User("1", "Local player", "");

    public byte[] blob;
    public User user;
    final long value;
    private byte[] storedBlob;

    public Score(long value) {
        this.value = value;
    }

    public abstract static class SubmitToCB {
        public abstract void onSuccess(boolean newHighScore);

        public abstract void onFailure(String exceptionMessage);
    }

    public abstract static class DownloadBlobCB {
        public abstract void onSuccess();

        public abstract void onFailure(String exceptionMessage);
    }

    /** Stores this score as the signed-in player's, tells the player of it, then reports success. */
    public void submitTo(Leaderboard leaderboard, SubmitToCB callback) {
        Score stored = new Score(value);
        stored.user = signedInPlayer;
        stored.storedBlob = blob == null ? null : blob.clone();
        boolean newHighScore = leaderboard.store(stored);
        new Notification("Score " + value + " submitted", Notification.Category.HighScore).show();
        callback.onSuccess(newHighScore);
    }

    public boolean hasBlob() {
        return storedBlob != null;
    }

    /** Loads the stored blob into blob. */
    public void downloadBlob(DownloadBlobCB callback) {
        if (storedBlob == null) {
            callback.onFailure("This score has no blob");
            return;
        }
        blob = storedBlob.clone();
        callback.onSuccess();
    }

    Score withoutLoadedBlob() {
        Score copy = new Score(value);
        copy.user = user;
        copy.storedBlob = storedBlob;
        return copy;
    }
}
