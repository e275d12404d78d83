/*
 * Delivers TrendData through onTrend, or an error string through onTrendError.
 */
package app.hq.callback;

import com.sellalia.common.bean.TrendData;

public interface TrendCallback {
    void onTrend(TrendData trendData);
    void onTrendError(String error);
}
