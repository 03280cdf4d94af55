package com.norvomex.ads.cmp;

/**
 * Receives the consent outcome, possibly synchronously when the result is already cached.
 */
public interface ICMPCallback {
    /**
     * 以回调的结果，判断是否可以进行广告的加载
     *
     * @param ableLoadAds true：可以进行广告的加载
     *                    false：不可以进行广告的加载
     */
    void onResult(boolean ableLoadAds);
}
