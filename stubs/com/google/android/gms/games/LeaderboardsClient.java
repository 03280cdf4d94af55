// Stand-in for Play Games v2 (not served): keeps each leaderboard's best score; its screens' Intents carry them.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;

public final class LeaderboardsClient {
    private static final HashMap<String, Long> BEST = new HashMap<>();

    public void submitScore(String leaderboardId, long score) {
        BEST.merge(leaderboardId, score, Math::max);
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent("playgames.LEADERBOARDS").putExtra("scores", new HashMap<>(BEST)));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Tasks.forResult(new Intent("playgames.LEADERBOARD").putExtra("id", leaderboardId)
                .putExtra("score", BEST.get(leaderboardId)));
    }
}
