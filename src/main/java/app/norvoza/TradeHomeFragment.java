/*
 * Drives the options trading home screen. It builds summary slots, notice rows and a paged
 * function-menu grid from sections of the trade config, then sends account, position, order and
 * detail queries over app.mTradeqqNet once trade login holds. Replies arrive through
 * onEvent(MessageParams) and handleResultMessage, which dispatches on arg1 and arg2 to the
 * renderers and to a chain of per-position detail queries. Parallel lists (labelKeys, labelNames,
 * valueTexts, labelViews, valueViews) share one slot index, and two static flags gate detail and
 * order handling between onResume and onPause. Login goes through QLOptionsSDK, either on resume
 * or when an entry needs it.
 */
package app.norvoza;

import android.app.Dialog;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sellalia.utils.StringUtils;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ItemViewTypeProvider;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.app.GetTokenCallBack;
import com.sellalia.common.app.QLOptionsSDK;
import com.sellalia.common.app.StatusEvent;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.base.MessageParams;
import com.sellalia.common.bean.ImgInfo;
import com.sellalia.common.bean.ItemInfo;
import com.sellalia.common.bean.OptionInfo;
import com.sellalia.common.bean.OrderQueryInfo;
import com.sellalia.common.bean.PositionInfo;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.TradeBaseBean;
import com.sellalia.common.bean.TradePosition;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.constant.ReminderManager;
import com.sellalia.hq.activity.BDZSActivity;
import com.sellalia.hq.activity.HybjActivity;
import com.sellalia.hq.activity.QQBDActivity;
import com.sellalia.main.activity.ImportantNoticeActivity;
import com.sellalia.main.activity.SdxWebViewActivity;
import com.sellalia.main.activity.SettingActivity;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.options.activity.EntrustSetActivity;
import com.sellalia.options.activity.ExerciseActivity;
import com.sellalia.options.activity.GroupDepositActivity;
import com.sellalia.options.activity.HeBinExerciseActivity;
import com.sellalia.options.activity.LockUnlockActivity;
import com.sellalia.options.activity.MoneyInfoActivity;
import com.sellalia.options.activity.OptionsCancelActivity;
import com.sellalia.options.activity.OptionsOpenActivity;
import com.sellalia.options.activity.OptionsQueryActivity;
import com.sellalia.options.activity.QQTransferActivity;
import com.sellalia.policy.activity.QLPolicySelectActivity;
import com.sellalia.utils.AesUtil;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.DrawableUtil;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Md5Util;
import com.sellalia.utils.PreferenceHelper;

import trade.protocol.RecordSet;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * 功能:期权交易首页Fragment
 * 模块名称:期权首页
 */
