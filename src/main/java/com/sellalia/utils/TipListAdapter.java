/*
 * Binds each privacy tip to a row with a checkbox and a name, and uses the checkboxes to control
 * whether the consent dialog's confirm button is enabled.
 */
package com.sellalia.utils;

import android.content.Context;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ViewHolder;

import com.datong.fz.R;
import com.sellalia.common.bean.TipInfor;

/**
 * Keeps the owning dialog, to reach its full tip list, and the confirm button that the checkboxes
 * enable or disable.
 */
class TipListAdapter extends GenericListAdapter<TipInfor> {
    final PrivacyPolicyDialog dialog;
    final Button confirmButton;

    TipListAdapter(PrivacyPolicyDialog dialog, Context context, int[] layoutIds, Button confirmButton) {
        // Only the first layout id is used.
        super(context, layoutIds[0]);
        this.dialog = dialog;
        this.confirmButton = confirmButton;
    }

    @Override
    protected void convert(ViewHolder holder, TipInfor item) {
        if (item == null) return;
        RelativeLayout real_item = holder.getView(R.id.real_item);
        CheckBox item_check = holder.getView(R.id.item_check);
        TextView item_name = holder.getView(R.id.item_name);

        item_name.setText(StringUtils.isEmpty(item.title) ? "" : item.title);
        // Every change first disables and grays the confirm button. Only a check then scans all
        // tips and turns the button back on in blue when none is unchecked. With three tips,
        // checking two keeps it disabled, checking the third enables it, and unchecking any one
        // disables it again. The loop takes its count from dialog.tipList but reads each item
        // through the adapter.
        item_check.setOnCheckedChangeListener((compoundButton, b) -> {
            item.isChecked = b;
            confirmButton.setEnabled(false);
            confirmButton.setBackgroundColor(context.getResources().getColor(R.color.ql_yinsi_gray));
            if (b) {
                boolean enableConfirmButton = true;
                for (int i = 0; i < dialog.tipList.size(); i++) {
                    TipInfor tipInfor = dialog.tipAdapter.getItem(i);
                    if (!tipInfor.isChecked) {
                        enableConfirmButton = false;
                    }
                }
                if (enableConfirmButton) {
                    confirmButton.setEnabled(true);
                    confirmButton.setBackgroundColor(context.getResources().getColor(R.color.ql_yinsi_blue));
                }
            }
        });


        // Tapping the name opens the tip's content and does not change the checkbox.
        item_name.setOnClickListener(new TipItemClickListener(this, item));
    }
}
