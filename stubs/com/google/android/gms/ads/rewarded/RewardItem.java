// Stand-in for Google Mobile Ads (not served): the reward a rewarded show earned.
package com.google.android.gms.ads.rewarded;

public final class RewardItem {
}
