/*
 * Request parameters for a paged stock query: code, market, count, sort flag and start offset.
 */
package com.sellalia.common.bean;

public class StockPos extends StockBaseBean {
    public String zqdm = "";
    public int market = 0;
    public int num;//请求个数
    public int flag = 0;//排序方式
    public int start;//起始位置
}
