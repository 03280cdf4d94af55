/*
 * Checks the SDK's Firebase start when the default Firebase app already exists, as Firebase's init
 * provider creates it on a device. firebaseAutoStart builds that app before the SDK starts. The
 * test then waits for FirebaseInit.isReady and runs four seconds of looper time for the messaging
 * set-up. Finally it reads a Remote Config value that the example app config provides.
 */
package com.norvomex.firebase;

import static com.norvomex.remote.RemoteTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norvomex.core.StartSupport;
import com.norvomex.remote.RemoteTestSupport;

import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// J20: Firebase start and Remote Config
@RunWith(RobolectricTestRunner.class)
public class FirebaseImplTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Firebase's own start (its init provider) makes the app before the game's, as on a device. */
    public static void firebaseAutoStart(Application app) {
        // A project id, application id, API key and sender id are set so that initializeApp can
        // create the default app before the SDK's own start.
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setProjectId("demo")
                .setApplicationId("1:100000000000:android:0000000000000000")
                .setApiKey("A" + "b".repeat(38)).setGcmSenderId("100000000000").build());
    }

    @Test
    public void theStartSetsFirebaseUpOverItsOwnStartAndRemoteConfigAnswersGridDefaults() throws Exception {
        firebaseAutoStart(RuntimeEnvironment.getApplication());
        RemoteTestSupport.startServer(StartSupport.serverFolder(folder.getRoot(), "{\"marker\":\"m\"}"));
        StartSupport.start("m");
        // Collects the lines logged under the Firebase tag; the assertion below searches them for
        // the messaging line.
        List<String> firebase = StartSupport.logged("Firebase");

        // Runs the main looper until FirebaseInit reports ready, then gives four seconds of looper
        // time for the set-up that follows.
        await(FirebaseInit::isReady);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // the set-up ran although the app was there: messaging is on
        assertTrue(firebase.contains("messaging初始化成功"));
        // the example's grid remoteConfig
        assertEquals("100", FirebaseRemoteConfig.getInstance().getString("daily_bonus"));
    }
}
