/*
 * Holds one string argument and a kind code, so any of nineteen numbered AndroidSdk string tasks,
 * or the advertising id cache in Util, can run later as a Runnable. run maps kinds 0 to 18
 * directly onto runStringTask0 to runStringTask18, each given the stored argument unchanged, and
 * sends every other kind to the cache. Both fields are final, so an instance repeats the same call
 * each time it runs.
 */
package com.android.client;

import com.norvomex.base.util.Util;

public final class SdkActionRunnable implements Runnable {
    public final int kind;
    public final String argument;

    public SdkActionRunnable(String argument, int kind) {
        this.kind = kind;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Each kind matches the suffix of the AndroidSdk method name, so kind 7 calls
        // runStringTask7; a new task needs its own case before default, or its kind would be
        // cached as an advertising id instead.
        switch (kind) {
            case 0:
                AndroidSdk.runStringTask0(argument);
                break;

            case 1:
                AndroidSdk.runStringTask1(argument);
                break;

            case 2:
                AndroidSdk.runStringTask2(argument);
                break;

            case 3:
                AndroidSdk.runStringTask3(argument);
                break;

            case 4:
                AndroidSdk.runStringTask4(argument);
                break;

            case 5:
                AndroidSdk.runStringTask5(argument);
                break;

            case 6:
                AndroidSdk.runStringTask6(argument);
                break;

            case 7:
                AndroidSdk.runStringTask7(argument);
                break;

            case 8:
                AndroidSdk.runStringTask8(argument);
                break;

            case 9:
                AndroidSdk.runStringTask9(argument);
                break;

            case 10:
                AndroidSdk.runStringTask10(argument);
                break;

            case 11:
                AndroidSdk.runStringTask11(argument);
                break;

            case 12:
                AndroidSdk.runStringTask12(argument);
                break;

            case 13:
                AndroidSdk.runStringTask13(argument);
                break;

            case 14:
                AndroidSdk.runStringTask14(argument);
                break;

            case 15:
                AndroidSdk.runStringTask15(argument);
                break;

            case 16:
                AndroidSdk.runStringTask16(argument);
                break;

            case 17:
                AndroidSdk.runStringTask17(argument);
                break;

            case 18:
                AndroidSdk.runStringTask18(argument);
                break;

            // Every kind above 18, and any negative kind, caches the argument as the advertising
            // id.
            default:
                Util.cacheAdvertisingId(argument);
                break;
        }
    }
}
