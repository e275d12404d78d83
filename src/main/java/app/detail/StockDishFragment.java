/*
 * Shows a quote board for one security: a header with the current price, change and change
 * percent, six name/value pairs, and a list of five buy/sell levels, a separator row and
 * market-dependent detail rows. The security is read from the "hyinfo" preference on each use.
 * requestHqData asks for a page tagged with pageId. The reply comes through onEvent into
 * handleResultMessage, which runs updateQuote, buildExtraRows, updateDishList and requestHq46Data
 * in that order. The Hq45 and Hq46 presenters are registered only while the fragment is resumed or
 * shown. Their callbacks store the latest beans and flags, then refreshTradeStatus rewrites the
 * trade-status cell inside dishList.
 */
package app.detail;

import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.datong.fz.R;
import app.hq.callback.Hq45Callback;
import app.hq.callback.Hq46Callback;
import app.cache.CybCacheManager;
import app.cache.ExtraStockInfo;
import app.cache.KcbCacheManager;
import app.cache.StatusFormatter;
import app.cache.TradeStatusText;
import trade.protocol.QuoteRequests;
import cn.feng.skin.manager.ThemeManager;

import com.google.gson.Gson;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.app.StatusEvent;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.base.MessageParams;
import com.sellalia.common.bean.DishInfo;
import com.sellalia.common.bean.Hq45Bean;
import com.sellalia.common.bean.Hq46Bean;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockItemData;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.hq.presenter.Hq45Presenter;
import com.sellalia.common.hq.presenter.Hq46Presenter;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.utils.BuySellUtils;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DecimalUtil;
import com.sellalia.utils.MarketIconUtils;
import com.sellalia.utils.StringUtils;
import com.sellalia.utils.VolumeFormatter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 盘口
 */
public class StockDishFragment extends BaseFragment implements Hq45Callback, Hq46Callback {

    private static final String TAG = StockDishFragment.class.getSimpleName();
    /**
     * Theme colours are read once in findViews; textMainColor styles the footer and neutral
     * yjl/xsd values, and dividerColor is the background of the separator row.
     */
    private int textMainColor;
    private int dividerColor;

    private TextView nowPriceView;
    private TextView changeView;
    private TextView changePercentView;

    /**
     * Labels for the six header pairs, set by updateQuote only in its market 1/2 and zqlb 3/4/5
     * branches; the remaining branch writes only the value views, so these labels keep whatever
     * text they already had.
     */
    private TextView nameView1;
    private TextView nameView2;
    private TextView nameView3;
    private TextView nameView4;
    private TextView nameView5;
    private TextView nameView6;

    private TextView valueView1;
    private TextView valueView2;
    private TextView valueView3;
    private TextView valueView4;
    private TextView valueView5;
    private TextView valueView6;
    private ListView listView;      //盘口列表
    private GenericListAdapter<DishInfo> dishAdapter;    //盘口数据适配器
    /**
     * Latest snapshot accepted by handleResultMessage; requestHq46Data, onHq45, onHq46 and
     * refreshTradeStatus all read its market, zqlb and zqdm.
     */
    private StockInfo stockInfo;    //股票数据
    /**
     * Rows rendered by dishAdapter; position 5 is always the blank separator row, which convert
     * hides and tints, so every builder must keep five level rows ahead of it.
     */
    private List<DishInfo> dishList;   //盘口数据

    /**
     * Created in initAdapter(), registered in startPresenters and unregistered in stopPresenters;
     * this object receives their results through onHq45 and onHq46.
     */
    private Hq45Presenter hq45Presenter;
    private Hq46Presenter hq46Presenter;

    //交易状态是否取自Hq45数据
    private boolean isHq45Valid = false;
    //Hq46数据是否为空
    private boolean isHq46Empty = false;
    /**
     * Footer created in code rather than inflated, so padding and colour are set by hand; it shows
     * status text only for markets 18 and 19.
     */
    private TextView footerView;    //状态栏
    /**
     * Last Hq45 and Hq46 payloads kept so refreshTradeStatus can choose between them whichever
     * callback arrives last.
     */
    private Hq45Bean hq45Bean;
    private Hq46Bean hq46Bean;
    private RelativeLayout nowPriceLayout;
    /**
     * Set once in initAdapter() and never cleared there; while true, no click listeners are
     * attached to the current price or the level rows.
     */
    private boolean hasHoldingStock = false;

    private List<DishInfo> extraDishList;  //盘口一些扩展行，在盘口下面

    public static StockDishFragment newInstance() {
        return new StockDishFragment();
    }

    /**
     * Caches theme colours and looks up every view; initAdapter(int) later uses listView and
     * footerView from here.
     */
    @Override
    public void findViews() {
        textMainColor = ThemeManager.getInstance().getColor(R.color.ql_text_main);
        dividerColor = ThemeManager.getInstance().getColor(R.color.ql_divider);

        nowPriceView = rootView.findViewById(R.id.tv_nowPrice);
        changeView = rootView.findViewById(R.id.tv_zd);
        changePercentView = rootView.findViewById(R.id.tv_zf);

        nowPriceLayout = rootView.findViewById(R.id.ll_nowPrice);

        nameView1 = rootView.findViewById(R.id.tv_name1);
        valueView1 = rootView.findViewById(R.id.tv_value1);
        nameView2 = rootView.findViewById(R.id.tv_name2);
        valueView2 = rootView.findViewById(R.id.tv_value2);

        nameView3 = rootView.findViewById(R.id.tv_name3);
        valueView3 = rootView.findViewById(R.id.tv_value3);

        nameView4 = rootView.findViewById(R.id.tv_name4);
        valueView4 = rootView.findViewById(R.id.tv_value4);

        nameView5 = rootView.findViewById(R.id.tv_name5);
        valueView5 = rootView.findViewById(R.id.tv_value5);

        nameView6 = rootView.findViewById(R.id.tv_name6);
        valueView6 = rootView.findViewById(R.id.tv_value6);

        listView = rootView.findViewById(R.id.listview);
        // footerView takes textMainColor, so the colour has to be read before this point.
        footerView = new TextView(context);
        footerView.setPadding(10, 10, 10, 10);
        footerView.setTextColor(textMainColor);

    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_dish;
    }

