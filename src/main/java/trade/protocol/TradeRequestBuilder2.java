/*
 * Builds the numbered parameter sets for quote login, trading login, orders, cancellations, bank
 * transfers, permission and quota queries, and news lists by copying fields from a request bean
 * into a new RecordSet. Each call creates and returns its own set, so calls share no state here.
 * The only shared inputs are read from the application singleton: the stock and option account
 * info, the login account type from the config, and the value of getQSIDFromMIniFile, which picks
 * the device-field defaults in the trading login. Builders using put and builders using
 * setString/setInt follow separate id numberings, so an id can only be read against the method it
 * appears in.
 */
package trade.protocol;

import android.os.Build;
import android.text.TextUtils;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.AutoRightBean;
import com.sellalia.common.bean.BankDataInfo;
import com.sellalia.common.bean.BaseBean;
import com.sellalia.common.bean.CoveredEntrust;
import com.sellalia.common.bean.DisEntrustBean;
import com.sellalia.common.bean.HqLoginInfo;
import com.sellalia.common.bean.InformationInfo;
import com.sellalia.common.bean.LoginInfo;
import com.sellalia.common.bean.ModfiyPwdBean;
import com.sellalia.common.bean.OrderBean;
import com.sellalia.common.bean.PermissionOpenBean;
import com.sellalia.common.bean.PermissionQueryBean;
import com.sellalia.common.bean.QuEnableLockAmountBean;
import com.sellalia.common.bean.QuMaxAmount;
import com.sellalia.common.bean.QueryTransferNumBean;
import com.sellalia.common.bean.QuotaBean;
import com.sellalia.common.bean.SdxInfo;
import com.sellalia.common.bean.StockBaseBean;
import com.sellalia.common.bean.StockPos;
import com.sellalia.common.bean.StockPosition;
import com.sellalia.common.bean.TradeBaseBean;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.common.bean.TradePosition;
import com.sellalia.common.bean.ZuheXingQuanBean;
import com.sellalia.news.NewsStockRef;
import com.sellalia.utils.DebugLog;

/**
 * Static builders that turn beans into request parameter sets keyed by numeric field ids.
 * Some sets are filled with put and others with setString/setInt. The same id can mean
 * different fields in the two kinds, for example the account is 1 in the put sets and 148 in
 * the setString sets.
 */
public class TradeRequestBuilder2 {

    /**
     * Log tag for every DebugLog call in this class except the bank transfer detail log, which
     * passes its own text as the tag.
     */
    private final static String TAG = "q";

    /**
     * Shift binds tighter than OR, so the start goes into the upper 16 bits and the length into
     * the lower 16. For example, packBits(1, 1) = 0x10000 | 1 = 65537. A length of 65536 or more,
     * or a negative one, spills into the start bits through the OR; a negative length sign-extends
     * and sets the whole upper half.
     */
    public static int packBits(int aStartPos, int aLength) {
        return aStartPos << 16 | aLength;
    }

    /**
     * 登陆行情
     * @param loginInfo
     * @return
     */
    public static RecordSet buildHqLoginParams(HqLoginInfo loginInfo) {
        // Uses the put numbering. The bean's phone and deviceToken are written to the log below
        // but are not added to the set; only version, osType, product, qsdm, yybdm, passport,
        // pmd_type, pmd_version and ext are sent.
        RecordSet parms = new RecordSet();
        parms.put(20, loginInfo.version);// 版本号
        parms.put(59, loginInfo.osType);
        parms.put(60, loginInfo.product);// 行情类型
        parms.put(51, loginInfo.qsdm);// 券商代码
        parms.put(68, loginInfo.yybdm);
        parms.put(71, loginInfo.passport);
        parms.put(72, loginInfo.pmd_type);
        parms.put(73, loginInfo.pmd_version);
        parms.put(80, loginInfo.ext);
        DebugLog.logDebug(TAG, "version: "+loginInfo.version);
        DebugLog.logDebug(TAG, "osType: "+loginInfo.osType);
        DebugLog.logDebug(TAG, "product: "+loginInfo.product  );
        DebugLog.logDebug(TAG, "loginInfo.qsdm: "+loginInfo.qsdm  );
        DebugLog.logDebug(TAG, "loginInfo.yybdm: "+loginInfo.yybdm  );
        DebugLog.logDebug(TAG, "loginInfo.phone: "+loginInfo.phone  );
        DebugLog.logDebug(TAG, "loginInfo.deviceToken: "+loginInfo.deviceToken  );
        DebugLog.logDebug(TAG, "passport: "+loginInfo.passport  );
        DebugLog.logDebug(TAG, "pmd_type: "+loginInfo.pmd_type  );
        DebugLog.logDebug(TAG, "pmd_version: "+loginInfo.pmd_version  );
        DebugLog.logDebug(TAG, "ext: "+loginInfo.ext  );
        return parms;
    }

