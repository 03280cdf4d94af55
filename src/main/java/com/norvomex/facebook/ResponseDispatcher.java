package com.norvomex.facebook;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.internal.instrument.ExceptionAnalyzer;
import com.facebook.internal.instrument.InstrumentData;
import com.facebook.internal.instrument.errorreport.ErrorReportHandler;

import java.util.ArrayList;

/**
 * Routes one Graph response to one of three handlers. The kind passed to the constructor must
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
        // Any kind other than 0 or 1 goes to the list handler.
        switch(this.kind) {
            case 0:
                FacebookAuth.handleGraphResponse((FacebookAuth) target, graphResponse);
                return;
            case 1:
                ExceptionAnalyzer.a((InstrumentData) target, graphResponse);
                return;
            default:
                ErrorReportHandler.a((ArrayList) target, graphResponse);
                return;
        }
    }
}
