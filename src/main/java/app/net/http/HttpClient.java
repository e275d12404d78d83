/*
 * Runs each post on a thread from a cached pool, so several requests can be in flight at once, and
 * posts onSuccess or onFailure back through a Handler on the main looper. postJson does the
 * blocking work: it writes the UTF-8 body, checks the status, reads the whole reply into memory
 * and decodes it as UTF-8. Any exception it throws becomes the onFailure argument, including a
 * timeout or a status outside 2xx.
 */
package app.net.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts a JSON body to a URL off the main thread and hands the response text, or the failure, to
 * the callback on the main thread. A status other than 2xx is a failure.
 */
public class HttpClient {

    private static final int TIMEOUT_MS = 15000;
    /**
     * Created lazily by getInstance; the synchronized method keeps two threads from creating two
     * clients.
     */
    private static HttpClient instance;

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    public void post(final String url, final String json, final HttpCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String response = postJson(url, json);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(response);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }
                    });
                }
            }
        });
    }

    private String postJson(String url, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Connect and read each get 15 s, so a stalled server ends in onFailure with a timeout
            // rather than holding a pool thread.
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(json.getBytes(StandardCharsets.UTF_8));
            out.close();
            int status = connection.getResponseCode();
            // Only statuses 200 to 299 pass. A 404, for example, throws an IOException naming the
            // status and URL, and the body is not read.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // Reads 4 KB chunks until the end of the stream, then decodes all bytes at once, so a
            // multi-byte character split across two chunks stays intact.
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Runs on success and on every exception path, so each request releases its
            // connection.
            connection.disconnect();
        }
    }
}
