/*
 * Holds option reminder data in memory, writes notice data into a LitePal Notice table from a
 * background thread, and builds display lists of reminder items from both. Callers push lists
 * through the setters. setTypeMenus, and addImportantNotices on its last page, raise pending
 * flags. A SaveThread started by startSaveThread polls those flags and calls saveTypeMenuNotices
 * or saveImportantNotices. getReminderItems and getAccountReminderItems combine the Notice rows
 * with the in-memory lists and fill one shared items list with section headers, dropping any
 * header whose section stays empty. stopSaveThread and finishSaveThread end the thread, and
 * finishSaveThread also makes it send message 1000 to the handler.
 */
package com.sellalia.common.constant;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.text.TextUtils;

import com.sellalia.utils.StringUtils;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.GroupPositionInfo;
import com.sellalia.common.bean.ItemInfo;
import com.sellalia.common.bean.Notice;
import com.sellalia.common.bean.OptionInfo;
import com.sellalia.common.bean.OrderQueryInfo;
import com.sellalia.common.bean.PositionInfo;
import com.sellalia.common.bean.QuanXiInfor;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.TypeTmenu;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Connector;

public class ReminderManager {

    /**
     * Tag passed to some DebugLog calls; the other calls log without a tag.
     */
    private static final String LOG_TAG = "b";

    /**
     * Created lazily by getInstance and never reset, so one instance serves the whole process.
     */
    private static ReminderManager instance;

    /**
     * Read by SaveThread on every pass; it is volatile so that a false written on another thread
     * by stopSaveThread or finishSaveThread ends the loop.
     */
    private volatile boolean running;
    /**
     * A SaveThread keeps looping only while it is the value held here, so assigning a new thread
     * in startSaveThread retires the old one.
     */
    private volatile Thread saveThread;
    /**
     * Set only by the constructor (false) and by finishSaveThread (true), and never reset. Once
     * finishSaveThread has run, any later thread that ends because running went false also sends
     * the finish message.
     */
    private boolean notifyOnFinish;
    /**
     * Receives message 1000 when a save thread finishes; when it is null, no message is sent.
     */
    private Handler handler;

    /**
     * Both item builders clear and refill this list and return the same object, and addNoticeItem
     * and addOptionItem append to it. A later build therefore empties a list that a caller still
     * holds.
     */
    private ArrayList<ItemInfo> items = new ArrayList<>();
    /**
     * Reset before each section; when it is still 0 afterwards, that section's header is removed.
     */
    private int count = 0;
    /**
     * Today's string from DateUtils, refreshed at the start of each builder and in addNoticeItem.
     */
    private String currentDate;

    /**
     * When null, getReminderItems returns an empty list and addNoticeItem adds nothing.
     */
    private Context context = null;

    private List<OrderQueryInfo> orders;
    /**
     * Held by reference from setTypeMenus; it is read by the expiry section of getReminderItems
     * and saved by SaveThread.
     */
    private List<TypeTmenu> typeMenuList = new ArrayList<>();
    /**
     * Accumulates across addImportantNotices calls; emptied by the save thread after a save and when
     * a new save thread starts.
     */
    private List<StockInfo> importantNotices = new ArrayList<StockInfo>();//重要通告
    private List<OptionInfo> optionList = new ArrayList<>();
    /**
     * Ex-rights entries matched by name against notice names in the ex-rights and covered top-up
     * sections.
     */
    List<QuanXiInfor> exRightsList = new ArrayList<>();

    /**
     * Cleared by a saveTypeMenuNotices call that gets past its delete, or when a save thread ends
     * without being replaced.
     */
    private volatile boolean hasPendingTypeMenus = false;
    private volatile boolean hasPendingImportantNotices = false;
    private List<PositionInfo> positions;
    private List<GroupPositionInfo> groupPositions;

    /**
     * The context argument is not used; the context always comes from QlMobileApp.
     */
    private ReminderManager(Context context) {
        orders = new ArrayList<>();
        positions = new ArrayList<>();
        groupPositions = new ArrayList<>();
        running = true;
        notifyOnFinish = false;
        this.context = QlMobileApp.getInstance().getContext();
    }

