/*
 * Runs lag-monitor flushes and reports on a dedicated HandlerThread instead of the caller's
 * thread. The single instance comes from InstanceHolder, and startWorker must run before postFlush
 * or postReport, because each post checks isWorkerAlive first and silently drops the request
 * otherwise. WorkerHandler turns MSG_FLUSH into flush(0L) on the agent's lags monitor and
 * MSG_REPORT into report(). stopWorker quits the thread, removes pending messages and nulls both
 * references.
 */
package com.welvilio.lags;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.welvilio.core.Agent;
import com.welvilio.log.AgentLog;

public class LagsWorker
{
    private Handler workerHandler;

    private HandlerThread workerThread;

    private static final byte MSG_FLUSH = 1;

    private static final byte MSG_REPORT = 2;

    public static LagsWorker getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    private LagsWorker() {
    }

    private boolean isWorkerAlive()
    {
        // All five conditions must hold; after stopWorker both fields are null, so posts are
        // rejected at once.
        return workerThread != null
                && workerHandler != null
                && workerThread.isAlive()
                && workerThread.getLooper() != null
                && workerHandler.getLooper() != null;
    }

    private static void flushMetrics()
    {
        Agent.getInstance().getLagsMonitor().flush(0L);
    }

    public final void postFlush()
    {
        if(!isWorkerAlive())
        {
            return;
        }
        Message msg = workerHandler.obtainMessage(MSG_FLUSH);
        workerHandler.sendMessage(msg);
    }

    protected final void startWorker() {
        try
        {
            workerThread = new HandlerThread("BR-Lags-Thread");
            workerThread.start();
            // getLooper on a started HandlerThread waits until its looper exists; if it returns
            // null, no handler is created and isWorkerAlive keeps rejecting posts.
            if(workerThread.getLooper() != null)
            {
                workerHandler = new WorkerHandler(workerThread.getLooper());
            }
        }
        catch(Exception e)
        {
            AgentLog.getInstance().error("lags-handler startWorker error ",e);
        }
    }

    protected final void stopWorker()
    {
        try
        {
            if(workerThread != null)
            {
                // Quitting ends the looper; messages still queued are then removed from the
                // handler as well.
                workerThread.quit();
            }
            if(workerHandler != null)
            {
                workerHandler.removeCallbacksAndMessages(null);
            }
        } catch (Throwable e) {
            AgentLog.getInstance().error("lags-handler stopWorker error ",e);
        } finally {
            // Both fields are nulled even if quitting threw, so a later startWorker builds a fresh
            // thread and handler.
            workerThread = null;
            workerHandler = null;
        }
    }

    final void postReport()
    {
        if(!isWorkerAlive())
        {
            return;
        }
        Message message = Message.obtain();
        message.what = MSG_REPORT;
        workerHandler.sendMessage(message);
    }



    final class WorkerHandler extends Handler
    {
        private LagsWorker worker;
        WorkerHandler(Looper l)
        {
            super(l);
            worker = LagsWorker.this;
        }

        @Override
        public final void handleMessage(Message msg)
        {
            if(msg.getData() == null)
            {
                return;
            }
            // Message codes other than the two constants are ignored.
            switch(msg.what)
            {
                case MSG_FLUSH:
                {
                    flushMetrics();
                    break;
                }
                case MSG_REPORT:
                {
                    Agent.getInstance().getLagsMonitor().report();
                    break;
                }
            }
        }

    }

    private static final class InstanceHolder {
        static final LagsWorker INSTANCE;
        static {
            // Created the first time getInstance touches InstanceHolder; JVM class initialisation
            // ensures this runs only once.
            INSTANCE = new LagsWorker();
        }

        private InstanceHolder(){

        }
    }

    private void scheduleFlush(byte f)
    {
        if(!isWorkerAlive())
        {
            return;
        }
        Message msg = workerHandler.obtainMessage(MSG_FLUSH);
        workerHandler.sendMessage(msg);
    }
}
