/*
 * Provides one dialog that shows a text input, a single-choice list or a view supplied by the
 * caller, chosen by the mode field. Callers pick the mode with showInput, showList,
 * showListWithSelection or showCustomView, and may call setDialogTitle, before the dialog is first
 * shown. onCreate reads those fields once to set visibility and fill the views. Results go to an
 * ItemSelectListener: the confirm button reports the trimmed input text or an empty string, and
 * tapping a list row reports that row's string and position. Both paths dismiss first.
 * ChoiceAdapter draws each item with a radio icon that marks selectedIndex.
 */
package com.sellalia.common.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.utils.PreferenceHelper;

/**
 * 仿系统弹框
 */
public class MultiFunctionDialog extends Dialog implements View.OnClickListener {

    private ItemSelectListener listener;
    /**
     * Set by the show methods. If it is left at 0, onCreate changes no visibility and confirm only
     * dismisses.
     */
    private int mode = 0; //0=什么事都不干,1=弹出键盘,2=弹出列表,3=自定义布局
    private String inputText;
    private String[] items;
    private ListView listView;
    /**
     * Defaults to empty so setText never gets null from here; in list mode an empty title hides
     * the whole title row.
     */
    private String dialogTitle = "";
    private TextView titleView;
    private LinearLayout titleLayout;
    private LinearLayout groupLayout;
    private LinearLayout buttonLayout;
    private Button cancelButton;
    private Button confirmButton;
    /**
     * Row marked with the selected icon and scrolled to; it defaults to 0, so showList without an
     * index marks the first row.
     */
    private int selectedIndex;
    private View customView;
    private EditText inputView;
    /**
     * -1 leaves the row layout's own gravity; any other value is applied to the text of each newly
     * inflated row.
     */
    private int textGravity = -1;
    /**
     * -1 keeps the layout's list height; any other value becomes a pixel height in new
     * LayoutParams in list mode.
     */
    private int listHeight = -1;
    private View dividerLine;

