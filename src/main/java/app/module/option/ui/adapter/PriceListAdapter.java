/*
 * Serves one of two row kinds from a single BaseAdapter, chosen by the constructor. The items list
 * stays null for the column table and is created for the strike column, and getCount, getItem and
 * getView all branch on that. The column table reads two parallel lists, set together through
 * setData: stocks supplies each row's tag, and rows supplies the cell values keyed by column
 * index. The strike column reads items and selectedIndex, and setItems or setSelectedIndex redraws
 * the list through notifyDataSetChanged.
 */
package app.module.option.ui.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockItemData;
import com.sellalia.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the hedging trade tables. Built with columns, it shows one contract per row (side 0,
 * the buy table, lists the columns from right to left; side 1, the sell table, from left to
 * right), and a tap on a row hands its StockInfo to the click listener. Built without columns,
 * it is the middle strike column: each row has a buy and a sell check box tagged with the row
 * index, and the selected row (or, with none selected, each row's default) is checked.
 */
public class PriceListAdapter extends BaseAdapter {

    private Context context;
    private int side;
    /**
     * Column keys looked up in each row's SparseArray; their count fixes how many cells a row has.
     * It is null in the strike column, which never reads it.
     */
    private List<Integer> columnIndexes;
    private View.OnClickListener clickListener;
    /**
     * Starts empty, so in the column table getCount returns 0 until setData is called.
     */
    private List<StockInfo> stocks = new ArrayList<>();
    private List<SparseArray<StockItemData>> rows = new ArrayList<>();
    /**
     * Null selects the column table. Any non-null value, from the strike constructor or from
     * setItems, switches every method to the strike column.
     */
    private List<StockItemData> items;
    /**
     * A value of -1 means no row is chosen, so each row falls back to its own default selection.
     */
    private int selectedIndex = -1;

    public PriceListAdapter(Context context, int side, List<Integer> columnIndexes, View.OnClickListener clickListener) {
        this.context = context;
        this.side = side;
        this.columnIndexes = columnIndexes;
        this.clickListener = clickListener;
    }

    /**
     * The strike column; mode 1 shows the buy box alone, other modes show both boxes.
     */
    public PriceListAdapter(Context context, int mode, View.OnClickListener clickListener) {
        this.context = context;
        // In this mode side holds the mode number; getStrikeView reads it to decide whether the
        // sell box shows.
        this.side = mode;
        this.clickListener = clickListener;
        this.items = new ArrayList<>();
    }

    /**
     * Both lists are copied, so later changes by the caller are not seen until the next call.
     * stocks[i] and rows[i] describe the same row.
     */
    public void setData(List<StockInfo> stocks, List<SparseArray<StockItemData>> rows) {
        this.stocks = new ArrayList<>(stocks);
        this.rows = new ArrayList<>(rows);
        notifyDataSetChanged();
    }

    public void setItems(List<StockItemData> items) {
        this.items = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // In the column table the shorter list sets the count, so every row has both its StockInfo
        // and its cells; for example, 10 stocks and 8 rows give 8 rows.
        return items != null ? items.size() : Math.min(stocks.size(), rows.size());
    }

    @Override
    public Object getItem(int position) {
        return items != null ? items.get(position) : stocks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return items != null ? getStrikeView(position, convertView) : getPriceView(position, convertView);
    }

    private View getPriceView(int position, View convertView) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.trade_zhdc_trade_content_item, null, false);
        }
        LinearLayout cells = convertView.findViewById(R.id.llyt_add_view);
        // The tag carries the row's StockInfo to the click listener, which receives this
        // LinearLayout as the clicked view.
        cells.setTag(stocks.get(position));
        cells.setOnClickListener(clickListener);
        // Cells are rebuilt only when their count differs from the column count. A recycled row
        // keeps its TextViews, and only their text and colour change below.
        if (cells.getChildCount() != columnIndexes.size()) {
            cells.removeAllViews();
            // Each cell is a fifth of the screen width, whatever the column count.
            int cellWidth = DisplayUtils.getScreenWidth(context) / 5;
            for (int i = 0; i < columnIndexes.size(); i++) {
                TextView cell = new TextView(context);
                cell.setLayoutParams(new LinearLayout.LayoutParams(cellWidth, LinearLayout.LayoutParams.MATCH_PARENT));
                cell.setGravity(Gravity.CENTER);
                cell.setTextSize(14);
                cells.addView(cell);
            }
        }
        SparseArray<StockItemData> row = rows.get(position);
        for (int i = 0; i < columnIndexes.size(); i++) {
            // Side 0 reads columnIndexes backwards: with [3, 5, 7], cell 0 shows column 7 and cell
            // 2 shows column 3. Side 1 keeps the order.
            int column = columnIndexes.get(side == 0 ? columnIndexes.size() - 1 - i : i);
            TextView cell = (TextView) cells.getChildAt(i);
            StockItemData data = row.get(column);
            if (data == null) {
                // A column with no entry in this row's SparseArray shows a dash placeholder.
                cell.setText("----");
            } else {
                cell.setText(data.stockItem);
                cell.setTextColor(data.colorId);
            }
        }
        return convertView;
    }

    private View getStrikeView(int position, View convertView) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.trade_zhdc_trade_zxj_item, null, false);
        }
        StockItemData data = items.get(position);
        LinearLayout background = convertView.findViewById(R.id.lt_zxj);
        TextView strikeView = convertView.findViewById(R.id.tv_zxj);
        background.setBackgroundColor(data.bgColorId);
        strikeView.setText(data.stockItem);
        strikeView.setTextColor(data.colorId);
        CheckBox sellBox = convertView.findViewById(R.id.cb_click_sell);
        CheckBox buyBox = convertView.findViewById(R.id.cb_rg_click_buy);
        sellBox.setVisibility(side == 1 ? View.GONE : View.VISIBLE);
        // With selectedIndex -1 each row uses its own isDefaultSelection; otherwise only the
        // selected row is checked, so selectedIndex 2 checks row 2 alone. Both boxes always share
        // that state.
        boolean checked = selectedIndex == -1 ? data.isDefaultSelection : position == selectedIndex;
        sellBox.setChecked(checked);
        buyBox.setChecked(checked);
        // The position tag tells the shared listener which row was tapped. Both boxes go to the
        // same listener, so it must tell buy from sell by the view it receives.
        sellBox.setTag(position);
        buyBox.setTag(position);
        sellBox.setOnClickListener(clickListener);
        buyBox.setOnClickListener(clickListener);
        return convertView;
    }
}
