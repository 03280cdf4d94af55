/*
 * Manages this app's dynamic launcher shortcuts on Android 7.1 and later, plus a one-time record
 * of the last shortcut action. addShortcut builds a shortcut whose intent relaunches the app with
 * extras naming it and copies an asset icon into private storage first. It then replaces any
 * dynamic shortcut with the same id. deleteShortcut removes an id the same way. setShortcutAction
 * and getShortcutAction store and consume one string in LocalStorage under a fixed key. Errors are
 * logged or swallowed, never thrown to the caller.
 */
package com.norvomex.base.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.text.TextUtils;

import com.norvomex.base.App;
import com.norvomex.base.ILog;
import com.norvomex.base.local.LocalStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ShortcutUtil {
    private static final String TAG = "Shortcut";

    /**
     * Labels and icon are optional: empty values are not set on the builder, and a failed icon
     * copy just leaves the shortcut without an icon.
     */
    public static void addShortcut(final String id,
                                   final String shortLabel,
                                   final String longLabel,
                                   final String iconAsset) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                ILog.w(TAG, "unable create Shortcut, system version too low; < 7.1");
                return;
            }

            if (TextUtils.isEmpty(id)) {
                return;
            }

            ShortcutManager shortcutManager = App.getInstance().getSystemService(ShortcutManager.class);

            ShortcutInfo.Builder builder = new ShortcutInfo.Builder(App.getInstance(), id);

            if (!TextUtils.isEmpty(shortLabel)) {
                builder.setShortLabel(shortLabel);
            }

            if (!TextUtils.isEmpty(longLabel)) {
                builder.setLongLabel(longLabel);
            }

            if (!TextUtils.isEmpty(iconAsset)) {
                Icon icon = iconFromAssetsFilePath(App.getInstance(), iconAsset, id + ".png");
                if (icon != null) {
                    builder.setIcon(icon);
                }
            }

            // The app's own launch intent gets ACTION_VIEW plus extras shortcut_action="shortcut"
            // and shortcut_id=id, which an activity opened from the shortcut can read.
            Intent intent = App.getInstance().getPackageManager().getLaunchIntentForPackage(Util.packageName());
            if (intent != null) {
                intent.setAction(Intent.ACTION_VIEW);
                intent.putExtra("shortcut_action", "shortcut");
                intent.putExtra("shortcut_id", id);
                builder.setIntent(intent);
            }

            ShortcutInfo shortcutInfo = builder.build();

            // Entries with this id are removed and the new one appended, so existing [a, b] plus a
            // new b becomes [a, new b]. setDynamicShortcuts then replaces the whole set.
            List<ShortcutInfo> shortcuts = shortcutManager.getDynamicShortcuts();

            if (shortcuts == null) {
                shortcuts = new ArrayList<>();
            } else {
                Iterator<ShortcutInfo> iterator = shortcuts.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().getId().equals(id)) {
                        iterator.remove();
                    }
                }
            }

            shortcuts.add(shortcutInfo);

            shortcutManager.setDynamicShortcuts(shortcuts);
        } catch (Exception e1) {
            ILog.w(TAG, "unable create Shortcut:" + e1.getMessage());
        }
    }

    /**
     * Rewrites the dynamic set without any entry matching id; an unknown id leaves the set as it
     * was.
     */
    public static void deleteShortcut(final String id) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                return;
            }

            if (TextUtils.isEmpty(id)) {
                return;
            }

            ShortcutManager shortcutManager = App.getInstance().getSystemService(ShortcutManager.class);

            List<ShortcutInfo> shortcuts = shortcutManager.getDynamicShortcuts();

            if (shortcuts == null) {
                shortcuts = new ArrayList<>();
            } else {
                Iterator<ShortcutInfo> iterator = shortcuts.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().getId().equals(id)) {
                        iterator.remove();
                    }
                }
            }

            shortcutManager.setDynamicShortcuts(shortcuts);
        } catch (Exception ignored) {
        }
    }

    /**
     * Copies the asset to filesDir/fileName only when that file does not exist yet. A later call
     * with the same shortcut id therefore reuses the cached image. Returns an Icon for the file
     * path, or null on error.
     */
    private static Icon iconFromAssetsFilePath(Context context, String assetPath, String fileName) {
        try {
            File file = new File(context.getFilesDir(), fileName);
            if (!file.exists()) {
                InputStream inputStream = context.getAssets().open(assetPath);
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = inputStream.read(buffer);
                    // The loop ends at the first read that returns 0 or -1, and both streams are
                    // closed only on that path.
                    if (read > 0) {
                        fileOutputStream.write(buffer, 0, read);
                        continue;
                    }
                    fileOutputStream.close();
                    inputStream.close();
                    break;
                }
            }
            return Icon.createWithFilePath(file.getAbsolutePath());
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Empty actions are ignored; otherwise the value goes under the fixed key, with 15 * 60 = 900
     * passed as encodeString's third argument.
     */
    public static void setShortcutAction(final String action) {
        try {
            if (TextUtils.isEmpty(action)) {
                return;
            }
            LocalStorage.Instance.encodeString("__last_shortcut_action__", action, 15 * 60);
        } catch (Exception e1) {
            ILog.w(TAG, "set shortcut action failed:" + e1.getMessage());
        }
    }

    /**
     * Read-once: the stored value is returned and the key reset to "", so a second call returns ""
     * until setShortcutAction runs again. Errors also yield "".
     */
    public static String getShortcutAction() {
        try {
            String rlt = LocalStorage.Instance.decodeString("__last_shortcut_action__", "");
            LocalStorage.Instance.encodeString("__last_shortcut_action__", "");
            return rlt;
        } catch (Exception e1) {
            ILog.w(TAG, "get shortcut action failed:" + e1.getMessage());
        }
        return "";
    }
}
