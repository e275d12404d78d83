/*
 * Offers a single-wheel popup of five fixed period labels and reports the chosen label with an id
 * derived from the wheel position. getInstance builds a static instance that dismissal leaves in
 * place. Only reset clears it, and reset works once until setResetEnabled(true) re-arms it.
 * onChanged keeps selectedValue, selectedIndex and the adapter index in step with the wheel, and
 * OK hands these values to the listener set through setOnSelectedListener.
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

public class PeriodPicker extends PopupWindow implements View.OnClickListener,OnWheelChangedListener {
    /**
     * Gate for reset: it starts true, is cleared by the first reset that runs, and is set again
     * only through setResetEnabled.
     */
    private static boolean resetEnabled = true;
    private static PeriodPicker instance;
    private Context context;

    /** 选中的位置 **/
    private int selectedIndex = -1;
    /** 选中的值 **/
    private String selectedValue;
    /** 时间 **/
    private ArrayList<String> items = new ArrayList<String>();
    /**　适配器　**/
    private PeriodItemAdapter adapter;
    /** 绘制PopupWindow的View **/
    private View contentView;
    /** 时间选择ui **/
    private WheelView wheel;
    /**
     * Not set by the constructor; while it is null, OK only dismisses the popup.
     */
    private OnPeriodSelectedListener listener;

    public interface OnPeriodSelectedListener {
        void onSelected(String selectedContent, int selectedId);
    }

    /**
     * Reuses the market picker layout, so it needs the same btnOk, btnCancel, tv_title and wheel
     * ids; the title stays fixed for the life of the instance.
     */
    private PeriodPicker(Context context, String title) {
        this.context = context;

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
        tvTitle.setText(com.sellalia.utils.StringUtils.isEmpty(title) ? "" : title);

        wheel = contentView.findViewById(R.id.wheel);

        initItems();

        wheel.setVisibleItems(3);
        // Starts on the first label; with no wheel change, OK reports that label with id -1, the
        // field's initial value.
        wheel.setCurrentItem(0);
        wheel.addChangingListener(this);
    }

    /**
     * Returns the existing picker unchanged, even if it was built with a different title.
     */
    public static PeriodPicker getInstance(Context context, String title) {
        if (instance == null) {
            instance = new PeriodPicker(context, title);
        }
        return instance;
    }

    /**
     * Clears the shared picker only while resetEnabled is true and then disables itself, so a
     * second reset without setResetEnabled(true) leaves the instance in place.
     */
    public static void reset(){
        if (resetEnabled) {
            instance = null;
            resetEnabled = false;
        }
    }

    @Override
    public void onClick(View v) {
        // Any click, Cancel included, dismisses; dismissal does not clear the instance here, so
        // the same picker and its selection are reused.
        switch (v.getId()) {
            case R.id.btnOk:
                if (listener != null) {
                    listener.onSelected(selectedValue, selectedIndex);
                }
                break;
        }
        dismiss();
    }

    public static void setResetEnabled(boolean reset){
        resetEnabled = reset;
    }

    /**
     * Moves the wheel to a position from 0 to 4; selectedValue and selectedIndex change only
     * through onChanged.
     */
    public void setCurrentIndex(int index){
        wheel.setCurrentItem(index);
    }

    private void initItems() {
        items.clear();
        // The labels are fixed in this order; the id reported for each is its position minus one.
        items.add("全部");
        items.add("当月");
        items.add("下月");
        items.add("下季");
        items.add("隔季");

        adapter = new PeriodItemAdapter(context, items, 0, 20, 16);
        wheel.setViewAdapter(adapter);
        // Seeds the value with the first label, matching the wheel's starting position.
        selectedValue = items.get(0);
    }

    /** 在parent底部显示，已显示时关闭 **/
    public void showAt(View parent) {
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

    public void setOnSelectedListener(OnPeriodSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // The label comes from the wheel's current position, while the id and the adapter index
        // use newValue.
        selectedValue = (String) adapter.getItemText(wheel.getCurrentItem());
        DebugLog.logDebug("index" + wheel.getCurrentItem() + "newValue:" + newValue);
        // Ids are shifted down by one: position 0 gives -1, position 2 gives 1, position 4 gives
        // 3.
        selectedIndex = newValue - 1;
        adapter.setCurrentIndex(newValue);
    }

    /**
     * Keeps its own reference to the picker's list; getItemsCount is that list's size, five after
     * initItems.
     */
    private class PeriodItemAdapter extends BaseWheelTextAdapter {
        private ArrayList<String> items;

        protected PeriodItemAdapter(Context context, ArrayList<String> list, int fromIndex, int count, int viewHeight) {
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
            return items.size();
        }

        @Override
        protected CharSequence getItemText(int index) {
            return ""+items.get(index);
        }
    }

}
