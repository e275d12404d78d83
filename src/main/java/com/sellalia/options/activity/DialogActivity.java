/*
 * Plain activity showing a one-button message dialog. The text comes from the "message" intent
 * extra, and the OK view closes it. Screenshots are blocked when the app config says so. Pausing
 * shows a toast with the app name, and resuming removes it again.
 */
package com.sellalia.options.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.utils.ToastManager;

/**
 * 消息提示对话框页面
 */
public class DialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 无标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 宽度全屏
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // Content is set only after the no-title feature and the width are applied, since
        // requestWindowFeature fails once content has been added.
        setContentView(R.layout.activity_dialog_view);
        if (QlMobileApp.getInstance().mConfigInfo.getScreenshotsDisabled()) {
            // FLAG_SECURE keeps the window out of screenshots and the recent-apps preview.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        TextView massage = findViewById(R.id.txt_dialog_message);
        massage.setText(getIntent().getStringExtra("message"));
        findViewById(R.id.txt_dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume: the toast carrying the app name is shown while the dialog is in
        // the background and cleared when it returns.
        ToastManager.getInstance().showToast(this, getString(R.string.ql_app_name));
    }

    @Override
    protected void onResume() {
        super.onResume();
        ToastManager.getInstance().removeLastToast(this, getString(R.string.ql_app_name));
    }
}
