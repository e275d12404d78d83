/*
 * Builds each row in code on first use and keeps its views in a RowHolder set as the row's tag;
 * each call then fills those views from the GroupDepositInfo at that position. The name column
 * stays fixed outside the scroller. The remaining cells sit in an HScrollViewZHSB that is handed
 * to CombinationFragment so it scrolls with the header. A tap on the row's button goes to
 * OnDepositItemClickListener with the item, its position and the button.
 */
package com.sellalia.common.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.feng.skin.manager.ThemeManager;

import com.datong.fz.R;
import com.sellalia.common.bean.GroupDepositInfo;
import com.sellalia.common.bean.PositionInfo;
import com.sellalia.common.view.HScrollViewZHSB;
import com.sellalia.utils.DisplayUtils;

import app.norvoza.CombinationFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the combination declaration list: the strategy and underlying on the left, and in a
 * horizontal scroller kept in step with the header the two legs, the available and declarable
 * counts, the margins and a button that declares the combination.
 */
public class GroupDepositAdapter extends BaseAdapter {

    private final Context context;
    private final OnDepositItemClickListener clickListener;
    private final CombinationFragment scrollHost;
    /**
     * Never null, because setDepositList turns null into an empty list. A non-null list is kept as
     * passed, not copied, so the caller's later changes show at the next redraw.
     */
    private List<GroupDepositInfo> depositList = new ArrayList<>();

    public GroupDepositAdapter(Context context, OnDepositItemClickListener clickListener, CombinationFragment scrollHost) {
        this.context = context;
        this.clickListener = clickListener;
        this.scrollHost = scrollHost;
    }

    public void setDepositList(List<GroupDepositInfo> deposits) {
        depositList = deposits == null ? new ArrayList<GroupDepositInfo>() : deposits;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return depositList.size();
    }

    @Override
    public Object getItem(int position) {
        return depositList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RowHolder holder;
        int screenWidth = DisplayUtils.getScreenWidth(context);
        // On a 1080 px screen the name column is 360 px and each scroller cell 240 px. The five
        // cells, four texts and the button, make 1200 px, wider than the screen, which is why they
        // sit in a scroller.
        int cellWidth = screenWidth * 2 / 9;
        if (convertView == null) {
            LinearLayout row = new LinearLayout(context);
            holder = new RowHolder();
            holder.nameView = addCell(row, screenWidth / 3);
            HScrollViewZHSB scrollView = new HScrollViewZHSB(context);
            scrollView.setHorizontalScrollBarEnabled(false);
            LinearLayout cells = new LinearLayout(context);
            holder.legsView = addCell(cells, cellWidth);
            holder.countView = addCell(cells, cellWidth);
            holder.unitMarginView = addCell(cells, cellWidth);
            holder.marginView = addCell(cells, cellWidth);
            holder.declareButton = new Button(context);
            holder.declareButton.setText("组合");
            cells.addView(holder.declareButton, new LinearLayout.LayoutParams(cellWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            scrollView.addView(cells);
            // A width of 0 with weight 1 gives the scroller all the width left after the name
            // column.
            row.addView(scrollView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Each new row scrolls together with the header and the other rows.
            scrollHost.addHeaderScrollView(scrollView);
            convertView = row;
            convertView.setTag(holder);
        } else {
            // A reused row keeps its scroller, which was registered with the host when the row was
            // built, so it is not added again.
            holder = (RowHolder) convertView.getTag();
        }

        final GroupDepositInfo info = depositList.get(position);
        // Each two-line cell puts one value over another. text turns null into an empty string, so
        // the line break remains and the cell keeps two lines.
        holder.nameView.setText(text(info.clmc) + "\n" + text(info.zqmc));
        holder.legsView.setText(legName(info.topValues) + "\n" + legName(info.bottomValues));
        holder.countView.setText(text(info.kysl) + "\n" + text(info.kbsl));
        // Each unit margin line is left empty when its isShow flag is false, so the other value
        // keeps its own line.
        holder.unitMarginView.setText((info.isShowbzjsq ? text(info.dwbzjsq) : "") + "\n"
                + (info.isShowbzjsf ? text(info.dwbzjsf) : ""));
        holder.marginView.setText(text(info.bzjsf));
        // The listener is set again on each bind, so a reused row reports its current item and
        // position, not those of the item it first showed.
        holder.declareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onDepositItemClick(info, position, v);
                }
            }
        });
        return convertView;
    }

    private TextView addCell(LinearLayout row, int width) {
        TextView cell = new TextView(context);
        cell.setGravity(Gravity.CENTER);
        // The colour is read from ThemeManager only when the cell is made, so existing cells keep
        // the colour of that moment.
        cell.setTextColor(ThemeManager.getInstance().getColor(R.color.ql_text_main));
        row.addView(cell, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        return cell;
    }

    private static String legName(PositionInfo leg) {
        return leg == null ? "" : text(leg.hyName);
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    /**
     * itemNum receives the row's position in the list.
     */
    public interface OnDepositItemClickListener {
        void onDepositItemClick(GroupDepositInfo depositInfo, int itemNum, View v);
    }

    private static final class RowHolder {
        TextView nameView;
        TextView legsView;
        TextView countView;
        TextView unitMarginView;
        TextView marginView;
        Button declareButton;
    }
}
