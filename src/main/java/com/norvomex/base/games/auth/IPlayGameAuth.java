/*
 * Extends the common login contract with a server-side auth code, leaderboard and achievement
 * calls, saved-game read and save, and an IPlayGameEvents listener.
 */
package com.norvomex.base.games.auth;

import com.norvomex.base.Callback2;
import com.norvomex.base.games.IPlayGameEvents;

import org.json.JSONObject;

public interface IPlayGameAuth extends IBaseAuth {
    /**
     * get server side auth code
     */
    String requireServerSideAuthCode();
    void refreshAuthCode(Callback2<Boolean> callback);

    /**
     * Leaderboards & Achievements
     */
    void submitEvent(final String achievementId, final int steps);
    void loadEvent(final String achievementId);
    void unlockAchievement(final String achievementId);
    void showAchievement();
    void loadEvents();
    void showLeaderboard(final String leaderboardId);
    void showLeaderboards();
    void updateLeaderboard(final String leaderboardId, final long point);
    void increaseAchievement(final String achievementId, final int increasedBy);
    void submitGameEvent(final String event, JSONObject jsonObject);

    /**
     * The boolean requests silent sign-in.
     */
    void initialize(IAuthResponse callback, boolean isSilentSignIn);

    String getPlayGamesUserInfo();

    /**
     * Read and save return nothing and take no callback; IPlayGameEvents, set through setListener,
     * declares matching read and write archive callbacks.
     */
    void read(final String archiveName);
    void save(final String archiveName, final String data, final String type);
    void setListener(IPlayGameEvents listener);
}
