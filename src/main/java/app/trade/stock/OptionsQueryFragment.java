/*
 * Lists query menu entries from the trade configuration and opens the activity configured for the
 * tapped entry. initAdapter runs loadMenu, which fills two parallel lists of names and class
 * names, and then bindList, which shows the names. The click listener reads both lists at the
 * tapped position, and findViews attaches it to listView. initBase sets the host title whenever
 * the fragment becomes visible.
 */
package app.trade.stock;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.datong.fz.R;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.StringUtils;

import java.util.ArrayList;

public class OptionsQueryFragment extends BaseFragment {

    private IniFile tradeConfig = null;

    private ListView listView;

    /**
     * Row model holding only the label shown in each list row.
     */
    private class QueryItem {
        public String label;

        public QueryItem(boolean readed, String label) {
            this.label = label;
        }
    }

    ;
    private ArrayList<String> queryNames;
    private ArrayList<String> queryClasses;

    /**
     * The tapped position indexes both lists, so they must keep the same length and order. For
     * example, class token X and name Y start com.sellalia.stock.activity.X with query_type set to
     * tra_股票 followed by Y.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> adapterView, View paramView, int position, long paramLong) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(OptionsQueryFragment.this.getContext(), "com.sellalia.stock.activity." + queryClasses.get(position)));
            intent.putExtra("query_type", "tra_股票" + queryNames.get(position));
            startActivity(intent);
        }
    };

    private void bindList() {
        // With no entries no adapter is set, so the list keeps any earlier adapter or stays empty.
        if (queryNames.size() < 1)
            return;

        ArrayList<QueryItem> queryItems = new ArrayList<>();
        for (String queryName : queryNames) {
            queryItems.add(new QueryItem(false, queryName));
        }

        listView.setAdapter(new GenericListAdapter<QueryItem>(getContext(), R.layout.ql_item_opquery_content_black, queryItems) {
            @Override
            protected void convert(ViewHolder holder, QueryItem item) {
                holder.setText(R.id.tv_label, item.label);
            }
        });
    }

    private void loadMenu() {
        if (this.tradeConfig == null) {
            this.tradeConfig = app.getTradeCfg();
        }
        // Both lists are recreated on each call, so a reload replaces the entries rather than
        // appending to them.
        this.queryNames = new ArrayList<>();
        this.queryClasses = new ArrayList<>();

        int cfgCnt = this.tradeConfig.getInt("tra_股票查询菜单", "cn", 0);

        for (int i = 0; i < cfgCnt; i++) {
            String key = "c" + (i + 1);
            String value = this.tradeConfig.getValue("tra_股票查询菜单", key, "");

            // The token at index 1 is the shown name and the token at index 3 the activity class
            // name. A missing cn gives zero entries.
            String name = StringUtils.extractToken(value, 1, ',');
            String cls = StringUtils.extractToken(value, 3, ',');
            this.queryNames.add(name);
            this.queryClasses.add(cls);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_options_query;
    }

    /**
     * The title is refreshed both when the fragment is shown after being hidden and on resume, so
     * switching tabs and returning to the screen both restore it.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            initBase();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        initBase();
    }

    @Override
    public void initAdapter() {
        loadMenu();
        bindList();
    }


    @Override
    public void findViews() {

        listView = rootView.findViewById(R.id.listview);

        listView.setOnItemClickListener(itemClickListener);
    }

    public void initBase() {
        if (getActivity() instanceof SubMainActivity) {
            ((SubMainActivity) getActivity()).showSpecialTitle("股票查询", false);
        }
    }

    @Override
    public void handleResultMessage(Message msg) {
    }


}
