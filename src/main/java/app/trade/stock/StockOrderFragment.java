/*
 * Drives a stock buy or sell order form. It looks up a typed six-digit code, fills in the price
 * box, the limit-up and limit-down prices and the order-book levels from the quote, and runs an
 * order check whose max-quantity reply caps the amount. After the inputs pass their checks it
 * shows a confirm dialog and sends the order, sometimes first as a suitability request whose reply
 * (arg1 2) chooses among a direct send, an OK dialog, a risk disclosure or no send. Replies from
 * the quote and trade connections come back through handleResultMessage, keyed on what and arg1.
 * Methods share state that later steps read: mStockInfo, currentStockWTJG, the app-wide isMarket
 * flag, the pending bean and buyableCount.
 */
package app.trade.stock;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import app.norvoza.RightMenuFragment;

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
import com.sellalia.common.bean.StockWTJGType;
import com.sellalia.common.bean.WarnBean;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.constant.Constants;
import com.sellalia.common.view.DialogMarker;
import com.sellalia.common.view.KeyboardPopup;
import com.sellalia.common.view.OrderConfirmDialog;
import com.sellalia.common.view.ScrollPickerSheet;
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.login.LoginForGPActivity;
import com.sellalia.login.RiskCheckData;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.stock.activity.ProtectPriceActivity;
import com.sellalia.utils.AssetUtil;
import com.sellalia.utils.BuySellUtils;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DecimalUtil;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.PriceTypeUtils;
import com.sellalia.utils.PreferenceHelper;
import com.sellalia.utils.StringUtils;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import trade.protocol.QuoteRequests;
import trade.protocol.RecordSet;

/**
 * 股票交易下单
 */
public class StockOrderFragment extends BaseFragment implements View.OnClickListener, SubMainActivity.RefreshListener, DialogMarker, PositionFragment.OrderPage {
    private static final String TAG = StockOrderFragment.class.getSimpleName();

    private EditText tv_sub_ztdtjia;//委托价格
    public EditText tv_sub_zdkm;//委托数量（非独立数量输入时）
    public TextView tv_tip_num;//提示可买，可卖
    public TextView tv_num1;//全部，1/2，1/3，1/4
    public TextView tv_num2;
    public TextView tv_num3;
    public TextView tv_num4;
    private Button btn_sub_mr;//买入/卖出按钮
    private ListView listBuySell;//买卖档位list
    private TextView tv_sub_zttv;//价格步长
    private TextView tv_sub_dttv;
    private StockInfo mStockInfo;
    /**
     * Last price parsed by the plus/minus buttons, or the level tapped in the order book;
     * updateStockQuote sets it to the scaled latest price.
     */
    private Double mTempPrice;
    private PositionFragment queryFragment;
    private KeyboardPopup keyboardPopup;
    public boolean isQuotePrice;
    /**
     * Read from the ini login section, default 0. A value of 52 makes a code-search result start a
     * warning request instead of a quote request.
     */
    private int mQsdm;//清算代码
    private LinearLayout line_protectprice;//保护价layout
    private RelativeLayout re_protectprice_jian;//减layout
    private TextView tv_protectprice_jian;//减tv
    private EditText tv_protectprice;//保护价
    private RelativeLayout re_protectprice_jia;
    private TextView tv_protectprice_jia;
    private RelativeLayout re_protect_type;
    private TextView tv_protect_type;
    private Button btn_sub_delete;
    private Button btn_sub_add;
    private EditText ed_sub_num;
    /**
     * Filled by loadHoldPositions with one int per configured column.
     */
    private int[] mContrastGdzh;
    private IniFile mIniFile;
    private OrderBean bean;//当前委托
    /**
     * Protocol index passed to the risk question and answer requests and to RiskCheckActivity.
     */
    private String mProticalIndex;
    private TextView mTvGdzh;//股东账号
    private EditText contract;//合约代码
    /**
     * True only after an account is picked in the confirm dialog. submitOrder and the dialog's
     * cancel reset it, so the next order falls back to the market's main account.
     */
    private boolean isNormalGdzh;//是否使用对话框选择的股东账号
    private RelativeLayout re_price_type;//计价方式layout
    private AccountInfo.StockHolderInfo mStockHolderInfo;//选中的股东信息
    private TextView tv_price_type;//计价方式tv
    private RelativeLayout ll_sub_jian;//减layout
    private TextView tv_jian1;//减tv
    /**
     * Reused list that initWTJGTypes clears and refills each time the price-type picker opens.
     */
    private List<StockWTJGType> lstStockWTJG;
    private TextView tv_jia_1;//加tv
    /**
     * Price type in effect. Its value "-01" means limit; submitOrder, requestOrderCheck and the
     * price watcher all read it. Every matching quote reply resets it to limit through
     * resetPriceType.
     */
    private StockWTJGType currentStockWTJG;
    /**
     * Limit-up and limit-down entries built by updateStockQuote. Their text becomes the default
     * protection price for buys and sells, and also the "-1" choice from the protection-price
     * screen.
     */
    private StockItemData stockInfo_zt;
    private RelativeLayout ll_sub_jia;//加layout
    private TextView tv_sub_zt;//涨停tv
    private StockItemData stockInfo_dt;
    private TextView tv_sub_dt;//跌停tv
    /**
     * Code, name and market of the current contract. The market is 1 for Shanghai and 2 for
     * Shenzhen, as the reply handler notes, with 1 as the default.
     */
    private String stockName = "";
    private String stockCode = "";
    private byte stockCodeType = 1;
    /**
     * When true, onStockChanged also re-runs the position child's queries. selectStock clears it
     * so that tapping a position does not reload the list it came from.
     */
    public boolean needResume = true;
    /**
     * Price step used by the plus/minus buttons. It stays 0.01 until a quote sets it to
     * 1/10^priceTimes.
     */
    private Double jdj = 0.01;
    /**
     * Gate for pushed quotes (what 101). clearQuoteView clears it, and it is set again when a
     * max-quantity reply arrives.
     */
    private boolean isCanQuotePrice = true;
    /**
     * Three-decimal format until updateStockQuote rebuilds it with one zero per digit of the
     * quote's priceTimes.
     */
    private DecimalFormat df = new DecimalFormat("#0.000");
    /**
     * Stays at -1 until the arg1 26 reply supplies the maximum. The quantity checks, the share
     * buttons and the empty-quantity fallback all use it.
     */
    public int buyableCount = -1;//最大可买/可卖
    /**
     * Picks ed_sub_num (true) or tv_sub_zdkm (false) as the quantity box. findViews binds the
     * quantity plus/minus buttons only when it is true.
     */
    private boolean isOrderType = true;
    /**
     * "0" for limit and after-hours orders, otherwise the market type's code. It is sent with the
     * bean on every order request.
     */
    String orderPriceType = "0";
    /**
     * Risk questionnaire built from the arg1 36 reply (questions) and arg1 37 reply (options),
     * then handed to RiskCheckActivity on arg1 39.
     */
    private List<RiskCheckData> mRiskPaper = new ArrayList<>();
    /**
     * Tags quote requests. Only StockInfo replies whose pageId equals this value update the form.
     */
    int PageID = -3;//行情请求使用的页面号
    public boolean isPurchase = true;//买入判断
    /**
     * Set before the protection-price screen opens, so that onResume on return skips the quote
     * reload. That reload would end in resetPriceType and hide the chosen protection price.
     */
    private boolean mSelectedProtectPrice = false;//是否进入了保护价选择

    //合约代码输入框的自定义键盘
    private KeyboardPopup.KeyListener keyListener = new KeyboardPopup.KeyListener() {
        @Override
        public void onKey(String key) {
            // "##" deletes: codes of one to six characters lose their last character. Longer text,
            // such as "600000 NAME" after a quote fill, is cut back to the six-digit code.
            if ("##".equals(key)) {
                String value = contract.getText().toString();
                if (value.length() > 0 && value.length() <= 6) {
                    contract.setText(value.substring(0, value.length() - 1));
                } else if (value.length() > 6) {
                    contract.setText(value.substring(0, 6));
                }
            } else if ("**".equals(key)) {
                // "**" clears the code, returns to limit pricing and blanks the quote area.
                contract.setText("");
                resetPriceType();
                clearQuoteView();
            } else {
                // A key is appended only while the text has at most six characters. Reaching
                // exactly six starts a text search across the HS markets, and the arg1 11 reply
                // then loads the first match.
                if (contract.getText().toString().length() <= 6) {
                    contract.getText().append(key);
                    if (contract.getText().toString().length() == 6) {
                        needResume = true;
                        isQuotePrice = false;
                        app.mHqNet.setHandler(handler);
                        QuoteRequests.requestByText(app.mHqNet, contract.getText().toString(), Constants.HS_MARKETS);
                    }
                }
            }
            // Enables the keys that are valid for the current text after every key press.
            keyboardPopup.setKeysEnabled("" + contract.getText().toString());
        }
    };

    //确认买卖
    private OrderConfirmDialog.ConfirmListener entrustConfirmListener = () -> submitOrder();

    /**
     * Reads the JSON under key "hyinfo", which the quote reply handler also writes, and restores
     * code, name and market, showing "code name" in the box. An empty value leaves the current
     * stock as it is.
     */
    private void getHyinfoFromSpUtils() {
        String savedHyInfo = app.spUtils.getString2("hyinfo");
        if (!TextUtils.isEmpty(savedHyInfo)) {
            Gson gson = new Gson();
            ZxStockInfo savedZxStockInfo = gson.fromJson(savedHyInfo, ZxStockInfo.class);
            this.stockName = savedZxStockInfo.name;
            this.stockCode = savedZxStockInfo.zqdm;
            this.stockCodeType = savedZxStockInfo.market;
            contract.setText(stockCode + " " + stockName);
        }
    }

