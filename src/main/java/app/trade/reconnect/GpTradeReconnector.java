/*
 * Drives reconnection of the stock trade link through a lazily created singleton whose base class
 * loads the addresses saved under "addr_trade_gp". start is the guarded entry point: it runs only
 * when logged in and not already running. It then starts a single-thread timer that, while the
 * network is up, calls tryReconnect every cycle to rebuild the connection until
 * ConnectionManager.errorCount passes maxPoolSize. The timer also registers this object on
 * EventBus, so onNetEvent sees the results. A pageID 0 event triggers a re-login, and a pageID 1
 * event stops the timer, restarts the heartbeat and resends the queued trade packets.
 */
package app.trade.reconnect;

import android.os.SystemClock;

import hq.message.MessageDispatcher;
import app.net.ConnectionManager;
import app.net.connection.TaskExecutor;

import com.sellalia.common.app.StatusEvent;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DeviceInfoUtil;

import java.util.Queue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * 类描述：股票交易重连
 *
 */
public class GpTradeReconnector extends TradeReconnector {

    /**
     * Cleared by stop, so the next getInstance builds a new reconnector that rereads the stored
     * address list.
     */
    private static GpTradeReconnector instance;

    public static GpTradeReconnector getInstance() {
        if (instance == null) {
            instance = new GpTradeReconnector();
        }
        return instance;
    }

    private GpTradeReconnector() {
        // The base constructor reads the stock trade address list stored under this key into
        // addresses.
        super("addr_trade_gp");
    }

    @Override
    public void onNetEvent(int totalNum, int handleNum, int pageID, int pageTaskGuid, int netEventType) {
        // Arguments arrive from TradeReconnector.onEvent: totalNum is the event's what, handleNum
        // is arg1, pageID is arg3, pageTaskGuid is arg2, and netEventType is the pageId from the
        // message data (-5 when there is none). Events whose what is not 1 are ignored.
        if (totalNum == 1) {
            //资金账号登录，如果重连网络事件资金账号登录掉线重新登录资金账号
            if (app.isGpLogin && handleNum == 100 && pageTaskGuid == 146 && pageID == 0
                    && netEventType == 5) {
                // 5 is the flag reloginGp passes to loginWithFlag, so this matches the event
                // raised for that re-login. The return keeps the same event from also reaching the
                // success branch below.
                reloginGp();
                DebugLog.logInfo("网络连接>>>股票交易,正在重连,pageId:" + netEventType);
                showToast("股票交易,正在重连...");
                return;
            }
            if(pageTaskGuid == 146 && pageID == 1
                    && (app.isGpLogin) && handleNum == 100 && netEventType == 5){
                DebugLog.logInfo("网络连接>>>股票交易,重连成功!pageId:" + netEventType);
                showToast("股票交易,重连成功!");
                // Stops the retry timer before anything else, so no later tick calls tryReconnect
                // and rebuilds the connection that has just come back.
                cancelTimer();
                app.mTradegpNet.startHeartbeat();
                EventBus.getDefault().post(new StatusEvent(3, "DisconnectGPSucceed"));
                // Resends the trade packets queued while the link was down. The queue size is
                // read once before the loop, so one task is posted per queued packet even while
                // the posted tasks poll concurrently.
                Queue queue = MessageDispatcher.tradePackets;
                int queuedCount = queue.size();
                for (int i = 0; i < queuedCount; i++) {
                    // Each task polls one queued entry, expected as an Object[] of bytes, length
                    // and packet type, and sends it on connection type 2. The task then sleeps 500
                    // ms on the executor thread.
                    TaskExecutor.getInstance().execute(() -> {
                        Object[] obj = (Object[]) queue.poll();
                        byte[] msgBuf = (byte[]) obj[0];
                        int packetLen = (int) obj[1];
                        int packetType = (int) obj[2];
                        ConnectionManager.getInstance().getConnectionByType(2).sendBytes(msgBuf,packetLen,packetType);
                        SystemClock.sleep(500);
                    });
                }
            }
        }
    }

