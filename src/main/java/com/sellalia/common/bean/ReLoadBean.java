/*
 * Carries one int offset, set through the constructor.
 */
package com.sellalia.common.bean;

/**
 * 用于刷新BGProgressDialog大小 尽量放在分页的目录里面
 */
public class ReLoadBean {
    public int offset;

    public ReLoadBean(int offset) {
        this.offset = offset;
    }
}
