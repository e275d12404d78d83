/*
 * Parameter set for order and trade queries, adding paging, date range and display switches to the
 * inherited market and account codes.
 */
package app.order.request;

/**
 * 查询类当日委托、历史委托、当日成交、历史成交请求参数
 */
public class QueryRequestParams extends BaseRequestParams {
    public String accountNo;

    public String branchCode = "012873";        // 分支代码
    public String beginDate;                    // 起始日期
    public String endDate;                      // 结束日期
    /**
     * pageIndex and pageSize have no initializer, so both stay 0 unless the caller sets them.
     */
    public int pageIndex;
    public int pageSize;
    public int sortType = 1;                    // 排序方式
    public int queryType = 3;                      // 查询类别
    public int orderType = 2;                      // 委托方式
    public int timeType = 3;                    // 时间类型
    public int showHistory = 1;                 // 是否同时显示历史记录
    public int showCancelled = 1;               // 显示撤单(1:显示、0:不显示)
    public int showDetail = 1;                  // 显示成交明细(1:显示、0:不显示)
    public int direction = 0;                   // 转向
    public int flag = 0;
}
