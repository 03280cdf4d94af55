/*
 * Fetches revenue thresholds from a remote endpoint, builds the one-, three- and seven-day task
 * objects from the response, and forwards each revenue update to whichever tasks exist.
 * checkAndUpdateUacTop only sends a request when two hours have passed since the stored update
 * time. The request runs asynchronously through OkHttp, and the callback assigns the task fields
 * later. Until a response carrying a given node has been handled in this instance, that task stays
 * null and checkUacLtvConversion skips it. The thresholds themselves are persisted by the tasks,
 * but the task objects are rebuilt only by a fetch.
 */
package com.norvomex.core.Uac;

import com.norvomex.base.ILog;
import com.norvomex.base.http.HttpUtil;
import com.norvomex.base.local.LocalStorage;
import com.norvomex.core.util.Helper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class UAC {

    private static final String TAG = "UAC";

    /**
     * Holds the time in milliseconds of the last response that carried a "data" node; it is the
     * only value read to decide whether to fetch again.
     */
    private static final String KEY_UAC_UPDATE_TIME = "KEY_UAC_UPDATE_TIME";


    private final String appId;
    private final String apiUrl;

    /**
     * Each stays null until a successful response contains its node: "data", "day3_data" or
     * "day7_data" respectively.
     */
    private AbsUACTask oneDayTask;
    private AbsUACTask threeDayTask;
    private AbsUACTask sevenDayTask;


    public UAC(String appId, String apiUrl) {
        this.appId = appId;
        this.apiUrl = apiUrl;
    }

    public void checkAndUpdateUacTop() {
        // The default of 0 makes the first call on a fresh install always fetch, since the
        // difference from 0 always exceeds the period.
        long uacTopUpdateTime = LocalStorage.Instance.decodeLong(KEY_UAC_UPDATE_TIME, 0L);
        long currTime = System.currentTimeMillis();
        // 1000 * 60 * 60 * 2 = 7,200,000 ms. For example, an update stored 1h59m ago skips the
        // request, while one stored 2h ago sends it.
        long config_period = 1000 * 60 * 60 * 2;
        if (currTime - uacTopUpdateTime >= config_period) {
            try {
                String packageName = Helper.getConfig(10);
                String uacUrl = this.apiUrl + "?appId=" + this.appId + "&packageName=" + packageName;
                Request request = new Request.Builder().url(uacUrl).get().build();
                // enqueue returns at once; the task fields change only later, when the callback
                // runs.
                HttpUtil.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        ILog.i(TAG, "checkAndUpdateUacTop err:" + e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            // A missing body is turned into an exception so that it is logged by
                            // the catch below like any other parse failure.
                            if (response.body() == null) {
                                throw new IllegalArgumentException("invalid response data");
                            }

                            String resultString = response.body().string();
                            JSONObject resultObject = new JSONObject(resultString);
                            String resultStatus = resultObject.getString("status");
                            // Any status other than "success" leaves both the existing tasks and
                            // the stored update time unchanged. A missing "status" makes getString
                            // throw, which goes to the catch.
                            if (!"success".equals(resultStatus)) {
                                ILog.i(TAG, "checkAndUpdateUacTop result status not success");
                                return;
                            }

                            JSONObject dataNode = resultObject.optJSONObject("data");
                            if (dataNode != null) {
                                oneDayTask = new UACTaskOneDay();
                                oneDayTask.formatSrcData(dataNode);
                                // Only the "data" node refreshes the update time. A response with
                                // only "day3_data" or "day7_data" leaves the next call free to
                                // fetch again.
                                LocalStorage.Instance.encodeLong(KEY_UAC_UPDATE_TIME, System.currentTimeMillis());
                            }

                            dataNode = resultObject.optJSONObject("day3_data");
                            if (dataNode != null) {
                                threeDayTask = new UACTaskThreeDays();
                                threeDayTask.formatSrcData(dataNode);
                            }

                            dataNode = resultObject.optJSONObject("day7_data");
                            if (dataNode != null) {
                                sevenDayTask = new UACTaskSevenDays();
                                sevenDayTask.formatSrcData(dataNode);
                            }

                        } catch (Exception e) {
                            // Tasks already built before the failing step keep their new values;
                            // later nodes in the response are not processed.
                            ILog.i(TAG, "checkAndUpdateUacTop result parse err:" + e.getMessage());
                        }
                    }
                });

            } catch (Exception e) {
                ILog.e("okhttp", "check uac config failed:" + e.getMessage());
            }
        }
    }


    /**
     * Called with both the increment and the running total. The one-day task uses newRevenue,
     * while the three- and seven-day tasks compare only ltv.
     */
    public void checkUacLtvConversion(float newRevenue, float ltv) {
        if (oneDayTask != null) {
            oneDayTask.checkUacLtvConversion(newRevenue, ltv);
        }
        if (threeDayTask != null) {
            threeDayTask.checkUacLtvConversion(newRevenue, ltv);
        }
        if (sevenDayTask != null) {
            sevenDayTask.checkUacLtvConversion(newRevenue, ltv);
        }
    }

}
