/*
 * Downloads an APK from a URL passed in the launching intent, shows its progress, then hands the
 * file to the system installer. onCreate reads the URL and the force flag, gets the storage
 * permission if needed, and calls startDownload, which registers a result callback with HttpClient
 * and a progress listener with DownloadUtil for the same URL. When progress reaches 100, the
 * cancel button gives way to the update button, whose click runs checkInstallPermission. That path
 * may pass through a dialog, a runtime permission request and the unknown-sources settings screen
 * before installApk starts the installer. The cancelled flag is shared between the cancel buttons
 * and the download callbacks.
 */
package com.sellalia.update.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import lib.update.core.R;
import lib.update.core.download.DownloadUtil;
import lib.update.core.download.HttpCallback;
import lib.update.core.download.HttpClient;
import com.sellalia.utils.DebugLog;
import lib.update.core.widget.dialog.CommonAlertDialog;

import java.io.File;

import lib.update.core.download.DownloadUtil.ProgressListener;

public class UpdateApkActivity extends Activity {

    private final static String logTag = UpdateApkActivity.class.getSimpleName();
    private String apkUrl;
    TextView tvProgress;
    TextView tvProgressPercent;
    TextView tvCancel;
    TextView tvUpdate;
    ProgressBar progressBar;
    TextView tvMsg;
    ImageView ivClose;
    /**
     * When true, the close icon is hidden and cancelling ends the whole process instead of just
     * finishing this screen.
     */
    private boolean forceUpdate = false;

    /**
     * Latest percent from the progress listener. It is written on the listener's thread and read
     * later inside the UI runnable, so the runnable shows whatever value is stored by the time it
     * runs.
     */
    private int progressValue;
    // 标记取消更新
    private boolean cancelled = false;

