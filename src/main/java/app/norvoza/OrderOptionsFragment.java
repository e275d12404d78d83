/*
 * Runs an options order screen. The user picks a contract by typing it, choosing it from a
 * matching-code list, selecting a held position or restoring the saved "hyinfo" record. The
 * fragment then requests the quote and the contract details and shows a ten-row order book, the
 * limit prices and the maximum buy and sell amounts. Replies reach handleResultMessage either
 * through the fragment's handler or as EventBus MessageParams, which onEvent repackages into a
 * Message, and the method dispatches on the what and arg1 codes. Editing the price box runs
 * priceTextWatcher, which sets orderType, priceSource and the FOK flag used later by the
 * max-amount queries and the order. An order click passes through the optional risk dialog,
 * showOrderConfirm and submitOrder, and submitOrder can hand the quantity to SplitOrderHandler to
 * send in timed pieces.
 */
package app.norvoza;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.sellalia.utils.StringUtils;
import cn.feng.skin.manager.ThemeManager;

import app.net.connection.TaskExecutor;

import app.trade.model.PositionItem;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.adapter.ZxStockAdapter;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.app.StatusEvent;
import com.sellalia.common.app.StockListManager;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.base.BaseOrderQueryFragment;
import com.sellalia.common.base.MessageParams;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.FiveDisc;
import com.sellalia.common.bean.MustNumBean;
import com.sellalia.common.bean.OrderBean;
import com.sellalia.common.bean.PositionInfo;
import com.sellalia.common.bean.QuMaxAmount;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockItemData;
import com.sellalia.common.bean.StockListData;
import com.sellalia.common.bean.TMenu;
import com.sellalia.common.bean.TradeBaseBean;
import com.sellalia.common.bean.TypeTmenu;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.view.ContractSelectPopup;
import com.sellalia.common.view.OrderConfirmDialog;
import com.sellalia.common.view.PriceSelectPopup;
import com.sellalia.login.LoginForQQActivity;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.options.activity.ChooseContractActivity;
import com.sellalia.options.activity.LockUnlockActivity;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DecimalUtil;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.PreferenceHelper;
import com.sellalia.utils.TradeUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import trade.protocol.QuoteRequests;
import trade.protocol.RecordSet;
import trade.protocol.RequestBuilder;

