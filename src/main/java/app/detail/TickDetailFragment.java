/*
 * Shows a scrolling list of recent trade ticks for the instrument whose JSON is saved under
 * "hyinfo". When the page becomes visible, it sends two requests, both tagged with pageId: one for
 * a quote and one for 50 tick rows. Each reply reaches handleResultMessage, either through the
 * handler set on app.mHqNet or through onEvent. A tick list is stored and then triggers a new
 * quote request; the quote reply then rebuilds the adapter. The rebuild adds up the stored tick
 * deltas and colours each row against the quote's reference price.
 */
package app.detail;

import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.feng.skin.manager.ThemeManager;

import trade.protocol.QuoteRequests;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.QQDetailBean;
import com.sellalia.common.bean.QQDetailList;
import com.sellalia.common.bean.QQDetailResponse;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockItemData;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.app.StatusEvent;
import com.sellalia.common.base.MessageParams;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DecimalUtil;
import com.sellalia.utils.VolumeFormatter;
import com.sellalia.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TickDetailFragment extends BaseFragment {
    private static final String TAG = TickDetailFragment.class.getSimpleName();

    /**
     * The list, the three header labels and defaultTextColor are all set in findViews; code that
     * uses them must run after it.
     */
    private ListView listView;
    private GenericListAdapter<QQDetailResponse> adapter;
    /**
     * Holds the tick entries as received, where time and price are deltas. updateDetailList
     * rebuilds absolute values from them each time a quote arrives.
     */
    private List<QQDetailResponse> detailList = new ArrayList<>();
    private TextView buySellLabel;
    private TextView volumeLabel;
    private TextView positionLabel;
    /**
     * Theme colour used for the neutral case: a price equal to the reference, zero cangcha, or a
     * flag that is neither 0 nor 1.
     */
    private int defaultTextColor;
    /**
     * True when the saved market is 1 or 2. It switches the header labels, the reference price and
     * the row layout.
     */
    private boolean isSpecialMarket = false;
    /**
     * Tags every request this fragment sends; replies carrying any other pageId are dropped in
     * handleResultMessage.
     */
    int pageId = 99;
    /**
     * Empties both the shown adapter and the stored entries, so a reload never shows the previous
     * rows.
     */
    private void clearAdapter() {
        if (adapter != null) adapter.clear();
        detailList.clear();
    }

    public TickDetailFragment() {
    }

    public static TickDetailFragment newInstance() {
        return new TickDetailFragment();
    }

    /**
     * Sets the network object's handler to this fragment before sending, so the quote reply comes
     * back here.
     */
    private void requestQuote() {
        ZxStockInfo zxStockInfo = initBase();
        app.mHqNet.setHandler(handler);
        QuoteRequests.requestMarketCodePage(app.mHqNet, zxStockInfo.market, zxStockInfo.zqdm, pageId);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onEvent(MessageParams event) {
        // The event's what, arg1 and arg3 become type, eType and msg, which feeds the Message
        // fields below.
        int type = event.getWhat();
        int eType = event.getArg1();
        int msg = event.getArg3();
        Object data = event.getObj();

        // Remaps the event into the shape handleResultMessage expects: its arg1 becomes what and
        // its arg3 becomes arg1. For example, an event (0, 100, 145, 10) becomes what 100, arg1
        // 10, the quote branch.
        Message message = new Message();
        message.arg1 = msg;
        message.arg2 = event.getArg3();
        message.obj = data;
        message.what = eType;

        DebugLog.logInfo(TAG, "onEvent--->type:" + type + "--->[" + eType + "," + msg + "]");
        if (type == 0) {
            // && binds tighter than ||, so arg3 14 is always accepted, while arg3 10 also needs
            // arg2 145.
            if (msg == 10 && event.getArg2() == 145
                    || msg == 14) {
                handleResultMessage(message);
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloads on every unhide, but unlike onResume it does not check checkedIndex or clear the
        // old rows first.
        if (!hidden) {
            //显示到最前端
            ZxStockInfo zxStockInfo = initBase();
            requestQuote();
            requestDetail(zxStockInfo);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Casts without a null check, so this fragment assumes it is hosted by SubMainActivity.
        SubMainActivity subMainActivity = (SubMainActivity) getActivity();
        DebugLog.logDebug(TAG, "checkId:" + subMainActivity.checkedIndex);
        // Reloads only when the host's checkedIndex is 0, the drawer is closed and the fragment is
        // not hidden; the old rows are cleared first.
        if (subMainActivity.checkedIndex == 0) {
            if (!subMainActivity.drawerOpen && !isHidden()) {//页面可见 并且 侧边栏没打开
                clearAdapter();
                ZxStockInfo zxStockInfo = initBase();
                requestQuote();
                requestDetail(zxStockInfo);
            }

        }
    }

    @Override
    public void initAdapter() {
        // Reads the market from the saved JSON and uses the header labels found in findViews. For
        // markets 1 and 2 it relabels the second and third columns and hides the fourth.
        byte market = initBase().market;
        isSpecialMarket = (market == 1 || market == 2);
        if (isSpecialMarket) {
            buySellLabel.setText("涨跌");
            volumeLabel.setText("手数");
            positionLabel.setVisibility(View.GONE);
        }

    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            //可见
            if (getActivity() == null) {
                return;
            }
            SubMainActivity subMainActivity = (SubMainActivity) getActivity();
            DebugLog.logDebug(TAG, "setUserVisibleHint=checkId:" + subMainActivity.checkedIndex);
            if (subMainActivity.checkedIndex == 0) {
                if (!subMainActivity.drawerOpen && !isHidden()) {//页面可见 并且 侧边栏没打开
                    ZxStockInfo zxStockInfo = initBase();
                    clearAdapter();
                    requestQuote();
                    requestDetail(zxStockInfo);
                }
            }

        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_detail;
    }

    @Override
    public void findViews() {
        listView = rootView.findViewById(R.id.lv_detail);
        buySellLabel = rootView.findViewById(R.id.tv_xl);
        volumeLabel = rootView.findViewById(R.id.tv_cangcha);
        positionLabel = rootView.findViewById(R.id.tv_xz);
        defaultTextColor = ThemeManager.getInstance().getColor(R.color.ql_text_main);
    }

    public ZxStockInfo initBase() {
        // Parses the saved JSON on every call. An empty or missing value gives a default
        // ZxStockInfo, while malformed JSON makes Gson throw JsonSyntaxException.
        String json = app.spUtils.getString("hyinfo");
        Gson gson = new Gson();
        ZxStockInfo info;
        if (TextUtils.isEmpty(json)) {
            info = new ZxStockInfo();
        } else {
            info = gson.fromJson(json, ZxStockInfo.class);
        }
        return info;
    }

    private void updateDetailList(final StockInfo stockInfo) {
        // With no stored ticks, the current adapter is left as it is.
        if (detailList == null || detailList.size() == 0) return;

        final long totalVolume = stockInfo.volume;
        final long totalCc = stockInfo.cc;
        // The sums below are written into the clone() results in tempList, and the new adapter
        // shows those.
        ArrayList<QQDetailResponse> tempList = new ArrayList<>();
        for (QQDetailResponse qqDetail : detailList) {
            tempList.add(qqDetail.clone());
        }

        // 时间和价格按差值累加还原
        int sumTime = 0;
        int sumPrice = 0;
        for (QQDetailResponse qqDetail : tempList) {
            sumTime += qqDetail.timeHms;
            sumPrice += qqDetail.price;
            qqDetail.timeHms = sumTime;
            qqDetail.price = sumPrice;
            qqDetail.zd = sumPrice - stockInfo.yesterday;
            // Integer division, so any remainder below one VOLUNIT is dropped.
            qqDetail.realVol = qqDetail.volume_g / stockInfo.VOLUNIT.shortValue();
        }

        // A new adapter is built for each quote, so the rows always use that quote's priceTimes,
        // reference prices and VOLUNIT.
        adapter = new GenericListAdapter<QQDetailResponse>(context, R.layout.ql_item_listview_qq_detail, tempList) {

            @Override
            public void convert(ViewHolder holder, QQDetailResponse item) {
                // Pushed ticks format timeHms as a clock time; others format it as a duration.
                holder.setText(R.id.tv_time, item.isPush ? DateUtils.formatTimeHms(item.timeHms) : DateUtils.formatDuration(item.timeHms));
                TextView tvTime = holder.getView(R.id.tv_time);
                holder.setText(R.id.tv_price
                        , DecimalUtil.formatFloatScaled((float) item.price
                                , stockInfo.priceTimes, stockInfo.priceTimes));
                TextView tvPrice = holder.getView(R.id.tv_price);
                // Markets 1 and 2 compare against yesterday; others compare against ZRJSJ.
                int refPrice = isSpecialMarket ? stockInfo.yesterday : stockInfo.ZRJSJ;
                if (item.price > refPrice) {
                    tvPrice.setTextColor(getResources().getColor(R.color.ql_price_up));
                } else if (item.price < refPrice) {
                    tvPrice.setTextColor(getResources().getColor(R.color.ql_price_down));
                } else {
                    tvPrice.setTextColor(defaultTextColor);
                }
                // Markets 1 and 2 show the signed zd and realVol and hide the fourth column. Other
                // markets show volume, cangcha and the trade type.
                if (isSpecialMarket) {
                    TextView tvXl = holder.getView(R.id.tv_xl);
                    StockItemData itemData = StringUtils.buildSignedItem(TickDetailFragment.this.context, item.zd,
                            stockInfo.priceTimes, stockInfo.priceTimes, true);
                    tvXl.setText(itemData.stockItem);
                    tvXl.setTextColor(itemData.colorId);
                    holder.setText(R.id.tv_cangcha, String.valueOf(item.realVol));
                    holder.getView(R.id.tv_xz).setVisibility(View.GONE);
                } else {
                    holder.setText(R.id.tv_xl
                            , VolumeFormatter.formatVolume(item.volume_g, stockInfo.VOLUNIT.shortValue()));
                    TextView tvXl = holder.getView(R.id.tv_xl);
                    holder.setText(R.id.tv_cangcha
                            , VolumeFormatter.formatVolume(item.cangcha, stockInfo.VOLUNIT.shortValue()));
                    TextView tvCa = holder.getView(R.id.tv_cangcha);

                    if (item.cangcha == 0) tvCa.setTextColor(defaultTextColor);
                    else if (item.cangcha > 0) tvCa.setTextColor(getResources().getColor(R.color.ql_price_up));
                    else tvCa.setTextColor(getResources().getColor(R.color.ql_price_down));

                    holder.setText(R.id.tv_xz, getTradeTypeText(item.xz));
                    TextView tvXz = holder.getView(R.id.tv_xz);

                    // The flag colours the volume and trade-type cells together: 0 is up, 1 is
                    // down, and anything else is neutral.
                    if (item.flag == 0) {
                        tvXl.setTextColor(getResources().getColor(R.color.ql_price_up));
                        tvXz.setTextColor(getResources().getColor(R.color.ql_price_up));
                    } else if (item.flag == 1) {
                        tvXl.setTextColor(getResources().getColor(R.color.ql_price_down));
                        tvXz.setTextColor(getResources().getColor(R.color.ql_price_down));
                    } else {
                        tvXl.setTextColor(defaultTextColor);
                        tvXz.setTextColor(defaultTextColor);
                    }
                }

            }
        };
        listView.setAdapter(adapter);
        // Scrolls to the last row so the newest tick is in view; any exception here is swallowed.
        try {
            listView.setSelection(detailList.size() - 1);
        } catch (Exception e) {

        }
    }

    @Override
    public void handleResultMessage(Message msg) {
        DebugLog.logInfo(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        switch (msg.what) {
            // what 100 carries data. A tick list (arg1 14) is stored and then triggers a quote
            // request, and the quote (arg1 10) rebuilds the rows, so ticks are drawn only after a
            // quote follows them.
            case 100: {
                if (msg.arg1 == 14) {
                    if (msg.obj instanceof QQDetailList) {
                        QQDetailList detail = (QQDetailList) msg.obj;
                        if (detail.pagerId != pageId) //只处理本页的请求结果
                            break;
                        // Replaces the stored list without redrawing; the redraw waits for the
                        // quote reply.
                        detailList = detail.qqDetails;
                        requestQuote();
                    }
                } else if (msg.arg1 == 10) {
                    StockInfo stockInfo = (StockInfo) msg.obj;
                    if (stockInfo.pageId != pageId) //只处理本页的请求结果
                        break;
                    updateDetailList((StockInfo) msg.obj);
                }
            }
            break;

            // what 101 with a StockInfo sends a new tick request for that reply's code and market.
            case 101: {
                if (msg.arg1 == 10 && msg.obj instanceof StockInfo) {
                    StockInfo stockInfo = (StockInfo) msg.obj;
                    if (stockInfo.pageId != pageId) //只处理本页的请求结果
                        break;
                    ZxStockInfo zxStockInfo = new ZxStockInfo();
                    zxStockInfo.zqdm = stockInfo.zqdm;
                    zxStockInfo.market = stockInfo.market;
                    requestDetail(zxStockInfo);
                }
            }
            break;
        }
    }

    /**
     * Asks for 50 tick rows and points replies at this fragment's handler first.
     */
    private void requestDetail(ZxStockInfo stockInfo) {
        app.mHqNet.setHandler(handler);
        QQDetailBean qqDetailBean = new QQDetailBean();
        qqDetailBean.code = stockInfo.zqdm;
        qqDetailBean.market = stockInfo.market;
        qqDetailBean.requestLen = 50;
        QuoteRequests.requestQQDetail(app.mHqNet, qqDetailBean, pageId);
    }

    @Override
    public void onAppEvent(StatusEvent event) {
        super.onAppEvent(event);
        if (!isHidden()) {
            int eventType = event.getType();
            // Type 4 reruns onResume, which reloads only if its visibility checks pass.
            if (eventType == 4) {
                onResume();
            }
        }
    }

    /**
     * Maps trade-type codes 1 to 11 to display labels; any other code gives the default "未知".
     */
    private String getTradeTypeText(byte typeId) {
        String typeText = "未知";
        switch (typeId) {
            case 1:
                typeText = "多换";
                break;
            case 2:
                typeText = "多开";
                break;
            case 3:
                typeText = "多平";
                break;
            case 4:
                typeText = "换手";
                break;
            case 5:
                typeText = "开仓";
                break;
            case 6:
                typeText = "空换";
                break;
            case 7:
                typeText = "空开";
                break;
            case 8:
                typeText = "空平";
                break;
            case 9:
                typeText = "平仓";
                break;
            case 10:
                typeText = "双开";
                break;
            case 11:
                typeText = "双平";
                break;
            default:
                break;
        }
        return typeText;
    }
}
