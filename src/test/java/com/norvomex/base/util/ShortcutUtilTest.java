/*
 * Checks ShortcutUtil against Robolectric's ShortcutManager. Adding a shortcut twice under one id
 * must leave one dynamic shortcut with the newer label, whose intent opens the host's launcher
 * activity and carries the id. An action set with setShortcutAction must come back once and then
 * be empty. The custom shadow, registered through Config, swaps Robolectric's immutable list for a
 * mutable copy.
 */
package com.norvomex.base.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.norvomex.base.App;
import com.norvomex.base.local.LocalStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowShortcutManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShortcutUtilTest.DeviceShortcutManager.class)
public class ShortcutUtilTest {

    /** A device's ShortcutManager hands out a list of its own; Robolectric's gives an immutable one. */
    @Implements(ShortcutManager.class)
    public static class DeviceShortcutManager extends ShadowShortcutManager {
        @Implementation
        @Override
        protected List<ShortcutInfo> getDynamicShortcuts() {
            // Copies the shadow's list into a new ArrayList, so changes to the returned list leave
            // the shadow's own list as it was.
            return new ArrayList<>(super.getDynamicShortcuts());
        }
    }

    @Test
    public void shortcutIsAddedAndItsActionReadOnce() {
        Application app = RuntimeEnvironment.getApplication();
        // App and LocalStorage are set up first, as in the other tests that use storage.
        App.setInstance(app);
        LocalStorage.Instance.checkInit();
        // the host's launcher activity, whose intent the shortcut opens
        ComponentName launcher = new ComponentName(app, "com.example.game.MainActivity");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(launcher);
        // A MAIN and LAUNCHER filter lets the package manager resolve this activity as the app's
        // launch target.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);

        ShortcutUtil.addShortcut("daily", "Daily", "Daily reward", null);
        ShortcutUtil.addShortcut("daily", "Daily", "Daily reward, again", null);
        List<ShortcutInfo> shortcuts = app.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        // adding the same id again replaces the shortcut
        assertEquals(1, shortcuts.size());
        assertEquals("Daily reward, again", shortcuts.get(0).getLongLabel().toString());
        // The shortcut's intent must target the launcher activity and carry the id under the
        // shortcut_id extra.
        assertEquals(launcher, shortcuts.get(0).getIntent().getComponent());
        assertEquals("daily", shortcuts.get(0).getIntent().getStringExtra("shortcut_id"));

        // The action is read once: the first getShortcutAction returns it and the second gets an
        // empty string.
        ShortcutUtil.setShortcutAction("daily");
        assertEquals("daily", ShortcutUtil.getShortcutAction());
        assertEquals("", ShortcutUtil.getShortcutAction());
    }
}
