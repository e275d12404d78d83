/*
 * Collects an account's details from server RecordSet replies, reading each value by numeric field
 * index. SetAccountInfo fills mBasicInfo and splits its function list into gpFunctionList.
 * SetStockHolderInfo rebuilds gdzhList with one entry per record. SetQQHyHolderInfo then copies
 * option trading accounts onto the holders it matches by market and account. The lookup methods
 * search gdzhList by market code jysc or by account, so they see only what the last
 * SetStockHolderInfo call stored, and getEchoInfo formats some stored fields into one display
 * string.
 */
package com.sellalia.common.bean;

import android.text.TextUtils;

import trade.protocol.RecordSet;

import com.sellalia.utils.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户详细信息 只用于界面UI显示->个人信息
 */
public class AccountInfo {

    //基础信息
    public BasicInfo mBasicInfo = new BasicInfo();

    //股东代码列表
    public List<StockHolderInfo> gdzhList = new ArrayList<>();

    //期权功能信息列表
    public List<FunctionInfo> qqFunctionList = new ArrayList<>();

    //股票功能信息列表
    public List<FunctionInfo> gpFunctionList = new ArrayList<>();

    /**
     * Non-static inner class, so each instance needs an enclosing AccountInfo. SetAccountInfo
     * fills most of its fields by record field index, and getEchoInfo turns some of them into
     * display text.
     */
    public class BasicInfo {
        //资金账号
        public String ZJZH;
        public String ZJZH_JYTZ;
        //客户姓名
        public String NAME;
        //证件号码
        public String IDCARD;
        //邮编
        public String PostCode;
        //手机
        public String Mobile;
        //电话号码
        public String Phone;
        //邮箱
        public String EMail;
        //通讯地址
        public String Address;
        //营业部代码
        public String YYBDM;
        //交易日期
        public String Trade_Date;
        public int accountType;
        public int safeType;
        //是否需要首次修改密码：1需要修改，0不需要
        public int NeedTradePassword;
        //是否首次登录，1：是首次登录 0：不是首次登录
        public int FirstLogin;
        //首次登录信息
        public String FirstLoginMsg;
        //上次登录日期
        public String lastDate;
        //上次登录时间
        public String lastTime;
        //上次登录IP
        public String lastIP;
        //上次登录MAC
        public String lastMAC;
        //登录类型
        public String loginType;
        //账户提醒
        public String AccountHint;
        //风险信息
        public String RiskInfo;
        //强制风险测评
        public String ForceRiskBJ;
        public String WebTradeUse;
        public String WebTradeGo;
        //强制测评标志
        public String ForceTestGo;
        //强制测评URL
        public String ForceTestUrl;
        //期权开户结果通知书
        public String QQBIniURL;
        //成交确认单
        public String Confirmation;
        //是否强制修改密码
        public String Compwdforcmodiflag;
        public String MutualBJ;
        public String MutualInfo;
        public String HaveCheckBox;
        /**
         * Raw list text read from field 110, which SetAccountInfo splits into gpFunctionList; for
         * example "0x10=0x0,0x1" gives function 16 with types 0 and 1.
         */
        public String FunctionList;
        public String RiskLevelNotMatch;
        public String InvestorConfirmBook;
        public String CACheckInfo;
        public String TipInfo;
        public String RiskMark;
        //信件内容一
        public String LetterContentOne;
        //信件内容二
        public String LetterContentTwo;
        //上次登录IP
        private String LastLoginIP;
        //上次登录MAC
        private String LastLoginMAC;
        //是否电子签名签署信件 true 签署 false 不签署
        public boolean ElecSign;
        //上次登录日期和时间，以空格分隔
        private String date;
        //委托密码
        public String PassWord;
        //通讯密码
        public String CommandPassWord;
        public String DLPassWord;
        /**
         * Starts as an empty string, but SetAccountInfo overwrites it with field 126.
         */
        public String ReserveInfo = "";

        /**
         * These are set only inside getEchoInfo, from date; until that runs, both are null.
         */
        private String LastLoginDate;
        private String LastLoginTime;


