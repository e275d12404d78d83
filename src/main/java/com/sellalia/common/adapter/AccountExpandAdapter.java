/*
 * Supplies an expandable list with one group row per Account and one plain text row per string in
 * the inner list at the same index of childItems, so accounts and childItems must line up by group
 * position. Group rows are inflated fresh on each call and show the account name through
 * maskMiddle. When showSelected is on, the first account is drawn as the current one. Child rows
 * are built in code, and each one carries a click listener that logs and toasts the child text
 * together with its group's account name.
 */
package com.sellalia.common.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.datong.fz.R;
import com.sellalia.common.bean.Account;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.StringUtils;
import cn.feng.skin.manager.ThemeManager;

import java.util.List;

public class AccountExpandAdapter extends BaseExpandableListAdapter {
    private Context context;
    private List<List<String>> childItems;
    private List<Account> accounts;
    /**
     * Positions of the child row built most recently. ChildClickListener uses them only when a
     * clicked view carries no int[] tag.
     */
    private int groupPosition;
    private int childPosition;
    private boolean showSelected = false;//显示当前选中标志
    /**
     * Chooses the styling branch in getGroupView. Values 0 and 1 are styled the same way; any
     * other value leaves the icon and text colour as they were inflated.
     */
    private int mode = 0;
    private int normalTextColor;
    AbsListView.LayoutParams itemLayoutParams;

    public AccountExpandAdapter(Context context, List<Account> accounts, List<List<String>> childItems, boolean showSelected,int mode) {
        this.context = context;
        this.accounts = accounts;
        this.childItems = childItems;
        this.showSelected = showSelected;
        this.mode = mode;
        // Read once from the current theme and reused for every group row.
        normalTextColor = ThemeManager.getInstance().getColor(R.color.ql_text_main);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Has no null checks of its own; callers rely on getChildrenCount having reported that the
        // child exists.
        return childItems.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * The last group and child positions to be drawn are kept in fields. Each child view also
     * carries its own positions in its tag, which ChildClickListener reads, so a click reports
     * the child that was tapped.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        this.groupPosition = groupPosition;
        this.childPosition = childPosition;
        // A new TextView is built on every call and convertView is not reused, so every row gets
        // its own tag and listener.
        TextView view = createChildView(childItems.get(groupPosition).get(childPosition));
        view.setTag(new int[]{groupPosition, childPosition});
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Returns 0 when the outer list is null or empty, or when this group's inner list is null,
        // so the group still shows with no children.
        if (childItems == null || childItems.size() == 0 || childItems.get(groupPosition) == null)
            return 0;
        return childItems.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return accounts.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return accounts == null ? 0 : accounts.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Inflated without a parent and with convertView ignored, so state from an earlier row
        // cannot carry over.
        View group= LayoutInflater.from(context).inflate(R.layout.ql_item_elv_group,null);
        TextView user=group.findViewById(R.id.tv_user);
        TextView state=group.findViewById(R.id.tv_state);
        if(mode==0){
            if(showSelected){
                // Position 0 is the current account: it gets the selected icon, red text and the
                // current-account label. Every other group gets the normal icon, the theme colour
                // and an empty label.
                user.setCompoundDrawablesWithIntrinsicBounds(groupPosition == 0 ? R.mipmap.account_select : R.mipmap.account_normal, 0, 0, 0);
                user.setTextColor(groupPosition == 0 ? Color.RED : normalTextColor);
                state.setText(groupPosition==0?"当前账号":"");
            }else {
                user.setCompoundDrawablesWithIntrinsicBounds( R.mipmap.account_normal, 0, 0, 0);
            }

        }else if(mode==1){
            if (showSelected) {
                user.setCompoundDrawablesWithIntrinsicBounds(groupPosition == 0 ? R.mipmap.account_select : R.mipmap.account_normal, 0, 0, 0);
                user.setTextColor(groupPosition == 0 ? Color.RED : normalTextColor);
                state.setText(groupPosition==0?"当前账号":"");
            }else {
                user.setCompoundDrawablesWithIntrinsicBounds( R.mipmap.account_normal, 0, 0, 0);
            }

        }
        user.setText(StringUtils.maskMiddle(accounts.get(groupPosition).accName));
        return group;
    }

    @SuppressLint("ResourceAsColor")
    public TextView createChildView(final String name) {
        // Rows are a fixed 50 dp tall, converted to pixels for the screen density. The 40 dp left
        // padding indents children under their group.
        itemLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(context, 50));
        TextView textView = new TextView(context);
        textView.setLayoutParams(itemLayoutParams);
        textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        textView.setTextColor(R.color.bg_gray);
        textView.setPadding(DensityUtils.dp2px(context, 40), 0, 0, 0);
        textView.setText(name);
        textView.setOnClickListener(new ChildClickListener(name));
        return textView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private class ChildClickListener implements View.OnClickListener {
        String name = "";

        public ChildClickListener(String name) {
            this.name = name;
        }

        @Override
        public void onClick(View v) {
            // The tag set in getChildView holds this row's own group and child positions; the
            // last-drawn fields are only a fallback.
            int[] pos = v.getTag() instanceof int[] ? (int[]) v.getTag() : new int[]{groupPosition, childPosition};
            String account = accounts.get(pos[0]).accName;
            DebugLog.logError("股东账号",name + ":" + pos[0] + "//" + pos[1] + "账户:" + account);
            Toast.makeText(context, "股东账号:" + name + "账户:" + account, Toast.LENGTH_SHORT).show();
        }
    }
}
