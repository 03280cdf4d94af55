/*
 * Performs blocking HTTP calls through the shared OkHttp client from HttpUtil and returns the
 * response body as text. Each method returns null when the status is not successful, the body is
 * missing, or the call throws, logging the exception. Because execute() blocks, callers must run
 * them off the main thread.
 */
package com.norvomex.remote;

import com.norvomex.base.ILog;
import com.norvomex.base.http.HttpUtil;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class RemoteDataTask {

    private static final String TAG = "RemoteDataTask";

    /**
     * Sends a GET to the url and returns the body string, or null on any failure.
     */
    public static String loadData(String url) {
        OkHttpClient okHttpClient = HttpUtil.getInstance().getOkHttpClient();
        Request request = new Request.Builder().url(url).get().build();
        Response response = null;
        try {
            response = okHttpClient.newCall(request).execute();
            if (response.isSuccessful() && response.body()!=null) {
                return response.body().string();
            }
        } catch (Exception e) {
            ILog.e(TAG, "get url: "+url+" failed: "+e.getMessage());
        } finally {
            if (response != null) {
                // Closing in finally releases the connection on every path, including after the
                // body has been read.
                response.close();
            }
        }
        return null;
    }

    /**
     * Sends params as a JSON body in a POST and returns the response text, or null on failure.
     */
    public static String post(String url, JSONObject params) {
        OkHttpClient okHttpClient = HttpUtil.getInstance().getOkHttpClient();
        MediaType type = MediaType.parse("application/json; charset=utf-8");
        // params.toString() runs outside the try, so a null params throws to the caller before any
        // request is made.
        RequestBody body = RequestBody.create(params.toString(),type);
        Request request = new Request.Builder().url(url).post(body).build();
        Response response = null;
        try {
            ILog.i("IvyRemoteConfig", "post url: " + url);
            ILog.i("IvyRemoteConfig", "params: " + params.toString());
            response = okHttpClient.newCall(request).execute();
            if (response.isSuccessful() && response.body()!=null) {
                return response.body().string();
            }
        } catch (Exception e) {
            ILog.e(TAG, "post url: "+url+" failed: "+e.getMessage());
        } finally {
            if (response != null) {
                response.close();
            }
        }
        return null;
    }
}
