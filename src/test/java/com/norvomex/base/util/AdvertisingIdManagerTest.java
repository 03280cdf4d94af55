/*
 * Checks, without Play Services, that a role id is created once and then kept. Both advertising-id
 * lookups are expected to fall back to handing that role id to their callbacks while storing
 * nothing as an advertising id.
 */
package com.norvomex.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.norvomex.base.App;
import com.norvomex.base.local.LocalStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdManagerTest {

    @Test
    public void roleIdIsKeptAndAdIdFallsBackWithoutPlayServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        App.setInstance(app);
        LocalStorage.Instance.checkInit();

        // The first call creates the id and marks it set; the second must return the same value.
        String roleId = Util.roleId();
        assertTrue(Util.isRoleIdAlreadySet());
        assertEquals(roleId, Util.roleId());

        List<String> got = new ArrayList<>();
        // Both lookups deliver on callbacks, possibly later, so the loop waits up to 100 rounds of
        // 50 ms, idling the main looper each time, until two values have arrived.
        AdvertisingIdManager.get(app, got::add);
        Util.doLoadAdvertisingId(got::add);
        for (int i = 0; i < 100 && got.size() < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of(roleId, roleId), got);
        // the fallback is no advertising id: nothing is stored as one, so ga_id stays empty
        assertNull(AdvertisingIdManager.getAdId());
        assertNull(Util.getCachedAdvertisingId());
    }
}
