package androidx.privacysandbox.ads.adservices.java.internal;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;

import androidx.arch.core.util.Function;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.WorkerKt;

import com.amazon.aps.ads.Aps;
import com.amazon.aps.ads.listeners.ApsInitializationListener;
import com.amazon.aps.ads.model.ApsInitConfig;
import com.amazon.aps.ads.model.ApsInitializationStatus;
import com.amazon.aps.shared.util.ApsAsyncUtil;
import com.applovin.impl.h5;
import com.applovin.impl.sdk.ad.b;
import com.facebook.appevents.codeless.CodelessManager;
import com.facebook.appevents.codeless.ViewIndexingTrigger;
import com.facebook.appevents.internal.FileDownloadTask;
import com.facebook.appevents.ml.Model;
import com.facebook.appevents.ml.ModelManager;
import com.facebook.internal.FetchedAppSettings;
import com.google.ads.mediation.applovin.AppLovinInitializer;
import com.google.ads.mediation.applovin.AppLovinWaterfallAppOpenAd;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.ump.ConsentInformation;
import com.google.firebase.firestore.core.Transaction;
import com.google.firebase.firestore.core.TransactionRunner;
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;
import com.google.firebase.remoteconfig.internal.ConfigRealtimeHttpClient;
import com.norvomex.ads.cmp.CMPUtil;
import com.norvomex.base.Callback2;
import com.norvomex.base.games.auth.IAuthResponse;
import com.norvomex.base.games.auth.IFirebaseUnlink;
import com.norvomex.firebase.FBAuth;
import com.norvomex.games.IvyGames;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Executor;

import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.Deferred;

import net.aihelp.data.model.rpa.msg.base.Message;
import net.aihelp.ui.adapter.cs.BaseMsgAdapter;
import net.aihelp.ui.cs.quote.IOnActionClickedListener;

/**
 * One adapter implements many callback interfaces. The interface method that is invoked picks the
 * call, and kind chooses among variants only where one method serves several uses. receiver and
 * argument are cast on every call, so they must hold the types that method's branch expects, or a
 * ClassCastException is thrown when the callback fires.
 */
public final class BoundCallbackAdapter implements CallbackToFutureAdapter.Resolver, ApsAsyncUtil.ApsReturnRunnable, ApsInitializationListener, Function, ViewIndexingTrigger.OnShakeListener, AppLovinInitializer.OnInitializeSuccessListener, SynchronizationGuard.CriticalSection, OnCompleteListener, Continuation, Callback2, ConsentInformation.OnConsentInfoUpdateSuccessListener, FileDownloadTask.Callback, IOnActionClickedListener {
    // Selects which bound call the multi-purpose callbacks dispatch to.
    public final int kind;
    /**
     * The expected types of receiver and argument depend on the callback method and, where it
     * switches, on kind.
     */
    public final Object receiver;
    public final Object argument;

    public BoundCallbackAdapter(final Object receiver, final Object argument, final int kind) {
        this.kind = kind;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override
    public Object apply(final Object o) {
        // Ignores kind. The third value comes from the input passed to apply, not from a stored
        // field.
        return b.x((b)this.receiver, (MotionEvent)this.argument, (h5)o);
    }

    @Override
    public Object attachCompleter(final CallbackToFutureAdapter.Completer completer) {
        // Only kind 0 takes the Deferred branch. Every other kind, not just one value, expects an
        // Executor and a Function0.
        switch (this.kind) {
            default: {
                return WorkerKt.c((Executor)this.receiver, (Function0)this.argument, completer);
            }
            case 0: {
                return CoroutineAdapterKt.a((Deferred)this.receiver, this.argument, completer);
            }
        }
    }

    @Override
    public Object execute() {
        // Kind 7 expects an Iterable in argument. Any other kind expects a HashMap.
        switch (this.kind) {
            default: {
                return Uploader.h((Uploader)this.receiver, (HashMap)this.argument);
            }
            case 7: {
                return Uploader.e((Uploader)this.receiver, (Iterable)this.argument);
            }
        }
    }

    @Override
    public void onActionClicked(final int n) {
        BaseMsgAdapter.a((BaseMsgAdapter)this.receiver, (Message)this.argument, n);
    }

    @Override
    public void onComplete(final Task task) {
        // Kinds 9 and 10 both expect a TransactionRunner receiver but differ in argument type. Any
        // other kind expects a String receiver.
        switch (this.kind) {
            default: {
                FBAuth.y((String)this.receiver, (IFirebaseUnlink)this.argument, task);
                return;
            }
            case 9: {
                TransactionRunner.c((TransactionRunner)this.receiver, (Task)this.argument, task);
                return;
            }
            case 10: {
                TransactionRunner.a((TransactionRunner)this.receiver, (Transaction)this.argument, task);
                return;
            }
        }
    }

    @Override
    public void onComplete(final File file) {
        ((ModelManager.TaskHandler.Companion)null).b((ModelManager.TaskHandler)this.receiver, (Model)this.argument, file);
    }

    @Override
    public void onConsentInfoUpdateSuccess() {
        CMPUtil.a((CMPUtil)this.receiver, (Activity)this.argument);
    }

    @Override
    public void onInitializationCompleted(final ApsInitializationStatus apsInitializationStatus) {
        Aps.b((ApsInitConfig)this.receiver, (ApsInitializationListener)this.argument, apsInitializationStatus);
    }

    @Override
    public void onInitializeSuccess() {
        AppLovinWaterfallAppOpenAd.a((AppLovinWaterfallAppOpenAd)this.receiver, (String)this.argument);
    }

    @Override
    public void onResult(final Object o) {
        IvyGames.d((IvyGames)this.receiver, (IAuthResponse)this.argument, (Boolean)o);
    }

    @Override
    public void onShake() {
        CodelessManager.b((FetchedAppSettings)this.receiver, (String)this.argument);
    }

    /**
     * Here argument is cast to Context and receiver to String, the opposite of the receiver-first
     * order used elsewhere.
     */
    @Override
    public Object run() {
        return Aps.c((Context)this.argument, (String)this.receiver);
    }

    @Override
    public Object then(final Task task) {
        // Kinds 11 and 12 need a ConfigFetchHandler with a Date or a HashMap. Any other kind falls
        // to the default, which needs a Task in argument.
        switch (this.kind) {
            default: {
                return ConfigRealtimeHttpClient.a((ConfigRealtimeHttpClient)this.receiver, (Task)this.argument, task);
            }
            case 11: {
                return ConfigFetchHandler.c((ConfigFetchHandler)this.receiver, (Date)this.argument, task);
            }
            case 12: {
                return ConfigFetchHandler.d((ConfigFetchHandler)this.receiver, (HashMap)this.argument, task);
            }
        }
    }
}
