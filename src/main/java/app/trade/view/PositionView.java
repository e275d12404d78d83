/*
 * Callbacks a position query screen implements, on top of LoadingView, to show positions, their
 * fields, codes, notices and summary columns, to clear the list or end a refresh, and to report
 * the selected position and code.
 */
package app.trade.view;

import com.sellalia.common.bean.PositionInfo;

import java.util.List;

/**
 * <p/>
 * 查询页面展示视图
 */
public interface PositionView extends LoadingView {
    void showPositions(List<PositionInfo> positions);
    void showPositionFields(List<Integer> fields);
    void showPositionCode(String errorInfo);
    void showPositionNotice(String info);
    PositionInfo getSelectedPosition();
    void showPositionSummary(List<String> columns);
    String getPositionCode();
    void finishRefresh();
    void clearPositions();
}
