package com.sellalia.common.bean;

/**
 * Leg fields come in pairs: the numbered ones hold codes and the N variants hold their labels.
 */
public class ZuHeCelueType {
    public String comboCode;    //组合代码
    public String comboName;    //组合名称

    public int legCount;    //腿数（两条腿或者三条腿）
    public int exchangeNum;        // 券换数
    public String exchangeName; //换券名称描述
    /**
     * 1 is a call and 2 is a put.
     */
    public int legRightNo1;        //第1腿，要买权还是要卖权：1，买权；2，卖权
    public String legTypeN1;    //第1腿，要买权还是要卖权：1，买权；2，卖权
    public String legType1;        //第1腿品种，当月当季等 0,表示当月 1,表示下月 2,表示当季 3，表示下季  4,表示跨季
    /**
     * 1 is sell and 0 is buy; note this is the opposite of the common order.
     */
    public String legDirectN1;    //第1腿买卖方向：1，卖；0，买
    public String legDirect1;    //第1腿买卖方向：1，卖；0，买
    public int legAmount1;        //第1腿保证金

    public int legRightNo2;        //第2腿，要买权还是要卖权：1，买权；2，卖权
    public String legTypeN2;    //第2腿，要买权还是要卖权：1，买权；2，卖权
    public String legType2;        //第2腿品种，当月当季等 0,表示当月 1,表示下月 2,表示当季 3，表示下季  4,表示跨季
    public String legDirectN2;    //第2腿买卖方向：1，卖；0，买
    public String legDirect2;    //第2腿买卖方向：1，卖；0，买
    public int legAmount2;        //第2腿保证金

    /**
     * A comma-separated list of checks that must match across the legs.
     */
    public String sameObjectType;    //"1\,2\,3\,4\" 被校验字段相同，1，标的相同; 2，权利类型（认购认沽）相同; 3，行权价格相同; 4，行权方式相同;
    public String sameObjectName;    //1，标的名称相同
    public String sameEndDateType;    //"1\,2\" 被校验字段相同，1，结束日期相同; 2，结束日期品种相同;
    public String sameEndDateName;    //1，结束日期相同
    public String sameUnitType;    //1，数量相同
    public String sameUnitName;    //1，数量相同

    public String nearExpireDays;    //'最近n个交易日内到期’

    public ZuHeCelueType(String comboCode, String comboName) {
        this.comboCode = comboCode;
        this.comboName = comboName;
    }

    public ZuHeCelueType() {

    }
}
