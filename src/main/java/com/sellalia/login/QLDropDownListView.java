/*
 * Shows a clickable row whose label is picked from a popup list of strings. Clicking the row opens
 * a PopupWindow below it that lists the adapter's items. Picking an item writes that string into
 * the label and closes the popup, and clicking the row while the popup is open closes it instead.
 * The popupWindow field doubles as the open/closed flag, so it has to be set back to null whenever
 * this class dismisses the popup.
 */
package com.sellalia.login;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ViewHolder;

import java.util.List;

public class QLDropDownListView extends LinearLayout{

    private PopupWindow popupWindow = null;

    private TextView loginWayView;

    private GenericListAdapter<String> adapter;

    public QLDropDownListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * The adapter is created during construction, so data set here is what the popup lists the
     * next time it opens.
     */
    public void setDataList(List<String> data){
        if (adapter != null){
            adapter.setData(data);
        }
    }

    /**
     * Field initializers run after the superclass constructor but before initView, so this
     * listener exists before any popup can use it.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter holds Strings, so the item at the clicked position casts to CharSequence
            // for setText.
            loginWayView.setText((CharSequence) adapter.getItem(position));
            dismissPopupWindow();
        }
    };

    private void dismissPopupWindow(){
        popupWindow.dismiss();
        // Clearing the field is what tells the row's click handler that the next click should open
        // a new popup.
        popupWindow = null;
    }

    private void initAdapter(){
        adapter = new GenericListAdapter<String>(this.getContext(), R.layout.ql_item_listview_textview) {
            @Override
            protected void convert(ViewHolder holder, String item) {
                holder.setText(R.id.tv_label, item);
            }
        };
    }

    private void showPopupWindow() {
        View view = ((LayoutInflater) this.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.ql_view_dropdownlist_popupwindow, null, false);

        ListView listView = view.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        // A background drawable is set so that outside touches, enabled on the next line, can
        // dismiss the popup.
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.color.bg_gray));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(this);

    }

    public void initView(){
        // With attachToRoot set to true, the inflated children are added to this layout and
        // inflate returns this layout itself, so the lookups that follow search it.
        View view = ((LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ql_view_dropdownlistview, this, true);

        loginWayView = view.findViewById(R.id.tv_loginWay);

        initAdapter();

        // Toggle the drop-down list on click
        view.findViewById(R.id.rl_main).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow == null){
                    showPopupWindow();
                }else{
                    dismissPopupWindow();
                }
            }
        });
    }

}
