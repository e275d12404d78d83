/*
 * Drives an order-entry screen. Typing in the code box runs a code search whose results fill a
 * pick list; picking a result, or receiving a TextValue event from the position tab, saves the
 * contract to preferences and requests its quote. Quotes arrive in onStockAction, which fills the
 * bid, ask, price and change fields and, when isInputCode is false, copies the current price into
 * the price box. The four order buttons copy code, price and quantity into one reused
 * QueryRequestParams for OrderPresenter. A bottom RadioGroup switches four child fragments in one
 * container under a sliding cursor.
 */
package app.order.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Matrix;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockItemData;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.constant.Constants;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DecimalUtil;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.PreferenceHelper;
import com.sellalia.utils.StringUtils;

import app.order.model.TextValue;
import app.trade.presenter.OrderPresenter;
import app.order.request.QueryRequestParams;
import app.trade.view.OrderView;
import app.ui.market.listener.StockActionListener;
import app.ui.market.listener.StockListListener;
import app.quote.stock.StockPresenter;
import cn.feng.skin.manager.ThemeManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as OrderView for the order presenter, StockListListener for search results and
 * StockActionListener for quote updates; findViews must run before initAdapter, since initTabs
 * uses rgTab, which is looked up there.
 */
public class OrderEntryFragment extends BaseFragment implements OrderView, StockListListener, StockActionListener {

    private static final String TAG = OrderEntryFragment.class.getSimpleName();

    // 横线:用来做动画
    private ImageView ivCursor;
    /**
     * Width in pixels of one tab, set in initBase as screenWidth divided by the tab count and used
     * as the step of the cursor slide.
     */
    private int tabWidth = 0;
    /**
     * Its length sets the number of radio buttons and the tab width, and it must match the size of
     * tabFragments, because a checked id is used as an index into that list.
     */
    private String[] tabTitles = {"持仓", "撤单", "委托", "成交"};
    /**
     * Left inset in pixels that centres the cursor image inside the first tab.
     */
    private int cursorOffset = 0;
    private int cursorWidthDp = 60;
    /**
     * Index of the tab whose fragment is shown; -1 until the first check, which tells
     * TabChangeListener there is no fragment to hide yet.
     */
    private int currentTab = -1;
    private List<Fragment> tabFragments = new ArrayList<>();

    //金额
    private List<TextView> moneyLabels = new ArrayList<>();

    private LinearLayout llFourKey;
    private LinearLayout llOrderOper;
    private LinearLayout llCodeTable;
    private ListView lvCode;

    private EditText etCode;
    private TextView tvBuyPrice;
    private TextView tvBuyNum;
    private TextView tvSellPrice;
    private TextView tvSellNum;

    // 行情信息
    private TextView tvHqInfo3;
    private TextView tvHqInfo5;
    private TextView tvHqInfo7;
    private TextView tvHqInfo8;
    private TextView tvHqInfo9;
    private TextView tvHqInfo10;

    // 现价 涨跌 涨幅
    private TextView tvNowPrice;
    private TextView tvChangeAmount;
    private TextView tvChangePercent;


    private EditText etPrice;
    private TextView tvPriceDel;
    private TextView tvPriceAdd;

    private EditText etHand;
    private TextView tvHandDel;
    private TextView tvHandAdd;

    private Button btnBuyOpen;
    private Button btnSellOpen;
    private Button btnBuyFlat;
    private Button btnSellFlat;

    // 底部tab
    private RadioGroup rgTab;

