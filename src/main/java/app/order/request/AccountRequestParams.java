/*
 * Holds the market and account codes for an account-level request, with fixed defaults.
 */
package app.order.request;

public class AccountRequestParams {
    public String marketCode = "9999";  // 市场代码
    public String accountCode = "012873"; // 账号代码
}
