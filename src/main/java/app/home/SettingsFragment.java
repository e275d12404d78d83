/*
 * Shows a settings list made of one section title followed by entries, both read from the trade
 * config, and opens a screen or document for the tapped entry. initAdapter builds items in
 * loadItems and then binds the two-layout adapter in initBase, so items must exist before the
 * adapter is created. Tapped entries are matched by substring. Document entries look up a
 * comma-separated descriptor in the ini file, and openProtocolPage chooses between a web view and
 * a local-file screen.
 */
package app.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ItemViewTypeProvider;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.TipInfor;
import com.sellalia.hq.activity.HybjFiledManageActivity;
import com.sellalia.hq.activity.TxbjFiledManageActivity;
import com.sellalia.main.activity.AboutUsActivity;
import com.sellalia.main.activity.ConnectServerActivity;
import com.sellalia.main.activity.PublicLoadlocalFileActivity;
import com.sellalia.main.activity.SelectServerActivity;
import com.sellalia.main.activity.ShowAssociationPhoneActivity;
import com.sellalia.main.activity.SkinChangActivity;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.StringUtils;
import com.sellalia.utils.WebViewLauncher;

import java.util.ArrayList;

/**
 * 设置
 */
public class SettingsFragment extends BaseFragment {

    private TextView titleView;
    private ListView listView;
    private IniFile tradeCfg = null;
    private GenericListAdapter<SettingItem> adapter = null;

    /**
     * One list row. A title row shows titleText in the title layout; any other row shows
     * contentText in the entry layout.
     */
    private class SettingItem {
        public boolean isTitle;
        public String titleText;
        public String contentText;

        public SettingItem(boolean isTitle, String titleText, String contentText) {
            this.isTitle = isTitle;
            this.titleText = titleText;
            this.contentText = contentText;
        }
    }

