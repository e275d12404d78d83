/*
 * Pairs an int resource id with a label, both set in the constructor.
 */
package com.sellalia.common.bean;

public class ImgInfo {
    public int resId;
    public String label;

    public ImgInfo(int resId, String label) {
        this.resId = resId;
        this.label = label;
    }
}
