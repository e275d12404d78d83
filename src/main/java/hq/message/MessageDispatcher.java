/*
 * Routes connection and message events that arrive on LiveEventBus sticky keys. Event types 108,
 * 109 and 110 drive connect, disconnect and login handling for the channel inside the event.
 * Channels 2, 6 and 7 are quote links, 3 is the message link, and 4 and 5 are the option and stock
 * trade links. Events on any channel except 4 and 5 are then handed to the registered
 * LifecycleCallbacks and MessageHandlers. registerStickyKeys must run before events are routed;
 * each other entry point is a static method that needs no setup.
 */
package hq.message;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import androidx.lifecycle.Observer;

import com.jeremyliao.liveeventbus.LiveEventBus;

import trade.protocol.MessageNetSender;
import app.net.ConnectionManager;
import app.net.connection.TaskExecutor;
import app.trade.reconnect.GpTradeReconnector;
import app.trade.reconnect.QqTradeReconnector;
import app.trade.reconnect.QuoteReconnector;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.app.StatusEvent;
import com.sellalia.common.basenew.LifecycleCallback;
import com.sellalia.common.basenew.MessageHandler;
import com.sellalia.common.bean.StockBaseBean;
import com.sellalia.common.bean.TradeBaseBean;
import com.sellalia.utils.DebugLog;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * All state is static; the queues are polled by several worker tasks at once, so they are concurrent.
 */
public class MessageDispatcher {

    /**
     * Each handler is held at most once and receives the dispatched Message in insertion order.
     */
    private static Set<MessageHandler> listeners = new LinkedHashSet<>();
    /**
     * A copy-on-write list lets addCallback and removeCallback run while dispatchToCallbacks is
     * iterating; the loop sees a snapshot.
     */
    private static CopyOnWriteArrayList<LifecycleCallback> callbacks = new CopyOnWriteArrayList<>();
    /**
     * These packets wait until a quote channel (2, 6 or 7) connects. Each entry is {bytes, type,
     * id}.
     */
    private static Queue<Object[]> deferredPackets = new ConcurrentLinkedQueue<>();

    /**
     * Uses the same {bytes, type, id} layout as deferredPackets and is filled by
     * enqueueTradePacket; nothing in this class drains it.
     */
    public static Queue<Object[]> tradePackets = new ConcurrentLinkedQueue<>();
    /**
     * Filled by enqueueSocketPacket with the {bytes, type, id} layout; nothing in this class
     * drains it.
     */
    public static Queue<Object[]> socketPackets = new ConcurrentLinkedQueue<>();

    /**
     * One instance is created per sticky key. The event's channel, not the key it came from,
     * selects the branch.
     */
    private static class MessageObserver implements Observer<MessageEvent> {

        @Override
        public void onChanged(MessageEvent messageEvent) {
            Message message = messageEvent.message;
            int channelType = messageEvent.channel;
            // 108: 连接成功, 109: 断开连接, 110: 登录
            switch (messageEvent.type) {
                case 108:
                    handleConnected(channelType);
                    break;
                case 109:
                    handleDisconnected(channelType);
                    break;
                case 110:
                    sendLogin(channelType);
                    return;
            }
            // 期权(4)、股票(5)交易通道的消息不再分发
            if (messageEvent.channel != 4
                    && messageEvent.channel != 5) {
                // The size checks skip building an iterator when nothing is registered.
                if (callbacks.size() > 0) {
                    dispatchToCallbacks(messageEvent);
                }
                if (listeners.size() > 0) {
                    dispatchMessage(message);
                }
            }
        }
    }

    /**
     * This flag is only read and written inside the synchronized registerStickyKeys, so two
     * concurrent first calls cannot both subscribe.
     */
    private static boolean stickyKeysRegistered;

    /**
     * The owner argument is not used. The observers are added once per process: the app's start
     * and the SDK's start (AppInitializer) both call this, and each event is delivered once.
     */
    public static synchronized void registerStickyKeys(Context owner) {
        if (stickyKeysRegistered) {
            return;
        }
        stickyKeysRegistered = true;
        // Seven keys are subscribed, one observer each.
        subscribeSticky("sticky_key_gp");
        subscribeSticky("sticky_key_qq");
        subscribeSticky("sticky_key_hq");
        subscribeSticky("sticky_key_hq_1");
        subscribeSticky("sticky_key_hq_2");
        subscribeSticky("sticky_key_zx");
        subscribeSticky("sticky_key_rn");
    }

    private static void subscribeSticky(String key) {
        // observeStickyForever is not tied to a lifecycle, so these observers stay for the life of
        // the process. Being sticky, each one also receives the last event posted on its key
        // before it subscribed.
        LiveEventBus
                .get(key, MessageEvent.class)
                .observeStickyForever(new MessageObserver());
    }