    /**
     * Builds the picker list: limit always comes first. Market 1 then adds five entries for the
     * board isCybBulletin matches, or two otherwise. Market 2 adds six for the isKcbCybBulletin
     * board, or five otherwise. Any other market offers limit only.
     */
    private List<StockWTJGType> initWTJGTypes() {
        if (this.lstStockWTJG == null) {
            this.lstStockWTJG = new ArrayList<>();
        }
        this.lstStockWTJG.clear();

        this.lstStockWTJG.add(new StockWTJGType("限价", "-01"));

        //1，上海
        if (this.mStockInfo.market == 1) {
            // Only this board gets the after-hours "-02" type and the best-price types on market
            // 1.
            if (BuySellUtils.isCybBulletin(this.mStockInfo.market, this.mStockInfo.zqlb)) {
                this.lstStockWTJG.add(new StockWTJGType("盘后定价", "-02"));

                this.lstStockWTJG.add(new StockWTJGType("对手方最优价格", "01"));
                this.lstStockWTJG.add(new StockWTJGType("本方最优价格", "02"));
                this.lstStockWTJG.add(new StockWTJGType("最优五档即时成交剩余撤销", "04"));
                this.lstStockWTJG.add(new StockWTJGType("最优五档即时成交剩余转限价", "06"));
            } else {
                this.lstStockWTJG.add(new StockWTJGType("最优五档即时成交剩余撤销", "04"));
                this.lstStockWTJG.add(new StockWTJGType("最优五档即时成交剩余转限价", "06"));
            }


        } else if (this.mStockInfo.market == 2)//2，深圳
        {
            // The Shenzhen board matched here also gets the after-hours type ahead of the five
            // market types.
            if (BuySellUtils.isKcbCybBulletin(this.mStockInfo.market, this.mStockInfo.zqlb)) {
                this.lstStockWTJG.add(new StockWTJGType("盘后定价", "-02"));
                this.lstStockWTJG.add(new StockWTJGType("对手方最优价格", "01"));
                this.lstStockWTJG.add(new StockWTJGType("本方最优价格", "02"));
                this.lstStockWTJG.add(new StockWTJGType("最优五档即时成交剩余撤销", "04"));
                this.lstStockWTJG.add(new StockWTJGType("即时成交剩余撤销(FAK)", "03"));

                this.lstStockWTJG.add(new StockWTJGType("全额成交或撤销委托(FOK)", "05"));
            } else {
                this.lstStockWTJG.add(new StockWTJGType("对手方最优价格", "01"));
                this.lstStockWTJG.add(new StockWTJGType("本方最优价格", "02"));
                this.lstStockWTJG.add(new StockWTJGType("最优五档即时成交剩余撤销", "04"));
                this.lstStockWTJG.add(new StockWTJGType("即时成交剩余撤销(FAK)", "03"));
                this.lstStockWTJG.add(new StockWTJGType("全额成交或撤销委托(FOK)", "05"));
            }
        }

        return lstStockWTJG;
    }

    /**
     * 设置股东账号
     */
    private void showMainAccount() {
        // The text is replaced by "----" only when both the prefix and the account are blank or
        // whitespace.
        String mainAccount = BuySellUtils.getMarketPrefix(stockCodeType) + app.gpAccountInfo.getMainAccount(stockCodeType);
        if (TextUtils.isEmpty(mainAccount.trim())) {
            mainAccount = "----";
        }
        mTvGdzh.setText(mainAccount);//股东账号
    }

    /**
     * 清空行情显示
     */
    private void clearQuoteView() {
        // Clears the price and limit texts, installs an empty adapter and removes the level click
        // listener, so stale levels cannot be tapped. It also blocks pushed quotes until the next
        // max-quantity reply.
        tv_sub_ztdtjia.setText("----");
        tv_sub_zt.setText("涨停：----");
        tv_sub_dt.setText("跌停：----");
        ed_sub_num.setHint("");
        isCanQuotePrice = false;
        SubjectAdapter adapter = new SubjectAdapter(getActivity());
        listBuySell.setAdapter(adapter);
        listBuySell.setOnItemClickListener(null);
    }

    /**
     * 重置为限价
     */
    private void resetPriceType() {
        // Hides the protection row and restores a limit type. It does not touch app.isMarket;
        // onStockChanged sets that flag before each quote request.
        line_protectprice.setVisibility(View.GONE);
        this.tv_price_type.setText("限价");
        this.currentStockWTJG = new StockWTJGType("限价", "-01");
        mSelectedProtectPrice = false;
    }

    /**
     * 提交订单
     */
    private void submitOrder() {
        // Runs from the confirm dialog. An empty price, main account, fund account or stock code
        // each shows a toast and returns before any request is built.
        String price;
        if (TextUtils.isEmpty(tv_sub_ztdtjia.getText().toString().trim())) {
            Toast.makeText(context, "委托价格无效", Toast.LENGTH_LONG).show();
            return;
        }

        // Defaults to the market's main account. A holder picked in the confirm dialog replaces it
        // only when isNormalGdzh is set and the holder is non-null.
        String gdzhValue = this.app.gpAccountInfo.getMainAccount(stockCodeType);//股东账号
        if (isNormalGdzh) {
            if (mStockHolderInfo != null) {
                gdzhValue = mStockHolderInfo.gdzh;//对话框选择的股东账号
            }
        }

        DebugLog.logDebug(TAG, "send_146_27: 测试的股东账号" + gdzhValue);
        if (TextUtils.isEmpty(gdzhValue)) {
            Toast.makeText(context, "股东账号不能为null", Toast.LENGTH_LONG).show();
            return;
        }
        if (TextUtils.isEmpty(app.gpAccountInfo.mBasicInfo.ZJZH)) {
            Toast.makeText(context, "资金账号不能为null", Toast.LENGTH_LONG).show();
            return;
        }
        if (TextUtils.isEmpty(stockCode)) {
            Toast.makeText(context, "交易市场不能为null", Toast.LENGTH_LONG).show();
            return;
        }
        // Routes the trade connection's callbacks to this fragment's handler before anything is
        // sent.
        this.app.mTradegpNet.setHandler(handler);

        // Stored in the field, because later dialogs and the arg1 2 and 102 replies resend this
        // same bean.
        bean = new OrderBean();
        bean.gdzh = gdzhValue;//股东账号
        bean.market = this.stockCodeType;
        bean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        bean.hydm = this.stockCode;

        // An empty quantity box falls back to buyableCount; Integer.parseInt throws on text that
        // is not a plain integer.
        if (isOrderType) {
            if (TextUtils.isEmpty(ed_sub_num.getText().toString().trim())) {
                bean.wtNum = buyableCount;
            } else {
                bean.wtNum = Integer.parseInt(ed_sub_num.getText().toString().trim());
            }
        } else {
            if (TextUtils.isEmpty(tv_sub_zdkm.getText().toString().trim())) {
                bean.wtNum = buyableCount;
            } else {
                bean.wtNum = Integer.parseInt(tv_sub_zdkm.getText().toString().trim());
            }
        }
        // app.isMarket is true for both limit and after-hours, so both send the typed price with
        // price type "0". Text equal to "---" leaves wtPrice unset.
        if (this.app.isMarket) {
            //限价
            if (!"---".equals(tv_sub_ztdtjia.getText().toString().trim())) {
                price = tv_sub_ztdtjia.getText().toString().trim();
                bean.wtPrice = price;
                orderPriceType = "0";
            }
        } else {
            // Market orders carry price "0" and the type code. On the board isCybBulletin matches,
            // the protection price replaces that "0".
            this.bean.wtPrice = "0";//市价时价格为0
            orderPriceType = currentStockWTJG.value;

            //需要保护价时以保护价作为委托价格
            if (BuySellUtils.isCybBulletin(this.mStockInfo.market, this.mStockInfo.zqlb)) {
                price = this.tv_protectprice.getText().toString();
                bean.wtPrice = price;
            }
        }

        // The buy/sell code depends on the side and on whether the after-hours type is selected.
        bean.mmlb = BuySellUtils.getOrderTypeCode(isPurchase, PriceTypeUtils.isAfterHoursPrice(currentStockWTJG.value));
        // The security type starts as the quote's zqlb, then becomes 32 on the isCybBulletin board
        // or 34 on the isKcbCybBulletin board.
        bean.zqType = mStockInfo.zqlb;

        //特殊板块的证券类型
        if (BuySellUtils.isCybBulletin(this.mStockInfo.market, (byte) bean.zqType)) {
            bean.zqType = 32;
        } else if (BuySellUtils.isKcbCybBulletin(this.mStockInfo.market, this.mStockInfo.zqlb)) {
            bean.zqType = 34;
        }

        DebugLog.logDebug("买入下单：", "" + orderPriceType);
        DebugLog.logDebug("  bean.wtPrice ：", "" + bean.wtPrice);


        // "0300" parsed as hex is 768. With suitability enabled and a non-empty function list, a
        // function whose id is 768 and whose bstypes contain bean.mmlb causes sendOrderCancel
        // instead of sendOrder. The arg1 2 reply then decides what follows.
        List<AccountInfo.FunctionInfo> gpFunctionList = app.gpAccountInfo.gpFunctionList;
        String mmkd = "0300";
        int mmkd1 = Integer.parseInt(mmkd, 16);
        boolean gpSdxEnable = app.gpSdxEnable;
        if (gpSdxEnable) {
            if (gpFunctionList.size() > 0) {
                boolean hasBuyRisk = false;
                // The break leaves only the bstypes loop, so the scan goes on through the
                // remaining functions.
                for (AccountInfo.FunctionInfo functionInfo : gpFunctionList) {
                    if (mmkd1 == functionInfo.intFuncID) {
                        for (int item : functionInfo.bstypes) {
                            int mmlx = Integer.valueOf(item);
                            if (mmlx == bean.mmlb) {
                                app.mTradegpNet.sendOrderCancel(bean, 0, orderPriceType);//先做适当性检查
                                hasBuyRisk = true;
                                break;
                            }
                        }
                    }
                }
                // With no matching function, or with suitability off, the order goes out directly.
                if (!hasBuyRisk) {
                    // 发送委托
                    if (bean != null) {
                        app.mTradegpNet.sendOrder(bean, 0, orderPriceType);
                    }
                }
            } else {
                // 发送委托
                if (bean != null) {
                    app.mTradegpNet.sendOrder(bean, 0, orderPriceType);
                }
            }
        } else {
            // 发送委托
            if (bean != null) {
                app.mTradegpNet.sendOrder(bean, 0, orderPriceType);
            }
        }

        //变量归0
        isNormalGdzh = false;
        // Cleared after sending, so the next order uses the main account unless an account is
        // picked again.
        mStockHolderInfo = null;
    }

