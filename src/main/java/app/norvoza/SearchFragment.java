/*
 * Runs a code search screen with its own input keyboard. Every edit of the search box sends a text
 * query, and the reply (what 100, arg1 11) fills stockResults, or falls back to stored history
 * when nothing is found. refreshResultViews builds one row per entry, and each row's listener
 * reads stockResults by index when tapped. Tapping a name or code records the stock in history,
 * saved as JSON under "add_history", and returns it through "hyinfo" with result 989. The row's
 * button adds it to or removes it from the app-wide watchlist mobileApp.mZxStockInfos and resends
 * that list to the server.
 */
package app.norvoza;

import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import trade.protocol.QuoteRequests;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockListData;
import com.sellalia.common.bean.ZxStockBean;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.constant.Constants;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.MarketIconUtils;
import com.sellalia.utils.PreferenceHelper;
import com.sellalia.utils.SoftKeyboardHelper;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends BaseFragment implements View.OnClickListener {
	private static final String TAG = SearchFragment.class.getSimpleName();
	RelativeLayout rootLayout;
	private ImageView searchIcon;
	private EditText searchEdit;
	private ImageView clearButton;
	private TextView clearHistoryText;
	private LinearLayout resultContainer;
	private QlMobileApp mobileApp;
	/**
	 * Backs the rows on screen. Row listeners index into it, so any change must be followed by
	 * refreshResultViews.
	 */
	private List<StockInfo> stockResults = new ArrayList<>();
	private SoftKeyboardHelper searchHelper;

	/**
	 * Copies into the existing list rather than adopting the argument, then rebuilds the rows.
	 */
	private void setSearchResults(List<StockInfo> stocks) {
		stockResults.clear();
		stockResults.addAll(stocks);
		refreshResultViews();
	}
	
	/**
	 * Wipes stored history by saving the loaded object back under "add_history" with its list
	 * emptied.
	 */
	private void initBase(){
		StockListData list = loadHistory();
		list.mStockInfos.clear();
		PreferenceHelper.getInstance(getContext()).putEncryptedString("add_history", new Gson().toJson(list));
	}
	
	/**
	 * An absent or empty preference gives a new empty history; otherwise the stored JSON is parsed
	 * as StockListData.
	 */
	private StockListData loadHistory(){
		String history = PreferenceHelper.getInstance(getContext()).getString2("add_history");
		StockListData list;
		if (history == null || "".equals(history)) {
			list = new StockListData();
			list.mStockInfos = new ArrayList<>();
		}else {
			list = new Gson().fromJson(history, StockListData.class);
		}
		return list;
	}
	
	public static SearchFragment newInstance(){
		return new SearchFragment();
	}
	
	/**
	 * Rebuilds every row from scratch. Each row shows zqmc in the code view and zqdm in the name
	 * view. Its button shows sh_trade_sub when that zqdm is already in mobileApp.mZxStockInfos,
	 * and sh_trade_plus otherwise. The single-result branch builds the same row the loop would.
	 */
	private void refreshResultViews() {
		if (stockResults == null || stockResults.size() == 0) {
			resultContainer.removeAllViews();
			return;
		}
		if (stockResults.size() == 1) {
			resultContainer.removeAllViews();
			View childView = LayoutInflater.from(getContext()).inflate(R.layout.ql_item_search_list_item, null);
			boolean subscribed = false;
			ResultViewHolder holder = new ResultViewHolder();
			holder.codeText = childView.findViewById(R.id.code);
			holder.nameText = childView.findViewById(R.id.name);
			holder.operatorButton = childView.findViewById(R.id.btn_operator);
			holder.codeText.setText(stockResults.get(0).zqmc);
            StockInfo stockBean = stockResults.get(0);
			MarketIconUtils.setDrawableLeft(context, holder.codeText, stockBean.market);
			holder.nameText.setText(stockResults.get(0).zqdm);
			List<ZxStockInfo> stocks = mobileApp.mZxStockInfos;
			for(ZxStockInfo zxStock : stocks) {
				if (TextUtils.equals(zxStock.zqdm,stockResults.get(0).zqdm)) {
					subscribed = true;
					break;
				}
			}
			holder.operatorButton.setImageResource(subscribed ? R.mipmap.sh_trade_sub : R.mipmap.sh_trade_plus);
			resultContainer.addView(childView);
			// The listener keeps the row index and watchlist state from this rebuild, so a later
			// watchlist change needs another rebuild to flip the button.
			ResultClickListener listener = new ResultClickListener(0, subscribed);
			holder.codeText.setOnClickListener(listener);
			holder.nameText.setOnClickListener(listener);
			holder.operatorButton.setOnClickListener(listener);
		} else {
			resultContainer.removeAllViews();
			for (int i = 0; i < stockResults.size(); i++) {
				View childView = LayoutInflater.from(getContext()).inflate(R.layout.ql_item_search_list_item, null);
				boolean subscribed = false;
				ResultViewHolder holder = new ResultViewHolder();
				holder.codeText = childView.findViewById(R.id.code);
                StockInfo stockBean = stockResults.get(i);
				MarketIconUtils.setDrawableLeft(context, holder.codeText, stockBean.market);
				holder.nameText = childView.findViewById(R.id.name);
				holder.operatorButton = childView.findViewById(R.id.btn_operator);
				holder.codeText.setText(stockResults.get(i).zqmc);
				holder.nameText.setText(stockResults.get(i).zqdm);
				List<ZxStockInfo> stocks = mobileApp.mZxStockInfos;
				for(ZxStockInfo zxStock : stocks) {
					if (TextUtils.equals(zxStock.zqdm, stockResults.get(i).zqdm)) {
						subscribed = true;
						break;
					}
				}
				holder.operatorButton.setImageResource(subscribed ? R.mipmap.sh_trade_sub : R.mipmap.sh_trade_plus);
				resultContainer.addView(childView);
				ResultClickListener listener = new ResultClickListener(i, subscribed);
				holder.codeText.setOnClickListener(listener);
				holder.nameText.setOnClickListener(listener);
				holder.operatorButton.setOnClickListener(listener);
			}
		}
	}

	private class ResultViewHolder {
		TextView codeText, nameText;
		ImageButton operatorButton;
	}

	/**
	 * Code and name taps both record history and return the selection. The button toggles the
	 * watchlist using the stored subscribed flag.
	 */
	private class ResultClickListener implements View.OnClickListener {
		private int position;
		private boolean subscribed;

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.code:
					addToHistory(stockResults.get(position));
					onResultSelected(position, 2);
					break;
				case R.id.name:
					addToHistory(stockResults.get(position));
					onResultSelected(position, 2);
					break;
				case R.id.btn_operator:
                    updateWatchlist(subscribed, stockResults.get(position));
					break;
			}
		}

		private ResultClickListener(int position, boolean b) {
			this.position = position;
			this.subscribed = b;
		}
	}

    /**
     * Clearing the text also fires afterTextChanged, which sends a query for the empty string.
     * Clearing history hides its link, empties the rows and wipes the stored list.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
        	//清除当前搜索列表
            case R.id.img_clear:
            	searchEdit.setText("");
				stockResults.clear();
                refreshResultViews();
                clearButton.setVisibility(View.INVISIBLE);
                break;
            case R.id.tv_clearhistory:
            	clearHistoryText.setVisibility(View.GONE);
            	stockResults.clear();
                refreshResultViews();
            	initBase();
                break;
        }
    }

	/**
	 * Opens on stored history, adopting that list object as stockResults, and shows clear-history
	 * only when it is non-empty. mobileApp is set before refreshResultViews, because that method
	 * reads its watchlist.
	 */
	@Override
	public void initAdapter() {
		stockResults = loadHistory().mStockInfos;
		if (stockResults != null && stockResults.size() > 0) {
			clearHistoryText.setVisibility(View.VISIBLE);
		}
		mobileApp = QlMobileApp.getInstance();
		refreshResultViews();
		resultContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 点击结果列表时收起键盘
				searchHelper.hideKeyboard();
				// Returning false leaves the touch unconsumed, so taps still reach the rows.
				return false;
			}
		});
	}

	@Override
	public void findViews() {
		rootLayout = rootView.findViewById(R.id.rl_rootview);
        searchIcon = rootView.findViewById(R.id.img_serch);
        searchEdit = rootView.findViewById(R.id.edt_search);
        clearButton = rootView.findViewById(R.id.img_clear);
        resultContainer = rootView.findViewById(R.id.lv_item);
		clearHistoryText = rootView.findViewById(R.id.tv_clearhistory);
        LinearLayout history = rootView.findViewById(R.id.existed_view);
        searchHelper = new SoftKeyboardHelper(this, searchEdit, rootLayout);
        // 关闭系统键盘
        searchHelper.disableSystemKeyboard();
        // 显示输入键盘
		searchHelper.showKeyboard();
		searchEdit.setCursorVisible(true);
		searchEdit.setLongClickable(false);
		searchHelper.showKeyboard();
		// Reopens the input keyboard on touch, recreating the helper if it is null. Returns false
		// so the EditText still handles the touch for focus and cursor.
		searchEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (searchHelper==null) {
					searchHelper = new SoftKeyboardHelper(SearchFragment.this,searchEdit, rootLayout);
					// 关闭系统键盘
					searchHelper.disableSystemKeyboard();
					// 显示输入键盘
					searchHelper.showKeyboard();
				}else {
					// 显示输入键盘
					searchHelper.showKeyboard();
				}
				return false;
			}
		});
        searchHelper.setConfirmListener(new SoftKeyboardHelper.OnConfirmListener() {
            @Override
            public void onConfirm() {

            }
        });
        searchIcon.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        clearHistoryText.setOnClickListener(this);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            // Every change, including clearing to empty, toggles the clear button and sends a text
            // query with queryCodeType set to 2. The reply comes back to handleResultMessage
            // through this fragment's handler.
            @Override
            public void afterTextChanged(Editable editable) {
				String text = editable.toString();
				if("".equals(text)) {
					clearButton.setVisibility(View.INVISIBLE);
				} else {
					clearButton.setVisibility(View.VISIBLE);
				}
				QlMobileApp.queryCodeType = 2;
				mobileApp.mHqNet.setHandler(handler);
				QuoteRequests.requestByText(mobileApp.mHqNet, editable.toString(),
						Constants.QUERY_TYPE);
            }
        });
	}

	/**
	 * When isSelfSelected, removes the first watchlist entry with the same zqdm; otherwise appends
	 * a new entry. It then sends the full code list (an empty string if none) with requestZxStock
	 * and refreshes the rows. A null stockBean does nothing.
	 */
	public void updateWatchlist(boolean isSelfSelected, StockInfo stockBean){
		DebugLog.logDebug(TAG,"是否已加入自选:"+isSelfSelected);
		if (stockBean==null)return;
		if (isSelfSelected) {
			List<ZxStockInfo> stocks = mobileApp.mZxStockInfos;
			for(ZxStockInfo zxStock : stocks) {
				if (TextUtils.equals(zxStock.zqdm, stockBean.zqdm)) {
					// Breaking right after remove stops the for-each from continuing over the
					// changed list.
					mobileApp.mZxStockInfos.remove(zxStock);
					break;
				}
			}
		} else {
			ZxStockInfo quoteBean = new ZxStockInfo();
			quoteBean.zqdm = stockBean.zqdm;
			quoteBean.market = stockBean.market;
			quoteBean.name = stockBean.zqmc;
			mobileApp.mZxStockInfos.add(quoteBean);
		}
		ZxStockBean zxStockBean = new ZxStockBean();
		zxStockBean.codeList = mobileApp.getZxCodeList();
        if (TextUtils.isEmpty(zxStockBean.codeList)) {
            zxStockBean.codeList = "";
        }
		QuoteRequests.requestZxStock(mobileApp.mHqNet, zxStockBean);
		// While clear-history is shown, the rows are history, so they are rebuilt from storage.
		// Otherwise the current text is queried again, and the new icons appear when that reply
		// arrives.
		if (clearHistoryText.isShown()) {
			stockResults = loadHistory().mStockInfos;
			refreshResultViews();
		} else {
			QuoteRequests.requestByText(mobileApp.mHqNet, searchEdit.getText().toString(),
					Constants.QUERY_TYPE);
		}
	}

	/**
	 * Handles only what 100 with arg1 11 and ignores a null payload. A non-empty result replaces
	 * the rows and hides clear-history. An empty one shows stored history with clear-history, or
	 * an empty screen when there is none.
	 */
	@Override
	public void handleResultMessage(Message msg) {
		DebugLog.logInfo(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
		switch (msg.what) {
			case 100:
				if (msg.arg1 == 11) {
					StockListData stockList = (StockListData) msg.obj;
					if (stockList != null) {
						List<StockInfo> stocks = stockList.mStockInfos;
						if (stocks != null && stocks.size() != 0) {
							setSearchResults(stocks);
							clearHistoryText.setVisibility(View.GONE);
						} else {
							List<StockInfo> stocks2 = loadHistory().mStockInfos;
							if (stocks2 != null && stocks2.size() != 0) {
								setSearchResults(stocks2);
								clearHistoryText.setVisibility(View.VISIBLE);
							} else {
								List<StockInfo> stocks3 = new ArrayList<>();
								setSearchResults(stocks3);
								clearHistoryText.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
		}
	}

	/**
	 * Market 1 or 2 stocks are returned only when the HaveStock/isHave ini value is 0; otherwise a
	 * dialog refuses them. Other markets are always returned. Returning saves the stock as JSON
	 * under the encrypted "hyinfo" preference (hytype "C" for stockType 0, else "P") and finishes
	 * with result 989.
	 */
	private void onResultSelected(int position, int mode){
		StockInfo stockBean = new StockInfo();
		stockBean = stockResults.get(position);
		if (stockBean.market == 1 || stockBean.market == 2) {
			if (mobileApp.getMIniFile().readInt("HaveStock","isHave", 0) == 0) {
				ZxStockInfo quoteBean = new ZxStockInfo();
				quoteBean.name = stockBean.zqmc;
				quoteBean.market = stockBean.market;
				quoteBean.zqdm = stockBean.zqdm;
				quoteBean.hytype = stockBean.stockType == 0 ? "C" : "P";
				quoteBean.priceTimes = stockBean.priceTimes;
				PreferenceHelper.getInstance(getContext()).putEncryptedString("hyinfo", new Gson().toJson(quoteBean));
				getActivity().setResult(989);
				getActivity().finish();
			}else {
				showMessageDialog("不能选择非期权合约下单");
			}
		}else {
			ZxStockInfo quoteBean = new ZxStockInfo();
			quoteBean.name = stockBean.zqmc;
			quoteBean.market = stockBean.market;
			quoteBean.zqdm = stockBean.zqdm;
			quoteBean.hytype = stockBean.stockType == 0 ? "C" : "P";
			quoteBean.priceTimes = stockBean.priceTimes;
			PreferenceHelper.getInstance(getContext()).putEncryptedString("hyinfo", new Gson().toJson(quoteBean));
			getActivity().setResult(989);
			getActivity().finish();
		}
	}

	/**
	 * 保留最近浏览记录：已存在则不重复添加，新记录置顶，最多保留20条
	 */
	private void addToHistory(StockInfo stockInfo) {
		// A stock already stored, matched by zqdm, stays where it is and nothing is saved, so a
		// repeat visit does not move it up.
		StockListData list = loadHistory();
		List<StockInfo> stocks = list.mStockInfos;
		int size = stocks.size();
		boolean contain = false;
		for (int i = 0; i < stocks.size(); i++) {
			StockInfo bean = stocks.get(i);
			if (bean.zqdm.equals(stockInfo.zqdm)) {
				contain = true;
				break;
			}
		}
		if (!contain) {
			List<StockInfo> temp = new ArrayList<>();
			temp.addAll(stocks);
			stocks.clear();
			stocks.add(stockInfo);
			if (temp.size()>0){
				for (int i=0;i<temp.size();i++){
					stocks.add(temp.get(i));
				}
			}
			// Trims from the tail. With 20 stored plus a new one, size is 21, so the loop removes
			// index 20 (the oldest) and leaves 20.
			size = stocks.size();
			if (size>20){
				for (int i=size;i>20;i--){
					stocks.remove(i-1);
				}
			}
			list.mStockInfos = stocks;
			PreferenceHelper.getInstance(getContext()).putEncryptedString("add_history", new Gson().toJson(list));
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.ql_fragment_search;
	}
}
