/*
 * A two-outcome callback; CybCacheManager treats the onError string as a sha1.
 */
package app.hq.callback;

public interface ResultCallback<T> {
    void onResult(T result);

    void onError(String error);
}