    /**
     * The list object is kept and refilled. A null argument throws from addAll after the old
     * entries are already gone, and the same holds for the other list setters.
     */
    public void setExRightsList(List<QuanXiInfor> infors) {
        exRightsList.clear();
        exRightsList.addAll(infors);
    }

    /**
     * Replaces the xq rows of the Notice table with one row per non-null menu entry. An exception
     * from the delete reaches the outer catch before hasPendingTypeMenus is cleared, so SaveThread
     * retries on its next pass. An exception inside the row loop is only logged: it stops the
     * remaining rows, and the flag is still cleared.
     */
    public void saveTypeMenuNotices(List<TypeTmenu> typeMenus) {
        try {
            //把表中旧的数据全部删掉
            String deletexq = "xq = ?";
            // Deletes only rows whose xq column is 1; rows with other xq values stay.
            DataSupport.deleteAll(Notice.class, deletexq,"1");

            // An empty or null list still clears the old xq rows and clears hasPendingTypeMenus.
            if (typeMenus == null || typeMenus.size() == 0) {
                hasPendingTypeMenus = false;
                return;
            }
            //把数据更新
            currentDate = DateUtils.getTodayString();

            //确实为空的时候
            if (typeMenus == null) {
                return;
            }
            DebugLog.logInfo("deleteAll-------------->删除26的数据" + DataSupport.count(Notice.class));

            if (typeMenus.size() > 0) {
                try {
                    // The first six characters of today's string act as the month key. A menu date
                    // is chosen when its decimal text contains that key.
                    String month = currentDate.substring(0, 6);

                    for (TypeTmenu typeTmenu : typeMenus) {
                        if (typeTmenu != null) {
                            Notice notice = new Notice();
                            notice.setName(typeTmenu.name);
                            notice.setCode(typeTmenu.code);
                            notice.setNoterday(typeTmenu.noterday);
                            notice.setYesterday(typeTmenu.yesterday);

                                // Takes the first date in dateList whose text contains the month
                                // key. When none does, setData is never called for this row. A
                                // null dateList throws, and the inner catch handles it.
                                for (Integer date : typeTmenu.dateList) {
                                    String d = date + "";
                                    if (d.contains(month)) {
                                        notice.setData(d);
                                        break;
                                    }
                                }
                            // Marks the row so that the next call's delete and the xq lookup in
                            // addNoticeItem find it.
                            notice.setXq(1);
                            notice.save();
                        }
                    }
                } catch (Exception ex) {
                    DebugLog.logDebug(LOG_TAG, "savaXq: " + ex.getLocalizedMessage());
                }
            }
            // Cleared even when the row loop above stopped on an exception.
            hasPendingTypeMenus = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks LitePal's Connector for the database, which opens it and builds its tables before the
     * DataSupport queries here run.
     */
    public void initDatabase() {
        Connector.getDatabase();
    }

    public void setOrders(List<OrderQueryInfo> orders) {
        this.orders.clear();
        this.orders.addAll(orders);
    }

    /**
     * Positions drive every logged-in section except the exercise and group reminders.
     */
    public void setPositions(List<PositionInfo> positions) {
        this.positions.clear();
        this.positions.addAll(positions);
    }

    /**
     * Options feed the 10-day expiry check for markets 2 and 19 and the type 5 lookup in
     * addNoticeItem.
     */
    public void setOptions(List<OptionInfo> options) {
        this.optionList.clear();
        this.optionList.addAll(options);
    }

    /**
     * The first call creates the instance; later calls return it and ignore the argument.
     */
    public static ReminderManager getInstance(Context context) {
        if (instance == null) {
            instance = new ReminderManager(context);
        }
        return instance;
    }

    /**
     * Rewrites the Notice table from the collected important-notice pages, one row per non-null
     * entry. Exceptions are handled as in saveTypeMenuNotices: a failure before the flag is
     * cleared leaves it set for a retry.
     */
    public void saveImportantNotices(List<StockInfo> importantNotices) {
        try {
            //把表中旧的数据全部删掉
            DataSupport.deleteAll(Notice.class);

            // As in the other save, an empty input clears the table and also clears the pending
            // flag.
            if (importantNotices == null || importantNotices.size() == 0) {
                hasPendingImportantNotices = false;
                return;
            }
            DebugLog.logInfo(LOG_TAG, "重要通告29返回数据长度===============>" + importantNotices.size());
            DebugLog.logInfo("deleteAll-------------->删除不是26的数据" + DataSupport.count(Notice.class));

            if (importantNotices.size() > 0) {
                try {
                    for (StockInfo stockInfo : importantNotices) {
                        if (stockInfo != null) {
                            Notice notice = new Notice();
                            notice.setName(stockInfo.zqmc_qq);
                            notice.setCode(stockInfo.zqdm);
                            notice.setXg(stockInfo.xg);
                            notice.setTp(stockInfo.tp);
                            notice.setDq(stockInfo.dq);
                            notice.setCq(stockInfo.cq);
                            // dqDate is stored as its string form in the data column, which the
                            // account expiry check later reads for markets other than 2 and 19.
                            notice.setData(stockInfo.dqDate+"");
                            notice.save();
                        }
                    }
                } catch (Exception ex) {
                    DebugLog.logDebug(LOG_TAG, "savaNotice: " + ex.getLocalizedMessage());
                }
            }
            hasPendingImportantNotices = false;
            DebugLog.logInfo("数据库存储的数据-------------->" + DataSupport.count(Notice.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Read only by the last logged-in section of getAccountReminderItems.
     */
    public void setGroupPositions(List<GroupPositionInfo> positions) {
        this.groupPositions.clear();
        this.groupPositions.addAll(positions);
    }

    /**
     * 返回提醒列表
     */
    public ArrayList<ItemInfo> getReminderItems() {
        // Builds the general list in four sections (suspension, ex-rights, expiry, new listing).
        // Each section is a header followed by entries, and the header is removed when no entry
        // was added.
        currentDate = DateUtils.getTodayString();
        items.clear();
        if (context == null) {
            return items;
        }

        //(tp)=1 停牌公告
        List<Notice> listtp = DataSupport.where("tp = ? ", "1").find(Notice.class);
        count = 0;
        ItemInfo item_tp = new ItemInfo(true, "停牌提醒:", true);
        items.add(item_tp);
        for(Notice notice:listtp){
            // For most entries, the third ItemInfo argument is true when the name contains 购.
            ItemInfo itemInfo = new ItemInfo(false, String.format(context.getResources()
                    .getString(R.string.sqlite_all_tp), notice.getName()), notice.getName().contains("购") ? true : false);
            items.add(itemInfo);
            count++;
        }
        if (count == 0) {
            items.remove(item_tp);
        }
        //除权除息（CQ）=1
        List<Notice> list = DataSupport.where("cq = ? ", "1").find(Notice.class);
        count = 0;
        ItemInfo item_cq = new ItemInfo(true, "除权调整:", true);
        items.add(item_cq);

        // Every pair of ex-rights entry and cq row is tried, so a row that matches two entries
        // yields two items, each with that entry's data. Names flagged by isVolatilityIndex are
        // skipped.
        for (QuanXiInfor quanxi : exRightsList) {
            for (Notice notice : list) {
                if (!StringUtils.isEmpty(quanxi.zqmc) && !StringUtils.isEmpty(notice.getName())
                        && notice.getName().trim().contains(quanxi.zqmc.trim())
                        && !isVolatilityIndex(notice.getName())) {
                    // setCqData changes only the in-memory row used for this text; nothing is
                    // saved back.
                    notice.setCqData(String.valueOf(quanxi.data));
                    ItemInfo itemInfo = new ItemInfo(false, String.format(context.getResources()
                            .getString(R.string.sqlite_all_cq), notice.getName(), notice.getCqData()), notice
                            .getName().contains("购") ? true : false);
                    items.add(itemInfo);
                    count++;
                }
            }
        }
        if (count == 0) {
            items.remove(item_cq);
        }
        count = 0;
        ItemInfo item_dq = new ItemInfo(true, "到期提醒:", true);
        items.add(item_dq);
        for (TypeTmenu typeTmenu : typeMenuList) {
            // The window is 10 days for market 19 or 2 and 5 otherwise. For example, when
            // daysBetween returns 7, the entry is shown for market 19 but not for market 5. A
            // negative result is never shown.
            int days = 5;
            byte market = typeTmenu.market;
            if (market == 19 || market == 2) {
                days = 10;
            } else {
                days = 5;
            }
            if (DateUtils.daysBetween(String.valueOf(typeTmenu.date), currentDate) <= days && DateUtils
                    .daysBetween(String.valueOf(typeTmenu.date), currentDate) >= 0) {
                // The first argument joins the trimmed name (or --- when empty), the code in
                // parentheses and characters 4 and 5 of today's string. The second is the menu
                // date, and the formatted text is trimmed.
                ItemInfo itemInfo = new ItemInfo(false, String.format(context.getResources().getString(R.string
                        .sqlite_all_dq), (StringUtils.isEmpty(typeTmenu.name) ? "---" : typeTmenu.name
                        .trim()) + "(" + typeTmenu.code + ")" + currentDate.substring(4, 6), typeTmenu
                        .date + "").trim(), false);
                items.add(itemInfo);
                count++;
            }
        }
        if (count == 0) {
            items.remove(item_dq);
        }
        //新挂(xg)=1
        List<Notice> listxq = DataSupport.where("xg = ? ", "1").find(Notice.class);
        count = 0;
        ItemInfo item_xg = new ItemInfo(true, "新挂合约:", true);
        items.add(item_xg);
        for(Notice notice:listxq){
            // A missing string resource or a NumberFormatException skips just this row without
            // counting it.
            try {
                ItemInfo itemInfo = new ItemInfo(false, String.format(context.getResources()
                        .getString(R.string.sqlite_all_xg), notice.getName()),
                        !TextUtils.isEmpty(notice.getData()) ? notice.getName().contains("购") ? true : false : false);

                items.add(itemInfo);
                count++;
            } catch (NumberFormatException | Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
        if (count == 0) {
            items.remove(item_xg);
        }
        return items;
    }

    /**
     * 开启保存所有数据的子线程
     */
    public void startSaveThread() {
        // Setting running first lets a restart after stopSaveThread loop again. If
        // hasPendingImportantNotices is still set when the list is cleared below, the new thread
        // saves an empty list, which deletes every Notice row.
        running = true;
        // A new run queries from the first page: earlier pages and an earlier thread are dropped.
        importantNotices.clear();
        // A previous thread sees saveThread change and exits without notifying or clearing the
        // flags, so the new thread handles them.
        saveThread = new SaveThread();
        saveThread.start();
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * 清空持仓、委托和期权数据
     */
    public void clearCache() {
        // groupPositions, exRightsList, typeMenuList and importantNotices are left as they are.
        positions.clear();
        orders.clear();
        optionList.clear();
    }

    /**
     * 返回持仓信息
     */
    public ArrayList<ItemInfo> getAccountReminderItems(Boolean isLogin) {
        // A null isLogin throws when it is unboxed in the comparison below. Logged out, the list
        // is just a header and a no-data line. Logged in, six sections are built from all Notice
        // rows crossed with positions, orders, options and group positions.
        currentDate = DateUtils.getTodayString();
        items.clear();
        if(isLogin == false){
            ItemInfo item = new ItemInfo(true, "未登录期权账号", true);
            items.add(item);

            items.add(new ItemInfo(false, "无数据", true));

        }else {
            //查询数据库，获取那些在持仓里面
            List<Notice> list = DataSupport.findAll(Notice.class);
            count = 0;
            ItemInfo item = new ItemInfo(true, "停牌期权:", true);
            items.add(item);
            // Each position is checked against every row, so a code that appears in several rows
            // yields several items. The count rises even when addNoticeItem adds nothing because
            // context is null.
            for (PositionInfo position : positions) {
                DebugLog.logDebug(LOG_TAG, "queryMyQq: market = " + position.tradeMarket);
                for (Notice notice : list) {
                    if (TextUtils.equals(notice.getCode(), position.hydm)) {
                        if (notice.getTp() == 1) {
                            addNoticeItem(position.tradeMarket, notice, 1);
                            count++;
                        }
                    }
                }
            }
            if (count == 0) {
                items.remove(item);
            }

            count = 0;
            ItemInfo item2 = new ItemInfo(true, "除权调整:", true);
            items.add(item2);
            // Like the general ex-rights section, but limited to rows whose code is held in a
            // position and whose cq flag is 1; isVolatilityIndex is not applied here.
            for (PositionInfo position : positions) {
                for (QuanXiInfor quanxi : exRightsList) {
                    for (Notice notice : list) {
                        if (!StringUtils.isEmpty(quanxi.zqmc) && !StringUtils.isEmpty(notice.getName())
                                && notice.getName().trim().contains(quanxi.zqmc.trim())
                                && TextUtils.equals(notice.getCode(), position.hydm) && notice.getCq() == 1) {
                            notice.setCqData(String.valueOf(quanxi.data));
                            addNoticeItem(position.tradeMarket, notice, 2);
                            count++;
                        }
                    }
                }
            }
            if (count == 0) {
                items.remove(item2);
            }
            count = 0;
            ItemInfo item3 = new ItemInfo(true, "备兑补足提醒:", true);
            items.add(item3);
            // Covered top-up adds three conditions to the ex-rights test: bdFlag 1, an hyType of C
            // in either case, and position type 1.
            for (PositionInfo position : positions) {
                for (QuanXiInfor quanxi : exRightsList) {
                    for (Notice notice : list) {
                        if (!StringUtils.isEmpty(quanxi.zqmc) && !StringUtils.isEmpty(notice.getName())
                                && notice.getName().trim().contains(quanxi.zqmc.trim())
                                && TextUtils.equals(notice.getCode(), position.hydm) && position.bdFlag == 1 && !TextUtils
                                .isEmpty(position.hyType) && TextUtils.equals(position.hyType.toUpperCase(), "C")
                                && position.type == 1 && notice.getCq() == 1) {
                            notice.setCqData(String.valueOf(quanxi.data));
                            addNoticeItem(position.tradeMarket, notice, 3);
                            count++;
                        }
                    }
                }
            }
            if (count == 0) {
                items.remove(item3);
            }

            count = 0;
            ItemInfo item4 = new ItemInfo(true, "到期提醒:", true);
            items.add(item4);
            for (PositionInfo position : positions) {
                // Markets 2 and 19 use the option list with a 10-day window on the option's
                // dqDate. Other markets use the Notice data with a 5-day window through
                // addNoticeItem type 5.
                int market = position.tradeMarket;
                if (market == 2 || market == 19) {
                    for (OptionInfo optionInfo : optionList) {
                        if (position.hydm.equals(optionInfo.hydm) && DateUtils.daysBetween(optionInfo.dqDate,
                                currentDate) <= 10 && DateUtils.daysBetween(optionInfo.dqDate, currentDate) >= 0) {
                            addOptionItem(position, optionInfo);
                            count++;
                        }
                    }
                } else {
                    for (Notice notice : list) {
                        if (TextUtils.equals(notice.getCode(), position.hydm) && DateUtils.daysBetween(notice
                                .getData(), currentDate) <= 5 && DateUtils.daysBetween(notice.getData(), currentDate)
                                >= 0) {
                            addNoticeItem(position.tradeMarket, notice, 5);
                            count++;
                        }
                    }
                }
            }
            // The footnote goes after the section's entries and is removed together with the
            // header when the section is empty.
            ItemInfo item4_1 = new ItemInfo(false, "*实值合约是以合约标的昨收价计算所得.仅供参考", false);
            items.add(item4_1);
            if (count == 0) {
                items.remove(item4);
                items.remove(item4_1);
            }
            count = 0;
            ItemInfo item5 = new ItemInfo(true, "行权提醒:", true);
            items.add(item5);
            // An order adds an item only when its cjDate equals today's string exactly and its
            // hydm matches a row code.
            for (OrderQueryInfo order : orders) {
                for (Notice notice : list) {
                    if (TextUtils.equals(notice.getCode(), order.hydm) && currentDate.equals(order.cjDate)) {
                        addNoticeItem(order.market, notice, 4);
                        count++;
                    }
                }
            }
            if (count == 0) {
                items.remove(item5);
            }
            count = 0;
            ItemInfo item6 = new ItemInfo(true, "组合策略到期自动解除追加保证金提醒:", true);
            items.add(item6);
            // For the four SJC codes, an item appears when daysSinceToday returns 2 through 5; for
            // KS and KKS, when it returns 0 through 3. Other combo codes add nothing.
            for (GroupPositionInfo groupPosition : groupPositions) {
                if (TextUtils.equals("CNSJC", groupPosition.comboCode) || TextUtils.equals("CXSJC",
                        groupPosition.comboCode) || TextUtils.equals("PNSJC", groupPosition.comboCode)
                        || TextUtils.equals("PXSJC", groupPosition.comboCode)) {
                    int days = DateUtils.daysSinceToday(String.valueOf(groupPosition.dqDate));
                    if (days >= 2 && days <= 5) {
                        String comment;
                        // At days 2 the date slot reads 今. Otherwise it holds dqDate minus 2 as
                        // plain integer arithmetic; days 4, for example, puts
                        // String.valueOf(dqDate - 2) there.
                        if (days == 2) {
                            comment = String.format(context.getResources().getString(R.string.sqlite_my_hbxq)
                                    , groupPosition.comboName, groupPosition.LegName1, groupPosition
                                    .LegName2, "今");
                        } else {
                            comment = String.format(context.getResources().getString(R.string.sqlite_my_hbxq)
                                    , groupPosition.comboName, groupPosition.LegName1, groupPosition
                                    .LegName2, String.valueOf(groupPosition.dqDate - 2));
                        }
                        ItemInfo itemInfo = new ItemInfo(false, comment, true);
                        items.add(itemInfo);
                        count++;
                    }
                } else if (TextUtils.equals("KS", groupPosition.comboCode) || TextUtils.equals("KKS",
                        groupPosition.comboCode)) {
                    int days = DateUtils.daysSinceToday(String.valueOf(groupPosition.dqDate));
                    if (days >= 0 && days <= 3) {
                        String comment;
                        // KS and KKS use the other template and put dqDate itself in the slot
                        // unless days is 0.
                        if (days == 0) {
                            comment = String.format(context.getResources().getString(R.string.sqlite_my_hbxq1)
                                    , groupPosition.comboName, groupPosition.LegName1, groupPosition
                                    .LegName2, "今");
                        } else {
                            comment = String.format(context.getResources().getString(R.string.sqlite_my_hbxq1)
                                    , groupPosition.comboName, groupPosition.LegName1, groupPosition
                                    .LegName2, String.valueOf(groupPosition.dqDate));
                        }
                        ItemInfo itemInfo = new ItemInfo(false, comment, true);
                        items.add(itemInfo);
                        count++;
                    }

                }
            }
            if (count == 0) {
                items.remove(item6);
            }
        }
        return items;
    }

    /**
     * Ends the loop without setting notifyOnFinish. The exiting thread still clears both pending
     * flags, dropping any save not yet done.
     */
    public void stopSaveThread() {
        running = false;
    }

    /**
     * Returns true when the name contains any of the three markers. An empty name gives false, and
     * a null name throws.
     */
    private boolean isVolatilityIndex(String name) {
        if (name.contains("波指") || name.contains("溢指") || name.contains("偏指")) {
            return true;
        }
        return false;
    }

    /**
     * The loop ends after its current pass. The thread then sends message 1000 if a handler is
     * set, and clears both pending flags.
     */
    public void finishSaveThread() {
        running = false;
        notifyOnFinish = true;
    }

    /**
     * 添加条目
     *
     * @param notice     公告历史
     * @param noticeType 通告类型
     */
    private void addNoticeItem(int market, Notice notice, int noticeType) {
        // Appends one entry to items, with text chosen by noticeType: 1 suspension, 2 ex-rights
        // with cqData, 3 covered top-up, 4 exercise, 5 expiry. Any other type, a failed date
        // parse, or an option type other than 0 or 1 leaves the text empty, and that empty entry
        // is still added. Returns without adding anything when context is null, or for type 5 when
        // optionList is empty.
        currentDate = DateUtils.getTodayString();
        if (context == null)
            return;
        String result = "";
        if (noticeType != 0) {
            switch (noticeType) {
                //停牌:
                case 1:
                    result = String.format(context.getResources().getString(R.string.sqlite_my_tp), notice
                            .getName());
                    break;
                //除权调整:
                case 2:
                    result = String.format(context.getResources().getString(R.string.sqlite_my_cqtz), notice
                            .getName(), notice.getCqData());
                    break;
                //备兑补足提醒:
                case 3:
                {
                    // Market 19 shows cqData reformatted from yyyyMMdd by formatDate; if it does
                    // not parse, the exception is printed and the text stays empty. Other markets
                    // use one template when cqData equals today's string and another that includes
                    // cqData.
                    if (market == 19) {
                        try {
                            String date = formatDate(parseDate(notice.getCqData()));
                            result = String.format(context.getResources().getString(R.string
                                            .sqlite_my_cqbd_shenzhen), notice.getName(),
                                    date);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        if (DateUtils.getTodayString().equals(notice.getCqData())) {
                            result = String.format(context.getResources().getString(R.string
                                            .sqlite_my_bdbz), notice.getName());
                        } else {
                            result = String.format(context.getResources().getString(R.string
                                            .sqlite_my_cqbd), notice.getName(),
                                    notice.getCqData());
                        }
                    }
                }
                break;
                //到期提醒
                case 5:
                {
                    if (optionList == null || optionList.size() == 0) {
                        return;
                    }
                    double yesterdayPrice = 0;
                    double HQprice = 0;
                    // For each option whose hydm is this row's code, the xq row whose code equals
                    // the option's zqdm supplies yesterday's price, with the last match winning.
                    // The option supplies xqj and its type. The prices are only logged; both
                    // option types use the same name, code and data template.
                    List<Notice> list = DataSupport.where("xq = ? ", "1").find(Notice.class);
                    int optionCp = 0;
                    for (OptionInfo optionInfo : optionList) {
                        if (notice.getCode().equals(optionInfo.hydm)) {
                            for (Notice n : list) {
                                if (n.getCode().equals(optionInfo.zqdm)) {
                                    yesterdayPrice = n.getNoterday();
                                }
                            }
                            HQprice = optionInfo.xqj;
                            optionCp = optionInfo.type;
                        }
                    }
                    DebugLog.logInfo("insen", "yesterdayPrice=" + yesterdayPrice + "=HQprice=" + HQprice);
                    if (optionCp == 0) {
                        result = String.format(context.getResources().getString(R.string.sqlite_my_szqc_5),
                                notice.getName(),
                                notice.getCode(), notice.getData());
                    } else if (optionCp == 1) {
                        result = String.format(context.getResources().getString(R.string.sqlite_my_szqc_5),
                                notice.getName(),
                                notice.getCode(), notice.getData());
                    }
                }
                break;
                //行权提醒:
                case 4:
                {
                    result = String.format(context.getResources().getString(R.string
                            .sqlite_my_xq), notice.getName());
                }
                break;

                default:
                    break;
            }
        }

        // The 购 flag follows the notice name for every type; a null name throws here.
        ItemInfo itemInfo = new ItemInfo(false, result, notice.getName().contains("购") ? true : false);
        items.add(itemInfo);
    }


    /**
     * Used for markets 2 and 19, whose expiry text comes from the position and the option's dqDate
     * rather than from a Notice row. A null or empty hyName gives a false 购 flag.
     */
    private void addOptionItem(PositionInfo position, OptionInfo optionInfo) {
        String content = String.format(context.getResources().getString(R.string.sqlite_my_szqc_5),
                position.hyName, position.hydm, optionInfo.dqDate);
        if (!StringUtils.isEmpty(content)) {
            String name = "";
            boolean isBuyType = false;
            if (!StringUtils.isEmpty(position.hyName)) {
                name = position.hyName;
            }
            if (name.indexOf("购") == -1) {
                isBuyType = false;
            } else {
                isBuyType = true;
            }
            ItemInfo itemInfo = new ItemInfo(false, content, isBuyType);
            items.add(itemInfo);
        }
    }

    /**
     * A new formatter is made on each call, so no instance is shared. Text that cannot be parsed
     * as yyyyMMdd throws ParseException, which case 3 of addNoticeItem catches.
     */
    private Date parseDate(String dateStr) throws ParseException {
        return new SimpleDateFormat("yyyyMMdd").parse(dateStr);
    }

    /**
     * Uses a new formatter with the default time zone, joining the digits with the Chinese year,
     * month and day characters.
     */
    private String formatDate(Date date) {
        return new SimpleDateFormat("yyyy年MM月dd日").format(date);
    }

    /**
     * Busy loop without sleep that saves whenever a pending flag is set, until running is false or
     * a newer save thread replaces it.
     */
    class SaveThread extends Thread {
        @Override
        public void run() {
            // Each pass checks type menus first, then important notices. A save that throws before
            // clearing its flag is tried again on the next pass.
            super.run();
            while (running && saveThread == this) {
                if (hasPendingTypeMenus) {
                    DebugLog.logInfo("保存26接口数据");
                    saveTypeMenuNotices(typeMenuList);
                }
                if (hasPendingImportantNotices) {
                    DebugLog.logInfo("重要通告接口数据");
                    // The list is cleared after every call. When a failed call leaves the flag
                    // set, the next pass calls saveImportantNotices with an empty list, which
                    // deletes the rows and clears the flag.
                    saveImportantNotices(importantNotices);
                    if (importantNotices != null) {
                        importantNotices.clear();
                    }
                }
            }

            // A replaced thread returns here, leaving the flags and the finish message to the
            // newer thread.
            if (saveThread != this) {
                return;
            }
            if (notifyOnFinish) {
                if (handler != null) {
                    handler.sendEmptyMessage(1000);
                }
            }
            // Clearing both flags drops any save requested after this thread's last pass; the next
            // thread starts without it.
            hasPendingImportantNotices = false;
            hasPendingTypeMenus = false;
        }

    }

    public void setTypeMenus(List<TypeTmenu> typeMenus) {
        // clear() empties the previously stored list, which may be an earlier argument. The new
        // list is then kept by reference rather than copied, and the flag marks it for the running
        // save thread.
        this.typeMenuList.clear();
        this.typeMenuList = typeMenus;
        hasPendingTypeMenus = true;
    }

    /**
     * Adds each batch, but the save is scheduled only when isLastPage is true, so earlier pages
     * wait for a later batch.
     */
    public void addImportantNotices(List<StockInfo> importantNotices, boolean isLastPage) {
        // A null list throws from addAll. Because the save thread clears the list after each save,
        // pages that arrive later start a fresh collection.
        this.importantNotices.addAll(importantNotices);
        if (isLastPage) {
            hasPendingImportantNotices = true;
        }
    }

}
