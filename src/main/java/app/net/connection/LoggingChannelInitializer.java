/*
 * Runs once for each new channel and adds Netty's LoggingHandler at INFO. Protocol handlers come
 * later, from NettyConnector.createHandler after the connect succeeds.
 */
package app.net.connection;

import com.sellalia.utils.DebugLog;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

public class LoggingChannelInitializer extends ChannelInitializer<SocketChannel> {
    private static final String logTag = "b";

    @Override
    protected void initChannel(SocketChannel ch) {
        DebugLog.logInfo(logTag, "initChannel");
        // LoggingHandler logs every channel event, including dumps of the bytes passed through.
        ch.pipeline().addLast(new LoggingHandler(LogLevel.INFO));
    }
}
