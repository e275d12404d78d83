package com.sellalia.common.bean;

import java.io.Serializable;

/**
 * Plain quote holder filled field by field from market data, with no validation. Prices are ints
 * scaled as the field comments describe, so convert them before display.
 */
public class StockInfo implements Comparable<StockInfo> {

    /**
     * 证券代码
     */
    public String zqdm;
    /**
     * 证券名称
     */
    public String zqmc;
    
    public String zqmc_w;
    
    public String zqmc_qq;

    public byte ccXz;//持仓限制
    public char isHighlightShow;//0-不显示高亮显示小图标 1-显示高亮显示小图标 2-不显示，且高亮显示涨跌背景色
    /**
     * 证券种类 0-全部A股; 1-上证A,; 2-上证B股; 3-深证A股; 4-深证B股; 5-沪基; 6-深基; 7-封基; 8-上证债; 9-深证债; 10-中小企业; 11-创业板; 12-三板A;13-三板B; 14-权证; 15-板块; 16-指数; 17-上海期权
     * 18-深圳期权; 19-中金期权; 20-阿尔法; 21-贵金属
     */
    public byte zqlb;
    public long npzl;
    public long wpzl;
    public long zrcc;
    public long cc;
    /**
     * 证券市场 0深证 1上证 2香港
     */
    public byte market;

    /**
     * 昨日收盘价
     */
    public int yesterday;

    /**
     * 今天开盘价 万分之一/分的浮点数
     */
    public int open;
    /**
     * 当前价 万分之一/分的浮点数
     */
    public int now;
    /**
     * 新当前价 用来涨跌标记,需随时间更新还原
     */
    public double titleNow = 0.0;
    /**
     * 当日最高价 万分之一/分的浮点数
     */
    public int high;
    /**
     * 当日最低价 万分之一/分的浮点数
     */
    public int low;
    public int upprice;
    public int downprice;
    /**
     * 成交数量
     */
    public long volume;
    /**
     * 成交额 元的浮点数(部分老的协议可能是以万为单位)
     */
    public long amount;

    public long ltgb;
    /**
     * 内盘（卖盘的成交量）
     */
    public long buyVol;
    /**
     * 外盘（买盘的成交量）
     */
    public long sellVol;

    /**
     * 买价 万分之一/分的浮点数
     */
    public int[] buyprice = new int[5];
    /**
     * 买量
     */
    public long[] buyvolume = new long[5];
    /**
     * 卖价 万分之一/分的浮点数
     */
    public int[] sellprice = new int[5];
    public long[] sellvolume = new long[5];

    public int llPrice;//主卖量1价（IF合约中，表示 主力合约的预估价格，沪深为0）

    public long realvol;// 实时成交量
    public long ltsz;//流通市值（元）


    /**
     * 主买量1价（IF合约中，表示 流入资金）
     */
    public long[] flowIn = new long[4];
    /**
     * 主卖量1价（IF合约中，表示 流出资金）
     */
    public long[] flowOut = new long[4];

    public long[] flowDiff = new long[4];

    /**
     * 均价
     */
    public int average;

    /**
     * 换手率（万分之一的浮点数），合约乘数（IO和IH合约有）
     */
    public int hsl;

    public int hqdate;//行情日期
    public int hqtime;//行情时间
    public long phBuyNum;
    public long phSellNum;
    public int phcjj;

    public double qqb_lsbdl;//量涨比
    public int wb;
    public int lb;

    public int jrjsj;

    public int zd;//涨跌
    public int zsgg;
    public char cybStatus;
    public char kcbStatus;

    /**
     * Created eagerly so the weighted fields can be written without a null check.
     */
    public PHWeighed mPHWeighed = new PHWeighed();

    public int timeValue;//时间值

    // 微价差和虚实度
    public int xsd;
    public char priceDiff;// 微笑价格档位 --- 为微笑价格档位表中的下标 不是实际价格
    // END 微价差和虚实度

    // 额度参数
    public int qrd;
    public int sell;
    public int buy;
    // END 额度参数

    /**
     * 涨幅
     */
    public int zf;
    public int zf5;
    public int amplitude;
    /**
     * 封基净值
     */
    public int jjjz;

    public int minuteCount;

    public int ssdate;

    public Short VOLUNIT; //交易单位

    public float kphl;//卖价/买价
    public float kphe;//卖盘一到五档，买盘一到五档的金额的平均值的比值 除以卖盘一到五档的金额的平均值 乘以 100；
    public double phe;//成交额的平均值的比值 除以成交额  乘以 100；
    public long phl;//成交量的平均值的比值 除以成交量 乘以 100；
    public int timeNum;

    public int ZRJSJ;
    public int Delta;
    public int Gamma;
    public int Theta;
    public int Vega;
    public int Rho;

    public byte tp;
    public byte nwpFlag;//新股判断
    public byte ldflag;//敲门砖

    public int dqDate;//到期日期
    public byte dq;//到期日期1-10位

    public int index_up;//一般是 红色
    public int index_down;//一般是绿色
    public int index_same;

    public long zgb;
    public long zzcgb;

    public long zsz;
    public String status;

    //分钟走势数据数组获取的起止时间
    public String[] startTime;
    public String[] endTime;
    public int startTimeInt;
    public int endTimeInt;

    //判断是不是选中的股票
    public boolean isCurrentSelect = false;

    public int sj;//上间

    public int yjl;//溢折率

    public long KC;
    public long PC;
    public byte cq;
    public byte xg;
    public byte xsws;
    public byte priceTimes;
    public int gg;
    public int hyNumber;
    public int inValue;
    public int mj;
    public int mnjz;
    public int pageId;
    public int stockType;
    public int syl;
    public int unit;
    public int yb;
    public int zxj;

    public StockInfo() {

    }

    public String getZqdm() {
        return zqdm;
    }

    @Override
    public String toString() {
        // Prints zqmc_qq, not zqmc, as the name.
        return "证券代码:" + zqdm + "证券名称:" + zqmc_qq;
    }

    @Override
    public int compareTo(StockInfo o) {
        // Orders by numeric code, so "000001" and "1" compare equal. Both codes must hold only
        // digits, or Integer.parseInt throws NumberFormatException; a null code throws as well.
        return Integer.parseInt(zqdm) - Integer.parseInt(o.getZqdm());
    }

    /**
     * Sets only identity fields; every quote value keeps its Java default of zero, false or null.
     */
    public StockInfo(byte market, String zqdm, String zqmc) {
        this.market = market;
        this.zqdm = zqdm;
        this.zqmc = zqmc;
    }

    /**
     * Serializable on its own, while the enclosing StockInfo is not.
     */
    public static class PHWeighed implements Serializable{

        public long ulNewBP;//微笑高价挂单量
        public long ulWABP; //加权平均买价
        public int ulWARate;//委比
        public int ulWAPreCloseRate;//委差 最新价 - 昨收价
    }
}