    /**
     * 获取自选股的股票信息
     */
    public ZxStockInfo getZxStockInfo() {
        String zxStr = app.spUtils.getString("hyinfo");
        if (TextUtils.isEmpty(zxStr)) {
            return new ZxStockInfo();
        } else {
            return new Gson().fromJson(zxStr, ZxStockInfo.class);
        }
    }

    /**
     * Fills dishList with placeholder rows whose value slots are all null, so convert shows "----"
     * until real data arrives: five level rows, the separator at index 5, then nine detail rows
     * for markets 18/19 or seven for others.
     */
    private void buildDishList(int market) {
        dishList = new ArrayList<>();
        dishList.add(new DishInfo("\u4e70\u4e00", null, null, "\u5356\u4e00", null, null));
        dishList.add(new DishInfo("\u4e70\u4e8c", null, null, "\u5356\u4e8c", null, null));
        dishList.add(new DishInfo("\u4e70\u4e09", null, null, "\u5356\u4e09", null, null));
        dishList.add(new DishInfo("\u4e70\u56db", null, null, "\u5356\u56db", null, null));
        dishList.add(new DishInfo("\u4e70\u4e94", null, null, "\u5356\u4e94", null, null));
        dishList.add(new DishInfo("", null, null, "", null, null));
        if (market == 18 || market == 19) {
            dishList.add(new DishInfo("\u5185\u5728\u4ef7\u503c", null, null, "\u65f6\u95f4\u4ef7\u503c", null, null));
            dishList.add(new DishInfo("\u6760\u6746", null, null, "\u771f\u5b9e\u6760\u6746", null, null));
            dishList.add(new DishInfo("DELTA", null, null, "GAMA", null, null));
            dishList.add(new DishInfo("VEGA", null, null, "THETA", null, null));
            dishList.add(new DishInfo("RHO", null, null, "\u5f00\u76d8", null, null));
            dishList.add(new DishInfo("\u6da8\u505c", null, null, "\u8dcc\u505c", null, null));
            dishList.add(new DishInfo("\u6700\u9ad8", null, null, "\u6700\u4f4e", null, null));
            dishList.add(new DishInfo("\u6628\u7ed3", null, null, "\u4eca\u7ed3", null, null));
            dishList.add(new DishInfo("\u5269\u4f59", null, null, "\u5355\u4f4d(\u80a1)", null, null));
        } else {
            dishList.add(new DishInfo("\u6da8\u505c", null, null, "\u8dcc\u505c", null, null));
            dishList.add(new DishInfo("\u5916\u76d8", null, null, "\u5185\u76d8", null, null));
            dishList.add(new DishInfo("\u6a21\u51c0", null, null, "\u6ea2\u4ef7", null, null));
            dishList.add(new DishInfo("\u59d4\u6bd4", null, null, "\u632f\u5e45", null, null));
            dishList.add(new DishInfo("\u5e02\u76c8", null, null, "\u5e02\u51c0", null, null));
            dishList.add(new DishInfo("\u603b\u5e02\u503c", null, null, "\u6d41\u901a\u5e02\u503c", null, null));
            dishList.add(new DishInfo("\u603b\u80a1\u672c", null, null, "\u6d41\u901a\u80a1\u672c", null, null));
        }
    }

    /**
     * Builds the placeholder rows and an adapter whose convert keys its layout on row position
     * rather than row content.
     */
    private void initAdapter(int market) {
        buildDishList(market);
        dishAdapter = new GenericListAdapter<DishInfo>(getActivity(), R.layout.ql_item_listview_dish) {
            @Override
            protected void convert(ViewHolder holder, DishInfo item) {
                // Position 5 is the separator: all columns and dividers are hidden and the row is
                // painted with dividerColor, while other rows get background 0 so a recycled
                // separator view is reset.
                holder.getView(R.id.view1).setVisibility(holder.getPosition() == 5 ? View.GONE : View.VISIBLE);
                holder.getView(R.id.view2).setVisibility(holder.getPosition() == 5 ? View.GONE : View.VISIBLE);
                holder.getView(R.id.view3).setVisibility(holder.getPosition() == 5 ? View.GONE : View.VISIBLE);
                holder.getView(R.id.tv_1).setVisibility(holder.getPosition() == 5 ? View.GONE : View.VISIBLE);
                holder.getView(R.id.tv_2).setVisibility(holder.getPosition() == 5 ? View.GONE : View.VISIBLE);
                holder.getView(R.id.tv_3).setVisibility(holder.getPosition() == 5 ? View.GONE : View.VISIBLE);
                holder.getView(R.id.tv_4).setVisibility(holder.getPosition() == 5 ? View.GONE : View.VISIBLE);
                holder.getView(R.id.tv_5).setVisibility(holder.getPosition() == 5 ? View.GONE : View.VISIBLE);
                holder.getView(R.id.tv_6).setVisibility(holder.getPosition() == 5 ? View.GONE : View.VISIBLE);

                holder.getView(R.id.ll_main).setBackgroundColor(holder.getPosition() == 5 ? dividerColor : 0);

                // Only the five level rows take clicks, and only without a holding; the buy cell
                // passes the value2 text and the sell cell the value5 text to StockClickListener.
                if (holder.getPosition() < 5) {
                    //如果有持仓，则买卖档位不可点击
                    if (!hasHoldingStock) {
                        if (item.value2 != null) {
                            holder.getView(R.id.linearLayout_1).setOnClickListener(new StockClickListener(item.value2.stockItem));
                        }
                        if (item.value5 != null) {
                            holder.getView(R.id.linearLayout_2).setOnClickListener(new StockClickListener(item.value5.stockItem));
                        }
                    }
                }

                // value and value4 are plain labels; the other four slots are StockItemData
                // carrying text and colour, and a null slot shows "----" with colour 0.
                if (holder.getPosition() != 5) {
                    holder.setText(R.id.tv_1, item.value);
                    TextView tv2 = holder.getView(R.id.tv_2);
                    tv2.setText(item.value2 == null ? "----" : item.value2.stockItem);
                    tv2.setTextColor(item.value2 == null ? 0 : item.value2.colorId);
                    TextView tv3 = holder.getView(R.id.tv_3);
                    tv3.setText(item.value3 == null ? "----" : item.value3.stockItem);
                    tv3.setTextColor(item.value3 == null ? 0 : item.value3.colorId);
                    holder.setText(R.id.tv_4, item.value4);
                    TextView tv5 = holder.getView(R.id.tv_5);
                    tv5.setText(item.value5 == null ? "----" : item.value5.stockItem);
                    tv5.setTextColor(item.value5 == null ? 0 : item.value5.colorId);
                    TextView tv6 = holder.getView(R.id.tv_6);
                    tv6.setText(item.value6 == null ? "----" : item.value6.stockItem);
                    tv6.setTextColor(item.value6 == null ? 0 : item.value6.colorId);
                }
            }
        };
        // Removing first keeps repeated calls from stacking footers, and the footer is added
        // before setAdapter, which older Android versions require.
        listView.removeFooterView(footerView);
        listView.addFooterView(footerView);
        listView.setAdapter(dishAdapter);
        dishAdapter.setData(dishList);
    }

