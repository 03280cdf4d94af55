/*
 * Grid callbacks that turn each section of the downloaded grid configuration into a configured
 * IvySdk component: ads, customer service, game services, payment, tracking and default
 * remote-config values, followed by an onData step. Most section handlers call super, log or
 * record the raw config with TestManager, create the component on the first non-null config, store
 * it on sdk and call its setup; a null config usually only logs a warning. The captured activity
 * goes to the ad manager, and json and activity go on to IvySdk$3$1 through this object.
 */
package com.norvomex.core;

import android.app.Activity;

import com.norvomex.base.App;
import com.norvomex.base.ILog;
import com.norvomex.base.grid.GridManager;
import com.norvomex.base.local.LocalStorage;
import com.norvomex.base.test.TestManager;
import com.norvomex.base.test.data.EventState;
import com.norvomex.base.track.TrackPlatform;
import com.norvomex.base.util.Util;
import com.norvomex.core.ab.IvyABManager;
import com.norvomex.core.helper.IvyHelper;
import com.norvomex.core.payment.IvyPay;
import com.norvomex.core.payment.IvyPayEvent;
import com.norvomex.games.IvyGames;
import com.norvomex.remote.IvyRemoteConfig;
import com.norvomex.track.IvyTrack;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

class IvySdk$3 extends GridManager.IGrid {
  final IvySdk sdk;
  final JSONObject json;
  final Activity activity;

  public IvySdk$3(IvySdk sdk, JSONObject json, Activity activity) {
    this.sdk = sdk;
    this.json = json;
    this.activity = activity;
  }

  /**
   * Reuses the IvyPayEvent held on sdk and creates one only when absent, so repeated runs call
   * start on the same instance.
   */
  void startPaymentEvent() {
    if(IvySdk.getPayEvent(sdk) == null) {
      IvySdk.setPayEvent(sdk, new IvyPayEvent());
    }

    IvySdk.getPayEvent(sdk).start();
  }

  /**
   * The ad manager is optional: it is loaded by class name, and reads the ads section from the
   * grid itself.
   */
  @Override
  public void onAdConfig(String config) {
    super.onAdConfig(config);
    ILog.i("IvySdk", "ad config:");
    ILog.i("IvySdk", ": " + config);
    if(config != null) {
      // If the instance is still null after creation, setup is skipped and control falls through
      // to the invalid-config warning; the next ad config tries creation again.
      if(IvySdk.getAdManager(sdk) == null) {
        IvySdk.setAdManager(sdk, Util.createInstance("com.norvomex.ads.AdManagerImpl"));
      }

      if(IvySdk.getAdManager(sdk) != null) {
        IvySdk.getAdManager(sdk).setup(activity, IvyTrack.getInstance(), IvyABManager.getInstance(), new SdkAdListener(IvySdk.getAdCallbacks(sdk)), IvySdk.isDebug(sdk));
        return;
      }
    }

    ILog.w("IvySdk", "ad config invalid");
  }

  @Override
  public void onCustomerServiceConfig(String config) {
    super.onCustomerServiceConfig(config);
    TestManager.getInstance().addEvent("IVY", "AIHelp\u914d\u7f6e", EventState.NORMAL, config);
    if(config != null) {
      if(IvySdk.getHelper(sdk) == null) {
        IvySdk.setHelper(sdk, new IvyHelper());
      }

      // setup runs on every non-null config and reuses the existing helper instead of replacing
      // it; games and payment follow the same pattern.
      IvySdk.getHelper(sdk).setup(config, IvySdk.isDebug(sdk), IvySdk.getHelperCallback(sdk));
      return;
    }

    ILog.w("IvySdk", "customer config invalid");
  }

  @Override
  public void onData() {
    super.onData();
    IvySdk.applyGridData(sdk);
    // Reads adPingThreshold, with 0.1 as the default argument, between applying grid data and
    // signalling that it was applied.
    IvySdk.setAdPingThreshold(sdk, GridManager.getInstance().getGridConfig("adPingThreshold", 0.1));
    IvySdk.onGridDataApplied(sdk);
  }

