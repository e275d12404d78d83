/*
 * Shows a plain dialog listing strings with radio icons, where a tap on a row only moves the
 * selection and the confirm button closes the dialog and reports the chosen value and index.
 * setData and setDialogTitle must be called before show, because onCreate, run on first show,
 * reads the items, title and starting index. The adapter draws the "on" icon only for the row
 * whose position equals selectedIndex, so changing that index and redrawing moves the mark.
 */
package com.sellalia.common.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ViewHolder;

import java.util.List;

public class SingleChoiceDialog extends Dialog implements View.OnClickListener {
    /**
     * Set only through setData; onClick calls it without a null check, so setData must run first.
     */
    private OnChoiceListener listener;
    private List<String> items;
    private String title;
    private int selectedIndex;//被选中条目的位置
    private String selectedValue;//被选择的条目内容
    private TextView titleView;
    private ListView listView;
    private Button confirmButton;//确认按钮

    private GenericListAdapter<String> adapter = null;
    private Context context;

    public SingleChoiceDialog(Context context) {
        super(context);
        // Called in the constructor because the window feature must be requested before onCreate
        // sets the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // Dismisses first, then reports the current selection; if no row was tapped that is the
        // pair given to setData.
        dismiss();
        listener.onChoiceSelected(selectedValue, selectedIndex);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ql_dialog_singlechoice);
        findViews();

        titleView.setText(title);
        // An empty or null title hides the title view altogether.
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
        }

        adapter = new GenericListAdapter<String>(context, R.layout.ql_dialog_singlechoise_itme) {
            @Override
            protected void convert(ViewHolder holder, String item) {
                if (selectedIndex == holder.getPosition()) {
                    holder.setImageResource(R.id.iv_choise,R.mipmap.ql_btn_radio_on_pressed);
                } else {
                    holder.setImageResource(R.id.iv_choise,R.mipmap.ql_btn_radio_off_pressed);
                }
                holder.setText(R.id.tv_msg, item);
            }
        };
        listView.setAdapter(adapter);
        adapter.setData(items);
        // Scrolls the list so the row chosen at the start is visible.
        listView.setSelection(selectedIndex);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
                selectedValue = items.get(position);
                // Redraws every row so the "on" icon moves to the newly tapped one.
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void findViews() {
        titleView = findViewById(R.id.tv_title);
        listView = findViewById(R.id.lv_chose);
        findViewById(R.id.divider_line);
        confirmButton = findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(this);
    }





    /**
     * selectedIndex must lie within the list, since items.get(selectedIndex) runs here; an empty
     * list throws.
     */
    public void setData(List<String> items, int selectedIndex, OnChoiceListener listener) {
        this.selectedIndex = selectedIndex;
        this.selectedValue = items.get(selectedIndex);
        this.items = items;
        this.listener = listener;
    }

    public void setDialogTitle(String dialogTitle) {
        title = dialogTitle;
    }


    public interface OnChoiceListener {
        void onChoiceSelected(String value, int position);
    }
}