    /**
     * 时时动限签约
     * @param sdxInfo
     */
    public static RecordSet buildSdxSubscribeParams(SdxInfo sdxInfo) {
        RecordSet parms = new RecordSet();
        // In the setString numbering the account goes under 148 and the password under 2. Sign-up
        // sends the same three fields as buildSdxQueryParams, plus the risk level under 563 and
        // the fixed text "1" under 574.
        parms.setString(148, sdxInfo.zjzh);
        parms.setString(2, sdxInfo.tradePwd);
        parms.setString(553, sdxInfo.ProtocalIndex);
        parms.setString(563,sdxInfo.accRiskLevel);
        parms.setString(574, "1");
        return parms;
    }

    /**
     * 查询最大资金
     * @param quMaxAmount
     */
    public static RecordSet buildMaxAmountTradeParams(QuMaxAmount quMaxAmount) {
        RecordSet parms = new RecordSet();
        // Every field goes in as the bean holds it, except jglb, which becomes its decimal text
        // first. For example, jglb 0 is stored as "0". The setString variants of this query are
        // buildMaxAmountQueryParams and buildMaxAmountRequestParams.
        parms.put(1, quMaxAmount.zjzh);
        parms.put(2, quMaxAmount.tradePwd);
        parms.put(5, quMaxAmount.gdzh);
        parms.put(20, quMaxAmount.hydm);
        parms.put(7, quMaxAmount.market);
        parms.put(21, quMaxAmount.mmlb);
        parms.put(22, quMaxAmount.kpcFlag);
        parms.put(23, quMaxAmount.bdFlag);
        parms.put(24, quMaxAmount.xqType);
        parms.put(25, quMaxAmount.wtPrice);
        parms.put(31, quMaxAmount.zqlb);
        parms.put(26, String.valueOf(quMaxAmount.jglb));
        parms.put(30, quMaxAmount.fokFlag);
        return parms;
    }

    /**
     * 由 OrderBean 数据，构建下单请求
     * @param orderBean
     * @return
     */
    public static RecordSet buildOrderWithStateParams(OrderBean orderBean, int kpc_flag, String riskNotify) {
        // Here the contract code goes under 8 and the price under 20, while buildOrderSubmitParams
        // puts the contract code under 20. The kpc_flag argument goes under 6 and the risk notice
        // under 22. Keep these ids per builder and do not align them with other methods.
        RecordSet parms = new RecordSet();
        parms.put(5, orderBean.gdzh);
        parms.put(7, orderBean.market);
        parms.put(6, kpc_flag);
        parms.put(22, riskNotify);
        parms.put(1, orderBean.zjzh);
        parms.put(2, orderBean.tradePwd);
        parms.put(8, orderBean.hydm);
        parms.put(20, orderBean.wtPrice);
        parms.put(21, orderBean.mmlb);
        parms.put(33, orderBean.zqType);
        return parms;
    }

    public static RecordSet buildPermissionFlagParams(int riskLevel) {
        RecordSet parms = new RecordSet();
        // The set holds only the risk level under 23.
        parms.put(23, riskLevel);// 风险级别
        return parms;
    }

    /**
     * 防撤单功能签约
     * @param disEntrustBean
     * @return
     */
    public static RecordSet buildDisEntrustCancelParams(DisEntrustBean disEntrustBean) {
        RecordSet recordSet = new RecordSet();
        // The setString numbering is used, with the market sent as an int under 22 and the
        // shareholder account under 190. buildDisEntrustQueryParams sends the same bean fields
        // under the put numbering instead.
        recordSet.setString(148, disEntrustBean.zjzh);
        recordSet.setString(2, disEntrustBean.tradePwd);
        recordSet.setInt(22, disEntrustBean.tradeMarket);
        recordSet.setString(193,disEntrustBean.wtbh);
        recordSet.setString(237,disEntrustBean.wtDate);
        recordSet.setString(1534,disEntrustBean.xwh);
        recordSet.setString(1694, disEntrustBean.OrderXwh);
        recordSet.setString(190, disEntrustBean.gdzh);
        return recordSet;
    }

    public static RecordSet buildBankBindParams(BankDataInfo  model) {
        RecordSet parms = new RecordSet();
        // Ids 35, 58 and 69 are added with empty text, so those keys are present in the request
        // even though they carry no content.
        parms.put(1, model.zjzh);
        parms.put(2, model.Pwd);
        parms.put(35,  "");
        parms.put(58,  "");
        parms.put(69, "");
        return parms;
    }

    /**
     * 下单
     * @param orderBean
     * @return
     */
    public static RecordSet buildOrderSubmitParams(OrderBean orderBean) {
        RecordSet parms = new RecordSet();
        // This is the full put order set. Quantity goes under 28 and price type under 26, next to
        // the flags kpcFlag, bdFlag, xqType and fokFlag under 22 to 24 and 30.
        parms.put(1, orderBean.zjzh);
        parms.put(2, orderBean.tradePwd);
        parms.put(5, orderBean.gdzh);
        parms.put(20, orderBean.hydm);
        parms.put(7, orderBean.market);
        parms.put(21, orderBean.mmlb);
        parms.put(22, orderBean.kpcFlag);
        parms.put(23, orderBean.bdFlag);
        parms.put(24, orderBean.xqType);
        parms.put(25, orderBean.wtPrice);
        parms.put(28, orderBean.wtNum);
        parms.put(31, orderBean.zqType);
        parms.put(26, orderBean.jglb);
        parms.put(30, orderBean.fokFlag);
        return parms;
    }

