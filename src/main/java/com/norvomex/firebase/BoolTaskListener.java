package com.norvomex.firebase;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.norvomex.base.games.auth.IAuthResponse;

/**
 * Completion callback for sign-in and link tasks. It forwards the task with the stored FBAuth,
 * response and reauth.
 */
public final class BoolTaskListener implements OnCompleteListener
{
    // Selects the FBAuth handler this callback forwards to.
    public final int kind;

    public final FBAuth auth;
    public final IAuthResponse response;
    public final boolean reauth;

    public BoolTaskListener(FBAuth auth, IAuthResponse response, boolean reauth, final int kind)
    {
        this.kind = kind;

        this.auth = auth;
        this.response = response;
        this.reauth = reauth;
    }

    @Override
    public final void onComplete(Task task)
    {
        switch (kind)
        {
            case 0:
                FBAuth.onSignInTaskComplete(auth, response, reauth, task);
                break;
            case 1:
                FBAuth.onLinkTaskComplete(auth, response, reauth, task);
                break;
            // Kinds other than 0 and 1 go to onAnonymousSignInComplete.
            default:
                FBAuth.onAnonymousSignInComplete(auth, response, reauth, task);
                break;
        }
    }

}
