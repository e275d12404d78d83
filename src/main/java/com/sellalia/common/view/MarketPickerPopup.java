/*
 * Shows a single wheel listing TypeTmenu items in a bottom popup and reports the chosen item to a
 * MarketSelectListener. One instance is shared through getInstance, and its list and title are
 * fixed when it is constructed, so later arguments are ignored until reset clears the instance.
 * reset works only while the canReset flag is set, and setCanReset re-arms it. Wheel moves update
 * selectedIndex, and OK returns the item at that index. Because the labels are built in the same
 * order as the items, a wheel position is also a list index.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sellalia.utils.StringUtils;

import com.datong.fz.R;
import com.sellalia.common.bean.TypeTmenu;
import com.sellalia.common.view.wheel.views.OnWheelChangedListener;
import com.sellalia.common.view.wheel.views.WheelView;
import com.sellalia.common.view.picker.adapters.BaseWheelTextAdapter;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class MarketPickerPopup extends PopupWindow implements View.OnClickListener, OnWheelChangedListener {
    /**
     * Gates reset: after one successful reset it is false, so further resets do nothing until
     * setCanReset(true) is called.
     */
    private static boolean canReset = true;
    private static MarketPickerPopup instance;
    private MarketSelectListener selectListener;
    private View contentView;
    private Context context;
    /**
     * Holds the caller's list itself, not a copy; labels are built from it once, while OK reads
     * the entry by index at click time.
     */
    private List<TypeTmenu> items = new ArrayList<>();
    private ArrayList<String> itemLabels = new ArrayList<>();
    private WheelView wheelView;
    private TextWheelAdapter adapter;
    /**
     * Starts at 0 to match the wheel's initial position set in the constructor.
     */
    private int selectedIndex = 0;

    private MarketPickerPopup(Context context, List<TypeTmenu> typeTmenus, String title) {
        this.context = context;
        this.items = typeTmenus;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.ql_view_market_picker, null);
        this.setContentView(contentView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.setBackgroundDrawable(new ColorDrawable(Color.GRAY));
        this.setAnimationStyle(android.R.style.Animation_Dialog);
        update();

        contentView.findViewById(R.id.btnOk).setOnClickListener(this);
        // Cancel closes the popup without notifying the select listener.
        contentView.findViewById(R.id.btnCancel).setOnClickListener(v -> dismiss());
        ((TextView) contentView.findViewById(R.id.tv_title)).setText(StringUtils.isEmpty(title) ? "" : title);

        wheelView = contentView.findViewById(R.id.wheel);

        // Must run before the current item is set, because it creates and attaches the adapter the
        // wheel draws from.
        populateItems();
        // 设置可见条目数量
        wheelView.setVisibleItems(3);
        wheelView.setCurrentItem(0);
        // Registered last; from then on, every wheel move updates selectedIndex and the adapter's
        // highlighted index.
        wheelView.addChangingListener(this);
    }

    /**
     * The arguments matter only when no instance exists, e.g. a second call with a different list
     * still returns the popup built from the first list.
     */
    public static MarketPickerPopup getInstance(Context context, List<TypeTmenu> typeTmenus, String title) {
        if (instance == null) {
            instance = new MarketPickerPopup(context, typeTmenus, title);
        }
        return instance;
    }

    public static void reset() {
        // e.g. reset() followed by reset() clears the instance only once, unless setCanReset(true)
        // is called in between.
        if (canReset) {
            instance = null;
            canReset = false;
        }
    }

    @Override
    public void onClick(View v) {
        // Only OK reaches this method with a callback, because Cancel has its own listener; the
        // popup closes in both cases.
        if (v.getId() == R.id.btnOk && selectListener != null) {
            selectListener.onSelect(items.get(selectedIndex));
        }
        dismiss();
    }

    public static void setCanReset(boolean val) {
        canReset = val;
    }

    // 根据 itemslabel 中的内容，选中滚轮的对应条目
    public void selectItemByCode(String s) {
        // Compares s against whole labels, so it must be the full text, such as "Name(Code)", or
        // just the name when the code is empty. The first match wins, and no match leaves the
        // wheel where it is.
        int index = 0;
        for (String label : itemLabels) {
            if (TextUtils.equals(label, s)) {
                wheelView.setCurrentItem(index);
                break;
            }
            index++;
        }
    }

    private void populateItems() {
        itemLabels.clear();
        for (TypeTmenu t : items) {
            // The name is trimmed and a non-empty code is appended in parentheses, e.g. name " A "
            // with code "B" becomes "A(B)".
            if(StringUtils.isEmpty(t.code)){
                itemLabels.add(t.name.trim());
            }else{
                itemLabels.add(t.name.trim() + "(" + t.code + ")");
            }
        }
        // The adapter receives the same label list object, with 0, 20 and 16 passed as its
        // currentItem, maxsize and minsize.
        adapter = new TextWheelAdapter(context, itemLabels, 0, 20, 16);
        wheelView.setViewAdapter(adapter);
    }

    /**
     * A toggle with the same API-21 navigation bar offset as the keypad popup.
     */
    public void show(View anchorView) {
        if (!isShowing()) {
            if (Build.VERSION.SDK_INT == 21) {
                showAtLocation(anchorView, Gravity.BOTTOM, 0, DensityUtils.getNavigationBarHeight(context));
            } else {
                showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
            }
        } else {
            dismiss();
        }
    }

    public void setOnSelectListener(MarketSelectListener listener) {
        this.selectListener = listener;
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // The index is read back from the wheel rather than taken from newValue; both are logged
        // so the two can be compared.
        selectedIndex = wheel.getCurrentItem();
        DebugLog.logDebug("cur:" + selectedIndex + "new:" + newValue);
        adapter.setCurrentIndex(selectedIndex);
    }

    public interface MarketSelectListener {
        void onSelect(TypeTmenu typeTmenu);
    }


    private class TextWheelAdapter extends BaseWheelTextAdapter {

        private ArrayList<String> labels;

        protected TextWheelAdapter(Context context, ArrayList<String> labels, int currentItem, int maxsize, int minsize) {
            super(context, R.layout.ql_item_textview, 0, currentItem, maxsize, minsize);
            this.labels = labels;
            setItemTextResource(R.id.tvContent);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            return super.getItem(index, cachedView, parent);
        }

        @Override
        public int getItemsCount() {
            // A null list counts as empty, so the wheel shows no entries.
            return labels == null ? 0 : labels.size();
        }


        @Override
        protected CharSequence getItemText(int index) {
            // Concatenating with "" turns a null label into the text "null" instead of throwing.
            return "" + labels.get(index);
        }
    }
}
