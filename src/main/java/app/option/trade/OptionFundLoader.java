/*
 * Reads the fund columns for the option order screen from the trade configuration, sends the fund
 * query and turns its response into display rows. loadColumns must run first, because it fills
 * labels and filedKeys in step. buildRiskRows walks filedKeys and reads the label at the same
 * position. Each row is a label followed directly by its value, and risk values are shown as
 * percentages. When there are more than three columns, the two risk values are folded into one
 * third row.
 */
package app.option.trade;

import android.text.TextUtils;

import trade.protocol.RecordSet;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.TradeBaseBean;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 期权资金数据加载器
 */
public class OptionFundLoader {

    private static final String TAG = "b";
    
    public interface ColumnsCallback {
        void onColumnsLoaded(List<String> columnLabels);
    }
    
    /**
     * labels and filedKeys stay index-aligned: entry i of each comes from configuration item
     * c(i+1).
     */
    private List<String> labels = new ArrayList<>();
    private List<Integer> filedKeys = new ArrayList<>();
    
    /**
     * 从配置加载列定义
     * @param callback 加载完成回调
     */
    public void loadColumns(ColumnsCallback callback) {
        IniFile slCfg = QlMobileApp.getInstance().getTradeCfg();
        // With cn missing the count is 0, so no columns are added, but the callback still runs.
        int cnt = slCfg.getInt("opt_期权下单资金", "cn", 0);
        
        for (int i = 0; i < cnt; i++) {
            String value = slCfg.getValue("opt_期权下单资金", "c" + (i + 1), "");
            String label = StringUtils.extractToken(value, 1, ',');
            labels.add(label);
            
            // Token 3 of the comma-separated entry goes to parseIntAtIndex with index 1 and ':' to
            // give the field key.
            String keyToken = StringUtils.extractToken(value, 3, ',');
            int filedKey = StringUtils.parseIntAtIndex(keyToken, 1, ':');
            filedKeys.add(filedKey);
        }
        
        // Each call appends to both lists without clearing them; the callback receives the labels
        // list itself.
        callback.onColumnsLoaded(labels);
    }
    
    /**
     * 发送资金查询请求
     */
    public void queryFundInfo() {
        QlMobileApp app = QlMobileApp.getInstance();
        TradeBaseBean baseBean = new TradeBaseBean();
        baseBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        baseBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        app.mTradeqqNet.sendBase217(baseBean);
    }
    
    /**
     * 从查询结果构建风险行列表
     * @param result 查询结果
     * @return 标签加字段值的列表
     */
    public List<String> buildRiskRows(RecordSet result) {
        List<String> values = new ArrayList<>();
        
        int indexNormal = 0;
        int indexFinish = 0;
        int m = 0;
        
        for (int key : filedKeys) {
            String label = labels.get(m);
            String value = result.getString(key);
            DebugLog.logInfo(TAG, "key:" + key + "  " + label + value);
            
            // 记录风险度位置
            if (label.contains("风险度")) {
                if (label.contains("实时风险度")) {
                    indexFinish = m;
                } else {
                    indexNormal = m;
                }
            }
            
            // 添加百分号
            if (label.contains("风险度") && !value.contains("%")) {
                try {
                    // A fraction becomes a percentage, e.g. "0.5" gives "50.0%". A value that
                    // fails to parse is logged and left as it is, and an empty one then becomes
                    // "0.0".
                    value = (Float.parseFloat(value) * 100) + "%";
                } catch (Exception e) {
                    DebugLog.logError(TAG, e.toString());
                }
            }
            
            if (TextUtils.isEmpty(value)) {
                value = "0.0";
            }
            values.add(value);
            m++;
        }
        
        // 构建显示列表
        List<String> ret = new ArrayList<>();
        
        if (values.size() > 3) {
            // 超过三个字段时，第三项显示两个风险度中较高的一个，之后的字段不再显示
            int m2 = 0;
            for (String value : values) {
                // Only the first two fields are shown, followed by the higher of the two risk
                // values in third place. On a tie the real-time one wins. A value that is not
                // numeric is logged and the real-time one is shown.
                if (m2 == 2) {
                    boolean finishHigher;
                    try {
                        // The % sign is stripped before comparing: normal "30.0%" against
                        // real-time "45.0%" compares 30.0 ≤ 45.0, so the real-time row is shown.
                        finishHigher = Float.parseFloat(values.get(indexNormal).split("%")[0]) <=
                            Float.parseFloat(values.get(indexFinish).split("%")[0]);
                    } catch (NumberFormatException e) {
                        DebugLog.logError(TAG, e.toString());
                        finishHigher = true;
                    }
                    if (finishHigher) {
                        ret.add(labels.get(indexFinish) + values.get(indexFinish));
                    } else {
                        ret.add(labels.get(indexNormal) + values.get(indexNormal));
                    }
                    break;
                } else {
                    ret.add(labels.get(m2) + value);
                }
                m2++;
            }
        } else {
            // 不超过三个字段时全部显示
            int m2 = 0;
            for (String value : values) {
                ret.add(labels.get(m2) + value);
                m2++;
            }
        }
        
        return ret;
    }
}