public class TradeHomeFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = TradeHomeFragment.class.getSimpleName();
    /**
     * Static, so this gate is shared by every instance. onResume sets it true and onPause sets it
     * false. The first today-orders reply handled in handleResultMessage also sets it false, so
     * only one such reply is parsed per resume.
     */
    private static boolean orderQueryEnabled = true;
    /**
     * Filled lazily from app.getTradeCfg(). reloadTradeConfig nulls it, so the next read fetches
     * the config again.
     */
    private IniFile tradeConfig;            //期权交易配置文件
    /**
     * Names and codes of the notice entries, one per cN key of the home-menu section. menuNames
     * drives the rows built by showContentItems.
     */
    private ArrayList<String> menuNames;
    private ArrayList<String> menuCodes;
    private LinearLayout manageLayout;
    private TextView loginButton;
    private LinearLayout loginLayout;
    private RelativeLayout loginRelative;
    private LinearLayout contentLayout;
    /**
     * Six label views and six value views are bound in findViews. Slot i shows config entry c(i+1)
     * of opt_首页 and the text held in valueTexts.get(i).
     */
    private List<TextView> labelViews = new ArrayList<>();                                     //标签，名称
    private List<TextView> valueViews = new ArrayList<>();                                     //数值
    /**
     * Field key whose text checkRiskTip reads from each account reply as the risk degree.
     */
    private int profitKey;
    private ViewPager menuPager;
    private LinearLayout dotsLayout;
    private GridView firstMenuGrid;
    private GridView secondMenuGrid;
    /**
     * Query field keys parsed from token 3 of each opt_首页 entry. showQuoteFields and
     * showFieldValues read each key from the reply into the matching slot.
     */
    private List<Integer> labelKeys = new ArrayList<>();                                    //查询字段标签
    private List<String> labelNames = new ArrayList<>();                                    //标签名称
    /**
     * Text held for each slot. Slot 1 is overwritten with the floating profit by updateProfitLabel
     * and updateFloatingProfit.
     */
    private List<String> valueTexts = new ArrayList<>();                                    //显示值
    /**
     * Rows of the latest position reply, kept in reply order. The chained detail queries walk this
     * list from the last row back to the first.
     */
    private List<PositionInfo> positions = new ArrayList<>();
    private double floatingProfit = 0;
    private ListView expireListView;
    private Dialog expireDialog;
    private GenericListAdapter expireAdapter;
    private ReminderManager dataManager;
    /**
     * Number of detail replies still expected. showPositions sets it to the row count and each
     * handled detail reply decrements it. It is -1 until a position reply arrives.
     */
    private int remainingPositions = -1;
    /**
     * Detail replies collected as OptionInfo. The list is cleared on each onResume and handed to
     * dataManager when remainingPositions reaches zero.
     */
    private List<OptionInfo> optionList = new ArrayList<>();
    private List<View> pageViews = new ArrayList<>();
    private List<ImageView> dotViews = new ArrayList<>();
    private List<ImgInfo> menuItems = new ArrayList<>();
    /**
     * Menu items per grid page. Both the page count and the click index (page * 8 + position)
     * depend on it.
     */
    private int menuPageSize = 8;
    /**
     * Function pair parsed from func1 in initBase. The pairs (146,217) and (16,7) pick which
     * account request is sent and how the 217 reply is handled.
     */
    private int funcMajor = 0;
    private int funcMinor = 0;
    /**
     * Static gate for the detail-query chain. It is true after onResume, and false after onPause
     * or once every position's detail reply has been collected.
     */
    private static boolean collectEnabled = true;

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_trade_huarong;
    }

    /**
     * Runs on the main thread, so the handlers it reaches can update views directly. Events whose
     * message is null are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onEvent(MessageParams msg) {
        if (msg.getMessage() != null) {
            handleResultMessage(msg.getMessage());
        }
    }

    @Override
    public void onEvent(StatusEvent event) {
        // Status type 3 carrying the string DisconnectQQSucceed refreshes the login area and
        // config, but only while the fragment is visible and resumed. Type 4 runs the full
        // refreshLoginState, which also re-sends the queries when logged in.
        super.onEvent(event);
        if (event.getType() == 3) {
            if (event.getData() instanceof String && TextUtils.equals("DisconnectQQSucceed", (String) event.getData())) {
                if (!isHidden() && isResumed) {
                    updateLoginViews();
                    reloadTradeConfig();
                }
            }
        } else if (event.getType() == 4) {
            refreshLoginState();
        }
    }

    @Override
    public void initAdapter() {
        // Shared ReminderManager that collects options, positions and orders for the reminder
        // items.
        dataManager = ReminderManager.getInstance(getActivity());
    }

    @Override
    public void findViews() {


        // Builds the expiry-reminder dialog before the views are bound; the dialog is not shown
        // here.
        showExpireRemindDialog();
        manageLayout = rootView.findViewById(R.id.line_manage);
        loginButton = rootView.findViewById(R.id.tv_login);
        loginLayout = rootView.findViewById(R.id.line_login);
        loginRelative = rootView.findViewById(R.id.relative_login);
        menuPager = rootView.findViewById(R.id.view_menu).findViewById(R.id.viewPager);                  //菜单项
        ViewGroup.LayoutParams params = menuPager.getLayoutParams();
        // Fixes the pager at 170 dp until the first menu grid's layout listener replaces the
        // height with the grid's measured height.
        params.height = DensityUtils.dpToPx(context, 170);
        menuPager.setLayoutParams(params);
        dotsLayout = rootView.findViewById(R.id.view_menu).findViewById(R.id.ll_dots);                //页面指示点
        // Labels and values are added in the same order, so index i refers to the same slot in
        // both lists. loadMenuConfig runs last, after both lists exist, and can therefore fill
        // labelViews.
        labelViews.add((TextView) rootView.findViewById(R.id.tv_label));
        labelViews.add((TextView) rootView.findViewById(R.id.tv_labe2));
        labelViews.add((TextView) rootView.findViewById(R.id.tv_labe3));
        labelViews.add((TextView) rootView.findViewById(R.id.tv_labe4));
        labelViews.add((TextView) rootView.findViewById(R.id.tv_labe5));
        labelViews.add((TextView) rootView.findViewById(R.id.tv_labe6));
        valueViews.add((TextView) rootView.findViewById(R.id.tv_valuel));
        valueViews.add((TextView) rootView.findViewById(R.id.tv_value2));
        valueViews.add((TextView) rootView.findViewById(R.id.tv_value3));
        valueViews.add((TextView) rootView.findViewById(R.id.tv_value4));
        valueViews.add((TextView) rootView.findViewById(R.id.tv_value5));
        valueViews.add((TextView) rootView.findViewById(R.id.tv_value6));
        contentLayout = rootView.findViewById(R.id.ll_content);
        manageLayout.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loadMenuConfig();
    }

    /**
     * Reads three config sections: notice entries (name from token 1, code from token 3), summary
     * slots (label from token 1, field key from token 3), and the function menu split into pages
     * of menuPageSize. The lists are cleared or recreated first, so a second call rebuilds
     * everything instead of appending.
     */
    private void loadMenuConfig() {
        DebugLog.logInfo("initConfigFile");
        if (tradeConfig == null) {
            tradeConfig = app.getTradeCfg();
        }
        //一级菜单
        menuNames = new ArrayList<>();
        menuCodes = new ArrayList<>();
        labelNames.clear();
        labelKeys.clear();
        // A missing count gives 0. That leaves the menu lists empty, and showContentItems then
        // returns without drawing.
        int count = tradeConfig.getInt("opt_期权首页菜单", "cn", 0);
        for (int i = 0; i < count; i++) {
            String key = "c" + (i + 1);
            String menu = tradeConfig.getValue("opt_期权首页菜单", key, "");
            String menuName = StringUtils.extractToken(menu, 1, ',');
            String menuCode = StringUtils.extractToken(menu, 3, ',');
            menuNames.add(menuName);
            menuCodes.add(menuCode);
        }
        //页面标签
        count = tradeConfig.getInt("opt_首页", "cn", 0);
        for (int i = 0; i < count; i++) {
            String key = "c" + (i + 1);
            String filedVal = tradeConfig.getValue("opt_首页", key, "");
            String labelName = StringUtils.extractToken(filedVal, 1, ',');
            labelNames.add(labelName);
            // Entries beyond the six label views are still stored in labelNames and labelKeys but
            // get no view.
            if (i < labelViews.size()) {
                labelViews.get(i).setText(labelName);
            }
            String filed = StringUtils.extractToken(filedVal, 3, ',');//查询字段
            int filedKey = StringUtils.parseIntAtIndex(filed, 1, ':');                                //查询字段标签
            DebugLog.logInfo(TAG, "filedKey:" + filedKey);
            labelKeys.add(filedKey);
        }

        showContentItems();

        //加载菜单
        double dCount;
        int menuCount;
        dotViews.clear();
        pageViews.clear();
        dotsLayout.removeAllViews();
        count = tradeConfig.getInt("opt_期权首页功能菜单", "cn", 0);
        dCount = count;
        // The count is read into a double so the division is not integer division, then rounded
        // up. For example, 11 items give ceil(11 / 8.0) = 2 pages, 8 items give 1 page with the
        // dots hidden, and 0 items give no pages.
        menuCount = (int) Math.ceil(dCount / menuPageSize);
        DebugLog.logInfo(TAG, "menuCount:" + count + " pageNum:" + menuCount);
        dotsLayout.setVisibility(menuCount > 1 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < menuCount; i++) {
            View view = LayoutInflater.from(context).inflate(R.layout.ql_view_slide_content, null);
            ImageView dot = new ImageView(context);
            // Page 0 binds firstMenuGrid and every later page binds secondMenuGrid. The field must
            // be set before initMenuPage(i) runs, because that method sets the grid's adapter.
            if (i == 0) {
                firstMenuGrid = view.findViewById(R.id.gv_menu);
                dot.setImageResource(R.drawable.dot_select);
            } else {
                secondMenuGrid = view.findViewById(R.id.gv_menu);
                dot.setImageResource(R.drawable.dot_normal);
            }
            initMenuPage(i);
            dot.setPadding(15, 0, 0, 0);
            dotViews.add(dot);
            pageViews.add(view);
            dotsLayout.addView(dot);
        }
        MenuPagerAdapter adapter = new MenuPagerAdapter(pageViews);
        menuPager.setAdapter(adapter);
        menuPager.addOnPageChangeListener(new DotPageListener(dotViews));
    }

    /**
     * Rebuilds the notice rows from menuNames. Each row gets its list index as view id, the last
     * row hides its divider, and a click is routed by the row's name through NoticeClickListener.
     */
    private void showContentItems() {
        if (menuNames == null || menuNames.size() < 1) {
            return;
        }
        // Cleared first so that repeated config loads do not stack rows.
        contentLayout.removeAllViews();

        int index = 0;
        for (String menuName : menuNames) {
            View view = LayoutInflater.from(context).inflate(R.layout.ql_item_trade, null);
            view.setId(index);
            if (index == menuNames.size() - 1) {
                view.findViewById(R.id.divide).setVisibility(View.GONE);
            }
            TextView textView = view.findViewById(R.id.tv_name);
            textView.setText(menuName);
            View itemLayout = view.findViewById(R.id.rl_item);
            itemLayout.setOnClickListener(new NoticeClickListener(menuName));
            contentLayout.addView(view);
            index++;
        }
    }

    /**
     * Reads func1 from opt_首页 as two comma-separated integers and sends the matching account
     * request; any other pair sends nothing. It also loads tradeConfig if reloadTradeConfig has
     * cleared it.
     */
    public void initBase() {
        if (tradeConfig == null) {
            tradeConfig = app.getTradeCfg();
        }

        // 功能菜单
        String func = tradeConfig.getValue("opt_首页", "func1", "");
        funcMajor = StringUtils.parseIntAtIndex(func, 1, ',');
        funcMinor = StringUtils.parseIntAtIndex(func, 2, ',');

        // With 146 and 217 it sends the request whose 217 reply handleResultMessage shows through
        // showQuoteFields.
        if (funcMajor == 146 && funcMinor == 217) {
            queryAccountAssets();// 请求资金账号信息
        }

        // With 16 and 7 it sends the fund-status request; the later reply with arg1 7 and arg2 16
        // is shown by showFieldValues.
        if (funcMajor == 16 && funcMinor == 7) {
            queryFundStatus();
        }

    }

    /**
     * 请求资金账号信息
     */
    public void queryAccountAssets() {
        // Without a trade network object there is nothing to send, so the call returns quietly.
        if (app.mTradeqqNet == null) {
            return;
        }
        // Points the network's replies at this fragment's handler before sending.
        app.mTradeqqNet.setHandler(handler);
        TradeBaseBean tradeBase = new TradeBaseBean();
        // Account and password are read from app.qqAccountInfo.mBasicInfo, so that object must
        // already be filled by login.
        tradeBase.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        tradeBase.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;// 交易密码
        app.mTradeqqNet.sendBase217(tradeBase);
    }

    /**
     * 个股持仓查询
     */
    public void queryStockPosition() {
        if (app.mTradeqqNet == null) {
            return;
        }
        DebugLog.logInfo(TAG, "[146,218] 个股持仓查询");
        // This method does not set the handler, so the reply goes to whichever handler was last
        // set on app.mTradeqqNet.
        TradePosition tradeQqPosition = new TradePosition();
        tradeQqPosition.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        tradeQqPosition.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;// 交易密码
        app.mTradeqqNet.sendPosition218(tradeQqPosition);
    }

    /**
     * 今日委托查询
     */
    public void queryTodayOrders() {
        // Sent only while orderQueryEnabled holds. Any exception, including a missing network
        // object or missing account info, is printed and swallowed.
        try {
            if (orderQueryEnabled) {
                app.mTradeqqNet.setHandler(handler);
                TradeBaseBean baseBean = new TradeBaseBean();
                baseBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
                baseBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
                app.mTradeqqNet.sendTradeBase226(baseBean);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void queryFundStatus() {
        // Sets the handler first so the reply reaches this fragment, then sends the password-check
        // request with the stored account and password.
        app.mTradeqqNet.setHandler(handler);
        TradeBaseBean baseBean = new TradeBaseBean();
        baseBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        baseBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;// 交易密码
        app.mTradeqqNet.requestPasswordCheck(baseBean);
    }

    /**
     * Fills valueTexts and the value views slot by slot, in labelKeys order; an empty field shows
     * "- - -". The risk check runs last, inside the same try, so a parse failure there only prints
     * a stack trace. Returns at once when the fragment has no activity.
     */
    private void showQuoteFields(RecordSet queryResult) {
        if (getActivity() == null) {
            return;
        }
        try {
            valueTexts.clear();
            int index = 0;
            for (int key : labelKeys) {
                String text = queryResult.getText(key);// 获得Str类型的行情数据
                DebugLog.logInfo(TAG, "key:" + key);
                String label = labelNames.get(index);
                if (TextUtils.isEmpty(text)) {
                    text = "- - -";
                }
                valueTexts.add(text);
                if (index < valueViews.size()) {
                    valueViews.get(index).setText(text);
                }
                index++;
            }
            checkRiskTip(queryResult.getText(profitKey));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the over-100% risk warning at most once per stored date, using the preferences
     * ssfxd_tip_date and ssfxd_tip. An empty risk text returns without touching preferences.
     */
    private void checkRiskTip(String riskStr) {
        if (TextUtils.isEmpty(riskStr)) {
            return;
        }
        //当天是否提示过风险度信息
        int tipDate = PreferenceHelper.getInstance(context).getIntWithDefault("ssfxd_tip_date", Integer.parseInt(DateUtils.getTodayString()));
        boolean hasTip = PreferenceHelper.getInstance(context).getBoolean("ssfxd_tip");
        float riskDegree = 0f;
        if (!TextUtils.isEmpty(riskStr)) {
            // A percent string drops its last character: "105.3%" gives 105.3. A plain ratio is
            // scaled by 100: "1.2" gives 120. Non-numeric text throws NumberFormatException to the
            // caller.
            if (riskStr.contains("%")) {
                String temp = riskStr.substring(0, riskStr.length() - 1);
                riskDegree = Float.parseFloat(temp);
            } else {
                riskDegree = Float.parseFloat(riskStr) * 100f;
            }
            DebugLog.logInfo(TAG, "实时风险度===" + riskDegree);
        }
        //当天首次提示
        if (tipDate != Integer.parseInt(DateUtils.getTodayString())) {
            if (riskDegree > 100f) {
                showMessageDialog("您的实时风险度已经超过100%,将会有强制平仓风险!请及时平仓或者增加保证金!");
                PreferenceHelper.getInstance(context).putInt("ssfxd_tip_date", Integer.parseInt(DateUtils.getTodayString()));
            }
        } else {
            // On the stored day the warning shows only while ssfxd_tip is false, and the flag is
            // then set. A degree of exactly 100 does not trigger it, because the test is strictly
            // greater.
            if (!hasTip && riskDegree > 100f) {
                showMessageDialog("您的实时风险度已经超过100%,将会有强制平仓风险!请及时平仓或者增加保证金!");
                PreferenceHelper.getInstance(context).putBoolean("ssfxd_tip", true);
                PreferenceHelper.getInstance(context).putInt("ssfxd_tip_date", Integer.parseInt(DateUtils.getTodayString()));
            }
        }
    }

    /**
     * When the config enables total floating profit, the position query is sent and its reply
     * drives the profit slot. Otherwise the account request from initBase is sent instead.
     */
    public void refreshPositions() {
        if (app.mConfigInfo.getAllFuDongYingKui()) {
            queryStockPosition();
        } else {
            initBase();
        }
    }

    /**
     * Called on resume, after a type 4 status event, and after a login started from the login
     * button. It refreshes the login area and config, then sends the queries only when logged in.
     */
    final void refreshLoginState() {
        updateLoginViews();
        reloadTradeConfig();
        if (app.isTradeLogin) {
            refreshPositions();
            queryTodayOrders();
        }
    }

    /**
     * Toggles only the manage and login areas by app.isTradeLogin and leaves loginLayout as it is.
     * It must run on the main thread, since it touches views directly.
     */
    private void updateLoginViews() {
        if (app.isTradeLogin) {
            manageLayout.setVisibility(View.VISIBLE);
            loginRelative.setVisibility(View.INVISIBLE);
        } else {
            manageLayout.setVisibility(View.INVISIBLE);
            loginRelative.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the waiting state. After 30000 ms a Timer thread re-applies the current login state,
     * so the waiting view is cleared even if no login callback arrives.
     */
    final void showLoginWaiting() {
        manageLayout.setVisibility(View.INVISIBLE);
        loginLayout.setVisibility(View.VISIBLE);
        loginRelative.setVisibility(View.VISIBLE);
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {//等待超过30s，登录超时
                // The TimerTask runs off the main thread; setLoginViews posts the view change back
                // to the UI thread.
                setLoginViews(app.isTradeLogin);
                // Cancelling ends the Timer's thread once the one-shot task has run.
                timer.cancel();
            }
        }, 30000);
    }

    /**
     * 创建过期提醒列表对话框
     */
    private void showExpireRemindDialog() {
        // Any showing dialog is dismissed first, so only one reminder dialog exists at a time.
        if (expireDialog != null && expireDialog.isShowing()) {
            expireDialog.dismiss();
            expireDialog = null;
        }
        expireDialog = new Dialog(getActivity(), R.style.dialog_translucent);      //过期提醒
        expireDialog.setContentView(R.layout.dialog_item_expire_remind);
        // Back and outside touches do not close the dialog; only the confirm button dismisses it.
        expireDialog.setCancelable(false);
        expireListView = expireDialog.findViewById(R.id.listview);
        expireDialog.findViewById(R.id.tv_comfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expireDialog.dismiss();
            }
        });
        // Rows with isTitle use the title layout and type 1; all others use the content layout and
        // type 2. convert chooses what to bind by the layout id the holder was built with.
        ItemViewTypeProvider typeProvider = new ItemViewTypeProvider<ItemInfo>() {
            @Override
            public int getRightViewType(int position, ItemInfo itemInfo) {
                return itemInfo.isTitle ? 1 : 2;
            }

            @Override
            public int getLeftViewType(int position, ItemInfo itemInfo) {
                return itemInfo.isTitle ? R.layout.ql_item_notice_title : R.layout.ql_item_opquery_content;
            }

            @Override
            public int getViewTypeCount() {
                return 2;
            }
        };
        expireAdapter = new GenericListAdapter<ItemInfo>(getActivity(), typeProvider) {
            @Override
            protected void convert(ViewHolder holder, ItemInfo itemInfo) {
                int resId = holder.layoutId;
                if (resId == R.layout.ql_item_notice_title) {
                    holder.setText(R.id.tv_notice_title, itemInfo.label);
                } else if (resId == R.layout.ql_item_opquery_content) {
                    holder.setText(R.id.tv_label, itemInfo.label);
                }
            }
        };
        expireListView.setAdapter(expireAdapter);
    }

    /**
     * 重载期权交易配置文件
     */
    private void reloadTradeConfig() {
        // Nulls tradeConfig so that initBase, which runs only when logged in, reads a fresh copy
        // from app.getTradeCfg(). When not logged in, the config stays null until the next read.
        if (app != null) {
            tradeConfig = null;
            if (app.isTradeLogin) {
                initBase();
            }
        }
    }

    /**
     * 设置登录状态区显示
     *
     * @param isTradeLogin
     */
    private void setLoginViews(final boolean isTradeLogin) {
        // Called from the Timer thread and from worker threads, so the view changes are posted
        // with runOnUiThread. If the fragment has no activity by then, the resulting exception is
        // printed and ignored.
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Logged in shows the manage area. Either way loginLayout, the waiting view
                    // from showLoginWaiting, is hidden.
                    if (isTradeLogin) {
                        manageLayout.setVisibility(View.VISIBLE);
                        loginLayout.setVisibility(View.INVISIBLE);
                        loginRelative.setVisibility(View.INVISIBLE);
                    } else {
                        manageLayout.setVisibility(View.INVISIBLE);
                        loginLayout.setVisibility(View.INVISIBLE);
                        loginRelative.setVisibility(View.VISIBLE);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Manage opens the money info screen. The login button starts login with code 0, which on
        // success only refreshes this screen.
        int id = v.getId();
        switch (id) {
            case R.id.line_manage:
                startActivity(new Intent(getActivity(), MoneyInfoActivity.class));
                break;
            case R.id.tv_login:
                requestLoginAndJump(0);
                break;
            default:
                break;
        }
    }

    /**
     * Routes a notice row by a substring of its name. Entries that need trade login call
     * requestLoginAndJump with 10, 2 or 1, whose success branches open the same screens.
     */
    class NoticeClickListener implements View.OnClickListener {
        String noticeTitle;

        public NoticeClickListener(String label) {
            this.noticeTitle = label;
        }

        @Override
        public void onClick(View view) {
            // Order matters: "委托设置" contains "设置", so it must be tested before the plain "设置"
            // branch or it would open SettingActivity. Names matching none of these do nothing.
            if (noticeTitle.contains("重要通知")) startActivity(new Intent(getActivity(), ImportantNoticeActivity.class));
            else if (noticeTitle.contains("波动指数")) startActivity(new Intent(getActivity(), BDZSActivity.class));
            else if (noticeTitle.contains("组合申报")) {
                if (app.isTradeLogin) {
                    startActivity(new Intent(getActivity(), GroupDepositActivity.class));
                } else {
                    requestLoginAndJump(10);
                }
            } else if (noticeTitle.contains("合并行权")) {
                if (app.isTradeLogin) {
                    startActivity(new Intent(getActivity(), HeBinExerciseActivity.class));
                } else {
                    requestLoginAndJump(2);
                }
            } else if (noticeTitle.contains("合约筛选")) startActivity(new Intent(getActivity(), HybjActivity.class));
            else if (noticeTitle.contains("策略交易")) {
                if (app.isTradeLogin) {
                    startActivity(new Intent(getActivity(), QLPolicySelectActivity.class));
                } else {
                    requestLoginAndJump(1);
                }
            } else if (noticeTitle.contains("委托设置")) startActivity(new Intent(getActivity(), EntrustSetActivity.class));
            else if (noticeTitle.contains("设置")) startActivity(new Intent(getActivity(), SettingActivity.class));
        }
    }

    private void queryStockDetail(int tradeMarket, String hydm, String gdzh) {
        // Sends one detail request for a position while collectEnabled holds. handleResultMessage
        // chains the next request from each reply, so clearing the flag stops the chain.
        if (collectEnabled) {
            app.mTradeqqNet.setHandler(handler);
            app.mTradeqqNet.sendQuote(app.qqAccountInfo.mBasicInfo.ZJZH, tradeMarket, hydm, gdzh);
        }
    }

    /**
     * Same slot filling as showQuoteFields, but without the try and with the risk check before the
     * slots are filled. Used for the reply with arg1 7 and arg2 16.
     */
    private void showFieldValues(RecordSet recordSet) {
        if (getActivity() == null) {
            return;
        }
        valueTexts.clear();
        checkRiskTip(recordSet.getText(profitKey));
        int index = 0;
        for (int key : labelKeys) {
            String text = recordSet.getText(key);// 获得Str类型的行情数据
            DebugLog.logInfo(TAG, "key:" + key);
            String label = labelNames.get(index);

            if (TextUtils.isEmpty(text)) {
                text = "- - -";
            }
            valueTexts.add(text);
            if (index < valueViews.size()) {
                valueViews.get(index).setText(text);
            }
            index++;
        }
    }

    /**
     * Shows the summed amount in slot 1 when the config enables total floating profit. For
     * example, 1234.567 formats as "1234.57"; positive amounts are red, zero and negative blue.
     * The view changes only if slot 1's label contains 浮动盈亏, but valueTexts slot 1 is replaced in
     * either case. An index error on shorter lists is caught and printed.
     */
    public void updateProfitLabel(double profitAmount) {
        if (app.mConfigInfo.getAllFuDongYingKui()) {
            try {
                DecimalFormat df = new DecimalFormat("#.00");
                String profitText = df.format(profitAmount);
                if (labelNames.get(1).contains("浮动盈亏")) {
                    int color;
                    if (profitAmount > 0) {
                        color = getResources().getColor(R.color.text_red);
                    } else {
                        color = getResources().getColor(R.color.text_blue);
                    }
                    valueViews.get(1).setTextColor(color);
                    valueViews.get(1).setText(profitText);
                }
                valueTexts.set(1, profitText);//刷新内存中的标签数据
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds a signed amount text to sum. Text containing '-' is split and the part after the '-' is
     * negated: "-12.5" adds -12.5. Unparsable text adds 0 and empty text leaves sum unchanged. For
     * example, sum 100 with "30" gives 130.
     */
    private double addSignedAmount(double sum, String text) {
        double amount = 0;
        if (!TextUtils.isEmpty(text)) {
            if (text.contains("-")) {
                try {
                    String[] tmp = text.split("-");
                    amount = Double.valueOf(tmp[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                amount = -amount;
            } else {
                try {
                    amount = Double.valueOf(text);
                } catch (Exception e) {
                    e.printStackTrace();
                    amount = 0;
                }
            }
            sum += amount;
        }
        return sum;
    }

    /**
     * Recomputes the floating profit from positions and the unit list. It returns without change
     * when the list is empty or its size differs from positions, because entries are paired by
     * index.
     */
    private void updateFloatingProfit(List<StockInfo> stockInfoList) {
        if (stockInfoList == null || stockInfoList.size() < 1) {
            return;
        }
        if (positions.size() != stockInfoList.size()) {
            return;
        }
        floatingProfit = 0;
        // 浮动盈亏: 买入持仓 (现价-持仓均价)*可用数量*合约单位, 卖出持仓取反
        int i = 0;
        int j = 0;
        for (PositionInfo position : positions) {
            // Blank price, cost or quantity fields are set to zero here, so those rows add 0
            // instead of throwing.
            if (TextUtils.isEmpty(position.xj)) {
                position.xj = "0.0";
            }
            if (TextUtils.isEmpty(position.ccjj)) {
                position.ccjj = "0.0";
            }
            if (TextUtils.isEmpty(position.kysl)) {
                position.kysl = "0";
            }

            // Example: a type 0 row with xj 0.25, ccjj 0.20, kysl 2 and VOLUNIT 10000 adds (0.25 -
            // 0.20) * 2 * 10000 = 1000. A type 1 row with the same values adds -1000.
            if (position.type == 0) {
                floatingProfit += (Double.parseDouble(position.xj) - Double.parseDouble(position.ccjj)) * Double.parseDouble(position.kysl) * stockInfoList.get(i).VOLUNIT;
            } else {
                floatingProfit += (Double.parseDouble(position.ccjj) - Double.parseDouble(position.xj)) * Double.parseDouble(position.kysl) * stockInfoList.get(i).VOLUNIT;
            }
            i++;
        }

        // Rounded half-up to two places, then turned back into double text. So 1000 becomes
        // "1000.0" and 1000.125 becomes "1000.13".
        valueTexts.set(1, "" + (new BigDecimal(floatingProfit).setScale(2, BigDecimal.ROUND_HALF_UP)).doubleValue());
        // Redraws every label view from labelNames and valueTexts using the same counter, so both
        // lists need an entry for each of the six views. The floating profit slot is red unless
        // its text contains '-'.
        for (TextView textView : labelViews) {
            if (labelNames.get(j).contains("浮动盈亏")) {
                int color;
                if (!TextUtils.isEmpty(valueTexts.get(j)) && !valueTexts.get(j).contains("-")) {
                    color = getResources().getColor(R.color.text_red);
                } else {
                    color = getResources().getColor(R.color.text_blue);
                }
                valueViews.get(j).setTextColor(color);
            }

            textView.setText(labelNames.get(j));
            valueViews.get(j).setText(valueTexts.get(j));
            j++;
        }
    }

    /**
     * Parses the position reply row by row into positions and sums field 32 of each row whose
     * field 34 parses above zero. The sum is shown through updateProfitLabel, and the detail chain
     * then starts with the last row. With no rows it only redraws the stored slots.
     */
    private void showPositions(RecordSet queryResult) {
        DebugLog.logDebug(TAG, "开始加载持仓列表");
        if (getActivity() == null) {
            return;
        }

        List<StockInfo> stockInfoList = new ArrayList<>();
        positions.clear();
        int recNum = queryResult.getCount();

        DebugLog.logInfo(TAG, "recNum:" + recNum);
        // Arms the countdown for the detail chain, but only while collecting is enabled.
        if (collectEnabled) {
            remainingPositions = recNum;
        }
        double surplusMoney = 0;
        if (recNum != 0) {
            for (int i = 0; i < recNum; i++) {

                queryResult.selectRow(i); // 选择多行报文中的第i行
                PositionInfo position = new PositionInfo();
                position.type = queryResult.getLength(26);                          //0代表买入，1代表卖出
                position.tradeMarket = queryResult.getLength(7);                 //交易市场代码
                position.kysl = queryResult.getText(31);
                position.hydm = queryResult.getText(20);                                 //期权交易代码
                position.typeName = queryResult.getText(27);                     //期权名称
                position.num = queryResult.getText(34);
                position.hyType = queryResult.getText(23);
                position.xj = queryResult.getText(41);
                position.ccjj = queryResult.getText(48);
                String text = queryResult.getText(32);
                int num = 0;
                try {
                    // Non-numeric text in field 34 leaves num at 0, so that row is left out of the
                    // sum.
                    num = Integer.valueOf(position.num);
                } catch (Exception ex) {
                }
                //执行加法运算
                if (num > 0) {
                    surplusMoney = addSignedAmount(surplusMoney, text);
                }
                DebugLog.logInfo("isne", "" + text);
                positions.add(position);
                StockInfo stockInfo = new StockInfo();
                stockInfo.zqdm = position.hydm;
                // Trade market 1 maps to 18 and any other value maps to 19.
                stockInfo.market = (byte) (position.tradeMarket == 1 ? 18 : 19);
                stockInfoList.add(stockInfo);
            }
            updateProfitLabel(surplusMoney);
            // Stores the positions in the shared ReminderManager as soon as they are parsed; the
            // chain stores them again when it completes.
            ReminderManager.getInstance(getActivity()).setPositions(positions);
            List<Integer> typeList = new ArrayList<>();
            typeList.add(19);
            // Points the quote network's replies at this fragment's handler.
            app.mHqNet.setHandler(handler);
        } else {
            int index = 0;
            for (TextView textView : labelViews) {
                // Stops at the shorter of the two lists, so if no slot values have been filled yet
                // nothing is drawn.
                if (index >= labelNames.size() || index >= valueTexts.size()) {
                    break;
                }
                if (labelNames.get(index).contains("浮动盈亏")) {
                    int color;
                    if (!TextUtils.isEmpty(valueTexts.get(index)) && !valueTexts.get(index).contains("-")) {
                        color = getResources().getColor(R.color.text_red);
                    } else {
                        color = getResources().getColor(R.color.text_blue);
                    }
                    valueViews.get(index).setTextColor(color);
                }

                textView.setText(labelNames.get(index));
                valueViews.get(index).setText(valueTexts.get(index));
                index++;
            }
        }

        // Example: with 3 rows the first detail request is for positions.get(2). The 252 replies
        // then request rows 1 and 0 in turn.
        if (positions != null && recNum > 0 && positions.size() == recNum) {
            PositionInfo positionInfo = positions.get(recNum - 1);
            queryStockDetail(positionInfo.tradeMarket, positionInfo.hydm, positionInfo.gdzh);
        }
    }

    /**
     * 处理返回结果
     *
     * @param message
     */
    @Override
    public void handleResultMessage(Message message) {
        DebugLog.logInfo(TAG, "what:" + message.what + " arg1:" + message.arg1);
        // Replies are ignored while the fragment is hidden. Only what 100 is dispatched. arg1, and
        // for the fund reply arg2 as well, picks the handler. The token reply at the end is tested
        // separately from that chain.
        if (message != null && !isHidden()) {
            if (message.what == 100) {
                if (message.arg1 == 217) {
                    Object object = message.obj;
                    if (object instanceof RecordSet) {
                        RecordSet queryResult = (RecordSet) object;
                        // With the func pair (16,7) the 217 reply is not shown. It triggers the
                        // fund-status request instead, whose reply is shown by showFieldValues.
                        if (funcMinor == 7 && funcMajor == 16) {
                            queryFundStatus();// 资金状态查询
                        } else {
                            showQuoteFields(queryResult);
                        }
                    }
                } else if (message.arg1 == 7 && message.arg2 == 16) {
                    RecordSet recordSet = (RecordSet) message.obj;
                    showFieldValues(recordSet);
                } else if (message.arg1 == 218) {
                    Object object = message.obj;
                    if (object instanceof RecordSet) {
                        showPositions((RecordSet) object);
                    }
                } else if (message.arg1 == 36) {
                    Object object = message.obj;
                    if (object instanceof List) {
                        // Unchecked cast: the list is expected to hold StockInfo entries in the
                        // same order as positions.
                        updateFloatingProfit((List<StockInfo>) object);//浮动盈亏计算
                    }
                } else if (message.arg1 == 252) {
                    Object object = message.obj;
                    if (object instanceof RecordSet) {
                        // Each detail reply decrements the countdown and requests the row before
                        // the one just answered. Example with 3 rows: the first reply leaves 2 and
                        // requests get(1), the second leaves 1 and requests get(0), and the third
                        // leaves 0 and completes. optionList therefore ends up in reverse row
                        // order.
                        if (collectEnabled) {
                            remainingPositions--;
                            RecordSet queryResult = (RecordSet) object;
                            OptionInfo optionInfo = new OptionInfo();
                            optionInfo.hydm = queryResult.getText(20);                              //期权交易代码
                            optionInfo.zqdm = queryResult.getText(28);                              //证券代码
                            optionInfo.zqmc = queryResult.getText(29);                              //证券名称
                            // Blank strike text becomes 0.0; other non-numeric text throws
                            // NumberFormatException here.
                            if (TextUtils.isEmpty(queryResult.getText(27))) {
                                optionInfo.xqj = 0.0;
                            } else {
                                optionInfo.xqj = Double.parseDouble(queryResult.getText(27));       //行权价
                            }
                            optionInfo.market = queryResult.getLength(7);                    //市场代码
                            // "C" gives type 0 and anything else gives type 1.
                            optionInfo.type = "C".equals(queryResult.getText(23)) ? 0 : 1;        //合约类型
                            optionList.add(optionInfo);
                            int index = remainingPositions - 1;
                            DebugLog.logInfo(optionInfo.toString() + " index:" + index);
                            if (index > -1) {
                                PositionInfo positionInfo = positions.get(index);
                                queryStockDetail(positionInfo.tradeMarket, positionInfo.hydm, positionInfo.gdzh);
                            }
                            // Completion clears collectEnabled, so detail replies are ignored
                            // until the next onResume. It then hands options and positions to
                            // dataManager.
                            if (remainingPositions == 0) {
                                collectEnabled = false;
                                dataManager.setOptions(optionList);
                                dataManager.setPositions(positions);
                                onPositionsLoaded(dataManager.getAccountReminderItems(app.isTradeLogin));
                            }
                        }
                    }
                    // 今日委托
                } else if (message.arg1 == 226) {
                    Object object = message.obj;
                    if (object instanceof RecordSet) {
                        // Only the first orders reply after onResume is parsed, because the flag
                        // is cleared here.
                        if (orderQueryEnabled) {
                            orderQueryEnabled = false;
                            //解析查询的委托数据
                            RecordSet queryResult = (RecordSet) object;
                            //加载报文当中的流水信息，保存到列表数据当中
                            List<OrderQueryInfo> list = new ArrayList<>();
                            int recNum = queryResult.getCount();                             //查询总数
                            for (int i = 0; i < recNum; i++) {
                                queryResult.selectRow(i);
                                OrderQueryInfo info = new OrderQueryInfo();
                                info.hydm = queryResult.getText(20);         //期权交易代码
                                info.hyType = queryResult.getText(23);       //合约类型
                                info.cjDate = queryResult.getText(53);      // 成交日期
                                list.add(info);
                            }
                            dataManager.setOrders(list);
                            onPositionsLoaded(dataManager.getAccountReminderItems(app.isTradeLogin));
                        }
                    }
                }

                // Token reply: field 1865 is wrapped in JSON with the account, encrypted with
                // AesUtil, and signed with an MD5 of the ciphertext. Both go into TOKEN_VALUE for
                // the web view, which loads app.mConfigInfo.getFutureRiskAssessment(). Any failure
                // is printed and nothing opens.
                if (108 == message.arg2 && message.arg1 == 152) {
                    RecordSet recordSet = (RecordSet) message.obj;
                    String accessToken = recordSet.getText(1865);

                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("accessToken", accessToken);
                        jsonObject.put("acctCode", app.qqAccountInfo.mBasicInfo.ZJZH);
                        String token = AesUtil.encrypt(jsonObject.toString());
                        String signature = Md5Util.md5(token);
                        String tokenValue = String.format(Locale.getDefault(), "ENCRYTP_TOKEN=%s&VALIDATE_TOKEN=%s", token, signature);
                        Intent intent = new Intent(getActivity(), SdxWebViewActivity.class);
                        intent.putExtra("from_where", "from_qq");
                        intent.putExtra("title", getString(R.string.txt_rise_check));
                        intent.putExtra("TOKEN_VALUE", tokenValue);
                        intent.putExtra("ini_url", app.mConfigInfo.getFutureRiskAssessment());
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }

    private void onPositionsLoaded(List list) {
    }

    /**
     * Rebuilds menuItems from the function-menu section and skips empty entries. The label comes
     * from token 1, and the icon name in token 2 is looked up as a mipmap, giving 0 when absent.
     * Page 0 gets the first menuPageSize items and page 1 every item from index menuPageSize on.
     * MenuItemClickListener indexes the same shared list.
     */
    private void initMenuPage(int pageIndex) {
        int menuCount = tradeConfig.getInt("opt_期权首页功能菜单", "cn", 0);
        menuItems.clear();
        for (int i = 0; i < menuCount; i++) {
            String key = "c" + (i + 1);
            String menu = tradeConfig.getValue("opt_期权首页功能菜单", key, "");
            int resId = 0;
            if (menu.length() > 0) {
                String label = StringUtils.extractToken(menu, 1, ',');
                String icon = StringUtils.extractToken(menu, 2, ',');
                resId = getResources().getIdentifier(icon, "mipmap", context.getPackageName());
                menuItems.add(new ImgInfo(resId, label));
            }
        }
        if (pageIndex == 0) {
            List<ImgInfo> firstPageData = new ArrayList<>();

            int index = 0;
            for (ImgInfo imgInfo : menuItems) {
                if (index < menuPageSize) {
                    firstPageData.add(imgInfo);
                }
                index++;
            }
            // On the first layout pass this copies the grid's measured height into the pager's
            // LinearLayout params; later passes do nothing because firstLayout is cleared. The
            // cast needs the pager's parent to be a LinearLayout.
            firstMenuGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                boolean firstLayout = true;

                @Override
                public void onGlobalLayout() {
                    if (firstLayout) {
                        firstLayout = false;
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) menuPager.getLayoutParams();
                        params.height = firstMenuGrid.getMeasuredHeight();
                    }
                }
            });
            GenericListAdapter<ImgInfo> adapter = new GenericListAdapter<ImgInfo>(getActivity(), R.layout.ql_item_gridview_menu, firstPageData) {

                @Override
                public void convert(ViewHolder holder, ImgInfo imgInfo) {
                    TextView textView = holder.getView(R.id.tv_label);
                    textView.setText(imgInfo.label);
                    DrawableUtil.setTextViewDrawables(context, textView, 0, imgInfo.resId, 0, 0);
                    textView.setCompoundDrawablePadding(10);
                }
            };
            firstMenuGrid.setAdapter(adapter);
            firstMenuGrid.setOnItemClickListener(new MenuItemClickListener(pageIndex));
        } else if (pageIndex == 1) {
            List<ImgInfo> list = new ArrayList<>();
            int menuCount2 = menuItems.size();
            // Example: with 11 items, page 1 shows items 8, 9 and 10.
            for (int i = menuPageSize; i < menuCount2; i++) {
                list.add(menuItems.get(i));
            }
            GenericListAdapter<ImgInfo> adapter = new GenericListAdapter<ImgInfo>(getActivity(), R.layout.ql_item_gridview_menu, list) {

                @Override
                public void convert(ViewHolder holder, ImgInfo imgInfo) {
                    TextView textView = holder.getView(R.id.tv_label);
                    textView.setText(imgInfo.label);
                    DrawableUtil.setTextViewDrawables(context, textView, 0, imgInfo.resId, 0, 0);
                    textView.setCompoundDrawablePadding(10);
                }
            };
            secondMenuGrid.setAdapter(adapter);
            secondMenuGrid.setOnItemClickListener(new MenuItemClickListener(pageIndex));
        }
    }

    /**
     * Marks the dot of the selected page and resets all others, so exactly one dot shows as
     * selected.
     */
    private class DotPageListener implements ViewPager.OnPageChangeListener {
        private List<ImageView> dots;

        private DotPageListener(List<ImageView> dots) {
            this.dots = dots;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
            for (int i = 0; i < dots.size(); i++) {
                if (i == position) {
                    dots.get(position).setImageResource(R.drawable.dot_select);
                } else {
                    dots.get(i).setImageResource(R.drawable.dot_normal);
                }
            }
        }
    }

    /**
     * Serves the pre-inflated page views. instantiateItem adds the stored view and returns it as
     * the key, isViewFromObject matches that key by identity, and destroyItem removes the view
     * again.
     */
    private class MenuPagerAdapter extends PagerAdapter {
        private List<View> dataList;

        private MenuPagerAdapter(List<View> dataList) {
            this.dataList = dataList;
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(dataList.get(position));
            return dataList.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(dataList.get(position));
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

    /**
     * Maps a grid click to a menu item by page and position. For example, page 1 position 2 gives
     * index 1 * 8 + 2 = 10. Labels are compared exactly. Entries that need login pass codes 3 to 9
     * to requestLoginAndJump, matching its success branches.
     */
    private class MenuItemClickListener implements AdapterView.OnItemClickListener {
        private int menuIndex = 0;

        public MenuItemClickListener(int index) {
            super();
            menuIndex = index;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                int index = menuIndex * menuPageSize + position;
                ImgInfo imgInfo = menuItems.get(index);
                if (TextUtils.equals(imgInfo.label, "行情")) {
                    startActivity(new Intent(getActivity(), QQBDActivity.class));
                } else if (TextUtils.equals(imgInfo.label, "下单")) {
                    if (app.isTradeLogin) {
                        Intent intent = new Intent(getActivity(), SubMainActivity.class);
                        intent.putExtra("sub_index", 4);
                        ZxStockInfo info = new ZxStockInfo();
                        info.market = 18;
                        // Stores an encrypted JSON entry with market 18 under hyinfo before
                        // opening sub screen 4. The login success path does the same.
                        PreferenceHelper.getInstance(context).putEncryptedString("hyinfo", new Gson().toJson(info));
                        startActivity(intent);
                    } else {
                        requestLoginAndJump(3);
                    }
                } else if (TextUtils.equals(imgInfo.label, "撤单")) {
                    if (app.isTradeLogin) {
                        startActivity(new Intent(getActivity(), OptionsCancelActivity.class));
                    } else {
                        requestLoginAndJump(4);
                    }
                } else if (TextUtils.equals(imgInfo.label, "查询")) {
                    if (app.isTradeLogin) {
                        startActivity(new Intent(getActivity(), OptionsQueryActivity.class));
                    } else {
                        requestLoginAndJump(5);
                    }
                } else if (TextUtils.equals(imgInfo.label, "持仓")) {
                    if (app.isTradeLogin) {
                        startActivity(new Intent(getActivity(), OptionsOpenActivity.class));
                    } else {
                        requestLoginAndJump(6);
                    }
                } else if (TextUtils.equals(imgInfo.label, "行权")) {
                    if (app.isTradeLogin) {
                        startActivity(new Intent(getActivity(), ExerciseActivity.class));
                    } else {
                        requestLoginAndJump(7);
                    }
                } else if (TextUtils.equals(imgInfo.label, "锁定")) {
                    if (app.isTradeLogin) {
                        startActivity(new Intent(getActivity(), LockUnlockActivity.class));
                    } else {
                        requestLoginAndJump(8);
                    }
                } else if (TextUtils.equals(imgInfo.label, "转账")) {
                    if (app.isTradeLogin) {
                        openBankTransfer();
                    } else {
                        requestLoginAndJump(9);
                    }
                }
            } catch (Exception e) {
                DebugLog.logError(TAG, e.toString());
            }
        }
    }

    /**
     * Requests a token with true, where onResume passes false, and stores it; an empty token shows
     * a failure dialog. On login success, code 0 refreshes this screen and codes 1 to 10 open the
     * screen the caller asked for. On failure the message is shown and the login area is reset.
     */
    private void requestLoginAndJump(final int menuIndex) {
        QLOptionsSDK.getInstance().getToken(getContext(), true, new GetTokenCallBack() {
            @Override
            public void tokenCallBack(String token) {
                QLOptionsSDK.getInstance().setTokenValue(token);
                if (!StringUtils.isEmpty(token)) {
                    showLoginWaiting();
                    QLOptionsSDK.getInstance().initQQtradeLoginForHuarong(context, new QLOptionsSDK.TradeLoginListener() {
                        @Override
                        public void onTradeLoginSuccess() {
                            if (menuIndex == 0) {
                                refreshLoginState();
                            } else if (menuIndex == 1) {
                                startActivity(new Intent(getActivity(), QLPolicySelectActivity.class));
                            } else if (menuIndex == 2) {
                                startActivity(new Intent(getActivity(), HeBinExerciseActivity.class));
                            } else if (menuIndex == 3) {
                                Intent intent = new Intent(getActivity(), SubMainActivity.class);
                                intent.putExtra("sub_index", 4);
                                ZxStockInfo info = new ZxStockInfo();
                                info.market = 18;
                                PreferenceHelper.getInstance(context).putEncryptedString("hyinfo", new Gson().toJson(info));
                                startActivity(intent);
                            } else if (menuIndex == 4) {
                                startActivity(new Intent(getActivity(), OptionsCancelActivity.class));
                            } else if (menuIndex == 5) {
                                startActivity(new Intent(getActivity(), OptionsQueryActivity.class));
                            } else if (menuIndex == 6) {
                                startActivity(new Intent(getActivity(), OptionsOpenActivity.class));
                            } else if (menuIndex == 7) {
                                startActivity(new Intent(getActivity(), ExerciseActivity.class));
                            } else if (menuIndex == 8) {
                                startActivity(new Intent(getActivity(), LockUnlockActivity.class));
                            } else if (menuIndex == 9) {
                                openBankTransfer();
                            } else if (menuIndex == 10) {
                                startActivity(new Intent(getActivity(), GroupDepositActivity.class));
                            }

                            // A worker thread waits 200 ms off the main thread, then switches the
                            // login area to logged in through setLoginViews. The finally block
                            // applies the change even if the sleep is interrupted.
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    } finally {
                                        setLoginViews(true);
                                    }
                                }
                            }.start();
                        }

                        @Override
                        public void onTradeLoginFail(String info) {
                            showMessageDialog("登录期权交易失败:" + info);
                            setLoginViews(false);
                        }
                    });
                } else {
                    showMessageDialog("登录期权交易失败:无token值");
                }
            }
        });
    }

    /**
     * Opens the transfer screen with BankTrans_Stock set; getActivity() must be non-null here.
     */
    final void openBankTransfer() {
        Intent intent = new Intent(getActivity(), QQTransferActivity.class);
        intent.putExtra("BankTrans_Stock", true);
        getActivity().startActivity(intent);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Showing registers for events and refreshes the login area and config, without the
        // position and order queries that refreshLoginState sends. Hiding unregisters, so EventBus
        // messages stop reaching onEvent.
        super.onHiddenChanged(hidden);
        if (!hidden) {
            registerEventBus();
            updateLoginViews();
            reloadTradeConfig();
        } else {
            unregisterEventBus();
        }
    }

    @Override
    public void onPause() {
        // Clearing both static gates stops the detail chain and order parsing. The handler is then
        // detached from the trade network, and the login area is reset only when that network
        // exists.
        super.onPause();
        unregisterEventBus();
        collectEnabled = false;
        orderQueryEnabled = false;
        if (app.mTradeqqNet == null) {
            return;
        }
        app.mTradeqqNet.setHandler(null);
        setLoginViews(app.isTradeLogin);
    }

    @Override
    public void onResume() {
        // Re-arms both gates and clears optionList, so a new detail chain starts fresh. When
        // visible it refreshes and, if not logged in, requests a token with false and logs in with
        // it. An empty token does nothing here.
        super.onResume();
        collectEnabled = true;
        orderQueryEnabled = true;
        optionList.clear();
        if (!isHidden()) {
            registerEventBus();
            refreshLoginState();
            if (!app.isTradeLogin) {
                QLOptionsSDK.getInstance().getToken(getContext(), false, new GetTokenCallBack() {
                    @Override
                    public void tokenCallBack(String token) {
                        QLOptionsSDK.getInstance().setTokenValue(token);
                        if (!StringUtils.isEmpty(token)) {
                            showLoginWaiting();
                            QLOptionsSDK.getInstance().initQQtradeLoginForHuarong(context, new QLOptionsSDK.TradeLoginListener() {
                                @Override
                                public void onTradeLoginSuccess() {
                                    refreshLoginState();
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            super.run();
                                            try {
                                                Thread.sleep(200);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            } finally {
                                                setLoginViews(true);
                                            }
                                        }
                                    }.start();
                                }

                                @Override
                                public void onTradeLoginFail(String info) {
                                    showMessageDialog("登录期权交易失败:" + info);
                                    setLoginViews(false);
                                }
                            });
                        }
                    }
                });
            }
        }
    }
}
