/*
 * Binds a list of order query records to rows that show the zqdm value in a fixed name view, plus
 * a horizontally scrolling strip with one text cell per configured column code. Each cell's text
 * comes from getCellText. Every new row's scroll view is handed to the WithdrawFragment so the
 * rows can scroll together. A tap on any cell passes that row's order to the fragment's
 * showCancelDialog. setOrders swaps in a new list and redraws.
 */
package com.sellalia.common.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.trade.stock.WithdrawFragment;

import com.datong.fz.R;
import com.sellalia.common.bean.OrderQueryInfo;
import com.sellalia.common.view.LinkageHScrollView;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DensityUtils;

import cn.feng.skin.manager.ThemeManager;

import java.util.ArrayList;
import java.util.List;

public class HistoryQueryAdapter extends BaseAdapter {
	private String tag="HistoryQueryAdapter";
	private Context context;

	/**
	 * Pixel width shared by the cells. Each cell gets a fifth of it, whatever the number of
	 * columns.
	 */
	private int totalWidth = 0;

	/**
	 * Column codes in display order. Cell i shows the field that getCellText maps to code i.
	 */
	private List<Integer> columnIndexes;

	/**
	 * Held by reference. setOrders stores the caller's list without copying, so later edits to
	 * that list show on the next redraw.
	 */
	private List<OrderQueryInfo> orders = new ArrayList<OrderQueryInfo>();

	/**
	 * Receives each inflated row's scroll view and the order of any tapped cell. When it is null,
	 * scroll views are not registered.
	 */
	private WithdrawFragment linkageListener;

	public HistoryQueryAdapter(Context context, int totalWidth, List<Integer> columnIndexes,
			WithdrawFragment linkageListener) {
		this.context = context;
		this.totalWidth = totalWidth;
		this.columnIndexes = columnIndexes;
		this.linkageListener = linkageListener;
	}

	@Override
	public int getCount() {
		return orders == null ? 0 : orders.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	@SuppressLint("NewApi")
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only freshly inflated rows register their scroll view and build cells. Recycled rows
		// reuse the holder's views, so each scroll view is added to the fragment once.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.ql_item_listview_historyquery, parent, false);
			holder = new ViewHolder();
			holder.scrollView = convertView.findViewById(R.id.lhsv);
			holder.scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
			if (linkageListener != null) {
				linkageListener.addScrollView(holder.scrollView);
			}
            holder.cellContainer = convertView.findViewById(R.id.ll_group);
			holder.nameView = convertView.findViewById(R.id.tv_name);
			context.getResources().getColorStateList(R.color.ql_text_main);
			holder.nameView.setTextColor(ThemeManager.getInstance().getColor(R.color.ql_text_main));

			int index = 0;
			for (; index < columnIndexes.size(); ++index) {
				TextView cellView = new TextView(context);
				// Cells are a fifth of totalWidth wide and 40dp tall. For example, 1000 gives
				// 200-pixel cells.
				cellView.setLayoutParams(new LinearLayout.LayoutParams(totalWidth / 5, DensityUtils.dp2px(context, 40f)));
				cellView.setGravity(Gravity.CENTER);
				holder.cellContainer.addView(cellView);
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		OrderQueryInfo item = orders.get(position);
		holder.nameView.setText(item.zqdm);
		// The container holds only the cells built above, in column order, so child index i lines
		// up with columnIndexes index i.
		for (int index = 0; index < holder.cellContainer.getChildCount(); ++index) {
			View v = holder.cellContainer.getChildAt(index);
			if (v instanceof TextView) {
				TextView cellView = (TextView) v;
				int res = columnIndexes.get(index);
				cellView.setTextColor(ThemeManager.getInstance().getColor(R.color.ql_text_main));
				cellView.setText(getCellText(res, item));
				// A new listener on every bind captures the position now shown, so a recycled cell
				// does not report the row it was first built for.
				cellView.setOnClickListener(new RowClickListener(position));
				DebugLog.logError(tag,""+getCellText(res, item));
			}
		}

		return convertView;
	}

	public final class ViewHolder {
        public LinkageHScrollView scrollView;
		public TextView nameView;
        public LinearLayout cellContainer;
	}

	public void setOrders(List<OrderQueryInfo> orders) {
		this.orders = orders;
		notifyDataSetChanged();
	}
	/**
	 * Looks the order up in orders at click time, so it reads whichever list setOrders last
	 * stored.
	 */
	private class RowClickListener implements View.OnClickListener {
        private int position;
        private RowClickListener(int position) {
            this.position = position;
        }
        @Override
        public void onClick(View v) {
         OrderQueryInfo item =orders.get(position);
            linkageListener.showCancelDialog(item);
        }

    }
    /**
     * Maps a column code to one OrderQueryInfo field. Codes 20 and 21 both give mmmc, and unlisted
     * codes give an empty string. The cases that prepend "" turn a non-String value into text, and
     * a null field into "null". For example, code 24 returns cjje and code 99 returns "".
     */
    public String getCellText(int itemRes, OrderQueryInfo item) {
        String text = "";
        switch (itemRes) {
            case 5:
                text = item.gdzh;
                break;
            case 7:
                text = "" + item.scmc;
                break;
            case 10:
                text = item.wtbh;
                break;
            case 17:
                text = item.scmc;
                break;
            case 33:
                text = "" + item.cjDate;
                break;
            case 35:
                text = item.wtrq;
                break;
            case 36:
                text = item.wtTime;
                break;
            case 20:
            case 21:
                text = item.mmmc;
                break;
            case 22:
                text = item.cjNum;
                break;
            case 23:
                text = item.cjPrice;
                break;
            case 24:
                text = item.cjje;
                break;
            case 25:
                text = item.cjTime;
                break;
            case 38:
                text = item.wtNum;
                break;
            case 39:
                text = item.wtPrice;
                break;
            case 40:
                text = "" + item.wtstart;
                break;
            case 41:
                text = item.wtztname;
                break;
            case 42:
                text = "" + item.cdsl;
                break;
        }
        return text;
    }

}
