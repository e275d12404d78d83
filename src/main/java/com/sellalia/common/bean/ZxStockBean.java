package com.sellalia.common.bean;

/**
 * Watchlist sync request. The date, time and version defaults identify the client's starting data
 * version and should be updated with the stored values.
 */
public class ZxStockBean {
    /**
     * actionType I 0，查询，返回当前服务器版本的自选股数据，I 2，服务器端更新自选股数据
     *  E B  C user表中的username
     *  I  0   C 上一次用户变动自选股操作更新自选版本的日期，yyyyMMdd格式
     *    I  0  C    上一次用户变动自选股操作更新自选的时间，HHmmss格式
     *    E B E 用户客户端版本号
     *    I  0   C    客户端平台信息，目前用 0 表示 android ，1 表示 ios
     *     I   0   C    客户端产品信息
     *     E B E 缺省值
     */
    public int actionType = 2;//0为查,2为增
    public String username ="";
    /**
     * Formatted as yyyyMMdd.
     */
    public int date =20150720;  //服务器版本的自选股修改日期
    /**
     * Formatted as HHmmss, so 131400 means 13:14:00.
     */
    public int time =131400;       //服务器版本的自选股修改时间，时分秒格式
    public
    String version= "V1.29 B001(20150720)";
    public int platform = 0;    //0为安卓
    public  int product =0;     //客户端产品信息
    public String qsdm_4X="";            //    券商代码  产品版本‘4X’-2049   对应的券商代码，各家券商唯一。

    public String codeList;
}