    // ========== CALLBACK 管理 ==========
    public static void addCallback(LifecycleCallback callback) {
        callbacks.add(callback);
    }

    public static void removeCallback(LifecycleCallback callback) {
        callbacks.remove(callback);
    }

    private static void dispatchToCallbacks(MessageEvent event) {
        for (LifecycleCallback callback : callbacks) {
            callback.deliver(event);
        }
    }

    // ========== QUEUE 管理 ==========
    public static void enqueueDeferredPacket(byte[] data, int type, int id) {
        // The packet is held until the next quote-channel connect drains it in onConnectSuccess.
        deferredPackets.add(new Object[]{data, type, id});
    }

    public static void enqueueSocketPacket(byte[] data, int type, int id) {
        socketPackets.add(new Object[]{data, type, id});
    }

    public static void enqueueTradePacket(byte[] data, int type, int id) {
        tradePackets.add(new Object[]{data, type, id});
    }

    // ========== 网络层逻辑 ==========
    private static void sendLogin(int channelType) {
        // Quote channels send login on their connection and then stop that channel's reconnect
        // loop. Trade channels resend their account basics only when that account is already
        // logged in; otherwise nothing is sent. Other channels, such as 3, are ignored.
        switch (channelType) {
            case 2:
            case 6:
            case 7: {
                MessageNetSender.sendLogin(ConnectionManager.getInstance().getConnectionByType(channelType));
                QuoteReconnector.getInstance().stopReconnect(channelType);
                break;
            }
            case 4: {
                if (QlMobileApp.getInstance().isTradeLogin) {
                    TradeBaseBean qqBaseBean = new TradeBaseBean();
                    qqBaseBean.zjzh = QlMobileApp.getInstance().qqAccountInfo.mBasicInfo.ZJZH;
                    qqBaseBean.tradePwd = QlMobileApp.getInstance().qqAccountInfo.mBasicInfo.PassWord;
                    QlMobileApp.getInstance().mTradeqqNet.sendBase217(qqBaseBean);
                }
                break;
            }
            case 5: {
                if (QlMobileApp.getInstance().isGpLogin) {
                    StockBaseBean baseBean = new StockBaseBean();
                    baseBean.zjzh = QlMobileApp.getInstance().gpAccountInfo.mBasicInfo.ZJZH;
                    baseBean.Pwd = QlMobileApp.getInstance().gpAccountInfo.mBasicInfo.PassWord;
                    QlMobileApp.getInstance().mTradegpNet.sendStockBase(baseBean, 0);
                }
                break;
            }
        }
    }

    /**
     * These package-private wrappers are the entry points the observer uses for connect and
     * disconnect.
     */
    static void handleConnected(int type) {
        onConnectSuccess(type);
    }

    static void handleDisconnected(int type) {
        onDisconnect(type);
    }

    private static void onConnectSuccess(int channelType) {
        if (channelType == 2 ||
                channelType == 6 ||
                channelType == 7) {
            // StatusEvent(4) is posted on the greenrobot EventBus before any deferred packet is
            // sent.
            EventBus.getDefault().post(new StatusEvent(4));
            if (deferredPackets != null && !deferredPackets.isEmpty()) {
                // n is fixed at the current queue size, so one task is submitted per packet queued
                // now. For example, with 3 packets queued, 3 tasks each poll one, send it, then
                // hold their worker for 500 ms. Packets added later wait for the next connect.
                for (int i = 0, n = deferredPackets.size(); i < n; i++) {
                    TaskExecutor.getInstance()
                            .execute(() -> {
                                try {
                                    // poll can return null if another task took the packet first,
                                    // and the task then does nothing.
                                    Object[] packet = deferredPackets.poll();
                                    if (packet != null) {
                                        byte[] byteBuff = (byte[]) packet[0];
                                        int transactionId = (int) packet[1];
                                        int packetType = (int) packet[2];
                                        ConnectionManager.getInstance()
                                                .getConnectionByType(channelType)
                                                .sendBytes(byteBuff, transactionId, packetType);
                                        SystemClock.sleep(500);
                                    }
                                } catch (Exception e) {
                                    // A failed send is only logged. The packet has already been
                                    // polled, so it is not requeued.
                                    e.printStackTrace();
                                }
                            });
                }
            }
        } else if (channelType == 4) {
            DebugLog.logInfo("网络连接>>>SOCKET>>>期权交易连接成功");
            // Resetting retryCount here reopens the reconnect limit that onDisconnect checks for
            // channel 4.
            ConnectionManager.getInstance().retryCount = 0;
            QlMobileApp.getInstance().mTradeqqNet.startOptionConnect("20090514.01", 4);
        } else if (channelType == 5) {
            DebugLog.logInfo("网络连接>>>SOCKET>>>股票交易连接成功");
            // Resetting errorCount reopens the reconnect limit that onDisconnect checks for
            // channel 5.
            ConnectionManager.getInstance().errorCount = 0;
            QlMobileApp.getInstance().mTradegpNet.connectTradeWithFlag("20090514.01", 5);
        }
    }

