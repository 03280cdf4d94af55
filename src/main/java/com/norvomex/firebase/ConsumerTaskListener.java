/*
 * Hands a completed Task, together with a stored Consumer, to one of the FBAuth reauthentication
 * handlers: 0 for Google, 1 for Play Games and 2 for Facebook.
 */
package com.norvomex.firebase;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * kind picks which FBAuth callback gets the completed task. Any value other than 0, 1 or 2 goes to
 * onEmailReauthComplete.
 */
public final class ConsumerTaskListener implements OnCompleteListener {

    public final int kind;
    public final androidx.core.util.Consumer consumer;

    /**
     * Both fields are final and set only here, so a listener always routes to the same handler and
     * cannot be retargeted.
     */
    public ConsumerTaskListener(androidx.core.util.Consumer consumer, int kind) {
        this.kind = kind;
        this.consumer = consumer;
    }

    @Override
    public final void onComplete(Task task) {
        switch (kind) {
            case 0:
                FBAuth.onGoogleReauthComplete(consumer, task);
                break;
            case 1:
                FBAuth.onPlayGamesReauthComplete(consumer, task);
                break;
            case 2:
                FBAuth.onFacebookReauthComplete(consumer, task);
                break;
            default:
                FBAuth.onEmailReauthComplete(consumer, task);
        }
    }


}
