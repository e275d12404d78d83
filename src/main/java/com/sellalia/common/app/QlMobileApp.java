/*
 * Holds process-wide state for a trading app as a lazily created singleton. That state covers the
 * connection objects for certification, quote, options, stock and futures servers, with their
 * address arrays and counts, plus login and reconnect flags, account data and watchlist lists.
 * init must run first: it records the context that every asset, preference and file access uses,
 * sets up Realm, Stetho and the dictionary manager, and rebuilds the stored address lists from ini
 * sections chosen by its type. It also builds the futures and certification connections and seeds
 * preference defaults. The options and stock trade connections are built later by initQqTradeNet
 * and initGpTradeNet from an address list narrowed by a saved selection, and resetQqConnect and
 * resetGpConnect tear them down. Most ini getters re-parse their asset on each call, while the
 * trade and futures-trade configs are cached in fields.
 */
package com.sellalia.common.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.text.TextUtils;

import trade.protocol.HqClient;
import trade.protocol.TcpConnection;
import trade.protocol.TradeConnection;
import trade.protocol.TradeRequestSender;

import app.net.ConnectionManager;
import app.net.connection.TaskExecutor;
import app.net.decode.QuoteConnection;
import app.trade.reconnect.GpTradeReconnector;
import app.trade.reconnect.QqTradeReconnector;
import app.stock.dict.RealmStockDictStore;
import stock.dict.DictDataManager;
import stock.dict.NetHq105Sink;
import stock.dict.SharedPrefDictStore;

import com.datong.fz.R;
import com.facebook.stetho.Stetho;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sellalia.common.basenew.SplashActivity;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.BrokersInfo;
import com.sellalia.common.bean.ConnectAddress;
import com.sellalia.common.bean.KLineData;
import com.sellalia.common.bean.KLineInfo;
import com.sellalia.common.bean.KlineSetingInfor;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockPosition;
import com.sellalia.common.bean.TMenu;
import com.sellalia.common.bean.TradeDataInfo;
import com.sellalia.common.bean.TrendInfo;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.bean.ZxStockInfoOld;
import com.sellalia.common.receiver.NetworkChangedReceiver;
import com.sellalia.newlogin.ServerAddressManager;
import com.sellalia.utils.CrashHandler;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.PreferenceHelper;
import com.sellalia.utils.StringUtils;
import com.uphyca.stetho_realm.RealmInspectorModulesProvider;

import io.realm.Realm;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.EncodingUtils;
import org.litepal.LitePalApplication;

/**
 * Not an Android Application subclass; the Context it works with is handed in through init and
 * kept in mContext, so calls that read assets, preferences or private files need init to have run
 * first.
 */
public class QlMobileApp {
    /**
     * 交易初始化配置文件
     */
    public static final String TRADECFG = "trade_server.ini";

    /**
     * 期货配置文件
     */
    public static final String FUTURES_INI = "futures.ini";

    /**
     * 期货交易配置文件
     */
    public static final String FUTURES_TRADE_INI = "futures_trade.ini";
    /**
     * Qmobile配置文件
     */
    private static final String CONFIGPATH = "qlmobile.cfg";

    /**
     * Asset name read by getStockHqCfg.
     */
    public static final String HQ_LIST_INI = "gphqlist.ini";
    /**
     * 通达信交易配置文件
     */
    private static final String TRADEPATH = "trade.cfg";
    /**
     * 中泰交易配置文件
     */
    private static final String TRADEZTPATH = "trade_zhongtai.cfg";


    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile QlMobileApp mQlMobileApp;
    /**
     * Created in initCertifyNet, which init calls, and given the certification address array with
     * its length.
     */
    public HqClient mCertifyNet;


    public QuoteConnection mHqNet;

    /**
     * Replaced on each initQqTradeNet call that gets a non-empty list; resetQqConnect dereferences
     * it, so it must have been built before a reset.
     */
    public TradeRequestSender mTradeqqNet;

    /**
     * Replaced on each initGpTradeNet call that gets a non-empty list; resetGpConnect dereferences
     * it, so it must have been built before a reset.
     */
    public TradeConnection mTradegpNet;

    /**
     * Built in init from the QhIp addresses; stays null when that list is empty.
     */
    public TcpConnection mTradeqhNet;


    public QuoteConnection mHqNet1;

    public QuoteConnection mHqNet2;
    /**
     * 消息连接
     */
    public QuoteConnection mMessageNet;

    /**
     * Set by initQlmobileCfg, which also copies its two speed-limit settings into qqSdxEnable and
     * gpSdxEnable.
     */
    public AppSettings mConfigInfo;
    /**
     * 收到回执的包的数量
     */
    public int position;
    public Activity mainActivity;
    /**
     * Each address array is paired with an mAddrNum_ count set to its length when the array is
     * built, and the pair is passed together to its connection object.
     */
    public String mAddress_Certify[]; // 认证地址列表
    public String mAddress_hq[];
    public String mAddress_QQ[]; // 期权交易地址列表