    private static void onDisconnect(int channelType) {
        // Each quote or message reconnect waits 400 ms on a TaskExecutor worker, so the caller's
        // thread does not sleep.
        switch (channelType) {
            case 2:
                DebugLog.logInfo("网络连接>>>SOCKET>>>行情已断开连接");
                TaskExecutor.getInstance().execute(() -> {
                    SystemClock.sleep(400);
                    QuoteReconnector.getInstance().startReconnect(2);
                });
                break;
            case 6:
                DebugLog.logInfo("网络连接>>>SOCKET>>>行情1已断开连接");
                TaskExecutor.getInstance().execute(() -> {
                    SystemClock.sleep(400);
                    QuoteReconnector.getInstance().startReconnect(6);
                });
                break;
            case 7:
                DebugLog.logInfo("网络连接>>>SOCKET>>>行情2已断开连接");
                TaskExecutor.getInstance().execute(() -> {
                    SystemClock.sleep(400);
                    QuoteReconnector.getInstance().startReconnect(7);
                });
                break;
            case 3:
                DebugLog.logDebug("行情已断开连接");
                TaskExecutor.getInstance().execute(() -> {
                    SystemClock.sleep(400);
                    // Channel 3 reconnects by asking ConnectionManager for the message connection
                    // again, not through QuoteReconnector.
                    ConnectionManager.getInstance().getMessageConnection();
                });
                break;
            case 4:
                DebugLog.logInfo("网络连接>>>SOCKET>>>期权交易已断开连接");
                // This method only reads retryCount; once it reaches minPoolSize, no reconnect is
                // scheduled until a successful connect resets it.
                if (ConnectionManager.getInstance().retryCount >= ConnectionManager.minPoolSize) {
                    DebugLog.logInfo("网络连接>>>SOCKET>>期权交易重连次数已达到" + ConnectionManager.minPoolSize + "次,不再重新连接!");
                } else {
                    TaskExecutor.getInstance().execute(() -> {
                        SystemClock.sleep(200);
                        // The worker thread gets a Looper for the start; a pooled thread keeps the
                        // one an earlier run made, and a second prepare would throw.
                        if (Looper.myLooper() == null) {
                            Looper.prepare();
                        }
                        // The reconnector starts only for a logged-in option account whose
                        // isqqReconnect flag is false.
                        if (QlMobileApp.getInstance().isTradeLogin
                                && !QlMobileApp.getInstance().isqqReconnect) {
                            DebugLog.logInfo("网络连接>>>SOCKET>>>期权交易已断开连接>>>开始重新连接");
                            QqTradeReconnector.getInstance().start();
                        }
                        // The reconnector's Handler is on the main looper, so this thread's work
                        // ends here: the looper is quit and loop returns the worker to the pool.
                        Looper.myLooper().quit();
                        Looper.loop();
                    });
                }
                break;
            case 5:
                DebugLog.logInfo("网络连接>>>SOCKET>>>股票交易已断开连接");
                // The stock channel is capped by errorCount against maxPoolSize, separately from
                // the option channel's counter.
                if (ConnectionManager.getInstance().errorCount >= ConnectionManager.maxPoolSize) {
                    DebugLog.logInfo("网络连接>>>SOCKET>>股票交易重连次数已达到" + ConnectionManager.maxPoolSize + "次,不再重新连接!");
                } else {
                    TaskExecutor.getInstance().execute(() -> {
                        SystemClock.sleep(200);
                        // This branch uses the same Looper handling as the option branch above.
                        if (Looper.myLooper() == null) {
                            Looper.prepare();
                        }
                        if (QlMobileApp.getInstance().isGpLogin
                                && !QlMobileApp.getInstance().isgpReconnect) {
                            DebugLog.logInfo("网络连接>>>SOCKET>>>股票交易已断开连接>>>开始重新连接");
                            GpTradeReconnector.getInstance().start();
                        }
                        Looper.myLooper().quit();
                        Looper.loop();
                    });
                }
                break;
        }
    }

    /**
     * The same Message object goes to every handler in turn, so a change one handler makes to it
     * is seen by the handlers after it.
     */
    private static void dispatchMessage(Message msg) {
        Iterator<MessageHandler> iterator = listeners.iterator();
        Object payload;
        while (iterator.hasNext()) {
            payload = iterator.next();
            ((MessageHandler) payload).handlerMsg(msg);
        }
    }
}