    private ArrayList<SettingItem> items;
    /**
     * Matches the tapped row's contentText by substring in a fixed order, and the first match
     * wins. The title row has an empty contentText, which contains none of these strings, so
     * tapping it does nothing.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String content = items.get(position).contentText;
            if (content.contains("T\u578b\u62a5\u4ef7\u5b57\u6bb5\u7ba1\u7406")) {
                SettingsFragment.this.startActivity(new Intent(SettingsFragment.this.getActivity(), TxbjFiledManageActivity.class));
            } else if (content.contains("\u5408\u7ea6\u62a5\u4ef7\u5b57\u6bb5\u7ba1\u7406")) {
                SettingsFragment.this.startActivity(new Intent(SettingsFragment.this.getActivity(), HybjFiledManageActivity.class));
            } else if (content.contains("\u5173\u4e8e\u6211\u4eec")) {
                SettingsFragment.this.startActivity(new Intent(SettingsFragment.this.getActivity(), AboutUsActivity.class));
            } else if (content.contains("\u5f53\u524d\u8fde\u63a5\u670d\u52a1\u5668")) {
                SettingsFragment.this.startActivity(new Intent(SettingsFragment.this.getActivity(), ConnectServerActivity.class));
            } else if (content.contains("\u98ce\u683c\u5207\u6362")) {
                SettingsFragment.this.startActivity(new Intent(SettingsFragment.this.getActivity(), SkinChangActivity.class));
            } else if (content.contains("\u670d\u52a1\u5668\u9ed8\u8ba4\u9009\u62e9")) {
                SettingsFragment.this.startActivity(new Intent(SettingsFragment.this.getActivity(), SelectServerActivity.class));
            } else if (content.contains("\u514d\u8d23\u58f0\u660e") || content.contains("\u514d\u8d23\u6761\u6b3e")) {
                // Document entries read a descriptor from the PrivacyProtocol section of iniFile,
                // not tradeCfg. A missing key gives an empty string, which openProtocolPage
                // handles. The tapped label is passed on as the page title.
                String show_value = iniFile.getValue("PrivacyProtocol", "address_mianze", "");
                openProtocolPage(show_value, content);
            } else if (content.contains("\u9690\u79c1\u534f\u8bae") || content.contains("\u9690\u79c1\u6761\u6b3e")) {
                String show_value = iniFile.getValue("PrivacyProtocol", "address_yinsi", "");
                openProtocolPage(show_value, content);
            } else if (content.contains("\u7528\u6237\u534f\u8bae")) {
                String show_value = iniFile.getValue("PrivacyProtocol", "address_user", "");
                openProtocolPage(show_value, content);
            } else if (content.contains("\u53ef\u66ff\u4ee3\u4ea4\u6613\u65b9\u5f0f")) {
                String show_value = iniFile.getValue("PrivacyProtocol", "address_canreplace", "");
                openProtocolPage(show_value, content);
            } else if (content.contains("\u4fee\u6539\u6ce8\u9500\u624b\u673a\u53f7") || content.contains("\u4fee\u6539/\u6ce8\u9500\u624b\u673a\u53f7")) {
                SettingsFragment.this.startActivity(new Intent(SettingsFragment.this.getActivity(), ShowAssociationPhoneActivity.class));
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_setting;
    }

    @Override
    public void handleResultMessage(Message msg) {

    }

    /**
     * Sets up two row layouts. getLeftViewType returns the layout resource for a row and
     * getRightViewType returns a type number. convert then checks holder.layoutId against the same
     * two layouts to fill the right text view.
     */
    private void initBase() {
        ItemViewTypeProvider<SettingItem> viewTypeProvider = new ItemViewTypeProvider<SettingItem>() {
            @Override
            public int getRightViewType(int position, SettingItem data) {
                return data.isTitle ? 1 : 2;
            }

            @Override
            public int getLeftViewType(int position, SettingItem data) {
                return data.isTitle ? R.layout.ql_item_setting_title : R.layout.ql_item_setting;
            }

            @Override
            public int getViewTypeCount() {
                return 2;
            }
        };

        // The adapter is given items here, so loadItems must already have filled the list.
        adapter = new GenericListAdapter<SettingItem>(context, items, viewTypeProvider) {
            @Override
            protected void convert(ViewHolder holder, SettingItem data) {
                int layoutId = holder.layoutId;
                if (layoutId == R.layout.ql_item_setting_title) {
                    holder.setText(R.id.tv_label, data.titleText);
                } else if (layoutId == R.layout.ql_item_setting) {
                    holder.setText(R.id.tv_name, data.contentText);
                }
            }
        };

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    /**
     * Builds items with the title row first, taken from one login key, then one entry row for each
     * '|'-separated part of another login key. An empty value still gives one entry row with empty
     * text, and that row does nothing when tapped.
     */
    private void loadItems() {
        if (tradeCfg == null)
            tradeCfg = app.getTradeCfg();

        items = new ArrayList<>();
        // 设置类型
        String settingType = tradeCfg.getValue("login", "\u8bbe\u7f6e\u7c7b\u578b", "");
        items.add(new SettingItem(true, settingType, ""));

        // 行情明细
        String hqValue = tradeCfg.getValue("login", "\u884c\u60c5\u660e\u7ec6", "");
        String[] equityItemArr = hqValue.split("\\|");
        if (equityItemArr.length > 0) {
            for (String str : equityItemArr) {
                items.add(new SettingItem(false, "", str));
            }
        }
    }

    @Override
    public void initAdapter() {
        titleView.setText("\u7cfb\u7edf\u8bbe\u7f6e");

        loadItems();

        initBase();
    }

    /**
     * The back button shows when the isshowback argument is true or in open-SDK mode.
     * getArguments() is used without a null check, so newInstance needs a non-null Bundle.
     */
    @Override
    public void findViews() {
        titleView = rootView.findViewById(R.id.tv_title);

        TextView backView = rootView.findViewById(R.id.tv_back);
        boolean showBack = getArguments().getBoolean("isshowback", false);
        if (showBack || app.getIsOpenSdk()) {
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

        listView = rootView.findViewById(R.id.lv_setting);
    }

    /**
     * Splits the descriptor at commas, as extractToken numbers the tokens: 1 is the title, 2 the
     * web flag, 3 the URL or file name, 4 recallView. Boolean.valueOf is true only for "true" in
     * any letter case, so any other web flag opens the local-file screen. With an empty descriptor
     * the TipInfor fields keep their defaults. In both branches the tapped label, not the
     * descriptor title, becomes the page title.
     */
    private void openProtocolPage(String str, String content) {
        // 拆分协议文档地址
        TipInfor tipinfo = new TipInfor();
        if (str.length() > 0) {
            tipinfo.title = StringUtils.extractToken(str, 1, ',');
            tipinfo.detailPageTitle = StringUtils.extractToken(str, 1, ',');
            tipinfo.isUrl = Boolean.valueOf(StringUtils.extractToken(str, 2, ','));
            tipinfo.urlOrFileName = StringUtils.extractToken(str, 3, ',');
            tipinfo.isChecked = false;
            tipinfo.recallView = Boolean.valueOf(StringUtils.extractToken(str, 4, ','));
        }
        if (tipinfo.isUrl) {
            WebViewLauncher.startWebView(context, content, tipinfo.urlOrFileName, false, tipinfo.recallView);
        } else {
            Intent intent = new Intent(getActivity(), PublicLoadlocalFileActivity.class);
            intent.putExtra(PublicLoadlocalFileActivity.TITLE_KEY, content);
            intent.putExtra(PublicLoadlocalFileActivity.FILE_NAME_KEY, tipinfo.urlOrFileName);
            startActivity(intent);
        }
    }

    /**
     * Creates a fragment with the given arguments; findViews reads isshowback from them.
     */
    public static SettingsFragment newInstance(Bundle args) {
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

}
