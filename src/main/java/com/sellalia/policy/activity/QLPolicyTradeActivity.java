/*
 * Runs an option strategy order screen: the "visible_index" intent extra (0 to 13) picks one of
 * nine strategy views, which side of the search fragment's callback is used, each leg's buy/sell
 * side and option type, and which panels are shown. Picking one contract (indices 0–5) or a pair
 * (6–13) rebuilds the shared policyOrder of one or two legs and fills the price boxes. The
 * quantity and price boxes push their values into the visible view. Confirming sends the legs one
 * after another through app.mTradeqqNet; onMessage matches each reply to the leg at orderIndex and
 * sends the next. Margin replies for uncovered sell legs arrive through onEvent into onMessage and
 * land in the leg at depositItemIndex.
 */
package com.sellalia.policy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import trade.protocol.RecordSet;
import app.detail.TxbjFragment;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.base.MessageParams;
import com.sellalia.common.bean.OrderBean;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockPos;
import com.sellalia.common.bean.TypeTmenu;
import com.sellalia.common.view.OrderConfirmDialog;
import com.sellalia.login.LoginForQQActivity;
import com.sellalia.policy.Presenter.PolicyOrderBean;
import com.sellalia.policy.Presenter.PolicyOrderItem;
import com.sellalia.policy.Presenter.PriceSelector;
import com.sellalia.policy.Presenter.TextBundle;
import com.sellalia.policy.view.PolicyBdmcView;
import com.sellalia.policy.view.PolicyBhmrView;
import com.sellalia.policy.view.PolicyNzdView;
import com.sellalia.policy.view.PolicyOneLegView;
import com.sellalia.policy.view.PolicyTpView;
import com.sellalia.policy.view.PolicyView;
import com.sellalia.policy.view.PolicyWdView;
import com.sellalia.policy.view.PolicyWdzzView;
import com.sellalia.policy.view.PolicyWzView;
import com.sellalia.policy.view.PolicyWzzzView;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DecimalUtil;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.VolumeFormatter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 策略交易
 */

