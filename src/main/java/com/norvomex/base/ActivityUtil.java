package com.norvomex.base;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * The Activity the SDK works on: the host's, handed over at start, or the debug TestActivity
 * while it is shown.
 */
public class ActivityUtil {
    private static final ActivityUtil instance = new ActivityUtil();

    private WeakReference<Activity> activity = new WeakReference<>(null);
    private WeakReference<Activity> testActivity = new WeakReference<>(null);

    public static ActivityUtil getInstance() {
        return instance;
    }

    public void setActivity(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public void setTestActivity(Activity activity) {
        this.testActivity = new WeakReference<>(activity);
    }

    public Activity getActivity() {
        Activity test = testActivity.get();
        return test != null ? test : activity.get();
    }
}
