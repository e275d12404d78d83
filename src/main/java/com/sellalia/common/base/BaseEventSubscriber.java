/*
 * Forwards MessageParams events from the default EventBus to two abstract handlers that subclasses
 * implement. A subclass registers through registerOnce or registerEventBus, and each posted
 * MessageParams then reaches onEvent on the main thread. onEvent unpacks the fields and calls
 * handleEvent before handleEventDetail.
 */
package com.sellalia.common.base;

import com.sellalia.utils.DebugLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseEventSubscriber {
    private static final String TAG = "c";
    /**
     * Set only by registerOnce, so once registerOnce has registered this instance it will not
     * register it again, even after unregisterEventBus.
     */
    private boolean registered = false;

    public abstract void handleEvent(int type, int arg1, int arg2, Object obj);
    public abstract void handleEventDetail(int type, int arg1, int arg2, int arg3, Object obj);

    public void registerOnce() {
        try {
            // Both the bus check and the flag must be false, so a registration made through
            // registerEventBus also stops this from registering twice.
            if (!EventBus.getDefault().isRegistered(this) && !registered) {
                EventBus.getDefault().register(this);
                registered = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void registerEventBus() {
        try {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unregisterEventBus() {
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageParams params) {
        int type = params.getWhat();
        int arg1 = params.getArg1();
        int arg2 = params.getArg2();
        Object obj = params.getObj();
        int arg3 = params.getArg3();
        DebugLog.logInfo(TAG, "onEvent--->type:" + type + "--->[" + arg1 + "," + arg2 + "]");
        handleEvent(type, arg1, arg3, obj);
        // handleEventDetail receives all three int arguments in the order they were posted.
        handleEventDetail(type, arg1, arg2, arg3, obj);
    }
}
