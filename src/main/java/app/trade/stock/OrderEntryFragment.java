/*
 * Stock order entry screen. A six-digit code typed on a popup keypad starts a quote lookup, and
 * the quote reply fills the ten-row bid/ask book, the limit labels, the tick step and the default
 * price. A validated quantity leads to a confirm dialog, and the dialog's confirm calls
 * placeOrder. The four tabs below swap PositionFragment children for positions, cancellable
 * orders, orders and fills. Network replies arrive as MessageParams events, are repacked into a
 * Message and routed through handleResultMessage by arg1. The routing reads shared fields
 * (stockCode, market, stockInfo, bean, price_flag, max) and the needRefresh/priceInitialized
 * flags, so initAdapter must run loadTradeColumns before any position reply is indexed.
 */
package app.trade.stock;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cn.feng.skin.manager.ThemeManager;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.SubjectAdapter;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.app.StatusEvent;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.base.MessageParams;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.OrderBean;
import com.sellalia.common.bean.SdxInfo;
import com.sellalia.common.bean.SingleBuySellInfo;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockItemData;
import com.sellalia.common.bean.StockListData;
import com.sellalia.common.bean.StockPosition;
import com.sellalia.common.bean.WarnBean;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.constant.Constants;
import com.sellalia.common.view.KeyboardPopup;
import com.sellalia.common.view.KeyboardPopup2;
import com.sellalia.common.view.OrderConfirmDialog;
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.login.LoginForGPActivity;
import com.sellalia.login.RiskCheckData;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.utils.AssetUtil;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DecimalUtil;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.PreferenceHelper;
import com.sellalia.utils.StringUtils;
import com.sellalia.utils.VolumeFormatter;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import trade.protocol.QuoteRequests;
import trade.protocol.RecordSet;

/**
 * Acts as click listener for every button, as the host activity's refresh callback (refresh) and
 * as the OrderPage the position child calls back through selectStock.
 */
public class OrderEntryFragment extends BaseFragment implements View.OnClickListener, SubMainActivity.RefreshListener, PositionFragment.OrderPage {

    private static final String TAG = OrderEntryFragment.class.getSimpleName();
    private TextView et_sub_price;
    private TextView tv_sub_left, tv_sub_right, tv_sub_dt, tv_sub_zt;
    private RadioGroup rl_tab;
    private ImageView cursor;
    /**
     * Holds a pixel offset, set in initCursor, that centres the cursor image inside the first tab
     * cell.
     */
    private int cursorOffsetDp = 0;
    private int cursorWidthDp = 60;
    /**
     * Index of the checked tab. It is the start point of the next cursor animation and the tab
     * rebuilt after an order reply or a reload with needRefresh.
     */
    private int curIndex = 0;
    /**
     * Width in pixels of one tab cell: screen width divided by the four titles.
     */
    private int selWidth = 0;


    /**
     * Order matters: a title's index becomes the RadioButton id, which is the checkedId that
     * createChildFragment switches on (0 positions, 1 cancel, 2 orders, 3 fills).
     */
    private String[] titleArray01 = new String[] {"持仓","撤单","委托","成交"};
    private RelativeLayout rl_sub_subtract, rl_sub_price;

    //股票代码
    private String stockName = "";
    /**
     * Bare code without the name. It is set from saved preferences, from quote replies and, in
     * showEntrustConfirm, from the first six characters of the contract field; placeOrder refuses
     * to send while it is empty.
     */
    private String stockCode = "";
    //用于委托的市场标志
    private byte market = 1;
    /**
     * When true, loadStockInfo also replaces the lower child fragment; selectStock clears it so
     * that tapping a row in that list does not rebuild the list under the finger.
     */
    public boolean needRefresh = true;
    //买卖5档显示
    private ListView lst_sub_Buy;
    //股票信息数据类
    private StockInfo stockInfo;
    //当前价格
    private Double curPrice;
    //持仓 委托查询接口
    private PositionFragment queryFragment;
    /**
     * Recreated on every touch-down on the contract field; keypadListener reads it afterwards to
     * update which keys are enabled.
     */
    private KeyboardPopup pop;
    /**
     * Price-mode picker opened from et_sub_price; its choice arrives through sdxChooseListener.
     */
    private KeyboardPopup2 popupwindow;
    //券商代码
    private int qsdm;
    private Button btn_sub_delete,btn_sub_add;
    /**
     * Quantity field of the new layout, stepped by 100 with the add and delete buttons and cleared
     * after order replies.
     */
    private EditText ed_sub_num;
    //价格的变化跳动值
    private Double dictenties = 0.01;
    /**
     * Buy and sell toggles; both flip app.isPurchase, which is shared app state, not a field of
     * this fragment.
     */
    private Button btn_sub_mairu,btn_sub_maichu;
    //是否显示行情推送的买卖5档
    private boolean initFlag = true;
    //价格显示的位数
    private DecimalFormat minDecimal = new DecimalFormat("#0.000");
    private EditText tv_contract;
    /**
     * Quantity field of the old layout; it still receives the maximum-quantity hint in either
     * layout and serves as the anchor for hideKeyboard.
     */
    public EditText tv_sub_zdkm;
    /**
     * Order price field. Every non-empty change, whether typed, stepped or set by code, runs
     * submitOrder through the watcher added in bindPriceWatcher.
     */
    private EditText priceEt;
    private RelativeLayout ll_sub_jia,ll_sub_jian;
    private Button btn_sub_mr;
    /**
     * Trade configuration, fetched lazily on first use by loadTradeColumns.
     */
    private IniFile fig;
    /**
     * Maximum quantity from the latest arg1 26 reply. While it is -1, any positive quantity fails
     * the maximum check in onClick. placeOrder sends it as the quantity when the field is empty.
     */
    public int max =-1;
    /**
     * Record-set column for each configured position column. The arg1 10 position branch reads
     * entries 0 through 7, so the configuration needs at least eight columns.
     */
    private int[] columnIndexes;
    /**
     * Last order built by placeOrder. The risk dialogs, the arg1 2 reply and the case 102 reply
     * all resend this same object with the price_flag field.
     */
    private OrderBean bean;

    /**
     * When false, the next quote reply overwrites the price-mode text with the market default;
     * refresh sets it true so a chosen mode survives a manual refresh.
     */
    public boolean priceInitialized=false;
    // 使用 新的布局样式，当前值为true
    private boolean useNewLayout = true;

    /**
     * Price mode of the last placeOrder, read again by every later resend of bean; the local
     * variable of the same name in submitOrder does not change it.
     */
    String price_flag="0";

    /**
     * Risk questionnaire: arg1 36 fills the questions, arg1 37 appends the choices, and arg1 39
     * hands the list to RiskCheckActivity.
     */
    private List<RiskCheckData> questList = new ArrayList<>();

    /**
     * A holder account chosen in the confirm dialog replaces the main account for one order only;
     * placeOrder clears both fields after sending.
     */
    private boolean hasSelectedHolder;
    private AccountInfo.StockHolderInfo selectedHolder;

    /**
     * Sent as ProtocalIndex with the risk queries and passed to RiskCheckActivity under
     * "protical_index".
     */
    private String protocalIndex;

    public static OrderEntryFragment newInstance() {
        return new OrderEntryFragment();
    }

    @Override
    public int getLayoutId() {

        // useNewLayout is fixed to true, so the new layout, with its own quantity field and step
        // buttons, is the one inflated.
        return useNewLayout ? R.layout.ql_fragment_subject_new : R.layout.ql_fragment_subject;
    }

    @Override
    public void findViews() {
        btn_sub_mairu = rootView.findViewById(R.id.btn_sub_mairu);
        btn_sub_maichu = rootView.findViewById(R.id.btn_sub_maichu);
        TextView tv_ky = rootView.findViewById(R.id.tv_ky);
        tv_contract = rootView.findViewById(R.id.tv_contract);
        ll_sub_jian = rootView.findViewById(R.id.ll_sub_jian);
        ll_sub_jia = rootView.findViewById(R.id.ll_sub_jia);
        tv_sub_zt = rootView.findViewById(R.id.tv_sub_zt);
        tv_sub_dt = rootView.findViewById(R.id.tv_sub_dt);
        priceEt = rootView.findViewById(R.id.tv_sub_ztdtjia);
        // The watcher is attached before any quote arrives, so the price later written by
        // refreshPriceInfo also goes through submitOrder.
        bindPriceWatcher();

        tv_sub_zdkm = rootView.findViewById(R.id.tv_sub_zdkm);
        btn_sub_mr = rootView.findViewById(R.id.btn_sub_mr);
        lst_sub_Buy = rootView.findViewById(R.id.lst_sub_Buy);
        rl_tab = rootView.findViewById(R.id.rl_tab);
        rl_sub_subtract = rootView.findViewById(R.id.rl_sub_subtract);
        rl_sub_price = rootView.findViewById(R.id.rl_sub_price);


        et_sub_price = rootView.findViewById(R.id.et_sub_price);
        tv_sub_left = rootView.findViewById(R.id.tv_sub_zttv);
        tv_sub_right = rootView.findViewById(R.id.tv_sub_dttv);
        // The delete and add buttons and ed_sub_num are looked up only for the new layout; click
        // wiring for the rest follows in setViewOnclick.
        if (useNewLayout) {
            btn_sub_delete= rootView.findViewById(R.id.btn_sub_delete);
            btn_sub_add = rootView.findViewById(R.id.btn_sub_add);
            ed_sub_num = rootView.findViewById(R.id.ed_sub_num);


            btn_sub_delete.setOnClickListener(this);
            btn_sub_add.setOnClickListener(this);
        }
        setViewOnclick();



    }

