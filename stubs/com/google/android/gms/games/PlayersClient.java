// Stand-in for Play Games v2 (not served): one player on this device, with an id made on first use.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class PlayersClient {
    private static final Player PLAYER = new Player("g" + Long.toUnsignedString(UUID.randomUUID().getMostSignificantBits()), "Player");

    public Task<Player> getCurrentPlayer() {
        return GamesSignInClient.signedIn ? Tasks.forResult(PLAYER) : Tasks.forException(new IllegalStateException("not signed in"));
    }
}
