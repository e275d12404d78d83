/*
 * Quote link contract: send raw packet bytes and keep an Android Handler.
 */
package app.net.decode;

import android.os.Handler;

public interface QuoteConnection {
    int sendBytes(final byte[] packetBuffer, final int bufferOffset, final int packetLength);

    void setHandler(Handler handler);

    Handler getHandler();
}
