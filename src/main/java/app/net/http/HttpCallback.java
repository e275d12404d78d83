package app.net.http;

/**
 * The outcome of an HttpClient request, delivered on the main thread.
 */
public interface HttpCallback {

    /**
     * For each post call, exactly one of the two methods runs.
     */
    void onSuccess(String response);

    void onFailure(Throwable t);
}
