/*
 * Checks the key-value store behind LocalStorage.Instance. It keeps nothing until checkInit, and
 * initialising it imports values from the prefs and pays SharedPreferences files and leaves prefs
 * empty. After that, each typed encode reads back through its decode. A second test covers expiry
 * in seconds. Both tests share the single Instance, so each first sets App and calls checkInit.
 */
package com.norvomex.base.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.norvomex.base.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LocalStorageTest {
    /**
     * Instance is a singleton; this field is only a shorthand and does not make a fresh store per
     * test.
     */
    private final LocalStorage storage = LocalStorage.Instance;

    @Test
    public void keepsEachTypeAndImportsTheOldPreferenceFiles() {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the old values exist on disk before checkInit imports
        // them.
        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("old_key", "old").putInt("old_count", 4).commit();
        app.getSharedPreferences("pays", Context.MODE_PRIVATE).edit().putBoolean("paid", true).commit();

        // Nothing is kept before init.
        storage.encodeString("early", "x");
        // Before init, allKeys returns null and a decode returns the caller's default, 7 here,
        // which shows the write of early was not kept.
        assertNull(storage.allKeys());
        assertEquals(7L, storage.decodeLong("early", 7L));

        App.setInstance(app);
        storage.checkInit();
        assertEquals("old", storage.decodeString("old_key", null));
        assertEquals(4, storage.decodeInt("old_count", 0));
        assertTrue(storage.decodeBoolean("paid", false));
        // Only the prefs file is checked as emptied after the import.
        assertTrue(app.getSharedPreferences("prefs", Context.MODE_PRIVATE).getAll().isEmpty());

        storage.encodeBoolean("b", true);
        storage.encodeInt("i", 42);
        // 1L << 40 is 1099511627776, beyond int range, so the value cannot survive if it passes
        // through an int.
        storage.encodeLong("l", 1L << 40);
        // The third argument is an expiry in seconds, as the second test uses with 1; with 0 the
        // value still reads back at once.
        storage.encodeFloat("f", 1.5f, 0);
        storage.encodeDouble("d", 0.25);
        storage.encodeString("s", "text");
        assertTrue(storage.decodeBoolean("b", false));
        assertEquals(42, storage.decodeInt("i", 0));
        assertEquals(1L << 40, storage.decodeLong("l", 0L));
        assertEquals(1.5f, storage.decodeFloat("f", 0f), 0f);
        assertEquals(0.25, storage.decodeDouble("d", 0.0), 0.0);
        assertEquals("text", storage.decodeString("s", null));
        // A missing key with a null Boolean default must still decode as false rather than fail.
        assertFalse(storage.decodeBoolean("missing", null));

        assertTrue(storage.containsKey("s"));
        storage.removeValueForKey("s");
        assertFalse(storage.containsKey("s"));
        // The array form removes each listed key in one call.
        storage.removeValuesForKey(new String[]{"b", "i"});
        assertFalse(storage.containsKey("b") || storage.containsKey("i"));
    }

    @Test
    public void aValueWithAnExpiryIsGoneAfterIt() throws InterruptedException {
        App.setInstance(RuntimeEnvironment.getApplication());
        storage.checkInit();
        // short expires after 1 second; kept is written with no expiry argument.
        storage.encodeString("short", "soon gone", 1);
        storage.encodeString("kept", "stays");
        assertEquals("soon gone", storage.decodeString("short", null));

        // 1100 ms leaves a 100 ms margin past the one-second expiry.
        Thread.sleep(1100);
        assertNull(storage.decodeString("short", null));
        assertEquals("stays", storage.decodeString("kept", null));
        // allKeysNotExpired must list kept but leave out the expired short.
        assertTrue(Arrays.asList(storage.allKeysNotExpired()).contains("kept"));
        assertFalse(Arrays.asList(storage.allKeysNotExpired()).contains("short"));
    }
}