public class OrderOptionsFragment extends BaseFragment implements PositionFragment2.PositionListener,
        SubMainActivity.RefreshListener, ZxStockAdapter.OnStockSelectListener {
    private static final String TAG = OrderOptionsFragment.class.getSimpleName();
    private TextView sellNumText;
    /**
     * Contract record read again through initBase each time a position is reported;
     * onPositionAdded uses it to decide whether the saved quantity overrides the position's own
     * quantity.
     */
    private ZxStockInfo savedContract;
    private LinearLayout priceAddLayout;
    /**
     * Latest quote for the current contract. Both requested replies and pushed updates whose
     * pageId equals pageId replace it. It is null until the first quote arrives, and while it is
     * null most price code shows "- - - -" or returns early.
     */
    private StockInfo stockInfo;
    private LinearLayout priceDelLayout;
    /**
     * Contract type text. getRiskMessage handles "C" as one case and every other non-empty value
     * as the other, and returns no warning while it is empty.
     */
    private String contractType;
    private CheckBox coveredCheck;
    private TextView addUnitText;
    private TextView delUnitText;
    private TextView handAddText;
    private TextView handDelText;
    private LinearLayout handDelLayout;
    private LinearLayout handAddLayout;
    private CheckBox fokCheck;
    private ListView fiveDiscList;
    private IniFile tradeConfig;
    private GenericListAdapter<FiveDisc> fiveDiscAdapter;
    private TextView priceUpText;
    private TextView priceDownText;
    private TextView statusText;
    private LinearLayout threeKeyLayout;
    private LinearLayout buyOrderLayout;
    private LinearLayout sellOrderLayout;
    private String marginAmount;
    private LinearLayout closeOrderLayout;
    private String holdingQty;
    private TextView buyPriceText;
    private TextView buyActionText;
    private TextView sellPriceText;
    private TextView sellActionText;
    private TextView closePriceText;
    private StockInfo adjustedStock;
    private TextView closeActionText;
    /**
     * Read from field 27 of the contract-detail reply in handleOrderResponse, and 0 when that
     * field is empty. getRiskMessage compares it with the reference price.
     */
    private double strikePrice;
    private LinearLayout traditionalLayout;
    /**
     * A nonzero value from field 36 adds the order_risk_tz warning in getRiskMessage.
     */
    private int adjustFlag;
    private Button openModeButton;
    /**
     * getRiskMessage parses it with Integer.parseInt, so it must hold plain numeric text whenever
     * it is set.
     */
    private String expiryDate;
    private Button closeModeButton;
    private TMenu tradeMenu;
    private Button traditionalBuyButton;
    private Button traditionalSellButton;
    private String contractCode;
    private StockItemData nowPriceData;
    /**
     * Read from the login section of the ini file. The value 61 swaps the search icon, and 208
     * selects the fixed three-value summary in onRecordsLoaded.
     */
    private int brokerCode;
    private StockItemData upLimitData;
    private StockItemData downLimitData;
    private View dividerLine;
    private RadioGroup tabGroup;
    private ImageView searchButton;
    private ImageView cursorImage;
    private LinearLayout operLayout;
    private LinearLayout codeTableLayout;
    private TextView totalAssetText;
    private TextView availableFundText;
    private PositionFragment2 positionFragment;
    private TextView riskText;
    private List<String> tabTitles;
    private ZxStockFragment trendFragment;
    public TextView contractText;
    private TextView priceText;
    private EditText quantityEdit;
    private String extraWarning;
    private TextView nowPriceText;
    private TextView changeRateText;
    private TextView buyNumText;
    /**
     * Quantity parsed from quantityEdit by isQuantityValid or the step buttons. It goes through
     * double and is then truncated, so "2.9" becomes 2.
     */
    private int orderQty = 1;
    /**
     * Holds either a typed numeric price or, after showOrderConfirm runs, the text of the buy or
     * sell label. submitOrder sends it unchanged only when it is numeric.
     */
    private String orderPrice = "";
    /**
     * Raw price-box text, or the stored keyword after loadPriceMode. priceStepListener and
     * showOrderConfirm branch on whether it is numeric or one of the four keywords.
     */
    private String priceMode = "";
    /**
     * True for the four keyword prices and for numeric input. It decides whether the FOK box is
     * visible and whether fokCheckListener rewrites the text.
     */
    private boolean isPriceKeyword = false;
    private List<FiveDisc> fiveDiscs = new ArrayList<>();
    private int cursorOffset = 0;
    private int cursorWidthDp = 60;
    private int tabIndex = 0;
    /**
     * Index of the tab whose child fragment is shown. It is -1 until TabChangeListener first runs,
     * and refreshCurrentFragment and the reply forwarding in handleResultMessage index fragments
     * with it.
     */
    private int activeTab = -1;
    private int tabWidth = 0;
    private String stockName = "";
    private String stockCode = "";
    /**
     * 1 buys and 2 sells. showOrderConfirm sets it, and it is sent as mmlb.
     */
    public int orderSide = 1;
    /**
     * 1 opens and 2 closes. showOrderConfirm sets it, and submitOrder sends it as kpcFlag.
     */
    private int openCloseFlag = 1;
    /**
     * Quote market of the contract. A value of 18 maps to trade market 1, and any other value maps
     * to 2.
     */
    public int stockMarket = 18;
    /**
     * Trade market used for account, quote and order requests. subscribeStockQuote adds 17 to get
     * the quote market back, so 1 gives 18 and 2 gives 19.
     */
    private int tradeMarket = 0;
    private String shareholderAccount = "";
    private String contractAccount = "";
    /**
     * Whether the order being confirmed is covered. The covered box sets it, and so does
     * showOrderConfirm for each direction. submitOrder turns it into bdFlag 1.
     */
    private boolean coveredOrder = false;
    /**
     * Covered flag of the selected position. A value of 1 relabels the close button as 备兑平仓 and
     * makes the close directions in showOrderConfirm covered.
     */
    private int bdFlag = 0;
    /**
     * Price-type code sent as jglb, chosen in priceTextWatcher. Values 1 to 4 follow the four
     * keywords and 5 is the FOK variant. Values above 5 count as conditional, and the set listed
     * in submitOrder marks a market order.
     */
    private int orderType = 1;
    private int fokFlag = 0;
    /**
     * Selects which quote price feeds the buy, sell and close labels. 0 uses the opposite side's
     * best level, 1 the same side's, 2 the up limit, 3 the down limit and 4 the last price. -1
     * means numeric or market-type text, and updatePriceDisplay then leaves the labels alone.
     */
    private int priceSource = 0;
    private boolean isNumericInput = false;
    /**
     * 0 means no position, 3 closes by buying and 4 closes by selling. updateCloseButtonText sets
     * it, and the close buttons and price labels branch on it.
     */
    public int positionType = 0;
    private boolean isOpenMode = true;
    /**
     * Per-contract margin text from field 42. showOrderConfirm multiplies it by orderQty for the
     * sell-open estimate, and treats non-numeric text as 0.0.
     */
    private String unitMargin = "";
    /**
     * statTextViews, statLabels, statValues and statKeys are parallel by index. Labels and keys
     * come from loadMarginConfig, and each account reply rebuilds the values in onRecordsLoaded.
     */
    private List<TextView> statTextViews = new ArrayList<>();
    private List<String> statLabels = new ArrayList<>();
    private List<String> statValues = new ArrayList<>();
    private List<Integer> statKeys = new ArrayList<>();
    /**
     * When true, the next loadSavedStock returns to the first tab. It starts true, loadSavedStock
     * clears it, and result code 989 sets it again.
     */
    private boolean pendingReset = true;
    /**
     * refresh() sets it to false while the first tab is shown, so the next applyPriceSettings
     * skips one pass. That skipped pass sets it back to true.
     */
    private boolean skipRefresh = true;
    private List<BaseFragment> fragments = new ArrayList<>();
    /**
     * Order replies still expected. It is 1 for a single order or the piece count for
     * SplitOrderHandler. Only when a reply brings it to zero does the fragment show the result and
     * restore the default quantity.
     */
    private int pendingOrders = 1;
    /**
     * Piece sizes for splitting limit and market orders. loadSplitSettings replaces these defaults
     * from preferences or string resources before they are used.
     */
    private int limitSplitQty = 30;
    private int marketSplitQty = 10;
    private boolean isMarketOrder = false;
    /**
     * Mirrors the "is_risk_remind" preference as read in applyPriceSettings. When it is false,
     * confirmOrderWithRisk goes straight to the confirmation.
     */
    private boolean riskRemindEnabled = true;
    /**
     * Gates onEvent(MessageParams). onResume sets it true on host index 4, and so does
     * setUserVisibleHint when the fragment becomes visible. onPause and hiding set it false.
     */
    private boolean isActive = false;
    private ContractSelectPopup contractPopup = null;
    private GenericListAdapter<StockInfo> stockCodeAdapter = null;
    /**
     * True once a requested quote or a contract-detail reply has arrived. Pushed quotes update the
     * panel only after that, and fokCheckListener writes text only while it is true.
     */
    private boolean stockLoaded = false;
    /**
     * Limit price texts from the last quote. They return to "-1" when the panel is cleared, and
     * validatePrice then treats that bound as 0.
     */
    private String priceUpLimit = "-1";
    private String priceDownLimit = "-1";
    /**
     * Position type from the previous onPositionAdded. A change on the same contract resets the
     * price mode and both check boxes.
     */
    private int lastPositionType = -1;
    /**
     * Tag sent with the quote subscription. Quote replies carrying any other pageId are dropped in
     * handleResultMessage.
     */
    private int pageId = 10;
    /**
     * Code of the last requestQuote call. handleOrderResponse drops contract-detail replies for
     * any other code.
     */
    private String queryCode = "";
    /**
     * Set to true by a pushed quote and to false by a requested one. While it is false,
     * onPositionAdded may fill the quantity even when the contract and side are unchanged.
     */
    private boolean quotePushed = false;

    private final AdapterView.OnItemClickListener stockItemClickListener = new AdapterView.OnItemClickListener() {
        // Handles a pick from the matching-code table. It hides the table again, takes the row's
        // code, name and market, looks up both accounts for the derived trade market, then starts
        // the quote subscription, the quote request and the list refresh, and saves the choice.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                operLayout.setVisibility(View.VISIBLE);
                codeTableLayout.setVisibility(View.GONE);

                if (contractPopup != null && contractPopup.isShowing()) {
                    contractPopup.dismiss();
                }

                StockInfo item = stockCodeAdapter.getItem(position);
                stockCode = item.zqdm;
                stockName = item.zqmc;
                stockMarket = item.market;
                // Example: a row with market 19 gives trade market 2, and the two account lookups
                // below then use the second market's accounts.
                tradeMarket = item.market == 18 ? 1 : 2;
                shareholderAccount = app.qqAccountInfo.getAccount(tradeMarket);
                contractAccount = app.qqAccountInfo.getQqHyAccount(tradeMarket);

                // Clears the carried-over price so that applyPriceSettings does not write it into
                // the price box for the newly chosen contract.
                app.dishPrice = "";

                subscribeStockQuote(item.zqdm);
                requestQuote(item.zqdm);
                updateActivityTitle(item.zqmc, item.market);
                contractText.setText(item.zqdm);
                // Saving writes the new "hyinfo" record and makes the position and watch-list tabs
                // reload against it.
                saveContractAndRefresh(item);

                StockListManager.getInstance().requestStockList(stockMarket, stockCode, pageId);
                updateOrderButtons();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private final View.OnClickListener contractClickListener = new View.OnClickListener() {
        // Creates the contract popup on first use and reuses it afterwards, seeding it with the
        // code currently shown so the user edits from there.
        @Override
        public void onClick(View v) {
            if (contractPopup == null) {
                contractPopup = new ContractSelectPopup(getActivity());
                contractPopup.setContractSelectListener(contractSelectListener);
            }

            String currentCode = contractText.getText().toString().trim();
            contractPopup.setCode(currentCode);
            contractPopup.showAt(contractText);
        }
    };

    private final ContractSelectPopup.ContractSelectListener contractSelectListener =
            new ContractSelectPopup.ContractSelectListener() {
                @Override
                public void onContractSelected(String code) {
                    contractText.setText(code);

                    if (TextUtils.isEmpty(code)) {
                        codeTableLayout.setVisibility(View.GONE);
                        operLayout.setVisibility(View.VISIBLE);
                        clearContract();
                        // The empty record keeps "hyinfo" in step with the cleared panel, so a
                        // later loadSavedStock does not restore the old contract.
                        saveContractAndRefresh(new StockInfo((byte) -1, "", ""));
                    } else if (code.length() == 8) {
                        if (contractPopup != null && contractPopup.isShowing()) {
                            contractPopup.dismiss();
                        }
                        requestQuote(code);
                        queryStockType(code);
                        saveContractAndRefresh(new StockInfo((byte) -1, code, ""));
                    } else {
                        // clearOrderPanel also empties stockCode, so the order buttons report that
                        // no contract is chosen until a full code or a list row is picked.
                        clearOrderPanel();
                        queryStockType(code);
                        saveContractAndRefresh(new StockInfo((byte) -1, code, ""));
                    }
                }
            };

    private PriceSelectPopup.PriceSelectListener priceSelectListener = new PriceSelectPopup.PriceSelectListener() {
        @Override
        public void onPriceSelected(String price) {
            priceText.setText(price);
            notifyPositionFragment();
        }
    };

    private CompoundButton.OnCheckedChangeListener coveredCheckListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    DebugLog.logDebug(TAG, "是否备兑:" + isChecked);

                    if (isChecked) {
                        sellActionText.setText("备兑开仓");
                        dividerLine.setVisibility(View.GONE);
                        buyPriceText.setVisibility(View.GONE);
                        buyActionText.setText("锁定解锁");
                        coveredOrder = true;
                    } else {
                        sellActionText.setText("卖开");
                        dividerLine.setVisibility(View.VISIBLE);
                        buyPriceText.setVisibility(View.VISIBLE);
                        buyActionText.setText("买开");
                        coveredOrder = false;
                    }

                    updateBuyButtonEnabled(coveredOrder);
                    queryMaxAmount(handler);
                }
            };

    private OrderConfirmDialog.ConfirmListener orderConfirmListener = new OrderConfirmDialog.ConfirmListener() {
        @Override
        public void onConfirm() {
            submitOrder();
        }
    };

    private AdapterView.OnItemClickListener fiveDiscClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
            // Guards against a tap before the rows exist. Row positions map one to one onto
            // fiveDiscs, with sell 5 at index 0 and buy 5 at index 9.
            if (fiveDiscs == null || fiveDiscs.size() == 0) {
                return;
            }
            StockItemData priceObj = fiveDiscs.get(position).price;
            String orderPrice = priceObj == null ? "- - - -" : priceObj.stockItem;
            priceText.setText(orderPrice);
        }
    };

    private View.OnClickListener priceAdjustListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.ll_price_now) {
                if (nowPriceData != null && !TextUtils.isEmpty(nowPriceData.stockItem)) {
                    priceText.setText(nowPriceData.stockItem);
                }
            } else if (id == R.id.tv_price_up) {
                if (upLimitData != null && !TextUtils.isEmpty(upLimitData.stockItem)) {
                    priceText.setText(upLimitData.stockItem);
                }
            } else if (id == R.id.tv_price_down && downLimitData != null
                    && !TextUtils.isEmpty(downLimitData.stockItem)) {
                priceText.setText(downLimitData.stockItem);
            }
            fokCheck.setChecked(false);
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

            // These flags are reset before classifying so nothing from the previous text survives.
            // priceSource stays -1 for numeric and market-type text, which freezes the labels
            // against later quote pushes.
            isNumericInput = false;
            orderState.numericInput = false;
            isPriceKeyword = false;
            priceSource = -1;
            fokFlag = 0;
            String text = s.toString();
            String bPrice = "";
            String sPrice = "";
            String cPrice = "";
            orderPrice = text;
            priceMode = text;

            if (!StringUtils.isNumeric(s.toString())) {
                // Matching uses contains, so the F-suffixed forms written by fokCheckListener,
                // such as "对手价F", land in the same branch as the plain keyword.
                if (text.contains("对手价")) {
                    isPriceKeyword = true;
                    priceSource = 0;
                    orderType = 1;
                    // For 对手价 a buy is priced at the best sell level and a sell at the best buy
                    // level. The 挂单价 branch below uses the reverse pairing.
                    bPrice = stockInfo == null ? "- - - -" :
                            DecimalUtil.formatFloatScaled(stockInfo.sellprice[0],
                                    stockInfo.priceTimes, stockInfo.priceTimes);
                    sPrice = stockInfo == null ? "- - - -" :
                            DecimalUtil.formatFloatScaled(stockInfo.buyprice[0],
                                    stockInfo.priceTimes, stockInfo.priceTimes);
                    // Type 3 closes by buying, so it takes the buy label's price, and type 4
                    // closes by selling. With no position the text itself is kept, and the close
                    // label then shows 无仓位.
                    if (positionType == 3) {
                        cPrice = bPrice;
                    } else if (positionType == 4) {
                        cPrice = sPrice;
                    } else {
                        cPrice = text;
                    }
                } else if (text.contains("挂单价")) {
                    isPriceKeyword = true;
                    priceSource = 1;
                    orderType = 2;
                    bPrice = stockInfo == null ? "- - - -" :
                            DecimalUtil.formatFloatScaled(stockInfo.buyprice[0],
                                    stockInfo.priceTimes, stockInfo.priceTimes);
                    sPrice = stockInfo == null ? "- - - -" :
                            DecimalUtil.formatFloatScaled(stockInfo.sellprice[0],
                                    stockInfo.priceTimes, stockInfo.priceTimes);
                    if (positionType == 3) {
                        cPrice = bPrice;
                    } else if (positionType == 4) {
                        cPrice = sPrice;
                    } else {
                        cPrice = text;
                    }
                } else if (text.contains("涨停价")) {
                    isPriceKeyword = true;
                    priceSource = 2;
                    orderType = 3;
                    // Both limit keywords price buy, sell and close alike, from upprice here and
                    // downprice below.
                    bPrice = sPrice = cPrice = stockInfo != null ?
                            DecimalUtil.formatFloatScaled(stockInfo.upprice,
                                    stockInfo.priceTimes, stockInfo.priceTimes) :
                            "- - - -";
                } else if (text.contains("跌停价")) {
                    isPriceKeyword = true;
                    priceSource = 3;
                    orderType = 4;
                    bPrice = sPrice = cPrice = stockInfo != null ?
                            DecimalUtil.formatFloatScaled(stockInfo.downprice,
                                    stockInfo.priceTimes, stockInfo.priceTimes) :
                            "- - - -";
                } else {
                    // Market types are recognised only by exact text. orderType is not reset
                    // above, so text that matches none of these keeps the previous order type.
                    if (TextUtils.equals(text, "市价转限")) {
                        orderType = 6;
                    } else if (TextUtils.equals(text, "市价FOK")) {
                        orderType = 8;
                    } else if (TextUtils.equals(text, "市价IOC")) {
                        orderType = 7;
                    } else if (TextUtils.equals(text, "对方最优价")) {
                        orderType = 20;
                    } else if (TextUtils.equals(text, "本方最优价")) {
                        orderType = 21;
                    } else if (TextUtils.equals(text, "即时成交剩余撤销")) {
                        orderType = 22;
                    } else if (TextUtils.equals(text, "五档即成剩撤")) {
                        orderType = 23;
                    } else if (TextUtils.equals(text, "全额成交或撤销")) {
                        orderType = 24;
                    }

                    // The label text itself is shown on the buttons; displayPrice replaces it only
                    // when it is empty or "- - - -".
                    bPrice = sPrice = cPrice = text;
                }
            } else {
                // Numeric input is a limit order of type 1, or type 5 with fokFlag 1 when the FOK
                // box is already ticked.
                isNumericInput = true;
                isPriceKeyword = true;
                orderState.numericInput = true;
                orderType = 1;
                if (fokCheck.isChecked()) {
                    fokFlag = 1;
                    orderType = 5;
                }
                bPrice = sPrice = cPrice = text;
            }

            // INVISIBLE keeps the box's space in the layout while it is hidden for market-type
            // text.
            fokCheck.setVisibility(!isPriceKeyword ? View.INVISIBLE : View.VISIBLE);

            if (isPriceKeyword && !isNumericInput) {
                // For keyword prices the F suffix decides the FOK state. For example, "对手价F" ticks
                // the box and gives orderType 5, while plain "对手价" unticks it and leaves orderType
                // 1.
                boolean fokChecked = text.contains("F");
                fokCheck.setChecked(fokChecked);
                fokFlag = fokChecked ? 1 : 0;

                if (fokFlag == 1) {
                    orderType = 5;
                }
            }

            buyPriceText.setText(displayPrice(bPrice));
            sellPriceText.setText(displayPrice(sPrice));

            // With no position the close label shows 无仓位 instead of a price.
            if (positionType == 0) {
                closePriceText.setText("无仓位");
            } else {
                closePriceText.setText(displayPrice(cPrice));
            }

            // Types above 5 are conditional. queryMaxIfReady then skips refreshes triggered by
            // pushed quotes, so max amounts change only on explicit requests.
            orderState.conditionalType = isConditionalType(orderType);

            // Max amounts need a contract, so nothing is requested while the contract box is
            // empty.
            if (!TextUtils.isEmpty(contractText.getText().toString())) {
                queryMaxAmount(handler);
            }

            notifyPositionFragment();
        }
    };

    private CompoundButton.OnCheckedChangeListener fokCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            if (isPriceKeyword) {
                fokFlag = checked ? 1 : 0;
                String price = priceText.getText().toString().trim();

                if (price.contains("对手价")) {
                    price = checked ? "对手价F" : "对手价";
                } else if (price.contains("挂单价")) {
                    price = checked ? "挂单价F" : "挂单价";
                } else if (price.contains("涨停价")) {
                    price = checked ? "涨停价F" : "涨停价";
                } else if (price.contains("跌停价")) {
                    price = checked ? "跌停价F" : "跌停价";
                }
                if (stockLoaded) {
                    priceText.setText(price);
                }
            }
        }
    };

    private View.OnClickListener priceStepListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DebugLog.logDebug(TAG, "点击 委托价格 + -" + priceMode);

            if (TextUtils.equals(priceMode, "对手价")) {
                stepPrice(v, stockInfo, true);
                return;
            }

            if (TextUtils.equals(priceMode, "挂单价")) {
                stepPrice(v, stockInfo, false);
                return;
            }

            if (TextUtils.equals(priceMode, "涨停价") && upLimitData != null) {
                priceMode = upLimitData.stockItem;
            }

            if (TextUtils.equals(priceMode, "跌停价") && downLimitData != null) {
                priceMode = downLimitData.stockItem;
            }

            DebugLog.logDebug(TAG, "委托价格--->" + priceMode);

            // Stepping needs both a numeric price and a quote, because the scale comes from
            // stockInfo.priceTimes. Otherwise the tap does nothing.
            if (StringUtils.isNumeric(priceMode) && stockInfo != null) {
                DebugLog.logDebug(TAG, "是数值 进行 + -");

                int id = v.getId();
                if (id == R.id.ll_price_del) {
                    try {
                        // A price of 0 is written back unchanged rather than stepped down, and
                        // text that fails to parse becomes "- - - -".
                        if (Float.parseFloat(priceMode) == 0) {
                            orderPrice = priceMode;
                            priceText.setText(orderPrice);
                            return;
                        }
                    } catch (Exception ee) {
                        orderPrice = "- - - -";
                        priceText.setText(orderPrice);
                        return;
                    }
                    orderPrice = DecimalUtil.subtractScaled(priceMode, stockInfo.priceTimes);
                } else if (id == R.id.ll_price_add) {
                    orderPrice = DecimalUtil.addScaled(priceMode, stockInfo.priceTimes);
                }

                priceText.setText(orderPrice);
            }
        }
    };

    private View.OnClickListener qtyStepListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String input = quantityEdit.getText().toString().trim();
            if (TextUtils.isEmpty(input)) {
                input = "0";
            }
            try {
                orderQty = (int) Double.parseDouble(input);
            } catch (Exception ee) {
                return;
            }

            int step = getHandStep();

            if (v.getId() == R.id.ll_hand_del) {
                if (orderQty == 1 || (orderQty - step) < 1) {
                    return;
                }
                orderQty -= step;
            } else if (v.getId() == R.id.ll_hand_add) {
                orderQty += step;
            }
            quantityEdit.setText(String.valueOf(orderQty));
        }
    };

    private View.OnClickListener modeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_kc) {
                isOpenMode = true;
            } else if (v.getId() == R.id.btn_pc) {
                isOpenMode = false;
            }
            updateModeButtons(isOpenMode);
        }
    };

    private View.OnClickListener sideClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_traditional_buy) {
                if (isOpenMode && isQuantityValid()) {
                    confirmOrderWithRisk(1);
                } else if (!isOpenMode && isQuantityValid()) {
                    showOrderConfirm(3);
                }
            } else if (v.getId() == R.id.btn_traditional_sell) {
                if (isOpenMode && isQuantityValid()) {
                    confirmOrderWithRisk(2);
                } else if (!isOpenMode && isQuantityValid()) {
                    if (app.mConfigInfo.getQsId() == 11 && positionType == 4) {
                        submitCloseOrder();
                        return;
                    }
                    showOrderConfirm(4);
                }
            }
        }
    };

    private View.OnClickListener orderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (TextUtils.isEmpty(stockCode)) {
                showDialog("提示", "您还没有选择需要委托的合约", true);
                return;
            }

            if (id == R.id.ll_order1) {
                if (coveredCheck.isChecked()) {
                    startActivity(new Intent(context, LockUnlockActivity.class));
                } else if (isQuantityValid()) {
                    confirmOrderWithRisk(1);
                }
            } else if (id == R.id.ll_order2) {
                if (isQuantityValid()) {
                    confirmOrderWithRisk(2);
                }
            } else if (id == R.id.ll_order3) {
                if (positionType != 0 && isQuantityValid()) {
                    // For broker 11, closing a type-4 position is sent directly,
                    // without risk warnings or the confirm dialog.
                    if (app.mConfigInfo.getQsId() == 11 && positionType == 4) {
                        submitCloseOrder();
                        return;
                    }
                    if (positionType == 3 || positionType == 4) {
                        showOrderConfirm(positionType);
                    }
                } else {
                    // Reached both with no position and with an unreadable quantity; for an empty
                    // box isQuantityValid has already shown a toast as well.
                    showDialog("您要平仓的合约可用数量为0,请选择有效合约进行平仓!", "", true);
                }
            }
        }
    };

    private View.OnClickListener navClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.tv_back) {
                getActivity().finish();
            } else if (id == R.id.tbt_search) {
                startActivityForResult(new Intent(getActivity(), ChooseContractActivity.class), 2);
            } else if (id == R.id.tv_price) {
                priceText.setSelected(true);
                PriceSelectPopup popup = new PriceSelectPopup(getActivity(),
                        priceMode, isNumericInput,
                        stockInfo == null ? 1 : stockInfo.priceTimes,
                        stockInfo == null ? stockMarket : stockInfo.market);
                popup.setPriceSelectListener(priceSelectListener);
                popup.showAt(rootView.findViewById(R.id.ll_main));
                popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        priceText.setSelected(false);
                    }
                });
            }
        }
    };

    /**
     * OrderState holds the three flags queryMaxIfReady combines. PriceSnapshot holds the last set
     * of quote prices seen by isPriceChanged.
     */
    private OrderState orderState = new OrderState();
    private PriceSnapshot priceSnapshot = new PriceSnapshot();

    public OrderOptionsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 989 only marks the tab for reset; the actual switch to the first tab happens
        // in the next loadSavedStock.
        DebugLog.logDebug(TAG, "onActivityResult:" + resultCode);
        if (resultCode == 989) {
            pendingReset = true;
        }
    }

    @Override
    public void onEvent(StatusEvent event) {
        // Reloads the saved contract after a type-3 event that carries "DisconnectQQSucceed", but
        // only while this fragment is shown and resumed.
        super.onEvent(event);
        if (event.getType() == 3 && event.getData() instanceof String
                && TextUtils.equals("DisconnectQQSucceed", (String) event.getData())
                && !isHidden() && isResumed) {
            loadSavedStock();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Becoming visible refreshes the account summary, the quote subscription and the current
        // tab. Becoming hidden hides each visible child fragment, and any error there is only
        // logged.
        super.onHiddenChanged(hidden);
        DebugLog.logInfo(TAG, "onHiddenChanged--->isTradeLogin:" + app.isTradeLogin);
        if (!hidden) {
            refreshCurrentFragment();
        } else if (!hidden && !app.isTradeLogin) {
            startActivity(new Intent(getActivity(), LoginForQQActivity.class));
        }

        if (isHidden()) {
            try {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                for (BaseFragment fragment : fragments) {
                    if (!fragment.isHidden()) {
                        transaction.hide(fragment);
                        transaction.commit();
                    }
                }
            } catch (Exception ee) {
                DebugLog.logError(TAG, "Hidden child fragment:" + ee.toString());
            }
        }
    }

    @Override
    public void onPause() {
        // Stops onEvent(MessageParams) from handling replies while paused, and drops any
        // carried-over price so it is not applied later.
        super.onPause();
        isActive = false;
        app.dishPrice = "";
    }

    @Override
    public void onResume() {
        // Rebuilds the panel from preferences in a fixed order. First come the trade view and
        // close button, the quantity and the step labels. The saved contract is then activated and
        // reloaded only when the host's checkedIndex is 4 and this fragment is visible. The price
        // mode and FOK box are reset last, and the covered box is reapplied from coveredOrder.
        super.onResume();
        updateTradeView(false, -1);
        restoreQuantity();
        updateHandLabels();

        if (((SubMainActivity) getActivity()).checkedIndex == 4 && !isHidden()) {
            isActive = true;
            loadSavedStock();
        }
        updateOrderButtons();
        loadPriceMode();
        fokCheck.setChecked(false);
        coveredCheck.setChecked(coveredOrder);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // When shown to the user, marks the fragment active. If it is also visible and resumed, it
        // reloads the saved contract and refreshes the child at tabIndex, and the child at
        // activeTab is then refreshed again by its own type. Becoming invisible only deactivates
        // it.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && getActivity() != null) {
            isActive = true;
            if (!isHidden() && isResumed) {
                loadSavedStock();
                if (fragments.get(tabIndex) instanceof PositionFragment2) {
                    ((PositionFragment2) fragments.get(tabIndex)).reloadPositions();
                } else if (fragments.get(tabIndex) instanceof ZxStockFragment) {
                    ((ZxStockFragment) fragments.get(tabIndex)).initBase();
                }
            }
            if (fragments != null && fragments.size() > 0) {
                BaseFragment currentFragments = fragments.get(activeTab);
                if (currentFragments instanceof PositionFragment2) {
                    if (!currentFragments.isHidden()) {
                        ((PositionFragment2) currentFragments).reloadPositions();
                    }
                } else if (currentFragments instanceof ZxStockFragment) {
                    if (!currentFragments.isHidden()) {
                        ((ZxStockFragment) currentFragments).initBase();
                    }
                } else if (currentFragments instanceof OrderCancelFragment) {
                    if (!currentFragments.isHidden()) {
                        ((OrderCancelFragment) currentFragments).refreshOrderList();
                    }
                } else if (currentFragments instanceof QueryResultFragment) {
                    if (!currentFragments.isHidden()) {
                        ((QueryResultFragment) currentFragments).initBase();
                    }
                }
            }
        } else {
            isActive = false;
        }
    }

    private void clearOrderPanel() {
        // Returns the panel to its empty state: ten placeholder book rows, blank prices and
        // limits, no contract code, no position, zero max amounts, covered mode off and the
        // default quantity. stockLoaded is cleared first, so pushed quotes stop updating the panel
        // until a requested quote arrives.
        stockLoaded = false;
        loadPriceMode();
        fiveDiscs.clear();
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
        fiveDiscAdapter.setData(fiveDiscs);
        nowPriceText.setText("");
        changeRateText.setText("");
        priceUpText.setText(String.format(
                getString(R.string.ql_sjwt_price_up), ""));
        // These "-1" markers are what validatePrice reads as unknown limits.
        priceUpLimit = "-1";
        priceDownText.setText(String.format(
                getString(R.string.ql_sjwt_price_down), ""));
        priceDownLimit = "-1";
        stockCode = "";
        updateCloseButtonText(false, -1);
        buyPriceText.setText("0.000");
        sellPriceText.setText("0.000");
        buyNumText.setText("买开:0");
        sellNumText.setText("卖开:0");
        coveredCheck.setChecked(false);
        updateActivityTitle("", 0);
        restoreQuantity();
    }

    private void clearContract() {
        contractText.setText("");
        clearOrderPanel();
    }

    private void updateOrderButtons() {
        // While the "is_pingcang" preference is true, the two open buttons are greyed and
        // unclickable, so only closing remains. An order reply with arg1 213 sets the preference
        // back to false and calls this again.
        if (PreferenceHelper.getInstance(context).getBooleanWithDefault("is_pingcang", false)) {
            buyOrderLayout.setClickable(false);
            buyOrderLayout.setBackground(context.getResources().getDrawable(
                    R.drawable.btn_backgroud_gray));
            sellOrderLayout.setClickable(false);
            sellOrderLayout.setBackground(context.getResources().getDrawable(
                    R.drawable.btn_backgroud_gray));
        } else {
            buyOrderLayout.setClickable(true);
            buyOrderLayout.setBackground(context.getResources().getDrawable(
                    R.drawable.btn_backgroud_buy));
            sellOrderLayout.setClickable(true);
            sellOrderLayout.setBackground(context.getResources().getDrawable(
                    R.drawable.btn_backgroud_sell));
        }
    }

    private int getHandStep() {
        // Step for the quantity buttons, read from "dp_add_number". Missing or non-numeric text
        // gives 1.
        String stepStr = app.spUtils.getString2("dp_add_number");
        return !StringUtils.isEmpty(stepStr) && StringUtils.isNumeric(stepStr)
                ? Integer.parseInt(stepStr) : 1;
    }

    private String getRiskMessage() {
        // Builds the warning shown before opening. It may add a moneyness warning, a near-expiry
        // warning and an adjustment warning, each from a string resource, and appends a common tip
        // only when at least one applied. An empty result, also returned with no quote or no
        // contract type, lets confirmOrderWithRisk skip the dialog.
        if (stockInfo == null) {
            return "";
        }

        // When titleNow is not positive, the reference price falls back to the yesterday value of
        // the first trade-menu entry whose trimmed name appears in zqmc_qq.
        double referencePrice = stockInfo.titleNow;
        if (!(referencePrice > 0)) {
            for (TypeTmenu menu : tradeMenu.menuList) {
                if (stockInfo.zqmc_qq.contains(menu.name.trim())) {
                    referencePrice = menu.yesterday;
                    break;
                }
            }
        }

        String riskMessage = "";
        if (TextUtils.isEmpty(contractType)) {
            DebugLog.logDebug(TAG, "getRiskMsg: 合约类型为空");
            return "";
        }

        // Calls compare the reference price with the strike, and other types compare the strike
        // with the reference, both against the same -10 threshold. Example: a call with reference
        // 2.70 and strike 3.00 gives -10.0 and warns, while strike 3.00 against reference 3.30
        // gives -9.1 and does not.
        if (TextUtils.equals(contractType, "C")) {
            DebugLog.logInfo("认购虚实度==" + calcChangePercent(referencePrice, strikePrice));
            if (calcChangePercent(referencePrice, strikePrice) <= -10) {
                riskMessage += context.getResources().getString(R.string.order_risk_xs);
            }
        } else {
            DebugLog.logInfo("认沽虚实度==" + calcChangePercent(strikePrice, referencePrice));
            if (calcChangePercent(strikePrice, referencePrice) <= -10) {
                riskMessage += context.getResources().getString(R.string.order_risk_xs);
            }
        }

        if (!TextUtils.isEmpty(expiryDate)) {
            // Days left is a plain integer difference of the two strings. A result of 5 or less
            // adds a warning; 0 gets its own text, and a negative result is shown as 0.
            int daysLeft = Integer.parseInt(expiryDate) - Integer.parseInt(DateUtils.getTodayString());
            if (daysLeft <= 5) {
                if (daysLeft == 0) {
                    riskMessage += context.getResources().getString(R.string.order_risk_today_dq);
                } else if (daysLeft < 0) {
                    riskMessage += String.format(context.getResources()
                            .getString(R.string.order_risk_dq), 0);
                } else {
                    riskMessage += String.format(context.getResources()
                            .getString(R.string.order_risk_dq), daysLeft);
                }
            }
        }

        try {
            // A nonzero adjustFlag, or a name ending in A or B, adds the adjustment warning.
            if (!StringUtils.isEmpty(stockName) &&
                    (adjustFlag != 0 || stockName.trim().endsWith("A") || stockName.trim().endsWith("B"))) {
                riskMessage += context.getResources().getString(R.string.order_risk_tz);
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

        // The closing tip is added only after at least one warning, so a contract with no warnings
        // yields an empty string.
        if (!TextUtils.isEmpty(riskMessage)) {
            riskMessage += context.getResources().getString(R.string.order_risk_tip);
        }

        return riskMessage;
    }

    private void initStockList() {
        // Wires the code table that temporarily replaces the order panel. Markets 1 and 18 display
        // as 上海, 2 and 19 as 深圳, and any other market as its number.
        operLayout = rootView.findViewById(R.id.ll_oper);
        codeTableLayout = rootView.findViewById(R.id.ll_code_table);
        ListView stockListView = rootView.findViewById(R.id.lv_code);

        stockCodeAdapter = new GenericListAdapter<StockInfo>(context,
                R.layout.ql_item_listview_code) {
            @Override
            protected void convert(ViewHolder holder, StockInfo stockInfo) {
                holder.setText(R.id.tv_code, stockInfo.zqdm);
                holder.setText(R.id.tv_name, stockInfo.zqmc);

                String marketName = String.valueOf(stockInfo.market);
                switch (stockInfo.market) {
                    case 1:
                    case 18:
                        marketName = "上海";
                        break;
                    case 2:
                    case 19:
                        marketName = "深圳";
                        break;
                }
                holder.setText(R.id.tv_market, marketName);
            }
        };

        stockListView.setAdapter(stockCodeAdapter);
        stockListView.setOnItemClickListener(stockItemClickListener);
    }

    private void loadPriceMode() {
        // Restores the default price mode from "dp_name". Empty text gives 对手价, and a stored 最新价
        // is replaced by 挂单价 and written back. Setting the text runs priceTextWatcher, which
        // reclassifies the order.
        priceMode = app.spUtils.getString2("dp_name");
        if (TextUtils.isEmpty(priceMode)) {
            priceMode = "对手价";
        } else if (TextUtils.equals(priceMode, "最新价")) {
            priceMode = "挂单价";
            app.spUtils.putEncryptedString("dp_name", "挂单价");
        }
        priceText.setText(priceMode);
    }

    private void initFiveDiscList() {
        // Seeds ten empty rows from sell 5 down to buy 5, so the list has its full height before
        // any quote. updateFiveDisc later refills the same list in the same order. Rows without a
        // price show "- - - -" in the up colour.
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

        fiveDiscAdapter = new GenericListAdapter<FiveDisc>(context,
                R.layout.ql_item_listview_five_disc, fiveDiscs) {
            @Override
            protected void convert(ViewHolder holder, FiveDisc disc) {
                holder.setText(R.id.tv_name, disc.label);
                TextView priceView = holder.getView(R.id.tv_price);

                priceView.setText(disc.price == null ? "- - - -" : disc.price.stockItem);
                priceView.setTextColor(disc.price == null ?
                        getResources().getColor(R.color.ql_price_up) :
                        disc.price.colorId);
                holder.setText(R.id.tv_num, !TextUtils.isEmpty(disc.volume) ? disc.volume : "- - - -");
                // separator between the sell and buy halves
                holder.getView(R.id.divider_line).setVisibility(
                        holder.getPosition() == 4 ? View.VISIBLE : View.GONE);
            }
        };

        fiveDiscList.setAdapter(fiveDiscAdapter);
        fiveDiscList.setOnItemClickListener(fiveDiscClickListener);
    }

    private void initTabs() {
        // Builds the child fragments in tab order. tabTitles must match fragments index for index,
        // because TabChangeListener uses the radio button id as the index into fragments. The
        // trend and watch-list pair is added only when both config flags are on, which gives four
        // or six tabs.
        positionFragment = new PositionFragment2();
        positionFragment.setPositionListener(this);

        BaseOrderQueryFragment cancelFragment = new OrderCancelFragment();
        cancelFragment.setCheckMode(1);

        Bundle positionArgs = new Bundle();
        // Query types 10 and 12 match the codes refreshCurrentFragment passes for tabs 2 and 3.
        positionArgs.putInt("query_child_type", 10);
        QueryResultFragment positionQuery = QueryResultFragment.newInstance(positionArgs);

        Bundle executeArgs = new Bundle();
        executeArgs.putInt("query_child_type", 12);
        QueryResultFragment executeQuery = QueryResultFragment.newInstance(executeArgs);

        fragments.add(positionFragment);
        fragments.add(cancelFragment);
        fragments.add(positionQuery);
        fragments.add(executeQuery);

        tabTitles = new ArrayList<>();
        tabTitles.add("持仓");
        tabTitles.add("撤单");
        tabTitles.add("委托");
        tabTitles.add("成交");

        if (app.mConfigInfo.getShowSeptemberDemand() && app.mConfigInfo.getShowTrendAndSelfCode()) {
            tabTitles.add("走势");
            tabTitles.add("自选");
            fragments.add(new OptionTrendFragment());

            trendFragment = new ZxStockFragment();
            trendFragment.setNightMode(true);
            trendFragment.setSortListener(this);
            fragments.add(trendFragment);
        }
    }

    private void loadMarginConfig() {
        // Reads the summary layout from the config section opt_期权下单资金. Key cn gives the item
        // count, and each value c1 to cN supplies a label from comma token 1 and a record field
        // key parsed from comma token 3. Labels go straight onto the summary views that exist, and
        // onRecordsLoaded uses the keys to read the account reply.
        tradeConfig = app.getTradeCfg();
        int itemCount = tradeConfig.getInt("opt_期权下单资金", "cn", 0);
        for (int j = 0; j < itemCount; j++) {
            String key = "c" + (j + 1);
            String value = tradeConfig.getValue("opt_期权下单资金", key, "");
            String name = StringUtils.extractToken(value, 1, ',');
            statLabels.add(name);
            if (j < statTextViews.size()) {
                statTextViews.get(j).setText(name);
            }
            int field = StringUtils.parseIntAtIndex(
                    StringUtils.extractToken(value, 3, ','), 1, ':');
            DebugLog.logInfo(TAG, "filedKey:" + field);
            statKeys.add(field);
        }
    }

    /**
     * Reloads the saved contract from preferences and restarts the account, quote and tab refresh.
     * If nothing has been saved yet, initBase returns null and only the cleared panel remains.
     */
    private void loadSavedStock() {
        // Clearing first means a missing record leaves an empty panel rather than the previous
        // contract's prices.
        clearContract();
        ZxStockInfo info = initBase();
        if (info == null) {
            return;
        }
        stockName = info.name;
        stockCode = info.zqdm;
        stockMarket = info.market;
        tradeMarket = stockMarket == 18 ? 1 : 2;
        contractType = info.hytype;

        updateActivityTitle(stockName, info.market);
        shareholderAccount = app.qqAccountInfo.getAccount(tradeMarket);
        contractAccount = app.qqAccountInfo.getQqHyAccount(tradeMarket);
        DebugLog.logDebug(TAG, "交易市场:" + tradeMarket + " 股东账号:" + shareholderAccount);

        if (!TextUtils.isEmpty(stockCode)) {
            contractText.setText(stockCode);
        }

        // kyslShowStyle 1 forces 对手价 and also copies the saved quantity into the box even when it
        // is empty.
        if (info.kyslShowStyle == 1) {
            priceText.setText("对手价");
        }

        if (!TextUtils.isEmpty(info.kysl) || info.kyslShowStyle == 1) {
            quantityEdit.setText(info.kysl);
        }

        if (TextUtils.isEmpty(stockName)) {
            contractText.setSelected(true);
        }

        // The favourite mark in the right-hand menu follows whether the code appears in the app's
        // watch-list entries.
        boolean isFavorite = false;
        for (ZxStockInfo stock : app.mZxStockInfos) {
            if (TextUtils.equals(stock.zqdm, stockCode)) {
                isFavorite = true;
                break;
            }
        }

        if (getActivity() instanceof SubMainActivity) {
            SubMainActivity activity = (SubMainActivity) getActivity();
            if (activity != null) {
                RightMenuFragment rightMenuFragment = activity.rightMenuFragment;
                if (rightMenuFragment != null) {
                    rightMenuFragment.setFavorite(isFavorite);
                }
            }
        }

        requestAccountInfo();
        subscribeStockQuote(stockCode);

        // A reset requested through result code 989 takes effect here, once, before the tab is
        // selected.
        if (pendingReset) {
            tabIndex = 0;
            pendingReset = false;
        }

        requestQuote(stockCode);
        selectTab(tabIndex);
    }

    private void submitOrder() {
        // Sends the confirmed order. A keyword price is replaced by the buy or sell label text
        // that matches orderSide, and market types send a price of "0". When splitting is enabled
        // for the order's kind and orderQty exceeds the piece size, SplitOrderHandler sends the
        // pieces; otherwise one order goes out with pendingOrders at 1, and replies arrive as arg1
        // 213.
        showLoading("委托中，请稍后...");
        app.mTradeqqNet.setHandler(handler);

        OrderBean params = new OrderBean();
        AccountInfo.BasicInfo basicInfo = app.qqAccountInfo.mBasicInfo;
        params.zjzh = basicInfo.ZJZH;
        params.tradePwd = basicInfo.PassWord;
        params.gdzh = shareholderAccount;
        params.hydm = stockCode;
        params.market = tradeMarket;
        params.kpcFlag = openCloseFlag;
        params.mmlb = orderSide;
        params.zqType = 0;

        if (StringUtils.isNumeric(orderPrice)) {
            params.wtPrice = orderPrice;
        } else {
            orderPrice = orderSide == 1 ?
                    buyPriceText.getText().toString() :
                    sellPriceText.getText().toString();
            params.wtPrice = orderPrice;
        }

        if (coveredOrder) {
            params.bdFlag = 1;
        }

        params.jglb = orderType;
        params.fokFlag = fokFlag;

        // This is the same market-type set as in showOrderConfirm. The two lists must stay in
        // step, or the split lines in the confirmation will not match what is sent.
        switch (orderType) {
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                isMarketOrder = true;
                break;
            default:
                isMarketOrder = false;
        }

        if (isMarketOrder) {
            params.wtPrice = "0";
        }

        // Example: with limit splitting on and a piece size of 30, an order for 75 goes out as 30,
        // 30 and 15.
        if (!isMarketOrder && app.spUtils.getBooleanWithDefault("dp_is_xj_divide", false)) {
            if (orderQty > limitSplitQty) {
                new SplitOrderHandler(params, limitSplitQty).startSplit();
                return;
            }
        }

        if (isMarketOrder && app.spUtils.getBooleanWithDefault("dp_is_sj_divide", false)) {
            if (orderQty > marketSplitQty) {
                new SplitOrderHandler(params, marketSplitQty).startSplit();
                return;
            }
        }

        params.wtNum = orderQty;
        pendingOrders = 1;
        app.mTradeqqNet.sendOrder(params);
    }

    private void requestAccountInfo() {
        // Requests the account summary on a worker thread after a 200 ms pause. The reply comes
        // back with arg1 217 and is shown by onRecordsLoaded.
        if (app.mTradeqqNet != null) {
            TaskExecutor.getInstance().execute(() -> {
                SystemClock.sleep(200);
                app.mTradeqqNet.setHandler(handler);
                TradeBaseBean params = new TradeBaseBean();
                AccountInfo.BasicInfo basicInfo = app.qqAccountInfo.mBasicInfo;
                params.zjzh = basicInfo.ZJZH;
                params.tradePwd = basicInfo.PassWord;
                app.mTradeqqNet.sendBase217(params);
            });
        }
    }

    private void submitCloseOrder() {
        // Sends a sell-to-close order directly, without a loading indicator or confirmation. A
        // keyword price falls back to the sell label's text, and the covered flag comes from the
        // selected position's bdFlag.
        app.mTradeqqNet.setHandler(handler);

        OrderBean params = new OrderBean();
        AccountInfo.BasicInfo basicInfo = app.qqAccountInfo.mBasicInfo;
        params.zjzh = basicInfo.ZJZH;
        params.tradePwd = basicInfo.PassWord;
        params.gdzh = shareholderAccount;
        params.hydm = stockCode;
        params.market = tradeMarket;
        params.kpcFlag = 2;
        params.mmlb = 2;

        if (StringUtils.isNumeric(orderPrice)) {
            params.wtPrice = orderPrice;
        } else {
            orderPrice = sellPriceText.getText().toString();
            params.wtPrice = orderPrice;
        }

        params.bdFlag = bdFlag;
        params.wtNum = orderQty;
        pendingOrders = 1;
        RequestBuilder.sendOrderRequest(app.mTradeqqNet, params);
    }

    private void updateHandLabels() {
        handAddText.setText(String.valueOf(getHandStep()));
        handDelText.setText(String.valueOf(getHandStep()));
    }

    private void applyPriceSettings() {
        // Runs on each requested quote and once from initAdapter. It applies any carried-over
        // price, maps the price mode to priceSource, and reloads the split sizes and the
        // risk-reminder preference.
        if (skipRefresh == false) {
            skipRefresh = true;
            return;
        }

        // A non-empty carried-over price replaces the box text and so reruns priceTextWatcher.
        if (!TextUtils.isEmpty(app.dishPrice)) {
            priceText.setText(app.dishPrice);
        }

        if (TextUtils.equals(priceMode, "对手价")) {
            priceSource = 0;
        } else if (TextUtils.equals(priceMode, "挂单价")) {
            priceSource = 1;
        } else if (TextUtils.equals(priceMode, "最新价")) {
            priceSource = 4;
        }

        loadSplitSettings();
        riskRemindEnabled = app.spUtils.getBooleanWithDefault("is_risk_remind", true);
    }

    private void restoreQuantity() {
        // Default quantity from "dp_number", or "1" when that preference is unset.
        if (quantityEdit != null) {
            String hand = app.spUtils.getString2("dp_number");
            if (TextUtils.isEmpty(hand)) {
                hand = "1";
            }
            quantityEdit.setText(hand);
        }
    }

    private void bindListeners() {
        // Registers this fragment as the host's refresh listener and attaches every click, check
        // and text listener to views found in findViews.
        if (getActivity() instanceof SubMainActivity) {
            ((SubMainActivity) getActivity()).setRefreshListener(this);
        }
        tabGroup.setOnCheckedChangeListener(new TabChangeListener());

        searchButton.setOnClickListener(navClickListener);
        priceText.setOnClickListener(navClickListener);

        buyOrderLayout.setOnClickListener(orderClickListener);
        sellOrderLayout.setOnClickListener(orderClickListener);
        closeOrderLayout.setOnClickListener(orderClickListener);

        traditionalBuyButton.setOnClickListener(sideClickListener);
        traditionalSellButton.setOnClickListener(sideClickListener);
        openModeButton.setOnClickListener(modeClickListener);
        closeModeButton.setOnClickListener(modeClickListener);

        priceAddLayout.setOnClickListener(priceStepListener);
        priceDelLayout.setOnClickListener(priceStepListener);
        handDelLayout.setOnClickListener(qtyStepListener);
        handAddLayout.setOnClickListener(qtyStepListener);

        fokCheck.setOnCheckedChangeListener(fokCheckListener);
        rootView.findViewById(R.id.ll_price_now).setOnClickListener(priceAdjustListener);
        priceUpText.setOnClickListener(priceAdjustListener);
        priceDownText.setOnClickListener(priceAdjustListener);
        priceText.addTextChangedListener(priceTextWatcher);
    }

    private void notifyPositionFragment() {
        // Hands the close price text, the order type, and the selected position's margin and
        // quantity to the position tab. marginAmount and holdingQty stay null until a position has
        // been reported.
        if (positionFragment != null) {
            positionFragment.setOrderParams(closePriceText.getText().toString(),
                    orderType, marginAmount, holdingQty);
        }
    }

    private void loadSplitSettings() {
        // The limit piece size depends on the quote market, with separate keys for 1/18 and 2/19,
        // and falls back to a string resource when the preference is not an integer. The market
        // piece size has a single key. Without a quote the limit size keeps its previous value.
        if (stockInfo != null) {
            switch (stockInfo.market) {
                case 1:
                case 18:
                    String hsConfig = app.spUtils.getString2("dp_xj_divide_number_hushi");
                    try {
                        limitSplitQty = Integer.parseInt(hsConfig);
                    } catch (NumberFormatException e) {
                        limitSplitQty = Integer.parseInt(getString(R.string.text_xianjia_defaultnum_hushi));
                    }
                    break;
                case 2:
                case 19:
                    String szConfig = app.spUtils.getString2("dp_xj_divide_number_shi");
                    try {
                        limitSplitQty = Integer.parseInt(szConfig);
                    } catch (NumberFormatException e) {
                        limitSplitQty = Integer.parseInt(getString(R.string.text_xianjia_defaultnum_shengshi));
                    }
                    break;
            }
        }

        String marketConfig = app.spUtils.getString2("dp_sj_divide_number");
        try {
            marketSplitQty = Integer.parseInt(marketConfig);
        } catch (NumberFormatException e) {
            marketSplitQty = Integer.parseInt(getString(R.string.text_shijia_defaultnum));
        }
    }

    public static String describeStatus(String status) {
        // Maps a status string to text and expects at least two characters. A second character of
        // '1' overrides everything with 连续停牌; otherwise the first character selects the phase, and
        // an unknown one gives "". For example, "T0" gives 连续交易 and "T1" gives 连续停牌.
        if (TextUtils.isEmpty(status)) {
            return "";
        }

        char stateCode = status.charAt(0);
        char secondStateCode = status.charAt(1);
        StringBuilder statusText = new StringBuilder();

        if (secondStateCode == '1') {
            statusText.append("连续停牌");
            return statusText.toString();
        }

        switch (stateCode) {
            case 'B':
                statusText.append("休市");
                break;
            case 'C':
                statusText.append("集合竞价");
                break;
            case 'E':
                statusText.append("闭市");
                break;
            case 'P':
                statusText.append("临时停牌");
                break;
            case 'S':
                statusText.append("启动（开市前）");
                break;
            case 'T':
                statusText.append("连续交易");
                break;
            case 'U':
                statusText.append("收盘集合竞价");
                break;
            case 'V':
                statusText.append("波动性中断");
                break;
        }

        return statusText.toString();
    }

    private boolean validatePrice(String price) {
        // Checks only numeric prices, so keyword and market texts pass. A numeric price must be
        // positive and lie within the last quote's limits; for example, 0.3000 passes between
        // 0.1000 and 0.5000. While a limit is still "-1", that bound counts as 0.
        DebugLog.logDebug(TAG, "委托价格: " + price);
        if (!StringUtils.isNumeric(price)) {
            return true;
        }

        if (TextUtils.isEmpty(price) || price.contains("-") || Double.parseDouble(price) <= 0) {
            showMessageDialog("请输入正确的委托价格!");
            return false;
        }

        double high = 0.0;
        double low = 0.0;

        if (!TextUtils.isEmpty(priceUpLimit) && !priceUpLimit.contains("-")) {
            high = Double.parseDouble(priceUpLimit);
        }
        if (!TextUtils.isEmpty(priceDownLimit) && !priceDownLimit.contains("-")) {
            low = Double.parseDouble(priceDownLimit);
        }

        if (!(low <= Double.parseDouble(price) && Double.parseDouble(price) <= high)) {
            showMessageDialog("价格已超出涨跌停!");
            return false;
        }

        return true;
    }

    private boolean validateQuantity(String quantity) {
        // Accepts text that parses to a positive number. Empty text, or a value of 0 or less,
        // shows the message and returns false.
        DebugLog.logDebug(TAG, "委托数量: " + quantity);
        if (!TextUtils.isEmpty(quantity) && !(Double.parseDouble(quantity) <= 0)) {
            return true;
        }
        showMessageDialog("请输入正确的委托数量!");
        return false;
    }

    private void requestQuote(String code) {
        // Records the code before sending so handleOrderResponse can match the reply to this
        // request. Nothing is sent without a trade connection or a code.
        queryCode = code;
        if (app.mTradeqqNet != null && !TextUtils.isEmpty(code)) {
            String zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
            app.mTradeqqNet.setHandler(handler);
            app.mTradeqqNet.sendQuote(zjzh, tradeMarket, code, shareholderAccount);
        }
    }

    private void initTabCursor() {
        // Centres the cursor image under the first tab. Example: a 1080 px screen with 4 tabs
        // gives tabWidth 270, and a 60 dp cursor at density 3 is 180 px, so the offset is 45.
        cursorImage = rootView.findViewById(R.id.cursor);
        tabWidth = screenWidth / tabTitles.size();
        cursorOffset = (int) ((tabWidth - DensityUtils.dp2px(context, cursorWidthDp)) / 2f);
        Matrix matrix = new Matrix();
        matrix.postTranslate(cursorOffset, 0);
        cursorImage.setImageMatrix(matrix);
    }

    private boolean isQuantityValid() {
        // Parses the quantity box into orderQty, truncating fractions. Empty text shows a toast,
        // and text that cannot be parsed fails without a message.
        String input = quantityEdit.getText().toString().trim();
        if (TextUtils.isEmpty(input)) {
            showToast("请输入手数");
            return false;
        }
        try {
            orderQty = (int) Double.parseDouble(input);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void refreshCurrentFragment() {
        // Re-requests the account summary and the quote subscription, then refreshes the visible
        // child by its type. Tab 2 queries type 10 and any other query tab type 12. Errors,
        // including an unset activeTab, are only logged.
        requestAccountInfo();
        subscribeStockQuote(stockCode);
        try {
            BaseFragment currentFragment = fragments.get(activeTab);
            if (currentFragment instanceof PositionFragment2) {
                ((PositionFragment2) currentFragment).reloadPositions();
            } else if (currentFragment instanceof ZxStockFragment) {
                ((ZxStockFragment) currentFragment).initBase();
            } else if (currentFragment instanceof QueryResultFragment) {
                if (activeTab == 2) {
                    ((QueryResultFragment) currentFragment).queryPosition(10);
                } else {
                    ((QueryResultFragment) currentFragment).queryPosition(12);
                }
            } else if (currentFragment instanceof OrderCancelFragment) {
                ((OrderCancelFragment) currentFragment).refreshOrderList();
            }
        } catch (Exception ee) {
            DebugLog.logError(TAG, ee.toString());
        }
    }

    public void queryStockType(String code) {
        // Marks the pending lookup with queryCodeType 2 and asks the quote connection for the
        // code's market, limited to markets 18 and 19.
        QlMobileApp app = QlMobileApp.getInstance();
        app.mHqNet.setHandler(handler);
        QlMobileApp.queryCodeType = 2;
        QuoteRequests.requestCodeMarket(app.mHqNet, code, new byte[]{18, 19});
    }

    @Override
    public void refresh() {
        // On the first tab, the next requested quote skips applyPriceSettings once, so a refresh
        // does not rewrite the price box.
        DebugLog.logInfo(TAG, "点击刷新,更新网络请求");
        if (activeTab == 0) {
            skipRefresh = false;
        }
        refreshCurrentFragment();
    }

    @Override
    public void initAdapter() {
        // Order matters here. Margin labels need the summary views found in findViews, and
        // initTabs must fill tabTitles before the radio buttons and cursor are built. selectTab(0)
        // runs last so TabChangeListener finds the fragments. Each radio button gets its index as
        // id and an equal share of the screen width.
        loadMarginConfig();
        loadPriceMode();
        applyPriceSettings();
        initFiveDiscList();
        initTabs();

        ColorStateList colorStateList = ThemeManager.getInstance().getColorStateList(
                R.color.text_main_red_selector);

        int tabCount = tabTitles.size();
        for (int i = 0; i < tabCount; i++) {
            RadioButton radioButton = new RadioButton(context);
            radioButton.setId(i);
            radioButton.setButtonDrawable(android.R.color.transparent);
            radioButton.setGravity(Gravity.CENTER);
            radioButton.setText(tabTitles.get(i));
            radioButton.setTextColor(colorStateList);
            radioButton.setTextSize(18);
            tabGroup.addView(radioButton, screenWidth / tabCount, LinearLayout.LayoutParams.MATCH_PARENT);
        }

        // When the app's trade menu is empty, it is rebuilt from the "txbj_menu" JSON preference
        // for use in getRiskMessage.
        if (app.mTMenu.menuList.size() <= 0) {
            Gson gson = new Gson();
            tradeMenu = gson.fromJson(app.spUtils.getString2("txbj_menu"), TMenu.class);
        } else {
            tradeMenu = app.mTMenu;
        }

        initTabCursor();
        selectTab(0);
    }

    @Override
    public void findViews() {
        // Binds the views and registers the three summary views in the order onRecordsLoaded fills
        // them. It attaches listeners before the code table and the initial trade view are built,
        // and reads the broker code used by the search icon and onRecordsLoaded.
        searchButton = rootView.findViewById(R.id.tbt_search);
        app = QlMobileApp.getInstance();
        iniFile = app.getMIniFile();
        brokerCode = iniFile.getInt("login", "qsdm", 0);
        if (61 == brokerCode) {
            searchButton.setImageResource(R.mipmap.qqbd_search);
        }
        totalAssetText = rootView.findViewById(R.id.tv_zzc);
        availableFundText = rootView.findViewById(R.id.tv_kyzj);
        riskText = rootView.findViewById(R.id.tv_fxd);
        statTextViews.add(totalAssetText);
        statTextViews.add(availableFundText);
        statTextViews.add(riskText);

        LinearLayout contractLayout = rootView.findViewById(R.id.ll_contract);
        quantityEdit = rootView.findViewById(R.id.et_hand);
        contractText = rootView.findViewById(R.id.tv_contract);
        contractText.setOnClickListener(contractClickListener);

        priceText = rootView.findViewById(R.id.tv_price);
        priceAddLayout = rootView.findViewById(R.id.ll_price_add);
        priceDelLayout = rootView.findViewById(R.id.ll_price_del);
        handDelLayout = rootView.findViewById(R.id.ll_hand_del);
        handAddLayout = rootView.findViewById(R.id.ll_hand_add);
        handAddText = rootView.findViewById(R.id.tv_hand_add);
        handDelText = rootView.findViewById(R.id.tv_hand_del);
        delUnitText = rootView.findViewById(R.id.tv_del_unit);
        addUnitText = rootView.findViewById(R.id.tv_add_unit);
        nowPriceText = rootView.findViewById(R.id.tv_price_now);
        changeRateText = rootView.findViewById(R.id.tv_fd);
        buyNumText = rootView.findViewById(R.id.tv_buy_num);
        sellNumText = rootView.findViewById(R.id.tv_sell_num);
        fokCheck = rootView.findViewById(R.id.cb_fok);

        fiveDiscList = rootView.findViewById(R.id.lv_five);
        priceUpText = rootView.findViewById(R.id.tv_price_up);
        priceDownText = rootView.findViewById(R.id.tv_price_down);
        statusText = rootView.findViewById(R.id.tv_status);
        buyOrderLayout = rootView.findViewById(R.id.ll_order1);
        sellOrderLayout = rootView.findViewById(R.id.ll_order2);
        closeOrderLayout = rootView.findViewById(R.id.ll_order3);
        updateOrderButtons();
        threeKeyLayout = rootView.findViewById(R.id.ll_main_threekey);
        buyPriceText = rootView.findViewById(R.id.tv_bPrice);
        buyActionText = rootView.findViewById(R.id.tv_cName1);
        sellPriceText = rootView.findViewById(R.id.tv_sPrice);
        sellActionText = rootView.findViewById(R.id.tv_cName2);
        closePriceText = rootView.findViewById(R.id.tv_cPrice);
        closeActionText = rootView.findViewById(R.id.tv_cName3);
        traditionalLayout = rootView.findViewById(R.id.ll_main_traditional);
        openModeButton = rootView.findViewById(R.id.btn_kc);
        closeModeButton = rootView.findViewById(R.id.btn_pc);
        traditionalBuyButton = rootView.findViewById(R.id.btn_traditional_buy);
        traditionalSellButton = rootView.findViewById(R.id.btn_traditional_sell);
        coveredCheck = rootView.findViewById(R.id.cb_covered);
        coveredCheck.setOnCheckedChangeListener(coveredCheckListener);
        tabGroup = rootView.findViewById(R.id.rl_tab);
        dividerLine = rootView.findViewById(R.id.line);
        bindListeners();
        initStockList();
        updateTradeView(false, -1);
    }

    public ZxStockInfo initBase() {
        // Returns the saved contract record from "hyinfo", or null when nothing is stored.
        String json = app.spUtils.getString2("hyinfo");
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return new Gson().fromJson(json, ZxStockInfo.class);
    }

    // true when any tracked price differs from the last snapshot
    private boolean isPriceChanged(StockInfo stock) {
        PriceSnapshot currentSnapshot = new PriceSnapshot(
                stock.upprice, stock.downprice,
                stock.now, stock.sellprice[0], stock.buyprice[0]
        );

        // On a change the snapshot takes the new prices, so each push is compared with the one
        // before it.
        if (priceSnapshot.equals(currentSnapshot)) {
            return false;
        } else {
            priceSnapshot.copyFrom(currentSnapshot);
            return true;
        }
    }

    private void updateBuyButtonEnabled(boolean isCovered) {
        // Applies only when both config flags are on. A covered order on market 19 then greys the
        // buy button, and any other case restores it.
        if (app.mConfigInfo.getShowSeptemberDemand() && app.mConfigInfo.getCanExchangeBdToShengZheng()) {
            if (stockInfo != null && stockInfo.market == 19 && isCovered) {
                buyOrderLayout.setClickable(false);
                buyOrderLayout.setBackground(context.getResources()
                        .getDrawable(R.drawable.btn_backgroud_gray));
            } else {
                buyOrderLayout.setClickable(true);
                buyOrderLayout.setBackground(context.getResources()
                        .getDrawable(R.drawable.btn_backgroud_buy));
            }
        }
    }

    private void refreshStockUi(StockInfo stockInfo) {
        // Performs the full panel refresh after a requested quote: the step-unit labels at the
        // quote's scale, the price settings, the book rows and then the price labels.
        if (getActivity() == null || stockInfo == null) {
            return;
        }

        String unit = DecimalUtil.formatFloatScaled(1f, stockInfo.priceTimes, stockInfo.priceTimes);
        addUnitText.setText(unit);
        delUnitText.setText(unit);
        applyPriceSettings();
        updateFiveDisc(stockInfo);
        updatePriceDisplay(stockInfo);
    }

    private void updatePriceDisplay(StockInfo stockInfo) {
        // Fills the buy, sell and close labels from the quote according to priceSource, then
        // notifies the position tab. It returns early for numeric or market-type text, where
        // priceSource is outside 0 to 4, and before any quote exists.
        if (getActivity() == null) {
            return;
        }

        if (priceSource < 0 || priceSource > 4) {
            return;
        }

        if (stockInfo == null) {
            return;
        }

        StockItemData sPrice = StringUtils.buildPriceItem(context,
                stockInfo.sellprice[0], stockInfo.ZRJSJ,
                stockInfo.priceTimes, stockInfo.priceTimes);
        StockItemData bPrice = StringUtils.buildPriceItem(context,
                stockInfo.buyprice[0], stockInfo.ZRJSJ,
                stockInfo.priceTimes, stockInfo.priceTimes);
        StockItemData now = StringUtils.buildPriceItem(context,
                stockInfo.now, stockInfo.ZRJSJ,
                stockInfo.priceTimes, stockInfo.priceTimes);

        // Source 0 crosses the book: the buy label shows sell 1 and the sell label shows buy 1. A
        // buy-close (type 3) takes sell 1 and a sell-close takes buy 1. Source 1 below uses the
        // same side instead.
        if (priceSource == 0) {
            buyPriceText.setText(displayPrice(sPrice.stockItem));
            sellPriceText.setText(displayPrice(bPrice.stockItem));
            if (positionType == 0) {
                closePriceText.setText("无仓位");
            } else if (positionType == 3) {
                closePriceText.setText(displayPrice(sPrice.stockItem));
            } else {
                closePriceText.setText(displayPrice(bPrice.stockItem));
            }
        } else if (priceSource == 1) {
            buyPriceText.setText(displayPrice(bPrice.stockItem));
            sellPriceText.setText(displayPrice(sPrice.stockItem));
            if (positionType == 0) {
                closePriceText.setText("无仓位");
            } else if (positionType == 3) {
                closePriceText.setText(displayPrice(bPrice.stockItem));
            } else {
                closePriceText.setText(displayPrice(sPrice.stockItem));
            }
        } else if (priceSource == 2) {
            String upPrice = displayPrice(DecimalUtil.formatFloatScaled(
                    stockInfo.upprice, stockInfo.priceTimes, stockInfo.priceTimes));
            buyPriceText.setText(upPrice);
            sellPriceText.setText(upPrice);
            if (positionType == 0) {
                closePriceText.setText("无仓位");
            } else {
                closePriceText.setText(displayPrice(upPrice));
            }
        } else if (priceSource == 3) {
            String priceString = displayPrice(DecimalUtil.formatFloatScaled(
                    stockInfo.downprice, stockInfo.priceTimes, stockInfo.priceTimes));
            buyPriceText.setText(priceString);
            sellPriceText.setText(priceString);
            if (positionType == 0) {
                closePriceText.setText("无仓位");
            } else {
                closePriceText.setText(displayPrice(priceString));
            }
        } else if (priceSource == 4) {
            buyPriceText.setText(displayPrice(now.stockItem));
            sellPriceText.setText(displayPrice(now.stockItem));
            if (positionType == 0) {
                closePriceText.setText("无仓位");
            } else {
                closePriceText.setText(displayPrice(now.stockItem));
            }
        }

        notifyPositionFragment();
    }

    private void saveContractAndRefresh(StockInfo stock) {
        // Persists the chosen contract as the "hyinfo" record, storing stockType 0 as "C" and any
        // other value as "P". It then makes the already-added position and watch-list children
        // reload so they match.
        ZxStockInfo zxStockInfo = new ZxStockInfo();
        zxStockInfo.name = stock.zqmc;
        zxStockInfo.market = stock.market;
        zxStockInfo.zqdm = stock.zqdm;
        zxStockInfo.hytype = stock.stockType == 0 ? "C" : "P";
        zxStockInfo.priceTimes = stock.priceTimes;

        PreferenceHelper.getInstance(context).putEncryptedString("hyinfo",
                new Gson().toJson(zxStockInfo));
        for (BaseFragment fragment : fragments) {
            if (fragment.isAdded()) {
                if (fragment instanceof PositionFragment2) {
                    ((PositionFragment2) fragment).reloadPositions();
                } else if (fragment instanceof ZxStockFragment) {
                    ((ZxStockFragment) fragment).initBase();
                }
            }
        }
    }

    // working copy of the quote used while stepping the price up or down
    private void copyAdjustedStock(StockInfo stock) {
        adjustedStock = new StockInfo();
        adjustedStock.ZRJSJ = stock.ZRJSJ;
        adjustedStock.priceTimes = stock.priceTimes;
        adjustedStock.now = stock.now;
        adjustedStock.sellprice[0] = stock.sellprice[0];
        adjustedStock.buyprice[0] = stock.buyprice[0];
        adjustedStock.upprice = stock.upprice;
        adjustedStock.downprice = stock.downprice;
    }

    public void subscribeStockQuote(String code) {
        // Subscribes to quote pushes under pageId in market tradeMarket + 17. An empty code sends
        // nothing.
        if (!TextUtils.isEmpty(code)) {
            app.mHqNet.setHandler(handler);
            DebugLog.logInfo(TAG, "交易市场：" + tradeMarket + " 合约市场:" + stockMarket + " 合约代码:" + code);
            DebugLog.logInfo("123456", "交易市场：" + tradeMarket + " 合约市场:" + stockMarket + " 合约代码:" + code);
            QuoteRequests.requestMarketCodePage(app.mHqNet, tradeMarket + 17, code, pageId);
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageParams params) {
        if (!isActive) {
            return;
        }
        int type = params.getWhat();
        int what = params.getArg1();
        int arg1 = params.getArg3();
        Object obj = params.getObj();
        Message message = new Message();
        message.arg1 = arg1;
        message.arg2 = params.getArg3();
        message.obj = obj;
        message.what = what;
        DebugLog.logInfo(TAG, "onEvent--->type:" + type + "--->[" + what + ",(" + params.getArg2() + "," + arg1 + ")]");
        if (type != 0) {
            if (type == 1 && params.getArg2() == 146 && (arg1 == 217 || arg1 == 252 || arg1 == 212)) {
                handleResultMessage(message);
            }
        } else if (params.getArg2() == 145 && arg1 == 10) {
            handleResultMessage(message);
        }
    }

    @Override
    public void handleResultMessage(Message msg) {
        DebugLog.logInfo(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        // Any reply ends the loading indicator, including replies to unrelated requests.
        dismissLoading();

        switch (msg.what) {
            case 106:
                DebugLog.logError(TAG, "----期权超时----");
                break;

            case 204:
                DebugLog.logError(TAG, "----期权断开----");
                break;

            case 100:
                // The account summary reply updates the summary views and then refreshes the
                // position tab.
                if (msg.arg1 == 217) {
                    if (msg.obj instanceof RecordSet) {
                        onRecordsLoaded((RecordSet) msg.obj);
                        if (positionFragment != null) {
                            positionFragment.refresh();
                        }
                    }
                } else if (msg.arg1 == 10) {
                    // A requested quote becomes stockInfo, marks the panel loaded, refreshes it
                    // fully and requests max amounts. quotePushed goes back to false.
                    if (msg.obj instanceof StockInfo && ((StockInfo) msg.obj).pageId == pageId) {
                        stockInfo = (StockInfo) msg.obj;
                        stockLoaded = true;
                        refreshStockUi(stockInfo);
                        queryMaxAmount(handler);
                        quotePushed = false;
                    }
                } else if (msg.arg1 == 252) {
                    // Contract details are applied only when they belong to queryCode; see
                    // handleOrderResponse.
                    if (msg.obj instanceof RecordSet) {
                        stockLoaded = true;
                        handleOrderResponse((RecordSet) msg.obj);
                    }
                } else if (msg.arg1 == 213) {
                    // One reply comes for each order or piece sent. The result dialog and quantity
                    // reset wait for the last one, while the tab refresh and the re-enabling of
                    // the open buttons happen on every reply.
                    pendingOrders--;
                    if (pendingOrders == 0) {
                        restoreQuantity();
                        if (msg.obj instanceof String) {
                            showDialog("委托已发送", String.format("委托编号:%s", msg.obj), true);
                        }
                    }
                    selectTab(activeTab);
                    PreferenceHelper.getInstance(context).putBoolean("is_pingcang", false);
                    refreshCurrentFragment();
                    updateOrderButtons();
                } else if (msg.arg1 == 212 && msg.obj instanceof MustNumBean) {
                    MustNumBean bean = (MustNumBean) msg.obj;
                    // Page ids 21 and 22 are the buy and sell max-amount requests sent by
                    // queryMaxAmountNow.
                    if (bean.mPageId == 21) {
                        DebugLog.logDebug(TAG, "买开:" + bean.num);
                        buyNumText.setText("买开:" + bean.num);
                    } else if (bean.mPageId == 22) {
                        DebugLog.logDebug(TAG, "卖开:" + bean.num);
                        sellNumText.setText("卖开:" + bean.num);
                        String num = bean.num;
                    }
                } else if (msg.arg1 == 218 || msg.arg1 == 222 || msg.arg1 == 221 || msg.arg1 == 224) {
                    if (fragments.get(activeTab) != null) {
                        fragments.get(activeTab).handleResultMessage(msg);
                    }
                } else if (msg.arg1 == 11 && msg.obj instanceof StockListData) {
                    List<StockInfo> list = ((StockListData) msg.obj).mStockInfos;
                    // A non-empty code list shows the code table in place of the order panel; an
                    // empty one restores the panel.
                    if (list != null && list.size() != 0) {
                        DebugLog.logInfo(TAG, "showHq11Info--->size:" + list.size());
                        codeTableLayout.setVisibility(View.VISIBLE);
                        operLayout.setVisibility(View.GONE);
                        stockCodeAdapter.setData(list);
                    } else {
                        codeTableLayout.setVisibility(View.GONE);
                        operLayout.setVisibility(View.VISIBLE);
                        return;
                    }
                } else if (msg.arg1 == 134) {
                    if (msg.obj instanceof RecordSet) {
                        RecordSet rs = (RecordSet) msg.obj;
                        // When field 2078 is "1", the text of field 2077 is kept as extraWarning
                        // and added once to the sell-close confirmation.
                        if ("1".equals(rs.getText(2078))) {
                            extraWarning = rs.getText(2077);
                        }
                        showOrderConfirm(4);
                        DebugLog.logDebug("我是134数据", "状态：" + rs.getText(2078) + "============：" + rs.getText(2077));
                    }
                }
                break;

            case 101:
                if (msg.arg1 == 10) {
                    // A pushed quote updates the book and labels only after a requested quote has
                    // loaded. It requests max amounts only when a tracked price moved and the
                    // other readiness flags allow it.
                    if (msg.obj instanceof StockInfo && ((StockInfo) msg.obj).pageId == pageId) {
                        quotePushed = true;
                        stockInfo = (StockInfo) msg.obj;
                        DebugLog.logInfo(TAG, "行情10数据推送中>>>pageId:" + stockInfo.pageId +
                                ",mPageId:" + pageId + ",代码:" + stockInfo.zqdm + ",名称:" + stockInfo.zqmc_qq);
                        if (stockLoaded) {
                            updateFiveDisc(stockInfo);
                            updatePriceDisplay(stockInfo);

                            orderState.priceChanged = isPriceChanged(stockInfo);

                            queryMaxIfReady(handler);
                        }
                    }
                }
                break;

            case 102:
                if ((msg.arg1 == 218) || (msg.arg1 == 222) || (msg.arg1 == 221) || (msg.arg1 == 224)) {
                    if (fragments.get(activeTab) != null) {
                        fragments.get(activeTab).handleResultMessage(msg);
                    }
                }

                // On this path the reply's own text is shown once the last pending reply arrives.
                if (msg.arg1 == 213) {
                    pendingOrders--;
                    if (pendingOrders == 0) {
                        showMessageDialog(msg != null ? (String) msg.obj : "");
                        restoreQuantity();
                    }
                }

                // arg1 134 with arg2 16 opens the sell-close confirmation without an extra
                // warning.
                if (msg.arg1 == 134 && msg.arg2 == 16) {
                    showOrderConfirm(4);
                }
                break;

            default:
                break;
        }
    }

    private void showOrderConfirm(int tradeDir) {
        // Builds and shows the order summary for direction 1 buy-open, 2 sell-open, 3 buy-close or
        // 4 sell-close. It sets orderSide, openCloseFlag and coveredOrder and takes the price from
        // the matching label. It validates the price and quantity, adds margin, split and warning
        // lines, then shows OrderConfirmDialog or, with confirmation turned off, submits at once.
        ArrayList<String> content = new ArrayList<>();
        Bundle bundle = new Bundle();
        String actionType = "买卖类型：卖出";
        String openClose = "开平类型：开仓";
        String title;

        switch (tradeDir) {
            case 1:
                orderSide = 1;
                openCloseFlag = 1;
                coveredOrder = false;
                title = "买入开仓";
                actionType = "买卖类型：买入";
                break;

            case 2:
                orderSide = 2;
                openCloseFlag = 1;
                // Only a sell-open follows the covered box; the close directions take the
                // position's bdFlag.
                coveredOrder = coveredCheck.isChecked();
                title = "卖出开仓";
                break;

            case 3:
                orderSide = 1;
                openCloseFlag = 2;
                coveredOrder = (bdFlag == 1);
                openClose = "开平类型：平仓";
                title = "买入平仓";
                actionType = "买卖类型：买入";
                break;

            case 4:
                orderSide = 2;
                openCloseFlag = 2;
                coveredOrder = (bdFlag == 1);
                openClose = "开平类型：平仓";
                title = "卖出平仓";
                break;

            default:
                title = "";
                actionType = "";
                openClose = "";
                break;
        }

        orderPrice = orderSide == 1 ? buyPriceText.getText().toString() : sellPriceText.getText().toString();
        bundle.putString("order_name", title);
        bundle.putInt("order_color", orderSide == 1 ?
                getResources().getColor(R.color.ql_price_up) :
                getResources().getColor(R.color.ql_price_down));
        content.add("资金账号：" + app.qqAccountInfo.mBasicInfo.ZJZH);

        // The ini broker id 11 lists the contract account, and any other id lists the shareholder
        // account.
        if (app.getQSIDFromMIniFile() == 11) {
            content.add("合约账户：" + contractAccount);
        } else {
            content.add("股东账号：" + shareholderAccount);
        }

        if (TextUtils.isEmpty(stockCode)) {
            content.add("合约代码：" + contractText.getText() + "(" + initBase().name + ")");
        } else {
            content.add("合约代码：" + stockCode + "(" + initBase().name + ")");
        }

        content.add(actionType);
        content.add(openClose);

        // A keyword price whose label is non-numeric or not positive falls back to the quote's now
        // value, or its yesterday value when now is not positive. Validation and the summary then
        // see a number.
        if ((!StringUtils.isNumeric(orderPrice) || Double.valueOf(orderPrice) <= 0) &&
                !StringUtils.isEmpty(priceMode) &&
                (TextUtils.equals("对手价", priceMode) || TextUtils.equals("涨停价", priceMode) ||
                        TextUtils.equals("挂单价", priceMode) || TextUtils.equals("跌停价", priceMode)) &&
                stockInfo != null) {
            if (stockInfo.now > 0) {
                orderPrice = DecimalUtil.formatFloatScaled(stockInfo.now,
                        stockInfo.priceTimes, stockInfo.priceTimes);
            } else {
                orderPrice = DecimalUtil.formatFloatScaled(stockInfo.yesterday,
                        stockInfo.priceTimes, stockInfo.priceTimes);
            }
        }

        if (!validatePrice(orderPrice)) {
            return;
        }

        if (!validateQuantity(quantityEdit.getText().toString())) {
            return;
        }

        if (coveredOrder) {
            content.add("备兑标识：备兑");
        }

        // Numeric mode is labelled as a limit price. Any other mode shows its text, and the price
        // line is added only when priceSource is not -1.
        if (StringUtils.isNumeric(priceMode)) {
            content.add("价格类型：限价");
            content.add("委托价格：" + orderPrice);
        } else {
            content.add("价格类型：" + priceMode);
        }

        if (priceSource != -1) {
            content.add("委托价格：" + orderPrice);
        }

        content.add("委托数量：" + orderQty);

        if (tradeDir == 2 && !coveredOrder) {
            // Example: a unit margin of 1500.5 and 3 contracts gives an estimate of about 4501.5,
            // requested at 2 decimals.
            if (!StringUtils.isNumeric(unitMargin)) {
                unitMargin = "0.0";
            }
            DebugLog.logInfo(TAG, "bzj==" + unitMargin + ";wtNum===" + orderQty);
            content.add("保证金：" + DecimalUtil.multiplyFormatted(unitMargin, "" + orderQty, 2) + " (预估值,仅供参考)");
        } else if (tradeDir == 3 && !coveredOrder) {
            try {
                // Released margin scales the position's margin by the share being closed: margin
                // 3000 on 10 held with 4 ordered gives 1200.0. Any parse failure leaves the line
                // out.
                float bzj = Float.parseFloat(marginAmount) /
                        Float.parseFloat(holdingQty) * orderQty;

                if (!StringUtils.isNumeric(String.valueOf(bzj))) {
                    bzj = 0.0f;
                }

                DebugLog.logInfo(TAG, "占用保证金：" + marginAmount +
                        " 实际持仓张数:" + holdingQty + "委托张数:" + orderQty);
                content.add("释放保证金：" + bzj + " (预估值,仅供参考)");
            } catch (Exception e) {
            }
        }

        switch (orderType) {
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                isMarketOrder = true;
                break;
            default:
                isMarketOrder = false;
        }

        if (!isMarketOrder && app.spUtils.getBooleanWithDefault("dp_is_xj_divide", false)) {
            loadSplitSettings();

            if (orderQty > limitSplitQty) {
                // Example: 75 contracts with a piece size of 30 gives 3 batches, the first 2 of 30
                // and the last of 15, while 60 gives 2 batches of 30.
                int batches = orderQty % limitSplitQty > 0 ?
                        orderQty / limitSplitQty + 1 : orderQty / limitSplitQty;
                int remaining = orderQty % limitSplitQty;

                if (remaining == 0) {
                    content.add("将分成" + batches + "笔委托,每笔" + limitSplitQty + "张");
                } else {
                    content.add("将分成" + batches + "笔委托,前" + (batches - 1) +
                            "笔每笔" + limitSplitQty + "张,最后1笔" + remaining + "张");
                }
            }
        }

        if (isMarketOrder && app.spUtils.getBooleanWithDefault("dp_is_sj_divide", false)) {
            loadSplitSettings();

            if (orderQty > marketSplitQty) {
                int batches = orderQty % marketSplitQty > 0 ?
                        orderQty / marketSplitQty + 1 : orderQty / marketSplitQty;
                int remaining = orderQty % marketSplitQty;

                if (remaining == 0) {
                    content.add("将分成" + batches + "笔委托,每笔" + marketSplitQty + "张");
                } else {
                    content.add("将分成" + batches + "笔委托,前" + (batches - 1) +
                            "笔每笔" + marketSplitQty + "张,最后1笔" + remaining + "张");
                }
            }
        }

        // The extra warning is shown once and then cleared, so a later confirmation does not
        // repeat it.
        if (!StringUtils.isEmpty(extraWarning)) {
            content.add(extraWarning);
            extraWarning = null;
        }

        bundle.putStringArrayList("order_content", content);
        final OrderConfirmDialog dialog = OrderConfirmDialog.newInstance(bundle);
        dialog.setConfirmListener(orderConfirmListener);

        // The order listener lets the dialog switch the shareholder account that submitOrder will
        // use.
        if (app.spUtils.getBooleanWithDefault("is_order_confirm", true)) {
            bundle.putBoolean("QQ", false);
            dialog.setConfirmListener(orderConfirmListener);
            dialog.setOrderListener(new OrderConfirmDialog.OrderListener() {
                @Override
                public void onAccountSelected(AccountInfo.StockHolderInfo stockHolderInfo) {
                    shareholderAccount = stockHolderInfo.gdzh;
                    dialog.setGdzhText(stockHolderInfo.gdzh);
                }

                @Override
                public void onCancel() {
                }
            });
            dialog.show(getFragmentManager(), "orderConfirmDialog");
        } else {
            submitOrder();
        }
    }

    @Override
    public void onPositionAdded(PositionInfo position) {
        // Takes over the selected position as the current contract: code, market, accounts, type,
        // covered flag, quantity and margin. It fills the quantity box by the rules below, then
        // updates the title, close button and covered box and requests the quote. A report that is
        // not both held and selected only resets bdFlag and rereads the saved record.
        DebugLog.logInfo(TAG, "加载仓位信息--->loadPositionsInfo");
        DebugLog.logInfo("insen", "1");
        bdFlag = 0;
        savedContract = initBase();

        if (position.isHasPosition && position.isSelected) {
            stockName = position.hyName;
            stockCode = position.hydm;
            tradeMarket = position.tradeMarket;
            shareholderAccount = position.gdzh;
            contractAccount = app.qqAccountInfo.getQqHyAccount(tradeMarket);
            contractType = position.hyType;
            bdFlag = position.bdFlag;
            holdingQty = position.kysl;
            marginAmount = position.bzj;

            try {
                String contract = contractText.getText().toString().trim();

                // A different contract, or the same contract with a different position type,
                // resets the price mode and both check boxes and takes the position's quantity.
                // Otherwise the quantity is filled only while no pushed quote has arrived. A value
                // like "12.00" is cut to "12".
                if (!StringUtils.isEmpty(contract) && !contract.equals(stockCode)) {
                    loadPriceMode();
                    coveredCheck.setChecked(false);
                    fokCheck.setChecked(false);
                    if (position.kysl.contains(".")) {
                        quantityEdit.setText(position.kysl.split("\\.")[0]);
                    } else {
                        quantityEdit.setText(position.kysl);
                    }
                } else if (lastPositionType != -1 && lastPositionType != position.type
                        && TextUtils.equals(contract, stockCode) && position.isSelected) {
                    loadPriceMode();
                    coveredCheck.setChecked(false);
                    fokCheck.setChecked(false);
                    if (position.kysl.contains(".")) {
                        quantityEdit.setText(position.kysl.split("\\.")[0]);
                    } else {
                        quantityEdit.setText(position.kysl);
                    }
                } else if (!quotePushed) {
                    if (position.kysl.contains(".")) {
                        quantityEdit.setText(position.kysl.split("\\.")[0]);
                    } else {
                        quantityEdit.setText(position.kysl);
                    }
                }

                // When TradeUtils.isSamePosition matches the saved record to this position and its
                // kyslShowStyle is 1, the saved quantity replaces the one just written.
                if (TradeUtils.isSamePosition(savedContract, position) &&
                        savedContract.kyslShowStyle == 1) {
                    if (savedContract.kysl.contains(".")) {
                        quantityEdit.setText(savedContract.kysl.split("\\.")[0]);
                    } else {
                        quantityEdit.setText(savedContract.kysl);
                    }
                }
            } catch (Exception ee) {
                // Any failure while filling the box falls back to the stored default quantity.
                restoreQuantity();
            }

            lastPositionType = position.type;
            updateActivityTitle(stockName, position.tradeMarket);
            contractText.setText(stockCode);
            DebugLog.logDebug(TAG, "----开始加载仓位信息-----" + position.hyType);
            updateTradeView(position.isHasPosition, position.type);
            updateCoveredCheckbox(contractType);
            requestQuote(stockCode);
        }
    }

    private void updateCoveredCheckbox(String ptype) {
        // Type "p" in either case unchecks, disables and greys the covered box, and "c" enables it
        // again. Any other value leaves the box as it is.
        if ("p".equalsIgnoreCase(ptype)) {
            coveredCheck.setChecked(false);
            coveredCheck.setEnabled(false);
            coveredCheck.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_cbox_gray));
        } else if ("c".equalsIgnoreCase(ptype)) {
            coveredCheck.setTextColor(ContextCompat.getColor(getActivity(), R.color.ql_text_main));
            coveredCheck.setEnabled(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PositionItem item) {
        // A position event with index 2 reloads the saved contract.
        if (item.index == 2) {
            loadSavedStock();
        }
    }

    private void confirmOrderWithRisk(final int tradeDir) {
        // Puts the risk dialog before showOrderConfirm when reminders are on and getRiskMessage
        // returned text. OK continues to confirmation, and Cancel only closes the dialog.
        if (riskRemindEnabled) {
            String riskMessage = getRiskMessage();
            if (TextUtils.isEmpty(riskMessage)) {
                showOrderConfirm(tradeDir);
            } else {
                final DialogUtils dialog = new DialogUtils(context, "提醒", riskMessage, null, false);
                dialog.show();
                dialog.setonClick(new IClickCallBack() {
                    @Override
                    public void onClickOk() {
                        showOrderConfirm(tradeDir);
                    }

                    @Override
                    public void onClickCancel() {
                        dialog.dismiss();
                    }
                });
            }
        } else {
            showOrderConfirm(tradeDir);
        }
    }

    @Override
    public void onRecordsLoaded(RecordSet record) {
        if (getActivity() == null) {
            return;
        }

        statValues.clear();

        if (brokerCode == 208) {
            String marketValueString = record.getText(46);
            String totalFundString = record.getText(23);
            if (TextUtils.isEmpty(marketValueString)) {
                marketValueString = "0.0";
            }

            if (TextUtils.isEmpty(totalFundString)) {
                totalFundString = "0.0";
            }

            statValues.add(record.getText(24));
            statValues.add(record.getText(20));

            // Example: field 46 of 2500 over field 23 of 10000 gives 25.0%. A zero field 23, or
            // the two values being equal, gives 0.0.
            double ratio = Double.parseDouble(totalFundString) != 0
                    && Double.parseDouble(marketValueString) != Double.parseDouble(totalFundString)
                    ? new BigDecimal(Double.parseDouble(marketValueString) / Double.parseDouble(totalFundString) * 100)
                    .setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue() : 0.0;

            statValues.add(ratio + "%");

            int index = 0;
            for (TextView textView : statTextViews) {
                // Labels and values are joined by index, so this path needs at least three
                // configured labels.
                statTextViews.get(index).setText(statLabels.get(index) + statValues.get(index));
                index++;
            }
        } else {
            int fundAvailableIndex = 0;
            int riskLevelIndex = 0;
            int realTimeRiskLevelIndex = 0;
            for (Integer key : statKeys) {
                String label = statLabels.get(fundAvailableIndex);
                String value = record.getText(key);
                DebugLog.logInfo(TAG, "key:" + key + "  " + label + value);

                // Records which configured items are the risk level and the real-time risk level,
                // matched by label text; both indexes default to 0.
                if (label.contains("风险度")) {
                    if (label.contains("实时风险度")) {
                        realTimeRiskLevelIndex = fundAvailableIndex;
                    } else {
                        riskLevelIndex = fundAvailableIndex;
                    }
                }

                if (label.contains("风险度") && !value.contains("%")) {
                    try {
                        value = Float.parseFloat(value) + "%";
                    } catch (Exception ee) {
                        DebugLog.logError(TAG, ee.toString());
                    }
                }

                if (TextUtils.isEmpty(value)) {
                    value = "0.0";
                }

                statValues.add(value);
                fundAvailableIndex++;
            }

            int textViewIndex = 0;
            for (TextView textView : statTextViews) {
                // With more values than views, the last view shows whichever of the two risk
                // levels is higher. For example, 30.5% against a real-time 42.0% shows the
                // real-time one, and a tie also shows the real-time one.
                if (statValues.size() > statTextViews.size()) {
                    if (textViewIndex >= statTextViews.size() - 1) {
                        // last slot shows the higher of the two risk levels; a value that is not
                        // numeric shows the real-time one
                        boolean realTimeHigher;
                        try {
                            realTimeHigher = Float.parseFloat(statValues.get(riskLevelIndex).split("%")[0]) <=
                                    Float.parseFloat(statValues.get(realTimeRiskLevelIndex).split("%")[0]);
                        } catch (NumberFormatException e) {
                            DebugLog.logError(TAG, e.toString());
                            realTimeHigher = true;
                        }
                        if (realTimeHigher) {
                            statTextViews.get(textViewIndex).setText(statLabels.get(realTimeRiskLevelIndex) +
                                    statValues.get(realTimeRiskLevelIndex));
                        } else {
                            statTextViews.get(textViewIndex).setText(statLabels.get(riskLevelIndex) +
                                    statValues.get(riskLevelIndex));
                        }
                    } else {
                        statTextViews.get(textViewIndex).setText(statLabels.get(textViewIndex) +
                                statValues.get(textViewIndex));
                    }
                } else {
                    statTextViews.get(textViewIndex).setText(statLabels.get(textViewIndex) +
                            statValues.get(textViewIndex));
                }
                textViewIndex++;
            }
        }
    }

    private String displayPrice(String digit) {
        // Turns an empty value or the "- - - -" placeholder into "0.000". queryMaxAmountNow treats
        // that text as having no price.
        if (TextUtils.isEmpty(digit) || TextUtils.equals(digit, "- - - -")) {
            return "0.000";
        }
        return digit;
    }

    @Override
    public void onPositionSelected(PositionInfo position) {
        // Applies the position as the current contract and subscribes to its quote by the
        // position's own code.
        if (position == null) {
            return;
        }

        onPositionAdded(position);
        subscribeStockQuote(position.hydm);
    }

    @Override
    public void onStockSelected(StockInfo stockInfo) {
        // A watch-list pick reloads the saved contract unless it is the contract already quoted.
        // loadSavedStock reads the saved record, not this argument.
        if (stockInfo == null || StringUtils.isEmpty(stockInfo.zqdm)) {
            return;
        }

        if (this.stockInfo != null && !StringUtils.isEmpty(this.stockInfo.zqdm) &&
                StringUtils.equalsStrings(this.stockInfo.zqdm, stockInfo.zqdm)) {
            return;
        }

        loadSavedStock();
    }

    public void handleOrderResponse(RecordSet record) {
        // Applies contract details from a reply whose field 20 equals queryCode: strike, trade
        // market, adjustment flag, expiry, code, unit margin and name. Empty text fields keep
        // their old values, and field 23 sets the covered box.
        record.rewind();
        if (!TextUtils.isEmpty(record.getText(20)) && queryCode.equals(record.getText(20))) {
            if (!TextUtils.isEmpty(record.getText(20))) {
                stockCode = record.getText(20);
            }

            if (TextUtils.isEmpty(record.getText(27))) {
                strikePrice = 0;
            } else {
                strikePrice = Double.parseDouble(record.getText(27));
            }

            tradeMarket = record.getLength(7);
            adjustFlag = record.getLength(36);

            if (!StringUtils.isEmpty(record.getText(41))) {
                expiryDate = record.getText(41);
            }

            if (!StringUtils.isEmpty(record.getText(28))) {
                contractCode = record.getText(28);
            }

            if (!StringUtils.isEmpty(record.getText(42))) {
                unitMargin = record.getText(42);
            }

            if (!TextUtils.isEmpty(record.getText(22))) {
                stockName = record.getText(22);
            }

            DebugLog.logDebug(TAG, "单位保证金:" + unitMargin + ";xqj=" + strikePrice +
                    ";adjustFlag=" + adjustFlag + ";xqDate=" + expiryDate + ";zqdm=" + contractCode);

            updateCoveredCheckbox(record.getText(23));
        }
    }

    private void updateFiveDisc(StockInfo stockInfo) {
        // Rebuilds the ten book rows from the quote in display order, sell 5 at the top down to
        // buy 5. It then refreshes the last price, change, limit prices and trading status. The
        // limit texts are also kept for validatePrice.
        if (getActivity() == null || stockInfo == null) {
            return;
        }

        StockItemData buyPrice1 = StringUtils.buildPriceItem(context,
                stockInfo.buyprice[0], stockInfo.ZRJSJ, stockInfo.priceTimes, stockInfo.priceTimes);
        StockItemData buyPrice2 = StringUtils.buildPriceItem(context,
                stockInfo.buyprice[1], stockInfo.ZRJSJ, stockInfo.priceTimes, stockInfo.priceTimes);
        StockItemData buyPrice3 = StringUtils.buildPriceItem(context,
                stockInfo.buyprice[2], stockInfo.ZRJSJ, stockInfo.priceTimes, stockInfo.priceTimes);
        StockItemData buyPrice4 = StringUtils.buildPriceItem(context,
                stockInfo.buyprice[3], stockInfo.ZRJSJ, stockInfo.priceTimes, stockInfo.priceTimes);
        StockItemData buyPrice5 = StringUtils.buildPriceItem(context,
                stockInfo.buyprice[4], stockInfo.ZRJSJ, stockInfo.priceTimes, stockInfo.priceTimes);
        StockItemData sellPrice1 = StringUtils.buildPriceItem(context,
                stockInfo.sellprice[0], stockInfo.ZRJSJ, stockInfo.priceTimes, stockInfo.priceTimes);
        StockItemData sellPrice2 = StringUtils.buildPriceItem(context,
                stockInfo.sellprice[1], stockInfo.ZRJSJ, stockInfo.priceTimes, stockInfo.priceTimes);
        StockItemData sellPrice3 = StringUtils.buildPriceItem(context,
                stockInfo.sellprice[2], stockInfo.ZRJSJ, stockInfo.priceTimes, stockInfo.priceTimes);
        StockItemData sellPrice4 = StringUtils.buildPriceItem(context,
                stockInfo.sellprice[3], stockInfo.ZRJSJ, stockInfo.priceTimes, stockInfo.priceTimes);
        StockItemData sellPrice5 = StringUtils.buildPriceItem(context,
                stockInfo.sellprice[4], stockInfo.ZRJSJ, stockInfo.priceTimes, stockInfo.priceTimes);

        fiveDiscs.clear();

        // Volumes are divided by VOLUNIT in formatVolume before display.
        fiveDiscs.add(new FiveDisc("卖5", sellPrice5, formatVolume(stockInfo.sellvolume[4], stockInfo.VOLUNIT)));
        fiveDiscs.add(new FiveDisc("卖4", sellPrice4, formatVolume(stockInfo.sellvolume[3], stockInfo.VOLUNIT)));
        fiveDiscs.add(new FiveDisc("卖3", sellPrice3, formatVolume(stockInfo.sellvolume[2], stockInfo.VOLUNIT)));
        fiveDiscs.add(new FiveDisc("卖2", sellPrice2, formatVolume(stockInfo.sellvolume[1], stockInfo.VOLUNIT)));
        fiveDiscs.add(new FiveDisc("卖1", sellPrice1, formatVolume(stockInfo.sellvolume[0], stockInfo.VOLUNIT)));
        fiveDiscs.add(new FiveDisc("买1", buyPrice1, formatVolume(stockInfo.buyvolume[0], stockInfo.VOLUNIT)));
        fiveDiscs.add(new FiveDisc("买2", buyPrice2, formatVolume(stockInfo.buyvolume[1], stockInfo.VOLUNIT)));
        fiveDiscs.add(new FiveDisc("买3", buyPrice3, formatVolume(stockInfo.buyvolume[2], stockInfo.VOLUNIT)));
        fiveDiscs.add(new FiveDisc("买4", buyPrice4, formatVolume(stockInfo.buyvolume[3], stockInfo.VOLUNIT)));
        fiveDiscs.add(new FiveDisc("买5", buyPrice5, formatVolume(stockInfo.buyvolume[4], stockInfo.VOLUNIT)));

        fiveDiscAdapter.setData(fiveDiscs);

        nowPriceData = StringUtils.buildPriceItemByRef(context,
                stockInfo.now, stockInfo.ZRJSJ, stockInfo.priceTimes, stockInfo.priceTimes);
        nowPriceText.setText(nowPriceData.stockItem);
        nowPriceText.setTextColor(nowPriceData.colorId);

        StockItemData changeRateItem = StringUtils.buildSignedItem(context, stockInfo.zf, 2, 2, true);
        changeRateText.setText(changeRateItem.stockItem + "%");
        changeRateText.setTextColor(changeRateItem.colorId);

        upLimitData = StringUtils.buildPriceItem(context,
                stockInfo.upprice, stockInfo.ZRJSJ, stockInfo.priceTimes, stockInfo.priceTimes);
        downLimitData = StringUtils.buildPriceItem(context,
                stockInfo.downprice, stockInfo.ZRJSJ, stockInfo.priceTimes, stockInfo.priceTimes);

        priceUpText.setText(String.format(
                getString(R.string.ql_sjwt_price_up), "      " + upLimitData.stockItem));
        priceUpLimit = upLimitData.stockItem;
        priceDownText.setText(String.format(
                getString(R.string.ql_sjwt_price_down), "      " + downLimitData.stockItem));
        priceDownLimit = downLimitData.stockItem;
        statusText.setText(describeStatus(stockInfo.status));
    }

    private void queryMaxAmountNow(final Handler handler) {
        // Sends two max-amount requests: a buy under page id 21 priced from the buy label, and a
        // sell under page id 22 priced from the sell label. A side whose label is empty or shows
        // "0.000" sends nothing. Without a shareholder account both counts show "---".
        // priceChanged is cleared, so the next pushed quote must move a price again.
        if (TextUtils.isEmpty(shareholderAccount)) {
            buyNumText.setText("买开:---");
            sellNumText.setText("卖开:---");
            return;
        }

        String buyPrice = buyPriceText.getText().toString().trim();
        QuMaxAmount params = new QuMaxAmount();
        AccountInfo.BasicInfo basicInfo = app.qqAccountInfo.mBasicInfo;
        params.zjzh = basicInfo.ZJZH;
        params.tradePwd = basicInfo.PassWord;
        params.market = tradeMarket;
        params.jglb = orderType;
        params.fokFlag = fokFlag;
        params.bdFlag = coveredCheck.isChecked() ? 1 : 0;
        params.gdzh = shareholderAccount;
        params.hydm = stockCode;
        params.mmlb = 1;
        params.wtPrice = buyPrice;

        app.mTradeqqNet.setHandler(handler);
        if (!params.wtPrice.isEmpty() && !params.wtPrice.equals("0.000")) {
            app.mTradeqqNet.requestMaxAmount1(params, 21);
        }

        String sellPrice = sellPriceText.getText().toString().trim();
        QuMaxAmount sellParams = new QuMaxAmount();
        basicInfo = app.qqAccountInfo.mBasicInfo;
        sellParams.zjzh = basicInfo.ZJZH;
        sellParams.tradePwd = basicInfo.PassWord;
        sellParams.market = tradeMarket;
        sellParams.jglb = orderType;
        sellParams.fokFlag = fokFlag;
        sellParams.bdFlag = coveredCheck.isChecked() ? 1 : 0;
        sellParams.gdzh = shareholderAccount;
        sellParams.hydm = stockCode;
        sellParams.mmlb = 2;
        sellParams.wtPrice = sellPrice;

        app.mTradeqqNet.setHandler(handler);
        if (!sellParams.wtPrice.isEmpty() && !sellParams.wtPrice.equals("0.000")) {
            app.mTradeqqNet.requestMaxAmount1(sellParams, 22);
        }

        orderState.priceChanged = false;
    }

    private String formatVolume(long volume, short factor) {
        // Divides by the volume unit when it is nonzero, using integer division: 1500 with unit
        // 100 gives "15", and 150 gives "1".
        if (factor != 0) {
            return String.valueOf(volume / factor);
        } else {
            return String.valueOf(volume);
        }
    }

    private void updateCloseButtonText(boolean hasPosition, int pType) {
        // A held position of pType 0 becomes positionType 4 (sell-close), and any other pType
        // becomes 3 (buy-close). bdFlag 1 relabels both as 备兑平仓. Without a position, positionType
        // returns to 0 and the close price reads 无仓位.
        if (hasPosition) {
            if (pType == 0) {
                positionType = 4;
                closeActionText.setText(bdFlag != 1 ? "卖平" : "备兑平仓");
            } else {
                positionType = 3;
                closeActionText.setText(bdFlag != 1 ? "买平" : "备兑平仓");
            }
        } else {
            positionType = 0;
            closeActionText.setText("平仓");
            closePriceText.setText("无仓位");
        }
    }

    private void queryMaxIfReady(Handler handler) {
        // Used for pushed quotes. It queries only when a tracked price moved, the order type is
        // not conditional and the price was not typed as a number.
        if (orderState.priceChanged && !orderState.conditionalType && !orderState.numericInput) {
            queryMaxAmountNow(handler);
        }
    }

    private void updateActivityTitle(String name, int market) {
        if (getActivity() instanceof SubMainActivity) {
            ((SubMainActivity) getActivity()).setTitleIfChanged(name, market);
        }
    }

    private void selectTab(int i) {
        // Checking the radio button lets TabChangeListener swap the child fragment. An index with
        // no radio button leaves the selection as it is.
        try {
            View childView = tabGroup.getChildAt(i);
            if (childView instanceof RadioButton) {
                ((RadioButton) childView).setChecked(true);
            }
        } catch (Exception e) {
            DebugLog.logError(TAG, "changeIndex--->" + e.toString());
        }
    }

    private void stepPrice(View view, StockInfo stock, boolean useSellPrice) {
        // Steps the relevant best level by one raw unit on a copy of the quote, sets both best
        // levels to the result, clamps them at 0, writes the price and redraws the labels from the
        // copy. Example: a raw sell 1 of 1234 with useSellPrice and the minus button gives 1233 on
        // both sides.
        if (stock == null) {
            return;
        }
        copyAdjustedStock(stock);
        int id = view.getId();
        if (id == R.id.ll_price_del) {
            if (useSellPrice) {
                adjustedStock.sellprice[0]--;
                adjustedStock.buyprice[0] = adjustedStock.sellprice[0];
            } else {
                adjustedStock.buyprice[0]--;
                adjustedStock.sellprice[0] = adjustedStock.buyprice[0];
            }
            if (adjustedStock.sellprice[0] < 0) {
                adjustedStock.sellprice[0] = 0;
            }
            if (adjustedStock.buyprice[0] < 0) {
                adjustedStock.buyprice[0] = 0;
            }
        } else if (id == R.id.ll_price_add) {
            if (useSellPrice) {
                adjustedStock.sellprice[0]++;
                adjustedStock.buyprice[0] = adjustedStock.sellprice[0];
            } else {
                adjustedStock.buyprice[0]++;
                adjustedStock.sellprice[0] = adjustedStock.buyprice[0];
            }
        }
        if (useSellPrice) {
            StockItemData data = StringUtils.buildPriceItem(context, adjustedStock.sellprice[0],
                    adjustedStock.ZRJSJ, adjustedStock.priceTimes, adjustedStock.priceTimes);
            priceText.setText(data.stockItem);
        } else {
            StockItemData data = StringUtils.buildPriceItem(context, adjustedStock.buyprice[0],
                    adjustedStock.ZRJSJ, adjustedStock.priceTimes, adjustedStock.priceTimes);
            priceText.setText(data.stockItem);
        }
        updatePriceDisplay(adjustedStock);
    }

    private void updateTradeView(boolean hasPosition, int posType) {
        // The "entrust_btn_style" preference, true by default, chooses the three-key layout; false
        // chooses the traditional buy and sell buttons. Both paths refresh the close button.
        boolean isTylStyle = app.spUtils.getBooleanWithDefault("entrust_btn_style", true);
        threeKeyLayout.setVisibility(isTylStyle ? View.VISIBLE : View.GONE);
        traditionalLayout.setVisibility(isTylStyle ? View.GONE : View.VISIBLE);

        if (isTylStyle) {
            updateCloseButtonText(hasPosition, posType);
            if (!coveredCheck.isChecked()) {
                buyActionText.setText("买开");
                sellActionText.setText(coveredCheck.isChecked() ? "备兑开仓" : "卖开");
            }
            updatePriceDisplay(stockInfo);
        } else {
            updateCloseButtonText(hasPosition, posType);
            updateModeButtons(isOpenMode);
        }
    }

    private void updateModeButtons(boolean isOpen) {
        // Relabels both traditional buttons for the mode and re-enables them. In close mode, a
        // type-4 position disables the buy button and a type-3 position disables the sell button.
        openModeButton.setSelected(isOpen);
        closeModeButton.setSelected(!isOpen);
        traditionalBuyButton.setText(isOpen ? "买入开仓" : "买入平仓");
        traditionalSellButton.setText(isOpen ? "卖出开仓" : "卖出平仓");

        traditionalSellButton.setClickable(true);
        traditionalSellButton.setBackground(context.getResources()
                .getDrawable(R.drawable.btn_green_full));

        traditionalBuyButton.setClickable(true);
        traditionalBuyButton.setBackground(context.getResources()
                .getDrawable(R.drawable.btn_backgroud_full));

        if (!isOpen && (positionType == 4 || positionType == 3)) {
            if (positionType == 4) {
                traditionalBuyButton.setClickable(false);
                traditionalBuyButton.setBackgroundColor(context.getResources()
                        .getColor(R.color.btn_gray_pressed_status));
            } else if (positionType == 3) {
                traditionalSellButton.setClickable(false);
                traditionalSellButton.setBackgroundColor(context.getResources()
                        .getColor(R.color.btn_gray_pressed_status));
            }
        }
    }

    private void queryMaxAmount(final Handler handler) {
        // Queries at once whenever it is called. It is used after requested quotes, covered-box
        // changes and price edits, while pushed quotes go through queryMaxIfReady.
        queryMaxAmountNow(handler);
    }

    public double calcChangePercent(double value, double base) {
        // Percent change of value against base, rounded half up to one decimal. It returns 0 for a
        // zero base or equal values. Example: 3.30 against 3.00 gives 10.0.
        if (base != 0.0) {
            if (value == base) {
                return 0.0;
            }
            BigDecimal decimal = new BigDecimal((value - base) / base * 100.0);
            DebugLog.logInfo("a=" + value + ",---b=" + base);
            return decimal.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
        }
        return 0.0;
    }

    @Override
    public void onAppEvent(StatusEvent event) {
        super.onAppEvent(event);
        // A type-6 app event reruns onResume to rebuild the panel.
        if (event.getType() == 6) {
            onResume();
        }
    }

    private boolean isConditionalType(int type) {
        // Example: 6 (市价转限) is conditional, while 5 (the FOK limit) is not.
        return type > 5;
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_order_options;
    }

    /**
     * Raw integer quote prices compared field by field in isPriceChanged. It starts with every
     * field at 0, so the first quote with any nonzero tracked price counts as a change.
     */
    private class PriceSnapshot {
        public int upPrice;
        public int downPrice;
        public int nowPrice;
        private int sellPrice;
        private int buyPrice;

        public PriceSnapshot() {
        }

        public void copyFrom(PriceSnapshot other) {
            this.upPrice = other.upPrice;
            this.downPrice = other.downPrice;
            this.nowPrice = other.nowPrice;
            this.sellPrice = other.sellPrice;
            this.buyPrice = other.buyPrice;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof PriceSnapshot) {
                PriceSnapshot snapshot = (PriceSnapshot) o;
                return snapshot.upPrice == upPrice &&
                        snapshot.buyPrice == buyPrice &&
                        snapshot.downPrice == downPrice &&
                        snapshot.nowPrice == nowPrice &&
                        snapshot.sellPrice == sellPrice;
            }
            return false;
        }

        public PriceSnapshot(int upPrice, int downPrice, int now, int sellPrice, int buyPrice) {
            this.upPrice = upPrice;
            this.downPrice = downPrice;
            this.nowPrice = now;
            this.sellPrice = sellPrice;
            this.buyPrice = buyPrice;
        }
    }

    /**
     * Flags combined in queryMaxIfReady. numericInput and conditionalType come from
     * priceTextWatcher; priceChanged comes from pushed quotes and is cleared after each max-amount
     * query.
     */
    private class OrderState {
        private boolean numericInput;
        private boolean priceChanged;
        private boolean conditionalType;
    }

    // sends a large order as several smaller ones, one per configured interval
    private class SplitOrderHandler extends Handler {
        private final int splitSize;
        private OrderBean orderBean;
        private int pieceCount;
        private int intervalMillis;
        private final int totalQty;

        /**
         * Computes the piece count as the ceiling of orderQty over the piece size and sets
         * pendingOrders to it. The delay between pieces comes from "dp_time", with a string
         * resource as the default.
         */
        public SplitOrderHandler(OrderBean orderBean, int pieceSize) {
            splitSize = pieceSize;
            this.orderBean = orderBean;
            // The total is read from orderQty at construction and kept in totalQty, so later
            // changes to orderQty do not affect the running split.
            totalQty = orderQty;
            pieceCount = orderQty;
            int quantity = pieceCount;

            if (quantity % pieceSize > 0) {
                pieceCount = quantity / pieceSize + 1;
            } else {
                pieceCount = quantity / pieceSize;
            }

            pendingOrders = pieceCount;
            intervalMillis = app.spUtils.getIntWithDefault("dp_time",
                    Integer.valueOf(getString(R.string.txt_split_interval_time)));
        }

        public void startSplit() {
            // The message's what value counts the pieces still to send, starting from pieceCount
            // with no delay.
            sendEmptyMessageDelayed(pieceCount, 0);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 0) {
                removeMessages(msg.what);
            } else {
                if (totalQty % splitSize > 0) {
                    if (msg.what == 1) {
                        orderBean.wtNum = totalQty % splitSize;
                    } else {
                        orderBean.wtNum = (totalQty - totalQty % splitSize) / (pieceCount - 1);
                    }
                } else {
                    orderBean.wtNum = totalQty / pieceCount;
                }

                app.mTradeqqNet.sendOrder(orderBean);
                DebugLog.logInfo("insen", "" + orderBean.wtNum);
                DebugLog.logInfo("insen", "num=" + msg.what);
                DebugLog.logInfo("insen", "mOrderBean=" + orderBean.wtNum);
                sendEmptyMessageDelayed(msg.what - 1, intervalMillis);
            }
        }
    }

    private class TabChangeListener implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Before any tab is active, activeTab is -1, so the first animation starts one tab
            // width to the left of tab 0.
            Animation animation = new TranslateAnimation(tabWidth * activeTab, tabWidth * checkedId, 0f, 0f);
            tabIndex = checkedId;
            animation.setFillAfter(true);
            animation.setDuration(300);
            cursorImage.startAnimation(animation);
            if (activeTab != checkedId) {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                if (activeTab != -1) {
                    transaction.hide(fragments.get(activeTab));
                }
                if (!fragments.get(checkedId).isAdded()) {
                    transaction.add(R.id.fl_query, fragments.get(checkedId));
                }
                transaction.show(fragments.get(checkedId));
                transaction.commitAllowingStateLoss();
                activeTab = checkedId;
            }
        }
    }
}
