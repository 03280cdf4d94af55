/*
 * Runnable whose run only calls the static AIHelp$3.runTask.
 */
package com.norvomex.aihelp;

public final class AIHelpTask implements Runnable {

    @Override
    public final void run() {
        AIHelp$3.runTask();
    }
}