    /**
     * 改单 可以进行改价/改量/改价改量
     * @return
     */
    public static RecordSet buildOrderModifyParams(OrderBean orderBean, int mmlb, String bd_flag) {
        // The bean's mmlb goes under 21 and the separate mmlb argument under 24, so the caller
        // supplies two buy/sell values. The bd_flag argument takes 22, and the new quantity goes
        // under 23 rather than the 28 used by buildOrderSubmitParams.
        RecordSet parms = new RecordSet();
        parms.put(5, orderBean.gdzh);
        parms.put(7, orderBean.market);
        parms.put(22, bd_flag);
        parms.put(1, orderBean.zjzh);
        parms.put(2, orderBean.tradePwd);
        parms.put(8, orderBean.hydm);
        parms.put(20, orderBean.wtPrice);
        parms.put(23, orderBean.wtNum);
        parms.put(21, orderBean.mmlb);
        parms.put(24, mmlb);
        return parms;
    }

    /**
     * 登陆交易
     * @param loginInfo
     * @return
     */
    public static RecordSet buildLoginParams(LoginInfo loginInfo) {
        // Trading-system login in the put numbering. Field 21 is built from the running device's
        // model and OS release joined by a colon, so its value depends on the device and not on
        // the bean.
        RecordSet parms = new RecordSet();
        parms.put(59, loginInfo.platform);
        parms.put(60, loginInfo.product);
        parms.put(20, loginInfo.version);
        parms.put(21, Build.MODEL + ":" + android.os.Build.VERSION.RELEASE);// 设备型号:系统版本
        parms.put(47, loginInfo.deviceid);
        parms.put(33, loginInfo.phone);// 当前用户ID
        parms.put(51, loginInfo.qsdm);// 券商代码
        parms.put(68, loginInfo.yybdm);
        parms.put(23, loginInfo.password);
        parms.put(67, loginInfo.deviceToken);
        DebugLog.logDebug(TAG,"product: "+loginInfo.product +", platform: "+
                loginInfo.platform);
        DebugLog.logDebug(TAG,"loginInfo.deviceid: "+loginInfo.deviceid);
        DebugLog.logDebug(TAG,"loginInfo.qsdm: "+loginInfo.qsdm);
        DebugLog.logDebug(TAG,"loginInfo.yybdm: "+loginInfo.yybdm);
        DebugLog.logDebug(TAG,"loginInfo.version: "+loginInfo.version);
        DebugLog.logDebug(TAG,"loginInfo.phone: "+loginInfo.phone);
        DebugLog.logDebug(TAG,"loginInfo.deviceToken: "+loginInfo.deviceToken);
        return parms;
    }

    /**
     * 银证互转-转帐
     * @param model
     * @return
     */
    public static RecordSet buildBankTransferParams(BankDataInfo model) {
        // Sends the fund and bank accounts with their own passwords plus the currency.
        // buildBankTransferDetailParams repeats these ids and adds the amount under 33 and the
        // direction under 34.
        RecordSet parms = new RecordSet();
        parms.put(1, model.zjzh);
        parms.put(2, model.Pwd);
        parms.put(20, model.yhbm);
        parms.put(13, model.zjpwd);
        parms.put(22, model.yhzh);
        parms.put(14, model.yhpwd);
        parms.put(6, model.bz);
        return parms;
    }

    /**
     * 银证互转-查询帐户余额
     * @param model
     * @return
     */
    public static RecordSet buildBankQueryParams(BankDataInfo model) {
        // The balance query needs only the account, password and bank code under 20.
        RecordSet parms = new RecordSet();
        parms.put(1, model.zjzh);
        parms.put(2, model.Pwd);
        parms.put(20, model.yhbm);
        return parms;
    }

    /**
     * 时时动限签约 - 查询
     * @param sdxInfo
     */
    public static RecordSet buildSdxQueryParams(SdxInfo sdxInfo) {
        // Sends the same account, password and protocol index as buildSdxSubscribeParams, without
        // the risk level and the fixed flag.
        RecordSet parms = new RecordSet();
        parms.setString(148, sdxInfo.zjzh);
        parms.setString(2, sdxInfo.tradePwd);
        parms.setString(553, sdxInfo.ProtocalIndex);
        return parms;
    }

    /**
     * 撤单请求
     * @param orderBean
     * @return
     */
    public static RecordSet buildOrderCancelParams(OrderBean orderBean) {
        // The order to cancel is identified by its entrust number under 10 and its date under 21,
        // together with the shareholder account and market.
        RecordSet parms = new RecordSet();
        parms.put(1, orderBean.zjzh);
        parms.put(2, orderBean.tradePwd);
        parms.put(5, orderBean.gdzh);
        parms.put(7, orderBean.market);
        parms.put(10, orderBean.wtbh);
        parms.put(21, orderBean.wtrq);
        return parms;
    }

