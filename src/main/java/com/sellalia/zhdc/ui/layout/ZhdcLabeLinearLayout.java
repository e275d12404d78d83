/*
 * Builds a horizontal row of header labels from entries c1..cN of one ini section, and appends
 * each entry's column index to a caller-supplied list. Every entry yields an index, but only the
 * even entries yield a label. Entry c2 shows its own name, and each later even entry shows
 * "previous/current", so the header has about half as many cells as there are indexes.
 */
package com.sellalia.zhdc.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.datong.fz.R;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.StringUtils;

import java.util.List;

public class ZhdcLabeLinearLayout extends LinearLayout {


    public ZhdcLabeLinearLayout(Context context) {
        this(context, null);
    }

    public ZhdcLabeLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZhdcLabeLinearLayout(Context context, AttributeSet attrs,
                                int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Appends to columnIndexes and to this layout without clearing either, so repeated calls
     * accumulate both indexes and labels.
     */
    public void fillLabels(IniFile mXjyBuyIniFile,List<Integer> columnIndexes) {
        Integer Index = 0;
                // Entry count comes from key cn. A missing key or zero adds no labels and no
                // indexes.
                int contentCount = mXjyBuyIniFile.getInt(
                        "\u7ec4\u5408\u5bf9\u51b2\u6301\u4ed3\u5217\u8868",
                        "cn", 0);
        // i is advanced inside the key format, so the body sees i = 1..contentCount and reads keys
        // c1, c2, and so on.
        for (int i = 0; i < contentCount;) {
                View tv_view = null;
                String content = mXjyBuyIniFile.getValue(
                        "\u7ec4\u5408\u5bf9\u51b2\u6301\u4ed3\u5217\u8868",
                        String.format("c%d", ++i), "");
                String columnName = StringUtils.extractToken(content, 1, ',');
                String columnType = StringUtils.extractToken(content, 3, ',');
                Index = StringUtils.parseIntAtIndex(columnType, 1, ':');
                // Added before any label decision, so columnIndexes stays aligned with c1..cN even
                // for entries whose label is skipped or merged.
                columnIndexes.add(Index);

            // With six entries named A to F: c1 gets no label, c2 shows "B", c3 and c5 get none,
            // c4 shows "C/D" and c6 shows "E/F". That gives three labels for six indexes.
            if (i==2) {
                TextView tv = new TextView(getContext());
                tv.setText(columnName);

                tv_view = tv;
            } else {
                if ((i)%2==0) {
                    TextView tv = new TextView(getContext());
                    String s = mXjyBuyIniFile.getValue("\u7ec4\u5408\u5bf9\u51b2\u6301\u4ed3\u5217\u8868", String.format("c%d", i-1),"");
                    String columnName2 = StringUtils.extractToken(s, 1, ',');
                    tv.setText(String.format("%s/%s", columnName2, columnName));
                    tv_view = tv;
                }

            }
            if (tv_view != null) {
                // Zero width with weight 1 splits the row equally among the labels.
                LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT,
                        1.0f);
                ((TextView) tv_view)
                        .setTextColor(ContextCompat.getColor(getContext(), R.color.ql_text_main));
                ((TextView) tv_view).setGravity(Gravity.CENTER);
                tv_view.setLayoutParams(lp);
                ((TextView) tv_view).setTextSize(14);
                addView(tv_view);
            }

        }
    }

}
