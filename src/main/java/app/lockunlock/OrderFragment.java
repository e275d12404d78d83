/*
 * Drives an options order-entry screen: it shows account funds, a five-level order book and the
 * latest quote, lets the user pick a contract, a price or price type and a quantity, then builds
 * orders and sends them through QuotePresenter, which reports back through the QuoteView methods.
 * The price text is the hub: every change passes through priceTextWatcher, which sets priceKind,
 * orderType, priceType and the FOK state that updatePrices, showOrderConfirm and submitOrder read
 * later. An order click flows through checkHandNum, confirmAndOrder (optional risk warning),
 * showOrderConfirm (which fixes direction, open/close and covered flags) and then submitOrder,
 * which may split the quantity into several requests counted down in showQuoteNotice.
 * onFirstUserVisible creates the presenter, the query fragments, the tab buttons and the
 * five-level adapter that the other handlers rely on, so it has to run before them.
 */
package app.lockunlock;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Matrix;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.sellalia.utils.StringUtils;
import cn.feng.skin.manager.ThemeManager;

import app.norvoza.OrderCancelFragment;
import app.norvoza.QueryResultFragment;
import app.trade.model.PositionItem;
import app.trade.presenter.QuotePresenter;
import app.trade.view.QuoteView;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.StatusEvent;
import androidx.fragment.app.Fragment;
import com.sellalia.common.bean.FiveDisc;
import com.sellalia.common.bean.OrderBean;
import com.sellalia.common.bean.PositionInfo;
import com.sellalia.common.bean.QuMaxAmount;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockItemData;
import com.sellalia.common.bean.TMenu;
import com.sellalia.common.bean.TypeTmenu;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.view.ContractSelectPopup;
import com.sellalia.common.view.OrderConfirmDialog;
import com.sellalia.common.view.PriceSelectPopup;
import com.sellalia.options.activity.ChooseContractActivity;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DecimalUtil;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.DialogUtils;

import trade.protocol.RecordSet;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * desc: 期权下单页面
 */
public class OrderFragment extends BaseFragment implements QuoteView {

    private static final String TAG = OrderFragment.class.getSimpleName();

    private LinearLayout topLayout;            //顶部资金布局
    private TextView totalAssetText;           //总资产
    private TextView availableFundText;        //可用资金
    private TextView riskText;                 //风险度
    public TextView contractText;             //合约代码
    private ImageView searchButton;            //搜索按钮
    private EditText handEdit;                //委托手数
    private TextView priceText;                //委托价格
    private LinearLayout priceAddLayout;       //委托价格，增
    private LinearLayout priceDelLayout;       //委托价格，减
    private TextView handAddText;              //委托手数，加
    private TextView handDelText;              //委托手数，减
    private TextView delUnitText;              //委托价格，减单位
    private TextView addUnitText;              //委托价格，加单位
    private TextView priceNowText;             //最新价格
    private TextView changeText;               //涨跌幅
    private TextView buyNumText;               //买开可用
    private TextView sellNumText;              //卖开可用
    private CheckBox fokCheckBox;             //FOK
    private ListView fiveDiscListView;        //五档盘口
    private TextView priceUpText;               //涨停价
    private TextView priceDownText;            //跌停价
    private LinearLayout order1Layout;        //下单按钮布局1
    private LinearLayout order2Layout;       //下单按钮布局2
    private LinearLayout order3Layout;       //下单按钮布局3
    private TextView buyPriceText;            //买价
    private TextView buyNameText;               //买名称
    private TextView sellPriceText;           //卖价
    private TextView sellNameText;       //卖名称
    private TextView positionPriceText;       //平仓价格
    private TextView positionNameText;    //平仓名称
    private LinearLayout threeKeyLayout;      //三键下单部分布局
    private LinearLayout traditionalLayout;  //传统下单部分布局
    private LinearLayout operLayout;        //下单布局
    private LinearLayout codeTableLayout;   //代码数据表格
    private ListView codeListView;          //合约列表
    private Button pcButton;               //平仓
    private Button kcButton;              //开仓
    private Button traditionalBuyButton;  //买入按钮
    private Button traditionalSellButton; //卖出按钮
    private CheckBox coveredCheckBox;    //备兑checkbox
    private RadioGroup tabGroup;         //查询页面切换radioGroup

    //点击填入价格使用
    private StockItemData nowPriceData;  //最新价数据
    private StockItemData upPriceData;   //涨停价数据
    private StockItemData downPriceData; //跌停价数据

    /**
     * Quantity of the current order; overwritten from handEdit by checkHandNum and handClick, then
     * read by showOrderConfirm for the preview and by submitOrder for the request size and the
     * split count.
     */
    private int handNum = 1; //委托数量
    private StockInfo stockInfo; //行情数据

    /**
     * Price sent with the order; showOrderConfirm sets it from the buy or sell label text just
     * before submitOrder reads it, and priceTextWatcher and entrustPriceClick also overwrite it.
     */
    private String entrustPrice = ""; //委托价格
    /**
     * Mirrors the current text of priceText after each priceTextWatcher run, so it holds either a
     * numeric price or a price-type name; entrustPriceClick and the confirmation preview branch on
     * it.
     */
    private String priceType = "";//委托价格类型
    /**
     * True when the current price text is numeric or one of the four named prices; the FOK
     * checkbox is shown and its listener acts only while this is true.
     */
    private boolean isSpecialPrice = false; //是否可勾选FOK的价格
    private List<FiveDisc> fiveDiscs = new ArrayList<>();  //五档盘口数据
    private GenericListAdapter<FiveDisc> fiveDiscAdapter;  //五档盘口适配器

    private ImageView cursorImage;       //查询页面切换游标
    private int cursorOffset = 0;        //游标偏移量
    private int cursorWidthDp = 60;      //游标宽度dp
    private int activeTab = -1;          //当前选中的查询页面
    private int tabWidth = 0;            //tab宽度
    private String[] tabTitles = {"持仓", "撤单", "委托", "成交"}; //查询页面tab标题

    private String contractName = ""; //合约名称
    private String contractCode = ""; //合约代码
    /**
     * Written by showOrderConfirm from the clicked order type and read by submitOrder, so the
     * confirm step must run before submitting.
     */
    public int entrustType = 1; //委托类型 (1=买, 2=卖)
    private int openCloseFlag = 1;//开平标志 (1=开 2=平)
    public int marketType = 18; //行情市场
    private int market = 0; //交易市场
    private String shareholderAccount = "";//股东账号
    private boolean coveredFlag = false;//是否备兑
    private int hedgeFlag = 0;//持仓备兑标识 (1=备兑)
    /**
     * Set by priceTextWatcher from the price text: 1 for numbers and the counter-price, 2 to 4 for
     * the other named prices, and 6 to 8 or 20 to 24 for the market types; 6, 7 and 8 turn off
     * order splitting.
     */
    private int orderType = 1;//价格类别
    private int fokFlag = 0;//fok标志(1表示勾选)
    private int priceKind = 0;//价格类型(0=对手价,1=挂单价,2=涨停价,3=跌停价,4=最新价)
    private boolean isNumericInput; //委托价格是否为数值

    private List<TextView> priceTextViews = new ArrayList<>();//总资产、可用资金、风险度
    /**
     * Tells showQuoteName which label the next quantity reply belongs to; getMaxAmount sets it
     * from its argument and showQuoteName clears it after filling the buy label.
     */
    private boolean isBuy = true;//是否为买开查询  //true买开，false卖开
    /**
     * Stays true in the shown code, so loadDefaultPrice applies the stored defaults on every call;
     * when set to false, the next call only re-arms it.
     */
    private boolean needDefaultPrice = true; //是否加载默认价格设置
    private List<Fragment> fragments = new ArrayList<>();

    public int positionType;//平仓类型(0=无仓位 3=买入平仓 4=卖出平仓)

    private String hyType;   //合约类型(C 认购 P 认沽)
    private boolean isKcMode = true; //是否是开仓模式

    private StockInfo stockInfoCopy; //对手价、挂单价加减使用的行情副本

    private String unitMargin = ""; //合约单位保证金
    private String expireDate;  //合约到期日
    private String positionCount;  //实际持仓张数
    private String deposit;  //占用保证金

    /**
     * Number of order replies still expected; submitOrder sets it to the number of requests sent
     * and showQuoteNotice counts it down to zero before reporting success.
     */
    private int pendingCount = 1;      //等待委托通知的笔数
    /**
     * Quantity per request when splitting is on; loadDefaultPrice reads it from preferences and
     * caps it at 10.
     */
    private int splitNum = 10;  //将当前委托数量拆分，每次委托数量
    private boolean isSpecialOrder = false; //是否为不能拆单的特殊委托

    /**
     * These four fields are filled by showQuoteMessage and only read by getRiskWarning.
     */
    private double preClosePrice;
    private int riskLevel;
    private String menuCode;
    /**
     * Menu list whose entries are matched by code against menuCode to find the reference value for
     * the risk check; loaded in onFirstUserVisible.
     */
    private TMenu tMenu;
    private boolean riskRemind = true; //是否弹出风险提示

    //上下滑动显示或隐藏顶部布局，点击切换查询页面
    private FrameLayout touchLayout;
    /**
     * Pointer position at ACTION_DOWN, compared with the ACTION_UP position to tell a vertical
     * swipe from a tap.
     */
    private float touchDownX, touchDownY;
    private float touchMoveY;

