/*
 * Base for presenters that attach to a lifecycle and receive MessageEvents from MessageDispatcher.
 * The lifecycle's create event registers the presenter with the dispatcher. Its destroy event
 * unregisters the presenter and drops the view. deliver routes each event by its channel to one of
 * five hook methods that subclasses override, and events are dropped while no view is set.
 */
package com.sellalia.common.basenew;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import hq.message.MessageDispatcher;
import hq.message.MessageEvent;

import com.sellalia.common.app.QlMobileApp;

import java.util.HashMap;
import java.util.Map;

public abstract class BasePresenterNew<V> implements LifecycleCallback<V> {
    public String className = null;
    public QlMobileApp app;
    /**
     * Holds the view under the key "view". clearView sets this map to null, after which getView
     * returns null and setView throws NullPointerException.
     */
    private Map<String, Object> dataMap = new HashMap<>();

    /**
     * With a null lifecycle no observer is added, so register and unregister must be called by
     * hand.
     */
    public BasePresenterNew(Lifecycle lifecycle) {
        bindLifecycle(lifecycle);
    }

    private void bindLifecycle(Lifecycle lifecycle) {
        className = getClass().getName();
        if (lifecycle != null) {
            lifecycle.addObserver(this);
        }
        app = QlMobileApp.getInstance();
    }

    public V getView() {
        // Unchecked cast; returns null before setView is called and after clearView.
        if (dataMap != null) return (V) dataMap.get("view");
        return null;
    }

    public void register() {
        MessageDispatcher.addCallback(this);
    }

    public void unregister() {
        clearView();
        MessageDispatcher.removeCallback(this);
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        register();
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        unregister();
    }

    public void setView(V view) {
        this.dataMap.put("view", view);
    }

    public void clearView() {
        if (dataMap != null) {
            dataMap.clear();
            dataMap = null;
        }
    }

    @Override
    public void deliver(MessageEvent message) {
        Object obj = message.payload;
        int arg1 = message.arg1;
        int arg2 = message.arg2;
        int pageId = message.pageId;
        int msgChn = message.channel;
        int msgTyp = message.type;
        // Events arriving before setView or after unregister are ignored.
        if (getView() == null) return;
        switch (msgChn) {
            case 1: {
                // Every hook lists arg2 before arg1, so overrides must read the parameters in that
                // order.
                onTypeOne(msgTyp, arg2, arg1, pageId, obj, message);
            }
            break;

            // Channels 2, 6 and 7 share onTypeTwo; channels not listed here are ignored.
            case 2:
            case 6:
            case 7: {
                onTypeTwo(msgTyp, arg2, arg1, pageId, obj, message);
            }
            break;

            case 3: {
                onTypeThree(msgTyp, arg2, arg1, pageId, obj, message);
            }
            break;

            case 4: {
                onTypeFour(msgTyp, arg2, arg1, pageId, obj, message);
            }
            break;

            case 5: {
                onTypeFive(msgTyp, arg2, arg1, pageId, obj, message);
            }
            break;

        }
    }

    /**
     * Each hook is empty by default, so a subclass overrides only the channels it needs.
     */
    public void onTypeOne(int msgTyp, int arg2, int arg1, int pageId, Object obj, MessageEvent message) {
    }

    public void onTypeTwo(int msgTyp, int arg2, int arg1, int pageId, Object obj, MessageEvent message) {
    }

    public void onTypeThree(int msgTyp, int arg2, int arg1, int pageId, Object obj, MessageEvent message) {
    }

    public void onTypeFour(int msgTyp, int arg2, int arg1, int pageId, Object obj, MessageEvent message) {
    }

    public void onTypeFive(int msgTyp, int arg2, int arg1, int pageId, Object obj, MessageEvent message) {
    }
}
