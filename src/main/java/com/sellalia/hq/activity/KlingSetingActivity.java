/*
 * Edits the K-line chart settings kept as one JSON record under the preference key "k_setingdata".
 * The settings are the adjustment type (three radio buttons), the point switch, the chart period,
 * and which of six moving-average lines are shown. At start the record is read into
 * KlineSetingInfor and pushed to the widgets. Each later change reloads the stored record, sets
 * one field and writes the whole record back, so fields changed elsewhere keep their stored
 * values. Moving-average choices are kept per period: changing the period reloads that period's
 * list into the switches, and toggling a line rewrites only the current period's list.
 */
package com.sellalia.hq.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.KlineSetingInfor;
import com.sellalia.common.view.MarketPicker;
import com.sellalia.common.view.SwitchView;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles clicks for the back button and the period row; switch and radio events go to the inner
 * listener classes instead.
 */
public class KlingSetingActivity extends BaseActivity implements View.OnClickListener {
    private TextView tvBack;
    private TextView tvTitle;

    private RadioGroup radioGroup;
    private SwitchView setingPointSwitch;//定位开关
    private RelativeLayout klineTermLayout;
    private TextView klineTermText;

    private SwitchView switch5;//均线开关
    private SwitchView switch10;//均线开关
    private SwitchView switch20;//均线开关
    private SwitchView switch42;//均线开关
    private SwitchView switch60;//均线开关
    private SwitchView switch120;//均线开关

    /**
     * Indices 0 to 5 stand for the 5, 10, 20, 42, 60 and 120 lines, the same order that
     * initScreenMetrics and applyOpenItems use.
     */
    public boolean[] openStates = {false, false, false, false, false, false};//显示需要打开的均线
    /**
     * Names of the open lines, rebuilt by initScreenMetrics; after applyOpenItems it refers to the
     * list passed in.
     */
    public List<String> selectedItems = new ArrayList<>();
    /**
     * Holds "0", "1" or "2", matched to the first, second and third radio button by setPowerType
     * and GroupCheckListener.
     */
    public String powerType;//复权设置
    public String isSetingPoint;//是否开启定位单,0为不开启,1为开启
    public int period;//K线周期，1:日线周期,2:周，3:月，4:5min,5:60min,6:15min,7:30min,12:年
    public int periodPosition;//周期在选择列表中的位置
    /**
     * Last record read from preferences; it is reloaded before each write, so its value between
     * events is not relied on.
     */
    KlineSetingInfor klineSetingInfor;//k线设置

    @Override
    public void onMessage(Message msg) {

    }
    @Override
    protected void initData(Bundle savedInstanceState) {
        // Sets the layout whose views initParams looks up by ID.
        setContentView(R.layout.ql_activity_klineseting);
    }

    @Override
    protected void initParams() {
        tvBack = ((TextView) findViewById(R.id.tv_back));
        tvTitle = ((TextView) findViewById(R.id.tv_title));

        radioGroup = ((RadioGroup) findViewById(R.id.radiogroup));
        // setPowerType and GroupCheckListener select and read these buttons by ID through
        // radioGroup.
        RadioButton radioButton1 = findViewById(R.id.radiobtn_1);
        RadioButton radioButton2 = findViewById(R.id.radiobtn_2);
        RadioButton radioButton3 = findViewById(R.id.radiobtn_3);

        setingPointSwitch = ((SwitchView) findViewById(R.id.switchButton));
        klineTermLayout = ((RelativeLayout) findViewById(R.id.re_klineterm));
        klineTermText = ((TextView) findViewById(R.id.tv_klineterm));

        switch5 = ((SwitchView) findViewById(R.id.switchButton5));
        switch10 = ((SwitchView) findViewById(R.id.switchButton10));
        switch20 = ((SwitchView) findViewById(R.id.switchButton20));
        switch42 = ((SwitchView) findViewById(R.id.switchButton42));
        switch60 = ((SwitchView) findViewById(R.id.switchButton60));
        switch120 = ((SwitchView) findViewById(R.id.switchButton120));
    }

