package com.norvomex.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.norvomex.base.ActivityUtil;
import com.norvomex.base.App;
import com.norvomex.base.ad.ivy.IvyAdCallbacks;
import com.norvomex.base.ad.ivy.IvyAdInfo;
import com.norvomex.base.ad.ivy.IvyAdType;
import com.norvomex.base.grid.GridManager;
import com.norvomex.base.local.LocalStorage;
import com.norvomex.base.test.TestManager;
import com.norvomex.base.test.data.Event;
import com.norvomex.core.SdkAdListener;
import com.norvomex.core.ab.IvyABManager;
import com.norvomex.remote.RemoteTestSupport;
import com.norvomex.track.IvyTrack;
import com.norvomex.track.IvyTrackTest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** The ads set up as the SDK does it: an "ads" grid config, IvyTrack, the SDK's listener and a host's callbacks. */
public final class AdsTestSupport implements IvyAdCallbacks {
    /** The debug hub's records, newest first, as it keeps them. */
    List<Event> hub;
    public final Activity activity;
    public final AdManagerImpl ads = new AdManagerImpl();
    /** What the host was told, e.g. "closed REWARDED true". */
    public final List<String> host = new ArrayList<>();
    boolean inited;

    public AdsTestSupport(String adsConfig) throws Exception {
        IvyTrackTest.startHub();
        activity = ActivityUtil.getInstance().getActivity();
        TestManager.getInstance().getCommonEventMonitor().setListener(events -> hub = events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        LocalStorage.Instance.clearAll();
        // 2 GiB free: no critical memory pressure for the scheduler.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 2048L << 20;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        IvyTrack.getInstance().setup(App.getInstance(), "app1", "{}", true, null, null);
        GridManager.getInstance().setGrid(new org.json.JSONObject().put("ads", new org.json.JSONObject(adsConfig)), new GridManager.IGrid());
        ads.setup(activity, IvyTrack.getInstance(), IvyABManager.getInstance(), new SdkAdListener(this) {
            @Override
            public void onInited() {
                inited = true;
            }
        }, false);
    }

    public void awaitInited() throws Exception {
        RemoteTestSupport.await(() -> inited);
    }

    /** The infos of the debug hub's records with that tag, newest first. */
    public List<String> hub(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> infos = new ArrayList<>();
        for (Event e : hub) {
            if (e.tag.equals(tag)) {
                infos.add(e.info);
            }
        }
        return infos;
    }

    /** The params of the last event of that name that IvyTrack sent, or null. */
    public JSONObject event(String name) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Event e : hub) {
            if (e.tag.equals("IVY") && e.info.equals(name)) {
                return JSON.parseObject(e.data);
            }
        }
        return null;
    }

    @Override
    public void onAdShowSuccess(IvyAdInfo info) {
        host.add("shown " + info.getAdType());
    }

    @Override
    public void onAdShowFail(IvyAdType type) {
        host.add("showFail " + type);
    }

    @Override
    public void onAdLoadSuccess(IvyAdInfo info) {
        host.add("loaded " + info.getAdType());
    }

    @Override
    public void onAdLoadFail(IvyAdType type) {
        host.add("loadFail " + type);
    }

    @Override
    public void onAdClicked(IvyAdInfo info) {
        host.add("clicked " + info.getAdType());
    }

    @Override
    public void onAdClosed(IvyAdInfo info, boolean completed) {
        host.add("closed " + info.getAdType() + " " + completed);
    }
}
