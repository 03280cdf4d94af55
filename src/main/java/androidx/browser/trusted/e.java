package androidx.browser.trusted;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.constraintlayout.motion.widget.ViewTransition;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.DispatchQueue;
import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.common.util.NetworkTypeObserver;
import androidx.media3.common.util.Util;
import androidx.room.TransactionExecutor;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.background.greedy.TimeLimiter;
import androidx.work.impl.constraints.trackers.ConstraintTracker;
import androidx.work.impl.utils.CancelWorkRunnable;

import com.amazon.aps.ads.util.adview.ApsAdViewImpl;
import com.amazon.aps.ads.util.adview.ApsAdViewWebBridge;
import com.android.client.AndroidSdk;
import com.applovin.adview.AppLovinFullscreenActivity;
import com.applovin.impl.adview.a_2;
import com.applovin.impl.n2;
import com.applovin.impl.sdk.nativeAd.AppLovinNativeAdImpl;
import com.applovin.impl.sdk.utils.ImageViewUtils;
import com.applovin.mediation.adapters.AppLovinAdapterAdViewListener;
import com.applovin.sdk.AppLovinAd;
import com.facebook.AccessToken;
import com.facebook.AccessTokenManager;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.ProgressOutputStream;
import com.facebook.appevents.AccessTokenAppIdPair;
import com.facebook.appevents.AppEvent;
import com.facebook.appevents.AppEventQueue;
import com.facebook.appevents.SessionEventsState;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.norvomex.base.games.auth.IFirebaseUnlink;
import com.norvomex.core.Builder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One Runnable type for many deferred calls. The class id picks which static helper gets the two
 * stored objects, so a single class covers every pairing.
 */
public final class e implements Runnable {
    // Selects which deferred action run() performs on f$0 and f$1.
    public final int $r8$classId;
    public final Object f$0;
    public final Object f$1;

    /**
     * The id comes last. The two objects are stored and later passed in the order given.
     */
    public e(Object obj, Object obj2, int i2) {
        this.$r8$classId = i2;
        this.f$0 = obj;
        this.f$1 = obj2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Each case casts f$0 and f$1 to the types its helper expects. An instance built with a
        // mismatched id therefore throws ClassCastException when run, not when constructed.
        switch (this.$r8$classId) {
            case 0:
                TrustedWebActivityServiceConnectionPool.a((TrustedWebActivityServiceConnectionPool) this.f$0, (Uri) this.f$1);
                break;
            case 1:
                ViewTransition.a((ViewTransition) this.f$0, (View[]) this.f$1);
                break;
            case 2:
                ResourcesCompat.FontCallback.a((ResourcesCompat.FontCallback) this.f$0, (Typeface) this.f$1);
                break;
            case 3:
                DispatchQueue.a((DispatchQueue) this.f$0, (Runnable) this.f$1);
                break;
            case 4:
                SimpleBasePlayer.L((SimpleBasePlayer) this.f$0, (ListenableFuture) this.f$1);
                break;
            case 5:
                NetworkTypeObserver.a((NetworkTypeObserver) this.f$0, (NetworkTypeObserver.Listener) this.f$1);
                break;
            case 6:
                Util.b((SettableFuture) this.f$0, (ListenableFuture) this.f$1);
                break;
            case 7:
                // Here the Runnable is the first object and the executor the second, the reverse
                // of case 3.
                TransactionExecutor.a((Runnable) this.f$0, (TransactionExecutor) this.f$1);
                break;
            case 8:
                TimeLimiter.a((TimeLimiter) this.f$0, (StartStopToken) this.f$1);
                break;
            case 9:
                // The list comes first and the tracker second.
                ConstraintTracker.a((List) this.f$0, (ConstraintTracker) this.f$1);
                break;
            case 10:
                CancelWorkRunnable.d((WorkManagerImpl) this.f$0, (UUID) this.f$1);
                break;
            case 11:
                // The database comes first and the manager second, the reverse of case 10, where
                // the manager leads.
                CancelWorkRunnable.f((WorkDatabase) this.f$0, (WorkManagerImpl) this.f$1);
                break;
            case 12:
                ApsAdViewImpl.e((ApsAdViewImpl) this.f$0, (String) this.f$1);
                break;
            case 13:
                ApsAdViewWebBridge.a((ApsAdViewWebBridge) this.f$0, (String) this.f$1);
                break;
            case 14:
                // The string comes first and the callback second.
                AndroidSdk.unlinkFirebase((String) this.f$0, (IFirebaseUnlink) this.f$1);
                break;
            case 15:
                AndroidSdk.initWithBuilder((Activity) this.f$0, (Builder) this.f$1);
                break;
            case 16:
                AppLovinFullscreenActivity.c((AppLovinFullscreenActivity) this.f$0, (Long) this.f$1);
                break;
            case 17:
                AppLovinFullscreenActivity.a((AppLovinFullscreenActivity) this.f$0, (n2) this.f$1);
                break;
            case 18:
                a_2.a((a_2) this.f$0, (MotionEvent) this.f$1);
                break;
            case 19:
                a_2.t((a_2) this.f$0, (WebView) this.f$1);
                break;
            case 20:
                a_2.p((a_2) this.f$0, (AppLovinAd) this.f$1);
                break;
            case 21:
                com.applovin.impl.sdk.nativeAd.b.e((com.applovin.impl.sdk.nativeAd.b) this.f$0,
                        (AppLovinNativeAdImpl) this.f$1);
                break;
            case 22:
                ImageViewUtils.b((ImageView) this.f$0, (Bitmap) this.f$1);
                break;
            case 23:
                AppLovinAdapterAdViewListener.a((AppLovinAdapterAdViewListener) this.f$0, (AppLovinAd) this.f$1);
                break;
            case 24:
                AccessTokenManager.b((AccessTokenManager) this.f$0, (AccessToken.AccessTokenRefreshCallback) this.f$1);
                break;
            case 25:
                FacebookSdk.i((Context) this.f$0, (String) this.f$1);
                break;
            case 26:
                GraphRequest.Companion.b((ArrayList) this.f$0, (GraphRequestBatch) this.f$1);
                break;
            case 27:
                // The callback comes first and the stream second.
                ProgressOutputStream.a((GraphRequestBatch.OnProgressCallback) this.f$0, (ProgressOutputStream) this.f$1);
                break;
            case 28:
                AppEventQueue.b((AccessTokenAppIdPair) this.f$0, (AppEvent) this.f$1);
                break;
            // Any id outside 0 to 28, including negative ids, lands here.
            default:
                AppEventQueue.d((AccessTokenAppIdPair) this.f$0, (SessionEventsState) this.f$1);
                break;
        }
    }
}
