/*
 * Watches up to three market-data connections, selected by type 2, 6 and 7, each with its own
 * running flag and single-thread executor. startReconnect returns at once when the network is down
 * or when that type's watcher is already running. Otherwise it schedules a task that every 5
 * seconds fetches the matching ConnectionManager hq connection and shuts its own watcher down once
 * that connection reports connected. The task only polls connection state and never opens a
 * connection itself. stopReconnect clears the flag and shuts down the executor for one type, and
 * both methods ignore any other type value.
 */
package app.trade.reconnect;

import android.os.SystemClock;

import app.net.ConnectionManager;
import app.net.connection.BaseConnector;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DeviceInfoUtil;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class QuoteReconnector {

    /**
     * Created on first use and never cleared by this class, so the flags and executors persist for
     * the life of the process.
     */
    private static QuoteReconnector instance;

    public static QuoteReconnector getInstance() {
        if (instance == null) {
            instance = new QuoteReconnector();
        }
        return instance;
    }

    /**行情网络重连标志*/
    private boolean quoteRunning = false, quoteRunning1 = false, quoteRunning2 = false;
    /**行情网络重连定时器*/
    private ScheduledExecutorService quoteTimer, quoteTimer1, quoteTimer2;

    /**
     * A type other than 2, 6 or 7 does nothing after the network check.
     */
    public void startReconnect(final int type) {
        boolean isConnect = DeviceInfoUtil.isNetworkAvailable(QlMobileApp.getInstance().getContext());
        // When the network is down, no watcher is started and nothing schedules a retry, so a
        // later call is needed.
        if (!isConnect) return;
        if (type == 2) {
            // The running flag keeps each type to a single watcher, so repeated calls while it
            // polls do nothing.
            if (quoteRunning) return;
            // Shuts down any executor left over under a cleared flag before a new one is created.
            stopReconnect(type);
            quoteRunning = true;
            quoteTimer = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r);
                }
            });
            // 参数：1、任务体 2、首次执行的延时时间 3、任务执行间隔
            // 4、间隔时间单位
            quoteTimer.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    try {
                        DebugLog.logInfo("网络连接>>>行情网络重连定时器运行中>>>" + quoteRunning);
                        // The flag is rechecked because stopReconnect may have cleared it while
                        // this run was starting.
                        if (quoteRunning) {
                            boolean isConnect = DeviceInfoUtil.isNetworkAvailable(QlMobileApp.getInstance().getContext());
                            // A tick that finds the network down only skips; the watcher keeps
                            // running and checks again on the next tick.
                            if (!isConnect) return;
                            DebugLog.logInfo("网络连接>>>SOCKET>>>行情已断开连接>>>定时器>>>开始重新连接>>>");
                            BaseConnector baseConnector = ConnectionManager.getInstance().getHqConnection();
                            SystemClock.sleep(500);
                            // A null connection counts as not connected, so the watcher keeps
                            // polling.
                            if (baseConnector != null && baseConnector.isConnected()) {
                                // The task shuts down its own executor. Later runs are cancelled,
                                // and the current run ends normally.
                                stopReconnect(type);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 0, 5000, TimeUnit.MILLISECONDS);
        }else if (type == 6) {
            // Same flow as type 2, but it watches getHqConnection1 with its own flag and timer.
            if (quoteRunning1) return;
            stopReconnect(type);
            quoteRunning1 = true;
            quoteTimer1 = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r);
                }
            });
            // 参数：1、任务体 2、首次执行的延时时间 3、任务执行间隔
            // 4、间隔时间单位
            quoteTimer1.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    try {
                        DebugLog.logInfo("网络连接>>>行情1网络重连定时器运行中>>>" + quoteRunning1);
                        if (quoteRunning1) {
                            boolean isConnect = DeviceInfoUtil.isNetworkAvailable(QlMobileApp.getInstance().getContext());
                            if (!isConnect) return;
                            DebugLog.logInfo("网络连接>>>SOCKET>>>行情1已断开连接>>>定时器>>>开始重新连接>>>");
                            BaseConnector baseConnector = ConnectionManager.getInstance().getHqConnection1();
                            SystemClock.sleep(500);
                            if (baseConnector != null && baseConnector.isConnected()) {
                                stopReconnect(type);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 0, 5000, TimeUnit.MILLISECONDS);
        }else if (type == 7) {
            // Same flow as type 2, but it watches getHqConnection2 with its own flag and timer.
            if(quoteRunning2) return;
            stopReconnect(type);
            quoteRunning2 = true;
            quoteTimer2 = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r);
                }
            });
            // 参数：1、任务体 2、首次执行的延时时间 3、任务执行间隔
            // 4、间隔时间单位
            quoteTimer2.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    try {
                        DebugLog.logInfo("网络连接>>>行情2网络重连定时器运行中>>>" + quoteRunning2);
                        if (quoteRunning2) {
                            boolean isConnect = DeviceInfoUtil.isNetworkAvailable(QlMobileApp.getInstance().getContext());
                            if (!isConnect) return;
                            DebugLog.logInfo("网络连接>>>SOCKET>>>行情2已断开连接>>>定时器>>>开始重新连接>>>");
                            BaseConnector baseConnector = ConnectionManager.getInstance().getHqConnection2();
                            SystemClock.sleep(500);
                            if (baseConnector != null && baseConnector.isConnected()) {
                                stopReconnect(type);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 0, 5000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Clears the flag even when no executor exists, so a repeated call changes nothing further.
     */
    public void stopReconnect(int type){
        if (type == 2) {
            quoteRunning = false;
            if (quoteTimer != null) {
                // shutdownNow cancels the pending repeats and interrupts a running tick.
                // SystemClock.sleep does not return early on interrupt, so that tick still
                // finishes its sleep.
                quoteTimer.shutdownNow();
                quoteTimer = null;
                DebugLog.logInfo("网络连接>>>行情>>>定时器>>>关闭>>>");
            }
        }else if (type == 6) {
            quoteRunning1 = false;
            if (quoteTimer1 != null) {
                quoteTimer1.shutdownNow();
                quoteTimer1 = null;
                DebugLog.logInfo("网络连接>>>行情1>>>定时器>>>关闭>>>");
            }
        }else if (type == 7) {
            quoteRunning2 = false;
            if (quoteTimer2 != null) {
                quoteTimer2.shutdownNow();
                quoteTimer2 = null;
                DebugLog.logInfo("网络连接>>>行情2>>>定时器>>>关闭>>>");
            }
        }
    }

}
