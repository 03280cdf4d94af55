/*
 * Queues compressed trajectory payloads on disk and schedules a background upload job.
 * uploadTrajectory filters out blocked levels, gzips and Base64-encodes the data, applies a size
 * cap and requires a stored appsflyer_id, then hands the write to a single-thread executor.
 * saveTrajectoryLocally writes each payload to its own file, appends a pipe-separated index line
 * to a shared queue file, and enqueues a unique WorkManager job that needs a network connection.
 * Blocked levels and the upload URL are saved so that later instances and the static getUrl can
 * read them.
 */
package com.norvomex.core.trajectory;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.norvomex.base.App;
import com.norvomex.base.ILog;
import com.norvomex.base.local.LocalStorage;
import com.norvomex.base.time.TimeUtil;
import com.norvomex.base.util.Util;
import com.norvomex.core.IvySdk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

public class TrajectoryManager {
    /**
     * The limit applies to the byte length of the Base64 text: 40960 bytes.
     */
    private static final int MAX_TRAJECTORY_SIZE = 40 * 1024;  // 业务数据超过40K直接丢弃
    /**
     * 5242880 bytes; the check runs before an append, so the index can pass the limit by one
     * entry.
     */
    private static final int MAX_LOG_SIZE_BYTES = 5 * 1024 * 1024; // 队列文件超过5M后不再写入
    private static final String DIR_TRAJECTORIES = "trajectories";
    private static final String FILE_QUEUE = "upload_queue.log";
    private static final String TAG = "TrajectoryManager";
    private static volatile TrajectoryManager instance = null;
    private String appsflyer_id = null;
    private String app_id = null;
    private List<Integer> blockList = new ArrayList<>();

    /**
     * Restores the levels saved by updateBlockTrajectoryLevels and refreshes the stored upload URL
     * from config.
     */
    private TrajectoryManager() {
        app_id = IvySdk.getInstance().getAppId();
        blockList = formatBlockLevelList(LocalStorage.Instance.decodeString("_trajectory_blocked_",""));
        saveUrl();
    }

