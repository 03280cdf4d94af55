/*
 * Shows an AdMob banner at the bottom, closes it, shows it at the top and closes it again,
 * checking where it sits in the window each time. find walks the decor view tree to the first
 * AdView, and the gravity of the banner's parent FrameLayout tells which side it is on.
 */
package com.norvomex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.norvomex.base.ad.AdType;
import com.norvomex.remote.RemoteTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {

    /** J5: a banner shown at the bottom, closed, shown at the top (position 3), closed. */
    @Test
    public void showsAtBottomAndTopThenCloses() throws Exception {
        AdsTestSupport ads = new AdsTestSupport("{\"platforms\":{\"admob\":{}},"
                + "\"default\":{\"banner\":[{\"platform\":\"admob\",\"adUnit\":\"b\"}]}}");
        ads.awaitInited();
        RemoteTestSupport.await(() -> ads.ads.isAvailable(AdType.BANNER));

        ads.ads.showBannerAd(0, "tag", "home", null);
        AdView banner = find(ads.activity.getWindow().getDecorView());
        FrameLayout container = (FrameLayout) banner.getParent();
        // Masking keeps only the vertical part of the gravity, so a horizontal gravity set
        // alongside it does not affect the check.
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity & Gravity.VERTICAL_GRAVITY_MASK);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(ads.host.contains("shown BANNER"));

        ads.ads.closeBannerAd("tag");
        // Closing empties the container and hides the banner rather than leaving it attached.
        assertEquals(0, container.getChildCount());
        assertEquals(View.GONE, banner.getVisibility());

        ads.ads.showBannerAd(3, "tag", "home", null);
        // The same banner is put back into the same container, which now sits at the top.
        assertEquals(container, banner.getParent());
        assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity & Gravity.VERTICAL_GRAVITY_MASK);
        ads.ads.closeBannerAd("tag");
        assertEquals(0, container.getChildCount());
    }

    /**
     * Searches depth first and returns the first AdView found, stopping there, or null when the
     * tree holds none.
     */
    private static AdView find(View view) {
        if (view instanceof AdView) {
            return (AdView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                AdView found = find(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
