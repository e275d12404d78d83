package com.sellalia.common.view.internal;

import android.graphics.drawable.Drawable;

/**
 * The texts and image of the strip shown while a list is pulled for a refresh.
 */
public interface ILoadingLayout {
    /**
     * LoadingLayout shows this under the main text, and hides it when the label is null or empty.
     */
    void setLastUpdatedLabel(CharSequence label);

    void setLoadingDrawable(Drawable drawable);

    void setPullLabel(CharSequence pullLabel);

    void setRefreshingLabel(CharSequence refreshingLabel);

    void setReleaseLabel(CharSequence releaseLabel);
}
