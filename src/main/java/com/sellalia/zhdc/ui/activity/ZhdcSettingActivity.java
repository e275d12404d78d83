/*
 * Screen that collects hedge settings for a list of positions passed in by intent. initApp reads
 * option lists from the "组合对冲" section of the trade config into nameMap and codeMap and preselects
 * the first option of each row. Each row opens a picker; the chosen option's name becomes the
 * row's text and its code becomes the row's tag. The settings button reads those tags into a
 * ZhdcBean and starts the trade screen for whichever checkbox is ticked. Two click branches keep
 * those checkboxes from being ticked together.
 */
package com.sellalia.zhdc.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.PositionInfo;
import com.sellalia.utils.DialogFactory;
import com.sellalia.utils.IniFile;
import com.sellalia.zhdc.ui.bean.ZhdcBean;

import com.flyco.dialog.widget.ActionSheetDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Description: 组合对冲
 */
public class ZhdcSettingActivity extends BaseActivity {

    private TextView totalValue;//组合市值
    private LinearLayout bdspLayout;//标的商品
    private TextView bdspValue;
    private LinearLayout jszqLayout;//计算周期
    private TextView jszqValue;
    private LinearLayout sjfwLayout;//时间范围
    private TextView sjfwValue;
    private LinearLayout jqsylLayout;//加权收益率
    private TextView jqsylValue;
    private LinearLayout bataLayout;//Beta取值
    private TextView bataValue;
    private CheckBox rgCheckBox;
    private CheckBox ktCheckBox;
    private LinearLayout dcszLayout;//对冲市值
    private TextView dcszValue;

    public ArrayList<PositionInfo> positions; //持仓数据

    /**
     * Both maps are keyed by config key such as "c2"; for one key, names[j] and codes[j] describe
     * the same option, so the two arrays have equal length.
     */
    private Map<String, String[]> codeMap = new HashMap<>();
    private Map<String, String[]> nameMap = new HashMap<>();
    /**
     * Links a config key to the row that shows its choice; there is no "c7" here, so initApp
     * parses that entry but no row gets its default.
     */
    private Map<String, TextView> valueViews = new HashMap<>();

    /**
     * Holds the open picker so the item-click listener can dismiss it; each showPicker call
     * replaces it.
     */
    private ActionSheetDialog dialog;


