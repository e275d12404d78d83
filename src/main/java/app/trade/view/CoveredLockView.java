/*
 * Callbacks a covered lock/unlock screen implements so its presenter can show messages, results,
 * amounts and locks, and can read the selected lock.
 */
package app.trade.view;

import com.sellalia.common.bean.CoveredEnableLock;

import java.util.List;

/**
 * 
 * 备兑锁定解锁页面视图
 */
public interface CoveredLockView {
    void showCoveredMessage(String message);
    void showCoveredResult(String result);
    void showCoveredCode(String code);
    void showCoveredLocks(List<CoveredEnableLock> locks);

    CoveredEnableLock getCoveredLock();
}
