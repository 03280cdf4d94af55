package com.norvomex.core.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norvomex.base.App;

import net.aihelp.init.AIHelpSupport;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IvyHelperTest {
    private static final String CONFIG = "{\"appKey\":\"key_1\",\"domain\":\"support.localhost\",\"appId\":\"app_1\"}";

    @Test
    public void setUpFromConfigShowsTheHelperAndReportsUnreadCounts() throws Exception {
        App.setInstance(RuntimeEnvironment.getApplication());
        List<Integer> counts = new ArrayList<>();
        // what IvySdk$3.onCustomerServiceConfig does with the grid's customer-service section
        IvyHelper helper = new IvyHelper();
        helper.setup(CONFIG, true, counts::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(helper.isHelperInitialized());

        JSONObject sdk = AIHelpSupport.state();
        helper.showHelper("entrance_1", "u42", "ann@example.com", "Ann");
        assertEquals("entrance:entrance_1", sdk.getString("opened"));
        helper.showHelperSingleFAQ("faq_7", 1);
        assertEquals("faq:faq_7", sdk.getString("opened"));
        helper.updateHelperLanguage("de");
        helper.updateHelperUserInfo("Bob", "bob@example.com");
        assertEquals("de", sdk.getString("language"));
        assertEquals("u42", sdk.getString("userId"));
        assertEquals("Bob", sdk.getString("userName"));
        assertEquals("bob@example.com", sdk.getString("email"));

        helper.listenHelperUnreadMessageCount(true);
        AIHelpSupport.receiveMessages(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(3), counts.get(counts.size() - 1));
        assertTrue(helper.hasNewHelperMessage());

        helper.stopListenHelperUnreadMessageCount();
        AIHelpSupport.receiveMessages(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(counts.contains(5));
        helper.closeHelper();
        assertTrue(sdk.isNull("opened"));
    }

    @Test
    public void callsBeforeSetupAndAConfigWithoutKeysStartNothing() {
        App.setInstance(RuntimeEnvironment.getApplication());
        IvyHelper helper = new IvyHelper();
        helper.showHelper("entrance_1", "u42", "ann@example.com", "Ann");
        helper.listenHelperUnreadMessageCount(true);
        assertFalse(helper.isHelperInitialized());
        assertTrue(AIHelpSupport.state().isNull("opened"));

        helper.setup("{\"appKey\":\"key_1\",\"domain\":\"support.localhost\"}", true, count -> { });
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(helper.isHelperInitialized());
    }
}
