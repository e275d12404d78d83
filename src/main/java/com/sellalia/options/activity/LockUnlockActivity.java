/*
 * Shows a list of securities that can be locked or unlocked, lets the user pick one by row or by
 * typing a six-character code, and submits a lock (mmlb 43) or unlock (mmlb 44) order for a typed
 * quantity. Requests go out on app.mTradeqqNet or app.mHqNet with this activity's handler
 * attached, and onMessage handles each reply and starts the next step. A list reply fills lockList
 * and asks for quotes. The quote reply fills missing names and, on first load, selects row one,
 * and each selection sends a transfer-number query whose reply fills the input fields. Column keys
 * and labels come from the opt_锁定 and opt_锁定2 config sections, and lockMode, selectedLock,
 * lockList and the shared stockList carry state between these asynchronous steps.
 */
package com.sellalia.options.activity;

import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import trade.protocol.QuoteRequests;
import trade.protocol.RecordSet;
import trade.protocol.RecordSource;
import trade.protocol.RequestBuilder;

import com.datong.fz.R;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.base.MessageParams;
import com.sellalia.common.bean.CoveredEnableLock;
import com.sellalia.common.bean.CoveredEntrust;
import com.sellalia.common.bean.QueryTransferNumBean;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockListData;
import com.sellalia.common.constant.Constants;
import com.sellalia.common.view.OrderConfirmDialog;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LockUnlockActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener,View.OnClickListener{
    private static final String TAG = LockUnlockActivity.class.getSimpleName();

    private RadioGroup tabGroup;
    private TextView titleView;
    private Button performButton;
    private ListView listView;
    private ImageView refreshIcon;
    private Button subDeleteButton;
    private Button subAddButton;
    private TextView canLockLabel; // 可锁 / 可解
    private TextView lockedLabel; // 锁定 / 解锁
    private EditText codeInput; // 证券代码
    private TextView nameView; // 证券名称
    private TextView availableCountView; // 可锁数量 / 可解数量
    private EditText quantityInput; // 锁定数量 / 解锁数量

    private GenericListAdapter<CoveredEnableLock> lockAdapter; // 锁定列表Adapter
    private List<StockInfo> stockList; // 股票信息列表 获取股票行情

    private List<CoveredEnableLock> lockList = new ArrayList<>(); // 锁定列表
    /**
     * Set from the func1 entry each time queryLockFunction or queryUnlockFunction runs; they are
     * read nowhere else in this class.
     */
    private int funcCode;
    private int funcSub;
    private boolean lockMode = true; // 锁定切换
    /**
     * Cleared by applyStockNames the first time quotes arrive, so row one is auto-selected only
     * once per activity instance.
     */
    private boolean firstLoad = true;
    /**
     * Row whose code, market and counts feed the input fields and every order; null after a typed
     * code that matches no row, which makes fillSelectedLock, queryTransferNum, submitEntrust and
     * the plus/minus buttons do nothing.
     */
    private CoveredEnableLock selectedLock = null;
    /**
     * False means the next codeInput change is not treated as user typing; codeWatcher consumes
     * the flag on that change and sets it back to true.
     */
    private boolean textWatchEnabled = false;

    private List<Integer> lockFieldKeys = new ArrayList<>(); // 锁定
    private List<Integer> unlockFieldKeys = new ArrayList<>(); // 解锁
    /**
     * Header texts for the four column titles, built in initStatusBar by joining the first two
     * configured labels with "/".
     */
    private List<String> fieldLabels = new ArrayList<>();
    /**
     * The list adapter reads field keys by position. It needs at least four entries, one for each
     * TextView in a row, or convert fails with an index error.
     */
    private List<Integer> currentFieldKeys = new ArrayList<>();
    /**
     * The four header TextViews, filled in initParams in column order and labelled by
     * initStatusBar.
     */
    private List<TextView> fieldViews = new ArrayList<>();


    {
        new OrderConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {

            }
        };
    }
    /**
     * Selecting a row only records it and asks for its available count; the input fields change
     * when the 215 reply reaches onMessage.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectedLock = lockList.get(position);
            queryTransferNum();
        }
    };


    /**
     * Builds the adapter over the shared lockList, so clearing and refilling that list plus
     * setData is enough to redraw rows.
     */
    private void initScreenMetrics() {
        lockAdapter = new GenericListAdapter<CoveredEnableLock>(this, R.layout.ql_item_listview_lockunlock, lockList) {
            @Override
            protected void convert(ViewHolder holder, CoveredEnableLock item) {
                List<TextView> views = new ArrayList<>();
                views.add((TextView) holder.findView(R.id.tv_name));
                views.add((TextView) holder.findView(R.id.tv_zqdm));
                views.add((TextView) holder.findView(R.id.tv_locked));
                views.add((TextView) holder.findView(R.id.tv_lock));
                int i = 0;
                for (TextView textView : views) {
                    // Anything after the first dot is dropped, e.g. "1200.00" shows as "1200".
                    String text = item.reponseValues.get(currentFieldKeys.get(i));
                    if (text.indexOf(".") != -1){
                        text = text.substring(0, text.indexOf("."));
                    }
                    textView.setText(text);
                    i++;
                }
                // Any market value other than 1 is shown as 深圳.
                holder.setText(R.id.tv_market, item.market == 1 ? "上海" : "深圳");
            }
        };
        listView.setAdapter(lockAdapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    /**
     * Reads both config sections into key lists and sets the header labels; each cN entry is comma
     * separated, token 1 being the label and token 3 a colon-separated field spec whose first
     * number is the record field key.
     */
    private void initStatusBar() {
        iniFile = app.getTradeCfg();
        lockFieldKeys.clear();
        fieldLabels.clear();
        unlockFieldKeys.clear();
        currentFieldKeys.clear();
        StringBuilder builder = new StringBuilder();
        // cn gives the number of c1..cN entries; a missing section yields 0 and empty lists.
        int count = iniFile.getInt("opt_锁定", "cn", 0);
        for (int i = 0; i < count; i++) {
            String s = iniFile.getString("opt_锁定", "c" + (i + 1), "");
            String value = StringUtils.extractToken(s, 1, ',');
            String fieldNum = StringUtils.extractToken(s, 3, ',');
            int filedKey = StringUtils.parseIntAtIndex(fieldNum, 1, ':');
            DebugLog.logInfo(TAG, "245->label:" + value + ",filedKey:" + filedKey);
            lockFieldKeys.add(filedKey);
            // Only the first two labels are joined: labels A, B, C, D, E give fieldLabels "A/B",
            // "C", "D", "E", while all five keys go to lockFieldKeys.
            if (i == 0) {
                builder.append(value);
                builder.append("/");
            } else {
                builder.append(value);
                String filedValue = builder.toString();
                fieldLabels.add(filedValue);
                builder.delete(0, builder.length());
            }
        }

        // opt_锁定2 supplies only field keys for unlock replies; its labels are logged but never
        // shown.
        int count2 = iniFile.getInt("opt_锁定2", "cn", 0);
        for (int i = 0; i < count2; i++) {
            String s = iniFile.getString("opt_锁定2", "c" + (i + 1), "");
            String value = StringUtils.extractToken(s, 1, ',');
            String fieldNum = StringUtils.extractToken(s, 3, ',');
            int filedKey = StringUtils.parseIntAtIndex(fieldNum, 1, ':');
            DebugLog.logInfo(TAG, "228->label:" + value + ",filedKey:" + filedKey);
            unlockFieldKeys.add(filedKey);
        }

        // fieldLabels must have at least as many entries as fieldViews (four), which takes five or
        // more opt_锁定 entries.
        for (int i = 0; i < fieldViews.size(); i++) {
            fieldViews.get(i).setText(fieldLabels.get(i));
        }
    }

    /**
     * Copies the selected row into the inputs; it waits until quotes have filled stockList, since
     * the name shown comes from there.
     */
    private void fillSelectedLock() {
        if (selectedLock == null) {
            return;
        }
        if (stockList.size() <= 0) {
            return;
        }
        // Turns off the next codeWatcher lookup so the programmatic setText below does not start a
        // code query that would replace selectedLock.
        textWatchEnabled = false;
        codeInput.setText(selectedLock.zqdm);
        if (!TextUtils.isEmpty(selectedLock.zqdm)) {
            codeInput.setSelection(selectedLock.zqdm.length());
        }
        // Name comes from the first stockList entry with the same code; if none matches, nameView
        // keeps its old text.
        for (int i = 0; i < stockList.size(); i++) {
            if (stockList.get(i).zqdm.equals(selectedLock.zqdm)) {
                nameView.setText(stockList.get(i).zqmc);
                break;
            }
        }
        /** 如果是锁定  否则解锁 */
        availableCountView.setText("" + (lockMode ?  selectedLock.canlockNum : selectedLock.lockedNum));
        // Quantity always restarts at 0 after a count refresh, so a typed amount is lost whenever
        // the 215 reply arrives.
        quantityInput.setText("0");
        quantityInput.setSelection(quantityInput.getText().toString().trim().length());
        quantityInput.setFocusable(true);
        quantityInput.setFocusableInTouchMode(true);
        quantityInput.requestFocus();
    }

    /**
     * Asks the trade connection for the lockable or unlockable count of selectedLock; the reply
     * arrives in onMessage as arg1 215.
     */
    private void queryTransferNum() {
        if (selectedLock == null) {
            return;
        }
        app.mTradeqqNet.setMainHandler(handler);
        QueryTransferNumBean bean = new QueryTransferNumBean();
        bean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        bean.market = selectedLock.market;
        // An empty shareholder account in the row falls back to the account the login holds for
        // that market.
        bean.gdzh = TextUtils.isEmpty(selectedLock.gdzh) ? app.qqAccountInfo.getAccount(selectedLock.market) : selectedLock.gdzh;
        bean.zqdm = selectedLock.zqdm;
        // mmlb follows the current tab: 43 while locking, 44 while unlocking, the same codes
        // submitEntrust uses.
        bean.mmlb = lockMode ? 43 : 44;
        app.mTradeqqNet.sendTransferNum215(bean);
    }

    /**
     * Sends the request named by func1 in opt_锁定2; onMessage calls it as the fallback when the
     * opt_锁定 list comes back empty or fails.
     */
    private void queryLockFunction() {
        app.mTradeqqNet.setMainHandler(handler);
        String func1 = iniFile.getString("opt_锁定2", "func1", "");
        funcCode = StringUtils.parseIntAtIndex(func1, 1, ',');
        funcSub = StringUtils.parseIntAtIndex(func1, 2, ',');
        // func1 "a,b" gives funcCode a and funcSub b; function 146 alone goes through the
        // alternate sender, and replies reach onMessage under arg2 146 or 16.
        if (funcCode != 146) {
            RequestBuilder.sendEmptyRequest(app.mTradeqqNet, funcCode, funcSub);
        } else {
            RequestBuilder.sendEmptyAltRequest(app.mTradeqqNet, funcCode, funcSub);
        }
    }

    /**
     * Same as queryLockFunction but reads func1 from opt_锁定; this is the request every refresh
     * starts with.
     */
    private void queryUnlockFunction() {
        app.mTradeqqNet.setMainHandler(handler);
        String func1 = iniFile.getString("opt_锁定", "func1", "");
        funcCode = StringUtils.parseIntAtIndex(func1, 1, ',');
        funcSub = StringUtils.parseIntAtIndex(func1, 2, ',');
        if (funcCode != 146) {
            RequestBuilder.sendEmptyRequest(app.mTradeqqNet, funcCode, funcSub);
        } else {
            RequestBuilder.sendEmptyAltRequest(app.mTradeqqNet, funcCode, funcSub);
        }
    }

    /**
     * Switching tabs flips lockMode and labels, re-queries the count for the current row under the
     * new mmlb, and reloads the list.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if(checkedId == R.id.rbtn_1){ //锁定
            lockMode = true;
            canLockLabel.setText("可锁数量");
            lockedLabel.setText("锁定数量");
            performButton.setText("锁定");
        }else { //解锁
            lockMode = false;
            canLockLabel.setText("可解数量");
            lockedLabel.setText("解锁数量");
            performButton.setText("解锁");
        }
        queryTransferNum();
        queryUnlockFunction();
    }

    /**
     * Handles the action button, back, refresh and the two quantity step buttons.
     */
    @Override
    public void onClick(View v) {
        int resId = v.getId();
        if(resId == R.id.btn_perform) { // 锁定 / 解锁
            String quantity = quantityInput.getText().toString().trim();
            if (TextUtils.isEmpty(quantity)) {
                showToastMessage(lockMode ? "请输入锁定量" : "请输入解锁量");
                return;
            } else if (quantity.startsWith("0")) {
                showToastMessage("请输入正确的数字");
                return;
            }

            // Values beyond int range, e.g. "3000000000", throw and show the too-large toast
            // instead of reaching the confirm step.
            try {
                if (Integer.parseInt(quantity) == 0) {
                    showToastMessage(lockMode ? "锁定数量不能为0" : "解锁数量不能为0");
                    return;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                showToastMessage("输入数值大于最大值");
                return;
            }
            showOrderConfirm(lockMode, quantity);
        } else if (resId == R.id.tv_back) { // back
            finish();
        } else if (resId == R.id.iv_refresh) { // 刷新
            // Refresh needs a trade login; the spin started below is cleared when a list reply or
            // a 245 error reaches onMessage.
            if(!app.isTradeLogin){
                return;
            }
            Animation rotate = AnimationUtils.loadAnimation(this, R.anim.refresh);
            LinearInterpolator lin = new LinearInterpolator();
            rotate.setInterpolator(lin);
            if (rotate != null) {
                refreshIcon.startAnimation(rotate);
            }
            queryTransferNum();
            queryUnlockFunction();
        } else if (resId == R.id.btn_sub_delete) { // 数量减10000
            if (TextUtils.isEmpty(quantityInput.getText().toString().trim())) {
                return;
            }
            if (quantityInput.getText().toString().trim().length() > 0 && selectedLock != null) {
                try {
                    // Steps down by 10000 and clamps at zero: 2500 becomes -7500 and then 0.
                    int quantity = Integer.parseInt(quantityInput.getText().toString().trim()) - 10000;
                    quantity = quantity <= 0 ? 0 : quantity;
                    quantityInput.setText("" + quantity);
                    quantityInput.setSelection(quantityInput.getText().toString().trim().length());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    showToastMessage("输入数值大于最大值");
                }
            }
        } else if (resId == R.id.btn_sub_add) { // 数量加10000
            if (TextUtils.isEmpty(quantityInput.getText().toString().trim())) {
                return;
            }
            if (quantityInput.getText().toString().trim().length() > 0 && selectedLock != null) {
                try {
                    int quantity = Integer.parseInt(quantityInput.getText().toString().trim()) + 10000;

                    // Caps at the count for the current mode: input 5000 with max 12000 gives
                    // 15000, clamped to 12000; a null or non-numeric max throws and shows the
                    // toast.
                    int max = Integer.parseInt(lockMode ?  selectedLock.canlockNum : selectedLock.lockedNum);
                    quantity = quantity >= max ? max : quantity;

                    quantityInput.setText("" + quantity);
                    quantityInput.setSelection(quantityInput.getText().toString().trim().length());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    showToastMessage("输入数值大于最大值");
                }
            }
        }
    }

    /**
     * Detaching both handlers stops replies from reaching this activity while it is not in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        app.mHqNet.setHandler(null);
        app.mTradeqqNet.setMainHandler(null);

        unregisterEventBus();
    }

    @Override
    protected void initView() {

    }

    /**
     * initStatusBar must run before the first tab is checked and the adapter is built, since both
     * rely on the keys and labels it loads.
     */
    @Override
    protected void initListener() {
        titleView.setText("锁定解锁");

        refreshIcon.setVisibility(View.VISIBLE);

        initStatusBar();
        // Checking the first radio button starts the first list query through onCheckedChanged
        // when the listener is already attached.
        View childAt = tabGroup.getChildAt(0);
        if(childAt instanceof RadioButton){
            ((RadioButton)childAt).setChecked(true);
        }
        initScreenMetrics();
        // Starts empty so fillSelectedLock returns early until quotes arrive.
        stockList = new ArrayList<>();
    }

    @Override
    protected void initParams() {
        tabGroup = findViewById(R.id.rg_tab);
        titleView = findViewById(R.id.tv_title);
        performButton = findViewById(R.id.btn_perform);
        listView = findViewById(R.id.listview);
        refreshIcon = findViewById(R.id.iv_refresh);
        subDeleteButton = findViewById(R.id.btn_sub_delete);
        subAddButton = findViewById(R.id.btn_sub_add);
        
        codeInput = findViewById(R.id.et_zqdm);
        nameView = findViewById(R.id.et_zqmc);
        availableCountView = findViewById(R.id.et_kssl);
        quantityInput = findViewById(R.id.et_sdsl);
        canLockLabel = findViewById(R.id.tv_kssl);
        lockedLabel = findViewById(R.id.tv_sdsl);

        // Order here must match the label order fieldLabels is built in.
        fieldViews.add((TextView) findViewById(R.id.tv_filed1));
        fieldViews.add((TextView) findViewById(R.id.tv_filed2));
        fieldViews.add((TextView) findViewById(R.id.tv_filed3));
        fieldViews.add((TextView) findViewById(R.id.tv_filed4));
    }

    /** 所有事件的绑定 */
    @Override
    protected void initOther() {
        // Attaches the radio listener that onCheckedChanged relies on and the code watcher that
        // starts code lookups.
        tabGroup.setOnCheckedChangeListener(this);
        performButton.setOnClickListener(this);
        findViewById(R.id.tv_back).setOnClickListener(this);
        refreshIcon.setOnClickListener(this);
        subDeleteButton.setOnClickListener(this);
        subAddButton.setOnClickListener(this);
        codeInput.addTextChangedListener(codeWatcher);
    }

    /**
     * Only sets the layout; views are looked up in initParams.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_lockunlock);
    }

    /**
     * Rebuilds lockList from an unlock-style result and switches the row columns to
     * unlockFieldKeys. Table and plain replies store code, name and market under different field
     * ids.
     */
    private void populateUnlocks(RecordSource queryResult) {
        lockList.clear();
        currentFieldKeys.clear();
        // Rows are drawn from currentFieldKeys, so switching it here makes the adapter show the
        // unlock columns.
        currentFieldKeys.addAll(unlockFieldKeys);
        int size = queryResult.getCount();
        // Local list of code and market pairs for the quote request; it shadows the stockList
        // field, which only the quote reply fills.
        List<StockInfo> stockList = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            // Called with the row index before the reads for that row, which take no index
            // themselves.
            queryResult.getNumber(i);
            CoveredEnableLock entity = new CoveredEnableLock();

            if (queryResult instanceof RecordSet) {
                entity.zqmc = queryResult.getText(184);
                entity.zqdm = queryResult.getText(183);
                entity.market = queryResult.getLength(22);
            } else {
                entity.zqmc = queryResult.getText(21);
                entity.zqdm = queryResult.getText(20);
                entity.market = queryResult.getLength(7);
            }
            for (Integer key : unlockFieldKeys) {
                String text = queryResult.getText(key);
                // Values are stored trimmed under their field key, the form convert reads back.
                entity.reponseValues.put(key, text.trim());
            }
            /** 股东账号 */
            entity.gdzh = queryResult.getText(5);
            // Field 5 holds the shareholder account; an empty value is later replaced by the
            // login's account for the market.
            lockList.add(entity);

            StockInfo stock = new StockInfo();
            stock.zqdm = entity.zqdm;
            stock.market = (byte) entity.market;
            stockList.add(stock);
        }
        // Row names may still be empty here; the quote reply fills them in applyStockNames.
        queryStockQuotes(stockList);
    }

    /**
     * Matches quote results to lockList by position, so the reply must come in request order and
     * hold no more entries than lockList.
     */
    private void applyStockNames(List<StockInfo> stockInfos) {
        if (stockInfos == null) {
            return;
        }
        if(stockInfos.size() < 0) {
            return;
        }
        int i = 0;
        for (StockInfo info : stockInfos) {
            // Only empty names are filled; the name is also stored under key 21 so a column keyed
            // 21 shows it.
            if (TextUtils.isEmpty(lockList.get(i).zqmc)) {
                lockList.get(i).zqmc = info.zqmc;
                lockList.get(i).reponseValues.put(21, info.zqmc);
            }

            // On the first quote reply, row one becomes the selection and its count is requested.
            if (i == 0 && firstLoad) {
                selectedLock = lockList.get(i);
                firstLoad = false;
                queryTransferNum();
            }
            i++;
        }
        // Pushes the updated list to the adapter so new names show.
        lockAdapter.setData(lockList);
    }

    /**
     * Attaches the handler to the quote connection and requests fields 9, 10 and 30 for each code
     * and market pair.
     */
    private void queryStockQuotes(List<StockInfo> stockList) {
        app.mHqNet.setHandler(handler);
        List<Integer> fieldList = new ArrayList<>();
        fieldList.add(9);
        fieldList.add(10);
        fieldList.add(30);
        QuoteRequests.requestStockList(app.mHqNet, stockList, fieldList);
    }

    /**
     * Sends the lock or unlock order for selectedLock with the confirmed quantity; the reply comes
     * back as arg1 216.
     */
    private void submitEntrust(String quantity) {
        if (selectedLock == null)
            return;

        app.mTradeqqNet.setMainHandler(handler);
        CoveredEntrust entrust = new CoveredEntrust();

        entrust.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        entrust.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        entrust.market = selectedLock.market;
        entrust.gdzh = TextUtils.isEmpty(selectedLock.gdzh) ? app.qqAccountInfo.getAccount(selectedLock.market) : selectedLock.gdzh;
        entrust.zqdm = selectedLock.zqdm;
        entrust.mmlb = lockMode ? 43 : 44;
        entrust.wtsl = quantity;
        // The password is masked in the log line.
        DebugLog.logDebug(TAG, "zjzh:" + entrust.zjzh + " pwd:******" + "market:" + entrust.market + " gdzh:" +
                             entrust.gdzh + " zqdm:" + entrust.zqdm + " mmlb" + entrust.mmlb + " wtsl:" + entrust.wtsl);
        app.mTradeqqNet.sendCoveredEntrust216(entrust);
    }

    /**
     * Looks up a code once six characters are typed; any other length clears the name and zeroes
     * both counts.
     */
    private TextWatcher codeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            DebugLog.logDebug(TAG, "onTextChanged s--->" + s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {
            // A change made while the flag is false, such as fillSelectedLock's setText, is
            // skipped and the flag is re-armed below.
            if (textWatchEnabled) {
                if (s.toString().length() == 6) {
                	// Set before the lookup; its reply is handled as arg1 11 below.
                	QlMobileApp.queryCodeType = 2;
                    app.mHqNet.setHandler(handler);
                    QuoteRequests.requestCodeMarket(app.mHqNet, s.toString(), Constants.DEFAULT_HQ_PAGE);
                } else {
                    nameView.setText("");
                    availableCountView.setText("0");
                    quantityInput.setText("0");
                }
            }
            textWatchEnabled = true;
        }
    };

    /**
     * Handles replies from both connections: what 100 carries results, told apart by arg1 and
     * arg2, and what 102 handles a failure of the arg1 245 request.
     */
    @Override
    public void onMessage(Message msg) {
        DebugLog.logInfo(TAG,"what:" + msg.what + " arg1:" + msg.arg1 );
        switch (msg.what) {
            case 100:
                // Lock list reply: arg2 146 with arg1 245, or arg2 16 with arg1 57.
                if (msg.arg2 == 146 && msg.arg1 == 245 ||
                    msg.arg2 == 16 && msg.arg1 == 57) {
                    RecordSource data = null;
                    if (msg.obj instanceof RecordSet)
                        data = (RecordSet) msg.obj;
                    else if (msg.obj instanceof RecordSource)
                        data = (RecordSource) msg.obj;
                    // An empty list falls back to the opt_锁定2 request, leaving the refresh spin
                    // running until that reply.
                    if (data.getCount() == 0) {
                        queryLockFunction();
                    } else {
                        populateLocks(data);
                        refreshIcon.clearAnimation();
                    }
                } else if (msg.arg1 == 216) { // 委托返回
                    if (msg.obj instanceof RecordSet) {
                        String orderId = ((RecordSet) msg.obj).getText(24);
                        Toast.makeText(appContext, "委托成功！委托编号：" + orderId, Toast.LENGTH_LONG).show();
                        // Waits one second after a successful order before reloading the count and
                        // list.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                queryTransferNum();
                                queryUnlockFunction();
                            }
                        }, 1000);
                    }
                } else if (msg.arg1 == 215) { // 可锁 / 可解数量返回
                    if (msg.obj instanceof RecordSet) {
                        // Field 22 holds the count; empty becomes "0" and decimals are cut, e.g.
                        // "1500.00" gives "1500".
                        String canLock = ((RecordSet) msg.obj).getText(22);
                        if(TextUtils.isEmpty(canLock)){
                            canLock = "0";
                        }
                        if(canLock.indexOf(".") != -1){
                            canLock = canLock.substring(0, canLock.indexOf("."));
                        }
                        if (selectedLock == null) {
                            break;
                        }
                        if (lockMode) {
                            // A reply that arrives after the code lookup cleared selectedLock is
                            // ignored above.
                            selectedLock.canlockNum = canLock;
                        } else {
                            selectedLock.lockedNum = canLock;
                        }
                        fillSelectedLock();
                    }
                } else if (msg.arg1 == 228 && msg.arg2 == 146 ||
                        msg.arg1 == 17 && msg.arg2 == 16) {
                    // Unlock list reply: arg1 228 with arg2 146, or arg1 17 with arg2 16.
                    RecordSource data = null;
                    if (msg.obj instanceof RecordSet)
                        data = (RecordSet) msg.obj;
                    else if (msg.obj instanceof RecordSource)
                        data = (RecordSource) msg.obj;
                    populateUnlocks(data);
                    refreshIcon.clearAnimation();
                } else if (msg.arg1 == 36) {
                    // Replaces the shared stockList in place so fillSelectedLock sees the new
                    // names.
                    stockList.clear();
                    stockList.addAll((List<StockInfo>) msg.obj);
                    applyStockNames(stockList);
                } else if (msg.arg1 == 11) {
                    if(msg.obj instanceof StockListData){
                        StockListData data = (StockListData)msg.obj;
                        List<StockInfo> list  = data.mStockInfos;
                        if(list != null && list.size() > 0){
                            StockInfo info = list.get(0);
                            boolean  isSame = false;
                            // A looked-up code that is already in the list becomes the selection
                            // and its count is requested.
                            for (CoveredEnableLock lock : lockList){
                                if(TextUtils.equals(info.zqdm,lock.zqdm)){
                                    isSame = true;
                                    selectedLock = lock;
                                    queryTransferNum();
                                    break;
                                }
                            }
                            // A code not in the list clears the selection, so action and step
                            // buttons do nothing until a listed row is chosen.
                            if(!isSame){
                                selectedLock = null;
                                nameView.setText(info.zqmc);
                                availableCountView.setText("0");
                                quantityInput.setText("0");
                            }
                        }
                    }
                }
                break;

            case 102:
                // A failed 245 request stops the spin and tries the opt_锁定2 request instead.
                if (msg.arg1 == 245) {
                    refreshIcon.clearAnimation();
                    queryLockFunction();
                }
                break;
        }
    }

    /**
     * Builds the confirmation lines for the selected row and submits either after confirmation or
     * at once when the is_order_confirm setting is off.
     */
    private void showOrderConfirm(boolean lock, final String quantity) {
        ArrayList<String> contents = new ArrayList<>();
        Bundle args = new Bundle();
        String title = "";
        String name = "";
        if (lock) {
            title = "锁定";
            name = "操作类别:锁定";
        } else {
            title = "解锁";
            name = "操作类别:解锁";
        }

        // No dialog and no order without a selected row.
        if (selectedLock == null)
            return;

        args.putString("order_name", title);
        contents.add("资金账号：" + app.qqAccountInfo.mBasicInfo.ZJZH);
        contents.add("股东账号：" + (TextUtils.isEmpty(selectedLock.gdzh) ? app.qqAccountInfo.getAccount(selectedLock.market) : selectedLock.gdzh));
        contents.add("证券代码：" + selectedLock.zqdm + " (" + selectedLock.zqmc + ")");
        contents.add(name);
        contents.add("委托数量：" + quantity);
        args.putStringArrayList("order_content", contents);

        OrderConfirmDialog fragment = OrderConfirmDialog.newInstance(args);
        fragment.setConfirmListener(new OrderConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                submitEntrust(quantity);
            }
        });

        // 检查是否需要开启委托确认
        if (app.spUtils.getBoolean("is_order_confirm", true)) {
            fragment.show(getSupportFragmentManager(), "orderConfirmDialog");
        } else {
            submitEntrust(quantity);
        }

    }


    /**
     * Same as populateUnlocks but switches the row columns to lockFieldKeys and stores those
     * fields.
     */
    private void populateLocks(RecordSource queryResult) {
        lockList.clear();
        currentFieldKeys.clear();
        // Row views read currentFieldKeys by index, so it must be replaced before setData redraws.
        currentFieldKeys.addAll(lockFieldKeys);
        int size = queryResult.getCount();
        List<StockInfo> stockList = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            queryResult.getNumber(i);
            CoveredEnableLock entity = new CoveredEnableLock();

            if (queryResult instanceof RecordSet) {
                entity.zqmc = queryResult.getText(184);
                entity.zqdm = queryResult.getText(183);
                entity.market = queryResult.getLength(22);
            } else {
                entity.zqmc = queryResult.getText(21);
                entity.zqdm = queryResult.getText(20);
                entity.market = queryResult.getLength(7);
            }
            // Each configured key is read even if only the first four are shown.
            for (Integer key : lockFieldKeys) {
                String text = queryResult.getText(key);
                entity.reponseValues.put(key, text.trim());
            }
            /** 股东账号 */
            entity.gdzh = queryResult.getText(5);
            lockList.add(entity);

            StockInfo stock = new StockInfo();
            stock.zqdm = entity.zqdm;
            stock.market = (byte) entity.market;
            stockList.add(stock);
        }
        queryStockQuotes(stockList);
    }


    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageParams msg) {

    }
}