    /**
     * Rebuilds every row from one snapshot and pushes them to the adapter; it returns early when
     * detached or given null, leaving the previous rows on screen.
     */
    private void updateDishList(StockInfo stockInfo) {
        if (getActivity() == null || stockInfo == null) {
            return;
        }
        boolean kcbStock = BuySellUtils.isKcbCybBulletin(stockInfo.market, stockInfo.zqlb);
        boolean cybStock = BuySellUtils.isCybBulletin(stockInfo.market, stockInfo.zqlb);
        ZxStockInfo zxStockInfo = getZxStockInfo();
        // The reference price used to colour level prices comes from the stored selection's
        // market, not stockInfo.market: markets 1 and 2 compare against yesterday, all others
        // against ZRJSJ.
        boolean isXjlb = zxStockInfo.market == 1 || zxStockInfo.market == 2;
        int zrjsj = isXjlb ? stockInfo.yesterday : stockInfo.ZRJSJ;
        short volunit = stockInfo.VOLUNIT;
        int color = getResources().getColor(R.color.text_blue_1);

        //计算时间价值
        stockInfo.timeValue = MarketIconUtils.getTimeValue(stockInfo);

        // All five volume arrays entries are read, so buyvolume, sellvolume, buyprice and
        // sellprice need at least five elements or this throws; every volume cell uses the
        // text_blue_1 colour.
        StockItemData buyVolumeItem0 = new StockItemData(VolumeFormatter.formatVolume(stockInfo.buyvolume[0], volunit), color);
        StockItemData buyVolumeItem1 = new StockItemData(VolumeFormatter.formatVolume(stockInfo.buyvolume[1], volunit), color);
        StockItemData buyVolumeItem2 = new StockItemData(VolumeFormatter.formatVolume(stockInfo.buyvolume[2], volunit), color);
        StockItemData buyVolumeItem3 = new StockItemData(VolumeFormatter.formatVolume(stockInfo.buyvolume[3], volunit), color);
        StockItemData buyVolumeItem4 = new StockItemData(VolumeFormatter.formatVolume(stockInfo.buyvolume[4], volunit), color);

        StockItemData sellVolumeItem0 = new StockItemData(VolumeFormatter.formatVolume(stockInfo.sellvolume[0], volunit), color);
        StockItemData sellVolumeItem1 = new StockItemData(VolumeFormatter.formatVolume(stockInfo.sellvolume[1], volunit), color);
        StockItemData sellVolumeItem2 = new StockItemData(VolumeFormatter.formatVolume(stockInfo.sellvolume[2], volunit), color);
        StockItemData sellVolumeItem3 = new StockItemData(VolumeFormatter.formatVolume(stockInfo.sellvolume[3], volunit), color);
        StockItemData sellVolumeItem4 = new StockItemData(VolumeFormatter.formatVolume(stockInfo.sellvolume[4], volunit), color);

        // The list is cleared only after every volume item is built, and then refilled in the same
        // order as buildDishList, because convert relies on row positions.
        dishList.clear();

        // priceTimes is passed as both precision arguments, so prices show as many decimals as the
        // feed's price scale.
        StockItemData buyPriceItem0 = StringUtils.getDishPriceItem(context, stockInfo.buyprice[0], zrjsj, stockInfo.priceTimes, stockInfo.priceTimes);
        StockItemData buyPriceItem1 = StringUtils.getDishPriceItem(context, stockInfo.buyprice[1], zrjsj, stockInfo.priceTimes, stockInfo.priceTimes);
        StockItemData buyPriceItem2 = StringUtils.getDishPriceItem(context, stockInfo.buyprice[2], zrjsj, stockInfo.priceTimes, stockInfo.priceTimes);
        StockItemData buyPriceItem3 = StringUtils.getDishPriceItem(context, stockInfo.buyprice[3], zrjsj, stockInfo.priceTimes, stockInfo.priceTimes);
        StockItemData buyPriceItem4 = StringUtils.getDishPriceItem(context, stockInfo.buyprice[4], zrjsj, stockInfo.priceTimes, stockInfo.priceTimes);
        StockItemData sellPriceItem0 = StringUtils.getDishPriceItem(context, stockInfo.sellprice[0], zrjsj, stockInfo.priceTimes, stockInfo.priceTimes);
        StockItemData sellPriceItem1 = StringUtils.getDishPriceItem(context, stockInfo.sellprice[1], zrjsj, stockInfo.priceTimes, stockInfo.priceTimes);
        StockItemData sellPriceItem2 = StringUtils.getDishPriceItem(context, stockInfo.sellprice[2], zrjsj, stockInfo.priceTimes, stockInfo.priceTimes);
        StockItemData sellPriceItem3 = StringUtils.getDishPriceItem(context, stockInfo.sellprice[3], zrjsj, stockInfo.priceTimes, stockInfo.priceTimes);
        StockItemData sellPriceItem4 = StringUtils.getDishPriceItem(context, stockInfo.sellprice[4], zrjsj, stockInfo.priceTimes, stockInfo.priceTimes);

        StockItemData upPriceItem = StringUtils.getDishPriceItem(context, stockInfo.upprice, zrjsj, stockInfo.priceTimes, stockInfo.priceTimes);
        StockItemData downPriceItem = StringUtils.getDishPriceItem(context, stockInfo.downprice, zrjsj, stockInfo.priceTimes, stockInfo.priceTimes);

        // The five normal levels are shown unless the stock is kcb or cyb and isSpecialPeriod is true
        // for the kcb or cyb status. In that case only level one carries data: the phcjj price on
        // both sides, with separate buy and sell volumes. Levels two to five stay empty.
        if (!kcbStock && !cybStock || !TradeStatusText.isSpecialPeriod(stockInfo.hqtime, stockInfo.kcbStatus) && !TradeStatusText.isSpecialPeriod(stockInfo.hqtime, stockInfo.cybStatus)) {
            dishList.add(new DishInfo("\u4e70\u4e00", buyPriceItem0, buyVolumeItem0, "\u5356\u4e00", sellPriceItem0, sellVolumeItem0));
            dishList.add(new DishInfo("\u4e70\u4e8c", buyPriceItem1, buyVolumeItem1, "\u5356\u4e8c", sellPriceItem1, sellVolumeItem1));
            dishList.add(new DishInfo("\u4e70\u4e09", buyPriceItem2, buyVolumeItem2, "\u5356\u4e09", sellPriceItem2, sellVolumeItem2));
            dishList.add(new DishInfo("\u4e70\u56db", buyPriceItem3, buyVolumeItem3, "\u5356\u56db", sellPriceItem3, sellVolumeItem3));
            dishList.add(new DishInfo("\u4e70\u4e94", buyPriceItem4, buyVolumeItem4, "\u5356\u4e94", sellPriceItem4, sellVolumeItem4));
        } else {
            StockItemData phcjjItem = StringUtils.getDishPriceItem(context, stockInfo.phcjj, zrjsj, stockInfo.priceTimes, stockInfo.priceTimes);
            StockItemData phBuyNumItem = new StockItemData(VolumeFormatter.formatVolume(stockInfo.phBuyNum, volunit), color);
            StockItemData phSellNumItem = new StockItemData(VolumeFormatter.formatVolume(stockInfo.phSellNum, volunit), color);
            dishList.add(new DishInfo("\u4e70\u4e00", phcjjItem, phBuyNumItem, "\u5356\u4e00", phcjjItem, phSellNumItem));
            dishList.add(new DishInfo("\u4e70\u4e8c", null, null, "\u5356\u4e8c", null, null));
            dishList.add(new DishInfo("\u4e70\u4e09", null, null, "\u5356\u4e09", null, null));
            dishList.add(new DishInfo("\u4e70\u56db", null, null, "\u5356\u56db", null, null));
            dishList.add(new DishInfo("\u4e70\u4e94", null, null, "\u5356\u4e94", null, null));
        }

        // Separator row at index 5; the detail rows below put their data in value3 and value6,
        // leaving value2 and value5 null so those columns print "----".
        dishList.add(new DishInfo("", null, null, "", null, null));
        if (zxStockInfo.market == 18 || zxStockInfo.market == 19) {
            StockItemData inValue = StringUtils.getValueItem(context, stockInfo.inValue, stockInfo.priceTimes, stockInfo.priceTimes, false);
            StockItemData timeValueItem = StringUtils.getValueItem(context, stockInfo.timeValue, stockInfo.priceTimes, stockInfo.priceTimes, false);
            StockItemData ggItem = StringUtils.getValueItem(context, stockInfo.gg, 4, 3, false);
            StockItemData zsggItem = StringUtils.getValueItem(context, stockInfo.zsgg, 4, 3, true);
            StockItemData detaItem = StringUtils.getValueItem(context, stockInfo.Delta, 4, 4, true);
            StockItemData gammaItem = StringUtils.getValueItem(context, stockInfo.Gamma, 4, 4, true);
            StockItemData vegaItem = StringUtils.getValueItem(context, stockInfo.Vega, 4, 4, true);
            StockItemData thetaItem = StringUtils.getValueItem(context, stockInfo.Theta, 4, 4, true);
            StockItemData rhoItem = StringUtils.getValueItem(context, stockInfo.Rho, 4, 4, true);
            // Open, high, low and the two settlement prices are coloured against ZRJSJ even when
            // the level prices above used yesterday.
            StockItemData openItem = StringUtils.getDishPriceItem(context, stockInfo.open, stockInfo.ZRJSJ, stockInfo.priceTimes, stockInfo.priceTimes);
            StockItemData highItem = StringUtils.getDishPriceItem(context, stockInfo.high, stockInfo.ZRJSJ, stockInfo.priceTimes, stockInfo.priceTimes);
            StockItemData lowItem = StringUtils.getDishPriceItem(context, stockInfo.low, stockInfo.ZRJSJ, stockInfo.priceTimes, stockInfo.priceTimes);
            StockItemData zrjsjItem = StringUtils.getDishPriceItem(context, stockInfo.ZRJSJ, stockInfo.ZRJSJ, stockInfo.priceTimes, stockInfo.priceTimes);
            StockItemData jrjsjItem = StringUtils.getDishPriceItem(context, stockInfo.jrjsj, stockInfo.ZRJSJ, stockInfo.priceTimes, stockInfo.priceTimes);
            StockItemData spItem = DateUtils.buildDayCountItem(context, stockInfo.dqDate);
            // The unit cell is VOLUNIT followed by a fixed suffix, coloured ql_yellow.
            StockItemData dwItem = new StockItemData(stockInfo.VOLUNIT + "\u80a1", getResources().getColor(R.color.ql_yellow));
            dishList.add(new DishInfo("\u5185\u5728\u4ef7\u503c", null, inValue, "\u65f6\u95f4\u4ef7\u503c", null, timeValueItem));
            dishList.add(new DishInfo("\u6760\u6746", null, ggItem, "\u771f\u5b9e\u6760\u6746", null, zsggItem));
            dishList.add(new DishInfo("DELTA", null, detaItem, "GAMA", null, gammaItem));
            dishList.add(new DishInfo("VEGA", null, vegaItem, "THETA", null, thetaItem));
            dishList.add(new DishInfo("RHO", null, rhoItem, "\u5f00\u76d8", null, openItem));
            dishList.add(new DishInfo("\u6da8\u505c", null, upPriceItem, "\u8dcc\u505c", null, downPriceItem));
            dishList.add(new DishInfo("\u6700\u9ad8", null, highItem, "\u6700\u4f4e", null, lowItem));
            dishList.add(new DishInfo("\u6628\u7ed3", null, zrjsjItem, "\u4eca\u7ed3", null, jrjsjItem));
            dishList.add(new DishInfo("\u5269\u4f59", null, spItem, "\u5355\u4f4d(\u80a1)", null, dwItem));
        } else {
            // Outer and inner volumes are formatted with VOLUNIT; wb and amplitude get a percent
            // suffix with two decimals.
            String wpStr = VolumeFormatter.formatVolume(stockInfo.wpzl, stockInfo.VOLUNIT);
            String npStr = VolumeFormatter.formatVolume(stockInfo.npzl, stockInfo.VOLUNIT);
            StockItemData wpItem = new StockItemData(wpStr, getResources().getColor(R.color.ql_yellow));
            StockItemData npItem = new StockItemData(npStr, getResources().getColor(R.color.ql_yellow));
            StockItemData wbItem = StringUtils.buildPercentSuffixItem(context, stockInfo.wb, 2, 2);
            StockItemData zfItem = StringUtils.buildPercentSuffixItem(context, stockInfo.amplitude, 2, 2);
            StockItemData sylItem = StringUtils.getValueItem(context, stockInfo.syl, 4, 4, true);
            StockItemData sjItem = StringUtils.getValueItem(context, stockInfo.sj, 4, 2, false);
            dishList.add(new DishInfo("\u6da8\u505c", null, upPriceItem, "\u8dcc\u505c", null, downPriceItem));
            dishList.add(new DishInfo("\u5916\u76d8", null, wpItem, "\u5185\u76d8", null, npItem));
            dishList.add(new DishInfo("\u59d4\u6bd4", null, wbItem, "\u632f\u5e45", null, zfItem));
            dishList.add(new DishInfo("\u5e02\u76c8", null, sylItem, "\u5e02\u51c0", null, sjItem));
            // extraDishList is filled by buildExtraRows just before this runs and is null unless
            // the security is kcb or cyb; addAll shares the same DishInfo objects, so later edits
            // to those rows show up here.
            if (extraDishList != null && !extraDishList.isEmpty()) {
                dishList.addAll(extraDishList);
            }
        }
        dishAdapter.updateData(dishList);
        // Only markets 18 and 19 write footer text; other markets leave whatever the footer
        // already showed.
        if (zxStockInfo.market == 18 || zxStockInfo.market == 19) {
            String status = StringUtils.tradeStatusText(stockInfo.status);
            String statusName = StringUtils.restrictionText(stockInfo.status);
            footerView.setText("\u72b6\u6001:  " + status + "    " + statusName);
        }
    }