        //tv显示内容
        public String getEchoInfo() {
            // date is expected as "date time" separated by one space; a value without a space
            // leaves the time empty.
            if (!TextUtils.isEmpty(date)) {
                // A value "X Y" gives date X and time Y, and "X" alone gives an empty time. When
                // date is empty, any earlier values stay, and values that are still null print as
                // "null".
                String[] split = date.split(" ");
                LastLoginDate = split[0];
                LastLoginTime = split.length > 1 ? split[1] : "";
            }
            return "资金账号: " + ZJZH + "\n\n" +
                    "客户姓名: " + NAME + "\n\n" +
                    "上次登录日期: " + LastLoginDate + "\n\n" +
                    "上次登录时间: " + LastLoginTime + "\n\n" +
                    "上次登录IP: " + LastLoginIP + "\n\n" +
                    "上次登录MAC: " + LastLoginMAC;
        }

    }

    /**
     * Non-static inner class for one shareholder account. SetStockHolderInfo creates one per
     * record, and SetQQHyHolderInfo later sets qqHyAcount on the ones it matches.
     */
    public class StockHolderInfo {
        //股东号
        public String gdzh;
        //交易市场 0：上海A股1：深圳A股 2：上海B股 3：深圳B股
        public int jysc;
        public int gdsc;
        public int hbdm;
        //股东期权账号（交易用）
        public String qqHyAcount;

        /**
         * True only when field 118 reads 1; getMainAccount uses it to choose between several
         * holders in the same market.
         */
        public boolean mainflag;
    }

    /**
     * One parsed function-list entry: hexFuncID keeps the raw id text and intFuncID its parsed
     * value, while bstypes stays null when the entry has no types part.
     */
    public class FunctionInfo {
        //功能ID，16进制格式字符串
        public String hexFuncID;
        //功能ID整数型
        public int intFuncID;
        //可展示的委托BS 类型 0 - 买入 1 - 卖出 2 - 买开 3 - 买平 4 - 卖开 5 - 卖平 6-买入买价 7-买入卖价 8-卖出买价 9-卖出卖价  10预行权 11合约锁定 12解锁合约 13备兑开仓 14备兑平仓  0-有这功能但不用在委托界面显示
        public int[] bstypes;  //类型
    }

    /** 将16进制数据转换为整数
     * @param mNum
     * @param startMark 前缀，如 "0x"
     * @return 不含前缀或解析失败时返回0
     */
    private int parseHexToInt(String mNum,String startMark){
        int mID = 0;
        try {
            // Only input that contains the prefix is parsed, so "1A" without "0x" returns 0. For
            // example, "0x1A" becomes "1A", which parses in base 16 to 26.
            if (mNum.toLowerCase().contains(startMark)){
                mNum = mNum.replace(startMark, "");
                mID = Integer.parseInt(mNum, 16);
            }
        } catch (NumberFormatException e) {
            // Invalid hex digits leave mID at 0, so a failed parse returns the same value as a
            // real 0.
            e.printStackTrace();
        }
        return mID;
    }

