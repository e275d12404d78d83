/*
 * Fetches important notices for the option codes configured in the trade ini file, ten packages
 * per page, and feeds them to ReminderManager's save thread. onStart restores the menu from local
 * storage if needed, attaches the handler to ReminderManager, starts its save thread and requests
 * offset 0. Responses reach the handler from the quote connection that requestPage points at it,
 * or through onEvent. Each full page triggers a request at the running total offset; a short page
 * marks the last one and finishes the save thread a second later. Timeouts and connection failures
 * restart the save thread and paging from zero.
 */
package com.sellalia.common.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import app.net.decode.QuoteConnection;

import trade.protocol.QuoteRequests;

import com.datong.fz.R;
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

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RequstHq29Service  extends Service {

    private QlMobileApp qlApp;
    private ReminderManager notifyHelper;
    private List<Integer> optionCodes;
    private String tag = "ImportantNoticeService";
    private int lastPkgNum;
    private int totalCount = 0;
    /**
     * Tags this service's requests; notice responses with another pageId are ignored.
     */
    private int pageId = -4;
    private boolean isLastPage = false;

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android 8 and later need a channel for the notification that startForeground
                // shows while the service runs.
                NotificationChannel channel = new NotificationChannel("service_04", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                manager.createNotificationChannel(channel);
                Notification notification = new Notification.Builder(getApplicationContext(), "service_04").build();
                startForeground(1, notification);
            }
        }
        DebugLog.logInfo(tag, "onCreate");
        qlApp = QlMobileApp.getInstance();
        optionCodes = new ArrayList<>();
        // Codes are read once here; requestPage reloads them if the list is still empty.
        loadOptionCodes();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.logInfo(tag, "onDestroy");

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageParams params) {
        params.getWhat();
        // Rebuilds the Message the event was posted from: getArg1 is its what, getArg3 (function
        // number) its arg1 and getArg2 (market) its arg2, as handleMessage reads them.
        int what = params.getArg1();//decode的what
        int arg1 = params.getArg3();//功能号
        int arg2 = params.getArg2();//市场  145
        // Either market 145 or function 29 is enough to forward; comm_RespResultMessageNew then
        // acts only on function 29 with a NoticeInfo payload.
        if(arg2 == 145 || arg1 == 29){
            Message msg = new Message();
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            msg.obj = params.getObj();
            msg.what = what;
            handler.sendMessage(msg);
        }

    }


    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        DebugLog.logInfo(tag, "onStart");
        if (intent != null) {
            TMenu tMenu = null;
            // The in-memory menu is used when it already has entries; otherwise the JSON saved
            // under txbj_menu replaces it, but only if it parses to a non-empty list.
            if(qlApp.mTMenu.menuList.size() <= 0){
                Gson gson = new Gson();
                //先从sp中获取数据到tMenu
                tMenu = gson.fromJson(qlApp.spUtils.getString("txbj_menu"),TMenu.class);
            }
            if(tMenu != null && tMenu.menuList.size() > 0){
                qlApp.mTMenu = tMenu;
            }
            notifyHelper = ReminderManager.getInstance(this);
            // The handler is handed to ReminderManager and its save thread started before the
            // first request, so the thread is running when the first page's notices are added.
            notifyHelper.setHandler(handler);
            notifyHelper.startSaveThread();
            requestPage(0);

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The default implementation calls onStart, which is where this service does its work.
        return super.onStartCommand(intent, flags, startId);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            DebugLog.logInfo(tag, "what:" + msg.what + " arg1:" + msg.arg1);


            switch (msg.what) {
                case 102:
                    DebugLog.logError(tag, "返回结果出错，超时:msg.what:" + msg.what + " msg.arg1:" + msg.arg1 + "出错信息:" + msg.obj);

                    // On timeout or a failed connection the save thread is restarted and paging
                    // restarts from 0; totalCount is reset here so later offsets count from the
                    // new start.
                    if (notifyHelper != null) {
                        notifyHelper.stopSaveThread();
                        notifyHelper.startSaveThread();
                        totalCount = 0;
                        requestPage(0);
                    }
                    break;
                case -100:
                    DebugLog.logError(tag, "连接失败:msg.what:" + msg.what + " msg.arg1:" + msg.arg1 + "出错信息:" + msg.obj);
                    if (notifyHelper != null) {
                        // Same recovery as a timeout.
                        notifyHelper.stopSaveThread();
                        notifyHelper.startSaveThread();
                        totalCount = 0;
                        requestPage(0);
                    }
                    break;
                case 100: {
                    comm_RespResultMessageNew(msg);
                    break;
                }

                case 1001: {
                    // Sent one second after the last, short page; finishing the save thread ends
                    // this batch of notices.
                    notifyHelper.finishSaveThread();
                    break;
                }
                case 1000: {
                    RequstHq29Service.this.stopSelf();
                    break;
                }
                default:
                    break;
            }
        }

        private void comm_RespResultMessageNew(Message msg) {
            switch (msg.arg1) {
                case 29:
                    if (msg.obj instanceof NoticeInfo) {
                        NoticeInfo noticeInfo = (NoticeInfo) msg.obj;
                        // Only responses carrying this service's pageId are processed.
                        if (noticeInfo != null && noticeInfo.pageId == pageId) {
                            List<StockInfo> stockInfos = noticeInfo.infos;
                            lastPkgNum = noticeInfo.pkgNum;
                            // pkgNum counts the packages in this response; totalCount accumulates
                            // them across pages until an error resets it.
                            totalCount += lastPkgNum;
                            DebugLog.logDebug("29接口返回数据包的个数------>"+lastPkgNum);
                            // A full page of 10 packages means more may follow, so the next page
                            // is requested at offset totalCount; isLastPage is therefore false
                            // exactly when another request is still going out. For example, pages
                            // of 10, 10 and 4 give requests at 0, 10 and 20, then stop.
                            if (lastPkgNum == 10) {
                                isLastPage = false;
                            } else {
                                isLastPage = true;
                            }

                            // The notices are passed along with isLastPage, which is true for the
                            // short page that ends the run.
                            notifyHelper.addImportantNotices(stockInfos, isLastPage);
                            if (lastPkgNum == 10) {
                                requestPage(totalCount);
                            } else {
                                handler.sendEmptyMessageDelayed(1001, 1000);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }

        }

    };

    private void loadOptionCodes() {
        IniFile iniConfig = qlApp.getTradMIniFile();
        // Section opt_重要通告查询 gives the count under cn and entries c1..cN; token 2 of each
        // comma-separated line is parsed as an integer code, and a non-numeric token throws
        // NumberFormatException out of this method.
        int count = iniConfig.getInt("opt_重要通告查询", "cn", 0);
        for (int i = 0; i < count; i++) {
            String line = iniConfig.getValue("opt_重要通告查询", "c" + (i + 1), "");
            String name = StringUtils.extractToken(line, 1, ',');
            String underlyingName = StringUtils.extractToken(line, 2, ',');
            DebugLog.logInfo(tag, "opt_重要通告查询:" + name + "//" + underlyingName);
            optionCodes.add(Integer.parseInt(underlyingName));
        }
    }

    public void requestPage(int page) {
        QuoteConnection hqNet = qlApp.mHqNet;
        // Without a quote connection nothing is sent and no retry is scheduled.
        if (hqNet == null) {
            return;
        }
        hqNet.setHandler(handler);

        OptionNotificationQueryBean notificationInfo = new OptionNotificationQueryBean();
        // start is narrowed to short, so offsets above 32767 wrap (32768 becomes -32768); amount
        // 10 matches the full-page test in the handler.
        notificationInfo.start = (short) page;
        notificationInfo.amount = 10;

        if (optionCodes != null && optionCodes.size() == 0) {
            loadOptionCodes();
        }
        // An empty code list is still sent when the ini file has no entries.
        QuoteRequests.requestOptionNotification(qlApp.mHqNet, notificationInfo,optionCodes,pageId);
    }
}
