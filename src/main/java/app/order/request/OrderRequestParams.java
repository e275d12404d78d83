/*
 * Order request: inherits the market and account codes and adds the stock, price and quantity
 * texts.
 */
package app.order.request;

public class OrderRequestParams extends BaseRequestParams {
    public String stockCode;  // 证券代码
    public String orderNo;  // 合同代码
    public String stockName;  // 证券名称
    public String price;      // 委托价格
    public String quantity;   // 委托数量
}
