package com.ql.widgetmodle.scorllpicker.binder;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.datong.fz.R;
import com.ql.widgetmodle.scorllpicker.ItemBinder;
import com.ql.widgetmodle.scorllpicker.model.PositionedItem;

/**
 * Default item binder that binds data
 * to a string item layout with{@link android.widget.TextView}.
 *
 */

public abstract class AbstractTextItemBinder<T> implements ItemBinder<T> {
    public AbstractTextItemBinder() {
    }

    /**
     * @return The container of the item view
     */
    @Override
    public int getLayoutRes() {
        // The layout must contain a TextView with id tv_content.
        return R.layout.scroll_picker_default_item_layout;
    }

    public abstract String getText(T data);

    /**
     * @param rootView The view contains the text item.
     * @param data     The data to show on the item.
     *                 TextView对象与我们的item绑定
     */
    @Override
    public void bindItem(View rootView, T data, int pos) {
        TextView item = rootView.findViewById(R.id.tv_content);
        // getText is called for padding rows too, so it must accept null.
        String text = this.getText(data);
        // The PositionedItem tag is what PickerAdapter reads when an item is selected or clicked.
        PositionedItem binder = new PositionedItem(data, pos);
        item.setText(text);//设置文本信息
        rootView.setTag(binder);//设置当前的标签
        // Bound at the focused size; setItemSelected lowers it to 14 sp when the item is off
        // centre.
        item.setTextSize(18.0F);
    }

    /**
     * @param rootView The view contains the text item.
     * @param hasFocus True if this item is in the center, false
     *                 if this item is not on the center.
     */
    @Override
    public void setItemSelected(View rootView, boolean hasFocus) {
        TextView item = rootView.findViewById(R.id.tv_content);
        item.setTextSize(hasFocus ? 18.0F : 14.0F);
        // Centred text is black and the rest is light grey.
        item.setTextColor(Color.parseColor(hasFocus ? "#000000" : "#d8d8d8"));
    }
}
