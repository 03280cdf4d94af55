/*
 * Supplies one player string from IvyGames on demand, chosen at construction: the id for kind 0,
 * the name for kind 1 and the token for any other kind. Each get call asks IvyGames again.
 */
package com.norvomex.games;

import com.norvomex.base.games.IGet;

public final class GameValueGetter implements IGet
{
    // Selects which IvyGames value is returned.
    public final int kind;
    public final IvyGames games;

    public GameValueGetter(final IvyGames games, final int kind)
    {
        this.kind = kind;

        this.games = games;
    }

    @Override
    public final String get()
    {
        switch (kind)
        {
            case 0:
                return IvyGames.getPlayerId(games);
            case 1:
                return IvyGames.getPlayerName(games);
            default:
                return IvyGames.getPlayerToken(games);
        }
    }
}