    /**
     * Being static synchronized, it serializes appends from every caller on the class lock, so
     * index lines do not interleave.
     */
    private static synchronized void appendStringToFile(File file, String content) throws IOException {
        try(FileOutputStream fos = new FileOutputStream(file, true)) {
            fos.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Returns null for null or empty input or on an I/O error. finish() writes the gzip trailer
     * before the buffer is read, because the stream would otherwise close only after the return
     * value was taken.
     */
    private byte[] compressStringToGzip(String data) {
        if (TextUtils.isEmpty(data)) return null;

        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(data.length() / 4)) {
            try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream)) {
                byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
                gzipOutputStream.write(bytes, 0, bytes.length);
                gzipOutputStream.finish();
                return byteArrayOutputStream.toByteArray();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Skips empty and unparsable parts: "1,,3,x" gives [1, 3], and " 2" is dropped because
     * Integer.valueOf rejects the space.
     */
    private List<Integer> formatBlockLevelList(String str){
        if (TextUtils.isEmpty(str))return new ArrayList<>();
        String[] strArray = str.split(",");
        List<Integer> outList = new ArrayList<>();
        for (int i = 0; i < strArray.length; ++i){
            if (!TextUtils.isEmpty(strArray[i])){
                try {
                    outList.add(Integer.valueOf(strArray[i]));
                }catch (Exception ignored){

                }
            }
        }
        return outList;
    }

    /**
     * Double-checked locking on a volatile field creates one instance even when threads race on
     * the first call.
     */
    public static TrajectoryManager getInstance() {
        if (instance == null) {
            synchronized (TrajectoryManager.class) {
                if (instance == null) {
                    instance = new TrajectoryManager();
                }
            }
        }
        return instance;
    }

    /**
     * Needs only a Context and swallows any failure; returns null when no URL was ever saved.
     */
    public static String getUrl(Context context) {
        try {
            return context.getSharedPreferences("trajectory.share", Context.MODE_PRIVATE).getString(
                "trajectory.url", null);
        } catch (Throwable ignored) {

        }
        return null;
    }

    private void saveTrajectoryLocally(String data, int level, String category_id) {
        File dataFile = null;
        try {
            // A timestamp plus a random fraction makes name collisions between saves unlikely.
            String fileName =
                "traj_" + System.currentTimeMillis() + "_" + Math.random() + ".dat";

            File baseDir = new File(context.getFilesDir(), DIR_TRAJECTORIES);
            if (!baseDir.exists()) {
                baseDir.mkdirs();
            }

            dataFile = new File(baseDir, fileName);  // 存储到文件目录
            writeStringToFile(dataFile, data);
            String timestamp = TimeUtil.getInstance().getFormattedUTCTime("yyyy-MM-dd");
            String version_name = Util.versionName();
            // The fields, in order, are level, app id, appsflyer_id, category, version name, UTC
            // date and absolute payload path, with one entry per line.
            String indexEntry =
                level + "|" + app_id + "|" + appsflyer_id + "|" + category_id + "|" + version_name + "|" + timestamp + "|" + dataFile.getAbsolutePath() + "\n";  //地址索引

            File indexFile = new File(context.getFilesDir(), FILE_QUEUE);
            // When the index is over the limit, the payload just written is deleted, so no payload
            // is left without an index entry.
            if (indexFile.exists() && indexFile.length() > MAX_LOG_SIZE_BYTES){
                if (dataFile.exists()) {
                    dataFile.delete();
                }
                return;
            }
            appendStringToFile(indexFile, indexEntry);
            triggerUploadWorker();  // 启动worker
        } catch (Exception e) {
            Log.e(TAG, "Failed to save trajectory locally", e);
        }
    }

    /**
     * Only a non-empty config value overwrites the stored URL, so an earlier URL is kept when the
     * config lacks one.
     */
    public static void saveUrl() {
        try {
            String url = IvySdk.getInstance().getGridConfig("trajectory.url", null);
            if (TextUtils.isEmpty(url)) {
                ILog.w("trajectory", "had not set trajectory upload url");
            } else {
                App.getInstance()
                    .getSharedPreferences("trajectory.share", Context.MODE_PRIVATE)
                    .edit()
                    .putString("trajectory.url", url)
                    .apply();
            }

        } catch (Throwable ignored) {

        }
    }

    private void writeStringToFile(File file, String content) throws IOException {
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    public void triggerUploadWorker() {
        Constraints constraints = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();
        OneTimeWorkRequest uploadWorkRequest = new OneTimeWorkRequest.Builder(TrajectoryUploadWorker.class).setConstraints(constraints).build();
        // KEEP leaves a queued or running job in place and drops this request, so many saves
        // produce one pending job.
        WorkManager.getInstance(context).enqueueUniqueWork("TrajectoryUploadWorker", ExistingWorkPolicy.KEEP, uploadWorkRequest);
    }

    private final ExecutorService diskExecutor = Executors.newSingleThreadExecutor();

    private final Context context = App.getInstance();

    /**
     * Clears and refills the same list rather than replacing it, and saves the raw string that the
     * constructor parses again.
     */
    public void updateBlockTrajectoryLevels(String str){
        List<Integer> list = formatBlockLevelList(str);
        blockList.clear();
        blockList.addAll(list);

        LocalStorage.Instance.encodeString("_trajectory_blocked_", str);
    }

    public void uploadTrajectory(int trajectoryLevel, String categoryId, String data) {
        if (blockList.contains(trajectoryLevel)){
            ILog.d(TAG, "level:".concat(Integer.toString(trajectoryLevel)).concat(" blocked!"));
            return;
        }
        byte [] data_bytes = compressStringToGzip(data);

        if (data_bytes == null){
            ILog.d(TAG, "level:".concat(Integer.toString(trajectoryLevel)).concat(" compress failed"));
            return;
        }
        final String base64 = Base64.encodeToString(data_bytes, Base64.NO_WRAP);
        int size = base64.getBytes(StandardCharsets.UTF_8).length;
        ILog.d(TAG, "Trajectory data size=".concat(Integer.toString(size)).concat("B"));

        if (size > MAX_TRAJECTORY_SIZE) {
            ILog.w(TAG, "Trajectory data is too large (" + (size / 1024) +" KB), dropped.");
            return;
        }
        // The id is loaded lazily and cached; until one is stored, each call reads storage again
        // and is rejected.
        if (TextUtils.isEmpty(appsflyer_id)) {
            appsflyer_id = LocalStorage.Instance.decodeString("appsflyer_id", "");
        }

        if (TextUtils.isEmpty(appsflyer_id)) {
            Log.w("TrajectoryManager","can not find appsflyer id, reject upload");
            return;
        }
        final String category = TextUtils.isEmpty(categoryId) ? "" : categoryId;
        // Saves run one at a time, in call order, off the caller's thread.
        diskExecutor.execute(() -> saveTrajectoryLocally(base64, trajectoryLevel, category));
    }
}
