/*
 * Reads feature switches, the broker id, the login account type and service base addresses from
 * the app's INI file once, at construction, into fields that the getters return. Only the
 * account-analysis address is read lazily; every other value is fixed after loadPermissions runs.
 * Derived addresses are built by appending fixed paths or fragments to those base values.
 * Broker-specific login keys come from the trade configuration file and are filled only when qsId
 * is 13. Their getters turn the resulting null into an empty string.
 */
package com.sellalia.common.app;

import com.sellalia.utils.IniFile;

import com.sellalia.utils.StringUtils;

/**
 * 应用设置管理类
 * 读取INI配置文件中的设置
 */
public class AppSettings {
    /**
     * Source of both configuration files and of the broker id; kept so getAccountAnalyzeUrl can
     * read the INI file again later.
     */
    private QlMobileApp app;
    // 权限相关
    private boolean xianJiaChaiDan;
    private boolean shiJiaChaiDan;
    private boolean allFuDongYingKui;
    private boolean chiCangFuDongYingKui;
    private boolean defaultEntrustPrice;
    private boolean canExchangeBdToShengZheng;
    private boolean qqSdxEnabled;
    private boolean gpSdxEnabled;
    private boolean accountAnalyze;
    private boolean alterPrice;
    private boolean screenshotsDisabled;
    private boolean screensInPwdDisabled;

    // 显示控制
    private boolean showXiNaZiMu;
    private boolean guPiaoNewPageEnabled;
    private boolean guaranteeCalculator;
    private boolean netValueTip;
    private boolean quickSwitchLevel;
    private boolean riskTip;
    private boolean showSeptemberDemand;
    private boolean showSetAddEntrustNum;
    private boolean showBatchCancellation;
    private boolean showTrendAndSelfCode;
    private boolean showNewFiveAndDetail;
    private boolean showBdlPage;

    // 功能配置
    private int qsId;
    private String secureTestKey;
    private String secureTestOffset;
    private String simulationAppKey;
    private String simulationConfigAddress;
    private String futureRiskAssessment;
    private String stockRiskAssessment;

    // URL配置
    private String historyHqUrl;
    private String bdlUrl;
    private String qqBxyUrl;
    private String courseRecommendUrl;
    private String courseBroadcastUrl;
    private String simulationUrl;
    private String newsUrl;
    private String newsInfoHomeUrl;
    private String newsInfoListUrl;
    private String accountAnalyzeUrl = "";

    // 登录账号类型
    private int loginAccountType;

    public AppSettings(QlMobileApp app) {
        this.app = app;
        // Everything is loaded here, so later changes to the INI files are not seen by this
        // instance, except the account-analysis address.
        loadPermissions();
    }

