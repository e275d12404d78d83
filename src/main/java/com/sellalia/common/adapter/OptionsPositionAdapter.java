/*
 * Shows option positions as ListView rows, each with a type badge and a horizontally scrolling
 * strip of eleven text cells, name through rho. setPositions swaps in the list and invalidates the
 * adapter. getView builds a PositionViewHolder once per new row view and registers its scroll view
 * with the OptionsOpenActivity given at construction. It then fills the holder from the
 * PositionInfo at that position.
 */
package com.sellalia.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellalia.utils.StringUtils;

import com.datong.fz.R;
import com.sellalia.common.bean.PositionInfo;
import com.sellalia.common.view.HScrollViewPosition;
import com.sellalia.options.activity.OptionsOpenActivity;

import java.util.List;

public class OptionsPositionAdapter extends BaseAdapter {

    /**
     * Null until setPositions runs, and getCount reports zero while it is null, so no rows are
     * requested before data arrives.
     */
    List<PositionInfo> positions = null;

    Context context;

    /**
     * May be null; in that case new row scroll views are not passed to registerScrollView.
     */
    private OptionsOpenActivity activity;

    public OptionsPositionAdapter(Context _context, OptionsOpenActivity _activity, OptionsPositionAdapter.PositionCallback callback) {
        this.context = _context;
        this.activity = _activity;
    }

    public void setPositions(List<PositionInfo> stkList) {
        this.positions = stkList;
        // Invalidated rather than changed: the attached list view treats the old data set as no
        // longer valid.
        notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        if (positions == null) {
            return 0;
        }
        return positions.size();
    }

    @Override
    public Object getItem(int i) {
        return positions.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        PositionViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.ql_item_listview_optionsopen_new, null, false);
            holder = new PositionViewHolder();
            LinearLayout ll_main = view.findViewById(R.id.ll_main);
            holder.typeText = view.findViewById(R.id.tv_ccfx);
            holder.scrollView = view.findViewById(R.id.hsvc);
            holder.nameText = view.findViewById(R.id.tv_filed1);
            holder.positionText = view.findViewById(R.id.tv_filed2);
            holder.availableText = view.findViewById(R.id.tv_filed3);
            holder.costText = view.findViewById(R.id.tv_filed4);
            holder.priceText = view.findViewById(R.id.tv_filed5);
            holder.profitText = view.findViewById(R.id.tv_filed6);
            holder.deltaText = view.findViewById(R.id.tv_filed7);
            holder.gammaText = view.findViewById(R.id.tv_filed8);
            holder.vegaText = view.findViewById(R.id.tv_filed9);
            holder.thetaText = view.findViewById(R.id.tv_filed10);
            holder.rhoText = view.findViewById(R.id.tv_filed11);
            TextView tv_dqDate = view.findViewById(R.id.tv_dqDate);
            TextView tv_dqDays = view.findViewById(R.id.tv_dqDays);
            LinearLayout ll_show = view.findViewById(R.id.ll_show);
            TextView tv_order = view.findViewById(R.id.tv_order);
            TextView tv_hq = view.findViewById(R.id.tv_hq);
            TextView tv_detail = view.findViewById(R.id.tv_detail);
            TextView tv_qp = view.findViewById(R.id.tv_qp);

            // Runs once per newly inflated row view; recycled views keep the settings made here.
            holder.scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

            // Registration happens only when a row view is first inflated, so each scroll view is
            // passed to registerScrollView once.
            if (activity != null) {
                activity.registerScrollView(holder.scrollView);
            }
            view.setTag(holder);
        } else {
            holder = (PositionViewHolder) view.getTag();
        }

        // A null entry skips all binding, so a recycled row keeps the previous row's badge and
        // texts.
        PositionInfo posInfo = positions.get(position);
        if (posInfo != null) {
            holder.typeText.setVisibility(View.VISIBLE);
            // bdFlag 1 takes precedence over type. With bdFlag 0, type 0 shows 权利 and any other
            // type, for example 1, shows 义务.
            holder.typeText.setText(posInfo.bdFlag == 1 ? "备兑" : (posInfo.type == 0 ? "权利" : "义务"));
            // Text colour and background follow the same three-way choice as the label: blue on
            // yellow, up colour on red, or down colour on green.
            holder.typeText.setTextColor(context.getResources().getColor(posInfo.bdFlag == 1
                    ? android.R.color.holo_blue_dark : (posInfo.type == 0 ? R.color.ql_price_up : R.color.ql_price_down)));
            holder.typeText.setBackgroundResource(posInfo.bdFlag == 1 ? R.drawable.bg_rectangle_yellow
                    : (posInfo.type == 0 ? R.drawable.bg_rectangle_red : R.drawable.bg_rectangle_green));

            // Each cell shows a blank string when StringUtils.isEmpty reports its value, so every
            // cell is written on bind and none keeps a recycled row's text.
            holder.nameText.setText(StringUtils.isEmpty(posInfo.hyName) ? "" : posInfo.hyName);
            holder.positionText.setText(StringUtils.isEmpty(posInfo.sjcc) ? "" : posInfo.sjcc);
            holder.availableText.setText(StringUtils.isEmpty(posInfo.kysl) ? "" : posInfo.kysl);
            holder.costText.setText(StringUtils.isEmpty(posInfo.CBJ) ? "" : posInfo.CBJ);
            holder.priceText.setText(StringUtils.isEmpty(posInfo.xj) ? "" : posInfo.xj);

            holder.profitText.setText(StringUtils.isEmpty(posInfo.fdyk) ? "" : posInfo.fdyk);

            holder.deltaText.setText(StringUtils.isEmpty(posInfo.delta) ? "" : posInfo.delta);
            holder.gammaText.setText(StringUtils.isEmpty(posInfo.gamma) ? "" : posInfo.gamma);
            holder.vegaText.setText(StringUtils.isEmpty(posInfo.vega) ? "" : posInfo.vega);
            holder.thetaText.setText(StringUtils.isEmpty(posInfo.theta) ? "" : posInfo.theta);
            holder.rhoText.setText(StringUtils.isEmpty(posInfo.rho) ? "" : posInfo.rho);

        }
        return view;
    }

    /**
     * Caches the badge, the scroll strip and the eleven text cells of one row, so recycled views
     * skip the findViewById lookups.
     */
    private class PositionViewHolder {
        TextView typeText;
        HScrollViewPosition scrollView;
        TextView nameText;
        TextView positionText;
        TextView availableText;
        TextView costText;
        TextView priceText;
        TextView profitText;
        TextView deltaText;
        TextView gammaText;
        TextView vegaText;
        TextView thetaText;
        TextView rhoText;
    }

    public interface PositionCallback {

    }
}
