/*
 * Trade link contract: raw packet sending, an attached Android Handler, and two entry points that
 * take a record set by main and sub type.
 */
package net.valsarex.trade;

import android.os.Handler;

import trade.protocol.RecordSet;

public interface TradeConnection {
    int sendBytes(final byte[] packetBuffer, final int bufferOffset, final int packetLength);
    void setHandler(Handler handler);
    Handler getHandler();
    int decodeMdbf(int mainType, int subType, RecordSet recordSet);
    int decodeMdbfPart(int mainType, int subType, RecordSet recordSet);
}
