/*
 * Turns request beans, or the signed-in account held by QlMobileApp, into RecordSet parameter maps
 * keyed by numeric protocol fields. Each static method creates a fresh RecordSet, copies selected
 * values into it and returns it. No state is kept between calls. Every builder writes its account
 * and password inputs under keys 148 and 2, then adds its own fields or fixed values. Two builders
 * send a date range only when both ends are present, and one of them reformats those dates first.
 */
package trade.protocol;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.BaseBean;
import com.sellalia.common.bean.MarkBean;
import com.sellalia.common.bean.OrderBean;
import com.sellalia.common.bean.SdxInfo;
import com.sellalia.common.bean.StockBaseBean;
import com.sellalia.common.bean.StockPosition;
import com.sellalia.common.bean.TradeBaseBean;
import com.sellalia.common.bean.UpdateAccountInfo;
import com.sellalia.utils.DateUtils;

/**
 * 交易请求参数构造，键为协议字段编号
 */
public class TradeRequestBuilder {

    /**
     * Same credentials and constant "5" under key 553 as buildBaseParams, plus a constant "1"
     * under key 555. Neither constant comes from the bean.
     */
    public static RecordSet buildTradeQueryParams(TradeBaseBean reqData) {
        RecordSet rsInputParam = new RecordSet();
        rsInputParam.setString(148, reqData.zjzh);
        rsInputParam.setString(2, reqData.tradePwd);
        rsInputParam.setString(553, "5");
        rsInputParam.setString(555, "1");
        return rsInputParam;
    }

    /**
     * Unlike buildOrderParams, this sends bdFlag under 1751 but neither jglb (358) nor gdzh (190).
     * Choose the builder whose key set the request expects.
     */
    public static RecordSet buildSubmitOrderParams(OrderBean reqData) {
        RecordSet rsInputParam = new RecordSet();
        rsInputParam.setString(148, reqData.zjzh);
        rsInputParam.setString(2, reqData.tradePwd);
        rsInputParam.setString(22, reqData.market);
        rsInputParam.setString(219, reqData.mmlb);
        rsInputParam.setString(1750, reqData.kpcFlag);
        rsInputParam.setString(1751, reqData.bdFlag);
        rsInputParam.setString(736, reqData.hydm);
        rsInputParam.setString(360, reqData.wtNum);
        rsInputParam.setString(185, reqData.wtPrice);
        return rsInputParam;
    }

    /**
     * MarkBean supplies credentials through fields named account and password. Only riskMark goes
     * through setUnicodeString; the other values use setString.
     */
    public static RecordSet buildMarkParams(MarkBean reqData) {
        RecordSet rsInputParam = new RecordSet();
        rsInputParam.setString(148, reqData.account);
        rsInputParam.setString(2, reqData.password);
        rsInputParam.setString(1853, reqData.mutualValue);
        rsInputParam.setUnicodeString(1929, reqData.riskMark);
        rsInputParam.setString(1930, reqData.elecSign);
        return rsInputParam;
    }

    /**
     * Credentials only. buildSmsParams and buildProtocolParams start from the same SdxInfo pair
     * and add more keys.
     */
    public static RecordSet buildSdxBaseParams(SdxInfo reqData) {
        RecordSet rsInputParam = new RecordSet();
        rsInputParam.setString(148, reqData.zjzh);
        rsInputParam.setString(2, reqData.tradePwd);
        return rsInputParam;
    }

    public static RecordSet buildHistoryParams(TradeBaseBean reqData) {
        RecordSet rsInputParam = new RecordSet();
        rsInputParam.setString(148, reqData.zjzh);
        rsInputParam.setString(2, reqData.tradePwd);
        // start and requesNum are converted with String.valueOf, so a start of 0 and a requesNum
        // of 20 are sent as "0" and "20" under 1829 and 1830.
        rsInputParam.setString(1829, String.valueOf(reqData.start));
        rsInputParam.setString(1830, String.valueOf(reqData.requesNum));
        // 非必须参数
        if (reqData.dataStart != null && reqData.dataStop != null) {
            // Reached only when both bounds are non-null; with just one set, neither 229 nor 230
            // is written. The strings pass through unchanged, unlike in buildPositionParams.
            rsInputParam.setString(229, reqData.dataStart);
            rsInputParam.setString(230, reqData.dataStop);
        }
        return rsInputParam;
    }

    /**
     * securityCode goes under key 142 here, while buildStockParams uses 200 and buildExtraParams
     * uses 1870 for an argument of the same name. The keys are not interchangeable.
     */
    public static RecordSet buildSecondaryParams(String account, String tradePwd, String securityCode) {
        RecordSet rsInputParam = new RecordSet();
        rsInputParam.setString(148, account);
        rsInputParam.setString(2, tradePwd);
        rsInputParam.setString(142, securityCode);
        return rsInputParam;
    }

    public static RecordSet buildStockParams(StockBaseBean reqData, String securityCode) {
        RecordSet rsInputParam = new RecordSet();
        rsInputParam.setString(148, reqData.zjzh);
        // StockBaseBean keeps its password in a field named Pwd, not tradePwd.
        rsInputParam.setString(2, reqData.Pwd);
        rsInputParam.setString(200, securityCode);
        return rsInputParam;
    }

    public static RecordSet buildBaseParams(TradeBaseBean reqData) {
        RecordSet rsInputParam = new RecordSet();
        rsInputParam.setString(148, reqData.zjzh);
        rsInputParam.setString(2, reqData.tradePwd);
        rsInputParam.setString(553, "5");
        return rsInputParam;
    }

