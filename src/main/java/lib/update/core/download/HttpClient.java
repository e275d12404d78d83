/*
 * download() starts a new thread that opens the URL, checks the status, and lets DownloadUtil.save
 * copy the body and report progress. The outcome is posted to the callback on the main thread
 * through deliver(). A failure is also sent to the URL's progress listener through
 * DownloadUtil.reportError. The connection and cancelled fields are volatile because cancel() runs
 * on another thread than the download.
 */
package lib.update.core.download;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file at a time into the external storage directory, under the name
 * DownloadUtil.getFileName gives. cancel() stops the download under way, which then fails.
 */
public class HttpClient {

    private static final int TIMEOUT_MS = 15000;
    private static HttpClient instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile HttpURLConnection connection;
    private volatile boolean cancelled;

    public static synchronized HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    public void download(final String url, final HttpCallback callback) {
        // Clearing the flag means a cancel() made before this call does not fail the new download.
        cancelled = false;
        // The start time in milliseconds serves as the id passed to the listener's onError.
        final long id = System.currentTimeMillis();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection current = (HttpURLConnection) new URL(url).openConnection();
                    // The connection is published before any network wait, so cancel() can
                    // disconnect it at any point.
                    connection = current;
                    current.setConnectTimeout(TIMEOUT_MS);
                    current.setReadTimeout(TIMEOUT_MS);
                    int status = current.getResponseCode();
                    if (status < 200 || status >= 300) {
                        // A status outside 200–299 becomes an IOException and goes through the
                        // failure path.
                        throw new IOException("HTTP " + status + " from " + url);
                    }
                    File target = new File(Environment.getExternalStorageDirectory(), DownloadUtil.getFileName(url));
                    DownloadUtil.save(current, url, target);
                    // If the copy ends without an exception after cancel(), this check still turns
                    // the result into a failure rather than a success.
                    if (cancelled) {
                        throw new IOException("download cancelled");
                    }
                    deliver(callback, "下载完成", null);
                } catch (Exception e) {
                    // reportError removes the URL's progress listener before calling it, so the
                    // listener hears about this download only once.
                    DownloadUtil.reportError(url, id, e);
                    deliver(callback, null, e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    connection = null;
                }
            }
        }).start();
    }

    public void cancel() {
        // The flag is set before disconnecting, so the download thread sees it when the copy
        // stops.
        cancelled = true;
        HttpURLConnection current = connection;
        if (current != null) {
            current.disconnect();
        }
    }

    private void deliver(final HttpCallback callback, final String msg, final Exception error) {
        // Posting to the main looper lets the callback update views directly.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    callback.onSuccess(msg);
                } else {
                    callback.onFailure(error);
                }
            }
        });
    }
}
