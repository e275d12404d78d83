/*
 * Shows a menu list whose labels come from the trade config, and opens a screen for the tapped
 * label. findViews finds the views and sets up the back button. initAdapter then parses the config
 * into items and binds the adapter, and the click listener reads the same items list by position.
 * No network replies are handled.
 */
package app.home;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.hq.activity.BDZSActivity;
import com.sellalia.hq.activity.EducationActivity;
import com.sellalia.hq.activity.HybjActivity;
import com.sellalia.main.activity.ImportantNoticeActivity;
import com.sellalia.main.activity.SettingActivity;
import com.sellalia.main.activity.ShareActivity;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.StringUtils;

import java.util.ArrayList;

public class MoreFragment extends BaseFragment {

    private TextView titleView;
    private TextView backView;
    private ListView listView;
    private ArrayList<String> items;
    /**
     * Trade config, fetched from app on first use.
     */
    private IniFile tradeCfg = null;

    private GenericListAdapter<String> adapter = null;

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_more;
    }

    /**
     * Reads a '|'-separated value from the login section and keeps the comma token at position 1
     * of each entry. An empty value still splits into one empty string, so one item is added. A
     * value made only of '|' splits into no entries.
     */
    private void initBase() {
        if (tradeCfg == null)
            tradeCfg = app.getTradeCfg();

        items = new ArrayList<>();
        String value = tradeCfg.getValue("login", "\u66f4\u591a\u83dc\u5355", "");
        String[] arr = value.split("\\|");
        if (arr.length > 0) {
            for (String str : arr) {
                String str1 = StringUtils.extractToken(str, 1, ',');
                items.add(str1);
            }
        }
    }
    /**
     * The back button shows only in open-SDK mode, and it finishes the host activity.
     */
    private void setupBackButton() {
        if (app.getIsOpenSdk()) {
            backView.setVisibility(View.VISIBLE);
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        } else {
            backView.setVisibility(View.GONE);
        }
    }

    @Override
    public void initAdapter() {
        // initBase must run before the adapter is built, because the adapter is given the items
        // list.
        titleView.setText("\u66f4\u591a");

        initBase();

        adapter = new GenericListAdapter<String>(context, R.layout.ql_item_setting, items) {
            @Override
            protected void convert(ViewHolder holder, String item) {
                holder.setText(R.id.tv_name, item);
                // Rows reuse the settings item layout, with its second text view hidden.
                holder.setVisible(R.id.tv_stockName, false);
            }
        };

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Labels are matched by substring in a fixed order. The first match picks the
                // screen, and a label that matches none does nothing.
                String moreItem = items.get(position);


                if (moreItem.contains("\u6295\u8d44\u8005\u6559\u80b2")) {
                    MoreFragment.this.startActivity(new Intent(MoreFragment.this.getActivity(), EducationActivity.class));
                } else if (moreItem.contains("\u5408\u7ea6\u7b5b\u9009")) {
                    MoreFragment.this.startActivity(new Intent(MoreFragment.this.getActivity(), HybjActivity.class));
                } else if (moreItem.contains("\u91cd\u8981\u901a\u544a")) {
                    MoreFragment.this.startActivity(new Intent(MoreFragment.this.getActivity(), ImportantNoticeActivity.class));
                } else if (moreItem.contains("\u4e8c\u7ef4\u7801\u5206\u4eab")) {
                    MoreFragment.this.startActivity(new Intent(MoreFragment.this.getActivity(), ShareActivity.class));
                } else if (moreItem.contains("\u8bbe\u7f6e")) {
                    MoreFragment.this.startActivity(new Intent(MoreFragment.this.getActivity(), SettingActivity.class));
                } else if (moreItem.contains("\u6ce2\u52a8\u6307\u6570")) {
                    Intent intent = new Intent(MoreFragment.this.context, BDZSActivity.class);
                    MoreFragment.this.startActivity(intent);
                }
            }
        });
    }

    @Override
    public void findViews() {
        titleView = rootView.findViewById(R.id.tv_title);
        backView = rootView.findViewById(R.id.tv_back);
        listView = rootView.findViewById(R.id.lv_more);

        setupBackButton();
    }

    @Override
    public void handleResultMessage(Message msg) {

    }
}
