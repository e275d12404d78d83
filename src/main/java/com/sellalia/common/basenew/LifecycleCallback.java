/*
 * Lifecycle observer contract: implementers are told when the owner is created and destroyed
 * through the annotated methods, and receive MessageEvent objects through deliver.
 */
package com.sellalia.common.basenew;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import hq.message.MessageEvent;

/**
 * 绑定Activity生命周期的回调接口
 */
public interface LifecycleCallback<V> extends LifecycleObserver {
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    void onCreate(LifecycleOwner owner);

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void onDestroy(LifecycleOwner owner);


    void deliver(MessageEvent pMes);
}
