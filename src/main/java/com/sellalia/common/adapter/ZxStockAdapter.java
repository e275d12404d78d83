/*
 * Binds watch-list StockInfo rows, each with a name, a market icon and a horizontally scrolling
 * strip of cells that setData precomputes into SparseArrays keyed by column id. setData also reads
 * the hyinfo entry through the app's spUtils and flags each row whose zqdm equals the saved code
 * as isCurrentSelect. In selectMode, getView draws flagged rows with the theme background and
 * white text. A tap rejects codes shorter than seven characters with a dialog. Otherwise it writes
 * the contract to hyinfo; in select mode it then notifies selectCallback and reruns setData to
 * move the highlight, and outside select mode it sets result 989 and finishes the activity.
 */
package com.sellalia.common.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockItemData;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.view.HScrollViewZx;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.MarketIconUtils;
import com.sellalia.utils.PreferenceHelper;
import com.sellalia.utils.StockItemFactory;
import app.norvoza.ZxStockFragment;
import com.sellalia.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * @description:自选股适配器
 */

public class ZxStockAdapter extends BaseAdapter {
    private Context context;//上下文
    private List<Integer> columnIndexes;//需要显示的列
    /**
     * Pixel width split into fifths to size each column cell.
     */
    private int totalWidth = 0;
    private List<SparseArray<StockItemData>> itemDataList = new ArrayList<>();//存显示listView行数据的内容
    private List<String> nameList = new ArrayList<>();//名字
    /**
     * Receives each newly inflated row's scroll view through addHeaderScrollView. When null, rows
     * are not registered.
     */
    private ZxStockFragment scrollListener;//滚动监听
    /**
     * Assigned by setData. Both getView and ItemClickListener index into it, so setData must run
     * before the list is drawn or tapped.
     */
    private List<StockInfo> stockList;

    /**
     * Reloaded at the start of every setData call; null when the hyinfo entry is empty.
     */
    private ZxStockInfo selectedStock;

    private Activity activity;
    /**
     * Replaced on each showDialog call. The button callbacks read this field when clicked, so they
     * dismiss the most recently created dialog.
     */
    public DialogUtils dialogUtils;

    /**
     * When true, taps report the stock and refresh the highlight instead of finishing, and the
     * flagged row is drawn highlighted.
     */
    private boolean selectMode = false;//是否为选择模式

    public interface OnStockSelectListener {
        void onStockSelected(StockInfo stockInfo);
    }

    /**
     * May be null. It is called only in select mode, after a tap on a code of at least seven
     * characters.
     */
    public OnStockSelectListener selectCallback;

    public ZxStockAdapter(Context context, Activity activity, int totalWidth,
                          List<Integer> columnIndexes, ZxStockFragment scrollListener, boolean
                                  selectMode, OnStockSelectListener callback) {
        this.context = context;
        this.activity = activity;
        this.totalWidth = totalWidth;
        this.columnIndexes = columnIndexes;
        this.scrollListener = scrollListener;
        this.selectMode = selectMode;
        this.selectCallback = callback;
    }

