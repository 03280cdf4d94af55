/*
 * Adds access-token and friends-list string accessors to the common login contract.
 */
package com.norvomex.base.games.auth;

public interface IFacebookAuth extends IBaseAuth {
    String requireAccessToken();

    String getFriends();
}
