/*
 * Tests local A/B allocation from the bundled ab_test_config.json. A user must land in the same
 * variant of the sample experiment each time, and a variant can be forced by id. The recorded
 * history must keep a user in their variant when a changed config would place a new user
 * elsewhere. Results are read back through IvyABManager's ab_sample key, whose value here is a, b
 * or default.
 */
package com.norvomex.core.ab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.norvomex.base.App;
import com.norvomex.base.local.LocalStorage;
import com.norvomex.base.util.Util;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// J15: local allocation from the bundled ab_test_config.json
@RunWith(RobolectricTestRunner.class)
public class LocalABTest {

    private Application app;

    @Before
    public void setUp() {
        // Each test sets the App instance and initialises LocalStorage first, since allocation
        // reads and writes its history there.
        app = RuntimeEnvironment.getApplication();
        App.setInstance(app);
        LocalStorage.Instance.checkInit();
    }

    private static String sample() {
        return IvyABManager.getInstance().getAbConfigString("ab_sample", "none");
    }

    @Test
    public void sameUserGetsSameVariantAndActivateVariantForcesOne() {
        LocalAB.initWithContext(app);
        String first = sample();
        assertTrue(first.equals("a") || first.equals("b"));

        // without history the same user hashes into the same variant again
        LocalStorage.Instance.removeValueForKey("sdk_ab_history");
        LocalAB.initWithContext(app);
        assertEquals(first, sample());

        String other = first.equals("a") ? "b" : "a";
        // The argument carries two ids separated by a semicolon; the unknown one (nope) does not
        // stop the known exp_sample_ id from being forced.
        assertTrue(LocalAB.activateVariant(app, "nope; exp_sample_" + other));
        assertEquals(other, sample());
        assertTrue(LocalAB.ABHistory.isForcedMode(LocalAB.ABHistory.loadHistory()));
        LocalAB.initWithContext(app);
        assertEquals(other, sample());

        // With no known id the call fails, and the sample then reads default rather than the
        // earlier forced variant.
        assertFalse(LocalAB.activateVariant(app, "nope"));
        assertEquals("default", sample());
    }

    @Test
    public void historyKeepsVariantAcrossConfigChange() throws Exception {
        LocalAB.initWithContext(app);
        String kept = "exp_sample_" + sample();
        Set<String> history = LocalAB.ABHistory.loadHistory();

        // the new config gives the user's variant no traffic
        JSONObject config;
        try (InputStream in = app.getAssets().open("ab_test_config.json")) {
            config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONArray variants = config.getJSONArray("experiment").getJSONObject(0).getJSONArray("variant_group");
        for (int i = 0; i < variants.length(); i++) {
            JSONObject variant = variants.getJSONObject(i);
            boolean isKept = variant.getString("id").equals(kept);
            // Every variant's used share is set to zero; the kept variant gets 0 and every other
            // gets 100, so a user with no history cannot be placed in it.
            variant.put("used_flow_percentage", 0).put("flow_percentage", isKept ? 0 : 100);
        }
        LocalAB.ABTestAllocator.TrafficTreeContext tree = LocalAB.ABTestAllocator.buildTreeFromJSON(config);
        Map<String, Object> userInfo = LocalAB.userInfo(app, false);

        // Both calls share the role id, tree and user info and differ only in history, so the two
        // results isolate what history does.
        List<LocalAB.ABTestAllocator.ExperimentResult> withHistory =
                LocalAB.ABTestAllocator.allocate(Util.roleId(), tree, userInfo, history);
        assertEquals(kept, withHistory.get(0).variantId);
        List<LocalAB.ABTestAllocator.ExperimentResult> newUser =
                LocalAB.ABTestAllocator.allocate(Util.roleId(), tree, userInfo, new HashSet<>());
        assertFalse(kept.equals(newUser.get(0).variantId));
    }
}
