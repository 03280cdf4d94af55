package com.norvomex.track.reframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvomex.base.App;
import com.norvomex.base.local.LocalStorage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReframeUtilTest {
    private static boolean rulesLoaded;
    private final ReframeUtil reframe = ReframeUtil.getInstance();

    @Before
    public void setUp() throws Exception {
        App.setInstance(RuntimeEnvironment.getApplication());
        LocalStorage.Instance.checkInit();
        if (rulesLoaded) {
            return;
        }
        // The rules and their progress live in statics for the whole class: each test uses its own rule.
        rulesLoaded = true;
        reframe.setup(new JSONObject()
                // fires once, on the second level_up
                .put("level_twice", new JSONObject().put("expr", "1").put("params", new org.json.JSONArray().put("level_up|>=0d2")))
                // fires on every purchase of 10 or more
                .put("big_buy", new JSONObject().put("expr", "1").put("repeat", true)
                        .put("params", new org.json.JSONArray().put("buy{[price]>=10}|>=0d1")))
                // fires on the 1st and 3rd time both sub-conditions hold
                .put("ad_and_win", new JSONObject().put("expr", "1 && !2").put("count", new org.json.JSONArray().put(1).put(3))
                        .put("params", new org.json.JSONArray().put("ad_watch|>=0d1").put("lose|>=0d1")))
                // no known operator after '|' leaves the date part out: every match meets
                .put("opened", new JSONObject().put("expr", "1").put("params", new org.json.JSONArray().put("app_open|any")))
                // a harmless mistake: a lone '&' is no operator, so this rule is skipped
                .put("broken", new JSONObject().put("expr", "1 & 2").put("params", new org.json.JSONArray().put("x|>=0d1"))));
    }

    private List<String> fired(String event, Map<String, Object> values) {
        List<String> keys = new ArrayList<>();
        for (Result result : reframe.check(event, values)) {
            keys.add(result.eventName);
        }
        return keys;
    }

    @Test
    public void repeatAndCountRulesFireByTheirSchedule() {
        assertTrue(fired("buy", Collections.singletonMap("price", 5)).isEmpty());
        assertEquals(Collections.singletonList("big_buy"), fired("buy", Collections.singletonMap("price", 12)));
        assertEquals(Collections.singletonList("big_buy"), fired("buy", Collections.singletonMap("price", "10")));

        assertEquals(Collections.singletonList("ad_and_win_1"), fired("ad_watch", null));
        assertTrue(fired("ad_watch", null).isEmpty());
        assertEquals(Collections.singletonList("ad_and_win_3"), fired("ad_watch", null));
        assertTrue(fired("ad_watch", null).isEmpty());

        assertEquals(Collections.singletonList("opened"), fired("app_open", null));
    }

    @Test
    public void aRuleFiresOnceItsConditionsAreMetAndClearStartsItOver() {
        assertTrue(fired("level_up", null).isEmpty());
        reframe.clear();
        // the first level_up was forgotten, so two more are needed
        assertTrue(fired("level_up", null).isEmpty());
        assertEquals(Collections.singletonList("level_twice"), fired("level_up", null));
        // once only
        assertTrue(fired("level_up", null).isEmpty());
        assertTrue(fired("level_up", null).isEmpty());
    }
}
