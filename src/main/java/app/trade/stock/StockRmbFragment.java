/*
 * Shows a funds summary for one account: label texts come from the trade config section tra_股票持仓资金
 * and values from a static StockPosition handed to newInstance. initAdapter first runs initBase to
 * read the label entries, then fills six labels by list index and six value views from the
 * position, writing 0.0 for empty strings and coloring floating profit by its sign. The views it
 * writes must already be bound by findViews.
 */
package app.trade.stock;

import android.os.Message;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.StockPosition;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.StringUtils;

import java.util.ArrayList;

public class StockRmbFragment extends BaseFragment {
    private static final String TAG = StockRmbFragment.class.getSimpleName();
    private IniFile tradeCfg = null;
    private ArrayList<Integer> keys;
    private ArrayList<String> values;
    private TextView rmbLabel, totalAssetLabel, marketValueLabel, withdrawableLabel, availableLabel, profitLossLabel, floatProfitLabel;
    private TextView totalAssetView, marketValueView, withdrawableView, availableView, profitLossView, floatProfitView;
    /**
     * Static, so it is shared by every instance; each newInstance call overwrites the position
     * that all of them display.
     */
    private static StockPosition stockPosition;

    public static StockRmbFragment newInstance(StockPosition stockPositions) {
        StockRmbFragment fragment = new StockRmbFragment();
        stockPosition = stockPositions;
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_stock_rmb;
    }

    @Override
    public void initAdapter() {
        //资金
        initBase();
        // Indices 0 to 5 are read, so a non-zero cn in the config needs at least six entries.
        if (values.size() > 0) {
            totalAssetLabel.setText(values.get(0));
            floatProfitLabel.setText(values.get(1));
            marketValueLabel.setText(values.get(2));
            withdrawableLabel.setText(values.get(3));
            availableLabel.setText(values.get(4));
            profitLossLabel.setText(values.get(5));
        }
        //持仓
        if (stockPosition != null) {
            // An empty string is shown as 0.0 rather than left blank; other values pass through
            // unchanged.
            totalAssetView.setText("".equals(stockPosition.zzc) ? "0.0" : stockPosition.zzc);
            floatProfitView.setText("".equals(stockPosition.zyk) ? "0.0" : stockPosition.zyk);
            // The color depends on whether fdyk contains a minus sign: -12.5 gives text_blue, 12.5
            // gives red.
            if (stockPosition.fdyk.indexOf("-") != -1) {
                floatProfitView.setTextColor(getResources().getColor(R.color.text_blue));
            } else {
                floatProfitView.setTextColor(getResources().getColor(R.color.red));
            }
            marketValueView.setText("".equals(stockPosition.zsz) ? "0.0" : stockPosition.zsz);
            withdrawableView.setText("".equals(stockPosition.kqzj) ? "0.0" : stockPosition.kqzj);
            availableView.setText("".equals(stockPosition.kyzj) ? "0.0" : stockPosition.kyzj);
            profitLossView.setText("".equals(stockPosition.fdyk) ? "0.0" : stockPosition.fdyk);
        }
    }

    @Override
    public void findViews() {
        rmbLabel = rootView.findViewById(R.id.tv_rmb);
        // The account label is fixed text, independent of the config.
        rmbLabel.setText("  港币账户");
        //持仓
        totalAssetView = rootView.findViewById(R.id.tv_zzc);
        floatProfitView = rootView.findViewById(R.id.tv_fdyk);
        marketValueView = rootView.findViewById(R.id.tv_zsz);
        withdrawableView = rootView.findViewById(R.id.tv_kqzj);
        availableView = rootView.findViewById(R.id.tv_kyzj);
        profitLossView = rootView.findViewById(R.id.tv_yk);
        //资金
        totalAssetLabel = rootView.findViewById(R.id.tv_zzc_text);
        floatProfitLabel = rootView.findViewById(R.id.tv_fdyk_text);
        marketValueLabel = rootView.findViewById(R.id.tv_zsz_text);
        withdrawableLabel = rootView.findViewById(R.id.tv_kqzj_text);
        availableLabel = rootView.findViewById(R.id.tv_kyzj_text);
        profitLossLabel = rootView.findViewById(R.id.tv_yk_text);
    }

    @Override
    public void handleResultMessage(Message msg) {

    }

    private void initBase() {
        // The config is fetched from app once and kept for later calls.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        //分割资金
        int cn = tradeCfg.getInt("tra_股票持仓资金", "cn", 0);
        // Both lists are rebuilt on every call, so repeated initAdapter calls do not pile up
        // entries.
        keys = new ArrayList<>();
        values = new ArrayList<>();
        for (int i = 0; i < cn; i++) {
            String c = "c" + (i + 1);
            String value = tradeCfg.getValue("tra_股票持仓资金", c, "");
            // From each cN entry, comma token 1 becomes the label text, and the integer at colon
            // index 1 of comma token 3 becomes its key.
            String value0 = StringUtils.extractToken(value, 1, ',');
            int filedKey = StringUtils.parseIntAtIndex(StringUtils.extractToken(value, 3, ','), 1, ':');
            DebugLog.logInfo(TAG, "filedKey:" + filedKey);
            keys.add(filedKey);
            values.add(value0);
        }
    }
}
