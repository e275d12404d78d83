/*
 * Lists the account's option positions, pairs them into combination strategies of the selected
 * type, and sends combination declarations for the row the user taps. onResume and onHiddenChanged
 * call queryPosition; the positions reply reaches fillPositions through onEvent and
 * handleResultMessage, and fillPositions requests quotes whose reply hqHandler merges into the
 * positions before it calls refreshDepositList. refreshDepositList sorts positions into buckets
 * and runs each candidate pair through the matchLegs → matchMarket → … → matchLegRight chain, and
 * every pair that passes becomes a row via buildCombination. Tapping a row sends request 112 (ZXJ
 * first fetches contract info and waits on pendingCount); the 112 reply opens the quantity dialog,
 * its confirm sends 113, and the 113 reply schedules a new position query. The positions,
 * depositList, selectedType, currentDeposit, currentPosition and pendingCount fields carry state
 * between these asynchronous steps.
 */
package app.norvoza;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.sellalia.utils.StringUtils;

import cn.feng.skin.manager.ThemeManager;

import trade.protocol.QuoteRequests;
import trade.protocol.RecordSet;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.GroupDepositAdapter;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.app.StatusEvent;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.base.MessageParams;
import com.sellalia.common.bean.GroupDepositBean;
import com.sellalia.common.bean.GroupDepositInfo;
import com.sellalia.common.bean.PositionInfo;
import com.sellalia.common.bean.QuerQqinforBean;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.TMenu;
import com.sellalia.common.bean.TradePosition;
import com.sellalia.common.bean.TypeTmenu;
import com.sellalia.common.bean.ZuHeCeLueTypeData;
import com.sellalia.common.bean.ZuHeCelueType;
import com.sellalia.common.view.GroupDepositDialog;
import com.sellalia.common.view.HScrollViewZHSB;
import com.sellalia.common.view.CustomListView;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DecimalUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements GroupDepositAdapter.OnDepositItemClickListener because depositAdapter is built with
 * this fragment as its listener, so row taps arrive in onDepositItemClick.
 */
public class CombinationFragment extends BaseFragment implements View.OnClickListener, GroupDepositAdapter.OnDepositItemClickListener {

    /**
     * Server field keys of the configured columns, in config order; buildHeaderColumns appends one
     * per configured entry and fillPositions copies each key's value from every record row into
     * reponseValues.
     */
    protected List<Integer> fieldKeys = new ArrayList();
    private static final String TAG = CombinationFragment.class.getSimpleName();
    /**
     * Tag sent with quote and 115 requests; hqHandler and the 115 branch of handleResultMessage
     * drop replies carrying any other pageId.
     */
    public static int pageId = 106;
    private LinearLayout titleGroupLayout;
    private CustomListView listView;
    private GridView typeGrid;
    private GenericListAdapter<ZuHeCelueType> typeAdapter;
    /**
     * Background of the header cells created in buildHeaderColumns, so findViews has to set it
     * before those cells are built.
     */
    private int dividerColor;
    private ProgressBar progressBar;
    public HScrollViewZHSB headerScroll;
    public HScrollViewZHSB scrollView;
    public HScrollViewZHSB secondScroll;
    private TMenu tMenu = null;

    /**
     * Horizontally scrolling views kept in step with one another; findViews registers the header
     * first, addHeaderScrollView adds each row, and each view is handed this same list through
     * setViews.
     */
    protected List<HScrollViewZHSB> scrollViews = new ArrayList<>();
    /**
     * Market side chosen for listing; refreshDepositList treats 18 and 1 as one side and 19 and 2
     * as the other, and requestGroupDeposit maps it to 1 or 2 before sending.
     */
    private int marketType = 18;// 市场类型

