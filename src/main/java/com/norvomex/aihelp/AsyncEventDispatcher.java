/*
 * Runnable that holds a listener and a message and, when run, passes both to the handleEvent
 * method chosen by kind.
 */
package com.norvomex.aihelp;

import net.aihelp.event.AsyncEventListener;

public final class AsyncEventDispatcher implements Runnable {
    public final AsyncEventListener listener;
    public final String message;
    public final int kind;

    public AsyncEventDispatcher(AsyncEventListener listener, String message, int kind) {
        this.kind = kind;
        this.listener = listener;
        this.message = message;
    }

    @Override
    public final void run() {
        // Kind 0 casts the listener to AIHelp$1. Every other kind casts it to AIHelp$2, so a
        // listener of the wrong class throws ClassCastException.
        switch(this.kind) {
            case 0:
                AIHelp$1.handleEvent((AIHelp$1)this.listener, this.message);
                return;
            default:
                AIHelp$2.handleEvent((AIHelp$2)this.listener, this.message);
                return;
        }
    }
}
