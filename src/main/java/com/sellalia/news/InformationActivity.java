/*
 * Shows information categories as tabs and a paged list of items for the chosen tab, fed by a
 * NewsPresenter. initListener registers the presenter and asks for the categories. showTypes then
 * builds one radio button per category, selects the first and requests its first page. Switching
 * tabs resets paging and requests the first page again. Pulling up at the list's end requests the
 * next page, and showInformations appends each accepted reply to items and shows it. The counters
 * sent, answered and firstOfTab are shared by every request path so that pages for a tab left
 * since are ignored.
 */
package com.sellalia.news;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.InformationBean;
import com.sellalia.common.bean.InformationInfo;
import com.sellalia.common.view.internal.ILoadingLayout;
import com.sellalia.common.view.internal.PullToRefreshBase;
import com.sellalia.common.view.internal.PullToRefreshListView;
import com.sellalia.main.activity.ExplainActivity;

import java.util.ArrayList;
import java.util.List;

public class InformationActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, InformationTypeView, InformationListView {

    private RadioGroup rg_tab;
    private List<InformationBean> informationList;
    private TextView tv_title;
    private PullToRefreshListView ptrlv_information;
    /**
     * Serves as the checked tab's button id and its index into informationList. It is -1 until
     * categories arrive, which blocks pull-up loading.
     */
    private int checkedIndex = -1;

    private GenericListAdapter<InformationBean> adapter = null;
    private NewsPresenter<InformationActivity> presenter = null;
    /**
     * The start value sent in the next request: 1 for the first page, then raised by pageSize on
     * each pull. With pageSize 10 the requests go 1, 11, 21.
     */
    private int page = 1;
    private int pageSize = 10;
    /**
     * Collects every accepted page of the current tab and is handed to the adapter whole after
     * each append.
     */
    private List<InformationBean> items = new ArrayList<InformationBean>();
    /**
     * The page requests sent, the replies come back, and how many had been sent before the shown
     * tab's first one. Replies come back in the order sent, so a reply numbered below firstOfTab
     * answers a tab left since and is dropped.
     */
    private int sent = 0;
    private int answered = 0;
    /**
     * Example: tab 0's first page is sent (sent 1), and the user switches tabs before it returns,
     * so firstOfTab becomes 1 and sent 2. The first reply sees answered 0 < 1 and is dropped; the
     * second sees 1 and is shown.
     */
    private int firstOfTab = 0;

    @Override
    protected void initView() {

    }

    @Override
    protected void initParams() {
        // These lookups need the layout that initData sets.
        rg_tab = findViewById(R.id.rg_tab);
        tv_title = findViewById(R.id.tv_title);
        ptrlv_information = findViewById(R.id.ptrlv_information);

        tv_title.setText("资讯");

        initScreenMetrics();
    }

    /**
     * 设置上拉加载的文本
     */
    private void initScreenMetrics() {
        // Only pulling from the end is enabled, so the gesture loads more items and never reloads
        // from the top. showInformations switches it off once a short page arrives.
        ptrlv_information.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

        ILoadingLayout endLabels = ptrlv_information
                .getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉加载");// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("好嘞! 正在加载...");// 刷新时
        endLabels.setReleaseLabel("松开加载");// 上拉达到一定距离时，显示的提示
        endLabels.setLoadingDrawable(null);
    }

    @Override
    protected void initOther() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ptrlv_information.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Positions count the list's header rows, if any, before the rows; this list adds
                // none. The adapter holds the rows shown, which items is not between a tab change
                // and the new tab's first page.
                InformationBean item = adapter.getItem(position - ((ListView) parent).getHeaderViewsCount());

