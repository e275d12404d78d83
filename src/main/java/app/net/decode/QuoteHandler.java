/*
 * Netty connector for a quote channel: each new channel gets the quote pipeline, and the owning
 * listener is handed to that pipeline's handler. While the link is down, outgoing packets are
 * queued for later instead of written, and a disconnect status is posted under the owner's bus
 * key.
 */
package app.net.decode;

import android.os.Handler;

import com.jeremyliao.liveeventbus.LiveEventBus;
import hq.message.MessageEvent;
import hq.message.MessageDispatcher;
import app.net.connection.ConnectionListener;
import app.net.connection.NettyConnector;

import io.netty.channel.Channel;
import io.netty.channel.SimpleChannelInboundHandler;

public class QuoteHandler extends NettyConnector implements QuoteConnection {
    private ConnectionListener owner;
    private Handler handler;

    public QuoteHandler(final ConnectionListener listener) {
        owner = listener;
    }

    @Override
    public SimpleChannelInboundHandler createHandler(Channel ch) {
        // initPipeline also adds the initializer to the pipeline, so the returned object is
        // already the channel's inbound handler.
        QuoteDecoderInitializer datdecoder = new QuoteDecoderInitializer(owner);
        datdecoder.initPipeline(ch.pipeline());
        return datdecoder;
    }

    @Override
    public ConnectionListener getListener() {
        return owner;
    }

    @Override
    public int sendBytes(final byte[] packetBuffer,
                         final int bufferOffset, final int packetLength) {
        // While disconnected, it posts status 109 under the owner's bus key, puts the bytes in the
        // deferred queue and reports 0 bytes sent.
        if (!isConnected()) {
            final MessageEvent.Builder builder = new MessageEvent.Builder();
            builder.setType(109);
            builder.setChannel(owner.getType());
            MessageEvent event = builder.build();
            LiveEventBus.get(owner.getAddress()).post(event);
            MessageDispatcher.enqueueDeferredPacket(packetBuffer, bufferOffset, packetLength);
            return 0;
        }
        return super.sendBytes(packetBuffer, bufferOffset, packetLength);
    }

    @Override
    public void setHandler(Handler h) {
        handler = h;
    }

    @Override
    public Handler getHandler() {
        return handler;
    }
}
