/*
 * Horizontal strip of seven text tabs whose tags are the chart modes 0 to 6, in the order listed
 * in BaseStatisticsView's mode comment. The first tab starts highlighted. A tab click recolours
 * the old selection, highlights the new tab and forwards the click to the listener stored by
 * setOnClickListener. That listener must be set before the first tab click, because it is called
 * without a null check.
 */
package com.sellalia.statistics.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.datong.fz.R;
import com.sellalia.utils.DensityUtils;

import java.util.HashMap;
import java.util.Map;

/*
 * 统计页面顶部用于选择净买量，成交量等数据
 * */
public class StatisticsHorizontalScrollView extends HorizontalScrollView {

    private OnClickListener clickListener;

    private TextView selectedView;
    private Map<Integer, TextView> tabViews = new HashMap<Integer, TextView>();


    public StatisticsHorizontalScrollView(Context context) {
        super(context);
        initTabs(context);
    }

    public StatisticsHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTabs(context);
    }

    public StatisticsHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTabs(context);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // Overridden to keep the listener for tab clicks instead of attaching it to the scroll
        // view. The listener receives the tab view, whose tag is its mode Integer.
        clickListener = listener;
    }

    private void initTabs(Context context) {
        String[] titles = {"成交量", "成交额", "净买量", "持仓量", "持仓量变化", "隐含波动率", "最痛点位"};
        int[] modes = {0, 1, 2, 3, 4, 5, 6};
        // 创建 LinearLayout
        LinearLayout statisticsLayout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        statisticsLayout.setLayoutParams(layoutParams);
        statisticsLayout.setOrientation(LinearLayout.HORIZONTAL);
        int items = context.getResources().getDisplayMetrics().widthPixels;
        items /= titles.length;
        int padding  = DensityUtils.dpToPx(context,10);
        int i = 0;
        for (String title : titles) {
            // 创建 TextView
            TextView textView = new TextView(context);
            textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(14);
            textView.setPadding(padding, 0, padding, 0);
            // Unselected tabs use ql_text_main, and the selected tab uses text_red.
            textView.setTextColor(ContextCompat.getColor(context, R.color.ql_text_main));
            textView.setText(title);
            textView.setTag(modes[i]);
            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is an autoboxed Integer, matching the map's Integer keys, so the
                    // lookup finds the tab.
                    TextView clickedTextView = tabViews.get(v.getTag());
                    // selectedView is never null here, because the first tab is assigned during
                    // initTabs.
                    if (selectedView != clickedTextView)
                        selectedView.setTextColor(ContextCompat.getColor(context, R.color.ql_text_main));
                    clickedTextView.setTextColor(ContextCompat.getColor(context, R.color.text_red));
                    selectedView = clickedTextView;
                    clickListener.onClick(v);
                }
            });
            // 添加到 LinearLayout
            statisticsLayout.addView(textView);
            // 按模式保存
            tabViews.put(modes[i], textView);

            // Highlights the first tab at start, matching mode 0.
            if (i == 0) {
                selectedView = textView;
                selectedView.setTextColor(ContextCompat.getColor(context, R.color.text_red));
            }
            i++;
        }

        addView(statisticsLayout);
    }


}
