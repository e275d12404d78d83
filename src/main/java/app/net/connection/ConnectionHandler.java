/*
 * Netty inbound handler that turns channel events into ConnectionListener calls. Bytes read go to
 * onData, an inactive channel reports state 0 and an all-idle event calls onIdle. Other events are
 * only logged and passed down the pipeline.
 */
package app.net.connection;

import com.sellalia.utils.DebugLog;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleStateEvent;

public abstract class ConnectionHandler extends SimpleChannelInboundHandler<ByteBuf> {
    private static final String logTag = "f";

    private ConnectionListener listener;

    public ConnectionHandler(ConnectionListener l) {
        this.listener = l;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf in) {
        // getBytes copies without moving the reader index. A copy is passed on because
        // SimpleChannelInboundHandler releases the buffer once channelRead0 returns.
        int i = in.readableBytes();
        DebugLog.logInfo(logTag, "channelRead0--->length:" + i);
        byte[] bytes = new byte[i];
        in.getBytes(in.readerIndex(), bytes, 0, i);

        if (listener != null) {
            listener.onData(bytes);
        }
    }


    /**
     * State 1 is reported by NettyConnector once these handlers are in place: they are added after
     * the connect, sometimes after the channel became active.
     */
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        DebugLog.logInfo(logTag, "channelActive");
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        DebugLog.logInfo(logTag, "channelInactive");

        if (listener != null) {
            // disconnected
            listener.onConnectionState(0);
        }
    }

    /**
     * super.channelRead dispatches to channelRead0 and then releases the buffer, so this log line
     * only prints the message's description afterwards.
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        super.channelRead(ctx, msg);
        DebugLog.logInfo(logTag, "channelRead0--->msg" + msg);
    }

    /**
     * super forwards the exception to the next handler. The listener is not told here; a
     * disconnect reaches it only through channelInactive.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        super.exceptionCaught(ctx, cause);
        DebugLog.logInfo(logTag, "exceptionCaught");
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        super.userEventTriggered(ctx, evt);

        // Idle events arrive only if an IdleStateHandler sits earlier in the pipeline. Only
        // ALL_IDLE reaches the listener; reader and writer idle are just logged.
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent event = (IdleStateEvent) evt;
            switch (event.state()) {
                case READER_IDLE:
                    DebugLog.logInfo(logTag, "userEventTriggered--->READER_IDLE");
                    break;
                case WRITER_IDLE:
                    DebugLog.logInfo(logTag, "userEventTriggered--->WRITER_IDLE");
                    break;
                case ALL_IDLE:
                    DebugLog.logInfo(logTag, "userEventTriggered--->ALL_IDLE");

                    if (listener != null) {
                        listener.onIdle();
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
