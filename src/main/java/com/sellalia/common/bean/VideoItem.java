/*
 * Models a response made of a code, a message and a list of video entries.
 */
package com.sellalia.common.bean;

import java.util.List;

public class VideoItem {

    public String code;
    public String msg;
    public List<DataBean> data;

    /**
     * A single video entry: cover, title, duration, read count and flags.
     */
    public static class DataBean {

        public String cover;
        public int difflevel;
        public int duration;
        public int id;
        public int ispaid;
        public int orderno;
        public String readcnt;
        public String title;
    }
}
