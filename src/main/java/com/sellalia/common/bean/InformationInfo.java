package com.sellalia.common.bean;

/** 资讯请求
 */
public class InformationInfo {
    //起始位置
    public int start;
    //请求数量
    public int requestNum;
    //资讯ID
    public int informationId;
    //券商代码
    public int qsdm;
}
