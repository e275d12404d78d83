/*
 * Loads the option position list for the order screen, with column definitions from the trade
 * configuration, rows from a query response and prices from later quotes. loadPositionColumns must
 * run before loadPositions, since it sets columnKeys, the direction column and the keys for name,
 * average price, now price and profit. loadPositions rebuilds positions, marks the stored selected
 * contract, posts it on the EventBus and returns quote requests in position order. refreshPrices
 * pairs each quote with the position at the same index and fills in values the response left
 * empty.
 */
package app.option.trade;

import android.text.TextUtils;

import app.trade.model.PositionItem;

import trade.protocol.RecordSet;

import com.google.gson.Gson;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.PositionInfo;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DecimalUtil;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class OptionPositionLoader {

    private static final String TAG = "c";

    // 字段key存储
    protected List<Integer> columnKeys = new ArrayList<>();
    // 持仓列表
    private List<PositionInfo> positions = new ArrayList<>();
    /**
     * These keys stay 0 until loadPositionColumns finds a label containing the matching text; the
     * last matching label wins.
     */
    private int nameKey;
    private int avgPriceKey;
    private int nowPriceKey;
    private int profitKey;
    private int cfxColumn;  // 方向列索引
    /**
     * Index of the position matching the stored selection, or -1 when none matches; each
     * loadPositions call resets it.
     */
    private int selectedIndex = -1;
    private ZxStockInfo selectedStock;

    public List<Integer> getColumnKeys() {
        return columnKeys;
    }

    /**
     * 从配置加载列并构建列标签
     * @return 列标签列表
     */
    public List<String> loadPositionColumns() {
        IniFile slCfg = QlMobileApp.getInstance().getTradeCfg();
        int cnt = slCfg.getInt("opt_期权下单持仓列表", "cn", 0);
        // ccfx names the column whose integer value becomes each position's type, which sets the
        // order direction and the sign of profit.
        cfxColumn = slCfg.getInt("opt_期权下单持仓列表", "ccfx", 0);

        List<String> ret = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        
        for (int i = 0; i < cnt; i++) {
            String value = slCfg.getValue("opt_期权下单持仓列表", "c" + (i + 1), "");
            String label = StringUtils.extractToken(value, 1, ',');
            String keyStr = StringUtils.extractToken(value, 3, ',');
            int filedKey = StringUtils.parseIntAtIndex(keyStr, 1, ':');
            
            DebugLog.logInfo(TAG, "filedKey:" + filedKey + " label:" + label);
            
            if (label.contains("合约名称")) {
                nameKey = filedKey;
            }
            if (label.contains("均价")) {
                avgPriceKey = filedKey;
            }
            if (label.contains("现价")) {
                nowPriceKey = filedKey;
            }
            if (label.contains("盈亏")) {
                profitKey = filedKey;
            }
            
            // Labels at index 1 and 3 are joined with "/" to the next label, so labels A, B, C, D,
            // E give the headers A, B/C and D/E, while columnKeys still gets all five keys.
            if (i == 1 || i == 3) {
                sb.append(label);
                sb.append("/");
            } else {
                sb.append(label);
                ret.add(sb.toString());
                sb.delete(0, sb.length());
            }
            columnKeys.add(filedKey);
        }
        
        return ret;
    }

    /**
     * 从本地存储读取选中的合约
     * @return ZxStockInfo
     */
    private ZxStockInfo readSelectedStock() {
        QlMobileApp app = QlMobileApp.getInstance();
        String json = app.spUtils.getString("hyinfo");
        // With nothing stored, a default ZxStockInfo is used; otherwise the stored JSON is decoded
        // with Gson.
        if (TextUtils.isEmpty(json)) {
            return new ZxStockInfo();
        }
        return new Gson().fromJson(json, ZxStockInfo.class);
    }

    /**
     * 加载持仓列表
     * @param result 查询结果
     * @return 持仓列表
     */
    public List<StockInfo> loadPositions(RecordSet result) {
        DebugLog.logDebug(TAG, "开始加载持仓列表");
        
        // 读取选中的合约
        selectedStock = readSelectedStock();
        DebugLog.logDebug(TAG, "选中的market:" + selectedStock.market + "hydm:" + selectedStock.zqdm);
        positions.clear();
        selectedIndex = -1;
        
        List<StockInfo> stocks = new ArrayList<>();
        // Stays an empty PositionInfo when no row matches, and is posted as it is.
        PositionInfo selectedPosition = new PositionInfo();
        
        int recNum = result.getRecordCount();
        DebugLog.logInfo(TAG, "recNum:" + recNum);
        
        for (int index = 0; index < recNum; index++) {
            result.moveToRecord(index);
            PositionInfo pi = new PositionInfo();
            pi.reponseValues.clear();
            
            for (Integer key : columnKeys) {
                // Each configured column is stored trimmed under its field key, and refreshPrices
                // checks these stored values to see which ones the response left empty.
                pi.reponseValues.put(key, result.getString(key).trim());
            }
            
            pi.hyName = result.getString(nameKey).trim();
            pi.type = result.getInt(cfxColumn);
            pi.tradeMarket = result.getInt(7);
            pi.gdzh = result.getString(5);
            pi.kysl = result.getString(31);
            pi.hydm = result.getString(20);
            pi.typeName = result.getString(27);
            pi.fdyk = result.getString(32);
            pi.isHasPosition = true;
            pi.num = result.getString(34);
            pi.hyType = result.getString(23);
            pi.bdFlag = result.getInt(28);
            pi.bdName = result.getString(29);
            pi.bdNum = result.getString(54);
            pi.CBJ = result.getString(40);
            pi.buyCb = result.getString(36);
            pi.bzj = result.getString(33);
            pi.sjcc = result.getString(34);
            
            positions.add(pi);
            
            // 匹配选中的合约
            if (TextUtils.equals(selectedStock.zqdm, pi.hydm) &&
                (selectedStock.market == 18 ? 1 : 2) == pi.tradeMarket &&
                selectedIndex == -1 && selectedStock.bdFlag == -1 && selectedStock.openType == -1) {
                // Only the first matching row is selected. A stored market of 18 is compared as
                // trade market 1, and any other as 2. When the stored bdFlag and openType are both
                // -1, code and market are enough. When both are set, the row's bdFlag and type
                // must also equal them. If only one of them is -1, nothing is selected.
                pi.isSelected = true;
                selectedIndex = index;
                selectedPosition = pi;
            } else if (TextUtils.equals(selectedStock.zqdm, pi.hydm) &&
                       (selectedStock.market == 18 ? 1 : 2) == pi.tradeMarket &&
                       selectedIndex == -1 && selectedStock.bdFlag != -1 && selectedStock.openType != -1) {
                if (pi.bdFlag == selectedStock.bdFlag && pi.type == selectedStock.openType) {
                    pi.isSelected = true;
                    selectedIndex = index;
                    selectedPosition = pi;
                }
            }
            
            StockInfo stock = new StockInfo();
            stock.zqdm = pi.hydm;
            // Trade market 1 maps back to quote market 18 and any other to 19, so the returned
            // list stays index-aligned with positions.
            stock.market = (byte)(pi.tradeMarket == 1 ? 18 : 19);
            stocks.add(stock);
        }
        
        // 发送选中事件
        EventBus.getDefault().post(new PositionItem(0, selectedPosition));
        
        return stocks;
    }

    /**
     * 获取持仓列表
     * @return 持仓列表
     */
    public List<PositionInfo> getPositions() {
        return positions;
    }

    /**
     * 更新持仓价格
     * @param quotes 行情数据
     * @return 更新后的持仓列表
     */
    public List<PositionInfo> refreshPrices(List<StockInfo> quotes) {
        int k = 0;
        for (StockInfo po : quotes) {
            // Quotes are paired with positions by index, so they must come in the order
            // loadPositions returned and be no more than positions.
            PositionInfo positionInfo = positions.get(k);
            
            // 更新各种价格
            positionInfo.nowPrice = DecimalUtil.formatFloatScaled(po.now, po.priceTimes, po.priceTimes);
            positionInfo.buyPrice = DecimalUtil.formatFloatScaled(po.buy, po.priceTimes, po.priceTimes);
            positionInfo.sellPrice = DecimalUtil.formatFloatScaled(po.sell, po.priceTimes, po.priceTimes);
            positionInfo.zrjsjPrice = DecimalUtil.formatFloatScaled(po.ZRJSJ, po.priceTimes, po.priceTimes);
            
            // 更新响应值
            if (TextUtils.isEmpty(positionInfo.reponseValues.get(nowPriceKey))) {
                positionInfo.reponseValues.put(nowPriceKey, positionInfo.nowPrice);
            }
            
            if (TextUtils.isEmpty(positionInfo.reponseValues.get(avgPriceKey))) {
                try {
                    float cb = Float.parseFloat(positionInfo.buyCb);
                    float sl = Float.parseFloat(positionInfo.num);
                    // Average price is buyCb divided by quantity times unit, rounded half up to
                    // priceTimes places: 2000 / (2 × 100) with priceTimes 3 gives "10.000". A zero
                    // quantity gives an infinite float, which BigDecimal rejects, so that case
                    // also stores "0.00".
                    final BigDecimal bd = new BigDecimal(cb / (sl * po.VOLUNIT));
                    final BigDecimal setScale = bd.setScale(po.priceTimes, BigDecimal.ROUND_HALF_UP);
                    positionInfo.reponseValues.put(avgPriceKey, setScale.toString());
                } catch (Exception e) {
                    positionInfo.reponseValues.put(avgPriceKey, "0.00");
                }
            }
            
            if (TextUtils.isEmpty(positionInfo.reponseValues.get(profitKey))) {
                try {
                    float sl = Float.parseFloat(positionInfo.num);
                    float xj = Float.parseFloat(positionInfo.nowPrice);
                    float cbj = Float.parseFloat(positionInfo.CBJ);
                    float yk = sl * po.VOLUNIT;
                    // Profit of a long position (type 0) is quantity × unit × now price minus cost;
                    // a short position's is the reverse. When buyCb is empty, the cost comes from
                    // CBJ × quantity × unit instead. For example, a long 200 × 12 − 10 × 2 × 100 =
                    // 400.
                    float diff = (yk * xj) -
                        (TextUtils.isEmpty(positionInfo.buyCb) ? cbj * sl * po.VOLUNIT : Float.parseFloat(positionInfo.buyCb));
                    String profit = String.valueOf(positionInfo.type == 0 ? diff : -diff);
                    positionInfo.reponseValues.put(profitKey, profit);
                } catch (Exception e) {
                    // Any value that fails to parse stores "0.00"; this includes CBJ, which is
                    // parsed even when buyCb supplies the cost.
                    positionInfo.reponseValues.put(profitKey, "0.00");
                }
            }
            k++;
        }
        return positions;
    }
}
