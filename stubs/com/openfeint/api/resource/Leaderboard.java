package com.openfeint.api.resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for an OpenFeint leaderboard (a game's social server). The scores submitted to each board
 * are kept in memory for as long as the process runs.
 */
public class Leaderboard {
    private static final Map<String, List<Score>> scoresByBoard = new HashMap<>();

    private final String id;

    public Leaderboard(String id) {
        this.id = id;
    }

    public abstract static class GetScoresCB {
        public abstract void onSuccess(List<Score> scores);

        public abstract void onFailure(String exceptionMessage);
    }

    /** Hands back this board's scores, each a new Score whose blob is not loaded yet. */
    public void getFriendScores(GetScoresCB callback) {
        List<Score> scores = new ArrayList<>();
        synchronized (scoresByBoard) {
            for (Score stored : scoresByBoard.getOrDefault(id, new ArrayList<>())) {
                scores.add(stored.withoutLoadedBlob());
            }
        }
        callback.onSuccess(scores);
    }

    /** Stores a submitted score; true when it beats every earlier score of its user on this board. */
    boolean store(Score score) {
        synchronized (scoresByBoard) {
            List<Score> scores = scoresByBoard.computeIfAbsent(id, key -> new ArrayList<>());
            boolean newHighScore = true;
            for (Score earlier : scores) {
                if (earlier.user == score.user && earlier.value >= score.value) {
                    newHighScore = false;
                }
            }
            scores.add(score);
            return newHighScore;
        }
    }
}
