/*
 * Holds the login platform identifiers as string constants; the private constructor keeps the
 * class from being instantiated, so it only groups these names.
 */
package com.norvomex.base.games.auth;

public final class AuthPlatforms {
    public static final String LOGIN_PLATFORM_FIREBASE = "firebase";
    public static final String LOGIN_PLATFORM_FACEBOOK = "facebook";
    public static final String LOGIN_PLATFORM_GOOGLE = "google";
    public static final String LOGIN_PLATFORM_PLAY_GAMES = "play_games";

    private AuthPlatforms() {}
}
