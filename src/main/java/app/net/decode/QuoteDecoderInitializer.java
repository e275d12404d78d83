/*
 * Builds the Netty pipeline for a quote channel: a length-field frame decoder feeds whole frames
 * to this handler, with an all-idle timer ahead of both.
 */
package app.net.decode;

import app.net.connection.ConnectionHandler;
import app.net.connection.ConnectionListener;

import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.timeout.IdleStateHandler;

import java.nio.ByteOrder;

public class QuoteDecoderInitializer extends ConnectionHandler {
    public QuoteDecoderInitializer(final ConnectionListener listener) {
        super(listener);
    }

    protected void addFrameDecoder(final ChannelPipeline chPipe) {
        final int maxLength = 9000;
        // Frame length is the little-endian 2-byte value at offset 6 plus 16 (adjustment 8 plus
        // the field's end at byte 8), so a value of 100 gives a 116-byte frame with nothing
        // stripped.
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
        // addFirst places the 10-second all-idle timer at the pipeline head, ahead of the decoder;
        // the zeros turn off the reader-only and writer-only timeouts.
        chPipe.addFirst(idleHandler);
    }
}
