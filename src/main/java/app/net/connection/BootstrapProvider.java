/*
 * Holds one Netty Bootstrap and NIO event loop group shared by every connector. Each new channel
 * gets TCP keepalive and a LoggingChannelInitializer. The constructor builds both, so the lazy
 * branches in the getters run only if a field has been left null.
 */
package app.net.connection;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

public class BootstrapProvider {
    private EventLoopGroup eventLoopGroup = null;
    private Bootstrap bootstrap = null;

    private static BootstrapProvider instance;

    private BootstrapProvider() {
        initBootstrap();
    }

    public static BootstrapProvider getInstance() {
        if (instance == null) {
            synchronized (BootstrapProvider.class) {
                if (instance == null) {
                    instance = new BootstrapProvider();
                }
            }
        }
        return instance;
    }

    /**
     * Each call creates a fresh group and bootstrap and replaces the fields, so later connects use
     * the new pair.
     */
    public void initBootstrap() {
        eventLoopGroup = new NioEventLoopGroup();
        bootstrap = new Bootstrap()
                .group(eventLoopGroup)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .channel(NioSocketChannel.class)
                .handler(new LoggingChannelInitializer());
    }

    /**
     * The one bootstrap is shared, so any option a caller sets on it, such as NettyConnector's
     * connect timeout, applies to every later connect.
     */
    public Bootstrap getBootstrap() {
        if (bootstrap == null) {
            bootstrap = new Bootstrap()
                    .group(getEventLoopGroup())
                    .option(ChannelOption.SO_KEEPALIVE, true)
                    .channel(NioSocketChannel.class)
                    .handler(new LoggingChannelInitializer());
        }
        return bootstrap;
    }

    public EventLoopGroup getEventLoopGroup() {
        if (eventLoopGroup == null) {
            eventLoopGroup = new NioEventLoopGroup();
        }
        return eventLoopGroup;
    }
}
