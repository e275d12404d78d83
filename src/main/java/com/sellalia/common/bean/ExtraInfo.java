/*
 * Holds a notification's custom title, target url and unique message id, each defaulting to an
 * empty string so toString never prints null for unset values; toString prints all three, quoted.
 */
package com.sellalia.common.bean;

public class ExtraInfo {
    public String notification_title = "";  // 自定义标题
    public String message_url = "";         // 跳转url
    public String message_id = "";          // 消息的唯一id

    @Override
    public String toString() {
        return "ExtraInfo{" +
                "notification_title='" + notification_title + '\'' +
                ", message_url='" + message_url + '\'' +
                ", message_id='" + message_id + '\'' +
                '}';
    }
}
