/*
 * Sets up a trade channel's Netty pipeline: idle timer, then length-field frame decoder, then this
 * handler, which receives whole frames.
 */
package net.valsarex.trade;

import app.net.connection.ConnectionHandler;
import app.net.connection.ConnectionListener;

import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.timeout.IdleStateHandler;

import java.nio.ByteOrder;

public class TradeInitializer extends ConnectionHandler {
    public TradeInitializer(final ConnectionListener listener) {
        super(listener);
    }

    protected void addFrameDecoder(final ChannelPipeline chPipe) {
        // Frame length is the little-endian 2-byte value at offset 6, plus the 8 adjustment, plus
        // the 8 bytes through the field, so 40 yields a 56-byte frame; nothing is stripped, and a
        // frame over 9000 fails fast.
        final int maxLength = 9000;
        final LengthFieldBasedFrameDecoder decoderA = new LengthFieldBasedFrameDecoder(
                ByteOrder.LITTLE_ENDIAN, maxLength, 6, 2, 8, 0, true);
        chPipe.addLast(decoderA);
    }

    public void initPipeline(final ChannelPipeline chPipe) {
        addFrameDecoder(chPipe);
        chPipe.addLast(this);
        final int readerIdleTimeSec = 0;
        final int writerIdleTimeSec = 0;
        final int allIdleTimeSec = 10;
        final IdleStateHandler idleHandler = new IdleStateHandler(readerIdleTimeSec,
                writerIdleTimeSec, allIdleTimeSec);
        // addFirst puts the 10-second all-idle timer ahead of the decoder; the zeros disable the
        // reader-only and writer-only timeouts.
        chPipe.addFirst(idleHandler);
    }
}