                // The item's content is opened as a URL in ExplainActivity.
                Intent intent = new Intent(InformationActivity.this, ExplainActivity.class);
                intent.putExtra("title", "券商资讯");
                intent.putExtra("url", item.content);
                startActivity(intent);
            }
        });

        ptrlv_information.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                InformationInfo info = new InformationInfo();
                info.qsdm = 12;
                // Before categories arrive or a tab is chosen there is nothing to load, so the
                // spinner is stopped and no request goes out.
                if (informationList == null || checkedIndex < 0) {
                    ptrlv_information.onRefreshComplete();
                    return;
                }
                info.informationId = informationList.get(checkedIndex).id;

                // page is raised before sending, so the first pull asks for start 11 after the
                // first page at 1.
                page += pageSize;
                info.start = page;
                info.requestNum = pageSize;

                presenter.requestInformationList(info);
                // Counts the request so that its reply can be matched against firstOfTab.
                sent++;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Guarded because presenter stays null until initListener runs.
        if (presenter != null) {
            presenter.unregisterEventBus();
        }
    }

    @Override
    protected void initListener() {
        // Registered before any request goes out, so the reply to requestInformationTypes reaches
        // showTypes.
        presenter = new NewsPresenter<InformationActivity>(this);
        presenter.registerEventBus();

        adapter = new GenericListAdapter<InformationBean>(this, R.layout.ql_item_listview_news_title) {
            @Override
            protected void convert(ViewHolder helper, InformationBean item) {
                helper.setText(R.id.tv_label, item.title);
                helper.setText(R.id.tv_date, item.date);
            }
        };
        ptrlv_information.setAdapter(adapter);

        presenter.requestInformationTypes(12);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_information);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Button ids equal category indexes (set in initApp), so checkedId indexes informationList
        // directly. Reselecting the current tab sends nothing.
        if(checkedIndex != checkedId) {
            items.clear();
            page = 1;
            checkedIndex = checkedId;
            // Requests sent before this point belong to earlier tabs, and showInformations will
            // drop their replies.
            firstOfTab = sent;
            // Pull-up is re-enabled because a short last page of the previous tab may have
            // disabled it.
            ptrlv_information.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
            InformationInfo info = new InformationInfo();
            info.qsdm = 12;
            info.informationId = informationList.get(checkedId).id;
            info.start = page;
            info.requestNum = pageSize;
            presenter.requestInformationList(info);
            sent++;
        }
    }

    @Override
    public void onMessage(Message msg) {

    }

    @Override
    public void showTypes(List<InformationBean> list) {
        informationList = list;
        initApp();
    }

    @Override
    public void showInformations(List<InformationBean> list) {
        // answered counts every reply, dropped or not, so it keeps pace with sent.
        if (answered++ < firstOfTab) {
            return;
        }
        // A page shorter than pageSize means nothing more to load; for example, 7 rows with
        // pageSize 10 disables pull-up.
        if(list.size() < pageSize) {
            ptrlv_information.setMode(PullToRefreshBase.Mode.DISABLED);
        }
        items.addAll(list);
        // The whole accumulated list is passed each time, and onRefreshComplete stops a running
        // pull spinner.
        adapter.setData(items);
        ptrlv_information.onRefreshComplete();
    }

    private void initApp() {
        // A null or empty category list builds no tabs and requests nothing.
        if(informationList != null && informationList.size() > 0) {
            rg_tab.removeAllViews();

            int count = informationList.size();
            for (int i = 0; i < count; i++) {
                RadioButton rb_tab = new RadioButton(appContext);
                // Each button's id is its index, which onCheckedChanged and checkedIndex rely on.
                rb_tab.setId(i);
                rb_tab.setButtonDrawable(android.R.color.transparent);
                rb_tab.setGravity(Gravity.CENTER);
                rb_tab.setText(informationList.get(i).typeName);
                rb_tab.setTextColor(getResources().getColor(R.color.exercise_btn_text_selector));
                rb_tab.setBackgroundResource(R.drawable.exercise_btn_bg);
                rb_tab.setTextSize(16);
                rb_tab.setPadding(20, 20, 20, 20);
                // Tabs share screenWidth equally; with 1080 pixels and 4 categories, each tab is
                // 270 wide.
                rg_tab.addView(rb_tab, screenWidth / count, RadioGroup.LayoutParams.WRAP_CONTENT);
            }

            View child = rg_tab.getChildAt(0);
            if(child instanceof RadioButton) {
                ((RadioButton)child).setChecked(true);
            }

            // The listener is attached after the first button is checked, so that selection does
            // not call onCheckedChanged; the first request is sent below instead.
            rg_tab.setOnCheckedChangeListener(this);

            // 第一个标签已选中，上拉加载时使用它的序号
            checkedIndex = 0;

            InformationInfo info = new InformationInfo();
            info.qsdm = 12;
            info.informationId = informationList.get(0).id;
            // Uses page as it stands, which is 1 on this first load.
            info.start = page;
            info.requestNum = pageSize;
            presenter.requestInformationList(info);
            sent++;
        }
    }

}
