/*
 * Wraps an IvyGames platform step as a Runnable with all of its inputs captured. Kind 0 sets up
 * the platform from a JSON config, and any other kind signs in with a token.
 */
package com.norvomex.games;

import com.norvomex.base.games.IPlayGameEvents;
import com.norvomex.base.games.auth.IAuthResult;

import org.json.JSONObject;

public final class GamesAuthRunnable implements Runnable
{
    // Selects the IvyGames handler this task forwards to.
    public final int kind;

    public final IvyGames games;
    public final String key;
    /**
     * Typed as Object because its type depends on kind. run casts it to JSONObject for kind 0 and
     * to String otherwise, so a mismatched pair throws ClassCastException only when run executes.
     */
    public final Object payload;
    public final boolean flag;
    public final IAuthResult result;
    public final IPlayGameEvents events;

    public GamesAuthRunnable(final IvyGames games, final String key, final Object payload, final boolean flag, final IAuthResult result, final IPlayGameEvents events, final int kind)
    {
        this.kind = kind;

        this.games = games;
        this.key = key;
        this.payload = payload;
        this.flag = flag;
        this.result = result;
        this.events = events;
    }

    @Override
    public final void run()
    {
        switch (kind)
        {
            case 0:
                IvyGames.setupPlatform(games, key, (JSONObject) payload, flag, result, events);
                break;
            default:
                IvyGames.signInWithToken(games, key, (String)payload, flag, result, events);
                break;
        }
    }

}
