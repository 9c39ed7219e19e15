/*
 * Downloads the app's update APK in the background, shows progress in a status-bar notification,
 * then opens the package installer. onStartCommand picks the folder and file name, posts a 0%
 * notification and starts an UpdateRunnable thread. The thread writes the file, updating the same
 * notification as bytes arrive, and reports the outcome to updateHandler, which runs on the main
 * thread where the service was created. The handler swaps in success or failure text and stops the
 * service. The fields set in onStartCommand are shared by all three, so the thread may only start
 * once they are assigned.
 */
package com.melraro.base.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.melraro.base.R;
import com.melraro.base.activity.SplashScreen;
import com.melraro.base.application.ApplicationConstants;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.utils.ManifestUtil;
import com.melraro.base.utils.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpGradeService extends Service {

    private int app_name_id = 0;

    private String app_name = "";

    /* 下载文件目录 */
    private File updateDir = null;

    /* 创建下载文件对象 */
    private File updateFile = null;

    private NotificationManager updateNotificationManager = null;

    private Notification updateNotification = null;

    /* 定义发送Intent */
    private Intent updateIntent = null;

    /* 定义Pendingintent */
    private PendingIntent updatePendingIntent = null;

    /**
     * Values of Message.what passed from UpdateRunnable to updateHandler; any other value just
     * stops the service.
     */
    private static final int DOWNLOAD_COMPLETE = 0;

    private static final int DOWNLOAD_FAIL = 1;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 响应startService()
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent gives 0 here rather than a NullPointerException.
        app_name_id = intent == null ? 0 : intent.getIntExtra("titleId", 0);
        app_name = getString(R.string.app_name);

        // The DOWNLOAD_DIR folder on external storage is used only while that storage is mounted;
        // otherwise the APK goes into the app's private files directory.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            /* 取得SD卡路径 */
            updateDir = new File(Environment.getExternalStorageDirectory(), ServiceConstants.DOWNLOAD_DIR);
        } else {
            updateDir = getFilesDir();
        }
        String apkName = "doctor.apk";
        // Client "2" gets patients.apk and, below, the patient icon; any other client value gets
        // doctor.apk and the doctor icon.
        if ("2".equals(ManifestUtil.getClient(UpGradeService.this))) {
            apkName = "patients.apk";
        }
        updateFile = new File(updateDir.getPath(), apkName);
        updateNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        updateNotification = new Notification();
        /* 设置下载过程中，点击通知栏，回到主界面 */
        updateIntent = new Intent(this, SplashScreen.class);
        // During the download a tap on the notification opens SplashScreen; on success the handler
        // replaces this PendingIntent with one for the installer.
        updatePendingIntent = PendingIntent.getActivity(this, 0, updateIntent, 0);
        /* 设置通知栏显示内容 */
        updateNotification.icon = R.drawable.icon_doctor;
        if ("2".equals(ManifestUtil.getClient(UpGradeService.this))) {
            updateNotification.icon = R.drawable.icon_patient;
        }
        updateNotification.tickerText = getString(R.string.start_download_title);
        // Every notification in this service uses id 0, so each later notify replaces this one
        // rather than adding a second.
        updateNotification.setLatestEventInfo(this, app_name, "0%", updatePendingIntent);
        /* 发出通知 */
        updateNotificationManager.notify(0, updateNotification);
        // Each start command launches a new download thread, which reads updateDir, updateFile and
        // the notification fields assigned above.
        new Thread(new UpdateRunnable()).start();// 这个是下载的重点，是下载的过程
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 后台下载更新文件，结果通过 updateHandler 发送
     */
    class UpdateRunnable implements Runnable {
        /**
         * The message is obtained when the runnable is created, and its what field decides which
         * branch updateHandler takes.
         */
        Message message = updateHandler.obtainMessage();

        public void run() {
            message.what = DOWNLOAD_COMPLETE;
            try {
                if (!updateDir.exists()) {
                    updateDir.mkdirs();
                }
                // The folder and an empty target file are created before the output stream opens
                // the file.
                if (!updateFile.exists()) {
                    updateFile.createNewFile();
                }
                long downloadSize = downloadUpdateFile(getDownloadUrl(), updateFile);
                // Only a positive byte count reports completion; any exception, including the 404
                // thrown below, reports DOWNLOAD_FAIL instead.
                if (downloadSize > 0) {
                    // 下载成功
                    updateHandler.sendMessage(message);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                message.what = DOWNLOAD_FAIL;
                // 下载失败
                updateHandler.sendMessage(message);
            }
        }

        private String getDownloadUrl() {
            // getInstant is called with this service before the update URL is read.
            ApplicationConstants.getInstant(UpGradeService.this);
            String downloadUrl = ApplicationConstants.getUpdateUrl();
            // With no configured update URL, the address falls back to UPGRADE_APK_URL followed by
            // the same APK name chosen in onStartCommand.
            if (!StringUtil.isNotEmpty(downloadUrl)) {
                String apkName = "doctor.apk";
                if ("2".equals(ManifestUtil.getClient(UpGradeService.this))) {
                    apkName = "patients.apk";
                }
                downloadUrl = ServiceConstants.UPGRADE_APK_URL + apkName; // APK下载地址
            }
            return downloadUrl;
        }

        /**
         * 下载更新文件
         */
        public long downloadUpdateFile(String downloadUrl, File saveFile) throws Exception {
            int downloadCount = 0;
            int currentSize = 0;
            long totalSize = 0;
            int updateTotalSize = 0;
            HttpURLConnection httpConnection = null;
            InputStream is = null;
            FileOutputStream fos = null;

            try {
                URL url = new URL(downloadUrl);
                httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");
                if (currentSize > 0) {
                    httpConnection.setRequestProperty("RANGE", "bytes=" + currentSize + "-");
                }
                // Connecting may take up to 10 seconds and each read up to 20 seconds; a timeout
                // throws, which ends in DOWNLOAD_FAIL.
                httpConnection.setConnectTimeout(10000);
                httpConnection.setReadTimeout(20000);
                // The length the server reports is the denominator of every percentage computed
                // below.
                updateTotalSize = httpConnection.getContentLength();
                // Only a 404 is turned into an exception here; other error statuses fail when
                // getInputStream throws.
                if (httpConnection.getResponseCode() == 404) {
                    throw new Exception("fail!");
                }
                is = httpConnection.getInputStream();
                // Append is false, so a file left from an earlier run is overwritten from its
                // start.
                fos = new FileOutputStream(saveFile, false);
                byte[] buffer = new byte[4096];
                int readsize = 0;
                while ((readsize = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, readsize);
                    totalSize += readsize;
                    // 为了防止频繁的通知导致应用吃紧，只在百分比有增长时才通知
                    if ((downloadCount == 0) || (int) (totalSize * 100 / updateTotalSize) - 1 > downloadCount) {
                        downloadCount += 1;
                        updateNotification.tickerText = getString(R.string.download_count_title)
                                + (int) (totalSize * 100 / updateTotalSize) + "%";
                        updateNotification.setLatestEventInfo(UpGradeService.this,
                                getString(R.string.download_ing_message),
                                (int) (totalSize * 100 / updateTotalSize) + "%", updatePendingIntent);
                        updateNotificationManager.notify(0, updateNotification);
                    }
                }
            } finally {
                // The connection and both streams are closed whether the copy finished or threw,
                // and the exception still reaches run.
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }
            }
            // Returns the number of bytes written, which run compares with zero.
            return totalSize;
        }
    }

    /**
     * 接收 UpdateRunnable 的处理结果
     */
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // 这里是更新 Notification信息和开启安装界面的操作
            case DOWNLOAD_COMPLETE:
                // 点击安装PendingIntent
                updateNotificationManager.cancelAll();
                Uri uri = Uri.fromFile(updateFile);
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context.
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // From now on a tap on the notification opens the installer for the downloaded
                // file.
                updatePendingIntent = PendingIntent.getActivity(UpGradeService.this, 0, installIntent, 0);
                updateNotification.defaults = Notification.DEFAULT_SOUND;// 铃声提醒
                updateNotification.tickerText = getString(R.string.download_success_title);
                updateNotification.setLatestEventInfo(UpGradeService.this, app_name,
                        getString(R.string.download_success_message), updatePendingIntent);
                updateNotificationManager.notify(0, updateNotification);
                // The service stops, and the installer is then started directly without waiting
                // for a tap.
                stopSelf();
                startActivity(installIntent);
                break;
            case DOWNLOAD_FAIL:
                //  下载失败
                updateNotification.setLatestEventInfo(UpGradeService.this, getString(R.string.auto_update_fail),
                        getString(R.string.download_fail_message), updatePendingIntent);
                updateNotificationManager.notify(0, updateNotification);
                stopSelf();
                break;
            default:
                stopSelf();
            }
        }
    };


}
