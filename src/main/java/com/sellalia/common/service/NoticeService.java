/*
 * Pages through important-notice replies and feeds them to ReminderManager. start() subscribes to
 * EventBus, restores the app menu from the "txbj_menu" JSON when it is empty, starts
 * ReminderManager's save thread and queries from offset 0 in pages of 10, tagged with page id -4.
 * onEvent queues matching replies (code 145, request id 29) to a main-thread handler, which adds
 * each page and asks for the next while pages are full. A short page ends the run and, one second
 * later, finishes the save thread, while timeouts and connection failures restart the save thread
 * and query again from 0. The handler is also given to ReminderManager, so that class can post to
 * it too.
 */
package com.sellalia.common.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.MessageParams;
import com.sellalia.common.bean.NoticeInfo;
import com.sellalia.common.bean.OptionNotificationQueryBean;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.TMenu;
import com.sellalia.common.constant.ReminderManager;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import trade.protocol.QuoteRequests;

/**
 * 通告服务
 */
public class NoticeService {
    /**
     * Created lazily on the first getInstance call; the first caller's Context is kept.
     */
    private static NoticeService instance = null;
    private Context context;

    private ReminderManager noticeView;
    private QlMobileApp app;
    /**
     * Indicator codes sent with every notice query; filled in the constructor and reloaded by
     * queryNotices if still empty.
     */
    private List<Integer> optionTypes;

    private String tag = NoticeService.class.getSimpleName();

    /**
     * Offset sent as the start of the next page; a query from 0 (start, timeout, reconnect) resets
     * it.
     */
    private int total = 0;// 从0开始开始查询，每次累加查询到的记录数
    /**
     * Record count of the latest page; added to total and compared with the page size of 10.
     */
    private int pkgNum;// 查询请求返回的记录数
    /**
     * Page id tag; replies carrying another page id are ignored.
     */
    private int pageId = -4;

    /**
     * Set to true when a reply is shorter than a full page of 10; it is passed as-is to
     * addImportantNotices.
     */
    private boolean isLastPage = false;// 返回不足10条时为true

