/*
 * Shows the body of one news item. The header shows the stock name from the JSON stored under
 * "hyinfo". The body is requested with the "bh_name" extra and filled in by showContent when the
 * presenter's reply arrives.
 */
package com.sellalia.news;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.ZxStockInfo;

public class NewsDetailActivity extends BaseActivity implements NewsDetailView {

    private TextView tv_title;
    private TextView tv_content;

    private NewsPresenter<NewsDetailActivity> presenter = null;

    @Override
    protected void initView() {

    }

    @Override
    protected void initParams() {
        tv_title = findViewById(R.id.tv_title);
        tv_content = findViewById(R.id.tv_content);
        // Lets a long body scroll inside the TextView.
        tv_content.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Registration is dropped on pause, and nothing in this class registers again on resume.
        if (presenter != null) {
            presenter.unregisterEventBus();
        }
    }

    @Override
    protected void initOther() {

    }

    @Override
    protected void initListener() {
        ZxStockInfo stockInfo = initApp();
        // The title is empty when nothing is stored or the stored name is empty.
        tv_title.setText(stockInfo == null || TextUtils.isEmpty(stockInfo.name) ? "" : stockInfo.name);
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String bh_name = getIntent().getStringExtra("bh_name");
        // Without the extra no presenter is made, the body stays blank, and onPause has nothing to
        // unregister.
        if (!TextUtils.isEmpty(bh_name)) {
            presenter = new NewsPresenter<NewsDetailActivity>(this);
            // Registered before sending so that the reply reaches showContent.
            presenter.registerEventBus();
            presenter.requestNewsDetail(bh_name);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_news_detail);
    }

    @Override
    public void onMessage(Message msg) {

    }

    /**
     * Returns null when nothing is stored under "hyinfo"; otherwise Gson parses the JSON into a
     * ZxStockInfo and throws on malformed text.
     */
    public ZxStockInfo initApp() {
        QlMobileApp mApp = QlMobileApp.getInstance();
        String szInfo = mApp.spUtils.getString2("hyinfo");
        if(TextUtils.isEmpty(szInfo)) {
            return null;
        } else {
            return new Gson().fromJson(szInfo, ZxStockInfo.class);
        }
    }

    @Override
    public void showContent(String content) {
        // Null or empty content clears the view.
        tv_content.setText(TextUtils.isEmpty(content) ? "" : content);
    }
}
