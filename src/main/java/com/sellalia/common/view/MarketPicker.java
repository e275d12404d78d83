/*
 * Offers a single-wheel popup for choosing one entry from a caller-supplied list of market names,
 * shared through one static instance. getInstance builds the picker only when none exists.
 * onChanged keeps selectedIndex and the adapter's index in step with the wheel, and OK reports the
 * name at selectedIndex together with that index. The overridden dismiss clears the static
 * instance, so the next getInstance call builds a fresh picker from new arguments.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.view.picker.adapters.BaseWheelTextAdapter;
import com.sellalia.common.view.wheel.views.OnWheelChangedListener;
import com.sellalia.common.view.wheel.views.WheelView;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class MarketPicker extends PopupWindow implements View.OnClickListener,
        OnWheelChangedListener {
    /**
     * One shared picker at a time. It is cleared whenever the picker is dismissed, by OK, Cancel,
     * a touch outside or the back key.
     */
    private static MarketPicker instance;
	private Context context;

    /** 选中的位置 **/
	private int selectedIndex = 0;
    /** 市场分类 **/
	private List<String> items = new ArrayList<>();
    /**　适配器　**/
	private MarketItemAdapter marketAdapter;
	/** 绘制PopupWindow的View **/
	private View contentView;
    /** 市场分类ui **/
	private WheelView wheelView;
	/**
	 * Set only in the constructor, so it cannot be changed on a live instance.
	 */
	private OnMarketSelectedListener listener;

    public interface OnMarketSelectedListener {
        void onSelected(String market, int index);
    }

	/**
	 * The list is kept by reference and shared with the adapter; selectedPosition must be a valid
	 * index into it, since OK reads items.get(selectedIndex) even if the wheel never moved.
	 */
	private MarketPicker(Context context, List<String> marketList, OnMarketSelectedListener listener, int selectedPosition, String title) {
        this.context = context;
        this.items = marketList;
        this.listener = listener;

        contentView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ql_view_market_picker, null);
        setContentView(contentView);

        setWidth(LayoutParams.MATCH_PARENT);
        setHeight(LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.GRAY));
        setAnimationStyle(android.R.style.Animation_Dialog);
        update();

        contentView.findViewById(R.id.btnOk).setOnClickListener(this);
        contentView.findViewById(R.id.btnCancel).setOnClickListener(this);

        TextView tvTitle = contentView.findViewById(R.id.tv_title);
        // An empty-title check by StringUtils.isEmpty decides whether an empty string is shown instead
        // of the given title.
        tvTitle.setText(com.sellalia.utils.StringUtils.isEmpty(title) ? "" : title);

        wheelView = contentView.findViewById(R.id.wheel);

        // The adapter is attached before setCurrentItem, so the wheel has its items when it is
        // positioned.
        initAdapter();

        wheelView.setVisibleItems(3);
        selectedIndex = selectedPosition;
        wheelView.setCurrentItem(selectedIndex);
        wheelView.addChangingListener(this);
        // The change listener is added after the initial setCurrentItem, so the starting index is
        // pushed to the adapter directly.
        marketAdapter.setCurrentIndex(selectedIndex);
	}

    /**
     * Arguments are used only when no instance exists; a later call while one is shown returns it
     * unchanged, with the earlier list, listener and title.
     */
    public static MarketPicker getInstance(Context context, List<String> marketList,OnMarketSelectedListener listener, int selectedPosition, String title) {
        if (instance == null) {
            instance = new MarketPicker(context, marketList, listener, selectedPosition, title);
        }
        return instance;
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnOk:
				if (listener != null) {
					// Reports the name and index from the last onChanged, or the starting position
					// if the wheel never changed.
					listener.onSelected(items.get(selectedIndex), selectedIndex);
				}
				break;
			case R.id.btnCancel:
				break;
		}
		dismiss();
        instance = null;
	}

	@Override
	public void dismiss() {
		super.dismiss();
		instance = null;
	}

    private void initAdapter() {
        // Passes fromIndex 0, count 20 and viewHeight 16 to the base adapter, together with the
        // shared item layout.
        marketAdapter = new MarketItemAdapter(context, items, 0, 20, 16);
        wheelView.setViewAdapter(marketAdapter);
    }

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// Takes the position from the wheel itself; newValue is used only in the log line.
		selectedIndex = wheel.getCurrentItem();
		DebugLog.logDebug("cur:" + selectedIndex + "new:" + newValue);
		marketAdapter.setCurrentIndex(selectedIndex);
	}

	/** 在parent底部显示，已显示时关闭 **/
	public void showAt(View parent) {
        // On a second call while showing, the popup is dismissed, which also clears the shared
        // instance.
        if (!this.isShowing()) {
            if (Build.VERSION.SDK_INT == 21) {
                showAtLocation(parent, Gravity.BOTTOM, 0, DensityUtils.getNavigationBarHeight(context));
            } else {
                showAtLocation(parent, Gravity.BOTTOM, 0, 0);
            }
        } else {
            this.dismiss();
        }
	}

    /**
     * Holds the same list object the picker was given; a null list yields zero items.
     */
    private class MarketItemAdapter extends BaseWheelTextAdapter {
        private List<String> items;

        protected MarketItemAdapter(Context context, List<String> list, int fromIndex, int count, int viewHeight) {
            super(context, R.layout.ql_item_textview , 0, fromIndex, count, viewHeight);
            this.items = list;
            setItemTextResource(R.id.tvContent);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            return super.getItem(index, cachedView, parent);
        }

        @Override
        public int getItemsCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        protected CharSequence getItemText(int index) {
            // Prefixing an empty string turns the entry into text, so a null entry shows as
            // "null".
            return ""+items.get(index);
        }
    }
}
