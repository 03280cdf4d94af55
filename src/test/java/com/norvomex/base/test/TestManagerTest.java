/*
 * Walks the in-app debug hub from start to teardown. A served remote config starts the example
 * game with debug on, the floating button over the host window opens TestActivity, and the test
 * reads the three ViewPager2 pages as text rows. It checks the event log, the checklist colours,
 * the trace list fed by mock events, and an ad button that shows a rewarded ad. It also checks the
 * pages as plain fragments in a container, and that TestManager still takes events and traces
 * after destroy. Time passes only through the main looper, so the idle helpers are what let posted
 * work and page changes happen.
 */
package com.norvomex.base.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.norvomex.base.ActivityUtil;
import com.norvomex.base.ad.AdType;
import com.norvomex.base.ad.IAdManager;
import com.norvomex.base.R;
import com.norvomex.base.test.data.EventState;
import com.norvomex.base.test.view.FloatingButton;
import com.norvomex.base.test.view.TestActivity;
import com.norvomex.base.test.view.fragments.CommonFragment;
import com.norvomex.base.test.view.fragments.EventFragment;
import com.norvomex.base.test.view.fragments.FuncFragment;

import com.norvomex.core.IvySdk;
import com.norvomex.core.StartSupport;
import com.norvomex.remote.RemoteTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TestManagerTest {

    /**
     * Runs the main-looper tasks that fall due within the given number of simulated seconds.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * RecyclerView adds child views only during layout, so the list is measured and laid out at
     * 1080 by 20000 pixels first; without that, getChildCount would be 0. Returns each laid-out
     * child's info text in screen order.
     */
    private static List<String> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.info)).getText().toString());
        }
        return out;
    }

    /**
     * Switches the pager without animation and idles two seconds so the page's fragment is
     * created. It then finds the fragment by the tag f plus the position, the tag
     * FragmentStateAdapter gives with default item ids.
     */
    private static RecyclerView page(TestActivity activity, int position) {
        ViewPager2 pager = activity.findViewById(R.id.viewPager);
        pager.setCurrentItem(position, false);
        idle(2);
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("f" + position);
        assertNotNull(f);
        return f.requireView().findViewById(R.id.recycler_list);
    }

    /**
     * A new folder for each test holds the files the config server serves.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void debugHubShowsEventsChecklistAndTrace() throws Exception {
        // the example game starts the SDK with debug on: the hub is the SDK's
        RemoteTestSupport.startServer(StartSupport.serverFolder(folder.getRoot(), "{\"marker\":\"m\"}"));
        // get blocks until StartSupport hands back the host activity.
        Activity host = StartSupport.start("m").get();

        // The floating button is a window of its own, not part of the host's layout, so it is
        // found among the views added to the host's WindowManager.
        FloatingButton button = null;
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(host.getWindowManager())).getViews()) {
            if (v instanceof FloatingButton) {
                button = (FloatingButton) v;
            }
        }
        assertNotNull("floating button over the host", button);
        button.performClick();
        // Robolectric only records the started intent, so the hub activity is then built from that
        // same intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), started.getComponent().getClassName());
        TestActivity hub = Robolectric.buildActivity(TestActivity.class, started).setup().get();
        // ActivityUtil must now report the hub as the current activity.
        assertEquals(hub, ActivityUtil.getInstance().getActivity());

        TabLayout tabs = hub.findViewById(R.id.tabLayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("功能测试", tabs.getTabAt(2).getText().toString());

        // An event added to TestManager should appear on page 0 as source>name after a second of
        // looper time.
        TestManager.getInstance().addEvent("Firebase", "事件:sdk_iap_purchased", EventState.NORMAL, "{\"price\":1}");
        idle(1);
        assertEquals("Firebase>事件:sdk_iap_purchased", rows(page(hub, 0)).get(0));  // newest first

        RecyclerView checklist = page(hub, 1);
        // Called only for its layout side effect, so that findViewHolderForAdapterPosition below
        // finds bound holders.
        rows(checklist);
        assertEquals(28, checklist.getAdapter().getItemCount());
        // Position 2 is sdk_iap_purchased, logged above, and must be green; position 3 has not
        // been logged and must be red.
        TextView purchased = checklist.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.info);
        TextView missing = checklist.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.info);
        assertEquals("sdk_iap_purchased", purchased.getText().toString());
        assertEquals(Color.GREEN, purchased.getCurrentTextColor());
        assertEquals(Color.RED, missing.getCurrentTextColor());

        RecyclerView trace = page(hub, 2);
        ((View) trace.getParent()).findViewById(R.id.all).performClick();
        idle(2);
        // the mock events reach the SDK's tracker; only the traced tags reach the trace list
        List<String> traced = rows(trace);
        // The message argument prints the whole list if the check fails.
        assertTrue(traced.toString(), traced.contains("IVY>af_ad_revenue") && traced.contains("IVY>sdk_iap_purchased"));

        // the ad buttons reach the ad manager: the rewarded ad is shown and used up
        IAdManager ads = IvySdk.getInstance().getAdManager();
        // Waiting until a rewarded ad is available first means the false result after the tap
        // shows the ad was used, not that it was never loaded.
        RemoteTestSupport.await(() -> ads.isAvailable(AdType.REWARDED));
        ((View) trace.getParent()).findViewById(R.id.show_rewarded).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ads.isAvailable(AdType.REWARDED));

        // the tabs also show inside a container
        hub.getSupportFragmentManager().beginTransaction().add(android.R.id.content, CommonFragment.newInstance("c"))
                .add(android.R.id.content, EventFragment.newInstance("e")).add(android.R.id.content, FuncFragment.newInstance("f"))
                .commitNow();

        // torn down while debug stays on: a later event and a new trace go on
        TestManager.getInstance().destroy();
        TestManager.getInstance().addEvent("IVY", "late", EventState.NORMAL, "");
        TestManager.getInstance().startTrace("IVY");
        idle(1);
        assertNotNull(TestManager.getInstance().getCurrentTrace());
    }
}