    /**
     * 解析基础信息
     *
     * @param queryResult
     */
    public void SetAccountInfo(RecordSet queryResult) {
        // Every field below comes from this one record set by numeric index; int flags are taken
        // with getLength and strings with getText.
        queryResult.rewind();
        //资金账号
        mBasicInfo.ZJZH = queryResult.getText(1);
        //客户姓名
        mBasicInfo.NAME = queryResult.getText(23);
        //营业部号
        mBasicInfo.YYBDM = queryResult.getText(4);
        //是否需要首次修改密码 0不需要；1需要修改
        mBasicInfo.NeedTradePassword = queryResult.getLength(34);
        //是否首次登录 1是首次登录 0不是首次登录
        mBasicInfo.FirstLogin = queryResult.getLength(35);
        //首次登录提示消息
        mBasicInfo.FirstLoginMsg = queryResult.getText(50);
        //交易日期
        mBasicInfo.Trade_Date = queryResult.getText(21);
        //上次登录日期
        mBasicInfo.lastDate = queryResult.getText(56);
        //上次登录时间
        mBasicInfo.lastTime = queryResult.getText(59);
        //上次登录IP
        mBasicInfo.lastIP = queryResult.getText(57);
        //上次登录MAC
        mBasicInfo.lastMAC = queryResult.getText(58);
        //上次登录方式
        mBasicInfo.loginType = queryResult.getText(86);
        //账户提醒
        mBasicInfo.AccountHint = queryResult.getText(100);
        //风险提示信息
        mBasicInfo.RiskInfo = queryResult.getText(101);
        //强制风险评测标志
        mBasicInfo.ForceRiskBJ = queryResult.getText(102);
        mBasicInfo.WebTradeGo = queryResult.getText(103);
        //强制测评标志
        mBasicInfo.ForceTestGo = queryResult.getText(104);

        //强制测评URL
        mBasicInfo.ForceTestUrl = queryResult.getText(105);
        mBasicInfo.WebTradeUse = queryResult.getText(106);
        //期权开户结果通知书URL
        mBasicInfo.QQBIniURL = queryResult.getText(107);
        mBasicInfo.MutualBJ = queryResult.getText(108);
        mBasicInfo.MutualInfo = queryResult.getText(109);
        //功能列表 功能用“|”分割 每项为“功能ID=交易功能类型”，类型之间用“,”分割
        mBasicInfo.FunctionList = queryResult.getText(110);
        //成交确认单
        mBasicInfo.Confirmation = queryResult.getText(64);

        mBasicInfo.Compwdforcmodiflag = queryResult.getText(65);

        //开户过程中的CA签名信息
        mBasicInfo.CACheckInfo = queryResult.getText(111);

        mBasicInfo.TipInfo = queryResult.getText(115);

        //RiskLevelNotMatch  风险等级信息
        mBasicInfo.RiskLevelNotMatch = queryResult.getText(115);

        //RiskLevelNotMatch  风险等级信息
        mBasicInfo.RiskLevelNotMatch = queryResult.getText(115);

        //InvestorConfirmBook  投资者确认书信息
        mBasicInfo.InvestorConfirmBook = queryResult.getText(116);
        mBasicInfo.RiskMark = queryResult.getText(120);
        mBasicInfo.LetterContentOne = queryResult.getText(121);
        mBasicInfo.LetterContentTwo = queryResult.getText(122);
        // True only when field 123 is exactly "0"; null or any other text gives false.
        mBasicInfo.ElecSign = "0".equals(queryResult.getText(123));
        // Stored as one "date time" string, which getEchoInfo splits later.
        mBasicInfo.date = queryResult.getText(124);
        // Reads the same fields 57 and 58 as lastIP and lastMAC, into the private copies that
        // getEchoInfo prints.
        mBasicInfo.LastLoginIP = queryResult.getText(57);
        mBasicInfo.LastLoginMAC = queryResult.getText(58);
        mBasicInfo.ReserveInfo = queryResult.getText(126);

        // Cleared first, so calling SetAccountInfo again replaces the list instead of appending to
        // it.
        gpFunctionList.clear();
        if (!TextUtils.isEmpty(mBasicInfo.FunctionList)) {
            DebugLog.logError("mBasicInfo.loginType===" + mBasicInfo.FunctionList);
            // The bar is escaped because split takes a regex, in which an unescaped | would split
            // around every character.
            String[] data = mBasicInfo.FunctionList.split("\\|");
            FunctionInfo mFunctionInfo;
            for (String mString : data) {
                if (!TextUtils.isEmpty(mString)){
                    //按等号分割功能ID和交易类型
                    String[] sondata = mString.split("=");
                    mFunctionInfo = new FunctionInfo();
                    // Added before its types are parsed, so an entry whose types fail to parse
                    // still stays in the list, with bstypes null.
                    gpFunctionList.add(mFunctionInfo);
                    //功能ID 16进制
                    mFunctionInfo.hexFuncID = sondata[0];
                    //功能ID 10进制
                    mFunctionInfo.intFuncID = parseHexToInt(sondata[0],"0x");
                    // An entry without "=", or with nothing after it, has no sondata[1], and the
                    // resulting exception goes to the catch below.
                    try {
                        //根据逗号分割功能类型
                        String[] mTypeStrings = sondata[1].split(",");
                        int[] mTypes = new int[mTypeStrings.length];
                        for (int i = 0; i < mTypeStrings.length; i++){
                            // Each type also needs the 0x prefix; a bare "1" becomes 0.
                            mTypes[i] = parseHexToInt(mTypeStrings[i],"0x");
                        }
                        mFunctionInfo.bstypes = mTypes;
                    } catch (Exception e) {
                        // 缺少类型部分时不设置 bstypes
                    }
                }
            }
        }
    }

