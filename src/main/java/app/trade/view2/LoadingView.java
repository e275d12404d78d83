package app.trade.view2;

/**
 *
 * 加载视图
 */
public interface LoadingView {
    void showLoading();
    void hideLoading();
}