    public String mAddress_QH[]; // 期货交易地址列表
    public String mAddress_GP[]; // 股票交易地址列表
    public String mAddress_message[]; // 消息地址列表

    public int mAddrNum_Certify;
    public int mAddrNum_hq;
    public int mAddrNum_QQ;
    public int mAddrNum_QH;
    public int mAddrNum_GP;
    public int mAddrNum_message;
    public ConnectAddress mConnectAddress;

    /**
     * 是否退出
     */
    public boolean IsBackground;

    /**
     * 是否显示交易重要通告
     */
    public boolean IsShowImportNotice;

    public boolean IsShowRiskTip;

    public boolean qqSdxEnable = true; // 期权速度限制

    public boolean gpSdxEnable = true; // 股票速度限制

    public boolean isTradeLogin = false; // 期权登录成功

    public boolean isqqReconnect = true;// 期权重连标志

    public boolean isGpLogin = false; // 股票登录成功

    public boolean isgpReconnect = true;// 股票重连标志

    public boolean isFuturesLogin = false; // 期货登录成功

    public List<StockPosition> lstStock = new ArrayList<>(); // 被删除的自选股

    public int COUNTQQ = 0; // 期权重连次数

    public int COUNTGP = 0;// 股票重连次数

    public TradeDataInfo trade = new TradeDataInfo(); // 启动时登陆信息

    /**
     * 期权交易服务器返回数据
     */
    public AccountInfo qqAccountInfo = new AccountInfo();

    /**
     * 股票交易服务器返回数据
     */
    public AccountInfo gpAccountInfo = new AccountInfo();

    // 通告信息
    public String notificationMsg;

    public String echoInfo;

    public String passport = "";

    /**
     * GpIp, QqIp, HqIp and RzIp hold ini section names chosen in init from its type argument, such
     * as GpIp or GpIpFz, not addresses.
     */
    public String GpIp; // 股票IP

    public String QqIp; // 期权IP

    public String HqIp; // 行情IP

    public String RzIp; // 认证服务器

    public TMenu mTMenu = new TMenu();

    public List<StockInfo> mStockInfos = new ArrayList<>(); // 搜索股票

    public List<TrendInfo> mTrendInfos = new ArrayList<>(); // 走势图

    public ArrayList<KLineInfo> mKLineInfo = new ArrayList<>(); // k线图

    public KLineData kLineData = new KLineData();// 不同周期的K线

    public List<ZxStockInfo> mZxStockInfos = new ArrayList<>(); // 自选股

    public String QQZJZH = "";// 期权资金账号
    public String GPZJZH = "";// 股票资金账号
    public boolean isPurchase = true;
    public boolean isMarket = true;

    public static byte queryCodeType;

    public String fieldPMDTxt;

    public String ProgressTimeQQ = "30";


    public String ProgressTimeGP = "30";

    public String fileVersion = " ";// 股票列表文件版本.

    public List<ZxStockInfoOld> mZxStockInfosOld = new ArrayList<>(); // 自选股

    public String yybCode = " "; // 营业部代码

    /**
     * 设置一次请求发送的包数
     */
    public int pkgNum = 5;

    public String dishPrice = "";


    public String IMEI = "NoPermissionGetIMEI";
    public String IMSI = "NoPermissionGetIMSI";
    public String ICCID = "";
    public String LINENUMBER = "";


    /**
     * Set by initRealm; getDataManager builds a new manager that it does not keep while this is
     * still null.
     */
    private DictDataManager dataManager;

    /**
     * 期权断线时候的时间 isTradeLogin判断是否处于登陆状态
     */
    public long lastTimeQQ = 0;
    public long lastTimeGP = 0;
    /**
     * 期权断线倒计时是否结束
     */
    public boolean IsQQTimeOut = false;
    public boolean IsGPTimeOut = false;

    /**
     * 一打开app 是否进入 买入fragment
     */
    public static boolean isShow = false;

    /**
     * 是否是点击自选转的跳转
     */
    public static boolean isMove = false;
    /**
     * sharedPreferences 工具
     */
    public PreferenceHelper spUtils;

    /**
     * Assigned in init after initRealm has run, so initRealm works from its own argument rather
     * than this field.
     */
    private Context mContext;
    /**
     * 各券商全局信息
     */
    public BrokersInfo mBrokersInfo = null;
    /**
     * 关闭app的方式 0:正常关闭 1:系统内存不足时杀死进程
     */
    public int LoginWay = 0;
    public boolean isForTxbj = false;
    public boolean isKCB_CYBGG = false;
    public boolean isShowUW = false;
    public boolean isShowPHFS = true;
    public boolean isUpdate = false;
    public List<String> addressTest = new ArrayList<>();

