/*
 * Carries the Boolean outcome of a reauthentication prompt to one of six FBAuth retry handlers:
 * delete, unlink, link, provider link, provider unlink or sign-out. The FBAuth instance, the
 * response sink and the recent-login exception are captured at construction. They are passed
 * unchanged along with the Boolean.
 */
package com.norvomex.firebase;

import androidx.core.util.Consumer;

import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;
import com.norvomex.base.games.auth.IAuthResponse;

public final class AuthBooleanResultConsumer implements Consumer
{
    // Selects the FBAuth handler this callback forwards to.
    public final int kind;

    public final FBAuth auth;
    public final IAuthResponse response;
    public final FirebaseAuthRecentLoginRequiredException loginException;

    public AuthBooleanResultConsumer(FBAuth auth, IAuthResponse response, FirebaseAuthRecentLoginRequiredException loginException, final int kind)
    {
        this.kind = kind;

        this.auth = auth;
        this.response = response;
        this.loginException = loginException;
    }

    @Override
    public final void accept(Object o)
    {
        // Kinds 0 to 4 each select one retry. Any other value, including negatives, lands on the
        // sign-out retry, so a new case needs a number not already used above the default.
        switch (kind)
        {
            case 0:
                FBAuth.retryDeleteAfterReauth(auth, response, loginException, (Boolean)o);
                break;
            case 1:
                FBAuth.retryUnlinkAfterReauth(auth, response, loginException, (Boolean)o);
                break;
            case 2:
                FBAuth.retryLinkAfterReauth(auth, response, loginException, (Boolean)o);
                break;
            case 3:
                FBAuth.retryProviderLinkAfterReauth(auth, response, loginException, (Boolean)o);
                break;
            case 4:
                FBAuth.retryProviderUnlinkAfterReauth(auth, response, loginException, (Boolean)o);
                break;
            default:
                FBAuth.retrySignOutAfterReauth(auth, response, loginException, (Boolean)o);
                break;
        }
    }
}
