/*
 * Lists eight time options and a cancel row in a drop-down popup, and reports the chosen option
 * through TimeSelectListener. The constructor builds the whole view at once and highlights the row
 * at the given position. Each option click resets all colors, highlights the clicked row, sends
 * the option's code and position, and closes the popup. The separately supplied anchorView is made
 * visible when the popup is shown and hidden again by the dismiss listener, whichever way the
 * popup closes.
 */
package com.sellalia.common.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.datong.fz.R;

/**
 * 弹出时间选择框
 */
public class TimePickerPopup extends PopupWindow implements View.OnClickListener {
	private TextView timeItem1;
	private TextView timeItem2;
	private TextView timeItem3;
	private TextView timeItem4;
	private TextView timeItem5;
	private TextView timeItem6;
	private TextView timeItem7;
	private TextView timeItem8;
	private TextView cancelView;
	private Context context;
	private View contentView;
	/**
	 * Called without a null check on every option click, so it must be non-null.
	 */
	TimeSelectListener listener;
	/**
	 * Positions 0 to 7 highlight the matching row at build time; any other value leaves every row
	 * in the normal color.
	 */
	private int selectedIndex;
	/**
	 * Not the view the popup drops below; this view is shown together with the popup and hidden
	 * when the popup is dismissed.
	 */
	View anchorView;

	/**
	 * All views are built immediately, so the initial highlight is fixed at construction.
	 */
	public TimePickerPopup(Context context, Activity pActivity,
						   TimeSelectListener listener, int selected,
						   View anchorView) {
		this.context = context;
		this.listener = listener;
		this.selectedIndex = selected;
		this.anchorView = anchorView;
		initViews();
	}

	/**
	 * Equivalent to calling the constructor with the same arguments.
	 */
	public static TimePickerPopup create(Context context, Activity pActivity,
			TimeSelectListener listener, int selected, View anchorView) {
		TimePickerPopup timePopup = new TimePickerPopup(context, pActivity,
				listener, selected,anchorView);
		return timePopup;
	}

