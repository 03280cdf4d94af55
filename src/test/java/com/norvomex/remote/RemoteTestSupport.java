package com.norvomex.remote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import com.norvomex.base.App;
import com.norvomex.base.local.LocalStorage;
import com.norvomex.base.util.rx.Schedulers;

import configserver.ConfigServer;

import java.io.File;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/** Test set-up shared by the remote config and A/B tests. */
public final class RemoteTestSupport {

    private RemoteTestSupport() {
    }

    /** Starts the SDK's storage on a signed app and points DataManager at a config server serving the folder. */
    public static ConfigServer startServer(File folder) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        App.setInstance(app);
        LocalStorage.Instance.checkInit();
        signApp(app);
        ConfigServer server = new ConfigServer(app, folder);
        DataManager.setServerBaseUrl(server.start(0));
        return server;
    }

    /** Gives the app a signing certificate, as its host would; its hash is the key of the encrypted answers. */
    public static void signApp(Application app) {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signingInfo).setSignatures(new Signature[]{new Signature("30820122300d06092a864886f70d0101")});
        info.signingInfo = signingInfo;
    }

    /** Runs what the io executor of Util's file helpers and the main looper have queued. */
    public static void drain() throws Exception {
        for (int i = 0; i < 2; i++) {
            Schedulers.executorService.submit(() -> { }).get(5, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper until the condition holds (results posted from the network threads). */
    public static void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
