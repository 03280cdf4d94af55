/*
 * Packages a JSON payload and a flag for a deferred IvyGames call. It saves the JSON when kind is
 * 0 and syncs it for any other kind.
 */
package com.norvomex.games;

import org.json.JSONObject;

public final class JsonFlagRunnable implements Runnable
{
    // Selects the IvyGames handler this task forwards to.
    public final int kind;

    public final IvyGames games;
    public final JSONObject payload;
    public final boolean flag;

    public JsonFlagRunnable(final IvyGames games, final JSONObject payload, final boolean flag, final int kind)
    {
        this.kind = kind;
        this.games = games;
        this.payload = payload;
        this.flag = flag;
    }

    @Override
    public final void run()
    {
        // Nothing is returned or caught here, so an unchecked exception from the IvyGames call
        // propagates to whoever invokes run.
        switch (kind)
        {
            case 0:
                IvyGames.saveJson(games, payload, flag);
                break;
            default:
                IvyGames.syncJson(games, payload, flag);
                break;
        }
    }
}