    @Override
    protected void initParams() {
        //返回
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText("对冲设置");
        totalValue = findViewById(R.id.tv_zhsz_value);
        bdspLayout = findViewById(R.id.llyt_click_bdsp);
        bdspValue = findViewById(R.id.tv_bdsp_value);
        bdspLayout.setOnClickListener(clickListener);
        jszqLayout = findViewById(R.id.llyt_click_jszq);
        jszqValue = findViewById(R.id.tv_jszq_value);
        jszqLayout.setOnClickListener(clickListener);
        sjfwLayout = findViewById(R.id.llyt_click_sjfw);
        sjfwValue = findViewById(R.id.tv_sjfw_value);
        sjfwLayout.setOnClickListener(clickListener);
        jqsylLayout = findViewById(R.id.llyt_click_jqsyl);
        jqsylValue = findViewById(R.id.tv_jqsyl_value);
        jqsylLayout.setOnClickListener(clickListener);
        bataLayout = findViewById(R.id.llyt_click_bata);
        bataValue = findViewById(R.id.tv_bata_value);
        bataLayout.setOnClickListener(clickListener);
        rgCheckBox = findViewById(R.id.cb_rg);
        ktCheckBox = findViewById(R.id.cb_kt);
        rgCheckBox.setOnClickListener(clickListener);
        ktCheckBox.setOnClickListener(clickListener);
        dcszLayout = findViewById(R.id.llyt_click_dcsz);
        dcszValue = findViewById(R.id.tv_dcsz_value);
        dcszLayout.setOnClickListener(clickListener);
        Button btn = findViewById(R.id.btn_click_dc_settings);
        btn.setOnClickListener(clickListener);

        valueViews.put("c2", bdspValue);
        valueViews.put("c3", jszqValue);
        valueViews.put("c4", sjfwValue);
        valueViews.put("c5", jqsylValue);
        valueViews.put("c6", bataValue);
        valueViews.put("c8", dcszValue);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.trade_zhdc_setting_activity);
    }

    /**
     * Each entry must read "label:name,code|name,code…". For example, "x:A,1|B,2" gives names [A,
     * B] and codes [1, 2], and the row shows A with tag "1". An entry without a colon, or an item
     * without a comma, throws ArrayIndexOutOfBoundsException.
     */
    private void initApp() {
        IniFile iniCfg = app.getTradeCfg();
        int cn = iniCfg.getInt("组合对冲", "cn", 0);
        // Keys run from c2 to c{cn}; when cn is 0, 1 or 2 the loop loads at most one key, and for
        // 0 or 1 it loads none.
        for (int i = 1; i < cn; i++) {
            String key = String.format("c%d", i + 1);
            String res = iniCfg.getValue("组合对冲", key, "");
            String[] values = res.split(":");
            String[] items = values[1].split("\\|");
            String[] names = new String[items.length];
            String[] codes = new String[items.length];
            for (int j = 0; j < items.length; j++) {
                String[] vitems = items[j].split(",");
                names[j] = vitems[0];
                codes[j] = vitems[1];
            }
            // The first option becomes the default, so each mapped row has a tag before the user
            // picks anything.
            TextView defText = valueViews.get(key);
            if (defText != null) {
                defText.setTag(codes[0]);
                defText.setText(names[0]);
            }
            nameMap.put(key, names);
            codeMap.put(key, codes);
        }
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {
        // initApp runs first so the defaults and option maps exist before any row can be clicked.
        initApp();
        Intent intent = getIntent();
        // A missing extra leaves positions null, and the loop below then throws
        // NullPointerException.
        positions = (ArrayList) intent.getSerializableExtra("CHI_CANG_DATA");
        // 成交市值相加
        double cjszTotal = 0.0;
        for (PositionInfo item : positions) {
            double cjsz = 0.0;
            // A null or non-numeric cjsz throws inside Double.valueOf; the exception is caught and
            // that position adds 0.
            try {
                cjsz = Double.valueOf(item.cjsz);
            } catch (Exception ex) {
            }
            cjszTotal += cjsz;
        }
        // For example, 1000.5 and 200.25 give "1200.750"; the button later sends this text as the
        // combined value.
        totalValue.setText(String.format("%.3f", cjszTotal));
    }

    @Override
    protected void initOther() {

    }

    /**
     * The tapped position indexes both arrays, so the name becomes the text and the code at the
     * same index becomes the tag.
     */
    private void showPicker(final TextView textView, String title, final String[] names, final String[] values) {
        DialogFactory.DialogBuilder builder = new DialogFactory.DialogBuilder();
        builder.setTitle(title);
        builder.setItemArray(names);
        builder.setContext(this);
        builder.setWidthRatio(16);

        dialog = builder.build().create();
        dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                textView.setText(names[position]);
                textView.setTag(values[position]);
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    @Override
    public void onMessage(Message msg) {
        // Code 102 hides the loading indicator; 100 and any other code are ignored.
        switch (msg.what) {
            case 100:
                break;
            case 102:
                dismissLoading();
                break;
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.llyt_click_bdsp) {
                // Each row passes its own config key's names and codes; these keys match the keys
                // registered in valueViews.
                showPicker(bdspValue, "标的商品", nameMap.get("c2"), codeMap.get("c2"));
            } else if (id == R.id.llyt_click_jszq) {
                showPicker(jszqValue, "计算周期", nameMap.get("c3"), codeMap.get("c3"));
            } else if (id == R.id.llyt_click_sjfw) {
                showPicker(sjfwValue, "时间范围", nameMap.get("c4"), codeMap.get("c4"));
            } else if (id == R.id.llyt_click_jqsyl) {
                showPicker(jqsylValue, "加权收益率", nameMap.get("c5"), codeMap.get("c5"));
            } else if (id == R.id.llyt_click_bata) {
                showPicker(bataValue, "Bata取值", nameMap.get("c6"), codeMap.get("c6"));
            } else if (id == R.id.llyt_click_dcsz) {
                showPicker(dcszValue, "对冲市值", nameMap.get("c8"), codeMap.get("c8"));
            } else if (id == R.id.btn_click_dc_settings) {
                ZhdcBean zhdcBean = new ZhdcBean();
                zhdcBean.shiZhi = totalValue.getText().toString();//组合市值
                zhdcBean.zsdm = (String) bdspValue.getTag();//指数代码
                // The tags are parsed into narrow types: the cycle and the return-type code must
                // fit a byte (-128 to 127), and the time range must fit a short. A tag that does
                // not parse or is out of range throws NumberFormatException.
                zhdcBean.kLineCycle = Byte.valueOf((String) jszqValue.getTag());//K线周期
                zhdcBean.cycleTime = Short.valueOf((String) sjfwValue.getTag());//循环时间
                zhdcBean.shyTpe = Byte.valueOf((String) jqsylValue.getTag());//收益类型
                zhdcBean.shiZhiCode = (String) dcszValue.getTag();//市值代码
                // More than 32767 positions would wrap when cast to short.
                zhdcBean.gpQuantity = (short) positions.size();//股票只数
                zhdcBean.bataType = Integer.valueOf((String) bataValue.getTag());//BETA取值类型
                zhdcBean.mListPositionInfo = positions;//持仓
                // If neither box is ticked, no screen is started; both screens receive the same
                // bean under the extra key "1".
                if (rgCheckBox.isChecked()) {
                    Intent intent = new Intent(ZhdcSettingActivity.this, ZhdcTradeRenGuActivity.class);
                    intent.putExtra("1", zhdcBean);
                    startActivity(intent);
                }
                if (ktCheckBox.isChecked()) {
                    Intent intent = new Intent(ZhdcSettingActivity.this, ZhdcTradeKTActivity.class);
                    intent.putExtra("1", zhdcBean);
                    startActivity(intent);
                }
            } else if (id == R.id.cb_rg) {
                // Ticking one box clears the other; unticking a box leaves both clear.
                if (rgCheckBox.isChecked()) {
                    ktCheckBox.setChecked(false);
                }

            } else if (id == R.id.cb_kt) {
                if (ktCheckBox.isChecked()) {
                    rgCheckBox.setChecked(false);
                }

            }
        }
    };
}
