/*
 * Serializable holder for one row of a statistics table: a type label and three value strings
 * (renGu, renGou, all), each paired with int background and text-color values, plus a row height.
 * The string getters return "" in place of null, so callers can bind text without null checks. The
 * int fields stay 0 until set, and the setters store whatever they are given.
 */
package com.sellalia.statistics.bean;

import java.io.Serializable;

public class StatisticsItemData implements Serializable{

    private String type;

    /**
     * Column texts. Each getter turns a null into "", so an unset column shows as empty text
     * rather than failing.
     */
    private String renGuValue;
    private String renGouValue;
    private String allValue;

    /**
     * Background ints for the three columns and the type cell. Nothing checks them, and each stays
     * 0 until its setter runs.
     */
    private int bgRenGu;
    private int bgRenGou;
    private int bgAll;
    private int bgType;


    private int textColorRenGu;
    private int textColorRenGou;
    private int textColorAll;
    private int textColorType;

    /**
     * Row height as a plain int. Units are whatever the caller uses, and 0 until set.
     */
    private int height;

    public String getAllValue() {
        return allValue == null ? "" : allValue;
    }

    public int getBgAll() {
        return bgAll;
    }

    public int getBgRenGou() {
        return bgRenGou;
    }

    public int getBgRenGu() {
        return bgRenGu;
    }

    public int getBgType() {
        return bgType;
    }

    public int getHeight() {
        return height;
    }

    public String getRenGouValue() {
        return renGouValue == null ? "" : renGouValue;
    }

    public String getRenGuValue() {
        return renGuValue == null ? "" : renGuValue;
    }

    public int getTextColorAll() {
        return textColorAll;
    }

    public int getTextColorRenGou() {
        return textColorRenGou;
    }

    public int getTextColorRenGu() {
        return textColorRenGu;
    }

    public int getTextColorType() {
        return textColorType;
    }

    public String getType() {
        return type == null ? "" : type;
    }

    public void setAllValue(String allValue) {
        this.allValue = allValue;
    }

    public void setBgAll(int bgAll) {
        this.bgAll = bgAll;
    }

    public void setBgRenGou(int bgRenGou) {
        this.bgRenGou = bgRenGou;
    }

    public void setBgRenGu(int bgRenGu) {
        this.bgRenGu = bgRenGu;
    }

    public void setBgType(int bgType) {
        this.bgType = bgType;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setRenGouValue(String renGouValue) {
        this.renGouValue = renGouValue;
    }

    public void setRenGuValue(String renGuValue) {
        this.renGuValue = renGuValue;
    }

    public void setTextColorAll(int textColorAll) {
        this.textColorAll = textColorAll;
    }

    public void setTextColorRenGou(int textColorRenGou) {
        this.textColorRenGou = textColorRenGou;
    }

    public void setTextColorRenGu(int textColorRenGu) {
        this.textColorRenGu = textColorRenGu;
    }

    public void setTextColorType(int textColorType) {
        this.textColorType = textColorType;
    }

    public void setType(String type) {
        this.type = type;
    }
}
