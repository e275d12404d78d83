/*
 * Shows one account's summary: six values from a StockPosition, each paired with a label read from
 * the trade configuration. newInstance stores the position in a static field, so every instance
 * shares it and the last call wins. findViews must run before initAdapter, because initAdapter
 * writes into the views that findViews finds. initAdapter first loads the labels through initBase,
 * then fills in the values.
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

public class CashAccountFragment extends BaseFragment {

	private TextView currencyLabel;
	private TextView totalAssetsView;
	private TextView floatProfitView;
	private TextView marketValueView;
	private TextView availableCashView;
	private TextView availableFundsView;
	private TextView profitView;

	private TextView totalAssetsLabel;
	private TextView floatProfitLabel;
	private TextView marketValueLabel;
	private TextView availableCashLabel;
	private TextView availableFundsLabel;
	private TextView profitLabel;

	/**
	 * Static and set only by newInstance; a null value leaves the value views untouched.
	 */
	private static StockPosition stockPosition;//A股账户

	private IniFile tradeConfig = null;
	private static final String TAG = CashAccountFragment.class.getSimpleName();

	/**
	 * Parallel to labels: entry i holds the key parsed from config column c(i+1).
	 */
	private ArrayList<Integer> fieldKeys;
	private ArrayList<String> labels;

	public static CashAccountFragment newInstance(StockPosition stockPosition_) {
		CashAccountFragment fragment = new CashAccountFragment();
		stockPosition = stockPosition_;
		return fragment;
	}

	/**
	 * Reads the section's cn count, then entries c1 to cN. The comma token at index 1 becomes the
	 * label, and the token at index 3, split on ':', yields the key at index 1. When cn is 0 or
	 * missing, both lists stay empty.
	 */
	private void initBase() {
		if (this.tradeConfig == null) {
			this.tradeConfig = this.app.getTradeCfg();
		}

		String cfgSection = "tra_股票持仓资金";
		int cols = this.tradeConfig.getInt(cfgSection, "cn", 0);

		fieldKeys = new ArrayList();
		labels = new ArrayList();

		for (int i = 0; i < cols; i++) {
			String key = "c" + (i + 1);
			String value = this.tradeConfig.getValue(cfgSection, key, "");

			String name = StringUtils.extractToken(value, 1, ',');
			int filedKey = StringUtils.parseIntAtIndex(StringUtils.extractToken(value, 3, ','), 1, ':');
			DebugLog.logInfo(TAG, "filedKey:" + filedKey);
			fieldKeys.add(filedKey);
			labels.add(name);
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.ql_fragment_stock_rmb;
	}

	@Override
	public void initAdapter() {
		initBase();

		// When any label is present, indices 0 to 5 are read, so the section must then list at
		// least six columns.
		if (labels.size() > 0) {
			totalAssetsLabel.setText(labels.get(0));
			floatProfitLabel.setText(labels.get(1));
			marketValueLabel.setText(labels.get(2));
			availableCashLabel.setText(labels.get(3));
			availableFundsLabel.setText(labels.get(4));
			profitLabel.setText(labels.get(5));
		}

		if (stockPosition != null) {
			// Empty strings are shown as 0.0, so a blank field never leaves a value view empty.
			totalAssetsView.setText("".equals(stockPosition.zzc) ? "0.0" : stockPosition.zzc);
			floatProfitView.setText("".equals(stockPosition.zyk) ? "0.0" : stockPosition.zyk);
			// The colour comes from fdyk: text containing a minus sign gives text_blue, any other
			// text gives red. fdyk must not be null here.
			if (stockPosition.fdyk.indexOf("-") != -1)
				floatProfitView.setTextColor(getResources().getColor(R.color.text_blue));
			else
				floatProfitView.setTextColor(getResources().getColor(R.color.red));
			marketValueView.setText("".equals(stockPosition.zsz) ? "0.0" : stockPosition.zsz);
			availableCashView.setText("".equals(stockPosition.kqzj) ? "0.0" : stockPosition.kqzj);
			availableFundsView.setText("".equals(stockPosition.kyzj) ? "0.0" : stockPosition.kyzj);
			profitView.setText("".equals(stockPosition.fdyk) ? "0.0" : stockPosition.fdyk);
		}
	}


	@Override
	public void findViews() {
		currencyLabel = rootView.findViewById(R.id.tv_rmb);
		// The currency caption is fixed in code rather than taken from the config.
		currencyLabel.setText("  人民币账户");
		totalAssetsView = rootView.findViewById(R.id.tv_zzc);
		floatProfitView = rootView.findViewById(R.id.tv_fdyk);
		marketValueView = rootView.findViewById(R.id.tv_zsz);
		availableCashView = rootView.findViewById(R.id.tv_kqzj);
		availableFundsView = rootView.findViewById(R.id.tv_kyzj);
		profitView = rootView.findViewById(R.id.tv_yk);
		totalAssetsLabel = rootView.findViewById(R.id.tv_zzc_text);
		floatProfitLabel = rootView.findViewById(R.id.tv_fdyk_text);
		marketValueLabel = rootView.findViewById(R.id.tv_zsz_text);
		availableCashLabel = rootView.findViewById(R.id.tv_kqzj_text);
		availableFundsLabel = rootView.findViewById(R.id.tv_kyzj_text);
		profitLabel = rootView.findViewById(R.id.tv_yk_text);
	}

	@Override
	public void handleResultMessage(Message msg) {

	}

}
