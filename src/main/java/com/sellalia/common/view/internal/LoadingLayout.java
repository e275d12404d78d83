/*
 * Builds a centred row of an optional image beside a column holding a main label and an optional
 * sub-label, and switches the main label between three stored texts. PullToRefreshBase drives the
 * pull, release and refreshing states through the package-private methods, and the ILoadingLayout
 * setters let callers replace the texts, the image and the sub-label.
 */
package com.sellalia.common.view.internal;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The strip above or below a pulled list: "pull" while it is dragged, "release" once it has been
 * dragged far enough, "refreshing" while the refresh runs.
 */
public class LoadingLayout extends LinearLayout implements ILoadingLayout {

    private final ImageView imageView;
    private final TextView labelView;
    private final TextView subLabelView;
    /**
     * Defaults for the three states; the setters below replace them.
     */
    private CharSequence pullLabel = "下拉刷新";
    private CharSequence releaseLabel = "释放刷新";
    private CharSequence refreshingLabel = "正在加载...";

    public LoadingLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // Ten density-independent pixels above and below, e.g. 20 px at density 2.
        int padding = (int) (context.getResources().getDisplayMetrics().density * 10);
        setPadding(0, padding, 0, padding);
        imageView = new ImageView(context);
        // The image and the sub-label start hidden and appear only once setLoadingDrawable or
        // setLastUpdatedLabel gives them content.
        imageView.setVisibility(GONE);
        addView(imageView);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setGravity(Gravity.CENTER_HORIZONTAL);
        labelView = new TextView(context);
        texts.addView(labelView);
        subLabelView = new TextView(context);
        subLabelView.setVisibility(GONE);
        texts.addView(subLabelView);
        addView(texts);
        // Starts in the pull state so the main label is never blank.
        pullToRefresh();
    }

    void pullToRefresh() {
        labelView.setText(pullLabel);
    }

    void releaseToRefresh() {
        labelView.setText(releaseLabel);
    }

    void refreshing() {
        labelView.setText(refreshingLabel);
    }

    @Override
    public void setLastUpdatedLabel(CharSequence label) {
        subLabelView.setText(label);
        // A null or empty label hides the sub-label again, so it takes no space.
        subLabelView.setVisibility(TextUtils.isEmpty(label) ? GONE : VISIBLE);
    }

    @Override
    public void setLoadingDrawable(Drawable drawable) {
        imageView.setImageDrawable(drawable);
        imageView.setVisibility(drawable == null ? GONE : VISIBLE);
    }

    @Override
    public void setPullLabel(CharSequence pullLabel) {
        // The pull text is the resting state, so it is shown at once; the release and refreshing
        // texts below are only stored and appear on the next state change.
        this.pullLabel = pullLabel;
        pullToRefresh();
    }

    @Override
    public void setRefreshingLabel(CharSequence refreshingLabel) {
        this.refreshingLabel = refreshingLabel;
    }

    @Override
    public void setReleaseLabel(CharSequence releaseLabel) {
        this.releaseLabel = releaseLabel;
    }
}
