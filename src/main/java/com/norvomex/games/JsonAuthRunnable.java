/*
 * Wraps an IvyGames link or unlink call as a Runnable. The key, JSON payload, flag and IAuthResult
 * are fixed at construction.
 */
package com.norvomex.games;

import com.norvomex.base.games.auth.IAuthResult;

import org.json.JSONObject;

public final class JsonAuthRunnable implements Runnable
{
    // Selects the IvyGames handler this task forwards to.
    public final int kind;

    public final IvyGames games;
    public final String key;
    public final JSONObject payload;
    public final boolean flag;
    public final IAuthResult result;

    public JsonAuthRunnable(final IvyGames games, final String key, final JSONObject payload, final boolean flag, final IAuthResult result, final int kind)
    {
        this.kind = kind;
        this.games = games;
        this.key = key;
        this.payload = payload;
        this.flag = flag;
        this.result = result;
    }

    @Override
    public final void run()
    {
        // Only kind 0 links; every other value unlinks.
        switch (kind)
        {
            case 0:
                IvyGames.linkWithJson(games, key, payload, flag, result);
                break;
            default:
                IvyGames.unlinkWithJson(games, key, payload, flag, result);
                break;
        }
    }
}
