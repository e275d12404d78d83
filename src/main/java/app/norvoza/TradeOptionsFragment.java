/*
 * Drives the options trading home screen: an account header, a capital grid whose labels and field
 * keys come from the trade config, a config-built side menu, and a reminder dialog fed by
 * ReminderManager. Queries go out on app.mTradeqqNet or app.mHqNet with this fragment's handler,
 * and each reply, whether sent to the handler or posted as an EventBus MessageParams, is routed by
 * arg1 and arg2 in handleResultMessage. On first entry a position reply starts a one-at-a-time
 * chain of contract queries whose results reach ReminderManager. Static flags limit one-time steps
 * to one run, and a Timer re-sends the position query every 15 seconds while resumed.
 */
package app.norvoza;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.datong.fz.R;

import com.sellalia.utils.StringUtils;

import trade.protocol.QuoteRequests;
import trade.protocol.RecordSet;
import trade.protocol.RequestBuilder;
import app.net.connection.TaskExecutor;
import app.trade.reconnect.QqTradeReconnector;

import com.google.gson.Gson;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ItemViewTypeProvider;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.StatusEvent;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.base.MessageParams;
import com.sellalia.common.bean.GroupDepositBean;
import com.sellalia.common.bean.GroupPositionInfo;
import com.sellalia.common.bean.ItemInfo;
import com.sellalia.common.bean.OptionInfo;
import com.sellalia.common.bean.OrderQueryInfo;
import com.sellalia.common.bean.PositionInfo;
import com.sellalia.common.bean.SdxInfo;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.TradeBaseBean;
import com.sellalia.common.bean.TradePosition;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.constant.ReminderManager;
import com.sellalia.login.LoginManager;
import com.sellalia.main._new.activity.QLMainActivity;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.OptElectronicSignatureAgreementActivity;
import com.sellalia.main.activity.SdxWebViewActivity;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.options.activity.EntrustBtnStyleActivity;
import com.sellalia.options.activity.EntrustSetActivity;
import com.sellalia.options.activity.ExerciseActivity;
import com.sellalia.options.activity.GroupDepositActivity;
import com.sellalia.options.activity.HeBinExerciseActivity;
import com.sellalia.options.activity.LockUnlockActivity;
import com.sellalia.options.activity.ModfiyPwdActivity;
import com.sellalia.options.activity.MoneyDetailActivity;
import com.sellalia.options.activity.OptionsCancelActivity;
import com.sellalia.options.activity.OptionsOpenActivity;
import com.sellalia.options.activity.OptionsQueryActivity;
import com.sellalia.options.activity.PurchaseLimitApplicationActivity;
import com.sellalia.options.activity.QQTransferActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.ui.xinan.sdx.XiNanSDXManageActivity;
import com.sellalia.ui.anxin.sdx.AnXinAgencyActivity;
import com.sellalia.ui.caifu.sdx.CaiFuModifyYuLiuXinInfoActivity;
import com.sellalia.ui.lianxun.sdx.LianXunAccountInfoActivity;
import com.sellalia.utils.AesUtil;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DecimalUtil;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Md5Util;
import com.sellalia.utils.PreferenceHelper;
import com.sellalia.utils.TradeUtils;
import com.sellalia.utils.WebViewLauncher;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class TradeOptionsFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Static, so its value is shared by every instance and outlives the view. While true,
     * fillPositionList arms the contract query chain, submitOrder sends, and arg1 252 replies are
     * accepted. It turns false when the chain completes and in onPause, and the logout button sets
     * it back to true.
     */
    private static boolean isInitialLoad = true; //记录是否是第一次进入页面
    private ImageView iv_icon;
    private TextView tv_customer;
    private TextView tv_account;
    private TextView tv_manage;
    private TextView tv_order;
    private TextView tv_cancelOrder;
    private TextView tv_position;
    private TextView tv_lock;
    private TextView tv_query;
    /**
     * Parallel lists: index i of labelViews and valueViews is one row of the capital grid. Every
     * loop over labelViews also indexes labelNames and valueTexts up to that count, so those lists
     * must be at least as long as labelViews or get(i) throws.
     */
    private List<TextView> labelViews = new ArrayList<>();
    private List<TextView> valueViews = new ArrayList<>();
    private Button btn_unLogin;
    /**
     * Filled in step from section "opt_期权首页菜单"; showMenu builds one menu item per title.
     */
    private ArrayList<String> menuTitles;
    private ArrayList<String> menuCodes;
    private LinearLayout ll_content;
    private LinearLayout ll_zjxq;

    /**
     * keyCodes[i] is the RecordSet field read for the row named labelNames[i]. Both are rebuilt by
     * loadTradeConfig from section "opt_首页", and valueTexts is rebuilt from each capital reply in
     * the same order.
     */
    private List<Integer> keyCodes = new ArrayList<>();
    private List<String> labelNames = new ArrayList<>();
    private List<String> valueTexts = new ArrayList<>();

    private static final String TAG = TradeOptionsFragment.class.getSimpleName();
    /**
     * Field key of the real-time risk degree, taken from section "opt_实时风险度". If that section
     * lists several entries the last one wins, and the key keeps its earlier value (0 at first)
     * when the section is empty.
     */
    private int riskDegreeKey; //实时风险度key

    /**
     * Static gate for the order query: requestAssetQuery sends only while it is true, and the
     * first arg1 226 reply clears it before reading the records, so later replies are dropped.
     * onPause clears it too, and logout sets it back to true.
     */
    private static boolean needAssetQuery = true;

    private TextView tvAccountAnalyze;

    private ReminderManager dataManager;
    /**
     * Created by startPeriodicRefresh and cancelled and nulled in onPause; the null check in
     * startPeriodicRefresh keeps repeated resumes from stacking timers.
     */
    private Timer timer;
    private ListView listview;
    private GenericListAdapter adapter;
    private Dialog dlg_expire_remind;
    /**
     * Static gate for the combination quote reply: the first reply tagged groupPageId copies
     * expiry dates and shows reminders, then clears it; onPause clears it as well.
     */
    private static boolean needGroupRefresh = true;

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_trade_options;
    }

    /**
     * Only the ReminderManager singleton is kept here; the list adapter for the reminder dialog is
     * created in initExpireDialog.
     */
    @Override
    public void initAdapter() {
        dataManager = ReminderManager.getInstance(getActivity());
    }


    //控件初始化
    @Override
    public void findViews() {
        // initExpireDialog, called next, must run before any reply reaches showListDialog, which
        // uses the dialog and adapter it creates.
        ReminderManager.getInstance(getActivity()).clearCache();
        //初始化提醒弹框
        initExpireDialog();
        iv_icon = rootView.findViewById(R.id.iv_icon);
        tv_customer = rootView.findViewById(R.id.tv_customer);
        tv_account = rootView.findViewById(R.id.tv_account);
        tv_manage = rootView.findViewById(R.id.tv_manage);
        tv_manage.setOnClickListener(this);
        // The four base rows are added in this order, so row 0 is tv_zzc, row 1 tv_fdyk, row 2
        // tv_yzybzj and row 3 tv_fxd; updateProfitLoss writes its total into row 1.
        labelViews.add((TextView) rootView.findViewById(R.id.tv_label));
        labelViews.add((TextView) rootView.findViewById(R.id.tv_label2));
        labelViews.add((TextView) rootView.findViewById(R.id.tv_label3));
        labelViews.add((TextView) rootView.findViewById(R.id.tv_label4));
        valueViews.add((TextView) rootView.findViewById(R.id.tv_zzc));
        valueViews.add((TextView) rootView.findViewById(R.id.tv_fdyk));
        valueViews.add((TextView) rootView.findViewById(R.id.tv_yzybzj));
        valueViews.add((TextView) rootView.findViewById(R.id.tv_fxd));
        // The broker id picks extra rows. Id 31 appends two rows and shows line_drpcyk, 35 appends
        // a different two and shows line_AvailableAndZhBzj, and any other id keeps the four base
        // rows. Six rows then need at least six configured labels.
        int qsId = app.mConfigInfo.getQsId();
        //显示当日平仓盈亏和可用资金
        if (qsId == 31) {
            labelViews.add((TextView) rootView.findViewById(R.id.tv_label5));
            labelViews.add((TextView) rootView.findViewById(R.id.tv_label6));
            valueViews.add((TextView) rootView.findViewById(R.id.tv_drpcyk));
            valueViews.add((TextView) rootView.findViewById(R.id.tv_kyzj));
            rootView.findViewById(R.id.line_drpcyk).setVisibility(View.VISIBLE);
        }
        //显示单独的可用和账户保证金
        if (qsId == 35) {
            labelViews.add((TextView) rootView.findViewById(R.id.tv_label7));
            labelViews.add((TextView) rootView.findViewById(R.id.tv_label8));
            valueViews.add((TextView) rootView.findViewById(R.id.tvAvailable));
            valueViews.add((TextView) rootView.findViewById(R.id.tvZhBzj));
            rootView.findViewById(R.id.line_AvailableAndZhBzj).setVisibility(View.VISIBLE);
        }
        tv_order = rootView.findViewById(R.id.tv_order);
        tv_order.setOnClickListener(this);
        tv_cancelOrder = rootView.findViewById(R.id.tv_cancelOrder);
        tv_cancelOrder.setOnClickListener(this);
        tv_position = rootView.findViewById(R.id.tv_position);
        tv_position.setOnClickListener(this);
        tv_lock = rootView.findViewById(R.id.tv_lock);
        tv_lock.setOnClickListener(this);
        tv_query = rootView.findViewById(R.id.tv_query);
        tv_query.setOnClickListener(this);
        btn_unLogin = rootView.findViewById(R.id.btn_unLogin);
        btn_unLogin.setOnClickListener(this);
        ll_content = rootView.findViewById(R.id.ll_content);
        ll_zjxq = rootView.findViewById(R.id.ll_zjxq);
        ll_zjxq.setOnClickListener(this);
        tvAccountAnalyze = rootView.findViewById(R.id.tvAccountAnalyze);
        // The account-analysis link shows only for id 45 with the config switch on. Its click
        // opens a web view titled with the link's own text, using the configured URL.
        if (qsId == 45) { //配置开关
            tvAccountAnalyze.setVisibility(app.mConfigInfo.getAccountAnalyze() ? View.VISIBLE : View.GONE);
        } else {
            tvAccountAnalyze.setVisibility(View.GONE);
        }
        tvAccountAnalyze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewLauncher.startWebView(context, tvAccountAnalyze.getText().toString(),
                        app.mConfigInfo.getAccountAnalyzeUrl(), false);
            }
        });

        //调试
        if (qsId == 11) {
            rootView.findViewById(R.id.btn_test).setVisibility(View.GONE);
            rootView.findViewById(R.id.btn_test).setOnClickListener(v -> {
            });
        } else {
            rootView.findViewById(R.id.btn_test).setVisibility(View.GONE);

        }
    }

    /**
     * Sends the position query (main type 146, sub 218, as the log says) without setting a
     * handler, so the reply goes to whatever handler mTradeqqNet holds at that moment. It also
     * runs on the Timer thread from startPeriodicRefresh. The arg1 218 reply goes to
     * fillPositionList.
     */
    public void initBase() {
        if (app.mTradeqqNet == null) {
            return;
        }
        DebugLog.logInfo(TAG, "[146,218] 个股持仓查询");
        TradePosition data = new TradePosition();
        data.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        data.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        app.mTradeqqNet.sendPosition218(data);
    }

    /**
     * Points mTradeqqNet at this fragment's handler and sends the option holding query with sub
     * type 221. It runs when the config lists function 146,221.
     */
    public void requestOptionHolding() {
        if (app == null) {
            return;
        }
        if (app.mTradeqqNet == null) {
            return;
        }
        app.mTradeqqNet.setHandler(handler);
        TradePosition data = new TradePosition();
        data.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        data.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        app.mTradeqqNet.sendPositionOpt(data, 221);
    }

    /**
     * Sends the order query only while needAssetQuery is true. There is no null check on
     * mTradeqqNet here: any exception from the send is caught and printed, and the call then has
     * no effect. The arg1 226 reply becomes the order list for reminders.
     */
    public void requestAssetQuery() {
        try {
            if (needAssetQuery) {
                app.mTradeqqNet.setHandler(handler);
                TradeBaseBean data = new TradeBaseBean();
                data.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
                data.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
                app.mTradeqqNet.sendTradeBase226(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends main type 16, sub 10 through RequestBuilder. Unlike most senders here it does not
     * check mTradeqqNet, so callers need an open trade connection. It runs when the config lists
     * function 16,10.
     */
    public void requestDeliveryQuery() {
        app.mTradeqqNet.setHandler(handler);
        TradePosition data = new TradePosition();
        data.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        data.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        RequestBuilder.sendTradeRequest(app.mTradeqqNet, data, 16, 10);
    }

    /**
     * Chooses how the grid figures are refreshed. When profit is computed from quotes
     * (getAllFuDongYingKui), it re-sends the position query. Otherwise configValue 63 or 35 uses
     * requestHoldingList, and every other value uses the 217 capital query.
     */
    public void refreshData() {
        if (app.mConfigInfo.getAllFuDongYingKui()) {
            initBase();
        } else {
            if (configValue == 63 || configValue == 35) {
                requestHoldingList(false);
            } else {
                requestCapitalInfo(false);
            }
        }
    }

    /**
     * Sends the 217 capital query, which is handled in the arg1 217 branch of handleResultMessage.
     * With hasProgress, the loading view shown here is dismissed by the next what == 100 reply.
     */
    public void requestCapitalInfo(boolean hasProgress) {
        if (app.mTradeqqNet == null) {
            return;
        }
        if (hasProgress) {
            showLoading("请求数据,请稍后...");
        }
        app.mTradeqqNet.setHandler(handler);
        TradeBaseBean data = new TradeBaseBean();
        data.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        data.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        app.mTradeqqNet.sendBase217(data);
    }

    /**
     * Only a visible fragment refreshes. The bus is registered first so replies posted as events
     * reach onEvent. refreshAccountInfo runs before refreshData so keyCodes and labelNames are
     * loaded before any capital reply is parsed. startPeriodicRefresh comes last; its first tick
     * fires at once and sends the position query again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            registerEventBus();
            showLastLoginInfo();
            refreshAccountInfo();
            refreshData();
            requestAssetQuery();
            requestGroupDeposit();
            startPeriodicRefresh();
        }
    }

    //组合保证金查询
    private void requestGroupDeposit() {
        // Queries combination positions (type 114) with an empty combo code. The reply with arg1
        // 114 and arg2 16 goes to handleGroupPositions. It returns early only when handler is
        // null; mTradeqqNet is not checked.
        if (handler == null) {
            return;
        }
        GroupDepositBean queryData = new GroupDepositBean();
        queryData.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        queryData.passWord = app.qqAccountInfo.mBasicInfo.PassWord;
        queryData.comboCode = "";
        app.mTradeqqNet.setHandler(handler);
        app.mTradeqqNet.sendGroupDeposit114(queryData);
    }

    //处理查询结果
    @Override
    public void handleResultMessage(Message msg) {
        // Replies are dropped while hidden, only what == 100 is handled, and any such reply
        // dismisses the loading view. Branches are tried in order and the first match wins. arg1
        // 217 matches on arg1 alone, while the others also test arg2 or the type of msg.obj.
        // Example: arg1 114 with arg2 16 fails every earlier test and lands in
        // handleGroupPositions.
        if (isHidden()) {
            return;
        }
        DebugLog.logInfo(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        if (msg.what != 100) {
            return;
        }
        dismissLoading();
        // For configValue 63 or 35 the capital reply is not shown and only triggers
        // requestHoldingList; otherwise fillAssetValues reads it.
        if (msg.arg1 == 217) { // 资金查询
            if (msg.obj instanceof RecordSet) {
                RecordSet queryData = (RecordSet) msg.obj;
                if (configValue == 63 || configValue == 35) {
                    requestHoldingList(false);
                } else {
                    fillAssetValues(queryData);
                }
            }
        } else if (msg.arg2 == 16 && msg.arg1 == 7 && msg.obj instanceof RecordSet) {
            RecordSet queryData = (RecordSet) msg.obj;
            fillAssetValuesFromGroup(queryData);
        } else if (msg.arg1 == 218 && msg.obj instanceof RecordSet) { // 持仓查询
            RecordSet queryData = (RecordSet) msg.obj;
            fillPositionList(queryData);
        } else if (msg.arg1 == 36) {
            if (msg.obj instanceof List) {
                List<StockInfo> list_stock = (List<StockInfo>) msg.obj;
                if (list_stock == null || list_stock.size() == 0) {
                    return;
                }
                if (list_stock.get(0) != null && list_stock.get(0).pageId == positionPageId) {
                    //是否显示盈亏的判断
                    if (app.mConfigInfo.getAllFuDongYingKui()) {
                        updateProfitLoss(list_stock);
                    }
                } else if (list_stock.get(0) != null && list_stock.get(0).pageId == groupPageId && needGroupRefresh) { // 组合行情回调
                    needGroupRefresh = false;
                    for (GroupPositionInfo groupInfo : groupPositions) {
                        if (list_stock == null) {
                            continue;
                        }
                        for (StockInfo stockInfo : list_stock) {
                            if (groupInfo == null || stockInfo == null || StringUtils.isEmpty(stockInfo.zqdm)) {
                                continue;
                            }
                            if (!StringUtils.isEmpty(groupInfo.LegCode1) && TextUtils.equals(stockInfo.zqdm, groupInfo.LegCode1)) {
                                groupInfo.dqDate = stockInfo.dqDate;
                            } else if (!StringUtils.isEmpty(groupInfo.LegCode2) && TextUtils.equals(stockInfo.zqdm, groupInfo.LegCode2)) {
                                groupInfo.dqDate = stockInfo.dqDate;
                            }
                        }
                    }
                    dataManager.setGroupPositions(groupPositions);
                    showListDialog(dataManager.getAccountReminderItems(Boolean.valueOf(app.isTradeLogin)));
                }
            }
        } else if (msg.obj instanceof RecordSet && msg.arg1 == 252 && isInitialLoad) {
            pendingIndex--;
            RecordSet queryData = (RecordSet) msg.obj;
            OptionInfo optionInfo = new OptionInfo();
            optionInfo.hydm = queryData.getText(20);  //合约代码
            optionInfo.zqdm = queryData.getText(28);  //标的证券代码
            optionInfo.zqmc = queryData.getText(29);  //标的证券名称
            optionInfo.dqDate = queryData.getText(40);  //到期日期
            // An empty strike reads as 0.0; non-empty text goes through Double.parseDouble, which
            // throws NumberFormatException on text that is not a number.
            if (TextUtils.isEmpty(queryData.getText(27))) {
                optionInfo.xqj = 0.0;  //行权价
            } else {
                optionInfo.xqj = Double.parseDouble(queryData.getText(27));  //行权价
            }
            optionInfo.market = queryData.getLength(7);  //交易所代码
            optionInfo.type = "C".equals(queryData.getText(23)) ? 0 : 1; //认购为0,其余为1
            optionList.add(optionInfo);
            int index = pendingIndex - 1;
            DebugLog.logInfo(optionInfo.toString() + " index:" + index);
            if (index > -1) { // 回调到一条,发起下一条合约查询
                PositionInfo position = positions.get(index);
                submitOrder(position.tradeMarket, position.hydm, position.gdzh);
            }
            // Only after the last reply are the collected options and positions stored and the
            // reminder dialog shown. optionList is then cleared so the next chain starts empty.
            if (pendingIndex == 0) { //全部回调
                isInitialLoad = false; //记录不是第一次进入
                dataManager.setOptions(optionList);
                dataManager.setPositions(positions);
                showListDialog(dataManager.getAccountReminderItems(Boolean.valueOf(app.isTradeLogin)));
                optionList.clear();
            }
        } else if (msg.arg1 == 226 && msg.obj instanceof RecordSet) { // 委托查询
            if (!needAssetQuery) {
                return;
            }
            needAssetQuery = false;
            RecordSet qr = (RecordSet) msg.obj;
            List<OrderQueryInfo> orderList = new ArrayList<>();
            int recNum = qr.getCount();
            for (int i = 0; i < recNum; i++) {
                qr.getNumber(i);
                OrderQueryInfo orderInfo = new OrderQueryInfo();
                orderInfo.hydm = qr.getText(20); //合约代码
                orderInfo.hyType = qr.getText(23); //合约类型
                orderInfo.cjDate = qr.getText(53); //成交日期
                orderList.add(orderInfo);
            }
            dataManager.setOrders(orderList);
            showListDialog(dataManager.getAccountReminderItems(Boolean.valueOf(app.isTradeLogin)));
        } else if (msg.arg1 == 114 && msg.arg2 == 16 && msg.obj instanceof RecordSet) { // 组合持仓
            handleGroupPositions((RecordSet) msg.obj);
        } else if (108 == msg.arg2 && msg.arg1 == 152) {
            dismissLoading();
            RecordSet rs = (RecordSet) msg.obj;
            String token = rs.getText(1865);
            JSONObject data = new JSONObject();
            try {
                data.put("accessToken", token);
                data.put("acctCode", app.qqAccountInfo.mBasicInfo.ZJZH);
                String text = AesUtil.encrypt(data.toString());
                String source = Md5Util.md5(text);
                String format = String.format(Locale.getDefault(), "ENCRYTP_TOKEN=%s&VALIDATE_TOKEN=%s", text, source);
                Intent intent = new Intent(getActivity(), SdxWebViewActivity.class);
                intent.putExtra("from_where", "from_qq");
                intent.putExtra("title", getString(R.string.txt_rise_check));
                intent.putExtra("TOKEN_VALUE", format);
                intent.putExtra("ini_url", app.mConfigInfo.getFutureRiskAssessment());
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (1 == msg.arg2 && msg.arg1 == 48) {// 股东信息
            RecordSet queryData = (RecordSet) msg.obj;
            try {
                app.qqAccountInfo.SetQQHyHolderInfo(queryData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 填充资金展示框
     *
     * @param queryResult
     */
    private void fillAssetValues(RecordSet queryResult) {
        // Fills the grid from a 217 capital reply and returns at once when detached. It rebuilds
        // valueTexts from keyCodes and runs the risk warning check on riskDegreeKey. If field 21
        // reads as 0 and configValue is 208, fillRiskRowValues fills valueTexts with a computed
        // risk degree and no view changes here. The views pick those values up when
        // fillPositionList or updateProfitLoss next writes every row. Otherwise each row is
        // formatted and written below.
        if (getActivity() == null) {
            return;
        }
        valueTexts.clear();
        String fxd = queryResult.getText(21);
        checkRiskTip(queryResult.getText(riskDegreeKey));
        // An empty field 21 counts as 0; any other non-numeric text makes parseDouble throw out of
        // this method.
        double risk = Double.parseDouble(TextUtils.isEmpty(fxd) ? "0.0" : fxd);
        if (risk == 0 && configValue == 208) {
            fillRiskRowValues(valueTexts, keyCodes, queryResult);
        } else {
            int index = 0;
            int risk1 = 0;
            int risk2 = 0;
            // Builds one display value per configured key. Rows whose name contains "风险度" are
            // remembered: one containing "实时风险度" as risk1 and any other as risk2, both defaulting
            // to row 0 when no such name exists. Numeric risk values gain a percent sign, so
            // "12.50" becomes "12.5%". Text that does not parse is kept and logged, and an empty
            // value becomes "0.0" with no sign.
            for (Integer key : keyCodes) {
                String value = queryResult.getText(key);
                DebugLog.logInfo(TAG, "key:" + key);
                String name = labelNames.get(index);
                if (name.contains("风险度")) {
                    if (name.contains("实时风险度")) {
                        risk1 = index;
                    } else {
                        risk2 = index;
                    }
                }
                if (name.contains("风险度") && !value.contains("%")) {
                    try {
                        if (!TextUtils.isEmpty(value)) {
                            value = Float.parseFloat(value) + "%";
                        }
                    } catch (Exception e) {
                        DebugLog.logError(TAG, e.toString());
                    }
                }
                if (TextUtils.isEmpty(value)) {
                    value = "0.0";
                }
                valueTexts.add(value);
                index++;
            }
            // Walks the views, not the values. The floating-profit row is red when its value is
            // non-empty with no minus sign and blue otherwise, so "0.0" shows red and "-12.3"
            // shows blue.
            int i = 0;
            for (TextView txt : labelViews) {
                if (labelNames.get(i).contains("浮动盈亏")) {
                    int color;
                    if (!TextUtils.isEmpty(valueTexts.get(i)) && !valueTexts.get(i).contains("-")) {
                        color = getResources().getColor(R.color.text_red);
                    } else {
                        color = getResources().getColor(R.color.text_blue);
                    }
                    valueViews.get(i).setTextColor(color);
                }
                //风险度和实时风险度取最大值
                if (valueTexts.size() > labelViews.size()) {
                    if (i < labelViews.size() - 1) {
                        labelViews.get(i).setText(labelNames.get(i));
                        valueViews.get(i).setText(valueTexts.get(i));
                    } else {
                        float rPercent = 0, rtPercent = 0;
                        try {
                            rPercent = Float.parseFloat(valueTexts.get(risk2).split("%")[0]);
                            rtPercent = Float.parseFloat(valueTexts.get(risk1).split("%")[0]);
                        } catch (NumberFormatException e) {
                            // A value that is not numeric shows the real-time row.
                            DebugLog.logError(TAG, e.toString());
                            rPercent = rtPercent = 0;
                        }
                        if (rPercent <= rtPercent) {
                            labelViews.get(i).setText(labelNames.get(risk1));
                            valueViews.get(i).setText(valueTexts.get(risk1));
                        } else {
                            labelViews.get(i).setText(labelNames.get(risk2));
                            valueViews.get(i).setText(valueTexts.get(risk2));
                        }
                    }
                } else {
                    // With no more values than views, each row is written in place;
                    // valueTexts.get(i) then needs one value per view or it throws.
                    labelViews.get(i).setText(labelNames.get(i));
                    //按行情计算盈亏时,浮动盈亏不在这里更新
                    if (!app.mConfigInfo.getAllFuDongYingKui() || !labelNames.get(i).contains("浮动盈亏")) {
                        valueViews.get(i).setText(valueTexts.get(i));
                    }
                }
                i++;
            }
        }

    }

    /**
     * 填充风险度
     */
    private void fillRiskRowValues(List<String> valueTexts, List<Integer> keyCodes, RecordSet qr) {
        // Used when the reported risk is 0 under configValue 208. Rows keyed 53 get field 46
        // divided by field 23, times 100, rounded half up to one place; every other key is copied
        // raw, so an empty field stays empty here. Example: 30 over 40 gives "75.0%". A zero or
        // empty divisor gives "0.0%", and so do equal values: 40 over 40 shows "0.0%", not
        // "100.0%".
        String avl = qr.getText(46);
        String margin = qr.getText(23);
        String fxd;
        if (TextUtils.isEmpty(avl)) {
            avl = "0.0";
        }
        if (TextUtils.isEmpty(margin)) {
            margin = "0.0";
        }
        for (Integer key : keyCodes) {
            if (key != 53) {
                valueTexts.add(qr.getText(key));
            } else {
                if (Double.parseDouble(margin) == 0) {
                    fxd = "0.0%";
                } else if (Double.parseDouble(avl) == Double.parseDouble(margin)) {
                    fxd = "0.0%";
                } else {
                    // new BigDecimal(double) keeps the exact binary value of the quotient, so a
                    // result that prints as ending in 5 may still round down.
                    fxd = new BigDecimal(Double.parseDouble(avl) / Double.parseDouble(margin) * 100).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue() + "%";
                }
                valueTexts.add(fxd);
            }
        }
    }

    /**
     * 填充资金展示框
     *
     * @param recordSet
     */
    private void fillAssetValuesFromGroup(RecordSet recordSet) {
        // Same steps as fillAssetValues, reading a reply with different field keys. The fallback
        // check uses field 198, the computed risk row is key 1747 in fillRiskValues, and under
        // configValue 63 key 1748 shows TradeUtils.getTotalValue instead of the raw field. Apart
        // from these keys, the two methods share their row logic line for line.
        if (getActivity() == null) {
            return;
        }
        valueTexts.clear();
        String fxd = recordSet.getText(198);
        checkRiskTip(recordSet.getText(riskDegreeKey));
        double risk = Double.parseDouble(TextUtils.isEmpty(fxd) ? "0.0" : fxd);
        if (risk == 0 && configValue == 208) {
            fillRiskValues(valueTexts, keyCodes, recordSet);
        } else {
            int index = 0;
            int risk1 = 0;
            int risk2 = 0;
            for (Integer key : keyCodes) {
                String value = recordSet.getText(key);
                DebugLog.logInfo(TAG, "key:" + key);
                if (key == 1748 && configValue == 63) {
                    value = TradeUtils.getTotalValue(recordSet);
                }
                String name = labelNames.get(index);
                if (name.contains("风险度")) {
                    if (name.contains("实时风险度")) {
                        risk1 = index;
                    } else {
                        risk2 = index;
                    }
                }
                if (name.contains("风险度") && !value.contains("%")) {
                    try {
                        if (!TextUtils.isEmpty(value)) {
                            value = Float.parseFloat(value) + "%";
                        }
                    } catch (Exception e) {
                        DebugLog.logError(TAG, e.toString());
                    }
                }
                if (TextUtils.isEmpty(value)) {
                    value = "0.0";
                }
                valueTexts.add(value);
                index++;
            }
            int i = 0;
            for (TextView txt : labelViews) {
                if (labelNames.get(i).contains("浮动盈亏")) {
                    int color;
                    if (!TextUtils.isEmpty(valueTexts.get(i)) && !valueTexts.get(i).contains("-")) {
                        color = getResources().getColor(R.color.text_red);
                    } else {
                        color = getResources().getColor(R.color.text_blue);
                    }
                    valueViews.get(i).setTextColor(color);
                }
                //风险度和实时风险度取最大值
                if (valueTexts.size() > labelViews.size()) {
                    if (i < labelViews.size() - 1) {
                        labelViews.get(i).setText(labelNames.get(i));
                        valueViews.get(i).setText(valueTexts.get(i));
                    } else {
                        float rPercent = 0, rtPercent = 0;
                        try {
                            rPercent = Float.parseFloat(valueTexts.get(risk2).split("%")[0]);
                            rtPercent = Float.parseFloat(valueTexts.get(risk1).split("%")[0]);
                        } catch (NumberFormatException e) {
                            // A value that is not numeric shows the real-time row.
                            DebugLog.logError(TAG, e.toString());
                            rPercent = rtPercent = 0;
                        }
                        if (rPercent <= rtPercent) {
                            labelViews.get(i).setText(labelNames.get(risk1));
                            valueViews.get(i).setText(valueTexts.get(risk1));
                        } else {
                            labelViews.get(i).setText(labelNames.get(risk2));
                            valueViews.get(i).setText(valueTexts.get(risk2));
                        }
                    }
                } else {
                    labelViews.get(i).setText(labelNames.get(i));
                    //按行情计算盈亏时,浮动盈亏不在这里更新
                    if (!app.mConfigInfo.getAllFuDongYingKui() || !labelNames.get(i).contains("浮动盈亏")) {
                        valueViews.get(i).setText(valueTexts.get(i));
                    }
                }
                i++;
            }
        }

    }

    /**
     * 填充风险度
     */
    private void fillRiskValues(List<String> valueTexts, List<Integer> keyCodes, RecordSet rs) {
        // Mirrors fillRiskRowValues for the other reply: key 1747 gets field 1781 over field 210
        // as a percentage, with the same zero, empty and equal cases giving "0.0%".
        String avl = rs.getText(1781);
        String margin = rs.getText(210);
        String fxd;
        if (TextUtils.isEmpty(avl)) {
            avl = "0.0";
        }
        if (TextUtils.isEmpty(margin)) {
            margin = "0.0";
        }
        for (Integer key : keyCodes) {
            if (key != 1747) {
                valueTexts.add(rs.getText(key));
            } else {
                if (Double.parseDouble(margin) == 0) {
                    fxd = "0.0%";
                } else if (Double.parseDouble(avl) == Double.parseDouble(margin)) {
                    fxd = "0.0%";
                } else {
                    fxd = new BigDecimal(Double.parseDouble(avl) / Double.parseDouble(margin) * 100).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue() + "%";
                }
                valueTexts.add(fxd);
            }
        }
    }

    /**
     * Sends requestPasswordCheck on the trade connection with the stored account and password,
     * after pointing the connection at this fragment's handler. It returns early when there is no
     * connection, and the optional loading view is dismissed by the next what == 100 reply. It
     * runs for configValue 63 or 35 and when the config lists function 16,7.
     */
    public void requestHoldingList(boolean hasProgress) {
        if (app.mTradeqqNet == null) {
            return;
        }
        if (hasProgress) {
            showLoading("请求数据,请稍后...");
        }
        app.mTradeqqNet.setHandler(handler);
        TradeBaseBean data = new TradeBaseBean();
        data.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        data.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        app.mTradeqqNet.requestPasswordCheck(data);
    }

    //解析组合持仓信息
    private void handleGroupPositions(RecordSet rs) {
        // Rebuilds groupPositions from a combination reply, numbering rows from 1. It builds one
        // quote request per combination from leg 1's code, or leg 2's when leg 1 is empty. Market
        // 1 is sent as 18 and market 2 as 19; any other value passes through. The quotes go out
        // tagged groupPageId, so their reply lands in the combination branch and updates these
        // same objects.
        groupPositions.clear();
        List<StockInfo> stockList = new ArrayList<>();
        int recNum = rs.getCount();
        for (int i = 0; i < recNum; i++) {
            rs.getNumber(i);
            GroupPositionInfo groupInfo = new GroupPositionInfo();
            groupInfo.xuhao = (i + 1); // 序号
            groupInfo.comboName = rs.getText(397); //组合名称
            groupInfo.market = rs.getLength(22);  //市场代码
            groupInfo.comboCode = rs.getText(1767); //组合代码
            groupInfo.LegDirect1 = rs.getLength(1770); // 买卖方向 1
            groupInfo.LegCode1 = rs.getText(1769); // 证券代码 1
            groupInfo.LegName1 = rs.getText(1729); // 证券名称 1
            groupInfo.LegType1 = rs.getText(1727); // 认购/认沽 1
            groupInfo.LegDirect2 = rs.getLength(1700); // 买卖方向 2
            groupInfo.LegCode2 = rs.getText(1771); // 证券代码 2
            groupInfo.LegName2 = rs.getText(1734); // 证券名称 2
            groupInfo.LegType2 = rs.getText(1732); // 认购/认沽 2
            groupInfo.kysl = rs.getText(212); // 可用数量
            groupInfo.comboId = rs.getText(1768); // 组合编号
            groupPositions.add(groupInfo);
            //填充主动请求合约列表获取到期日期
            StockInfo stockInfo = new StockInfo();
            if (!StringUtils.isEmpty(groupInfo.LegCode1)) {
                stockInfo.zqdm = groupInfo.LegCode1;
            } else {
                stockInfo.zqdm = groupInfo.LegCode2;
            }
            int marketTmp = groupInfo.market;
            if (marketTmp == 1) {
                marketTmp = 18;
            } else if (marketTmp == 2) {
                marketTmp = 19;
            }
            stockInfo.market = (byte) marketTmp;
            stockList.add(stockInfo);
        }
        requestQuotes(stockList, groupPageId);
    }

    /**
     * Points the quote connection at this fragment's handler and asks for the listed fields for
     * every stock. handleResultMessage later compares pageId against the first returned item to
     * route the reply.
     */
    private void requestQuotes(List<StockInfo> stockList, int pageId) {
        app.mHqNet.setHandler(handler);
        List<Integer> fillerList = new ArrayList<Integer>(); // 填充字段列表
        fillerList.add(10);
        fillerList.add(30);
        fillerList.add(19);
        fillerList.add(11);
        fillerList.add(5);
        fillerList.add(3);
        fillerList.add(4);
        fillerList.add(32);
        fillerList.add(9);
        fillerList.add(2);
        fillerList.add(170);
        fillerList.add(188);
        fillerList.add(72);
        fillerList.add(73);
        fillerList.add(163);
        fillerList.add(189);
        fillerList.add(160);
        QuoteRequests.requestStockList(app.mHqNet, stockList, fillerList, pageId);
    }

    /**
     * Count of contract-detail replies still due in the chain; it is -1 until a position reply
     * during initial load sets it to the record count.
     */
    private int pendingIndex = -1;
    /**
     * OptionInfo entries gathered by the chain, handed to ReminderManager when pendingIndex
     * reaches 0.
     */
    private List<OptionInfo> optionList = new ArrayList<>();
    /**
     * Sum of numeric position profits, recomputed from zero by each updateProfitLoss.
     */
    private double floatingProfit = 0;

    //解析持仓信息
    private void fillPositionList(RecordSet queryResult) {
        // Handles the 218 position reply and does nothing when detached. With no records it
        // rewrites every grid row from the current valueTexts, which must already hold one value
        // per view. Otherwise it rebuilds positions, stores them in ReminderManager and requests
        // their quotes tagged positionPageId. During initial load it sets pendingIndex to the
        // record count and starts the chain on the last position.
        DebugLog.logDebug(TAG, "开始加载持仓列表");
        if (getActivity() == null) {
            return;
        }
        List<StockInfo> stockList = new ArrayList<>();
        positions.clear();
        int recNum = queryResult.getCount();
        DebugLog.logInfo(TAG, "recNum:" + recNum);
        //仅第一次记录值
        if (isInitialLoad) {
            pendingIndex = recNum;
        }
        if (recNum == 0) {
            int i = 0;
            for (TextView txt : labelViews) {
                if (labelNames.get(i).contains("浮动盈亏")) { // 合计盈亏的颜色取决于盈亏正负
                    int color;
                    if (!TextUtils.isEmpty(valueTexts.get(i)) && !valueTexts.get(i).contains("-")) {
                        color = getResources().getColor(R.color.text_red);
                    } else {
                        color = getResources().getColor(R.color.text_blue);
                    }
                    valueViews.get(i).setTextColor(color);
                }
                labelViews.get(i).setText(labelNames.get(i));
                valueViews.get(i).setText(valueTexts.get(i));
                i++;
            }
        } else {
            optionList.clear();
            for (int i = 0; i < recNum; i++) {
                queryResult.getNumber(i);
                PositionInfo info = new PositionInfo();
                info.tradeMarket = queryResult.getLength(7);  //交易所代码
                info.gdzh = queryResult.getText(5);  //股东帐号
                info.hyName = queryResult.getText(22);  //合约名称
                info.hydm = queryResult.getText(20);  //合约代码
                info.typeName = queryResult.getText(27);
                info.kysl = queryResult.getText(31);  //可用数量
                info.fdyk = queryResult.getText(32);  //浮动盈亏
                info.typeName = queryResult.getText(27);
                info.isHasPosition = true;
                info.num = queryResult.getText(34);  //实际持仓数量
                info.hyType = queryResult.getText(23);  //合约类型
                info.bdFlag = queryResult.getLength(28);  //备兑标志
                info.bdName = queryResult.getText(29);  //备兑状态名称
                info.bdNum = queryResult.getText(54);  //备兑数量
                info.sjcc = queryResult.getText(34);  //实际持仓
                info.cjsz = queryResult.getText(35);  //持仓市值
                info.CBJ = queryResult.getText(40);  //成本价
                info.bzj = queryResult.getText(33);  //保证金
                info.xqyk = queryResult.getText(52);  //行权盈亏
                info.totalloss = queryResult.getText(37);  //累计盈亏
                info.drpcyk = queryResult.getText(38);  //当日平仓盈亏
                info.ljpcyk = queryResult.getText(39);  //累计平仓盈亏
                info.buyCb = queryResult.getText(36);  //持仓成本
                info.type = queryResult.getLength(26);  //认购认沽标志 0:认购
                info.xj = queryResult.getText(41);  //现价
                info.nowPrice = queryResult.getText(41);  //现价
                info.ccjj = queryResult.getText(48);
                queryResult.getText(32);
                positions.add(info);
                //填充请求行情的合约列表
                StockInfo stockInfo = new StockInfo();
                stockInfo.zqdm = info.hydm;
                // Exchange 1 maps to quote market 18, and any other value maps to 19.
                stockInfo.market = (byte) (info.tradeMarket == 1 ? 18 : 19);
                stockList.add(stockInfo);
            }
            ReminderManager.getInstance(getActivity()).setPositions(positions);
            requestQuotes(stockList, positionPageId);
        }
        // Starts the contract chain from the last position. submitOrder sends only while
        // isInitialLoad is true, so position replies after the chain has finished, including the
        // timer's, rebuild positions without querying contracts.
        if (positions != null && recNum > 0 && positions.size() == recNum) { // 持仓回调到最后一条,发起第一条合约查询
            PositionInfo position = positions.get(recNum - 1);
            submitOrder(position.tradeMarket, position.hydm, position.gdzh);
        }
    }

    // 提交合约查询请求
    private void submitOrder(int exchange, String hydm, String gdzh) {
        // Requests contract details for one position on the trade connection; the reply comes back
        // with arg1 252. Outside initial load the call does nothing.
        if (isInitialLoad) {
            app.mTradeqqNet.setHandler(handler);
            app.mTradeqqNet.sendQuote(app.qqAccountInfo.mBasicInfo.ZJZH, exchange, hydm, gdzh);
        }
    }

    private List<PositionInfo> positions = new ArrayList<>();

    //更新盈亏
    private void updateProfitLoss(List<StockInfo> stocks) {
        // Recomputes each position's floating profit from the quotes and shows the total in grid
        // row 1. A position keeps its reported price; only an empty price is filled from the
        // quote, using jrjsj when positive and now otherwise, scaled by priceTimes. Positions with
        // no matching quote keep their earlier profit text.
        if (stocks == null || stocks.size() < 1) return;
        for (PositionInfo p : positions) {
            for (StockInfo item : stocks) {
                if (item != null && p != null && !StringUtils.isEmpty(p.hydm) &&
                        !StringUtils.isEmpty(item.zqdm) && TextUtils.equals(p.hydm, item.zqdm)) {
                    //计算盈亏
                    if (!StringUtils.isEmpty(p.nowPrice)) {
                        p.nowPrice = p.nowPrice;
                    } else {
                        if (item.jrjsj > 0) {
                            p.nowPrice = DecimalUtil.formatFloatScaled(item.jrjsj, item.priceTimes, item.priceTimes);
                        } else {
                            p.nowPrice = DecimalUtil.formatFloatScaled(item.now, item.priceTimes, item.priceTimes);
                        }
                    }
                    //盈亏公式计算
                    try {
                        // Call profit is (now − cost) × quantity × VOLUNIT; put profit is (|cost|
                        // − now) × quantity × VOLUNIT, rounded half up to two places. Example: a
                        // call with cost 0.2000, now 0.2500, quantity 3 and VOLUNIT 10000 gives
                        // 0.05 × 3 × 10000 = 1500.0. A put with cost 0.3000, now 0.2500 and
                        // quantity 2 gives 1000.0. A value that fails to parse leaves fdyk as it
                        // was.
                        double dd = 0;
                        if (p.type == 0) {  // 认购
                            dd = (Double.parseDouble(p.nowPrice) - Double.parseDouble(p.CBJ)) * Integer.parseInt(p.num) * item.VOLUNIT;
                        } else {  // 认沽
                            dd = (Math.abs(Double.parseDouble(p.CBJ)) - Double.parseDouble(p.nowPrice)) * Integer.parseInt(p.num) * item.VOLUNIT;
                        }
                        p.fdyk = String.valueOf(new BigDecimal(dd).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The total skips positions whose profit text is empty or fails StringUtils.isNumeric.
        floatingProfit = 0;
        for (PositionInfo p : positions) {
            if (p != null && (!StringUtils.isEmpty(p.fdyk)) && StringUtils.isNumeric(p.fdyk)) {
                floatingProfit += Double.parseDouble(p.fdyk);
            }
        }

        int i = 0;
        // The total always goes into row 1, whatever its label, so the config has to list the
        // floating-profit row second, and valueTexts must hold at least two values. All rows are
        // then rewritten, using the red/blue rule for the floating-profit label.
        valueTexts.set(1, "" + new BigDecimal(floatingProfit).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
        for (TextView txt : labelViews) {
            if (labelNames.get(i).contains("浮动盈亏")) { // 合计盈亏的颜色取决于盈亏正负
                int color;
                if (!TextUtils.isEmpty(valueTexts.get(i)) && !valueTexts.get(i).contains("-")) {
                    color = getResources().getColor(R.color.text_red);
                } else {
                    color = getResources().getColor(R.color.text_blue);
                }
                valueViews.get(i).setTextColor(color);
            }
            labelViews.get(i).setText(labelNames.get(i));
            valueViews.get(i).setText(valueTexts.get(i));
            i++;
        }
    }

    //加载侧边栏目
    private void showMenu() {
        // Rebuilds the side menu from menuTitles. With no titles it returns before removing views,
        // so the previous menu stays. Each item gets its position as view id, the last item's
        // divider is hidden, and its click handler routes by title text.
        if (menuTitles == null || menuTitles.size() < 1) return;
        ll_content.removeAllViews();
        int index = 0;
        for (String s : menuTitles) {
            View v = LayoutInflater.from(context).inflate(R.layout.ql_item_trade, null);
            v.setId(index);
            if (index == menuTitles.size() - 1) {
                View divide = v.findViewById(R.id.divide);
                divide.setVisibility(View.GONE);
            }
            TextView tv_name = v.findViewById(R.id.tv_name);
            tv_name.setText(s);
            View rl_item = v.findViewById(R.id.rl_item);
            rl_item.setOnClickListener(new MenuClickListener(s));
            ll_content.addView(v);
            index++;
        }
    }

    //加载交易配置
    private void loadTradeConfig() {
        // Reads three sections from the trade ini, fetched again on each refresh because
        // refreshAccountInfo nulls ini first. Menu entries c1..cn give a title and a code from
        // comma fields 1 and 3. Page entries give a label name and a field key: the index-3 comma
        // field is split on ':' and the part at index 1 is parsed. Risk entries give
        // riskDegreeKey. The label and key lists are cleared first so repeated calls do not
        // append. Names are written to views at once where a view exists; extra names are kept for
        // the risk merge.
        DebugLog.logInfo("initConfigFile");
        if (ini == null) {
            ini = app.getTradeCfg();
        }
        menuTitles = new ArrayList<>();
        menuCodes = new ArrayList<>();
        labelNames.clear();
        keyCodes.clear();
        int menuNum = ini.getInt("opt_期权首页菜单", "cn", 0);
        for (int i = 0; i < menuNum; i++) {
            String cfgKey = "c" + (i + 1);
            String cfgValue = ini.getValue("opt_期权首页菜单", cfgKey, "");
            String title = StringUtils.getValueAtIndex(cfgValue, 1, ',');
            String code = StringUtils.getValueAtIndex(cfgValue, 3, ',');
            menuTitles.add(title);
            menuCodes.add(code);
        }
        int labelNum = ini.getInt("opt_首页", "cn", 0);
        for (int i = 0; i < labelNum; i++) {
            String cfgKey = "c" + (i + 1);
            String cfgValue = ini.getValue("opt_首页", cfgKey, "");
            String name = StringUtils.getValueAtIndex(cfgValue, 1, ',');
            labelNames.add(name);
            if (i < labelViews.size()) {
                labelViews.get(i).setText(name);
            }
            int key = StringUtils.parseIntAtIndex(StringUtils.getValueAtIndex(cfgValue, 3, ','), 1, ':');
            DebugLog.logInfo(TAG, "filedKey:" + key);
            keyCodes.add(Integer.valueOf(key));
        }
        int riskNum = ini.getInt("opt_实时风险度", "cn", 0);
        for (int i = 0; i < riskNum; i++) {
            String cfgKey = "c" + (i + 1);
            riskDegreeKey = StringUtils.parseIntAtIndex(
                    StringUtils.getValueAtIndex(ini.getValue("opt_实时风险度", cfgKey, ""), 3, ','), 1, ':');
        }
        showMenu();
    }

    /**
     * Clears all three static gates, so coming back does not repeat the contract chain, order
     * query or combination step. It also unregisters from the bus, detaches the trade handler and
     * stops the refresh timer.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterEventBus();
        isInitialLoad = false;
        needAssetQuery = false;
        needGroupRefresh = false;
        if (app.mTradeqqNet == null) {
            return;
        }
        app.mTradeqqNet.setHandler(null);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    //显示列表弹框
    private void showListDialog(List<ItemInfo> list) {
        // Lists with fewer than two items are not shown. Otherwise the dialog is shown and the
        // adapter gets the new list, so a dialog already open just has its contents replaced.
        if (list == null || list.isEmpty() || list.size() == 1) {
            return;
        }
        if (dlg_expire_remind.isShowing()) {
            adapter.setData(list);
        }
        dlg_expire_remind.show();
        adapter.setData(list);
    }

    private void initExpireDialog() {
        // Creates the reminder dialog and its adapter, dismissing any earlier dialog that is still
        // open. The dialog is not cancelable, so only its confirm button closes it.
        if (null != dlg_expire_remind && dlg_expire_remind.isShowing()) {
            dlg_expire_remind.dismiss();
            dlg_expire_remind = null;
        }
        dlg_expire_remind = new Dialog(getActivity(), R.style.dialog_translucent);
        dlg_expire_remind.setContentView(R.layout.dialog_item_expire_remind);
        dlg_expire_remind.setCancelable(false);
        listview = dlg_expire_remind.findViewById(R.id.listview);
        dlg_expire_remind.findViewById(R.id.tv_comfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg_expire_remind.dismiss();
            }
        });
        // The two callbacks must agree: getLeftViewType returns the layout id that convert then
        // compares with holder.layoutId. Title items use the notice title layout and all others
        // use the content layout, each showing bean.label.
        ItemViewTypeProvider typeProvider = new ItemViewTypeProvider<ItemInfo>() {
            @Override
            public int getRightViewType(int i, ItemInfo bean) {
                return bean.isTitle ? 1 : 2;
            }

            @Override
            public int getLeftViewType(int i, ItemInfo bean) {
                return bean.isTitle ? R.layout.ql_item_notice_title : R.layout.ql_item_opquery_content;
            }

            @Override
            public int getViewTypeCount() {
                return 2;
            }
        };
        adapter = new GenericListAdapter<ItemInfo>(getActivity(), typeProvider) {
            @Override
            protected void convert(ViewHolder holder, ItemInfo bean) {
                int layoutId = holder.layoutId;
                if (layoutId == R.layout.ql_item_notice_title) {
                    holder.setText(R.id.tv_notice_title, bean.label);
                } else if (layoutId == R.layout.ql_item_opquery_content) {
                    holder.setText(R.id.tv_label, bean.label);
                }
            }
        };
        listview.setAdapter(adapter);
    }

    private void startPeriodicRefresh() {
        // Starts at most one timer. The first run is immediate, and then every 15000 ms initBase
        // sends the position query from the timer thread; onPause cancels it.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    initBase();
                    DebugLog.logDebug(TAG, "run: send_146_218");
                }
            }, 0, 15 * 1000);
        }
    }

    /**
     * Tags carried on quote replies; handleResultMessage routes by them, so the two values must
     * differ.
     */
    private int positionPageId = 0x32;  // 持仓合约行情查询
    private int groupPageId = 0x33;  // 组合申报合约行情查询
    private List<GroupPositionInfo> groupPositions = new ArrayList<GroupPositionInfo>(); // 组合持仓列表

    /*设置fragment可视化的回调*/
    @Override
    public void onHiddenChanged(boolean hidden) {
        // Showing the fragment re-registers the bus and reloads the header, config and configured
        // queries; hiding only unregisters. The timer and one-time queries are left to onResume
        // and onPause.
        super.onHiddenChanged(hidden);
        if (!hidden) {
            registerEventBus();
            refreshAccountInfo();
        } else {
            unregisterEventBus();
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageParams param) {
        // Replies posted through EventBus are handled on the main thread by the same dispatcher as
        // handler messages.
        if (param.getMessage() != null) {
            handleResultMessage(param.getMessage());
        }
    }

    @Override
    public void onEvent(StatusEvent event) {
        // A type 3 status carrying "DisconnectQQSucceed" reloads account info, but only while the
        // fragment is visible and resumed.
        super.onEvent(event);
        switch (event.getType()) {
            case 3:
                if (event.getData() instanceof String) {
                    String flag = (String) event.getData();
                    if (TextUtils.equals("DisconnectQQSucceed", flag)) {
                        if (!isHidden()) {
                            if (isResumed) {
                                refreshAccountInfo();
                            }
                        }
                    }
                }
                break;
        }
    }

    private IniFile ini = null;

    //刷新账户信息
    private void refreshAccountInfo() {
        // Reloads the header and config and re-sends the configured queries. The broker icon is
        // looked up as a mipmap named "appicon_" plus qsdm and falls back to login_icon when
        // getIdentifier returns 0. ini is nulled first so loadTradeConfig fetches the config
        // again.
        if (app == null) {
            return;
        }
        ini = null;
        if (app.mBrokersInfo != null) {
            // 券商图标
            String icon = "appicon_" + app.mBrokersInfo.qsdm;
            int imgId = getResources().getIdentifier(icon, "mipmap", context.getPackageName());
            DebugLog.logInfo(TAG, "imgId:" + imgId);
            iv_icon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
        }
        loadTradeConfig();
        tv_customer.setText("欢迎您," + app.qqAccountInfo.mBasicInfo.NAME);
        tv_account.setText("账号:" + app.qqAccountInfo.mBasicInfo.ZJZH);
        loadMenuFunctions();
        requestSdxInfo();
    }

    /*按配置发起首页查询*/
    private void loadMenuFunctions() {
        // Sends the queries the config lists under "funcnum" and "funcN"; each entry gives a main
        // type and a sub type at comma positions 1 and 2. Four pairs are known: 146,221; 146,217;
        // 16,7; and 16,10. Any other pair is ignored, and a pair listed twice is sent twice.
        if (null == ini) {
            ini = app.getTradeCfg();
        }
        int num = ini.getInt("opt_首页", "funcnum", 0);
        for (int i = 0; i < num; i++) {
            String cfgValue = "func" + (i + 1);
            String fun = ini.getValue("opt_首页", cfgValue, "");
            int mainKey = StringUtils.parseIntAtIndex(fun, 1, ',');
            int subKey = StringUtils.parseIntAtIndex(fun, 2, ',');
            DebugLog.logInfo(TAG, "mainType:" + mainKey + " childType:" + subKey);
            if (mainKey == 146 && subKey == 221) {
                requestOptionHolding();
            }
            if (mainKey == 146 && subKey == 217) {
                requestCapitalInfo(false);
            }
            if (mainKey == 16 && subKey == 7) {
                requestHoldingList(false);
            }
            if (mainKey == 16 && subKey == 10) {
                requestDeliveryQuery();
            }
        }
    }

    private void showLastLoginInfo() {
        // Only for ini QSID 61: shows the login echo text when it is non-empty and the remind flag
        // is set. Either button clears the flag, so the dialog does not appear again until that
        // flag is set again.
        if (this.app.getQSIDFromMIniFile() == 61) {
            boolean isRemind = app.spUtils.getBoolean("isRemindLastLoginInfor", false);
            if (!StringUtils.isEmpty(app.echoInfo) && isRemind) {
                final DialogUtils dialog = new DialogUtils(context, "登录信息回显", app.echoInfo, null, true);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                dialog.setonClick(new IClickCallBack() {
                    @Override
                    public void onClickOk() {
                        dialog.dismiss();
                        app.spUtils.putBoolean("isRemindLastLoginInfor", false);
                    }

                    @Override
                    public void onClickCancel() {
                        dialog.dismiss();
                        app.spUtils.putBoolean("isRemindLastLoginInfor", false);
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Routes clicks on the header and shortcut views by view id.
        if (v.getId() == R.id.tv_manage) { // 资金账号管理
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 11);
            startActivity(intent);
        } else if (v.getId() == R.id.tv_order) { // 委托
            Intent intent = new Intent(getActivity(), SubMainActivity.class);
            intent.putExtra("sub_index", 4);
            // Before the order screen opens, a contract record with market 18 is saved as
            // encrypted JSON under "hyinfo".
            ZxStockInfo stock = new ZxStockInfo();
            stock.market = 18;
            PreferenceHelper.getInstance(context).putEncryptedString("hyinfo", new Gson().toJson(stock));
            startActivity(intent);
        } else if (v.getId() == R.id.tv_cancelOrder) { // 撤单
            Intent intent = new Intent(getActivity(), OptionsCancelActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.tv_position) { // 持仓
            Intent intent = new Intent(getActivity(), OptionsOpenActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.tv_lock) { // 锁定解锁
            Intent intent = new Intent(getActivity(), LockUnlockActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.tv_query) { // 查询
            Intent intent = new Intent(getActivity(), OptionsQueryActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.btn_unLogin) { // 退出交易登录
            // Logout: values are blanked, and the trade connections, heartbeat, reconnector and
            // task executor are stopped. isInitialLoad and needAssetQuery are re-armed, so the
            // next entry reruns the contract chain and order query. The host then switches to tab
            // 0 or finishes, and the reminder cache is cleared.
            if (valueViews != null) {
                for (TextView valueView : valueViews) {
                    if (valueView != null) {
                        valueView.setText("- - -");
                    }
                }
            }
            app.mTradeqqNet.closeAllConnections();
            app.mTradeqqNet.stopHeartbeat();
            app.isTradeLogin = false; // 标记交易登录状态为未登录
            isInitialLoad = true; //记录登出
            needAssetQuery = true;
            LoginManager.getInstance().clearLoginInfo();
            QqTradeReconnector.getInstance().stop();
            TaskExecutor.getInstance().shutdown();
            if (getActivity() instanceof QLMainActivity) {
                ((QLMainActivity) getActivity()).checkTab(0);
            } else if (getActivity() instanceof TradeActivity) {
                getActivity().finish(); // 关闭交易页面
            }
            ReminderManager.getInstance(getActivity()).clearCache();
        } else if (v.getId() == R.id.ll_zjxq) { //资金详情
            Intent intent = new Intent(getActivity(), MoneyDetailActivity.class);
            intent.putExtra("query_type", "opt_银衍资金表");
            intent.putExtra("is_stock", false);
            startActivity(intent);
        }
    }

    /*侧栏目点击事件*/
    class MenuClickListener implements View.OnClickListener {
        /**
         * Routes a menu title to its screen by substring, testing in order so the first match
         * wins; a title that matches no test does nothing.
         */
        String label;

        public MenuClickListener(String label) {
            this.label = label;
        }

        @Override
        public void onClick(View v) {
            if (label.contains("合并行权")) {  // 须放到行权之前;"合并行权"包含"行权"两个字
                startActivity(new Intent(getActivity(), HeBinExerciseActivity.class));
            } else if (label.contains("行权")) {
                startActivity(new Intent(getActivity(), ExerciseActivity.class));
            } else if (label.contains("银衍转账")) {
                openBankTransfer();
            } else if (label.contains("委托风格")) {
                Intent intent = new Intent(getActivity(), EntrustBtnStyleActivity.class);
                startActivityForResult(intent, 1);
            } else if (label.contains("修改交易密码")) {
                openTradePasswordModify();
            } else if (label.contains("修改口令密码")) {
                openPasswordModify();
            } else if (label.contains("修改资金密码")) {
                openFundPasswordModify();
            } else if (label.contains("委托设置")) {
                startActivity(new Intent(getActivity(), EntrustSetActivity.class));
            } else if (label.contains("组合申报")) {
                startActivity(new Intent(getActivity(), GroupDepositActivity.class));
            } else if (label.contains("风险等级对照表")) {
                openRiskTable();
            } else if (label.contains("投资者适当性评估")) {
                openRiskCheck();
            } else if (label.contains("电子签名约定书")) {
                openSignatureAgreement();
            } else if (label.contains("风险测评")) {
                openRiskEvaluation();
            } else if (label.contains("账户基础信息")) {
                openLianxunAccount();
            } else if (label.contains("适当性管理")) {
                openRiskManage();
            } else if (label.contains(getString(R.string.txt_sdx_dbsx))) {// 待办适当性
                openAnxinAgency();
            } else if (label.contains("修改预留信息")) {// 修改预留信息
                startActivityForResult(new Intent(getActivity(), CaiFuModifyYuLiuXinInfoActivity.class), 60);
            } else if (label.contains("买入额度申请")) {// 买入额度申请
                Intent intent = new Intent(getActivity(), PurchaseLimitApplicationActivity.class);
                startActivity(intent);
            }
        }
    }

    //银衍转账
    private void openBankTransfer() {
        // Opens the transfer screen with BankTrans_Stock set. This helper and several below start
        // through getActivity(), so they need an attached fragment.
        Intent intent = new Intent(getActivity(), QQTransferActivity.class);
        intent.putExtra("BankTrans_Stock", true);
        getActivity().startActivity(intent);
    }

    //修改口令密码
    private void openPasswordModify() {
        // The password screen is shared by three helpers; pwd_type picks the password kind,
        // following the mapping noted in openFundPasswordModify.
        Intent intent = new Intent(getActivity(), ModfiyPwdActivity.class);
        intent.putExtra("modfiy_pwd", true);
        intent.putExtra("pwd_type", 4);
        getActivity().startActivity(intent);
    }

    //修改资金密码
    private void openFundPasswordModify() {
        Intent intent = new Intent(getActivity(), ModfiyPwdActivity.class);
        intent.putExtra("modfiy_pwd", true);
        intent.putExtra("pwd_type", 2); //2 为修改资金密码，4 为修改口令密码  1 为修改交易密码
        getActivity().startActivity(intent);
    }

    //修改交易密码
    private void openTradePasswordModify() {
        Intent intent = new Intent(getActivity(), ModfiyPwdActivity.class);
        intent.putExtra("modfiy_pwd", true);
        intent.putExtra("pwd_type", 1);
        getActivity().startActivity(intent);
    }

    //电子签名约定书
    private void openSignatureAgreement() {
        try {
            Intent intent = new Intent(getActivity(),
                    OptElectronicSignatureAgreementActivity.class);
            intent.putExtra("is_stock", false);
            getActivity().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //风险测评
    private void openRiskEvaluation() {
        // Three paths by configValue. For 78 it reads QQBIniURL, defaulting to
        // "./QLSys/cyRisk.ql,1". A value not starting with http opens RiskCheckActivity, with
        // style set to the first character after the first comma: the default gives "1", and a
        // missing part also falls back to "1". An http value opens through an ACTION_VIEW intent.
        // For 13 it sends the risk info query with type "2"; any other value opens
        // RiskCheckActivity titled "风险测评".
        if (configValue == 78) {
            String iniUrl = app.gpAccountInfo.mBasicInfo.QQBIniURL;
            if (TextUtils.isEmpty(iniUrl)) {
                iniUrl = "./QLSys/cyRisk.ql,1";
            }
            if (!iniUrl.toLowerCase().startsWith("http") && !iniUrl.toLowerCase().startsWith("https")) {
                String style = "1"; //类型
                try {
                    String[] array = iniUrl.split(",");
                    style = array[1].substring(0, 1);
                    DebugLog.logDebug(TAG, "mutualInfoClick: " + style);
                } catch (Exception e) {
                    style = "1";
                }
                try {
                    Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("protical_index", style);
                    bundle.putInt("from_where", 1);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                //H5
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(iniUrl);
                intent.setData(content_url);
                startActivity(intent);
            }
        } else if (configValue == 13) {
            requestRiskInfo("2");
        } else {
            try {
                Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("from_where", 1);
                bundle.putString("paper_title", "风险测评");
                intent.putExtras(bundle);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //风险等级表
    private void openRiskTable() {
        Intent intent;
        intent = new Intent(getActivity(), SdxWebViewActivity.class);
        intent.putExtra("title", "风险等级对照表");
        intent.putExtra("ini_url", getString(R.string.feng_xian_url));
        startActivity(intent);
    }

    //账户基础信息
    private void openLianxunAccount() {
        Bundle bundle = new Bundle();
        bundle.putInt("from_where", 1);
        Intent intent = new Intent(getActivity(), LianXunAccountInfoActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    //适当性管理
    private void openRiskManage() {
        Intent intent;
        try {
            intent = new Intent(getActivity(), XiNanSDXManageActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("from_where", 1);
            bundle.putString("title_name", "适当性管理");
            intent.putExtras(bundle);
            getActivity().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //投资者适当性评估
    private void openRiskCheck() {
        Intent intent;
        try {
            intent = new Intent(getActivity(), RiskCheckActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("from_where", 1);
            intent.putExtras(bundle);
            getActivity().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //待办适当性
    private void openAnxinAgency() {
        Intent intent;
        intent = new Intent(getActivity(), AnXinAgencyActivity.class);
        intent.putExtra("from_where", "from_qq");
        intent.putExtra("token_flag", "1");
        intent.putExtra("title", getString(R.string.txt_sdx_dbsx));
        startActivity(intent);
    }

    private void requestSdxInfo() {
        // Sends RequestBuilder.sendSdxCancel with the account and password when a trade connection
        // exists; it runs on each refreshAccountInfo.
        if (app != null && app.mTradeqqNet != null) {
            app.mTradeqqNet.setHandler(handler);
            SdxInfo sdxInfo = new SdxInfo();
            sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
            sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
            RequestBuilder.sendSdxCancel(app.mTradeqqNet, sdxInfo);
        }
    }

    private void requestRiskInfo(String type) {
        // Shows loading, then sends the extra query of the given type; the next what == 100 reply
        // dismisses the loading view. No connection check is made.
        showLoading(getString(R.string.loading));
        app.mTradeqqNet.setHandler(handler);
        RequestBuilder.sendExtraQuery(app.mTradeqqNet, app.qqAccountInfo.mBasicInfo.ZJZH,
                app.qqAccountInfo.mBasicInfo.PassWord, type);
    }

    private void checkRiskTip(String rt_degree) { //用于风险度提示
        // Shows the over-100% warning at most once a day, and the stored date defaults to today.
        // Trace: on day 1, "105.3%" parses to 105.3; the date matches and tip is false, so the
        // warning shows and tip and the date are saved, and later checks that day see tip true. On
        // day 2 the stored date differs, so the warning shows again and only the date is updated.
        // Non-numeric text throws NumberFormatException to the caller.
        int date = PreferenceHelper.getInstance(context).getIntWithDefault("ssfxd_tip_date", Integer.parseInt(DateUtils.getTodayString()));
        boolean tip = PreferenceHelper.getInstance(context).getBoolean("ssfxd_tip");
        float rt_degree_value = 0f;
        if (!TextUtils.isEmpty(rt_degree)) {
            if (rt_degree.contains("%")) {
                rt_degree_value = Float.parseFloat(rt_degree.substring(0, rt_degree.length() - 1));
            } else {
                rt_degree_value = Float.parseFloat(rt_degree);
            }
            DebugLog.logInfo(TAG, "实时风险度===" + rt_degree_value);
        }
        if (date != Integer.parseInt(DateUtils.getTodayString())) { //记录的时间不是今天
            if (rt_degree_value > 100) {//默认一天提醒一次
                showMessageDialog("您的实时风险度已经超过100%,将会有强制平仓风险!请及时平仓或者增加保证金!");
                PreferenceHelper.getInstance(context).putInt("ssfxd_tip_date", Integer.parseInt(DateUtils.getTodayString()));
            }
        } else {
            if (!tip) {//当天还没提醒过
                if (rt_degree_value > 100) {
                    showMessageDialog("您的实时风险度已经超过100%,将会有强制平仓风险!请及时平仓或者增加保证金!");
                    PreferenceHelper.getInstance(context).putBoolean("ssfxd_tip", true);
                    PreferenceHelper.getInstance(context).putInt("ssfxd_tip_date", Integer.parseInt(DateUtils.getTodayString()));
                }
            }
        }
    }
}
