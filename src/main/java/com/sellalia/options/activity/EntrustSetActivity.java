/*
 * Settings screen for order-entry defaults: the default price label, the default open and add
 * quantities, the per-order split sizes for limit and market orders, the split interval time, the
 * order-confirm and risk-remind switches, the login-timeout choice and the position filter. Every
 * value is read from and written to the key-value store `mobileApp.spUtils` under fixed string
 * keys. Each switch, dialog or input writes its new value at once, so there is no separate save
 * step. `initData` must run first because it sets the layout that the other init methods search.
 * `initParams` binds the views and fetches `mobileApp`, which `initListener` then uses to load
 * stored values into the views.
 */
package com.sellalia.options.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.sellalia.utils.StringUtils;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.view.MultiFunctionDialog;
import com.sellalia.main.activity.DefalutPriceActivity;

/**
 * 委托设置
 */
public class EntrustSetActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private RelativeLayout defaultPriceLayout;
    private TextView defaultPriceText;
    private RelativeLayout defaultNumberLayout, addDefaultNumberLayout;
    private TextView numText,addNumText;
    private RelativeLayout xjHushiLayout,xjShengshiLayout,xjDivideNumLayout,sjDivideNumLayout;
    private TextView xjHushiText,xjShengshiText,xjDivideText,sjDivideText;
    private RelativeLayout defaultTimeLayout;
    private TextView defaultTimeText;
    private Switch orderSwitch;
    private Switch xjDivideSwitch,sjDivideSwitch;
    private Switch riskSwitch;
    /**
     * Mirrors of the four switches. `initListener` fills them from the store, and
     * `onCheckedChanged` updates them and writes them back.
     */
    private boolean isOrderConfirm = true;
    private boolean isXjDivide = false;
    private boolean isRiskRemind = false;
    private boolean isSjDivide = false;
    /**
     * Owner of `spUtils`. It is set in `initParams`, and every later read or write depends on that
     * having happened first.
     */
    private QlMobileApp mobileApp;
    /**
     * Shared by the login-time and position-filter dialogs. Each opening replaces it with a new
     * `Dialog`, and the radio listener dismisses whichever one was assigned last.
     */
    private Dialog settingDialog;

    @Override
    protected void initParams() {
        ((TextView) findViewById(R.id.tv_title)).setText("委托设置");
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        defaultPriceLayout = findViewById(R.id.rl_defaultPrice);
        defaultPriceText = findViewById(R.id.tv_dPrice);
        defaultNumberLayout = findViewById(R.id.rl_defaultNumber);
        addDefaultNumberLayout = findViewById(R.id.rl_add_defaultNumber);
        // The add-quantity row is shown only when both config flags are true. If either is false,
        // the row is hidden but still gets a click listener.
        if (!app.mConfigInfo.getShowSeptemberDemand() || !app.mConfigInfo.getShowSetAddEntrustNum()){
            addDefaultNumberLayout.setVisibility(View.GONE);
        } else {
            addDefaultNumberLayout.setVisibility(View.VISIBLE);
        }
        numText = findViewById(R.id.tv_num);
        addNumText = findViewById(R.id.tv_add_num);
        xjHushiLayout = findViewById(R.id.rl_xj_defaultDivideNum_Hushi);
        xjShengshiLayout = findViewById(R.id.rl_xj_defaultDivideNum_Shengshi);
        xjDivideNumLayout = findViewById(R.id.rl_xj_defaultDivideNum);
        sjDivideNumLayout = findViewById(R.id.rl_sj_defaultDivideNum);
        xjHushiText = findViewById(R.id.tv_xj_Dividenum_Hushi);
        xjShengshiText = findViewById(R.id.tv_xj_Dividenum_Shengshi);
        xjDivideText = findViewById(R.id.tv_xj_Dividenum);
        sjDivideText = findViewById(R.id.tv_sj_defaultDividenum);
        defaultTimeLayout = findViewById(R.id.rl_defaultTime);
        defaultTimeText = findViewById(R.id.tv_defaultTime);
        defaultPriceLayout.setOnClickListener(this);
        mobileApp = QlMobileApp.getInstance();
        // A missing name is shown as "对手价" but not written back. A stored "最新价" is renamed to
        // "挂单价" and saved, so later reads find the new name.
        String dpName = mobileApp.spUtils.getString("dp_name");
        if (TextUtils.isEmpty(dpName)) {
            dpName = "对手价";
        } else if (TextUtils.equals(dpName, "最新价")){
            dpName = "挂单价";
            mobileApp.spUtils.putString("dp_name",dpName);
        }
        defaultPriceText.setText(dpName);
        orderSwitch = findViewById(R.id.order_switch);
        xjDivideSwitch = findViewById(R.id.xj_defaultDivide_switch);
        sjDivideSwitch = findViewById(R.id.sj_defaultDivide_switch);
        riskSwitch = findViewById(R.id.risk_switch);
    }

    @Override
    protected void initOther() {
        defaultNumberLayout.setOnClickListener(this);
        addDefaultNumberLayout.setOnClickListener(this);
        defaultTimeLayout.setOnClickListener(this);
        xjHushiLayout.setOnClickListener(this);
        xjShengshiLayout.setOnClickListener(this);
        xjDivideNumLayout.setOnClickListener(this);
        sjDivideNumLayout.setOnClickListener(this);
        xjDivideSwitch.setOnCheckedChangeListener(this);
        sjDivideSwitch.setOnCheckedChangeListener(this);
        orderSwitch.setOnCheckedChangeListener(this);
        riskSwitch.setOnCheckedChangeListener(this);

        // 登录超时时长 弹出框
        findViewById(R.id.rl_setting_login_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initScreenMetrics();
            }
        });
        // 持仓过滤条件 弹出框
        findViewById(R.id.rl_positionFilterConditions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initStatusBar();
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_entrust_set);
        // Must follow `setContentView`, because `initApp` looks up rows in the layout just set.
        initApp();
    }

    @Override
    protected void initListener() {
        // Order confirm and risk remind default to on, and both split switches default to off. If
        // the switch listeners are already attached, `setChecked` only fires `onCheckedChanged`
        // when the state changes, and that writes the same value back.
        isOrderConfirm = mobileApp.spUtils.getBoolean("is_order_confirm", true);
        orderSwitch.setChecked(isOrderConfirm);
        isRiskRemind = mobileApp.spUtils.getBoolean("is_risk_remind", true);
        riskSwitch.setChecked(isRiskRemind);
        isXjDivide = mobileApp.spUtils.getBoolean("dp_is_xj_divide",false);
        xjDivideSwitch.setChecked(isXjDivide);
        isSjDivide = mobileApp.spUtils.getBoolean("dp_is_sj_divide",false);
        sjDivideSwitch.setChecked(isSjDivide);
        String number = mobileApp.spUtils.getString("dp_number");
        // The default open quantity falls back to a resource string for display only. Unlike the
        // split sizes below, that fallback is not stored.
        if (TextUtils.isEmpty(number)) {
            number = getString(R.string.txt_default_kc_number);
        }
        numText.setText(number);
        String addNumber = mobileApp.spUtils.getString("dp_add_number");
        if (TextUtils.isEmpty(addNumber)){
            addNumber = getString(R.string.txt_default_add_kc_number);
        }
        addNumText.setText(addNumber);
        String xjNumber = mobileApp.spUtils.getString("dp_xj_divide_number");
        // When the general limit split size is missing, the resource default is written to the
        // general, Shanghai and Shenzhen keys alike. This overwrites any exchange-specific values
        // already stored, and the two lookups below then find values and skip their own defaults.
        if (TextUtils.isEmpty(xjNumber)) {
            xjNumber = getString(R.string.text_xianjia_defaultnum);
            mobileApp.spUtils.putString("dp_xj_divide_number",xjNumber);
            mobileApp.spUtils.putString("dp_xj_divide_number_hushi",xjNumber);
            mobileApp.spUtils.putString("dp_xj_divide_number_shi",xjNumber);
        }
        xjDivideText.setText(xjNumber);
        String xjHushiNumber = mobileApp.spUtils.getString("dp_xj_divide_number_hushi");
        // Reached with an empty value only when the general key existed but this key did not. It
        // then falls back to its own resource default and stores it.
        if (TextUtils.isEmpty(xjHushiNumber)) {
            xjHushiNumber = getString(R.string.text_xianjia_defaultnum_hushi);
            mobileApp.spUtils.putString("dp_xj_divide_number_hushi",xjHushiNumber);
        }
        xjHushiText.setText(xjHushiNumber);
        String xjShengshiNumber = mobileApp.spUtils.getString("dp_xj_divide_number_shi");
        if (TextUtils.isEmpty(xjShengshiNumber)) {
            xjShengshiNumber = getString(R.string.text_xianjia_defaultnum_shengshi);
            mobileApp.spUtils.putString("dp_xj_divide_number_shi",xjShengshiNumber);
        }
        xjShengshiText.setText(xjShengshiNumber);
        String sjNumber = mobileApp.spUtils.getString("dp_sj_divide_number");
        if (TextUtils.isEmpty(sjNumber)) {
            sjNumber = getString(R.string.text_shijia_defaultnum);
            mobileApp.spUtils.putString("dp_sj_divide_number",sjNumber);
        }
        sjDivideText.setText(sjNumber);
        // The resource string is parsed as an int, so a non-numeric resource would throw here.
        // `dp_time` is stored as an int, unlike the string-valued quantities.
        int dpTimeDefaultValue = Integer.valueOf(getString(R.string.txt_split_interval_time));
        int orderCancelTime = mobileApp.spUtils.getInt("dp_time", dpTimeDefaultValue);
        defaultTimeText.setText(orderCancelTime + "");
        // 登录超时时长
        TextView text = (TextView)  findViewById (R.id.tv_setting_time);
        // Shows the stored label text, which is empty if no choice has been made yet.
        text.setText(mobileApp.spUtils.getString("SETTING_LOGIN_TIME"));

        // 设置持仓过滤条件
        TextView positionFilter = (TextView)  findViewById (R.id.tv_positionFilterConditions);
        positionFilter.setText(mobileApp.spUtils.getString("POSITION_FILTER_SETTINGS"));
    }

    @Override
    public void onMessage(android.os.Message message) {
    }

    @Override
    protected void initView() {

    }

    /**
     * Shows or hides the limit-split section, the market-split section and the default-price row,
     * each by its own config flag.
     */
    private void initApp() {
        LinearLayout xjDefaultDivide_ll = findViewById(R.id.llyt_xianjia);
        LinearLayout sjDefaultDivide_ll = findViewById(R.id.llyt_shijia);
        RelativeLayout dp_rel = findViewById(R.id.rl_defaultPrice);
        if (!app.mConfigInfo.getXianJiaChaiDan()){
            xjDefaultDivide_ll.setVisibility(View.GONE);
        } else {
            xjDefaultDivide_ll.setVisibility(View.VISIBLE);
        }
        if (!app.mConfigInfo.getShiJiaChaiDan()){
            sjDefaultDivide_ll.setVisibility(View.GONE);
        } else {
            sjDefaultDivide_ll.setVisibility(View.VISIBLE);
        }
        if (!app.mConfigInfo.getDefaultEntrustPrice()){
            dp_rel.setVisibility(View.GONE);
        } else {
            dp_rel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Each quantity row passes the id of its TextView. `showNumberInputDialog` uses that id
        // both to pick the title and store key and as the view to update.
        int i = v.getId();
        if (i == R.id.rl_defaultPrice){
            // Launched with request code 1. `onActivityResult` checks only the result code, not
            // this request code.
            startActivityForResult(new Intent(this, DefalutPriceActivity.class), 1);
        } else if (i == R.id.rl_defaultNumber) {
            showNumberInputDialog(R.id.tv_num);

        } else if (i == R.id.rl_add_defaultNumber) {
            showNumberInputDialog(R.id.tv_add_num);

        } else if (i == R.id.rl_xj_defaultDivideNum_Hushi) {
            showNumberInputDialog(R.id.tv_xj_Dividenum_Hushi);

        } else if (i == R.id.rl_xj_defaultDivideNum_Shengshi) {
            showNumberInputDialog(R.id.tv_xj_Dividenum_Shengshi);

        } else if (i == R.id.rl_xj_defaultDivideNum) {
            showNumberInputDialog(R.id.tv_xj_Dividenum);

        } else if (i == R.id.rl_sj_defaultDivideNum) {
            showNumberInputDialog(R.id.tv_sj_defaultDividenum);

        } else if (i == R.id.rl_defaultTime) {
            showSplitIntervalDialog();

        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each switch writes its state to its own key immediately. For example, turning the risk
        // switch off stores false under "is_risk_remind".
        if (buttonView.getId() == R.id.order_switch) {
            if (isChecked) isOrderConfirm = true;
            else isOrderConfirm = false;
            mobileApp.spUtils.putBoolean("is_order_confirm",isOrderConfirm);

        } else if (buttonView.getId() == R.id.risk_switch) {
            if (isChecked) isRiskRemind = true;
            else isRiskRemind = false;
            mobileApp.spUtils.putBoolean("is_risk_remind",isRiskRemind);

        } else if (buttonView.getId() == R.id.xj_defaultDivide_switch) {
            if (isChecked) isXjDivide = true;
            else isXjDivide = false;
            mobileApp.spUtils.putBoolean("dp_is_xj_divide",isXjDivide);

        } else if (buttonView.getId() == R.id.sj_defaultDivide_switch) {
            if (isChecked) isSjDivide = true;
            else isSjDivide = false;
            mobileApp.spUtils.putBoolean("dp_is_sj_divide",isSjDivide);

        }

    }

     // 登录超时时长
    private void initScreenMetrics() {
        // A new dialog is built each time. The radio button whose resource string equals the
        // stored text is pre-checked, and a stored value matching none leaves all three unchecked.
        settingDialog = new Dialog(EntrustSetActivity.this, R.style.dialog_transparent);
        settingDialog.setContentView(R.layout.ql_dialog_setting_login_time);
        RadioGroup rgp = settingDialog.findViewById(R.id.rgp);
        final RadioButton radio1 = settingDialog.findViewById(R.id.rbtn_1);
        final RadioButton radio2 = settingDialog.findViewById(R.id.rbtn_2);
        final RadioButton radio3 = settingDialog.findViewById(R.id.rbtn_3);
        String loginTime = mobileApp.spUtils.getString("SETTING_LOGIN_TIME");
        if (getResources().getString(R.string.always_login).equals(loginTime)){
            radio1.setChecked(true);
        }else if (getResources().getString(R.string.fifteen_minute_exit).equals(loginTime)){
            radio2.setChecked(true);
        }else if (getResources().getString(R.string.thirty_minute_exit).equals(loginTime)){
            radio3.setChecked(true);
        }
        rgp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int pos) {
                // The stored value is the checked button's trimmed label. The pre-check above
                // compares stored text with resource strings, so it matches only while the labels
                // equal those strings.
                String text = "";
                if (group.getCheckedRadioButtonId() == R.id.rbtn_1){
                    text = radio1.getText().toString().trim();
                }else if (group.getCheckedRadioButtonId() == R.id.rbtn_2){
                    text = radio2.getText().toString().trim();
                }else if (group.getCheckedRadioButtonId() == R.id.rbtn_3){
                    text = radio3.getText().toString().trim();
                }
                // Looked up on the activity, not the dialog, so the settings row behind the dialog
                // shows the new choice.
                TextView text1 = (TextView)  findViewById (R.id.tv_setting_time);
                text1.setText(text);
                mobileApp.spUtils.putString("SETTING_LOGIN_TIME",text);
                // Dismissed through the field, which holds the dialog created in this call unless
                // another dialog has been opened since.
                settingDialog.dismiss();
            }
        });
        settingDialog.show();
    }

    // 持仓过滤条件
    private void initStatusBar() {
        // Same flow as the login-time dialog, but with two options stored under
        // "POSITION_FILTER_SETTINGS".
        settingDialog = new Dialog(EntrustSetActivity.this, R.style.dialog_transparent);
        settingDialog.setContentView(R.layout.ql_dialog_setting_position_filter_conditions);
        RadioGroup rgp = settingDialog.findViewById(R.id.rgp);
        final RadioButton radio1 = settingDialog.findViewById(R.id.rbtn_1);
        final RadioButton radio2 = settingDialog.findViewById(R.id.rbtn_2);
        String TIMEOUT = mobileApp.spUtils.getString("POSITION_FILTER_SETTINGS");
        if (getResources().getString(R.string.keep_one_day).equals(TIMEOUT)){
            radio1.setChecked(true);
        }else if (getResources().getString(R.string.don_not_show).equals(TIMEOUT)){
            radio2.setChecked(true);
        }
        rgp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int pos) {
                String text = "";
                if (group.getCheckedRadioButtonId() == R.id.rbtn_1){
                    text = radio1.getText().toString().trim();
                }else if (group.getCheckedRadioButtonId() == R.id.rbtn_2){
                    text = radio2.getText().toString().trim();
                }
                TextView text2 = (TextView)  findViewById (R.id.tv_positionFilterConditions);
                text2.setText(text);
                mobileApp.spUtils.putString("POSITION_FILTER_SETTINGS",text);
                settingDialog.dismiss();
            }
        });
        settingDialog.show();
    }

    /**
     * 设置默认拆单间隔
     */

    private void showSplitIntervalDialog() {
        MultiFunctionDialog itemSelectDialog = new MultiFunctionDialog(this);
        itemSelectDialog.setDialogTitle("设置默认拆单间隔时间");
        // The input is prefilled with the interval currently displayed, not read back from the
        // store.
        String s =  defaultTimeText.getText().toString();
        itemSelectDialog.showInput(s, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int index) {

                // `num` stays -1 for empty or unparsable input, so both cases fall into the
                // rejection below.
                int num = -1;
                try {
                    if (!item.isEmpty())
                        num = Integer.parseInt(item);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // The accepted range is 200 to 1000 inclusive. For example, 150 and 1001 are
                // rejected, while 500 is stored as the int 500 under "dp_time".
                if (num == -1 || num > 1000 || num < 200) {
                    showToast("拆单委托时间超过系统设置(200<=x<=1000),请重新输入");
                } else {
                    mobileApp.spUtils.putInt("dp_time", num);
                    // Displays the raw input rather than the parsed number. So "0500" is stored as
                    // 500 but shown as "0500".
                    defaultTimeText.setText(item);
                }
            }
        });
        itemSelectDialog.show();
    }
    /**
     *  设置默认委托数量
     */
    private void showNumberInputDialog(final int who) {
        // The title is chosen by target view id. An unlisted id leaves the title empty.
        MultiFunctionDialog multiFunctionDialog = new MultiFunctionDialog(this);
        String diaTitle ="";
        if (who == R.id.tv_num){
            diaTitle = "设置默认开仓张数";
        }else if (who == R.id.tv_add_num){
            diaTitle = "设置默认下单增加数量";
        }else if (who == R.id.tv_xj_Dividenum){
            diaTitle = "设置期权限价每单拆单张数";
        }else if (who == R.id.tv_xj_Dividenum_Hushi){
            diaTitle = "设置沪市期权限价每单拆单张数";
        }else if (who == R.id.tv_xj_Dividenum_Shengshi){
            diaTitle = "设置深市期权限价每单拆单张数";
        }else if (who == R.id.tv_sj_defaultDividenum){
            diaTitle = "设置期权市价每单拆单张数";

        }
        multiFunctionDialog.setDialogTitle(diaTitle);
        // The dialog is prefilled with the target view's current text.
        String s =  ((TextView) findViewById(who)).getText().toString();
        multiFunctionDialog.showInput(s, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int index) {
                // Strips leading zeros before storing, so "007" is saved as "7". Blank input, or
                // input of only zeros, becomes "1", so the value is never empty or zero. Input
                // that is not a valid int is treated as too large in the ranged branches below,
                // and is rejected there.
                String number = item.replaceAll("^(0+)", "");
                if (TextUtils.isEmpty(number)) {
                    number = "1";
                }
                TextView tv = findViewById(who);
                // The open quantity is stored without any range or number check.
                if (who == R.id.tv_num){
                    mobileApp.spUtils.putString("dp_number", number);
                    tv.setText(number);
                } else if (who == R.id.tv_add_num){
                    // Accepts 1 to 9999. Because of the zero-stripping above, values below 1 come
                    // only from negative input such as "-5", which fails here along with "10000".
                    // On failure the view reverts to the stored value, or "1" if nothing is
                    // stored.
                    if (parseOrMax(number) > 9999 || parseOrMax(number) < 1){
                        showToast("默认下单增加数量不能超过1~9999");
                        tv.setText(StringUtils.isEmpty(mobileApp.spUtils.getString("dp_add_number")) ? "1" : mobileApp.spUtils.getString("dp_add_number"));
                    }else {
                        mobileApp.spUtils.putString("dp_add_number", number);
                        tv.setText(number);
                    }
                } else if (who == R.id.tv_xj_Dividenum){
                    // The cap is the resource default, parsed on each check. An accepted general
                    // value is also copied to both exchange keys, keeping all three in step.
                    if (parseOrMax(number) > Integer.parseInt(getString(R.string.text_xianjia_defaultnum))){
                        showToast("期权默认限价拆单不能超过" + getString(R.string.text_xianjia_defaultnum));
                        // On rejection the view reverts to the stored value, or to the cap itself
                        // when nothing is stored.
                        tv.setText(StringUtils.isEmpty(mobileApp.spUtils.getString("dp_xj_divide_number")) ? getString(R.string.text_xianjia_defaultnum) : mobileApp.spUtils.getString("dp_xj_divide_number"));
                    }else {
                        mobileApp.spUtils.putString("dp_xj_divide_number", number);
                        mobileApp.spUtils.putString("dp_xj_divide_number_shi", number);
                        mobileApp.spUtils.putString("dp_xj_divide_number_hushi", number);
                        tv.setText(number);
                    }
                }  else if (who == R.id.tv_xj_Dividenum_Hushi){
                    // The Shanghai value has its own cap, and an accepted value updates only its
                    // own key.
                    if (parseOrMax(number) > Integer.parseInt(getString(R.string.text_xianjia_defaultnum_hushi))){
                        showToast("沪市期权默认限价拆单不能超过" + getString(R.string.text_xianjia_defaultnum_hushi));
                        tv.setText(StringUtils.isEmpty(mobileApp.spUtils.getString("dp_xj_divide_number_hushi")) ? getString(R.string.text_xianjia_defaultnum_hushi) : mobileApp.spUtils.getString("dp_xj_divide_number_hushi"));
                    }else {
                        mobileApp.spUtils.putString("dp_xj_divide_number_hushi", number);
                        tv.setText(number);
                    }
                } else if (who == R.id.tv_xj_Dividenum_Shengshi){
                    // The Shenzhen value is stored under the "_shi" key, the same key the general
                    // branch and `initListener` use for it.
                    if (parseOrMax(number) > Integer.parseInt(getString(R.string.text_xianjia_defaultnum_shengshi))){
                        showToast("深市期权默认限价拆单不能超过" + getString(R.string.text_xianjia_defaultnum_shengshi));
                        tv.setText(StringUtils.isEmpty(mobileApp.spUtils.getString("dp_xj_divide_number_shi")) ? getString(R.string.text_xianjia_defaultnum_shengshi) : mobileApp.spUtils.getString("dp_xj_divide_number_shi"));
                    }else {
                        mobileApp.spUtils.putString("dp_xj_divide_number_shi", number);
                        tv.setText(number);
                    }
                } else if (who == R.id.tv_sj_defaultDividenum){
                    // The market-order split size is checked against its own resource cap and
                    // stored under "dp_sj_divide_number".
                    if (parseOrMax(number) > Integer.parseInt(getString(R.string.text_shijia_defaultnum))){
                        showToast("期权默认市价拆单不能超过" + getString(R.string.text_shijia_defaultnum));
                        tv.setText(StringUtils.isEmpty(mobileApp.spUtils.getString("dp_sj_divide_number")) ? getString(R.string.text_shijia_defaultnum) : mobileApp.spUtils.getString("dp_sj_divide_number"));
                    }else {
                        mobileApp.spUtils.putString("dp_sj_divide_number", number);
                        tv.setText(number);
                    }
                }


            }
        });
        multiFunctionDialog.show();
    }

    /**
     * Maps any text `Integer.parseInt` rejects to `Integer.MAX_VALUE`, so every upper-bound check
     * above fails for it. For example, "12a" and "99999999999" both become MAX_VALUE.
     */
    private static int parseOrMax(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 101 with non-null data updates the label. This method writes nothing to
        // the store, and a null "dp_name" extra would leave the label empty.
        if (resultCode == 101 && data != null) {
            String dpName = data.getStringExtra("dp_name");
            defaultPriceText.setText(dpName);
        }
    }
}
