/*
 * Shows an option account's combination positions in a table whose columns come from the trade
 * config, filtered by a grid of combo types, and lets the user preview a group's figures and send
 * request 113 for it. refreshData sends a group query (114) and a single-leg position query (218).
 * The 218 reply fills positions and chains a quote request whose replies add prices, while the 114
 * reply fills groupPositions for SeparateAdapter. Clicking a group looks up its legs in positions
 * and requests leg info per leg, and request 112 goes out once every reply is in. The 112 reply
 * feeds computeDeposit, which opens ComboUnbindDialog; confirming sends 113, whose reply shows the
 * entrust number and refreshes. Every request except queryLegInfo first sets this fragment's
 * handler on its connection, so replies land in handleResultMessage.
 */
package app.norvoza;

import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellalia.utils.StringUtils;
import cn.feng.skin.manager.ThemeManager;

import trade.protocol.QuoteRequests;
import trade.protocol.RecordSet;

import com.datong.fz.R;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.SeparateAdapter;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.app.StatusEvent;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.base.MessageParams;
import com.sellalia.common.bean.GroupDepositBean;
import com.sellalia.common.bean.GroupPositionInfo;
import com.sellalia.common.bean.PositionInfo;
import com.sellalia.common.bean.QuerQqinforBean;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.TradePosition;
import com.sellalia.common.bean.ZuHeCelueType;
import com.sellalia.common.view.ComboUnbindDialog;
import com.sellalia.common.view.LinkageHScrollView;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DecimalUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CombinePositionFragment extends BaseFragment implements LinkageHScrollView.ScrollListener {
    private static final String TAG = CombinePositionFragment.class.getSimpleName();

    private int dividerColor;
    private TextView nameView;
    private LinearLayout groupLayout;
    private LinkageHScrollView linkageScrollView;
    private ListView queryList;
    private RelativeLayout bufferLayout;//缓冲布局
    private GridView typeGrid;

    private SeparateAdapter queryAdapter;
    private GenericListAdapter<ZuHeCelueType> comboAdapter;
    /**
     * Field keys of the scrolling columns in header order, filled by initHeader; SeparateAdapter
     * gets this same list and parseGroupList reads one value per key for each row, so all three
     * stay in step.
     */
    private List<Integer> filedKeys = new ArrayList<>();
    /**
     * Horizontal scroll views kept in lockstep by onScrollChanged; findViews adds the header's
     * view, and any view passed to addScrollView joins it.
     */
    private List<LinkageHScrollView> scrollViews = new ArrayList<>();
    /**
     * Tag sent with the quote request from parsePositionList; quote replies whose first entry
     * carries a different pageId are ignored.
     */
    int pageId = 107;
    /**
     * Market code for group queries: queryGroupDeposit sends 1 and 2 unchanged, 18 as 1 and any
     * other value as 2; setMarket changes it.
     */
    private int market = 18;// 市场

    private List<ZuHeCelueType> comboTypes = new ArrayList<ZuHeCelueType>();
    /**
     * -1 together with a null selectedType means no type is picked, and refreshData then queries
     * all groups; itemClickListener sets both together.
     */
    private int selectedIndex = -1;
    private ZuHeCelueType selectedType = null;

    /**
     * Single-leg positions from the latest 218 reply; quote replies add prices to them and
     * findPosition searches them for a group's legs.
     */
    private List<PositionInfo> positions = new ArrayList<PositionInfo>();
    List<StockInfo> stockInfos = new ArrayList<StockInfo>();

    /**
     * Group picked in the table and its legs as found in positions. The leg-info and 112 replies
     * write into these same objects, so a new click before those replies arrive sends their data
     * to the new group.
     */
    GroupPositionInfo selectedGroup;
    PositionInfo secondLeg;
    PositionInfo firstLeg;

    /**
     * Leg-info replies still awaited for selectedGroup; each reply lowers it, and request 112 goes
     * out when it reaches 0. It stays -1 until a group is clicked.
     */
    private int pendingLegCount = -1;

    /**
     * Groups from the latest 114 reply that have a positive numeric kysl; handed to queryAdapter
     * through setItems.
     */
    List<GroupPositionInfo> groupPositions = new ArrayList<GroupPositionInfo>();

    /**
     * Builds the table header from config section headerStr. Key "cn" gives the column count, and
     * keys "c1".."cn" each hold a comma-separated entry: token 1 is the title, and token 3 holds
     * the field key, read as an int at index 1 with ':' as separator. The first column only titles
     * nameView; each later column gets a header cell a quarter of the screen wide and adds its key
     * to filedKeys, so cn = 5 gives four cells and four keys. A missing "cn" reads as 0 and leaves
     * the header empty.
     */
    private void initHeader(String headerStr) {
        int i;
        iniFile = app.getTradeCfg();
        int nCount = iniFile.readInt(headerStr, "cn", 0);
        for (i = 0; i < nCount; i++) {
            String cItemStr = "c" + (i + 1);
            String m_header = iniFile.readString(headerStr, cItemStr, "");
            String titleName = StringUtils.extractToken(m_header, 1, ',');
            String filedKey = StringUtils.extractToken(m_header, 3, ',');
            int filedIntKey = StringUtils.parseIntAtIndex(filedKey, 1, ':');// 字段值
            DebugLog.logInfo(TAG, "filedKey:" + filedIntKey);
            if (i != 0) {// 初始化标题
                TextView mTextTitleTextView = new TextView(context);
                mTextTitleTextView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 4,
                        LinearLayout.LayoutParams.MATCH_PARENT));
                mTextTitleTextView.setGravity(Gravity.CENTER);
                mTextTitleTextView.setText(titleName);
                mTextTitleTextView.setTextColor(getResources().getColor(R.color.text_gray));
                mTextTitleTextView.setTextSize(14);
                mTextTitleTextView.setBackgroundColor(dividerColor);
                groupLayout.addView(mTextTitleTextView);
                // Keys are added only for scrolling columns, so filedKeys index k matches header
                // cell k.
                filedKeys.add(filedIntKey);
            } else {
                nameView.setText(titleName);
            }
        }
    }

    // 查询组合保证金
    private void queryGroupDeposit(String comboCode) {
        // Account and password come from the logged-in option account; an empty comboCode, as sent
        // by refreshData with no type picked, asks for all groups. Market traced: 19 gives 2, 18
        // gives 1, and 1 and 2 pass as they are.
        GroupDepositBean mGroupDepositBean = new GroupDepositBean();
        mGroupDepositBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        mGroupDepositBean.passWord = app.qqAccountInfo.mBasicInfo.PassWord;
        if (market == 1 || market == 2) {
            mGroupDepositBean.market = market;
        } else {
            mGroupDepositBean.market = market == 18 ? 1 : 2;
        }
        mGroupDepositBean.comboCode = comboCode;
        // The reply arrives with arg1 114 in handleResultMessage through this handler.
        app.mTradeqqNet.setHandler(handler);
        app.mTradeqqNet.sendGroupDeposit114(mGroupDepositBean);

        DebugLog.logMessage(mGroupDepositBean.toString());

    }

    /**
     * Re-queries the groups for the current filter and the single-leg positions, clearing the
     * table in between; does nothing while hidden. Both requests go out back to back, and the
     * table only fills again when the 114 reply arrives.
     */
    private void refreshData() {
        if (isHidden()) {
            return;
        }

        if (selectedIndex == -1 && selectedType == null) {
            // 刷新全部
            selectedIndex = -1;
            selectedType = null;
            queryGroupDeposit("");
        } else {
            // 刷新当前选择的组合类型
            queryGroupDeposit(selectedType.comboCode);
        }
        // Redraws the type grid so the highlight follows selectedIndex, then empties the table
        // until the new group reply refills it.
        comboAdapter.notifyDataSetChanged();
        queryAdapter.clear();
        // Positions are fetched again too, because the quote prices and the leg lookups for a
        // group click depend on them.
        initBase();
    }

    /**
     * Replaces the type list with the given one minus null items, items with an empty comboCode,
     * and codes ZBD and ZXJ; null input just empties it. Before initAdapter has built comboAdapter
     * the list is only stored, and initAdapter hands it to the grid later. Afterwards the
     * selection is reset to all and a visible fragment refreshes.
     */
    public void setComboTypes(List<ZuHeCelueType> comboTypes) {
        if (comboTypes == null) {
            comboTypes = new ArrayList<ZuHeCelueType>();
        }

        this.comboTypes.clear();
        // 过滤掉 ZBD、ZXJ 类型
        for (int i = 0; i < comboTypes.size(); i++) {
            ZuHeCelueType item = comboTypes.get(i);
            if (item != null && !StringUtils.isEmpty(item.comboCode) &&
                    !TextUtils.equals("ZBD", item.comboCode) &&
                    !TextUtils.equals("ZXJ", item.comboCode)) {
                this.comboTypes.add(item);
            }
        }
        if (comboAdapter != null) {
            comboAdapter.setData(this.comboTypes);
            selectedIndex = -1;
            selectedType = null;
            if (!isHidden())
                refreshData();
        }
    }

    @Override
    public void onEvent(StatusEvent event) {
        super.onEvent(event);
        // Only type-3 events whose data is the string "DisconnectQQSucceed" reach the inner check,
        // and only while app.isTradeLogin is set.
        if (event.getType() == 3 && event.getData() instanceof String) {
            if (TextUtils.equals("DisconnectQQSucceed", (String) event.getData())) {
                if (app.isTradeLogin) {
                    isHidden();
                }
            }
        }
    }

    /**
     * Refreshes whenever the fragment becomes visible with a trade login; hiding triggers nothing.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (app.isTradeLogin && !isHidden()) {
            refreshData();
        }
    }

    /**
     * Same guard as onHiddenChanged, so returning to a visible, logged-in fragment re-queries.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (app.isTradeLogin && !isHidden()) {
            refreshData();
        }
    }

    /**
     * Builds the header, the type-grid adapter and the table adapter, and wires the clicks.
     * initHeader runs first because SeparateAdapter is given filedKeys and the screen width used
     * for the header cells; the views it fills come from findViews, so those must already be set.
     */
    @Override
    public void initAdapter() {

        initHeader("opt_组合持仓"); // 初始化表头

        // Each grid cell shows comboName and takes the full drawable only when its position equals
        // selectedIndex; with -1 every cell is gray.
        comboAdapter = new GenericListAdapter<ZuHeCelueType>(context, R.layout.ql_item_deposit_type) {
            @Override
            protected void convert(ViewHolder holder, ZuHeCelueType item) {
                holder.setText(R.id.tv_type, item.comboName);
                holder.getView(R.id.ll_group).setBackgroundDrawable(selectedIndex == holder.getPosition() ?
                        getResources().getDrawable(R.drawable.btn_jichuzuhe_item_full) :
                        getResources().getDrawable(R.drawable.btn_gray1_full));
            }
        };

        queryAdapter = new SeparateAdapter(getActivity(), screenWidth, filedKeys, this);

        typeGrid.setAdapter(comboAdapter);
        queryList.setAdapter(queryAdapter);

        comboAdapter.setData(comboTypes);

        typeGrid.setOnItemClickListener(itemClickListener);

        // Starts the figure preview for a clicked group: reset the leg state, find each leg in
        // positions by code and direction, and ask for leg info. Both legs are counted before
        // either request goes out, and the count follows non-empty leg codes, so request 112 waits
        // for one reply per listed code. A null group leaves the count at 0 and sends nothing.
        queryAdapter.setOnGroupClickListener(new SeparateAdapter.OnGroupClickListener() {
            @Override
            public void onGroupClick(GroupPositionInfo group) {
                selectedGroup = group;
                pendingLegCount = 0;
                firstLeg = null;
                secondLeg = null;
                if (group == null) return;
                if (!StringUtils.isEmpty(group.LegCode1)) {
                    pendingLegCount++;
                    // LegDirect1 is matched against the position's type field; the result is null
                    // when positions has no such entry, and then no request is sent for this leg.
                    firstLeg = findPosition(group.LegCode1, group.LegDirect1);
                }

                if (!StringUtils.isEmpty(group.LegCode2)) {
                    pendingLegCount++;
                    secondLeg = findPosition(group.LegCode2, group.LegDirect2);
                }
                if (firstLeg != null) {
                    queryLegInfo(firstLeg);
                }

                if (secondLeg != null) {
                    queryLegInfo(secondLeg);
                }
            }
        });
    }

    @Override
    public void findViews() {
        // dividerColor comes from the current theme and colours the name cell here and every
        // header cell built later in initHeader.
        dividerColor = ThemeManager.getInstance()
                .getColor(R.color.ql_divider);
        nameView = rootView.findViewById(R.id.tv_name);
        nameView.setBackgroundColor(dividerColor);
        linkageScrollView = rootView.findViewById(R.id.lhsv);

        // Registers the header's scroll view so table rows can scroll with it.
        addScrollView(linkageScrollView);
        groupLayout = rootView.findViewById(R.id.ll_group);
        queryList = rootView.findViewById(R.id.lv_query);
        bufferLayout = rootView.findViewById(R.id.rl_buffer);
        typeGrid = rootView.findViewById(R.id.lv_type);
    }

    /**
     * Requests the account's single-leg positions (218); parsePositionList handles the reply and
     * chains the quote request.
     */
    public void initBase() {
        DebugLog.logInfo(TAG, "[146,218] 个股持仓查询");
        app.mTradeqqNet.setHandler(handler);
        TradePosition mStockposition = new TradePosition();
        mStockposition.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        mStockposition.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        app.mTradeqqNet.sendPosition218(mStockposition);
    }

    /**
     * Sends request 113 with type 46 for the whole group: wtNum is the group's kysl, and both
     * legs' codes and directions are copied from info as they are. Its reply (arg1 113, arg2 16)
     * shows the entrust number and refreshes.
     */
    private void sendGroupClose(GroupPositionInfo info) {
        GroupDepositBean bean = new GroupDepositBean();
        bean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        bean.passWord = app.qqAccountInfo.mBasicInfo.PassWord;
        bean.market = info.market;
        // Maps the group's market to the account lookup key: 1 and 2 stay, 19 gives 2, and 18 or
        // any other value gives 1, so the initial 2 is always overwritten.
        int oMarket = 2;
        switch (bean.market) {
            case 1:
            case 2:
                oMarket = bean.market;
                break;
            case 18:
            default:
                oMarket = 1;
                break;
            case 19:
                oMarket = 2;
                break;
        }
        // gdzh is the main account for that key, taken from the logged-in account info.
        bean.gdzh = app.qqAccountInfo.getMainAccount(oMarket);
        bean.comboCode = info.comboCode;
        bean.comboId = info.comboId;
        bean.type = 46;

        bean.LegCode1 = info.LegCode1;
        bean.LegDirect1 = info.LegDirect1;
        bean.LegCode2 = info.LegCode2;
        bean.LegDirect2 = info.LegDirect2;
        bean.wtNum = info.kysl;

        app.mTradeqqNet.setHandler(handler);
        app.mTradeqqNet.sendGroupDeposit113(bean);
    }

    /**
     * Sends request 112 for the selected group once all its leg info is in. It carries the same
     * fields as sendGroupClose, except that there is no wtNum and an empty LegCode2 is normalized
     * to "". The reply's kbsl is read in handleResultMessage and passed on to computeDeposit.
     */
    private void sendGroupOrder(GroupPositionInfo info) {
        GroupDepositBean bean = new GroupDepositBean();
        bean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        bean.passWord = app.qqAccountInfo.mBasicInfo.PassWord;
        bean.market = info.market;
        int oMarket = 2;
        switch (bean.market) {
            case 1:
            case 2:
                oMarket = bean.market;
                break;
            case 18:
            default:
                oMarket = 1;
                break;
            case 19:
                oMarket = 2;
                break;
        }
        bean.gdzh = app.qqAccountInfo.getMainAccount(oMarket);
        bean.comboCode = info.comboCode;
        bean.comboId = info.comboId;
        bean.type = 46;

        bean.LegCode1 = info.LegCode1;
        bean.LegDirect1 = info.LegDirect1;
        bean.LegCode2 = StringUtils.isEmpty(info.LegCode2) ? "" : info.LegCode2;
        bean.LegDirect2 = info.LegDirect2;

        app.mTradeqqNet.setHandler(handler);
        app.mTradeqqNet.sendGroupDeposit112(bean);

    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageParams event) {
        // Forwards event-bus results into handleResultMessage on the main thread. Only events with
        // arg2 145 and arg3 36 pass, and each is repacked so msg.what is the event's arg1,
        // msg.arg1 is 36 and msg.arg2 is 145; with arg1 100 it lands in the quote branch.
        int what = event.getWhat();
        int oldResult = event.getArg1();
        int gid = event.getArg3();
        int pid = event.getArg2();
        if (pid == 145 && gid == 36) {
            Message msg = new Message();
            // gid and pid swap places when packed: arg3 goes to msg.arg1 and arg2 to msg.arg2,
            // matching the arg1 checks in handleResultMessage.
            msg.arg1 = gid;
            msg.arg2 = pid;
            msg.obj = event.getObj();
            msg.what = oldResult;
            handleResultMessage(msg);
        }
    }

    /**
     * Sets the market for the next group query and empties the displayed groups. Nothing is
     * re-queried here, so the table stays empty until refreshData runs; before initAdapter only
     * the field is set.
     */
    public void setMarket(int market) {
        this.market = market;
        if (queryAdapter != null) {
            groupPositions.clear();
            queryAdapter.setItems(groupPositions);
        }
    }

    /**
     * Dispatches network replies by result code and request id. what 100 carries data keyed by
     * arg1, and by arg2 for some ids: 218 positions, 36 quotes, 1 with 16 leg info, then 112, 113
     * and the 114 group list. Result 102 only ends the loading state.
     */
    @Override
    public void handleResultMessage(Message msg) {
        DebugLog.logInfo(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        switch (msg.what) {
            case 100:
                if (msg.arg1 == 218 && msg.obj instanceof RecordSet) {
                    parsePositionList((RecordSet) msg.obj);
                } else if (msg.arg1 == 36) {//股票行情返回数据
                    @SuppressWarnings("unchecked")
                    List<StockInfo> stocks = (List<StockInfo>) msg.obj;
                    // Only replies tagged with this fragment's pageId are used, judged by the
                    // first entry; an empty or null list is ignored.
                    if (stocks != null && stocks.size() > 0 && stocks.get(0) != null
                            && stocks.get(0).pageId == pageId) {
                        for (StockInfo stock : stocks) {
                            // Each quote updates every position with the same contract code, so a
                            // contract held in both directions gets prices on both entries.
                            for (int i = 0; i < this.positions.size(); i++) {
                                PositionInfo pos = this.positions.get(i);
                                if (TextUtils.equals(stock.zqdm, pos.hydm)) {
                                    // A positive nowPrice already set is kept; otherwise jrjsj is
                                    // used when positive, and now as the last choice. Every price
                                    // is formatted with the quote's priceTimes.
                                    if (!StringUtils.isEmpty(pos.nowPrice) && Double.parseDouble(pos.nowPrice) > 0) {
                                        pos.nowPrice = pos.nowPrice;
                                    } else if (stock.jrjsj > 0) {
                                        pos.nowPrice = DecimalUtil.formatPrice(stock.jrjsj, stock.priceTimes, stock.priceTimes);
                                    } else {
                                        pos.nowPrice = DecimalUtil.formatPrice(stock.now, stock.priceTimes, stock.priceTimes);
                                    }
                                    pos.buyPrice = DecimalUtil.formatPrice(stock.buy, stock.priceTimes, stock.priceTimes);
                                    pos.sellPrice = DecimalUtil.formatPrice(stock.sell, stock.priceTimes, stock.priceTimes);
                                    pos.zrjsjPrice = DecimalUtil.formatPrice(stock.ZRJSJ, stock.priceTimes, stock.priceTimes);
                                    pos.xqj = DecimalUtil.formatPrice(stock.zxj, stock.priceTimes, stock.priceTimes);
                                    pos.unit = stock.VOLUNIT;
                                    pos.dqDate = String.valueOf(stock.dqDate);
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd");
                                    // dqDays is the DateUtils day count between dqDate and today's
                                    // date string.
                                    pos.dqDays = DateUtils.daysBetween(String.valueOf(stock.dqDate), DateUtils.getTodayString());
                                }
                            }
                        }
                    }
                } else if (msg.arg1 == 1 && msg.arg2 == 16 && msg.obj instanceof RecordSet) {
                    // One leg-info reply. The counter falls before the match, so even a reply that
                    // matches no leg counts toward sending 112.
                    pendingLegCount--;
                    RecordSet set = (RecordSet) msg.obj;
                    String hydm = set.getText(736);

                    String zqdm = set.getText(183);
                    String zqmc = set.getText(184);
                    String dwbzj = set.getText(1714);

                    // The reply is matched to a leg by contract code; if both legs share that
                    // code, both get the same values.
                    if (firstLeg != null && !StringUtils.isEmpty(firstLeg.hydm) && TextUtils.equals(firstLeg.hydm, hydm)) {
                        firstLeg.zqdm = zqdm;
                        firstLeg.zqmc = zqmc;
                        firstLeg.dwbzj = dwbzj;
                    }

                    if (secondLeg != null && !StringUtils.isEmpty(secondLeg.hydm) && TextUtils.equals(secondLeg.hydm, hydm)) {
                        secondLeg.zqdm = zqdm;
                        secondLeg.zqmc = zqmc;
                        secondLeg.dwbzj = dwbzj;
                    }

                    // Example: a two-leg group sets the count to 2; the first reply leaves 1, the
                    // second leaves 0, and request 112 goes out.
                    if (pendingLegCount == 0) {
                        sendGroupOrder(selectedGroup);
                    }
                } else if (msg.arg1 == 112 && msg.obj instanceof RecordSet) {
                    String kbsl = ((RecordSet) msg.obj).getText(825);
                    if (selectedGroup != null) {
                        // Any exception in computeDeposit, such as a parse failure on a leg's
                        // string fields, is caught and printed, and then no dialog shows.
                        try {
                            selectedGroup.kbsl = kbsl;
                            computeDeposit(selectedGroup, firstLeg, secondLeg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } else if (msg.arg1 == 113 && msg.arg2 == 16) {
                    // obj is cast to RecordSet without a check, so this reply must carry one;
                    // after the message, groups and positions are queried again.
                    showMessageDialog("委托编号:" + ((RecordSet) msg.obj).getText(193));
                    refreshData();
                } else if (msg.arg1 == 114 && msg.arg2 == 16) {

                    // The group reply ends the loading state even when obj is not a RecordSet.
                    bufferLayout.setVisibility(View.GONE);
                    queryList.setVisibility(View.VISIBLE);

                    if (msg.obj instanceof RecordSet) {
                        parseGroupList((RecordSet) msg.obj);
                    }
                }
                break;
            case 102:
                // Result 102 also ends the loading state and leaves the table as it was.
                bufferLayout.setVisibility(View.GONE);
                queryList.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

    }

    /**
     * Returns the position with contract code hydm whose type equals legDirect, or null for an
     * empty code or no match. The loop does not stop on a hit, so with duplicates the last match
     * in positions wins.
     */
    private PositionInfo findPosition(String hydm, int legDirect) {
        if (StringUtils.isEmpty(hydm)) {
            return null;
        }
        if (this.positions == null) return null;
        PositionInfo ret = null;
        for (PositionInfo i : this.positions) {
            if (!StringUtils.isEmpty(i.hydm) && TextUtils.equals(hydm, i.hydm) && legDirect == i.type) {
                ret = i;
            }
        }
        return ret;
    }

    // 个股持仓查询返回
    public void parsePositionList(RecordSet qr) {
        // Rebuilds positions and the matching quote list from the reply, one PositionInfo and one
        // StockInfo per row in the same order. It then requests quotes for all contracts with the
        // nine listed field ids and pageId.
        PositionInfo mPositionInfo;
        positions.clear();
        stockInfos.clear();

        int nNum = qr.getCount();

        for (int i = 0; i < nNum; i++) {
            qr.moveToRow(i);
            mPositionInfo = new PositionInfo();
            mPositionInfo.tradeMarket = qr.getInt(7);
            mPositionInfo.gdzh = qr.getString(5);
            mPositionInfo.hyName = qr.getString(22);
            mPositionInfo.hydm = qr.getString(20);
            mPositionInfo.typeName = qr.getString(27);
            mPositionInfo.kysl = qr.getString(31);
            mPositionInfo.fdyk = qr.getString(32);
            mPositionInfo.num = qr.getString(34);
            mPositionInfo.hyType = qr.getString(23);
            mPositionInfo.contractID = qr.getString(21);
            mPositionInfo.bdFlag = qr.getInt(28);
            mPositionInfo.bdName = qr.getString(29);
            mPositionInfo.bdNum = qr.getString(54);
            // sjcc reads column 34, the same column as num.
            mPositionInfo.sjcc = qr.getString(34);
            mPositionInfo.cjsz = qr.getString(35);
            mPositionInfo.CBJ = qr.getString(40);

            mPositionInfo.bzj = qr.getString(33);
            mPositionInfo.xqyk = qr.getString(52);
            mPositionInfo.totalloss = qr.getString(37);

            mPositionInfo.drpcyk = qr.getString(38);
            mPositionInfo.ljpcyk = qr.getString(39);
            mPositionInfo.buyCb = qr.getString(36);
            mPositionInfo.type = qr.getInt(26);
            mPositionInfo.xj = qr.getString(41);
            mPositionInfo.ccjj = qr.getString(48);

            positions.add(mPositionInfo);

            StockInfo stockInfo = new StockInfo();
            stockInfo.zqdm = mPositionInfo.hydm;
            // Quote market: tradeMarket 1 gives 18 and any other value 19, the reverse of the
            // mapping in queryLegInfo.
            stockInfo.market = (byte) (mPositionInfo.tradeMarket == 1 ? 18 : 19);
            stockInfos.add(stockInfo);
        }
        List<Integer> fieldList = new ArrayList<>();
        fieldList.add(10);
        fieldList.add(32);
        fieldList.add(19);
        fieldList.add(188);
        fieldList.add(5);
        fieldList.add(72);
        fieldList.add(73);
        fieldList.add(163);
        fieldList.add(189);

        // Quote replies come back through this handler and are taken in the arg1 == 36 branch.
        app.mHqNet.setHandler(handler);
        QuoteRequests.requestStockList(app.mHqNet, stockInfos, fieldList, pageId);
    }

    /**
     * Asks for one leg's contract info; the reply (arg1 1, arg2 16) fills zqdm, zqmc and dwbzj on
     * the matching leg. tradeMarket 1 and 2 pass unchanged, 18 gives 1 and 19 gives 2, and any
     * other value leaves market unset here.
     */
    private void queryLegInfo(PositionInfo info) {
        QuerQqinforBean mStockBaseBean = new QuerQqinforBean();
        mStockBaseBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        mStockBaseBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        if (info.tradeMarket == 1 || info.tradeMarket == 2) {
            mStockBaseBean.market = info.tradeMarket;
        } else if (info.tradeMarket == 18) {
            mStockBaseBean.market = 1;
        } else if (info.tradeMarket == 19) {
            mStockBaseBean.market = 2;
        }
        mStockBaseBean.gdzh = info.gdzh;
        mStockBaseBean.hydm = info.hydm;
        mStockBaseBean.hymc = info.hyName;
        mStockBaseBean.contractID = info.contractID;
        app.mTradeqqNet.requestQqInfo(mStockBaseBean);
    }

    /**
     * Registers a view for linked scrolling and makes this fragment its listener.
     */
    public void addScrollView(LinkageHScrollView scrollView) {
        scrollView.setOnScrollViewListener(this);
        scrollViews.add(scrollView);
    }

    /**
     * Copies the moved view's offset to every other registered view; the mover is skipped because
     * it already has that offset.
     */
    @Override
    public void onScrollChanged(LinkageHScrollView scrollView, int l, int t, int oldl, int oldt) {
        for (LinkageHScrollView obj : scrollViews) {
            if (scrollView != obj) {
                obj.scrollTo(l, t);
            }
        }
    }

    /**
     * Rebuilds groupPositions from the group reply and hands it to the table; rows whose kysl is
     * empty, not numeric or not above 0 are dropped.
     */
    private void parseGroupList(RecordSet rs) {
        groupPositions.clear();
        int recordCount = rs.getCount();
        for (int i = 0; i < recordCount; i++) {
            rs.getNumber(i);
            GroupPositionInfo info = new GroupPositionInfo();
            // xuhao is set before the filter, so the numbers follow reply rows: if row 2 is
            // dropped, the rows shown read 1, 3.
            info.xuhao = i + 1;
            info.comboName = rs.getText(397);
            info.market = rs.getLength(22);
            info.comboCode = rs.getText(1767);
            info.LegDirect1 = rs.getLength(1770);
            info.LegCode1 = rs.getText(1769);
            info.LegType1 = rs.getText(1727);
            info.LegDirect2 = rs.getLength(1700);
            info.LegCode2 = rs.getText(1771);
            info.LegType2 = rs.getText(1732);
            info.kysl = rs.getText(212);
            info.comboId = rs.getText(1768);
            // One trimmed value per header field key is stored in FiledList for the adapter's
            // columns.
            for (int key : filedKeys) {
                info.FiledList.put(key, rs.getText(key).trim());
            }
            if (StringUtils.isEmpty(info.kysl) || !StringUtils.isNumeric(info.kysl)) {
                continue;
            }
            if (Double.parseDouble(info.kysl) <= 0) {
                continue;
            }
            groupPositions.add(info);

        }
        queryAdapter.setItems(groupPositions);
    }

    /**
     * Works out the group's unit figure dwbzjsq and total bzjsq from its legs by comboCode, then
     * shows the dialog. Each branch checks that the legs exist and have the expected hyType and
     * type, and returns without a dialog if not. Where a leg's bzj and kysl are both non-zero, its
     * unit value is bzj / kysl to 2 places; otherwise it is the dwbzj from the leg-info reply.
     * Blank string fields fail in Double.parseDouble and throw into the caller's catch.
     */
    private void computeDeposit(GroupPositionInfo group, PositionInfo position1, PositionInfo position2) {
        if (group == null) return;
        PositionInfo call = null;
        PositionInfo put = null;
        // Needs two C legs, one of type 1 and one of type 0, and uses only the type-1 leg.
        // Example: bzj 1200 and kysl 3 give dwbzjsq 400.00, and a group kysl of 2 gives bzjsq
        // 800.00.
        if ("CNSJC".equals(group.comboCode)) {
            if (position1 == null) return;
            if (position2 == null) return;
            if (!TextUtils.equals(position1.hyType, "C")) return;
            if (!TextUtils.equals(position2.hyType, "C")) return;

            call = null;
            put = null;

            if (position1.type == 1) {
                call = position1;
            } else if (position1.type == 0) {
                put = position1;
            } else return;

            if (position2.type == 1) {
                call = position2;
            } else if (position2.type == 0) {
                put = position2;
            } else return;

            if (call == null || put == null) return;
            group.dwbzjsq = (Double.parseDouble(call.kysl) == 0 || Double.parseDouble(call.bzj) == 0) ?
                    call.dwbzj : DecimalUtil.divide(call.bzj, call.kysl, 2);
            group.bzjsq = DecimalUtil.multiply(String.valueOf(group.kysl), group.dwbzjsq, 2);
            group.legCount = 2;
        } else if ("CXSJC".equals(group.comboCode)) {
            if (position1 == null) return;
            if (position2 == null) return;
            if (!TextUtils.equals(position1.hyType, "C")) return;
            if (!TextUtils.equals(position2.hyType, "C")) return;

            call = null;
            put = null;

            if (position1.type == 1) {
                call = position1;
            } else if (position1.type == 0) {
                put = position1;
            } else return;

            if (position2.type == 1) {
                call = position2;
            } else if (position2.type == 0) {
                put = position2;
            } else return;

            if (call == null || put == null)
                return;
            String lDec = DecimalUtil.subtractStrings(put.xqj, call.xqj);
            String lDec2 = DecimalUtil.multiply(lDec, String.valueOf(call.unit), 2);

            String lDec3 = DecimalUtil.subtractStrings((Double.parseDouble(call.kysl) == 0 ||
                    Double.parseDouble(call.bzj) == 0) ?
                    call.dwbzj : DecimalUtil.divide(call.bzj, call.kysl, 2)
                    , lDec2);

            String lDec4 = DecimalUtil.multiply(lDec3, String.valueOf(group.kysl), 2);
            group.dwbzjsq = lDec3;
            group.bzjsq = lDec4;

            group.legCount = 2;
        } else if ("PNSJC".equals(group.comboCode)) {
            if (position1 == null) return;
            if (position2 == null) return;

            if (!TextUtils.equals(position1.hyType, "P")) return;
            if (!TextUtils.equals(position2.hyType, "P")) return;

            call = null;
            put = null;

            if (position1.type == 1) {
                call = position1;
            } else if (position1.type == 0) {
                put = position1;
            } else return;

            if (position2.type == 1) {
                call = position2;
            } else if (position2.type == 0) {
                put = position2;
            } else return;
            if (call == null || put == null)
                return;

            String lDec = DecimalUtil.subtractStrings(call.xqj, put.xqj);
            String lDec2 = DecimalUtil.multiply(lDec, String.valueOf(call.unit), 2);
            String lDec3 = DecimalUtil.subtractStrings((Double.parseDouble(call.kysl) == 0 ||
                    Double.parseDouble(call.bzj) == 0) ?
                    call.dwbzj : DecimalUtil.divide(call.bzj, call.kysl, 2)
                    , lDec2);

            String lDec4 = DecimalUtil.multiply(lDec3, String.valueOf(group.kysl), 2);

            group.dwbzjsq = lDec3;
            group.bzjsq = lDec4;

            group.legCount = 2;
        } else if ("PXSJC".equals(group.comboCode)) {
            if (position1 == null) return;
            if (position2 == null) return;

            if (!TextUtils.equals(position1.hyType, "P")) return;
            if (!TextUtils.equals(position2.hyType, "P")) return;

            put = null;

            if (position1.type == 1) {
                put = position1;
            } else if (position2.type == 1) {
                put = position2;
            } else return;
            if (put == null) return;

            group.dwbzjsq = (Double.parseDouble(put.kysl) == 0 || Double.parseDouble(put.bzj) == 0) ?
                    put.dwbzj : DecimalUtil.divide(put.bzj, put.kysl, 2);
            group.bzjsq = DecimalUtil.multiply(String.valueOf(group.kysl), group.dwbzjsq, 2);
            group.legCount = 2;
        } else if ("KS".equals(group.comboCode)) {

            if (position1 == null) return;
            if (position2 == null) return;

            if (position1.type != 1 || position2.type != 1) return;

            call = null;
            put = null;
            if (position1 != null) {
                if (TextUtils.equals(position1.hyType, "C")) {
                    call = position1;
                } else if (TextUtils.equals(position1.hyType, "P")) {
                    put = position1;
                }
            }

            if (position2 != null) {
                if (TextUtils.equals(position2.hyType, "C")) {
                    call = position2;
                } else if (TextUtils.equals(position2.hyType, "P")) {
                    put = position2;
                }
            }

            if (call == null || put == null)
                return;

            double firstBzj = Double.parseDouble(position1.bzj);
            double firstKysl = Double.parseDouble(position1.kysl);
            double firstDwbzj = 0;
            if (firstKysl > 0 && firstBzj > 0) {
                firstDwbzj = firstBzj / firstKysl;
            } else {
                firstDwbzj = Double.valueOf(position1.dwbzj);
            }

            double secondBzj = Double.parseDouble(position2.bzj);
            double secondKysl = Double.parseDouble(position2.kysl);
            double secondDwbzj = 0;
            if (secondKysl > 0 && secondBzj > 0) {
                secondDwbzj = secondBzj / secondKysl;
            } else {
                secondDwbzj = Double.valueOf(position2.dwbzj);
            }
            // 取单位保证金较低一腿的昨结算价
            double zqPrice = 0;
            // Equal unit values take the average of both legs' zrjsjPrice instead of picking one.
            if (firstDwbzj == secondDwbzj) {
                zqPrice = Double.parseDouble(DecimalUtil.average(position1.zrjsjPrice, position2.zrjsjPrice));
            } else if (firstDwbzj > secondDwbzj) {
                zqPrice = Double.parseDouble(position2.zrjsjPrice);
            } else {
                zqPrice = Double.parseDouble(position1.zrjsjPrice);
            }
            // addStrings with "0" and scale 2 turns the double into the two-place string stored on
            // the group; bzjsq multiplies it by group kysl.
            group.dwbzjsq = DecimalUtil.addStrings(String.valueOf((firstDwbzj + secondDwbzj) - (Math.max(firstDwbzj, secondDwbzj) + zqPrice * position1.unit)), "0", 2);
            group.bzjsq = DecimalUtil.multiply(group.dwbzjsq, String.valueOf(group.kysl), 2);
            group.legCount = 2;
        } else if ("KKS".equals(group.comboCode)) {
            if (position1 == null) return;
            if (position2 == null) return;

            if (position1.type != 1 || position2.type != 1) return;

            call = null;
            put = null;
            if (position1 != null) {
                if (TextUtils.equals(position1.hyType, "C")) {
                    call = position1;
                } else if (TextUtils.equals(position1.hyType, "P")) {
                    put = position1;
                }
            }

            if (position2 != null) {
                if (TextUtils.equals(position2.hyType, "C")) {
                    call = position2;
                } else if (TextUtils.equals(position2.hyType, "P")) {
                    put = position2;
                }
            }

            if (call == null || put == null)
                return;

            double firstBzj = Double.parseDouble(position1.bzj);
            double firstKysl = Double.parseDouble(position1.kysl);
            double firstDwbzj = 0;
            if (firstKysl > 0 && firstBzj > 0) {
                firstDwbzj = firstBzj / firstKysl;
            } else {
                firstDwbzj = Double.valueOf(position1.dwbzj);
            }

            double secondBzj = Double.parseDouble(position2.bzj);
            double secondKysl = Double.parseDouble(position2.kysl);
            double secondDwbzj = 0;
            if (secondKysl > 0 && secondBzj > 0) {
                secondDwbzj = secondBzj / secondKysl;
            } else {
                secondDwbzj = Double.valueOf(position2.dwbzj);
            }
            // 取单位保证金较低一腿的昨结算价
            double zqPrice = 0;
            if (firstDwbzj == secondDwbzj) {
                zqPrice = Double.parseDouble(DecimalUtil.average(position1.zrjsjPrice, position2.zrjsjPrice));
            } else if (firstDwbzj > secondDwbzj) {
                zqPrice = Double.parseDouble(position2.zrjsjPrice);
            } else {
                zqPrice = Double.parseDouble(position1.zrjsjPrice);
            }
            group.dwbzjsq = DecimalUtil.addStrings(String.valueOf((firstDwbzj + secondDwbzj) - (Math.max(firstDwbzj, secondDwbzj) + zqPrice * position1.unit)), "0", 2);
            group.bzjsq = DecimalUtil.multiply(group.dwbzjsq, String.valueOf(group.kysl), 2);
            group.legCount = 2;
        } else if ("ZBD".equals(group.comboCode)) {
            if (null == position1) {
                return;
            }
            if (position1.bdFlag != 0) return;
            if (position1.type != 1 || !TextUtils.equals(position1.hyType, "C")) return;

            group.dwbzjsq = (Double.parseDouble(position1.kysl) == 0 ||
                    Double.parseDouble(position1.bzj) == 0) ?
                    position1.dwbzj : DecimalUtil.divide(position1.bzj, position1.kysl, 2);
            group.bzjsq = DecimalUtil.multiply(group.dwbzjsq, String.valueOf(group.kysl), 2);
            group.legCount = 1;
        } else if ("ZXJ".equals(group.comboCode)) {
            if (position1 == null) return;
            if (position1.bdFlag != 1) return;
            if (position1.type != 1 || !TextUtils.equals(position1.hyType, "C")) return;
            group.dwbzjsq = "0";
            group.bzjsq = "0";
            group.legCount = 1;
        }

        // 显示预算弹窗
        if (group != null) {
            showSeparateDialog(group);
        }

    }

    /**
     * Selects a combo type and re-queries its groups. Tapping the selected cell again does
     * nothing, so the grid cannot return the view to all types; setComboTypes resets the
     * selection.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (selectedIndex == position) return;
            if (comboTypes == null || comboTypes.size() <= 0) return;
            selectedIndex = position;
            selectedType = comboTypes.get(position);
            refreshData();
        }
    };

    /**
     * Shows the preview for info; on confirm, the group the dialog hands back is sent as request
     * 113.
     */
    public void showSeparateDialog(GroupPositionInfo info) {
        ComboUnbindDialog dialog = ComboUnbindDialog.newInstance(info);
        dialog.setListener(new ComboUnbindDialog.OnConfirmListener() {
            @Override
            public void onConfirm(GroupPositionInfo info) {
                sendGroupClose(info);
            }
        });
        dialog.show(getFragmentManager(), "SeparateDialog");
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_separate;
    }

}
