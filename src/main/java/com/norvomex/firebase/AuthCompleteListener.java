/*
 * Receives completion of an email sign-in task or an email link task. It hands the task to the
 * matching FBAuth static handler, together with the stored FBAuth, response, email, password and
 * reauth flag.
 */
package com.norvomex.firebase;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.norvomex.base.games.auth.IAuthResponse;

public final class AuthCompleteListener implements OnCompleteListener
{
    // Selects the FBAuth handler this callback forwards to.
    public final int kind;

    public final FBAuth auth;
    public final IAuthResponse response;
    public final String email;
    public final String password;
    public final boolean reauth;

    public AuthCompleteListener(FBAuth auth, IAuthResponse response, String email, String password, boolean reauth, final int kind)
    {
        this.kind = kind;

        this.auth = auth;
        this.response = response;
        this.email = email;
        this.password = password;
        this.reauth = reauth;
    }

    @Override
    public final void onComplete(Task task)
    {
        // Only kind 0 routes to the sign-in handler. Every other value goes to the link handler,
        // so a completed task always reaches one of the two.
        switch (kind)
        {
            case 0:
                FBAuth.onEmailSignInComplete(auth, response, email, password, reauth, task);
                break;
            default:
                FBAuth.onEmailLinkComplete(auth, response, email, password, reauth, task);
                break;
        }
    }

}
