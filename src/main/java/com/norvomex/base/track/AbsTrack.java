/*
 * A base class for tracking implementations. setup stores only the context and debug flag, the
 * invite methods return null or do nothing, and logEvent and setUserProperty are left to
 * subclasses. The enable flags start true and are not changed here.
 */
package com.norvomex.base.track;

import android.content.Context;

public abstract class AbsTrack implements ITrack {

    protected boolean enableStatus = true;
    protected boolean enableAdPing = true;
    protected boolean enablePurchasePing = true;
    protected boolean debug = false;

    protected Context context;

    @Override
    public void setup(Context ctx, String devkey, String adid, boolean debug, IConversationCallback cb, Runnable logCallback) {
        context = ctx;
        this.debug = debug;
    }

    @Override
    public String getAppsflyerId() {
        return null;
    }

    @Override
    public String getAppsflyerInviterId() {
        return null;
    }

    @Override
    public void appsflyerInviteUser(String inviterId, String inviteeId, String inviteChannel, String inviteParams) {
    }
}
