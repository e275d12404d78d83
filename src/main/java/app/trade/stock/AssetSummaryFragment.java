/*
 * Shows a stock account's fund summary in six label/value pairs. initBase reads the titles and
 * field numbers from the "tra_股票持仓资金" section of the trade configuration. initAdapter needs the
 * views bound by findViews, then fills the labels from those titles and the values from the
 * StockPosition passed to newInstance. Incoming messages are ignored.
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

/**
 * 显示股票账户的资金汇总信息
 */
public class AssetSummaryFragment extends BaseFragment {
    private static final String TAG = AssetSummaryFragment.class.getSimpleName();

    /**
     * Static, so newInstance stores it for every instance of this fragment, and the most recent
     * call wins for all of them.
     */
    private static StockPosition position;
    private IniFile tradeCfg = null;
    private TextView zzcText, fdykText, zszText, kqzjText, kyzjText, ykText;
    private TextView rmbLabel,zzcValue,fdykValue,zszValue,kqzjValue,kyzjValue,ykValue;
    private ArrayList<String> columnTitles;
    private ArrayList<Integer> columnKeys;

    public AssetSummaryFragment() {
    }

    public static AssetSummaryFragment newInstance(StockPosition pos) {
        AssetSummaryFragment fragment = new AssetSummaryFragment();
        position = pos;
        return fragment;
    }

    /**
     * Fills columnTitles and columnKeys in config order. columnKeys is filled but only
     * columnTitles is read in this class.
     */
    private void initBase() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        IniFile cfgFile = tradeCfg;
        // With a missing section or count, cn is 0, so both lists stay empty and the default
        // layout labels remain.
        int cn = cfgFile.getInt("tra_股票持仓资金", "cn", 0);
        columnKeys = new ArrayList<Integer>();
        columnTitles = new ArrayList<String>();
        for (int i = 0; i < cn; i++) {
            // Config keys are 1-based. For example, cn = 6 reads c1 to c6, giving six titles.
            String key = "c" + (i + 1);
            String value = cfgFile.getValue("tra_股票持仓资金", key, "");
            // The first comma-separated token becomes the title. The third token holds the field
            // number that parseIntAtIndex extracts.
            String s = StringUtils.extractToken(value, 1, ',');
            String element = StringUtils.extractToken(value, 3, ',');
            int filedKey = StringUtils.parseIntAtIndex(element, 1, ':');
            DebugLog.logInfo(TAG, "filedKey:" + filedKey);
            columnKeys.add(filedKey);
            columnTitles.add(s);
        }

    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_stock_rmb;
    }

    @Override
    public void findViews() {
        rmbLabel= rootView.findViewById(R.id.tv_rmb);
        rmbLabel.setText("  美元账户");
        zzcValue = rootView.findViewById(R.id.tv_zzc);
        fdykValue= rootView.findViewById(R.id.tv_fdyk);
        zszValue= rootView.findViewById(R.id.tv_zsz);
        kqzjValue= rootView.findViewById(R.id.tv_kqzj);
        kyzjValue= rootView.findViewById(R.id.tv_kyzj);
        ykValue=rootView.findViewById(R.id.tv_yk);
        zzcText= rootView.findViewById(R.id.tv_zzc_text);
        fdykText= rootView.findViewById(R.id.tv_fdyk_text);
        zszText= rootView.findViewById(R.id.tv_zsz_text);
        kqzjText= rootView.findViewById(R.id.tv_kqzj_text);
        kyzjText= rootView.findViewById(R.id.tv_kyzj_text);
        ykText= rootView.findViewById(R.id.tv_yk_text);

    }

    @Override
    public void initAdapter() {
        initBase();
        // Once any title is present, at least six are needed, because indices 0 to 5 are read
        // without further checks.
        if (columnTitles.size() > 0) {
            zzcText.setText(columnTitles.get(0));
            fdykText.setText(columnTitles.get(1));
            zszText.setText(columnTitles.get(2));
            kqzjText.setText(columnTitles.get(3));
            kyzjText.setText(columnTitles.get(4));
            ykText.setText(columnTitles.get(5));
        }
        if (position != null) {
            // An empty value is shown as "0.0" rather than a blank cell.
            zzcValue.setText("".equals(position.zzc)?"0.0":position.zzc);
            fdykValue.setText("".equals(position.zyk)?"0.0":position.zyk);
            // The color comes from whether fdyk contains a minus sign anywhere: blue if it does,
            // red otherwise.
            if (position.fdyk.indexOf("-") != -1) {
                fdykValue.setTextColor(getResources().getColor(R.color.text_blue));
            } else {
                fdykValue.setTextColor(getResources().getColor(R.color.red));
            }
            zszValue.setText("".equals(position.zsz)?"0.0":position.zsz);
            kqzjValue.setText("".equals(position.kqzj)?"0.0":position.kqzj);
            kyzjValue.setText("".equals(position.kyzj)?"0.0":position.kyzj);
            ykValue.setText(("".equals(position.fdyk)?"0.0":position.fdyk));
        }


    }

    /**
     * Network results are not used here, since the data arrives through newInstance.
     */
    @Override
    public void handleResultMessage(Message msg) {

    }
}
