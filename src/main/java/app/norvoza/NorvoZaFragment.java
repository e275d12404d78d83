/*
 * Runs the automatic exercise settings screen: a tab strip swaps two child fragments, and a shared
 * form is filled from an order and sent to the trade service. Option lists come from sections of
 * the trade ini file and are built into SparseArrays and popup windows. Popup picks, the option
 * indexes and the working order object orderInfo2 feed a confirm dialog, which then calls
 * submitAutoRight. Replies come back through handleResultMessage, keyed by arg1: 21 permission, 22
 * open, 231 submit, 252 quote. initAdapter reads tabGroup, so findViews must run before it.
 */
package app.norvoza;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import com.sellalia.utils.StringUtils;

import cn.feng.skin.manager.ThemeManager;

import trade.protocol.RecordSet;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.AutoRightBean;
import com.sellalia.common.bean.OrderQueryInfo;
import com.sellalia.common.bean.PermissionOpenBean;
import com.sellalia.common.bean.PermissionQueryBean;
import com.sellalia.common.bean.TMenu;
import com.sellalia.common.bean.TypeTmenu;
import com.sellalia.common.view.OrderConfirmDialog;
import com.sellalia.utils.AssetUtil;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.IniFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Auto-exercise (自动行权) settings fragment.
 *
 * Hosts a tab strip with two sub-fragments:
 *   - PositionFragment (持仓, tab 0)
 *   - AutoRightFragment (修改, tab 1)
 */
public class NorvoZaFragment extends BaseFragment implements View.OnClickListener {

    // ---- agreement panel ----
    private LinearLayout agreeLayout;
    /**
     * Shown in place of agreeLayout. restoreOrderInfo and onPermissionResult always set one of the
     * two to VISIBLE and the other to GONE.
     */
    private LinearLayout mainLayout;
    private TextView contentText;
    private Button agreeButton;

    // ---- form fields ----
    private TextView hyNameText;
    private LinearLayout settingWayLayout;
    private TextView settingWayText;
    private LinearLayout zqlbLayout;
    private TextView zqlbText;
    private LinearLayout zqdmLayout;
    private EditText zqdmEdit;
    private LinearLayout hylbLayout;
    private TextView hylbText;
    private LinearLayout operTypeLayout;
    private TextView operTypeText;
    private LinearLayout clTypeLayout;
    private TextView clTypeText;
    private LinearLayout clValueLayout;
    private EditText clValueEdit;
    /**
     * Visible only while the chosen cllx item's name contains "%", both for the default label and
     * after a popup pick.
     */
    private TextView percentText;
    private LinearLayout policyNumLayout;
    /**
     * Holds the 协议数量 value: kysl from restoreOrderInfo, or wtNum from setOrderInfo.
     */
    private EditText numEdit;
    private Button submitButton;

    // ---- tab strip ----
    private RadioGroup tabGroup;
    private ImageView cursorView;
    /**
     * Pixel gap between a tab's left edge and the cursor image, set by initCursor.
     * TabCheckedListener reads it once, in its constructor.
     */
    private int cursorOffset = 0;
    /**
     * Cursor width in dp; initCursor and TabCheckedListener convert it to pixels with
     * DensityUtils.dip2px.
     */
    private int cursorWidth = 60;
    /**
     * -1 means no child fragment is shown yet. The tab listener then skips hiding a previous
     * fragment and starts the slide one tab width to the left.
     */
    private int currentTab = -1;
    private int tabWidth = 0;

    // ---- tab titles ----
    private String[] tabTitles = {"持仓", "修改"};

    // ---- sub-fragments ----
    private List<BaseFragment> fragments;
    /**
     * Kept apart from the list so onPermissionResult can read its orders.
     */
    private PositionFragment holdFragment;

    // ---- popup windows ----
    private PopupWindow settingWayPopup;
    private PopupWindow zqlbPopup;
    private PopupWindow hylbPopup;
    private PopupWindow operTypePopup;
    private PopupWindow clTypePopup;

    // ---- selections ----
    private int settingWayIndex = 0;
    private int zqlbIndex;
    private int hylbIndex;
    /**
     * Position in operTypeItems, read with valueAt. Reset to 0 whenever the tab changes, because
     * the operation list is rebuilt then.
     */
    private int operTypeIndex = 0;
    private int clTypeIndex = 0;

    /**
     * The working order. Option clicks, applyOrderInfo, the zqdm text watcher and resolveStockCode
     * all change it, and submitAutoRight reads it. It is replaced, not copied, whenever a new
     * order or snapshot is loaded.
     */
    private OrderQueryInfo orderInfo2 = new OrderQueryInfo();
    /**
     * JSON snapshot of the last order passed in. A szfs pick parses it again, so each setting way
     * starts from the order's original fields, not from fields applyOrderInfo cleared for a
     * previous way.
     */
    private String orderInfoJson = null;

    // ---- option item lists ----
    private SparseArray<SettingItem> operTypeItems = new SparseArray<>();
    /**
     * Each list is keyed by the item's 0-based position in its ini section, and lookups use
     * valueAt(index), so a stored index is also that item's key.
     */
    private SparseArray<SettingItem> clTypeItems = new SparseArray<>();
    private SparseArray<SettingItem> settingWayItems = new SparseArray<>();
    private SparseArray<SettingItem> zqlbItems = new SparseArray<>();
    /**
     * hylb entries keep their code as a String, which ends up in orderInfo2.hyType; all other
     * sections use int codes.
     */
    private SparseArray<ContractTypeItem> hylbItems = new SparseArray<>();

    // -------------------------------------------------------------------------
    // Overrides
    // -------------------------------------------------------------------------

    @Override
    public int getLayoutId() {
        // Configurations 85 and 35 use the alternate layout. Both layouts need every id that
        // findViews wires a listener to.
        if (app.getQSIDFromMIniFile() == 85 || app.getQSIDFromMIniFile() == 35) {
            return R.layout.ql_fragment_auto_exercise1;
        }
        return R.layout.ql_fragment_auto_exercise;
    }

