/*
 * Logs BaseFragment's first-visible and later visible callbacks; its layout id of 0 makes
 * BaseFragment create no view and skip initViews.
 */
package app.lockunlock;

import com.sellalia.utils.DebugLog;

public class VisibilityLogFragment extends BaseFragment {
    private static final String logTag = VisibilityLogFragment.class.getSimpleName();

    @Override
    public void onFirstUserVisible() {
        DebugLog.logInfo(logTag, "onFirstUserVisible");
    }

    @Override
    public void onUserVisible() {
        DebugLog.logInfo(logTag, "onUserVisible");
    }

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public void initViews() {

    }

}