    @Override
    protected void initListener() {
        tvTitle.setText("k线设置");
        // Gson returns null when no string is stored, and the fields are read from the result
        // directly, so a record must already exist under the key.
        klineSetingInfor = getKlineSetingInfor();
        powerType = klineSetingInfor.powerType;
        isSetingPoint = klineSetingInfor.isSetingPoint;
        period = klineSetingInfor.period;
        periodPosition = klineSetingInfor.periodPositon;

        DebugLog.logDebug("k线信息", "k线信息------------------：" + klineSetingInfor.toString());
        powerType = klineSetingInfor.powerType;
        // Pushes the stored values to the widgets: the radio button, the point switch, the period
        // label and, through initStatusBar, the moving-average switches for the stored period.
        setPowerType(powerType);
        isSetingPoint = klineSetingInfor.isSetingPoint;
        setSetingPoint(isSetingPoint);
        period = klineSetingInfor.period;
        klineTermText.setText(getPeriodName(period));
        initStatusBar();


    }

    @Override
    protected void initOther() {
        // onClick is attached to these two views here; the seven switches share one
        // SwitchStateListener that tells them apart by view ID.
        tvBack.setOnClickListener(this);
        klineTermLayout.setOnClickListener(this);

        SwitchStateListener listener = new SwitchStateListener();
        setingPointSwitch.setOnStateChangedListener(listener);
        switch5.setOnStateChangedListener(listener);
        switch10.setOnStateChangedListener(listener);
        switch20.setOnStateChangedListener(listener);
        switch42.setOnStateChangedListener(listener);
        switch60.setOnStateChangedListener(listener);
        switch120.setOnStateChangedListener(listener);
        radioGroup.setOnCheckedChangeListener(new GroupCheckListener());
    }

