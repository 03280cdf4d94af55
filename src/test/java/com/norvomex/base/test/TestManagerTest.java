package com.norvomex.base.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.norvomex.base.ActivityUtil;
import com.norvomex.base.App;
import com.norvomex.base.R;
import com.norvomex.base.local.LocalStorage;
import com.norvomex.base.test.data.EventState;
import com.norvomex.base.test.view.FloatingButton;
import com.norvomex.base.test.view.TestActivity;

import org.junit.Test;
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

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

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

    private static RecyclerView page(TestActivity activity, int position) {
        ViewPager2 pager = activity.findViewById(R.id.viewPager);
        pager.setCurrentItem(position, false);
        idle(2);
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("f" + position);
        assertNotNull(f);
        return f.requireView().findViewById(R.id.recycler_list);
    }

    @Test
    public void debugHubShowsEventsChecklistAndTrace() {
        App.setInstance(RuntimeEnvironment.getApplication());
        LocalStorage.Instance.checkInit();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityUtil.getInstance().setActivity(host);

        // before setup the hub is off: nothing is recorded
        TestManager.getInstance().addEvent("Firebase", "early", EventState.NORMAL, "");
        List<String> sent = new ArrayList<>();
        TestManager.getInstance().setup(true, new Callbacks() {
            @Override
            public void onEvent(String name, Bundle bundle) {
                sent.add(name);
                // what the tracker does with an event: one record per channel
                TestManager.getInstance().addEvent("Firebase", "事件:" + name, EventState.NORMAL, bundle);
                TestManager.getInstance().addEvent("Other", name, EventState.NORMAL, bundle);
            }
        });

        FloatingButton button = null;
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(host.getWindowManager())).getViews()) {
            if (v instanceof FloatingButton) {
                button = (FloatingButton) v;
            }
        }
        assertNotNull("floating button over the host", button);
        button.performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), started.getComponent().getClassName());
        TestActivity hub = Robolectric.buildActivity(TestActivity.class, started).setup().get();
        assertEquals(hub, ActivityUtil.getInstance().getActivity());

        TabLayout tabs = hub.findViewById(R.id.tabLayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("功能测试", tabs.getTabAt(2).getText().toString());

        TestManager.getInstance().addEvent("Firebase", "事件:sdk_iap_purchased", EventState.NORMAL, "{\"price\":1}");
        idle(1);
        assertEquals(List.of("Firebase>事件:sdk_iap_purchased"), rows(page(hub, 0)));

        RecyclerView checklist = page(hub, 1);
        rows(checklist);
        assertEquals(28, checklist.getAdapter().getItemCount());
        TextView purchased = checklist.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.info);
        TextView missing = checklist.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.info);
        assertEquals("sdk_iap_purchased", purchased.getText().toString());
        assertEquals(Color.GREEN, purchased.getCurrentTextColor());
        assertEquals(Color.RED, missing.getCurrentTextColor());

        RecyclerView trace = page(hub, 2);
        ((View) trace.getParent()).findViewById(R.id.all).performClick();
        idle(2);
        assertEquals(List.of("af_ad_revenue", "sdk_iap_purchased"), sent);
        // only the traced tags reach the trace list, in arrival order
        assertEquals(List.of("Firebase>事件:af_ad_revenue", "Firebase>事件:sdk_iap_purchased"), rows(trace));
    }

    private abstract static class Callbacks implements TestManager.FuncCallback {
        public void auth(String id, int type) { }
        public void firebaseAuth(String id, int type) { }
        public void clearReframeRecord() { }
        public void pay() { }
        public boolean enterAbVariants(String abInfo) { return false; }
        public String getAllAbConfig() { return null; }
        public String getActivedAbInfo() { return null; }
        public void adTask(int type) { }
    }
}
