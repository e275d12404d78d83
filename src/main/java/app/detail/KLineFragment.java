/*
 * Shows the K-line chart and a quote header for one contract, the one whose JSON is stored under
 * the "hyinfo" key. Every request goes out through app.mHqNet with this fragment's handler and
 * pageId. Replies arrive either at handleResultMessage directly or through onEvent, which repacks
 * EventBus MessageParams into a Message first. A quote reply fills the header through updateQuote,
 * and a full K-line reply replaces kLineData and redraws. A pushed single bar overwrites the last
 * stored bar, and a quanXi reply is kept in quanXiList and passed to every redraw. onResume,
 * setUserVisibleHint and updatePeriod re-request only when the SubMainActivity host has
 * checkedIndex 3, its drawer is closed and this fragment is not hidden; onHiddenChanged skips the
 * activity check.
 */
package app.detail;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.feng.skin.manager.ThemeManager;

import trade.protocol.QuoteRequests;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.app.StatusEvent;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.base.MessageParams;
import com.sellalia.common.bean.KLineBean;
import com.sellalia.common.bean.KLineData;
import com.sellalia.common.bean.KLineInfo;
import com.sellalia.common.bean.KlineSetingInfor;
import com.sellalia.common.bean.QuanXiBean;
import com.sellalia.common.bean.QuanXiList;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockItemData;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.view.KLineFrameLayout;
import com.sellalia.hq.activity.LandscapeActivity;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DecimalUtil;
import com.sellalia.utils.PreferenceHelper;
import com.sellalia.utils.StringUtils;
import com.sellalia.utils.VolumeFormatter;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class KLineFragment extends BaseFragment {

    private static final String TAG = KLineFragment.class.getSimpleName();
    private TextView priceText, zdText, zfText;
    private TextView name1Text, name2Text, name3Text, name4Text, name5Text, name6Text;
    private TextView value1Text, value2Text, value3Text, value4Text, value5Text, value6Text;
    private KLineFrameLayout klineView;
    private TextView landscapeView;
    private int mainTextColor; //文本颜色
    /**
     * Latest quanXi list for this page. It is null until a 16 reply arrives and is passed
     * unchanged to every setKLineData call.
     */
    private QuanXiList quanXiList;
    /**
     * Bars currently drawn. A request reply (100/32) replaces the whole object. On a push, or on a
     * 100/16 reply, only its bar list is swapped for the copy stored under "k_linedata".
     */
    private KLineData kLineData = new KLineData();
    /**
     * Period code sent to the server, read from settings or produced by periodToId. The codes 2, 3
     * and 12 get special handling in requestKLine.
     */
    private int period;
    /**
     * Tab position inside klineView. It is forwarded to LandscapeActivity as "periodId".
     */
    private int periodPosition;// 周期id
    private KlineSetingInfor klineSetting;
    /**
     * Indicator tab last picked in klineView. It is used only to open the landscape screen on the
     * same tab.
     */
    private int targetId = 0;
    /**
     * Tag sent with every request. Replies whose pageId or pagerId differ from it are dropped in
     * handleResultMessage.
     */
    int pageId = 0x66;

    public static KLineFragment newInstance() {
        return new KLineFragment();
    }

    /**
     * 请求权息数据
     */
    private void requestQuanXi() {
        ZxStockInfo stock = initBase();
        if (stock == null) return;
        QuanXiBean quanXiBean = new QuanXiBean();
        quanXiBean.code = stock.zqdm;
        quanXiBean.market = stock.market;
        quanXiBean.type = 1;
        quanXiBean.isReturnLastDate = 1;
        // Points the connection's replies at this fragment's handler before sending; every request
        // method here does the same.
        app.mHqNet.setHandler(handler);
        QuoteRequests.requestQuanXi(app.mHqNet, quanXiBean, pageId);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onEvent(MessageParams params) {
        params.getWhat();
        int arg1 = params.getArg1();
        int arg3 = params.getArg3();
        int arg2 = params.getArg2();
        // Only data kinds 10 (quote), 16 (quanXi) and 32 (K-line) are forwarded. arg1 becomes
        // msg.what (100 or 101) and arg3 becomes msg.arg1, which is the layout handleResultMessage
        // switches on.
        if (arg3 == 10 || arg3 == 16 || arg3 == 32) {
            Message message = new Message();
            message.arg1 = arg3;
            message.arg2 = arg2;
            message.obj = params.getObj();
            message.what = arg1;
            handleResultMessage(message);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When shown again, refreshes the quote and the K-line but, unlike onResume, does not
        // request quanXi again.
        if (!hidden) {
            ZxStockInfo info = initBase();
            requestStockData(info.zqdm, info.market);
            requestKLine(info);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //取出存的
        klineSetting = new Gson().fromJson(PreferenceHelper.getInstance(context).getString2("k_setingdata"), KlineSetingInfor.class);
        //初始化
        klineView.setPeriodId(klineSetting.periodPositon);
        period = klineSetting.period;
        periodPosition = klineSetting.periodPositon;
        ZxStockInfo info = initBase();
        // Requires the host activity to be a SubMainActivity; any other host fails this cast.
        SubMainActivity ac = (SubMainActivity) getActivity();
        DebugLog.logDebug(TAG, "checkId:" + ac.checkedIndex);
        // The gate shared with setUserVisibleHint and updatePeriod. Requests go out only while the
        // host shows index 3 with its drawer closed and this fragment is not hidden.
        if (ac.checkedIndex == 3 && !ac.drawerOpen && !isHidden()) {
            DebugLog.logInfo(TAG, "期权合约代码：" + info.zqdm + "市场：" + info.market);
            requestStockData(info.zqdm, info.market);
            requestQuanXi();
            requestKLine(info);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_kline;
    }


    @Override
    public void initAdapter() {
        // Loads period and position before the listeners below can call requestKLine, which reads
        // both fields and klineSetting.
        klineSetting = new Gson().fromJson(PreferenceHelper.getInstance(context).getString2("k_setingdata"), KlineSetingInfor.class);
        period = klineSetting.period;
        periodPosition = klineSetting.periodPositon;
        landscapeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the landscape chart for the same contract, period tab and indicator tab,
                // all packed into one Bundle under the "bundle" extra.
                Intent intent = new Intent(context, LandscapeActivity.class);
                Bundle bundle = new Bundle();
                ZxStockInfo info = initBase();
                bundle.putByte("market", info.market);
                bundle.putString("zqdm", info.zqdm);
                bundle.putInt("periodId", periodPosition);
                bundle.putInt("targetId", targetId);
                intent.putExtra("bundle", bundle);
                context.startActivity(intent);
            }
        });


        // Asks for quanXi once at setup. Until the reply arrives, redraws receive a null list.
        requestQuanXi();
        klineView.setOnPeriodClickListerner(new KLineFrameLayout.OnPeriodClickListener() {
            @Override
            public void onTargetClick(int postionId) {
                targetId = postionId;
            }

            @Override
            public void onPeriodClick(int positionId) {
                // Converts the tapped tab to a server period. For example, position 5 becomes code
                // 2, which requestKLine sends as period 1 with 600 bars.
                period = periodToId(positionId);
                periodPosition = positionId;
                ZxStockInfo info = initBase();
                requestKLine(info);
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Applies the same gate as onResume when the fragment becomes visible, but refreshes only
        // the quote and the K-line.
        if (isVisibleToUser) {
            if (getActivity() == null) return;
            SubMainActivity ac = (SubMainActivity) getActivity();
            DebugLog.logDebug(TAG, "checkId:" + ac.checkedIndex);
            if (ac.checkedIndex == 3 && !ac.drawerOpen && !isHidden()) {
                ZxStockInfo info = initBase();
                DebugLog.logInfo(TAG, "期权合约代码：" + info.zqdm + "市场：" + info.market);
                requestStockData(info.zqdm, info.market);
                requestKLine(info);
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }


    @Override
    public void findViews() {
        priceText = rootView.findViewById(R.id.tv_nowPrice);
        zdText = rootView.findViewById(R.id.tv_zd);
        zfText = rootView.findViewById(R.id.tv_zf);
        name1Text = rootView.findViewById(R.id.tv_name1);
        value1Text = rootView.findViewById(R.id.tv_value1);
        name2Text = rootView.findViewById(R.id.tv_name2);
        value2Text = rootView.findViewById(R.id.tv_value2);
        name3Text = rootView.findViewById(R.id.tv_name3);
        value3Text = rootView.findViewById(R.id.tv_value3);
        name4Text = rootView.findViewById(R.id.tv_name4);
        value4Text = rootView.findViewById(R.id.tv_value4);
        name5Text = rootView.findViewById(R.id.tv_name5);
        value5Text = rootView.findViewById(R.id.tv_value5);
        name6Text = rootView.findViewById(R.id.tv_name6);
        value6Text = rootView.findViewById(R.id.tv_value6);
        klineView = rootView.findViewById(R.id.klineView);
        landscapeView = rootView.findViewById(R.id.tv_Landscape);
        // Resolved from the current theme once, when the views are bound. updateQuote uses it for
        // neutral values.
        mainTextColor = ThemeManager.getInstance().getColor(R.color.ql_text_main);
    }

    /**
     * 获取自选合约的基本信息
     */
    public ZxStockInfo initBase() {
        // Never returns null. With no stored "hyinfo" JSON it returns a blank ZxStockInfo. The
        // JSON is reparsed on every call, so a newly stored contract is picked up at once.
        ZxStockInfo stock;
        String json = app.spUtils.getString2("hyinfo");
        if (TextUtils.isEmpty(json)) {
            stock = new ZxStockInfo();
        } else {
            stock = new Gson().fromJson(json, ZxStockInfo.class);
        }
        return stock;
    }

    private void updateQuote(StockInfo q) {
        if (getActivity() == null || q == null) {
            return;
        }
        ZxStockInfo info = initBase();
        // The grid layout below follows the stored contract's market, while the reference price
        // follows the quote's own q.market.
        byte Market = 1;
        if (info != null) {
            Market = info.market;
        }
        int ref = 0;
        // Picks the reference price for colouring and arrows. Markets 18 and 19 use yesterday for
        // zqlb 3 to 5 and ZRJSJ otherwise; every other market uses yesterday.
        if (q.market == 18 || q.market == 19) {
            if (q.zqlb == 3 || q.zqlb == 4 || q.zqlb == 5) {
                ref = q.yesterday;
            } else {
                ref = q.ZRJSJ; // 昨结算
            }
        } else {
            ref = q.yesterday; // 昨收
        }

        StockItemData priceItem = StringUtils.buildPriceItemByRef(context, q.now, ref, q.priceTimes, q.priceTimes); //最新价
        priceText.setText(priceItem.stockItem);
        priceText.setTextColor(priceItem.colorId);
        // compareFlag picks the arrow: -2 shows down and 0 shows up. For -1, or any other value,
        // the drawable is left as it is, including an arrow set by an earlier update.
        switch (priceItem.compareFlag) {
            case -2:
                priceText.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.down, 0, 0, 0);
                break;
            case -1:
                break;
            case 0:
                priceText.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.up, 0, 0, 0);
                break;
        }

        //涨跌
        StockItemData ZDItem = StringUtils.buildSignedItem(context, q.zd,
                q.priceTimes, q.priceTimes, true);
        zdText.setText(ZDItem.stockItem);
        zdText.setTextColor(ZDItem.colorId);
        // Change percent is always shown with two decimals plus a "%" sign.
        StockItemData zfData = StringUtils.buildSignedItem(context, q.zf, 2, 2, true);
        zfText.setText(zfData.stockItem + "%");
        zfText.setTextColor(zfData.colorId);
        // Three layouts. Market 1 or 2 gets total volume, volume ratio, high, amount, turnover and
        // low. zqlb 3 to 5 gets amount, open interest, high, interest change, volume and low. Any
        // other case fills only the six values and leaves the labels as they were.
        if ((Market == 1 || Market == 2)) {
            name1Text.setText("总量");
            String volmes = VolumeFormatter.formatVolume(q.volume, q.VOLUNIT.shortValue());
            value1Text.setText(volmes);
            value1Text.setTextColor(getResources().getColor(R.color.ql_yellow));
            name2Text.setText("量比");
            value2Text.setText(DecimalUtil.formatFloatScaled(q.lb, 4, 4));
            name3Text.setText("最高");
            value3Text.setText(DecimalUtil.formatFloatScaled(q.high, q.priceTimes, q.priceTimes));
            StockItemData highItem = StringUtils.buildPriceItemByRef(context, q.high, ref, q.priceTimes, q.priceTimes);
            value3Text.setText(highItem.stockItem);
            value3Text.setTextColor(highItem.colorId);
            name4Text.setText("金额");
            // Amount is formatted with unit 100, independent of VOLUNIT.
            String Money = VolumeFormatter.formatVolume(q.amount, 100);
            value4Text.setText(Money);
            name5Text.setText("换手");
            // When hsl is 0, turnover is computed from volume over ltgb by formatPercent.
            // Otherwise hsl is scaled by priceTimes and a "%" is appended.
            if (q.hsl == 0) {
                value5Text.setText(StringUtils.formatPercent(q.volume, q.ltgb));
            } else {
                value5Text.setText(DecimalUtil.formatFloatScaled(q.hsl, q.priceTimes, q.priceTimes) + "%");
            }
            name6Text.setText("最低");
            StockItemData lowItem = StringUtils.buildPriceItemByRef(context, q.low, ref, q.priceTimes, q.priceTimes);
            value6Text.setText(lowItem.stockItem);
            value6Text.setTextColor(lowItem.colorId);
        } else if (q.zqlb == 3 || q.zqlb == 4 || q.zqlb == 5) {
            name1Text.setText("金额");
            String Money = VolumeFormatter.formatVolume(q.amount, 100);
            value1Text.setText(Money);
            name2Text.setText("持仓");
            value2Text.setText(String.valueOf(q.cc / q.VOLUNIT.shortValue()));
            value2Text.setTextColor(getResources().getColor(R.color.ql_yellow));
            name3Text.setText("最高");
            value3Text.setText(DecimalUtil.formatFloatScaled(q.high, q.priceTimes, q.priceTimes));
            name4Text.setText("仓差");
            // Interest change is current minus prior open interest. For example, cc 1200 and zrcc
            // 1150 show 50.
            value4Text.setText(String.valueOf(q.cc - q.zrcc));
            value4Text.setTextColor(getResources().getColor(R.color.ql_text_main));
            name5Text.setText("总量");
            String zlStringStr = VolumeFormatter.formatVolume(q.volume, q.VOLUNIT.shortValue());
            value5Text.setText(zlStringStr);
            value5Text.setTextColor(getResources().getColor(R.color.ql_yellow));
            name6Text.setText("最低");
            StockItemData lowItem = StringUtils.buildPriceItemByRef(context, q.low, ref, q.priceTimes, q.priceTimes);
            value6Text.setText(lowItem.stockItem);
            // The low keeps the main text colour here, not the up or down colour held in lowItem.
            value6Text.setTextColor(getResources().getColor(R.color.ql_text_main));
        } else {
            value1Text.setText(DecimalUtil.formatFloatScaled(q.yb, 2, 2));
            value1Text.setTextColor(mainTextColor);
            value2Text.setText(String.valueOf(q.cc / q.VOLUNIT.shortValue()));
            value2Text.setTextColor(getResources().getColor(R.color.ql_yellow));
            value3Text.setText(DecimalUtil.formatFloatScaled(q.llPrice, q.priceTimes, q.priceTimes));
            value3Text.setTextColor(mainTextColor);
            value4Text.setText(DecimalUtil.formatFloatScaled(q.yjl, 2, 2));
            // value4 and value6 are coloured by sign: positive uses the up colour, negative the
            // down colour, and zero the main colour.
            if (q.yjl > 0) {
                value4Text.setTextColor(getResources().getColor(R.color.ql_price_up));
            } else if (q.yjl < 0) {
                value4Text.setTextColor(getResources().getColor(R.color.ql_price_down));
            } else {
                value4Text.setTextColor(mainTextColor);
            }
            value5Text.setText(String.valueOf(q.volume / q.VOLUNIT.shortValue()));
            value5Text.setTextColor(getResources().getColor(R.color.ql_yellow));
            value6Text.setText(DecimalUtil.formatFloatScaled(q.xsd, 2, 2) + "%");
            if (q.xsd > 0) {
                value6Text.setTextColor(getResources().getColor(R.color.ql_price_up));
            } else if (q.xsd < 0) {
                value6Text.setTextColor(getResources().getColor(R.color.ql_price_down));
            } else {
                value6Text.setTextColor(mainTextColor);
            }
        }
    }

    @Override
    public void handleResultMessage(Message msg) {
        DebugLog.logInfo(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        // what 101 is a server push and 100 is a reply to a request. In both, arg1 selects the
        // data kind.
        switch (msg.what) {
            case 101://实时数据
                switch (msg.arg1) {
                    case 10:// 单个合约分页数据
                        if(msg.obj instanceof StockInfo){
                            StockInfo stockinfo = (StockInfo) msg.obj;
                            // Pushed quotes only refresh the header; they are not passed to
                            // klineView, unlike request replies.
                            if (stockinfo.pageId == pageId) {
                                updateQuote(stockinfo);
                            }
                        }
                        break;
                    case 32:// K线
                        if(msg.obj instanceof KLineData){
                            KLineData kLineData = (KLineData) msg.obj;
                            if (kLineData.pagerId != pageId) { // 合约不一致，不处理
                                return;
                            }
                            // The history is reread from the "k_linedata" preference on every push
                            // and replaces the field's bar list. The append below therefore builds
                            // on the stored copy, not on earlier pushes held in memory. While no
                            // history is stored, the field's bars stay as they are.
                            KLineData linedata = new Gson().fromJson(PreferenceHelper.getInstance(getContext())
                                    .getString2("k_linedata"), KLineData.class);
                            if (linedata != null) this.kLineData.mKLineInfos = linedata.mKLineInfos;
                            DebugLog.logInfo(TAG, "推送获取K线的最后一条数据并更新K线数据,size:" + kLineData.mKLineInfos.size());
                            // 追加
                            if (kLineData != null && kLineData.mKLineInfos.size() == 1
                                    && this.kLineData != null && this.kLineData.mKLineInfos.size() > 0) {
                                int rawCodeLast = this.kLineData.mKLineInfos.get(this.kLineData.mKLineInfos.size() - 1).yesterday;
                                KLineInfo info = kLineData.mKLineInfos.get(0);
                                info.yesterday = rawCodeLast;
                                List<KLineInfo> infos = this.kLineData.mKLineInfos;
                                infos.remove(infos.size() - 1);
                                this.kLineData.mKLineInfos.add(info);
                                klineView.setKLineData(new Gson().toJson(this.kLineData), quanXiList);
                            }
                        }
                        break;
                    case 16: // 权息
                        // Pushed quanXi is stored without a redraw; it takes effect on the next
                        // setKLineData call.
                        quanXiList = (QuanXiList) msg.obj;
                        break;
                }
                break;
            case 100://请求数据
                switch (msg.arg1) {
                    case 10:// 单个合约分页数据
                        if(msg.obj instanceof StockInfo){
                            StockInfo stockinfo = (StockInfo) msg.obj;
                            if (stockinfo.pageId == pageId) {
                                updateQuote(stockinfo);
                                // Request replies also give the quote to klineView, which pushes
                                // never do.
                                klineView.setStockInfo(stockinfo);
                            }
                        }
                        break;
                    case 32:// K线
                        if(msg.obj instanceof KLineData){
                            if (((KLineData) msg.obj).pagerId != pageId) { // 合约不一致，不处理
                                return;
                            }
                            // A full reply replaces the whole series. klineView receives it as
                            // JSON together with the current quanXi list.
                            kLineData = (KLineData) msg.obj;

                            klineView.setKLineData(new Gson().toJson(kLineData), quanXiList);
                        }
                        break;
                    case 16: // 权息
                        if(msg.obj instanceof QuanXiList){
                            if (((QuanXiList) msg.obj).pageId != pageId) { // 合约不一致，不处理
                                return;
                            }
                            quanXiList = (QuanXiList)msg.obj;
                            // When history is stored, its bars replace the in-memory list before
                            // redrawing with the new quanXi.
                            if (PreferenceHelper.getInstance(getContext()).containsKey("k_linedata")) {
                                KLineData kLineData = new Gson().fromJson(PreferenceHelper.getInstance(getContext())
                                        .getString2("k_linedata"), KLineData.class);
                                this.kLineData.mKLineInfos = kLineData.mKLineInfos;
                            }

                            // Outside the block, kLineData refers to the field again, so this
                            // redraw uses the merged bars.
                            klineView.setKLineData(new Gson().toJson(kLineData), quanXiList);
                        }
                        break;
                }
                break;
        }
    }

    //请求合约
    private void requestStockData(String stockCode, byte market) {
        app.mHqNet.setHandler(handler);
        QuoteRequests.requestMarketCodePage(app.mHqNet,market,stockCode,pageId);
    }

    /**
     * 请求K线
     */
    private void requestKLine(ZxStockInfo stockInfo) {
        KLineBean kLineBean = new KLineBean();
        kLineBean.code = stockInfo.zqdm;
        kLineBean.market = stockInfo.market;
        // The restoration chosen in the K-line settings (0 none, 1 forward, 2 backward).
        kLineBean.style = Byte.parseByte(klineSetting.powerType);
        // Codes 2, 3 and 12 are sent as period 1 with 600, 2500 and 30000 bars. Every other code
        // is sent as itself with 240 bars; for example, code 4 asks for 240 bars of period 4.
        if (period == 2 || period == 3 || period == 12) {
            if (period == 12) {
                kLineBean.num = 30000;
            } else if (period == 2) {
                kLineBean.num = 600;
            } else if (period == 3) {
                kLineBean.num = 2500;
            }
            kLineBean.period = 1;
        } else {
            kLineBean.period = (byte) period;
            kLineBean.num = 240;
        }
        app.mHqNet.setHandler(handler);
        QuoteRequests.requestKLine(app.mHqNet,kLineBean,pageId);
    }

    /**
     * Sets period and tab position from outside without changing klineView's selected tab, then
     * refreshes behind the same gate as onResume.
     */
    public void updatePeriod(int p, int postion) {
        period = p;
        periodPosition = postion;
        ZxStockInfo info = initBase();
        SubMainActivity ac = (SubMainActivity) getActivity();
        DebugLog.logDebug(TAG, "checkId:" + ac.checkedIndex);
        if (ac.checkedIndex == 3 && !ac.drawerOpen && !isHidden()) {
            DebugLog.logInfo(TAG, "期权合约代码：" + info.zqdm + "市场：" + info.market);
            requestStockData(info.zqdm, info.market);
            requestKLine(info);
        }
    }

    @Override
    public void onAppEvent(StatusEvent event) {
        super.onAppEvent(event);
        switch (event.getType()) {
            case 4:
                if (!isHidden()) {
                    // On event type 4, reruns onResume while visible, which rereads the settings
                    // and re-requests under its gate.
                    onResume();
                }
                break;
        }
    }

    /**
     * Maps tab positions to period codes: 0 to 4, 1 to 6, 2 to 7, 3 to 5, 5 to 2, 6 to 3 and 7 to
     * 12. Position 4 and any other value, including negatives, give 1.
     */
    private int periodToId(int positionId) {
        int id;
        switch (positionId) {
            case 0:
                id = 4;
                break;
            case 1:
                id = 6;
                break;
            case 2:
                id = 7;
                break;
            case 3:
                id = 5;
                break;
            case 5:
                id = 2;
                break;
            case 6:
                id = 3;
                break;
            case 7:
                id = 12;
                break;
            default:
                id = 1;
                break;
        }
        return id;
    }

}
