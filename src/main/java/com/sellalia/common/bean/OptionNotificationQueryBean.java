/*
 * Serializable query parameters: a notification type byte, a 40-character SHA1 string, and short
 * start and amount fields with defaults 0 and 5.
 */
package com.sellalia.common.bean;

import java.io.Serializable;

/**
 * 期权通知查询参数
 */
public class OptionNotificationQueryBean implements Serializable {

    public static final long serialVersionUID = 1L;
    public byte notificationType = 0x00;
    public String notificationTypeSHA1 = "0000000000000000000000000000000000000000";
    /**
     * 查询起始位置
     */
    public short start = 0;

    /**
     * 查询数量
     */
    public short amount = 5;

}