public class QLPolicyTradeActivity extends BaseActivity implements
        TxbjFragment.OnStockSelectedListener {

    private final static String TAG = QLPolicyTradeActivity.class.getSimpleName();

    /* ---------- 顶部搜索 ---------- */
    public TxbjFragment stockSearchFragment = null;
    /* ---------- /顶部搜索 ---------- */
    private TypeTmenu tradeType;

    /**
     * Only the view that matches visibleIndex is made visible and gets policyViewListener in
     * initParams; the other views are still looked up, but the dispatch switches never reach them
     * for that index.
     */
    private PolicyBhmrView bhmrView;
    private PolicyBdmcView bdmcView;
    private PolicyNzdView nzdView;
    private PolicyOneLegView oneLegView;
    private PolicyTpView tpView;
    private PolicyWzView wzView;
    private PolicyWdView wdView;
    private PolicyWzzzView wzzzView;
    private PolicyWdzzView wdzzView;

    /* ---------- 状态信息栏 ---------- */
    private TextView operTimeText;
    /**
     * These three text views and operTimeText form the status bar; policyViewListener writes the
     * bundle texts from the visible view into the last four, and updateHintText writes the
     * strategy hint into operTimeText.
     */
    private TextView bigGainsText;
    private TextView bigLossText;
    private TextView profitHint1Text;
    private TextView profitHint2Text;
    /* ---------- /状态信息栏 ---------- */

    /* ---------- 手数 ---------- */
    private TextView handDelButton;
    /**
     * The minus and plus labels share handClickListener, which tells them apart by view id.
     */
    private TextView handAddButton;
    private EditText handEdit;
    /* ---------- /手数 ---------- */

    /* ---------- 价格 ---------- */
    private Button orderButton;

    /**
     * Set to "价" by initParams for the single-leg indices 0–5; for 6–13 it keeps the text from the
     * layout.
     */
    private TextView priceLabel;
    /**
     * Holds the first leg's limit price as text; priceWatcher forwards every edit to setLeftPrice,
     * and showOrderConfirm reads it back into leg 0 just before the dialog.
     */
    private EditText priceEdit;
    /**
     * Holds the second leg's price; it is only filled when buildOrderBean makes a second leg, and
     * showOrderConfirm reads it into leg 1.
     */
    private EditText priceEdit2;
    private LinearLayout priceAddLayout;
    private LinearLayout priceDelLayout;
    private TextView addUnitText;
    private TextView delUnitText;

    /**
     * Hidden for indices 0–5 because those orders have a single leg; for 6–13 the layout's own
     * visibility is kept.
     */
    private LinearLayout rightPriceLayout;
    private LinearLayout priceAddLayout2;
    private LinearLayout priceDelLayout2;
    private TextView addUnitText2;
    private TextView delUnitText2;
    /* ---------- /价格 ---------- */

    private int visibleIndex = -1;
    /**
     * One quantity shared by every leg: it is sent as wtNum for each leg in placeOrder and shown
     * in the confirm dialog, so both legs of a pair always go out with the same number of
     * contracts.
     */
    private int handNum = 1; //当前手数
    /**
     * Null until the first contract or pair is picked, and replaced on every later pick; every
     * reader here returns early or catches the exception when it is null or has no legs.
     */
    private PolicyOrderBean policyOrder;
    /**
     * Index of the leg whose order reply is awaited; initStatusBar moves it forward after each
     * reply and sets it back to 0 once every leg has answered.
     */
    private int orderIndex = 0;//当前order索引
    /**
     * Collects one line per leg (failure text or order number); initStatusBar shows them in a
     * single dialog after the last leg and then clears the list.
     */
    private List<String> errorMessages = new ArrayList<>();

    /* ---------- 保证金 ----------- */
    private int depositItemIndex = -1;

    /**
     * Event bus entry, run on the main thread. The event is copied into a Message with what taken
     * from arg1 and arg1 taken from arg3, so onMessage sees the same fields as a direct reply.
     * Example: type 1, arg1 100, arg2 146, arg3 252 becomes what 100, arg1 252, which onMessage
     * treats as a margin reply.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageParams messageParams) {
        int type = messageParams.getWhat();
        int what = messageParams.getArg1();
        int subWhat = messageParams.getArg3();
        Object obj = messageParams.getObj();
        Message message = new Message();
        message.arg1 = subWhat;
        message.arg2 = messageParams.getArg3();
        message.obj = obj;
        message.what = what;
        DebugLog.logInfo(TAG, "onEvent--->type:" + type + "--->[" + what + "," + subWhat + "]");
        // Events of any other type are only logged; only the 146/252 pair is forwarded to
        // onMessage.
        if (type != 1) return ;
        if (messageParams.getArg2() == 146 && subWhat == 252) {
            onMessage(message);
        }
    }


    @Override
    protected void initData(Bundle savedInstanceState) {
        // visibleIndex defaults to -1 when the extra is missing, which matches no case in any
        // switch here; "sub_index" gives the code and market that initApp uses for the position
        // query.
        visibleIndex = getIntent().getIntExtra("visible_index", -1);
        tradeType = (TypeTmenu) getIntent().getSerializableExtra("sub_index");
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        stockSearchFragment = new TxbjFragment();
        // Indices 0–5 need one contract, so the fragment reports single picks to onStockSelected;
        // every other value, -1 included, gets the pair listener.
        if (visibleIndex >= 0 && visibleIndex <= 5) {
            stockSearchFragment.setOnStockSelectedListener(this);
        } else {
            stockSearchFragment.setOnPairSelectedListener(stockSelectListener);
        }
        // Replaces whatever fragment is in the container, so a recreated activity does not stack a
        // second search fragment.
        fragmentTransaction.replace(R.id.fl_container, stockSearchFragment);
        fragmentTransaction.commit();
        // These lookups only find the views after initView's setContentView has run; if it has
        // not, each field stays null and the later listener setup fails.
        bhmrView = findViewById(R.id.bhmrView);
        bdmcView = findViewById(R.id.bdmcView);
        oneLegView = findViewById(R.id.oneLegView);
        tpView = findViewById(R.id.tpView);
        wzView = findViewById(R.id.wzView);
        wdView = findViewById(R.id.wdView);
        wzzzView = findViewById(R.id.wzzzView);
        wdzzView = findViewById(R.id.wdzzView);
        nzdView = findViewById(R.id.nzdView);

        operTimeText = findViewById(R.id.tv_operTime);
        bigGainsText = findViewById(R.id.tv_bigGains);
        bigLossText = findViewById(R.id.tv_bigLoss);
        profitHint1Text = findViewById(R.id.tv_ykph1);
        profitHint2Text = findViewById(R.id.tv_ykph2);
        orderButton = findViewById(R.id.btn_order);
        handDelButton = findViewById(R.id.tv_hand_del);
        handAddButton = findViewById(R.id.tv_hand_add);
        handEdit = findViewById(R.id.et_hand);
        orderButton = findViewById(R.id.btn_order);
        priceEdit = findViewById(R.id.et_price);
        priceAddLayout = findViewById(R.id.ll_price_add);
        priceDelLayout = findViewById(R.id.ll_price_del);
        delUnitText = findViewById(R.id.tv_del_unit);
        addUnitText = findViewById(R.id.tv_add_unit);

        rightPriceLayout = findViewById(R.id.ll_right_price);
        priceEdit2 = findViewById(R.id.et_price2);
        priceAddLayout2 = findViewById(R.id.ll_price_add2);
        priceDelLayout2 = findViewById(R.id.ll_price_del2);
        delUnitText2 = findViewById(R.id.tv_del_unit2);
        addUnitText2 = findViewById(R.id.tv_add_unit2);
        priceLabel = findViewById(R.id.tv_pLabel);
        TextView priceLabel2 = findViewById(R.id.tv_prLabel);
    }

    @Override
    protected void initView() {
        // Sets the layout that every findViewById in initData depends on.
        setContentView(R.layout.ql_activity_policy_trade);
    }

    @Override
    protected void initListener() {
        // The text watchers added below fire on programmatic setText too, so any code that writes
        // into these boxes also pushes the new value to the visible strategy view.
        handDelButton.setOnClickListener(handClickListener);
        handAddButton.setOnClickListener(handClickListener);
        priceEdit.addTextChangedListener(priceWatcher);
        priceEdit2.addTextChangedListener(rightPriceWatcher);
        handEdit.addTextChangedListener(handWatcher);
        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Returns at once when isFastClick reports true, so a double tap does not open two
                // confirm dialogs.
                if (VolumeFormatter.isFastClick()) return;

                // An empty quantity box is reset to 1 before ordering; the setText goes through
                // handWatcher, so the visible view also gets 1.
                String strHand = handEdit.getText().toString().trim();
                if (TextUtils.isEmpty(strHand)) {
                    handNum = 1;
                    handEdit.setText(String.valueOf(handNum));
                }

                // Without a trade login the login screen opens instead, and nothing is kept, so
                // the user must tap the order button again after logging in.
                if (!app.isTradeLogin) {
                    Intent intent = new Intent(appContext, LoginForQQActivity.class);
                    startActivity(intent);
                } else {
                    showOrderConfirm();
                }

            }

        });

        priceAddLayout.setOnClickListener(priceClickListener);
        priceDelLayout.setOnClickListener(priceClickListener);
        priceAddLayout2.setOnClickListener(priceClickListener2);
        priceDelLayout2.setOnClickListener(priceClickListener2);
    }

    /**
     * Pair picks for indices 6–13: tpView and nzdView also get the index because each of them
     * serves two strategies. The order bean is rebuilt for any index, even one with no view case.
     */
    private TxbjFragment.OnPairSelectedListener stockSelectListener = new TxbjFragment.OnPairSelectedListener() {

        @Override
        public void onPairSelected(StockInfo leftSelected, StockInfo rightSelected) {
            DebugLog.logInfo(TAG, "left:" + leftSelected.zqmc_qq + " right:" + rightSelected.zqmc_qq);
            switch (visibleIndex) {
                case 6:
                case 7:
                    tpView.setStock(leftSelected, rightSelected, visibleIndex);
                    break;
                case 8:
                    wzView.setStock(leftSelected, rightSelected);
                    break;
                case 9:
                    wdView.setStock(leftSelected, rightSelected);
                    break;
                case 10:
                    wzzzView.setStock(leftSelected, rightSelected);
                    break;
                case 11:
                    wdzzView.setStock(leftSelected, rightSelected);
                    break;
                case 12:
                case 13:
                    nzdView.setStock(leftSelected, rightSelected, visibleIndex);
                    break;
            }

            // The assignment happens after buildOrderBean returns, so the price watchers fired by
            // its setText calls still see the previous policyOrder, or return early when it is
            // null on the first pick.
            policyOrder = buildOrderBean(leftSelected, rightSelected);
        }
    };


    /**
     * Asks for up to 50 position rows from offset 0, filtered to tradeType's code and market, on
     * the stock trade channel; queryHandler then picks out the matching row. Only indices 0 and 1
     * call it. A missing account or a null tradeType throws, and the exception is logged and
     * dropped.
     */
    public void initApp() {
        try {
            DebugLog.logInfo(TAG, "开始查询股票持仓--成本价");
            //设置handler
            app.mTradegpNet.setHandler(queryHandler);
            StockPos stockPos = new StockPos();
            stockPos.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
            stockPos.Pwd = app.gpAccountInfo.mBasicInfo.PassWord;
            stockPos.start = 0;
            stockPos.zqdm = tradeType.code;
            stockPos.market = tradeType.market;
            stockPos.num = 50;
            app.mTradegpNet.sendStockPos(stockPos);

        } catch (Exception e) {
            DebugLog.logError(TAG, e.toString());
        }
    }


    // 持仓查询结果：取当前合约的成本价
    private Handler queryHandler = new Handler() {
        // Acts only on what 100 with arg1 10. It scans the rows for the first one whose column 8
        // equals tradeType.code and whose column 7 equals tradeType.market, then passes that row's
        // column 34 text to both the bhmr and bdmc views. When no row matches, neither view is
        // changed.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DebugLog.logInfo(TAG, "what:"+msg.what + " arg1:"+msg.arg1);
            switch (msg.what) {
                case 100:
                    switch (msg.arg1) {
                        case 10: {
                            RecordSet result = (RecordSet) msg.obj;
                            int totalCount = result.getRowCount();
                            // Moves the cursor back to the start before the rows are visited by
                            // index.
                            result.rewind();
                            //循环结果
                            for (int i=0 ; i<totalCount; i++) {
                                result.moveToRow(i);
                                String zqdm=result.getString(8);
                                int market=result.getInt(7);
                                if (TextUtils.equals(tradeType.code, zqdm) && tradeType.market==market) {
                                    String cbj = result.getString(34);
                                    DebugLog.logInfo(TAG, "成本价:"+cbj);

                                    if (bhmrView!=null) {
                                        bhmrView.setCbj(cbj);
                                    }

                                    if (bdmcView!=null) {
                                        bdmcView.setCbj(cbj);
                                    }

                                    // Leaves the row loop after the first match; the outer break
                                    // that follows ends the case.
                                    break;
                                }
                            }
                        } break;
                    }
            }
        }
    };


    /**
     * Copies the visible view's results into the status bar; empty first and second texts become
     * "", while the third and fourth are set as given.
     */
    private PolicyView.OnResultListener policyViewListener = new PolicyView.OnResultListener() {
        @Override
        public void onResult(TextBundle textBundle) {
            profitHint1Text.setText(TextUtils.isEmpty(textBundle.firstText) ? "" : textBundle.firstText);
            profitHint2Text.setText(TextUtils.isEmpty(textBundle.secondText) ? "" : textBundle.secondText);
            bigGainsText.setText(textBundle.thirdText);
            bigLossText.setText(textBundle.fourthText);
        }
    };


    /**
     * Parses the current box text and moves it by one, for example 3 with minus gives 2 and 3 with
     * plus gives 4; minus does nothing at 1. Text that does not parse throws before handNum is
     * assigned, so the old value stays and only a log line is written. The setText at the end goes
     * through handWatcher.
     */
    private View.OnClickListener handClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String strHand = handEdit.getText().toString().trim();
            int id = v.getId();
            try {
                handNum = Integer.parseInt(strHand);
                if (id == R.id.tv_hand_del) {
                    if (handNum == 1) {
                        return;
                    }
                    handNum--;
                } else if (id == R.id.tv_hand_add) {
                    handNum++;
                }
                handEdit.setText(String.valueOf(handNum));
            } catch (Exception e) {
                DebugLog.logError(TAG, e.toString());
            }
        }
    };
    /**
     * On each edit, parses the text and forwards it to the visible view; an empty box while typing
     * throws, is logged, and leaves handNum as it was.
     */
    private TextWatcher handWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            try {
                String str = s.toString();
                DebugLog.logInfo(TAG, "mHandWather:" + str);
                handNum = Integer.parseInt(str);
                setHandNum(handNum);
            } catch (Exception e) {
                DebugLog.logError(TAG, e.toString());
            }
        }
    };


    /**
     * Forwards every first-price edit to setLeftPrice; unparseable text such as an empty box makes
     * Float.parseFloat throw there, and the exception is caught here.
     */
    private TextWatcher priceWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                String str = s.toString();
                DebugLog.logInfo(TAG, "price:" + str);
                setLeftPrice( str );
            } catch (Exception e) {
                DebugLog.logError(TAG, e.toString());
            }
        }
    };


    /**
     * Same as priceWatcher, but for the second leg's box and setRightPrice.
     */
    private TextWatcher rightPriceWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                String str = s.toString();
                DebugLog.logInfo(TAG, "price:" + str);
                setRightPrice(str);
            } catch (Exception e) {
                DebugLog.logError(TAG, e.toString());
            }
        }
    };

    /**
     * Needs at least one leg. The raw text is stored in leg 0 before it is parsed, so text that
     * fails to parse is still kept as the price string. The parsed value is scaled to an int with
     * the leg's priceTimes for the visible view.
     */
    public void setLeftPrice( String price ) {
        if (null==policyOrder || policyOrder.policies.size()==0) return ;
        PolicyOrderItem orderItem = policyOrder.policies.get(0);
        orderItem.wtPriceStr = price;
        int priceInt = DecimalUtil.scaleToInt(Float.parseFloat(price), orderItem.priceTimes);
        // Same index-to-view mapping as initParams: 0 bhmr, 1 bdmc, 2–5 one-leg, 6–7 tp, 8 wz, 9
        // wd, 10 wzzz, 11 wdzz, 12–13 nzd.
        switch (visibleIndex) {
            case 0:
                if (bhmrView != null) {
                    bhmrView.setPrice(priceInt);
                }
                break;
            case 1:
                if (bdmcView != null) {
                    bdmcView.setPrice(priceInt);
                }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                if (oneLegView != null) {
                    oneLegView.setPrice(priceInt);
                }
                break;
            case 6:
            case 7:
                if (tpView != null) {
                    tpView.setLeftPrice(priceInt);
                }
                break;
            case 8:
                if (wzView != null) {
                    wzView.setLeftPrice(priceInt);
                }
                break;
            case 9:
                if (wdView != null) {
                    wdView.setLeftPrice(priceInt);
                }
                break;
            case 10:
                if (wzzzView != null) {
                    wzzzView.setLeftPrice(priceInt);
                }
                break;
            case 11:
                if (wdzzView != null) {
                    wdzzView.setLeftPrice(priceInt);
                }
                break;
            case 12:
            case 13:
                if (nzdView != null) {
                    nzdView.setLeftPrice(priceInt);
                }
                break;
        }
    }

    /**
     * Needs a second leg, so it returns early for the single-leg indices 0–5 and whenever
     * policyOrder is null.
     */
    public void setRightPrice( String price ) {
        if (null==policyOrder || policyOrder.policies.size()<=1) return ;
        PolicyOrderItem orderItem = policyOrder.policies.get(1);
        orderItem.wtPriceStr = price;
        int priceInt = DecimalUtil.scaleToInt(Float.parseFloat(price), orderItem.priceTimes);
        // Only the two-leg views take a second price; the mapping matches setLeftPrice for indices
        // 6–13.
        switch (visibleIndex) {
            case 6:
            case 7:
                if (tpView != null) {
                    tpView.setRightPrice(priceInt);
                }
                break;
            case 8:
                if (wzView != null) {
                    wzView.setRightPrice(priceInt);
                }
                break;
            case 9:
                if (wdView != null) {
                    wdView.setRightPrice(priceInt);
                }
                break;
            case 10:
                if (wzzzView != null) {
                    wzzzView.setRightPrice( priceInt );
                }
                break;
            case 11:
                if (wdzzView != null) {
                    wdzzView.setRightPrice( priceInt );
                }
                break;
            case 12:
            case 13:
                if (nzdView != null) {
                    nzdView.setRightPrice(priceInt);
                }
                break;


        }
    }


    /**
     * Builds the confirm text and shows it; nothing is sent until the dialog reports a confirm. It
     * returns early when no contract has been picked yet.
     */
    private void showOrderConfirm() {
        if (null==policyOrder || policyOrder.policies.size()==0) return ;

        /* ---------- 确认下单对话框 ---------- */
        ArrayList<String> content = new ArrayList<>();
        Bundle args = new Bundle();
        args.putString("order_name", "提示");
        content.add("资金账号：" + app.qqAccountInfo.mBasicInfo.ZJZH);
        // Market 18 picks shareholder account type 1 and any other market picks type 2; the header
        // uses only the first leg's market.
        content.add("股东账号：" + app.qqAccountInfo.getAccount(policyOrder.policies.get(0).market==18?1:2));

        int index = 0;
        int len = policyOrder.policies.size();
        for (PolicyOrderItem item : policyOrder.policies) {
            if (index == 0) {
                // Each leg's price is read from its box again here, so the dialog and the later
                // placeOrder both use what is on screen, including text the watchers could not
                // parse.
                item.wtPriceStr = priceEdit.getText().toString().trim();
            } else if (index == 1) {
                item.wtPriceStr = priceEdit2.getText().toString().trim();
            }
            // With two legs a blank line is put before each leg's block to keep the blocks apart.
            if (len == 2) {
                content.add("");
            }
            content.add("合约代码：" + item.hydm + "(" + item.hyname + ")");
            if (item.mmlb == 1) {
                content.add("买卖类型:买入");
            } else {
                content.add("买卖类型:卖出");
            }
            content.add("开平类型:开仓");
            if (item.bdFlag == 1) {
                content.add("备兑标志:备兑");
            }
            content.add("价格类型:限价");
            content.add("委托价格：" + item.wtPriceStr);
            content.add("委托数量：" + handNum);

            // Only uncovered sell legs show a margin estimate: the per-contract margin from the
            // query reply times the quantity. For example, bzj "1500.5" with handNum 2 shows
            // 3001.0.
            if (item.mmlb == 2 && item.bdFlag == 0) {

                // An empty bzj, because the query reply has not come back or was never asked for,
                // counts as 0.00; non-numeric text would throw, and nothing catches it here.
                float bzj = Float.valueOf(TextUtils.isEmpty(item.bzj) ? "0.00" : item.bzj);
                content.add("保证金:" + bzj * handNum + " (预估值,仅供参考)");
            }

            index += 1;
        }


        args.putStringArrayList("order_content", content);

        OrderConfirmDialog dialog = OrderConfirmDialog.newInstance(args);
        dialog.setConfirmListener(orderDialogListener);
        dialog.show(getSupportFragmentManager(), "orderConfirmDialog");
        /* ---------- /确认下单对话框 ---------- */
    }

    /**
     * Always starts with leg 0; for a pair, leg 1 is sent from initStatusBar only after leg 0's
     * reply arrives.
     */
    private OrderConfirmDialog.ConfirmListener orderDialogListener = new OrderConfirmDialog.ConfirmListener() {
        @Override
        public void onConfirm() {
            int index = 0;
            placeOrder( index );
        }
    };


    /**
     * Sends one leg as an opening limit order (kpcFlag 1, jglb 1, fokFlag 0) with the shared
     * handNum. The loading text is shown only for leg 0, and onMessage dismisses it on any reply.
     * A null order or a bad index is caught and logged, and then nothing is sent.
     */
    private void placeOrder( int index ) {
        try {
            if (null == policyOrder || policyOrder.policies.size() == 0) return;

            if (index == 0) {
                showLoading("委托中，请稍后...");
            }

            PolicyOrderItem orderItem = policyOrder.policies.get(index);
            OrderBean orderBean = new OrderBean();
            orderBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
            orderBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
            // Same rule as the confirm dialog: market 18 maps to 1 and any other market to 2, used
            // for both the shareholder account and the order's market field.
            int market = (orderItem.market==18?1:2);
            orderBean.gdzh = app.qqAccountInfo.getAccount(market);
            orderBean.hydm = orderItem.hydm;
            orderBean.market = market;
            orderBean.kpcFlag = 1;
            orderBean.mmlb = orderItem.mmlb;// 买卖类别    1 买入   2卖出
            orderBean.wtPrice = orderItem.wtPriceStr;//委托价格
            orderBean.bdFlag = orderItem.bdFlag;//备兑标志 0否  1是
            orderBean.jglb = 1;//价格类别 1限价
            orderBean.fokFlag = 0;
            orderBean.xqType = orderItem.xqType; //行权类型   C（认购）  P（认沽）
            orderBean.wtNum = handNum;

            // The reply handler is set again before each send because requestDepositQuery sets the
            // same channel's handler too.
            app.mTradeqqNet.setHandler(handler);
            app.mTradeqqNet.sendOrder(orderBean);

        } catch (Exception e) {
            DebugLog.logError(TAG, e.toString());
        }
    }

    /**
     * Handles order and margin replies. Every message dismisses the loading text first. Order
     * replies (arg1 213) add a line for the leg at orderIndex: what -100 or 102 is a failure with
     * its text, and what 100 carries the order number. Either one then moves on through
     * initStatusBar.
     */
    @Override
    public void onMessage(Message msg) {
        DebugLog.logInfo(TAG, "what:"+msg.what + " arg1:"+msg.arg1);
        dismissLoading();
        switch (msg.what) {
            case -100:
            case 102:
                if (msg.arg1 == 213) {
                    // The leg is named by orderIndex, which is only right because legs are sent
                    // one at a time and the next one waits for this reply.
                    errorMessages.add( policyOrder.policies.get(orderIndex).hyname + "委托失败:"+msg.obj );
                    initStatusBar();
                }
                break;
            case 100:

                if (msg.arg1 == 213) { //委托回报

                    String wtbh=(String)msg.obj;
                    errorMessages.add( policyOrder.policies.get(orderIndex).hyname+"  委托编号:"+wtbh );
                    initStatusBar();

                } else if (msg.arg1 == 252) { //保证金查询

                    // A margin reply without a RecordSet is skipped; column 42 of the reply is
                    // stored as the leg's per-contract margin.
                    if (msg.obj instanceof RecordSet) {
                        try {
                            RecordSet result = (RecordSet) msg.obj;

                            // depositItemIndex points at the leg whose query is waiting, because
                            // only one margin query is waiting at a time.
                            PolicyOrderItem orderItem = policyOrder.policies.get(depositItemIndex);
                            orderItem.bzj = result.getString(42);
                            DebugLog.logDebug(TAG, "单位保证金:" + result.getString(42));

                            // Chains the second margin query after the first one when both legs
                            // are uncovered sells, for example index 7 (sell call plus sell put);
                            // buildOrderBean only queries leg 1 directly when leg 0 is a buy.
                            if (policyOrder.policies.size()>1 && depositItemIndex==0) {

                                PolicyOrderItem orderItem0 = policyOrder.policies.get(0);
                                PolicyOrderItem orderItem1 = policyOrder.policies.get(1);
                                DebugLog.logInfo(TAG, "mmlb:" + orderItem1.mmlb+"  bdFlag:" + orderItem1.bdFlag);
                                if (orderItem0.mmlb == 2 && orderItem1.mmlb == 2 && orderItem1.bdFlag == 0) {
                                    DebugLog.logInfo(TAG, "[146,252]:查询非备兑卖出开仓保证金2");
                                    depositItemIndex = 1;
                                    requestDepositQuery(orderItem1);
                                }

                            }

                        } catch (Exception e) {
                            DebugLog.logError(TAG, e.toString());
                        }

                        // Ends the case early once a RecordSet reply has been handled.
                        break;
                    }

                }
                break;

        }
    }

    /**
     * Moves to the next leg after a reply. One leg: orderIndex becomes 1, equal to the size, so it
     * goes back to 0 and the dialog shows. Two legs: the first reply makes it 1 and sends leg 1;
     * the second makes it 2, which shows the dialog and resets it. If anything throws, the
     * collected lines are dropped.
     */
    private void initStatusBar() {
        try {
            orderIndex += 1;
            if (orderIndex == policyOrder.policies.size()) {
                orderIndex = 0;
                DialogUtils du=new DialogUtils(this, "提示", "", errorMessages, true);
                du.show();
                errorMessages.clear();
            }

            // Only a two-leg order has a follow-up send, and only while orderIndex is 1; after the
            // reset to 0 nothing more is sent.
            if (policyOrder.policies.size() == 2) {
                if (orderIndex == 1) {
                    placeOrder(1);
                }
            }
        } catch (Exception e) {
            errorMessages.clear();
            DebugLog.logError(TAG, e.toString());
        }
    }

    /**
     * Runs once the views are known: it sets the inherited error flag, writes the hint, then shows
     * and wires only the view for visibleIndex. Indices 0 and 1 also start the cost price query.
     */
    @Override
    protected void initParams() {
        isSubHandError = true;

        updateHintText();


        // Indices 0–5 relabel the price row and hide the second price panel; 6–13 leave both as
        // the layout defines them.
        switch (visibleIndex) {
            case 0:
                priceLabel.setText("价");
                rightPriceLayout.setVisibility(View.GONE);

                bhmrView.setVisibility(View.VISIBLE);
                bhmrView.setOnResultListener(policyViewListener);

                initApp();// 成本价查询
                break;
            case 1:
                priceLabel.setText("价");
                rightPriceLayout.setVisibility(View.GONE);

                bdmcView.setVisibility(View.VISIBLE);
                bdmcView.setOnResultListener(policyViewListener);

                initApp();// 成本价查询
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                priceLabel.setText("价");
                rightPriceLayout.setVisibility(View.GONE);

                oneLegView.setVisibility(View.VISIBLE);
                oneLegView.setOnResultListener(policyViewListener);
                break;
            case 6:
            case 7:
                tpView.setVisibility(View.VISIBLE);
                tpView.setOnResultListener(policyViewListener);
                break;
            case 8:
                wzView.setVisibility(View.VISIBLE);
                wzView.setOnResultListener(policyViewListener);
                break;
            case 9:
                wdView.setVisibility(View.VISIBLE);
                wdView.setOnResultListener(policyViewListener);
                break;
            case 10:
                wzzzView.setVisibility(View.VISIBLE);
                wzzzView.setOnResultListener(policyViewListener);
                break;
            case 11:
                wdzzView.setVisibility(View.VISIBLE);
                wdzzView.setOnResultListener(policyViewListener);
                break;
            case 12:
            case 13:
                nzdView.setVisibility(View.VISIBLE);
                nzdView.setOnResultListener(policyViewListener);
                break;


        }
    }

    /**
     * The default "看空后市" text is kept for indices 9 and 11, whose cases leave it alone; any index
     * outside 0–13 sets null, which shows as empty text.
     */
    private void updateHintText() {
        String hint = "看空后市";

        switch (visibleIndex) {
            case 0:
                hint = "预期行情上涨且锁定下跌风险";
                break;
            case 1:
                hint = "预期行情盘整偏涨,收取认购权利金";
                break;
            case 2:
                hint = "预期行情快速大涨";
                break;
            case 3:
                hint = "预期行情快速大跌";
                break;
            case 4:
                hint = "预期行情盘整偏涨";
                break;
            case 5:
                hint = "预期行情盘整偏跌";
                break;
            case 6:
                hint = "突破压力或跌破支撑";
                break;
            case 7:
                hint = "预期市场盘整时";
                break;
            case 9:
                break;
            case 8:
                hint = "后市将区间上涨";
                break;
            case 10:
                hint = "后市将区间上涨";
                break;
            case 11:
                break;
            case 12:
                hint = "预期将大涨时";
                break;

            case 13:
                hint = "预期将大跌时";
                break;

            default:
                hint = null;

        }

        operTimeText.setText(TextUtils.isEmpty(hint) ? "" : hint);

    }

    /**
     * Single-contract pick: the view for 0–5 gets the contract, the one-leg view also gets the
     * index, and 6–12 pass without a view update. The order is then rebuilt with no second
     * contract.
     */
    @Override
    public void onStockSelected(StockInfo stockInfo) {
        DebugLog.logInfo(TAG, "hymc:" + stockInfo.zqmc_qq);
        switch (visibleIndex) {
            case 0:
                bhmrView.setStock(stockInfo);
                break;
            case 1:
                bdmcView.setStock(stockInfo);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                oneLegView.setStock(stockInfo, visibleIndex);
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                break;

        }

        policyOrder = buildOrderBean(stockInfo, null);
    }

    /**
     * Returns null only when both contracts are null. Otherwise it fills each leg's name, code,
     * market, price scale, side (mmlb 1 buy, 2 sell) and option type (C or P) for visibleIndex. It
     * writes the first price and step labels into the boxes, which fires priceWatcher, and starts
     * a margin query for an uncovered sell leg.
     */
    public PolicyOrderBean buildOrderBean(StockInfo left, StockInfo right) {
        if (left == null && right == null) return null;
        DebugLog.logInfo(TAG, "下单合约--->" + left.zqmc_qq);
        PolicyOrderBean orderBean = new PolicyOrderBean();

        PolicyOrderItem firstItem = new PolicyOrderItem();
        PolicyOrderItem secondItem = null;
        // Single-leg sides: 0 buy P; 1 covered sell C (bdFlag 1, so no margin query); 2 buy C; 3
        // buy P; 4 sell P; 5 sell C. Their prices come from the visible view's getPrice.
        switch (visibleIndex) {
            case 0:
                firstItem.hyname = left.zqmc_qq;
                firstItem.hydm = left.zqdm;
                firstItem.priceTimes = left.priceTimes;
                firstItem.market = left.market;
                firstItem.wtPrice = bhmrView.getPrice();
                firstItem.mmlb = 1;
                firstItem.xqType = "P";
                break;
            case 1:
                firstItem.hyname = left.zqmc_qq;
                firstItem.hydm = left.zqdm;
                firstItem.priceTimes = left.priceTimes;
                firstItem.market = left.market;
                firstItem.wtPrice = bdmcView.getPrice();
                firstItem.mmlb = 2;
                firstItem.xqType = "C";
                firstItem.bdFlag = 1;
                break;
            case 2:
            case 3:
            case 4:
            case 5:

                firstItem.hyname = left.zqmc_qq;
                firstItem.hydm = left.zqdm;
                firstItem.priceTimes = left.priceTimes;
                firstItem.market = left.market;
                firstItem.wtPrice = oneLegView.getPrice();
                switch (visibleIndex) {
                    case 2:
                        firstItem.mmlb = 1;
                        firstItem.xqType = "C";
                        break;
                    case 3:
                        firstItem.mmlb = 1;
                        firstItem.xqType = "P";
                        break;
                    case 4:
                        firstItem.mmlb = 2;
                        firstItem.xqType = "P";
                        break;
                    case 5:
                        firstItem.mmlb = 2;
                        firstItem.xqType = "C";
                        break;
                }
                break;

            // 两腿组合策略
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                // Two-leg sides (first, second): 6 buy C and buy P; 7 sell C and sell P; 8 and 11
                // buy C and sell C; 9 and 10 buy P and sell P; 12 buy C and sell P; 13 sell C and
                // buy P. In every case the PriceSelector flag is true exactly for a buying leg.
                secondItem = new PolicyOrderItem();
                switch (visibleIndex) {
                    case 6:
                        firstItem.wtPrice = PriceSelector.choosePrice(left, true);
                        secondItem.wtPrice = PriceSelector.choosePrice(right, true);

                        firstItem.mmlb = 1;
                        secondItem.mmlb = 1;
                        firstItem.xqType = "C";
                        secondItem.xqType = "P";
                        break;
                    case 7:
                        firstItem.wtPrice = PriceSelector.choosePrice(left, false);
                        secondItem.wtPrice = PriceSelector.choosePrice(right, false);
                        firstItem.mmlb = 2;
                        secondItem.mmlb = 2;
                        firstItem.xqType = "C";
                        secondItem.xqType = "P";
                        break;
                    case 8:
                        firstItem.wtPrice = PriceSelector.choosePrice(left, true);
                        secondItem.wtPrice = PriceSelector.choosePrice(right, false);
                        firstItem.xqType = "C";

                        firstItem.mmlb = 1;
                        secondItem.xqType = "C";
                        secondItem.mmlb = 2;
                        break;
                    case 9:
                        firstItem.wtPrice = PriceSelector.choosePrice(left, true);
                        secondItem.wtPrice = PriceSelector.choosePrice(right, false);
                        firstItem.xqType = "P";
                        secondItem.xqType = "P";

                        firstItem.mmlb = 1;
                        secondItem.mmlb = 2;
                        break;
                    case 10:
                        firstItem.wtPrice = PriceSelector.choosePrice(left, true);
                        secondItem.wtPrice = PriceSelector.choosePrice(right, false);
                        firstItem.xqType = "P";
                        secondItem.xqType = "P";

                        firstItem.mmlb = 1;
                        secondItem.mmlb = 2;
                        break;
                    case 11:
                        firstItem.wtPrice = PriceSelector.choosePrice(left, true);
                        secondItem.wtPrice = PriceSelector.choosePrice(right, false);
                        firstItem.xqType = "C";
                        secondItem.xqType = "C";

                        firstItem.mmlb = 1;
                        secondItem.mmlb = 2;
                        break;
                    case 12:
                        firstItem.wtPrice = PriceSelector.choosePrice(left, true);
                        secondItem.wtPrice = PriceSelector.choosePrice(right, false);
                        firstItem.xqType = "C";
                        secondItem.xqType = "P";
                        firstItem.mmlb = 1;
                        secondItem.mmlb = 2;
                        break;
                    case 13:
                        firstItem.wtPrice = PriceSelector.choosePrice(left, false);
                        secondItem.wtPrice = PriceSelector.choosePrice(right, true);
                        firstItem.xqType = "C";
                        secondItem.xqType = "P";
                        firstItem.mmlb = 2;
                        secondItem.mmlb = 1;
                        break;
                }

                // Contract fields are copied after the side switch; for 6–13 both contracts must
                // be present.
                firstItem.hyname = left.zqmc_qq;
                firstItem.hydm = left.zqdm;
                firstItem.market = left.market;
                firstItem.priceTimes = left.priceTimes;
                secondItem.hyname = right.zqmc_qq;
                secondItem.hydm = right.zqdm;
                secondItem.market = right.market;
                secondItem.priceTimes = right.priceTimes;
                break;
        }

        orderBean.policies.add(firstItem);
        // The scaled int price is turned back into display text with the leg's priceTimes; this
        // text is what the box shows and what is later sent as wtPrice.
        firstItem.wtPriceStr = DecimalUtil.formatFloatScaled(firstItem.wtPrice, firstItem.priceTimes, firstItem.priceTimes);
        priceEdit.setText(firstItem.wtPriceStr);
        // Formats one scaled unit the same way, so the plus and minus labels show the tick size
        // that addScaled and subtractScaled move by for this contract.
        String addUnitStr = DecimalUtil.formatFloatScaled(1.0F, firstItem.priceTimes, firstItem.priceTimes);
        addUnitText.setText(addUnitStr);
        delUnitText.setText(addUnitStr);

        DebugLog.logInfo(TAG, "mmlb:" + firstItem.mmlb+"  bdFlag:" + firstItem.bdFlag);
        // An uncovered sell leg needs margin, so a query is sent and depositItemIndex records that
        // its reply belongs to leg 0.
        if (firstItem.mmlb == 2 && firstItem.bdFlag == 0) {
            DebugLog.logInfo(TAG, "[146,252]:查询非备兑卖出开仓保证金1");
            depositItemIndex = 0;
            requestDepositQuery(firstItem);
        }

        if (secondItem != null) {
            orderBean.policies.add(secondItem);
            // The second leg's price and its step label below are both formatted with its own
            // priceTimes.
            secondItem.wtPriceStr = DecimalUtil.formatFloatScaled(secondItem.wtPrice, secondItem.priceTimes, secondItem.priceTimes);
            priceEdit2.setText(secondItem.wtPriceStr);
            String addUnitStr2 = DecimalUtil.formatFloatScaled(1.0F, secondItem.priceTimes, secondItem.priceTimes);
            addUnitText2.setText(addUnitStr2);
            delUnitText2.setText(addUnitStr2);

            DebugLog.logInfo(TAG, "mmlb:" + secondItem.mmlb+"  bdFlag:" + secondItem.bdFlag);
            // Leg 1 is queried here only when leg 0 is a buy, since leg 0 then has no query
            // waiting; when both legs sell, onMessage asks for leg 1 after leg 0's reply, so the
            // single depositItemIndex slot is never needed twice at once.
            if (firstItem.mmlb == 1 && secondItem.mmlb == 2 && secondItem.bdFlag == 0) {
                DebugLog.logInfo(TAG, "[146,252]:查询非备兑卖出开仓保证金2");
                depositItemIndex = 1;
                requestDepositQuery(secondItem);
            }
        }



        return orderBean;
    }

    /**
     * Sends a quote request for one leg on the option trade channel with the same market mapping
     * (18 to 1, else 2); the reply comes back through onEvent and onMessage as the 252 case.
     * Nothing is sent while the handler, app or channel is null.
     */
    private void requestDepositQuery(PolicyOrderItem orderItem) {
        String zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        int market = (orderItem.market== 18?1:2);
        String gdzh = app.qqAccountInfo.getAccount(market);
        String hydm = orderItem.hydm;
        if (handler != null && app != null && app.mTradeqqNet != null) {
            app.mTradeqqNet.setHandler(handler);
            app.mTradeqqNet.sendQuote(zjzh, market, hydm, gdzh);
        }
    }


    /**
     * Steps leg 0's price by one tick: minus is ignored when the box reads exactly zero, and an
     * empty box is ignored. Without an order, policies.get throws, and the exception is caught and
     * logged. The setText goes through priceWatcher, so the view gets the new price too.
     */
    private View.OnClickListener priceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                PolicyOrderItem orderItem = policyOrder.policies.get(0);
                String priceStr = priceEdit.getText().toString().trim();
                if (TextUtils.isEmpty(priceStr)) return;
                int id = view.getId();
                if (id == R.id.ll_price_del) {
                    DebugLog.logDebug(TAG, "点击 委托价格 - " + priceStr);
                    if (Float.parseFloat(priceStr) == 0) return;
                    orderItem.wtPriceStr = DecimalUtil.subtractScaled(priceStr, orderItem.priceTimes);
                } else if (id == R.id.ll_price_add) {
                    DebugLog.logDebug(TAG, "点击 委托价格 + " + priceStr);
                    orderItem.wtPriceStr = DecimalUtil.addScaled(priceStr, orderItem.priceTimes);
                }
                priceEdit.setText(orderItem.wtPriceStr);
                DebugLog.logDebug(TAG, "委托价格:" + policyOrder.policies.get(0).wtPriceStr);
            } catch (Exception e) {
                DebugLog.logError(TAG, e.toString());
            }
        }
    };


    /**
     * Same stepping for leg 1; with a single-leg order, get(1) throws, and the exception is
     * caught, so the second box's buttons do nothing.
     */
    private View.OnClickListener priceClickListener2 = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                PolicyOrderItem orderItem = policyOrder.policies.get(1);
                String priceStr = priceEdit2.getText().toString().trim();
                if (TextUtils.isEmpty(priceStr)) return;
                int id = view.getId();
                if (id == R.id.ll_price_del2) {
                    DebugLog.logDebug(TAG, "点击 委托价格 - " + priceStr);
                    if (Float.parseFloat(priceStr) == 0) return;
                    orderItem.wtPriceStr = DecimalUtil.subtractScaled(priceStr, orderItem.priceTimes);
                } else if (id == R.id.ll_price_add2) {
                    DebugLog.logDebug(TAG, "点击 委托价格 + " + priceStr);
                    orderItem.wtPriceStr = DecimalUtil.addScaled(priceStr, orderItem.priceTimes);
                }
                priceEdit2.setText(orderItem.wtPriceStr);
                DebugLog.logDebug(TAG, "委托价格:" + policyOrder.policies.get(1).wtPriceStr);
            } catch (Exception e) {
                DebugLog.logError(TAG, e.toString());
            }
        }
    };

    /**
     * Passes the quantity unchanged to the visible view with the same index mapping as
     * setLeftPrice; the parameter hides the handNum field, and no range check is made here.
     */
    public void setHandNum( int handNum ) {
        switch (visibleIndex) {
            case 0: {
                if (bhmrView!=null) {
                    bhmrView.setHandNum(handNum);
                }
                break;
            }
            case 1: {
                if (bdmcView!=null) {
                    bdmcView.setHandNum(handNum);
                }
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5:
                if (oneLegView!=null) {
                    oneLegView.setHandNum(handNum);
                }
                break;
            case 6:
            case 7:
                if (tpView!=null) {
                    tpView.setHandNum(handNum);
                }
                break;
            case 8: {
                if (wzView!=null) {
                    wzView.setHandNum(handNum);
                }
                break;
            }
            case 9: {
                if (wdView!=null) {
                    wdView.setHandNum(handNum);
                }
                break;
            }
            case 10: {
                if (wzzzView!=null) {
                    wzzzView.setHandNum(handNum);
                }
                break;
            }
            case 11: {
                if (wdzzView!=null) {
                    wdzzView.setHandNum(handNum);
                }

                break;
            }
            case 12:
            case 13:
                if (nzdView!=null) {
                    nzdView.setHandNum(handNum);
                }
                break;
        }
    }

    /**
     * Nothing else to set up; the base class hook is left empty.
     */
    @Override
    protected void initOther() {}

}
