/*
 * Builds the options query menu from the trade configuration and opens the chosen query screen.
 * initListener first fills two parallel lists, labels and activity class names, from the config,
 * then shows the labels in listView. A tap uses the same row position to look up both lists and
 * start the matching activity with a query_type extra.
 */
package com.sellalia.options.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class OptionsQueryActivity extends BaseActivity {

    private ArrayList<String> queryTypes;
    private ArrayList<String> activityNames;
    private ListView listView;
    private IniFile configStore;


    @Override
    protected void initView() {
    }

    @Override
    protected void initListener() {
        // Order matters: initApp reads queryTypes, which initScreenMetrics fills, and both depend
        // on listView from initParams.
        initScreenMetrics();
        initApp();
    }

    @Override
    protected void initParams() {
        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.cha_xun));
        listView = findViewById(R.id.listview);
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initOther() {
        listView.setOnItemClickListener(itemClickListener);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_options_query);
    }

    @Override
    public void onMessage(Message message) {

    }

    /**
     * 读取查询菜单配置
     */
    private void initScreenMetrics() {
        if (null == configStore) {
            configStore = app.getTradeCfg();
        }
        queryTypes = new ArrayList<>();
        activityNames = new ArrayList<>();
        String section = "opt_期权查询菜单";
        // The section's cn key gives the entry count, and entries are read from keys c1 to cn, so
        // cn of 3 reads c1, c2 and c3. A missing cn yields 0 and an empty menu.
        final int MAX_COUNT = configStore.getInt(section, "cn", 0);
        for (int i = 0; i < MAX_COUNT; i++) {
            String key = "c" + (i + 1);
            String value = configStore.getValue(section, key, "");
            // Each value is comma separated: token 1 is the label shown, and token 3 is the simple
            // class name of the activity to open.
            String name = com.sellalia.utils.StringUtils.extractToken(value, 1, ',');
            String actName = com.sellalia.utils.StringUtils.extractToken(value, 3, ',');
            queryTypes.add(name);
            activityNames.add(actName);
        }
    }

    private class QueryItem {
        public String label;

        public QueryItem(boolean status, String label) {
            this.label = label;
        }
    }

    private void initApp() {
        // With no configured entries no adapter is set and the list stays empty.
        if (queryTypes.size() < 1)
            return;
        List<QueryItem> items = new ArrayList<>();
        for (String type:queryTypes){
            QueryItem item=new QueryItem(false,type);
            items.add(item);
        }
        GenericListAdapter adapter = new GenericListAdapter<QueryItem>(this,R.layout.ql_item_opquery_content_black,items) {
            @Override
            protected void convert(ViewHolder helper, QueryItem item) {
                helper.setText(R.id.tv_label,item.label);
            }
        };
        listView.setAdapter(adapter);
    }

    private AdapterView.OnItemClickListener itemClickListener =new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                Intent intent = new Intent();
                // The class name is prefixed with this package. A name that does not resolve makes
                // startActivity throw, which is printed, and the tap does nothing. The extra
                // prepends opt_期权 to the label.
                String activityName=activityNames.get(position);
                intent.setComponent(new ComponentName(OptionsQueryActivity.this,"com.sellalia.options.activity."+activityName));
                intent.putExtra("query_type","opt_期权"+queryTypes.get(position));
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
