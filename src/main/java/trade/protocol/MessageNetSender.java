/*
 * Builds and sends the record-set requests of the quote and message channels. Each public method
 * fills a RecordSet, mostly through TradeRequestBuilder2, and passes it to send with its child
 * type. send serializes the set after a 16-byte gap and writes a [145,childType] header in that
 * gap through PacketCodec. The header repeats the child type as the request code, uses zero page
 * and session ids and leaves the body unencrypted. send returns what the connection's sendBytes
 * returns.
 */
package trade.protocol;

import app.net.decode.QuoteConnection;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.HqLoginInfo;
import com.sellalia.common.bean.InformationInfo;
import com.sellalia.news.NewsStockRef;

/**
 * Requests on the quote and message channels that carry a record-set body: the quote login and
 * the news, notice and information queries. Each goes out as one plain [145,x] frame; the
 * replies come back under the same child type.
 */
public class MessageNetSender {

    /**
     * Takes the passport from the app's stored preferences and the broker code from the app, adds
     * a fixed version string and sends the result through the two-argument overload.
     */
    public static int sendLogin(QuoteConnection connection) {
        QlMobileApp app = QlMobileApp.getInstance();
        HqLoginInfo info = new HqLoginInfo();
        info.passport = app.spUtils.getString("sjtxz");
        info.qsdm = app.getQSIDFromMIniFile();
        info.version = "V5.4.0.63(20210309)";
        return sendLogin(connection, info);
    }

    public static int sendLogin(QuoteConnection connection, HqLoginInfo info) {
        return send(connection, 1, TradeRequestBuilder2.buildHqLoginParams(info));
    }

    public static int sendNewsTitlesRequest(QuoteConnection connection, NewsStockRef stockRef) {
        return send(connection, 81, TradeRequestBuilder2.buildNewsParams(stockRef));
    }

    public static int sendNewsDetailRequest(QuoteConnection connection, String newsCode) {
        return send(connection, 82, TradeRequestBuilder2.buildSingleStringParams(newsCode));
    }

    /**
     * The list of files the broker publishes ([145,110]).
     */
    public static int sendQsdmRequest(QuoteConnection connection, int qsdm) {
        return send(connection, 110, TradeRequestBuilder2.buildRequestFlagParams(qsdm));
    }

    /**
     * The notice text ([145,111]).
     */
    public static int sendNoticeList(QuoteConnection connection) {
        return send(connection, 111, new RecordSet());
    }

    public static int sendInformationTypesRequest(QuoteConnection connection, int qsdm) {
        return send(connection, 114, TradeRequestBuilder2.buildRequestFlagParams(qsdm));
    }

    public static int sendInformationListRequest(QuoteConnection connection, InformationInfo info) {
        return send(connection, 115, TradeRequestBuilder2.buildInformationQueryParams(info));
    }

    /**
     * One published file's content ([145,116]).
     */
    public static int sendFileRequest(QuoteConnection connection, String fileName, int qsdm) {
        RecordSet params = TradeRequestBuilder2.buildSingleStringParams(fileName);
        // Field 72 carries the broker code in the same set as the file name.
        params.put(72, qsdm);
        return send(connection, 116, params);
    }

    private static int send(QuoteConnection connection, int childType, RecordSet params) {
        // Each call uses a new 2048-byte buffer, so the serialized body can take at most 2032
        // bytes after the header.
        byte[] buffer = new byte[2048];
        int length = params.serialize(0, 1, buffer, 16, buffer.length - 16);
        // length + 16 counts the header. For example, a 100-byte body gives a 116-byte frame whose
        // bytes 6-7 hold 100.
        length = PacketCodec.buildPacket(145, childType, 0, 0, childType, buffer, 0, length + 16, 0);
        return connection.sendBytes(buffer, 0, length);
    }
}
