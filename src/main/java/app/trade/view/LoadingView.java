/*
 * Shows and hides a loading indicator; PositionView inherits both calls.
 */
package app.trade.view;

/**
 *
 * 加载视图
 */
public interface LoadingView {
    void showLoading();
    void hideLoading();
}
