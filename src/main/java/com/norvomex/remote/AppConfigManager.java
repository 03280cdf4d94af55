/*
 * Supplies the app config JSON, preferring a cached copy in the app's cache directory and falling
 * back to the config bundled in the assets. loadLocalConfig reads the cache asynchronously,
 * validates each candidate with EncryptUtil.isValidJson and always hands the callback an object,
 * empty when neither source is valid.
 */
package com.norvomex.remote;

import com.norvomex.base.App;
import com.norvomex.base.ILog;
import com.norvomex.base.util.Util;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * 应用配置：服务器下发的 default_json 缓存，没有缓存时使用应用自带的配置文件。
 */
public class AppConfigManager {

    public static final String KEY_FILE_CACHE_APP_CONFIG = "app_config.dat";
    // 应用自带的默认配置
    public static final String ASSET_APP_CONFIG = "app_config.json";

    private static String cachePath() {
        return App.getInstance().getCacheDir().getAbsolutePath() + File.separator + KEY_FILE_CACHE_APP_CONFIG;
    }

    public void cacheConfig(String json) {
        Util.cacheDataToFile(KEY_FILE_CACHE_APP_CONFIG, json);
    }

    public void clearCachedData() {
        Util.deleteCachedFile(cachePath());
    }

    // 回调在主线程，配置不可用时给出空对象
    public void loadLocalConfig(IRCManager.AppConfigCallback callback) {
        Util.loadCachedFileData(cachePath(), data -> {
            JSONObject config = null;
            if (data != null) {
                config = EncryptUtil.isValidJson(data).second;
            }
            // The bundled asset is tried when the cache is absent or not valid JSON.
            if (config == null) {
                config = EncryptUtil.isValidJson(loadAssetConfig()).second;
            }
            if (config == null) {
                ILog.e(IvyRemoteConfig.TAG, "no valid app config");
                config = new JSONObject();
            }
            callback.onResult(config);
        });
    }

    private String loadAssetConfig() {
        try (InputStream is = App.getInstance().getAssets().open(ASSET_APP_CONFIG)) {
            // The buffer is sized by available() and filled by one read; a -1 from read is clamped
            // to 0, so an empty asset gives an empty string.
            byte[] buffer = new byte[is.available()];
            int read = is.read(buffer);
            return new String(buffer, 0, Math.max(read, 0), "UTF-8");
        } catch (Exception e) {
            ILog.e(IvyRemoteConfig.TAG, "read asset " + ASSET_APP_CONFIG + " failed:" + e.getMessage());
            return null;
        }
    }
}
