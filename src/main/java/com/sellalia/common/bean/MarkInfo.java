package com.sellalia.common.bean;

/**
 * All fields are strings, including the score, so any numeric use needs parsing by the caller.
 */
public class MarkInfo {
    public String answer;
    public String retinfo_title;  // 标题
    public String retinfo;  //具体信息
    public String tipInfo; // 用于答题时的输入错误的提示信息
    public String surveyscore;  // 风险测评评分
    public String tworetinfo; // 新风险评测有此字段 分两行显示
    public String riskmark; // 风险类别
    public String dictentryname; // 风险类别名称(新风测)
}