    /**
     * Checking the first button fires TabCheckedListener with id 0. That shows holdFragment, sets
     * currentTab to 0, and builds the kzkg popup once through updateViewsForFragment.
     */
    @Override
    public void initAdapter() {
        // The first tab button (index 0) is the default highlighted tab.
        // It is already added to tabGroup via findViews(); we just check it here.
        View firstView = tabGroup.getChildAt(0);
        if (firstView instanceof RadioButton) {
            ((RadioButton) firstView).setChecked(true);
        }

        // Build the option popup windows
        settingWayPopup = createOptionPopup("szfs");
        // Each call also fills the matching item list and sets default labels as a side effect.
        // These lists must be filled before any selection index is used to look up a name.
        zqlbPopup = createOptionPopup("zqlb");
        hylbPopup = createOptionPopup("hylb");
        operTypePopup = createOptionPopup("kzkg");
        clTypePopup = createOptionPopup("cllx");
    }

    @Override
    public void findViews() {
        // ---- agreement panel ----
        agreeLayout = rootView.findViewById(R.id.ll_agree);
        mainLayout = rootView.findViewById(R.id.ll_main);
        contentText = rootView.findViewById(R.id.tv_content);
        agreeButton = rootView.findViewById(R.id.btn_agree);
        // The agree button sends the permission-open request. Its reply starts a new permission
        // query.
        agreeButton.setOnClickListener(this);

        // ---- form fields ----
        hyNameText = rootView.findViewById(R.id.tv_hyName);

        settingWayLayout = rootView.findViewById(R.id.ll_settingWay);
        settingWayLayout.setOnClickListener(this);
        settingWayText = rootView.findViewById(R.id.tv_settingWay);

        zqlbLayout = rootView.findViewById(R.id.ll_zqlb);
        zqlbLayout.setOnClickListener(this);
        zqlbText = rootView.findViewById(R.id.tv_zqlb);

        zqdmLayout = rootView.findViewById(R.id.ll_zqdm);
        zqdmEdit = rootView.findViewById(R.id.et_zqdm);

        hylbLayout = rootView.findViewById(R.id.ll_hylb);
        hylbLayout.setOnClickListener(this);
        hylbText = rootView.findViewById(R.id.tv_hylb);

        operTypeLayout = rootView.findViewById(R.id.ll_operType);
        operTypeLayout.setOnClickListener(this);
        operTypeText = rootView.findViewById(R.id.tv_operType);

        rootView.findViewById(R.id.ll_parm);

        clTypeLayout = rootView.findViewById(R.id.ll_clType);
        clTypeLayout.setOnClickListener(this);
        clTypeText = rootView.findViewById(R.id.tv_clType);

        clValueLayout = rootView.findViewById(R.id.ll_clValue);
        clValueEdit = rootView.findViewById(R.id.et_clValue);
        percentText = rootView.findViewById(R.id.tv_percent);

        policyNumLayout = rootView.findViewById(R.id.line_policy_num);
        numEdit = rootView.findViewById(R.id.et_num);

        submitButton = rootView.findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this);

        // ---- tab strip ----
        tabGroup = rootView.findViewById(R.id.rl_tab);

        // Hide policy num for QSID 85 / 35
        if (configValue == 85 || configValue == 35) {
            policyNumLayout.setVisibility(View.GONE);
        }

