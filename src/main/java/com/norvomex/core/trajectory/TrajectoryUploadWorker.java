/*
 * Drains a line-based upload queue in the app's files directory as a WorkManager job, posting each
 * listed log file to a server URL supplied by TrajectoryManager. doWork moves the queue aside to a
 * temp file, splits each line into header fields and a file path, and hands them to
 * uploadToServer, which reads the file and sends it in one synchronous OkHttp POST. Files that
 * upload are deleted, while lines that fail are appended back to a fresh queue and the job asks to
 * retry. The url field is filled by doWork and must be set before uploadToServer runs. Gzip
 * helpers convert between files or byte arrays and compressed bytes.
 */
package com.norvomex.core.trajectory;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class TrajectoryUploadWorker extends Worker {

    private static final String TAG = "TrajectoryUploadWorker";
    /**
     * Built once per worker with 5-second connect, read and write timeouts, so a stalled server
     * fails that line instead of blocking the whole job.
     */
    private final OkHttpClient httpClient;
    private static final MediaType MEDIA_TYPE_PLAIN = MediaType.parse("text/plain; charset=utf-8");
    /**
     * Null until doWork loads it from TrajectoryManager; uploadToServer reads it when building
     * every request.
     */
    private String url = null;

    private static final MediaType MEDIA_TYPE_GZIP = MediaType.parse("application/gzip");

    public TrajectoryUploadWorker(@NonNull Context context,
                                  @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        // 初始化 OkHttpClient，设置超时时间（5秒）
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true) // 可选：自动重试
                .build();
    }

    // 将文件压缩为 Gzip 格式的字节数组
    private byte[] compressFileToGzip(File inputFile) {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             GZIPOutputStream gzip = new GZIPOutputStream(bos)) {

            try (FileInputStream fis = new FileInputStream(inputFile)) {
                byte[] buffer = new byte[4096];
                int len;
                while ((len = fis.read(buffer)) != -1) {
                    gzip.write(buffer, 0, len);
                }
                // finish writes the gzip trailer into bos before it is copied; without it the
                // returned bytes would end before the trailer.
                gzip.finish();
                return bos.toByteArray();
            }
        } catch (IOException e) {
            // Callers get null instead of an exception when the file cannot be read or compressed.
            return null;
        }
    }

    /**
     * 解压 Gzip 字节数组
     * @param gzipData 压缩的字节数组
     * @return 解压后的原始字节数组
     * @throws IOException 如果解压过程出错
     */
    public static byte[] decompressGzip(byte[] gzipData) throws IOException {
        try (
                ByteArrayInputStream bis = new ByteArrayInputStream(gzipData);
                GZIPInputStream gzipInputStream = new GZIPInputStream(bis);
                ByteArrayOutputStream bos = new ByteArrayOutputStream()
        ) {
            byte[] buffer = new byte[8192];
            int bytesRead;

            // Reads until the decompressed stream ends; a malformed gzip header makes the
            // GZIPInputStream constructor throw, and that IOException reaches the caller.
            while ((bytesRead = gzipInputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, bytesRead);
            }

            return bos.toByteArray();
        }
    }

    /**
     * 上传单个文件到服务器
     */
    private boolean uploadToServer(String appId,
                                   String levelId,
                                   String userId,
                                   String userTier,
                                   String appVersion,
                                   String date,
                                   File file) {
        // 检查文件是否存在
        if (!file.exists()) {
            // Returning true for a missing file lets doWork drop its queue line instead of
            // requeuing it on every run.
            return true; // 文件已不存在，视为成功
        }

        try {
            // 读取文件内容为字节数组
            byte[] fileBytes = readFileToBytes(file);
            if (fileBytes == null) {
                return false;
            }

            // 创建 RequestBody，设置合适的媒体类型
            RequestBody requestBody = RequestBody.create(
                    new String(fileBytes, StandardCharsets.UTF_8),
                    MEDIA_TYPE_PLAIN);

            // 构建请求
            Request.Builder requestBuilder = new Request.Builder()
                    .url(url)
                    .header("Content-Type", "text/plain")
                    .header("X-App-ID", appId)
                    .header("X-Level-ID", levelId)
                    .header("X-User-ID", userId)
                    .header("X-Date", date)
                    .header("X-App-Version", appVersion)
                    .post(requestBody);

            // 添加可选请求头 X-User-Tier
            if (!TextUtils.isEmpty(userTier)) {
                // An empty tier field, e.g. "lvl|app|u1||2.3|d|/p.log" giving parts[3] = "",
                // leaves this header off.
                requestBuilder.header("X-User-Tier", userTier);
            }

            Request request = requestBuilder.build();

            // 执行请求（同步）
            try (Response response = httpClient.newCall(request).execute()) {
                // Only status 200 counts; other 2xx codes such as 204 return false, and the line
                // is requeued.
                if (response.isSuccessful() && response.code() == 200) {
                    return true;
                } else {
                    // 打印服务端返回的具体错误信息
                    Log.w(TAG, "Server error code: " + response.code()
                            + ", message: " + response.message());
                    return false;
                }
            }

        } catch (Throwable e) {
            // Catching Throwable turns timeouts, read errors and bad URLs into a false result, so
            // the loop goes on to the next line.
            Log.w(TAG, "OkHttp network request failed", e);
            return false;
        }
    }

    @NonNull
    @Override
    public Result doWork() {

        Context context = getApplicationContext();

        this.url = TrajectoryManager.getUrl(context);
        if (TextUtils.isEmpty(this.url)) {
            // Without a server URL nothing can be sent, so WorkManager is asked to run the job
            // again later.
            return Result.retry();
        }

        File uploadQueueFile = new File(context.getFilesDir(), "upload_queue.log");

        // 如果队列文件不存在或为空，直接返回成功
        if (!uploadQueueFile.exists() || uploadQueueFile.length() == 0) {
            return Result.success();
        }

        // 重命名队列文件为临时文件
        File tempFile = new File(context.getFilesDir(), "upload_queue.log.tmp");
        if (tempFile.exists()) {
            // Clears a leftover temp file so the rename below is not blocked; File.renameTo can
            // fail when the target already exists.
            tempFile.delete();
        }
        // Moving the queue aside lets new entries go into a fresh upload_queue.log while this
        // batch is sent. The manager appends under the same lock, so no line goes to the old file.
        synchronized (TrajectoryManager.class) {
            if (!uploadQueueFile.renameTo(tempFile)) {
                return Result.retry(); // 重命名失败
            }
        }

        // 逐行读取临时文件处理
        boolean allSuccessful = true;
        File newFile = uploadQueueFile; // 新队列文件
        // Opening upload_queue.log in append mode keeps any lines the manager wrote after the
        // rename, next to the requeued failures.
        try (BufferedReader reader = new BufferedReader(new FileReader(tempFile));
             FileWriter writer = new FileWriter(newFile, true)) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) { // 跳过空行
                    continue;
                }

                // A limit of 7 keeps any '|' inside the path in the last field, e.g.
                // "a|b|c|d|e|f|/x|y" yields parts[6] = "/x|y"; lines with fewer fields are
                // skipped, so they are dropped from the queue.
                String[] parts = line.split("\\|", 7);
                if (parts.length < 7) {
                    continue;
                }

                String levelId = parts[0];
                String appId = parts[1];
                String userId = parts[2];
                String userTier = parts[3];
                String appVersion = parts[4];
                String date = parts[5];
                String filePath = parts[6];
                File logFile = new File(filePath);

                // 处理单行
                // 尝试发送
                System.out.println("发送结果:" + line);
                boolean sent = uploadToServer(
                        appId, levelId, userId, userTier, appVersion, date, logFile);

                if (sent) {
                    // 发送成功，删除日志文件
                    if (logFile.exists()) {
                        logFile.delete();
                    }
                } else {
                    // 发送失败，将整行写入新队列文件
                    writer.write(line + "\n");
                    // Setting this to false makes the job return retry, so WorkManager runs it
                    // again to process the requeued line.
                    allSuccessful = false;
                }
                System.out.println("发送结果:" + sent);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error processing upload queue", e);
            allSuccessful = false;
        } finally {
            // 删除临时文件
            if (tempFile.exists()) {
                // Deletes the moved batch whether or not the loop finished, so the next run starts
                // from upload_queue.log alone.
                tempFile.delete();
            }
        }

        return allSuccessful ? Result.success() : Result.retry();
    }

    /**
     * 读取文件内容为字节数组
     */
    public byte[] readFileToBytes(File file) throws IOException {
        // Loads the whole file into memory in 8 KB chunks; I/O errors propagate, and
        // uploadToServer's catch turns them into a failed send.
        try (FileInputStream fis = new FileInputStream(file);
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                bos.write(buffer, 0, bytesRead);
            }
            return bos.toByteArray();
        }
    }
}
