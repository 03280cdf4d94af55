package com.android.client;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.browser.trusted.e;

import com.norvomex.base.games.auth.IFirebaseUnlink;
import com.norvomex.core.Builder;
import com.norvomex.core.IvySdk;

/**
 * What the game calls. A call from another thread (a game engine's) is posted to the main thread.
 */
public class AndroidSdk {

    public static void initWithBuilder(Activity activity, Builder builder) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(new e(activity, builder, 15));
            return;
        }
        IvySdk.getInstance().init(activity, builder);
    }

    public static void unlinkFirebase(String providerId, IFirebaseUnlink callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new e(providerId, callback, 14));
            return;
        }
    }

    public static void onResume(Activity activity) {
        IvySdk.getInstance().onResume(activity);
    }
}
