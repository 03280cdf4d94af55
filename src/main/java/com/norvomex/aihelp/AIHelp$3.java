package com.norvomex.aihelp;

import net.aihelp.init.AIHelpSupport;

import java.util.TimerTask;

/**
 * AIHelp's unread-count poll: each run asks the SDK for the count on the main thread
 * (AIHelpTask); the count comes back through AIHelp$2.
 */
final class AIHelp$3 extends TimerTask {
    final AIHelp helper;

    AIHelp$3(AIHelp helper) {
        this.helper = helper;
    }

    @Override
    public void run() {
        helper.mainHandler.post(new AIHelpTask());
    }

    static void runTask() {
        AIHelpSupport.fetchUnreadMessageCount();
    }
}
