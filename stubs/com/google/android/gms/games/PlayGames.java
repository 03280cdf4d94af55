// Stand-in for Play Games v2 (not served): hands out the clients, which keep in this process what they are given.
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames {
    private PlayGames() {
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return new LeaderboardsClient();
    }

    public static EventsClient getEventsClient(Activity activity) {
        return new EventsClient();
    }

    public static SnapshotsClient getSnapshotsClient(Activity activity) {
        return new SnapshotsClient();
    }
}
