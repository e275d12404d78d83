/*
 * Switches the app's skin between a default and a black theme. initParams marks the current choice
 * from the skin_style preference, where true or unset means default. SelectStyle and SelectStyle2
 * each update the check icons, save the choice and apply it through ThemeManager.
 */
package com.sellalia.main.activity;

import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.utils.AssetUtil;

import cn.feng.skin.manager.ThemeManager;

import java.io.File;

public class SkinChangActivity extends BaseActivity {

    private TextView titleView;
    private ImageView defaultSkinIcon;//默认风格
    private ImageView blackSkinIcon;//黑色主题

    @Override
    public void onMessage(Message message) {

    }

    @Override
    protected void initView() {


    }

    /**
     * Takes a View so it can act as a click handler; it records true and restores the built-in
     * skin.
     */
    public void SelectStyle(View view) {
        defaultSkinIcon.setVisibility(View.VISIBLE);
        blackSkinIcon.setVisibility(View.INVISIBLE);
        app.spUtils.putBoolean("skin_style", true);
        ThemeManager.getInstance().restoreDefaultSkin();
    }

    public void SelectStyle2(View view) {
        blackSkinIcon.setVisibility(View.VISIBLE);
        defaultSkinIcon.setVisibility(View.INVISIBLE);
        app.spUtils.putBoolean("skin_style", false);
        // 复制皮肤到SD卡根目录下
        String skinPath = Environment.getExternalStorageDirectory() + File.separator + "black.skin";
        AssetUtil.copyAsset(appContext, "black.skin", skinPath);
        File skinfile = new File(skinPath);
        ThemeManager.getInstance().loadSkin(skinfile.getAbsolutePath(),null);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_skin_chang);
    }

    @Override
    protected void initListener() {
        // titleView is bound in initParams, which must have run first.
        titleView.setText("风格切换");
    }

    @Override
    protected void initParams() {
        titleView = findViewById(R.id.tv_title);
        defaultSkinIcon = findViewById(R.id.iv_selected);
        blackSkinIcon = findViewById(R.id.iv_selected2);

        // Defaults to true, so with no saved preference the default skin shows as selected.
        boolean skinStyle = app.spUtils.getBoolean("skin_style", true);

        if (skinStyle) {
            defaultSkinIcon.setVisibility(View.VISIBLE);
            blackSkinIcon.setVisibility(View.INVISIBLE);
        } else {
            defaultSkinIcon.setVisibility(View.INVISIBLE);
            blackSkinIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initOther() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
