/*
 * Shows a minute-trend chart for the contract saved as JSON under "hyinfo". When the fragment
 * becomes visible, through resume, unhide, a user-visible hint or status event type 4, it sends a
 * quote request and a minute-trend request, both tagged with pageId. Replies arrive through the
 * handler or as EventBus MessageParams, and any with a different pageId are ignored. A quote under
 * what 101 stores stockInfo and requests minute data. Minute data is drawn at once, and for some
 * boards with isShowPHFS set the presenter fetches more points, which onTrend appends. The
 * presenter is registered in initAdapter and unregistered in onDestroyView.
 */
package app.norvoza;

import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import trade.protocol.QuoteRequests;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.app.StatusEvent;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.base.MessageParams;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.TrendBean;
import com.sellalia.common.bean.TrendData;
import com.sellalia.common.bean.TrendInfo;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.hq.presenter.Hq_04_48_104_Presenter;
import com.sellalia.common.view.TrendLayout;
import com.sellalia.utils.BuySellUtils;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.StringUtils;

import app.cache.TradeStatusText;
import app.hq.callback.TrendCallback;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OptionTrendFragment extends BaseFragment implements View.OnClickListener, TrendCallback {

    private static final String TAG = OptionTrendFragment.class.getSimpleName();

    @Override
    public int getLayoutId() {
        return R.layout.ql_trend_inorder;
    }

    private TrendLayout trendLayout;
    //页面id
    int pageId = 10;
    // 行情请求
    private Hq_04_48_104_Presenter presenter;

    /**
     * Latest quote for this page; null until the first quote reply.
     */
    private StockInfo stockInfo;

    /**
     * Stored only when the extra presenter request is sent; onTrend builds on it and onTrendError
     * redraws it.
     */
    private TrendData trendData;

    @Override
    public void findViews() {
        LinearLayout llMain = rootView.findViewById(R.id.ll_main);
        trendLayout = rootView.findViewById(R.id.trendView);
        trendLayout.setOnClickListener(this::onClick);
    }

    /**
     * Parses the saved JSON on each call and returns null when nothing is saved, which makes every
     * request and draw step do nothing.
     */
    public ZxStockInfo getStockInfo() {
        String currentStockInfo = app.spUtils.getString("hyinfo");
        if (TextUtils.isEmpty(currentStockInfo)) {
            return null;
        } else {
            Gson gson = new Gson();
            return gson.fromJson(currentStockInfo, ZxStockInfo.class);
        }
    }

    private void showTrendData(TrendData trendModel) {
        ZxStockInfo zxStockInfo = getStockInfo();

        if (zxStockInfo != null) {
            trendLayout.setTrendData(trendModel, zxStockInfo.market);
        }
    }

    /**
     * Only event type 4 while visible causes a re-request, by re-running onResume.
     */
    @Override
    public void onAppEvent(StatusEvent event) {
        super.onAppEvent(event);
        if (!isHidden()) {
            if (event.getType() == 4) {
                onResume();
            }
        }
    }

    private void requestTrend() {
        ZxStockInfo zxStockInfo = getStockInfo();
        if (zxStockInfo == null) {
            return;
        }
        app.mHqNet.setHandler(handler);
        QuoteRequests.requestMarketCodePage(app.mHqNet, zxStockInfo.market, zxStockInfo.zqdm, pageId);
    }


    //分时请求行情
    private void requestMinuteTrend() {
        ZxStockInfo zxStockInfo = getStockInfo();
        if (zxStockInfo == null) {
            return;
        }
        TrendBean bean = new TrendBean();
        bean.code = zxStockInfo.zqdm;
        bean.market = zxStockInfo.market;
        // A start time of 0 requests the series from its start.
        bean.startTime = 0;
        app.mHqNet.setHandler(handler);
        QuoteRequests.requestTrend(app.mHqNet, bean, pageId);
    }

    @Override
    public void handleResultMessage(Message msg) {
        DebugLog.logInfo(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        // Under what 100, arg1 10 updates the quote and arg1 33 draws minute data. Under what 101,
        // arg1 10 also chains a minute-trend request.
        switch (msg.what) {
            case 100:
                switch (msg.arg1) {
                    case 10://实时行情
                        if (msg.obj instanceof StockInfo) {
                            StockInfo stockInfo1 = (StockInfo) msg.obj;
                            if (stockInfo1.pageId == pageId) {
                                this.stockInfo = stockInfo1;
                                trendLayout.setRealStock(stockInfo);
                            }
                        }
                        break;
                    case 33://分时数据
                        if (msg.obj instanceof TrendData) {
                            TrendData trendData = (TrendData) msg.obj;
                            if (trendData.pageId == pageId) {
                                // Relies on stockInfo already being set by an earlier quote reply.
                                // Minute data that arrives before any quote is drawn without it.
                                if (stockInfo == null) {
                                    showTrendData(trendData);
                                    break;
                                }
                                boolean isCYB = BuySellUtils.isCybBulletin(stockInfo.market, stockInfo.zqlb);
                                boolean isKCB = BuySellUtils.isKcbCybBulletin(stockInfo.market, stockInfo.zqlb);

                                boolean isKcbStarted = TradeStatusText.isAfterPeriodStart(stockInfo.hqtime, stockInfo.kcbStatus);
                                boolean isCybStarted = TradeStatusText.isAfterPeriodStart(stockInfo.hqtime, stockInfo.cybStatus);

                                TrendBean bean = new TrendBean();
                                bean.code = stockInfo.zqdm;

                                // 241 slots are used for the first draw. When the extra request is
                                // sent, the count is raised to 266, which adds 25 slots for the
                                // appended points.
                                stockInfo.minuteCount = 241;
                                trendLayout.setRealStock(stockInfo);
                                showTrendData(trendData);

                                // Extra data is fetched only for boards matched by these checks,
                                // when the app flag is on and a period start has passed.
                                if ((isCYB || isKCB) && QlMobileApp.getInstance().isShowPHFS) {
                                    if (isKcbStarted || isCybStarted) {
                                        this.trendData = trendData;
                                        stockInfo.minuteCount = 266;
                                        trendLayout.setRealStock(stockInfo);
                                        // The default request is used for isCYB and the other one
                                        // for isKCB; if both are true, isCYB wins.
                                        if (isCYB) {
                                            presenter.requestTrendDefault(bean);
                                        } else if (isKCB) {
                                            presenter.requestTrend(bean);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }
                break;
            case 101:
                switch (msg.arg1) {
                    case 10:
                        if (msg.obj instanceof StockInfo) {
                            StockInfo stockInfo1 = (StockInfo) msg.obj;
                            if (stockInfo1.pageId == pageId) {
                                this.stockInfo = stockInfo1;
                                trendLayout.setRealStock(stockInfo);
                                requestMinuteTrend();
                            }
                        }
                        break;

                }
                break;

        }
    }

    /**
     * Copies the stored points so trendData itself stays unchanged. The appended points take sjc
     * from the last stored point and are timed from 5 after it. Example: with a last time of 900
     * and sjc 1, the new points get 906, 907 and so on. If the stored list is empty, the new
     * points are dropped.
     */
    @Override
    public void onTrend(TrendData mtrendInfo) {
        if (mtrendInfo == null) {
            return;
        }
        DebugLog.logDebug("showHq04_48_104Info>>>" + mtrendInfo.mTrendInfos.size());
        ArrayList<TrendInfo> trendInfos = (ArrayList<TrendInfo>) trendData.mTrendInfos.clone();

        if (!trendInfos.isEmpty()) {
            TrendInfo lastHour = trendInfos.get(trendInfos.size() - 1);
            int lastMinute = lastHour.hqTimeInt;
            lastMinute = lastMinute + 5;
            for (TrendInfo trendInfo : mtrendInfo.mTrendInfos) {
                trendInfo.sjc = lastHour.sjc;
                lastMinute = lastMinute + trendInfo.sjc;
                trendInfo.hqTimeInt = lastMinute;
                trendInfo.hqTime = StringUtils.formatMinutes(lastMinute);
                trendInfos.add(trendInfo);
            }
        }
        TrendData tdaata = new TrendData();
        tdaata.pageId = mtrendInfo.pageId;
        tdaata.zqdm = mtrendInfo.zqdm;
        tdaata.market = mtrendInfo.market;
        tdaata.mTrendInfos = trendInfos;
        trendLayout.setRealStock(stockInfo);
        showTrendData(tdaata);
    }

    /**
     * Falls back to drawing the stored base data without the extra points.
     */
    @Override
    public void onTrendError(String msg) {
        DebugLog.logDebug("showHq04_48_104Error>>>" + msg);
        showTrendData(trendData);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.trendView:
                Toast.makeText(context, "跳转到分时页面", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.unregister();
        }
    }

    /**
     * Remaps the event fields: arg1 becomes what, arg3 becomes arg1 and arg2 stays arg2. Only arg1
     * values 10 and 33 are passed on to handleResultMessage.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final MessageParams event) {
        event.getWhat();
        final int arg0 = event.getArg1();
        final int arg1 = event.getArg3();
        final int arg2 = event.getArg2();
        if (arg1 == 10 || arg1 == 33) {
            Message message = new Message();
            message.arg1 = arg1;
            message.arg2 = arg2;
            message.obj = event.getObj();
            message.what = arg0;
            handleResultMessage(message);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Becoming visible again re-sends both requests so the chart is refreshed.
        if (!hidden) {
            requestTrend();
            requestMinuteTrend();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            requestTrend();
            requestMinuteTrend();
        }
    }

    @Override
    public void initAdapter() {
        // Must run before any quote reply that calls presenter. onDestroyView releases it.
        presenter = new Hq_04_48_104_Presenter(this, null);
        presenter.register();
    }

    /**
     * 标识Fragment的可见性 当该Fragment对用户可见时，会回调setUserVisibleHint(boolean
     * isVisibleToUser)方法。可见时，isVisibleToUser = true,不可见时，isVisibleToUser =
     * false。 只有在可见的时候，才去加载数据。其它情况不加载。
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Requests are sent only when the fragment is attached to an activity and not hidden.
        if (isVisibleToUser) {
            if (getActivity() == null)
                return;

            if (!isHidden()) {
                requestTrend();
                requestMinuteTrend();
            }

        }
        super.setUserVisibleHint(isVisibleToUser);
    }
}
