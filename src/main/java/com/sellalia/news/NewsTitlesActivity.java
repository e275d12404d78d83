/*
 * Lists news headlines for the stock stored as JSON under "hyinfo" and opens NewsDetailActivity
 * for a tapped headline. initListener sets the title, installs the adapter, then registers a
 * NewsPresenter and asks it for titles. The presenter calls getStockRef back to build the request
 * and later calls showNews with the rows. Each row's code becomes the "bh_name" extra that the
 * detail screen requests its body with.
 */
package com.sellalia.news;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.ZxStockInfo;

import java.util.List;

public class NewsTitlesActivity extends BaseActivity implements NewsTitlesView {

    private TextView tv_title;
    private ListView lv_news;
    private GenericListAdapter<NewsItem> adapter = null;
    private NewsPresenter<NewsTitlesActivity> presenter = null;

    @Override
    protected void initView() {

    }

    @Override
    protected void initParams() {
        tv_title = findViewById(R.id.tv_title);
        lv_news = findViewById(R.id.lv_news);

        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Needs initListener to have run, since presenter is only set there.
        presenter.unregisterEventBus();
    }

    @Override
    protected void initOther() {}

    @Override
    protected void initListener() {
        ZxStockInfo stockInfo = initApp();
        // The title is empty when nothing is stored or the stored name is empty.
        tv_title.setText(stockInfo == null || TextUtils.isEmpty(stockInfo.name) ? "" : stockInfo.name);

        // Rows show each item's title and date.
        adapter = new GenericListAdapter<NewsItem>(appContext, R.layout.ql_item_listview_news_title) {
            @Override
            protected void convert(ViewHolder helper, NewsItem item) {
                helper.setText(R.id.tv_label, item.title);
                helper.setText(R.id.tv_date, item.date);
            }
        };
        lv_news.setAdapter(adapter);
        lv_news.setOnItemClickListener(itemClickListener);

        // The adapter is in place before the request goes out, since showNews writes into it.
        presenter = new NewsPresenter<NewsTitlesActivity>(this);
        presenter.registerEventBus();
        presenter.requestNewsTitles();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_news_titles);
    }

    @Override
    public void onMessage(Message msg) {

    }

    @Override
    public void showNews(List<NewsItem> newsList) {
        // Null (sent on a failed request) or an empty list leaves the current rows shown.
        if (newsList != null && newsList.size() != 0) {
            adapter.setData(newsList);
        }
    }

    @Override
    public NewsStockRef getStockRef() {
        // Returns null when nothing is stored, in which case requestNewsTitles sends nothing.
        ZxStockInfo stockInfo = initApp();
        if(stockInfo == null) {
            return null;
        } else {
            NewsStockRef item = new NewsStockRef();
            item.market = stockInfo.market;
            item.code = stockInfo.zqdm;
            item.position = -1;
            return item;
        }
    }

    /**
     * Reads the same "hyinfo" JSON as NewsDetailActivity and returns null when it is absent.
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

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(NewsTitlesActivity.this, NewsDetailActivity.class);
            // position indexes the adapter directly; lv_news has no header rows added here. The
            // code is what the detail screen sends in its request.
            intent.putExtra("bh_name", adapter.getItem(position).code);
            startActivity(intent);
        }
    };
}
