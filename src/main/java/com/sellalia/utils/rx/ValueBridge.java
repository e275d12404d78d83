/*
 * Reads a value from a ValueHolder on an RxJava IO thread and hands it back to the same holder's
 * setValue on the Android main thread. load wraps getValue in a one-item Flowable and routes it
 * through applySchedulers. It then subscribes with a subscriber that asks for items one at a time.
 * An exception thrown by getValue ends the stream in onError, which takes no action, so setValue
 * is not called.
 */
package com.sellalia.utils.rx;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.FlowableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Description: RxSchedule管理类
 */

public class ValueBridge<T> {

    /**
     * A null holder returns at once and nothing is scheduled.
     */
    public void load(ValueHolder<T> holder) {
        if (holder == null) {
            return;
        }

        final ValueHolder<T> finalHolder = holder;

        Flowable.create(new FlowableOnSubscribe<T>() {
            @Override
            public void subscribe(FlowableEmitter<T> e) {
                // Runs on an IO thread because of subscribeOn; exactly one value is emitted and
                // then the stream completes.
                e.onNext(holder.getValue());
                e.onComplete();
            }
        }, BackpressureStrategy.BUFFER)
                .compose(applySchedulers())
                .subscribe(new Subscriber<T>() {
                    private Subscription subscription;

                    @Override
                    public void onSubscribe(Subscription subscription) {
                        // Requests the single item the source emits; under BUFFER an emitted item
                        // waits until this demand arrives.
                        subscription.request(1);
                        this.subscription = subscription;
                    }

                    @Override
                    public void onNext(T t) {
                        // Runs on the main thread because of observeOn.
                        finalHolder.setValue(t);
                        //下游消费完消息,手动请求发射一个事件
                        subscription.request(1);
                    }

                    @Override
                    public void onError(Throwable t) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * 统一线程处理
     */
    public static <T> FlowableTransformer<T, T> applySchedulers() {
        // The two schedulers are applied through subscribeOn and observeOn; the order of these calls
        // decides which thread runs getValue and which runs setValue.
        return new FlowableTransformer<T, T>() {
            @Override
            public Flowable<T> apply(Flowable<T> observable) {
                // subscribeOn moves the Flowable.create body, and so getValue, to the IO pool;
                // observeOn moves onNext, and so setValue, to the main thread.
                return observable
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
            }
        };
    }
}
