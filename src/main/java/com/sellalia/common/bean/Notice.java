/*
 * Record persisted through LitePal's DataSupport, which maps each private field to a column by
 * name, so renaming a field changes the stored column. Every field has a plain getter and setter
 * with no checks or conversions. The field names, including the capitalized Code, Data and Name,
 * match the keys in the sample record above.
 */
package com.sellalia.common.bean;

import org.litepal.crud.DataSupport;

public class Notice extends DataSupport {

    /**
     * Code : 40004636
     * cq : 1
     * cqData : 20180905
     * Data : 20180905
     * dq : 0
     * Name : 期权代码
     * noterday : 0.8
     * tp : 0
     * xg : 0
     * xq : 0
     * yesterday : 0.8
     */

    private String Code;
    private int cq;
    /**
     * cqData and Data are Strings although the sample shows only digits, so any date comparison
     * needs parsing first.
     */
    private String cqData;
    private String Data;
    private int dq;
    private String Name;
    /**
     * noterday and yesterday are doubles because the sample values are fractional.
     */
    private double noterday;
    private int tp;
    private int xg;
    private int xq;
    private double yesterday;

    public String getCode() {
        return Code;
    }

    /**
     * The parameter shares the field's name, so this.Code is required; without it the assignment
     * would hit the parameter and leave the field unchanged.
     */
    public void setCode(String Code) {
        this.Code = Code;
    }

    public int getCq() {
        return cq;
    }

    public void setCq(int cq) {
        this.cq = cq;
    }

    public String getCqData() {
        return cqData;
    }

    public void setCqData(String cqData) {
        this.cqData = cqData;
    }

    public String getData() {
        return Data;
    }

    public void setData(String Data) {
        this.Data = Data;
    }

    public int getDq() {
        return dq;
    }

    public void setDq(int dq) {
        this.dq = dq;
    }

    public String getName() {
        return Name;
    }

    public void setName(String Name) {
        this.Name = Name;
    }

    public double getNoterday() {
        return noterday;
    }

    public void setNoterday(double noterday) {
        this.noterday = noterday;
    }

    public int getTp() {
        return tp;
    }

    public void setTp(int tp) {
        this.tp = tp;
    }

    public int getXg() {
        return xg;
    }

    public void setXg(int xg) {
        this.xg = xg;
    }

    public int getXq() {
        return xq;
    }

    public void setXq(int xq) {
        this.xq = xq;
    }

    public double getYesterday() {
        return yesterday;
    }

    public void setYesterday(double yesterday) {
        this.yesterday = yesterday;
    }
}
