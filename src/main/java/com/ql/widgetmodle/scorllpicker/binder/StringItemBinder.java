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
public class StringItemBinder implements ItemBinder<String> {

    /**
     * @return The container of the item view
     */
    @Override
    public int getLayoutRes() {
        return R.layout.scroll_picker_default_item_layout;
    }


    /**
     *
     * @param rootView The view contains the text item.
     * @param data A string to show on the item.
     *  TextView对象与我们的item绑定
     */
    @Override
    public void bindItem(View rootView, String data,int pos) {
        TextView item = rootView.findViewById(R.id.tv_content);
        // This tag is read back by PickerAdapter for its select and click listeners.
        PositionedItem<String> binder = new PositionedItem<>(data,pos);
        item.setText(data);//设置文本信息
        rootView.setTag(binder);//设置当前的标签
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
        // Centred text uses the accent colour and the rest is black.
        item.setTextColor(Color.parseColor(hasFocus ? "#ED5275" : "#000000"));
    }
}