    public void notifyMaxRetry(String str){
        DebugLog.logInfo("网络连接>>>股票交易重连次数已达到" + ConnectionManager.maxPoolSize + "次,不再重新连接!");
        // The handler shows the text as a toast on the main thread, so this is safe to call from
        // the timer thread.
        handler.sendMessage(handler.obtainMessage(0,str));
    }

    @Override
    public void stop() {
        // The base stop unregisters from EventBus and cancels the timer before the singleton is
        // dropped.
        super.stop();
        instance = null;
    }

    /**重连定时器*/
    public void startReconnectTimer() {
        // Shuts down any earlier executor so only one timer runs, and registers on EventBus so the
        // success event can cancel it.
        cancelTimer();
        register2();
        running = true;
        reconnectTimer = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r);
            }
        });
        // The first run starts at once. The 5000 ms delay counts from the end of each run, so a
        // run that hits both 500 ms sleeps starts about 6000 ms after the previous one.
        reconnectTimer.scheduleWithFixedDelay(() -> {
            // Without this catch, an exception thrown from the task would suppress every later
            // scheduled run.
            try {
                DebugLog.logInfo("网络连接>>>股票交易网络重连定时器运行中>>>" + running);
                if (running) {
                    boolean isConnect = DeviceInfoUtil.isNetworkAvailable(app.getContext());
                    if (isConnect) {
                        DebugLog.logInfo("网络连接>>>SOCKET>>>股票交易已断开连接>>>定时器>>>开始重新连接>>>");
                        tryReconnect();
                        SystemClock.sleep(500);
                    }
                    // When no reconnect is flagged and the account is still logged in, the user is
                    // reminded that the link is down. This happens even when the network check
                    // above failed.
                    if (!app.isgpReconnect) {
                        if (app.isGpLogin) {
                            notifyDisconnected();
                            SystemClock.sleep(500);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 0, 5000, TimeUnit.MILLISECONDS);
    }


    /**开始循环重连*/
    public void start(){
        // Broker 11 caps the retries at 3 before the login check, so the cap applies even when
        // this method returns early.
        if (app.mConfigInfo.getQsId() == 11) {
            ConnectionManager.maxPoolSize = 3;
        }
        if (!app.isGpLogin) return;
        if (running)  return;
        startReconnectTimer();
    }

    public void tryReconnect(){
        // The strict > means that, counting from 0 with maxPoolSize 3, four connection builds run
        // before the limit is reached on the fifth tick.
        if (ConnectionManager.getInstance().errorCount > ConnectionManager.maxPoolSize) {
            cancelTimer();
            if (app.mConfigInfo.getQsId() == 11) {
                notifyMaxRetry("股票交易重连失败!");
                // For broker 11 the connection is reset and StatusEvent 7 is posted; other
                // versions only tell the user to log out.
                app.resetGpConnect();
                EventBus.getDefault().post(new StatusEvent(7));
            } else {
                notifyMaxRetry("股票交易重连失败,请退出登录重试!");
            }
            return;
        }
        // The connection is rebuilt only while no reconnect is flagged and the user is logged in.
        // Otherwise the timer is cancelled instead.
        if (!app.isgpReconnect && app.isGpLogin) {
            ConnectionManager.getInstance().errorCount++;
            DebugLog.logInfo("网络连接>>>创建股票交易连接,第"+ConnectionManager.getInstance().errorCount+"次");
            // Pending work on the old link is cancelled before a new link is built from the stored
            // addresses.
            app.mTradegpNet.cancelPending();
            app.initGpTradeNet(addresses);
            if(app.mConfigInfo.getQsId() != 11) {
                this.handler.sendMessage(this.handler.obtainMessage(0, "股票交易断开,请等待重连!"));
            }
        } else {
            cancelTimer();
        }
    }

    /**提示断开连接*/
    public void notifyDisconnected(){
        // The disconnect is always logged, but the toast is skipped for qsId 11.
        DebugLog.logInfo("网络连接>>>股票交易断开,请等待重连!");
        if(app.mConfigInfo.getQsId() != 11) {
            this.handler.sendMessage(this.handler.obtainMessage(0, "股票交易断开,请等待重连!"));
        }
    }
}
