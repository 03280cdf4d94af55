package com.norvomex.facebook;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

/**
 * Routes one Graph response to its handler. The kind passed to the constructor must
 * match the target's type, or the cast in onCompleted throws ClassCastException.
 */
public final class ResponseDispatcher implements GraphRequest.Callback {
    public final int kind;

    public final Object target;

    public ResponseDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCompleted(GraphResponse graphResponse) {
        // Any kind other than 0 is ignored.
        switch(this.kind) {
            case 0:
                FacebookAuth.handleGraphResponse((FacebookAuth) target, graphResponse);
                return;
        }
    }
}