    /**
     * 查询交易请求基本参数bean (包括最基本的资金账号和密码信息)
     * @param bean
     * @return
     */
    public static RecordSet buildTradeBaseParams(TradeBaseBean bean) {
        // This is the minimal setString set: the account under 148 and the password under 2.
        RecordSet parms = new RecordSet();
        parms.setString(148, bean.zjzh);
        parms.setString(2, bean.tradePwd);
        return parms;
    }

    /**
     * 普通交易委托
     * @param item
     * @param flagTransaction
     * @param riskNot
     * @return
     */
    public static RecordSet buildOrderSubmitExParams(OrderBean item, int flagTransaction, String riskNot) {
        // The account and password come from the application's gpAccountInfo and not from the
        // item, so that object and its mBasicInfo must be set before this call or the field reads
        // throw. The item supplies only the shareholder account, market, contract, price, quantity
        // and direction.
        RecordSet parms = new RecordSet();
        AccountInfo accountInfo = QlMobileApp.getInstance().gpAccountInfo;
        AccountInfo.BasicInfo basicInfo = accountInfo.mBasicInfo;
        String zjzh = basicInfo.ZJZH;
        String pwd = basicInfo.PassWord;
        parms.setString(148, zjzh);
        parms.setString(2, pwd);
        parms.setString(190, item.gdzh);
        parms.setInt(22, item.market);
        parms.setString(183, item.hydm);
        parms.setString(185, item.wtPrice);
        parms.setInt(360, item.wtNum);
        parms.setInt(219, item.mmlb);
        // Id 1140 is the int 1, and id 723 receives the literal text shown as a string, not as a
        // parsed number.
        parms.setInt(1140, 1);
        parms.setString(723, "0x0300");
        return parms;
    }

    /**
     * 查询交易基本参数bean (包括最基本的资金账号)
     * @param bean
     * @return
     */
    public static RecordSet buildTradeBaseQueryParams(TradeBaseBean bean) {
        // This set is identical in ids to buildBaseParams: account 1, password 2, currency 6.
        RecordSet parms = new RecordSet();
        parms.put(1, bean.zjzh);
        parms.put(2, bean.tradePwd);
        parms.put(6, bean.bz);
        return parms;
    }

    /**
     * 查询历史成交
     * @param bean
     * @return
     */
    public static RecordSet buildHistoryTradeParams(TradeBaseBean bean) {
        // Ids 11 and 12 are always set to 0.
        RecordSet parms = new RecordSet();
        parms.setString(148, bean.zjzh);
        parms.setString(2, bean.tradePwd);
        parms.setInt(11, 0);
        parms.setInt(12, 0);
        // The date range is sent only when both ends are non-null; if either is null, no date
        // fields are added. When both are present, bean.type must be non-null, because equals is
        // called on it. Only an exact match with the option history label sends the dates under
        // 229/230; any other type sends them under 35/36.
        if (bean.dataStart != null && bean.dataStop != null) {
            if (bean.type.equals("opt_期权历史成交")) {// 期权
                parms.setString(229, bean.dataStart);
                parms.setString(230, bean.dataStop);
            }
            else {
                parms.setString(35, bean.dataStart);
                parms.setString(36, bean.dataStop);
            }
        }
        return parms;
    }

    /**
     * 查询交易基本参数bean (包括最基本的资金账号，入参是最基本的资金账号和币种)
     * @param bean
     * @return
     */
    public static RecordSet buildBaseParams(BaseBean bean) {
        RecordSet parms = new RecordSet();
        parms.put(1, bean.zjzh);
        parms.put(2, bean.tradePwd);
        parms.put(6, bean.bz);
        return parms;
    }

    /**
     * 由合约代码和请求标志构建请求
     * @param strHgtHydm
     * @param reqFlag
     * @return
     */
    public static RecordSet buildCodeFlagParams(String strHgtHydm, int reqFlag) {
        // The strHgtHydm argument goes under 20 and the reqFlag argument under 23.
        RecordSet parms = new RecordSet();
            parms.put(20, strHgtHydm);
            parms.put(23, reqFlag);
        return parms;
    }

    /**
     * 构建查询是否签过期权协议的请求参数 入参是最基本的资金账号
     * @param bean
     * @return
     */
    public static RecordSet buildPermissionQueryParams(PermissionQueryBean bean) {
        // The agreement index goes under 22 to ask whether that agreement was signed.
        RecordSet parms = new RecordSet();
        parms.put(1, bean.zjzh);
        parms.put(2, bean.tradePwd);
        parms.put(22, bean.agreeIndex);
        return parms;
    }

    public static RecordSet buildQuotaQueryParams(QuotaBean bean) {
        // The market is sent as an int and the buy quota amount as text under 2123.
        // buildQuotaBaseParams is this set without 2123.
        RecordSet parms = new RecordSet();
        parms.setString(148, bean.zjzh);
        parms.setString(2, bean.tradePwd);
        parms.setInt(22, bean.market);
        parms.setString(2123, bean.buyQuotaAmount);
        return parms;
    }