  @Override
  public void onGameServices(String config) {
    super.onGameServices(config);
    ILog.i("IvySdk", "game services config:");
    ILog.i("IvySdk", ": " + config);
    TestManager.getInstance().addEvent("IVY", "\u6e38\u620f\u670d\u52a1\u914d\u7f6e", EventState.NORMAL, config);
    if(config != null) {
      if(IvySdk.getGames(sdk) == null) {
        IvySdk.setGames(sdk, new IvyGames());
      }

      IvySdk.getGames(sdk).setup(IvySdk.getAppId(sdk), config, IvySdk.getAuthCallback(sdk), IvySdk.getGameEventsCallback(sdk), IvySdk.isDebug(sdk));
      return;
    }

    ILog.w("IvySdk", "no game services configured");
  }

  @Override
  public void onGridRemoteConfig(String remoteConfig) {
    super.onGridRemoteConfig(remoteConfig);
    ILog.i("IvySdk", "grid remote config config:");
    ILog.i("IvySdk", ": " + remoteConfig);
    TestManager.getInstance().addEvent("IVY", "\u515c\u5e95RemoteConfig\u914d\u7f6e", EventState.NORMAL, remoteConfig);
    if(remoteConfig != null) {
      try {
        // Copies each top-level key with opt, keeping nested values as JSON objects, so
        // {"a":1,"b":{"c":2}} gives a -> 1 and b -> the inner JSONObject.
        HashMap<String, Object> defaults = new HashMap<>();
        JSONObject config = new JSONObject(remoteConfig);
        Iterator<String> keys = config.keys();
        while(keys.hasNext()) {
          String key = keys.next();
          defaults.put(key, config.opt(key));
        }

        IvyRemoteConfig.getInstance().setDefaultData(defaults);
      }
      catch(Exception e) {
        ILog.e("IvySdk", "set default remote config failed:" + e.getMessage());
      }
    }

    // Called even when remoteConfig is null or could not be parsed.
    sdk.setupDefaultRemoteData(remoteConfig);
  }

  @Override
  public void onPayment(String config, String channel) {
    super.onPayment(config, channel);
    ILog.i("IvySdk", "payment config:");
    ILog.i("IvySdk", ": " + config);
    TestManager.getInstance().addEvent("IVY", "\u8ba1\u8d39\u70b9\u914d\u7f6e", EventState.NORMAL, config);
    if(config != null) {
      if(IvySdk.getPay(sdk) == null) {
        IvySdk.setPay(sdk, new IvyPay());
      }

      IvySdk.getPay(sdk).setup(IvySdk.getAppId(sdk), config, channel, IvySdk.isDebug(sdk), IvySdk.getPayCallback(sdk));
      return;
    }

    ILog.w("IvySdk", "payment config invalid");
  }

  @Override
  public void onTrackConfig(String config) {
    super.onTrackConfig(config);
    ILog.i("IvySdk", "track config:");
    ILog.i("IvySdk", ": " + config);
    TestManager.getInstance().addEvent("IVY", "\u4e8b\u4ef6\u6253\u70b9\u914d\u7f6e", EventState.NORMAL, config);
    if(config != null) {
      sdk.setUserProperty("appId", IvySdk.getAppId(sdk), TrackPlatform.NONE);
      // The paying_user property depends only on whether the key exists, not on its stored value.
      if(LocalStorage.Instance.containsKey("_paying_user_")) {
        sdk.setUserProperty("paying_user", "1", null);
      }

      // The SdkDispatchTask of kind 2 makes the tracker's task run startPaymentEvent on this
      // object.
      IvyTrack.getInstance().setup(App.getInstance(), IvySdk.getAppId(sdk), config, IvySdk.isDebug(sdk), new IvySdk$3$1(this), new SdkDispatchTask(this, 2));
    }
    else {
      ILog.w("IvySdk", "track platform config invalid");
    }

    // User info is requested whether or not the track config was valid.
    IvyRemoteConfig.getInstance().loadUserInfo(IvySdk.getAppId(sdk), null);
  }
}
