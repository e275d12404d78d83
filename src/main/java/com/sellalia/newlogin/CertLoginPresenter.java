package com.sellalia.newlogin;

import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;

import app.net.ConnectionManager;
import app.net.decode.QuoteConnection;
import app.net.decode.QuoteHandler;
import hq.message.MessageEvent;
import trade.protocol.PacketCodec;
import trade.protocol.RecordSet;
import trade.protocol.TradeRequestBuilder2;

import com.sellalia.common.basenew.BasePresenterNew;
import com.sellalia.common.bean.LoginInfo;

/**
 * Certification on channel 1: once the link to an addr_attestation server is up it sends the
 * device login [144,6]; the reply's field 21 holds the server address groups, which
 * ServerAddressManager stores before the view hears of the success. When the version sent is out
 * of date, the reply's field 22 names the package to download (field 23 "1": the update is
 * forced) and the view is asked to update instead. A lost link or an error text is reported as a
 * failure. Each request is answered once; link events after the answer are not reported again.
 */
public class CertLoginPresenter extends BasePresenterNew<CertLoginView> {

    public CertLoginPresenter(CertLoginView view, Lifecycle lifecycle) {
        super(lifecycle);
        setView(view);
    }

    /**
     * True only while a request awaits its answer; events at other times are ignored.
     */
    private boolean pending;

    public void requestCertification() {
        // Set before any send, so that a reply arriving straight away is still taken.
        pending = true;
        QuoteHandler connection = ConnectionManager.getInstance().getCertConnection();
        // An open link gets the request at once; otherwise it goes out on the connect event.
        if (connection.isConnected()) {
            sendCertification(connection);
        }
    }

    private void sendCertification(QuoteConnection connection) {
        LoginInfo info = new LoginInfo();
        info.version = "V5.4.0.63(20210309)";
        info.qsdm = app.getQSIDFromMIniFile();
        RecordSet params = TradeRequestBuilder2.buildLoginParams(info);
        byte[] buffer = new byte[2048];
        // The params go in from offset 16, at most 2032 bytes of them. buildPacket is handed the
        // span from 0, so 100 bytes of params give 116.
        int length = params.serialize(0, 1, buffer, 16, buffer.length - 16);
        length = PacketCodec.buildPacket(144, 6, 0, 0, 6, buffer, 0, length + 16, 0);
        connection.sendBytes(buffer, 0, length);
    }

    @Override
    public void onTypeOne(int msgTyp, int arg2, int arg1, int pageId, Object obj, MessageEvent message) {
        if (!pending) {
            return;
        }
        switch (msgTyp) {
            case 108:
                sendCertification(ConnectionManager.getInstance().getConnectionByType(1));
                break;
            case 109:
                pending = false;
                getView().certFail("认证服务器连接失败");
                break;
            case 100:
                // Other type-100 messages leave the request pending.
                if (arg2 == 144 && arg1 == 6 && obj instanceof RecordSet) {
                    pending = false;
                    RecordSet result = (RecordSet) obj;
                    // Rewound so the fields are read from the start of the record set.
                    result.rewind();
                    // The addresses are stored before the view is told, on both the update and the
                    // success path.
                    ServerAddressManager.getInstance().updateAddresses(result.getText(21));
                    if (!TextUtils.isEmpty(result.getText(22))) {
                        // "1".equals also takes a missing field 23 as an update that is not
                        // forced.
                        getView().certUpdate(result.getText(22), "1".equals(result.getText(23)));
                    } else {
                        getView().certSuccess();
                    }
                }
                break;
            case 102:
                pending = false;
                getView().certFail(String.valueOf(obj));
                break;
            default:
                break;
        }
    }
}
