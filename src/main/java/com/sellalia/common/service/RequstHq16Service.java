/*
 * Fetches ex-rights and dividend records for the menu's stocks and passes upcoming ones to
 * ReminderManager. onCreate goes foreground, registers with EventBus and sends one request per
 * entry of app.mTMenu.menuList, tagged with pageId. EventBus events are repacked into Messages for
 * the main-thread handler, which keeps only replies for this page and calls handleQuanXiList. A
 * message 1000 stops the service, sent at once when there is no menu or 40 seconds after the
 * requests. onDestroy unregisters from EventBus.
 */
package com.sellalia.common.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.sellalia.utils.StringUtils;

import trade.protocol.QuoteRequests;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.MessageParams;
import com.sellalia.common.bean.QuanXiBean;
import com.sellalia.common.bean.QuanXiInfor;
import com.sellalia.common.bean.QuanXiList;
import com.sellalia.common.bean.TMenu;
import com.sellalia.common.bean.TypeTmenu;
import com.sellalia.common.constant.ReminderManager;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.DebugLog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RequstHq16Service extends Service {
    private String TAG="RequstHq16Service";

    QlMobileApp app;

    /**
     * 用于过滤自己发送出去的所有16类行情数据请求
     */
    private int pageId = -3;


    /**
     * Gathers kept records across replies. It is cleared only when requests are sent, and the
     * whole list is handed to ReminderManager each time a record is added.
     */
    List<QuanXiInfor> quanXiInfos = new ArrayList<>();

    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            DebugLog.logInfo(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
            switch (msg.what) {
                case 100:
                    // After the remapping in onEvent, arg1 holds the request id and arg2 the sub
                    // id, so this needs request 16 and sub id 145.
                    if (msg.arg1 == 16 && msg.arg2 == 145) {
                        QuanXiList quanXiList = (QuanXiList) msg.obj;
                        if (quanXiList == null){
                            return;
                        }
                        if (quanXiList.pageId != pageId){
                            return;
                        }
                        handleQuanXiList(quanXiList);
                    }
                break;

                case 1000:
                    stopSelf();
                    break;
            }
        };
    };

    public RequstHq16Service() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("service_03", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                manager.createNotificationChannel(channel);
                Notification notification = new Notification.Builder(getApplicationContext(), "service_03").build();
                startForeground(1, notification);
            }
        }

        try {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        app = QlMobileApp.getInstance();

        requestAllQuanXi();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageParams event) {
        int what = event.getWhat();
        int arg1 = event.getArg1();
        int reqId = event.getArg3();
        int subId = event.getArg2();
        // This filter uses OR and lets more events through; the handler then narrows them with
        // AND.
        if (subId == 145 || reqId == 16) {
            Message msg = new Message();
            msg.arg1 = reqId;
            msg.arg2 = subId;
            msg.obj = event.getObj();
            // The event's arg1 becomes msg.what, so only events whose arg1 is 100 reach
            // handleQuanXiList.
            msg.what = arg1;
            handler.sendMessage(msg);
        }
    }


    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    private void requestAllQuanXi() {

        // With no menu nothing is requested and the service stops at once.
        if (null == app.mTMenu || null == app.mTMenu.menuList || app.mTMenu.menuList.size() <= 0){
            handler.sendEmptyMessage(1000);
            return;
        }

        quanXiInfos.clear();

        for (int i = 0; i < app.mTMenu.menuList.size(); i++) {
            TypeTmenu temp = app.mTMenu.menuList.get(i);
            // A null entry returns at once. Later entries are not requested and the 40-second stop
            // is not scheduled.
            if (null == temp){
                return;
            }

            QuanXiBean bean = new QuanXiBean();
            bean.code = temp.code;
            bean.market = temp.market;
            bean.type = 1;//除权除息
            bean.isReturnLastDate = 1;
            // Every request carries pageId so its reply can be told apart from other pages'
            // replies.
            QuoteRequests.requestQuanXi(app.mHqNet, bean, pageId);
        }

        // The service stops 40000 ms after the requests, whether or not all replies have arrived.
        handler.sendEmptyMessageDelayed(1000, 40000);

    }

    public void handleQuanXiList(QuanXiList quanXi) {

        ReminderManager r_m = ReminderManager.getInstance(getApplicationContext());

        // Reads a second menu from the "txbj_menu" preference, used only to look up stock names. A
        // missing value leaves mTmenu null and the name step is skipped.
        TMenu mTmenu = new Gson().fromJson(app.spUtils.getString2("txbj_menu"), TMenu.class);

        DebugLog.logError(TAG,"145,16");

        if (null == quanXi || null == quanXi.qxDetails || quanXi.qxDetails.size() <= 0)
            return;

        // Walks the details from last to first and returns after the first record that qualifies.
        // Each reply therefore adds at most one record: the last in list order that passes the
        // checks.
        for (int i = quanXi.qxDetails.size() - 1; i >= 0; i--) {

            QuanXiInfor inforExRhts = quanXi.qxDetails.get(i);

            if (null == inforExRhts){
                continue;
            }

            //拆、送、派现、缩股、红股都是零，说明无效
            if (inforExRhts.sgNume == 0
                    && inforExRhts.pgNume == 0 && inforExRhts.pgPrice == 0
                    && inforExRhts.bonus == 0
                    && inforExRhts.zzNume == 0)
                continue;

            //条件为日期不早于今日
            String today = DateUtils.getTodayString();
            // The record date and today's value are compared as integers, so records dated today
            // or later are kept.
            if (inforExRhts.data < Integer.parseInt(today))
                continue;

            if( null != mTmenu && mTmenu.menuList != null && mTmenu.menuList.size()>0) {
                for (TypeTmenu mTypeTmenu : mTmenu.menuList) {
                    if (!StringUtils.isEmpty(mTypeTmenu.code) && !StringUtils.isEmpty(inforExRhts.zqdm)) {
                        // Codes are trimmed before comparing. If several menu entries match, the
                        // last one's name wins.
                        if (mTypeTmenu.code.trim().equals(inforExRhts.zqdm.trim())) {
                            inforExRhts.zqmc = mTypeTmenu.name;
                        }
                    }
                }
            }

            quanXiInfos.add(inforExRhts);
            // The whole accumulated list is passed each time, including records added from earlier
            // replies.
            r_m.setExRightsList(quanXiInfos);

            return;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