        // Add RadioButtons for each tab to tabGroup
        getActivity().getBaseContext().getResources();
        // One selector state list is shared by every tab button, so the checked tab shows the
        // selected color.
        ColorStateList colorStateList = ThemeManager.getInstance().getColorStateList(R.color.text_main_red_selector);
        int tabCount = tabTitles.length;
        for (int i = 0; i < tabCount; i++) {
            RadioButton rb = new RadioButton(context);
            // The id equals the tab index. TabCheckedListener uses checkedId directly as an index
            // into fragments and as the cursor's multiplier.
            rb.setId(i);
            rb.setButtonDrawable(android.R.color.transparent);
            rb.setGravity(Gravity.CENTER);
            rb.setText(tabTitles[i]);
            rb.setTextColor(colorStateList);
            rb.setTextSize(18.0f);
            // Each tab gets screenWidth / tabCount pixels, the same tabWidth that initCursor uses
            // to center the cursor.
            tabGroup.addView(rb, screenWidth / tabCount, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Initialise sub-fragments
        initFragments();

        // Set up cursor animation
        initCursor();

        // Attach tab-change listener
        tabGroup.setOnCheckedChangeListener(new TabCheckedListener());

        // Sync orderInfo2.zqdm on text change
        zqdmEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Every change lands in orderInfo2, including setText calls made by
                // restoreOrderInfo, setOrderInfo, applyOrderInfo and resolveStockCode. It writes
                // to whichever object orderInfo2 holds at that moment.
                orderInfo2.zqdm = s.toString();
            }
        });
    }

    // -------------------------------------------------------------------------
    // onClick
    // -------------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.btn_agree) {
            requestOpenPermission();

        } else if (id == R.id.btn_submit) {
            // 删除 or 取消 operations skip all value checks. They go to confirmation with strategy
            // value "0" and an empty quantity.
            String operType = operTypeItems.valueAt(operTypeIndex).name;
            if (operType.contains("删除") || operType.contains("取消")) {
                showOrderConfirm("0", "");
                return;
            }
            String clValue = clValueEdit.getText().toString().trim();
            String xqNum = numEdit.getText().toString().trim();

            if (TextUtils.isEmpty(clValue)) {
                showToast("请输入策略值");
                return;
            }
            iniFile = app.getMIniFile();
            // With login qsdm 31 the strategy value must be at least 5. For example, "4.5" is
            // rejected and "5" passes.
            if (iniFile.getInt("login", "qsdm", 0) == 31 && Float.parseFloat(clValue) < 5.0f) {
                showToast("请输入大于等于5的策略值");
                return;
            }
            if (TextUtils.isEmpty(xqNum) && policyNumLayout.isShown()) {
                showToast("请输入协议数量");
                return;
            }
            // Configurations 85 and 35 send the quantity only when setWay is 3. Any other way
            // sends an empty quantity.
            if (app.getQSIDFromMIniFile() == 85 || app.getQSIDFromMIniFile() == 35) {
                if (orderInfo2 != null && orderInfo2.setWay == 3) {
                    showOrderConfirm(clValue, xqNum);
                } else {
                    showOrderConfirm(clValue, "");
                }
            } else {
                showOrderConfirm(clValue, xqNum);
            }

        } else if (id == R.id.ll_settingWay) {
            // Each option row opens its popup under itself, or closes it if it is already open.
            // The popup's own item click also closes it.
            if (settingWayPopup != null && settingWayPopup.isShowing()) {
                settingWayPopup.dismiss();
            } else {
                settingWayPopup.showAsDropDown(settingWayLayout);
            }

        } else if (id == R.id.ll_hylb) {
            if (hylbPopup != null && hylbPopup.isShowing()) {
                hylbPopup.dismiss();
            } else {
                hylbPopup.showAsDropDown(hylbLayout);
            }

        } else if (id == R.id.ll_zqlb) {
            if (zqlbPopup != null && zqlbPopup.isShowing()) {
                zqlbPopup.dismiss();
            } else {
                zqlbPopup.showAsDropDown(zqlbLayout);
            }

        } else if (id == R.id.ll_operType) {
            if (operTypePopup != null && operTypePopup.isShowing()) {
                operTypePopup.dismiss();
            } else {
                operTypePopup.showAsDropDown(operTypeLayout);
            }

        } else if (id == R.id.ll_clType) {
            if (clTypePopup != null && clTypePopup.isShowing()) {
                clTypePopup.dismiss();
            } else {
                clTypePopup.showAsDropDown(clTypeLayout);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Public helpers
    // -------------------------------------------------------------------------

    /**
     * Populates the form from an order given as JSON.
     */
    public void restoreOrderInfo(String json) {
        // Parses the order and keeps the raw JSON as the snapshot used by later setting-way picks.
        // info and orderInfo2 are the same object from here on.
        OrderQueryInfo info = new Gson().fromJson(json, OrderQueryInfo.class);
        orderInfoJson = json;
        orderInfo2 = info;

        // With no zqdm a quote is requested. The reply (arg1 252) fills zqdm later in
        // resolveStockCode, so it may arrive after the lines below have already set the field.
        if (TextUtils.isEmpty(orderInfo2.zqdm)) {
            queryContract(info.market, info.hydm);
        }

        IniFile mIniFile = app.getTradMIniFile();
        // protocolSwitch 1 sends a permission query, and its reply picks the agreement or form
        // panel. Any other value shows the form straight away.
        int showWay = mIniFile.getInt("NorvoZa", "protocolSwitch", 0);
        if (showWay == 1) {
            initBase();
        } else {
            agreeLayout.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
        }
        if (orderInfo2 == null) {
            return;
        }

        hyNameText.setText(info.hyName);

        // Maps the order's setWay code to a list position. If no item matches, the previous
        // settingWayIndex and label stay.
        for (int i = 0; i < settingWayItems.size(); i++) {
            SettingItem item = settingWayItems.valueAt(i);
            if (item.code == info.setWay) {
                settingWayText.setText(item.name);
                settingWayIndex = i;
                break;
            }
        }
        // This may change setWay and clear the order's fields before the lines below copy them
        // into the form. Because info and orderInfo2 are one object, the cleared values are what
        // get shown.
        applyOrderInfo(info);

        if (app.getQSIDFromMIniFile() == 85 || app.getQSIDFromMIniFile() == 35) {
            if (!StringUtils.isEmpty(info.hyName) && info.hyName.contains("ETF")) {
                zqlbText.setText("ETF");
                orderInfo2.zqlb = 28;
            } else {
                zqlbText.setText("股票");
                orderInfo2.zqlb = 2;
            }
        }
        zqdmEdit.setText(info.zqdm);
        hylbText.setText(info.hyTypeName);

        for (int i = 0; i < clTypeItems.size(); i++) {
            SettingItem item = clTypeItems.valueAt(i);
            if (item.code == info.clType) {
                clTypeText.setText(item.name);
                clTypeIndex = i;
                break;
            }
        }

        // The strategy value always starts empty here and the quantity comes from kysl, unlike
        // setOrderInfo, which copies clValue and wtNum.
        clValueEdit.setText("");
        numEdit.setText(info.kysl);
    }

    /**
     * Populates the form from the given order.
     */
    public void setOrderInfo(OrderQueryInfo info) {
        // Serializes the order so a later setting-way pick can restore it. Unlike
        // restoreOrderInfo, it leaves the panels as they are and does not call applyOrderInfo.
        this.orderInfoJson = new Gson().toJson(info);
        this.orderInfo2 = info;
        if(TextUtils.isEmpty(this.orderInfo2.zqdm)){
            queryContract(info.market, info.hydm);
        }
        hyNameText.setText(info.hyName);

        for (int i = 0; i < settingWayItems.size(); i++) {
            SettingItem item = settingWayItems.valueAt(i);
            if (item.code == info.setWay) {
                settingWayText.setText(item.name);
                settingWayIndex = i;
                break;
            }
        }

        if (app.getQSIDFromMIniFile() == 85
                || app.getQSIDFromMIniFile() == 35) {
            if (!StringUtils.isEmpty(info.hyName) && info.hyName.contains("ETF")) {
                zqlbText.setText("ETF");
                orderInfo2.zqlb = 28;
            } else {
                zqlbText.setText("股票");
                orderInfo2.zqlb = 2;
            }
        }

        zqdmEdit.setText(info.zqdm);
        hylbText.setText(info.hyTypeName);

        for (int i = 0; i < clTypeItems.size(); i++) {
            SettingItem item = clTypeItems.valueAt(i);
            if (item.code == info.clType) {
                clTypeText.setText(item.name);
                clTypeIndex = i;
                break;
            }
        }

        // The strategy value and quantity come from the order's clValue and wtNum.
        clValueEdit.setText(info.clValue);
        numEdit.setText(info.wtNum);
    }

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    private void initFragments() {
        // List order must match the tab ids: index 0 is the position tab and index 1 is the modify
        // tab.
        fragments = new ArrayList<>();
        holdFragment = PositionFragment.newInstance(this);
        AutoRightFragment modifyFragment = AutoRightFragment.newInstance(this);
        fragments.add(holdFragment);
        fragments.add(modifyFragment);
    }

    /**
     * Centers the cursor in the first tab. For example, screenWidth 1080 gives tabWidth 540; a 60
     * dp cursor at density 3 is 180 px, so cursorOffset = (540 - 180) / 2 = 180.
     */
    private void initCursor() {
        cursorView = rootView.findViewById(R.id.cursor);
        tabWidth = screenWidth / tabTitles.length;
        cursorOffset = (int) ((tabWidth - DensityUtils.dip2px(context, cursorWidth)) / 2.0f);
        Matrix matrix = new Matrix();
        matrix.postTranslate((float) cursorOffset, 0.0f);
        cursorView.setImageMatrix(matrix);
    }

    /**
     * Asks the service to open permission for the current order's market. The reply (arg1 22)
     * calls initBase to query permission again.
     */
    private void requestOpenPermission() {
        app.mTradeqqNet.setHandler(handler);
        PermissionOpenBean bean = new PermissionOpenBean();
        bean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        bean.market = orderInfo2.market;
        // The shareholder account is looked up for the same market as the order.
        bean.gdzh = app.qqAccountInfo.getAccount(bean.market);
        app.mTradeqqNet.sendPermissionOpen(bean);
    }

    /**
     * Create a scrollable option popup for the given option type key.
     * Parsed from the trade ini file section (szfs, zqlb, hylb, kzkg, kzkg1, cllx).
     */
    private PopupWindow createOptionPopup(String whichOption) {
        // The ini section gives "num" and keys filed1 to filedN. Each value holds the item name as
        // comma token 1 and its code as token 2. Any exception, such as a code that is not an
        // integer, is logged and turns into a null popup.
        try {
            IniFile mIniFile = app.getTradMIniFile();
            LinearLayout container = new LinearLayout(context);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setBackgroundResource(R.color.ql_btn_bg);

            int count = mIniFile.getInt(whichOption, "num", 0);
            for (int i = 0; i < count; i++) {
                String value = mIniFile.getValue(whichOption, "filed" + (i + 1), "");
                if (TextUtils.isEmpty(value) || value.length() <= 0) {
                    // An empty field ends the build with null. Items already put for earlier
                    // positions stay in their list.
                    return null;
                }
                SettingItem item = new SettingItem();
                ContractTypeItem item2 = new ContractTypeItem();
                if (!TextUtils.equals(whichOption, "hylb")) {
                    item.name = StringUtils.extractToken(value, 1, ',');
                    item.code = Integer.parseInt(StringUtils.extractToken(value, 2, ','));
                } else {
                    item2.name = StringUtils.extractToken(value, 1, ',');
                    item2.code = StringUtils.extractToken(value, 2, ',');
                }
                if (TextUtils.equals(whichOption, "szfs")) {
                    settingWayItems.put(i, item);
                } else if (TextUtils.equals(whichOption, "zqlb")) {
                    zqlbItems.put(i, item);
                } else if (TextUtils.equals(whichOption, "hylb")) {
                    hylbItems.put(i, item2);
                } else if (TextUtils.equals(whichOption, "kzkg")) {
                    // kzkg and kzkg1 write into the same list by position, so the section built
                    // last replaces entries at the positions it defines. Positions past its count
                    // keep earlier entries.
                    operTypeItems.put(i, item);
                } else if (TextUtils.equals(whichOption, "kzkg1")) {
                    operTypeItems.put(i, item);
                } else if (TextUtils.equals(whichOption, "cllx")) {
                    clTypeItems.put(i, item);
                }

                // Default display text for first item of szfs, kzkg, cllx
                if (i == 0 && TextUtils.equals(whichOption, "szfs")) {
                    settingWayText.setText(item.name);
                } else if (i == 0 && (TextUtils.equals(whichOption, "kzkg") || TextUtils.equals(whichOption, "kzkg1"))) {
                    operTypeText.setText(item.name);
                } else if (i == 0 && TextUtils.equals(whichOption, "cllx")) {
                    clTypeText.setText(item.name);
                    percentText.setVisibility(item.name.contains("%") ? View.VISIBLE : View.GONE);
                }

                TextView itemView = new TextView(context);
                itemView.setPadding(0, 15, 0, 15);
                itemView.setGravity(Gravity.CENTER);
                if (!TextUtils.equals(whichOption, "hylb")) {
                    itemView.setText(item.name);
                } else {
                    itemView.setText(item2.name);
                }
                itemView.setTextSize(16.0f);
                itemView.setTextColor(getResources().getColor(android.R.color.white));
                final int idx = i;
                final String opKey = whichOption;
                // The listener keeps its own position and section, so one class serves every
                // popup.
                itemView.setOnClickListener(new OptionClickListener(idx, opKey));
                container.addView(itemView);

                // Dividers go only between items, never after the last one.
                if (i < count - 1) {
                    LinearLayout divider = new LinearLayout(context);
                    LinearLayout.LayoutParams sp =
                            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    DensityUtils.dip2px(context, 1.0f));
                    sp.setMargins(10, 0, 10, 0);
                    divider.setLayoutParams(sp);
                    divider.setBackgroundColor(Color.WHITE);
                    container.addView(divider);
                }
            }

            ScrollView scrollView = new ScrollView(context);
            // The list is 40 percent of the screen wide; for example, 1080 px gives 432 px.
            scrollView.addView(container, screenWidth * 4 / 10, ViewGroup.LayoutParams.WRAP_CONTENT);

            PopupWindow pw = new PopupWindow(scrollView,
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Focusable and outside-touchable with a background drawable, so a tap outside closes
            // the popup.
            pw.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            pw.setOutsideTouchable(true);
            pw.setFocusable(true);
            pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            return pw;
        } catch (Exception e) {
            DebugLog.logError("NorvoZaFragment", e.toString());
            return null;
        }
    }

    /**
     * Builds the text lines the confirm dialog shows. The listener passes the same strategy value
     * and quantity on to submitAutoRight when the user confirms.
     */
    private void showOrderConfirm(String clValue, String xqNum) {
        ArrayList<String> content = new ArrayList<>();
        Bundle bundle = new Bundle();
        content.add("资金账号：" + app.qqAccountInfo.mBasicInfo.ZJZH);
        if (orderInfo2 == null) {
            content.add("股东账号：");
            content.add("市场类别：");
            content.add("设置方式：" + settingWayItems.valueAt(settingWayIndex).name);
            content.add("合约类别：");
            content.add("合约代码：");
        } else {
            content.add("股东账号：" + orderInfo2.gdzh);
            int market = orderInfo2.market;
            // Market 1 is shown as 上海期权, 2 as 深圳期权, and any other value as 未知.
            String marketName = (market == 1) ? "上海期权" :
                    (market == 2) ? "深圳期权" : "未知";
            content.add("市场类别：" + marketName);
            content.add("设置方式：" + settingWayItems.valueAt(settingWayIndex).name);
            content.add("合约类别：" + orderInfo2.hyTypeName);
            // When the setting way's name contains 标的证券, the underlying code is shown, and only if
            // it is not empty. Otherwise the contract code is shown.
            if (settingWayItems.valueAt(settingWayIndex).name.contains("标的证券")) {
                if (!StringUtils.isEmpty(orderInfo2.zqdm)) {
                    content.add("证券代码：" + orderInfo2.zqdm);
                }
            } else {
                String hyDisplay;
                // Without hyName only hydm is shown. With a name, the line is hydm followed by the
                // name in parentheses, or just 全部 when the name is exactly 全部.
                if (StringUtils.isEmpty(orderInfo2.hyName)) {
                    hyDisplay = TextUtils.equals(orderInfo2.hyName, "全部") ? "全部" : orderInfo2.hydm;
                    content.add("合约代码：" + hyDisplay);
                } else {
                    hyDisplay = TextUtils.equals(orderInfo2.hyName, "全部") ? "全部" :
                            orderInfo2.hydm + "(" + orderInfo2.hyName + ")";
                    content.add("合约代码：" + hyDisplay);
                }
            }
        }
        String operTypeName = operTypeItems.valueAt(operTypeIndex).name;
        content.add("操作类别：" + operTypeName);
        // 删除 and 取消 operations leave out the strategy and quantity lines.
        if (!operTypeName.contains("删除") && !operTypeName.contains("取消")) {
            content.add("策略类别：" + clTypeItems.valueAt(clTypeIndex).name);
            content.add("策略值：" + clValue);
            content.add("协议数量：" + xqNum);
        }
        bundle.putStringArrayList("order_content", content);
        OrderConfirmDialog dialog = OrderConfirmDialog.newInstance(bundle);
        dialog.setConfirmListener(new OrderConfirmListener(clValue, xqNum));
        dialog.show(getFragmentManager(), "orderConfirmDialog");
    }

    // -------------------------------------------------------------------------
    // Order confirm listener
    // -------------------------------------------------------------------------

    private class OrderConfirmListener implements OrderConfirmDialog.ConfirmListener {
        /**
         * Values are captured when the dialog opens, so edits made while it is open do not reach
         * submitAutoRight.
         */
        private String clValue;
        private String xqNum;

        private OrderConfirmListener(String clValue, String xqNum) {
            this.clValue = clValue;
            this.xqNum = xqNum;
        }

        @Override
        public void onConfirm() {
            submitAutoRight(clValue, xqNum);
        }
    }

    // -------------------------------------------------------------------------
    // TabCheckedListener - cursor animation + fragment swap
    // -------------------------------------------------------------------------

    private class TabCheckedListener implements RadioGroup.OnCheckedChangeListener {
        private int tabOffset;

        public TabCheckedListener() {
            // Distance the cursor moves per tab. In the initCursor example it is 2 × 180 + 180 =
            // 540, one full tab width.
            tabOffset = cursorOffset * 2 + DensityUtils.dip2px(context, cursorWidth);
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Slide cursor
            Animation anim = new TranslateAnimation(
                    tabOffset * currentTab, tabOffset * checkedId, 0, 0);
            anim.setFillAfter(true);
            anim.setDuration(300);
            cursorView.startAnimation(anim);

            // Checking the tab that is already current only replays the animation.
            if (currentTab != checkedId) {
                // Swap the selected child fragment into fl_query
                androidx.fragment.app.FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                if (currentTab != -1) {
                    ft.hide(fragments.get(currentTab));
                }
                // Each fragment is added only once. Later switches only hide and show it, so its
                // state survives tab changes.
                if (!fragments.get(checkedId).isAdded()) {
                    ft.add(R.id.fl_query, fragments.get(checkedId));
                }
                ft.show(fragments.get(checkedId));
                ft.commit();

                // Adjust view enablement based on which tab is active
                updateViewsForFragment(fragments.get(checkedId));

                // Updated only after updateViewsForFragment has run, so that call still sees the
                // previous tab in currentTab.
                currentTab = checkedId;
            }
        }
    }

    // -------------------------------------------------------------------------
    // View enablement by tab
    // -------------------------------------------------------------------------

    private void updateViewsForFragment(Fragment fragment) {
        if (fragment == null) return;
        // The operation list is rebuilt from kzkg on every tab switch. For QSID 85 and 35 the
        // modify tab replaces it with kzkg1, and operTypeIndex is reset to the first item.
        operTypePopup = createOptionPopup("kzkg"); // refresh operTypePopup
        // The label stays in step because createOptionPopup rewrites operTypeText with the name at
        // position 0.
        operTypeIndex = 0;

        // The position tab enables all five dropdown rows.
        if (fragment instanceof PositionFragment) {
            settingWayLayout.setEnabled(true);
            settingWayLayout.setBackgroundResource(R.drawable.drop_down_bg);
            zqlbLayout.setEnabled(true);
            zqlbLayout.setBackgroundResource(R.drawable.drop_down_bg);
            hylbLayout.setEnabled(true);
            hylbLayout.setBackgroundResource(R.drawable.drop_down_bg);
            operTypeLayout.setEnabled(true);
            operTypeLayout.setBackgroundResource(R.drawable.drop_down_bg);
            clTypeLayout.setEnabled(true);
            clTypeLayout.setBackgroundResource(R.drawable.drop_down_bg);

        } else if (fragment instanceof AutoRightFragment) {
            // In configurations 85 and 35 the modify tab locks every field except the operation
            // row and switches the operation list to kzkg1. Other configurations leave the rows as
            // they were.
            if (configValue == 85 || configValue == 35) {
                settingWayLayout.setEnabled(false);
                settingWayLayout.setBackgroundResource(R.drawable.drop_back_bg);
                zqlbLayout.setEnabled(false);
                zqlbLayout.setBackgroundResource(R.drawable.drop_back_bg);
                hylbLayout.setEnabled(false);
                hylbLayout.setBackgroundResource(R.drawable.drop_back_bg);
                operTypeLayout.setEnabled(true);
                operTypeLayout.setBackgroundResource(R.drawable.drop_down_bg);
                clTypeLayout.setEnabled(false);
                clTypeLayout.setBackgroundResource(R.drawable.drop_back_bg);
                zqdmEdit.setEnabled(false);
                zqdmLayout.setEnabled(false);
                zqdmLayout.setBackgroundResource(R.drawable.drop_back_bg);
                operTypePopup = createOptionPopup("kzkg1");
            }
        }
    }

    // -------------------------------------------------------------------------
    // OptionClickListener - applies chosen option to the correct field
    // -------------------------------------------------------------------------

    private class OptionClickListener implements View.OnClickListener {
        private int position;
        private String optionType;

        public OptionClickListener(int position, String optionType) {
            this.position = position;
            this.optionType = optionType;
        }

        /**
         * Dispatches on the section name bound when the popup was built. Each branch stores the
         * position, updates the label and closes its popup.
         */
        @Override
        public void onClick(View view) {
            if (TextUtils.equals(optionType, "szfs")) {
                settingWayIndex = position;
                settingWayText.setText(settingWayItems.valueAt(position).name);
                // Restores the original order before applying the new way, so a choice made after
                // another one does not inherit fields applyOrderInfo cleared. The text watcher
                // then writes into the new object.
                if (orderInfoJson != null && !StringUtils.isEmpty(orderInfoJson)) {
                    orderInfo2 = new Gson().fromJson(orderInfoJson, OrderQueryInfo.class);
                }
                if (orderInfo2 != null) {
                    SettingItem item = settingWayItems.valueAt(position);
                    orderInfo2.setWay = item.code;
                    applyOrderInfo(orderInfo2);
                }
                if (settingWayPopup != null && settingWayPopup.isShowing()) {
                    settingWayPopup.dismiss();
                }

            } else if (TextUtils.equals(optionType, "zqlb")) {
                zqlbIndex = position;
                String name = zqlbItems.valueAt(position).name;
                zqlbText.setText(name);
                if (orderInfo2 != null) {
                    orderInfo2.zqlb = zqlbItems.valueAt(position).code;
                }
                if (zqlbPopup != null && zqlbPopup.isShowing()) {
                    zqlbPopup.dismiss();
                }

            } else if (TextUtils.equals(optionType, "hylb")) {
                hylbIndex = position;
                String name = hylbItems.valueAt(position).name;
                hylbText.setText(name);
                if (orderInfo2 != null) {
                    ContractTypeItem item = hylbItems.valueAt(position);
                    // hylb codes are strings and are stored as hyType along with the display name.
                    orderInfo2.hyType = item.code;
                    orderInfo2.hyTypeName = item.name;
                }
                if (hylbPopup != null && hylbPopup.isShowing()) {
                    hylbPopup.dismiss();
                }

            } else if (TextUtils.equals(optionType, "kzkg") || TextUtils.equals(optionType, "kzkg1")) {
                operTypeIndex = position;
                String name = operTypeItems.valueAt(position).name;
                operTypeText.setText(name);
                if (operTypePopup != null && operTypePopup.isShowing()) {
                    operTypePopup.dismiss();
                }
                // 删除 and 取消 clear and lock the strategy type and value. Any other operation
                // unlocks them again, but the cleared label is not refilled.
                if (name.contains("删除") || name.contains("取消")) {
                    clTypeText.setText("");
                    clTypeLayout.setEnabled(false);
                    clTypeLayout.setBackgroundResource(R.drawable.drop_back_bg);
                    clValueEdit.setText("");
                    clValueEdit.setEnabled(false);
                    clValueLayout.setEnabled(false);
                    clValueLayout.setBackgroundResource(R.drawable.drop_back_bg);
                } else {
                    clTypeLayout.setEnabled(true);
                    clTypeLayout.setBackgroundResource(R.drawable.drop_down_bg);
                    clValueEdit.setEnabled(true);
                    clValueLayout.setEnabled(true);
                    clValueLayout.setBackgroundResource(R.drawable.drop_down_bg);
                }

            } else if (TextUtils.equals(optionType, "cllx")) {
                clTypeIndex = position;
                String name = clTypeItems.valueAt(position).name;
                clTypeText.setText(name);
                if (name.contains("%")) {
                    percentText.setVisibility(View.VISIBLE);
                } else {
                    percentText.setVisibility(View.GONE);
                }
                if (clTypePopup != null && clTypePopup.isShowing()) {
                    clTypePopup.dismiss();
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // OptionItem data holders
    // -------------------------------------------------------------------------

    private class SettingItem {
        /**
         * Option entry for every section except hylb. The code is parsed as an int from the ini
         * value.
         */
        public String name;
        public int code;
        SettingItem() {
            this.name = "";
        }
    }

    /**
     * Option entry for hylb, whose codes stay strings.
     */
    private class ContractTypeItem {
        public String code;
        public String name;
        ContractTypeItem() {
            this.code = "";
            this.name = "";
        }
    }

    // -------------------------------------------------------------------------
    // Network calls
    // -------------------------------------------------------------------------

    public void initBase() {
        // Sends the permission query. Its reply (arg1 21) goes to onPermissionResult, which
        // chooses the agreement or form panel.
        app.mTradeqqNet.setHandler(handler);
        PermissionQueryBean bean = new PermissionQueryBean();
        bean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        app.mTradeqqNet.sendPermissionQuery(bean);
    }

    /**
     * Combines the order's fields with the current popup picks and sends the request. The reply
     * (arg1 231) shows a message and reloads the current tab.
     */
    private void submitAutoRight(String clValue, String xqNum) {
        AutoRightBean bean = new AutoRightBean();
        bean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        if (orderInfo2 != null) {
            bean.zqType = orderInfo2.zqlb;
            bean.gdzh = orderInfo2.gdzh;
            bean.hydm = orderInfo2.hydm;
            bean.market = orderInfo2.market;
            bean.zqdm = orderInfo2.zqdm;
            bean.hyType = orderInfo2.hyType;
            bean.bdzqName = orderInfo2.bdmc;
        }
        // Codes are read by position from the current option lists, so these indexes must stay
        // within the lists' sizes.
        bean.settingWay = settingWayItems.valueAt(settingWayIndex).code;
        bean.controlSwitch = operTypeItems.valueAt(operTypeIndex).code;
        bean.clType = clTypeItems.valueAt(clTypeIndex).code;
        bean.clValue = clValue;
        bean.xqNum = xqNum;
        // The contract name comes from the on-screen label, not from orderInfo2.
        bean.hyName = hyNameText.getText().toString();
        DebugLog.logDebug("NorvoZaFragment", "协议行权设置参数--->" + bean.toString());
        app.mTradeqqNet.setHandler(handler);
        app.mTradeqqNet.sendAutoRight231(bean);
    }

    /**
     * Handle permission query result - determines whether to show the agreement
     * panel or the form panel. Called from handleResultMessage for arg1 21.
     */
    public void onPermissionResult(RecordSet qr) {
        // Replies can arrive after the fragment has detached, so a null activity ends the method.
        if (getActivity() == null) return;
        int rowCount = qr.getRowCount();
        SparseIntArray marketStatus = new SparseIntArray();
        // Maps exchange (column 7) to status (column 26). A later row for the same exchange
        // overwrites an earlier one.
        for (int i = 0; i < rowCount; i++) {
            qr.moveToRow(i);
            int status = qr.getInt(26);
            int exchange = qr.getInt(7);
            marketStatus.put(exchange, status);
        }
        // Acts only when the position tab has orders. Status 1 for the order's market shows the
        // form. A missing market reads as 0 and shows the agreement, with risk text for market 1
        // or 2.
        if (holdFragment.orders != null && holdFragment.orders.size() > 0) {
            int market = orderInfo2.market;
            DebugLog.logDebug("NorvoZaFragment",
                    "当前点击的自动行权市场:" + market);
            if (marketStatus.get(market) == 1) {
                agreeLayout.setVisibility(View.GONE);
                mainLayout.setVisibility(View.VISIBLE);
            } else {
                agreeLayout.setVisibility(View.VISIBLE);
                mainLayout.setVisibility(View.GONE);
                if (market == 1) {
                    contentText.setText(
                            AssetUtil.readAssetText(getActivity(), "SHAutoRightRisk.txt"));
                } else if (market == 2) {
                    contentText.setText(
                            AssetUtil.readAssetText(getActivity(),"SZAutoRightRisk.txt"));
                }
            }
        }
    }

    /**
     * Apply order info to the form - enables or disables fields based on setWay
     * (QSID 85 / 35 only, while the position tab is shown).
     */
    private void applyOrderInfo(OrderQueryInfo info) {
        // Applies only in configurations 85 and 35, and only while the position tab is current.
        if (app.getQSIDFromMIniFile() != 85 && app.getQSIDFromMIniFile() != 35) {
            return;
        }
        if (info == null) return;
        if (!(fragments.get(currentTab) instanceof PositionFragment)) return;

        int setWay = info.setWay;
        // Any setWay other than 2, 3 or 4 is changed to the first item whose name contains 按合约.
        // Both objects are updated in case info and orderInfo2 differ.
        if (setWay != 3 && setWay != 4 && setWay != 2) {
            for (int i = 0; i < settingWayItems.size(); i++) {
                SettingItem item = settingWayItems.valueAt(i);
                if (item.name.contains("按合约")) {
                    settingWayText.setText(item.name);
                    orderInfo2.setWay = item.code;
                    info.setWay = item.code;
                    settingWayIndex = i;
                    break;
                }
            }
        }

        int currentWay = info.setWay;
        // Way 3 fills the fields from the order and locks them. The security type comes from the
        // name: ETF gives 28, otherwise 2.
        if (currentWay == 3) {
            hyNameText.setText(info.hyName);
            if (!StringUtils.isEmpty(info.hyName) && info.hyName.contains("ETF")) {
                zqlbText.setText("ETF");
                orderInfo2.zqlb = 28;
            } else {
                zqlbText.setText("股票");
                orderInfo2.zqlb = 2;
            }
            zqlbLayout.setEnabled(false);
            zqlbLayout.setBackgroundResource(R.drawable.drop_back_bg);
            zqdmEdit.setText(info.zqdm);
            zqdmEdit.setEnabled(false);
            zqdmLayout.setEnabled(false);
            zqdmLayout.setBackgroundResource(R.drawable.drop_back_bg);
            hylbText.setText(info.hyTypeName);
            hylbLayout.setEnabled(false);
            hylbLayout.setBackgroundResource(R.drawable.drop_back_bg);

        } else if (currentWay == 4) {
            // Way 4 blanks and locks every field and clears the matching order fields.
            hyNameText.setText("");
            zqlbText.setText("");
            zqlbLayout.setEnabled(false);
            zqlbLayout.setBackgroundResource(R.drawable.drop_back_bg);
            zqdmEdit.setText("");
            zqdmEdit.setEnabled(false);
            zqdmLayout.setEnabled(false);
            zqdmLayout.setBackgroundResource(R.drawable.drop_back_bg);
            hylbText.setText("");
            hylbLayout.setEnabled(false);
            hylbLayout.setBackgroundResource(R.drawable.drop_back_bg);
            orderInfo2.hyName = "";
            orderInfo2.hydm = "";
            orderInfo2.zqlb = 0;
            orderInfo2.zqdm = "";
            orderInfo2.hyType = "";
            orderInfo2.hyTypeName = "";
            orderInfo2.bdmc = "";

        } else if (currentWay == 2) {
            // Way 2 unlocks the fields, defaults the type to ETF (28), and rebuilds hyType from
            // the label. For example, hyTypeName 认沽 is read into the label before the clear, then
            // sets hyType "P" and hyTypeName 认沽 again.
            hyNameText.setText("");
            zqlbText.setText("ETF");
            zqlbLayout.setEnabled(true);
            zqlbLayout.setBackgroundResource(R.drawable.drop_down_bg);
            zqdmEdit.setText("");
            zqdmEdit.setEnabled(true);
            zqdmLayout.setEnabled(true);
            zqdmLayout.setBackgroundResource(R.drawable.drop_down_bg);
            hylbText.setText(info.hyTypeName);
            hylbLayout.setEnabled(true);
            hylbLayout.setBackgroundResource(R.drawable.drop_down_bg);
            orderInfo2.hyName = "";
            orderInfo2.hydm = "";
            orderInfo2.zqlb = 28;
            orderInfo2.zqdm = "";
            orderInfo2.hyType = "";
            orderInfo2.hyTypeName = "";
            if (hylbText.getText().toString() != null && "认购".equals(hylbText.getText().toString())) {
                orderInfo2.hyType = "C";
                orderInfo2.hyTypeName = "认购";
            } else if (hylbText.getText().toString() != null && "认沽".equals(hylbText.getText().toString())) {
                orderInfo2.hyType = "P";
                orderInfo2.hyTypeName = "认沽";
            }
            orderInfo2.bdmc = "";
        }
    }

    // -------------------------------------------------------------------------
    // Handler
    // -------------------------------------------------------------------------

    @Override
    public void handleResultMessage(Message msg) {
        // Only what 100 is handled. arg1 selects the reply: 21 permission, 22 open, 231 submit,
        // 252 quote. Each must carry a RecordSet.
        DebugLog.logInfo("NorvoZaFragment",
                "what:" + msg.what + " arg1:" + msg.arg1);
        if (msg.what != 100) {
            return;
        }
        if (msg.arg1 == 21 && msg.obj instanceof RecordSet) {
            RecordSet qr = (RecordSet) msg.obj;
            onPermissionResult(qr);
            return;
        }
        if (msg.arg1 == 22 && msg.obj instanceof RecordSet) {
            initBase();
            return;
        }
        // Shows the service's text from column 19. Two seconds later the current child fragment is
        // asked to reload through its own initBase.
        if (msg.arg1 == 231 && msg.obj instanceof RecordSet) {
            RecordSet qr = (RecordSet) msg.obj;
            qr.rewind();
            showToast(qr.getString(19));
            try {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Fragment f = fragments.get(currentTab);
                        if (f instanceof PositionFragment) {
                            ((PositionFragment) f).initBase();
                        } else if (f instanceof AutoRightFragment) {
                            ((AutoRightFragment) f).initBase();
                        }
                    }
                }, 2000L);
            } catch (Exception e) {
                // ignore
            }
            return;
        }
        // The quote reply supplies the underlying code that restoreOrderInfo or setOrderInfo
        // requested.
        if (msg.arg1 == 252 && msg.obj instanceof RecordSet) {
            RecordSet qr = (RecordSet) msg.obj;
            resolveStockCode(qr);
        }
    }
    /**
     * Requests a quote for the contract. The reply (arg1 252) goes to resolveStockCode.
     */
    private void queryContract(int market, String hydm) {
        DebugLog.logInfo("NorvoZaFragment",market+" hydm:"+hydm);
        String zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        app.mTradeqqNet.setHandler(handler);
        app.mTradeqqNet.sendQuote(zjzh, market, hydm,null);
    }
    /**
     * Reads the underlying code and name from columns 28 and 29. If the code is empty, it uses the
     * first cached txbj_menu item whose name appears in hyName, and the name falls back to that
     * item's name.
     */
    private void resolveStockCode(RecordSet queryResult) {
        queryResult.rewind();
        String zqdm = queryResult.getString(28);
        String bdmc = queryResult.getString(29);
        if (StringUtils.isEmpty(zqdm)) {
            TMenu tMenu = new Gson().fromJson(app.spUtils.getString("txbj_menu"), TMenu.class);
            if (tMenu != null && tMenu.menuList.size() > 0) {

                for (TypeTmenu item : tMenu.menuList) {
                    if (item != null && orderInfo2.hyName.contains(item.name)) {
                        zqdm = item.code;
                        if (StringUtils.isEmpty(bdmc)) {
                            bdmc = item.name;
                        }
                        break;
                    }
                }

            }
        }
        // setText also fires the text watcher, which writes the same code into orderInfo2 again.
        orderInfo2.zqdm = zqdm;
        zqdmEdit.setText(zqdm);
        orderInfo2.bdmc = bdmc;
        // Also updates the snapshot, so a later setting-way pick keeps the resolved code and name.
        if (orderInfoJson != null && !StringUtils.isEmpty(orderInfoJson)) {
            OrderQueryInfo saved = new Gson().fromJson(orderInfoJson, OrderQueryInfo.class);
            if (saved != null) {
                saved.zqdm = zqdm;
                saved.bdmc = bdmc;
                orderInfoJson = new Gson().toJson(saved);
            }
        }
        DebugLog.logInfo("NorvoZaFragment","标的代码："+zqdm);
    }

}
