package com.norvomex.core;

import com.norvomex.example.ExampleActivity;
import com.norvomex.remote.AppConfigManager;
import com.norvomex.remote.IvyRemoteConfig;
import com.norvomex.remote.RemoteTestSupport;

import androidx.startup.InitializationProvider;

import com.norvomex.base.test.TestManager;
import com.norvomex.base.test.data.Event;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the example game against a config server serving a folder, as a host would. */
public final class StartSupport {

    private StartSupport() {
    }

    /** A server folder answering the given remote config (which names a "marker"), A/B data and user info. */
    public static File serverFolder(File dir, String remoteConfig) throws Exception {
        write(dir, "remote_config.json", remoteConfig);
        write(dir, "ab_config.json", "{\"button_color\":{\"val\":\"green\",\"vid\":\"v1\"}}");
        write(dir, "user_info.json", "{\"country_code\":\"DE\"}");
        return dir;
    }

    /** The example's start, until the remote config has answered with the marker. */
    public static ActivityController<ExampleActivity> start(String marker) throws Exception {
        // what the manifest's startup provider does when the app process starts
        Robolectric.setupContentProvider(InitializationProvider.class, "com.norvomex.sdk.androidx-startup");
        ActivityController<ExampleActivity> game = Robolectric.buildActivity(ExampleActivity.class).setup();
        RemoteTestSupport.await(() -> IvyRemoteConfig.getInstance().getString("marker").equals(marker));
        RemoteTestSupport.drain();
        return game;
    }

    /** The app config of the next start, as the server's default_json leaves it in the cache. */
    public static void cacheAppConfig(String appConfig) throws Exception {
        new AppConfigManager().cacheConfig(appConfig);
        RemoteTestSupport.drain();
    }

    /** What the example game heard from the SDK's callbacks (its log lines), oldest first. */
    public static List<String> host() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ExampleGame")) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** Runs the main looper until the example game has heard a line starting with the prefix, and returns the last. */
    public static String heard(String prefix) throws Exception {
        String[] line = new String[1];
        RemoteTestSupport.await(() -> {
            host().stream().filter(l -> l.startsWith(prefix)).reduce((a, b) -> b).ifPresent(l -> line[0] = l);
            return line[0] != null;
        });
        return line[0];
    }

    /** The names of the events the SDK logged, as the debug hub records them, oldest first. */
    public static List<String> loggedEvents() {
        return logged("IVY");
    }

    /** What the debug hub records under a tag, oldest first. */
    public static List<String> logged(String tag) {
        List<String> names = new ArrayList<>();
        TestManager.getInstance().getCommonEventMonitor().setListener(list -> {
            names.clear();
            for (Event e : list) {
                if (e.tag.equals(tag)) {
                    names.add(0, e.info);
                }
            }
        });
        return names;
    }

    public static void write(File dir, String name, String text) throws Exception {
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
