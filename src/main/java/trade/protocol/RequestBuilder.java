/*
 * Builds trade requests and sends them over a TradeConnection. Each method fills a RecordSet,
 * either through a TradeRequestBuilder or TradeRequestBuilder2 helper or field by field, and
 * passes it with a main and child type pair. Most methods use decodeMdbfPart. sendEmptyAltRequest,
 * sendBeanQueryRequest and sendCredentialRequest use decodeMdbf instead. The class holds no state,
 * so calls may come in any order.
 */
package trade.protocol;

import com.sellalia.common.bean.BaseBean;
import com.sellalia.common.bean.MarkBean;
import com.sellalia.common.bean.OrderBean;
import com.sellalia.common.bean.SdxInfo;
import com.sellalia.common.bean.StockBaseBean;
import com.sellalia.common.bean.StockPosition;
import com.sellalia.common.bean.TradeBaseBean;
import com.sellalia.common.bean.UpdateAccountInfo;

import com.sellalia.utils.DebugLog;
import net.valsarex.trade.TradeConnection;

public class RequestBuilder {
    /**
     * Sends the buildLoginParams set under whatever main and child type the caller passes.
     */
    public static void sendEmptyRequest(TradeConnection connection, int mainType, int childType) {
        connection.decodeMdbfPart(mainType, childType, TradeRequestBuilder.buildLoginParams());
    }

    /**
     * Goes through decodeMdbf, which sends only the set's first row, instead of decodeMdbfPart,
     * so the two send paths must not be swapped.
     */
    public static void sendEmptyAltRequest(TradeConnection connection, int mainType, int childType) {
        connection.decodeMdbf(mainType, childType, TradeRequestBuilder2.buildQqAccountParams());
    }

    /**
     * Shares buildSdxBaseParams with sendSdxCancel. Only the child type tells the two apart: 32
     * here, 48 there.
     */
    public static void sendSdxQuery(TradeConnection connection, SdxInfo info) {
        connection.decodeMdbfPart(1, 32, TradeRequestBuilder.buildSdxBaseParams(info));
    }

    /**
     * Uses buildProtocolParams instead of the sdx base set, under 1/34.
     */
    public static void sendSdxUpdate(TradeConnection connection, SdxInfo info) {
        connection.decodeMdbfPart(1, 34, TradeRequestBuilder.buildProtocolParams(info));
    }

    public static void sendSdxCancel(TradeConnection connection, SdxInfo info) {
        connection.decodeMdbfPart(1, 48, TradeRequestBuilder.buildSdxBaseParams(info));
    }

    /**
     * The caller picks the types. By contrast, sendHistoryRequest fixes 16/24 and uses
     * buildBaseParams instead of buildHistoryParams.
     */
    public static void sendTradeRequest(TradeConnection connection, TradeBaseBean bean, int mainType, int childType) {
        connection.decodeMdbfPart(mainType, childType, TradeRequestBuilder.buildHistoryParams(bean));
    }

    public static void sendTradeQuery(TradeConnection connection, TradeBaseBean bean) {
        connection.decodeMdbfPart(1, 53, TradeRequestBuilder.buildTradeQueryParams(bean));
    }

    public static void sendStockQuery(TradeConnection connection, String accountNo, String exchange, String stockCode) {
        // Filled field by field: the exchange goes under field 148, the stock code under 2 and the
        // account under 614, then it is sent as 1/60.
        RecordSet recordSet = new RecordSet();
        recordSet.setString(148, exchange);
        recordSet.setString(2, stockCode);
        recordSet.setString(614, accountNo);
        connection.decodeMdbfPart(1, 60, recordSet);
    }

    public static void sendPositionRequest(TradeConnection connection, StockPosition stockPosition, int mainType, int childType) {
        connection.decodeMdbfPart(mainType, childType, TradeRequestBuilder.buildPositionParams(stockPosition));
    }

    /**
     * The order request (16/3) and the order check below (16/134) fill their sets from the same
     * OrderBean through different builders.
     */
    public static void sendOrderRequest(TradeConnection connection, OrderBean orderBean) {
        connection.decodeMdbfPart(16, 3, TradeRequestBuilder.buildOrderParams(orderBean));
    }

