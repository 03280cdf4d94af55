// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which can't start here: it needs a build
// id that its Gradle plugin puts into the app's resources. Crash reporting is a service: this keeps the switch only.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private volatile boolean collectionEnabled;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }
}
