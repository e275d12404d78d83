/*
 * Caches child-view lookups in a SparseArray kept as the parent's tag, so repeated lookups of the
 * same id skip findViewById.
 */
package com.sellalia.utils;

import android.util.SparseArray;
import android.view.View;

public class ViewFinder {
    public static <T extends View> T findCachedView(View parentView, int viewId) {
        //View的tag中保存SparseArray，作为缓存使用
        SparseArray<View> viewCache = (SparseArray<View>) parentView.getTag();
        if (viewCache == null) {
            viewCache = new SparseArray<View>();
            parentView.setTag(viewCache);
        }

        View childView = viewCache.get(viewId);
        // A null result is stored but still searched again on the next call.
        if (childView == null) {
            childView = parentView.findViewById(viewId);
            viewCache.put(viewId, childView);
        }
        return (T) childView;
    }
}
