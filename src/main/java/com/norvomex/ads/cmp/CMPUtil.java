/*
 * Runs a single consent check through the User Messaging Platform and hands the outcome to every
 * caller that asked for it. init queues the caller's callback. Only the first caller, while no
 * check is running, starts the consent-info update. On success that update loads and shows the
 * consent form if one is required, and both that path and the error path end in onResult. onResult
 * records canRequestAds, marks the check done and drains the queue through dispatchResult. After
 * that, init answers new callbacks at once from the cached flag until reset clears it.
 */
package com.norvomex.ads.cmp;

import android.app.Activity;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CMPUtil {
    /**
     * Set by init just before the request starts, then read by the form and error callbacks; reset
     * does nothing while it is still null.
     */
    private ConsentInformation consentInformation;
    /**
     * Callbacks that arrived before a result existed; every access synchronizes on this list.
     */
    private final List<ICMPCallback> pendingCallbacks = new ArrayList<>();
    /**
     * Cached answer from canRequestAds; it stays false until a check completes and returns to
     * false after reset.
     */
    private volatile boolean mCanRequestAds = false;
    /**
     * True once a result has been stored and dispatched; init checks it first to skip the request
     * entirely.
     */
    private AtomicBoolean isChecked = new AtomicBoolean(false);
    /**
     * True while a request is in flight, so concurrent init calls start only one request.
     */
    private AtomicBoolean isChecking = new AtomicBoolean(false);
    private static volatile CMPUtil instance;

    private CMPUtil() {
    }

    /**
     * 分发结果
     */
    private void dispatchResult() {
        ArrayList<ICMPCallback> callbacks;
        // Copies and clears the queue under the lock, then calls out after releasing it, so each
        // queued callback gets exactly one call and callbacks never run while the lock is held.
        synchronized (pendingCallbacks) {
            callbacks = new ArrayList<>(pendingCallbacks);
            pendingCallbacks.clear();
        }
        for (ICMPCallback callback : callbacks) {
            callback.onResult(mCanRequestAds);
        }
    }

    /**
     * Double-checked lazy singleton; the volatile field lets other threads see the fully built
     * instance.
     */
    public static CMPUtil getInstance() {
        if (instance == null) {
            synchronized (CMPUtil.class) {
                if (instance == null) {
                    instance = new CMPUtil();
                }
            }
        }
        return instance;
    }

    private void loadAndShowConsentForm(Activity activity) {
        // The form error is ignored, and the answer is read from canRequestAds, so a failed form
        // still produces a result.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, loadAndShowError ->
                onResult(consentInformation.canRequestAds()));
    }

    private void handleFormError(FormError formError) {
        // The error itself is not inspected; callers get whatever canRequestAds reports from the
        // consent state already held.
        onResult(consentInformation.canRequestAds());
    }

    private void onResult(boolean canRequestAds) {
        isChecking.set(false);
        // The flag is written before isChecked becomes true, so an init call that sees isChecked
        // reads the new value.
        mCanRequestAds = canRequestAds;
        isChecked.set(true);
        dispatchResult();
    }

    public void init(Activity activity, boolean test, ICMPCallback callback) {
        if (isChecked.get()) {
            if (callback != null) {
                callback.onResult(mCanRequestAds);
            }
            return;
        } else {
            // The callback is queued before the compareAndSet, so the caller that starts the check
            // is also served by dispatchResult.
            synchronized (pendingCallbacks) {
                if (callback != null) {
                    pendingCallbacks.add(callback);
                }
            }
        }
        // Only the caller that flips isChecking from false to true builds and sends the request;
        // later callers just wait in the queue.
        if (isChecking.compareAndSet(false, true)) {
            // Set tag for under age of consent
            ConsentRequestParameters.Builder builder = new ConsentRequestParameters.Builder()
                    .setTagForUnderAgeOfConsent(false);
            if (test) {
                // With test set, debug settings force EEA geography for the listed hashed device
                // ID, so the form flow can be exercised there.
                ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(activity)
                        .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                        .addTestDeviceHashedId("F3AA2725AA3DA747EB97A1CF0EB2FC90")
                        .build();
                builder.setConsentDebugSettings(debugSettings);
            }
            ConsentRequestParameters params = builder.build();

            // Get and Check the Consent with ConsentForm info
            consentInformation = UserMessagingPlatform.getConsentInformation(activity);
            // Success continues to the form step and failure goes to handleFormError; both routes
            // end in onResult.
            consentInformation.requestConsentInfoUpdate(activity, params, () -> loadAndShowConsentForm(activity), this::handleFormError);
        }
    }

    /**
     * 将CMP Data全部清除，初始化为第一次使用
     */
    public void reset() {
        // Clears the stored consent and all three local flags, so the next init performs a fresh
        // request.
        if (consentInformation != null) {
            consentInformation.reset();
            isChecked.set(false);
            isChecking.set(false);
            mCanRequestAds = false;
        }
    }
}
