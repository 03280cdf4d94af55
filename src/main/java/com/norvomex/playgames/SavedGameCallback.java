package com.norvomex.playgames;

/**
 * One-value callback of PlayGamesAuth's saved-game steps: the resolved snapshot, or null when resolving failed.
 */
public interface SavedGameCallback<T> {
    void call(T value);
}
