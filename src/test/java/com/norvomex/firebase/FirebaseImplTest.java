package com.norvomex.firebase;

import static com.norvomex.remote.RemoteTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norvomex.base.App;
import com.norvomex.base.firebase.IFirebase;
import com.norvomex.base.test.data.Event;
import com.norvomex.base.util.Util;
import com.norvomex.track.IvyTrackTest;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// J20: the Firebase part the start loads
@RunWith(RobolectricTestRunner.class)
public class FirebaseImplTest {

    /** Firebase's own start makes the app before the SDK's, as on a device. */
    public static void firebaseAutoStart(Application app) {
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setProjectId("demo")
                .setApplicationId("1:100000000000:android:0000000000000000")
                .setApiKey("A" + "b".repeat(38)).setGcmSenderId("100000000000").build());
    }

    @Test
    public void firebaseIsSetUpOverItsOwnStartAndRemoteConfigAnswersGridDefaults() throws Exception {
        List<Event> hub = IvyTrackTest.startHub();
        firebaseAutoStart(App.getInstance());

        // what IvySdk$9 does with the part it is handed
        IFirebase firebase = Util.createInstance("com.norvomex.firebase.FirebaseImpl");
        firebase.initFirebaseApp();
        firebase.setupDefaultRemoteData("{\"welcome\":\"hi\",\"level\":3}");
        Boolean[] fetched = {null};
        firebase.initRemoteConfig(true, ok -> fetched[0] = ok);

        await(() -> FirebaseInit.isReady() && fetched[0] != null);
        // the set-up ran although the app was there: messaging is on
        assertTrue(IvyTrackTest.infos(hub, "Firebase").contains("messaging初始化成功"));
        assertEquals("hi", FirebaseRemoteConfig.getInstance().getString("welcome"));
        assertEquals("3", FirebaseRemoteConfig.getInstance().getString("level"));
        // no Remote Config server here
        assertFalse(fetched[0]);
    }
}
