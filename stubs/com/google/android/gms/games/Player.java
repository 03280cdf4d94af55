// Stand-in for Play Games v2 (not served): the signed-in player.
package com.google.android.gms.games;

import android.net.Uri;

public final class Player {
    private final String playerId;
    private final String displayName;

    Player(String playerId, String displayName) {
        this.playerId = playerId;
        this.displayName = displayName;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getIconImageUri() {
        return null;
    }
}
