/*
 * Serializable base for request beans, holding category and subcategory codes, the fund account,
 * two passwords and a remark. Each String getter turns null into "", so a caller gets an empty
 * string rather than null. The int getters return the raw value, which defaults to 0.
 */
package com.sellalia.common.bean;

import java.io.Serializable;

public class BaseBean implements Serializable {

    // 种类
    public int mianType;

    // 子类
    public int childType;

    // 帐号
    public String zjzh;

    // 密码
    public String Pwd;

    // 交易密码
    public String tradePwd;

    // 备注
    public String bz;

    public void setMianType(int mianType) {
        this.mianType = mianType;
    }

    public void setChildType(int childType) {
        this.childType = childType;
    }

    public void setZjzh(String zjzh){
        this.zjzh = zjzh;
    }

    public void setPwd(String pwd) {
        Pwd = pwd;
    }

    public void setTradePwd(String tradePassword) {
        tradePwd = tradePassword;
    }

    public void setBz(String bz) {
        this.bz = bz;
    }

    public int getMianType() {
        return mianType;
    }

    public int getChildType() {
        return childType;
    }

    /**
     * Reading the public field directly skips this check and can still see null.
     */
    public String getZjzh() {
        if(zjzh == null)
            return "";
        return zjzh;
    }

    public String getPwd() {
        if(Pwd == null)
            return "";
        return Pwd;
    }

    public String getTradePwd() {
        if(tradePwd == null)
            return "";
        return tradePwd;
    }

    public String getBz() {
        if(bz == null)
            return "";
        return bz;
    }
}