    /**
     * 构建期权业务开通请求参数
     * @param bean
     * @return
     */
    public static RecordSet buildPermissionOpenParams(PermissionOpenBean bean) {
        // This is the query set plus the action type under 27 and the shareholder account and
        // market, which the opening request needs.
        RecordSet parms = new RecordSet();
        parms.put(1, bean.zjzh);
        parms.put(2, bean.tradePwd);
        parms.put(22, bean.agreeIndex);
        parms.put(27, bean.actionType);
        parms.put(5, bean.gdzh);
        parms.put(7, bean.market);
        return parms;
    }

    public static RecordSet buildMaxAmountQueryParams(QuMaxAmount maxAmount) {
        RecordSet parm = new RecordSet();
        // Numeric bean fields become text by concatenation with "". For example, market 1 becomes
        // "1" and a price of 10.5 becomes "10.5". This differs from buildMaxAmountRequestParams
        // only by the second contract code under 2093, the id buildComboRightParams also uses.
        parm.setString(148, maxAmount.zjzh);
        parm.setString(2, maxAmount.tradePwd);
        parm.setString(190, maxAmount.gdzh);
        parm.setString(736, maxAmount.hydm);
        parm.setString(22, "" + maxAmount.market);
        parm.setString(219, "" + maxAmount.mmlb);
        parm.setString(1704, maxAmount.xqType);
        parm.setString(1750, "" + maxAmount.kpcFlag);
        parm.setString(1751, "" + maxAmount.bdFlag);
        parm.setString(185, "" + maxAmount.wtPrice);
        parm.setString(2093, maxAmount.contractCode2);
        return parm;
    }

    /**
     * 查询防撤单信息
     * @param disEntrustBean
     * @return
     */
    public static RecordSet buildDisEntrustQueryParams(DisEntrustBean disEntrustBean) {
        // This is the put-numbered counterpart of buildDisEntrustCancelParams, with the entrust
        // number, date and both seat numbers moved to ids 20 to 23.
        RecordSet parms = new RecordSet();
        parms.put(1, disEntrustBean.zjzh);
        parms.put(2, disEntrustBean.tradePwd);
        parms.put(7, disEntrustBean.tradeMarket);
        parms.put(20, disEntrustBean.wtbh);
        parms.put(21, disEntrustBean.wtDate);
        parms.put(22, disEntrustBean.xwh);
        parms.put(23, disEntrustBean.OrderXwh);
        parms.put(5, disEntrustBean.gdzh);
        return parms;
    }

    /**
     * 构建查询持仓的请求参数
     * @param bean
     * @return
     */
    public static RecordSet buildPositionParams(TradePosition bean) {
        // TextUtils.isEmpty is true for null or a length of 0. For example, a wtbh of "" leaves id
        // 20 out entirely rather than sending an empty value.
        RecordSet parms = new RecordSet();
        parms.put(1, bean.zjzh);
        parms.put(2, bean.tradePwd);
        parms.put(25, bean.flag);
        if (!TextUtils.isEmpty(bean.wtbh)) {
            parms.put(20, bean.wtbh);
        }
        return parms;
    }

    /**
     * 设置股份权益
     * @param bean
     * @return
     */
    public static RecordSet buildAutoRightParams(AutoRightBean bean) {
        // All fields from account through settingWay are always added. The two names go in through
        // setUnicodeString and only when they are non-empty, so a blank name adds no 32 or 38 key.
        RecordSet parms = new RecordSet();
        parms.put(1, bean.zjzh);
        parms.put(2, bean.tradePwd);
        parms.put(5, bean.gdzh);
        parms.put(20, bean.hydm);
        parms.put(21, bean.zqdm);
        parms.put(7, bean.market);
        parms.put(22, bean.clType);
        parms.put(23, bean.clValue);
        parms.put(24, bean.controlSwitch);
        parms.put(25, bean.xqNum);
        parms.put(28, bean.hyType);
        parms.put(30, bean.settingWay);
        if (!TextUtils.isEmpty(bean.hyName)) {
            parms.setUnicodeString(32, bean.hyName);
        }
        if (!TextUtils.isEmpty(bean.bdzqName)) {
            parms.setUnicodeString(38, bean.bdzqName);
        }
        return parms;
    }

    /**
     * 密码修改
     * @param bean
     * @return
     */
    public static RecordSet buildModifyPwdParams(ModfiyPwdBean bean) {
        // Both the login trade password under 2 and the password being verified under 20 are sent,
        // with the new password and its type.
        RecordSet parms = new RecordSet();
        parms.put(1, bean.zjzh);
        parms.put(2, bean.tradePwd);
        parms.put(20, bean.pwd);// 验证原密码
        parms.put(21, bean.newPwd);// 新密码
        parms.put(22, bean.pwdType);// 密码方式
        return parms;
    }

