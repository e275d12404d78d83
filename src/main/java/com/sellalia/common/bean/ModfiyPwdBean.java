/*
 * Password-change request on TradeBaseBean; pwdType starts at 1, both passwords null.
 */
package com.sellalia.common.bean;

public class ModfiyPwdBean extends TradeBaseBean {

    public int pwdType = 1; // 密码类型
    public String pwd; // 旧密码
    public String newPwd; // 新密码
}