    /**
     * 获取单例
     */
    public static QlMobileApp getInstance() {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both saw null from creating two instances.
        if (mQlMobileApp == null) {
            synchronized (QlMobileApp.class) {
                if (mQlMobileApp == null) {
                    mQlMobileApp = new QlMobileApp();
                }
            }
        }
        return mQlMobileApp;
    }

    /**
     * 清空页面栈
     */
    public void clearActivityList() {
        // Each activity is finished before the list is emptied, so afterwards the list holds
        // nothing until activities are added again.
        for (Activity activity : mActivityList) {
            activity.finish();
        }
        mActivityList.clear();
    }

    /**
     * 设置是否打印日志
     */
    public void IsPrintLog(boolean IsPrint) {
        IsDebug = IsPrint;
    }

    /**
     * Defaults to true, so init skips CrashHandler setup unless IsPrintLog(false) was called
     * before it.
     */
    private boolean IsDebug = true;


    /**
     * 设置是否使用sdk
     */
    public void SetOpenSdk(boolean IsOpen) {
        IsSDK = IsOpen;
    }

    private boolean IsSDK = true;

    /**
     * 获取 打印状态
     */
    public boolean getIsDebug() {
        return IsDebug;
    }

    /**
     * 获取sdk使用状态
     */
    public boolean getIsOpenSdk() {
        return IsSDK;
    }

    /**
     * Filled from outside this class; clearActivityList and ExitApp finish and empty it.
     */
    public List<Activity> mActivityList = new ArrayList<>();

    /**
     * 进入的sdk的页面
     */
    public void EntrySdkHomePage(Context context) {
        Intent intent = new Intent(context, SplashActivity.class);
        context.startActivity(intent);
    }

    /**
     * 退出
     */
    public void ExitApp() {
        // The activity stack is finished before System.exit ends the process.
        clearActivityList();
        System.exit(0);
        Process.killProcess(Process.myPid());
    }

    public Context getContext() {
        return mContext;
    }


