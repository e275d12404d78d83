/*
 * Fills rows of fixed-width text cells from SparseArray rows keyed by column code, with each cell
 * taking its text and colour from a StockItemData. The reversed flag, set at construction, decides
 * whether columns are laid out left to right (bindRow) or right to left (bindOppRow). It also
 * flips which of two backgrounds goes on rows before highlightIndex. setRows replaces the rows and
 * highlightIndex together, then redraws.
 */
package com.sellalia.common.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.bean.StockItemData;

import java.util.ArrayList;
import java.util.List;

public class StockRightAdapter extends BaseAdapter {
	boolean reversed = true;
	protected Context context;
	protected List<SparseArray<StockItemData>> rows = new ArrayList<SparseArray<StockItemData>>();
	protected List<Integer> columnIndexes;
	private int columnWidth;
	/**
	 * Taken from columnIndexes when the adapter is built, so it fixes how many cells every row
	 * gets.
	 */
	protected int columnCount = 0;
	/**
	 * Row position where the background switches. At -1 the bind methods set no background at all.
	 */
	protected int highlightIndex = -1;

	public StockRightAdapter(Context context, List<Integer> columnIndexes, int columnWidth, boolean reversed) {
		this.context = context;
		this.columnWidth = columnWidth;
		this.columnIndexes = columnIndexes;
		this.columnCount = columnIndexes.size();
		this.reversed = reversed;
	}

	@Override
	public int getCount() {
		if (rows != null) {
			return rows.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Copies the given rows into the adapter's own list.
	 */
	public void setRows(List<SparseArray<StockItemData>> rows, int highlightIndex) {
		this.rows.clear();
		this.rows.addAll(rows);
		this.highlightIndex = highlightIndex;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row gets columnCount cells, each columnWidth pixels wide and as tall as the row.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.ql_item_listview_txbj_right, parent, false);
			holder.container = convertView.findViewById(R.id.ll_group);
			for (int index = 0; index < columnCount; ++index) {
				TextView cellView = new TextView(context);
				cellView.setLayoutParams(new LinearLayout.LayoutParams(columnWidth, LinearLayout.LayoutParams.MATCH_PARENT));
				cellView.setGravity(Gravity.CENTER);
				holder.container.addView(cellView);
			}
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		convertView.setTag(holder);
		if (reversed) {
			bindOppRow(position, holder);
		} else {
			bindRow(position, holder);
		}
		return convertView;
	}

	private void bindRow(int position, ViewHolder holder) {
		SparseArray<StockItemData> row = rows.get(position);
		// index and i advance together, so cell n shows code n. Each row must hold an entry for
		// every code: SparseArray.get returns null for a missing key, and reading stockItem from
		// it then throws.
		for (int index = 0, i = 0; index < columnCount; ++index, ++i) {
			int key = columnIndexes.get(i);
			TextView cellView = (TextView) holder.container.getChildAt(index);
			StockItemData data = row.get(key);
			cellView.setText(data.stockItem);
			// setTextColor takes colorId as a colour value itself, not as a resource id.
			cellView.setTextColor(data.colorId);
		}
		// Not reversed: backgrounds are swapped compared to bindOppRow
		if (highlightIndex != -1) {
			// With highlightIndex 3, positions 0 to 2 get the xz background and positions 3 onward
			// get the sz one.
			if (position < highlightIndex) {
				holder.container.setBackgroundColor(context.getResources().getColor(R.color.ql_txbj_xz_default_bg));
			} else {
				holder.container.setBackgroundColor(context.getResources().getColor(R.color.ql_txbj_sz_default_bg));
			}
		}
	}

	private void bindOppRow(int position, ViewHolder holder) {
		SparseArray<StockItemData> row = rows.get(position);
		// Cells are filled from the last one back while codes run forward. With 3 columns, code 0
		// lands in cell 2 and code 2 lands in cell 0.
		for (int index = columnCount - 1, i = 0; index >= 0 && i < columnCount; --index, ++i) {
			int key = columnIndexes.get(i);
			TextView cellView = (TextView) holder.container.getChildAt(index);
			StockItemData data = row.get(key);
			cellView.setText(data.stockItem);
			cellView.setTextColor(data.colorId);
		}
		// With highlightIndex 3, positions 0 to 2 get the sz background and positions 3 onward get
		// the xz one.
		if (highlightIndex != -1) {
			if (position < highlightIndex) {
				holder.container.setBackgroundColor(context.getResources().getColor(R.color.ql_txbj_sz_default_bg));
			} else {
				holder.container.setBackgroundColor(context.getResources().getColor(R.color.ql_txbj_xz_default_bg));
			}
		}
	}

	protected class ViewHolder {
		public LinearLayout container;
	}
}