    private QuotePresenter presenter;


    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_order_qq;
    }



    /**
     * Binds every view from the inflated layout, then wires listeners and the contract list;
     * bindListeners must come after the lookups because it dereferences these fields.
     */
    @Override
    public void initViews() {
        titleText = rootView.findViewById(R.id.tv_title);
        topLayout = rootView.findViewById(R.id.ll_top);
        totalAssetText = rootView.findViewById(R.id.tv_zzc);
        availableFundText = rootView.findViewById(R.id.tv_kyzj);
        riskText = rootView.findViewById(R.id.tv_fxd);
        // The order here (total assets, available funds, risk) is the order in which
        // showQuoteCodes writes the presenter's list, so both must stay aligned.
        priceTextViews.add(totalAssetText);
        priceTextViews.add(availableFundText);
        priceTextViews.add(riskText);

        contractText = rootView.findViewById(R.id.tv_contract);
        searchButton = rootView.findViewById(R.id.tbt_search);
        handEdit = rootView.findViewById(R.id.et_hand);
        priceText = rootView.findViewById(R.id.tv_price);
        priceAddLayout = rootView.findViewById(R.id.ll_price_add);
        priceDelLayout = rootView.findViewById(R.id.ll_price_del);
        handAddText = rootView.findViewById(R.id.tv_hand_add);
        handDelText = rootView.findViewById(R.id.tv_hand_del);
        delUnitText = rootView.findViewById(R.id.tv_del_unit);
        addUnitText = rootView.findViewById(R.id.tv_add_unit);
        priceNowText = rootView.findViewById(R.id.tv_price_now);
        changeText = rootView.findViewById(R.id.tv_fd);
        buyNumText = rootView.findViewById(R.id.tv_buy_num);
        sellNumText = rootView.findViewById(R.id.tv_sell_num);
        fokCheckBox = rootView.findViewById(R.id.cb_fok);
        fiveDiscListView = rootView.findViewById(R.id.lv_five);
        priceUpText = rootView.findViewById(R.id.tv_price_up);
        priceDownText = rootView.findViewById(R.id.tv_price_down);
        order1Layout = rootView.findViewById(R.id.ll_order1);
        order2Layout = rootView.findViewById(R.id.ll_order2);
        order3Layout = rootView.findViewById(R.id.ll_order3);
        threeKeyLayout = rootView.findViewById(R.id.ll_main_threekey);
        buyPriceText = rootView.findViewById(R.id.tv_bPrice);
        buyNameText = rootView.findViewById(R.id.tv_cName1);
        sellPriceText = rootView.findViewById(R.id.tv_sPrice);
        sellNameText = rootView.findViewById(R.id.tv_cName2);
        positionPriceText = rootView.findViewById(R.id.tv_cPrice);
        positionNameText = rootView.findViewById(R.id.tv_cName3);
        traditionalLayout = rootView.findViewById(R.id.ll_main_traditional);
        kcButton = rootView.findViewById(R.id.btn_kc);
        pcButton = rootView.findViewById(R.id.btn_pc);
        traditionalBuyButton = rootView.findViewById(R.id.btn_traditional_buy);
        traditionalSellButton = rootView.findViewById(R.id.btn_traditional_sell);
        coveredCheckBox = rootView.findViewById(R.id.cb_covered);
        // Keeps the sell-open label in step with the covered checkbox; unchecking it elsewhere
        // resets the label to 卖开 through this listener.
        coveredCheckBox.setOnCheckedChangeListener(coveredChangeListener);
        tabGroup = rootView.findViewById(R.id.rl_tab);
        bindListeners();
        initCodeTable();
    }

    //选择具体的合约进行下单
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PositionItem position) {//点击了我的持仓
        // Events without position data are ignored outright.
        if (position.positionInfo == null) return;

        // Index 1 marks a tap on a holding: the screen switches to that contract and re-queries
        // its quote; any other index only refreshes the position-dependent buttons for the
        // contract already shown.
        if (position.index == 1) {//点击持仓

            DebugLog.logInfo(TAG, "onClickPosition--->合约名称:" + position.positionInfo.hyName + "hydm:" + position.positionInfo.hydm);

            this.titleText.setText(position.positionInfo.hyName);
            this.contractText.setText(position.positionInfo.hydm);
            this.market = position.positionInfo.tradeMarket;
            // Trading market 1 maps to quote market 18 and anything else to 19; stockItemClick and
            // onFirstUserVisible apply the reverse mapping, 18 to 1 and anything else to 2.
            if (market == 1) {
                this.marketType = 18;
            } else {
                this.marketType = 19;
            }

            // The shareholder account is looked up per trading market, so it must be refreshed
            // after market changes.
            this.shareholderAccount = app.qqAccountInfo.getAccount(this.market);
            DebugLog.logDebug(TAG, "交易市场:" + market + " 股东账号:" + shareholderAccount);

            presenter.queryQuote(this.marketType, position.positionInfo.hydm);
            // Loading position info also resets and re-enables the covered checkbox by contract
            // type, and the explicit uncheck afterwards restores the plain sell-open label.
            loadPositionInfo(position.positionInfo);
            coveredCheckBox.setChecked(false);
        } else {
            loadPositionInfo(position.positionInfo);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with registerEventBus in onFirstUserVisible and onUserVisible, so events are only
        // handled while the fragment is showing.
        presenter.unregisterEventBus();
        // Clearing the shared price lets loadDefaultPrice fall back to the stored default price
        // name the next time the quote is applied.
        app.dishPrice="";
    }


    //获取风险提示
    private String getRiskWarning() {
        // Checks run in a fixed order and the first match wins: moneyness, then days to expiry,
        // then the contract's risk level; an empty string means no warning and lets the order go
        // straight to confirmation.
        String riskWarning = "";
        double yesterdayClosePrice = 0;//昨收盘价
        //从菜单中寻找当前合约对应的昨收盘价
        for (TypeTmenu typeTmenu : tMenu.menuList) {
            if (TextUtils.equals(typeTmenu.code, menuCode)) {
                yesterdayClosePrice = typeTmenu.yesterday;
                break;
            }
        }

        // For calls the change is taken from preClosePrice to the menu value: with yesterday 2.7
        // and preClosePrice 3.0, calcChangePercent gives -10.0, which meets the -10 threshold and
        // returns the warning.
        if (TextUtils.equals(hyType, "C")) {//认购
            DebugLog.logInfo("认购虚实度==" + calcChangePercent(yesterdayClosePrice, preClosePrice));
            if (calcChangePercent(yesterdayClosePrice, preClosePrice) <= -10) {
                return context.getResources().getString(R.string.order_risk_xs);
            }
        } else {//认沽
            DebugLog.logInfo("认沽虚实度==" + calcChangePercent(preClosePrice, yesterdayClosePrice));
            // For puts the arguments swap: preClosePrice 3.3 against a menu value of 3.0 gives
            // 10.0, which reaches the threshold; a preClosePrice of 0 makes the call case return 0
            // and never warn.
            if (calcChangePercent(preClosePrice, yesterdayClosePrice) >= 10) {
                return context.getResources().getString(R.string.order_risk_xs);
            }
        }

        // Both the expiry string and today's date string are parsed as integers and subtracted, so
        // they must be digit-only or parseInt throws.
        if (!TextUtils.isEmpty(expireDate)) {
            int dateInt = Integer.parseInt(expireDate);
            int leftDays = dateInt - Integer.parseInt(DateUtils.getTodayString());
            // A difference of 0 returns the due-today text; any other difference up to 5,
            // negatives included, returns the near-expiry text.
            if (leftDays <= 5) {
                if (leftDays == 0) {
                    return context.getResources().getString(R.string.order_risk_today_dq);
                } else {
                    return String.format(context.getResources().getString(R.string.order_risk_dq), 3);
                }
            }
        }

        // Any non-zero risk level read from the quote record triggers the last warning.
        if (riskLevel != 0) {
            return context.getResources().getString(R.string.order_risk_tz);
        }

        return riskWarning;
    }


    private void loadDefaultPrice() {
        DebugLog.logInfo(TAG, "---setDefaultPrice---");
        // Skips one call when the flag is off and re-arms it, so the next quote update applies the
        // defaults again.
        if (!needDefaultPrice) {
            needDefaultPrice = true;
            return;
        }

        // The stored price name falls back to the counter-price; a non-empty shared app.dishPrice
        // overrides the displayed text.
        priceType = app.spUtils.getString("dp_name");
        if (TextUtils.isEmpty(priceType)) {
            priceType = "对手价";
        }
        // Each setText fires priceTextWatcher, which recomputes priceKind and orderType; the
        // branch below runs afterwards, so its priceKind wins for the three names it lists, while
        // 涨停价 or 跌停价 keep the watcher's 2 or 3.
        priceText.setText(priceType);
        if (!TextUtils.isEmpty(app.dishPrice)) {
            priceText.setText(app.dishPrice);
        }
        if (TextUtils.equals(priceType, "对手价")) {
            priceKind = 0;
        } else if (TextUtils.equals(priceType, "挂单价")) {
            priceKind = 1;
        } else if (TextUtils.equals(priceType, "最新价")) {
            priceKind = 4;
        }

        // Default quantity from preferences, "1" when nothing is stored; it only fills the edit
        // box, and handNum is parsed from it later.
        String dpNumber = app.spUtils.getString("dp_number");
        if (TextUtils.isEmpty(dpNumber)) {
            dpNumber = "1";
        }
        handEdit.setText(dpNumber);

        // Stored split size defaults to "10" and is capped at 10, so a stored "25" becomes 10
        // while "5" stays 5; the value must parse as an integer.
        String dpIsSplit = app.spUtils.getString("dp_xj_divide_number_hushi");
        if (TextUtils.isEmpty(dpIsSplit)) {
            dpIsSplit = "10";
        }
        splitNum = Integer.parseInt(dpIsSplit);
        if (splitNum >= 10) {
            splitNum = 10;
        }

        // Defaults to showing risk warnings when the preference has never been saved.
        riskRemind = app.spUtils.getBoolean("is_risk_remind",true);
    }

    private void bindListeners() {
        rootView.findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        tabGroup.setOnCheckedChangeListener(new TabChangeListener());
        touchLayout = rootView.findViewById(R.id.fl_control);
        // A vertical swipe of at least 50 pixels hides or shows the funds header; anything shorter
        // counts as a tap that selects a query tab by horizontal position.
        touchLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                DebugLog.logInfo(TAG, "--------onTouch---------");
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                } else if (action == MotionEvent.ACTION_UP) {
                    DebugLog.logInfo(TAG, "downY:" + touchDownY + " moveY:" + touchMoveY);
                    touchMoveY = event.getY();
                    // Upward swipe: the finger ends 50 or more pixels above where it went down, so
                    // the header is hidden; the mirrored case shows it.
                    if (touchDownY - touchMoveY >= 50) {
                        topLayout.setVisibility(View.GONE);
                    } else if (touchMoveY - touchDownY >= 50) {
                        topLayout.setVisibility(View.VISIBLE);
                    } else {
                        //按点击位置切换查询页面
                        touchDownX = event.getX();
                        DebugLog.logInfo(TAG, "downX:" + touchDownX + " screenW:" + screenWidth);
                        // The width is cut into four equal bands matching the four tabs: with a
                        // width of 1080 each band is 270, so x = 600 falls in the third band and
                        // selects index 2; anything at or beyond three bands selects 3.
                        float quarter = screenWidth / 4;
                        int index = touchDownX >= 0 && touchDownX < quarter ? 0
                                : touchDownX >= quarter && touchDownX < quarter * 2 ? 1
                                : touchDownX >= 2 * quarter && touchDownX < quarter * 3 ? 2 : 3;
                        selectTab(index);
                    }
                }
                // Returning true consumes ACTION_DOWN, which is what lets this listener receive
                // the matching ACTION_UP.
                return true;
            }
        });
        contractText.setOnClickListener(contractPopupClick);
        searchButton.setOnClickListener(searchClick);
        // The price label shares searchClick, whose tv_price branch opens the price picker.
        priceText.setOnClickListener(searchClick);
        order1Layout.setOnClickListener(orderClick);
        order2Layout.setOnClickListener(orderClick);
        order3Layout.setOnClickListener(orderClick);
        traditionalBuyButton.setOnClickListener(tradeClick);
        traditionalSellButton.setOnClickListener(tradeClick);
        kcButton.setOnClickListener(kcPcClick);
        pcButton.setOnClickListener(kcPcClick);
        priceAddLayout.setOnClickListener(entrustPriceClick);
        priceDelLayout.setOnClickListener(entrustPriceClick);
        handAddText.setOnClickListener(handClick);
        handDelText.setOnClickListener(handClick);
        fokCheckBox.setOnCheckedChangeListener(fokCheckListener);
        rootView.findViewById(R.id.ll_price_now).setOnClickListener(quickPriceClick);
        priceUpText.setOnClickListener(quickPriceClick);
        priceDownText.setOnClickListener(quickPriceClick);
        // From here on every change to the price label, whether typed, picked or set in code,
        // reruns the watcher that recomputes price kind, order type and the buy/sell labels.
        priceText.addTextChangedListener(priceTextWatcher);
    }



    private GenericListAdapter<StockInfo> stockListAdapter = null;

    private void initCodeTable() {
        operLayout = rootView.findViewById(R.id.ll_oper);
        codeTableLayout = rootView.findViewById(R.id.ll_code_table);
        codeListView = rootView.findViewById(R.id.lv_code);
        // Rows show code, name and market of each match; tapping one is handled by stockItemClick.
        stockListAdapter = new GenericListAdapter<StockInfo>(context, R.layout.ql_item_listview_code) {
            @Override
            protected void convert(ViewHolder holder, StockInfo stockInfo) {
                holder.setText(R.id.tv_code, stockInfo.zqdm);
                holder.setText(R.id.tv_name, stockInfo.zqmc);
                holder.setText(R.id.tv_market, String.valueOf(stockInfo.market));
            }
        };
        codeListView.setAdapter(stockListAdapter);
        codeListView.setOnItemClickListener(stockItemClick);
    }

    private void initFiveDisc() {
        // Ten placeholder rows, sells from level 5 down to level 1 and then buys from level 1 to
        // level 5; updateFiveLevels rebuilds the list in the same order.
        fiveDiscs.add(new FiveDisc("卖5", null, ""));
        fiveDiscs.add(new FiveDisc("卖4", null, ""));
        fiveDiscs.add(new FiveDisc("卖3", null, ""));
        fiveDiscs.add(new FiveDisc("卖2", null, ""));
        fiveDiscs.add(new FiveDisc("卖1", null, ""));

        fiveDiscs.add(new FiveDisc("买1", null, ""));
        fiveDiscs.add(new FiveDisc("买2", null, ""));
        fiveDiscs.add(new FiveDisc("买3", null, ""));
        fiveDiscs.add(new FiveDisc("买4", null, ""));
        fiveDiscs.add(new FiveDisc("买5", null, ""));

        // A null price shows the dash placeholder in the up-price colour; otherwise the item's own
        // text and colour are used.
        fiveDiscAdapter = new GenericListAdapter<FiveDisc>(context, R.layout.ql_item_listview_five_disc, fiveDiscs) {
            @Override
            protected void convert(ViewHolder holder, FiveDisc fiveDisc) {
                holder.setText(R.id.tv_name, fiveDisc.label);
                TextView price = holder.getView(R.id.tv_price);
                price.setText(fiveDisc.price == null ? "- - - -" : fiveDisc.price.stockItem);
                price.setTextColor(fiveDisc.price == null ?
                        OrderFragment.this.getResources().getColor(R.color.ql_price_up) : fiveDisc.price.colorId);
                holder.setText(R.id.tv_num, !TextUtils.isEmpty(fiveDisc.volume) ? fiveDisc.volume : "- - - -");
                // Position 4 is the last sell row, so the divider separates the sell side from the
                // buy side.
                holder.getView(R.id.divider_line).setVisibility(holder.getPosition() == 4 ? View.VISIBLE : View.GONE);
            }
        };
        fiveDiscListView.setAdapter(fiveDiscAdapter);
        fiveDiscListView.setOnItemClickListener(fiveDiscItemClick);
    }


    private void initFragments() {
        // The list order must match tabTitles, because TabChangeListener uses the checked button
        // id directly as an index here: holdings, cancel, orders (query type 10) and trades (query
        // type 12).
        PositionFragment positionFragment = new PositionFragment();
        OrderCancelFragment orderCancelFragment = new OrderCancelFragment();
        Bundle cb_order = new Bundle();
        cb_order.putInt("query_child_type", 10);
        QueryResultFragment cb_orderFragment = QueryResultFragment.newInstance(cb_order);
        Bundle cb_deal = new Bundle();
        cb_deal.putInt("query_child_type", 12);
        QueryResultFragment cb_dealFragment = QueryResultFragment.newInstance(cb_deal);
        fragments.add(positionFragment);
        fragments.add(orderCancelFragment);
        fragments.add(cb_orderFragment);
        fragments.add(cb_dealFragment);
    }

    //点击五档价格填入委托价格
    private AdapterView.OnItemClickListener fiveDiscItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Copies the tapped level's price into the price label, which triggers the watcher; a
            // level without data copies the dash placeholder.
            if (fiveDiscs != null && fiveDiscs.size() != 0) {
                StockItemData stockItemData = fiveDiscs.get(position).price;
                String stockItem = stockItemData == null ? "- - - -" : stockItemData.stockItem;
                priceText.setText(stockItem);
            }
        }
    };

    //点击最新价、涨停价、跌停价填入委托价格
    private View.OnClickListener quickPriceClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Each quick price is only available after updateFiveLevels has built it; before that,
            // taps do nothing.
            if (id == R.id.ll_price_now) {
                if (nowPriceData != null) priceText.setText(nowPriceData.stockItem);
            } else if (id == R.id.tv_price_up) {
                if (upPriceData != null) priceText.setText(upPriceData.stockItem);
            } else if (id == R.id.tv_price_down) {
                if (downPriceData != null) priceText.setText(downPriceData.stockItem);
            }
        }
    };


    /**
     * Reads the direction, open/close and covered flags left by showOrderConfirm and the price
     * type and FOK state left by priceTextWatcher, so it must run after both.
     */
    private void submitOrder() {
        showLoading("委托中，请稍后...");
        OrderBean orderBean = new OrderBean();
        orderBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        orderBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        orderBean.gdzh = this.shareholderAccount;
        orderBean.hydm = this.contractCode;
        orderBean.market = this.market;
        orderBean.kpcFlag = this.openCloseFlag;
        orderBean.mmlb = this.entrustType;
        orderBean.wtPrice = this.entrustPrice;

        // bdFlag is only set when covered; otherwise it keeps the OrderBean default.
        if (this.coveredFlag) {
            orderBean.bdFlag = 1;
        }
        orderBean.jglb = this.orderType;
        orderBean.fokFlag = this.fokFlag;

        //如果是特殊的一些委托，就做特殊处理
        if (orderType == 6 || orderType == 7 || orderType == 8) {
            isSpecialOrder = true;
        } else {
            isSpecialOrder = false;
        }
        //如果没开启拆单或者是特殊委托，直接委托
        if (isSpecialOrder || !app.spUtils.getBoolean("dp_is_xj_divide", false)) {
            orderBean.wtNum = handNum;
            this.pendingCount = 1;
            presenter.submitOrder(orderBean);
        } else {
            //确定分成多少笔
            int times = handNum / splitNum;
            if (handNum % splitNum > 0) {
                times += 1;
            }
            this.pendingCount = times;
            //循环委托
            for (int i = 1; i <= times; i++) {
                orderBean.wtNum = splitNum;
                //如果是最后一笔且有余数
                if (i == times && handNum % splitNum > 0) {
                    orderBean.wtNum = handNum % orderBean.wtNum;
                }
                // The same OrderBean instance is changed and passed on each pass, with only wtNum
                // differing between requests.
                presenter.submitOrder(orderBean);
            }
        }
    }

    //校验委托手数
    private boolean checkHandNum() {
        // Blank input shows a prompt and fails; non-integer input fails silently and leaves
        // handNum unchanged; any integer passes, including zero or negatives.
        String handCount = handEdit.getText().toString().trim();
        if (TextUtils.isEmpty(handCount)) {
            showToast("请输入手数");
            return false;
        }
        try {
            handNum = Integer.parseInt(handCount);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    public void showStockList(List<StockInfo> stocks) {
        // An empty or null result hides the contract table and returns to the order panel;
        // otherwise the table replaces the panel until a row is picked.
        if (stocks == null || stocks.size() == 0) {
            codeTableLayout.setVisibility(View.GONE);
            operLayout.setVisibility(View.VISIBLE);
        } else {
            DebugLog.logInfo(TAG, "showHq11Info--->size:" + stocks.size());
            codeTableLayout.setVisibility(View.VISIBLE);
            operLayout.setVisibility(View.GONE);
            stockListAdapter.updateData(stocks);
        }
    }

    @Override
    public void showQuoteName(String marketType) {
        // The first reply fills the buy-open label and immediately asks for the sell-open
        // quantity; the second reply, with isBuy now false, fills the sell-open label.
        if (isBuy) {
            DebugLog.logDebug(TAG, "买开:" + marketType);
            buyNumText.setText("买开:" + marketType);
            presenter.submitMaxAmount(false); //卖开
            isBuy = false;
        } else {
            DebugLog.logDebug(TAG, "卖开:" + marketType);
            sellNumText.setText("卖开:" + marketType);
        }
    }

    private void loadPositionInfo(PositionInfo positionInfo) {
        DebugLog.logInfo(TAG, "加载仓位信息--->loadPositionsInfo");
        //备兑标识
        hedgeFlag = 0;
        // Contract, account and position figures are only replaced when a position exists;
        // otherwise the previous contract stays and only the buttons change.
        if (positionInfo.isHasPosition) {//有仓位
            this.contractName = positionInfo.hyName;
            this.contractCode = positionInfo.hydm;

            this.market = positionInfo.tradeMarket;
            this.shareholderAccount = positionInfo.gdzh;
            this.hyType = positionInfo.hyType;
            this.hedgeFlag = positionInfo.bdFlag;
            this.positionCount = positionInfo.sjcc;
            this.deposit = positionInfo.bzj;
        }
        DebugLog.logDebug(TAG, "----开始加载仓位信息-----" + positionInfo.hyType);
        // Button texts and positionType depend on the position's type and the covered flag just
        // set; the trade query then uses the current market, code and account.
        updateButtonStyle(positionInfo.isHasPosition, positionInfo.type);
        updateCoveredCheckBox(hyType);
        presenter.queryTrade(market,contractCode,shareholderAccount);
    }

    /**
     * 备兑关闭联动
     */
    private void updateCoveredCheckBox(String hyType) {
        // Only call contracts ("C") leave the checkbox enabled in the main colour; everything else
        // is greyed and disabled, and it is always unchecked first.
        int mainColor = ThemeManager.getInstance().getColor(R.color.ql_text_main);
        coveredCheckBox.setChecked(false);
        coveredCheckBox.setTextColor(TextUtils.equals(hyType, "C") ?
                mainColor : getResources().getColor(R.color.text_gray));
        coveredCheckBox.setEnabled(TextUtils.equals(hyType, "C"));
    }

    @Override
    public void showQuoteCodes(List<String> moneys) {
        DebugLog.logInfo(TAG, "---showMoneyInfo---");
        int index = 0;
        // Writes the first three entries of the reply into the three labels in their list order;
        // the reply must hold at least three entries.
        for (TextView textView : priceTextViews) {
            DebugLog.logInfo(TAG, moneys.get(index));
            textView.setText(moneys.get(index));
            index++;
        }
    }

    @Override
    public void updateStockPrice(boolean isInitiative, StockInfo stock) {
        // Only the best bid and ask, the latest price, the limit prices and the two scaling fields
        // are copied; adjustPrice steps this copy so the live quote stays untouched until the next
        // update replaces it.
        this.stockInfoCopy = new StockInfo();
        stockInfoCopy.ZRJSJ = stock.ZRJSJ;
        stockInfoCopy.priceTimes = stock.priceTimes;
        stockInfoCopy.now = stock.now; //最新价
        stockInfoCopy.sellprice[0] = stock.sellprice[0];
        stockInfoCopy.buyprice[0] = stock.buyprice[0];
        stockInfoCopy.upprice = stock.upprice;//涨停价
        stockInfoCopy.downprice = stock.downprice;//跌停价

        this.stockInfo = stock;
        // An initiative update only refreshes the order book; other updates also reset the price
        // step, default price and quantity, and the buy/sell labels.
        if (isInitiative) {
            updateFiveLevels(stock);
        } else {
            this.updateQuotePrices(stock);
        }

    }

    @Override
    public void showQuoteNotice(String message) {
        dismissLoading();
        // Each reply consumes one expected request; only when the last of a split order arrives is
        // the contract added to the watch list and success shown.
        pendingCount--;
        if (pendingCount == 0) {
            saveToWatchlist();
            showToast("委托成功");
        }
        // Re-checks the tab button that is currently active.
        selectTab(activeTab);
    }

    @Override
    public void showQuoteMessage(RecordSet quoteResult) {
        // Reads fixed column positions from the first record: 27 is parsed as a number, 36 as an
        // int, and 41, 28 and 42 are kept as strings.
        quoteResult.moveToFirst();
        String preClosePriceStr = quoteResult.getString(27);

        // A missing value becomes 0, which makes calcChangePercent return 0 and disables the
        // moneyness warning.
        if (TextUtils.isEmpty(preClosePriceStr)) {
            preClosePrice = 0;
        } else {
            preClosePrice = Double.parseDouble(preClosePriceStr);
        }

        riskLevel = quoteResult.getInt(36);
        expireDate = quoteResult.getString(41); //到期日
        menuCode = quoteResult.getString(28); //菜单代码
        unitMargin = quoteResult.getString(42);
        DebugLog.logDebug(TAG, "单位保证金:" + unitMargin);
    }

    @Override
    public void showQuoteCode(String inValid) {
        dismissLoading();
        showMessage(inValid);
    }

    @Override
    public QuMaxAmount getMaxAmount(boolean isBuy) {
        DebugLog.logInfo(TAG, "getQuMaxAmount--->isBuy:" + isBuy + " gdzh:" + this.shareholderAccount);
        // Stores which side is being asked for, so showQuoteName knows which label the reply
        // belongs to.
        this.isBuy = isBuy;
        String buyPrice = this.buyPriceText.getText().toString().trim();
        String sellPrice = this.sellPriceText.getText().toString().trim();
        // Without a shareholder account no request is built: both labels are reset to their bare
        // prefixes and null is returned.
        if (TextUtils.isEmpty(this.shareholderAccount)) {
            buyNumText.setText("买开:");
            sellNumText.setText("卖开:");
            return null;
        }

        QuMaxAmount quMaxAmount = new QuMaxAmount();
        quMaxAmount.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        quMaxAmount.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        quMaxAmount.market = market;
        quMaxAmount.jglb = this.orderType;
        quMaxAmount.fokFlag = this.fokFlag;
        quMaxAmount.bdFlag = this.coveredFlag ? 1 : 0;
        quMaxAmount.gdzh = this.shareholderAccount;
        quMaxAmount.hydm = this.contractCode;
        // Side 1 is buy and 2 is sell, and the price comes from the matching on-screen label, so
        // the labels must be current before this runs.
        quMaxAmount.mmlb = isBuy ? 1 : 2;
        quMaxAmount.wtPrice = isBuy ? buyPrice : sellPrice;

        //默认isBuy=true时为买
        return quMaxAmount;
    }

    //备兑勾选切换卖开按钮文字
    private CompoundButton.OnCheckedChangeListener coveredChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            DebugLog.logDebug(TAG, "是否备兑:" + isChecked);
            // Only changes the sell-open label; the covered flag itself is read from the checkbox
            // later in showOrderConfirm.
            if (isChecked) {
                sellNameText.setText("备兑开仓");
            } else {
                sellNameText.setText("卖开");
            }
        }
    };

    //格式化成交量
    private String formatVolume(long volume, short volUnit) {
        // A unit of 0 shows the raw volume; otherwise integer division drops the remainder, so
        // 2350 with a unit of 100 shows "23".
        if (volUnit == 0) {
            return String.valueOf(volume);
        }
        return String.valueOf(volume / volUnit);
    }

    //更新按钮的样式
    private void updateButtonStyle(boolean isHasPosition, int type) {
        // The preference selects the three-button layout when true or missing, otherwise the
        // traditional buy/sell layout.
        boolean isXuanYao = app.spUtils.getBoolean("entrust_btn_style",true);

        threeKeyLayout.setVisibility(isXuanYao ? View.VISIBLE : View.GONE);
        traditionalLayout.setVisibility(isXuanYao ? View.GONE : View.VISIBLE);
        if (isXuanYao) { //三键下单
            if (isHasPosition) {
                String btnText;
                // Type 0 is treated as a holding closed by selling (positionType 4) and any other
                // type as a short closed by buying (positionType 3); these values double as the
                // order types passed by orderClick.
                if (type == 0) { //持有
                    positionType = 4;
                    btnText = hedgeFlag == 1 ? "平备兑仓" : "卖平";
                } else { //做空
                    positionType = 3;
                    btnText = hedgeFlag == 1 ? "平备兑仓" : "买平";
                }
                positionNameText.setText(btnText);
            } else {
                positionType = 0;
                positionNameText.setText("平仓");
                positionPriceText.setText("无仓位");
            }

            buyNameText.setText("买开");
            sellNameText.setText(coveredCheckBox.isChecked() ? "备兑开仓" : "卖开");
            // Refreshes the three price labels for the new position type using the last stored
            // quote.
            updatePrices(this.stockInfo);
        } else { //传统下单
            // The traditional layout keeps whatever open or close mode was last chosen.
            setBuySellMode(isKcMode);
        }
    }

    /**
     * 设置是开仓还是平仓
     */
    private void setBuySellMode(boolean isKaiCang) {
        kcButton.setSelected(isKaiCang);
        pcButton.setSelected(!isKaiCang);
        traditionalBuyButton.setText(isKaiCang ? "买入开仓" : "买入平仓");
        traditionalSellButton.setText(isKaiCang ? "卖出开仓" : "卖出平仓");
    }



    @Override
    public void onEvent(StatusEvent status) {
        // Reacts only to a type-3 event carrying the exact string, and only while logged in,
        // visible and resumed; in that case it only writes a log line.
        if (status.getType() == 3 && status.getData() instanceof String
                && TextUtils.equals("DisconnectQQSucceed", (String) status.getData())
                && app.isTradeLogin && !isHidden() && resumed) {
            DebugLog.logError("=====");
        }
    }

    //保存到自选列表
    private void saveToWatchlist() {
        ZxStockInfo zxStockInfo = new ZxStockInfo();
        zxStockInfo.zqdm = this.contractCode;
        zxStockInfo.market = (byte) this.marketType;
        zxStockInfo.name = this.contractName;
        // Appends without checking for an existing entry, then saves the whole list as JSON under
        // "zx_data"; each successful order adds another entry.
        app.mZxStockInfos.add(zxStockInfo);
        app.spUtils.putString("zx_data", new Gson().toJson(app.mZxStockInfos));
    }

    /**
     * 根据最新的行情更新委托页面的价格单位、五档行情以及买价、卖价
     */
    private void updateQuotePrices(StockInfo stockInfo) {
        if (getActivity() == null || stockInfo == null) {
            return;
        }
        // The step label shown on both the plus and minus buttons is built by DecimalUtil from 1
        // and the quote's priceTimes.
        String unit = DecimalUtil.formatFloatScaled(1.0f, stockInfo.priceTimes, stockInfo.priceTimes);
        addUnitText.setText(unit);
        delUnitText.setText(unit);
        //刷新默认价格以及手数
        loadDefaultPrice();
        updateFiveLevels(stockInfo);
        updatePrices(stockInfo);
    }

    /**
     * 更新买价、卖价、平仓价
     */
    private void updatePrices(StockInfo stockInfo) {
        if (getActivity() == null) {
            return;
        }
        // Any kind outside 0 to 4, including the -1 the watcher sets for numeric and market-type
        // entries, leaves the labels as the watcher wrote them.
        if (priceKind < 0 || priceKind > 4 || stockInfo == null) return;
        String buyPrice = "- - - -", sellPrice = "- - - -", nowPrice = "- - - -";
        int ZRJSJ = stockInfo.ZRJSJ;
        // Buying at the counter-price pays the best ask and selling receives the best bid, so the
        // "buy" item is built from sellprice[0] and the "sell" item from buyprice[0].
        StockItemData buyPriceData = StringUtils.buildPriceItem(context, stockInfo.sellprice[0], ZRJSJ,
                stockInfo.priceTimes, stockInfo.priceTimes);
        StockItemData sellPriceData = StringUtils.buildPriceItem(context, stockInfo.buyprice[0], ZRJSJ,
                stockInfo.priceTimes, stockInfo.priceTimes);
        StockItemData nowPriceData = StringUtils.buildPriceItem(context, stockInfo.now, ZRJSJ,
                stockInfo.priceTimes, stockInfo.priceTimes);

        // Closing follows the side of the close: positionType 3 (buy to close) uses the buy price,
        // any other non-zero type uses the sell price.
        if (priceKind == 0) {//对手价
            buyPrice = buyPriceData.stockItem;
            sellPrice = sellPriceData.stockItem;
            if (positionType == 0) {
                nowPrice = "无仓位";
            } else if (positionType == 3) {
                nowPrice = buyPriceData.stockItem;
            } else {
                nowPrice = sellPriceData.stockItem;
            }
        } else if (priceKind == 1) {//挂单价
            // The resting price swaps sides, buying at the best bid and selling at the best ask,
            // and closing follows the same swap.
            buyPrice = sellPriceData.stockItem;
            sellPrice = buyPriceData.stockItem;
            if (positionType == 0) {
                nowPrice = "无仓位";
            } else if (positionType == 3) {
                nowPrice = sellPriceData.stockItem;
            } else {
                nowPrice = buyPriceData.stockItem;
            }
        } else if (priceKind == 2) {//涨停价
            // Limit-up and limit-down prices are one value for both sides and for closing.
            buyPrice = DecimalUtil.formatFloatScaled(stockInfo.upprice, stockInfo.priceTimes, stockInfo.priceTimes);
            sellPrice = buyPrice;
            if (positionType == 0) {
                nowPrice = "无仓位";
            } else {
                nowPrice = buyPrice;
            }
        } else if (priceKind == 3) {//跌停价
            buyPrice = DecimalUtil.formatFloatScaled(stockInfo.downprice, stockInfo.priceTimes, stockInfo.priceTimes);
            sellPrice = buyPrice;
            if (positionType == 0) {
                nowPrice = "无仓位";
            } else {
                nowPrice = buyPrice;
            }
        } else if (priceKind == 4) {//最新价
            // The latest price is used for both sides.
            buyPrice = nowPriceData.stockItem;
            sellPrice = nowPriceData.stockItem;
            if (positionType == 0) {
                nowPrice = "无仓位";
            } else {
                nowPrice = nowPriceData.stockItem;
            }
        }

        buyPriceText.setText(formatPrice(buyPrice));
        sellPriceText.setText(formatPrice(sellPrice));
        // With no position the close label always reads 无仓位 regardless of price kind; empty or
        // dash prices show as 0.000 through formatPrice.
        if (positionType == 0) {
            positionPriceText.setText("无仓位");
        } else {
            positionPriceText.setText(formatPrice(nowPrice));
        }
    }


    /**
     * 更新五档行情
     */
    private void updateFiveLevels(StockInfo stockInfo) {
        if (getActivity() == null || stockInfo == null) {
            return;
        }
        // Every level is built by StringUtils.buildPriceItem from the raw price, ZRJSJ and
        // priceTimes, so all levels share one formatting.
        int slippage = stockInfo.ZRJSJ;
        StockItemData buyPrice1Data = StringUtils.buildPriceItem(context, stockInfo.buyprice[0], slippage,
                stockInfo.priceTimes, stockInfo.priceTimes);
        StockItemData buyPrice2Data = StringUtils.buildPriceItem(context, stockInfo.buyprice[1], slippage,
                stockInfo.priceTimes, stockInfo.priceTimes);
        StockItemData buyPrice3Data = StringUtils.buildPriceItem(context, stockInfo.buyprice[2], slippage,
                stockInfo.priceTimes, stockInfo.priceTimes);
        StockItemData buyPrice4Data = StringUtils.buildPriceItem(context, stockInfo.buyprice[3], slippage,
                stockInfo.priceTimes, stockInfo.priceTimes);
        StockItemData buyPrice5Data = StringUtils.buildPriceItem(context, stockInfo.buyprice[4], slippage,
                stockInfo.priceTimes, stockInfo.priceTimes);

        StockItemData sellPrice1Data = StringUtils.buildPriceItem(context, stockInfo.sellprice[0], slippage,
                stockInfo.priceTimes, stockInfo.priceTimes);
        StockItemData sellPrice2Data = StringUtils.buildPriceItem(context, stockInfo.sellprice[1], slippage,
                stockInfo.priceTimes, stockInfo.priceTimes);
        StockItemData sellPrice3Data = StringUtils.buildPriceItem(context, stockInfo.sellprice[2], slippage,
                stockInfo.priceTimes, stockInfo.priceTimes);
        StockItemData sellPrice4Data = StringUtils.buildPriceItem(context, stockInfo.sellprice[3], slippage,
                stockInfo.priceTimes, stockInfo.priceTimes);
        StockItemData sellPrice5Data = StringUtils.buildPriceItem(context, stockInfo.sellprice[4], slippage,
                stockInfo.priceTimes, stockInfo.priceTimes);
        // The shared list is cleared and refilled in the same order initFiveDisc used, sells 5 to
        // 1 then buys 1 to 5, so row positions and the divider stay consistent.
        fiveDiscs.clear();
        fiveDiscs.add(new FiveDisc("卖5", sellPrice5Data, formatVolume(stockInfo.sellvolume[4], stockInfo.VOLUNIT.shortValue())));
        fiveDiscs.add(new FiveDisc("卖4", sellPrice4Data, formatVolume(stockInfo.sellvolume[3], stockInfo.VOLUNIT.shortValue())));
        fiveDiscs.add(new FiveDisc("卖3", sellPrice3Data, formatVolume(stockInfo.sellvolume[2], stockInfo.VOLUNIT.shortValue())));
        fiveDiscs.add(new FiveDisc("卖2", sellPrice2Data, formatVolume(stockInfo.sellvolume[1], stockInfo.VOLUNIT.shortValue())));
        fiveDiscs.add(new FiveDisc("卖1", sellPrice1Data, formatVolume(stockInfo.sellvolume[0], stockInfo.VOLUNIT.shortValue())));

        fiveDiscs.add(new FiveDisc("买1", buyPrice1Data, formatVolume(stockInfo.buyvolume[0], stockInfo.VOLUNIT.shortValue())));
        fiveDiscs.add(new FiveDisc("买2", buyPrice2Data, formatVolume(stockInfo.buyvolume[1], stockInfo.VOLUNIT.shortValue())));
        fiveDiscs.add(new FiveDisc("买3", buyPrice3Data, formatVolume(stockInfo.buyvolume[2], stockInfo.VOLUNIT.shortValue())));
        fiveDiscs.add(new FiveDisc("买4", buyPrice4Data, formatVolume(stockInfo.buyvolume[3], stockInfo.VOLUNIT.shortValue())));
        fiveDiscs.add(new FiveDisc("买5", buyPrice5Data, formatVolume(stockInfo.buyvolume[4], stockInfo.VOLUNIT.shortValue())));
        fiveDiscAdapter.updateData(fiveDiscs);

        // Stores the latest, limit-up and limit-down items so quickPriceClick can copy their text
        // into the price label later.
        nowPriceData = StringUtils.buildPriceItemByRef(context, stockInfo.now,
                stockInfo.ZRJSJ, stockInfo.priceTimes, stockInfo.priceTimes);
        priceNowText.setText(nowPriceData.stockItem);
        priceNowText.setTextColor(nowPriceData.colorId);
        StockItemData zfData = StringUtils.buildSignedItem(context, stockInfo.zf, 2, 2, true);

        changeText.setText(zfData.stockItem + "%");
        changeText.setTextColor(zfData.colorId);
        // The limit labels fill formatted resource strings with the item text.
        upPriceData = StringUtils.buildPriceItem(context, stockInfo.upprice, slippage,
                stockInfo.priceTimes, stockInfo.priceTimes);
        downPriceData = StringUtils.buildPriceItem(context, stockInfo.downprice, slippage,
                stockInfo.priceTimes, stockInfo.priceTimes);
        priceUpText.setText(String.format(getString(R.string.ql_sjwt_price_up), upPriceData.stockItem));
        priceDownText.setText(String.format(getString(R.string.ql_sjwt_price_down), downPriceData.stockItem));
    }

    private AdapterView.OnItemClickListener stockItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Picking a contract closes the search table and the selection popup before switching
            // contracts.
            operLayout.setVisibility(View.VISIBLE);
            codeTableLayout.setVisibility(View.GONE);

            if (symbolPopup != null && symbolPopup.isShowing()) {
                symbolPopup.dismiss();
            }

            StockInfo stockInfo = stockListAdapter.getItem(position);
            contractText.setText(stockInfo.zqdm);
            titleText.setText(stockInfo.zqmc);
            contractCode = stockInfo.zqdm;
            contractName = stockInfo.zqmc;
            // The row's quote market becomes marketType, and 18 maps to trading market 1 while any
            // other value maps to 2; the shareholder account then follows the new market.
            marketType = stockInfo.market;
            market = marketType==18?1:2;
            shareholderAccount = app.qqAccountInfo.getAccount(market);


            presenter.queryQuote(stockInfo.market, stockInfo.zqdm);
            presenter.queryTrade(market,contractCode,shareholderAccount);
        }
    };

    private void confirmAndOrder(final int clickedType) {
        // With warnings switched off in preferences, the risk check is skipped entirely.
        if (!riskRemind) { //不风险提示
            showOrderConfirm(clickedType);
            return;
        }
        // A non-empty warning shows a dialog; only OK continues to the confirmation, while Cancel
        // dismisses it and no order is placed.
        String riskContent = getRiskWarning();
        if (TextUtils.isEmpty(riskContent)) {
            showOrderConfirm(clickedType);
        } else {
            final DialogUtils dialog = new DialogUtils(context, "提醒", riskContent, null, false);
            dialog.show();
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showOrderConfirm(clickedType);
                }

                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }
            });
        }
    }


    private class TabChangeListener implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Slides the cursor from the old tab offset to the new one; on the first selection
            // activeTab is -1, so it starts one tab width to the left.
            Animation animation = new TranslateAnimation(tabWidth * activeTab, tabWidth * checkedId, 0, 0);
            currentTab = checkedId;
            animation.setFillAfter(true);//True:图片停在动画结束位置
            animation.setDuration(300);
            cursorImage.startAnimation(animation);

            // Re-checking the active tab changes nothing; otherwise the old fragment is hidden
            // rather than removed, so each query page keeps its state across switches.
            if (activeTab != checkedId) {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                if (activeTab != -1) {
                    transaction.hide(fragments.get(activeTab));
                }
                // Fragments are added to the container lazily, on first selection.
                if (!fragments.get(checkedId).isAdded()) {
                    transaction.add(R.id.fl_query, fragments.get(checkedId));
                }
                transaction.show(fragments.get(checkedId));
                // Committing with state loss allowed keeps tab switches from failing after the
                // host state is saved.
                transaction.commitAllowingStateLoss();
                activeTab = checkedId;
            }
        }
    }

    //下单确认弹窗
    private void showOrderConfirm(final int type) {
        List<String> content = new ArrayList<>();
        Bundle bundle = new Bundle();
        String kpType = "开平类型:平仓";
        String bsType = "买卖类型:卖出";
        String title = "";
        // Types 1 to 4 are buy-open, sell-open, buy-close and sell-close; they set the direction,
        // open/close and covered flags that submitOrder sends.
        switch (type) {
            case 1://买入开仓
                entrustType = 1; //买
                openCloseFlag = 1; //开
                coveredFlag = false;

                title = "买入开仓";
                bsType = "买卖类型:买入";
                kpType = "开平类型:开仓";
                break;
            case 2: //卖开
                entrustType = 2; //卖
                openCloseFlag = 1;
                coveredFlag = coveredCheckBox.isChecked();

                title = "卖出开仓";
                bsType = "买卖类型:卖出";
                kpType = "开平类型:开仓";
                break;
            case 3://买入平仓
                entrustType = 1; //买
                openCloseFlag = 2;
                coveredFlag = hedgeFlag == 1;

                title = "买入平仓";
                bsType = "买卖类型:买入";
                kpType = "开平类型:平仓";
                break;
            // Sell-close keeps the default 卖出 and 平仓 preview texts.
            case 4://卖出平仓
                entrustType = 2; //卖
                openCloseFlag = 2; //平
                coveredFlag = hedgeFlag == 1;

                title = "卖出平仓";
                break;
            default:
                kpType = "";
                bsType = "";
                break;
        }
        // The price sent comes from the buy label for buys and the sell label for sells, as last
        // written by updatePrices or the watcher.
        entrustPrice = entrustType == 1 ? buyPriceText.getText().toString() : sellPriceText.getText().toString();
        bundle.putString("order_name", title);
        content.add("资金账号：" + app.qqAccountInfo.mBasicInfo.ZJZH);
        content.add("股东账号：" + this.shareholderAccount);
        content.add("合约代码：" + this.contractCode + "(" + this.contractName + ")");
        content.add(bsType);
        content.add(kpType);

        if (coveredFlag) {
            content.add("备兑标识:备兑");
        }

        // Numeric prices are previewed as limit orders with the price; named types show the name
        // instead.
        if (StringUtils.isNumeric(priceType)) {//如果是限价单
            content.add("价格类型：限价");
            content.add("委托价格：" + entrustPrice);
        } else {//特殊委托类型
            content.add("价格类型：" + priceType);
        }

        // Named prices keep a priceKind of 0 to 4 and add the price line here; numeric entries
        // have -1, so their price line appears once.
        if (priceKind != -1) {
            content.add("委托价格：" + entrustPrice);
        }
        content.add("委托数量：" + handNum);

        // Only uncovered sell-opens show the per-unit margin from the quote record.
        if (type == 2 && !coveredFlag) {//卖开,并且不是备兑开仓
            content.add("保证金:" + unitMargin + " (预估值,仅供参考)");
        } else if (type == 3) {
            try {
                // Buy-close estimates released margin pro rata: a deposit of 3000 over 3 lots is
                // 1000 each, so closing 2 shows 2000; missing or non-numeric figures skip the
                // line.
                float singleMargin = Float.parseFloat(deposit) / Float.parseFloat(positionCount);
                float bail = singleMargin * handNum;
                DebugLog.logInfo(TAG, "占用保证金:" + deposit + " 实际持仓张数:" + positionCount + "委托张数:" + handNum);
                content.add("释放保证金:" + bail + " (预估值,仅供参考)");
            } catch (Exception e) {

            }
        }

        if (orderType == 6 || orderType == 7 || orderType == 8) {
            isSpecialOrder = true;
        } else {
            isSpecialOrder = false;
        }
        //拆单设定
        if (!isSpecialOrder && app.spUtils.getBoolean("dp_is_xj_divide", false) && handNum > splitNum) {
            int times = handNum / splitNum;
            if (handNum % splitNum > 0) {
                times += 1;
            }
            int left = handNum % splitNum;
            if (left == 0) {
                content.add("将分成" + times + "笔委托," + "每笔" + splitNum + "张");
            } else {
                content.add("将分成" + times + "笔委托," + "前" + (times - 1) + "笔每笔" + splitNum + "张，最后1笔" + left + "张");
            }
        }

        bundle.putStringArrayList("order_content", (ArrayList<String>) content);

        final OrderConfirmDialog dialog = OrderConfirmDialog.newInstance(bundle);
        dialog.setConfirmListener(confirmCallback);

        // When confirmation is switched off, the order goes straight to submitOrder without
        // showing the dialog.
        if (app.spUtils.getBoolean("is_order_confirm",true)) {

            dialog.show(getFragmentManager(), "orderConfirmDialog");
        } else {
            submitOrder();
        }

    }

    private OrderConfirmDialog.ConfirmListener confirmCallback = new OrderConfirmDialog.ConfirmListener() {
        @Override
        public void onConfirm() {
            submitOrder();
        }
    };

    private ContractSelectPopup symbolPopup = null;

    private void selectTab(int index) {
        try {
            // An index outside 0 to 3, such as -1 before any tab is active, gets null from
            // getChildAt and is ignored.
            View v = tabGroup.getChildAt(index);
            if (v instanceof RadioButton) {
                ((RadioButton) v).setChecked(true);
            }
        } catch (Exception e) {
            DebugLog.logError(TAG, "changeIndex--->" + e.toString());
        }
    }

    /**
     * 对手价、挂单价时加减买一卖一价格
     */
    private void adjustPrice(View v) {
        // Only the best bid and ask of the copy move, by one raw unit per click, and the minus
        // step floors at 0; steps accumulate until the next quote replaces the copy.
        if (stockInfoCopy == null) return;
        if (v.getId() == R.id.ll_price_del) {
            stockInfoCopy.buyprice[0]--;
            stockInfoCopy.sellprice[0]--;
            if (stockInfoCopy.sellprice[0] < 0) {
                stockInfoCopy.sellprice[0] = 0;
            }
            if (stockInfoCopy.buyprice[0] < 0) {
                stockInfoCopy.buyprice[0] = 0;
            }
        } else if (v.getId() == R.id.ll_price_add) {
            stockInfoCopy.buyprice[0]++;
            stockInfoCopy.sellprice[0]++;
        }

        // Recomputes the labels from the adjusted copy, with the current priceKind choosing which
        // side each label shows.
        updatePrices(stockInfoCopy);
    }


    /**
     * 空价格显示为0.000
     */
    private String formatPrice(String price) {
        // An empty string or the dash placeholder becomes "0.000"; any other text passes through
        // unchanged.
        return TextUtils.isEmpty(price) || TextUtils.equals(price, "- - - -") ? "0.000" : price;
    }

    /**
     * description：计算虚实度
     */
    public double calcChangePercent(double a, double b) {
        // Returns the percentage change from b to a, rounded half-up to one decimal: a = 2.7 and b
        // = 3.0 gives -10.0; equal inputs or b = 0 give 0.
        double c = 0;
        if (!(b == 0)) {
            if (a == b) {
                return 0;
            } else {
                BigDecimal d1 = new BigDecimal((a - b) / b * 100);
                DebugLog.logInfo("a=" + a + ",---b=" + b);
                return d1.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
            }
        }
        return c;
    }


    private CheckBox.OnCheckedChangeListener fokCheckListener = new CheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Rewrites the price text with or without the F suffix, which reruns the watcher; the
            // watcher then reads the suffix back to set fokFlag and the checkbox.
            if (isSpecialPrice) {//如果是特殊价格，根据是否勾选fok的状态动态的给特殊对手价等添加fok
                fokFlag = isChecked ? 1 : 0;
                String priceTypeTemp = priceText.getText().toString().trim();
                if (priceTypeTemp.contains("对手价")) {
                    priceTypeTemp = isChecked ? "对手价F" : "对手价";
                } else if (priceTypeTemp.contains("挂单价")) {
                    priceTypeTemp = isChecked ? "挂单价F" : "挂单价";
                } else if (priceTypeTemp.contains("涨停价")) {
                    priceTypeTemp = isChecked ? "涨停价F" : "涨停价";
                } else if (priceTypeTemp.contains("跌停价")) {
                    priceTypeTemp = isChecked ? "跌停价F" : "跌停价";
                }
                priceText.setText(priceTypeTemp);
            }
        }
    };

    //委托价格+-
    private View.OnClickListener entrustPriceClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DebugLog.logDebug(TAG, "点击 委托价格 + -" + priceType);
            // The counter-price and resting price are moved by stepping the quote copy rather than
            // editing the label text.
            if (TextUtils.equals(priceType, "对手价")) {//对手价
                adjustPrice(v);
                return;
            } else if (TextUtils.equals(priceType, "挂单价")) {//挂单价
                adjustPrice(v);
                return;
            } else if (TextUtils.equals(priceType, "涨停价")) {//涨停价
                // Limit prices are first replaced by their numeric text so they can be stepped
                // like a typed number.
                priceType = upPriceData.stockItem;
            }

            if (TextUtils.equals(priceType, "跌停价")) {//跌停价
                priceType = downPriceData.stockItem;
            }
            DebugLog.logDebug(TAG, "委托价格--->" + priceType);


            // Numeric values are stepped by one price unit via DecimalUtil; setting the result
            // fires the watcher, which makes it the new priceType, so repeated clicks keep
            // stepping from it.
            if (StringUtils.isNumeric(priceType)) { //是数值
                if (stockInfo == null) return;
                DebugLog.logDebug(TAG, "是数值 进行 + -");
                byte priceTimes = stockInfo.priceTimes;
                int i = v.getId();
                if (i == R.id.ll_price_del) {//-
                    try {
                        // Zero is not stepped down; it is written back unchanged.
                        if (Float.parseFloat(priceType) == 0) {
                            entrustPrice = priceType;
                            priceText.setText(entrustPrice);
                            return;
                        }
                    } catch (Exception e) {
                        // A value that fails to parse as a float is replaced by the dash
                        // placeholder.
                        entrustPrice = "- - - -";
                        priceText.setText(entrustPrice);
                        return;
                    }
                    entrustPrice = DecimalUtil.subtractScaled(priceType, priceTimes);


                } else if (i == R.id.ll_price_add) {//+
                    entrustPrice = DecimalUtil.addScaled(priceType, priceTimes);
                }

                priceText.setText(entrustPrice);
            }
        }
    };

    //手数加减
    private View.OnClickListener handClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String handStr = handEdit.getText().toString().trim();
            // Empty or non-integer text leaves the quantity untouched.
            if (TextUtils.isEmpty(handStr)) {
                return;
            }

            try {
                handNum = Integer.parseInt(handStr);
            } catch (Exception e) {
                return;
            }

            int i = v.getId();
            if (i == R.id.tv_hand_del) {//减少
                // The minus button stops at 1, while plus has no upper limit.
                if (handNum == 1) {
                    return;
                }
                handNum -= 1;
            } else if (i == R.id.tv_hand_add) {
                handNum += 1;
            }
            handEdit.setText(String.valueOf(handNum));
        }
    };

    private View.OnClickListener kcPcClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int i = v.getId();
            // Switches the traditional buttons between open and close labels; the chosen mode
            // decides the order type sent by tradeClick.
            if (i == R.id.btn_kc) {
                isKcMode = true;
            } else if (i == R.id.btn_pc) {
                isKcMode = false;
            }

            setBuySellMode(isKcMode);
        }
    };

    private View.OnClickListener tradeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int i = v.getId();
            // Buy maps to order type 1 in open mode and 3 in close mode; sell maps to 2 or 4.
            if (i == R.id.btn_traditional_buy) {//买入
                if (isKcMode) {
                    if (checkHandNum())
                        confirmAndOrder(1);
                } else {
                    if (checkHandNum())
                        confirmAndOrder(3);
                }
            } else if (i == R.id.btn_traditional_sell) {//卖出
                if (isKcMode) {
                    if (checkHandNum())
                        confirmAndOrder(2);
                } else {
                    if (checkHandNum())
                        confirmAndOrder(4);
                }
            }
        }
    };

    private View.OnClickListener orderClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int i = v.getId();
            if (i == R.id.ll_order1) {
                if (checkHandNum())
                    confirmAndOrder(1);
            } else if (i == R.id.ll_order2) {
                if (checkHandNum())
                    confirmAndOrder(2);
            } else if (i == R.id.ll_order3) {
                // The close button uses positionType (3 or 4) as the order type; with no position,
                // or when the quantity check fails, it shows the no-quantity dialog instead.
                if (positionType == 0 || !checkHandNum()) {
                    showDialog("您要平仓的合约可用数量为0,请选择有效合约进行平仓!", "", true);
                    return;
                }
                confirmAndOrder(positionType);
            }
        }
    };

    private View.OnClickListener contractPopupClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The popup is built once and reused, and its listener feeds the chosen code back to
            // this fragment.
            if (symbolPopup == null) {
                symbolPopup = new ContractSelectPopup(getActivity());
                symbolPopup.setContractSelectListener(contractSelectCallback);
            }
            String contract = contractText.getText().toString().trim();
            symbolPopup.setCode(contract);
            // Both popups anchor to the activity's bottom view.
            View bottomView = getActivity().findViewById(R.id.rg_btm);
            symbolPopup.showAt(bottomView);
        }
    };

    private ContractSelectPopup.ContractSelectListener contractSelectCallback
            = new ContractSelectPopup.ContractSelectListener() {
        @Override
        public void onContractSelected(String contract) {
            contractText.setText(contract);
            // An empty code restores the order panel; otherwise a quote lookup by code is
            // requested.
            if (TextUtils.isEmpty(contract)) {
                codeTableLayout.setVisibility(View.GONE);
                operLayout.setVisibility(View.VISIBLE);
            } else {
                presenter.queryQuoteByCode(contract);
            }
        }
    };


    private View.OnClickListener searchClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.tv_back) {
                getActivity().finish();
            } else if (id == R.id.tbt_search) {
                // Opens the contract chooser with request code 2.
                Intent it = new Intent(getActivity(), ChooseContractActivity.class);
                startActivityForResult(it, 2);
            } else if (id == R.id.tv_price) {//委托价格点击
                // The price picker needs the current quote for its price scaling, so taps before
                // the first quote are ignored.
                if (stockInfo == null) return;
                priceText.setSelected(true);
                // The picker starts from the current price type and whether it is numeric; the
                // label stays selected until the popup closes.
                PriceSelectPopup priceSelectPopup = new PriceSelectPopup(getActivity(), priceType,
                        isNumericInput, stockInfo.priceTimes, marketType);
                priceSelectPopup.setPriceSelectListener(priceSelectCallback);
                View v2 = getActivity().findViewById(R.id.rg_btm);
                priceSelectPopup.showAt(v2);
                priceSelectPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        priceText.setSelected(false);
                    }
                });
            }
        }
    };

    private PriceSelectPopup.PriceSelectListener priceSelectCallback = new PriceSelectPopup.PriceSelectListener() {
        @Override
        public void onPriceSelected(String price) {
            // Setting the label fires the watcher, which applies the picked price or price type.
            priceText.setText(price);
        }
    };
    private TextWatcher priceTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            DebugLog.logDebug(TAG, "onTextChanged s--->" + s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {
            DebugLog.logDebug(TAG, "afterTextChanged s--->" + s.toString());
            //默认值设置
            isNumericInput = false;
            // Every change starts from the defaults: not numeric, no special price, priceKind -1
            // and no FOK; the branches below set only what applies.
            isSpecialPrice = false;
            priceKind = -1;
            fokFlag = 0;

            String priceStr = s.toString();
            entrustPrice = priceStr;
            priceType = priceStr;
            String buyPriceStr, sellPriceStr, nowPriceStr;
            buyPriceStr = sellPriceStr = nowPriceStr = "- - - -";
            // Typed numbers are limit orders of type 1; all labels show the number, and FOK
            // follows the checkbox.
            if (StringUtils.isNumeric(s.toString())) {//是数值
                isNumericInput = true;
                isSpecialPrice = true;
                orderType = 1;
                if (fokCheckBox.isChecked()) {
                    fokFlag = 1;
                }
                buyPriceStr = nowPriceStr = sellPriceStr = priceStr;
            } else {//非数值
                // Names are matched with contains, so FOK variants such as 对手价F select the same
                // branch.
                if (priceStr.contains("对手价")) {
                    isSpecialPrice = true;
                    priceKind = 0;
                    orderType = 1;

                    if (stockInfo == null) {
                        buyPriceStr = "- - - -";
                    } else {
                        // Counter-price: buy shows the best ask and sell shows the best bid,
                        // formatted with priceTimes.
                        buyPriceStr = DecimalUtil.formatFloatScaled((float) stockInfo.sellprice[0], (int) stockInfo.priceTimes, (int) stockInfo.priceTimes);
                    }
                    if (stockInfo != null) {
                        sellPriceStr = DecimalUtil.formatFloatScaled((float) stockInfo.buyprice[0], (int) stockInfo.priceTimes, (int) stockInfo.priceTimes);
                    }

                    // The close label copies the buy side for buy-close (3) and the sell side for
                    // sell-close (4); without a position it would show the name.
                    switch (positionType) {
                        case 3://买平
                            nowPriceStr = buyPriceStr;
                            break;
                        case 4://卖平
                            nowPriceStr = sellPriceStr;
                            break;
                        default:
                            nowPriceStr = priceStr;
                            break;
                    }

                } else if (priceStr.contains("挂单价")) {
                    isSpecialPrice = true;
                    priceKind = 1;
                    // Resting price uses type 2 and swaps the sides, buying at the bid and selling
                    // at the ask.
                    orderType = 2;

                    if (stockInfo == null) {
                        buyPriceStr = "- - - -";
                    } else {
                        buyPriceStr = DecimalUtil.formatFloatScaled((float) stockInfo.buyprice[0], (int) stockInfo.priceTimes, (int) stockInfo.priceTimes);
                    }
                    if (stockInfo != null) {
                        sellPriceStr = DecimalUtil.formatFloatScaled((float) stockInfo.sellprice[0], (int) stockInfo.priceTimes, (int) stockInfo.priceTimes);
                    }
                    switch (positionType) {
                        case 3://买平
                            nowPriceStr = buyPriceStr;
                            break;
                        case 4://卖平
                            nowPriceStr = sellPriceStr;
                            break;
                        default:
                            nowPriceStr = priceStr;
                            break;
                    }

                } else if (priceStr.contains("涨停价")) {
                    isSpecialPrice = true;
                    priceKind = 2;
                    // Limit-up (type 3) and limit-down (type 4) show one price on every label.
                    orderType = 3;

                    if (stockInfo == null) {
                        buyPriceStr = "- - - -";
                    } else {
                        buyPriceStr = DecimalUtil.formatFloatScaled((float) stockInfo.upprice, (int) stockInfo.priceTimes, (int) stockInfo.priceTimes);
                    }
                    sellPriceStr = buyPriceStr;
                    nowPriceStr = buyPriceStr;
                } else if (priceStr.contains("跌停价")) {
                    isSpecialPrice = true;
                    priceKind = 3;
                    orderType = 4;

                    if (stockInfo == null) {
                        buyPriceStr = "- - - -";
                    } else {
                        buyPriceStr = DecimalUtil.formatFloatScaled((float) stockInfo.downprice, (int) stockInfo.priceTimes, (int) stockInfo.priceTimes);
                    }
                    sellPriceStr = buyPriceStr;
                    nowPriceStr = buyPriceStr;
                } else {
                    // Market types are matched exactly; text matching none of them leaves
                    // orderType at its previous value.
                    if (TextUtils.equals(priceStr, "市价转限")) {
                        orderType = 6;
                    } else if (TextUtils.equals(priceStr, "市价FOK")) {
                        orderType = 8;
                    } else if (TextUtils.equals(priceStr, "市价IOC")) {
                        orderType = 7;
                    } else if (TextUtils.equals(priceStr, "对方最优价")) {
                        orderType = 20;
                    } else if (TextUtils.equals(priceStr, "本方最优价")) {
                        orderType = 21;
                    } else if (TextUtils.equals(priceStr, "即时成交剩余撤销")) {
                        orderType = 22;
                    } else if (TextUtils.equals(priceStr, "五档即成剩撤")) {
                        orderType = 23;
                    } else if (TextUtils.equals(priceStr, "全额成交或撤销")) {
                        orderType = 24;
                    }


                    // Market-type names are shown as text on every label.
                    buyPriceStr = priceStr;
                    sellPriceStr = priceStr;
                    nowPriceStr = priceStr;
                }
            }
            // The FOK box is only visible for numeric or named prices.
            fokCheckBox.setVisibility(isSpecialPrice ? View.VISIBLE : View.INVISIBLE);
            // For named prices the checkbox follows the text: any "F" in it means FOK.
            if (isSpecialPrice && !isNumericInput) {
                boolean isFok = priceStr.contains("F");
                fokCheckBox.setChecked(isFok);
                fokFlag = isFok ? 1 : 0;
            }
            buyPriceText.setText(formatPrice(buyPriceStr));
            sellPriceText.setText(formatPrice(sellPriceStr));
            // The close label shows 无仓位 whenever there is no position.
            if (positionType == 0) {
                positionPriceText.setText("无仓位");
            } else {
                positionPriceText.setText(formatPrice(nowPriceStr));
            }
            // After the labels are set, the max-quantity request starts with the buy side;
            // showQuoteName chains the sell side.
            DebugLog.logInfo(TAG, "afterTextChanged--->buy price:" + buyPriceText.getText().toString().trim()
                    + " sell price:" + sellPriceText.getText().toString().trim());

            //查询最大可委托数量
            presenter.submitMaxAmount(true);

        }
    };

    @Override
    public void onFirstUserVisible() {
        DebugLog.logInfo(TAG, "onFirstUserVisible");
        // The presenter is created first because loadDefaultPrice sets the price text, and the
        // watcher immediately calls the presenter.
        presenter=new QuotePresenter(this);
        loadDefaultPrice();
        // The adapter must exist before any quote reaches updateFiveLevels.
        initFiveDisc();
        // Fragments must be built before the first tab is selected, since the tab listener indexes
        // into them.
        initFragments();
        ColorStateList colorRed = ThemeManager.getInstance().getColorStateList(R.color.text_main_red_selector);
        for (int i = 0, length = tabTitles.length; i < length; i++) {
            RadioButton radio = new RadioButton(context);

            // Button ids are the tab indexes 0 to 3, so a checked id maps straight to a fragment
            // and a cursor offset.
            radio.setId(i);
            radio.setButtonDrawable(android.R.color.transparent);
            radio.setGravity(Gravity.CENTER);
            radio.setText(tabTitles[i]);
            radio.setTextColor(colorRed);
            radio.setTextSize(18);
            // Each tab gets an equal share of the screen width, matching the quarter bands used by
            // the touch handler.
            tabGroup.addView(radio, screenWidth / length, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Uses the in-memory menu when it has entries, otherwise the JSON saved under "txbj_menu".
        if (app.mTMenu.menuList.size() <= 0) {
            String pagerTitles_result_json = app.spUtils.getString("txbj_menu");
            tMenu = new Gson().fromJson(pagerTitles_result_json, TMenu.class);
        } else {
            tMenu = app.mTMenu;
        }


        // The cursor is positioned before selecting tab 0, because the tab listener animates it.
        initCursor();
        selectTab(0);
        // The starting contract comes from JSON stored under "hyinfo".
        ZxStockInfo zxStockInfo = this.initBase();
        this.contractName = zxStockInfo.name;
        this.contractCode = zxStockInfo.zqdm;
        this.marketType = zxStockInfo.market;
        // Quote market 18 maps to trading market 1 and any other value to 2, which in turn picks
        // the shareholder account.
        this.market= this.marketType==18?1:2;
        this.hyType = zxStockInfo.hytype;
        this.shareholderAccount = app.qqAccountInfo.getAccount(this.market);

        this.titleText.setText(this.contractName);
        this.contractText.setText(this.contractCode);

        // Events are registered before the stock list and the quote are requested.
        presenter.registerEventBus();
        presenter.loadStocks();
        presenter.queryQuote(this.marketType, this.contractCode);
    }

    @Override
    public void onUserVisible() {
        DebugLog.logInfo(TAG, "onUserVisible");
        // Re-registers for events on later visits, pairing with the unregister in onPause.
        presenter.registerEventBus();
    }

    public ZxStockInfo initBase() {
        String hyinfo = app.spUtils.getString("hyinfo");
        // Returns null when no contract has been stored.
        if (TextUtils.isEmpty(hyinfo)) return null;
        return new Gson().fromJson(hyinfo, ZxStockInfo.class);
    }

    private TextView titleText;
    private int currentTab;

    private void initCursor() {
        cursorImage = rootView.findViewById(R.id.cursor);
        //计算游标偏移量
        tabWidth = screenWidth / tabTitles.length;
        // Centers the fixed-width cursor in the first tab: a 1080 width gives 270 per tab, and at
        // 3 pixels per dp the 60 dp cursor is 180 pixels, so the offset is 45.
        cursorOffset = (int) ((tabWidth - DensityUtils.dpToPx(context, cursorWidthDp)) / 2f);
        //设置游标初始位置
        Matrix matrix = new Matrix();
        matrix.postTranslate(cursorOffset, 0);
        cursorImage.setImageMatrix(matrix);
    }

}
