/*
 * Shows a bottom-anchored popup with a three-row wheel listing the dates in a TypeTmenu's
 * dateList, and reports the chosen row position back through OnDateSelectedListener. Each date is
 * shown as a year-month label followed by a day count. One popup is cached in a static weak
 * reference, so repeated getInstance calls reuse it, still holding its original date list and
 * title, until it is garbage-collected or reset clears the reference. The wheel's change callback
 * keeps selectedIndex and the adapter's current index in step. The OK button hands selectedIndex
 * to the listener before the popup closes.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.bean.TypeTmenu;
import com.sellalia.common.view.picker.adapters.BaseWheelTextAdapter;
import com.sellalia.common.view.wheel.views.OnWheelChangedListener;
import com.sellalia.common.view.wheel.views.WheelView;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DensityUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DatePickerPopup extends PopupWindow implements View.OnClickListener, OnWheelChangedListener {

    /**
     * The reference is weak so that the cached popup, which holds a Context, can be collected;
     * once get() returns null, the next getInstance call builds a fresh popup.
     */
    private static WeakReference<DatePickerPopup> instance;
    /**
     * Each reset that takes effect clears this flag, so a second reset does nothing until
     * setResetAllowed(true) is called again.
     */
    private static boolean resetAllowed = true; // 记录是否允许重置
    private Context context;
    private View contentView;
    private WheelView wheelView;
    private ArrayList<String> items = new ArrayList<>(); // 存储列表项，日期list
    /**
     * Holds the wheel position last reported by onChanged; it stays 0 until the wheel moves,
     * matching the initial setCurrentItem(0). It is an index into dateList, not a date value.
     */
    private int selectedIndex = 0;
    private OnDateSelectedListener listener;
    private TypeTmenu dateInfo;

    private DateListAdapter adapter;

    // 返回单例对象
    public static DatePickerPopup getInstance(Context ctx, TypeTmenu ti, String title) {
        // ctx, ti and title are used only when a new popup must be built; a cached popup ignores
        // them, so reset is needed before different dates or a different title can appear.
        DatePickerPopup popup = instance == null ? null : instance.get();
        if (popup == null) {
            popup = new DatePickerPopup(ctx, ti, title);
            instance = new WeakReference<>(popup);
        }
        return popup;
    }

    // 静态方法允许重置instance以创建新的对象
    public static void reset() {
        if (resetAllowed) {
            instance = null;
            resetAllowed = false; // 设置resetAllowed为false，表示不再允许重置
        }
    }

    // 私有构造方法，防止在外部被实例化
    private DatePickerPopup(Context ctx, TypeTmenu ti, String title) {
        context = ctx;
        dateInfo = ti;
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.ql_view_market_picker, null);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Because the popup is focusable and outside-touchable, a touch outside it dismisses it.
        setFocusable(true);
        setOutsideTouchable(true);
        ColorDrawable dw = new ColorDrawable(0xff888888);
        setBackgroundDrawable(dw);
        setAnimationStyle(android.R.style.Animation_Dialog); // 设置动画
        update();

        contentView.findViewById(R.id.btnOk).setOnClickListener(this);
        contentView.findViewById(R.id.btnCancel).setOnClickListener(this::onClick);

        TextView tvTitle = contentView.findViewById(R.id.tv_title);
        tvTitle.setText(com.sellalia.utils.StringUtils.isEmpty(title) ? "" : title);

        wheelView = contentView.findViewById(R.id.wheel);

        // The adapter is attached and the wheel moved to row 0 before the change listener is
        // added, so this initial move never reaches onChanged.
        populateItems(); // 填充列表项
        wheelView.setVisibleItems(3);
        wheelView.setCurrentItem(0);
        wheelView.addChangingListener(this); // 设置滚轮监听
    }

    // 设置允许重置instance以创建新的对象
    public static void setResetAllowed(boolean allowed) {
        resetAllowed = allowed;
    }

    @Override
    public void onClick(View v) {
        // OK falls through to the shared break, so every click dismisses the popup; only OK
        // notifies the listener, and only when one is set.
        switch (v.getId()) {
            case R.id.btnOk:
                if (listener != null) {
                    listener.onDateSelected(selectedIndex);
                }
            case R.id.btnCancel:
            default:
                break;
        }
        dismiss();
    }

    // 外部调用设置选中的日期
    public void selectItem(String selectedItem) {
        // Moves the wheel to the first entry whose full display string, label plus day count,
        // equals selectedItem; with no match the wheel stays where it is. selectedIndex is not
        // assigned here.
        int index = 0;
        for (String item : items) {
            if (TextUtils.equals(item, selectedItem)) {
                wheelView.setCurrentItem(index);
                break;
            }
            index++;
        }
    }

    /**
     * Rebuilds items in dateList order, so a wheel position indexes both lists. Each date integer
     * is passed to DateUtils as-is for the label, and as its decimal string, together with today's
     * string, for the day count shown in parentheses.
     */
    private void populateItems() {
        items.clear();
        for (Integer date : dateInfo.dateList) {
            String item = DateUtils.formatYearMonthChinese(date)
                    + "(" + DateUtils.daysBetween(String.valueOf(date), DateUtils.getTodayString()) + "天)";
            items.add(item);
        }

        // The adapter starts at item 0 and receives 20 and 16 as its maxValue and minValue, which
        // go unchanged to BaseWheelTextAdapter.
        adapter = new DateListAdapter(context, items, 0, 20, 16);
        wheelView.setViewAdapter(adapter);
    }

    public void show(View anchor) {
        // Toggles: a call while the popup is showing dismisses it instead. Otherwise the popup is
        // placed at the bottom of anchor's window, lifted by the navigation bar height only on API
        // 21.
        if (!isShowing()) {
            if (Build.VERSION.SDK_INT == 21)
                showAtLocation(anchor, Gravity.BOTTOM, 0, DensityUtils.getNavigationBarHeight(context));
            else
                showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        } else {
            dismiss();
        }
    }

    public void setListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Takes the position from the wheel rather than from newValue, logs both, and passes the same
     * position to the adapter's setCurrentIndex.
     */
    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        selectedIndex = wheel.getCurrentItem();
        DebugLog.logDebug("cur:" + selectedIndex + "new:" + newValue);
        adapter.setCurrentIndex(selectedIndex);
    }

    public interface OnDateSelectedListener {
        /**
         * The int is the selected wheel position, an index into dateList.
         */
        void onDateSelected(int date);
    }

    /**
     * Feeds the shared items list to the wheel; each row is inflated from ql_item_textview, with
     * its text placed in tvContent.
     */
    private class DateListAdapter extends BaseWheelTextAdapter {

        private ArrayList<String> items;

        protected DateListAdapter(Context context, ArrayList<String> items, int currentItem,
                                  int maxValue, int minValue) {
            super(context, R.layout.ql_item_textview, 0, currentItem, maxValue, minValue);
            this.items = items;
            setItemTextResource(R.id.tvContent);
        }

        @Override
        public View getItem(int index, View itemsView, ViewGroup parent) {
            return super.getItem(index, itemsView, parent);
        }

        @Override
        public int getItemsCount() {
            // A null list counts as an empty wheel.
            return items == null ? 0 : items.size();
        }

        @Override
        protected CharSequence getItemText(int index) {
            return "" + items.get(index);
        }
    }
}
