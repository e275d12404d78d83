/*
 * Cancel request carrying the market and account codes plus two order identifiers.
 */
package app.order.request;

public class CancelRequestParams {

    public String marketCode = "9999";  // 市场代码
    public String accountCode = "012873"; // 账号代码

    public String value;    // 委托流水号
    public String name;     // 合同编号
}
