/*
 * Lets the user pick a broker from a list read out of the brokers.cfg asset and announces the
 * choice over EventBus. initListener parses the list_all section into BrokersInfo entries, binds
 * them to the list and sets the item listener. A tap posts a BrokersEvent for the chosen entry and
 * closes the screen, so whichever screen needs the choice must be subscribed on the default bus.
 */
package com.sellalia.policy.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.adapter.BaseListAdapter;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.BrokersEvent;
import com.sellalia.common.bean.BrokersInfo;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 程序说明：选择券商
 */
public class QLSelectBrokersActivity extends BaseActivity {
    /**
     * Filled in initListener and null until then; the click listener returns early while it is
     * null or empty.
     */
    private List<BrokersInfo> brokers = null;
    private ListView listView;
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (brokers == null || brokers.size() == 0) {
                return;
            }
            // position indexes brokers directly because the adapter was given this same list
            // through setData.
            BrokersEvent brokersEvent = new BrokersEvent(brokers.get(position));
            //发送选择券商事件通知
            EventBus.getDefault().post(brokersEvent);
            finish();//结束当前界面
        }
    };

    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {
        IniFile brokersIniFile = new IniFile();//券商配置
        //解析本地券商配置文件
        brokersIniFile.parse(brokersIniFile.readAsset(appContext, "brokers.cfg"));
        brokers = new ArrayList<>();
        // list_all/num gives the count, and a missing value gives an empty list. Entries c1 to cN
        // each hold a comma list: the token at index 1 is parsed as an int into qsdm and the token
        // at index 2 becomes qsName.
        int total = brokersIniFile.getInt("list_all", "num", 0);
        for (int i = 0; i < total; i++) {
            BrokersInfo brokersInfo = new BrokersInfo();
            String str = brokersIniFile.getValue("list_all", "c" + (i + 1), "");
            brokersInfo.qsdm = StringUtils.parseIntAtIndex(str, 1, ',');
            brokersInfo.qsName = StringUtils.extractToken(str, 2, ',');
            //存入集合
            brokers.add(brokersInfo);
        }
        //配置适配器
        BaseListAdapter<BrokersInfo, ViewHolder> adapter = new GenericListAdapter<BrokersInfo>(appContext, R.layout.ql_item_listview_textview) {
            @Override
            protected void convert(ViewHolder viewHolder, BrokersInfo brokersInfo) {
                // Only the name is shown; qsdm is not displayed and reaches other screens only
                // inside the posted event.
                viewHolder.setText(R.id.tv_label, brokersInfo.qsName);
            }
        };
        //将适配器添加列表控件上
        listView.setAdapter(adapter);
        //设置数据源
        adapter.setData(brokers);
        //设置监听
        listView.setOnItemClickListener(itemClickListener);
    }

    @Override
    protected void initParams() {
        TextView title = findViewById(R.id.tv_title);
        title.setText("请选择");
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listView = findViewById(R.id.lv_brokers);
    }

    @Override
    protected void initOther() {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_select_brokers);
    }

    @Override
    public void onMessage(Message msg) {

    }
}
