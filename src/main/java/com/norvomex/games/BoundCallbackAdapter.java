package com.norvomex.games;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.norvomex.base.Callback2;
import com.norvomex.base.games.auth.IAuthResponse;
import com.norvomex.base.games.auth.IFirebaseUnlink;
import com.norvomex.firebase.FBAuth;

/**
 * One adapter implements two callback interfaces. The interface method that is invoked picks the
 * call; kind is stored but no method switches on it. receiver and argument are cast on every
 * call, so they must hold the types that method's branch expects, or a ClassCastException is
 * thrown when the callback fires.
 */
public final class BoundCallbackAdapter implements OnCompleteListener, Callback2 {
    // Stored as given; neither callback switches on it.
    public final int kind;
    /**
     * The expected types of receiver and argument depend on the callback method.
     */
    public final Object receiver;
    public final Object argument;

    public BoundCallbackAdapter(final Object receiver, final Object argument, final int kind) {
        this.kind = kind;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override
    public void onComplete(final Task task) {
        // Any kind expects a String receiver.
        FBAuth.onUnlinkComplete((String)this.receiver, (IFirebaseUnlink)this.argument, task);
    }

    @Override
    public void onResult(final Object o) {
        IvyGames.onAuthCodeRefreshed((IvyGames)this.receiver, (IAuthResponse)this.argument, (Boolean)o);
    }
}
