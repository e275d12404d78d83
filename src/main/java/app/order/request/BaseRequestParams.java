/*
 * Base request holding the market and account codes, with fixed defaults.
 */
package app.order.request;

public class BaseRequestParams {
    public String marketCode = "9999";  // 市场代码
    public String accountCode = "012873"; // 账号代码
}
