package com.norvomex.base.ad;

import android.app.Activity;

import com.norvomex.base.ab.IAbManager;
import com.norvomex.base.track.ITrack;

import java.util.Map;

/**
 * Every method except isInterstitialAdAllowed is abstract and must be implemented.
 */
public interface IAdManager {


    /**
     * 初始化配置参数
     *
     * @param iAbManager       ab 接口
     * @param iTrackManager    埋点接口
     * @param activity           所需传的activity
     * @param iAdListener      广告回调
     */
    void setup(Activity activity, ITrack iTrackManager, IAbManager iAbManager, IAdListener iAdListener, boolean isNative);

    /**
     * 加载广告
     */
    void loadAd(AdType adType);

    /**
     * 展示广告
     *
     * @param adType
     * @param adPlatform 广告平台
     * @param scene      广告场景
     * @param tag        tag
     */
    void showAd(AdType adType, String adPlatform, String scene, String tag);


    /**
     * 展示banner广告
     *
     * @param gravity    gravity
     * @param adPlatform 广告平台
     * @param scene      广告场景
     * @param tag        tag
     */
    void showBannerAd(int gravity, String adPlatform, String scene, String tag);


    /**
     * 关闭banner广告
     */
    void closeBannerAd(String adPlatform);


    /**
     * Checked per AdType, so each of the five types reports separately.
     */
    boolean isAvailable(AdType type);


    /**
     * 判断当前状态下是否允许显示插页广告。
     *
     * @return 如果允许显示插页广告，则返回 true；否则返回 false。
     */
    default boolean isInterstitialAdAllowed() {
        // Default allows interstitials; implementations override this to block them in some
        // states.
        return true;
    }

    /**
     * get ad price
     */
     float getPrice(AdType adType);


    /**
     * The public modifier is redundant in an interface; the method is public either way.
     */
    public  void logEvent(String eventName, Map<String, Object> params);

    /**
     * ad manager resume lifecycle
     */
     void onResume();

    /**
     * ad manager pause lifecycle
     */
     void onPause();

    /**
     * ad manager destroy lifecycle
     */
     void onDestroy();
}