    /**
     * Asks the host activity to redraw its title; calls from other hosts are ignored.
     */
    public void refreshActivityTitle() {
        if (getActivity() instanceof SubMainActivity) {
            ((SubMainActivity) getActivity()).updateTitle();
        }
    }

    /**
     * Registering with SubMainActivity makes the activity's refresh action call refresh() here.
     */
    private void setViewOnclick() {
        // 设置tab 编辑框等监听
        if (getActivity() instanceof SubMainActivity) {
            ((SubMainActivity) getActivity()).setRefreshListener(this);
        }
        btn_sub_mairu.setOnClickListener(this);
        btn_sub_maichu.setOnClickListener(this);
        tv_contract.setOnClickListener(this);
        ll_sub_jia.setOnClickListener(this);
        ll_sub_jian.setOnClickListener(this);
        priceEt.setOnClickListener(this);
        btn_sub_mr.setOnClickListener(this);
        et_sub_price.setOnClickListener(this);
        tv_sub_zt.setOnClickListener(this);
        tv_sub_dt.setOnClickListener(this);
    }

    /**
     * Places the tab underline under the first cell. Example: screen 1080 px gives selWidth 270; a
     * 60 dp cursor at density 3 is 180 px, so the offset is (270 - 180) / 2 = 45.
     */
    private void initCursor() {
        // ---------------下滑线------------------
        cursor = rootView.findViewById(R.id.cursor);

        selWidth = screenWidth/titleArray01.length;

        cursorOffsetDp = (int) ((selWidth - DensityUtils.dp2px(context,cursorWidthDp)) / 2.0f);

        Matrix matrix = new Matrix();
        matrix.postTranslate(cursorOffsetDp, 0);

        cursor.setImageMatrix(matrix);// 设置动画初始位置
    }