    /**
     * 委托校验查询
     */
    private void requestOrderCheck() {
        // Does nothing unless logged in. The cleared quantity hint is refilled by the arg1 26
        // branch of handleResultMessage.
        if (app.isGpLogin) {
            ed_sub_num.setHint("");
            app.mTradegpNet.setHandler(handler);
            // A local bean shadows the field, so a check never changes the order awaiting
            // submission.
            OrderBean bean = new OrderBean();

            String gdzhValue = this.app.gpAccountInfo.getMainAccount(stockCodeType);//股东账号
            if (TextUtils.isEmpty(gdzhValue)) {
                showToast("股东账号不能为空");
                return;
            }
            if (TextUtils.isEmpty(app.gpAccountInfo.mBasicInfo.ZJZH)) {
                return;
            }
            if (TextUtils.isEmpty(app.gpAccountInfo.mBasicInfo.PassWord)) {
                return;
            }

            if (TextUtils.isEmpty(stockCode) || stockCode.length() != 6) {
                return;
            }

            bean.gdzh = gdzhValue;//股东账号
            bean.market = stockCodeType;
            bean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
            bean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
            bean.hydm = stockCode;

            // Limit mode sends the typed price with type "0"; market mode sends "0" with the
            // selected type code.
            String orderOriginType = "0";
            if (app.isMarket) {
                bean.wtPrice = tv_sub_ztdtjia.getText().toString().trim();
            } else {
                orderOriginType = currentStockWTJG.value;
                bean.wtPrice = "0";
            }
            // Any "-" aborts the check, including the "----" placeholder and negative prices.
            if (bean.wtPrice.contains("-"))
                return;
            bean.mmlb = BuySellUtils.getOrderTypeCode(isPurchase, PriceTypeUtils.isAfterHoursPrice(currentStockWTJG.value));
            if (mStockInfo != null) {
                bean.zqType = mStockInfo.zqlb;//证券类型

                //特殊板块的证券类型
                if (BuySellUtils.isCybBulletin(this.mStockInfo.market, (byte) bean.zqType)) {
                    // On this board a market-type check carries the protection price instead of
                    // "0".
                    bean.zqType = 32;
                    if (!app.isMarket) {
                        //市价时使用保护价
                        bean.wtPrice = tv_protectprice.getText().toString();
                    }
                } else if (BuySellUtils.isKcbCybBulletin(this.mStockInfo.market, this.mStockInfo.zqlb)) {
                    bean.zqType = 34;
                }
            }

            // 发送委托校验
            app.mTradegpNet.sendOrderModify(bean, 1, orderOriginType);
        }
    }