    /**
     * Registering both presenters is what lets onHq45 and onHq46 fire; every start is paired with
     * stopPresenters on pause or hide.
     */
    private void startPresenters() {
        hq45Presenter.register();
        hq46Presenter.register();
    }

    /**
     * Null checks let this run even when the fragment pauses or hides before initAdapter() has
     * created the presenters.
     */
    private void stopPresenters() {
        if (hq45Presenter != null) {
            hq45Presenter.unregister();
        }
        if (hq46Presenter != null) {
            hq46Presenter.unregister();
        }
    }

    /**
     * Unregistering on pause stops presenter callbacks from touching views while the fragment is
     * not in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopPresenters();
    }

    /**
     * The host is cast to SubMainActivity, so any other host throws ClassCastException; presenters
     * always start, but data is requested only when tab index 1 is checked, the drawer is closed
     * and the fragment is not hidden.
     */
    @Override
    public void onResume() {
        super.onResume();
        SubMainActivity actTemp = (SubMainActivity) getActivity();
        DebugLog.logDebug(TAG, "checkId:" + actTemp.checkedIndex);
        startPresenters();
        if (actTemp.checkedIndex == 1 && !actTemp.drawerOpen && !isHidden()) {
            requestHqData(getZxStockInfo());
        }
    }

    /**
     * Uses the same tab, drawer and hidden gate as onResume so a tab switch also triggers a page
     * request.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            if (getActivity() == null) {
                return;
            }
            SubMainActivity actTemp = (SubMainActivity) getActivity();
            DebugLog.logDebug(TAG, "setUserVisibleHint=checkId:" + actTemp.checkedIndex);
            if (actTemp.checkedIndex == 1 && !actTemp.drawerOpen && !isHidden()) {
                requestHqData(getZxStockInfo());
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Decides hasHoldingStock: the ini value HaveStock/isHave must be 1 and the stored market must
     * be 1 or 2; for example isHave 1 with market 18 leaves it false.
     */
    @Override
    public void initAdapter() {
        ZxStockInfo info = getZxStockInfo();
        boolean isMainStock = info.market == 1 || info.market == 2;
        int isReadHolding = app.getMIniFile().readInt("HaveStock", "isHave", 0);
        if (isReadHolding == 1 && isMainStock) {
            hasHoldingStock = true;
        }
        initAdapter(info.market);
        hq45Presenter = new Hq45Presenter(this, null);
        hq46Presenter = new Hq46Presenter(this, null);
    }

