/*
 * Drives reconnection of the option trade link and mirrors the stock version with its own state.
 * The gate flags are isTradeLogin and isqqReconnect, the counter is ConnectionManager.retryCount
 * and its limit is minPoolSize. The re-login event type is 4, and old connections are closed with
 * closeAllConnections before initQqTradeNet rebuilds them. The timer retries every cycle and
 * registers this object on EventBus. onNetEvent triggers a re-login on a pageID 0 event, and on a
 * pageID 1 event it stops the timer, restarts the heartbeat and resends the queued socket packets.
 * onNetEvent and each resend task catch their own exceptions.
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
 * 类描述：期权交易重连
 *
 */
public class QqTradeReconnector extends TradeReconnector {

    /**
     * Lazily created singleton, set back to null by stop.
     */
    private static QqTradeReconnector instance;

    public static QqTradeReconnector getInstance() {
        if (instance == null) {
            instance = new QqTradeReconnector();
        }
        return instance;
    }

    /**
     * Public, so instances can also be created without going through getInstance. Each one loads
     * the addresses stored under "addr_trade_qq".
     */
    public QqTradeReconnector() {
        super("addr_trade_qq");
    }

    @Override
    public void onNetEvent(int totalNum, int handleNum, int pageID, int pageTaskGuid, int netEventType) {
        // Catches any failure in re-login or resend setup so it does not propagate out of the
        // EventBus main-thread delivery.
        try {
            if (totalNum == 1) {
                //期权账号登录
                if (app.isTradeLogin && handleNum == 100 && pageTaskGuid == 146 && pageID == 0
                        && netEventType == 4) {
                    // 4 is the flag reloginQq passes to requestLoginOpt, so this matches the event
                    // raised for that re-login.
                    reloginQq();
                    DebugLog.logInfo("网络连接>>>期权交易,正在重连,pageId:" + netEventType);
                    showToast("期权交易,正在重连...");
                    return;
                }
                if(pageTaskGuid == 146 && pageID == 1
                        && (app.isTradeLogin) && handleNum == 100 && netEventType == 4){
                    DebugLog.logInfo("网络连接>>>期权交易,重连成功,pageId:" + netEventType);
                    showToast("期权交易,重连成功!");
                    // Cancelling the timer first stops further tryReconnect calls from tearing
                    // down the connection that has just been restored.
                    cancelTimer();
                    app.mTradeqqNet.startHeartbeat();
                    EventBus.getDefault().post(new StatusEvent(3, "DisconnectQQSucceed"));
                    // Drains MessageDispatcher.socketPackets, not tradePackets, and sends each entry
                    // on connection type 2, the same type the stock path uses.
                    Queue queue = MessageDispatcher.socketPackets;
                    // n is read once, so one task is posted for each packet that was queued at
                    // this moment.
                    for (int i = 0, n = queue.size(); i < n; i++) {
                        TaskExecutor.getInstance().execute(() -> {
                            // If the queue is already empty, poll returns null and reading obj[0]
                            // throws. This catch contains that failure inside the task.
                            try {
                                Object[] obj = (Object[]) queue.poll();
                                byte[] msgBuf = (byte[]) obj[0];
                                int packetLen = (int) obj[1];
                                int packetType = (int) obj[2];
                                ConnectionManager.getInstance().getConnectionByType(2).sendBytes(msgBuf,packetLen,packetType);
                                SystemClock.sleep(500);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void notifyMaxRetry(String str){
        // The logged limit is minPoolSize, the same value tryReconnect compares retryCount
        // against.
        DebugLog.logInfo("网络连接>>>期权交易重连次数已达到" + ConnectionManager.minPoolSize+ "次,不再重新连接!");
        handler.sendMessage(handler.obtainMessage(0, str));
    }

    @Override
    public void stop() {
        super.stop();
        instance = null;
    }

    public void startReconnectTimer() {
        cancelTimer();
        register2();
        running = true;
        reconnectTimer = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r);
            }
        });
        // The runs are spaced 5000 ms apart measured from the end of each run, and the catch
        // inside keeps one failure from stopping later runs.
        reconnectTimer.scheduleWithFixedDelay(() -> {
            try {
                DebugLog.logInfo("网络连接>>>期权交易网络重连定时器运行中>>>" + running);
                if (running) {
                    boolean isConnect = DeviceInfoUtil.isNetworkAvailable(app.getContext());
                    if (isConnect) {
                        DebugLog.logInfo("网络连接>>>SOCKET>>>期权交易已断开连接>>>定时器>>>开始重新连接>>>");
                        tryReconnect();
                        SystemClock.sleep(500);
                    }
                    // When no reconnect is flagged and the account is still logged in, the user is
                    // told the link is down.
                    if (!app.isqqReconnect) {
                        if (app.isTradeLogin){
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
        if (app.mConfigInfo.getQsId() == 11) {
            // Set before the login check, so the cap of 3 applies to qsId 11 even when this call
            // starts nothing.
            ConnectionManager.minPoolSize = 3;
        }
        if (!app.isTradeLogin) return;
        if (running) return;//重连中
        startReconnectTimer();
    }

    public void tryReconnect(){
        // The strict > means that, counting from 0 with minPoolSize 3, four rebuilds are tried
        // before the limit is reached.
        if (ConnectionManager.getInstance().retryCount > ConnectionManager.minPoolSize) {
            cancelTimer();
            if (app.mConfigInfo.getQsId() == 11) {
                notifyMaxRetry("期权交易重连失败!");
                // For qsId 11 the connection is reset and StatusEvent 7 is posted. Other values
                // only tell the user to log out and retry.
                app.resetQqConnect();
                EventBus.getDefault().post(new StatusEvent(7));
            } else {
                notifyMaxRetry( "期权交易重连失败,请退出登录重试!");
            }
            return;
        }
        if (!app.isqqReconnect && app.isTradeLogin) {
            ConnectionManager.getInstance().retryCount++;
            DebugLog.logInfo("网络连接>>>创建期权交易连接,第"+ConnectionManager.getInstance().retryCount+"次");
            // Closes all existing option trade connections before new ones are built from the
            // stored addresses.
            app.mTradeqqNet.closeAllConnections();
            app.initQqTradeNet(addresses);
            if(app.mConfigInfo.getQsId() != 11) {
                this.handler.sendMessage(this.handler.obtainMessage(0, "期权交易断开,请等待重连!"));
            }
        } else {
            cancelTimer();
        }
    }

    /**提示断开连接*/
    public void notifyDisconnected(){
        DebugLog.logInfo("网络连接>>>期权交易断开,请等待重连!");
        // The toast is skipped for qsId 11, but the log line is always written.
        if(app.mConfigInfo.getQsId() != 11) {
            this.handler.sendMessage(this.handler.obtainMessage(0, "期权交易断开,请等待重连!"));
        }
    }
}
