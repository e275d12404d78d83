/*
 * Shows the stock trading home screen for a logged-in stock account: a header with broker icon and
 * customer name, four asset figures, a menu built from the trade config, and shortcuts to the buy,
 * sell, position, withdraw and query screens. Each time the screen becomes visible, initBase
 * rereads the trade config, rebuilds the labels and menu rows, and sends the account requests the
 * config lists. Replies reach handleResultMessage through the MessageParams event, where they fill
 * the figures and cache up to three position records in encrypted preferences. While resumed, a
 * runnable repeats the account request every three seconds, and onPause stops it. Login flags,
 * buy/sell mode flags, account data and the menu live on the shared app object, which this
 * fragment both reads and writes.
 */
package app.trade.stock;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.home.TradeTabFragment;
import trade.protocol.RecordSet;
import trade.protocol.RequestBuilder;
import app.trade.reconnect.GpTradeReconnector;

import com.sellalia.utils.StringUtils;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.app.StatusEvent;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.base.MessageParams;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.StockBaseBean;
import com.sellalia.common.bean.StockPos;
import com.sellalia.common.bean.StockPosition;
import com.sellalia.common.bean.TMenu;
import com.sellalia.common.bean.TypeTmenu;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.main._new.activity.QLMainActivity;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.OptElectronicSignatureAgreementActivity;
import com.sellalia.main.activity.SdxWebViewActivity;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.options.activity.GPTransferActivity;
import com.sellalia.options.activity.ModfiyPwdActivity;
import com.sellalia.options.activity.MoneyDetailActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.stock.activity.StockOpenActivity;
import com.sellalia.stock.activity.StockQueryActivity;
import com.sellalia.stock.activity.StockWithdrawActivity;
import com.sellalia.ui.anxin.sdx.AnXinAgencyActivity;
import com.sellalia.ui.lianxun.sdx.LianXunAccountInfoActivity;
import com.sellalia.utils.AesUtil;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Md5Util;
import com.sellalia.utils.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * <pre>
 *     desc   : 股票交易首页
 * </pre>
 */