    private void loadPermissions() {
        // iniConfig holds the switches and addresses; configure, the trade configuration, is
        // consulted only for the broker-specific keys further down.
        IniFile iniConfig = app.getQLMobileMIniFile();
        IniFile configure = app.getTradeConfigure();
        xianJiaChaiDan = iniConfig.getBoolean("Permissions", "IsXianJiaChaiDan", true);
        shiJiaChaiDan = iniConfig.getBoolean("Permissions", "IsShiJIaChaiDan", true);
        allFuDongYingKui = iniConfig.getBoolean("Permissions", "allFuDongYingKui", true);
        chiCangFuDongYingKui = iniConfig.getBoolean("Permissions", "chiCangFuDongYingKui", true);
        // A missing key gives account type 2.
        loginAccountType = iniConfig.getInt("Permissions", "LoginAccountType", 2);
        qqSdxEnabled = iniConfig.getBoolean("Permissions","IsQqSdxEnable",true);
        gpSdxEnabled = iniConfig.getBoolean("Permissions","IsGpSdxEnable",true);
        showXiNaZiMu = iniConfig.getBoolean("Permissions","IsShowXiNaZiMu",false);

        // Unlike its neighbours, this flag sits in its own section under the key enable, so moving
        // it into Permissions would stop it being read.
        guPiaoNewPageEnabled = iniConfig.getBoolean("IsShowGuPiaoNewPage", "enable", false);//股票新页面是否开启
        defaultEntrustPrice = iniConfig.getBoolean("Permissions","IsEntrustDefaultPrice",true);//委托默认价格
        qsId = app.getQSIDFromMIniFile();//券商id

        // The INI keys enable screenshots, so the stored flags are negated: a missing key defaults
        // to true and yields disabled = false.
        screenshotsDisabled = !iniConfig.getBoolean("Permissions", "isScreenshots", true);
        screensInPwdDisabled = !iniConfig.getBoolean("Permissions", "isScreensInPwdPage", true);
        guaranteeCalculator = iniConfig.getBoolean("Permissions","保证金计算器",false);
        netValueTip = iniConfig.getBoolean("Permissions","T行报价净仓提示",false);
        quickSwitchLevel = iniConfig.getBoolean("Permissions","快速切换上下两档",false);
        riskTip = iniConfig.getBoolean("Permissions","风险提示框",false);
        accountAnalyze = iniConfig.getBoolean("Permissions","switchOfAccountAnalyze",false);//账户分析

        // 加载URL配置
        historyHqUrl = iniConfig.getValue("HttpIp_HistoryHq", "baseurl", "");
        bdlUrl = iniConfig.getValue("HttpIp_bdlpage", "baseurl", "");
        qqBxyUrl = iniConfig.getValue("HttpIp_QQBXY", "baseurl", "");
        // Paths are appended with no separator, so the base value must already end the way each
        // suffix expects. With an empty base, the result is only the path or query text itself.
        courseRecommendUrl = qqBxyUrl + "option-school/course/recommend";
        courseBroadcastUrl = qqBxyUrl + "CourseBroadcasting?app=1&hashid=";
        simulationUrl = qqBxyUrl + "?app=1&simulation=true";
        newsUrl = iniConfig.getValue("HttpIp_news","baseurl","");
        newsInfoHomeUrl = newsUrl + "#/infoHome";
        newsInfoListUrl = newsUrl + "#/infoNewsList";
        // 特定券商配置
        if (qsId == 13) {
            secureTestKey = configure.getValue("login", "安信测试加密密钥", "");
            secureTestOffset = configure.getValue("login", "安信测试加密偏移", "");
            futureRiskAssessment = configure.getValue("login", "安信模拟期权风险评测", "");
            stockRiskAssessment = configure.getValue("login", "安信模拟股票风险评测", "");
            simulationAppKey = configure.getValue("login", "安信-博睿SDK模拟AppKey", "");
            simulationConfigAddress = configure.getValue("login", "安信-博睿SDK模拟configadress", "");
        }
        // All SeptemberDemand switches default to off when their key is absent.
        showSeptemberDemand = iniConfig.getBoolean("SeptemberDemand", "IsShowSeptemberDemand", false);
        showSetAddEntrustNum = iniConfig.getBoolean("SeptemberDemand", "IsShowSetAddEntrustNun", false);
        showBatchCancellation = iniConfig.getBoolean("SeptemberDemand", "IsShowBatchCancellation", false);
        canExchangeBdToShengZheng = iniConfig.getBoolean("SeptemberDemand", "IsCanExchangeForBdToShengZhengMarket", false);
        showTrendAndSelfCode = iniConfig.getBoolean("SeptemberDemand", "IsShowTrendAndSelfCodeInOrder", false);
        showNewFiveAndDetail = iniConfig.getBoolean("SeptemberDemand", "IsShowNewFiveAndDetail", false);

        showBdlPage = iniConfig.getBoolean("SeptemberDemand", "IsShowBDLPage", false);
        alterPrice = iniConfig.getBoolean("SeptemberDemand", "switchOfAlterPrice", false);
    }

    public boolean getShiJiaChaiDan() {
        return shiJiaChaiDan;
    }

    public boolean getShowBdlPage() {
        return showBdlPage;
    }

    public boolean getShowBatchCancellation() {
        return showBatchCancellation;
    }

    public boolean getGuaranteeCalculator() {
        return guaranteeCalculator;
    }

