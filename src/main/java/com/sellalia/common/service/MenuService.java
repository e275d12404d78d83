/*
 * Loads the quote menu and its prices once per start(), then passes the priced menu on. start()
 * subscribes to EventBus and sends a range request tagged with page id -2. The menu reply (request
 * id 26) is grouped by runs of adjacent codes into app.mTMenu.menuList and turned into one quote
 * request. The quote reply (request id 36) writes names and scaled prices into both the app menu
 * and the raw reply list, saves app.mTMenu as JSON, hands the list to ReminderManager and may
 * start ServiceLauncher. The service then unsubscribes, and the field menuList carries the menu
 * reply to the quote step, so the menu reply must arrive first.
 */
package com.sellalia.common.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.MessageParams;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.TypeTmenu;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.constant.ReminderManager;
import com.sellalia.utils.DebugLog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.sellalia.utils.StringUtils;
import trade.protocol.QuoteRequests;

/**
 * 菜单服务
 */
public class MenuService {
    /**
     * Created lazily on the first getInstance call; the Context from that first call is kept and
     * later contexts are ignored.
     */
    private static MenuService instance = null;
    private Context context;
    private final QlMobileApp app;

    private String tag = MenuService.class.getSimpleName();
    /**
     * Page id stamped on every request this service sends; a reply whose first item carries any
     * other page id is dropped by the handler.
     */
    private int menuPageId = -2;

    /**
     * Raw menu reply kept from the menu step for the quote step, which loops over it, so a menu
     * reply must be handled before its quote reply.
     */
    List<TypeTmenu> menuList;

    private MenuService(Context context) {
        this.context = context;
        app = QlMobileApp.getInstance();
    }