    /**
     * 价格变化后重新做委托校验
     */
    private void addTextWatchers() {
        // Every price edit starts a new check, so each plus/minus press or level tap sends one.
        // Empty text or text containing "-" is skipped.
        tv_sub_ztdtjia.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String temp = s.toString();
                if (!TextUtils.isEmpty(temp) && -1 == temp.indexOf("-")) {
                    // On the isCybBulletin board under a market type, the box holds the type name;
                    // there the protection-price watcher starts the check instead.
                    if (mStockInfo != null && BuySellUtils.isCybBulletin(mStockInfo.market, mStockInfo.zqlb) && PriceTypeUtils.isMarketPrice(currentStockWTJG.value)) {
                        //市价时由保护价触发校验
                        return;
                    }
                    requestOrderCheck();
                }
            }
        });
        // Any non-empty protection price starts a check, even one that isInvalidNumber would
        // reject.
        tv_protectprice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String temp = s.toString();
                if (TextUtils.isEmpty(temp)) {
                    return;
                }

                requestOrderCheck();
            }
        });
    }

    /**
     * 重置限价
     */
    private void resetToLimitPrice() {
        // Goes through selectPriceType, so app.isMarket becomes true, the inputs are enabled and
        // the price box is refilled from the quote before callers overwrite it.
        selectPriceType(new StockWTJGType("限价", "-01"));
    }

    /**
     * 控件点击事件
     */
    private void bindClickListeners() {
        // The quantity plus/minus buttons are bound in findViews instead, and only when
        // isOrderType is set.
        registerActivityCallback();
        contract.setOnClickListener(this);
        ll_sub_jian.setOnClickListener(this);
        ll_sub_jia.setOnClickListener(this);
        tv_sub_ztdtjia.setOnClickListener(this);
        tv_num1.setOnClickListener(this);
        tv_num2.setOnClickListener(this);
        tv_num3.setOnClickListener(this);
        tv_num4.setOnClickListener(this);
        btn_sub_mr.setOnClickListener(this);
        re_price_type.setOnClickListener(this);
        tv_sub_zt.setOnClickListener(this);
        tv_sub_dt.setOnClickListener(this);
        re_protectprice_jian.setOnClickListener(this);
        re_protectprice_jia.setOnClickListener(this);
        tv_protect_type.setOnClickListener(this);
    }

    /**
     * 向SubMainActivity注册刷新回调
     */
    private void registerActivityCallback() {
        // Only a SubMainActivity host gets the refresh callback; any other host is left alone.
        if (getActivity() instanceof SubMainActivity) {
            SubMainActivity activity = (SubMainActivity) getActivity();
            activity.setRefreshListener(this);
        }
    }

    /**
     * 刷新SubMainActivity
     */
    public void refreshMainActivity() {
        // Asks the host activity to update its title after each quote reply.
        if (getActivity() instanceof SubMainActivity) {
            SubMainActivity activity = (SubMainActivity) getActivity();
            activity.updateTitle();
        }
    }

    /**
     * 更新下单页面可买可卖文本
     */
    private void updateBuyableText() {
        // Example: buyableCount 300 on the buy side gives "可买300股". The span from index 2 to
        // length-1 colours only "300" in red; sells use blue.
        String content;
        int colorId;
        if (isPurchase) {
            content = "可买" + buyableCount + "股";
            colorId = R.color.red;
        } else {
            content = "可卖" + buyableCount + "股";
            colorId = R.color.beak_text_blue;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(content);
        ForegroundColorSpan redSpan = new ForegroundColorSpan(getResources().getColor(colorId));
        builder.setSpan(redSpan, 2, content.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_tip_num.setText(builder);
    }

    /**
     * 委托结果提示，确认后发送委托
     *
     * @param content
     */
    private void showOrderDialog(String content) {
        // Its single OK button dismisses the dialog and still sends the stored bean, so the
        // warning does not stop the order.
        Bundle bundle = new Bundle();
        bundle.putString("dialog_content", content);
        bundle.putString("dialog_button", getString(R.string.ql_ok));
        SdxDialogFragment dialogFragment = SdxDialogFragment.newInstance(bundle);
        dialogFragment.setButtonListener(btnKey -> {
            dialogFragment.dismiss();
            if (bean != null) {
                // 发送委托
                app.mTradegpNet.sendOrder(bean, 0, orderPriceType);
            }
        });
        dialogFragment.show(getParentFragmentManager(), "retInfo");
    }

    /**
     * 发送互动签名
     */
    private void sendMutualSign(String signValue) {
        // Sends the value of the pressed button key as the mutual signature, together with the
        // fund account and password.
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;//密码
        sdxInfo.mutualValue = signValue;//互动签名
        app.mTradegpNet.querySdxG(sdxInfo);
    }

    /**
     * 发送风险问题
     *
     * @param protocol 协议名
     */
    private void sendRiskQuestion(String protocol) {
        // Called from the arg1 36 branch once the questions are stored; it asks for the options of
        // protocol mProticalIndex.
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocol;
        app.mTradegpNet.querySdxD(sdxInfo);
    }

    /**
     * 发送风险回答
     *
     * @param protocol 协议名
     */
    private void sendRiskAnswer(String protocol) {
        // Called from the arg1 37 branch once the options are attached.
        app.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocol;
        app.mTradegpNet.querySdxB(sdxInfo);
    }

    /**
     * 加载查询画面（PositionFragment）
     */
    private void initQueryFragment() {
        // Adds the position list as a child in R.id.fl_query with sub_child_type 100 and the
        // current name. The instance is created once and reused.
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putInt("sub_child_type", 100);
        bundle.putString("hyname", stockName);
        if (queryFragment == null) {
            queryFragment = PositionFragment.newInstance(this, bundle, stockCodeType);
        }
        fragmentTransaction.add(R.id.fl_query, queryFragment);
        // Allowing state loss keeps the commit from throwing if the activity state was already
        // saved.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * 重新查询最新的交易结果
     */
    private void resumeQueryFragment() {
        // Calls the child's onResume directly as a refresh hook, so its queries run again.
        if (queryFragment != null) {
            queryFragment.onResume();
        }
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Switches on resultCode, which is 990 from the protection-price screen. The launch in
        // onClick uses 990 as the request code.
        switch (resultCode) {
            case 990:
                if (data != null) {
                    String price = data.getStringExtra("protect_price_type");//比例百分比
                    // "-1" picks the limit-up price for buys or the limit-down price for sells.
                    if (TextUtils.equals(price, "-1")) {
                        if (isPurchase) {
                            tv_protectprice.setText(stockInfo_zt.stockItem);
                        } else {
                            tv_protectprice.setText(stockInfo_dt.stockItem);
                        }
                    } else {
                        int zjwtjg = mStockInfo.now;//最新价格
                        byte priceTimes = mStockInfo.priceTimes;//价格倍数
                        double positiveValue = DecimalUtil.scaleToDouble(zjwtjg, priceTimes, priceTimes);//最新价格,比例的底
                        // A percentage moves away from the latest price: a scaled price of 12.34
                        // and "5" give 0.617. For a buy that is 12.957, which a two-decimal df
                        // formats as "12.96"; a sell gives 11.723, shown as "11.72".
                        double barginEn = Double.parseDouble(Objects.requireNonNull(price)) * positiveValue / 100;
                        if (isPurchase) {
                            barginEn = positiveValue + barginEn;
                        } else {
                            barginEn = positiveValue - barginEn;
                        }
                        tv_protectprice.setText(df.format(barginEn));//保护价
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Price minus: e.g. 10.00 with a step of 0.01 becomes 9.99, and results at or below zero
        // become 0. The watcher then starts a new check.
        if (viewId == R.id.ll_sub_jian)//减
        {
            if (isInvalidNumber(tv_sub_ztdtjia.getText().toString().trim())) {
                showToast("请输入委托价格！");
                return;
            }

            mTempPrice = Double.parseDouble(tv_sub_ztdtjia.getText().toString().trim());
            mTempPrice -= jdj;
            if (mTempPrice <= 0)
                mTempPrice = 0.0;
            tv_sub_ztdtjia.setText(df.format(mTempPrice));
        } else if (viewId == R.id.ll_sub_jia)//加
        {
            if (isInvalidNumber(tv_sub_ztdtjia.getText().toString().trim())) {
                showToast("请输入委托价格！");
                return;
            }
            mTempPrice = Double.parseDouble(tv_sub_ztdtjia.getText().toString().trim());
            mTempPrice += jdj;
            tv_sub_ztdtjia.setText(df.format(mTempPrice) + "");
        } else if (viewId == R.id.tv_sub_ztdtjia)
        {
            // 点击价格输入框不做处理
        } else if (viewId == R.id.btn_sub_mr)//买入/卖出
        {
            //输入判断
            if (isOrderType) {
                if (TextUtils.isEmpty(contract.getText().toString().trim())) {
                    showToast("请输入正确的券商代码");
                    return;
                }

                // Checked in order: code, price, quantity present and parseable, quantity not
                // above buyableCount, quantity above zero. The first failure shows a toast and
                // stops.
                String wtprice = tv_sub_ztdtjia.getText().toString().trim();//委托价格
                if (TextUtils.isEmpty(wtprice)) {
                    showToast("请输入委托价格");
                    return;
                }
                // Only limit and after-hours prices are parsed. For market types the box holds the
                // type name, which would not parse; the placeholder "----" of a cleared quote is
                // refused like a price of 0.
                if (app.isMarket && (isInvalidNumber(wtprice) || Double.parseDouble(wtprice) <= 0)) {
                    showToast("请输入正确的委托价格");
                    return;
                }

                if (TextUtils.isEmpty(ed_sub_num.getText().toString().trim())) {
                    showToast("请输入委托数量");
                    return;
                } else {
                    try {
                        Integer.parseInt(ed_sub_num.getText().toString().trim());
                    } catch (NumberFormatException e) {
                        showToast("超出可输入数量");
                        return;
                    }
                }
                // Example: 500 shares against a buyableCount of 300 is refused. While buyableCount
                // is still -1, any positive amount is refused.
                if (isPurchase) {
                    if (Integer.parseInt(ed_sub_num.getText().toString().trim()) > buyableCount) {
                        showToast("最大可买超出范围");
                        return;
                    }
                } else {
                    if (Integer.parseInt(ed_sub_num.getText().toString().trim()) > buyableCount) {
                        showToast("最大可卖超出范围");
                        return;
                    }
                }

                if (Integer.parseInt(ed_sub_num.getText().toString().trim()) <= 0) {
                    showToast("委托数量不能小于0");
                    return;
                }

            } else {
                if (TextUtils.isEmpty(tv_sub_zdkm.getText().toString().trim())) {
                    showToast("请输入委托数量！");
                    return;
                } else {
                    try {
                        Integer.parseInt(tv_sub_zdkm.getText().toString().trim());
                    } catch (NumberFormatException e) {
                        showToast("超出可输入数量");
                        return;
                    }
                }

                if (isInvalidNumber(tv_sub_zdkm.getText().toString().trim())) {
                    showToast("委托数量格式有误");
                    return;
                }
                if (isPurchase) {
                    if (Integer.parseInt(tv_sub_zdkm.getText().toString().trim()) > buyableCount) {
                        showToast("最大可买超出范围");
                        return;
                    }
                } else {
                    if (Integer.parseInt(tv_sub_zdkm.getText().toString().trim()) > buyableCount) {
                        showToast("最大可卖超出范围");
                        return;
                    }
                }
            }
            // Then the main account must exist, and a market order on the isCybBulletin board
            // needs a positive protection price.
            if (TextUtils.isEmpty(app.gpAccountInfo.getMainAccount(stockCodeType))) {
                showToast("股东账号为空");
                return;
            }
            if (!app.isMarket) {//市价
                if (BuySellUtils.isCybBulletin(mStockInfo.market, mStockInfo.zqlb)) {
                    if (TextUtils.isEmpty(tv_protectprice.getText().toString().trim()) || Double.parseDouble(tv_protectprice.getText().toString().trim()) <= 0) {
                        showToast("请输入保护价");
                        return;
                    }
                }
            }
            // Sending happens only after the confirm dialog, through entrustConfirmListener and
            // submitOrder.
            showEntrustConfirm(isPurchase);
        } else if (viewId == R.id.btn_sub_delete)//数量减
        {
            if (isInvalidNumber(ed_sub_num.getText().toString().trim())) {
                showToast("请输入购买数量！");
                return;
            } else {
                try {
                    Integer.parseInt(ed_sub_num.getText().toString().trim());
                } catch (NumberFormatException e) {
                    showToast("超出可输入数量");
                    return;
                }
            }

            // Quantity minus steps by BaseFragment.defaultWhat; a value at or below one step stays
            // as it is, so it never reaches zero.
            int temp = Integer.parseInt(ed_sub_num.getText().toString().trim());
            if (temp <= BaseFragment.defaultWhat)
                return;
            ed_sub_num.setText((temp - BaseFragment.defaultWhat) + "");
        } else if (viewId == R.id.btn_sub_add)//数量加
        {
            // Quantity plus turns empty or non-numeric text into one step, and adds a step
            // otherwise.
            if (isInvalidNumber(ed_sub_num.getText().toString().trim())) {
                ed_sub_num.setText(BaseFragment.defaultWhat + "");
            } else {
                try {
                    Integer.parseInt(ed_sub_num.getText().toString().trim());
                } catch (NumberFormatException e) {
                    showToast("超出可输入数量");
                    return;
                }

                int temp = Integer.parseInt(ed_sub_num.getText().toString().trim());
                temp += BaseFragment.defaultWhat;
                ed_sub_num.setText(temp + "");
            }
        } else if (viewId == R.id.tv_sub_zt)//涨停
        {
            if (mStockInfo != null) {
                // Switches to limit first, because market mode would leave the price box locked
                // and showing the type name.
                resetToLimitPrice();
                tv_sub_ztdtjia.setText(df.format(DecimalUtil.scaleToDouble(mStockInfo.upprice, mStockInfo.priceTimes, mStockInfo.priceTimes)));
            }
        } else if (viewId == R.id.tv_sub_dt)//跌停
        {
            if (mStockInfo != null) {
                resetToLimitPrice();
                tv_sub_ztdtjia.setText(df.format(DecimalUtil.scaleToDouble(mStockInfo.downprice, mStockInfo.priceTimes, mStockInfo.priceTimes)));
            }
        } else if (viewId == R.id.tv_num1 || viewId == R.id.tv_num2 || viewId == R.id.tv_num3 || viewId == R.id.tv_num4) {
            fillVolumeByShare(viewId);
        } else if (viewId == R.id.re_price_type)//计价方式
        {
            // The picker gets a freshly built list for the current quote's market and board. The
            // pick goes to selectPriceType.
            ScrollPickerSheet pickerDialog = new ScrollPickerSheet(getContext());
            pickerDialog.setOnPickListener((options1, option2) -> {
                selectPriceType(options1);
            });
            pickerDialog.setData(initWTJGTypes());
            pickerDialog.show(getActivity().getSupportFragmentManager(), "pickerView");
        } else if (viewId == R.id.re_protectprice_jian)//保护价减
        {
            if (isInvalidNumber(tv_protectprice.getText().toString().trim())) {
                showToast("请输入保护价！");
                return;
            }

            mTempPrice = Double.parseDouble(tv_protectprice.getText().toString().trim());
            mTempPrice -= jdj;
            if (mTempPrice <= 0)
                mTempPrice = 0.0;
            tv_protectprice.setText(df.format(mTempPrice));
        } else if (viewId == R.id.re_protectprice_jia)//保护价加
        {
            if (isInvalidNumber(tv_protectprice.getText().toString().trim())) {
                showToast("请输入保护价！");
                return;
            }
            mTempPrice = Double.parseDouble(tv_protectprice.getText().toString().trim());
            mTempPrice += jdj;
            tv_protectprice.setText(df.format(mTempPrice) + "");
        } else if (viewId == R.id.tv_protect_type)//保护价方式
        {
            // Set before launching, so that onResume after returning keeps the protection price
            // instead of reloading the quote.
            mSelectedProtectPrice = true;
            Intent intent = new Intent(requireContext(), ProtectPriceActivity.class);
            intent.putExtra("isPurchase", isPurchase);
            // Started from the activity with request code 990; onActivityResult here reads
            // resultCode 990.
            requireActivity().startActivityForResult(intent, 990);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // app.isMarket is app-wide, so leaving in market mode would otherwise carry over to other
        // screens.
        app.isMarket = true;//重置
    }

    @Override
    public void onEvent(StatusEvent event) {
        super.onEvent(event);
        // A type 3 event with "DisconnectGPSucceed", while logged in, shown and resumed, reloads
        // the quote and the position list.
        if (event.getType() == 3 && event.getData() instanceof String
                && TextUtils.equals("DisconnectGPSucceed", (String) event.getData())
                && app.isGpLogin && !isHidden() && isResumed) {
            needResume = true;
            onStockChanged(stockCode, stockCodeType);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing again re-registers the refresh callback, restores the saved stock and asks for
        // its quote. When not logged in it opens the login screen instead.
        if (!hidden && app.isGpLogin) {
            registerActivityCallback();
            getHyinfoFromSpUtils();//获取交易标的信息
            requestQuote(stockCode, stockCodeType);//请求行情
            queryFragment.onHiddenChanged(false);
        } else if (!hidden && !app.isGpLogin) {
            startActivity(new Intent(getActivity(), LoginForGPActivity.class));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing dishPrice stops an order-book price picked elsewhere from overriding the next
        // quote fill.
        app.dishPrice = "";
    }

    @Override
    public void onResume() {
        super.onResume();
        // A host that is not SubMainActivity makes the cast throw; a null activity just returns.
        SubMainActivity subMainActivity = (SubMainActivity) getActivity();
        if (subMainActivity == null) {
            return;
        }
        // Reloads only when the activity's checkedIndex is 4, the user is logged in and the return
        // is not from the protection-price screen.
        if (subMainActivity.checkedIndex == 4) {
            if (app.isGpLogin) {
                if (!mSelectedProtectPrice) {
                    needResume = true;
                    onStockChanged(stockCode, stockCodeType);
                }
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void initAdapter() {
        // 清算代码
        mQsdm = app.getMIniFile().getInt("login", "qsdm", 0);
        // Colours the form for the side; that method ends with an order check.
        applyBuySellStyle(isPurchase);
        //合约代码输入框使用自定义键盘
        contract.setOnTouchListener((v, event) -> {
            // On ACTION_DOWN the system keyboard is hidden and disabled for the code box, and a
            // new KeyboardPopup is built and anchored to R.id.ll_subject_main.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                hideKeyboard(tv_sub_zdkm);
                //禁用系统键盘
                contract.setInputType(InputType.TYPE_NULL);
                contract.setSelected(true);
                keyboardPopup = new KeyboardPopup(requireActivity(), app.mTradeqqNet);
                keyboardPopup.setKeysEnabled("" + contract.getText().toString());
                keyboardPopup.setListener(keyListener);
                keyboardPopup.setOnDismissListener(() -> {
                    contract.setSelected(false);
                });
                View lllView = rootView.findViewById(R.id.ll_subject_main);
                keyboardPopup.showAnchored(lllView);
            }
            // Returning false lets the box handle the touch normally as well.
            return false;
        });
        // Restores the saved stock and shows its account, then loads the position column settings.
        getHyinfoFromSpUtils();
        showMainAccount();//股东账号显示
        loadHoldPositions();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Reloads when the page becomes visible while attached and logged in; a detached fragment
        // returns without calling super.
        if (isVisibleToUser) {//当前页面对用户可见
            if (getActivity() == null) {
                return;
            }
            if (app.isGpLogin) {
                needResume = true;
                onStockChanged(stockCode, stockCodeType);
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void findViews() {
        // Needs the "isPurchase" argument that newInstance sets; without arguments getArguments()
        // is null.
        this.isPurchase = getArguments().getBoolean("isPurchase");
        TextView tv_ky = rootView.findViewById(R.id.tv_ky);//可买 or 可卖
        mTvGdzh = rootView.findViewById(R.id.tv_gdzh);//股东账号
        contract = rootView.findViewById(R.id.tv_contract);//合约代码
        re_price_type = rootView.findViewById(R.id.re_price_type);//计价方式layout
        tv_price_type = rootView.findViewById(R.id.tv_price_type);//计价方式
        ll_sub_jian = rootView.findViewById(R.id.ll_sub_jian);//减layout
        ll_sub_jia = rootView.findViewById(R.id.ll_sub_jia);//加
        tv_jian1 = rootView.findViewById(R.id.tv_jian1);//减tv
        tv_jia_1 = rootView.findViewById(R.id.tv_jia_1);//加tv
        tv_sub_zt = rootView.findViewById(R.id.tv_sub_zt);//涨停
        tv_sub_dt = rootView.findViewById(R.id.tv_sub_dt);//跌停
        tv_sub_ztdtjia = rootView.findViewById(R.id.tv_sub_ztdtjia);//委托价格
        tv_sub_zdkm = rootView.findViewById(R.id.tv_sub_zdkm);
        tv_tip_num = rootView.findViewById(R.id.tv_tip_num);
        tv_num1 = rootView.findViewById(R.id.tv_num1);
        tv_num2 = rootView.findViewById(R.id.tv_num2);
        tv_num3 = rootView.findViewById(R.id.tv_num3);
        tv_num4 = rootView.findViewById(R.id.tv_num4);
        btn_sub_mr = rootView.findViewById(R.id.btn_sub_mr);//买入/卖出
        listBuySell = rootView.findViewById(R.id.lst_sub_Buy);//买卖档位listview
        tv_sub_zttv = rootView.findViewById(R.id.tv_sub_zttv);
        tv_sub_dttv = rootView.findViewById(R.id.tv_sub_dttv);

        line_protectprice = rootView.findViewById(R.id.line_protectprice);//保护价layout
        re_protectprice_jian = rootView.findViewById(R.id.re_protectprice_jian);//保护价减layout
        tv_protectprice_jian = rootView.findViewById(R.id.tv_protectprice_jian);//保护价减tv
        tv_protectprice = rootView.findViewById(R.id.tv_protectprice);//保护价
        re_protectprice_jia = rootView.findViewById(R.id.re_protectprice_jia);//保护价加layout
        tv_protectprice_jia = rootView.findViewById(R.id.tv_protectprice_jia);//保护价加tv
        re_protect_type = rootView.findViewById(R.id.re_protect_type);//保护价方式layout
        tv_protect_type = rootView.findViewById(R.id.tv_protect_type);
        // The quantity plus/minus buttons are bound only in this mode; applyBuySellStyle styles
        // them without a check.
        if (isOrderType) {
            btn_sub_delete = rootView.findViewById(R.id.btn_sub_delete);//数量减
            btn_sub_add = rootView.findViewById(R.id.btn_sub_add);//数量加
            ed_sub_num = rootView.findViewById(R.id.ed_sub_num);//委托数量

            btn_sub_delete.setOnClickListener(this);
            btn_sub_add.setOnClickListener(this);
        }
        //加载查询页面
        initQueryFragment();
        bindClickListeners();
        //文本框变化监听绑定
        addTextWatchers();
    }

    @Override
    public void refresh() {
        // Called by SubMainActivity through RefreshListener; it reloads the quote and the position
        // list.
        needResume = true;
        onStockChanged(stockCode, stockCodeType);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageParams params) {
        // Copies the event into a Message (arg1 becomes what, arg3 becomes arg1) and logs the
        // values.
        int type = params.getWhat();
        int arg1 = params.getArg1();
        int arg3 = params.getArg3();
        Object obj = params.getObj();

        Message message = new Message();
        message.arg1 = arg3;
        message.arg2 = params.getArg2();
        message.obj = obj;
        message.what = arg1;

        DebugLog.logInfo(TAG, "onEvent--->type:" + type + "--->[" + arg1 + "," + arg3 + "]");
        // 组装的消息在此处不再分发
        if (type != 0) {
            if (type == 1) {
                params.getArg2();
            }
        } else {
            params.getArg2();
        }
    }


    /**
     * 关闭键盘
     */
    public static void hideKeyboard(View v) {
        // hideSoftInputFromWindow runs only while the input method is active, using the window
        // token of the given view.
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
        }

    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_stock_order;
    }

    public static StockOrderFragment newInstance(boolean isPurchase) {
        // The only way the "isPurchase" argument that findViews reads is supplied.
        Bundle bundle = new Bundle();
        bundle.putBoolean("isPurchase", isPurchase);
        StockOrderFragment stockOrderFragment = new StockOrderFragment();
        stockOrderFragment.setArguments(bundle);
        return stockOrderFragment;
    }

    @Override
    public void handleResultMessage(final Message msg) {
        // The loading indicator is dismissed for every message, whatever its content.
        dismissLoading();

        // what 100 carries request replies keyed by arg1, what 101 carries pushed quotes and what
        // 102 carries the message that can trigger a send.
        switch (msg.what) {
            case 100: {
                // 交易返回
                DebugLog.logDebug(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
                int arg1 = msg.arg1;
                // arg1 10: quote for the current page. Replies for other pages skip the form
                // update, but the title, account and highlight updates below still run.
                if (arg1 == 10) {
                    Object object = msg.obj;
                    if (object instanceof StockInfo) {
                        mStockInfo = (StockInfo) object;
                        if (mStockInfo.pageId == PageID) {
                            // The price type is reset before the book is drawn, so a new quote
                            // always starts in limit mode with the protection row hidden.
                            BuySellUtils.appendStockSuffix(mStockInfo);
                            resetPriceType();

                            //买卖信息
                            refreshBuySellList(mStockInfo);
                            // An empty code or name returns here and also skips the title, account
                            // and highlight updates.
                            if (TextUtils.isEmpty(mStockInfo.zqdm) || TextUtils.isEmpty(mStockInfo.zqmc_qq))
                                return;
                            this.contract.setText(mStockInfo.zqdm + " " + mStockInfo.zqmc_qq);
                            stockCode = mStockInfo.zqdm;
                            stockName = mStockInfo.zqmc_qq;

                            //交易所代码
                            if (TextUtils.isEmpty(mStockInfo.market + "")) {
                                if (this.contract.getText().toString().contains("000")) {
                                    stockCodeType = 2;//深圳
                                } else {
                                    stockCodeType = 1;//上海
                                }
                            } else {
                                // Later account lookups and order requests use this market.
                                stockCodeType = mStockInfo.market;
                            }
                            updateStockQuote(mStockInfo);

                            //存储信息
                            ZxStockInfo zxStockInfo = new ZxStockInfo();
                            // Saves code, name and market as JSON under "hyinfo";
                            // getHyinfoFromSpUtils reads that key back.
                            zxStockInfo.name = mStockInfo.zqmc_qq;
                            zxStockInfo.market = mStockInfo.market;
                            zxStockInfo.zqdm = mStockInfo.zqdm;

                            Gson gson = new Gson();
                            String str = gson.toJson(zxStockInfo);
                            PreferenceHelper.getInstance(context).putEncryptedString("hyinfo", str);

                            // Compares codes with the app's favourites list and updates the right
                            // menu's favourite state.
                            boolean isCollectedStock = false;
                            for (ZxStockInfo stockInfo1 : app.mZxStockInfos) {
                                if (TextUtils.equals(stockInfo1.zqdm, mStockInfo.zqdm)) {
                                    isCollectedStock = true;
                                    break;
                                }
                            }
                            if (getActivity() instanceof SubMainActivity) {
                                SubMainActivity activity = (SubMainActivity) getActivity();
                                if (activity != null) {
                                    RightMenuFragment rightMenuFragment = activity.rightMenuFragment;
                                    if (rightMenuFragment != null) {
                                        rightMenuFragment.setFavorite(isCollectedStock);//更新是否自选
                                    }
                                }
                            }
                        }
                        refreshMainActivity();
                        showMainAccount();
                        queryFragment.highlightCode(mStockInfo.zqdm);
                    }
                } else if (arg1 == 11) {
                    Object object = msg.obj;
                    // arg1 11: search result. Only the first entry is used; an empty list changes
                    // nothing.
                    if (object instanceof StockListData) {
                        StockListData stockListData = (StockListData) object;
                        if (stockListData.mStockInfos.size() > 0) {
                            String code = stockListData.mStockInfos.get(0).zqdm;
                            byte type2 = stockListData.mStockInfos.get(0).market;
                            if (mQsdm == 52) {
                                sendWarnRequest(code, (int) type2);
                            } else {
                                onStockChanged(code, type2);
                            }
                        }
                    }
                } else if (arg1 == 26) {
                    dismissLoading();
                    // arg1 26: obj holds the maximum quantity. It updates the coloured text and
                    // both hints, and lets pushed quotes through again.
                    buyableCount = (int) msg.obj;
                    // 更新可买股数提示文本
                    updateBuyableText();
                    if (isPurchase) {
                        tv_sub_zdkm.setHint("最大可买:" + buyableCount);
                    } else {
                        tv_sub_zdkm.setHint("最大可卖:" + buyableCount);
                    }

                    if (isOrderType) {
                        if (isPurchase) {
                            ed_sub_num.setHint("可买:" + buyableCount);
                        } else {
                            ed_sub_num.setHint("可卖:" + buyableCount);
                        }
                    }
                    isCanQuotePrice = true;
                } else if (arg1 == 19) {
                    Object object = msg.obj;
                    if (object instanceof RecordSet) {
                        // arg1 19: reads the code and market from columns 8 and 7, shows column 19
                        // as a message when non-empty, then loads that stock.
                        RecordSet queryResult = (RecordSet) object;
                        queryResult.moveToFirst();
                        String code = queryResult.getText(8);
                        byte type2 = (byte) queryResult.getInt(7);
                        queryResult.getInt(20);
                        String msgRet = queryResult.getText(19);//提示信息
                        if (!TextUtils.isEmpty(msgRet)) {
                            showMessageDialog(msgRet);
                        }
                        onStockChanged(code, type2);
                    }
                } else if (arg1 == 27) {
                    // arg1 27: clears the quantity and checks again after 500 ms for a new
                    // maximum, then shows the message and refreshes the positions.
                    ed_sub_num.setText("");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestOrderCheck();
                        }
                    }, 500L);
                    if (getActivity() == null) {
                        return;
                    }
                    Object object = msg.obj;
                    if (object instanceof RecordSet) {
                        RecordSet queryResult = (RecordSet) object;
                        String text = queryResult.getText(19);
                        queryResult.getText(10);
                        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                        resumeQueryFragment();
                    }
                } else if (arg1 == 7 || arg1 == 5 || arg1 == 3) {
                    // arg1 7, 5 and 3 carry record sets for the child's order list.
                    Object object = msg.obj;
                    if (object instanceof RecordSet) {
                        if (this.queryFragment != null) {
                            this.queryFragment.setOrders((RecordSet) object);
                        }
                    }
                } else if (arg1 == 36) {
                    if (msg.obj instanceof RecordSet) {
                        DebugLog.logDebug(TAG, "handlerRecvMsg: 取试题信息成功");
                        RecordSet recordSet = (RecordSet) msg.obj;
                        // arg1 36: the questions replace any earlier paper, each titled
                        // "number、text". Then the options are requested.
                        mRiskPaper.clear();
                        int count = recordSet.getCount();
                        for (int i = 0; i < count; i++) {
                            recordSet.moveTo(i);
                            // 题目编号
                            int questNo = recordSet.getInt(682);
                            String title = recordSet.getText(685);
                            RiskCheckData data = new RiskCheckData();
                            data.questNo = questNo;
                            data.title = questNo + "、" + title;
                            mRiskPaper.add(data);
                        }
                        sendRiskQuestion(mProticalIndex);
                    }
                } else if (arg1 == 37) {
                    if (msg.obj instanceof RecordSet) {
                        DebugLog.logDebug(TAG, "handlerRecvMsg: 取取答案信息成功");
                        RecordSet recordSet = (RecordSet) msg.obj;
                        int count = recordSet.getCount();
                        for (int i = 0; i < count; i++) {
                            recordSet.moveTo(i);
                            // Four rows per question: rows 0-3 belong to question 0 and rows 4-7
                            // to question 1. The reply must not hold more than four rows per
                            // stored question.
                            String item = recordSet.getText(687);
                            // 每题4个选项
                            mRiskPaper.get(i / 4).chooseItem.add(item);
                        }
                        sendRiskAnswer(mProticalIndex);
                    }
                } else if (arg1 == 39) {
                    if (msg.obj instanceof RecordSet) {
                        DebugLog.logDebug(TAG, "handlerRecvMsg: 取试卷信息成功");
                        // arg1 39: opens RiskCheckActivity with the paper title, protocol index,
                        // origin 2 and the question list, which is an ArrayList and so
                        // Serializable.
                        String title = ((RecordSet) msg.obj).getText(693);
                        try {
                            Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("paper_title", title);
                            bundle.putString("protical_index", mProticalIndex);
                            bundle.putInt("from_where", 2);
                            bundle.putSerializable("paper_item", (Serializable) mRiskPaper);
                            intent.putExtras(bundle);
                            getActivity().startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (arg1 == 0) {
                    //委托成功
                    ed_sub_num.setText("");
                    // arg1 0: order accepted. The quantity is cleared and the order number from
                    // column 193 is shown.
                    Toast.makeText(getActivity(), "委托成功,委托编号:" + ((RecordSet) msg.obj).getText(193), Toast.LENGTH_SHORT).show();
                } else if (arg1 == 2) {
                    Object object = msg.obj;
                    if (object instanceof RecordSet) {
                        RecordSet recordSet = (RecordSet) object;
                        // arg1 2: suitability result. The fields read below decide whether the
                        // stored bean is sent at once, after a dialog, or not at all.
                        String risk = recordSet.getText(433);
                        String mutualCtx = recordSet.getText(1854);//互动签名
                        String mtlGno = recordSet.getText(1855);//按钮
                        String warnMsg = recordSet.getText(559);//提示信息
                        String openRisk = recordSet.getText(1856);
                        String riskAckTitle = recordSet.getText(1857);
                        String riskLevle = recordSet.getText(1862);

                        //无提示信息直接发送委托
                        if (TextUtils.isEmpty(warnMsg)) {
                            // With no warning text the order goes out at once.
                            if (bean != null) {
                                // 发送委托
                                app.mTradegpNet.sendOrder(bean, 0, orderPriceType);
                            }
                            break;
                        }

                        // With a warning but no risk flag, the OK dialog sends the order.
                        if (TextUtils.isEmpty(risk)) {
                            showOrderDialog(warnMsg);
                            break;
                        }

                        // Without a button spec, risk "1" only informs and sends nothing; anything
                        // else shows the sending OK dialog.
                        if (TextUtils.isEmpty(mtlGno)) {
                            if ("1".equals(risk)) {
                                showInfoDialog(warnMsg);
                            } else {
                                showOrderDialog(warnMsg);
                            }
                            break;
                        }

                        // Risk "1" with a button spec shows buttons that only dismiss, so no order
                        // is sent.
                        if ("1".equals(risk)) {
                            showDialog(warnMsg, mtlGno);
                            break;
                        }
                        // Other cases let the user's choice decide between cancelling, a risk
                        // disclosure and sending.
                        showOrderResultDialog(mutualCtx, warnMsg, mtlGno, openRisk, riskAckTitle, riskLevle);
                    }
                }
                break;
            }
            case 101:
                // 行情推送
                if (isCanQuotePrice && msg.arg1 == 10) {
                    // Pushed quotes refresh only the order book, not the price box or limits, and
                    // only while isCanQuotePrice is set.
                    Object object = msg.obj;
                    if (object instanceof StockInfo) {
                        mStockInfo = (StockInfo) object;
                        this.refreshBuySellList(mStockInfo);
                    }
                }
                break;
            case 102:
                // what 102 clears the quantity; only arg1 2 sends the stored bean.
                ed_sub_num.setText("");
                if (msg.arg1 == 2) {
                    if (bean != null) {
                        // 发送委托
                        app.mTradegpNet.sendOrder(bean, 0, orderPriceType);
                    }
                }
                break;
            default:
                break;
        }
    }

    //风险揭示签署
    private void showRiskDisclosure(final String mutualctx, String riskLevle) {
        // Fills the level into the asset text's "风险等级" placeholder; missing text gives an empty
        // dialog.
        String text = AssetUtil.readAssetText(requireActivity(), "RiskInvestorAdmit.txt");
        text = !TextUtils.isEmpty(text) ? text.replace("风险等级", riskLevle) : "";
        Bundle bundle = new Bundle();
        bundle.putString("dialog_content", text);
        // Key "0" signs and key "1" declines, in "key,label" pairs separated by "|".
        bundle.putString("dialog_button", "0,签署|1,不签署");
        SdxDialogFragment dialogFragment = SdxDialogFragment.newInstance(bundle);
        dialogFragment.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton btnKey) {
                // Signing sends the mutual signature with key "0" when mutualctx is "1", then
                // sends the order; declining sends nothing.
                if ("0".equals(btnKey.key)) {//签署
                    if ("1".equals(mutualctx))//互动签名
                        sendMutualSign(btnKey.key);
                    if (bean != null) {
                        // 发送委托
                        app.mTradegpNet.sendOrder(bean, 0, orderPriceType);
                    }
                } else if ("1".equals(btnKey.key)) {
                    // 不签署：不发送委托
                }
            }
        });
        dialogFragment.show(getParentFragmentManager(), "sign");
    }

    //委托确认
    private void showEntrustConfirm(boolean isPurchase) {
        // Builds the summary lines. Confirming calls submitOrder, and an account picked in the
        // dialog replaces the main account for that send.
        ArrayList<String> contentItems = new ArrayList<>();
        Bundle bundle = new Bundle();
        bundle.putString("order_name", "委托下单");
        contentItems.add("资金账号：" + this.app.gpAccountInfo.mBasicInfo.ZJZH);
        // Takes stockCode from the first six characters of the box, e.g. "600000 NAME" gives
        // "600000"; submitOrder sends this value.
        this.stockCode = this.contract.getText().toString().trim();
        if (this.stockCode.length() > 6) {
            this.stockCode = this.stockCode.substring(0, 6);
        }
        DebugLog.logInfo(TAG, "合约代码 ：" + this.stockCode);
        contentItems.add("标的代码：" + this.stockCode + "(" + this.stockName + ")");

        if (isPurchase) {
            contentItems.add("买卖类型：买入");
        } else {
            contentItems.add("买卖类型：卖出");
        }

        // Market mode shows the type name from the price box, plus the protection price on the
        // isCybBulletin board.
        if (this.app.isMarket) {
            contentItems.add("委托价格：" + tv_sub_ztdtjia.getText().toString().trim());
        } else {
            contentItems.add("市价方式：" + tv_sub_ztdtjia.getText().toString().trim());
            if (BuySellUtils.isCybBulletin(mStockInfo.market, mStockInfo.zqlb)) {
                contentItems.add("保护价：" + tv_protectprice.getText().toString().trim());
            }

        }
        if (isOrderType) {
            contentItems.add("委托数量：" + ed_sub_num.getText().toString().trim());
        } else {
            contentItems.add("委托数量：" + tv_sub_zdkm.getText().toString().trim());
        }

        contentItems.add("如果股东账号有误,请选择正确的股东账号.");
        // Shows the main account; a holder picked later is shown through setGdzhText.
        contentItems.add("股东账号：" + this.app.gpAccountInfo.getMainAccount(stockCodeType));

        bundle.putStringArrayList("order_content", contentItems);
        bundle.putBoolean("gp", true);
        //委托单下单
        OrderConfirmDialog dialog = OrderConfirmDialog.newInstance(bundle);
        dialog.setConfirmListener(this.entrustConfirmListener);
        dialog.setOrderListener(new OrderConfirmDialog.OrderListener() {
            @Override
            public void onAccountSelected(AccountInfo.StockHolderInfo stockHolderInfo) {
                // Holds the picked holder for submitOrder and flags that it should replace the
                // main account.
                mStockHolderInfo = stockHolderInfo;

                isNormalGdzh = true;
                dialog.setGdzhText(stockHolderInfo.gdzh);
            }

            @Override
            public void onCancel() {
                // Cancelling drops any picked holder so it cannot leak into a later order.
                mStockHolderInfo = null;
                isNormalGdzh = false;
            }
        });
        dialog.show(getFragmentManager(), "entrustConfirmDialog");
    }

    /**
     * 提示信息
     */
    private void showInfoDialog(String content) {
        // OK only dismisses; nothing is sent.
        Bundle bundle = new Bundle();
        bundle.putString("dialog_content", content);
        bundle.putString("dialog_button", getString(R.string.ql_ok));
        SdxDialogFragment dialogFragment = SdxDialogFragment.newInstance(bundle);
        dialogFragment.setButtonListener(btnKey -> dialogFragment.dismiss());
        dialogFragment.show(getParentFragmentManager(), "retInfo");
    }

    /**
     * 提示信息
     */
    private void showDialog(String title, final String content) {
        // The second argument is the button spec, and every button only dismisses.
        Bundle bundle = new Bundle();
        bundle.putString("dialog_content", title);
        bundle.putString("dialog_button", content);
        final SdxDialogFragment dialogFragment = SdxDialogFragment.newInstance(bundle);
        dialogFragment.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton btnKey) {
                dialogFragment.dismiss();
            }
        });
        dialogFragment.show(getParentFragmentManager(), "retInfo");
    }

    /**
     * Accepts an optional minus, then digits with an optional dot and fraction, or a dot followed
     * by digits.
     */
    public boolean
    isInvalidNumber(String num) {
        //负数也行
        Pattern pattern = Pattern.compile("-?([0-9]+\\.?[0-9]*|\\.[0-9]+)");
        // Examples: "12", "12.", "-0.5" and ".5" pass, while "", "----", "1e3" and "12.3.4" are
        // invalid. The pattern is compiled on each call.
        Matcher match = pattern.matcher(num);
        if (TextUtils.isEmpty(num)) {
            return true;
        }
        if (!match.matches()) {
            return true;
        } else {
            return false;
        }
    }

    //买卖档位信息
    @SuppressLint("SetTextI18n")
    private void refreshBuySellList(final StockInfo stockInfo) {
        // Returns early when detached, because the adapter needs the context.
        if (getActivity() == null) {
            return;
        }
        final int[] buyprices = stockInfo.buyprice;
        final long[] buyvolumes = stockInfo.buyvolume;
        final int[] sellprices = stockInfo.sellprice;
        final long[] sellvolumes = stockInfo.sellvolume;
        // A quote without a code clears the quote view instead of drawing levels.
        if (stockInfo.zqdm == null) {
            clearQuoteView();
            return;
        }
        // Rows come from BuySellUtils; each row holds a label, a price entry and a volume string.
        final List<SingleBuySellInfo> buySellList = BuySellUtils.buildBuySellList(context, stockInfo, false);

        final GenericListAdapter adapter = new GenericListAdapter<SingleBuySellInfo>(context, R.layout.ql_item_subject_lst_new, buySellList) {
            @Override
            public void convert(ViewHolder holder, SingleBuySellInfo item) {
                holder.setText(R.id.tv_item_sub_sell, item.key);

                TextView numText = holder.getView(R.id.tv_item_sub_num);
                StockItemData stockValue = item.value;
                numText.setText(stockValue == null ? "" : stockValue.stockItem);
                if (stockValue != null) {
                    numText.setTextColor(stockValue.colorId);
                }

                View valueView = holder.getView(R.id.tv_value);
                if (valueView instanceof TextView) {
                    ((TextView) valueView).setTextColor(item.value == null ? 0 : item.value.colorId);
                }

                TextView stripView = holder.getView(R.id.tv_item_sub_dj);
                // A volume of "0" shows "----" in white; other non-empty volumes show in blue, and
                // empty ones leave the cell as it is.
                if (item.value2.equals("0")) {
                    holder.setText(R.id.tv_item_sub_dj, "----");
                    stripView.setTextColor(Color.WHITE);
                } else {
                    if (!TextUtils.isEmpty(item.value2)) {
                        holder.setText(R.id.tv_item_sub_dj, item.value2);
                        stripView.setTextColor(context.getResources().getColor(R.color.text_blue_1));
                    }
                }
            }
        };

        listBuySell.setAdapter(adapter);

        // Tapping a level switches to limit and puts that price in the box, then runs a check.
        listBuySell.setOnItemClickListener((adapterView, view, i, l) -> {
            // Rows without a price or with the "- - - -" placeholder ignore taps, because parsing
            // them would fail.
            if (buySellList.get(i).value == null) return;
            if (buySellList.get(i).value.stockItem.equals("- - - -")) return;
            resetToLimitPrice();
            tv_sub_ztdtjia.setText(df.format(Double.parseDouble(buySellList.get(i).value.stockItem)));
            mTempPrice = Double.parseDouble(buySellList.get(i).value.stockItem);
            requestOrderCheck();
        });
    }


    private void updateStockQuote(StockInfo stockInfo) {
        // Both limit entries are built from the quote's raw prices, the previous settlement price
        // (ZRJSJ) and priceTimes; their text is also what the protection price defaults to.
        stockInfo_zt = StringUtils.buildPriceItem(context, stockInfo.upprice, stockInfo.ZRJSJ, stockInfo.priceTimes, stockInfo.priceTimes);//涨停价
        stockInfo_dt = StringUtils.buildPriceItem(context, stockInfo.downprice, stockInfo.ZRJSJ, stockInfo.priceTimes, stockInfo.priceTimes);//跌停价
        tv_sub_zt.setText("涨停：" + stockInfo_zt.stockItem);
        tv_sub_dt.setText("跌停：" + stockInfo_dt.stockItem);

        //按价格倍数计算最小变动价位
        jdj = 1.0 / Math.pow(10, stockInfo.priceTimes);
        //精度数据显示
        StringBuilder pattern = new StringBuilder("#0.");
        // The step is 1/10^priceTimes, so priceTimes 2 gives 0.01 and 3 gives 0.001. The pattern
        // gets one zero per digit, e.g. "#0.00".
        for (int i = 0; i < Integer.parseInt(String.valueOf(stockInfo.priceTimes)); i++) {
            pattern.append("0");
        }
        // The rebuilt format is reused by the plus/minus buttons, level taps and the protection
        // percentage.
        df = new DecimalFormat(pattern.toString());

        //编辑框填充
        if (stockInfo.now == 0) {
            // With no trade yet (now is 0) yesterday's price is shown. Only priceTimes 3 goes
            // through df; other scales show Double.toString, e.g. "12.3".
            if (stockInfo.priceTimes == 3) {
                tv_sub_ztdtjia.setText(df.format(DecimalUtil.scaleToDouble(stockInfo.yesterday, stockInfo.priceTimes, stockInfo.priceTimes)) + "");
            } else {
                tv_sub_ztdtjia.setText(DecimalUtil.scaleToDouble(stockInfo.yesterday, stockInfo.priceTimes, stockInfo.priceTimes) + "");
            }
        } else {
            if (stockInfo.priceTimes == 3) {
                tv_sub_ztdtjia.setText(df.format(DecimalUtil.scaleToDouble(stockInfo.now, stockInfo.priceTimes, stockInfo.priceTimes)) + "");
            } else {
                tv_sub_ztdtjia.setText(DecimalUtil.scaleToDouble(stockInfo.now, stockInfo.priceTimes, stockInfo.priceTimes) + "");
            }
        }
        //有盘口点选价格时优先使用
        if (!TextUtils.isEmpty(app.dishPrice)) {
            // A level picked elsewhere (app.dishPrice) overrides the quote price.
            tv_sub_ztdtjia.setText(app.dishPrice);
        }
        // mTempPrice follows the latest price only when the limit-up text is not the "----"
        // placeholder.
        if (!stockInfo_zt.stockItem.equals("----")) {
            mTempPrice = DecimalUtil.scaleToDouble(stockInfo.now, stockInfo.priceTimes, stockInfo.priceTimes);
        }

        // Shows the price step, e.g. "0.01", in both step labels.
        tv_sub_zttv.setText(jdj + "");
        tv_sub_dttv.setText(jdj + "");
    }

    private void setInputEnabled(boolean enabled) {
        // Market types disable the price box and its plus/minus buttons, because the box then
        // holds the type name.
        tv_sub_ztdtjia.setEnabled(enabled);
        ll_sub_jian.setEnabled(enabled);
        ll_sub_jia.setEnabled(enabled);
    }


    /**
     * 请求行情数据
     */
    public void requestQuote(String contractCode, byte contractType) {

        // The PageID tag is what lets the arg1 10 handler recognise this reply as its own.
        this.app.mHqNet.setHandler(this.handler);
        QuoteRequests.requestMarketCodePage(this.app.mHqNet, contractType, contractCode, PageID);
    }

    private void applyBuySellStyle(boolean buy) {
        // Buy gives a red form and sell a blue one. It expects the quantity buttons to be bound,
        // which findViews does when isOrderType is set.
        if (buy) {
            btn_sub_mr.setText("买入");
            btn_sub_mr.setBackgroundColor(getResources().getColor(R.color.btn_backgroud_buy_color));
            contract.setBackground(getResources().getDrawable(R.drawable.bg_rectangle_red_circle));
            ll_sub_jian.setBackground(getResources().getDrawable(R.drawable.btn_sub_red_left_circle));
            tv_jian1.setTextColor(getResources().getColor(R.color.red));
            tv_sub_ztdtjia.setBackground(getResources().getDrawable(R.drawable.bg_rectangle_red));
            tv_jia_1.setTextColor(getResources().getColor(R.color.red));
            ll_sub_jia.setBackground(getResources().getDrawable(R.drawable.btn_sub_red_right_circle));

            re_price_type.setBackground(getResources().getDrawable(R.drawable.bg_rectangle_red_circle));

            re_protectprice_jian.setBackground(getResources().getDrawable(R.drawable.btn_sub_red_left_circle));
            tv_protectprice_jian.setTextColor(getResources().getColor(R.color.red));
            tv_protectprice.setBackground(getResources().getDrawable(R.drawable.bg_rectangle_red));
            re_protectprice_jia.setBackground(getResources().getDrawable(R.drawable.btn_sub_red_right_circle));
            tv_protectprice_jia.setTextColor(getResources().getColor(R.color.red));
            re_protect_type.setBackground(getResources().getDrawable(R.drawable.bg_rectangle_red_circle));

            btn_sub_delete.setBackground(getResources().getDrawable(R.drawable.btn_sub_red_left_circle));
            btn_sub_delete.setTextColor(getResources().getColor(R.color.red));
            ed_sub_num.setBackground(getResources().getDrawable(R.drawable.bg_rectangle_red));
            btn_sub_add.setBackground(getResources().getDrawable(R.drawable.btn_sub_red_right_circle));
            btn_sub_add.setTextColor(getResources().getColor(R.color.red));

        } else {
            btn_sub_mr.setText("卖出");
            btn_sub_mr.setBackgroundColor(getResources().getColor(R.color.btn_backgroud_sell_color));
            contract.setBackground(getResources().getDrawable(R.drawable.bg_rectangle_blue_circle));
            ll_sub_jian.setBackground(getResources().getDrawable(R.drawable.btn_sub_blue_left_circle));
            tv_jian1.setTextColor(getResources().getColor(R.color.beak_text_blue));
            tv_sub_ztdtjia.setBackground(getResources().getDrawable(R.drawable.bg_rectangle_blue));
            tv_jia_1.setTextColor(getResources().getColor(R.color.beak_text_blue));
            ll_sub_jia.setBackground(getResources().getDrawable(R.drawable.btn_sub_blue_right_circle));

            re_price_type.setBackground(getResources().getDrawable(R.drawable.bg_rectangle_blue_circle));

            re_protectprice_jian.setBackground(getResources().getDrawable(R.drawable.btn_sub_blue_left_circle));
            tv_protectprice_jian.setTextColor(getResources().getColor(R.color.beak_text_blue));
            tv_protectprice.setBackground(getResources().getDrawable(R.drawable.bg_rectangle_blue));
            re_protectprice_jia.setBackground(getResources().getDrawable(R.drawable.btn_sub_blue_right_circle));
            tv_protectprice_jia.setTextColor(getResources().getColor(R.color.beak_text_blue));
            re_protect_type.setBackground(getResources().getDrawable(R.drawable.bg_rectangle_blue_circle));

            btn_sub_delete.setBackground(getResources().getDrawable(R.drawable.btn_sub_blue_left_circle));
            btn_sub_delete.setTextColor(getResources().getColor(R.color.beak_text_blue));
            ed_sub_num.setBackground(getResources().getDrawable(R.drawable.bg_rectangle_blue));
            btn_sub_add.setBackground(getResources().getDrawable(R.drawable.btn_sub_blue_right_circle));
            btn_sub_add.setTextColor(getResources().getColor(R.color.beak_text_blue));
        }
        // Runs a check once the form is styled, so the maximum appears for the side.
        requestOrderCheck();
    }

    private void showOrderResultDialog(String gpOrderCtx, String warnMsg, String
            btnMsg, final String riskFlag, final String riskType, final String risk_level) {
        // btnMsg is the server's button spec, and the pressed key drives what happens next.
        Bundle bundle = new Bundle();
        bundle.putString("dialog_content", warnMsg);//委托信息提示
        bundle.putString("dialog_button", btnMsg);//按钮
        SdxDialogFragment dialogFragment = SdxDialogFragment.newInstance(bundle);
        dialogFragment.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {

            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton btnKey) {
                dialogFragment.dismiss();
                // Key "0" cancels and sends nothing.
                if ("0".equals(btnKey.key)) {
                    return;
                }

                boolean flag = false;//是否已转到风险揭示
                // 显示风险提示
                if ("1".equals(riskFlag) && !TextUtils.isEmpty(riskType)) {
                    // A risk flag "1" with a title moves to the disclosure, which sends the order
                    // itself if signed.
                    flag = true;
                    showRiskDisclosure(gpOrderCtx, risk_level);
                }

                if (!flag) {
                    // Otherwise the mutual signature goes first when required, carrying the
                    // pressed key, and then the order is sent.
                    if ("1".equals(gpOrderCtx)) {
                        // 互动签名
                        sendMutualSign(btnKey.key);
                    }
                    if (bean != null) {
                        // 发送委托
                        app.mTradegpNet.sendOrder(bean, 0, orderPriceType);
                    }
                }
            }
        });
        dialogFragment.show(getParentFragmentManager(), "retInfo");
    }

    private void fillVolumeByShare(int viewId) {
        // Integer division: 1000 gives 1000/500/333/250, and a buyableCount of -1 gives -1/0/0/0.
        int num = 0;
        if (viewId == R.id.tv_num1) {
            num = buyableCount;
        } else if (viewId == R.id.tv_num2) {
            num = buyableCount / 2;
        } else if (viewId == R.id.tv_num3) {
            num = buyableCount / 3;
        } else if (viewId == R.id.tv_num4) {
            num = buyableCount / 4;
        }
        ed_sub_num.setText(String.valueOf(num));
    }


    /**
     * 发送委托预警查询
     */
    public void sendWarnRequest(String stockCode, int stockCodeType) {
        // Uses a local bean, so the pending order is unchanged; mmlb is 1 for buy and 2 for sell.
        app.mHqNet.setHandler(this.handler);
        WarnBean bean = new WarnBean();
        bean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        bean.Pwd = app.gpAccountInfo.mBasicInfo.PassWord;
        bean.zqdm = stockCode;
        bean.market = stockCodeType;
        bean.mmlb = isPurchase ? 1 : 2;
        app.mTradegpNet.sendWarnSetting(bean);
    }


    /**
     * A position tapped in the lower list: no new list while it loads, and the quote price is taken again.
     */
    @Override
    public void selectStock(String code, byte market) {
        // selectStock: needResume is cleared before the reload so the tapped list is not
        // refreshed; isQuotePrice is cleared after it.
        needResume = false;
        onStockChanged(code, market);
        isQuotePrice = false;
    }

    /**
     * 切换标的后请求行情并刷新查询
     */
    public void onStockChanged(String s, byte b) {
        // Acts only when attached, logged in and not hidden.
        if (getActivity() == null) {
            return;
        }
        if (app.isGpLogin && !isHidden()) {
            // Returns to limit mode before the quote arrives; the reply's resetPriceType makes the
            // type match.
            app.isMarket = true;
            // An empty code skips the quote and loading dialog, but the position list can still be
            // refreshed.
            if (!TextUtils.isEmpty(s)) {
                showLoading("请求数据,请稍后...");
                //行情请求
                requestQuote(s, b);
            }
            if (needResume) {
                resumeQueryFragment();
            }
        }
    }

    //读取持仓列表配置
    private void loadHoldPositions() {
        // Reads the trade config lazily. Section "tra_股票持仓列表" key "cn" gives the column count, and
        // 0 gives an empty array.
        if (mIniFile == null) {
            mIniFile = QlMobileApp.getInstance().getTradeCfg();
        }
        int gdzhSize = mIniFile.getInt("tra_股票持仓列表", "cn", 0);
        mContrastGdzh = new int[gdzhSize];

        for (int i = 0; i < gdzhSize; i++) {
            // Keys run from "c1" to "cn", one per column.
            String key = "c" + (i + 1);
            //取第3段配置，再取其中冒号后的序号
            String s = StringUtils.extractToken(mIniFile.getValue("tra_股票持仓列表", key, ""), 3, ',');
            mContrastGdzh[i] = StringUtils.parseIntAtIndex(s, 1, ':');
        }
    }

    /**
     * 切换计价方式
     */
    private void selectPriceType(StockWTJGType stockWTJGType) {
        // The protection row is hidden first and shown again only for a market type on the
        // isCybBulletin board.
        line_protectprice.setVisibility(View.GONE);
        this.currentStockWTJG = stockWTJGType;
        if (currentStockWTJG != null) {
            // Limit and after-hours both set the app-wide isMarket flag to true, enable input and
            // refill the price from mStockInfo.
            if (PriceTypeUtils.isLimitPrice(currentStockWTJG.value)) {
                app.isMarket = true;
                tv_price_type.setText("限价");
                setInputEnabled(true);
                updateStockQuote(mStockInfo);
            } else if (PriceTypeUtils.isAfterHoursPrice(currentStockWTJG.value)) {
                app.isMarket = true;
                tv_price_type.setText("盘后");
                setInputEnabled(true);
                updateStockQuote(mStockInfo);
            } else if (PriceTypeUtils.isMarketPrice(currentStockWTJG.value)) {
                // Market types clear isMarket, so submitOrder and requestOrderCheck send price "0"
                // with the type code.
                app.isMarket = false;
                tv_price_type.setText("市价");
                // The price box shows the type name, which is why the buy button skips parsing it
                // in market mode.
                tv_sub_ztdtjia.setText(currentStockWTJG.name);
                setInputEnabled(false);
                // The protection price starts at limit-up for buys and limit-down for sells, and
                // the protection-price screen can change it.
                if (BuySellUtils.isCybBulletin(mStockInfo.market, mStockInfo.zqlb)) {
                    line_protectprice.setVisibility(View.VISIBLE);
                    if (isPurchase) {
                        tv_protectprice.setText(stockInfo_zt.stockItem);
                    } else {
                        tv_protectprice.setText(stockInfo_dt.stockItem);
                    }
                }
            }
        }
    }
}