    public MultiFunctionDialog(Context context) {
        super(context);
        // The no-title feature is requested here, before onCreate sets the content view, while the
        // window still accepts feature requests.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        PreferenceHelper.getInstance(getContext()).getIntWithDefault("account_type_qq", -1);
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        // Cancel only dismisses and never calls the listener.
        if (i == R.id.btn_cancel) {
            dismiss();

        } else if (i == R.id.btn_confirm) {
            dismiss();
            // Modes 1 and 2 both send the input field's trimmed text with index 0; mode 3 sends an
            // empty string, leaving the caller to read its own custom view.
            switch (mode) {
                case 1: // 弹出键盘
                    listener.onItemSelected(inputView.getText().toString().trim(), 0);
                    break;

                case 2: // 弹出列表
                    listener.onItemSelected(inputView.getText().toString().trim(), 0);
                    break;

                case 3: //弹出自定义布局
                    listener.onItemSelected("", 0);
                    break;
                case 0:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before bindViews, because its findViewById calls search the
        // content view.
        setContentView(R.layout.ql_dialog_multifunction);

        bindViews();

        // 弹出标题
        titleView.setText(dialogTitle);

        switch (mode) {
            case 1: //弹出输入画面
                inputView.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                inputView.setText(inputText);
                // The cursor goes at the trimmed length: for inputText "ab " the field keeps three
                // characters but the cursor lands at 2. A null inputText would fail on trim.
                inputView.setSelection(inputText.trim().length());
                break;

            case 2: //弹出列表画面
                inputView.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.GONE);
                // A list without a title hides the title row instead of showing an empty one.
                if (TextUtils.isEmpty(dialogTitle)) {
                    titleLayout.setVisibility(View.GONE);
                } else {
                    titleLayout.setVisibility(View.VISIBLE);
                }
                dividerLine.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                ChoiceAdapter adapter = new ChoiceAdapter();
                listView.setAdapter(adapter);
                if (listHeight != -1) {
                    listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listHeight));
                }
                // Scrolls the list to the preselected row.
                listView.setSelection(selectedIndex);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                            long id) {
                        // The listener gets the array entry and its index; for example, tapping
                        // the third row of {"A","B","C"} sends "C", 2.
                        dismiss();
                        listener.onItemSelected(items[position], position);
                    }
                });
                break;

            case 3: //判断自定义布局是否为空
                // Without a custom view, mode 3 returns early and leaves the layout's default
                // visibility unchanged.
                if (customView == null) {
                    return;
                }
                //添加自定义布局进去
                groupLayout.addView(customView);

                //只有这个自定义布局出现的时候才展示按钮
                buttonLayout.setVisibility(View.VISIBLE);

                inputView.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }

    private void bindViews() {
        titleView = findViewById(R.id.tv_title);

        groupLayout = findViewById(R.id.ll_group);

        buttonLayout = findViewById(R.id.ll_button);

        titleLayout = findViewById(R.id.ll_title);

        inputView = findViewById(R.id.et_input);

        listView = findViewById(R.id.lv_chose);

        dividerLine = findViewById(R.id.divider_line);

        cancelButton = findViewById(R.id.btn_cancel);

        confirmButton = findViewById(R.id.btn_confirm);


        // Both buttons go to onClick, which tells them apart by id.
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    /**
     * 列表
     */
    public void showListWithSelection(String[] items, int index, ItemSelectListener listener) {
        // These methods only record state. Dialog.onCreate runs once per instance, so calling them
        // after the dialog has been created does not change its views.
        this.mode = 2;
        this.selectedIndex = index;
        this.items = items;
        this.listener = listener;
    }

    /**
     * 列表
     */
    public void showList(String[] items, ItemSelectListener listener) {
        // Unlike showListWithSelection, this leaves selectedIndex at its current value, which is 0
        // by default.
        this.mode = 2;
        this.items = items;
        this.listener = listener;
    }

    /**
     * 输入框
     */
    public void showInput(String text, ItemSelectListener listener) {
        // The text must be non-null, because onCreate trims it to place the cursor.
        this.mode = 1;
        this.listener = listener;
        this.inputText = text;
    }


    //标题
    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }

    //自定义
    public void showCustomView(View customView, ItemSelectListener listener) {
        // The view is added to groupLayout in onCreate; if it already has a parent, addView
        // throws.
        this.mode = 3;
        this.customView = customView;
        this.listener = listener;
    }

    public interface ItemSelectListener {
        void onItemSelected(String item, int index);
    }


    /**
     * Holds a row's text and radio views in the row's tag so that reused rows skip findViewById.
     */
    public final class ChoiceViewHolder {

        public TextView textView;
        public ImageView radioView;

    }

    private class ChoiceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // items must be set before the list shows, because the count is the array length.
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChoiceViewHolder holder = null;
            // Rows are inflated only when there is no view to reuse. A reused row keeps its
            // gravity from earlier binds, and its radio icon is set again on every bind.
            if (convertView == null) {
                holder = new ChoiceViewHolder();
                convertView = View.inflate(getContext(), R.layout.ql_dialog_singlechoise_item_second, null);
                holder.textView = convertView.findViewById(R.id.text1);
                if (textGravity != -1) {
                    holder.textView.setGravity(textGravity);
                }
                holder.radioView = convertView.findViewById(R.id.ql_btn_radio_pressed);
                // The layout's original radio drawable is saved in the view's tag so that an
                // unselected row can get it back after it was reused from a selected row.
                holder.radioView.setTag(holder.radioView.getDrawable());
                convertView.setTag(holder);
            } else {
                holder = (ChoiceViewHolder) convertView.getTag();
            }
            if (position == selectedIndex) {
                holder.radioView.setImageResource(R.mipmap.btg_icon_priority_0_selected);
            } else {
                holder.radioView.setImageDrawable((Drawable) holder.radioView.getTag());
            }
            holder.textView.setText(items[position]);
            return convertView;
        }

    }
}
