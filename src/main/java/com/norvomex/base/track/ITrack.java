/*
 * The full tracking contract: IEvent logging and the invite methods, plus setup with keys and
 * callbacks, and per-user properties.
 */
package com.norvomex.base.track;

import android.content.Context;

public interface ITrack extends IEvent, IAppsflyerInvite {
    void setup(Context ctx, String appsflyerDevkey, String adid, boolean debug, IConversationCallback cb, Runnable logCallback);

    void setUserProperty(String key, Object val);
}