public class StockTradeFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = StockTradeFragment.class.getSimpleName();

    private ImageView iconView;//图标
    private TextView customerText;//客户信息
    private TextView accountText;//客户账号信息
    private TextView accountManageText;//账号管理

    /**
     * Filled in on-screen order by findViews; loadMainMenuConfig writes the i-th configured label
     * text into the i-th view.
     */
    private List<TextView> labelViews = new ArrayList<>();//4个统计指标标签

    private TextView totalAssetText; // 总资产
    private TextView marketValueText; // 总市值
    private TextView availableFundsText; // 资金余额
    private TextView floatPnlText; // 浮动盈亏

    /**
     * Cached trade configuration; initBase sets it to null so that every loader fetches it again
     * from app.getTradeCfg on the next pass.
     */
    private IniFile tradeCfg;//交易配置文件
    private LinearLayout contentLayout;//主菜单布局

    private TextView buyText;//买入
    private TextView sellText;//卖出
    private Button logoutButton;//退出

    private TextView positionText;//持仓
    private TextView withdrawText;//撤单
    private TextView queryText;//查询

    private LinearLayout moneyDetailLayout;

    /**
     * Parallel to menuCodes: index i of both lists comes from the same config entry c(i+1).
     */
    private ArrayList<String> menuNames;//菜单名称
    private ArrayList<String> menuCodes;//菜单代码
    /**
     * The k-th key in this list fills the k-th figure in updateAssetSummary, in the order of total
     * assets, floating profit, market value and available funds.
     */
    private List<Integer> mainFieldKeys = new ArrayList<>();//4个指标 ： 总资产、动态盈亏、总市值、可用资金
    /**
     * updatePositions reads indexes 0 to 5, so the position-funds section must supply at least six
     * entries.
     */
    private List<Integer> positionFieldKeys = new ArrayList<>();

    /**
     * Rebuilt from each account reply; its size of 1, 2 or 3 decides which of the three preference
     * keys and intent extras get filled.
     */
    private List<StockPosition> positions = new ArrayList<>();
    private StockPosition currentPosition;

    /**
     * Click handler for the menu rows. The row title is matched by substring against fixed labels
     * in the order listed, the first match wins, and a title that matches none of them does
     * nothing.
     */
    class ItemClickListener implements View.OnClickListener {
        String itemTitle;

        public ItemClickListener(String title) {
            itemTitle = title;
        }

        @Override
        public void onClick(View v) {
            if (itemTitle.contains("银证转账")) {
                openBankTransfer();
            } else if (itemTitle.contains("修改交易密码")) {
                openModifyTradePwd();
            } else if (itemTitle.contains("修改口令密码")) {
                openModifyEntrustPwd();
            } else if (itemTitle.contains("修改资金密码")) {
                openModifyFundPwd();
            } else if (itemTitle.contains("风险等级对照表")) {
                openRiskLevelTable();
            } else if (itemTitle.contains("投资者适当性评估")) {
                openInvestorAssessment();
            } else if (itemTitle.contains("电子签名约定书")) {
                openSignatureAgreement();
            } else if (itemTitle.contains("风险测评")) {
                openRiskTest();
            } else if (itemTitle.contains("账户基础信息")) {
                openAccountInfo();
            } else if (itemTitle.contains("待办事项")) {
                openPendingTasks();
            }
        }
    }

    private void openPendingTasks() {
        Intent intent = new Intent(getActivity(), AnXinAgencyActivity.class);
        intent.putExtra("from_where", "from_gp");
        intent.putExtra("token_flag", "1");
        intent.putExtra("title", getString(R.string.txt_sdx_dbsx));
        startActivity(intent);
    }

    /**
     * Sends from_where as the int 2 inside a Bundle, while the web-view screens receive from_where
     * as a string extra.
     */
    private void openAccountInfo() {
        Bundle bundle = new Bundle();
        bundle.putInt("from_where", 2);
        Intent intent = new Intent(getActivity(), LianXunAccountInfoActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * The page address comes from the feng_xian_url string resource.
     */
    private void openRiskLevelTable() {
        Intent intent = new Intent(getActivity(), SdxWebViewActivity.class);
        intent.putExtra("title", "风险等级对照表");
        intent.putExtra("ini_url", getString(R.string.feng_xian_url));
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_account) {
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 11);
            requireActivity().startActivity(intent);
        } else if (id == R.id.tv_trade_buy) {
            // Buy, and sell and the other shortcuts in new-page mode, save the first menu stock
            // and then open tab 4 of SubMainActivity. second_sub_index picks the sub-page: 0 buy,
            // 1 sell, 2 position, 3 withdraw, 4 query.
            saveFirstMenuStock();
            // These global flags tell the trade screen which side and which mode to open in; buy
            // sets both to true.
            app.isPurchase = true;
            app.isMarket = true;
            Intent intent = new Intent(getActivity(), SubMainActivity.class);
            intent.putExtra("second_sub_index",0);
            intent.putExtra("sub_index", 4);
            requireActivity().startActivity(intent);
        } else if (id == R.id.tv_trade_sell) {
            saveFirstMenuStock();
            // Sell is isPurchase=false in both trade-screen modes. In SubMain mode isMarket is
            // true; otherwise it is false.
            if (app.mConfigInfo.getGuPiaoNewPageEnabled()) {
                app.isPurchase = false;
                app.isMarket = true;
            } else {
                app.isPurchase = false;
                app.isMarket = false;
            }
            Intent intent = new Intent(getActivity(), SubMainActivity.class);
            intent.putExtra("second_sub_index", 1);
            intent.putExtra("sub_index", 4);
            requireActivity().startActivity(intent);
        } else if (id == R.id.btn_stock_out) {
            // Clearing isGpLogin first makes any later initBase return early. Pending requests,
            // reconnect retries and the periodic reconnect are then stopped.
            app.isGpLogin = false;
            app.mTradegpNet.cancelPending();
            //取消断线重连
            GpTradeReconnector.getInstance().cancelTimer();
            //停止定时连接交易行情Gp
            GpTradeReconnector.getInstance().stop();
            // With no other trade login active, the user leaves the trade area: the main activity
            // switches to tab 0, or a standalone TradeActivity finishes. Otherwise the parent tab
            // host is reset to tab 0 and rebuilt.
            if (!app.isTradeLogin) {
                if (getActivity() instanceof QLMainActivity) {
                    ((QLMainActivity) getActivity()).checkTab(0);
                } else if (getActivity() instanceof TradeActivity) {
                    getActivity().finish();
                }
            } else {
                if (getParentFragment() instanceof TradeTabFragment) {
                    ((TradeTabFragment) getParentFragment()).selectedTab = 0;
                    ((TradeTabFragment) getParentFragment()).initBase();
                }
            }
        } else if (id == R.id.tv_position) {
            if (app.mConfigInfo.getGuPiaoNewPageEnabled()) {
                saveFirstMenuStock();
                Intent intent = new Intent(getActivity(), SubMainActivity.class);
                intent.putExtra("second_sub_index",2);
                intent.putExtra("sub_index", 4);
                intent.putExtra("is_stock",true);
                requireActivity().startActivity(intent);
            } else {
                // Legacy position screen. Records are passed by index: 0 under the main key, 1
                // under the US key and 2 under the HK key. With zero records, or more than three,
                // the bundle stays empty.
                Intent intent1 = new Intent(getActivity(), StockOpenActivity.class);
                Bundle bundle = new Bundle();
                if (1 == positions.size()) {
                    bundle.putSerializable("TradeStock_Stock", positions.get(0));
                } else if (2 == positions.size()) {
                    bundle.putSerializable("TradeStock_Stock", positions.get(0));
                    bundle.putSerializable("TradeStock_Stock_US", positions.get(1));
                } else if (3 == positions.size()) {
                    bundle.putSerializable("TradeStock_Stock", positions.get(0));
                    bundle.putSerializable("TradeStock_Stock_US", positions.get(1));
                    bundle.putSerializable("TradeStock_Stock_HK", positions.get(2));
                }
                intent1.putExtras(bundle);
                startActivity(intent1);
            }
        } else if (id == R.id.tv_chedan) {
            // Withdraw and query use the same split as positions: new-page mode goes through
            // SubMainActivity, otherwise the standalone screen opens.
            if (app.mConfigInfo.getGuPiaoNewPageEnabled()) {
                saveFirstMenuStock();
                Intent intent = new Intent(getActivity(), SubMainActivity.class);
                intent.putExtra("second_sub_index", 3);
                intent.putExtra("sub_index", 4);
                requireActivity().startActivity(intent);
            } else {
                startActivity(new Intent(getActivity(), StockWithdrawActivity.class));
            }
        } else if (id == R.id.tv_query) {
            if (app.mConfigInfo.getGuPiaoNewPageEnabled()) {
                saveFirstMenuStock();
                Intent intent = new Intent(getActivity(), SubMainActivity.class);
                intent.putExtra("second_sub_index",4);
                intent.putExtra("sub_index", 4);
                requireActivity().startActivity(intent);
            } else {
                startActivity(new Intent(getActivity(), StockQueryActivity.class));
            }
        } else if (id == R.id.ll_zjxq) {
            // Funds detail opens the same way in both page modes.
            Intent intent = new Intent(getActivity(), MoneyDetailActivity.class);
            intent.putExtra("query_type", "tra_资金信息详情");
            intent.putExtra("is_stock", true);
            startActivity(intent);
        }
    }

    /**
     * 保存第一个菜单
     */
    private void saveFirstMenuStock() {
        // Falls back to the menu JSON cached under txbj_menu when the in-memory menu is missing or
        // empty. The cached copy is adopted only if it holds at least one entry.
        if (app.mTMenu == null || app.mTMenu.menuList.size() == 0) {
            String menuJson = app.spUtils.getString2("txbj_menu");
            TMenu data = new Gson().fromJson(menuJson, TMenu.class);
            if (data != null && data.menuList.size() > 0) {
                app.mTMenu = data;
            }
        }
        // With an empty menu nothing is written, so hyinfo keeps its previous value.
        if (app.mTMenu.menuList.size() <= 0) {
            return;
        }
        //保存第一个菜单
        TypeTmenu tmenu = app.mTMenu.menuList.get(0);
        // The first menu entry becomes a ZxStockInfo (name, market, code), stored as encrypted
        // JSON under hyinfo before the trade screen opens.
        ZxStockInfo info = new ZxStockInfo();
        info.name = tmenu.name;
        info.market = tmenu.market;
        info.zqdm = tmenu.code;
        PreferenceHelper.getInstance(context).putEncryptedString("hyinfo", new Gson().toJson(info));
    }

    @Override
    public void onEvent(StatusEvent statusEvent) {
        super.onEvent(statusEvent);
        // A type 3 status carrying the string DisconnectGPSucceed triggers a reload only while the
        // fragment is shown and resumed. Hidden or paused instances reload later through
        // onHiddenChanged or onResume.
        if (3 == statusEvent.getType()
                && statusEvent.getData() instanceof String
                && TextUtils.equals("DisconnectGPSucceed", (String) statusEvent.getData())) {
            if (!isHidden() && isResumed) {
                initBase();
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_trade_stock;
    }

    @Override
    public void initAdapter() {
        if (app.mConfigInfo.getGuPiaoNewPageEnabled()) {
            buyText.setText("买入");
            sellText.setText("卖出");
        }

        // For broker ids 3002 and 3001 the sell shortcut is hidden.
        if (app.mConfigInfo.getQsId() == 3002 || app.mConfigInfo.getQsId() == 3001){
            sellText.setVisibility(View.GONE);
        }
    }

    @Override
    public void findViews() {
        iconView = rootView.findViewById(R.id.iv_icon);
        customerText = rootView.findViewById(R.id.tv_customer);
        accountText = rootView.findViewById(R.id.tv_khh);
        customerText = rootView.findViewById(R.id.tv_customer);

        accountManageText = rootView.findViewById(R.id.tv_account);
        accountManageText.setOnClickListener(this);
        TextView textView1 = rootView.findViewById(R.id.tv_label);
        TextView textView2 = rootView.findViewById(R.id.tv_label2);
        TextView textView3 = rootView.findViewById(R.id.tv_label3);
        TextView textView4 = rootView.findViewById(R.id.tv_label4);
        // Added in on-screen order so that config entry c1 lands in the first label.
        labelViews.add(textView1);
        labelViews.add(textView2);
        labelViews.add(textView3);
        labelViews.add(textView4);

        totalAssetText = rootView.findViewById(R.id.tv_zzc);
        marketValueText = rootView.findViewById(R.id.tv_zsz);
        availableFundsText = rootView.findViewById(R.id.tv_kequ);
        floatPnlText = rootView.findViewById(R.id.tv_fdyk);

        buyText = rootView.findViewById(R.id.tv_trade_buy);
        buyText.setOnClickListener(this);
        sellText = rootView.findViewById(R.id.tv_trade_sell);
        sellText.setOnClickListener(this);
        logoutButton = rootView.findViewById(R.id.btn_stock_out);
        logoutButton.setOnClickListener(this);
        positionText = rootView.findViewById(R.id.tv_position);
        positionText.setOnClickListener(this);
        withdrawText = rootView.findViewById(R.id.tv_chedan);
        withdrawText.setOnClickListener(this);
        queryText = rootView.findViewById(R.id.tv_query);
        queryText.setOnClickListener(this);

        contentLayout = rootView.findViewById(R.id.ll_content);

        moneyDetailLayout = rootView.findViewById(R.id.ll_zjxq);
        moneyDetailLayout.setOnClickListener(this);
    }

    /**
     * Rebuilds the screen from the shared login state. It does nothing unless the stock account is
     * logged in, and this is how logout stops later reloads.
     */
    public void initBase() {
        if (app == null || !app.isGpLogin){
            return;
        }

        //显示登录信息
        tradeCfg = null;//界面切换，重新加载文件
        if (app.mBrokersInfo != null) {
            String imgName = "appicon_" + app.mBrokersInfo.qsdm;
            // getIdentifier returns 0 when no mipmap named appicon_ plus the broker code exists,
            // and then the default login icon is shown.
            int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
            DebugLog.i(TAG, "imgId:" + imgId);
            iconView.setImageResource(imgId != 0 ? imgId : R.mipmap.login_icon);
        }
        // Labels and field keys are loaded before loadFunctionConfigs sends its requests, so
        // mainFieldKeys is filled by the time a reply reaches updateAssetSummary.
        loadMainMenuConfig();
        customerText.setText("欢迎您," + app.gpAccountInfo.mBasicInfo.NAME);
        accountText.setText("账号:" + app.gpAccountInfo.mBasicInfo.ZJZH);

        loadFunctionConfigs();
    }

    /**
     * 总资产, 浮动盈亏, 总市值, 可用资金
     *
     * @param result result
     */
    private void updateAssetSummary(RecordSet result) {
        if (getActivity() == null) {
            return;
        }

        // position counts through mainFieldKeys. Keys beyond the fourth are read and logged but
        // not shown.
        int position = 0;
        for (Integer key : mainFieldKeys) {
            String value = result.getText(key);
            DebugLog.i(TAG, "key:" + key + " value:" + value);
            if (position == 0) {//总资产
                this.totalAssetText.setText(TextUtils.isEmpty(value) ? "" : value.toString());
            } else if (position == 1) {//浮动盈亏
                // Floating profit defaults to 0.0. It is blue when empty or when it contains a
                // minus sign, and red otherwise: -12.50 shows blue, 3.20 shows red.
                this.floatPnlText.setText(TextUtils.isEmpty(value) ? "0.0" : value.toString());
                int color = TextUtils.isEmpty(value) || value.contains("-") ? getResources().getColor(R.color.text_blue) : getResources().getColor(R.color.text_red);
                this.floatPnlText.setTextColor(color);
            } else if (position == 2) {//总市值
                this.marketValueText.setText(TextUtils.isEmpty(value) ? "" : value.toString());
            } else if (position == 3) {
                // The fourth figure gets the same sign-based color, with 0.00% as its empty
                // default.
                this.availableFundsText.setText(TextUtils.isEmpty(value) ? "0.00%" : value.toString());
                int color = TextUtils.isEmpty(value) || value.contains("-") ? getResources().getColor(R.color.text_blue) : getResources().getColor(R.color.text_red);
                this.availableFundsText.setTextColor(color);
            }
            position++;
        }

        //持仓资金
        updatePositions(result);
    }

    /**
     * 更新持仓
     *
     * @param queryResult queryResult
     */
    private void updatePositions(RecordSet queryResult) {
        if (getActivity() == null) {
            return;
        }
        // Field keys are loaded first. The list is then cleared so that it holds only this reply's
        // records.
        loadPositionFieldKeys();
        positions.clear();
        int count = queryResult.getRecordCount();
        DebugLog.i(TAG, "recNum:" + count);
        for (int i = 0; i < count; i++) {
            // moveToRecord selects the row that the following getText calls read, so each
            // StockPosition comes from a single record. Keys 0 to 5 map in a fixed order onto the
            // six fields.
            queryResult.moveToRecord(i);
            currentPosition = new StockPosition();
            currentPosition.zzc = queryResult.getText(positionFieldKeys.get(0));//总资产
            currentPosition.zyk = queryResult.getText(positionFieldKeys.get(1));//总盈亏
            currentPosition.zsz = queryResult.getText(positionFieldKeys.get(2));//总市值
            currentPosition.kqzj = queryResult.getText(positionFieldKeys.get(3));//可取资金
            currentPosition.kyzj = queryResult.getText(positionFieldKeys.get(4));//可用资金
            currentPosition.fdyk = queryResult.getText(positionFieldKeys.get(5));//浮动盈亏
            positions.add(currentPosition);
        }
        //保存所有持仓，用于点击跳转持仓页面
        saveStockPositions();
    }

    /**
     * 保存所有持仓，用于点击跳转持仓页面
     */
    private void saveStockPositions() {
        // All three keys are cleared first so that a shorter reply leaves no stale entry. With two
        // records only the main and US keys are filled and HK stays empty; with none, or more than
        // three, all three stay empty.
        PreferenceHelper.getInstance(getContext()).putEncryptedString("TradeStock_Stock", "");
        PreferenceHelper.getInstance(getContext()).putEncryptedString("TradeStock_Stock_US", "");
        PreferenceHelper.getInstance(getContext()).putEncryptedString("TradeStock_Stock_HK", "");
        if (1 == positions.size()) {
            PreferenceHelper.getInstance(getContext()).putEncryptedString("TradeStock_Stock", new Gson().toJson(positions.get(0)));
        } else if (2 == positions.size()) {
            PreferenceHelper.getInstance(getContext()).putEncryptedString("TradeStock_Stock", new Gson().toJson(positions.get(0)));
            PreferenceHelper.getInstance(getContext()).putEncryptedString("TradeStock_Stock_US", new Gson().toJson(positions.get(1)));
        } else if (3 == positions.size()) {
            PreferenceHelper.getInstance(getContext()).putEncryptedString("TradeStock_Stock", new Gson().toJson(positions.get(0)));
            PreferenceHelper.getInstance(getContext()).putEncryptedString("TradeStock_Stock_US", new Gson().toJson(positions.get(1)));
            PreferenceHelper.getInstance(getContext()).putEncryptedString("TradeStock_Stock_HK", new Gson().toJson(positions.get(2)));
        }
    }

    private void loadFunctionConfigs() {
        //读取交易配置文件
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }

        // Entries func1 to funcN each hold comma-separated numbers, and the values at positions 1
        // and 2 are compared. Matching entries send their request with no loading dialog. Two
        // entries with the same pair send that request twice.
        int count = tradeCfg.getInt("tra_首页", "funcnum", 0);
        for (int i = 0; i < count; i++) {//功能配置
            String valueStr = tradeCfg.getValue("tra_首页", "func" + (i + 1), "");
            int mainType = StringUtils.parseIntAtIndex(valueStr, 1, ',');
            int childType = StringUtils.parseIntAtIndex(valueStr, 2, ',');
            DebugLog.i(TAG, "mainType:" + mainType + " childType:" + childType);
            if (mainType == 146 && childType == 10) {
                //查询持仓资金
                requestPositions(false);
            }
            if (mainType == 146 && childType == 2) {
                //发送146_2请求
                requestAccountBase(false);
            }
        }
    }

    /**
     * 打开风险测评
     */
    private void openRiskTest() {
        // configValue selects the flow. For 78, the test address comes from the account's
        // QQBIniURL, with a fixed local path used when that is empty.
        int qsid = configValue;
        if (qsid == 78) {
            String testUrl = app.gpAccountInfo.mBasicInfo.QQBIniURL;
            if (TextUtils.isEmpty(testUrl)) {
                testUrl = "./QLSys/cyRisk.ql,1";
            }
            // Web addresses open in an external app through ACTION_VIEW. Any other value is read
            // as path,index.
            if (testUrl.toLowerCase().startsWith("http")
                    || testUrl.toLowerCase().startsWith("https")) {
                Intent intent1 = new Intent();
                intent1.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(testUrl);
                intent1.setData(content_url);
                startActivity(intent1);
            } else {
                String protocols = "";
                try {
                    // The protocol index is the first character after the first comma: the
                    // fallback ./QLSys/cyRisk.ql,1 gives 1. If there is no comma, or nothing after
                    // it, the lookup throws and 1 is used.
                    String[] split = testUrl.split(",");
                    protocols = split[1].substring(0, 1);
                    DebugLog.d(TAG, "mutualInfoClick: " + protocols);
                } catch (Exception e) {
                    protocols = "1";
                }
                try {
                    Intent intent1 = new Intent(getActivity(), RiskCheckActivity.class);
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("protical_index", protocols);
                    bundle1.putInt("from_where", 2);
                    intent1.putExtras(bundle1);
                    startActivityForResult(intent1, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Broker id 13 sends a server query of type 2 with a loading dialog instead of opening
            // the questionnaire.
            if (app.mConfigInfo.getQsId() == 13) {
                requestRiskQuery("2");
            } else {
                try {
                    Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("from_where", 2);

                    bundle.putString("paper_title", "风险测评");
                    intent.putExtras(bundle);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 打开投资者适当性评估
     */
    private void openInvestorAssessment() {
        try {
            Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("from_where", 2);
            intent.putExtras(bundle);
            getActivity().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 打开电子签名约定
     */
    private void openSignatureAgreement() {
        try {
            Intent intent = new Intent(getActivity(), OptElectronicSignatureAgreementActivity.class);
            intent.putExtra("is_stock", true);
            getActivity().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 查询风险等级
     */
    private void requestRiskQuery(String requestType) {
        // The dialog stays until handleResultMessage, which dismisses it on any incoming message.
        showLoading(getString(R.string.loading));
        app.mTradeqqNet.setHandler(handler);
        RequestBuilder.sendExtraQuery(app.mTradegpNet, app.qqAccountInfo.mBasicInfo.ZJZH, app.qqAccountInfo.mBasicInfo.PassWord, requestType);
    }


    @Override
    public void handleResultMessage(Message msg) {
        // Every message first closes the loading dialog. Only what 100 is handled, and arg1 picks
        // the reply kind.
        dismissLoading();
        if (msg.what == 100) {
            DebugLog.i(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
            if (msg.arg1 == 2) {
                dismissLoading();
                // arg1 2 with a RecordSet payload updates the four figures and then the position
                // cache.
                if (msg.obj instanceof RecordSet) {
                    RecordSet result = (RecordSet) msg.obj;
                    updateAssetSummary(result);
                }
            } else if (msg.arg1 == 152) {
                dismissLoading();
                // Field 1865 is read as the access token. It is put into JSON with the account
                // number and AES-encrypted, and the MD5 of the ciphertext serves as the check
                // value.
                String accessToken = ((RecordSet) msg.obj).getText(1865);
                JSONObject json = new JSONObject();
                try {
                    json.put("accessToken", accessToken);
                    json.put("acctCode", app.gpAccountInfo.mBasicInfo.ZJZH);
                    String encipheredData = AesUtil.encrypt(json.toString());
                    String validToken = Md5Util.md5(encipheredData);
                    // Both values travel in TOKEN_VALUE, and the page address comes from the stock
                    // risk assessment setting. If encryption throws, the error is only logged and
                    // no page opens.
                    String tokenValue = String.format(Locale.getDefault(), "ENCRYTP_TOKEN=%s&VALIDATE_TOKEN=%s", encipheredData, validToken);
                    //跳转到落地页
                    Intent intent = new Intent(getActivity(), SdxWebViewActivity.class);
                    intent.putExtra("from_where", "from_gp");
                    intent.putExtra("title", getString(R.string.txt_rise_check));
                    intent.putExtra("TOKEN_VALUE", tokenValue);
                    intent.putExtra("ini_url", app.mConfigInfo.getStockRiskAssessment());
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Asks for records from start 0, market 0, up to 50 at a time. The handler is set before
     * sending so the reply is routed here, and isAutoRequest only controls the loading dialog.
     * Returns quietly when the stock connection object is null.
     */
    public void requestPositions(boolean isAutoRequest) {
        if (app.mTradegpNet == null) {
            return;
        }
        if (isAutoRequest) {
            showLoading("请求数据,请稍后...");
        }
        StockPos stockPos = new StockPos();
        app.mTradegpNet.setHandler(handler);
        stockPos.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        stockPos.Pwd = app.gpAccountInfo.mBasicInfo.PassWord;
        stockPos.start = 0;
        stockPos.market = 0;
        stockPos.num = 50;
        app.mTradegpNet.sendStockPos(stockPos);
        DebugLog.logError(TAG, "send_146_10");
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageParams event) {
        // Runs on the main thread; events without a Message are ignored.
        if (event.getMessage() != null) {
            handleResultMessage(event.getMessage());
        }
    }

    /**
     * 发送146_2请求
     */
    public void requestAccountBase(boolean isAutoRequest) {
        // Works like requestPositions but sends only the account and password, with option 0. It
        // is also the request repeated by the three-second refresh.
        if (app.mTradegpNet == null) {
            return;
        }
        if (isAutoRequest) {
            showLoading("请求数据,请稍后...");
        }
        app.mTradegpNet.setHandler(handler);
        StockBaseBean stockBaseBean = new StockBaseBean();
        stockBaseBean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        stockBaseBean.Pwd = app.gpAccountInfo.mBasicInfo.PassWord;
        app.mTradegpNet.sendStockBase(stockBaseBean, 0);
        DebugLog.d(TAG, "send_146_2" + "bean.zjzh:" + stockBaseBean.zjzh);
    }

    private void openBankTransfer() {
        Intent intent = new Intent(getActivity(), GPTransferActivity.class);
        intent.putExtra("BankTrans_Stock", false);
        getActivity().startActivity(intent);
    }

    /**
     * The three password screens share one activity and differ only in pwd_type: 1 from
     * openModifyTradePwd, 2 from this method, 4 from openModifyEntrustPwd.
     */
    private void openModifyFundPwd() {
        Intent intent = new Intent(getActivity(), ModfiyPwdActivity.class);
        intent.putExtra("modfiy_pwd", false);
        intent.putExtra("pwd_type", 2);
        getActivity().startActivity(intent);
    }

    private void openModifyEntrustPwd() {
        Intent intent = new Intent(getActivity(), ModfiyPwdActivity.class);
        intent.putExtra("modfiy_pwd", false);
        intent.putExtra("pwd_type", 4);
        getActivity().startActivity(intent);
    }

    private void openModifyTradePwd() {
        Intent intent = new Intent(getActivity(), ModfiyPwdActivity.class);
        intent.putExtra("modfiy_pwd", false);
        intent.putExtra("pwd_type", 1);
        getActivity().startActivity(intent);
    }

    private void loadMainMenuConfig() {
        //读取交易配置文件
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }

        // Rebuilt from scratch on each call. In each comma-separated entry, token 1 is the name
        // and token 3 the code.
        menuNames = new ArrayList<>();
        menuCodes = new ArrayList<>();
        int count = tradeCfg.getInt("tra_股票首页菜单", "cn", 0);
        for (int i = 0; i < count; i++) {
            int pos = i + 1;
            String valueStr = tradeCfg.getValue("tra_股票首页菜单", "c" + pos, "");
            String menuName = StringUtils.extractToken(valueStr, 1, ',');
            String menuCode = StringUtils.extractToken(valueStr, 3, ',');
            menuNames.add(menuName);
            menuCodes.add(menuCode);
        }

        // Each home entry gives a label text from token 1. Its field key comes from token 3, split
        // on ':' and parsed at index 1.
        int mainFuncnum = tradeCfg.getInt("tra_首页", "cn", 0);
        for (int i = 0; i < mainFuncnum; i++) {
            String valueStr = tradeCfg.getValue("tra_首页", "c" + (i + 1), "");
            String menuName = StringUtils.extractToken(valueStr, 1, ',');
            labelViews.get(i).setText(menuName);
            int fileKey = StringUtils.parseIntAtIndex(StringUtils.extractToken(valueStr, 3, ','), 1, ':');
            DebugLog.i(TAG, "filedKey:" + fileKey);
            mainFieldKeys.add(fileKey);
        }

        populateMenuItems();
    }


    private void loadPositionFieldKeys() {
        //读取交易配置文件
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }

        // Keys are parsed the same way as the home labels and appended in entry order.
        int count = tradeCfg.getInt("tra_股票持仓资金", "cn", 0);
        for (int i = 0; i < count; i++) {
            int pos = i + 1;
            String valueStr = tradeCfg.getValue("tra_股票持仓资金", "c" + pos, "");
            int fileKey = StringUtils.parseIntAtIndex(StringUtils.extractToken(valueStr, 3, ','), 1, ':');
            DebugLog.i(TAG, "filedKey:" + fileKey);
            positionFieldKeys.add(fileKey);
        }
    }

    private void populateMenuItems() {
        //1.动态创建选择菜单
        if (menuNames == null || menuNames.size() < 1) {
            return;
        }
        contentLayout.removeAllViews();
        int index = 0;
        for (String menuName : menuNames) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.ql_item_trade, null);
            // Each row's view id is its list index, and only the last row hides its divider.
            itemView.setId(index);
            if (index == menuNames.size() - 1) {
                itemView.findViewById(R.id.divide).setVisibility(View.GONE);
            }

            //设置具体内容
            TextView menuNameView = itemView.findViewById(R.id.tv_name);
            menuNameView.setText(menuName);

            //点击事件
            itemView.findViewById(R.id.rl_item).setOnClickListener(new ItemClickListener(menuName));

            contentLayout.addView(itemView);
            index++;
        }
    }

    //自动3秒刷新一次
    private Handler handler3 = new Handler();

    /**
     * Sends the account request again, then posts itself 3000 ms later, so it repeats until
     * onPause removes it.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            DebugLog.i("123", "111");
            requestAccountBase(false);
            handler3.postDelayed(this, 3 * 1000);
        }
    };

    @Override
    public void onHiddenChanged(boolean z) {
        super.onHiddenChanged(z);
        // Only becoming visible (z false) reloads the screen. Hiding leaves the refresh loop
        // running.
        if (!z) {
            initBase();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Stops the refresh loop and detaches the reply handler. Any exception here, such as
            // from a null connection object, is only logged.
            handler3.removeCallbacks(refreshRunnable);
            app.mTradegpNet.setHandler(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // A hidden fragment skips the reload and the dialog, but the refresh loop starts in both
        // cases.
        if (!isHidden()) {
            initBase();

            //检查是否需要显示登录信息
            showLoginEchoDialog();
        }

        //3秒刷新一次
        handler3.postDelayed(refreshRunnable, 3 * 1000);
    }

    //显示登录信息回显
    private void showLoginEchoDialog() {
        int qsid = app.getQSIDFromMIniFile();
        // Shown only for broker id 61, when echo text exists and the reminder flag is set. Both
        // buttons clear the flag, so the dialog appears once until the flag becomes true again.
        if (qsid == 61){
            boolean isRemindLastLoginInfor = app.spUtils.getBooleanWithDefault("isRemindLastLoginInfor", false);
            if (!StringUtils.isEmpty((CharSequence) app.echoInfo) && isRemindLastLoginInfor) {
                //回显信息
                final DialogUtils dialog = new DialogUtils(context, "登录信息回显", app.echoInfo, null, true);
                // Touching outside the dialog does not close it, so one of the two buttons must be
                // pressed.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                dialog.setonClick(new IClickCallBack() {
                    @Override
                    public void onClickCancel() {
                        dialog.dismiss();
                        app.spUtils.putBoolean("isRemindLastLoginInfor", false);
                    }

                    @Override
                    public void onClickOk() {
                        dialog.dismiss();
                        app.spUtils.putBoolean("isRemindLastLoginInfor", false);
                    }
                });
            }
        }

    }
}
