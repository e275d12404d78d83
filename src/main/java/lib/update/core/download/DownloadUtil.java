package lib.update.core.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Saves a download to a file and reports its progress, in whole percent, to the listener
 * registered for its URL.
 */
public class DownloadUtil {

    private static final Map<String, ProgressListener> listeners = new ConcurrentHashMap<>();

    public interface ProgressListener {
        void onProgress(int percent);

        void onError(long id, Exception e);
    }

    public static void addProgressListener(String url, ProgressListener listener) {
        // There is one listener per URL; registering again for the same URL replaces the earlier
        // one.
        listeners.put(url, listener);
    }

    /**
     * The last path segment of the URL, without its query.
     */
    public static String getFileName(String url) {
        String path = url;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Copies the response body into target. Progress is reported each time the percentage grows;
     * without a known length only 100 is reported, at the end.
     */
    static void save(HttpURLConnection connection, String url, File target) throws IOException {
        // The length is -1 when the server does not send it; then only the final 100 is reported.
        long total = connection.getContentLengthLong();
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            long done = 0;
            int reported = -1;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                done += count;
                if (total > 0) {
                    // Percent is computed in long, so files of several gigabytes do not overflow
                    // before the division.
                    int percent = (int) (done * 100 / total);
                    if (percent > reported) {
                        reported = percent;
                        reportProgress(url, percent);
                    }
                }
            }
            // This also covers a body that ends short of the declared length.
            if (reported < 100) {
                reportProgress(url, 100);
            }
        } finally {
            out.close();
            in.close();
        }
    }

    static void reportError(String url, long id, Exception e) {
        // Removed on error, so a later report for this URL finds no listener.
        ProgressListener listener = listeners.remove(url);
        if (listener != null) {
            listener.onError(id, e);
        }
    }

    private static void reportProgress(String url, int percent) {
        // Reporting 100 removes the listener, so completion reaches it once.
        ProgressListener listener = percent >= 100 ? listeners.remove(url) : listeners.get(url);
        if (listener != null) {
            listener.onProgress(percent);
        }
    }
}
