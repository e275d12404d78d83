package com.sellalia.common.bean;

/** 资讯
 */
public class InformationBean {
    //总行数
    public int totalNum;
    //资讯ID
    public int id;
    //类别名称
    public String typeName = "";
    //资讯标题
    public String title = "";
    //资讯内容
    public String content = "";
    //日期
    public String date = "";
}
