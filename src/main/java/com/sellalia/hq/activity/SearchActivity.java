/*
 * Lets the user search securities by code with a custom keyboard, showing either search results or
 * a saved history list. Each edit of the search text sends a quote request over mobileApp.mHqNet;
 * matching replies in onMessage replace stockList, the shared list that renderResults turns into
 * rows. Tapping a row saves it to the history kept as JSON under add_history and opens
 * SubMainActivity, while the row's button adds or removes the security in app.mZxStockInfos and
 * resubmits that list. initData must set the layout before initParams looks up views, and
 * initListener must run before typing because it sets mobileApp.
 */
package com.sellalia.hq.activity;

import android.content.Intent;
import android.os.Bundle;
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
import android.widget.TextView;

import trade.protocol.QuoteRequests;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockListData;
import com.sellalia.common.bean.ZxStockBean;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.constant.Constants;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.utils.BuySellUtils;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.MarketIconUtils;
import com.sellalia.utils.SoftKeyboardHelper;
import com.sellalia.utils.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = SearchActivity.class.getSimpleName();
    private TextView backView;
    private ImageView searchView;
    private EditText searchEdit;
    private ImageView clearView;
    private LinearLayout resultLayout;
    private TextView clearHistoryView;
    /**
     * Holds the rows now on screen; renderResults reads it, and ResultClickListener looks items up
     * by position at click time, so it must not change between a render and a click without
     * another render.
     */
    private List<StockInfo> stockList = new ArrayList<>();
    private QlMobileApp mobileApp;
    private SoftKeyboardHelper keyboardHelper;

    /**
     * 从本地历史文件读取
     */
    private StockListData loadHistory() {
        // An absent or empty stored string yields a new StockListData with an empty list, so
        // callers can use mStockInfos directly in that case.
        String strInfo = PreferenceHelper.getInstance(this).getString2("add_history");
        StockListData listData;
        if (strInfo != null && !"".equals(strInfo)) {
            listData = new Gson().fromJson(strInfo, StockListData.class);
        } else {
            listData = new StockListData();
            listData.mStockInfos = new ArrayList<StockInfo>();
        }
        return listData;
    }

    /**
     * 渲染子视图
     */
    private void renderResults() {
        // Every branch starts with removeAllViews, so rows never pile up across calls; a null or
        // empty list just clears the layout.
        if (stockList == null || stockList.size() == 0) {
            resultLayout.removeAllViews();
            return;
        }

        if (stockList.size() == 1) {
            resultLayout.removeAllViews();
            View view = LayoutInflater.from(this).inflate(R.layout.ql_item_search_list_item, null);
            ResultViewHolder viewHolder = new ResultViewHolder();
            viewHolder.codeView = view.findViewById(R.id.code);
            viewHolder.nameView = view.findViewById(R.id.name);
            viewHolder.operatorButton = view.findViewById(R.id.btn_operator);

            // zqmc goes into the view with id code and zqdm into the view with id name; the market
            // value picks the left icon.
            viewHolder.codeView.setText(stockList.get(0).zqmc);
            MarketIconUtils.setDrawableLeft(appContext, viewHolder.codeView, stockList.get(0).market);
            viewHolder.nameView.setText(stockList.get(0).zqdm);
            boolean inZx = false;
            // Membership is matched on zqdm only: the plus icon marks a security not in
            // app.mZxStockInfos, the minus icon one that is.
            for (ZxStockInfo stockInfo : app.mZxStockInfos) {
                if (TextUtils.equals(stockInfo.zqdm, stockList.get(0).zqdm)) {
                    inZx = true;
                    break;
                }
            }
            if (!inZx) {
                viewHolder.operatorButton.setImageResource(R.mipmap.sh_trade_plus);
            } else {
                viewHolder.operatorButton.setImageResource(R.mipmap.sh_trade_sub);
            }
            resultLayout.addView(view);

            // The listener captures inZx as it was at render time; toggleZxStock re-renders or
            // re-queries afterwards so the flag is fresh for the next tap.
            ResultClickListener resultClickListener = new ResultClickListener(0, inZx);
            viewHolder.codeView.setOnClickListener(resultClickListener);
            viewHolder.nameView.setOnClickListener(resultClickListener);
            viewHolder.operatorButton.setOnClickListener(resultClickListener);
            return;
        }

        resultLayout.removeAllViews();
        // Rows are added in list order, so each row's index is the position handed to its
        // listener.
        for (int i = 0; i < stockList.size(); i++) {
            View view = LayoutInflater.from(this).inflate(R.layout.ql_item_search_list_item, null);
            ResultViewHolder viewHolder = new ResultViewHolder();
            viewHolder.codeView = view.findViewById(R.id.code);
            viewHolder.nameView = view.findViewById(R.id.name);
            viewHolder.operatorButton = view.findViewById(R.id.btn_operator);

            viewHolder.codeView.setText(stockList.get(i).zqmc);
            StockInfo pageStockInfo = stockList.get(i);
            MarketIconUtils.setDrawableLeft(appContext, viewHolder.codeView, stockList.get(i).market);
            viewHolder.nameView.setText(stockList.get(i).zqdm);
            boolean inZx = false;
            for (ZxStockInfo stockInfo : app.mZxStockInfos) {
                if (TextUtils.equals(stockInfo.zqdm, stockList.get(i).zqdm)) {
                    inZx = true;
                    break;
                }
            }
            viewHolder.operatorButton.setImageResource(inZx ? R.mipmap.sh_trade_sub : R.mipmap.sh_trade_plus);
            resultLayout.addView(view);

            ResultClickListener resultClickListener = new ResultClickListener(i, inZx);
            viewHolder.codeView.setOnClickListener(resultClickListener);
            viewHolder.nameView.setOnClickListener(resultClickListener);
            viewHolder.operatorButton.setOnClickListener(resultClickListener);
        }
    }

    /**
     * 清空搜索历史
     */
    private void clearHistory() {
        // Rewrites the stored object with an empty list instead of removing the key, so the next
        // loadHistory parses an empty list.
        StockListData listData = loadHistory();
        listData.mStockInfos.clear();
        String listStr = new Gson().toJson(listData);
        PreferenceHelper.getInstance(this).putEncryptedString("add_history", listStr);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.tv_back) {
            finish();
        } else if (viewId == R.id.img_serch) {
        } else if (viewId == R.id.img_clear) {
            // Emptying the text also fires afterTextChanged, which sends a request with an empty
            // code.
            searchEdit.setText("");
            stockList.clear();
            renderResults();
            clearView.setVisibility(View.INVISIBLE);
        } else if (viewId == R.id.tv_clearhistory) {
            // Hiding this view changes what toggleZxStock refreshes later, since it checks isShown
            // to choose between reloading history and searching again.
            clearHistoryView.setVisibility(View.GONE);
            stockList.clear();
            renderResults();
            clearHistory();
        }
    }

    @Override
    protected void initOther() {
        backView.setOnClickListener(this);
        searchView.setOnClickListener(this);
        clearView.setOnClickListener(this);
        clearHistoryView.setOnClickListener(this);
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the clear button's visibility depends on emptiness; the request below is
                // sent for every change, empty text included.
                if ("".equals(s.toString())) {
                    clearView.setVisibility(View.INVISIBLE);
                } else {
                    clearView.setVisibility(View.VISIBLE);
                }
                // The shared static queryCodeType is set to 2 and this activity's handler is
                // registered on mHqNet before each request.
                QlMobileApp.queryCodeType = 2;
                mobileApp.mHqNet.setHandler(handler);
                QuoteRequests.requestByCode(mobileApp.mHqNet, s.toString());
            }
        });
    }

    @Override
    protected void initParams() {
        backView = findViewById(R.id.tv_back);
        searchView = findViewById(R.id.img_serch);
        searchEdit = findViewById(R.id.edt_search);
        clearView = findViewById(R.id.img_clear);
        resultLayout = findViewById(R.id.lv_item);
        clearHistoryView = findViewById(R.id.tv_clearhistory);
        LinearLayout ll_existed_view = findViewById(R.id.existed_view);
        keyboardHelper = new SoftKeyboardHelper(activity, searchEdit);

        // The system keyboard is disabled in favour of the helper's own keyboard, which is shown
        // at once so typing can start without a tap.
        keyboardHelper.disableSystemKeyboard();
        keyboardHelper.showKeyboard();
        //设置光标可见
        searchEdit.setCursorVisible(true);
        searchEdit.setLongClickable(false);
        keyboardHelper.showKeyboard();
        // Each touch shows the custom keyboard again, recreating the helper if it is null;
        // returning false leaves the touch to the EditText, for example to place the cursor.
        searchEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (keyboardHelper == null) {
                    keyboardHelper = new SoftKeyboardHelper(activity, searchEdit);
                    keyboardHelper.disableSystemKeyboard();
                    keyboardHelper.showKeyboard();
                } else {
                    keyboardHelper.showKeyboard();
                }
                return false;
            }
        });

        keyboardHelper.setConfirmListener(new SoftKeyboardHelper.OnConfirmListener() {
            @Override
            public void onConfirm() {
            }
        });
    }

    @Override
    protected void initListener() {
        // stockList becomes the history list object itself, so later clear calls in onClick or
        // showStocks empty this in-memory list, not the stored JSON.
        stockList = loadHistory().mStockInfos;
        BuySellUtils.appendStockSuffixes(stockList);
        if (stockList != null && stockList.size() > 0) {
            clearHistoryView.setVisibility(View.VISIBLE);
        }
        mobileApp = QlMobileApp.getInstance();
        renderResults();
        // Touching the result area hides the custom keyboard; returning false does not consume the
        // touch.
        resultLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                keyboardHelper.hideKeyboard();
                return false;
            }
        });
    }

    /**
     * 增加历史搜索
     */
    private void addToHistory(StockInfo stockInfo) {
        // A security whose zqdm is already saved stays where it is; the method returns without
        // moving it to the front or saving.
        StockListData listData = loadHistory();
        List<StockInfo> lists = listData.mStockInfos;
        for (int i = 0; i < lists.size(); i++) {
            if (lists.get(i).zqdm.equals(stockInfo.zqdm)) {
                return;
            }
        }

        // New entries go first: the old items are copied aside, the list is emptied, the new item
        // is added, and then the old items are appended in order.
        List<StockInfo> list1 = new ArrayList<StockInfo>();
        list1.addAll(lists);
        lists.clear();
        lists.add(stockInfo);
        if (list1.size() > 0) {
            for (int i = 0; i < list1.size(); i++) {
                lists.add(list1.get(i));
            }
        }

        int len = lists.size();
        // History is capped at 20: with 21 entries the loop runs once with i = 21 and removes
        // index 20, the oldest entry.
        if (len > 20) {
            for (int i = len; i > 20; i--) {
                lists.remove(i - 1);
            }
        }
        listData.mStockInfos = lists;
        String listStr = new Gson().toJson(listData);
        PreferenceHelper.getInstance(this).putEncryptedString("add_history", listStr);
    }

    /**
     * 显示股票
     */
    private void showStocks(List<StockInfo> stocks) {
        // Items are copied into the existing stockList instead of replacing it, and then the rows
        // are rebuilt.
        BuySellUtils.appendStockSuffixes(stocks);
        stockList.clear();
        stockList.addAll(stocks);
        renderResults();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_search);
    }

    @Override
    protected void initView() {
    }

    @Override
    public void onMessage(Message message) {
        DebugLog.logInfo(TAG, "what:" + message.what + " arg1:" + message.arg1);
        // Only what 100 with arg1 11 is handled; any other message is just logged.
        if (message.what == 100 && message.arg1 == 11) {
            StockListData stockData = (StockListData) message.obj;
            if (stockData != null) {
                List<StockInfo> stocks = stockData.mStockInfos;
                // Non-empty results are shown with the clear-history view hidden; with no results
                // the saved history is shown with that view visible, and with no history either
                // the screen is emptied.
                if (stocks != null && stocks.size() != 0) {
                    showStocks(stocks);
                    clearHistoryView.setVisibility(View.GONE);
                } else {
                    stocks = loadHistory().mStockInfos;
                    if (stocks != null && stocks.size() != 0) {
                        showStocks(stocks);
                        clearHistoryView.setVisibility(View.VISIBLE);
                    } else {
                        showStocks(new ArrayList<StockInfo>());
                        clearHistoryView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    private class ResultViewHolder {
        TextView codeView;
        TextView nameView;
        ImageButton operatorButton;
    }

    /**
     * Shared by the three views of one row; position indexes stockList and inZx is the row's
     * membership as of rendering.
     */
    private class ResultClickListener implements View.OnClickListener {
        private int position;
        private boolean inZx;

        private ResultClickListener(int position, boolean inZx) {
            this.position = position;
            this.inZx = inZx;
        }

        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            // Tapping either text view saves the security to history, opens its detail screen with
            // sub index 2, and closes this search screen.
            if (viewId == R.id.code) {
                addToHistory(stockList.get(position));
                openSubMain(position, 2);
                SearchActivity.this.finish();
            } else if (viewId == R.id.name) {
                addToHistory(stockList.get(position));
                openSubMain(position, 2);
                SearchActivity.this.finish();
            } else if (viewId == R.id.btn_operator) {
                toggleZxStock(inZx, stockList.get(position));
            }
        }
    }

    /**
     * 打开个股详细信息
     *
     * @param position 代码位置
     * @param subIndex 显示界面标记
     */
    private void openSubMain(int position, int subIndex) {
        // The chosen security is copied into a ZxStockInfo and saved as JSON under hyinfo; the
        // intent itself carries only sub_index.
        StockInfo stockInfo = new StockInfo();
        stockInfo = stockList.get(position);
        final ZxStockInfo zxStockInfo = new ZxStockInfo();
        zxStockInfo.name = stockInfo.zqmc;
        zxStockInfo.market = stockInfo.market;
        zxStockInfo.zqdm = stockInfo.zqdm;
        // hytype is C when stockType is 0 and P for any other value.
        zxStockInfo.hytype = stockInfo.stockType == 0 ? "C" : "P";
        zxStockInfo.priceTimes = stockInfo.priceTimes;
        PreferenceHelper.getInstance(this).putEncryptedString("hyinfo", new Gson().toJson(zxStockInfo));
        Intent subIntent = new Intent(this, SubMainActivity.class);
        subIntent.putExtra("sub_index", subIndex);
        startActivity(subIntent);
    }

    /**
     * 加入/取消自选股
     *
     * @param inZx 是否已在自选股列表
     */
    public void toggleZxStock(boolean inZx, StockInfo stockInfo) {
        DebugLog.logDebug(TAG, "是否已加入自选:" + inZx);
        if (stockInfo == null) {
            return;
        }
        if (inZx) {
            // The loop breaks right after the first zqdm match, so exactly one entry is removed
            // and iteration does not continue over the changed list.
            for (ZxStockInfo item : app.mZxStockInfos) {
                if (TextUtils.equals(item.zqdm, stockInfo.zqdm)) {
                    app.mZxStockInfos.remove(item);
                    break;
                }
            }
        } else {
            ZxStockInfo zxStockInfo = new ZxStockInfo();
            zxStockInfo.zqdm = stockInfo.zqdm;
            zxStockInfo.market = stockInfo.market;
            zxStockInfo.name = stockInfo.zqmc;
            // Adding does not check for an existing entry; it depends on the inZx flag from
            // rendering to avoid duplicates.
            app.mZxStockInfos.add(zxStockInfo);
        }
        // 提交自选股代码列表
        ZxStockBean zxStockBean = new ZxStockBean();
        // A null or empty code list is sent as an empty string, so removing the last security
        // still submits a request.
        zxStockBean.codeList = app.getZxCodeList();
        if (TextUtils.isEmpty(zxStockBean.codeList)) {
            zxStockBean.codeList = "";
        }
        QuoteRequests.requestZxStock(app.mHqNet, zxStockBean);
        // A visible clear-history view means history is on screen, so history is reloaded and
        // re-rendered; otherwise the current search text is requested again.
        if (clearHistoryView.isShown()) {
            stockList = loadHistory().mStockInfos;
            BuySellUtils.appendStockSuffixes(stockList);
            renderResults();
        } else {
            QuoteRequests.requestByCode(mobileApp.mHqNet, searchEdit.getText().toString());
        }
    }
}