    public static RecordSet buildTradeLoginParams(TradeLoginBean bean) {
        // The login set is filled in a fixed way: the branch and account fields, the login account
        // type from the app config, field 45 from a byte array, the device model, and then the
        // device fields. Their empty-value defaults depend on getQSIDFromMIniFile.
        DebugLog.logDebug(TAG, "phone:"+bean.phone+"version:"+bean.version);
        RecordSet parms = new RecordSet();
        DebugLog.logError(TAG, "营业部代码"+ bean.code_yyb);
        // If adding the branch code throws, the trace is printed and the build goes on, so the set
        // is returned without id 4.
        try {
            parms.put(4, bean.code_yyb);// [4] 交易登陆营业部代码
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        parms.put(20, bean.type);// 登陆类型
        parms.put(24, bean.att);
        parms.put(7, bean.market);
        parms.put(22,bean.account);
        // The login account type is read from the app's mConfigInfo, so that object must be set
        // before login or this line throws.
        parms.put(41,QlMobileApp.getInstance().mConfigInfo.getLoginAccountType());

        int itemp1 = TradeRequestBuilder2.packBits(1,1);
        // 字段45取自固定的四个字节
        byte[] bytes=new byte[] { 0x01,0x01,0x05,0x00 };
        // Field 45 is taken from these fixed bytes, so its wire value depends on the byte order
        // ByteUtils.readInt uses. Changing the array changes what the server receives.
        itemp1= ByteUtils.readInt(bytes,0);
        parms.put(45,itemp1);

        parms.put(46, bean.version);// 版本号
        parms.put(47, Build.MODEL + ":" + android.os.Build.VERSION.RELEASE);
        parms.put(2, bean.tradePwd);
        parms.put(49,bean.fileVersion);
        parms.put(54,bean.safeType);
        parms.put(55,bean.safePwd);
        // When the id is 31, every blank device field is replaced by the same literal marker, and
        // ids 69 and 73 are added. For example, a null imei sends that marker under 48.
        if(QlMobileApp.getInstance().getQSIDFromMIniFile() == 31){
            parms.put(33, TextUtils.isEmpty(bean.phone) ? "ERR9402"
                    : bean.phone);// 当前用户ID
            parms.put(43, TextUtils.isEmpty(bean.ip) ? "ERR9402" : bean.ip);// 设备ip地址
            parms.put(44, TextUtils.isEmpty(bean.mac) ? "ERR9402" : bean.mac);// 设备mac地址
            parms.put(48, TextUtils.isEmpty(bean.imei) ? "ERR9402" : bean.imei);// 设备IMEI 用字符串的方式传入
            parms.put(67, TextUtils.isEmpty(bean.lineNumber) ? "ERR9402"
                    : bean.lineNumber);// 电话号码
            parms.put(127, TextUtils.isEmpty(bean.imsi) ? "ERR9402" : bean.imsi);// IMSI卡号
            parms.put(68, TextUtils.isEmpty(bean.iccid) ? "ERR9402" : bean.iccid);// SIM卡号码
            parms.put(69, "ERR9402");
            parms.put(73, TextUtils.isEmpty(bean.batteryPercentage) ? "ERR9402"
                    : bean.batteryPercentage);// 手机电量
        }else{
            // For any other id, blank identity fields 33, 43, 44, 48 and 67 become "NA". IMSI and
            // ICCID fall back to empty text, and ids 69 and 73 are not added.
            parms.put(33, TextUtils.isEmpty(bean.phone) ? "NA"
                    : bean.phone);// 当前用户ID
            parms.put(43, TextUtils.isEmpty(bean.ip) ? "NA" : bean.ip);// 设备ip地址
            parms.put(44, TextUtils.isEmpty(bean.mac) ? "NA" : bean.mac);// 设备mac地址
            parms.put(48, TextUtils.isEmpty(bean.imei) ? "NA" : bean.imei);// 设备IMEI 用字符串的方式传入
            parms.put(67, TextUtils.isEmpty(bean.lineNumber) ? "NA"
                    : bean.lineNumber);// 电话号码
            parms.put(127, TextUtils.isEmpty(bean.imsi) ? "" : bean.imsi);// IMSI卡号
            parms.put(68, TextUtils.isEmpty(bean.iccid) ? "" : bean.iccid);// SIM卡号码
        }
        // This check is separate from the one above. An id of 9 gets the "NA" defaults from the
        // else branch plus ids 74 to 76, each defaulting to empty text.
        if(QlMobileApp.getInstance().getQSIDFromMIniFile() == 9){
            parms.put(74,TextUtils.isEmpty(bean.app_sys_info)?"":bean.app_sys_info);//系统参数
            parms.put(75,TextUtils.isEmpty(bean.tfi_1_pid)?"":bean.tfi_1_pid);//LINUX系统参数
            parms.put(76,TextUtils.isEmpty(bean.tfi_1_thread_id)?"":bean.tfi_1_thread_id);//线程ID

        }
        return parms;
    }

    /**
     * In this set id 1 carries the gddm argument and id 5 the bz argument, so these ids do not
     * hold the same fields as in the bean-based put builders.
     */
    public static RecordSet buildQuoteParams(String gddm, int market, String stockCode, String bz) {
        RecordSet parms = new RecordSet();
        parms.put(1, gddm);
        parms.put(7, market);
        parms.put(20, stockCode);
        parms.put(5, bz);
        return parms;
    }

    /**
     * The put set for the transferable quantity query uses the security code under 20 and the
     * direction under 21.
     */
    public static RecordSet buildTransferNumParams(QueryTransferNumBean bean) {
        RecordSet parms = new RecordSet();
        parms.put(1, bean.zjzh);
        parms.put(2, bean.tradePwd);
        parms.put(5, bean.gdzh);
        parms.put(20, bean.zqdm);
        parms.put(7, bean.market);
        parms.put(21, bean.mmlb);
        return parms;
    }

    /**
     * Only the account and password are sent.
     */
    public static RecordSet buildEnableLockParams(QuEnableLockAmountBean bean) {
        RecordSet parms = new RecordSet();
        parms.put(1, bean.zjzh);
        parms.put(2, bean.tradePwd);
        return parms;
    }

    /**
     * This is the same layout as buildTransferNumParams plus the entrust quantity under 23.
     */
    public static RecordSet buildCoveredEntrustParams(CoveredEntrust bean) {
        RecordSet parms = new RecordSet();
        parms.put(1, bean.zjzh);
        parms.put(2, bean.tradePwd);
        parms.put(5, bean.gdzh);
        parms.put(20, bean.zqdm);
        parms.put(7, bean.market);
        parms.put(21, bean.mmlb);
        parms.put(23, bean.wtsl);
        return parms;
    }

    /**
     * 该类请求参数，只包含最基本的资金账号和密码字段以及一个标志
     *
     * @param bean
     * @return
     */
    public static RecordSet buildStockBaseParams(StockBaseBean bean, int flag) {
        // The flag argument takes id 6, which holds the currency in buildBaseParams.
        RecordSet parms = new RecordSet();
        parms.put(1, bean.zjzh);
        parms.put(2, bean.Pwd);
        parms.put(6, flag);
        return parms;
    }

    /**
     * 期权下单
     *
     * @param orderBean
     * @param flagTransaction
     */
    public static RecordSet buildOrderSubmitOptParams(OrderBean orderBean, int flagTransaction, String riskNot) {
        // Like buildOrderSubmitExParams, this reads the account and password from gpAccountInfo,
        // not qqAccountInfo, and needs it set. It also sends the security type under 299 and the
        // riskNot argument under 358.
        RecordSet parms = new RecordSet();
        AccountInfo accountInfo = QlMobileApp.getInstance().gpAccountInfo;
        AccountInfo.BasicInfo basicInfo = accountInfo.mBasicInfo;
        String zjzh = basicInfo.ZJZH;
        String pwd = basicInfo.PassWord;
        parms.setString(148, zjzh);
        parms.setString(2, pwd);
        parms.setString(190, orderBean.gdzh);
        parms.setInt(22, orderBean.market);
        parms.setString(183, orderBean.hydm);
        parms.setString(185, orderBean.wtPrice);
        parms.setInt(360, orderBean.wtNum);
        parms.setInt(219, orderBean.mmlb);
        parms.setInt(299, orderBean.zqType);
        parms.setString(358, riskNot);
        return parms;
    }

    /**
     * 带有账号密码和起止日期的请求参数
     * @param stockPosition
     * @return
     */
    public static RecordSet buildStockPositionParams(StockPosition stockPosition) {
        // Both dates are added unconditionally under 31 and 32, unlike buildHistoryTradeParams,
        // which sends dates only when both are non-null.
        RecordSet parms = new RecordSet();
        parms.put(1, stockPosition.zjzh);
        parms.put(2, stockPosition.Pwd);
        parms.put(31, stockPosition.dataStart);
        parms.put(32, stockPosition.dataStop);
        return parms;
    }

    /**
     * 股票持仓请求参数，带分页的起始位置和记录数
     * @param pos
     * @return
     */
    public static RecordSet buildStockHoldingParams(StockPos pos) {
        // The security code and market are logged before the set is built. The start and num
        // fields give the paging offset and record count under 11 and 12.
        DebugLog.logInfo(TAG, "股票持仓[146,10]--->证券代码:" + pos.zqdm + "市场:" + pos.market);
        RecordSet parms = new RecordSet();
        parms.put(1, pos.zjzh);
        parms.put(2, pos.Pwd);
        parms.put(8, pos.zqdm);
        parms.put(7, pos.market);
        parms.put(11, pos.start);
        parms.put(12, pos.num);
        return parms;
    }

    /**
     * 证券银行互转
     * @param bean
     * @return
     */
    public static RecordSet buildBankTransferDetailParams(BankDataInfo bean) {
        // These are the transfer ids plus the amount and direction. The log line joins the
        // account, bank code and currency with "//" and uses its own text as the tag.
        RecordSet parms = new RecordSet();
        parms.put(1, bean.zjzh);
        parms.put(2, bean.Pwd);
        parms.put(20, bean.yhbm);
        parms.put(13, bean.zjpwd);
        parms.put(22, bean.yhzh);
        parms.put(14, bean.yhpwd);
        parms.put(6, bean.bz);
        parms.put(33, bean.fsje);
        parms.put(34, bean.direction);
        DebugLog.logError("证券银行互转-zjzh:", bean.zjzh + "//" + bean.yhbm + "//"
                + bean.bz);
        return parms;
    }

    public static RecordSet buildNewsParams(NewsStockRef newsItem) {
        // Type, code, position and request count for the news list go under the consecutive ids 26
        // to 29.
        RecordSet parms = new RecordSet();
        parms.put(26, newsItem.type);
        parms.put(27, newsItem.code);
        parms.put(28, newsItem.position);
        parms.put(29, newsItem.requestNum);
        return parms;
    }

    public static RecordSet buildSingleStringParams(String string) {
        // The set holds only the given string under 22.
        RecordSet parms = new RecordSet();
        parms.put(22, string);
        return parms;
    }

    /**
     * 该类请求参数只有一个请求标志
     * @param requestFlag
     * @return
     */
    public static RecordSet buildRequestFlagParams(int requestFlag) {
        RecordSet parms = new RecordSet();
        // The flag goes under 72, the same id buildInformationQueryParams uses for the broker
        // code.
        parms.put(72, requestFlag);
        return parms;
    }

    /**
     * 构建资讯信息查询参数
     * @param informationInfo
     * @return
     */
    public static RecordSet buildInformationQueryParams(InformationInfo informationInfo) {
       // The information id goes under 32, and the start offset and request count for paging go
       // under 75 and 76.
       RecordSet parms = new RecordSet();
        parms.put(72, informationInfo.qsdm);
        parms.put(32, informationInfo.informationId);
        parms.put(75, informationInfo.start);
        parms.put(76, informationInfo.requestNum);
        return parms;
    }

    /**
     * 时时动限签约 - 互认（开通或开通取消）
     * @param sdxInfo
     * @return
     */
    public static RecordSet buildSdxMutualParams(SdxInfo sdxInfo) {
        // The mutual value goes under 1853 and decides whether the request opens or cancels the
        // service.
        RecordSet parms = new RecordSet();
        parms.setString(148, sdxInfo.zjzh);
        parms.setString(2, sdxInfo.tradePwd);
        parms.setString(1853, sdxInfo.mutualValue);
        return parms;
    }

    public static RecordSet buildQuotaBaseParams(QuotaBean quotaBean) {
        // This is the quota query without the buy quota amount, keeping only the account, password
        // and market as an int.
        RecordSet parms = new RecordSet();
        parms.setString(148, quotaBean.zjzh);
        parms.setString(2, quotaBean.tradePwd);
        parms.setInt(22, quotaBean.market);
        return parms;
    }

    public static RecordSet buildOrderRequestParams(OrderBean existingStock) {
        // Ids 200 and 219 are fixed to "1" and "39" here instead of coming from the bean, so this
        // request always carries the same direction code. Quantity and price are sent as text.
        RecordSet parms = new RecordSet();
        parms.setString(148, existingStock.zjzh);
        parms.setString(2, existingStock.tradePwd);
        parms.setString(736, existingStock.hydm);
        parms.setString(190, existingStock.gdzh);
        parms.setString(22, "" + existingStock.market);
        parms.setString(1704, existingStock.xqType);//行权类型

        parms.setString(200, "1");
        parms.setString(219, "39");
        parms.setString(360, "" + existingStock.wtNum);
        parms.setString(185, "" + existingStock.wtPrice);
        return parms;
    }

    public static RecordSet buildComboRightParams(ZuheXingQuanBean comboBean) {
        // The two legs of the combination go under 2092 and 2093. The market and quantity become
        // text by concatenation with "".
        RecordSet parms = new RecordSet();
        parms.setString(190, comboBean.gdzh);
        parms.setString(148, comboBean.zjzh);
        parms.setString(2, comboBean.tradePwd);
        parms.setString(22, "" + comboBean.market);
        parms.setString(360, "" + comboBean.wtNum);

        parms.setString(2092, comboBean.ContractCode1);
        parms.setString(2093, comboBean.ContractCode2);
        return parms;
    }

    public static RecordSet buildMaxAmountRequestParams(QuMaxAmount maxAmount) {
        // This matches buildMaxAmountQueryParams field for field except that it does not add the
        // second contract code under 2093.
        RecordSet parm = new RecordSet();
        parm.setString(148, maxAmount.zjzh);
        parm.setString(2, maxAmount.tradePwd);
        parm.setString(190, maxAmount.gdzh);
        parm.setString(736, maxAmount.hydm);
        parm.setString(22, "" + maxAmount.market);
        parm.setString(219, "" + maxAmount.mmlb);
        parm.setString(1704, maxAmount.xqType);

        parm.setString(1750, "" + maxAmount.kpcFlag);
        parm.setString(1751, "" + maxAmount.bdFlag);
        parm.setString(185, "" + maxAmount.wtPrice);
        return parm;
    }

    public static RecordSet buildQqAccountParams(){
        // Uses the app's qqAccountInfo, the other account object, rather than the gpAccountInfo
        // read by the order builders. It must be set before this call, or the field reads throw.
        AccountInfo qqAccount = QlMobileApp.getInstance().qqAccountInfo;
        AccountInfo.BasicInfo mBasicInfo = qqAccount.mBasicInfo;
        String zjzh = mBasicInfo.ZJZH;
        String Pwd = mBasicInfo.PassWord;

        RecordSet parms = new RecordSet();
        parms.put(1, zjzh);
        parms.put(2, Pwd);
        return parms;
    }
}