    @Override
    public void initAdapter() {
        // Broker code from the login section, default 0. The value 52 makes code-lookup replies
        // (arg1 11) go to requestWarnInfo instead of a direct quote request.
        qsdm = app.getMIniFile().getInt("login", "qsdm", 0);
        updateTabStyle(app.isPurchase);

        // app.isMarket picks the visible panel: rl_sub_subtract when true, rl_sub_price otherwise.
        // The same flag makes placeOrder send the priceEt price with mode "0" or the et_sub_price
        // mode with an empty price.
        if (app.isMarket) {
            rl_sub_subtract.setVisibility(View.VISIBLE);
            rl_sub_price.setVisibility(View.GONE);
        } else {
            rl_sub_subtract.setVisibility(View.GONE);
            rl_sub_price.setVisibility(View.VISIBLE);
        }

        // Opens the custom code keypad on touch-down. Setting the input type to NULL keeps the
        // system keyboard away, and returning false leaves the normal touch handling in place.
        tv_contract.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    //隐藏其他键盘
                    hideKeyboard(tv_sub_zdkm);
                    //关闭输入法
                    tv_contract.setInputType(InputType.TYPE_NULL);

                    tv_contract.setSelected(true);
                    pop = new KeyboardPopup(getActivity(), app.mTradeqqNet);
                    // Passes the current text so the keypad can enable only the keys that fit it.
                    pop.setKeysEnabled("" + tv_contract.getText().toString());
                    //设置键盘和键盘外面区域的监听
                    pop.setListener(keypadListener);
                    pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            tv_contract.setSelected(false);
                        }
                    });
                    pop.showAnchored(rootView.findViewById(R.id.ll_subject_main));
                }
                return false;
            }
        });


        // Restores the last quoted contract from the JSON that the arg1 10 quote reply saves under
        // "hyinfo".
        String hyinfo = app.spUtils.getString2("hyinfo");
        if (!TextUtils.isEmpty(hyinfo)) {
            ZxStockInfo zxStockInfo = new Gson().fromJson(hyinfo, ZxStockInfo.class);
            stockName = zxStockInfo.name;
            stockCode = zxStockInfo.zqdm;
            market = zxStockInfo.market;
            tv_contract.setText(stockCode + " " + stockName);
        }


        getActivity().getBaseContext().getResources();
        ColorStateList csl = ThemeManager.getInstance().getColorStateList(R.color.text_main_red_selector);

        // Each RadioButton id equals its index, so onCheckedChanged can use checkedId directly as
        // both cursor step count and child type.
        for (int i = 0, leg = titleArray01.length; i < leg; i++) {
            RadioButton radioButton = new RadioButton(context);
            radioButton.setId(i);
            radioButton.setButtonDrawable(android.R.color.transparent);
            radioButton.setGravity(Gravity.CENTER);
            radioButton.setText(titleArray01[i]);
            radioButton.setTextColor(csl);
            radioButton.setTextSize(18);
            rl_tab.addView(radioButton,new RadioGroup.LayoutParams(screenWidth/titleArray01.length,RadioGroup.LayoutParams.MATCH_PARENT));
        }

        // Must run before the listener is created: TabCheckListener's field initializer reads
        // cursorOffsetDp when it is constructed.
        initCursor();
        rl_tab.setOnCheckedChangeListener(new TabCheckListener());
        // Checking the first button fires onCheckedChanged with id 0, which loads the positions
        // child and sets queryFragment.
        View child = rl_tab.getChildAt(0);
        if (child instanceof RadioButton) {
            ((RadioButton) child).setChecked(true);
        }

        // Fills columnIndexes before any position reply is handled.
        loadTradeColumns();

    }


    /**
     * Moves the underline and swaps the lower child fragment for the newly checked tab.
     */
    private class TabCheckListener implements RadioGroup.OnCheckedChangeListener {
        /**
         * Pixel distance between tab positions: two offsets plus the cursor width, which is the
         * tab width up to rounding. With the initCursor numbers: 45 * 2 + 180 = 270.
         */
        private int one = cursorOffsetDp*2 + DensityUtils.dp2px(context,cursorWidthDp);


        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            // Animates from the old tab's x (one * curIndex) to the new one; fillAfter keeps the
            // cursor there once the animation ends, because the image itself does not move.
            TranslateAnimation animation = new TranslateAnimation(one * curIndex,one* checkedId, 0f, 0f);
            curIndex = checkedId;
            animation.setFillAfter(true);
            animation.setDuration(300);
            cursor.startAnimation(animation);
            // Every selection builds a new child; for tab 0 createChildFragment also replaces
            // queryFragment.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment queryFragment = createChildFragment(checkedId);
            ft.replace(R.id.fl_query, queryFragment);
            ft.commit();
        }
    }

    //持仓列表的列配置
    private void loadTradeColumns() {
        if (fig == null) {
            fig = QlMobileApp.getInstance().getTradeCfg();
        }

        int count = fig.getInt("tra_股票持仓列表", "cn", 0);
        columnIndexes = new int[count];
        for (int i = 0; i < count; i++) {
            String strc = "c" + (i + 1);
            String raw = fig.getValue("tra_股票持仓列表", strc, "");
            String token = StringUtils.extractToken(raw, 3, ',');
            columnIndexes[i] = StringUtils.parseIntAtIndex(token, 1, ':');
        }
    }

    /**
     * Handles the code keypad: "##" deletes, "**" clears, any other key appends.
     */
    private KeyboardPopup.KeyListener keypadListener = new KeyboardPopup.KeyListener() {
        @Override
        public void onKey(String keyvalue) {
            if (keyvalue.equals("##")) {
                String txt = tv_contract.getText().toString();
                // Up to six characters, one character is deleted. Longer text, such as the "code
                // name" form set after a quote, is cut to its first six characters, so "600000 X"
                // becomes "600000".
                if (txt.length()>0 && txt.length() <= 6) {
                    if (txt.length() > 0) {
                        txt = txt.substring(0, txt.length() - 1);
                        tv_contract.setText("" + txt);
                    }
                } else if (txt.length() > 6) {
                    txt = txt.substring(0, 6);
                    tv_contract.setText("" + txt);
                }
            } else if (keyvalue.equals("**")) {
                // Clearing the code also puts placeholders in the quote area and blocks pushed
                // book updates.
                tv_contract.setText("");

                resetQuote();

            } else {
                String contract = tv_contract.getText().toString();
                // The lookup fires only when the text reaches exactly six characters. Resetting
                // both flags lets the following quote reply rebuild the lower list and reset the
                // price mode.
                if (contract.length() <= 6) {
                    tv_contract.getText().append(keyvalue);
                    if(tv_contract.getText().toString().length() == 6) {
                        needRefresh = true;
                        priceInitialized = false;

                        QuoteRequests.requestCodeMarket(app.mHqNet, tv_contract.getText().toString(), Constants.QUERY_CODE_TYPE);
                    }
                }

            }

            // Refreshes which keys are enabled for the new text, after every branch above.
            pop.setKeysEnabled("" + tv_contract.getText().toString());
        }
    };

    /**
     * Fills the quote area with placeholders. initFlag false makes case 101 ignore pushed quotes
     * until an arg1 26 reply sets it again, and the empty adapter with no click listener leaves no
     * price row to tap.
     */
    private void resetQuote() {
        priceEt.setText("----");
        tv_sub_zt.setText("涨停：----");
        tv_sub_dt.setText("跌停：----");
        ed_sub_num.setHint("");
        initFlag = false;
        SubjectAdapter adapter = new SubjectAdapter(getActivity());
        lst_sub_Buy.setAdapter(adapter);

        lst_sub_Buy.setOnItemClickListener(null);
    }

    /**
     * Writes the chosen price mode into et_sub_price, then runs submitOrder so the mode is sent at
     * once.
     */
    private KeyboardPopup2.KeyValueListener sdxChooseListener = new KeyboardPopup2.KeyValueListener() {
        @Override
        public void onKeyValue(String keyvalue) {
            et_sub_price.setText(""+keyvalue);
            submitOrder();
        }
    };

    /**
     * Confirm in the order dialog leads to placeOrder, which builds the full order.
     */
    private OrderConfirmDialog.ConfirmListener confirmListener = new OrderConfirmDialog.ConfirmListener() {
        @Override
        public void onConfirm() {
            placeOrder();
        }
    };

    /**
     * Runs after every price, side, mode or quote change. It acts only while logged in and while
     * this fragment is SubMainActivity's current page, and it sends a bean that has no quantity,
     * using 1 as the second argument of sendOrderModify.
     */
    private void submitOrder(){
        if(app.isGpLogin && SubMainActivity.currentPage instanceof  OrderEntryFragment){

            // Clears the old maximum hint; the next arg1 26 reply writes a new one.
            ed_sub_num.setHint("");



            // Points trade-connection replies at this fragment's handler before sending.
            app.mTradegpNet.setHandler(handler);

            OrderBean bean = new OrderBean();
            String mainholder = app.gpAccountInfo.getMainAccount(market);
            // A missing holder account is reported; a missing account number or password returns
            // silently.
            if(TextUtils.isEmpty(mainholder)){
                showToast("股东账号不能为空");
                return;
            }
            if (TextUtils.isEmpty(app.gpAccountInfo.mBasicInfo.ZJZH)){
                return;
            }
            if (TextUtils.isEmpty(app.gpAccountInfo.mBasicInfo.PassWord) ){
                return;
            }


            bean.gdzh = mainholder;

            bean.market = market;
            bean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
            bean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
            bean.hydm = stockCode;
            // An exact "---" leaves wtPrice unset; any other text, including empty text, is sent
            // as the price.
            if(!"---".equals(priceEt.getText().toString().trim())) {
                bean.wtPrice = priceEt.getText().toString().trim();
            }
            if (app.isPurchase) {
                bean.mmlb = 1;
            } else {
                bean.mmlb = 2;
            }
            // Fixed security type code for every order this method sends.
            bean.zqType = 22;

            // A local variable: the field price_flag used by the later resends is not changed
            // here.
            String price_flag = app.isMarket ? "0":resolvePriceMode();
            app.mTradegpNet.sendOrderModify(bean,1, price_flag);

        }
    }

    /**
     * Validates, builds the order in bean and sends it, either through the suitability path or
     * directly. Order of checks: price text, holder account (the chosen holder wins over the main
     * one), account number, code.
     */
    private void placeOrder() {
        if(TextUtils.isEmpty(priceEt.getText().toString().trim())){
            Toast.makeText(context,"委托价格无效",Toast.LENGTH_LONG).show();
            return;
        }
        String account = app.gpAccountInfo.getMainAccount(market);

        // The holder account chosen in the confirm dialog replaces the main account only when one
        // was picked.
        if (hasSelectedHolder) {
            if (selectedHolder != null) {
                account = selectedHolder.gdzh;
            }
        }

        DebugLog.logError(TAG,"send_146_27: 测试的股东账号"+account);

        if(TextUtils.isEmpty(account)){
            Toast.makeText(context,"股东账号不能为null",Toast.LENGTH_LONG).show();
            return;
        }
        if (TextUtils.isEmpty(app.gpAccountInfo.mBasicInfo.ZJZH)){
            Toast.makeText(context,"资金账号不能为null",Toast.LENGTH_LONG).show();
            return;
        }
        if (TextUtils.isEmpty(stockCode)){
            Toast.makeText(context,"交易市场不能为null",Toast.LENGTH_LONG).show();
            return;
        }
        app.mTradegpNet.setHandler(handler);


        bean = new OrderBean();

        bean.gdzh = account;
        bean.market = market;
        bean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        bean.hydm = stockCode;

        // Empty quantity falls back to max. Any other text is parsed; onClick already checked that
        // it parses as an int before opening the confirm dialog.
        if(useNewLayout){
            if(TextUtils.isEmpty(ed_sub_num.getText().toString().trim())){
                bean.wtNum = max;
            }else{
                bean.wtNum = Integer.parseInt(ed_sub_num.getText().toString().trim());
            }
        }else{
            if(TextUtils.isEmpty(tv_sub_zdkm.getText().toString().trim())){
                bean.wtNum = max;
            }else{
                bean.wtNum = Integer.parseInt(tv_sub_zdkm.getText().toString().trim());
            }
        }

        // Price-panel mode: send the price with mode "0". An exact "---" price leaves wtPrice
        // unset and keeps the previous price_flag.
        if(app.isMarket){
            if(!"---".equals(priceEt.getText().toString().trim())) {
                bean.wtPrice = priceEt.getText().toString().trim();
                price_flag = "0";
            }
        }else{
            // Market-mode panel: the price is empty and the mode label decides the flag. Empty
            // label text returns without sending; a label that matches none of the phrases keeps
            // the previous price_flag.
            bean.wtPrice = "";
            if(TextUtils.isEmpty(et_sub_price.getText().toString().trim())){
                return;
            }else if(et_sub_price.getText().toString().trim().contains("对方最优价格")){
                price_flag = "01";
            }else if(et_sub_price.getText().toString().trim().contains("本方最优价格")){
                price_flag = "02";
            }else if(et_sub_price.getText().toString().trim().contains("即时成交剩余撤销")){
                price_flag = "03";
            }else if(et_sub_price.getText().toString().trim().contains("五档即成剩撤")){
                price_flag = "04";
            }else if(et_sub_price.getText().toString().trim().contains("全额成交或撤销")){
                price_flag = "05";
            }else if(et_sub_price.getText().toString().trim().contains("五档即成剩撤")){
                price_flag = "04";
            }else if(et_sub_price.getText().toString().trim().contains("五档即成剩转限价")){
                price_flag = "06";
            }

        }

        // mmlb 1 means buy and 2 means sell, the same coding as submitOrder and requestWarnInfo.
        if (app.isPurchase) {
            bean.mmlb = 1;
        } else {
            bean.mmlb = 2;
        }
        DebugLog.logError("买入下单：",""+price_flag);
        DebugLog.logError("  bean.wtPrice ：",""+bean.wtPrice);

        List<AccountInfo.FunctionInfo> list = app.gpAccountInfo.gpFunctionList;
        // Hex "0300" is 768, compared with each function's intFuncID.
        int functionId = Integer.parseInt("0300",16);
        //判断id和业务类别，走适当性检查还是普通下单
        if(app.gpSdxEnable) {
            if(list.size() > 0){
                boolean isSDX = false;
                for (AccountInfo.FunctionInfo functionInfo : list) {
                    if (functionId == functionInfo.intFuncID) {
                        for (int intValue : functionInfo.bstypes) {
                            if(Integer.valueOf(intValue) == bean.mmlb) {
                                app.mTradegpNet.sendOrderCancel(bean, 0, price_flag);
                                isSDX = true;
                                break;
                            }
                        }
                    }
                }
                if(!isSDX){
                    if(bean != null) {
                        app.mTradegpNet.sendOrder(bean, 0, price_flag);
                    }
                }
            }else{
                if(bean != null) {
                    app.mTradegpNet.sendOrder(bean, 0, price_flag);
                }
            }
        }else {
            if(bean != null) {
                app.mTradegpNet.sendOrder(bean, 0, price_flag);
            }

        }
        // Clears the one-time holder choice so the next order uses the main account again unless
        // another is picked.
        hasSelectedHolder = false;
        selectedHolder = null;
    }

    //右侧的买卖5档刷新
    private void refreshBuySellList(StockInfo stockInfo) {
        // Skipped once detached. A quote without a code resets the panel instead of drawing rows.
        if (getActivity() == null) {
            return;
        }
        int[] buy = stockInfo.buyprice;
        long[] bv = stockInfo.buyvolume;
        int[] sell = stockInfo.sellprice;
        long[] sv = stockInfo.sellvolume;
        if (stockInfo.zqdm == null) {
            resetQuote();
            return;
        }
        //刷新 买和卖
        final List<SingleBuySellInfo> items = new ArrayList<>();
        items.add(new SingleBuySellInfo("卖五",
                StringUtils.buildPriceItem(context, stockInfo.sellprice[4],
                        stockInfo.yesterday, stockInfo.priceTimes, stockInfo.priceTimes),
                VolumeFormatter.format(stockInfo.sellvolume[4], stockInfo.VOLUNIT.shortValue()), null, null));//0
        items.add(new SingleBuySellInfo("卖四", StringUtils.buildPriceItem(context, stockInfo.sellprice[3],
                stockInfo.yesterday, stockInfo.priceTimes, stockInfo.priceTimes),
                VolumeFormatter.format(stockInfo.sellvolume[3], stockInfo.VOLUNIT.shortValue()), null, null));//1
        items.add(new SingleBuySellInfo("卖三", StringUtils.buildPriceItem(context, stockInfo.sellprice[2], stockInfo.yesterday, stockInfo.priceTimes, stockInfo.priceTimes), VolumeFormatter.format(stockInfo.sellvolume[2], stockInfo.VOLUNIT.shortValue()), null, null));//2
        items.add(new SingleBuySellInfo("卖二", StringUtils.buildPriceItem(context, stockInfo.sellprice[1], stockInfo.yesterday, stockInfo.priceTimes, stockInfo.priceTimes), VolumeFormatter.format(stockInfo.sellvolume[1], stockInfo.VOLUNIT.shortValue()), null, null));//3
        items.add(new SingleBuySellInfo("卖一", StringUtils.buildPriceItem(context, stockInfo.sellprice[0], stockInfo.yesterday, stockInfo.priceTimes, stockInfo.priceTimes), VolumeFormatter.format(stockInfo.sellvolume[0], stockInfo.VOLUNIT.shortValue()), null, null));//4
        // The separator's null price item leaves its price text blank and makes taps on it do
        // nothing.
        items.add(new SingleBuySellInfo("", null, "", "", null));
        items.add(new SingleBuySellInfo("买一", StringUtils.buildPriceItem(context, stockInfo.buyprice[0], stockInfo.yesterday, stockInfo.priceTimes, stockInfo.priceTimes), VolumeFormatter.format(stockInfo.buyvolume[0], stockInfo.VOLUNIT.shortValue()), null, null));//6
        items.add(new SingleBuySellInfo("买二", StringUtils.buildPriceItem(context, stockInfo.buyprice[1], stockInfo.yesterday, stockInfo.priceTimes, stockInfo.priceTimes), VolumeFormatter.format(stockInfo.buyvolume[1], stockInfo.VOLUNIT.shortValue()), null, null));//7
        items.add(new SingleBuySellInfo("买三", StringUtils.buildPriceItem(context, stockInfo.buyprice[2], stockInfo.yesterday, stockInfo.priceTimes, stockInfo.priceTimes), VolumeFormatter.format(stockInfo.buyvolume[2], stockInfo.VOLUNIT.shortValue()), null, null));//8
        items.add(new SingleBuySellInfo("买四", StringUtils.buildPriceItem(context, stockInfo.buyprice[3], stockInfo.yesterday, stockInfo.priceTimes, stockInfo.priceTimes), VolumeFormatter.format(stockInfo.buyvolume[3], stockInfo.VOLUNIT.shortValue()), null, null));//9
        items.add(new SingleBuySellInfo("买五", StringUtils.buildPriceItem(context, stockInfo.buyprice[4], stockInfo.yesterday, stockInfo.priceTimes, stockInfo.priceTimes), VolumeFormatter.format(stockInfo.buyvolume[4], stockInfo.VOLUNIT.shortValue()), null, null));//10


        // Binds a row: level label, price text coloured by the item's colorId, and the order
        // column, where "0" shows as white "----" and any other non-empty value shows in blue.
        GenericListAdapter<SingleBuySellInfo> adapter = new GenericListAdapter<SingleBuySellInfo>(
                context, R.layout.ql_item_subject_lst, items) {
            @Override
            public void convert(ViewHolder vh,final SingleBuySellInfo singleBuySellInfo) {
                vh.setText(R.id.tv_item_sub_sell, singleBuySellInfo.key);
                TextView tvNum = vh.getView(R.id.tv_item_sub_num);
                tvNum.setText(singleBuySellInfo.value == null ? "" : singleBuySellInfo.value.stockItem);
                if (singleBuySellInfo.value != null) {
                    tvNum.setTextColor(singleBuySellInfo.value.colorId);
                }
                View vvValue = vh.getView(R.id.tv_value);
                if(vvValue instanceof TextView){
                    ((TextView) vvValue).setTextColor(singleBuySellInfo.value == null ? 0 : singleBuySellInfo.value.colorId);
                }
                //显示挂单数据
                TextView tv_item_sub_dj = vh.getView(R.id.tv_item_sub_dj);
                if (singleBuySellInfo.value2.equals("0")) {
                    vh.setText(R.id.tv_item_sub_dj, "----");
                    tv_item_sub_dj.setTextColor(Color.WHITE);
                } else if(!TextUtils.isEmpty(singleBuySellInfo.value2)) {
                    vh.setText(R.id.tv_item_sub_dj, singleBuySellInfo.value2);
                    tv_item_sub_dj.setTextColor(context.getResources().getColor(R.color.text_blue_1));
                }
            }
        };

        lst_sub_Buy.setAdapter(adapter);
        // Tapping a priced row copies its price, formatted with the current minDecimal pattern,
        // into priceEt and curPrice and runs submitOrder; null items and the "- - - -" placeholder
        // are ignored.
        lst_sub_Buy.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView1,
                                    int index, long ID) {
                if(items.get(index).value == null){
                    return ;
                }
                if(items.get(index).value.stockItem.equals("- - - -")){
                    return;
                }
                priceEt.setText(minDecimal.format(Double.parseDouble(items.get(index).value.stockItem)));
                curPrice = Double.parseDouble(items.get(index).value.stockItem);
                submitOrder();
            }
        });

    }


    // 涨跌停价、价格步长和委托价格
    private void refreshPriceInfo(StockInfo stockInfo) {
        StockItemData stockItemData1= StringUtils.buildPriceItem(context, stockInfo.upprice, stockInfo.ZRJSJ, stockInfo.priceTimes, stockInfo.priceTimes);
        StockItemData stockItemData2= StringUtils.buildPriceItem(context, stockInfo.downprice, stockInfo.ZRJSJ, stockInfo.priceTimes, stockInfo.priceTimes);
        tv_sub_zt.setText("涨停："+stockItemData1.stockItem);
        tv_sub_dt.setText("跌停："+stockItemData2.stockItem);
        //步长
        dictenties = 1.0d / Math.pow(10,stockInfo.priceTimes);
        String reg = "#0.";
        // Appends one "0" per decimal place, the loop bound being priceTimes itself.
        for(int x = 0 , leg = Integer.parseInt(String.valueOf(stockInfo.priceTimes)); x < leg; x++){
            reg += "0";
        }
        minDecimal = new DecimalFormat(reg);
        // The price defaults to the last price, or to the previous close when the last price is 0.
        // Only three-decimal quotes go through minDecimal; others use Double's own text, so 10.50
        // shows as "10.5".
        if (stockInfo.now == 0) {
            if(stockInfo.priceTimes == 3){
                priceEt.setText(""+minDecimal.format(DecimalUtil.scaleToDouble(stockInfo.yesterday, stockInfo.priceTimes, stockInfo.priceTimes)));
            }else{
                priceEt.setText(""+DecimalUtil.scaleToDouble(stockInfo.yesterday, stockInfo.priceTimes, stockInfo.priceTimes));
            }
        } else {
            if(stockInfo.priceTimes == 3){
                priceEt.setText(""+minDecimal.format(DecimalUtil.scaleToDouble(stockInfo.now, stockInfo.priceTimes, stockInfo.priceTimes)));
            }else{
                priceEt.setText(""+DecimalUtil.scaleToDouble(stockInfo.now, stockInfo.priceTimes, stockInfo.priceTimes));
            }
        }

        // A non-empty app.dishPrice, cleared again in onPause, replaces the quoted price.
        if(!TextUtils.isEmpty(app.dishPrice)){
            priceEt.setText(app.dishPrice);
        }



        // curPrice is updated only when the upper limit is not the "----" placeholder.
        if(!stockItemData1.stockItem.equals("----")) {
            curPrice = DecimalUtil.scaleToDouble(stockInfo.now, stockInfo.priceTimes, stockInfo.priceTimes);
        }

        // Both side labels show the tick step, e.g. "0.01".
        tv_sub_left.setText(""+dictenties);
        tv_sub_right.setText(""+dictenties);
    }

    /**
     * Examples: "12.", "-3" and ".5" match; "1e3", "1.2.3" and "+5" do not.
     */
    public boolean isInvalidNumber(String text) {
        // An optional minus, then digits with an optional dot, or a dot followed by digits; empty
        // text is treated as invalid.
        String valueType="-?([0-9]+\\.?[0-9]*|\\.[0-9]+)";
        Pattern p = Pattern.compile(valueType);
        Matcher m = p.matcher(text);
        if(TextUtils.isEmpty(text)){
            return true;
        }
        return !m.matches();
    }

    /**
     * Null-safe for a layout without the price field. Empty text is skipped, so clearing the field
     * sends nothing.
     */
    private void bindPriceWatcher() {
        if (priceEt == null) {
            return;
        }
        priceEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s.toString())) {
                    return;
                }

                submitOrder();
            }
        });
    }

    /**
     * Information-only dialog: its single OK button just dismisses.
     */
    private void showMessageDialog2(String errorInfo){
        Bundle args = new Bundle();
        args.putString("dialog_content", errorInfo);
        args.putString("dialog_button", getString(R.string.ql_ok));
        final SdxDialogFragment dialogFragment = SdxDialogFragment.newInstance(args);
        dialogFragment.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                dialogFragment.dismiss();

            }
        });
        dialogFragment.show(getFragmentManager(), "retInfo");
    }

    /**
     * Like showMessageDialog2, but the button label comes from the reply.
     */
    private void showContentDialog(String errorInfo, String retText) {
        Bundle args = new Bundle();
        args.putString("dialog_content", errorInfo);
        args.putString("dialog_button", retText);
        final SdxDialogFragment dialogFragment = SdxDialogFragment.newInstance(args);
        dialogFragment.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                dialogFragment.dismiss();

            }
        });
        dialogFragment.show(getFragmentManager(), "retInfo");
    }

    /**
     * Warning that still allows the order: OK dismisses and resends the stored bean with the field
     * price_flag.
     */
    private void showOrderConfirm(String errorInfo) {
        Bundle args = new Bundle();
        args.putString("dialog_content", errorInfo);
        args.putString("dialog_button", getString(R.string.ql_ok));
        final SdxDialogFragment dialogFragment = SdxDialogFragment.newInstance(args);
        dialogFragment.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                dialogFragment.dismiss();

                if(bean != null) {
                    app.mTradegpNet.sendOrder(bean, 0, price_flag);
                }

            }
        });
        dialogFragment.show(getFragmentManager(), "retInfo");
    }

    /**
     * Risk questionnaire request (querySdxD) with account, password and protocol index;
     * handleResultMessage calls it once the arg1 36 question rows are stored.
     */
    private void sendRiskQuestions(String type) {
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = type;
        app.mTradegpNet.querySdxD(sdxInfo);
    }

    /**
     * Same parameters sent through querySdxB; handleResultMessage calls it once the arg1 37 choice
     * rows are added.
     */
    private void sendRiskAnswers(String type){
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = type;
        app.mTradegpNet.querySdxB(sdxInfo);
    }

    /**
     * Sends the button key as mutualValue through querySdxG, without a protocol index.
     */
    private void sendRiskAnswer(String mutualValue) {
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = mutualValue;
        app.mTradegpNet.querySdxG(sdxInfo);
    }

    /**
     * The sign dialog's text is the asset template with the phrase 风险等级 replaced by the
     * evaluation; a missing asset leaves the text empty. The button spec "0,签署|1,不签署" gives key 0
     * to sign and key 1 to decline.
     */
    private void showRiskSignDialog(final String isRiskMatch,String evaluation) {
        final String RiskSignDialog = AssetUtil.readAssetText(getActivity(), "RiskInvestorAdmit.txt");
        String reSultText = "";
        if (!TextUtils.isEmpty(RiskSignDialog)) {
            reSultText = RiskSignDialog.replace("风险等级", evaluation);
        }
        Bundle args = new Bundle();
        args.putString("dialog_content", reSultText);
        args.putString("dialog_button", "0," + "签署"+ "|" + "1," + "不签署");
        SdxDialogFragment dialog = SdxDialogFragment.newInstance(args);
        dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                String key = button.key;
                // Signing sends the answer only when isRiskMatch is "1", then resends bean.
                // Declining sends nothing.
                if ("0".equals(key)) {
                    if ("1".equals(isRiskMatch)) {
                        sendRiskAnswer(button.key);
                    }

                    if(bean != null) {
                        app.mTradegpNet.sendOrder(bean, 0, price_flag);
                    }
                }
            }
        });
        dialog.show(getFragmentManager(), "sign");
    }

    /**
     * Called from the arg1 2 branch with button0 as isRiskMatch, riskLevelId as
     * risk_permit_variety and riskLevel as evaluation. Key "0" only dismisses.
     */
    private void showResultDialog(final String isRiskMatch,String errorInfo,String buttonText,String risk_permit_variety,String evaluation,String expireDate){
        Bundle args = new Bundle();
        args.putString("dialog_content", errorInfo);
        args.putString("dialog_button", buttonText);
        final SdxDialogFragment dialog = SdxDialogFragment.newInstance(args);
        dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                dialog.dismiss();

                if ("0".equals(button.key)) {
                    return;
                }
                boolean bool = false;
                // When risk permission is "1" and an evaluation exists, the signing dialog is
                // shown instead of sending; the evaluation is what gets put into the template.
                if ("1".equals(risk_permit_variety) && !TextUtils.isEmpty(evaluation) ) {
                    bool = true;
                    showRiskSignDialog(isRiskMatch,evaluation);
                }
                // Without the sign step, sends the pressed key as the answer when isRiskMatch is
                // "1", then resends bean with the field price_flag.
                if(!bool){
                    if ("1".equals(isRiskMatch)) {
                        sendRiskAnswer(button.key);
                    }

                    if(bean != null) {
                        app.mTradegpNet.sendOrder(bean, 0, price_flag);
                    }
                }

            }
        });
        dialog.show(getFragmentManager(), "retInfo");
    }

    /**
     * 切换买入/卖出按钮样式及文字颜色
     *
     * @param isSubject 是否为买入
     * */
    private void updateTabStyle(boolean isSubject) {

        if (isSubject) {
            btn_sub_mairu.setBackgroundColor(getResources().getColor(R.color.ql_page_theme_color));
            btn_sub_maichu.setBackgroundColor(getResources().getColor(R.color.sub_btn_bg));

            //当背景色改变时，字体颜色相应的改变
            btn_sub_mairu.setTextColor(getResources().getColor(R.color.sub_text_white));
            btn_sub_maichu.setTextColor(getResources().getColor(R.color.ql_page_theme_color));
            // This text is also passed as "MMLB" to the cancel-tab child by createChildFragment.
            btn_sub_mr.setText("买入");
            btn_sub_mr.setBackgroundColor(getResources().getColor(R.color.btn_backgroud_buy_color));
        } else {
            btn_sub_mairu.setBackgroundColor(getResources().getColor(R.color.sub_btn_bg));
            btn_sub_maichu.setBackgroundColor(getResources().getColor(R.color.ql_page_theme_color));

            btn_sub_mairu.setTextColor(getResources().getColor(R.color.ql_page_theme_color));
            btn_sub_maichu.setTextColor(getResources().getColor(R.color.sub_text_white));
            btn_sub_mr.setText("卖出");
            btn_sub_mr.setBackgroundColor(getResources().getColor(R.color.btn_backgroud_sell_color));
        }
    }

    /**
     * Dispatches by view id; the price-field id has an empty branch.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_sub_mairu) {
            app.isPurchase = true;
            updateTabStyle(app.isPurchase);
            submitOrder();
        } else if (v.getId() == R.id.btn_sub_maichu) {
            app.isPurchase = false;
            updateTabStyle(app.isPurchase);
            submitOrder();
        } else if (v.getId() == R.id.ll_sub_jian) {

           // An empty or non-numeric price stops both step buttons with a toast.
           if(isInvalidNumber(priceEt.getText().toString().trim())){
               showToast("请输入购买数量！");
               return;
           }

            // Steps one tick down and clamps at 0. Example: 10.00 - 0.01 = 9.99, written through
            // minDecimal so floating error is rounded away; the write fires the price watcher.
            curPrice =Double.parseDouble(priceEt.getText().toString().trim());
            curPrice = curPrice - dictenties;
            if(curPrice <=0){
                curPrice =0.0;
            }
            priceEt.setText(minDecimal.format(curPrice));

        } else if (v.getId() == R.id.ll_sub_jia) {

            if(isInvalidNumber(priceEt.getText().toString().trim())){
                showToast("请输入购买数量！");
                return;
            }

            // Steps one tick up with no upper clamp, for instance 9.99 + 0.01 shows "10.00".
            curPrice =Double.parseDouble(priceEt.getText().toString().trim());
            curPrice = curPrice + dictenties;
            priceEt.setText(""+minDecimal.format(curPrice));

        }else if (v.getId() == R.id.tv_sub_ztdtjia) {

        }else if (v.getId() == R.id.btn_sub_mr) {
            //输入完整的合约代码
            //委托价格只有在不是市价的情况下接收

            if(useNewLayout){
                // New-layout checks in order: contract text, non-empty quantity, int parse, at
                // most max for buy or sell, then greater than 0.
                if (TextUtils.isEmpty(tv_contract.getText().toString().trim())) {
                    showToast("请输入正确的券商代码！");
                    return;
                }
                if (TextUtils.isEmpty(ed_sub_num.getText().toString().trim())){
                    showToast("请输入委托数量！");
                    return;
                }else {
                    try {
                        Integer.parseInt(ed_sub_num.getText().toString().trim());
                    }catch (NumberFormatException e){
                        showToast("超出可输入数量");
                        return;
                    }
                }
                if(app.isPurchase){
                    if (Integer.parseInt(ed_sub_num.getText().toString().trim()) > max) {
                        showToast("最大可买超出范围");
                        return;
                    }
                }else {
                    if (Integer.parseInt(ed_sub_num.getText().toString().trim()) > max) {
                        showToast("最大可卖超出范围");
                        return;
                    }
                }

                if(Integer.parseInt(ed_sub_num.getText().toString().trim()) <= 0){
                    showToast("委托数量不能小于0");
                    return;
                }
            } else {
                // Old-layout checks: non-empty, int parse, number format, at most max. There is no
                // check for zero here.
                if (TextUtils.isEmpty(tv_sub_zdkm.getText().toString().trim())){
                    showToast("请输入委托数量！");
                    return;
                }else {
                    try {
                        Integer.parseInt(tv_sub_zdkm.getText().toString().trim());
                    } catch (NumberFormatException e) {
                        showToast("超出可输入数量");
                        return;
                    }
                }

                if(isInvalidNumber(tv_sub_zdkm.getText().toString().trim())){
                    showToast("委托数量格式有误");
                    return;
                }
                if(app.isPurchase){
                    if (Integer.parseInt(tv_sub_zdkm.getText().toString().trim()) > max) {
                        showToast("最大可买超出范围");
                        return;
                    }
                }else {
                    if (Integer.parseInt(tv_sub_zdkm.getText().toString().trim()) > max) {
                        showToast("最大可卖超出范围");
                        return;
                    }
                }
            }

            // A missing main holder account stops the flow before the confirm dialog, even though
            // the dialog can offer another account.
            if(TextUtils.isEmpty(app.gpAccountInfo.getMainAccount(market))){
                showToast("股东账号为空");
                return;
            }



            // Nothing is sent here; sending happens only through the dialog's confirmListener.
            showEntrustConfirm(app.isPurchase);
        }else if(v.getId() == R.id.et_sub_price){
            // Opens the price-mode picker; market 1 selects its first variant, any other market
            // the second.
            hideKeyboard(tv_sub_zdkm);
            boolean isSHSel = market==1?true:false;
            et_sub_price.setSelected(true);
            popupwindow =new KeyboardPopup2(getActivity(),isSHSel);
            popupwindow.onValueSelected(""+tv_contract.getText().toString());
            popupwindow.setListener(sdxChooseListener);
            popupwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    et_sub_price.setSelected(false);
                }
            });
            popupwindow.show(rootView.findViewById(R.id.ll_subject_main));

        }else if (v.getId() ==R.id.btn_sub_delete){

            if(isInvalidNumber(ed_sub_num.getText().toString().trim())){
                showToast("请输入购买数量！");
                return;
            }

            try {
                Integer.parseInt(ed_sub_num.getText().toString().trim());
            }catch (NumberFormatException e){
                showToast("超出可输入数量");
                return;
            }
            int number =Integer.parseInt(ed_sub_num.getText().toString().trim());
            // Steps down by 100 only when the result stays positive: 250 becomes 150, 150 becomes
            // 50, and 100 or less stays as is.
            if (number<=100){
                return;
            }else {
                number -= 100;
                ed_sub_num.setText(""+number);
            }

        }else if (v.getId() ==R.id.btn_sub_add){
            // Empty or non-numeric text starts at 100; otherwise adds 100.
            if(isInvalidNumber(ed_sub_num.getText().toString().trim())){
                ed_sub_num.setText("100");
                return;
            }
            try {
                Integer.parseInt(ed_sub_num.getText().toString().trim());
            }catch (NumberFormatException e){
                showToast("超出可输入数量");
                return;
            }
            int number =Integer.parseInt(ed_sub_num.getText().toString().trim());
            number += 100;
            ed_sub_num.setText(""+number);
        }else if (v.getId() ==R.id.tv_sub_zt){
            // Tapping a limit label copies that limit price into priceEt, which also runs
            // submitOrder through the watcher.
            if(stockInfo !=null){
                priceEt.setText(minDecimal.format(DecimalUtil.scaleToDouble(stockInfo.upprice, stockInfo.priceTimes,stockInfo.priceTimes)));
            }
        }else if(v.getId() == R.id.tv_sub_dt){
            if (stockInfo !=null){
                priceEt.setText(minDecimal.format(DecimalUtil.scaleToDouble(stockInfo.downprice, stockInfo.priceTimes,stockInfo.priceTimes)));
            }
        }
    }

    /**
     * Builds the confirm dialog's lines. It also rewrites stockCode from the contract field,
     * keeping at most six characters, so placeOrder sends the code shown here.
     */
    private void showEntrustConfirm(boolean isPurchase) {
        ArrayList<String> lst = new ArrayList<>();
        Bundle args = new Bundle();
        args.putString("order_name", "委托下单");
        lst.add("资金账号：" + app.gpAccountInfo.mBasicInfo.ZJZH);
        stockCode = tv_contract.getText().toString().trim();
        if (stockCode.length() > 6) {
            stockCode = stockCode.substring(0, 6);
        }
        DebugLog.logInfo(TAG, "合约代码 ："+stockCode);
        lst.add("标的代码：" + stockCode + "(" + stockName + ")");

        if (isPurchase) {
            lst.add("买卖类型：买入");
        } else {
            lst.add("买卖类型：卖出");
        }
        // Shows the price in price-panel mode and the mode label otherwise, matching what
        // placeOrder will send.
        if(app.isMarket){
            lst.add("委托价格：" + priceEt.getText().toString().trim());

        } else{
            lst.add("市价方式：" + et_sub_price.getText().toString().trim());
        }
        if (useNewLayout) {
            lst.add("委托数量：" + ed_sub_num.getText().toString().trim());
        } else {
            lst.add("委托数量：" + tv_sub_zdkm.getText().toString().trim());
        }

        lst.add("如果股东账号有误,请选择正确的股东账号.");
        lst.add("股东账号：" + app.gpAccountInfo.getMainAccount(market));
        args.putStringArrayList("order_content", lst);
        args.putBoolean("gp", true);

        final OrderConfirmDialog dialog = OrderConfirmDialog.newInstance(args);

        dialog.setConfirmListener(confirmListener);

        // Picking an account records the override and updates the dialog's holder line; cancel
        // drops any override.
        dialog.setOrderListener(new OrderConfirmDialog.OrderListener() {
            @Override
            public void onAccountSelected(AccountInfo.StockHolderInfo info) {
                selectedHolder = info;
                hasSelectedHolder = true;
                dialog.setGdzhText(info.gdzh);
            }

            @Override
            public void onCancel() {
                selectedHolder = null;
                hasSelectedHolder = false;
            }
        });

        dialog.show(getFragmentManager(), "entrustConfirmDialog");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // app.isMarket is shared, so leaving this screen restores the price-panel mode for the
        // next instance.
        app.isMarket = true;
    }

    @Override
    public void onEvent(StatusEvent event) {
        super.onEvent(event);
        // A type 3 event carrying the string "DisconnectGPSucceed" reloads the quote and the lower
        // list, but only while logged in, visible and resumed.
        if(event.getType() == 3){
            if (event.getData() instanceof  String && TextUtils.equals("DisconnectGPSucceed",(String)event.getData())){
                if(app.isGpLogin && !isHidden() && isResumed) {
                    needRefresh = true;
                    priceInitialized = false;
                    loadStockInfo(stockCode, market);

                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // dishPrice only applies while this screen is in front; refreshPriceInfo reads it.
        app.dishPrice = "";
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast assumes the SubMainActivity host. Reloading only when its checkedIndex is 4
        // avoids requests when another page is selected.
        if(((SubMainActivity)getActivity()).checkedIndex == 4) {
            if (app.isGpLogin) {
                needRefresh = true;
                priceInitialized = false;
                loadStockInfo(stockCode, market);
            }
        }

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);


        DebugLog.logInfo(TAG,"onHiddenChanged");
        // Shown again and logged in: re-requests only the quote, leaving the lower list in place.
        // Shown while logged out: opens the login screen.
        if (!hidden && app.isGpLogin) {

            queryStockData(stockCode,market);


        }else if(!hidden && !app.isGpLogin){
            startActivity(new Intent(getActivity(),LoginForGPActivity.class));
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Returns early when detached; otherwise a visible and logged-in fragment reloads quote
        // and list with the price mode reset.
        if (isVisibleToUser) {
            if (getActivity() == null) {
                return;
            }
            if (app.isGpLogin) {
                needRefresh = true;
                priceInitialized = false;
                loadStockInfo(stockCode,market);
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void handleResultMessage(Message msg) {
        // Any reply ends the loading indicator started in loadStockInfo. what selects the source:
        // 100 query replies split by arg1, 101 pushed book, 102 a reply that clears the quantity.
        dismissLoading();
        switch (msg.what) {
            case 100:
                DebugLog.logError(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
                if (msg.arg1 == 10) {
                    // Position rows are read only while queryFragment, the last tab-0 child,
                    // exists and the fragment is attached.
                    if (msg.obj instanceof RecordSet && queryFragment != null) { //持仓信息  构造对象
                        RecordSet queryResult = (RecordSet) msg.obj;

                        if (getActivity() == null) {
                            return;
                        }
                        if (queryResult != null) {
                            int count = queryResult.getCount();
                            List<StockPosition> lst = new ArrayList<>();
                            for (int i = 0; i < count; i++) {
                                StockPosition position = new StockPosition();
                                queryResult.moveTo(i);
                                // Columns 1, 7, 8 and 23 are read at fixed positions; the rest
                                // come from the configured columnIndexes.
                                position.Account = queryResult.getString(1);
                                position.Name = queryResult.getString(columnIndexes[0]);
                                position.HaveNum = queryResult.getInt(columnIndexes[4]);
                                position.Zxj = queryResult.getString(columnIndexes[7]);
                                // 持仓均价
                                position.Ccjj = queryResult.getString(23);
                                position.Scdm = queryResult.getInt(7);
                                position.Zqdm = queryResult.getString(8);
                                position.cjsz = queryResult.getString(columnIndexes[1]);
                                position.totalloss = queryResult.getString(columnIndexes[2]);
                                position.totallbl = queryResult.getString(columnIndexes[3]);
                                position.Cbj = queryResult.getString(columnIndexes[6]);
                                position.Kyye = queryResult.getInt(columnIndexes[5]);

                                lst.add(position);
                            }
                            // app.lstStock is shared app state and is replaced by each non-null
                            // position reply.
                            app.lstStock = lst;
                        }

                        // An empty reply is passed on as well, so the child view clears its rows.
                        queryFragment.loadPositions(app.lstStock);
                    }else if(msg.obj instanceof StockInfo){
                        // A quote reply: redraw the book first, then require both code and name
                        // before updating contract text, code, name and market.
                        stockInfo = (StockInfo) msg.obj;
                        byte zqlb = stockInfo.zqlb;
                        if (getActivity() == null) {
                            return;
                        }
                        if (stockInfo != null) {
                            refreshBuySellList(stockInfo);
                        }

                        if (TextUtils.isEmpty(stockInfo.zqdm) || TextUtils.isEmpty(stockInfo.zqmc_qq)) {
                            return;
                        }
                        tv_contract.setText(stockInfo.zqdm + " " + stockInfo.zqmc_qq);
                        stockCode = stockInfo.zqdm;
                        stockName = stockInfo.zqmc_qq;
                        if (TextUtils.isEmpty("" + (int) stockInfo.market)) {
                            if (tv_contract.getText().toString().contains("000")) {
                                market = 2;
                            } else {
                                market = 1;
                            }
                        } else {
                            market = stockInfo.market;
                        }

                        // priceInitialized is not set true on this path, so every quote reply
                        // after a reset writes the default mode again: market 1 gets 五档即成剩撤,
                        // others 对方最优价格.
                        refreshPriceInfo(stockInfo);

                        if(!priceInitialized) {
                            if (market == 1) {
                                et_sub_price.setText("五档即成剩撤");
                            } else {
                                et_sub_price.setText("对方最优价格");
                            }
                        }
                        // The delayed submitOrder gives the price written just above time to
                        // settle and runs on the thread that handled this event.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                submitOrder();
                            }
                        },500);

                        // Saves the contract for initAdapter to restore and for loadStockInfo to
                        // check.
                        ZxStockInfo zxStockInfo = new ZxStockInfo();
                        zxStockInfo.name = stockInfo.zqmc_qq;
                        zxStockInfo.market = stockInfo.market;
                        zxStockInfo.zqdm = stockInfo.zqdm;
                        PreferenceHelper.getInstance(context).putString("hyinfo", new Gson().toJson(zxStockInfo));

                        // The favourite marker in the right menu is on only when the code is
                        // already in app.mZxStockInfos.
                        boolean isAddZx = false;
                        for (ZxStockInfo info : app.mZxStockInfos) {
                            if (TextUtils.equals(info.zqdm, stockInfo.zqdm)) {
                                isAddZx = true;
                                break;
                            }
                        }
                        if (getActivity() instanceof SubMainActivity) {
                            SubMainActivity activity = (SubMainActivity) getActivity();
                            if (activity != null && activity.rightMenuFragment != null) {
                                activity.rightMenuFragment.setFavorite(isAddZx);
                            }
                        }
                    }

                    // Runs for any arg1 10 reply, positions included.
                    refreshActivityTitle();
                } else if (msg.arg1 == 11) {
                    if (msg.obj instanceof StockListData) {
                        StockListData data = (StockListData) msg.obj;
                        // Only the first match of a code lookup is used; an empty list does
                        // nothing.
                        if (data.mStockInfos.size() > 0) {
                            String zqdm = data.mStockInfos.get(0).zqdm;
                            byte stockMarket = data.mStockInfos.get(0).market;
                            if (qsdm == 52) {
                                requestWarnInfo(zqdm, (int) stockMarket);
                            } else {
                                loadStockInfo(zqdm, stockMarket);
                            }
                        }
                    }
                } else if(msg.arg1 == 26){
                    dismissLoading();
                    // The reply object must be an Integer. It becomes max and the hint text of
                    // both quantity fields, and re-enables pushed book updates.
                    max = (Integer) msg.obj;
                    if (getActivity() ==null){
                        return;
                    }
                    if(app.isPurchase){
                        tv_sub_zdkm.setHint("最大可买:"+max);
                    }else{
                        tv_sub_zdkm.setHint("最大可卖:"+max);
                    }

                    if(useNewLayout){
                        if(app.isPurchase){
                            ed_sub_num.setHint("可买:"+max);
                        }else{
                            ed_sub_num.setHint("可卖:"+max);
                        }
                    }
                    initFlag = true;
                } else if (msg.arg1 == 19){
                    Object object = msg.obj;
                    if(object instanceof  RecordSet){
                        RecordSet ss = (RecordSet)object;

                        // Reads the first row only: code from column 8, market from column 7 and a
                        // message from column 19, shown when non-empty, then loads that quote.
                        ss.moveToFirst();

                        String code = ss.getString(8);
                        byte b = (byte) ss.getInt(7);
                        ss.getInt(20);
                        String xh = ss.getString(19);
                        if(!TextUtils.isEmpty(xh)){
                            showMessageDialog(xh);
                        }
                        loadStockInfo(code,b);

                    }
                }else if (msg.arg1 == 27){  //下单返回结果
                    // After an order result: clear the quantity, run submitOrder after 500 ms,
                    // show column 19 as a toast and rebuild the current tab's child.
                    ed_sub_num.setText("");

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            submitOrder();
                        }
                    },500);
                    if (getActivity() ==null){
                        return;
                    }

                    if(msg.obj instanceof  RecordSet){
                        RecordSet querydata = (RecordSet)msg.obj;
                        String string = querydata.getString(19) ;
                        querydata.getString(10);

                        Toast.makeText(context,string,Toast.LENGTH_LONG).show();
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        Fragment queryFragment = createChildFragment(curIndex);
                        ft.replace(R.id.fl_query, queryFragment);
                        ft.commit();
                    }

                } else if (msg.arg1 == 7 || msg.arg1 == 5 || msg.arg1 == 3) {
                    // Order, cancel and fill rows go to queryFragment, which createChildFragment
                    // sets only for tab 0.
                    if (msg.obj instanceof RecordSet) {
                        if (queryFragment != null) {
                            queryFragment.setOrders((RecordSet) msg.obj);
                        }
                    }
                } else if(msg.arg1 == 36 && msg.obj instanceof RecordSet){
                    RecordSet recordSet = (RecordSet) msg.obj;
                    DebugLog.logError(TAG,"handlerRecvMsg: 取试题信息成功" );
                    // Rebuilds the question list. For each row, getNumber(i) comes first, then
                    // field 682 gives the question number and field 685 the text, giving titles
                    // like "3、text".
                    questList.clear();
                    int questCount=recordSet.getCount();
                    for (int i = 0; i < questCount; i++) {
                        recordSet.getNumber(i);
                        int st=recordSet.getLength(682);
                        String text = recordSet.getText(685);
                        RiskCheckData checkData=new RiskCheckData();
                        checkData.questNo=st;
                        checkData.title=st+"、"+text;
                        questList.add(checkData);
                    }
                    sendRiskQuestions(protocalIndex);
                } else if(msg.arg1 == 37 && msg.obj instanceof RecordSet){
                    RecordSet recordSet = (RecordSet) msg.obj;
                    DebugLog.logError(TAG,"handlerRecvMsg: 取取答案信息成功" );
                    int resultCount=recordSet.getCount();
                    for (int i = 0; i < resultCount; i++) {
                        recordSet.getNumber(i);
                        String s = recordSet.getText(687);
                        // Choices are grouped four per question: rows 0-3 go to question 0 and
                        // rows 4-7 to question 1, so questList needs at least count / 4 entries.
                        int x = i / 4;
                        questList.get(x).chooseItem.add(s);
                    }
                    sendRiskAnswers(protocalIndex);
                } else if(msg.arg1 == 39 && msg.obj instanceof RecordSet){
                    DebugLog.logError(TAG,"handlerRecvMsg: 取试卷信息成功" );
                    //获取试卷
                    String volume = ((RecordSet) msg.obj).getText(693);
                    try {
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle=new Bundle();
                        bundle.putString("paper_title",volume);
                        bundle.putString("protical_index",protocalIndex);
                        bundle.putInt("from_where", 2);
                        bundle.putSerializable("paper_item", (Serializable) questList);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if(msg.arg1 == 0){
                    // Success: clears the quantity and shows the order number from field 193.
                    ed_sub_num.setText("");


                    String showInfo = "";
                    RecordSet recordSet = (RecordSet) msg.obj;
                    showInfo = recordSet.getText(193);

                    Toast.makeText(getActivity(), "委托成功,委托编号:" + showInfo, Toast.LENGTH_SHORT).show();

                } else if(msg.arg1 == 2){
                    if (msg.obj instanceof RecordSet) {
                        RecordSet recordSet = (RecordSet) msg.obj;
                        // A suitability result. Empty errorInfo sends bean at once. Empty
                        // buttonFlag, or flag other than "1" without a second button, shows the
                        // confirm-then-send dialog. Flag "1" shows text that only dismisses.
                        // Otherwise showResultDialog decides.
                        String buttonFlag=recordSet.getText(433);
                        String button0=recordSet.getText(1854);
                        String button1=recordSet.getText(1855);
                        String errorInfo=recordSet.getText(559);
                        String riskLevelId=recordSet.getText(1856);
                        String riskLevel=recordSet.getText(1857);
                        String expireDate=recordSet.getText(1862);

                        if(TextUtils.isEmpty(errorInfo)){
                            if(bean != null) {
                                app.mTradegpNet.sendOrder(bean, 0, price_flag);
                            }
                            return;
                        }
                        if(TextUtils.isEmpty(buttonFlag)){
                            showOrderConfirm(errorInfo);
                            return;
                        }else if(TextUtils.isEmpty(button1)){
                            if ("1".equals(buttonFlag)) {
                                showMessageDialog2(errorInfo);
                            } else{
                                showOrderConfirm(errorInfo);
                            }
                            return;
                        }
                        if ("1".equals(buttonFlag)) {
                            showContentDialog(errorInfo, button1);
                        } else{
                            showResultDialog(button0, errorInfo, button1, riskLevelId, riskLevel, expireDate);
                        }
                    }
                }
                break;
            case 101: // 行情推送的买卖5档
                // Pushed books are drawn only after an arg1 26 reply has set initFlag, and never
                // between resetQuote and that reply.
                if (initFlag && msg.arg1 == 10) {
                    if (msg.obj instanceof StockInfo) {
                        stockInfo = (StockInfo) msg.obj;
                        if (stockInfo != null) {
                            refreshBuySellList(stockInfo);
                        }
                    }
                }
                break;
            case 102:
                ed_sub_num.setText("");
                // Clears the quantity; an arg1 of 2 also resends bean with the field price_flag.
                if (msg.arg1 == 2) {
                    if(bean != null) {
                        app.mTradegpNet.sendOrder(bean, 0, price_flag);
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * 查询行情
     */
    public void queryStockData(String zqdm, byte market) {
        app.mHqNet.setHandler(handler);
        QuoteRequests.requestMarketCode(app.mHqNet, market, zqdm);
    }

    /**
     * The handler is set on the quote connection while the request itself goes out on the trade
     * connection, carrying account, password, code, market and side (1 buy, 2 sell).
     */
    public void requestWarnInfo(String zqdm, int market) {
        app.mHqNet.setHandler(handler);
        WarnBean warnBean = new WarnBean();
        warnBean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        warnBean.Pwd = app.gpAccountInfo.mBasicInfo.PassWord;
        warnBean.zqdm = zqdm;
        warnBean.market = market;
        warnBean.mmlb = app.isPurchase ? 1 : 2;
        app.mTradegpNet.sendWarnSetting(warnBean);
    }

    /**
     * A position tapped in the lower list: no new list while it loads, and the price is set again.
     */
    @Override
    public void selectStock(String code, byte market) {
        // needRefresh stays false afterwards until a reload path sets it true again.
        needRefresh = false;
        loadStockInfo(code, market);
        priceInitialized = false;
    }

    /**
     *
     *查询股票信息
     */
    public void loadStockInfo(String zqdm, byte market) {
        if (getActivity() == null) {
            return;
        }
        if(app.isGpLogin && !isHidden()) {
            String hyinfo = app.spUtils.getString2("hyinfo");
            if (!TextUtils.isEmpty(hyinfo)) {
                ZxStockInfo zxStockInfo = new Gson().fromJson(hyinfo, ZxStockInfo.class);
                if (!TextUtils.isEmpty(zxStockInfo.zqdm)) {
                    showLoading("请求数据,请稍后...");
                    queryStockData(zqdm, market);
                }

                if (needRefresh) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Fragment queryFragment = createChildFragment(curIndex);
                    ft.replace(R.id.fl_query, queryFragment);
                    ft.commit();
                }
            }
        }
    }

    public static void hideKeyboard(View view) {
        // 隐藏软键盘
        InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides only when the input method manager reports it is active.
        if (inputManager.isActive()) {
            inputManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }
    }

    /**
     * Builds the child for a tab with its sub_child_type (100 positions, 7 cancel, 5 orders, 3
     * fills). Only the positions child is stored in queryFragment, and the cancel child also gets
     * code, name and the buy/sell text.
     */
    private BaseFragment createChildFragment(int type) {
        Bundle param = new Bundle();
        switch (type) {
            case 0: // 持仓
                param.putInt("sub_child_type", 100);
                param.putString("hyname",stockName);
                PositionFragment ZCDFragment = PositionFragment.newInstance(this, param, market);
                queryFragment = ZCDFragment;
                return ZCDFragment;
            case 1: // 撤单
                param.putInt("sub_child_type", 7);
                param.putString("HYDM",stockCode);
                param.putString("hyname",stockName);
                param.putString("MMLB",""+btn_sub_mr.getText().toString().trim());
                PositionFragment CDFragment = PositionFragment.newInstance(this, param, market);
                return CDFragment;
            case 2: // 委托
                param.putInt("sub_child_type", 5);
                PositionFragment WTFragment = PositionFragment.newInstance(this, param, market);
                return WTFragment;
            case 3: // 成交
                param.putInt("sub_child_type", 3);
                PositionFragment CJFragment = PositionFragment.newInstance(this, param, market);
                return CJFragment;
            default:
                break;
        }

        // Any other type falls back to a positions child that is not stored in queryFragment.
        param.putInt("sub_child_type", 100);
        PositionFragment fragment = PositionFragment.newInstance(this, param, market);

        return fragment;
    }

    /**
     * Maps the mode label to its code with the placeOrder table; empty or unmatched text gives
     * "0", the same code the price panel uses.
     */
    private String resolvePriceMode() {
        String retFlg="04";
        if (et_sub_price.getText().toString().trim().contains("对方最优价格")) {
            retFlg = "01";
        } else if (et_sub_price.getText().toString().trim().contains("本方最优价格")) {
            retFlg = "02";
        } else if (et_sub_price.getText().toString().trim().contains("即时成交剩余撤销")) {
            retFlg = "03";
        } else if (et_sub_price.getText().toString().trim().contains("五档即成剩撤")) {
            retFlg = "04";
        } else if (et_sub_price.getText().toString().trim().contains("全额成交或撤销")) {
            retFlg = "05";
        } else if (et_sub_price.getText().toString().trim().contains("五档即成剩撤")) {
            retFlg = "04";
        } else if (et_sub_price.getText().toString().trim().contains("五档即成剩转限价")) {
            retFlg = "06";
        } else {
            retFlg="0";
        }
        return retFlg;
    }

    @Override
    public void refresh() {
        needRefresh = true;
        // Unlike the other reload paths, this keeps the chosen price mode across a refresh.
        priceInitialized = true;
        loadStockInfo(stockCode, market);
    }

    /**
     * Repacks an event into a Message: the event's arg1 becomes what, arg3 becomes arg1, and arg2
     * and obj are copied. Example: notify 0, arg1 100, arg2 145, arg3 26 becomes what 100, arg1
     * 26, the maximum-quantity branch.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageParams p) {

        int notifyID = p.getWhat();
        int cmd = p.getArg1();
        int ret = p.getArg3();
        Object object = p.getObj();

        Message message = new Message();

        message.arg1 = ret;
        message.arg2 = p.getArg2();
        message.obj = object;
        message.what = cmd;

        DebugLog.logInfo(TAG,"onEvent--->type:" + notifyID + "--->[" + cmd + "," + ret + "]");

        switch (notifyID) {
            // Type 0 is handled only with arg2 145 and type 1 only with arg2 146; everything else
            // is dropped.
            case 0: // 查询返回
                if (p.getArg2() == 145) {
                    //处理返回结果
                    handleResultMessage(message);

                }
                break;
            case 1: // 查询返回
                if (p.getArg2() == 146) {
                    //处理返回结果
                    handleResultMessage(message);
                }
                break;
            default:
                break;
        }
    }

}
