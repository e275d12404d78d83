/*
 * Queries the account's settings records over the shared trade connection, shows each record as a
 * row whose columns come from the trade config, and lets the user select a row or delete one.
 * Startup runs from initAdapter: initTabs builds the columns, loadSettingWays reads the setting
 * ways, and initBase sends the query. Replies arrive in handleResultMessage, and a matching record
 * set is rebuilt into orders by loadOrders. Tapping a row's icon opens a confirmation dialog, and
 * confirming sends a request with controlSwitch 0 built from that row. The selected row is also
 * pushed to a static listener that every instance shares.
 */
package app.norvoza;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.base.BaseQueryFragment;
import com.sellalia.common.bean.AutoRightBean;
import com.sellalia.common.bean.AutoRightQueryBean;
import com.sellalia.common.bean.OrderQueryInfo;
import com.sellalia.common.view.OrderConfirmDialog;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import trade.protocol.RecordSet;

public class AutoRightFragment extends BaseQueryFragment {

    private static final String TAG = AutoRightFragment.class.getSimpleName();

    /**
     * Rows in record-set order. Positions in this list are the indexes used by selectedIndex, the
     * click listeners and the confirm listener.
     */
    public List<OrderQueryInfo> orders = new ArrayList<>();

    /**
     * Position of the highlighted row, or -1 when none is selected. loadOrders resets it on every
     * reload.
     */
    public int selectedIndex = -1;

    /**
     * Setting-way names keyed by their numeric code. SparseArray keeps keys in ascending order, so
     * index 0 always holds the entry with the smallest code.
     */
    private SparseArray<String> settingWays = new SparseArray<>();

    /**
     * Static, so it is shared by all instances. Each call to newInstance replaces it.
     */
    private static BaseFragment listener;

    /**
     * Stores the listener in the static field before the fragment is created, so a later call
     * changes the listener for fragments created earlier as well.
     */
    public static AutoRightFragment newInstance(BaseFragment listener) {
        AutoRightFragment.listener = listener;
        return new AutoRightFragment();
    }

    /**
     * Builds the confirmation lines from the row at index plus the account's fund account. Any
     * exception, such as a stale index, is only logged and no dialog is shown.
     */
    private void showDeleteConfirm(int index){
        try {
            OrderQueryInfo order = orders.get(index);
            ArrayList<String> contents = new ArrayList<>();
            Bundle bundle = new Bundle();
            contents.add("资金账号：" + app.qqAccountInfo.mBasicInfo.ZJZH);
            contents.add("股东账号：" + order.gdzh);
            contents.add("市场类别：" + (order.market == 1 ? "上海期权" : "深圳期权"));
            // valueAt(0) is the name of the lowest-keyed setting way, the same entry that
            // submitAutoRight sends through keyAt(0).
            contents.add("设置方式：" + settingWays.valueAt(0));
            contents.add("策略类别：" + order.clTypeName);
            contents.add("策略值：" + order.clValue);
            contents.add("合约代码：" + (TextUtils.equals(order.hyName, "全部") ? "全部" : order.hydm + "(" + order.hyName + ")"));
            contents.add("操作类别：删除设置");
            bundle.putStringArrayList("order_content", contents);
            OrderConfirmDialog confirmDialog = OrderConfirmDialog.newInstance(bundle);
            // The dialog keeps the index rather than the row, so it refers to whatever row sits at
            // that position when the user confirms.
            confirmDialog.setConfirmListener(new AutoRightConfirmListener(index));
            confirmDialog.show(getFragmentManager(), "orderConfirmDialog");
        }catch (Exception e){
            DebugLog.logInfo(TAG, e.toString());
        }
    }
    /**
     * Captures a row position at bind time and opens the delete confirmation for it.
     */
    private class OrderItemClickListener implements View.OnClickListener{

        private int index;

        private OrderItemClickListener(int index) {
            this.index = index;
        }
        @Override
        public void onClick(View view) {
            showDeleteConfirm(index);
        }
    }
    /**
     * Moves the highlight to row i and gives that row to the listener when the listener is a
     * NorvoZaFragment.
     */
    @Override
    protected void onColumnClick(int i) {
        super.onColumnClick(i);
        // Clicking the row that is already selected does nothing, so the listener is not notified
        // twice.
        if (selectedIndex == i){
            return;
        }
        OrderQueryInfo order = orders.get(i);
        if (listener instanceof NorvoZaFragment){
            ((NorvoZaFragment) listener).setOrderInfo(order);
        }
        // The new flag is set before the old one is cleared. This order is safe because the i ==
        // selectedIndex case has already returned.
        orders.get(i).isSelected = true;
        if (selectedIndex != -1){
            orders.get(selectedIndex).isSelected = false;
        }
        adapter.setData(orders);
        selectedIndex = i;
    }

