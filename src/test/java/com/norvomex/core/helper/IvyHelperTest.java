/*
 * Starts the example game, then drives the customer-service helper that the start set up. Each
 * call is checked against the state recorded by AIHelpSupport and the lines the host logged.
 * Unread-message counts reach the host only while listening is on; once stopListen is called, a
 * new count is not heard. A helper made directly, without setup from config, ignores show and
 * listen calls.
 */
package com.norvomex.core.helper;

import static com.norvomex.core.StartSupport.heard;
import static com.norvomex.core.StartSupport.host;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.client.AndroidSdk;
import com.norvomex.core.IvySdk;
import com.norvomex.core.StartSupport;
import com.norvomex.remote.RemoteTestSupport;

import net.aihelp.init.AIHelpSupport;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J33 customer service, set up by the start from the example's customerService section. */
@RunWith(RobolectricTestRunner.class)
public class IvyHelperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void setUpFromConfigShowsTheHelperAndReportsUnreadCountsToTheHost() throws Exception {
        RemoteTestSupport.startServer(StartSupport.serverFolder(folder.getRoot(), "{\"marker\":\"m\"}"));
        StartSupport.start("m");
        IvyHelper helper = IvySdk.getInstance().getHelper();
        assertTrue(helper.isHelperInitialized());

        // The same object is read after each later call, so the checks below rely on it being
        // updated in place.
        JSONObject sdk = AIHelpSupport.state();
        helper.showHelper("entrance_1", "u42", "ann@example.com", "Ann");
        assertEquals("entrance:entrance_1", sdk.getString("opened"));
        helper.showHelperSingleFAQ("faq_7", 1);
        assertEquals("faq:faq_7", sdk.getString("opened"));
        helper.updateHelperLanguage("de");
        helper.updateHelperUserInfo("Bob", "bob@example.com");
        assertEquals("de", sdk.getString("language"));
        // The user id stays u42 from showHelper; updateHelperUserInfo changes only the name and
        // the email.
        assertEquals("u42", sdk.getString("userId"));
        assertEquals("Bob", sdk.getString("userName"));
        assertEquals("bob@example.com", sdk.getString("email"));

        AndroidSdk.listenHelperUnreadMessageCount(true);
        AIHelpSupport.receiveMessages(3);
        assertEquals("unread helper messages 3", heard("unread helper messages"));
        assertTrue(helper.hasNewHelperMessage());

        helper.stopListenHelperUnreadMessageCount();
        AIHelpSupport.receiveMessages(5);
        // Idling the main looper lets any posted callback run, so a missing line means the count
        // was not passed on.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(host().contains("unread helper messages 5"));
        helper.closeHelper();
        assertTrue(sdk.isNull("opened"));

        // calls before a helper's setup, and a config without all its keys, start nothing
        IvyHelper unset = new IvyHelper();
        unset.showHelper("entrance_1", "u42", "ann@example.com", "Ann");
        unset.listenHelperUnreadMessageCount(true);
        assertTrue(sdk.isNull("opened"));
        // This config has an appKey and a domain but lacks a key that setup needs, so even after
        // idling the helper stays uninitialized.
        unset.setup("{\"appKey\":\"key_1\",\"domain\":\"support.localhost\"}", true, count -> { });
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(unset.isHelperInitialized());
    }
}
