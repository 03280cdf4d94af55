/*
 * Carries the Boolean outcome of a reauthentication attempt back into FBAuth, which then retries
 * either an email link or an email update. The constructor captures the FBAuth instance, the email
 * and password, the response sink and the recent-login exception that caused the reauth. accept
 * passes all of them, with the Boolean, to one static FBAuth method chosen by kind.
 */
package com.norvomex.firebase;

import androidx.core.util.Consumer;

import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;
import com.norvomex.base.games.auth.IAuthResponse;

public final class AuthBooleanConsumer implements Consumer
{
    // Selects the FBAuth handler this callback forwards to.
    public final int kind;

    public final FBAuth auth;
    public final String email;
    public final String password;
    public final IAuthResponse response;
    public final FirebaseAuthRecentLoginRequiredException loginException;

    public AuthBooleanConsumer(FBAuth auth, String email, String password, IAuthResponse response, FirebaseAuthRecentLoginRequiredException loginException, final int kind)
    {
        this.kind = kind;

        this.auth = auth;
        this.email = email;
        this.password = password;
        this.response = response;
        this.loginException = loginException;
    }

    @Override
    public final void accept(Object o)
    {
        // Kind 0 retries the email link. Every other value, not only 1, falls through to the
        // email-update retry.
        switch (kind)
        {
            case 0:
                // The cast throws ClassCastException if the consumer receives anything other than
                // a Boolean or null.
                FBAuth.retryEmailLinkAfterReauth(auth, email, password, response, loginException, (Boolean)o);
                break;
            default:
                FBAuth.retryEmailUpdateAfterReauth(auth, email, password, response, loginException, (Boolean)o);
                break;
        }
    }
}