    /**
     * 解析期权合约锁定股票返回
     *
     * @param hyAccounts
     */
    public void SetQQHyHolderInfo(RecordSet hyAccounts) {
        // 存入储存期权合约锁定股东账号
        int num = hyAccounts.getCount();
        DebugLog.logDebug("TAG", " ----- num = " + num);
        // For every record, each holder whose jysc equals field 22 and whose gdzh equals field 190
        // gets field 2072 as its option account, and a later matching record overwrites an earlier
        // one. The holders come from SetStockHolderInfo, so an empty gdzhList matches nothing.
        for (int i = 0; i < num; i++) {
            // current row
            hyAccounts.getNumber(i);
            for (StockHolderInfo gdzh : gdzhList) {
                if (gdzh == null)   //可能会出现没有股东号的情况
                    continue;
                //匹配期权合约的交易市场和期权合约股东账号
                if (gdzh.jysc == hyAccounts.getLength(22) && gdzh.gdzh.equals(hyAccounts.getText(190))) {
                    gdzh.qqHyAcount = hyAccounts.getText(2072);
                }
            }
        }
    }

    /**
     * 解析股票股东号返回数据<br>
     *
     * @param sdrecord
     */
    public void SetStockHolderInfo(RecordSet sdrecord) {
        // Rebuilding from scratch also drops any qqHyAcount set earlier, so SetQQHyHolderInfo has
        // to run again before getQqHyAccount can return those accounts.
        gdzhList.clear();
        int num = sdrecord.getCount();
        DebugLog.logDebug("TAG", " ----- num = " + num);
        for (int i = 0; i < num; i++) {
            // current row
            sdrecord.getNumber(i);
            StockHolderInfo gdInfo = new StockHolderInfo();
            //股东账号
            gdInfo.gdzh = sdrecord.getText(5);
            //交易市场 0：上海A股 1：深圳A股 2:上海B股 3：深圳B股
            gdInfo.jysc = sdrecord.getLength(7);
            gdInfo.hbdm = sdrecord.getLength(6);
            gdInfo.mainflag = sdrecord.getLength(118) == 1;
            DebugLog.logInfo("股东:", "" + gdInfo.gdzh);
            gdzhList.add(gdInfo);
        }
    }

    /**
     * 根据交易市场获取股东账号
     *
     * @param employType 交易市场代码
     * @return
     */
    public String getAccount(int employType) {
        // Returns the first holder in list order for the market, or "" when none matches.
        for (StockHolderInfo gdzh : gdzhList) {
            if (employType == gdzh.jysc) {
                return gdzh.gdzh;
            }
        }
        return "";
    }

    /**
     * 根据交易市场获取股东账号，同一市场有多个账号时取主账号
     *
     * @param employType 交易市场代码
     * @return
     */
    public String getMainAccount(int employType) {
        // Counts the holders in the market first. With two or more, only a holder with mainflag
        // set is returned, and "" if none is flagged; with exactly one, that holder is returned
        // whatever its flag. For example, holders A in market 0 and B in market 0 with mainflag
        // give B for market 0.
        int count = 0;
        for (StockHolderInfo gdzh : gdzhList) {
            if (employType == gdzh.jysc) {
                count++;
            }
        }
        for (StockHolderInfo gdzh : gdzhList) {
            if (count > 1) {
                if (employType == gdzh.jysc && gdzh.mainflag) {
                    return gdzh.gdzh;
                }
            } else {
                if (employType == gdzh.jysc) {
                    return gdzh.gdzh;
                }
            }
        }
        return "";
    }

    /**
     * 根据交易市场获取交易账号
     *
     * @param employType 交易市场代码
     * @return
     */
    public String getQqHyAccount(int employType) {
        // Returns the qqHyAcount of the first holder in the market, which is still null if
        // SetQQHyHolderInfo never matched that holder; "" is returned only when no holder has that
        // market.
        for (StockHolderInfo gdzh : gdzhList) {
            if (employType == gdzh.jysc) {
                return gdzh.qqHyAcount;
            }
        }
        return "";
    }

    /**
     * 根据股东号获取股东信息
     *
     * @param accoun
     * @return
     */
    public StockHolderInfo getStockInfoFromGdzh(String accoun) {
        // accoun must not be null, because equals is called on it; a null info.gdzh simply does
        // not match. Returns null when nothing matches.
        for (StockHolderInfo info : gdzhList) {
            if (accoun.equals(info.gdzh)) {
                return info;
            }
        }
        return null;
    }

}
