/*
 * Netty connector for a trade channel: each new channel gets the trade pipeline, with the listener
 * passed to the constructor as owner. forwardData does not write to the socket. It posts status
 * 109 under the owner's bus key and hands the bytes to one of the app's packet queues, chosen by
 * channel type.
 */
package net.valsarex.trade;

import android.os.Handler;

import com.jeremyliao.liveeventbus.LiveEventBus;
import hq.message.MessageEvent;
import hq.message.MessageDispatcher;
import trade.protocol.RecordSet;
import app.net.connection.ConnectionListener;
import app.net.connection.NettyConnector;

import io.netty.channel.Channel;
import io.netty.channel.SimpleChannelInboundHandler;

public class TradeHandler extends NettyConnector implements TradeConnection {
    private ConnectionListener owner;
    private Handler handler;

    public TradeHandler(final ConnectionListener listener) {
        owner = listener;
    }

    @Override
    public SimpleChannelInboundHandler createHandler(Channel ch) {
        // initPipeline adds the initializer to the pipeline itself, so the returned object is
        // already the channel's inbound handler.
        TradeInitializer tradeInitializer = new TradeInitializer(owner);
        tradeInitializer.initPipeline(ch.pipeline());
        return tradeInitializer;
    }

    @Override
    public void setHandler(Handler h) {
        handler = h;
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    public void forwardData(final byte[] packetBuffer,
                            final int bufferOffset,
                            final int packetLength) {
        final MessageEvent.Builder builder = new MessageEvent.Builder();
        builder.setType(109);
        builder.setChannel(owner.getType());
        MessageEvent event  = builder.build();
        LiveEventBus.get(owner.getAddress()).post(event);
        // Type 4 goes to the socket-packet queue and type 5 to the trade-packet queue; any other
        // type only gets the status event, and its bytes are not kept.
        if( owner.getType() == 4 ){
            MessageDispatcher.enqueueSocketPacket(packetBuffer, bufferOffset, packetLength);
        }else if ( owner.getType() == 5){
            MessageDispatcher.enqueueTradePacket(packetBuffer, bufferOffset, packetLength);
        }
    }

    @Override
    public ConnectionListener getListener() {
        return owner;
    }

    @Override
    public int decodeMdbf(int mainType, int subType, RecordSet recordSet) {
        return 0;
    }

    @Override
    public int decodeMdbfPart(int mainType, int subType, RecordSet recordSet) {
        return 0;
    }
}