    @Override
    protected void initView() {

    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.tv_back) {
            finish();
        } else if (vId == R.id.re_klineterm) {
            // The names are listed in picker positions 0 to 7, and setPeriod and getPeriodIndex
            // assume that order; reordering this list needs the same change in both.
            List<String> listStr = new ArrayList<>();
            listStr.add("5分钟线");
            listStr.add("15分钟线");
            listStr.add("30分钟线");
            listStr.add("60分钟线");
            listStr.add("日线");
            listStr.add("周线");
            listStr.add("月线");
            listStr.add("年线");
            // The picker opens at the position of the stored period and reports the chosen
            // position as id, which setPeriod turns into a period code.
            popupWindow = MarketPicker.getInstance(appContext, listStr, new MarketPicker.OnMarketSelectedListener() {

                @Override
                public void onSelected(String name, int id) {
                    klineTermText.setText(name);
                    setPeriod(id);

                }
            }, getPeriodIndex(), "请选择均线周期");

            // Restores full window opacity whenever the picker closes, whatever closed it.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    setWindowDimmed(false);
                }
            });
            // Dims the activity window to alpha 0.7 while the picker is showing.
            setWindowDimmed(true);
            popupWindow.showAt(klineTermLayout);

        }
    }
    /**
     * Picker shown from the period row; each click on the row builds a new one.
     */
    MarketPicker popupWindow ;

    /**
     * 设置当前K线周期
     **/
    private void setPeriod(int pos) {
        // Maps a picker position to a period code, e.g. position 3 (60分钟线) gives period 5 and
        // periodPosition 3; a position outside 0 to 7 keeps the current values, which are still
        // saved.
        switch (pos) {
            case 0://5分钟
                period = 4;
                periodPosition = 0;
                break;
            case 1://15分钟
                period = 6;
                periodPosition = 1;
                break;
            case 2://30分钟
                period = 7;
                periodPosition = 2;
                break;
            case 3://60分钟
                period = 5;
                periodPosition = 3;
                break;
            case 4://日线
                period = 1;
                periodPosition = 4;
                break;
            case 5://周线
                period = 2;
                periodPosition = 5;
                break;
            case 6://月线
                period = 3;
                periodPosition = 6;
                break;
            case 7://年线
                period = 12;
                periodPosition = 7;
                break;
        }
        // Writes the period into a freshly loaded record so the other stored fields are kept.
        klineSetingInfor = getKlineSetingInfor();
        klineSetingInfor.period = period;
        klineSetingInfor.periodPositon = periodPosition;

        saveKlineSetingInfor(klineSetingInfor);
        // Reloads the moving-average switches from the list saved for the new period, which is how
        // each period keeps its own set.
        initStatusBar();
    }

    /**
     * 根据 klineSetingInfor中的周期，获得坐标
     * <6, "月线"
     * <0, "5分钟线"
     * <7, "年线"
     * <1, "15分钟线"
     * <3, "60分钟线"
     * <4, "日线"
     * <5, "周线"
     * <2, "30分钟线"
     */
    private int getPeriodIndex() {
        klineSetingInfor = getKlineSetingInfor();
        int num = 0;
        // Inverse of setPeriod, from period code to picker position, e.g. code 12 gives 7; an
        // unknown code falls through to 0, the first row.
        switch (klineSetingInfor.period) {
            case 3:
                num = 6;
                break;
            case 12:
                num = 7;
                break;
            case 6:
                num = 1;
                break;
            case 5:
                num = 3;
                break;
            case 1:
                num = 4;
                break;
            case 2:
                num = 5;
                break;
            case 7:
                num = 2;
                break;
            case 4:
                num = 0;
                break;
        }
        return num;
    }

    /**
     * 获取保存的　KlineSetingInfor
     **/
    private KlineSetingInfor getKlineSetingInfor() {
        Gson gson = new Gson();
        // Reads the raw JSON stored under "k_setingdata"; nothing stored gives a null string and
        // so a null result.
        String str = PreferenceHelper.getInstance(appContext).getString2("k_setingdata");
        return gson.fromJson(str, KlineSetingInfor.class);
    }


    /**
     * 保存KlineSetingInfor
     **/
    private void saveKlineSetingInfor(KlineSetingInfor klineSetingInfor) {
        Gson gson = new Gson();
        // The whole record is serialized, so each save overwrites every field under the key.
        String str = gson.toJson(klineSetingInfor);

        PreferenceHelper.getInstance(appContext).putEncryptedString("k_setingdata", str);
    }

    /**
     * 设置弹出界面，背景变暗
     **/
    private void setWindowDimmed(boolean isDimmed) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (isDimmed) {
            // alpha is the opacity of the whole window; 1.0 below is fully opaque.
            lp.alpha = 0.7f;
        } else {
            lp.alpha = 1.0f;
        }
        getWindow().setAttributes(lp);
    }

    /**
     * 根据k线周期，获得名称
     **/
    private String  getPeriodName(int powerType) {
        // Takes a period code, e.g. 6 gives 15分钟线; an unknown code keeps the default 日线.
        String periocName = "日线";
        switch (powerType) {
            case 1:
                periocName = "日线";
                break;
            case 2:
                periocName = "周线";
                break;
            case 3:
                periocName = "月线";
                break;
            case 4:
                periocName = "5分钟线";
                break;
            case 5:
                periocName = "60分钟线";
                break;
            case 6:
                periocName = "15分钟线";
                break;
            case 7:
                periocName = "30分钟线";
                break;
            case 12:
                periocName = "年线";
                break;
        }
        return periocName;
    }
    public void initApp(){
        // Turns all six line switches off; applyOpenItems calls this first so lines missing from
        // the new list end up closed.
        switch5.setOpened(false);
        switch10.setOpened(false);
        switch20.setOpened(false);
        switch42.setOpened(false);
        switch60.setOpened(false);
        switch120.setOpened(false);

    }
    /**
     * 点击开关监听
     */
    public class SwitchStateListener implements SwitchView.OnStateChangedListener {
        @Override
        public void onOpened(View view) {
            // The point switch writes "1" straight into the stored record; a line switch only sets
            // its openStates slot and leaves saving to initScreenMetrics.
            int vId = view.getId();
            if (vId == R.id.switchButton) {//定位开关
                setingPointSwitch.setOpened(true);
                isSetingPoint = "1";
                klineSetingInfor = getKlineSetingInfor();
                klineSetingInfor.isSetingPoint = isSetingPoint;
                saveKlineSetingInfor(klineSetingInfor);
            } else if (vId == R.id.switchButton5) {//5天线的开关
                openStates[0] = true;
                switch5.setOpened(true);
            } else if (vId == R.id.switchButton10) {//10天线的开关
                openStates[1] = true;
                switch10.setOpened(true);
            } else if (vId == R.id.switchButton20) {//20天线的开关
                openStates[2] = true;
                switch20.setOpened(true);
            } else if (vId == R.id.switchButton42) {//42天线的开关
                openStates[3] = true;
                switch42.setOpened(true);
            } else if (vId == R.id.switchButton60) {//60天线的开关
                openStates[4] = true;
                switch60.setOpened(true);
            } else if (vId == R.id.switchButton120) {//120天线的开关
                openStates[5] = true;
                switch120.setOpened(true);
            }
            // Runs for the point switch too; it reloads the record after that save, so the new
            // point value is kept while the line list is rewritten.
            initScreenMetrics();
        }

        @Override
        public void onClosed(View view) {
            // Same dispatch as onOpened, writing "0" for the point switch and false for a line.
            int vId = view.getId();
            if (vId == R.id.switchButton) {//定位开关
                setingPointSwitch.setOpened(false);
                isSetingPoint = "0";
                klineSetingInfor = getKlineSetingInfor();
                klineSetingInfor.isSetingPoint = isSetingPoint;
                saveKlineSetingInfor(klineSetingInfor);
            } else if (vId == R.id.switchButton5) {//5天线的开关
                openStates[0] = false;
                switch5.setOpened(false);
            } else if (vId == R.id.switchButton10) {//10天线的开关
                openStates[1] = false;
                switch10.setOpened(false);
            } else if (vId == R.id.switchButton20) {//20天线的开关
                openStates[2] = false;
                switch20.setOpened(false);
            } else if (vId == R.id.switchButton42) {//42天线的开关
                openStates[3] = false;
                switch42.setOpened(false);
            } else if (vId == R.id.switchButton60) {//60天线的开关
                openStates[4] = false;
                switch60.setOpened(false);
            } else if (vId == R.id.switchButton120) {//120天线的开关
                openStates[5] = false;
                switch120.setOpened(false);
            }
            initScreenMetrics();
        }
    }

    /**
     * 根据均线开关状态，保存当前周期打开的均线列表
     */
    public void initScreenMetrics() {
        // Rebuilds the names in fixed order, e.g. openStates true at indices 1 and 4 gives ["10",
        // "60"], whatever order the switches were flipped in.
        selectedItems.clear();
        for (int i = 0; i < openStates.length; i++) {
            switch (i) {
                case 0:
                    if (openStates[0]) {
                        selectedItems.add("5");
                    }
                    break;
                case 1:
                    if (openStates[1]) {
                        selectedItems.add("10");
                    }
                    break;
                case 2:
                    if (openStates[2]) {
                        selectedItems.add("20");
                    }
                    break;
                case 3:
                    if (openStates[3]) {
                        selectedItems.add("42");
                    }
                    break;
                case 4:
                    if (openStates[4]) {
                        selectedItems.add("60");
                    }
                    break;
                case 5:
                    if (openStates[5]) {
                        selectedItems.add("120");
                    }
                    break;
            }
        }
        klineSetingInfor = getKlineSetingInfor();
        // Picks the list by the period stored in the record, e.g. period 6 writes
        // openItemList15Minute; for an unknown code no list changes and the record is saved as
        // loaded.
        int currentPeriod = klineSetingInfor.period;

        switch (currentPeriod) {
            case 1:
                klineSetingInfor.openItemListDay = copyItemList(selectedItems);
                break;
            case 2:
                klineSetingInfor.openItemListWeek = copyItemList(selectedItems);
                break;
            case 3:
                klineSetingInfor.openItemListMonth = copyItemList(selectedItems);
                break;
            case 4:
                klineSetingInfor.openItemList5Minute = copyItemList(selectedItems);
                break;
            case 5:
                klineSetingInfor.openItemList60Minute = copyItemList(selectedItems);
                break;
            case 6:
                klineSetingInfor.openItemList15Minute = copyItemList(selectedItems);
                break;
            case 7:
                klineSetingInfor.openItemList30Minute =copyItemList(selectedItems);
                break;
            case 12:
                klineSetingInfor.openItemListYear = copyItemList(selectedItems);

                break;
        }
        saveKlineSetingInfor(klineSetingInfor);
    }

    /**
     * 复制列表
     */
    private List<String>  copyItemList(List<String> openItemListDay) {
        // Copies by serializing a carrier record that holds the list and reading it back, so the
        // stored field gets a new list, not the selectedItems instance that the next toggle
        // clears.
        KlineSetingInfor carrier = new  KlineSetingInfor();
        carrier.openItemListDay = openItemListDay;
        Gson gson = new Gson();
     String str =gson.toJson(carrier);
            KlineSetingInfor copy =gson.fromJson(str,KlineSetingInfor.class);

        return copy.openItemListDay;
    }

    /**
     * 根据当前周期，应用已保存的均线开关
     */
    public void initStatusBar() {
        klineSetingInfor = getKlineSetingInfor();
        // Same code-to-list mapping as initScreenMetrics; an unknown period code leaves the
        // switches as they are.
        int currentPeriod = klineSetingInfor.period;

        switch (currentPeriod) {
            case 1:
                applyOpenItems(klineSetingInfor.openItemListDay);
                break;
            case 2:
                applyOpenItems(klineSetingInfor.openItemListWeek);
                break;
            case 3:
                applyOpenItems(klineSetingInfor.openItemListMonth);
                break;
            case 4:
                applyOpenItems(klineSetingInfor.openItemList5Minute);
                break;
            case 5:
                applyOpenItems(klineSetingInfor.openItemList60Minute);
                break;
            case 6:
                applyOpenItems(klineSetingInfor.openItemList15Minute);
                break;
            case 7:
                applyOpenItems(klineSetingInfor.openItemList30Minute);
                break;
            case 12:
                applyOpenItems(klineSetingInfor.openItemListYear);
                break;
        }
    }

    /**
     * 应用　状态条开关
     *
     * @param openSelectedItems itemList
     */
    public void applyOpenItems(List<String> openSelectedItems) {
        // Closes every switch and clears every slot first, so only the listed lines end up open;
        // the list passed in must not be null.
        initApp();
        openStates[0] = false;
        openStates[1] = false;
        openStates[2] = false;
        openStates[3] = false;
        openStates[4] = false;
        openStates[5] = false;
        // From here selectedItems is the passed list itself, so the next initScreenMetrics clears
        // and refills that list in place.
        selectedItems = openSelectedItems;
        for (int i = 0; i < openSelectedItems.size(); i++) {
            final String ss = openSelectedItems.get(i);
            // Names other than the six known ones are skipped; a repeated name opens the same
            // switch again with no other effect.
            switch (ss) {
                case "5":
                    openStates[0] = true;
                    switch5.setOpened(true);
                    break;
                case "10":
                    openStates[1] = true;
                    switch10.setOpened(true);
                    break;
                case "20":
                    openStates[2] = true;
                    switch20.setOpened(true);
                    break;
                case "42":
                    openStates[3] = true;
                    switch42.setOpened(true);
                    break;
                case "60":
                    openStates[4] = true;
                    switch60.setOpened(true);
                    break;
                case "120":
                    openStates[5] = true;
                    switch120.setOpened(true);
                    break;
            }
        }
    }

    /**
     * 设置定位开关的状态
     */
    public void setSetingPoint(String isSetingPoint) {
        // Only "0" and "1" change the switch; any other value leaves it as it was.
        switch (isSetingPoint) {
            case "0":
                setingPointSwitch.setOpened(false);
                break;
            case "1":
                setingPointSwitch.setOpened(true);
                break;
        }
    }
    /**
     * 设置复权的状态
     **/
    public void setPowerType(String powerType) {
        // Any value other than "0", "1" or "2" leaves the radio group unchanged.
        switch (powerType) {
            case "0":
                radioGroup.check(R.id.radiobtn_1);
                break;
            case "1":
                radioGroup.check(R.id.radiobtn_2);
                break;
            case "2":
                radioGroup.check(R.id.radiobtn_3);
                break;
        }
    }

    /**
     * 复权复选按钮监听
     */
    public class GroupCheckListener implements RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Inverse of setPowerType; an unknown checkedId keeps the previous powerType, but the
            // record is still saved.
            if (checkedId == R.id.radiobtn_1) {
                powerType = "0";
            } else if (checkedId == R.id.radiobtn_2) {
                powerType = "1";
            } else if (checkedId == R.id.radiobtn_3) {
                powerType = "2";
            }
            klineSetingInfor = getKlineSetingInfor();
            klineSetingInfor.powerType = powerType;
            saveKlineSetingInfor(klineSetingInfor);
        }
    }
}
