/*
 * Gathers one interaction session's signals: action, trace and power events go to the
 * InteractDataManager singleton, while memory/CPU samples are buffered here in a synchronized
 * list. startMonitoring registers this object with the action, trace and power managers, the
 * sampler and the app-state monitor; stopMonitoring undoes that, finishes the manager and resets
 * the session. After a null check, the event and sample callbacks call isSessionExpired, which
 * latches a timed-out flag shared with the manager. Once that flag is set, input is dropped (exit
 * actions excepted) until clearState runs. getSamplesBetween later cuts the buffered samples to an
 * interaction window and pads them into a regular series.
 */
package com.welvilio.interact;

import android.os.SystemClock;

import com.welvilio.action.ActionEvent;
import com.welvilio.action.ActionEventManager;
import com.welvilio.action.ActionListener;
import com.welvilio.agent.android.business.entity.InteractResultBean;
import com.welvilio.agent.android.business.entity.MemoryCpuInfoBean;
import com.welvilio.core.Agent;
import com.welvilio.lifecycle.AppStateListener;
import com.welvilio.lifecycle.AppStateMonitor;
import com.welvilio.power.PowerEvent;
import com.welvilio.power.PowerEventManager;
import com.welvilio.power.PowerListener;
import com.welvilio.sampling.MemoryCpuListener;
import com.welvilio.sampling.MemoryCpuSampler;
import com.welvilio.service.BaseService;
import com.welvilio.trace.TraceEvent;
import com.welvilio.trace.TraceEventManager;
import com.welvilio.trace.TraceListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class InteractMonitor extends BaseService implements MemoryCpuListener, PowerListener, ActionListener,
        TraceListener, AppStateListener
{
    /**
     * isSessionExpired subtracts 2000 from this, so the time limit actually applied is 58 000 ms.
     */
    private static final int TIMEOUT_MS = 60 * 1000;

    private volatile boolean started;

    /**
     * Static, so it is shared by every instance; it holds "Launcher" until the first accepted
     * action event replaces it with that event's page name.
     */
    private static String currentPage = "Launcher";

    /**
     * Timestamp of the latest state-0 ENTER or RESUME action; 0 means no interaction yet, which
     * turns off the time-based expiry check.
     */
    private long lastInteractTime;

    /**
     * Once true it stays true until clearState, because isSessionExpired returns early on it.
     */
    private volatile boolean timedOut;

    /**
     * The list itself is synchronized, but compound work (clearing, the window scan) still locks
     * on it explicitly.
     */
    private final List<MemoryCpuInfoBean> memoryCpuInfos;

    private String activityName;

    public InteractMonitor(final Agent agent) {
        super(agent);
        // The manager singleton is initialised with the agent before any other method here uses
        // it.
        InteractDataManager.init(agent);
        memoryCpuInfos = Collections.synchronizedList(new ArrayList<MemoryCpuInfoBean>());
    }

    public static String getCurrentPage()
    {
        return currentPage;
    }

    public static List<InteractResultBean> getInteractResults()
    {
        List<InteractResultBean> interactResultBeans = InteractDataManager.InstanceHolder.INSTANCE.getResults();
        return interactResultBeans;
    }

    public static List<InteractResultBean> getInteractResultsFromCache()
    {
        List<InteractResultBean> interactResultBeans = InteractDataManager.InstanceHolder.INSTANCE.getCachedResults();
        return interactResultBeans;
    }

    // expired once the last interaction is at least 58 s old or 27 samples have been collected
    private boolean isSessionExpired()
    {
        // The flag latches: after one expiry, later calls return true without rechecking the time
        // or the sample count.
        if(this.timedOut)
        {
            return this.timedOut;
        }
        // Example: lastInteractTime 10 000 and uptime 68 000 give 58 000 ≥ 58 000, so the session
        // expires; a 27th buffered sample also expires it, even with no interaction recorded.
        if((lastInteractTime > 0
                && SystemClock.uptimeMillis() - lastInteractTime
                >= TIMEOUT_MS - 2000)
                || memoryCpuInfos.size() >= 27)
        {
            this.timedOut = true;
            InteractDataManager.InstanceHolder.INSTANCE.setTimedOut(true);
            return true;
        }
        // When not expired, the manager's flag is rewritten to false on each call so it mirrors
        // this object.
        this.timedOut = false;
        InteractDataManager.InstanceHolder.INSTANCE.setTimedOut(false);
        return false;
    }

    private static void notifyFlush()
    {
        InteractDataManager.InstanceHolder.INSTANCE.flush(true);
    }

    private void resetSession()
    {
        clearState();
        InteractDataManager.InstanceHolder.INSTANCE.clear();
    }

    private void finishSession()
    {
        // finish runs while the session's state is still present; only then are local and manager
        // state cleared.
        InteractDataManager.InstanceHolder.INSTANCE.finish();
        clearState();
        InteractDataManager.InstanceHolder.INSTANCE.clear();
    }

    @Override
    public final void onActionEvent(ActionEvent event)
    {
        if(event == null)
        {
            return;
        }

        // An expired session still lets EXIT actions through, so the manager still receives page
        // exits.
        if(isSessionExpired() && !ActionEvent.TYPE_EXIT.equals(event.getType()))
        {
            return;
        }

        // Only state-0 ENTER or RESUME events restart the timeout clock; every other accepted
        // action updates the page but not the time.
        if(event.getState() == 0 && (ActionEvent.TYPE_ENTER.equals(event.getType())
                || ActionEvent.TYPE_RESUME.equals(event.getType())))
        {
            lastInteractTime = event.getTimestamp();
        }

        currentPage = event.getPageName();
        InteractDataManager.InstanceHolder.INSTANCE.handleActionEvent(event);
    }

    @Override
    public final synchronized boolean startMonitoring()
    {
        logStatus("Interactive", BaseService.State.START_BEGIN);
        // The started guard makes a repeat call log START_FAILED and return false, without
        // registering listeners a second time.
        if(!started)
        {
            started = true;
            InteractDataManager.InstanceHolder.INSTANCE.start();
            ActionEventManager.getInstance().registerListener(this);
            TraceEventManager.getInstance().registerListener(this);
            PowerEventManager.getInstance().registerListener(this);
            MemoryCpuSampler.getInstance().registerListener(this);
            MemoryCpuSampler.getInstance().startSampling();
            AppStateMonitor.addListener(this);
            logStatus("Interactive", BaseService.State.START_SUCCESS);
            return true;
        }
        logStatus("Interactive", BaseService.State.START_FAILED);
        return false;
    }

    @Override
    public final synchronized boolean stopMonitoring()
    {
        logStatus("Interactive", BaseService.State.STOP_BEGIN);
        // No started check here, so stopping an idle monitor still unregisters everything and
        // resets the session.
        started = false;
        ActionEventManager.getInstance().unregisterListener(this);
        TraceEventManager.getInstance().unregisterListener(this);
        PowerEventManager.getInstance().unregisterListener(this);
        MemoryCpuSampler.getInstance().unregisterListener(this);
        MemoryCpuSampler.getInstance().stopSampling();
        AppStateMonitor.removeListener(this);
        InteractDataManager.InstanceHolder.INSTANCE.stop();
        InteractDataManager.InstanceHolder.INSTANCE.finish();
        resetSession();
        logStatus("Interactive", BaseService.State.STOP_SUCCESS);
        return true;
    }

    final void clearState()
    {
        lastInteractTime = 0;
        timedOut = false;
        synchronized(memoryCpuInfos)
        {
            memoryCpuInfos.clear();
        }
    }

    @Override
    public final void onStart()
    {
        // Coming to the foreground only restarts sampling; listeners and session state are left as
        // they are.
        MemoryCpuSampler.getInstance().startSampling();
    }

    @Override
    public final void onStop()
    {
        MemoryCpuSampler.getInstance().stopSampling();
        // Going to the background stops sampling and pauses the manager.
        InteractDataManager.InstanceHolder.INSTANCE.pause();
    }

    @Override
    public final void onMemoryCpuSample(final MemoryCpuInfoBean mc)
    {
        if(mc == null)
        {
            return;
        }
        // On expiry the sample is discarded, sampling stops and the manager is flushed; sampling
        // stays off until onStart or startMonitoring starts it again.
        if(isSessionExpired())
        {
            MemoryCpuSampler.getInstance().stopSampling();
            InteractDataManager.InstanceHolder.INSTANCE.flush(true);
            return;
        }
        // Samples are kept in arrival order, and getSamplesBetween treats the list as ordered by
        // mStartTimeUs.
        memoryCpuInfos.add(mc);
    }

    @Override
    public final void onTraceEvent(TraceEvent event)
    {
        if(event == null ||
                event.getData() == null)
        {
            return;
        }
        if(isSessionExpired())
        {
            return;
        }
        InteractDataManager.InstanceHolder.INSTANCE.handleTraceEvent(event);
    }

    @Override
    public final void onPowerEvent(final PowerEvent event)
    {
        if(event == null)
        {
            return;
        }
        if(isSessionExpired())
        {
            return;
        }
        InteractDataManager.InstanceHolder.INSTANCE.handlePowerEvent(event);
    }

    @Override
    public final void onReset()
    {
    }

    /**
     * Returns the buffered samples whose mStartTimeUs lies in [ibt, iet], headed by a CPU/memory
     * copy of the first one stamped at ibt and, for longer windows, padded and closed by a copy
     * stamped at iet. The list's lock is held throughout, so onMemoryCpuSample and clearState
     * cannot change it mid-scan.
     */
    final List<MemoryCpuInfoBean> getSamplesBetween(final long ibt, final long iet)
    {
        final List<MemoryCpuInfoBean> rs = new ArrayList<MemoryCpuInfoBean>();
        synchronized(memoryCpuInfos)
        {
            if(memoryCpuInfos.size() <= 0)
            {
                return rs;
            }

            // arp becomes the first index at or after ibt, and alp the last index at or before
            // iet.
            int arp = -1;
            int alp = -1;

            int ai = 0;
            int ri = memoryCpuInfos.size() - 1;
            MemoryCpuInfoBean lm = null;
            MemoryCpuInfoBean rm = null;
            // Both ends are scanned at once, ai rising from the front and ri falling from the
            // back, stopping once both bounds are found or ri passes 0.
            while(ri >= 0 && ai < memoryCpuInfos.size())
            {
                lm = memoryCpuInfos.get(ai);
                rm = memoryCpuInfos.get(ri);
                // Null entries are skipped, but both indices still advance.
                if(lm != null && rm != null)
                {
                    final long left = lm.mStartTimeUs;
                    final long right = rm.mStartTimeUs;
                    // Index -1 means "not found", so a match at any position, including the first
                    // or last, is recorded.
                    if(left >= ibt && arp == -1)
                    {
                        arp = ai;
                    }
                    if(right <= iet && alp == -1)
                    {
                        alp = ri;
                    }
                    if(arp >= 0 && alp >= 0)
                    {
                        break;
                    }
                }
                ai++;
                ri--;
            }
            // Example: start times 100, 200, 300, 400 with ibt 150 and iet 350 give arp 1 and alp
            // 2 on the second pass, so rs becomes a copy stamped 150 followed by the samples at
            // 200 and 300; if no sample lies in the window, arp > alp and nothing is added.
            if(arp >= 0 && arp <= alp && alp + 1 <= memoryCpuInfos.size())
            {
                final MemoryCpuInfoBean start = memoryCpuInfos.get(arp);
                if(start != null)
                {
                    // Only CPU and memory are copied, so that the series begins exactly at ibt.
                    final MemoryCpuInfoBean mc = new MemoryCpuInfoBean();
                    mc.mAppCpu = start.mAppCpu;
                    mc.mAppMemory = start.mAppMemory;
                    mc.mStartTimeUs = ibt;
                    rs.add(mc);
                }
                ai = arp;
                while(ai <= alp)
                {
                    rs.add(memoryCpuInfos.get(ai));
                    ai++;
                }
            }

            // With no sample inside the window, the empty list is returned without padding or
            // logging.
            if(rs.size() <= 0)
            {
                return rs;
            }

            // pad with the last sample up to one per 100 ms, at most 600 entries
            final long duration = iet - ibt;
            // Example: a 1 000 000 µs window gives 10 slots; with 4 entries rd is 6, so six
            // entries are added, then the closing copy at iet makes 11.
            final int rd = (int) (duration / 100000 - rs.size());
            if(rd > 0)
            {
                // The same object reference is appended repeatedly rather than copies of it.
                final MemoryCpuInfoBean f = rs.get(rs.size() - 1);
                // The loop stops at 50 * 12 = 600 entries, but the closing entry is appended
                // afterwards, so the list can reach 601.
                for(int i = 0;i < rd && rs.size() < 50 * 12;i++)
                {
                    rs.add(f);
                }
                final MemoryCpuInfoBean last = rs.get(rs.size() - 1);
                if(last != null)
                {
                    final MemoryCpuInfoBean mc = new MemoryCpuInfoBean();
                    mc.mAppCpu = last.mAppCpu;
                    mc.mAppMemory = last.mAppMemory;
                    mc.mStartTimeUs = iet;
                    rs.add(mc);
                }
            }
            // duration / 1000 is logged as milliseconds, treating both bounds as microseconds.
            log.debug("interact time is %d ms, " +
                            "memorycpu size is %d , ar ct is %d , last mi et is %d."
                    ,duration / 1000,rs.size(),ibt,iet);
        }
        return rs;
    }

    public static void setSampleInterval(final int i)
    {
        InteractDataManager.InstanceHolder.INSTANCE.setSampleInterval(i);
    }
}
