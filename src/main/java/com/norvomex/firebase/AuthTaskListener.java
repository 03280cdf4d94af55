/*
 * Forwards a completed Task to one of four FBAuth handlers, passing along the FirebaseUser and
 * IAuthResponse captured at construction. kind chooses the handler: 0 goes to onUserTaskComplete,
 * 1 to onUserTaskFinished, 2 to onUserTaskDone, and any other value to onUserTaskResult.
 */
package com.norvomex.firebase;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.norvomex.base.games.auth.IAuthResponse;

public final class AuthTaskListener implements OnCompleteListener {

    public final int kind;
    public final FirebaseUser user;
    public final IAuthResponse response;

    /**
     * The two-argument form fixes kind at 0, so its tasks always reach onUserTaskComplete.
     */
    public AuthTaskListener(IAuthResponse response, FirebaseUser user) {
        this.kind = 0;
        this.response = response;
        this.user = user;
    }

    public AuthTaskListener(FirebaseUser user, IAuthResponse response, int kind) {
        this.kind = kind;
        this.user = user;
        this.response = response;
    }

    @Override
    public final void onComplete(Task task) {

        switch (kind) {
            case 0:
                FBAuth.onUserTaskComplete(user, response, task);
                break;
            case 1:
                FBAuth.onUserTaskFinished(user, response, task);
                break;
            case 2:
                FBAuth.onUserTaskDone(user, response, task);
                break;
            default:
                FBAuth.onUserTaskResult(user, response, task);
        }

    }
}
