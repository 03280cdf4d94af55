/*
 * Decides once per session whether ads should be blocked because the app's previous main process
 * ended abnormally while the user could see it. On Android R and later, checkAndConsume reads the
 * historical exit reasons, picks the main-process exit, and checks that it is recent,
 * user-visible, not already consumed and of an abnormal kind. It then stores that exit's timestamp
 * in shared preferences, so the same exit blocks ads only once. Every early exit and every thrown
 * error yields the shared allow Decision, so a failed check never blocks ads.
 */
package com.norvomex.adstrategy.runtime;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.system.OsConstants;
import android.util.Log;

import app.platform.SystemCompat;

import java.util.List;

public final class PreviousProcessExitGuard {
    private static final String TAG = "hoho";

    private static final String PREFS_NAME = "ivy_ad_strategy";
    private static final String KEY_CONSUMED_EXIT_TIMESTAMP = "consumed_abnormal_exit_timestamp";

    private PreviousProcessExitGuard() {
    }

    /**
     * maxAgeMs of zero or less means no age limit. The preference write happens before the blocked
     * Decision is returned, so a second call for the same exit sees the stored timestamp and
     * allows ads.
     */
    public static Decision checkAndConsume(Context context, long maxAgeMs) {
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return Decision.ofAllowed();
        }
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) {
                return Decision.ofAllowed();
            }
            // The API needs Android R, which the SDK check above guarantees.
            List<ApplicationExitInfo> exits = SystemCompat.getHistoricalExitReasonsForProcess(manager, context.getPackageName());
            ApplicationExitInfo latest = findLatestMainProcessExit(exits, context.getPackageName());
            if (latest == null || !isRecent(latest.getTimestamp(), maxAgeMs)) {
                return Decision.ofAllowed();
            }

            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            long consumedTimestamp = preferences.getLong(KEY_CONSUMED_EXIT_TIMESTAMP, 0L);
            // A timestamp equal to or older than the consumed one has already blocked a session.
            // An exit seen while the app was only in the background is ignored.
            if (latest.getTimestamp() <= consumedTimestamp || !isUserVisible(latest)) {
                return Decision.ofAllowed();
            }

            String reason = abnormalReason(latest);
            if (reason == null) {
                return Decision.ofAllowed();
            }

            // commit writes synchronously, so the consumed marker is on disk before ads are
            // blocked for this session.
            preferences.edit()
                    .putLong(KEY_CONSUMED_EXIT_TIMESTAMP, latest.getTimestamp())
                    .commit();
            Log.w(TAG, "PreviousProcessExitGuard block ads this session"
                    + ", reason=" + reason
                    + ", timestamp=" + latest.getTimestamp()
                    + ", importance=" + latest.getImportance()
                    + ", status=" + latest.getStatus());
            return Decision.ofBlocked(latest.getImportance(), latest.getTimestamp(), reason);
        } catch (Throwable throwable) {
            Log.w(TAG, "PreviousProcessExitGuard check failed", throwable);
            return Decision.ofAllowed();
        }
    }

    /**
     * Returns the first entry whose process name equals the package name, which skips secondary
     * processes such as "pkg:service". The order of the list therefore decides which exit counts
     * as the latest.
     */
    private static ApplicationExitInfo findLatestMainProcessExit(List<ApplicationExitInfo> exits, String packageName) {
        if (exits == null) {
            return null;
        }
        for (ApplicationExitInfo info : exits) {
            if (info != null && packageName.equals(info.getProcessName())) {
                return info;
            }
        }
        return null;
    }

    /**
     * Non-positive timestamps never count as recent. A negative age, meaning a timestamp ahead of
     * the clock, also fails. Example: now 10000, timestamp 4000, maxAgeMs 5000 gives an age of
     * 6000, so the result is false.
     */
    private static boolean isRecent(long timestamp, long maxAgeMs) {
        if (timestamp <= 0L) {
            return false;
        }
        if (maxAgeMs <= 0L) {
            return true;
        }
        long age = System.currentTimeMillis() - timestamp;
        return age >= 0L && age <= maxAgeMs;
    }

    /**
     * Lower importance values mean more important, so this accepts foreground and visible
     * processes only.
     */
    private static boolean isUserVisible(ApplicationExitInfo info) {
        return info.getImportance() <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    /**
     * Maps an exit reason to a log label; null means a normal exit that must not block ads.
     */
    private static String abnormalReason(ApplicationExitInfo info) {
        switch (info.getReason()) {
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                return "previous_low_memory";
            case ApplicationExitInfo.REASON_CRASH:
                return "previous_java_crash";
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                return "previous_native_crash";
            case ApplicationExitInfo.REASON_ANR:
                return "previous_anr";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                return "previous_initialization_failure";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return "previous_excessive_resource_usage";
            case ApplicationExitInfo.REASON_SIGNALED:
                // Without low-memory kill reporting, a SIGKILL exit may hide a low-memory kill, so
                // it is treated as one. Otherwise a signal exit is normal.
                if (!ActivityManager.isLowMemoryKillReportSupported()
                        && info.getStatus() == OsConstants.SIGKILL) {
                    return "previous_possible_low_memory_sigkill";
                }
                return null;
            default:
                return null;
        }
    }

    /**
     * Immutable result; allowed results share one instance, and blocked ones carry the exit
     * details for logging.
     */
    public static final class Decision {
        private static final Decision ALLOW = new Decision(false, null, 0L, 0);

        private final boolean blockAds;
        private final String reason;
        private final long exitTimestamp;
        private final int importance;

        private Decision(boolean blockAds, String reason, long exitTimestamp, int importance) {
            this.blockAds = blockAds;
            this.reason = reason;
            this.exitTimestamp = exitTimestamp;
            this.importance = importance;
        }

        public static Decision ofAllowed() {
            return allow();
        }

        private static Decision allow() {
            return ALLOW;
        }

        /**
         * Parameters arrive as importance, timestamp, reason, and block reorders them into the
         * constructor's order.
         */
        public static Decision ofBlocked(int importance, long exitTimestamp, String reason) {
            return block(reason, exitTimestamp, importance);
        }

        private static Decision block(String reason, long exitTimestamp, int importance) {
            return new Decision(true, reason, exitTimestamp, importance);
        }

        public boolean shouldBlockAds() {
            return blockAds;
        }

        public String getReason() {
            return reason;
        }

        public long getExitTimestamp() {
            return exitTimestamp;
        }

        public int getImportance() {
            return importance;
        }
    }
}