    public static void sendOrderCheck(TradeConnection connection, OrderBean orderBean) {
        connection.decodeMdbfPart(16, 134, TradeRequestBuilder.buildSubmitOrderParams(orderBean));
    }

    public static void sendBeanRequest(TradeConnection connection, BaseBean baseBean) {
        // Both types come from the bean's own mianType and childType fields, so the caller must
        // set them before this call.
        RecordSet recordSet = TradeRequestBuilder.buildBeanBaseParams(baseBean);
        connection.decodeMdbfPart(baseBean.mianType, baseBean.childType, recordSet);
    }

    public static void sendHistoryRequest(TradeConnection connection, TradeBaseBean baseBean) {
        connection.decodeMdbfPart(16, 24, TradeRequestBuilder.buildBaseParams(baseBean));
    }

    public static void sendSmsVerifyRequest(TradeConnection connection, SdxInfo sdxInfo) {
        // This request and sendSmsCodeRequest share buildSmsParams and main type 144. They differ
        // only by child type, 43 here and 42 there.
        DebugLog.logInfo(RequestBuilder.class.getSimpleName(), "Request_0x902B: [144,43] 协议签署校验短信验证码");
        connection.decodeMdbfPart(144, 43, TradeRequestBuilder.buildSmsParams(sdxInfo));
    }

    public static void sendStockBaseWithCode(TradeConnection connection, StockBaseBean stockBaseBean, String stockCode) {
        // Sent as 5/2 with an explicit stock code. sendStockBase sends 5/1 with the bean alone.
        connection.decodeMdbfPart(5, 2, TradeRequestBuilder.buildStockParams(stockBaseBean, stockCode));
    }

    public static void sendExtraRequest(TradeConnection connection, String accountNo, String exchange, String sourceType) {
        // Pairs with sendExtraQuery: 108/153 here through buildExtraParams, 108/152 there through
        // buildSecondaryParams.
        connection.decodeMdbfPart(108, 153, TradeRequestBuilder.buildExtraParams(accountNo, exchange, sourceType));
    }

    public static void sendStockBase(TradeConnection connection, StockBaseBean stockBaseBean) {
        connection.decodeMdbfPart(5, 1, TradeRequestBuilder.buildStockBaseParams(stockBaseBean));
    }

    public static void sendMarkRequest(TradeConnection connection, MarkBean markBean) {
        connection.decodeMdbfPart(1, 5, TradeRequestBuilder.buildMarkParams(markBean));
    }

    public static void sendUpdateAccount(TradeConnection connection, UpdateAccountInfo updateAccountInfo) {
        connection.decodeMdbfPart(1, 33, TradeRequestBuilder.buildUpdateAccountParams(updateAccountInfo));
    }

    public static void sendBeanQueryRequest(TradeConnection connection, BaseBean baseBean) {
        // Like sendEmptyAltRequest, this builds with TradeRequestBuilder2 and sends through
        // decodeMdbf, with the types taken from the bean.
        RecordSet queryResult = TradeRequestBuilder2.buildBaseParams(baseBean);
        connection.decodeMdbf(baseBean.mianType, baseBean.childType, queryResult);
    }

    public static void sendCredentialRequest(TradeConnection connection, String rand, String encData) {
        // Fields 20 and 21 carry the two caller strings, and field 22 is always the int 10. It
        // goes out as 146/248 through decodeMdbf.
        RecordSet queryResult = new RecordSet();
        queryResult.setString(20, rand);
        queryResult.setString(21, encData);
        queryResult.setInt(22, 10);
        connection.decodeMdbf(146, 248, queryResult);
    }

    public static void sendSmsCodeRequest(TradeConnection connection, SdxInfo sdxInfo) {
        DebugLog.logInfo(RequestBuilder.class.getSimpleName(), "Request_0x902A: [144,42] 协议签署获取短信验证码");
        connection.decodeMdbfPart(144, 42, TradeRequestBuilder.buildSmsParams(sdxInfo));
    }

    public static void sendExtraQuery(TradeConnection connection, String accountNo, String exchange, String stockCode) {
        connection.decodeMdbfPart(108, 152, TradeRequestBuilder.buildSecondaryParams(accountNo, exchange, stockCode));
    }
}
