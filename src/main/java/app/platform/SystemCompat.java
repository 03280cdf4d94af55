/*
 * Calls window and system-bar APIs, reads SDK extension versions, and queries the process-exit
 * history kept by ActivityManager.
 */
package app.platform;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.os.Build;
import android.os.ext.SdkExtensions;
import android.view.Window;
import android.view.WindowInsetsController;

import java.util.List;

public final class SystemCompat {
    /**
     * With false, content is laid out behind the system bars and the app must apply insets itself.
     */
    public static void disableFitSystemWindows(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    /**
     * Hidden system bars come back only temporarily when the user swipes from the edge.
     */
    public static void setSwipeTransientSystemBars(WindowInsetsController insetsController) {
        insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    public static int getAdServicesExtensionVersion() {
        return SdkExtensions.getExtensionVersion(SdkExtensions.AD_SERVICES);
    }

    /**
     * Passes the release code for Android R, 30, as the extension id.
     */
    public static int getRExtensionVersion() {
        return SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R);
    }

    public static List<ApplicationExitInfo> getHistoricalExitReasons(ActivityManager activityManager) {
        // A null package means the caller's own package; pid 0 and maxNum 0 mean every process and
        // every stored record.
        return activityManager.getHistoricalProcessExitReasons(null, 0, 0);
    }

    public static List<ApplicationExitInfo> getHistoricalExitReasonsForProcess(ActivityManager activityManager, String packageName) {
        // A limit of 1 returns at most the newest record for that package.
        return activityManager.getHistoricalProcessExitReasons(packageName, 0, 1);
    }
}
