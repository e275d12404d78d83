/*
 * Pairs a PositionInfo with an int index, both public fields set by the constructor.
 */
package app.trade.model;

import com.sellalia.common.bean.PositionInfo;

public class PositionItem {

    public int index;
    public PositionInfo positionInfo;

    public PositionItem(int index, PositionInfo positionInfo) {
        this.index = index;
        this.positionInfo = positionInfo;
    }
}
