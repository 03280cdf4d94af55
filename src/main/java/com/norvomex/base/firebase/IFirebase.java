package com.norvomex.base.firebase;

/**
 * The Firebase part, which the start loads by class name (IvySdk$9 receives it).
 */
public interface IFirebase {
    void initFirebaseApp();

    void initRemoteConfig(boolean debug, RemoteConfigCallback callback);

    /** The grid's remote-config defaults (a JSON object) for Firebase Remote Config. */
    void setupDefaultRemoteData(String json);

    interface RemoteConfigCallback {
        void onResult(boolean success);
    }
}
