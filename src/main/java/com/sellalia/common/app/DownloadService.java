/*
 * Downloads an installer package through the system DownloadManager and, when a download
 * completes, opens the package installer for it. onStartCommand creates and registers the
 * completion receiver first and only then enqueues the request taken from the "upgrade_url" extra,
 * so the receiver is listening before any completion broadcast can arrive. The receiver starts the
 * install screen, stops this service and exits the whole app through QlMobileApp. onDestroy
 * unregisters the receiver that onStartCommand registered.
 */
package com.sellalia.common.app;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;

import com.sellalia.utils.DebugLog;

import java.io.File;

public class DownloadService extends Service {
    private BroadcastReceiver downloadReceiver;
    private DownloadManager downloadManager;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding returns null.
        return null;
    }


    /**
     * 开始下载
     */
    private void startDownload(String url) {

        // A null or empty URL enqueues nothing, which also covers the null passed after a sticky
        // restart; the receiver stays registered anyway.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        DebugLog.logInfo("---startDownload---");
        //获取下载管理者
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        //创建下载请求
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        //设置下载路径和文件名
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "ZTQQB.apk");
        request.setDescription("期权宝下载");
        //显示下载界面
        request.setVisibleInDownloadsUi(true);
        // The APK MIME type lets the downloads UI and the installer treat the saved file as an
        // installable package.
        request.setMimeType("application/vnd.android.package-archive");
        // The id returned by enqueue is not kept; the receiver reads the finished download's id
        // from the completion broadcast instead.
        downloadManager.enqueue(request);
    }

    @Override
    public void onDestroy() {
        //取消注册
        unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.logInfo("---onStartCommand---");
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DebugLog.logInfo("---onReceive---");
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The completed download's id comes from the broadcast extra, with -1 as the
                    // fallback when the extra is absent.
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    Uri apkUri = ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).getUriForDownloadedFile(id);
                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    install.setDataAndType(apkUri, "application/vnd.android.package-archive");
                } else {
                    // Before N the installer gets a plain file URI built from the external storage
                    // root and the fixed file name.
                    install.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/download/" + "ZTQQB.apk")), "application/vnd.android.package-archive");
                }
                startActivity(install);
                // Once the installer is launched the service stops itself and the app exits, so
                // nothing runs after the install screen opens.
                DownloadService.this.stopSelf();
                QlMobileApp.getInstance().ExitApp();
            }
        };
        //注册广播接收
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // 服务被系统重启时 intent 为 null
        startDownload(intent != null ? intent.getStringExtra("upgrade_url") : null);
        return START_STICKY;
    }
}