    /**
     * Called on the main thread; only type 0 with code 145 and request id 26 or 36 goes on, and
     * the handler is called directly, so handling is synchronous rather than queued.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageParams params) {
        int type = params.getWhat();
        int what = params.getArg1();
        int reqId = params.getArg3();
        Object obj = params.getObj();
        // Request id goes to arg1 and code 145 to arg2, which is the pair the handler tests; the
        // result code becomes what.
        Message msg = new Message();
        msg.arg1 = reqId;
        msg.arg2 = params.getArg2();
        msg.obj = obj;
        msg.what = what;
        Log.i(tag, tag + ">>>onEvent--->type:" + type + "--->[" + what + "," + reqId + "]");
        if (type == 0 && params.getArg2() == 145) {
            if (params.getArg3() == 26) {// 菜单
                handler.handleMessage(msg);
            } else if (params.getArg3() == 36) {// 报价
                handler.handleMessage(msg);
            }
        }
    }

    /**
     * Built with the no-arg Handler constructor, so the thread making the first getInstance call
     * must have a Looper or construction throws.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(tag, tag + ">>>what:" + msg.what + " arg1:" + msg.arg1 + ",arg2:" + msg.arg2);

            switch (msg.what) {

                // Only result 100 is handled; any other result leaves the service registered and
                // waiting.
                case 100:// 成功

                    if (msg.arg1 == 26 && msg.arg2 == 145) {// 菜单报文
                        menuList = (List<TypeTmenu>) msg.obj;
                        // An empty reply or a null first item ends handling with no quote request
                        // sent.
                        if (menuList == null || menuList.size() == 0 || menuList.get(0) == null) {
                            return;
                        }
                        // Checks only the first item's page id; the whole list is accepted or
                        // dropped on it.
                        if (menuList.get(0).pageId != menuPageId) {
                            return;
                        }
                        requestQuotes(menuList);

                    } else if (msg.arg1 == 36 && msg.arg2 == 145) {// 行情报文
                        // Quote reply; it relies on menuList having been set by an earlier menu
                        // reply.
                        List<StockInfo> infos = (List<StockInfo>) msg.obj;
                        if (infos == null || infos.size() == 0 || infos.get(0) == null) {
                            return;
                        }
                        if (infos.get(0).pageId != menuPageId) {
                            return;
                        }
                        // 统一更新名字信息
                        updateMenuStocks(infos);

                        //存储菜单列表信息
                        Gson gson = new Gson();
                        // Saved after updateMenuStocks, so the JSON under "txbj_menu" already
                        // holds names and prices; NoticeService reads this key back when its app
                        // menu is empty.
                        app.spUtils.putString("txbj_menu", gson.toJson(app.mTMenu));

                        // Updates every row of the raw reply, including the earlier rows of each
                        // merged run that buildStockList left out of app.mTMenu, so
                        // ReminderManager gets all rows priced.
                        for (StockInfo stockInfo : infos) {
                            for (TypeTmenu typeTmenu : menuList) {
                                if (stockInfo != null && typeTmenu != null) {
                                    if (StringUtils.isEmpty(stockInfo.zqdm) || StringUtils.isEmpty(typeTmenu.code))
                                        continue;
                                    if (StringUtils.equalsStrings(stockInfo.zqdm, typeTmenu.code)) {
                                        typeTmenu.name = stockInfo.zqmc;
                                        // Prices arrive as integers scaled by 10^priceTimes; e.g.
                                        // now = 12345 with priceTimes = 3 gives 12.345.
                                        typeTmenu.yesterday = stockInfo.yesterday * 1.0 / Math.pow(10d, stockInfo.priceTimes);
                                        typeTmenu.noterday = stockInfo.now * 1.0 / Math.pow(10d, stockInfo.priceTimes);
                                        typeTmenu.zqlb = stockInfo.zqlb;
                                    }
                                }
                            }
                        }
                        // 设置更新到提醒管理
                        ReminderManager.getInstance(context).setTypeMenus(menuList);
                        // 开启重要通告时启动后台服务
                        boolean isOpenNotice = app.getMIniFile().getInt("OpenImportantNotice", "openNotice", -1) == 0;
                        // Background services start only when the ini value is exactly 0; a
                        // missing key reads as -1 and leaves them off.
                        if (isOpenNotice)
                            ServiceLauncher.getInstance(context).start();

                        // Unsubscribing makes each load one-shot; later replies are ignored until
                        // start() registers again.
                        onStop();
                    }

                    break;
                default:
                    break;
            }
        }
    };

    private void registerEvents() {
        try {
            // Guarded so repeated start() calls don't register twice; any exception is printed and
            // swallowed.
            if (!EventBus.getDefault().isRegistered(this)) {
                Log.i(tag, tag + ">>>EventBus注册");
                EventBus.getDefault().register(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unregisterEvents() {
        try {
            if (EventBus.getDefault().isRegistered(this)) {
                Log.i(tag, tag + ">>>EventBus注销");
                EventBus.getDefault().unregister(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求菜单
     */
    private void requestMenu() {
        // With no quote connection nothing is sent, and the service stays registered with no reply
        // coming.
        if (app.mHqNet == null)
            return;
        app.isForTxbj = false;
        // Market is read from the ini key market/bd, defaulting to 0; menuPageId tags the request
        // so the reply can be matched.
        QuoteRequests.requestRange(app.mHqNet, app.getMIniFile().getInt("market", "bd", 0), 0, menuPageId);
    }

    /**
     * 静态工厂方法
     */
    public static MenuService getInstance(Context context){
        if (instance == null){
            instance = new MenuService(context);
        }
        return instance;
    }

    private void onStop() {
        unregisterEvents();
    }

    /**
     * 获取指定条件的报价
     */
    private void requestQuotes(List<TypeTmenu> menus) {
        // Fixed set of quote field numbers requested for every menu code.
        List<Integer> keyList = new ArrayList<>();
        // 请求的行情字段编号
        keyList.add(10);
        keyList.add(9);
        keyList.add(30);
        keyList.add(1);
        keyList.add(19);
        keyList.add(5);
        keyList.add(11);
        // Replies come back through EventBus only; the quote link's handler stays with the screen.
        QuoteRequests.requestStockList(app.mHqNet, buildStockList(menus), keyList, menuPageId);
    }

