/*
 * Wraps an auth response callback with a kind code so one of four AndroidSdk auth tasks can be
 * queued as a Runnable; run passes the response to the task that kind selects.
 */
package com.android.client;

import com.norvomex.base.games.auth.IAuthResponse;

public final class AuthResponseRunnable implements Runnable {
    public final int kind;
    public final IAuthResponse response;

    public AuthResponseRunnable(IAuthResponse response, int kind) {
        this.kind = kind;
        this.response = response;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AndroidSdk.runAuthTask0(response);
                break;

            case 1:
                AndroidSdk.runAuthTask1(response);
                break;

            case 2:
                AndroidSdk.runAuthTask2(response);
                break;

            // Any kind other than 0, 1 or 2 lands here.
            default:
                AndroidSdk.runAuthTask3(response);
                break;
        }
    }
}