    public boolean getGuPiaoNewPageEnabled() {
        return guPiaoNewPageEnabled;
    }

    public boolean getNetValueTip() {
        return netValueTip;
    }

    public boolean getShowNewFiveAndDetail() {
        return showNewFiveAndDetail;
    }

    public boolean getQuickSwitchLevel() {
        return quickSwitchLevel;
    }

    public boolean getRiskTip() {
        return riskTip;
    }

    public boolean getShowSeptemberDemand() {
        return showSeptemberDemand;
    }

    public boolean getShowSetAddEntrustNum() {
        return showSetAddEntrustNum;
    }

    public boolean getShowTrendAndSelfCode() {
        return showTrendAndSelfCode;
    }

    public boolean getShowXiNaZiMu() {
        return showXiNaZiMu;
    }

    public boolean getXianJiaChaiDan() {
        return xianJiaChaiDan;
    }

    public String getAccountAnalyzeUrl() {
        // Reads the address on first use. The field starts empty and only the INI value replaces
        // it, so an absent key leaves it empty and the file is read again on every call.
        if (accountAnalyzeUrl.isEmpty()){
            accountAnalyzeUrl = app.getQLMobileMIniFile().getValue("HttpIp_AccountAnalyze", "baseurl", "");
        }
        return accountAnalyzeUrl;
    }

    public String getStockRiskAssessment() {
        // Null when qsId was not 13, reported as an empty string.
        return stockRiskAssessment == null ? "" : stockRiskAssessment;
    }

    public String getHistoryHqUrl() {
        return historyHqUrl;
    }

    public String getNewsInfoHomeUrl() {
        return newsInfoHomeUrl;
    }

    public String getNewsInfoListUrl() {
        return newsInfoListUrl;
    }

    public String getBdlUrl() {
        return bdlUrl;
    }

    public String getCourseBroadcastUrl() {
        return courseBroadcastUrl;
    }

    public String getSimulationUrl() {
        return simulationUrl;
    }

    public String getCourseRecommendUrl() {
        return courseRecommendUrl;
    }

    /**
     * The home page posts its video-list request to the option school's base address.
     */
    public String getVideoListUrl() {
        return qqBxyUrl;
    }

    /**
     * No key switches the Greeks off, so positions always get their Greeks from the quotes.
     */
    public boolean isShowGreeks() {
        return true;
    }

    public int getLoginAccountType() {
        return loginAccountType;
    }

    public String getFutureRiskAssessment() {
        return futureRiskAssessment == null ? "" : futureRiskAssessment;
    }

    public int getQsId() {
        return qsId;
    }

    public String getSimulationAppKey() {
        // StringUtils.isEmpty maps both null and an empty value to the same empty string.
        return StringUtils.isEmpty(simulationAppKey) ? "" : simulationAppKey;
    }

    public String getSimulationConfigAddress() {
        return StringUtils.isEmpty(simulationConfigAddress) ? "" : simulationConfigAddress;
    }

    public String getSecureTestKey() {
        return secureTestKey == null ? "" : secureTestKey;
    }

    public String getSecureTestOffset() {
        return secureTestOffset == null ? "" : secureTestOffset;
    }

    public boolean getAllFuDongYingKui() {
        return allFuDongYingKui;
    }

    public boolean getCanExchangeBdToShengZheng() {
        return canExchangeBdToShengZheng;
    }

    public boolean getChiCangFuDongYingKui() {
        return chiCangFuDongYingKui;
    }

    public boolean getDefaultEntrustPrice() {
        return defaultEntrustPrice;
    }

    public boolean getGpSdxEnabled() {
        return gpSdxEnabled;
    }

    public boolean getAccountAnalyze() {
        return accountAnalyze;
    }

    public boolean getAlterPrice() {
        return alterPrice;
    }

    public boolean getQqSdxEnabled() {
        return qqSdxEnabled;
    }

    public boolean getScreensInPwdDisabled() {
        return screensInPwdDisabled;
    }

    public boolean getScreenshotsDisabled() {
        return screenshotsDisabled;
    }
}