    /**
     * Chooses the trade-status text: an empty Hq46 gives "- - - -"; otherwise a valid Hq45 wins;
     * otherwise a suspended Hq46 supplies its own text; any other case falls back to Hq45.
     */
    private void refreshTradeStatus() {
        if (isHq46Empty) {
            setTradeStatusText("- - - -");
            return;
        }
        String status;
        if (isHq45Valid) {
            status = StatusFormatter.getStatusText(hq45Bean, stockInfo.zqlb);
        } else {
            if (StatusFormatter.isSuspended(hq46Bean)) {
                status = StatusFormatter.getTradeStatusText(hq46Bean);
            } else {
                status = StatusFormatter.getStatusText(hq45Bean, stockInfo.zqlb);
            }
        }
        setTradeStatusText(status);
    }

    /**
     * Fills the header and the six pairs from one snapshot; like updateDishList it does nothing
     * when detached or given null.
     */
    private void updateQuote(StockInfo stockInfo) {
        if (getActivity() == null || stockInfo == null) {
            return;
        }
        ZxStockInfo zxStockInfo = getZxStockInfo();
        // getZxStockInfo never returns null, so the default of 1 only applies if that changes.
        byte market = 1;
        if (zxStockInfo != null) {
            market = zxStockInfo.market;
        }
        // Reference price is yesterday, except for markets 18/19 whose zqlb is not 3, 4 or 5,
        // which use ZRJSJ; for example market 18 with zqlb 3 still compares against yesterday.
        int zrjsj = stockInfo.yesterday;
        if ((stockInfo.market == 18 || stockInfo.market == 19)
                && stockInfo.zqlb != 3 && stockInfo.zqlb != 4 && stockInfo.zqlb != 5) {
            zrjsj = stockInfo.ZRJSJ;
        }
        StockItemData nowPriceItem = StringUtils.getPriceItem(context, stockInfo.now,
                zrjsj, stockInfo.priceTimes, stockInfo.priceTimes);
        nowPriceView.setText(nowPriceItem.stockItem);
        nowPriceView.setTextColor(nowPriceItem.colorId);
        if (!hasHoldingStock) {
            nowPriceLayout.setOnClickListener(new StockClickListener(nowPriceItem.stockItem));
        }
        // compareFlag -2 shows the down arrow and 0 the up arrow; any other value leaves the
        // drawable from the previous update in place.
        int flag = nowPriceItem.compareFlag;
        if (flag == -2) {
            nowPriceView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.down, 0, 0, 0);
        } else if (flag == 0) {
            nowPriceView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.up, 0, 0, 0);
        }

        StockItemData changeItem = StringUtils.getValueItem(context, stockInfo.zd,
                stockInfo.priceTimes, stockInfo.priceTimes, true);
        changeView.setText(changeItem.stockItem);
        changeView.setTextColor(changeItem.colorId);

        // The percent sign is appended here, so getValueItem must return the bare number.
        StockItemData changePercentItem = StringUtils.getValueItem(context, stockInfo.zf,
                2, 2, true);
        changePercentView.setText(changePercentItem.stockItem + "%");
        changePercentView.setTextColor(changePercentItem.colorId);

        // Markets 1 and 2 show total volume, volume ratio, high, amount, turnover and low.
        if (market == 1 || market == 2) {
            nameView1.setText("\u603b\u91cf");
            String totalVolume = VolumeFormatter.formatVolume(stockInfo.volume, stockInfo.VOLUNIT);
            valueView1.setText(totalVolume);
            valueView1.setTextColor(getResources().getColor(R.color.ql_yellow));

            nameView2.setText("\u91cf\u6bd4");
            valueView2.setText(DecimalUtil.format((float) stockInfo.lb, 4, 4));

            nameView3.setText("\u6700\u9ad8");
            valueView3.setText(DecimalUtil.format(stockInfo.high, stockInfo.priceTimes, stockInfo.priceTimes));
            StockItemData highItem = StringUtils.getPriceItem(context, stockInfo.high,
                    zrjsj, stockInfo.priceTimes, stockInfo.priceTimes);
            valueView3.setText(highItem.stockItem);
            valueView3.setTextColor(highItem.colorId);

            nameView4.setText("\u91d1\u989d");
            // Amount is formatted with a fixed unit of 100 instead of VOLUNIT.
            String amount = VolumeFormatter.formatVolume(stockInfo.amount, 100);
            valueView4.setText(amount);

            nameView5.setText("\u6362\u624b");
            // When the feed's hsl is zero, turnover is derived from volume against ltgb instead.
            if (stockInfo.hsl == 0) {
                valueView5.setText(StringUtils.formatPercent(stockInfo.volume, stockInfo.ltgb));
            } else {
                valueView5.setText(DecimalUtil.format(stockInfo.hsl, stockInfo.priceTimes, stockInfo.priceTimes) + "%");
            }

            nameView6.setText("\u6700\u4f4e");
            StockItemData lowItem = StringUtils.getPriceItem(context, stockInfo.low, zrjsj,
                    stockInfo.priceTimes, stockInfo.priceTimes);
            valueView6.setText(lowItem.stockItem);
            valueView6.setTextColor(lowItem.colorId);


        } else {
            // zqlb 3, 4 and 5 show amount, cc, high, the cc minus zrcc difference, total volume
            // and low.
            if (stockInfo.zqlb == 3 ||
                    stockInfo.zqlb == 4 ||
                    stockInfo.zqlb == 5) {
                nameView1.setText("\u91d1\u989d");
                String amount = VolumeFormatter.formatVolume(stockInfo.amount, 100);
                valueView1.setText(amount);

                nameView2.setText("\u6301\u4ed3");
                // Integer division by VOLUNIT, so a VOLUNIT of 0 throws ArithmeticException here
                // and in the other branch.
                valueView2.setText(String.valueOf(stockInfo.cc / stockInfo.VOLUNIT));
                valueView2.setTextColor(getResources().getColor(R.color.ql_yellow));

                nameView3.setText("\u6700\u9ad8");
                valueView3.setText(DecimalUtil.format(stockInfo.high, stockInfo.priceTimes, stockInfo.priceTimes));


                nameView4.setText("\u4ed3\u5dee");
                // The difference is printed raw, without dividing by VOLUNIT as the cc value above
                // is.
                long cc = stockInfo.cc - stockInfo.zrcc;
                valueView4.setText(String.valueOf(cc));
                valueView4.setTextColor(getResources().getColor(R.color.ql_text_main));

                nameView5.setText("\u603b\u91cf");
                String totalVolume = VolumeFormatter.formatVolume(stockInfo.volume, stockInfo.VOLUNIT);
                valueView5.setText(totalVolume);
                valueView5.setTextColor(getResources().getColor(R.color.ql_yellow));

                nameView6.setText("\u6700\u4f4e");
                StockItemData lowItem = StringUtils.getPriceItem(context, stockInfo.low, zrjsj,
                        stockInfo.priceTimes, stockInfo.priceTimes);
                valueView6.setText(lowItem.stockItem);
                valueView6.setTextColor(getResources().getColor(R.color.ql_text_main));

            } else {
                // This branch sets only values, with yb, yjl and xsd at two decimals; yjl and xsd
                // are coloured up, down or neutral by their sign.
                valueView1.setText(DecimalUtil.format((float) stockInfo.yb, 2, 2));

                valueView2.setText(String.valueOf(stockInfo.cc / stockInfo.VOLUNIT));
                valueView2.setTextColor(getResources().getColor(R.color.ql_yellow));

                valueView3.setText(DecimalUtil.format(stockInfo.llPrice, stockInfo.priceTimes, stockInfo.priceTimes));

                valueView4.setText(DecimalUtil.format((float) stockInfo.yjl, 2, 2));
                if (stockInfo.yjl > 0) {
                    valueView4.setTextColor(getResources().getColor(R.color.ql_price_up));
                } else if (stockInfo.yjl < 0) {
                    valueView4.setTextColor(getResources().getColor(R.color.ql_price_down));
                } else {
                    valueView4.setTextColor(textMainColor);
                }

                valueView5.setText(String.valueOf(stockInfo.volume / stockInfo.VOLUNIT));
                valueView5.setTextColor(getResources().getColor(R.color.ql_yellow));

                valueView6.setText(DecimalUtil.format((float) stockInfo.xsd, 2, 2) + "%");
                if (stockInfo.xsd > 0) {
                    valueView6.setTextColor(getResources().getColor(R.color.ql_price_up));
                } else if (stockInfo.xsd < 0) {
                    valueView6.setTextColor(getResources().getColor(R.color.ql_price_down));
                } else {
                    valueView6.setTextColor(textMainColor);
                }
            }
        }
    }

    /**
     * Accepts only StockInfo results whose pageId matches this fragment. what 100 with arg1 10
     * does a full refresh, and what 101 goes straight to the second switch, which redraws the
     * header and list but keeps extraDishList from the last what 100 message. Any other what
     * returns at once.
     */
    @Override
    public void handleResultMessage(Message msg) {
        DebugLog.logInfo(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        switch (msg.what) {
            case 100://只显示当前页面更新
                if (msg.arg1 == 10 && msg.obj instanceof StockInfo) {
                    stockInfo = (StockInfo) msg.obj;
                    if (stockInfo.pageId == pageId) {//只处理本页面请求的数据
                        boolean kcbStock = BuySellUtils.isKcbCybBulletin(stockInfo.market, stockInfo.zqlb);
                        boolean cybStock = BuySellUtils.isCybBulletin(stockInfo.market, stockInfo.zqlb);
                        updateQuote(stockInfo);
                        //设置盘口扩展数据量
                        buildExtraRows(kcbStock, cybStock, stockInfo);
                        updateDishList(stockInfo);
                        //请求Hq46数据
                        requestHq46Data();
                    }
                }
                break;
            case 101:
                break;
            default:
                return;
        }
        switch (msg.arg1) {
            case 10:
                if (msg.obj instanceof StockInfo) {
                    stockInfo = (StockInfo) msg.obj;
                    if (stockInfo.pageId == pageId) {//只处理本页面请求的数据
                        updateQuote(stockInfo);
                        updateDishList(stockInfo);
                    }
                }
                break;
        }
    }

    /**
     * Tag sent with each page request and compared against StockInfo.pageId, so replies meant for
     * other pages are dropped.
     */
    int pageId = 100;

    /**
     * Points the shared app.mHqNet at this fragment's handler before asking for the page of
     * info.market and info.zqdm.
     */
    private void requestHqData(ZxStockInfo info) {
        app.mHqNet.setHandler(handler);
        QuoteRequests.requestMarketCodePage(app.mHqNet, info.market, info.zqdm, pageId);
    }

    /**
     * 请求行情数据
     */
    private void requestHq46Data() {
        // Only securities passing isCybBulletin request Hq46; with no snapshot yet nothing is
        // sent.
        if (stockInfo != null && BuySellUtils.isCybBulletin(stockInfo.market, stockInfo.zqlb)) {
            hq46Presenter.requestByCode(stockInfo.zqdm, stockInfo.market);
        }
    }

    /**
     * 接收EventBus的行情消息，转为Message处理
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageParams msg) {
        int type = msg.getWhat();
        int msgWhat = msg.getArg1();
        int arg1 = msg.getArg3();
        Object obj = msg.getObj();
        Message message = new Message();
        message.arg1 = arg1;
        message.arg2 = msg.getArg3();
        message.obj = obj;
        message.what = msgWhat;
        DebugLog.logInfo(TAG, "onEvent--->type:" + type + "--->[" + msgWhat + "," + arg1 + "]");
        switch (type) {
            case 0:
                boolean isOk = msg.getArg2() == 145 & arg1 == 10;
                if (isOk) {
                    handleResultMessage(message);
                }
                break;
        }
    }

    //更新盘口中交易状态一行
    private void setTradeStatusText(String status) {
        // Matches on the right-hand label that buildExtraRows places beside the trade status. When
        // no extra rows exist nothing matches and only the redraw happens. The edited DishInfo is
        // shared with extraDishList, so the text survives the next updateDishList until
        // buildExtraRows runs again.
        if (dishList != null && !dishList.isEmpty()) {
            for (DishInfo dishInfo : dishList) {
                if (TextUtils.equals(dishInfo.value4, "\u4ea4\u6613\u72b6\u6001")) {
                    dishInfo.value6 = new StockItemData(status, getResources().getColor(R.color.ql_text_main));
                }
            }
        }
        dishAdapter.notifyDataSetChanged();
    }

    /**
     * Showing restarts the presenters and requests both the page and Hq46; Hq46 uses the previous
     * snapshot and is skipped if none exists yet. Hiding stops the presenters.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            startPresenters();
            requestHqData(getZxStockInfo());
            requestHq46Data();
        } else {
            stopPresenters();
        }
    }

    /**
     * Event type 4 reruns onResume while visible, repeating the presenter start and the gated page
     * request.
     */
    @Override
    public void onAppEvent(StatusEvent event) {
        super.onAppEvent(event);
        if (!isHidden()) {
            switch (event.getType()) {
                case 4:
                    onResume();
                    break;
            }
        }
    }

    /**
     * Hq45 data is kept only for securities passing isCybBulletin once a snapshot exists;
     * isClosedAt decides whether refreshTradeStatus should prefer it.
     */
    @Override
    public void onHq45(Hq45Bean data, boolean isUnsub) {
        if (data != null && stockInfo != null && BuySellUtils.isCybBulletin(stockInfo.market, stockInfo.zqlb)) {
            hq45Bean = data;
            isHq45Valid = StatusFormatter.isClosedAt(data, stockInfo.zqlb);
            refreshTradeStatus();
        }
    }

    /**
     * An empty Hq46 shows dashes and returns before Hq45 is unsubscribed. Otherwise Hq45 is
     * unsubscribed unless this callback itself came from an unsubscribe, so the stored hq45Bean
     * stops changing, and then the status is recomputed.
     */
    @Override
    public void onHq46(Hq46Bean data, boolean isUnsub) {
        if (BuySellUtils.isCybBulletin(stockInfo.market, stockInfo.zqlb)) {
            isHq46Empty = StatusFormatter.isStockStatusI(data);
            hq46Bean = data;
            if (isHq46Empty) {
                setTradeStatusText("- - - -");
                return;
            }
            if (!isUnsub) {
                hq45Presenter.unsubscribe();
            }
            refreshTradeStatus();
        }
    }

    /**
     * 添加额外的行情信息，在盘口下面
     */
    private void buildExtraRows(boolean kcbStock, boolean cybStock, StockInfo stockInfo) {
        if (!kcbStock && !cybStock) {
            extraDishList = null;
            return;
        }
        extraDishList = new ArrayList<>();
        String isProfit = "\u5df2\u76c8\u5229";
        String differ = "\u65e0\u5dee\u5f02";

        //交易状态
        String tradeStatus = "- - - -";
        String voteSwitch;
        String hintText;
        StockItemData voteItemData;
        StockItemData hintItemData;
        //科创板
        if (kcbStock) {
            ExtraStockInfo extraStockInfo = KcbCacheManager.getInstance().queryKcb(stockInfo.zqdm);
            if (extraStockInfo != null) {
                if (TextUtils.equals(extraStockInfo.profitFlag, "U")) {
                    isProfit = "\u672a\u76c8\u5229";
                }
                if (TextUtils.equals(extraStockInfo.voteDiffFlag, "W")) {
                    differ = "\u5b58\u5728\u5dee\u5f02";
                }
            }
            // kcb takes its trade status from kcbStatus and its vote value from zzcgb with unit 1;
            // cyb keeps the dashes here and relies on refreshTradeStatus to fill them later.
            tradeStatus = TradeStatusText.describeTradeStatus(stockInfo.kcbStatus);
            voteItemData = new StockItemData(VolumeFormatter.formatVolume(stockInfo.zzcgb, 1), getResources().getColor(R.color.ql_text_main));
            hintItemData = null;
            voteSwitch = "\u6ce8\u518c";
            hintText = "";
        } else if (cybStock) {
            //创业板
            ExtraStockInfo extraStockInfo1 = CybCacheManager.getInstance().queryCybFund(stockInfo.zqdm);
            if (extraStockInfo1 != null) {
                if (TextUtils.equals(extraStockInfo1.profitFlag, "U")) {
                    isProfit = "\u672a\u76c8\u5229";
                }
                if (TextUtils.equals(extraStockInfo1.voteDiffFlag, "W")) {
                    differ = "\u5b58\u5728\u5dee\u5f02";
                }
                // Register and vie flags map "Y" to one fixed label and anything else, including
                // null, to the other.
                String isRegister = TextUtils.equals(extraStockInfo1.registerFlag, "Y") ? "\u662f" : "\u5426";
                String isVie = TextUtils.equals(extraStockInfo1.vieFlag, "Y") ? "\u662f" : "\u5426";
                voteItemData = new StockItemData(isRegister, getResources().getColor(R.color.ql_text_main));
                hintItemData = new StockItemData(isVie, getResources().getColor(R.color.ql_text_main));
            } else {
                voteItemData = null;
                hintItemData = null;
            }
            voteSwitch = "\u6ce8\u518c\u5236";
            hintText = "\u534f\u8bae\u63a7\u5236\u6846\u67b6";
        } else {
            voteItemData = null;
            hintItemData = null;
            voteSwitch = "\u6ce8\u518c";
            hintText = "";
        }

        //盘后量 盘后额
        String phlStr = String.valueOf(stockInfo.phl);
        phlStr = VolumeFormatter.format(phlStr, stockInfo.VOLUNIT);
        String pheStr = VolumeFormatter.formatVolume((long) stockInfo.phe, 1);
        StockItemData phlItemData = new StockItemData(phlStr, getResources().getColor(R.color.ql_text_main));
        StockItemData pheItemData = new StockItemData(pheStr, getResources().getColor(R.color.ql_text_main));
        StockItemData isProfitItemData = new StockItemData(isProfit, getResources().getColor(R.color.ql_text_main));
        StockItemData differItemData = new StockItemData(differ, getResources().getColor(R.color.ql_text_main));
        StockItemData tradeStatusItemData = new StockItemData(tradeStatus, getResources().getColor(R.color.ql_text_main));
        // Three rows are always added, and the second holds the trade-status cell that
        // setTradeStatusText finds. The fourth row appears only for cyb with a cache hit, the one
        // case where both hintText and hintItemData are set.
        extraDishList.add(new DishInfo("\u76d8\u540e\u91cf", null, phlItemData, "\u76d8\u540e\u989d", null, pheItemData));
        extraDishList.add(new DishInfo("\u662f\u5426\u76c8\u5229", null, isProfitItemData, "\u4ea4\u6613\u72b6\u6001", null, tradeStatusItemData));
        extraDishList.add(new DishInfo("\u6295\u7968\u6743", null, differItemData, voteSwitch, null, voteItemData));
        if (!TextUtils.isEmpty(hintText) && hintItemData != null)
            extraDishList.add(new DishInfo(hintText, null, hintItemData, "", null, null));
    }

    /**
     * Holds the text of the clicked price cell or the current price (named stockName) and hands it
     * to selectOptionTab; clicks do nothing when the host is not SubMainActivity.
     */
    class StockClickListener implements View.OnClickListener {

        String stockName;

        public StockClickListener(String stockName) {
            this.stockName = stockName;
        }

        @Override
        public void onClick(View v) {
            if (getActivity() instanceof SubMainActivity) {
                ((SubMainActivity) getActivity()).selectOptionTab(stockName);
            }
        }
    }


}