    private GenericListAdapter<StockInfo> stockAdapter = null;
    private OrderPresenter presenter = null;
    private StockPresenter<OrderEntryFragment> searchPresenter = null;
    /**
     * Reset to true after each direct lookup in onStockListChanged.
     */
    private boolean pendingCodeLookup = true;//true: 输入变化时显示代码列表; false: 由持仓点击填入代码后查行情
    /**
     * One request object reused by every order click; each click overwrites every field it uses
     * before submitting.
     */
    private QueryRequestParams orderParams = new QueryRequestParams();
    /**
     * Decimal count used by the price plus and minus keys; copied from priceTimes only when a
     * quote arrives with isInputCode false, so it stays 0 until the first such quote.
     */
    private int priceDecimals;

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_order_qh;
    }

    /**
     * Example: a 1080 px screen gives tabWidth 270; if 60 dp is 180 px, the offset is (270 - 180)
     * / 2 = 45, so the cursor starts centred under the first tab.
     */
    private void initBase() {//tab 下划线
        ivCursor = rootView.findViewById(R.id.cursor);
        tabWidth = screenWidth / tabTitles.length;
        cursorOffset = (int) ((tabWidth - DensityUtils.dpToPx(context, cursorWidthDp)) / 2f);
        Matrix matrix = new Matrix();
        matrix.postTranslate(cursorOffset, 0);
        ivCursor.setImageMatrix(matrix);
    }

    /**
     * Builds the pick list shown while a code is typed; each row shows code, name and market
     * number, and a tap goes to onStockItemClick.
     */
    private void initStockList() {//股票列表
        llOrderOper = rootView.findViewById(R.id.ll_order_oper);
        llCodeTable = rootView.findViewById(R.id.ll_code_table);
        lvCode = rootView.findViewById(R.id.lv_code);
        //股票输入框 代码  首字母等变化时
        stockAdapter = new GenericListAdapter<StockInfo>(context, R.layout.ql_item_listview_code) {
            @Override
            protected void convert(ViewHolder viewHolder, StockInfo item) {
                viewHolder.setText(R.id.tv_code, item.zqdm);
                viewHolder.setText(R.id.tv_name, item.zqmc);
                viewHolder.setText(R.id.tv_market, String.valueOf(item.market));
            }
        };
        lvCode.setAdapter(stockAdapter);
        lvCode.setOnItemClickListener(onStockItemClick);
    }

    private void initFragments() {
        // Clearing first keeps exactly four entries if setup runs again; the order here must match
        // tabTitles, because a checked radio id indexes this list.
        tabFragments.clear();
        tabFragments.add(new PositionFragment());            // 持仓
        tabFragments.add(TabFragmentFactory.create(0)); // 撤单
        tabFragments.add(TabFragmentFactory.create(1)); // 委托
        tabFragments.add(TabFragmentFactory.create(2)); // 成交
    }

    private void initTabs() {
        initFragments();
        // 设置单选按钮
        final ColorStateList colorStateList = ThemeManager.getInstance().getColorStateList(R.color.text_main_red_selector);
        int tabCount = tabTitles.length;
        for (int i = 0; i < tabCount; i++) {
            RadioButton rb = new RadioButton(context);
            // The id equals the index, so the checkedId handed to TabChangeListener can be used
            // directly as a tabFragments index and as the cursor position multiplier.
            rb.setId(i);
            rb.setButtonDrawable(android.R.color.transparent);
            rb.setGravity(Gravity.CENTER);
            rb.setText(tabTitles[i]);
            rb.setTextColor(colorStateList);
            rb.setTextSize(18);
            // Each button takes an equal share of the screen width; -1 is MATCH_PARENT for the
            // height.
            rgTab.addView(rb, screenWidth / tabCount, -1);
        }
        rgTab.setOnCheckedChangeListener(new TabChangeListener());
        // initBase must run before selectTab, because checking the first button fires
        // TabChangeListener, which animates ivCursor using tabWidth.
        initBase();
        selectTab(0);
    }

    /**
     * 在输入框中添加 股票代码或名称
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TextValue value) {
        if (TextUtils.isEmpty(value.value)) {
            return;
        }
        // The flag is cleared before setText, because setText triggers codeWatcher, and the search
        // result must then be used as a direct quote lookup instead of opening the pick list.
        pendingCodeLookup = false;
        etCode.setText(value.value);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so neither presenter receives events while the
        // fragment is paused.
        presenter.unregisterEventBus();
        searchPresenter.unregisterEventBus();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.registerEventBus();
        // A price query is issued on every resume.
        presenter.queryPrice();
        searchPresenter.registerEventBus();
    }

    @Override
    public void initAdapter() {
        // The presenters are created here, so onResume, which uses both, needs initAdapter to have
        // run first.
        presenter = new OrderPresenter(this);
        searchPresenter = new StockPresenter<>(this);

        initStockList();
        initTabs();
    }

    @Override
    public void findViews() {
        moneyLabels.add((TextView) rootView.findViewById(R.id.tv_money1));
        moneyLabels.add((TextView) rootView.findViewById(R.id.tv_money2));
        moneyLabels.add((TextView) rootView.findViewById(R.id.tv_money3));

        etCode = rootView.findViewById(R.id.et_code);
        // The watcher is attached once here; onStockItemClick detaches and reattaches it around
        // its own setText.
        etCode.addTextChangedListener(codeWatcher);

        tvBuyPrice = rootView.findViewById(R.id.tv_buy_price);
        tvBuyNum = rootView.findViewById(R.id.tv_buy_num);
        tvSellPrice = rootView.findViewById(R.id.tv_sell_price);
        tvSellNum = rootView.findViewById(R.id.tv_sell_num);

        //行情信息
        TextView tvHqInfo1 = rootView.findViewById(R.id.tv_hqinfo1);
        TextView tvHqInfo2 = rootView.findViewById(R.id.tv_hqinfo2);
        tvHqInfo3 = rootView.findViewById(R.id.tv_hqinfo3);
        TextView tvHqInfo4 = rootView.findViewById(R.id.tv_hqinfo4);
        tvHqInfo5 = rootView.findViewById(R.id.tv_hqinfo5);
        TextView tvHqInfo6 = rootView.findViewById(R.id.tv_hqinfo6);
        tvHqInfo7 = rootView.findViewById(R.id.tv_hqinfo7);
        tvHqInfo8 = rootView.findViewById(R.id.tv_hqinfo8);
        tvHqInfo9 = rootView.findViewById(R.id.tv_hqinfo9);
        tvHqInfo10 = rootView.findViewById(R.id.tv_hqinfo10);

        //现价   涨跌  涨幅
        tvNowPrice = rootView.findViewById(R.id.tv_now);
        tvChangeAmount = rootView.findViewById(R.id.tv_zd);
        tvChangePercent = rootView.findViewById(R.id.tv_zf);

        etPrice = rootView.findViewById(R.id.et_price);
        tvPriceDel = rootView.findViewById(R.id.tv_price_del);
        tvPriceAdd = rootView.findViewById(R.id.tv_price_add);
        // Both keys share one listener that branches on the view id.
        tvPriceDel.setOnClickListener(priceAdjustListener);
        tvPriceAdd.setOnClickListener(priceAdjustListener);

        etHand = rootView.findViewById(R.id.et_hand);
        tvHandDel = rootView.findViewById(R.id.tv_hand_del);
        tvHandAdd = rootView.findViewById(R.id.tv_hand_add);
        tvHandDel.setOnClickListener(handAdjustListener);
        tvHandAdd.setOnClickListener(handAdjustListener);

        llFourKey = rootView.findViewById(R.id.ll_main_fourkey);
        llFourKey.setVisibility(View.VISIBLE);
        // 4个按钮点击事件
        btnBuyOpen = rootView.findViewById(R.id.btn_buyOpen);
        btnSellOpen = rootView.findViewById(R.id.btn_SellOpen);
        btnBuyFlat = rootView.findViewById(R.id.btn_buyFlat);
        btnSellFlat = rootView.findViewById(R.id.btn_sellFlat);
        // All four order buttons share orderClickListener, which maps the view id to two flag
        // values.
        btnBuyOpen.setOnClickListener(orderClickListener);
        btnSellOpen.setOnClickListener(orderClickListener);
        btnBuyFlat.setOnClickListener(orderClickListener);
        btnSellFlat.setOnClickListener(orderClickListener);

        // 底部tab
        rgTab = rootView.findViewById(R.id.rl_tab);
    }

    /**
     * 根据Tab选中状态修改底部线的位置
     *
     * @param selectedIndex Tab的索引
     */
    private void selectTab(int selectedIndex) {
        // Checking the button fires TabChangeListener through the RadioGroup; checking a button
        // that is already checked fires nothing. Any exception is only logged.
        try {
            View view = rgTab.getChildAt(selectedIndex);
            if (view instanceof RadioButton) {
                RadioButton rb = (RadioButton) view;
                rb.setChecked(true);
            }
        } catch (Exception e) {
            DebugLog.logError(TAG, "changeIndex--->" + e.toString());
        }
    }

    @Override
    public void showOptions(List<String> words) {//上面的金额
        // Words fill the amount labels in order, first word to first label, so the list must not
        // have more entries than the three labels.
        int i = 0;
        for (String word : words) {
            moneyLabels.get(i).setText(word);
            i++;
        }
    }

    @Override
    public void showTip(String tip) {
        showMessageDialog(tip);
    }

    // 代码搜索结果返回后
    @Override
    public void onStockListChanged(List<StockInfo> list) {
        // A null or empty result hides the pick list and shows the order panel again.
        if (list == null || list.size() == 0) {
            llCodeTable.setVisibility(View.GONE);
            llOrderOper.setVisibility(View.VISIBLE);
            return;
        }
        DebugLog.logInfo(TAG, "showHq11Info--->size:" + list.size());
        if (!pendingCodeLookup) {//代码由持仓点击填入，直接查行情
            String code = etCode.getText().toString().trim();
            DebugLog.logInfo(TAG, "code--->" + code);
            for (StockInfo stockInfo : list) {
                DebugLog.logInfo(TAG, "zqdm--->" + stockInfo.zqdm);
                // Only an exact code match, ignoring case and surrounding spaces, is used; the
                // first match saves the contract and requests its quote, and when nothing matches
                // no quote is requested.
                if (code.equalsIgnoreCase(stockInfo.zqdm.trim())) {
                    rememberStock(stockInfo);
                    searchPresenter.requestQuote(stockInfo.market, stockInfo.zqdm);//查行情
                    break;
                }
            }
            // Restored whether or not a match was found, so the next typed change opens the pick
            // list again.
            pendingCodeLookup = true;
        } else {//显示代码列表供选择
            llCodeTable.setVisibility(View.VISIBLE);
            llOrderOper.setVisibility(View.GONE);
            stockAdapter.setData(list);
        }
    }

    /**
     * 输入代码 变化时的监听
     */
    private TextWatcher codeWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String code = s.toString();
            // Clearing the box hides the pick list and returns to the order panel without
            // searching.
            if (TextUtils.isEmpty(code)) {
                llCodeTable.setVisibility(View.GONE);
                llOrderOper.setVisibility(View.VISIBLE);
                return;
            }
            // Keeps the cursor at the end of the text after each change, including changes made
            // through setText.
            etCode.setSelection(code.length());
            // Every non-empty change starts a search; results come back through
            // onStockListChanged.
            searchPresenter.requestRaw(code, Constants.CODE_SEARCH_TYPE);
        }
    };


    /**
     * 选择股票列表对应的item
     */
    private AdapterView.OnItemClickListener onStockItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            llOrderOper.setVisibility(View.VISIBLE);
            llCodeTable.setVisibility(View.GONE);
            // The watcher is removed around setText so filling in the chosen code does not start a
            // new search and reopen the list; it is reattached before the quote request.
            etCode.removeTextChangedListener(codeWatcher);
            hideKeyboard(context, etCode);
            StockInfo stockInfo = stockAdapter.getItem(position);
            etCode.setText(stockInfo.zqdm);
            rememberStock(stockInfo);
            etCode.addTextChangedListener(codeWatcher);
            // Quote data for the chosen contract returns through onStockAction.
            searchPresenter.requestQuote(stockInfo.market, stockInfo.zqdm);
        }
    };

    /**
     * 点击 4个按钮 事件
     */
    private View.OnClickListener orderClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The code, price text and quantity text are stored in accountNo, beginDate and
            // endDate.
            orderParams.accountNo = etCode.getText().toString().trim();
            orderParams.beginDate = etPrice.getText().toString().trim();
            orderParams.endDate = etHand.getText().toString().trim();
            // The two flags encode the button: buy open gives pageIndex 0 and pageSize 0, sell
            // open 1 and 0, buy flat 0 and 1; any other id, here only sell flat, gives 1 and 1.
            switch (v.getId()) {
                case R.id.btn_buyOpen:
                    orderParams.pageIndex = 0;
                    orderParams.pageSize = 0;
                    break;
                case R.id.btn_SellOpen:
                    orderParams.pageIndex = 1;
                    orderParams.pageSize = 0;
                    break;
                case R.id.btn_buyFlat:
                    orderParams.pageIndex = 0;
                    orderParams.pageSize = 1;
                    break;
                default:
                    orderParams.pageIndex = 1;
                    orderParams.pageSize = 1;
                    break;
            }
            // The same params object is passed on every click, so its fields hold whatever the
            // latest click wrote.
            presenter.submitOrder(orderParams);
        }
    };

    /**
     * 信息变化了，更新UI
     */
    @Override
    public void onStockAction(boolean isInputCode, StockInfo stockInfo) {
        //买入价量和卖出价量
        StockItemData buyOut = StringUtils.buildPriceItem(context, stockInfo.buy, stockInfo.yesterday, stockInfo.priceTimes, 0);
        // Bid and ask prices are coloured against yesterday's price, with priceTimes passed on as
        // the scaling argument.
        tvBuyPrice.setText(buyOut.stockItem);
        tvBuyPrice.setTextColor(buyOut.colorId);
        tvBuyNum.setText(String.valueOf(stockInfo.buyVol));

        StockItemData sellOut = StringUtils.buildPriceItem(context, stockInfo.sell, stockInfo.yesterday, stockInfo.priceTimes, 0);
        tvSellPrice.setText(sellOut.stockItem);
        tvSellPrice.setTextColor(sellOut.colorId);
        tvSellNum.setText(String.valueOf(stockInfo.sellVol));

        //现价   (包含颜色)
        StockItemData nowPrice = StringUtils.buildPriceItemByRef(context, stockInfo.now, stockInfo.yesterday, stockInfo.priceTimes, 0);
        tvNowPrice.setText(nowPrice.stockItem);
        tvNowPrice.setTextColor(nowPrice.colorId);
        // Flag -2 puts the down arrow and 0 the up arrow to the left of the price; -1 and any
        // other value leave whatever icon was set before.
        switch (nowPrice.compareFlag) {
            case -2:
                tvNowPrice.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.down, 0, 0, 0);
                break;
            case -1:
                break;
            case 0:
                tvNowPrice.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.up, 0, 0, 0);
                break;
        }

        // Only when isInputCode is false does the price box get the current price and the step
        // precision come from priceTimes; otherwise the typed price and the previous precision
        // stay.
        if (!isInputCode) {
            //委托价填入现价
            etPrice.setText(nowPrice.stockItem);
            etPrice.setSelection(nowPrice.stockItem.length());
            priceDecimals = stockInfo.priceTimes;
        }
        //涨跌
        StockItemData zdValue = StringUtils.buildSignedItem(context, stockInfo.zd, stockInfo.priceTimes, 0, true);
        tvChangeAmount.setText(zdValue.stockItem);
        tvChangeAmount.setTextColor(zdValue.colorId);
        // 涨幅
        StockItemData zfValue = StringUtils.buildSignedItem(context, stockInfo.zf, 2, 2, true);
        // The change percent is formatted with 2 for both scaling arguments, then given a percent
        // sign.
        StringBuilder sb = new StringBuilder(zfValue.stockItem);
        sb.append("%");
        tvChangePercent.setText(sb.toString());
        tvChangePercent.setTextColor(zfValue.colorId);

        StockItemData openPrice = StringUtils.buildPriceItemByRef(context, stockInfo.open, stockInfo.yesterday, stockInfo.priceTimes, 0);
        tvHqInfo3.setText(openPrice.stockItem);
        tvHqInfo3.setTextColor(openPrice.colorId);

        // The average uses a fixed 4 where the other prices use priceTimes.
        StockItemData rjValue = StringUtils.buildPriceItemByRef(context, stockInfo.average, stockInfo.yesterday, 4, 0);
        tvHqInfo5.setText(rjValue.stockItem);
        tvHqInfo5.setTextColor(rjValue.colorId);

        StockItemData zrjsjValue = StringUtils.buildPriceItemByRef(context, stockInfo.ZRJSJ, stockInfo.yesterday, stockInfo.priceTimes, 0);
        tvHqInfo7.setText(zrjsjValue.stockItem);
        tvHqInfo7.setTextColor(zrjsjValue.colorId);

        // Yesterday's price is the reference the other fields are coloured against, so it is
        // formatted without a colour.
        tvHqInfo8.setText(DecimalUtil.formatFloatScaled((float) stockInfo.yesterday, stockInfo.priceTimes, 0));

        StockItemData upprice = StringUtils.buildPriceItemByRef(context, stockInfo.upprice, stockInfo.yesterday, stockInfo.priceTimes, 0);
        tvHqInfo9.setText(upprice.stockItem);
        tvHqInfo9.setTextColor(upprice.colorId);

        StockItemData downprice = StringUtils.buildPriceItemByRef(context, stockInfo.downprice, stockInfo.yesterday, stockInfo.priceTimes, 0);
        tvHqInfo10.setText(downprice.stockItem);
        tvHqInfo10.setTextColor(downprice.colorId);
    }

    /**
     * Hides the soft keyboard for the window that holds the given view.
     */
    private void hideKeyboard(Context context, View view) {
        // 取消键盘
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Saves the chosen contract's market, code, name and priceTimes as Gson JSON in encrypted
     * preferences under one fixed key, so each call replaces the previous contract.
     */
    private void rememberStock(StockInfo stockInfo) {
        // 保存当前选中的合约信息
        ZxStockInfo zxStockInfo = new ZxStockInfo();
        zxStockInfo.market = stockInfo.market;
        zxStockInfo.zqdm = stockInfo.zqdm;
        zxStockInfo.name = stockInfo.zqmc;
        zxStockInfo.priceTimes = stockInfo.priceTimes;
        PreferenceHelper.getInstance(context).putEncryptedString("hyinfo", new Gson().toJson(zxStockInfo));

        // The host title is updated only when the activity is a SubMainActivity; in any other host
        // this step is skipped.
        if (getActivity() instanceof SubMainActivity) {
            ((SubMainActivity) getActivity()).setTitleIfChanged(stockInfo.zqmc, stockInfo.market);
        }
    }

    @Override
    public void hideLoading() {

    }

    @Override
    public void handleResultMessage(Message msg) {

    }

    @Override
    public void showLoading() {
    }

    /**
     * Switches child fragments by hiding and showing instead of replacing, so each tab fragment is
     * added once and keeps its state; PositionFragment reacts to these switches in
     * onHiddenChanged.
     */
    private class TabChangeListener implements RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // 平移动画
            TranslateAnimation animation = new TranslateAnimation(tabWidth * currentTab, tabWidth * checkedId, 0, 0);
            animation.setFillAfter(true);    // 动画终止时停留在最后一帧，不然会回到没有执行前的状态
            animation.setDuration(300);      // 动画持续时间
            // The slide runs from tabWidth times the old index to tabWidth times the new one; with
            // 270 px tabs, tab 1 to tab 3 goes from 270 to 810. On the first check currentTab is
            // -1, so it starts one tab width to the left.
            ivCursor.startAnimation(animation);

            // Re-checking the shown tab only replays the animation; the fragment work runs only on
            // a real change.
            if (currentTab != checkedId) {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                if (currentTab != -1) {
                    // 隐藏当前Fragment
                    transaction.hide(tabFragments.get(currentTab));
                }
                // A fragment is added to the container the first time its tab is shown, and after
                // that it is only shown.
                if (!tabFragments.get(checkedId).isAdded()) {
                    transaction.add(R.id.fl_query, tabFragments.get(checkedId));
                }
                // 显示需要切换的Fragment
                transaction.show(tabFragments.get(checkedId));
                // commitAllowingStateLoss lets the switch go ahead even after the fragment state
                // has been saved, where commit would throw.
                transaction.commitAllowingStateLoss();
                currentTab = checkedId;
            }
        }
    }

    // 委托价 + - 调整
    private View.OnClickListener priceAdjustListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String wtPrice = etPrice.getText().toString().trim();
            // An empty price box makes both keys do nothing.
            if (TextUtils.isEmpty(wtPrice))
                return;
            DebugLog.logDebug(TAG, "是数值 进行 + - :wtPrice--->" + wtPrice);
            switch (v.getId()) {
                case R.id.tv_price_del:
                    try {
                        // Minus first checks that the text parses: a zero price is left as is, and
                        // text that is not a number is replaced by a placeholder.
                        float value = Float.parseFloat(wtPrice);
                        if (value == 0) {
                            etPrice.setText(wtPrice);
                            return;
                        }
                    } catch (Exception e) {
                        etPrice.setText("- - - -");
                        return;
                    }
                    // Subtracts one step at priceDecimals decimals; plus, below, adds one step
                    // without the parse check.
                    wtPrice = DecimalUtil.subtractScaled(wtPrice, priceDecimals);
                    break;
                case R.id.tv_price_add:
                    wtPrice = DecimalUtil.addScaled(wtPrice, priceDecimals);
                    break;
            }
            etPrice.setText(wtPrice);
        }
    };

    private View.OnClickListener handAdjustListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String wtHand = etHand.getText().toString().trim();
            // Quantity steps in whole units; empty or non-integer text makes both keys do nothing.
            if (TextUtils.isEmpty(wtHand))
                return;
            int value = 0;
            try {
                value = Integer.parseInt(wtHand);
            } catch (Exception e) {
                return;
            }
            switch (v.getId()) {
                case R.id.tv_hand_del:
                    // Minus stops at exactly 1, so 1 stays 1 while 5 becomes 4.
                    if (value == 1) {
                        return;
                    }
                    value--;
                    break;
                case R.id.tv_hand_add:
                    value++;
                    break;
            }
            etHand.setText(String.valueOf(value));
        }
    };
}