    private void installApk() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            File file = new File(Environment.getExternalStorageDirectory(), DownloadUtil.getFileName(apkUrl));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                DebugLog.info(logTag, "getPackageName():" + getPackageName());
                Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);// 临时授权
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }
            startActivity(intent);
        } catch (Exception e) {
            DebugLog.logError(logTag, "update-->" + e.toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10012 is the request code used when opening the unknown-sources settings screen. Coming
        // back re-runs the check, so the install starts if the user enabled the permission, or the
        // dialog shows again if not.
        switch (requestCode) {
            case 10012:// 返回后验证是否取得安装权限
                checkInstallPermission();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.opt_trade_activity_update_apk);
        tvProgress = findViewById(R.id.tv_progress);
        tvProgressPercent = findViewById(R.id.tv_progress_precent);
        tvCancel = findViewById(R.id.tv_cancel);
        tvUpdate = findViewById(R.id.tv_update);
        LinearLayout llContent = findViewById(R.id.ll_content);
        progressBar = findViewById(R.id.progressBar);
        tvMsg = findViewById(R.id.tv_msg);
        ivClose = findViewById(R.id.iv_close);

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDownload();
            }
        });
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDownload();
            }
        });
        tvUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkInstallPermission();
            }
        });

        // Both extras are read before any download starts. A missing force flag defaults to false,
        // so the close icon stays visible.
        apkUrl = getIntent().getStringExtra("download_apk_url");
        forceUpdate = getIntent().getBooleanExtra("isForceUpdata", false);
        if (forceUpdate){
            ivClose.setVisibility(View.GONE);
        }
        // Below Android 6 the storage permission is granted at install time, so the download
        // starts at once. Otherwise it starts here only if already granted, or later from
        // onRequestPermissionsResult with code 10000.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// 6.0权限判断
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10000);
            } else {
                startDownload();
            }
        } else {
            startDownload();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 10000:
                // A denied or cancelled request (empty grantResults) starts nothing, so the screen
                // stays up with no progress.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDownload();
                }
                break;
            // 10010 follows the confirm button of the unknown-sources dialog. When the grant is
            // refused, the settings page for this package opens, and its result comes back to
            // onActivityResult as 10012.
            case 10010:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    installApk();
                } else {
                    Uri packageURI = Uri.parse("package:" + getPackageName());
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                    startActivityForResult(intent, 10012);
                }
                break;
        }
    }

    /**
     * Left empty so the back key can't dismiss the screen; leaving goes through cancelDownload.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * 取消更新
     */
    private void cancelDownload() {
        // Set before the HTTP cancel so that a failure callback arriving afterwards shows the
        // cancelled text rather than the failure text, and so queued progress updates stop
        // drawing.
        cancelled = true;// 设置取消状态
        HttpClient.getInstance().cancel();// 关闭会话
        if (forceUpdate) {
            // 整个程序退出
            System.exit(0);
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            // The calling activity receives result code 100 after a non-forced cancel.
            setResult(100);
            finish();
        }
    }

    /**
     * 判断是否有安装权限
     */
    private void checkInstallPermission() {
        // From Android 8, installing packages needs the per-app unknown-sources permission, and
        // canRequestPackageInstalls reports whether it is held. Older versions go straight to
        // installApk.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean canInstall = getPackageManager().canRequestPackageInstalls();
            if (canInstall) {
                // 有权限，开始安装应用程序
                installApk();
            } else {
                CommonAlertDialog alertDialog = new CommonAlertDialog(UpdateApkActivity.this, "", "安装应用需要打开未知来源权限，请去设置中开启权限？",
                        "确定", "取消");
                alertDialog.setOnButtonClickListener(new CommonAlertDialog.OnButtonClickListener() {
                    @Override
                    public void onConfirm(View v, DialogInterface dialogInterface, int which) {
                        // The result arrives in onRequestPermissionsResult with code 10010.
                        ActivityCompat.requestPermissions(UpdateApkActivity.this, new String[]{
                                Manifest.permission.REQUEST_INSTALL_PACKAGES
                        }, 10010);
                        dialogInterface.dismiss();
                    }

                    @Override
                    public void onCancel(View v, DialogInterface dialogInterface, int which) {
                        // Cancelling only closes the dialog; the update button stays, so the user
                        // can try again.
                        dialogInterface.dismiss();
                    }
                });
                alertDialog.showDialog();
            }
        } else {
            installApk();
        }
    }

    private void startDownload() {
        // Both registrations are keyed by apkUrl: the download goes through HttpClient, while
        // progress comes from DownloadUtil's listener for the same URL.
        HttpClient.getInstance().download(apkUrl, new HttpCallback() {
            @Override
            public void onSuccess(String msg) {
                tvMsg.setText(msg);
                DebugLog.info(logTag, msg);
            }

            @Override
            public void onFailure(Throwable e) {
                // The flag picks the text, so a failure after the user cancelled reads as a
                // cancel, not an error.
                String failMsg = cancelled ? "取消更新" : "更新失败";
                tvMsg.setText(failMsg);
                DebugLog.info(logTag, "onFailure" + e.getMessage());
            }
        });
        DownloadUtil.addProgressListener(apkUrl, new ProgressListener() {
            @Override
            public void onProgress(int percent) {
                progressValue = percent;
                // The listener's calling thread isn't fixed here, so view changes are posted to
                // the UI thread.
                UpdateApkActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (cancelled) return;// 取消下载后不再更新进度条
                        progressBar.setProgress(progressValue);
                        tvProgress.setText(progressValue + "%");
                        tvProgressPercent.setText(progressValue + "/100");

                        // Only an exact 100 swaps the buttons; after that the update button starts
                        // the install permission check.
                        if (progressValue == 100) {
                            tvCancel.setVisibility(View.GONE);
                            tvUpdate.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            @Override
            public void onError(long id, Exception e) {
                DebugLog.logError(logTag, "ProgressManager--> onError:" + e.toString());
            }
        });

    }
}