    private NoticeService(Context context) {
        this.context = context;
        app = QlMobileApp.getInstance();
        optionTypes = new ArrayList<>();
        // A code token that is not a number throws NumberFormatException, which escapes the
        // constructor and getInstance.
        loadOptionTypes();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageParams params) {
        params.getWhat();
        int what = params.getArg1();
        int reqId = params.getArg3();
        Object obj = params.getObj();
        // Unlike MenuService, the message is queued with sendMessage, so it is handled on a later
        // pass of the main looper.
        if (params.getArg2() == 145) {
            if (params.getArg3() == 29) {// 重要通告
                Message msg = new Message();
                msg.arg1 = reqId;
                msg.arg2 = params.getArg2();
                msg.obj = obj;
                msg.what = what;
                handler.sendMessage(msg);
            }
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
     * Replies arrive here from the EventBus path, so handling stays on the main looper.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DebugLog.logInfo(tag, "what:" + msg.what + " arg1:" + msg.arg1);
            switch (msg.what) {
                case 100:// 解析成功
                    if (msg.arg1 == 29) {// 重要通告
                        // Results of other types with request id 29 are ignored.
                        if (msg.obj instanceof NoticeInfo) {
                            NoticeInfo noticeInfo = (NoticeInfo) msg.obj;
                            if (noticeInfo == null) {
                                return;
                            }
                            // Replies meant for other requesters sharing the connection are
                            // skipped.
                            if (noticeInfo.pageId != pageId) {
                                return;
                            }
                            List<StockInfo> stocks = noticeInfo.infos;
                            pkgNum = noticeInfo.pkgNum;
                            //从0开始开始查询，每次累加查询到的记录数
                            total += pkgNum;
                            DebugLog.logDebug("29接口返回数据包的个数------>" + pkgNum);

                            // A page of exactly 10 counts as full even if no records remain; the
                            // next query then comes back short and ends the run.
                            if (pkgNum != 10) {
                                isLastPage = true;
                            } else {
                                isLastPage = false;
                            }
                            noticeView.addImportantNotices(stocks, isLastPage);
                            // 每次获取10行,需要继续查询
                            if (pkgNum == 10) {
                                queryNotices(total);
                            } else {
                                // After a short page, 1001 is posted with a 1000 ms delay and
                                // finishes the save thread.
                                handler.sendEmptyMessageDelayed(1001, 1000);
                            }
                        }
                    }
                    break;
                // On timeout the save thread is restarted, so notices are collected afresh from
                // offset 0.
                case 102:// 请求超时
                    DebugLog.logError(tag, "返回结果出错，超时:msg.what:" + msg.what + " msg.arg1:" + msg.arg1 + "出错信息:" + msg.obj);
                    if (noticeView != null) {
                        noticeView.stopSaveThread();
                        noticeView.startSaveThread();
                        // Passing 0 also resets total, so paging restarts from the beginning.
                        queryNotices(0);
                    }
                    break;
                case -100:// 网络故障,或掉线
                    DebugLog.logError(tag, "连接失败:msg.what:" + msg.what + " msg.arg1:" + msg.arg1 + "出错信息:" + msg.obj);
                    if (noticeView != null) {
                        noticeView.stopSaveThread();
                        noticeView.startSaveThread();
                        queryNotices(0);
                    }
                    break;
                // Only unsubscribes; the handler is shared with ReminderManager through
                // setHandler.
                case 1000:// 停止服务
                    onStop();
                    break;
                case 1001:// 结束保存线程
                    // noticeView is set in onStart before any query is sent.
                    noticeView.finishSaveThread();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 加载重要通告的指标代码
     */
    private void loadOptionTypes() {
        IniFile tradeMIni = app.getTradMIniFile();
        // Reads the count cn, then entries c1..cn; in each comma-separated value, token 2 is the
        // code kept and token 1 is only logged.
        int codes = tradeMIni.getInt("opt_重要通告查询", "cn", 0);
        for (int i = 0; i < codes; i++) {
            String val = tradeMIni.getValue("opt_重要通告查询", "c" + (i + 1), "");
            String name = StringUtils.extractToken(val, 1, ',');
            String code = StringUtils.extractToken(val, 2, ',');
            DebugLog.logInfo(tag, "opt_重要通告查询:" + name + "//" + code);
            optionTypes.add(Integer.parseInt(code));
        }
    }

    private void onStart() {
        DebugLog.logInfo(tag, "onStart");
        TMenu menus = null;
        // The app menu is restored from the JSON that MenuService saves only when it has no rows.
        if (app.mTMenu.menuList.size() <= 0) {
            Gson gson = new Gson();
            menus = gson.fromJson(app.spUtils.getString("txbj_menu"), TMenu.class);
        }
        // A restored menu replaces the current one only if it has rows.
        if (menus != null && menus.menuList.size() > 0) {
            app.mTMenu = menus;
        }

        noticeView = ReminderManager.getInstance(context);
        // Sharing the handler lets ReminderManager post to it.
        noticeView.setHandler(handler);
        // The save thread is started before the first query so the first page has somewhere to go.
        noticeView.startSaveThread();

        queryNotices(0);
    }

    private void onStop() {
        unregisterEvents();

    }

    private void registerEvents() {
        try {
            if (!EventBus.getDefault().isRegistered(this)) {
                Log.i(tag, tag + ">>>EventBus注册");
                EventBus.getDefault().register(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static NoticeService getInstance(Context context){
        if (instance == null){
            instance = new NoticeService(context);
        }
        return instance;
    }

    public void start() {
        registerEvents();
        onStart();
    }

    /**
     * 查询重要通告
     *
     * @param start 开始项
     */
    private void queryNotices(int start) {
        // With no quote connection nothing is sent and total is left unchanged.
        if (app.mHqNet == null) {
            return;
        }
        if (start == 0) {
            total = 0;
        }
        OptionNotificationQueryBean Qid = new OptionNotificationQueryBean();
        // Offsets are narrowed to short, so values above 32767 wrap.
        Qid.start = (short) start;
        Qid.amount = 10;
        // Covers a constructor run that found no codes; only an empty list is reloaded, so codes
        // are not added twice.
        if (optionTypes != null && optionTypes.size() == 0) {
            loadOptionTypes();
        }
        QuoteRequests.requestOptionNotification(app.mHqNet, Qid, optionTypes, pageId);
    }
}
