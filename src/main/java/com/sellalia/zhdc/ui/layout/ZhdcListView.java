/*
 * ListView that always measures with an AT_MOST height so large that it expands to show every item
 * instead of limiting its own height.
 */
package com.sellalia.zhdc.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ZhdcListView extends ListView{
	

	public ZhdcListView(Context context) {
		super(context);
	}

	public ZhdcListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ZhdcListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	 @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        // 高度不受限，显示全部条目
	        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    }
}
