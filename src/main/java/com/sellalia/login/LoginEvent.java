/*
 * Event with an integer type and an optional extra, fixed at construction; QLLoginForAllActivity
 * posts it on the EventBus when its screen closes.
 */
package com.sellalia.login;

public class LoginEvent {
    private int type = 0;
    private int extra;

    public  LoginEvent(int type){
        this.type = type;
    }

    public LoginEvent(int type,int extra) {
        this.type = type;
        this.extra = extra;
    }

    public int getExtra() {
        return extra;
    }

    public int getType() {
        return type;
    }
}