    /**
     * Sets a click listener on each row's right-hand icon.
     */
    @Override
    public void bindItem(ViewHolder holder, OrderQueryInfo item) {
        // The position is read when the row is bound, so the listener refers to the row that was
        // at that position then.
        holder.getView(R.id.iv_right).setOnClickListener(new OrderItemClickListener(holder.getPosition()));

    }

    /**
     * Reads cn column definitions from the trade config. Definition 1 sets the name header text
     * and sortType, the field used for the row name. Each later definition adds a header TextView
     * and appends its field key to columnIndexes in the same order. For example, cn = 4 gives the
     * name column plus three extra headers.
     */
    private void initTabs() {
        iniFile = app.getTradeCfg();
        int colNum = iniFile.getInt("opt_协议行权", "cn", 0);
        for (int i = 0; i < colNum; i++) {
            // The config keys are numbered from 1, so loop index i reads entry "c" + (i + 1).
            String text = iniFile.getValue("opt_协议行权", "c" + (i+1), "");
            String txt = StringUtils.extractToken(text, 1, ',');
            String value = StringUtils.extractToken(text, 3, ',');
            int key = StringUtils.parseIntAtIndex(value, 1, ':');
            DebugLog.logInfo(TAG, "filedKey:" + key);
            if (i != 0) {
                TextView txtView = new TextView(context);
                // Each extra header takes a quarter of the screen width.
                txtView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 4, ViewGroup.LayoutParams.MATCH_PARENT));
                txtView.setGravity(Gravity.CENTER);
                txtView.setText(txt);
                txtView.setTextColor(getResources().getColor(R.color.text_gray));
                txtView.setTextSize(14);
                groupLayout.addView(txtView);
                columnIndexes.add(key);
            } else {
                sortType = key;
                nameView.setText(txt);
            }
        }
    }

    /**
     * Fills settingWays from entries way1 to wayN of the szfs section. Reading stops at the first
     * empty entry. A key that cannot be parsed throws, the exception is logged, and entries read
     * before it are kept.
     */
    private void loadSettingWays() {
        try {
            IniFile iniFile = app.getTradMIniFile();
            int key_num = iniFile.getInt("szfs", "num", 0);
            for (int i = 0; i < key_num; i++) {
                String value = iniFile.getValue("szfs", "way" + (i + 1), "");
                if (!TextUtils.isEmpty(value) && value.length() > 0) {
                    String wayName = StringUtils.extractToken(value, 1, ',');
                    String key = StringUtils.extractToken(value, 2, ',');
                    // Putting a duplicate key replaces the earlier name.
                    settingWays.put(Integer.parseInt(key), wayName);
                }else {
                    break;
                }
            }

        } catch (Exception e) {
            DebugLog.logError(TAG, e.toString());
        }
    }

    /**
     * Sends the query again every time the fragment becomes visible.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden)
            initBase();
    }

    /**
     * Columns must be built before any reply arrives, because loadOrders reads sortType and
     * columnIndexes.
     */
    @Override
    public void initAdapter() {
        super.initAdapter();
        initTabs();
        loadSettingWays();
        initBase();
    }

    /**
     * Sends the list query for the current account with the shareholder account and contract code
     * empty and market 0.
     */
    public void initBase(){
        AutoRightQueryBean orderQueryBean = new AutoRightQueryBean();
        orderQueryBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        orderQueryBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        orderQueryBean.gdzh = "";// 股东账号
        orderQueryBean.hydm = "";// 合约代码
        orderQueryBean.market = 0;
        // The handler is set before sending so that the reply reaches this fragment's
        // handleResultMessage.
        app.mTradeqqNet.setHandler(handler);
        app.mTradeqqNet.sendAutoRightQuery(orderQueryBean);
    }

    /**
     * Handles three kinds of reply on the shared handler: a record set to load, a result for a 231
     * request, and a code 102 reply that clears the list.
     */
    @Override
    public void handleResultMessage(Message msg) {
        super.handleResultMessage(msg);
        DebugLog.logInfo(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        switch (msg.what) {
            case 100:
                // Only a reply with this what/arg1/arg2 combination carrying a RecordSet is
                // treated as the list result.
                if (msg.arg1 == 21 && msg.arg2 == 16) {
                    if (msg.obj instanceof RecordSet) {
                        RecordSet recordSet = (RecordSet) msg.obj;
                        loadOrders(recordSet);
                    }
                }
                // After a 231 request reply, field 19 of the first record is shown as a toast and
                // the list is queried again so the change is reflected.
                if (msg.arg1 == 231 && msg.obj instanceof RecordSet) {
                    RecordSet queryResult = (RecordSet) msg.obj;
                    queryResult.rewind();
                    showToast(queryResult.getText(19));
                    initBase();
                }
                break;
            // A 102 reply with the same arg1/arg2 as the list query empties the list shown on
            // screen.
            case 102:
                if (msg.arg1 == 21 && msg.arg2 == 16) {
                    orders.clear();
                    if (adapter != null) {
                        adapter.setData(orders);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds orders from the record set, one OrderQueryInfo per row. Values are read by fixed
     * field number, and the columns use the keys collected in initTabs.
     */
    private void loadOrders(RecordSet recordSet) {
        // Returns without changing anything if the fragment is no longer attached to an activity.
        if(getActivity() == null){
            return;
        }
        // The selection is reset because the old positions no longer match the rebuilt list.
        selectedIndex = -1;
        orders.clear();
        if (adapter != null) {
            adapter.clear();
        }
        int rows = recordSet.getCount();

        for (int i = 0; i < rows; i++) {
            recordSet.getNumber(i);
            OrderQueryInfo order = new OrderQueryInfo();
            order.hyName = recordSet.getText(sortType).trim();
            order.FiledList.clear();

            // One entry per configured column, keyed by field number, with surrounding whitespace
            // trimmed.
            for (Integer fieldKey : columnIndexes) {
                order.FiledList.put(fieldKey, recordSet.getText(fieldKey).trim());
            }
            order.wtNum = recordSet.getText(360);
            order.hydm = recordSet.getText(736);
            order.gdzh = recordSet.getText(190);
            // Numeric fields are read through getLength. showDeleteConfirm labels market 1 one way
            // and every other value the other way.
            order.market = recordSet.getLength(22);//市场类型
            order.zqdm = recordSet.getText(183);
            order.zqlb = recordSet.getLength(299);
            order.clType = recordSet.getLength(1796);// 策略类别
            order.clTypeName = recordSet.getText(1797);// 策略类别名称
            order.clValue = recordSet.getText(1798);// 策略值
            order.setWay = recordSet.getLength(1802);// 设置方式
            order.zqlbName = recordSet.getText(300);
            order.hyType = recordSet.getText(1704);// 合约类型编码
            order.hyTypeName = recordSet.getText(1705);// 合约类型
            orders.add(order);
        }
        // The first row is auto-selected only when the listener is an NorvoZaFragment;
        // otherwise the list is shown without a selection.
        if(orders.size()>0){
            if (listener instanceof NorvoZaFragment){
                ((NorvoZaFragment) listener).setOrderInfo(orders.get(0));
                orders.get(0).isSelected = true;
                selectedIndex = 0;
            }
        }
        // The adapter may still be null if a reply comes before initAdapter has run, in which case
        // the list is only stored.
        if (adapter != null) {
            adapter.setData(orders);
        }
    }

    /**
     * Builds the request from the row at index, the account credentials and the lowest-keyed
     * setting way, then sends it. Its reply comes back as arg1 231 in handleResultMessage.
     */
    private void submitAutoRight(int index){
        AutoRightBean autoRightBean = new AutoRightBean();
        autoRightBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        autoRightBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        autoRightBean.gdzh = orders.get(index).gdzh;// 股东账号
        autoRightBean.hydm = orders.get(index).hydm;// 合约代码
        autoRightBean.market = orders.get(index).market;
        autoRightBean.clType = orders.get(index).clType;
        autoRightBean.clValue = orders.get(index).clValue;
        // controlSwitch is sent as 0 on this request. The confirm dialog for this request is
        // labelled as deleting the setting.
        autoRightBean.controlSwitch = 0;
        autoRightBean.hyType = orders.get(index).hyType;// 合约类型
        // Uses keyAt(0), the smallest setting-way code, to match the name shown in the dialog.
        autoRightBean.settingWay = settingWays.keyAt(0);
        DebugLog.logDebug(TAG, "资金账号:" + autoRightBean.zjzh
                + " 交易密码:******"
                + " 股东账户:" + autoRightBean.gdzh
                + "  合约代码:" + autoRightBean.hydm
                + " 市场:" + autoRightBean.market
                + " 设置方式:" + autoRightBean.settingWay
                + " 合约类型:" + autoRightBean.hyType);
        app.mTradeqqNet.setHandler(handler);
        app.mTradeqqNet.sendAutoRight231(autoRightBean);
    }

    /**
     * Runs submitAutoRight for the captured row index when the user confirms the dialog.
     */
    private class AutoRightConfirmListener implements OrderConfirmDialog.ConfirmListener{

        private int index;

        private AutoRightConfirmListener(int index) {
            this.index = index;
        }

        @Override
        public void onConfirm() {
            submitAutoRight(index);
        }
    }
}