    @Override
    public int getCount() {
        return nameList == null ? 0 : nameList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the StockInfo at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        //取当前条目
        final StockInfo infoItem = stockList.get(position);

        if (convertView == null) {
            //显示创建的空行
            convertView = LayoutInflater.from(context).inflate(R.layout.ql_item_listview_zx,
                    parent, false);
            holder = new ViewHolder();
            holder.llMain = convertView.findViewById(R.id.ll_main);
            holder.scrollView = convertView.findViewById(R.id.hsvc);
            holder.scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            if (scrollListener != null) {
                scrollListener.addHeaderScrollView(holder.scrollView);
            }
            holder.groupLayout = convertView.findViewById(R.id.ll_group);
            holder.nameView = convertView.findViewById(R.id.tv_name);

            int count = columnIndexes.size();
            for (int i = 0; i < count; i++) {
                TextView textView = new TextView(context);
                // Each column is one fifth of totalWidth. For example, 1000 px gives 200 px per
                // column, which leaves about five columns visible before scrolling.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                        (totalWidth / 5, DensityUtils.dp2px(context, 40));
                textView.setLayoutParams(params);
                textView.setGravity(Gravity.CENTER);
                holder.groupLayout.addView(textView);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Each branch sets both the row background and the name colour, so a recycled row drops
        // the highlight of its previous position.
        if (selectMode && (infoItem != null) && infoItem.isCurrentSelect) {
            holder.llMain.setBackgroundColor(context.getResources().getColor(R.color.ql_page_theme_color));
            holder.nameView.setTextColor(Color.WHITE);
        } else {
            holder.llMain.setBackgroundColor(Color.TRANSPARENT);
            holder.nameView.setTextColor(context.getResources().getColor(R.color.text_red));
        }


        //股票名字
        holder.nameView.setText(nameList.get(position));
        MarketIconUtils.setDrawableLeft(context, holder.nameView, infoItem.market);


        //********************手动设置每行点击事件和长按事件***********************
        holder.llMain.setOnClickListener(new ItemClickListener(position));
        holder.llMain.setOnLongClickListener(new ItemLongClickListener(position));


        holder.groupLayout.setOnClickListener(new ItemClickListener(position));
        holder.groupLayout.setOnLongClickListener(new ItemLongClickListener(position));
        //循环设置每行里的textView，因为addView只是增加到了行的view里面，没有设置具体的显示数据
        for (int j = 0; j < holder.groupLayout.getChildCount(); j++) {
            View groupView = holder.groupLayout.getChildAt(j);
            if (groupView instanceof TextView) {
                TextView tv = (TextView) groupView;//取每行里面的TextView

                //取出后台需要的列Id
                int settingColumnId = columnIndexes.get(j);
                //取出每列需要的数据和颜色
                if (itemDataList.get(position) != null) {
                    StockItemData stockItemData = itemDataList.get(position).get(settingColumnId);
                    String item = stockItemData.stockItem;//取具体显示数据
                    int colorId = stockItemData.colorId;//取显示字符串的颜色id

                    tv.setText(item);//显示具体数据
                    // On a highlighted row, white replaces each cell's own colour.
                    if (selectMode && (infoItem != null) && infoItem.isCurrentSelect) {
                        tv.setTextColor(Color.WHITE);
                    } else {
                        tv.setTextColor(colorId);
                    }
                    //没有背景颜色时col_bg_color==-1，清除复用行的旧背景
                    if (stockItemData.bgColorId != -1) {
                        // Applied on every bind so cell backgrounds match this row, not the
                        // recycled view's earlier row.
                        tv.setBackgroundColor(itemDataList.get(position).get(settingColumnId).bgColorId);
                    } else {
                        tv.setBackgroundColor(Color.TRANSPARENT);
                    }

                }
            }
        }
        return convertView;
    }


    /**
     * Both buttons only dismiss the dialog. Exceptions from building or showing it are caught and
     * logged, so the tap handler carries on.
     */
    public void showDialog(String title, String msg) {
        try {
            dialogUtils = new DialogUtils(activity, title, msg, null, true);
            dialogUtils.show();
            dialogUtils.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialogUtils.dismiss();
                }

                @Override
                public void onClickOk() {
                    dialogUtils.dismiss();
                }
            });
        } catch (Exception e) {
            DebugLog.logError("BaseActivity--->DialogShow:" + e.toString());
        }
    }

    private class ItemClickListener implements View.OnClickListener {
        private int position;

        private ItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            final StockInfo infoItem = stockList.get(position);


            //判断是否为期权标的
            if (infoItem.zqdm.length() < 7) {
                showDialog("提示", "不能选择股票标的下单。");
            } else {
                ZxStockInfo zxStockInfo = new ZxStockInfo();
                zxStockInfo.name = infoItem.zqmc_qq;
                zxStockInfo.market = infoItem.market;
                zxStockInfo.zqdm = infoItem.zqdm;
                // stockType 0 maps to C; any other value maps to P.
                zxStockInfo.hytype = infoItem.stockType == 0 ? "C" : "P";
                zxStockInfo.priceTimes = infoItem.priceTimes;
                //保存选中的合约
                PreferenceHelper.getInstance(context).putEncryptedString("hyinfo", new Gson().toJson(zxStockInfo));

                //设置“当前选中”状态
                if (selectMode) {
                    // 1. 回调选中的合约
                    if (selectCallback != null) {
                        // Called before the flags are reset, so the listener sees infoItem while
                        // it still carries its earlier isCurrentSelect value.
                        selectCallback.onStockSelected(infoItem);
                    }

                    // 2. 更新自己列表的高亮状态
                    // 先全部设为false
                    for (StockInfo stock : stockList) {
                        // Every flag is cleared; setData then recomputes each one from the hyinfo
                        // entry it reloads, rebuilds the cell cache and redraws the list.
                        stock.isCurrentSelect = false;
                    }

                    // 重新加载数据，按已保存的合约代码恢复高亮
                    setData(stockList);

                } else {
                    //结束
                    activity.setResult(989);
                    // Follows setResult(989), so the calling screen receives that code when this
                    // activity closes.
                    activity.finish();
                }
            }
        }
    }


    private class ItemLongClickListener implements View.OnLongClickListener {

        private ItemLongClickListener(int position) {
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning false reports the long press as unhandled, and nothing else is done here.
            return false;
        }
    }

    public final class ViewHolder {
        public LinearLayout llMain;
        public TextView nameView;
        public LinearLayout groupLayout;
        public HScrollViewZx scrollView;
    }


    /**
     * Returns null when the entry is missing or empty; otherwise Gson parses it into a
     * ZxStockInfo.
     */
    public ZxStockInfo loadSelectedStock() {
        String json = QlMobileApp.getInstance().spUtils.getString2("hyinfo");
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return new Gson().fromJson(json, ZxStockInfo.class);
    }

    /**
     * The list is kept by reference, and isCurrentSelect is written on the caller's own StockInfo
     * objects.
     */
    public void setData(List<StockInfo> dataList) {
        // Loaded before the null check, so even a call with a null list refreshes selectedStock.
        selectedStock = loadSelectedStock();

        if (dataList == null) return;

        nameList.clear();
        itemDataList.clear();

        this.stockList = dataList;

        // *******************保存数据到到listView的适配器（这样能恢复数据，不然一滚动完数据就还原了）*******************
        for (StockInfo infoItem : dataList) {
            // A row is flagged only when the saved code and the row's code are both non-empty and
            // equal; other rows are set false, so flags from earlier calls do not linger. For
            // example, a saved code 10001234 against rows 10001234 and 10005678 flags only the
            // first.
            if ((selectedStock != null) && !StringUtils.isEmpty(selectedStock.zqdm) && infoItem != null && !StringUtils.isEmpty(infoItem.zqdm)) {
                if (StringUtils.equalsStrings(selectedStock.zqdm, infoItem.zqdm)) {
                    infoItem.isCurrentSelect = true;
                } else {
                    infoItem.isCurrentSelect = false;
                }
            } else {
                infoItem.isCurrentSelect = false;
            }
            nameList.add(infoItem.zqmc_qq);
            itemDataList.add(StockItemFactory.createItems(context, infoItem, columnIndexes));
        }

        //同步数据
        notifyDataSetChanged();
    }

    public void setRefreshEnabled(boolean b) {
    }
}