    /**
     * Strategy types shown in typeGrid; refreshTypes replaces the list, and itemClickListener
     * indexes into it by grid position.
     */
    private List<ZuHeCelueType> comboTypes = new ArrayList<>();
    private ZuHeCelueType selectedType = null;
    /**
     * Grid position drawn with the highlighted background by the type adapter's convert; -1 means
     * no item is highlighted.
     */
    private int selectedIndex = -1;
    /**
     * Position whose contract-info reply is awaited for a ZXJ declaration; onDepositItemClick sets
     * it, and handleResultMessage accepts only a reply whose code equals its hydm.
     */
    PositionInfo currentPosition;
    /**
     * Row the user last tapped; the 1/16 and 112 replies and the dialog confirm all act on this
     * field rather than on a value passed along.
     */
    private GroupDepositInfo currentDeposit;
    /**
     * Rows currently shown; refreshDepositList clears it, and buildCombination appends to it and
     * re-sorts it.
     */
    List<GroupDepositInfo> depositList = new ArrayList<>();
    GroupDepositAdapter depositAdapter;
    //  是否所有必需数据都已返回
    private int pendingCount = -1;

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_combination;
    }

    @Override
    public void onEvent(StatusEvent event) {
        super.onEvent(event);
        if (event.getType() == 3) {
            if (event.getData() instanceof String && TextUtils.equals("DisconnectQQSucceed", (String) event.getData())) {
                //	是否登录交易服务器
                if (app.isTradeLogin) {
                }
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        DebugLog.logInfo(TAG, "hidden:" + hidden);
        // Only becoming visible triggers a query; hiding leaves the loaded data untouched.
        if (!hidden) {
            //  是否登录交易服务器
            if (app.isTradeLogin) {
                queryIfVisible();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //  是否登录交易服务器
        if (app.isTradeLogin) {
            queryIfVisible();
        }
    }

    /**
     * Guards every position query, so a hidden fragment sends nothing; onHiddenChanged, onResume,
     * setMarketType and the -8 message all go through here.
     */
    private void queryIfVisible() {
        if (isHidden()) {
            return;
        }
        queryPosition();
    }

    /**
     * Order matters here: the header columns fill fieldKeys before any positions reply can be
     * parsed, and the adapters must exist before handleTypeList, which returns early while
     * typeAdapter is null.
     */
    @Override
    public void initAdapter() {
        buildHeaderColumns();
        List<String> typeCodes = Arrays.asList(getResources().getStringArray(R.array.group_deposit_type_code));
        // Falls back to the menu cached as JSON under "txbj_menu" when the in-memory menu is
        // empty; hqHandler uses tMenu to fill in missing zqmc names.
        if (app.mTMenu.menuList.size() > 0) {
            tMenu = app.mTMenu;
        } else {
            Gson gson = new Gson();
            tMenu = gson.fromJson(app.spUtils.getString("txbj_menu"), TMenu.class);
        }
        app.getMIniFile().readInt("login", "qsdm", 0);
        // Creates both adapters before the grid listener is bound and before the deposit list is
        // attached.
        initAdapters();
        bindTypeListener();
        depositAdapter.setDepositList(depositList);
        DebugLog.logInfo(TAG, "operate: init");
        handleTypeList(comboTypes);
    }

    @Override
    public void findViews() {
        titleGroupLayout = rootView.findViewById(R.id.ll_title_group);
        listView = rootView.findViewById(R.id.lv_group);
        typeGrid = rootView.findViewById(R.id.lv_type);
        headerScroll = rootView.findViewById(R.id.hsvc);
        progressBar = rootView.findViewById(R.id.progressBar);
        dividerColor = ThemeManager.getInstance().getColor(R.color.ql_divider);

        // The header is registered first, so addHeaderScrollView always has a view whose scrollX
        // it can copy.
        scrollViews.add(headerScroll);
        headerScroll.setViews(scrollViews, this);
    }

    /**
     * Scrolls every synced view back to the left; itemClickListener calls it before switching the
     * strategy type.
     */
    public void resetScrolls() {
        for (HScrollViewZHSB view : scrollViews) {
            view.smoothScrollTo(0, 0);
        }
        if (headerScroll != null) {
            headerScroll.smoothScrollTo(0, 0);
            scrollViews.add(headerScroll);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default:
                break;
        }
    }

    private void initAdapters() {
        // Passing this as the item listener routes row taps to onDepositItemClick.
        depositAdapter = new GroupDepositAdapter(context, this,this);
        typeAdapter = new GenericListAdapter<ZuHeCelueType>(context, R.layout.ql_item_deposit_type) {
            @Override
            protected void convert(ViewHolder viewHolder, ZuHeCelueType item) {
                viewHolder.setText(R.id.tv_type, item.comboName);
                // Compares each cell's position with selectedIndex, so any change to selectedIndex
                // needs notifyDataSetChanged before the highlight moves.
                viewHolder.getView(R.id.ll_group).setBackgroundDrawable((selectedIndex == viewHolder.getPosition()) ?
                        getResources().getDrawable(R.drawable.btn_backgroud_full) : getResources().getDrawable(R.drawable.btn_gray1_full));
            }
        };
        typeGrid.setAdapter(typeAdapter);
        typeAdapter.setData(comboTypes);

        listView.setAdapter(depositAdapter);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    private void bindTypeListener() {
        typeGrid.setOnItemClickListener(itemClickListener);
    }

    /**
     * Switches the strategy type and rebuilds the rows from the positions already loaded, without
     * a new server query.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Tapping the item that is already selected, or tapping when no types are loaded, does
            // nothing.
            if (selectedIndex != position && comboTypes != null && comboTypes.size() > 0) {
                resetScrolls();
                selectedIndex = position;
                typeAdapter.notifyDataSetChanged();
                selectedType = comboTypes.get(position);
                refreshDepositList(selectedType);
            }
        }
    };

    /**
     * Builds the title row and fieldKeys from the "opt_期权组合申报持仓new" section of the trade config:
     * "cn" gives the entry count and each entry "c1".."cN" is a comma-separated string.
     */
    private void buildHeaderColumns() {
        iniFile = app.getTradeCfg();
        int count = iniFile.readInt("opt_期权组合申报持仓new", "cn", 0);
        int order = iniFile.readInt("opt_期权组合申报持仓new", "ccfx", 0);
        String key;
        String value;
        String token;
        String label;
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            key = "c" + (1 + i);
            value = iniFile.readString("opt_期权组合申报持仓new", key, "");
            // The field key is the integer after ':' in the token StringUtils.extractToken takes
            // at position 3, and the label is the token at position 1.
            token = StringUtils.extractToken(value, 3, ',');
            int filedKey = StringUtils.parseIntAtIndex(token, 1, ':');
            label = StringUtils.extractToken(value, 1, ',');
            DebugLog.logInfo(TAG, "filedKey:" + filedKey + " label:" + label);
            if (label.contains("合约名称")) {
            } else if (label.contains("均价")) {
            } else if (label.contains("现价")) {
            } else if (label.contains("盈亏")) {
            }
            // Entries 1 and 3 get no cell of their own: their label plus "/" stays in builder and
            // prefixes the next label, so six entries A–F give the cells "A", "B/C", "D/E" and
            // "F".
            if (i == 1 || i == 3) {
                builder.append(label);
                builder.append("/");
            } else {
                builder.append(label);
                TextView tv = new TextView(context);
                if (i == 0) {
                    // The first cell is a third of the screen and the rest are two ninths each; on
                    // a 1080-pixel screen that is 360 + 3 × 240 = 1080, so four cells fill the row
                    // exactly.
                    tv.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 3, LinearLayout.LayoutParams.MATCH_PARENT));
                } else {
                    tv.setLayoutParams(new LinearLayout.LayoutParams(screenWidth * 2 / 9, LinearLayout.LayoutParams.MATCH_PARENT));
                }
                tv.setGravity(Gravity.CENTER);
                tv.setText(builder.toString());
                tv.setTextColor(getResources().getColor(R.color.text_gray));
                tv.setTextSize(14);
                tv.setBackgroundColor(dividerColor);
                titleGroupLayout.addView(tv);
                builder.delete(0, builder.length());
            }
            // Added for every entry, merged ones included, so fieldKeys has count entries while
            // the title row has fewer cells.
            fieldKeys.add(filedKey);
        }
    }

    /**
     * Entry point for callers that hold a fresh type list; it replaces comboTypes and then
     * reapplies the default selection.
     */
    public void refreshTypes(List<ZuHeCelueType> types) {
        comboTypes = types;
        DebugLog.logInfo(TAG, "operate: refresheZuHeCelueType");
        handleTypeList(types);
    }

    /**
     * Returns while typeAdapter is still null; initAdapter calls it again with comboTypes once the
     * adapters exist, so an early refreshTypes call is not lost.
     */
    private void handleTypeList(List<ZuHeCelueType> types) {
        if (typeAdapter != null) {
            typeAdapter.setData(comboTypes);
        } else {
            return;
        }
//      默认选择跨式选项
        for (int i = 0; i < types.size(); i++) {
            ZuHeCelueType type = types.get(i);
            if (type == null || StringUtils.isEmpty(type.comboCode)) {
                continue;
            }
            if ("KS".equals(type.comboCode)) {
                selectedType = type;
                selectedIndex = i;
                // Sends the 115 request for the type; its reply is handled in handleResultMessage,
                // which replaces selectedType and rebuilds the rows again.
                requestGroupDeposit(selectedType.comboCode);
                if (!isHidden()) {
                    refreshDepositList(selectedType);
                }
                break;
            }
        }
    }

    /**
     * Sends request 115 for one combination code, tagged with pageId so that the reply branch
     * accepts it.
     */
    private void requestGroupDeposit(String code) {
        GroupDepositBean bean = new GroupDepositBean();
        bean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        bean.passWord = app.qqAccountInfo.mBasicInfo.PassWord;
        // Markets 1 and 2 pass through unchanged, 18 becomes 1 and any other value becomes 2, so
        // the default 18 is sent as 1 and 19 is sent as 2.
        bean.market = (marketType == 1 || marketType == 2)
                ? marketType : ((marketType == 18)
                ? 1 : 2);
        bean.comboCode = code;
        app.mTradeqqNet.sendGroupDeposit115(bean, pageId);
        DebugLog.logInfo(bean.toString());
    }

    /**
     * Receives quote replies for the list that fillPositions requested and merges them into
     * positions.
     */
    private Handler hqHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            DebugLog.logInfo(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
            switch (msg.what) {
                case 100:
                    // Only a what 100 / arg1 36 reply is merged; the list must be non-empty and
                    // its first entry must carry this fragment's pageId, otherwise the reply is
                    // ignored.
                    if (msg.arg1 == 36) {
                        List<StockInfo> infos = (List<StockInfo>) msg.obj;
                        if (infos == null || (infos.size() <= 0 || infos.get(0) == null
                                || infos.get(0).pageId != pageId)) {
                            return;
                        }
                        for (StockInfo info : infos) {
                            for (int i = 0; i < positions.size(); i++) {
                                PositionInfo position = positions.get(i);
                                // Quotes are matched to positions by zqdm equal to hydm, and every
                                // position with that code is updated.
                                if (TextUtils.equals(info.zqdm, position.hydm)) {
                                    if (!StringUtils.isEmpty(position.nowPrice)
                                            && Double.parseDouble(position.nowPrice) > 0) {
                                        position.nowPrice = position.nowPrice;
                                    } else {
                                        // A position without a positive nowPrice takes jrjsj when
                                        // that is positive and now otherwise, both scaled by
                                        // priceTimes.
                                        if (info.jrjsj > 0) {
                                            position.nowPrice = DecimalUtil.formatFloatScaled((float) info.jrjsj, info.priceTimes, info.priceTimes);
                                        } else {
                                            position.nowPrice = DecimalUtil.formatFloatScaled(info.now, info.priceTimes, info.priceTimes);
                                        }
                                    }
                                    position.buyPrice = DecimalUtil.formatFloatScaled(info.buy, info.priceTimes, info.priceTimes);
                                    position.sellPrice = DecimalUtil.formatFloatScaled(info.sell, info.priceTimes, info.priceTimes);
                                    position.zrjsjPrice = DecimalUtil.formatFloatScaled(info.ZRJSJ, info.priceTimes, info.priceTimes);
                                    // xqj, unit and dqDate are set only here, so until the quote
                                    // arrives the pairing chain finds empty xqj and dqDate and
                                    // builds no row needing them.
                                    position.xqj = DecimalUtil.formatFloatScaled(info.zxj, info.priceTimes, info.priceTimes);

                                    position.unit = info.VOLUNIT.shortValue();
                                    position.dqDate = String.valueOf(info.dqDate);
                                    SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd");
                                    position.dqDays = DateUtils.daysBetween(String.valueOf(info.dqDate), DateUtils.getTodayString());
                                }
                            }
                        }
                        // Positions that still lack a zqmc take the name of the first tMenu entry
                        // whose code equals their zqdm.
                        for (PositionInfo position : positions) {
                            if (TextUtils.isEmpty(position.zqmc)) {
                                for (TypeTmenu tmenu : tMenu.menuList) {
                                    if (TextUtils.equals(tmenu.code, position.zqdm)) {
                                        position.zqmc = tmenu.name;
                                        break;
                                    }
                                }
                            }

                        }
                        // The rows are rebuilt only after the quote reply, not right after the
                        // positions reply, because pairing depends on the prices filled in above.
                        refreshDepositList(selectedType);
                    }
                    return;
                // Only what values -100, 102 and 106 reach the progress-bar hide below; every
                // other value returns first.
                case -100:
                case 102:
                case 106:
                    break;
                default:
                    return;
            }
            progressBar.setVisibility(View.GONE);
        }
    };

    /**
     * Shows the progress bar and sends the position request; handleResultMessage treats what 100
     * with arg2 16 and arg1 8 as its reply and passes it to fillPositions.
     */
    public void queryPosition() {
        try {
            DebugLog.logInfo(TAG, "[16,8] 个股持仓查询");

            progressBar.setVisibility(View.VISIBLE);

            app.mTradeqqNet.setHandler(handler);
            TradePosition position = new TradePosition();
            position.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
            position.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
            app.mTradeqqNet.requestPositionUpdate(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends request 112 for a row; the reply's field 825 becomes the row's kbsl and opens the
     * quantity dialog.
     */
    private void submitCombination(GroupDepositInfo info) {
        GroupDepositBean bean = new GroupDepositBean();
        bean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        bean.passWord = app.qqAccountInfo.mBasicInfo.PassWord;
        bean.market = info.topValues.tradeMarket;
        // 只用于取股东账号
        int market = (bean.market == 1 || bean.market == 2) ?
                bean.market : ((bean.market == 19)
                ? 2 : 1);
        bean.gdzh = app.qqAccountInfo.getMainAccount(market);
        bean.comboCode = info.cldm;
        bean.comboId = "";
        bean.type = info.type;
        bean.LegCode1 = info.topValues.hydm;
        bean.LegDirect1 = info.topValues.type;
        // Single-leg rows such as ZBD and ZXJ have no bottomValues, so only leg 1 is filled.
        if (info.bottomValues != null) {
            bean.LegCode2 = info.bottomValues.hydm;
            bean.LegDirect2 = info.bottomValues.type;
        }
        app.mTradeqqNet.setHandler(handler);
        app.mTradeqqNet.sendGroupDeposit112(bean);
    }

    /**
     * Requests contract info for one position; the reply arrives as arg2 16 / arg1 1 and is
     * matched against currentPosition in handleResultMessage.
     */
    private void requestQqInfo(PositionInfo position) {
        QuerQqinforBean bean = new QuerQqinforBean();
        bean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        // Maps 18 to 1 and 19 to 2; any market outside 1, 2, 18 and 19 leaves bean.market as the
        // bean created it.
        switch (position.tradeMarket) {
            case 1:
            case 2:
                bean.market = position.tradeMarket;
                break;
            case 18:
                bean.market = 1;
                break;
            case 19:
                bean.market = 2;
                break;
        }
        bean.gdzh = position.gdzh;
        bean.hydm = position.hydm;
        bean.hymc = position.hyName;
        bean.contractID = position.contractID;
        app.mTradeqqNet.setHandler(handler);
        app.mTradeqqNet.requestQqInfo(bean);
    }

    /**
     * Clears the shown rows at once so rows from the other market disappear, then queries
     * positions again if the fragment is visible.
     */
    public void setMarketType(int marketType) {
        this.marketType = marketType;
        // depositAdapter is null until initAdapter runs, so an early call only stores the market.
        if (depositAdapter != null) {
            depositList.clear();
            depositAdapter.setDepositList(depositList);
        }
        queryIfVisible();
    }

    /**
     * Runs on the main thread; every event goes to hqHandler first, which acts only on quote
     * replies with what 100 / arg1 36 and on the what codes that hide the progress bar.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageParams msgParam) {
        hqHandler.handleMessage(msgParam.getMessage());
        msgParam.getWhat();
        int arg1 = msgParam.getArg1();
        int arg3 = msgParam.getArg3();
        int arg2 = msgParam.getArg2();
        // Trade replies are repacked as what = arg1, arg1 = arg3, arg2 = arg2, so arg1 100, arg2
        // 16, arg3 8 reaches handleResultMessage as what 100 / arg1 8 / arg2 16, the positions
        // branch.
        if (arg2 == 16 &&
                (arg3 == 1 || arg3 == 8)) {
            Message msg = new Message();
            msg.arg1 = arg3;
            msg.arg2 = arg2;
            msg.obj = msgParam.getObj();
            msg.what = arg1;

            handleResultMessage(msg);
        }
    }

    @Override
    public void handleResultMessage(Message msg) {
        DebugLog.logInfo(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        switch (msg.what) {
            // -8 is the delayed message sent after a 113 reply, and it reloads the positions.
            case -8:
                queryIfVisible();
                break;
            case 100:

                if (msg.arg1 == 218
                        && (msg.obj instanceof RecordSet)) {
                    RecordSet result = (RecordSet) msg.obj;
                } else if (msg.arg2 == 16 && msg.arg1 == 8) {// 持仓
                    if (msg.obj instanceof RecordSet) {
                        fillPositions((RecordSet) msg.obj);
                    }
                } else if (msg.arg1 == 1
                        && msg.arg2 == 16) {
                    if (msg.obj instanceof RecordSet) {
                        RecordSet set = (RecordSet) msg.obj;
                        String code = set.getString(736);
                        String name = set.getString(183);
                        String stockName = set.getString(184);
                        String unit = set.getString(1714);
                        if (currentPosition != null && !StringUtils.isEmpty(currentPosition.hydm)
                                && TextUtils.equals(currentPosition.hydm, code)) {
                            --pendingCount;
                            currentPosition.zqdm = name;
                            currentPosition.zqmc = stockName;
                            currentPosition.dwbzj = unit;
                            if (currentDeposit != null && !StringUtils.isEmpty(currentDeposit.cldm)
                                    && TextUtils.equals(currentDeposit.cldm, "ZXJ")) {
                                if (currentPosition == null || currentDeposit == null || currentDeposit.topValues == null) {
                                    return;
                                }
                                if (currentPosition.bdFlag != 1) {
                                    return;
                                }
                                // kysl and kbsl both take the position's kysl, so the quantity
                                // sent for ZXJ is the whole available amount.
                                currentDeposit.kysl = currentDeposit.kbsl = currentPosition.kysl;
                                // Both values are parsed as doubles, so an empty or non-numeric
                                // bzj or kysl throws here; with bzj "1500" and kysl "3" the unit
                                // value is 500 to 2 places, otherwise the dwbzj just read from
                                // field 1714 is used.
                                if (Double.parseDouble(currentPosition.bzj) > 0
                                        && Double.parseDouble(currentPosition.kysl) > 0) {
                                    currentDeposit.dwbzjsq = DecimalUtil.divideStringsFormatted(
                                            currentPosition.bzj,
                                            currentPosition.kysl, 2);
                                } else {
                                    currentDeposit.dwbzjsq = currentPosition.dwbzj;
                                }
                                currentDeposit.dwbzjsf = "0";
                                currentDeposit.bzjsf = "0";
                                currentDeposit.isShowbzjsq = true;
                                currentDeposit.isShowbzjsf = false;
                                // Declaration waits until every requested contract reply has
                                // arrived. onDepositItemClick sets the count to 1, so a single matching
                                // reply is enough.
                                if (pendingCount == 0) {// 如果都已获取到,调接口申报
                                    submitCombination(currentDeposit);
                                }
                            }
                        }
                    }
                } else if (msg.arg1 == 112) {
                    // Field 825 of the 112 reply becomes kbsl on the tapped row before the dialog
                    // shows it; an exception while showing the dialog is only printed.
                    if (msg.obj instanceof RecordSet) {
                        RecordSet set = (RecordSet) msg.obj;
                        String maxKBSL = set.getString(825);
                        if (currentDeposit != null) {
                            try {
                                currentDeposit.kbsl = maxKBSL;
                                showWtNumDialog(currentDeposit);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else if (msg.arg1 == 113
                        && (msg.obj instanceof RecordSet)) {
                    RecordSet set = (RecordSet) msg.obj;
                    // Shows the order number from field 193, then a -8 sent one second later
                    // reloads the positions so that the rows reflect the declaration.
                    showToast("委托编号:" + set.getString(193));
                    handler.sendEmptyMessageDelayed(-8, 1000);
                } else if (msg.arg1 == 115
                        && (msg.obj instanceof ZuHeCeLueTypeData)) {
                    ZuHeCeLueTypeData typeData = (ZuHeCeLueTypeData) msg.obj;
                    // A reply tagged for another page ends handling, and an empty type list
                    // returns without changing selectedType.
                    if (typeData == null || typeData.pageId != pageId) {
                        break;
                    }
                    if (typeData.zuHeCelueTypeList == null || typeData.zuHeCelueTypeList.size() == 0) {
                        return;
                    }
                    // The first returned type becomes selectedType, its display name is set from
                    // its code, and the rows are rebuilt for it.
                    selectedType = typeData.zuHeCelueTypeList.get(0);
                    fillComboName(selectedType);
                    refreshDepositList(selectedType);
                }
                break;
            case 102:
                break;
            // Any what other than -8, 100 and 102 only hides the progress bar.
            default:
                progressBar.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Each stage of the pairing chain returns silently when a test fails, so a pair reaches
     * buildCombination only after passing every stage; this stage requires both legs to be on the
     * same tradeMarket.
     */
    private void matchMarket(ZuHeCelueType celueType, PositionInfo leg1,
                             PositionInfo leg2) {
        if (celueType == null || leg1 == null || leg2 == null) {
            return;
        }
//		根据市场号适配
        if (leg1.tradeMarket == leg2.tradeMarket) {
//			根据备兑标志适配
            matchBdFlag(celueType, leg1, leg2);
        }
    }

    /**
     * Passes the pair on only when neither leg has bdFlag 1.
     */
    private void matchBdFlag(ZuHeCelueType celueType, PositionInfo leg1, PositionInfo leg2) {
        if (celueType == null || leg1 == null || leg2 == null) {
            return;
        }
        if (leg1.bdFlag != 1 && leg2.bdFlag != 1) {
//			根据合约类型适配
            matchHyType(celueType, leg1, leg2);
        }
    }

    /**
     * Leg order matters: the first leg's hyType must equal legType1 and the second's legType2, and
     * an empty value on either side ends the chain; when legType1 and legType2 differ, only one
     * ordering of a pair gets through.
     */
    private void matchHyType(ZuHeCelueType celueType, PositionInfo leg1, PositionInfo leg2) {
        if (celueType == null || leg1 == null || leg2 == null) {
            return;
        }
        if (StringUtils.isEmpty(leg1.hyType) || StringUtils.isEmpty(leg2.hyType)
                || StringUtils.isEmpty(celueType.legType1) || StringUtils.isEmpty(celueType.legType2)) {
            return;
        }
        if (TextUtils.equals(leg1.hyType, celueType.legType1)
                && TextUtils.equals(leg2.hyType, celueType.legType2)) {
//			根据标的物适配
            matchObjectName(celueType, leg1, leg2);
        }
    }

    /**
     * When sameObjectType is "S", the hyName text before the first 购 or 沽 must match on both legs,
     * for example "ABC购6月" and "ABC沽6月" both give "ABC"; a name with neither character gives ""
     * and fails; any other sameObjectType skips the test.
     */
    private void matchObjectName(ZuHeCelueType celueType, PositionInfo leg1,
                                 PositionInfo leg2) {
        if (celueType == null || leg1 == null || leg2 == null) {
            return;
        }
        if (!StringUtils.isEmpty(celueType.sameObjectType)
                && TextUtils.equals(celueType.sameObjectType, "S")) {
            if (!StringUtils.isEmpty(leg1.hyName) && !StringUtils.isEmpty(leg2.hyName)) {
                String h1 = "";
                String h2 = "";
                if (leg1.hyName.contains("购")) {
                    int count = leg1.hyName.indexOf("购");
                    h1 = leg1.hyName.substring(0, count);
                } else if (leg1.hyName.contains("沽")) {
                    int count = leg1.hyName.indexOf("沽");
                    h1 = leg1.hyName.substring(0, count);
                }
                if (leg2.hyName.contains("购")) {
                    int count = leg2.hyName.indexOf("购");
                    h2 = leg2.hyName.substring(0, count);
                } else if (leg2.hyName.contains("沽")) {
                    int count = leg2.hyName.indexOf("沽");
                    h2 = leg2.hyName.substring(0, count);
                }
                if (!StringUtils.isEmpty(h1) && !StringUtils.isEmpty(h2) && TextUtils.equals(h1, h2)) {
                    matchEndDate(celueType, leg1, leg2);
                }
            }
        } else {
            matchEndDate(celueType, leg1, leg2);
        }
    }

    /**
     * With sameEndDateType "S" the dqDate strings must be non-empty and equal; dqDate comes from
     * the quote, so pairs checked before the quote reply fail here.
     */
    private void matchEndDate(ZuHeCelueType celueType, PositionInfo leg1,
                              PositionInfo leg2) {
        if (celueType == null || leg1 == null || leg2 == null) {
            return;
        }
        if (!StringUtils.isEmpty(celueType.sameEndDateType)
                && TextUtils.equals(celueType.sameEndDateType, "S")) {
            if (!StringUtils.isEmpty(leg1.dqDate) && !StringUtils.isEmpty(leg2.dqDate)) {
                if (TextUtils.equals(leg1.dqDate, leg2.dqDate)) {
                    matchUnit(celueType, leg1, leg2);
                }
            }
        } else {
            matchUnit(celueType, leg1, leg2);
        }
    }

    /**
     * With sameUnitType "S" the units from the quote's VOLUNIT must be equal; otherwise the test
     * is skipped.
     */
    private void matchUnit(ZuHeCelueType celueType, PositionInfo leg1,
                           PositionInfo leg2) {
        if (celueType == null || leg1 == null || leg2 == null) {
            return;
        }
        if (!StringUtils.isEmpty(celueType.sameUnitType)
                && TextUtils.equals(celueType.sameUnitType, "S")) {
            if (leg1.unit == leg2.unit) {
                matchLegRight(celueType, leg1, leg2);
            }
        } else {
            matchLegRight(celueType, leg1, leg2);
        }
    }

    /**
     * Compares xqj: rights 1 and 2 need the first leg's xqj to be higher (3.0 against 2.5 passes),
     * rights 2 and 1 need it lower, and equal rights need equal values; any other rights pair
     * builds nothing, and a non-numeric xqj throws.
     */
    private void matchLegRight(ZuHeCelueType celueType, PositionInfo leg1,
                               PositionInfo leg2) {
        if (celueType == null || leg1 == null || leg2 == null) {
            return;
        }
        if (StringUtils.isEmpty(leg1.xqj) || StringUtils.isEmpty(leg2.xqj)) {
            return;
        }
        double p1 = Double.parseDouble(leg1.xqj);
        double p2 = Double.parseDouble(leg2.xqj);
        if (celueType.legRightNo1 == 1 && celueType.legRightNo2 == 2) {
            if (p1 > p2) {
                buildCombination(celueType, leg1, leg2);
            }
        } else if (celueType.legRightNo1 == 2 && celueType.legRightNo2 == 1) {
            if (p1 < p2) {
                buildCombination(celueType, leg1, leg2);
            }
        } else if ((celueType.legRightNo1 == 1 && celueType.legRightNo2 == 1)
                || (celueType.legRightNo1 == 2 && celueType.legRightNo2 == 2)) {
            if (p1 == p2) {
                buildCombination(celueType, leg1, leg2);
            }
        }
    }

    /**
     * 给页面数据赋值
     */
    private void buildCombination(ZuHeCelueType celueType, PositionInfo leg1,
                                  PositionInfo leg2) {
        // The eight comboCode branches set kysl, the two unit values, bzjsf and the two display
        // flags; each branch returns without adding a row if the legs do not fit it.
        if (celueType == null) {
            return;
        }
        GroupDepositInfo info = new GroupDepositInfo();
        if ("CNSJC".equals(celueType.comboCode)) {// 认购牛市价差
            if (leg1 == null || leg2 == null) {
                return;
            }
            if (!TextUtils.equals(leg1.hyType, "C") || !TextUtils.equals(leg2.hyType, "C")) {
                return;
            }
            // One leg must have type 1 and the other type 0; two legs of the same type leave
            // buyLeg or sellLeg null and no row is added.
            PositionInfo buyLeg = null, sellLeg = null;
            if (leg1.type == 1) {
                buyLeg = leg1;
            } else if (leg1.type == 0) {
                sellLeg = leg1;
            }
            if (leg2.type == 1) {
                buyLeg = leg2;
            } else if (leg2.type == 0) {
                sellLeg = leg2;
            }
            if (buyLeg == null || sellLeg == null) {
                return;
            }
            // The pair's quantity is the smaller kysl with its decimals stripped, and bzjsf is
            // dwbzjsf times that quantity: with buyLeg bzj 3000 and kysl 2, dwbzjsf is 1500.00 and
            // bzjsf is 3000.00 when the minimum is 2.
            info.kysl = DecimalUtil.stripDecimal(DecimalUtil.minString(leg1.kysl, leg2.kysl));
            info.dwbzjsq = "0";
            info.dwbzjsf = DecimalUtil.divideStringsFormatted(buyLeg.bzj, buyLeg.kysl, 2);
            info.bzjsf = DecimalUtil.multiplyFormatted(info.dwbzjsf, info.kysl, 2);
            info.isShowbzjsq = false;
            info.isShowbzjsf = true;
        } else if ("CXSJC".equals(celueType.comboCode)) {// 认购熊市价差
            if (leg1 == null || leg2 == null) {
                return;
            }
            if (!TextUtils.equals(leg1.hyType, "C") || !TextUtils.equals(leg2.hyType, "C")) {
                return;
            }
            PositionInfo buyLeg = null, sellLeg = null;
            if (leg1.type == 1) {
                buyLeg = leg1;
            } else if (leg1.type == 0) {
                sellLeg = leg1;
            }
            if (leg2.type == 1) {
                buyLeg = leg2;
            } else if (leg2.type == 0) {
                sellLeg = leg2;
            }
            if (buyLeg == null || sellLeg == null) {
                return;
            }
            info.kysl = DecimalUtil.stripDecimal(DecimalUtil.minString(leg1.kysl, leg2.kysl));
            // dwbzjsq is (sellLeg.xqj − buyLeg.xqj) × buyLeg.unit, for example (2.5 − 2.4) × 10000
            // = 1000.00, and dwbzjsf subtracts it from buyLeg's bzj per unit: 6000 / 2 − 1000 =
            // 2000.
            info.dwbzjsq = DecimalUtil.multiplyFormatted(
                    DecimalUtil.subtractStrings(sellLeg.xqj, buyLeg.xqj), String.valueOf(buyLeg.unit), 2);
            info.dwbzjsf = DecimalUtil.subtractStrings(
                    DecimalUtil.divideStringsFormatted(buyLeg.bzj, buyLeg.kysl, 2), info.dwbzjsq);
            info.bzjsf = DecimalUtil.multiplyFormatted(info.dwbzjsf, info.kysl, 2);
            info.isShowbzjsq = true;
            info.isShowbzjsf = true;
        } else if ("PNSJC".equals(celueType.comboCode)) {// 认沽牛市价差
            if (leg1 == null || leg2 == null) {
                return;
            }
            if (!TextUtils.equals(leg1.hyType, "P") || !TextUtils.equals(leg2.hyType, "P")) {
                return;
            }
            PositionInfo buyLeg = null, sellLeg = null;
            if (leg1.type == 1) {
                buyLeg = leg1;
            } else if (leg1.type == 0) {
                sellLeg = leg1;
            }
            if (leg2.type == 1) {
                buyLeg = leg2;
            } else if (leg2.type == 0) {
                sellLeg = leg2;
            }
            if (buyLeg == null || sellLeg == null) {
                return;
            }
            info.kysl = DecimalUtil.stripDecimal(DecimalUtil.minString(leg1.kysl, leg2.kysl));
            // Same as the CXSJC branch with the xqj difference reversed: buyLeg.xqj − sellLeg.xqj.
            info.dwbzjsq = DecimalUtil.multiplyFormatted(
                    DecimalUtil.subtractStrings(buyLeg.xqj, sellLeg.xqj), buyLeg.unit + "", 2);
            info.dwbzjsf = DecimalUtil.subtractStrings(
                    DecimalUtil.divideStringsFormatted(buyLeg.bzj, buyLeg.kysl, 2), info.dwbzjsq);
            info.bzjsf = DecimalUtil.multiplyFormatted(info.dwbzjsf, info.kysl, 2);
            info.isShowbzjsq = true;
            info.isShowbzjsf = true;
        } else if ("PXSJC".equals(celueType.comboCode)) {// 认沽熊市价差
            if (leg1 == null || leg2 == null) {
                return;
            }
            if (!TextUtils.equals(leg1.hyType, "P") || !TextUtils.equals(leg2.hyType, "P")) {
                return;
            }
            // Needs only one type-1 leg, with leg1 taking precedence; the other leg's type is not
            // checked.
            PositionInfo buyLeg = null;
            if (leg1.type == 1) {
                buyLeg = leg1;
            } else if (leg2.type == 1) {
                buyLeg = leg2;
            }
            if (buyLeg == null) {
                return;
            }
            info.kysl = DecimalUtil.stripDecimal(DecimalUtil.minString(leg1.kysl, leg2.kysl));
            info.dwbzjsq = "0";
            info.dwbzjsf = DecimalUtil.divideStringsFormatted(buyLeg.bzj, buyLeg.kysl, 2);
            info.bzjsf = DecimalUtil.multiplyFormatted(info.dwbzjsf, info.kysl, 2);
            info.isShowbzjsq = false;
            info.isShowbzjsf = true;
        } else if ("KS".equals(celueType.comboCode)) {// 跨式空头
            if (leg1 == null || leg2 == null) {
                return;
            }

            // Both legs must have type 1, one with hyType C and one with hyType P; two calls or
            // two puts leave put or call null and no row is added.
            if (leg1.type != 1 || leg2.type != 1) {
                return;
            }
            PositionInfo put = null, call = null;
            if (TextUtils.equals(leg1.hyType, "C")) {
                call = leg1;
            } else if (TextUtils.equals(leg1.hyType, "P")) {
                put = leg1;
            }
            if (TextUtils.equals(leg2.hyType, "C")) {
                call = leg2;
            } else if (TextUtils.equals(leg2.hyType, "P")) {
                put = leg2;
            }
            if (put == null || call == null) {
                return;
            }
            info.kysl = DecimalUtil.stripDecimal(DecimalUtil.minString(leg1.kysl, leg2.kysl));

            // Per-leg bzj per unit, left at 0 when kysl is not positive; bzj and kysl are parsed
            // as doubles, so an empty value throws.
            double p1Value = 0;
            double l1Bzj = Double.parseDouble(leg1.bzj);
            double l1Kysl = Double.parseDouble(leg1.kysl);
            if (l1Kysl > 0) {
                p1Value = l1Bzj / l1Kysl;
            }
            double p2Value = 0;
            double l2Bzj = Double.parseDouble(leg2.bzj);
            double l2Kysl = Double.parseDouble(leg2.kysl);
            if (l2Kysl > 0) {
                p2Value = l2Bzj / l2Kysl;
            }

            // Takes zrjsjPrice from the leg with the smaller per-unit bzj, or the larger of the
            // two when they are equal; with p1 2000, p2 1500 and leg2 zrjsjPrice 0.05, value is
            // 0.05.
            double value = 0;
            if (p1Value == p2Value) {
                value = Double.parseDouble(DecimalUtil.maxString(leg1.zrjsjPrice, leg2.zrjsjPrice));
            } else if (p1Value > p2Value) {
                value = Double.parseDouble(leg2.zrjsjPrice);
            } else {
                value = Double.parseDouble(leg1.zrjsjPrice);
            }
            // dwbzjsq = max(p1, p2) + value × leg1.unit and dwbzjsf = p1 + p2 − dwbzjsq;
            // continuing the example with unit 10000 gives 2000 + 500 = 2500 and 3500 − 2500 =
            // 1000.
            info.dwbzjsq = DecimalUtil.addStrings(String.valueOf(Math.max(p1Value, p2Value)),
                    String.valueOf(value * leg1.unit), 2);
            info.dwbzjsf = DecimalUtil.addStrings(
                    String.valueOf(p1Value + p2Value - (Math.max(p1Value, p2Value) + value * leg1.unit)), "0", 2);
            info.bzjsf = DecimalUtil.multiplyFormatted(info.dwbzjsf, info.kysl, 2);
            info.isShowbzjsq = true;
            info.isShowbzjsf = true;
        } else if ("KKS".equals(celueType.comboCode)) {// 宽跨式空头
            // Same calculation as the KS branch, applied to KKS pairs.
            if (leg1 == null || leg2 == null) {
                return;
            }
            if (leg1.type != 1 || leg2.type != 1) {
                return;
            }
            PositionInfo put = null, call = null;
            if (TextUtils.equals(leg1.hyType, "C")) {
                call = leg1;
            } else if (TextUtils.equals(leg1.hyType, "P")) {
                put = leg1;
            }
            if (TextUtils.equals(leg2.hyType, "C")) {
                call = leg2;
            } else if (TextUtils.equals(leg2.hyType, "P")) {
                put = leg2;
            }
            if (put == null || call == null) {
                return;
            }
            info.kysl = DecimalUtil.stripDecimal(DecimalUtil.minString(leg1.kysl, leg2.kysl));

            double p1Value = 0;
            double l1Bzj = Double.parseDouble(leg1.bzj);
            double l1Kysl = Double.parseDouble(leg1.kysl);
            if (l1Kysl > 0) {
                p1Value = l1Bzj / l1Kysl;
            }
            double p2Value = 0;
            double l2Bzj = Double.parseDouble(leg2.bzj);
            double l2Kysl = Double.parseDouble(leg2.kysl);
            if (l2Kysl > 0) {
                p2Value = l2Bzj / l2Kysl;
            }

            double value = 0;
            if (p1Value == p2Value) {
                value = Double.parseDouble(DecimalUtil.maxString(leg1.zrjsjPrice, leg2.zrjsjPrice));
            } else if (p1Value > p2Value) {
                value = Double.parseDouble(leg2.zrjsjPrice);
            } else {
                value = Double.parseDouble(leg1.zrjsjPrice);
            }
            info.dwbzjsq = DecimalUtil.addStrings(String.valueOf(Math.max(p1Value, p2Value)),
                    String.valueOf(value * leg1.unit), 2);
            info.dwbzjsf = DecimalUtil.addStrings(
                    String.valueOf(p1Value + p2Value - (Math.max(p1Value, p2Value) + value * leg1.unit)), "0", 2);
            info.bzjsf = DecimalUtil.multiplyFormatted(info.dwbzjsf, info.kysl, 2);
            info.isShowbzjsq = true;
            info.isShowbzjsf = true;
        } else if ("ZBD".equals(celueType.comboCode)) {// 普通转备兑
            // Single leg only: bdFlag 0, type 1 and hyType C; the row uses the leg's whole kysl
            // and its bzj per unit as dwbzjsf.
            if (leg1 == null) {
                return;
            }
            if (leg1.bdFlag != 0) {
                return;
            }
            if (leg1.type != 1 || !TextUtils.equals(leg1.hyType, "C")) {
                return;
            }
            info.kysl = leg1.kysl;
            info.dwbzjsq = "0";
            info.dwbzjsf = DecimalUtil.divideStringsFormatted(leg1.bzj, leg1.kysl, 2);
            info.bzjsf = DecimalUtil.multiplyFormatted(info.dwbzjsf, info.kysl, 2);
            info.isShowbzjsq = false;
            info.isShowbzjsf = true;
        } else if ("ZXJ".equals(celueType.comboCode)) {// 备兑转普通
            // Single leg with bdFlag 1; these values are provisional, because handleResultMessage
            // recomputes kysl and dwbzjsq from the contract-info reply before declaring.
            if (leg1 == null) {
                return;
            }
            if (leg1.bdFlag != 1) {
                return;
            }
            info.kysl = leg1.kysl;
            if (Double.parseDouble(leg1.bzj) > 0 && Double.parseDouble(leg1.kysl) > 0) {
                info.dwbzjsq = DecimalUtil.divideStringsFormatted(leg1.bzj, leg1.kysl, 2);
            } else {
                info.dwbzjsq = leg1.dwbzj;
            }
            info.dwbzjsf = "0";
            info.bzjsf = "0";
            info.isShowbzjsq = true;
            info.isShowbzjsf = false;
        }
        // kbsl stays "0" until a 112 reply fills it; leg1 and leg2 become topValues and
        // bottomValues, which submitCombination and submitOrder read as legs 1 and 2.
        info.kbsl = "0";
        info.topValues = leg1;
        info.bottomValues = leg2;
        info.cldm = celueType.comboCode;
        info.clmc = celueType.comboName;
        info.type = 45;
        info.title = "组合申报";
        String codeOne = "";
        String codeTwo = "";
        // The shown name is the hyName prefix before 购 or 沽 for each leg, given once when both
        // match; for a single leg named "ABC购6月", codeTwo is "" and zqmc becomes "ABC " with a
        // trailing space.
        if (leg1 != null && !StringUtils.isEmpty(leg1.hyName) && leg1.hyName.contains("购")) {
            int count = leg1.hyName.indexOf("购");
            codeOne = leg1.hyName.substring(0, count);
        } else if (leg1 != null && !StringUtils.isEmpty(leg1.hyName) && leg1.hyName.contains("沽")) {
            int count = leg1.hyName.indexOf("沽");
            codeOne = leg1.hyName.substring(0, count);
        }
        if (leg2 != null && !StringUtils.isEmpty(leg2.hyName) && leg2.hyName.contains("购")) {
            int count = leg2.hyName.indexOf("购");
            codeTwo = leg2.hyName.substring(0, count);
        } else if (leg2 != null && !StringUtils.isEmpty(leg2.hyName) && leg2.hyName.contains("沽")) {
            int count = leg2.hyName.indexOf("沽");
            codeTwo = leg2.hyName.substring(0, count);
        }
        if (TextUtils.equals(codeOne, codeTwo)) {
            info.zqmc = codeOne;
        } else {
            info.zqmc = codeOne + " " + codeTwo;
        }
        depositList.add(info);
        // Relies on GroupDepositInfo's natural ordering, and the adapter is reset after every
        // added row, not only at the end of refreshDepositList.
        Collections.sort(depositList);
        depositAdapter.setDepositList(depositList);
    }

    /**
     * Overwrites comboName with the display name for the eight known codes; any other code gives
     * "", and a null comboCode throws NullPointerException in the string switch.
     */
    private ZuHeCelueType fillComboName(ZuHeCelueType celueType) {
        String comboName = "";
        switch (celueType.comboCode) {
            case "KS":
                comboName = "跨式空头";
                break;
            case "KKS":
                comboName = "宽跨式空头";
                break;
            case "ZXJ":
                comboName = "备兑转普通";
                break;
            case "ZBD":
                comboName = "普通转备兑";
                break;
            case "CNSJC":
                comboName = "认购牛市价差";
                break;
            case "CXSJC":
                comboName = "认购熊市价差";
                break;
            case "PNSJC":
                comboName = "认沽牛市价差";
                break;
            case "PXSJC":
                comboName = "认沽熊市价差";
                break;
        }
        celueType.comboName = comboName;
        return celueType;
    }

    /**
     * Replaced on every positions reply; hqHandler enriches these objects in place and
     * refreshDepositList reads them.
     */
    private List<PositionInfo> positions = new ArrayList<>();
    /**
     * Quote request list built alongside positions, one entry per record row.
     */
    ArrayList<StockInfo> stockInfos = new ArrayList<>();

    /**
     * 填充持仓
     */
    public void fillPositions(RecordSet records) {
        // Both lists are cleared first, so a reply with no rows leaves no positions and an empty
        // quote request.
        positions.clear();
        stockInfos.clear();
        PositionInfo position;
        StockInfo stockInfo;
        int count = records.getRowCount();
        // loop through the records and retrieve all the data
        for (int i = 0; i < count; i++) {
            records.moveToRow(i);
            position = new PositionInfo();
            position.tradeMarket = records.getInt(22);
            position.gdzh = records.getString(190);
            position.hyName = records.getString(737);
            position.hydm = records.getString(736);
            position.typeName = records.getString(1752);
            position.kysl = records.getString(212);
            position.fdyk = records.getString(198);
            position.isHasPosition = true;
            position.num = records.getString(1753);
            position.hyType = records.getString(1704);
            position.contractID = records.getString(1758);
            position.bdFlag = records.getInt(1751);// 备兑标识
            position.bdName = records.getString(1754);
            position.sjcc = records.getString(287);
            position.cjsz = records.getString(264);
            position.CBJ = records.getString(285);// 成本价
            position.bzj = records.getString(1755);
            position.buyCb = records.getString(288);// 买入成本价
            position.type = records.getInt(1032);// 买卖方向
            position.xj = records.getString(192);// 现价
            position.ccjj = records.getString(263);// 持仓均价
            position.comboAmount = records.getString(2091);// 组合可用数量
            // Copies the value of every configured header field, trimmed, into reponseValues for
            // the row adapter.
            for (int fieldKey : fieldKeys) {
                position.reponseValues.put(fieldKey, records.getString(fieldKey).trim());
            }
            positions.add(position);

            stockInfo = new StockInfo();
            stockInfo.zqdm = position.hydm;
            // A tradeMarket of 1 is quoted on market 18 and every other value on 19.
            stockInfo.market = (byte) (position.tradeMarket
                    == 1 ? 18
                    : 19);
            stockInfos.add(stockInfo);
        }

        List<Integer> fildKeys = new ArrayList<>();
        fildKeys.add(10);
        fildKeys.add(32);
        fildKeys.add(19);
        fildKeys.add(188);
        fildKeys.add(5);
        fildKeys.add(72);
        fildKeys.add(73);
        fildKeys.add(163);
        fildKeys.add(189);

        // Routing the quote replies to hqHandler is what triggers the price merge and the rebuild
        // of the rows.
        app.mHqNet.setHandler(hqHandler);
        QuoteRequests.requestStockList(app.mHqNet, stockInfos, fildKeys, pageId);
    }

    /**
     * 提交委托下单
     */
    private void submitOrder(GroupDepositInfo deposit, String wtNum) {
        GroupDepositBean bean = new GroupDepositBean();
        bean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        bean.passWord = app.qqAccountInfo.mBasicInfo.PassWord;
        bean.market = deposit.topValues.tradeMarket;
        // 只用于取股东账号
        int market = (bean.market == 1 || bean.market == 2) ?
                bean.market : ((bean.market == 19)
                ? 2 : 1);
        bean.gdzh = app.qqAccountInfo.getMainAccount(market);
        bean.comboCode = deposit.cldm;
        bean.comboId = "";
        bean.type = deposit.type;
        bean.LegCode1 = deposit.topValues.hydm;
        bean.LegDirect1 = deposit.topValues.type;
        if (deposit.bottomValues != null) {
            bean.LegCode2 = deposit.bottomValues.hydm;
            bean.LegDirect2 = deposit.bottomValues.type;
        }

        bean.wtNum = wtNum;
        app.mTradeqqNet.setHandler(handler);
        app.mTradeqqNet.sendGroupDeposit113(bean);
        DebugLog.logInfo(bean.toString());
    }

    /**
     * The confirm callback submits currentDeposit as it is when the user confirms, not the info
     * the dialog was opened with.
     */
    public void showWtNumDialog(GroupDepositInfo info) {
        GroupDepositDialog dialog = GroupDepositDialog.newInstance(info);
        dialog.setListener(new GroupDepositDialog.OnConfirmListener() {
            @Override
            public void onConfirm(String wtNum) {
                submitOrder(currentDeposit, wtNum);
            }
        });
        dialog.show(getFragmentManager(), "GroupDepositDialog");
    }

    @Override
    public void onDepositItemClick(final GroupDepositInfo depositInfo, int itemNum,View v) {
        // currentPosition is cleared on every tap so that a stale contract-info reply cannot
        // match; a null row ends here with currentDeposit null.
        currentDeposit = depositInfo;
        currentPosition = null;
        if (depositInfo == null) {
            return;
        }
        if (depositInfo != null && !StringUtils.isEmpty(depositInfo.cldm)
                && TextUtils.equals("ZXJ", depositInfo.cldm)) {
            // A ZXJ row without topValues sends nothing, and pendingCount stays at its previous
            // value.
            if (depositInfo.topValues != null) {
                currentPosition = depositInfo.topValues;
                pendingCount = 1;
                requestQqInfo(currentPosition);
            }
        } else {
            // All other strategies go straight to request 112.
            submitCombination(currentDeposit);
        }
    }

    //添加scrollview，并通知顶部
    public void addHeaderScrollView(final HScrollViewZHSB scrollView) {
        // A new row copies the scrollX of the most recently registered view; the scroll is posted
        // so it runs after the list has laid the row out.
        if (!scrollViews.isEmpty()) {
            int size = scrollViews.size();
            final int scrollX = scrollViews.get(size - 1).getScrollX();
            if (scrollX != 0) {
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        //当listView刷新完成之后，把该条移动到最终位置
                        scrollView.scrollTo(scrollX, 0);
                    }
                });
            }
        }
        scrollViews.add(scrollView);
        scrollView.setViews(scrollViews, this);
    }

    /**
     * A null type returns without clearing the rows or hiding the progress bar.
     */
    public void refreshDepositList(ZuHeCelueType typeData) {
        if (typeData == null) {
            return;
        }
        depositList.clear();
        List<PositionInfo> callList = new ArrayList();
        List<PositionInfo> putList = new ArrayList();
        List<PositionInfo> bdListMarket2 = new ArrayList();
        List<PositionInfo> bdListMarket1 = new ArrayList();
        for (PositionInfo posInfo : positions) {
            // Only positions with a positive kysl take part; a non-numeric kysl throws
            // NumberFormatException.
            if (TextUtils.isEmpty(posInfo.kysl) || !(Double.parseDouble(posInfo.kysl) > 0)) {
                continue;
            }
            // bdFlag 1 positions are sorted by their own market whatever marketType is; the ZXJ
            // branch below chooses between these two lists.
            if ((posInfo.tradeMarket == 19
                    || posInfo.tradeMarket == 2) && posInfo.bdFlag == 1) {// 备兑持仓
                bdListMarket2.add(posInfo);
            } else if ((posInfo.tradeMarket == 18
                    || posInfo.tradeMarket == 1) && posInfo.bdFlag == 1) {
                bdListMarket1.add(posInfo);
            }
            // putList receives type 0 and callList type 1, and only when the position's market
            // side matches marketType; legDirect "0" and "1" select these lists below.
            if (posInfo.type == 0) {
                if (marketType == 18 || marketType == 1) {
                    if (posInfo.tradeMarket == 18
                            || posInfo.tradeMarket == 1) {
                        putList.add(posInfo);
                    }
                } else if (marketType == 19 || marketType == 2) {
                    if (posInfo.tradeMarket == 19
                            || posInfo.tradeMarket == 2) {
                        putList.add(posInfo);
                    }
                }
            } else if (posInfo.type == 1) {
                if (marketType == 18 || marketType == 1) {
                    if (posInfo.tradeMarket == 18
                            || posInfo.tradeMarket == 1) {
                        callList.add(posInfo);
                    }
                } else if (marketType == 19 || marketType == 2) {
                    if (posInfo.tradeMarket == 19
                            || posInfo.tradeMarket == 2) {
                        callList.add(posInfo);
                    }
                }
            }
        }
        // Two-leg types try every position of the first list against every position of the second;
        // when both directions are equal this is one list against itself, so the same position can
        // meet itself and a pair is seen in both orders, leaving matchHyType to filter.
        if (typeData.legCount == 2) {
            List<PositionInfo> leg1 = null;
            List<PositionInfo> leg2 = null;
            if ("0".equals(typeData.legDirect1)) {
                leg1 = putList;
            } else if ("1".equals(typeData.legDirect1)) {
                leg1 = callList;
            }
            if ("0".equals(typeData.legDirect2)) {
                leg2 = putList;
            } else if ("1".equals(typeData.legDirect2)) {
                leg2 = callList;
            }
            // A legDirect other than "0" or "1" returns here, after depositList was cleared but
            // before the adapter update and progress-bar hide at the end.
            if (leg1 == null || leg2 == null) {
                return;
            }
            for (PositionInfo l1 : leg1) {
                if (l1 == null || StringUtils.isEmpty(l1.kysl) || "0".equals(l1.kysl)) {
                    continue;
                }
                for (PositionInfo l2 : leg2) {
                    if (l2 == null || StringUtils.isEmpty(l2.kysl) || "0".equals(l2.kysl)) {
                        continue;
                    }
                    matchLegs(typeData, l1, l2);
                }
            }
        } else if (typeData.legCount == 1) {
            // ZXJ takes candidates from the covered list of the market given by exchangeNum (2 or
            // 19, or 1 or 18) and ignores marketType; an exchangeNum outside these four adds no
            // rows.
            if ("ZXJ".equals(typeData.comboCode)) {
                if (typeData.exchangeNum == 2
                        || typeData.exchangeNum == 19) {
                    for (PositionInfo bestPos : bdListMarket2) {
                        if (bestPos == null || StringUtils.isEmpty(bestPos.kysl) || "0".equals(bestPos.kysl)) {
                            continue;
                        }
                        buildCombination(typeData, bestPos, null);
                    }
                } else if (typeData.exchangeNum == 1
                        || typeData.exchangeNum == 18) {
                    for (PositionInfo bestPos : bdListMarket1) {
                        if (bestPos == null || StringUtils.isEmpty(bestPos.kysl) || "0".equals(bestPos.kysl)) {
                            continue;
                        }
                        buildCombination(typeData, bestPos, null);
                    }
                }
            } else {
                // Other single-leg types use the list selected by legDirect1, and buildCombination
                // decides whether each position qualifies.
                List<PositionInfo> leg1 = null;
                if ("0".equals(typeData.legDirect1)) {
                    leg1 = putList;
                } else if ("1".equals(typeData.legDirect1)) {
                    leg1 = callList;
                }
                if (leg1 == null) {
                    return;
                }
                for (PositionInfo pos1 : leg1) {
                    if (pos1 == null || StringUtils.isEmpty(pos1.kysl) || "0".equals(pos1.kysl)) {
                        continue;
                    }
                    buildCombination(typeData, pos1, null);
                }
            }
        }
        // The adapter is updated even when no row was added, so an empty result clears the shown
        // list.
        depositAdapter.setDepositList(depositList);
        DebugLog.logDebug("数据长度", "+++++++++++++++++++++++++++++++++++++" + depositList.size());
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Entry point of the pairing chain for one candidate pair; the market check is its first
     * stage.
     */
    private void matchLegs(ZuHeCelueType typeData, PositionInfo l1, PositionInfo l2) {
        if (typeData == null || l1 == null || l2 == null) {
            return;
        }
//		根据市场号适配
        matchMarket(typeData, l1, l2);
    }

}