    /**
     * 将报价信息更新到app的菜单列表
     */
    private void updateMenuStocks(List<StockInfo> infos) {
        // Writes into the shared app menu, which buildStockList filled with one row per run of
        // adjacent codes.
        List<TypeTmenu> menuList = app.mTMenu.menuList;
        // Read once before the loop, so if both codes appear in one reply both are added; the
        // stored flag only affects later starts.
        boolean isAdd = app.spUtils.getBoolean("is_add");

        for (StockInfo stockInfo : infos) {

            // Matching is by code alone; rows or quotes with empty codes are skipped, and every
            // row with a matching code is updated.
            for (TypeTmenu typeTmenu : menuList) {
                if (stockInfo != null && typeTmenu != null) {
                    if (StringUtils.isEmpty(stockInfo.zqdm) || StringUtils.isEmpty(typeTmenu.code))
                        continue;
                    if (StringUtils.equalsStrings(stockInfo.zqdm, typeTmenu.code)) {
                        typeTmenu.name = stockInfo.zqmc;
                        typeTmenu.yesterday = stockInfo.yesterday * 1.0 / Math.pow(10d, stockInfo.priceTimes);
                        typeTmenu.noterday = stockInfo.now * 1.0 / Math.pow(10d, stockInfo.priceTimes);
                        typeTmenu.zqlb = stockInfo.zqlb;
                    }
                }
            }

            //第一次进入时添加510180和510050
            if (!isAdd) {
                // Only the code and market are copied into the new watch-list item.
                if (stockInfo.zqdm.equals("510180")) {
                    ZxStockInfo temp = new ZxStockInfo();
                    temp.zqdm = stockInfo.zqdm;
                    temp.market = stockInfo.market;
                    app.mZxStockInfos.add(temp);
                    app.spUtils.putBoolean("is_add", true);
                } else if (stockInfo.zqdm.equals("510050")) {
                    ZxStockInfo temp = new ZxStockInfo();
                    temp.zqdm = stockInfo.zqdm;
                    temp.market = stockInfo.market;
                    app.mZxStockInfos.add(temp);
                    app.spUtils.putBoolean("is_add", true);
                }
            }
        }
    }

    /**
     * Subscribing before requesting keeps the reply from arriving while unregistered.
     */
    public void start() {
        registerEvents();
        requestMenu();
    }

    /**
     * 根据菜单请求报价
     *
     * @param menulist 菜单
     * @note 相邻的进行合并请求
     */
    private List<StockInfo> buildStockList(List<TypeTmenu> menulist) {
        //把菜单更新到app的菜单信息内存
        app.mTMenu.menuList.clear();
        List<StockInfo> stocks = new ArrayList<>();
        // lastCode holds the previous row's code; lastDates collects the dates of the current run
        // of equal codes.
        String lastCode = "";
        List<Integer> lastDates = new ArrayList<>();
        // 根据菜单请求报价
        for (int i = 0; i < menulist.size(); i++) {
            TypeTmenu typeTmenu = menulist.get(i);
            // E.g. rows A(d1), A(d2), B(d3): A is added at i=0, d2 joins A's run at i=1, and B at
            // i=2 closes A's run, giving stocks [A, B] and app rows A{d1,d2}, B{d3}.
            if (!TextUtils.equals(lastCode, typeTmenu.code)) {
                StockInfo stock = new StockInfo();
                stock.market = typeTmenu.market;
                stock.zqdm = typeTmenu.code;
                stocks.add(stock);
                // A new code closes the previous run: the previous row stands for that run and
                // takes all its dates.
                if (i != 0) {// 相邻的进行合并请求
                    TypeTmenu menu = menulist.get(i - 1);
                    menu.dateList.clear();
                    menu.dateList.addAll(lastDates);
                    app.mTMenu.menuList.add(menu);
                }
                lastDates.clear();
                lastDates.add(typeTmenu.date);
            } else {
                lastDates.add(typeTmenu.date);
            }
            // 最后一个单独处理
            if (i == menulist.size() - 1) {
                TypeTmenu menu = menulist.get(i);
                menu.dateList.clear();
                menu.dateList.addAll(lastDates);
                app.mTMenu.menuList.add(menu);
            }
            lastCode = typeTmenu.code;
        }

        // Logging only; the result does not depend on it.
        if (QlMobileApp.getInstance().getIsDebug()) {// 调试
            for (TypeTmenu menu : app.mTMenu.menuList) {
                StringBuilder sb = new StringBuilder();
                sb.append("股票代码:").append(menu.code).append("日期：");
                for (Integer date : menu.dateList) {
                    sb.append(date).append("/");
                }
                DebugLog.logDebug(tag, sb.toString());
            }
        }
        Log.i(tag, tag + ">>>decode_145_26:qlApp.mTMenu.menuList:" + app.mTMenu.menuList);
        // One StockInfo per run; a code that appears again after a different code gets a second
        // entry.
        return stocks;
    }
}
