/*
 * Carries a message code, three integer arguments, a payload object and an optional Message, all
 * set once through a constructor or the Builder and read back through getters. There are no
 * setters, so values are fixed after construction. Only the six-argument constructor fills the
 * Message; the other two constructors leave it null.
 */
package com.sellalia.common.base;

import android.os.Message;

public class MessageParams {
    private int what;
    private int arg1;
    private int arg2;
    private int arg3;
    private Object obj;
    private Message message;


    public MessageParams(int what, int arg1, int arg2, int arg3, Object obj) {

        this.what = what;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
        this.obj = obj;
    }

    public MessageParams(int what, int arg1, int arg2, int arg3, Object obj, Message msg) {

        this.what = what;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
        this.obj = obj;
        this.message = msg;
    }

    public int getArg3() {
        return arg3;
    }

    public int getArg2() {
        return arg2;
    }

    public Message getMessage() {
        return message;
    }

    public Object getObj() {
        return obj;
    }

    public int getArg1() {
        return arg1;
    }

    public int getWhat() {
        return what;
    }

    /**
     * Copies the five values from the Builder. A Builder has no Message field, so getMessage
     * returns null for objects made this way.
     */
    public MessageParams(Builder builder) {
        what = builder.what;
        arg1 = builder.arg1;
        arg2 = builder.arg2;
        arg3 = builder.arg3;
        obj = builder.obj;
    }

    /**
     * Any value not set stays 0, or null for obj. Each setter returns the same Builder, so calls
     * can be chained before build().
     */
    public static class Builder {
        private int what;
        private int arg1;
        private int arg2;
        private int arg3;
        private Object obj;

        public Builder setArg3(int arg3) {
            this.arg3 = arg3;
            return this;
        }

        public Builder setArg2(int arg2) {
            this.arg2 = arg2;
            return this;
        }

        public Builder setArg1(int arg1) {
            this.arg1 = arg1;
            return this;
        }

        public Builder setWhat(int what) {
            this.what = what;
            return this;
        }

        public Builder setObj(Object obj) {
            this.obj = obj;
            return this;
        }

        public MessageParams build() {
            return new MessageParams(this);
        }
    }
}
