/*
 * Shows a read-only list of records whose columns come from the "opt_行权被指派" section of the trade
 * config. initAdapter builds the header through initColumns and then calls initBase, which sends
 * the request on the trade connection with this fragment's handler. handleResultMessage passes a
 * reply to fillOrders only when what is 100, arg1 is 50 and arg2 is 16. fillOrders turns each row
 * into an OrderQueryInfo, and bindItem draws one cell per key in selectedPositions.
 */
package app.norvoza;

import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import trade.protocol.RecordSet;

import com.datong.fz.R;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.base.BaseOrderQueryFragment;
import com.sellalia.common.bean.OrderQueryInfo;
import com.sellalia.common.bean.TradeBaseBean;
import com.sellalia.common.view.LinkageHScrollView;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.StringUtils;

public class OrderQueryFragment3 extends BaseOrderQueryFragment {

    private static final String TAG = OrderQueryFragment3.class.getSimpleName();

    /**
     * Field key of the first configured column. Its value becomes hyName for each row.
     */
    private int nameColumnKey;

    @Override
    public void handleResultMessage(Message msg) {
        super.handleResultMessage(msg);
        DebugLog.logInfo(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        // The list is made visible for every message, before its type is checked.
        listView.setVisibility(View.VISIBLE);
        switch (msg.what) {
            case 100:
                if (msg.arg1 == 50 && msg.arg2 == 16) {
                    if (msg.obj instanceof RecordSet) {
                        RecordSet recordSet = (RecordSet) msg.obj;
                        fillOrders(recordSet);
                    }
                }
                break;
            default:
                // Any message type other than 100 shows the empty state only when orderList holds
                // nothing.
                showState(false, orderList.isEmpty() || orderList == null);
                break;
        }
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Re-sends the request whenever the fragment becomes visible again.
        if (!hidden) {
            initBase();
        }
    }

    @Override
    public void initAdapter() {
        super.initAdapter();
        // Columns must be set before initBase, so the reply is read with the configured keys.
        initColumns();
        initBase();
    }

    @SuppressWarnings("all")
    private void initColumns() {
        iniFile = app.getTradeCfg();
        int columnCount = iniFile.getInt("opt_行权被指派", "cn", 0);
        for (int i = 0; i < columnCount; i++) {
            String indexString = "c" + (i + 1);
            String columnValue = iniFile.getValue("opt_行权被指派", indexString, "");
            String nameString = StringUtils.extractToken(columnValue, 1, ',');   //名字
            String keyIndexString = StringUtils.extractToken(columnValue, 3, ',');
            int filedKey = StringUtils.parseIntAtIndex(keyIndexString, 1, ':');
            DebugLog.logInfo(TAG, "filedKey:" + filedKey);
            // The first column fills the fixed tv_name header. Each later column adds a header
            // cell one fifth of the screen wide and appends its key to selectedPositions in
            // display order.
            if (i != 0) {
                TextView textView = new TextView(context);
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(screenWidth / 5, LinearLayout.LayoutParams.MATCH_PARENT);
                textView.setLayoutParams(textParams);
                textView.setGravity(Gravity.CENTER);
                textView.setText(nameString);
                textView.setTextColor(getResources().getColor(R.color.text_gray));
                textView.setTextSize(14);
                llGroup.addView(textView);
                selectedPositions.add(filedKey);
            } else {
                nameColumnKey = filedKey;
                tvName.setText(nameString);
            }
        }
    }

    /**
     * Registers this fragment's handler on the trade connection before sending, so the reply
     * arrives in handleResultMessage.
     */
    public void initBase() {
        app.mTradeqqNet.setHandler(handler);
        TradeBaseBean baseBean = new TradeBaseBean();
        baseBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        baseBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        app.mTradeqqNet.requestPasswordCheckBz50(baseBean);
    }

    @Override
    public void bindItem(ViewHolder holder, OrderQueryInfo item) {
        LinearLayout layout = holder.getView(R.id.ll_group);
        // Views are reused across binds, so old cells are removed before one cell per selected key
        // is added. Otherwise cells would pile up.
        layout.removeAllViews();
        addScrollView((LinkageHScrollView) holder.getView(R.id.lhsv));
        int columnCount = selectedPositions.size();
        for (int i = 0; i < columnCount; i++) {
            TextView textView = new TextView(context);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(screenWidth / 5, LinearLayout.LayoutParams.WRAP_CONTENT);
            textView.setLayoutParams(textParams);
            textView.setGravity(Gravity.CENTER);
            int color = context.getResources().getColor(R.color.ql_text_main);
            int selectKey = selectedPositions.get(i);
            textView.setTextColor(color);
            textView.setText(item.FiledList.get(selectKey));
            layout.addView(textView);
        }
    }

    @SuppressWarnings("all")
    private void fillOrders(RecordSet recordSet) {
        // A fragment without an activity drops the reply and leaves the list unchanged.
        if (getActivity() == null) {
            return;
        }
        orderList.clear();
        int count = recordSet.getCount();
        for (int i = 0; i < count; i++) {
            // getText reads the current row, so moveTo must come first.
            recordSet.moveTo(i);
            OrderQueryInfo orderQueryInfo = new OrderQueryInfo();
            orderQueryInfo.hyName = recordSet.getText(nameColumnKey).trim();
            orderQueryInfo.hydm = recordSet.getText(736).trim();

            orderQueryInfo.FiledList.clear();
            for (int j : selectedPositions) {
                orderQueryInfo.FiledList.put(j, recordSet.getText(j).trim());
            }

            orderList.add(orderQueryInfo);
        }
        adapter.setData(orderList);
        if (orderList == null || orderList.size() == 0) {
            showState(false, true);
        } else {
            showState(false, false);
        }
    }
}
