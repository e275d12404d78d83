/*
 * Shows the text of an asset file under a title, with the asset name and title read from the
 * intent extras named by TITLE_KEY and FILE_NAME_KEY. onCreate sets the layout, styles the status
 * bar, applies the screenshot block when configured, finds the views and then fills them. A toast
 * with the app name is shown on resume and removed on pause.
 */
package com.sellalia.main.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.datong.fz.R;
import com.gyf.immersionbar.ImmersionBar;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.utils.AssetUtil;
import com.sellalia.utils.ToastManager;

public class PublicLoadlocalFileActivity extends Activity {

    private TextView titleView;
    private TextView contentView;
    /**
     * Callers use these public keys as extra names when starting this activity.
     */
    public static String TITLE_KEY = "title";
    public static String FILE_NAME_KEY = "fileName";

    private String title = "";
    private String fileName = "";

    private void readIntent() {
        Intent intent = getIntent();
        if(intent != null){
            // getStringExtra returns null for an absent key, which replaces the empty-string
            // defaults.
            title = intent.getStringExtra(TITLE_KEY);
            fileName = intent.getStringExtra(FILE_NAME_KEY);
        }
    }

    private void showContent() {
        readIntent();
        titleView.setText(title);
        contentView.setText(AssetUtil.readAssetText(this, fileName));
    }

    private void setStatusBar() {
        try {
            ImmersionBar mBar = ImmersionBar.with(this);
            mBar.statusBarColor(R.color.ql_title_bg);
            String str = this.getResources().getString(R.string.ql_statusbar_text_is_white);// 状态栏文字颜色是否为白色 true 白 or false 黑
            // A resource value of "true" means white status bar text, so darkFont becomes false;
            // any other value gives dark text.
            boolean darkFont = !TextUtils.equals(str, "true");
            mBar.statusBarDarkFont(darkFont);
            mBar.fitsSystemWindows(true);
            mBar.init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.publicloadfile_activity);
        setStatusBar();
        if(QlMobileApp.getInstance().mConfigInfo.getScreenshotsDisabled()){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        titleView = findViewById(R.id.tv_title);

        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        contentView = findViewById(R.id.tv_content);
        // This call must come after both views are found, because showContent writes to them.
        showContent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ToastManager.getInstance().removeLastToast(this, getString(R.string.ql_app_name));
    }

    @Override
    protected void onResume() {
        super.onResume();
        ToastManager.getInstance().showToast(this, getString(R.string.ql_app_name));
    }

}
