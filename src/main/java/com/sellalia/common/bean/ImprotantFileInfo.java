package com.sellalia.common.bean;

/**
 * 重要文件
 */

public class ImprotantFileInfo {
    /**
     * Allowed values are 0, 1 and 2.
     */
    public int fileType;  //0:服务协议  1:风险揭示  2:用户手册信息
    public String fileName;
}
