/*
 * Connects over Netty by racing all addresses. Each connectTo runs on TaskExecutor and blocks
 * until its connect finishes. The first success sets connected, keeps the channel, calls
 * createHandler and reports state 1, while later successes are closed. Failures are counted
 * against addressCount, and trade types 4 and 5 also post message 102 to their connector's
 * handler. Sending writes only while a channel is held and connected.
 */
package app.net.connection;

import android.os.Message;

import app.net.ConnectionManager;

import com.sellalia.utils.DebugLog;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.SimpleChannelInboundHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class NettyConnector extends BaseConnector {
    private static final String TAG = "d";
    private Channel channel;
    private int failCount = 0;

    /**
     * Clears the flag before closing, so isConnected reports false at once and the connect
     * callback treats the connector as free again.
     */
    public void close() {
        this.connected = false;
        if (channel != null) {
            channel.close();
            channel.closeFuture();
        }
    }

    public abstract SimpleChannelInboundHandler createHandler(Channel ch);

    @Override
    protected void connectTo(final String host, final int port) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Bootstrap b = BootstrapProvider.getInstance().getBootstrap();
                    // 超过15秒还没有连接上，则算做超时
                    b.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 15 * 1000);
                    b.connect(host, port).addListener(new ChannelFutureListener() {
                        @Override
                        public void operationComplete(ChannelFuture future) {
                            // A failed future does nothing here; sync() then rethrows its cause,
                            // sending control to the catch block. A success while already
                            // connected goes to the close branch below.
                            if (!future.isSuccess() || connected) {
                            } else {
                                failCount = 0;
                                NettyConnector.this.connected = true;
                                channel = future.channel();

                                createHandler(channel);

                                SocketAddress sa = future.channel().remoteAddress();
                                if (sa != null && sa instanceof InetSocketAddress) {
                                    InetSocketAddress isa = ((InetSocketAddress) sa);
                                    NettyConnector.this.address = isa.getAddress().getHostAddress() + ":" + isa.getPort();
                                }
                                DebugLog.logInfo(TAG, "成功连接地址:" + address);
                                if (getListener() != null) {
                                    // connected
                                    getListener().onConnectionState(1);
                                }
                                return;
                            }
                            // when more than one address was connected, or already connected
                            if (future.isSuccess()) {
                                DebugLog.logInfo(TAG, "后连接上取消连接" + future.channel().remoteAddress());
                                future.channel().close();
                                future.channel().closeFuture();
                                future.cancel(true);
                                return;
                            }
                        }
                    }).sync();
                } catch (Exception e) {
                    DebugLog.logError(TAG, e.toString());
                    failCount++;
                    // failCount persists across attempts. With three addresses that all fail, the
                    // third failure makes it 3, which equals addressCount: state 0 is reported and
                    // the count restarts at 0.
                    if (failCount == addressCount) {
                        failCount = 0;
                        ConnectionListener listener = getListener();
                        if (listener != null) {
                            // all addresses failed
                            listener.onConnectionState(0);
                        }
                    }

                    if (null != getListener()) {
                        int type = getListener().getType();
                        // gp or qq trade connection
                        if (type == 5 || type == 4) {
                            Message sendMsg = new Message();
                            sendMsg.obj = "连接失败!";
                            sendMsg.what = 102;
                            if (null != ConnectionManager.getInstance().getListenerByType(getListener().getType()).getHandler()) {
                                // Posts the failure only if no active channel is held, so a late
                                // failure after another address has connected stays silent.
                                if (null == channel || !channel.isActive()) {
                                    ConnectionManager.getInstance().getListenerByType(getListener().getType()).getHandler().sendMessage(sendMsg);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Synchronized so concurrent sends are issued one at a time. The return value says only that
     * the write was issued; the outcome reaches the optional listener. copiedBuffer copies buf, so
     * the caller may reuse the array.
     */
    public synchronized boolean sendWithListener(byte[] buf, ChannelFutureListener listener) {
        boolean ok = channel != null && connected && buf != null;
        if (ok) {
            ByteBuf out = Unpooled.copiedBuffer(buf);
            ChannelFuture cf = channel.writeAndFlush(out);
            if (listener != null) {
                cf.addListener(listener);
            }
        }
        return ok;
    }

    @Override
    public boolean send(byte[] buf) {
        return sendWithListener(buf, null);
    }
}
