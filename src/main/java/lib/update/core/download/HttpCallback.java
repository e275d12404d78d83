package lib.update.core.download;

/**
 * The outcome of a download, delivered on the main thread.
 */
public interface HttpCallback {

    /**
     * HttpClient always passes the same fixed completion text here.
     */
    void onSuccess(String msg);

    void onFailure(Throwable e);
}
