/*
 * ListView that measures to the full height of all its rows, using the same oversized AT_MOST
 * height spec as CustomGridview. When inflated inside a TxbjActivity or QLPolicyTradeActivity, it
 * keeps that activity's fragment field in hostHandler; touch handling otherwise falls through to
 * ListView.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import app.detail.TxbjFragment;
import com.sellalia.hq.activity.TxbjActivity;
import com.sellalia.policy.activity.QLPolicyTradeActivity;

public class CustomListView extends ListView {
    private TxbjFragment hostHandler = null;

    public CustomListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int exxpandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, exxpandSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(hostHandler == null)
        {
            switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                break;
            }
        }
        if (ev.getAction() == MotionEvent.ACTION_CANCEL ) {
            int count = ev.getHistorySize();
        }
        return super.onTouchEvent(ev);
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this two-argument constructor, the one XML inflation calls, sets hostHandler; the
        // other constructors and any other host activity leave it null.
        if(context instanceof TxbjActivity)
        {
            hostHandler = ((TxbjActivity)context).fieldFragment;
        }
        else if(context instanceof QLPolicyTradeActivity)
        {
            hostHandler =  ((QLPolicyTradeActivity)context).stockSearchFragment;
        }

    }

    public CustomListView(Context context) {
        super(context);
    }
}
