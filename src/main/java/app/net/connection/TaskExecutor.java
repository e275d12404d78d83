/*
 * Lazy singleton around a thread pool with 20 core threads, a maximum of 100 and an unbounded
 * queue; connect attempts run here. With an unbounded queue, the pool stays at its 20 core threads
 * and extra tasks wait. When 20 or more tasks are active, execute shuts the current pool down and
 * submits to a new one.
 */
package app.net.connection;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {
    private static TaskExecutor instance = null;
    private ThreadPoolExecutor executor = null;

    private TaskExecutor() {
        getExecutor();
    }

    private ThreadPoolExecutor getExecutor() {
        if (executor == null) {
            executor = new ThreadPoolExecutor(20, 100, 25L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        }
        return executor;
    }

    public static TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    public void execute(final Runnable run) {
        if (run == null) {
            return;
        }
        try {
            if (executor != null) {
                // pool busy: shut it down and run on a fresh one
                if (executor.getActiveCount() >= 20) {
                    // The old pool still finishes its running and queued tasks but accepts no new
                    // ones.
                    shutdown();
                    getExecutor().execute(run);
                } else {
                    executor.execute(run);
                }
            } else {
                getExecutor().execute(run);
            }
        } catch (Exception e) {
            // A rejected submission is only printed, and the task never runs.
            e.printStackTrace();
        }
    }

    /**
     * Nulling the field makes the next execute build a new pool.
     */
    public void shutdown() {
        if (executor != null) executor.shutdown();
        executor = null;
    }
}