    public static RecordSet buildStockBaseParams(StockBaseBean reqData) {
        RecordSet rsInputParam = new RecordSet();
        rsInputParam.setString(148, reqData.zjzh);
        rsInputParam.setString(2, reqData.Pwd);
        return rsInputParam;
    }

    public static RecordSet buildExtraParams(String account, String tradePwd, String securityCode) {
        RecordSet rsInputParam = new RecordSet();
        rsInputParam.setString(148, account);
        rsInputParam.setString(2, tradePwd);
        rsInputParam.setString(1870, securityCode);
        return rsInputParam;
    }

    public static RecordSet buildLoginParams() {
        // Credentials come from the QlMobileApp singleton rather than a parameter, so
        // qqAccountInfo and its mBasicInfo must be filled in before this is called.
        AccountInfo.BasicInfo basicInfo = QlMobileApp.getInstance().qqAccountInfo.mBasicInfo;
        String zjzh = basicInfo.ZJZH;
        String Pwd = basicInfo.PassWord;
        RecordSet rsInputParam = new RecordSet();
        rsInputParam.setString(148, zjzh);
        rsInputParam.setString(2, Pwd);
        return rsInputParam;
    }

    public static RecordSet buildSmsParams(SdxInfo reqData) {
        RecordSet rsInputParam = new RecordSet();
        rsInputParam.setString(148, reqData.zjzh);
        rsInputParam.setString(2, reqData.tradePwd);
        // The SMS code is sent under key 127 beside the usual credential pair.
        rsInputParam.setString(127, reqData.smsCode);
        return rsInputParam;
    }

    public static RecordSet buildBeanBaseParams(BaseBean reqData) {
        RecordSet rsInputParam = new RecordSet();
        rsInputParam.setString(148, reqData.zjzh);
        rsInputParam.setString(2, reqData.tradePwd);
        return rsInputParam;
    }

    public static RecordSet buildOrderParams(OrderBean reqData) {
        RecordSet rsInputParam = new RecordSet();
        // jglb is written first under 358, and gdzh is added under 190; otherwise the keys match
        // buildSubmitOrderParams without bdFlag.
        rsInputParam.setString(358, reqData.jglb);
        rsInputParam.setString(148, reqData.zjzh);
        rsInputParam.setString(2, reqData.tradePwd);
        rsInputParam.setString(736, reqData.hydm);
        rsInputParam.setString(190, reqData.gdzh);
        rsInputParam.setString(22, reqData.market);
        rsInputParam.setString(219, reqData.mmlb);
        rsInputParam.setString(1750, reqData.kpcFlag);
        rsInputParam.setString(185, reqData.wtPrice);
        rsInputParam.setString(360, reqData.wtNum);
        return rsInputParam;
    }

    public static RecordSet buildUpdateAccountParams(UpdateAccountInfo reqData) {
        RecordSet rsInputParam = new RecordSet();
        // Key 148 is filled from faccount in this bean. address and each field from duty onward
        // use setUnicodeString, the rest setString.
        rsInputParam.setString(148, reqData.faccount);
        rsInputParam.setString(2, reqData.tradePwd);
        rsInputParam.setString(156, reqData.mobile);
        rsInputParam.setString(154, reqData.email);
        rsInputParam.setUnicodeString(152, reqData.address);
        rsInputParam.setString(153, reqData.zip);
        rsInputParam.setString(165, reqData.edu);
        rsInputParam.setString(164, reqData.vocation);
        rsInputParam.setUnicodeString(1985, reqData.duty);
        rsInputParam.setUnicodeString(1987, reqData.investor);
        rsInputParam.setUnicodeString(1988, reqData.beneficiary);
        rsInputParam.setUnicodeString(1991, reqData.honestyType);
        rsInputParam.setUnicodeString(1986, reqData.honestyScore);
        rsInputParam.setUnicodeString(1992, reqData.commonCode);
        return rsInputParam;
    }


    public static RecordSet buildPositionParams(StockPosition reqData) {
        RecordSet rsInputParam = new RecordSet();
        rsInputParam.setString(148, reqData.zjzh);
        rsInputParam.setString(2, reqData.Pwd);
        rsInputParam.setString(1829, String.valueOf(reqData.start));
        rsInputParam.setString(1830, String.valueOf(reqData.requesNum));
        // 非必须参数
        if (reqData.dataStart != null && reqData.dataStop != null) {
            // reformatDate turns yyyy/MM/dd input into yyyyMMdd, so callers must pass the slashed
            // pattern here.
            String dataStart = DateUtils.reformatDate(reqData.dataStart, "yyyy/MM/dd", "yyyyMMdd");
            String dataStop = DateUtils.reformatDate(reqData.dataStop, "yyyy/MM/dd", "yyyyMMdd");
            rsInputParam.setString(229, dataStart);
            rsInputParam.setString(230, dataStop);
        }
        return rsInputParam;
    }

    /**
     * 核安全风险协议
     */
    public static RecordSet buildProtocolParams(SdxInfo reqData) {
        RecordSet rsInputParam = new RecordSet();
        rsInputParam.setString(148, reqData.zjzh);
        rsInputParam.setString(2, reqData.tradePwd);
        // Key 553 takes the bean's ProtocalIndex instead of the constant "5" set by
        // buildBaseParams, and key 574 is always "1".
        rsInputParam.setString(553, reqData.ProtocalIndex);
        rsInputParam.setString(563, reqData.accRiskLevel);
        rsInputParam.setString(574, "1");
        return rsInputParam;
    }
}
