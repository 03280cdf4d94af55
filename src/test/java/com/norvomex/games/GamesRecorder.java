/*
 * Records every games callback as one text line in log, so tests can assert what reached the host.
 * await runs the main looper and polls log, returning the first line with the given prefix, or
 * failing after ten seconds. log is a CopyOnWriteArrayList, so await's loop over it is not
 * disturbed by lines added from sign-in threads.
 */
package com.norvomex.games;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norvomex.base.games.IPlayGameEvents;
import com.norvomex.base.games.auth.IAuthResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The host's games callbacks, as lines of what reached them; sign-in results may come from other threads. */
class GamesRecorder implements IAuthResult, IPlayGameEvents {
    final List<String> log = new CopyOnWriteArrayList<>();

    @Override
    public void onLoginResult(String platform, boolean isSuccessful, String token, String extra) {
        // The extra argument is dropped, so login lines read as platform, success and token.
        log.add("login " + platform + " " + isSuccessful + " " + token);
    }

    @Override
    public void onPlatformsInitialized() {
        log.add("initialized");
    }

    @Override
    public void onLogout(String platform) {
        log.add("logout " + platform);
    }

    @Override
    public void onLoadEvents(String eventsJson) {
        log.add("events " + eventsJson);
    }

    @Override
    public void onReadArchive(String id, String archive) {
        log.add("read " + id + " " + archive);
    }

    @Override
    public void onWriteArchive(String id, String archive, Boolean isSuccess) {
        log.add("write " + id + " " + archive + " " + isSuccess);
    }

    /** Runs the main looper until a line starting with the prefix has arrived, and returns it. */
    String await(String prefix) throws InterruptedException {
        // Ten-second wall-clock deadline; each pass sleeps 10 ms so background threads can add
        // their lines.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Scans from the start on every pass, so a matching line that arrived earlier is
            // returned again rather than only a new one.
            for (String line : log) {
                if (line.startsWith(prefix)) {
                    return line;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no '" + prefix + "' in " + log);
    }
}
