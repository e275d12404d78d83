/*
 * Connects a covered-lock screen to CoveredLockManager. The three public methods pass the view's
 * current lock, or a code, to manager calls, and handleEvent routes the replies back, either
 * straight to the view or through the manager for parsing. Dispatch goes by event (0 for quote
 * pushes, 1 for the other replies), then by type and groupId, and combinations that match no case
 * are ignored.
 */
package app.trade.presenter;

import android.text.TextUtils;

import app.option.trade.CoveredLockManager;
import app.trade.view.CoveredLockView;

import com.sellalia.common.base.BaseEventSubscriber;
import com.sellalia.common.bean.CoveredEnableLock;
import com.sellalia.common.bean.StockInfo;

import java.util.List;

import trade.protocol.RecordSet;

/**
 * <p/>
 * Covered Option Lock Presenter
 */
public class CoveredLockPresenter extends BaseEventSubscriber {
    private CoveredLockView view;
    private CoveredLockManager manager;

    public CoveredLockPresenter(CoveredLockView view) {
        this.view = view;
        this.manager = new CoveredLockManager();
    }

    /**
     * Reads the lock currently selected in the view and passes it to the manager's transfer-number
     * query; forcePrompt is passed through unchanged.
     */
    public void refreshCoveredLock(boolean forcePrompt) {
        CoveredEnableLock lock = view.getCoveredLock();
        manager.queryTransferNum(lock, forcePrompt);
    }

    public void queryLocks() {
        manager.queryAccountBase();
    }

    /**
     * Submits an entrust for the view's current lock with the given code.
     */
    public void refreshCoveredLockCode(String lockCode, boolean forcePrompt) {
        CoveredEnableLock lock = view.getCoveredLock();
        manager.submitCoveredEntrust(lock, lockCode, forcePrompt);
    }

    @Override
    public void handleEvent(int event, int type, int groupId, Object obj) {
        switch (event) {
            case 1:
                switch (type) {
                    case 100:
                        switch (groupId) {
                            case 215: {
                                if (obj instanceof RecordSet) {
                                    RecordSet result = (RecordSet) obj;
                                    // Field 22 holds the enabled amount: an empty value becomes 0,
                                    // and any fractional part is cut, not rounded, so 1200.00
                                    // shows as 1200 and 12.9 shows as 12.
                                    String enableNum = result.getString(22);
                                    if (TextUtils.isEmpty(enableNum)) {
                                        enableNum = "0";
                                    }
                                    if (enableNum.indexOf(".") != -1) {
                                        enableNum = enableNum.substring(0, enableNum.indexOf("."));
                                    }
                                    view.showCoveredCode(enableNum);
                                }
                                break;
                            }
                            case 228: {
                                // Group 228 replies are parsed by the manager rather than shown
                                // here.
                                RecordSet result = (RecordSet) obj;
                                manager.parseLockResponse(result);
                                break;
                            }
                            case 245:
                                if (obj instanceof RecordSet) {
                                    RecordSet result = (RecordSet) obj;
                                    // No rows trigger a fresh query of the lockable amount; rows
                                    // are handed to the manager's alternate
                                    // parser.
                                    if (result.getCount() == 0) {
                                        manager.queryEnableLockAmount();
                                    } else {
                                        manager.parseLockResponseAlt(result);
                                    }
                                }
                                break;
                            case 216:
                                if (obj instanceof RecordSet) {
                                    RecordSet result = (RecordSet) obj;
                                    // Field 24 is shown as the submit result text.
                                    String errorInfo = result.getString(24);
                                    view.showCoveredResult(errorInfo);
                                }
                                break;
                        }
                        break;
                    // Type 102 carries no record set: for group 245 it queries the lockable amount
                    // again, as an empty reply does, and for group 216 obj must be the message
                    // String.
                    case 102:
                        switch (groupId) {
                            case 245:
                                manager.queryEnableLockAmount();
                                break;
                            case 216:
                                view.showCoveredMessage((String) obj);
                                break;
                        }
                        break;
                }
                break;
            case 0:    // 行情推送来的通知
                switch (type) {
                    case 100:
                        if (groupId == 36) {
                            // Unchecked cast: the [145,36] payload is the List of StockInfo
                            // quotes for the locks.
                            List<StockInfo> locks = (List<StockInfo>) obj;
                            // The manager fills in the names before the list is shown.
                            List<CoveredEnableLock> locks2 = manager.fillStockNames(locks);
                            view.showCoveredLocks(locks2);
                        }
                        break;
                    case 102:
                        if (groupId == 36) {
                            // Type 102 shows the manager's current list instead of new quote data.
                            List<CoveredEnableLock> locks = manager.getLockList();
                            view.showCoveredLocks(locks);
                        }
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Detail events with a sub group are not used here.
     */
    @Override
    public void handleEventDetail(int event, int type, int groupId, int subGroupId, Object obj) {

    }
}