    /**
     * 获取应用信息中的metadata数据
     *
     * @param metaKey key值
     * @return value
     */
    public String getMetaData(String metaKey) {
        ApplicationInfo appInfo;
        try {
            // Looks up this app's manifest meta-data; the method returns null when the package
            // lookup fails or the key is absent from the bundle.
            appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),
                    PackageManager.GET_META_DATA);
            return appInfo.metaData.getString(metaKey);
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.logError(e.toString());
        }
        return null;
    }

    /**
     * 拼接行情、期权、认证服务器地址
     */
    public String getAddresWithName() {
        // Builds three sections joined by ';' through appendAddressString, with types 1, 2 and 6
        // for the sections named literally HqIp, QqIp and RzIp in the CONFIGPATH asset.
        StringBuilder sb = new StringBuilder();
        appendAddressString("HqIp", "addr", sb, "1");
        sb.append(";");
        appendAddressString("QqIp", "addr", sb, "2");
        sb.append(";");
        appendAddressString("RzIp", "addr", sb, "6");
        return sb.toString();
    }

    /**
     * Writes 'type=<type>,' and then one entry per index i from 1 to the section's num, using ip
     * and port tokens split with '|' from key ip<i>. For num=2 with both ips present this gives
     * type=1,addr1=<ip1>|<port1>|1,addr2=<ip2>|<port2>|1. With num 0 only 'type=1,' is written.
     * The ini asset is re-parsed on every call.
     */
    private void appendAddressString(String key, String prefix, StringBuilder sb, String type) {
        IniFile iniConfig = getQLMobileMIniFile();

        int num = iniConfig.getInt(key, "num", 0);

        sb.append("type=").append(type).append(",");

        for (int i = 0; i < num; i++) {
            String value = iniConfig.getValue(key, "ip" + (i + 1), "");

            String ip = StringUtils.extractToken(value, 1, '|');
            String port = StringUtils.extractToken(value, 2, '|');

            String label = prefix + (i + 1);
            // When the ip token is empty, the 'addr<i>=ip|' part is skipped but the port and '|1'
            // are still written, so that entry carries no label.
            if (!TextUtils.isEmpty(ip)) {
                sb.append(label).append("=").append(ip).append("|");
            }
            sb.append(port).append("|").append("1");

            // The comma is written only between entries, never after the last one.
            if (i != num - 1) {
                sb.append(",");
            }
        }
    }

    /**
     * 获取期货配置文件
     */
    public IniFile getFuturesCfg() {

        // Like getStockHqCfg, getQLMobileMIniFile, getMIniFile, getTradMIniFile and
        // getTradZtMIniFile, this builds a new IniFile from its asset on every call, with no
        // caching.
        IniFile iniConfig = new IniFile();

        String cfgContent = iniConfig.readAsset(mContext, FUTURES_INI);

        iniConfig.parse(cfgContent);

        return iniConfig;
    }

    /**
     * 获取期货交易配置文件
     */
    public IniFile getFuturesTradeCfg() {

        // Cached after the first call; nothing in this class clears mFuturesIni, so this asset is
        // parsed once per instance.
        if (mFuturesIni == null) {
            mFuturesIni = new IniFile();

            String cfgContent = mFuturesIni.readAsset(mContext, FUTURES_TRADE_INI);

            mFuturesIni.parse(cfgContent);
        }

        return mFuturesIni;
    }

    /**
     * 获取股票行情地址配置文件
     */
    public IniFile getStockHqCfg() {

        IniFile iniConfig = new IniFile();

        String cfgContent = iniConfig.readAsset(mContext, HQ_LIST_INI);

        iniConfig.parse(cfgContent);

        return iniConfig;
    }

    /**
     * 初始化行情连接
     */
    public void initHqNet(List<String> addressList) {

    }


    /**
     * 初始化消息连接接口
     *
     * @param addressList 消息连接接口
     */
    public void initMessageNet(List<String> addressList) {
        ConnectionManager.getInstance().getMessageConnection();
    }

    /**
     * 初始化认证服务器连接
     */
    private void initCertifyNet() {
        // Fetches the preference helper lazily in case spUtils is still unset.
        if (spUtils == null) {
            spUtils = PreferenceHelper.getInstance(mContext);
        }
        // Reads the list under addr_attestation, the key init clears and merges from the RzIp
        // section before calling this; an empty list yields an empty array and a count of 0.
        List<String> addr_attestation = spUtils.getStringList("addr_attestation");
        String[] serverAddress = new String[addr_attestation.size()];
        if (addr_attestation.size() > 0) {
            for (int i = 0; i < addr_attestation.size(); i++) {
                serverAddress[i] = addr_attestation.get(i);
            }
        }
        // Each run replaces any earlier HqClient with a new one.
        mCertifyNet = new HqClient(this);
        mAddress_Certify = serverAddress;
        mAddrNum_Certify = mAddress_Certify.length;
        // 设置服务器地址组
        mCertifyNet.setLabels(mAddress_Certify, mAddrNum_Certify);
    }

    /**
     * 多方交易期权连接
     */
    public void initQqTradeNet(List<String> addressList) {
        // A null or empty list returns early and leaves mTradeqqNet, mAddress_QQ and mAddrNum_QQ
        // as they were.
        if (addressList == null || addressList.size() == 0) {
            DebugLog.logError("=========无期权交易连接地址========");
            return;
        }
        // The TaskExecutor singleton is shut down before the new sender is built; the same step
        // comes before the stock connection in initGpTradeNet.
        TaskExecutor.getInstance().shutdown();
        mTradeqqNet = new TradeRequestSender(this);
        if (spUtils == null) {
            spUtils = PreferenceHelper.getInstance(mContext);
        }
        // A saved selection under select_addr_trade_qq narrows the list to one matching address,
        // as getAddrList describes.
        String selectedAddr = spUtils.getString2("select_addr_trade_qq");
        List<String> addrList = getAddrList(addressList, selectedAddr);
        mAddrNum_QQ = addrList.size();
        mAddress_QQ = new String[mAddrNum_QQ];
        int idx = 0;
        for (String addr : addrList) {
            DebugLog.logDebug("期权交易地址---->" + addr);
            mAddress_QQ[idx] = addr;
            idx++;
        }

        mTradeqqNet.setCodeList(mAddress_QQ, mAddrNum_QQ);
    }

    /**
     * 多方交易股票连接
     */
    public void initGpTradeNet(List<String> addressList) {
        // Follows the same steps as initQqTradeNet, but with the select_addr_trade_gp key, a
        // TradeConnection and subscribeCodes.
        if (addressList == null || addressList.size() == 0) {
            DebugLog.logError("=========无期权交易连接地址========");
            return;
        }
        TaskExecutor.getInstance().shutdown();
        mTradegpNet = new TradeConnection(this);

        if (spUtils == null) {
            spUtils = PreferenceHelper.getInstance(mContext);
        }
        String selectedAddr = spUtils.getString2("select_addr_trade_gp");
        List<String> addrList = getAddrList(addressList, selectedAddr);
        mAddrNum_GP = addrList.size();
        mAddress_GP = new String[mAddrNum_GP];
        int idx = 0;
        for (String addr : addrList) {
            DebugLog.logDebug("股票交易地址---->" + addr);
            mAddress_GP[idx] = addr;
            idx++;
        }
        mTradegpNet.subscribeCodes(mAddress_GP, mAddrNum_GP);
    }

    /**
     * 构建连接列表，如果有选择则只有选择的地址，如果没有选择，则使用全部地址
     */
    private List<String> getAddrList(List<String> addressList, String selectedAddr) {
        // Matching is by substring: the first entry containing selectedAddr is kept and the search
        // stops. For example, entries [a|1, b|2] with selection b|2 give [b|2]. With selection
        // c|3, or with an empty selection, nothing matches and the input list itself is returned,
        // not a copy.
        List<String> addrList = new ArrayList<>();
        if (!TextUtils.isEmpty(selectedAddr)) {
            for (String addr : addressList) {
                if (addr.contains(selectedAddr)) {
                    addrList.add(addr);
                    break;
                }
            }
        }
        if (addrList.size() == 0) {
            return addressList;
        }
        return addrList;
    }

    /**
     * 多方交易期货连接
     */
    public void initQhTradeNet(List<String> addressList) {
        if (addressList == null || addressList.size() == 0) {
            DebugLog.logError("=========无期货交易连接地址========");
            return;
        }
        // Unlike the options and stock paths, no saved selection or executor shutdown applies
        // here; every address is copied in its given order before sortServerAddresses gets the
        // array.
        mTradeqhNet = new TcpConnection(this);

        mAddrNum_QH = addressList.size();
        mAddress_QH = new String[mAddrNum_QH];
        int idx = 0;
        for (String addr : addressList) {
            DebugLog.logDebug("期货交易地址---->" + addr);
            mAddress_QH[idx] = addr;
            idx++;
        }
        mTradeqhNet.sortServerAddresses(mAddress_QH, mAddrNum_QH);
    }

    /**
     * Builds AppSettings from this instance and overwrites the default true values of qqSdxEnable
     * and gpSdxEnable with its settings.
     */
    public void initQlmobileCfg() {
        mConfigInfo = new AppSettings(this);
        qqSdxEnable = mConfigInfo.getQqSdxEnabled();
        gpSdxEnable = mConfigInfo.getGpSdxEnabled();
    }

    public IniFile getQLMobileMIniFile() {
        IniFile iniConfig = new IniFile();

        String cfgContent = iniConfig.readAsset(mContext, CONFIGPATH);

        iniConfig.parse(cfgContent);

        return iniConfig;
    }

    /**
     * Reads the same CONFIGPATH asset as getQLMobileMIniFile and returns a separately parsed copy.
     */
    public IniFile getMIniFile() {
        IniFile iniConfig = new IniFile();

        String cfgContent = iniConfig.readAsset(mContext, CONFIGPATH);

        iniConfig.parse(cfgContent);

        return iniConfig;
    }

    public IniFile getTradMIniFile() {
        IniFile iniConfig = new IniFile();

        String cfgContent = iniConfig.readAsset(mContext, TRADEPATH);

        iniConfig.parse(cfgContent);

        return iniConfig;
    }
    public IniFile getTradZtMIniFile() {
        IniFile iniConfig = new IniFile();

        String cfgContent = iniConfig.readAsset(mContext, TRADEZTPATH);

        iniConfig.parse(cfgContent);

        return iniConfig;

    }

    /**
     * Returns the integer qsdm from the login section of CONFIGPATH, or 0 when it is absent.
     */
    public int getQSIDFromMIniFile() {
        IniFile iniConfig = getMIniFile();
        return iniConfig.getInt("login", "qsdm", 0);
    }



    /**
     * 初始化需要显示的字段
     */
    private void initTxbjFiled() {
        // Also assigns spUtils unconditionally, which initHybjFiled relies on, so init has to call
        // this one first.
        spUtils = PreferenceHelper.getInstance(mContext);
        // The txbj_is_save flag makes the default list of 20 field ids a one-time write, so later
        // launches keep whatever ids are already stored.
        if(!spUtils.getBoolean("txbj_is_save")){
            List<Integer> filedNameList = new ArrayList<>();
            filedNameList.add(5);
            filedNameList.add(17);
            filedNameList.add(23);
            filedNameList.add(6);
            filedNameList.add(160);
            filedNameList.add(72);
            filedNameList.add(73);
            filedNameList.add(182);
            filedNameList.add(178);
            filedNameList.add(179);
            filedNameList.add(177);
            filedNameList.add(180);
            filedNameList.add(181);
            filedNameList.add(171);
            filedNameList.add(183);
            filedNameList.add(172);
            filedNameList.add(173);
            filedNameList.add(174);
            filedNameList.add(175);
            filedNameList.add(176);
            spUtils.saveTxbjFieldIds(filedNameList);
            spUtils.putBoolean("txbj_is_save",true);
        }
    }

    private void initHybjFiled() {
        // Uses spUtils without a null check and writes the same 20 default ids as initTxbjFiled,
        // under its own flag and store.
        if(!spUtils.getBoolean("hybj_is_save")){
            List<Integer> filedNameList = new ArrayList<>();
            filedNameList.add(5);
            filedNameList.add(17);
            filedNameList.add(23);
            filedNameList.add(6);
            filedNameList.add(160);
            filedNameList.add(72);
            filedNameList.add(73);
            filedNameList.add(182);
            filedNameList.add(178);
            filedNameList.add(179);
            filedNameList.add(177);
            filedNameList.add(180);
            filedNameList.add(181);
            filedNameList.add(171);
            filedNameList.add(183);
            filedNameList.add(172);
            filedNameList.add(173);
            filedNameList.add(174);
            filedNameList.add(175);
            filedNameList.add(176);
            spUtils.saveHybjFieldIds(filedNameList);
            spUtils.putBoolean("hybj_is_save",true);
        }
    }

    private void initZxData() {
        // An empty or missing zx_data value leaves mZxStockInfos unchanged.
        String zxJsonData = spUtils.getString2("zx_data");
        if (TextUtils.isEmpty(zxJsonData)) {
            return;
        }
        try {
            mZxStockInfos =
                    new Gson().fromJson(zxJsonData, new TypeToken<List<ZxStockInfo>>() {
                    }.getType());
        } catch (Exception e) {
            // Any exception from the first parse falls back to the ZxStockInfoOld shape and copies
            // its eight fields into new ZxStockInfo objects; an exception from this second parse
            // reaches the caller.
            mZxStockInfosOld =
                    new Gson().fromJson(zxJsonData, new TypeToken<List<ZxStockInfoOld>>() {
                    }.getType());
            if (mZxStockInfosOld != null) {
                mZxStockInfos = new ArrayList<>();
                for (ZxStockInfoOld o : mZxStockInfosOld) {
                    ZxStockInfo info = new ZxStockInfo();
                    info.name = o.name;
                    info.zqdm = o.zqdm;
                    info.market = o.market;
                    info.remind = o.remind;
                    info.hytype = o.hytype;
                    info.openType = o.openType;
                    info.bdFlag = o.bdFlag;
                    info.isReSelect = o.isReSelect;
                    mZxStockInfos.add(info);
                }
            }
        }
    }

    /**
     * 注册一个广播来监听网络状态的改变
     */
    private void registerNetListener(Context mContext) {
        // Each call registers a new receiver for the connectivity broadcast on the context passed
        // in, not on mContext.
        NetworkChangedReceiver networkChangedReceiver = new NetworkChangedReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        mContext.registerReceiver(networkChangedReceiver, intentFilter);

    }

    /**
     * type selects the ini sections: 0 gives the plain names, 1 the Fz suffix and 2 the Test
     * suffix; any other value leaves the four section fields unchanged, which is null on a first
     * run.
     */
    public void init(Context context, int type) {
        initRealm(context);
        mContext = context;
        if (type == 0) {
            RzIp = "RzIp";
            HqIp = "HqIp";
            QqIp = "QqIp";
            GpIp = "GpIp";
        } else if (type == 1) {
            RzIp = "RzIpFz";
            HqIp = "HqIpFz";
            QqIp = "QqIpFz";
            GpIp = "GpIpFz";
        } else if (type == 2) {
            RzIp = "RzIpTest";
            HqIp = "HqIpTest";
            QqIp = "QqIpTest";
            GpIp = "GpIpTest";
        }
        // The stored address lists are removed first and then rebuilt from the selected
        // sections. This keeps the lists from mixing addresses of different server types.
        spUtils = PreferenceHelper.getInstance(mContext);
        spUtils.removeStringList("addr_attestation");
        spUtils.removeStringList("addr_hq");
        spUtils.removeStringList("addr_trade_qq");
        spUtils.removeStringList("addr_trade_gp");
        spUtils.removeStringList("addr_trade_qh");
        ServerAddressManager.getInstance().mergeIpList("addr_attestation", RzIp);
        ServerAddressManager.getInstance().mergeIpList("addr_hq", HqIp);
        ServerAddressManager.getInstance().mergeIpList("addr_trade_qq", QqIp);
        ServerAddressManager.getInstance().mergeIpList("addr_trade_gp", GpIp);
        // The futures login (LoginModel) dials mTradeqhNet; its addresses have one section, [QhIp].
        initQhTradeNet(ServerAddressManager.getInstance().mergeIpList("addr_trade_qh", "QhIp"));
        // Crash handling is installed only when logging is off, which requires IsPrintLog(false)
        // before init.
        if (!IsDebug) {
            CrashHandler.getInstance().init(mContext);
        }
        // The certification connection is built after the address lists above are rebuilt, because
        // it reads addr_attestation from preferences.
        initCertifyNet();
        initTxbjFiled();
        initHybjFiled();
        initZxData();
        LitePalApplication.initialize(mContext);
        mConnectAddress = new ConnectAddress();
        initZxData();
        // Defaults for the login-time and position-filter settings come from string resources and
        // are written only when nothing is stored yet.
        if (TextUtils.isEmpty(spUtils.getString2("SETTING_LOGIN_TIME"))) {
            spUtils.putEncryptedString("SETTING_LOGIN_TIME", context.getResources().getString(R.string.always_login));
        }
        if (TextUtils.isEmpty(spUtils.getString2("POSITION_FILTER_SETTINGS"))) {
            spUtils.putEncryptedString("POSITION_FILTER_SETTINGS", context.getResources().getString(R.string.keep_one_day));
        }
        String k_setingdata = spUtils.getString2("k_setingdata");
        // is_pingcang is reset to false on every init, while k_setingdata is seeded with a default
        // KlineSetingInfor JSON only when it is null or empty.
        spUtils.putBoolean("is_pingcang", false);
        if (k_setingdata == null || k_setingdata.isEmpty()) {
            spUtils.putEncryptedString("k_setingdata", new Gson().toJson(new KlineSetingInfor()));
        }
        registerNetListener(context);
        // The cast requires init to receive the Application context; an Activity here throws
        // ClassCastException.
        BackgroundTimeoutMonitor.register((Application) context);
        // Each flag re-parses CONFIGPATH; enable=1 in its section turns it on, and any other or
        // missing value leaves it off. isShowPHFS instead comes from preferences, with true as its
        // default.
        isKCB_CYBGG = getMIniFile().getInt("isKCB_CYBGG", "enable", 0) == 1 ;
        isShowUW = getMIniFile().getInt("isShowUW", "enable", 0) == 1;
        isShowPHFS = spUtils.getBooleanWithDefault("show_ph_fs", true);
    }


    /**
     * Dropping the cached trade config makes the next getTradeCfg call rebuild it, so a changed
     * mBrokersInfo takes effect.
     */
    public void resetConfigurationFile() {
        if(mTradeIniFile != null){
            mTradeIniFile = null;
        }
    }

    /**
     * 重置期权连接
     */
    public void resetQqConnect() {
        // Clears the login and reconnect flags and stops the reconnector before the sockets are
        // closed, and zeroes ConnectionManager.retryCount; mTradeqqNet must already exist.
        isTradeLogin = false;
        isqqReconnect = false;
        QqTradeReconnector.getInstance().stop();
        ConnectionManager.getInstance().retryCount = 0;
        // 主动断开socket
        mTradeqqNet.closeAllConnections();
        mTradeqqNet.stopHeartbeat();
    }

    /**
     * 重置股票连接
     */
    public void resetGpConnect() {
        // Stock counterpart of resetQqConnect; it zeroes ConnectionManager.errorCount instead and
        // calls cancelPending rather than closing all connections.
        isGpLogin = false;
        isgpReconnect = false;
        GpTradeReconnector.getInstance().stop();
        ConnectionManager.getInstance().errorCount = 0;
        // 主动断开socket
        mTradegpNet.cancelPending();
        mTradegpNet.stopHeartbeat();
    }

    /**
     * Caches for getTradeCfg and getFuturesTradeCfg; null means the next getter call loads the
     * file again.
     */
    private IniFile mTradeIniFile = null;
    private IniFile mFuturesIni = null;

    /**
     * Chooses between the IniFile built from TRADECFG by the two-argument constructor and a file
     * of the same name in private files storage, as written by saveConfigFile. The stored file
     * wins only when its base ver compares greater as a string. For example, 2.0 against a stored
     * 2.1 returns the stored file, while equal versions or no stored file return the first one.
     */
    public IniFile getTradeConfigure() {
        IniFile serverIni = new IniFile(mContext, TRADECFG);

        String localVersion = serverIni.getValue("base", "ver", "");//读取本地配置文件版本号

        String isShowImportNoticeStr = serverIni.getValue("login", "是否显示重要通告", "");
        // IsShowImportNotice is set from the first file's login entry as a side effect, whichever
        // file is returned, and only the exact value yes turns it on.
        IsShowImportNotice = "yes".equals(isShowImportNoticeStr);

        File file = new File(mContext.getFilesDir(), TRADECFG);//读取服务器配置文件
        if (file.exists() && file.isFile()) {
            IniFile serverIniFiles = new IniFile();
            serverIniFiles.load(mContext, TRADECFG);
            String serverVersion = serverIniFiles.getValue("base", "ver", "");
            DebugLog.logInfo("initCfgINI--->本地配置文件版本号 = " + localVersion + ", 服务器配置文件版本号 = " + serverVersion);
            if (serverVersion.compareTo(localVersion) > 0) {
                DebugLog.logInfo("initCfgINI--->目前使用服务器配置文件");
                return serverIniFiles;
            }
        }
        DebugLog.logInfo("initCfgINI--->目前本地服务器配置文件");
        return serverIni;
    }


    /**
     * Built lazily and cached. When mBrokersInfo is set, the asset trade_server<qsdm>.ini is read,
     * so qsdm 12 gives trade_server12.ini; otherwise getTradeConfigure decides. mBrokersInfo
     * therefore has to be set before the first call, or the cache keeps the other choice until
     * resetConfigurationFile or saveConfigFile clears it.
     */
    public IniFile getTradeCfg() {
        if (mTradeIniFile == null) {
            mTradeIniFile = new IniFile();

            if (mBrokersInfo != null) {
                String fileName = "trade_server" + mBrokersInfo.qsdm + ".ini";
                DebugLog.logInfo("QLMobileApp","读取配置文件:"+fileName);
                String cfgContent = mTradeIniFile.readAsset(mContext, fileName);
                mTradeIniFile.parse(cfgContent);
            } else {
                // The IniFile created above is replaced by the one getTradeConfigure returns.
                mTradeIniFile = getTradeConfigure();
            }
        }

        return mTradeIniFile;
    }

    /**
     * Decodes the received bytes as "UNICODE" text and rewrites them into private app storage
     * under the given name, as UTF-8 after a byte-order mark (the form IniFile.load reads). Each
     * failure is logged and ends the method early.
     */
    public void saveConfigFile(String file, byte[] data) {

        DebugLog.logError("trade", "saveConfigFile--->fileName = " + file);

        FileOutputStream fos;
        try
        {
            fos = mContext.openFileOutput(file, Context.MODE_PRIVATE);
        }
        catch (FileNotFoundException e)
        {
            DebugLog.logError(e.toString());
            return;
        }
        // 求文件字符串
        String content = EncodingUtils.getString(data, "UNICODE");
        try
        {
            // 写入文件描述
            fos.write("\uFEFF".getBytes("UTF-8"));// 加入兼容文本头
            // 写内容
            fos.write(content.getBytes("UTF-8"));
        }
        catch (IOException e)
        {
            DebugLog.logError(e.toString());
            return;
        }
        // 关闭
        try
        {
            fos.close();

            DebugLog.logInfo("initCfgINI--->服务器配置文件下载完成!");

            // Clearing the cache lets the next getTradeCfg call reload; on the getTradeConfigure
            // path, the saved file is then used when its ver compares greater.
            mTradeIniFile = null;
        }
        catch (IOException e)
        {
            DebugLog.logError(e.toString());
        }
    }

    /**
     * Once initRealm has run, the stored manager is returned; before that, each call constructs a
     * new DictDataManager from the same three parts.
     */
    public DictDataManager getDataManager() {
        if (dataManager == null) {
            return new DictDataManager(new NetHq105Sink(),
                    new SharedPrefDictStore(mContext),
                    new RealmStockDictStore()
            );
        }
        return dataManager;
    }

    public void initRealm(Context context) {
        PreferenceHelper instance = PreferenceHelper.getInstance(context);
        //初始化数据库
        Realm.init(context);
        RealmInspectorModulesProvider inspectorModules = RealmInspectorModulesProvider.builder(context).withDeleteIfMigrationNeeded(true).build();
        Stetho.initialize(Stetho.newInitializerBuilder(context)
                .enableDumpapp(
                        Stetho.defaultDumperPluginsProvider(context))
                .enableWebKitInspector(inspectorModules)
                .build());
        // Assigns dataManager, which getDataManager returns from then on.
        dataManager = new DictDataManager(new NetHq105Sink(), new SharedPrefDictStore(context), new RealmStockDictStore());
    }

    /**
     * Writes market plus code for each watchlist entry, each followed by a comma. Markets 1 and 2
     * get a leading zero, so market 1 with zqdm 123456 gives 01123456, and any other market is
     * appended as it is. An empty watchlist yields an empty string.
     */
    public String getZxCodeList() {
        StringBuilder codeList = new StringBuilder();
        for (ZxStockInfo zx : mZxStockInfos) {
            codeList.append(zx.market == 1 || zx.market == 2 ? "0" + zx.market : zx.market)
                    .append(zx.zqdm)
                    .append(",");
        }
        return codeList.toString();
    }

    /**
     * Hands both arguments on to AppInitializer.init2.
     */
    public void initSDKData(Context context, int type) {
        AppInitializer.init2(context, type);
    }

}