	private void initViews() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.choictime_poupwindow, null);
		timeItem1 = contentView.findViewById(R.id.tv_time1);
		timeItem2 = contentView.findViewById(R.id.tv_time2);
		timeItem3 = contentView.findViewById(R.id.tv_time3);
		timeItem4 = contentView.findViewById(R.id.tv_time4);
		timeItem5 = contentView.findViewById(R.id.tv_time5);
		timeItem6 = contentView.findViewById(R.id.tv_time6);
		timeItem7 = contentView.findViewById(R.id.tv_time7);
		timeItem8 = contentView.findViewById(R.id.tv_time8);
		cancelView = contentView.findViewById(R.id.tv_cancel);

		timeItem1.setOnClickListener(this);
		timeItem2.setOnClickListener(this);
		timeItem3.setOnClickListener(this);
		timeItem4.setOnClickListener(this);
		timeItem5.setOnClickListener(this);
		timeItem6.setOnClickListener(this);
		timeItem7.setOnClickListener(this);
		timeItem8.setOnClickListener(this);
		cancelView.setOnClickListener(this);

		// Resets every row first, then highlights one, e.g. selected 3 colors the fourth row.
		resetTextColors();
		switch (selectedIndex) {
		case 0:
			timeItem1.setTextColor(ContextCompat.getColor(context, R.color.ql_kline_2));
			break;

		case 1:
			timeItem2.setTextColor(ContextCompat.getColor(context, R.color.ql_kline_2));
			break;

		case 2:
			timeItem3.setTextColor(ContextCompat.getColor(context, R.color.ql_kline_2));
			break;

		case 3:
			timeItem4.setTextColor(ContextCompat.getColor(context, R.color.ql_kline_2));
			break;
		case 4:
			timeItem5.setTextColor(ContextCompat.getColor(context, R.color.ql_kline_2));
			break;

		case 5:
			timeItem6.setTextColor(ContextCompat.getColor(context, R.color.ql_kline_2));
			break;

		case 6:
			timeItem7.setTextColor(ContextCompat.getColor(context, R.color.ql_kline_2));
			break;

		case 7:
			timeItem8.setTextColor(ContextCompat.getColor(context, R.color.ql_kline_2));
			break;
		}

		this.setContentView(contentView);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable, so the popup takes focus while shown.
		this.setFocusable(true);
		this.setAnimationStyle(R.style.AnimTop);
		this.setBackgroundDrawable(new ColorDrawable(0x00000000));
		// Covers every close path, whether an option, cancel or the system, so anchorView never
		// stays visible after the popup is gone.
		this.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				anchorView.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Each option sends a code and its position, and the codes do not follow position order:
	 * positions 0 to 7 send 4, 6, 7, 5, 1, 2, 3 and 12. For example, tapping the fourth row sends
	 * (5, 3), so callers must act on the code.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_time1:
			// The new highlight stays on this instance, so showing the same popup again marks the
			// last choice.
			resetTextColors();
			timeItem1.setTextColor(ContextCompat.getColor(context, R.color.ql_kline_2));
			listener.onTimeSelected(4, 0);
			dismiss();
			break;

		case R.id.tv_time2:
			resetTextColors();
			timeItem2.setTextColor(ContextCompat.getColor(context, R.color.ql_kline_2));
			listener.onTimeSelected(6, 1);
			dismiss();
			break;

		case R.id.tv_time3:
			resetTextColors();
			timeItem3.setTextColor(ContextCompat.getColor(context, R.color.ql_kline_2));
			listener.onTimeSelected(7, 2);
			dismiss();
			break;

		case R.id.tv_time4:
			resetTextColors();
			timeItem4.setTextColor(ContextCompat.getColor(context, R.color.ql_kline_2));
			listener.onTimeSelected(5, 3);
			dismiss();
			break;
		case R.id.tv_time5:
			resetTextColors();
			timeItem5.setTextColor(ContextCompat.getColor(context, R.color.ql_kline_2));
			listener.onTimeSelected(1, 4);
			dismiss();
			break;

		case R.id.tv_time6:
			resetTextColors();
			timeItem6.setTextColor(ContextCompat.getColor(context, R.color.ql_kline_2));
			listener.onTimeSelected(2, 5);
			dismiss();
			break;

		case R.id.tv_time7:
			resetTextColors();
			timeItem7.setTextColor(ContextCompat.getColor(context, R.color.ql_kline_2));
			listener.onTimeSelected(3, 6);
			dismiss();
			break;

		case R.id.tv_time8:
			resetTextColors();
			timeItem8.setTextColor(ContextCompat.getColor(context, R.color.ql_kline_2));
			listener.onTimeSelected(12, 7);
			dismiss();
			dismiss();
			break;
		// Cancel sends nothing and leaves the current highlight unchanged.
		case R.id.tv_cancel:
			dismiss();
			break;
		}

	}

	/**
	 * anchorView is shown first, then the popup drops below the view passed in, which may be a
	 * different view.
	 */
	public void showAnchored(View anchoBarView) {
		anchorView.setVisibility(View.VISIBLE);
		showAsDropDown(anchoBarView);
	}

	// 重置文本颜色
	public void resetTextColors() {
		// Restores every row to the normal color so that at most one row is highlighted after a
		// selection.
		timeItem1.setTextColor(ContextCompat.getColor(context, R.color.ql_more_list_bg));
		timeItem2.setTextColor(ContextCompat.getColor(context, R.color.ql_more_list_bg));
		timeItem3.setTextColor(ContextCompat.getColor(context, R.color.ql_more_list_bg));
		timeItem4.setTextColor(ContextCompat.getColor(context, R.color.ql_more_list_bg));
		timeItem5.setTextColor(ContextCompat.getColor(context, R.color.ql_more_list_bg));
		timeItem6.setTextColor(ContextCompat.getColor(context, R.color.ql_more_list_bg));
		timeItem7.setTextColor(ContextCompat.getColor(context, R.color.ql_more_list_bg));
		timeItem8.setTextColor(ContextCompat.getColor(context, R.color.ql_more_list_bg));
	}

	public interface TimeSelectListener {
		/**
		 * index receives the option's code and pos its row position from 0 to 7.
		 */
		void onTimeSelected(int index, int pos);
	}
}
