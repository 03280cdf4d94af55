/*
 * Delivers completion of a task run against a specific FirebaseUser (reload, token fetch or
 * delete) to the FBAuth handler chosen by kind. It passes along the FBAuth instance, the response
 * sink, that user and a boolean flag.
 */
package com.norvomex.firebase;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.norvomex.base.games.auth.IAuthResponse;

public final class UserTaskListener implements OnCompleteListener
{
    // Selects the FBAuth handler this callback forwards to.
    public final int kind;

    public final FBAuth auth;
    public final IAuthResponse response;
    public final FirebaseUser user;
    public final boolean flag;

    public UserTaskListener(FBAuth auth, IAuthResponse response, FirebaseUser user, boolean flag, final int kind)
    {
        this.kind = kind;

        this.auth = auth;
        this.response = response;
        this.user = user;
        this.flag = flag;
    }

    @Override
    public final void onComplete(Task task)
    {
        // Kind 0 is reload and kind 1 is token. Anything else goes to the delete handler, so an
        // unknown kind leads to delete handling instead of being ignored.
        switch (kind)
        {
            case 0:
                FBAuth.onUserReloadComplete(auth, response, user, flag, task);
                break;
            case 1:
                FBAuth.onUserTokenComplete(auth, response, user, flag, task);
                break;
            default:
                FBAuth.onUserDeleteComplete(auth, response, user, flag, task);
                break;
        }
    }
}
