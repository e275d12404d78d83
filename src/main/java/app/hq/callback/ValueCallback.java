/*
 * A single-method value receiver; KcbCacheManager passes one to Hq39Presenter as a lambda.
 */
package app.hq.callback;

public interface ValueCallback<T> {
    void onValue(T value);
}
