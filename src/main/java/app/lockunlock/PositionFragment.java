/*
 * Shows the trading account's positions in a list under a four-field summary header, driven by a
 * PositionPresenter that reports back through the PositionView methods at the end of the class.
 * Tapping a row highlights it, posts it on the EventBus, stores it as encrypted JSON and sets the
 * right menu's favourite state. Each row's button opens an EntrustPopup: choice 0 shows a close
 * confirmation, and choice 1 shows a confirmation for a close followed by an open of the same
 * contract. Presenter replies reach showPositionCode and showPositionNotice, where pendingAction
 * and orderStep decide whether one result is shown at once or two are collected and shown
 * together. Positions are queried again on resume, when the fragment becomes visible, and after a
 * disconnect status event.
 */
package app.lockunlock;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.app.StatusEvent;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.PositionInfo;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.view.EntrustPopup;
import com.sellalia.common.view.OrderConfirmDialog;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.PreferenceHelper;

import app.trade.model.PositionItem;
import app.trade.presenter.PositionPresenter;
import app.trade.view.PositionView;

import cn.feng.skin.manager.ThemeManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PositionFragment extends BaseFragment implements PositionView {
    private static final String TAG = PositionFragment.class.getSimpleName();
    /**
     * Main text colour from the current theme, read in findViews and used for unselected row text.
     */
    private int textColor;

    /**
     * The four header views, filled in order by showPositionSummary, so a summary list must have
     * at most four entries or get(i) throws.
     */
    private List<TextView> fieldViews = new ArrayList<>();

    private ListView listView;
    protected RelativeLayout bufferLayout;

    /**
     * Adapter index of the highlighted row, or -1 when there is none.
     */
    private int selectedIndex = -1;

    private GenericListAdapter<PositionInfo> adapter = null;

    /**
     * Position whose row button was tapped last; both confirm builders, both reply handlers and
     * getSelectedPosition read it.
     */
    private PositionInfo selectedPosition = null;
    private String entrustPrice;

    /**
     * Popup choice in progress: -1 idle, 0 close only, 1 close then open.
     */
    private int pendingAction = -1;

    /**
     * Replies counted in a close-then-open flow: 0 before the first reply, 1 after it, and back to
     * 0 after the second.
     */
    private int orderStep = 0;

    /**
     * Reply lines from both steps of a close-then-open flow, shown in one dialog and then cleared.
     */
    private List<String> resultMessages = new ArrayList<>();

    /**
     * Created on first use and reused for every later row button tap.
     */
    private EntrustPopup menuDialog = null;

    /**
     * Maps each of the six row columns to an index into reponseValues; convert reads six entries,
     * so it must be filled before rows are drawn.
     */
    protected List<Integer> fieldIndexes = new ArrayList<>();

    private PositionPresenter presenter = null;


    @Override
    public void initAdapter() {
        // Every other presenter call in this class assumes this line has run.
        presenter = new PositionPresenter(this);
        presenter.queryPositionSummary();
        initListView();
    }

    @Override
    public void findViews() {
        textColor = ThemeManager.getInstance().getColor(R.color.ql_text_main);
        // The order these are added is the order showPositionSummary writes the summary strings.
        fieldViews.add((TextView) rootView.findViewById(R.id.tv_filed1));
        fieldViews.add((TextView) rootView.findViewById(R.id.tv_filed2));
        fieldViews.add((TextView) rootView.findViewById(R.id.tv_filed3));
        fieldViews.add((TextView) rootView.findViewById(R.id.tv_filed4));
        listView = rootView.findViewById(R.id.listview);
        bufferLayout = rootView.findViewById(R.id.rl_buffer);
        ProgressBar progressBar = rootView.findViewById(R.id.pb);
        TextView tvMsg = rootView.findViewById(R.id.tv_result);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_position;
    }

    @Override
    public void handleResultMessage(Message msg) {

    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            //重复点击
            if (selectedIndex == position) return;

            // Posted to EventBus subscribers with the code 1 alongside the tapped position.
            PositionInfo positionInfo = adapter.getItem(position);
            EventBus.getDefault().post(new PositionItem(1, positionInfo));

            ZxStockInfo zxStockInfo = new ZxStockInfo();
            zxStockInfo.name = positionInfo.hyName;
            // tradeMarket 1 maps to market 18; any other value maps to 19.
            zxStockInfo.market = (byte) (positionInfo.tradeMarket == 1 ? 18 : 19);
            zxStockInfo.zqdm = positionInfo.hydm;
            zxStockInfo.hytype = positionInfo.hyType;
            zxStockInfo.bdFlag = positionInfo.bdFlag;
            zxStockInfo.openType = positionInfo.type;
            // Stored encrypted as JSON under the key hyinfo.
            PreferenceHelper.getInstance(context).putEncryptedString("hyinfo", new Gson().toJson(zxStockInfo));

            //是否自选
            boolean isZxStock = false;
            // Linear scan of app.mZxStockInfos, matching on contract code; the result only drives
            // the favourite state below.
            for (ZxStockInfo zxStock : app.mZxStockInfos) {
                if (TextUtils.equals(zxStock.zqdm, positionInfo.hydm)) {
                    isZxStock = true;
                    break;
                }
            }
            // Only a SubMainActivity host with a rightMenuFragment is told the favourite state;
            // other hosts skip it.
            if (getActivity() instanceof SubMainActivity) {
                SubMainActivity mainActivity = (SubMainActivity) getActivity();
                if (mainActivity != null && mainActivity.rightMenuFragment != null) {
                    mainActivity.rightMenuFragment.setFavorite(isZxStock);
                }
            }

            positionInfo.isSelected = true;
            // Only one row is highlighted at a time. The old row is cleared by index, skipped
            // when a reload has left fewer rows than that index.
            if (selectedIndex != -1 && selectedIndex < adapter.getItems().size())
                adapter.getItem(selectedIndex).isSelected = false;
            // Example: tapping row 2 and then row 5 clears row 2's flag, sets row 5's, and the
            // redraw paints only row 5 as selected.
            selectedIndex = position;
            adapter.notifyDataSetChanged();
        }
    };

    private EntrustPopup.OnEntrustTypeListener menuItemListener = new EntrustPopup.OnEntrustTypeListener() {
        @Override
        public void onTypeSelected(int type) {
            // Set before dispatch so the reply handlers know which flow a reply belongs to; values
            // other than 0 and 1 only set this field.
            pendingAction = type;
            switch (type) {
                case 0:
                    showCloseOrderConfirm();
                    break;
                case 1:
                    initBase();
                    break;
            }
        }
    };

    /**
     * Builds a two-block confirmation, close then open, for the selected contract and quantity
     * kysl, and hands confirmation to openConfirmListener; it does nothing when no row button has
     * been tapped.
     */
    private void initBase() {
        if (selectedPosition == null) return;

        Bundle bundle = new Bundle();
        bundle.putString("order_name", "委托确认");

        ArrayList<String> list = new ArrayList<>();
        bundle.putStringArrayList("order_content", list);
        list.add("合约名称:" + selectedPosition.hyName);
        list.add("合约代码:" + selectedPosition.hydm);

        // Price fallback: buyPrice for type 0 or sellPrice for any other type, then nowPrice, then
        // zrjsjPrice, each used only when the one before is null or empty. Example: type 0, empty
        // buyPrice and nowPrice 3.2 gives 3.2.
        entrustPrice = selectedPosition.type == 0 ? selectedPosition.buyPrice : selectedPosition.sellPrice;
        if (TextUtils.isEmpty(entrustPrice))
            entrustPrice = selectedPosition.nowPrice;
        if (TextUtils.isEmpty(entrustPrice))
            entrustPrice = selectedPosition.zrjsjPrice;
        list.add("委托价格:" + entrustPrice);
        list.add("委托数量:" + selectedPosition.kysl);
        // Type 0 closes by selling; any other type closes by buying.
        list.add("交易类型:" + (selectedPosition.type == 0 ? "卖出平仓" : "买入平仓"));

        // The blank entry separates the close block from the open block in the dialog.
        list.add(" ");
        list.add("合约名称:" + selectedPosition.hyName);
        list.add("合约代码:" + selectedPosition.hydm);

        // Same fallback again, so both blocks show the same price and entrustPrice ends with that
        // value.
        entrustPrice = selectedPosition.type == 0 ? selectedPosition.buyPrice : selectedPosition.sellPrice;
        if (TextUtils.isEmpty(entrustPrice))
            entrustPrice = selectedPosition.nowPrice;
        if (TextUtils.isEmpty(entrustPrice))
            entrustPrice = selectedPosition.zrjsjPrice;
        list.add("委托价格:" + entrustPrice);
        list.add("委托数量:" + selectedPosition.kysl);
        // The open leg keeps the closing side: type 0 opens by selling, other types by buying.
        list.add("交易类型:" + (selectedPosition.type == 0 ? "卖出开仓" : "买入开仓"));

        OrderConfirmDialog dialog = OrderConfirmDialog.newInstance(bundle);
        dialog.setConfirmListener(openConfirmListener);
        dialog.show(getFragmentManager(), "orderConfirmDialog");
    }

    private OrderConfirmDialog.ConfirmListener closeConfirmListener = new OrderConfirmDialog.ConfirmListener() {
        @Override
        public void onConfirm() {
            // Confirming the close-only dialog starts this presenter query; replies then arrive
            // while pendingAction is 0.
            presenter.queryPositionsSimple();
        }
    };

    /**
     * Single-block version of initBase's close block, used for popup choice 0; it also does
     * nothing without a selected position.
     */
    private void showCloseOrderConfirm() {
        if (selectedPosition == null) return;

        Bundle bundle = new Bundle();
        bundle.putString("order_name", "委托确认");

        ArrayList<String> list = new ArrayList<>();
        bundle.putStringArrayList("order_content", list);
        list.add("合约名称:" + selectedPosition.hyName);
        list.add("合约代码:" + selectedPosition.hydm);

        entrustPrice = selectedPosition.type == 0 ? selectedPosition.buyPrice : selectedPosition.sellPrice;
        if (TextUtils.isEmpty(entrustPrice))
            entrustPrice = selectedPosition.nowPrice;
        if (TextUtils.isEmpty(entrustPrice))
            entrustPrice = selectedPosition.zrjsjPrice;
        list.add("委托价格:" + entrustPrice);
        list.add("委托数量:" + selectedPosition.kysl);
        list.add("交易类型:" + (selectedPosition.type == 0 ? "卖出平仓" : "买入平仓"));

        OrderConfirmDialog dialog = OrderConfirmDialog.newInstance(bundle);
        dialog.setConfirmListener(closeConfirmListener);
        dialog.show(getFragmentManager(), "orderConfirmDialog");

    }

    private OrderConfirmDialog.ConfirmListener openConfirmListener = new OrderConfirmDialog.ConfirmListener() {
        @Override
        public void onConfirm() {
            // Confirming the close-then-open dialog starts this query; replies then arrive while
            // pendingAction is 1.
            presenter.queryAllPositions();
        }
    };

    /**
     * Called once per reply in the close-then-open flow. The first reply moves orderStep to 1 and
     * starts queryEnablePositions; the second resets orderStep to 0, shows both collected lines in
     * one dialog, empties the list and sets pendingAction back to idle.
     */
    private void handleOrderResult() {
        try {
            orderStep += 1;
            if (orderStep == 2) {
                orderStep = 0;

                new DialogUtils(context, "提示", "", resultMessages, true).show();
                resultMessages.clear();

                pendingAction = -1;
            } else if (orderStep == 1) {
                presenter.queryEnablePositions();
            }
        } catch (Exception e) {
            // Collected lines are dropped on any exception; orderStep keeps whatever value it
            // reached.
            resultMessages.clear();
            DebugLog.logError(TAG, e.toString());
        }
    }

    private void initListView() {
        adapter = new GenericListAdapter<PositionInfo>(context, R.layout.ql_item_listview_orderopen) {
            @Override
            protected void convert(ViewHolder holder, PositionInfo item) {
                TextView tvCcfx = holder.getView(R.id.tv_ccfx);
                tvCcfx.setVisibility(View.VISIBLE);
                // bdFlag 1 takes precedence over type, giving the yellow label and background;
                // otherwise type 0 uses the red style and other types the green one, and a
                // selected row uses white.
                String ccfx = item.bdFlag == 1 ? "备兑" : (item.type == 0 ? "权利" : "义务");
                tvCcfx.setText(ccfx);
                tvCcfx.setTextColor(getResources().getColor(item.isSelected ? android.R.color.white:
                        (item.bdFlag == 1 ? R.color.ql_yellow : item.type == 0 ? R.color.ql_price_up : R.color.ql_price_down)));
                tvCcfx.setBackgroundResource(item.isSelected ? R.drawable.bg_rectangle_white: (item.bdFlag == 1 ? R.drawable.bg_rectangle_yellow : item.type == 0 ? R.drawable.bg_rectangle_red : R.drawable.bg_rectangle_green));

                List<TextView> views = new ArrayList<>();
                views.add((TextView) holder.getView(R.id.tv_filed1));
                views.add((TextView) holder.getView(R.id.tv_filed2));
                views.add((TextView) holder.getView(R.id.tv_filed3));
                views.add((TextView) holder.getView(R.id.tv_filed4));
                views.add((TextView) holder.getView(R.id.tv_filed5));
                views.add((TextView) holder.getView(R.id.tv_filed6));
                int i = 0;
                for (TextView textView : views) {
                    // Column i shows reponseValues at fieldIndexes[i]; with fieldIndexes starting
                    // [3, 0], column 0 shows entry 3 and column 1 entry 0. Null or empty values
                    // show as blank.
                    String value = item.reponseValues.get(fieldIndexes.get(i).intValue());
                    textView.setText(TextUtils.isEmpty(value) ? "" : value);
                    // Only the sixth column is coloured by sign: a value containing "-" uses
                    // ql_price_down, any other non-empty value ql_price_up; -1 is opaque white for
                    // a selected row.
                    if (i == 5 && !TextUtils.isEmpty(value))
                        textView.setTextColor(item.isSelected ? -1 : getResources().getColor(value.contains("-") ? R.color.ql_price_down : R.color.ql_price_up));
                    else textView.setTextColor(item.isSelected ? -1 : textColor);
                    i++;
                }

                // A fresh listener on each bind, so a reused row view always acts on the item it
                // currently shows.
                holder.getView(R.id.iv_entrust).setOnClickListener(new EntrustClickListener(item));
                holder.getView(R.id.ll_group).setBackgroundColor(item.isSelected ?
                        getActivity().getResources().getColor(R.color.bg_red) : Color.TRANSPARENT);
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    /**
     * Binds one row's position, makes it selectedPosition and shows the shared popup for it.
     */
    private class EntrustClickListener implements View.OnClickListener {
        private PositionInfo position;

        public EntrustClickListener(PositionInfo positionInfo) {
            this.position = positionInfo;
        }

        @Override
        public void onClick(View v) {
            selectedPosition = position;
            if (menuDialog == null) {
                menuDialog = new EntrustPopup(context);
                menuDialog.setOnTypeSelectedListener(menuItemListener);
            }
            menuDialog.bind(position);
            // The popup is anchored to the host activity's rg_btm view.
            menuDialog.showAt(getActivity().findViewById(R.id.rg_btm));
        }
    }

    @Override
    public void onEvent(StatusEvent event) {
        super.onEvent(event);
        // A type 3 event whose data is the string DisconnectQQSucceed always triggers a position
        // query; the login and visibility test only decides whether to log.
        if (event.getType() == 3) {
            if (event.getData() instanceof String && TextUtils.equals("DisconnectQQSucceed", (String) event.getData())) {
                if (app.isTradeLogin && !isHidden() && isResumed) {
                    DebugLog.logError(TAG, "--->持仓");
                }
                presenter.queryStockPosition();
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Refreshes only when trade login is active and the fragment is turning visible.
        if (app.isTradeLogin && !hidden) {
            //每次页面变为可见时刷新
            presenter.queryStockPosition();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters here to balance the registration made in onResume.
        presenter.unregisterEventBus();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.registerEventBus();

        DebugLog.logDebug(TAG, "是否隐藏:" + isHidden());
        //每次页面变为可见时刷新
        if (app.isTradeLogin && !isHidden()) {
            presenter.queryStockPosition();
        }
    }

    @Override
    public void finishRefresh() {
        dismissLoading();
    }

    @Override
    public void showPositions(List<PositionInfo> list) {
        // selectedIndex is left unchanged here, which is why the click listener checks it against
        // the new size.
        adapter.setData(list);
    }

    @Override
    public void showPositionFields(List<Integer> list) {
        fieldIndexes = list;
    }

    @Override
    public void showPositionSummary(List<String> summaryList) {
        int i = 0;
        for (String summary : summaryList) {
            // Entry i goes to header view i, so the list order must match the order set in
            // findViews.
            fieldViews.get(i).setText(summary);
            i++;
        }
    }

    @Override
    public void clearPositions() {
        showLoading("委托中，请稍后...");
    }

    @Override
    public void showLoading() {
        // showLoading hides the buffer layout and shows the list; hideLoading below does the
        // reverse.
        bufferLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        bufferLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    @Override
    public void showPositionCode(String msg) {
        // Failure reply. Close only shows msg and returns to idle; close then open records a
        // failure line labelled by step (orderStep 0 close, 1 open) and by side, then advances the
        // step. Example: type 0 failing at step 0 records a sell close failure.
        if (pendingAction == 0) {
            showMessageDialog(msg);
            pendingAction = -1;
        } else if (pendingAction == 1) {
            String tip = orderStep == 0 ? "平仓" : "开仓";
            // selectedPosition is set by the row button before pendingAction can become 1, so it
            // is non-null here.
            String op = selectedPosition.type == 0 ? "卖出" : "买入";
            resultMessages.add(op + tip + "委托失败:" + msg);
            handleOrderResult();
        }
    }

    @Override
    public void showPositionNotice(String entrustCode) {
        // Success reply, with the same branching as showPositionCode. Example: type 1 at orderStep
        // 1 records a buy open line with the code, and handleOrderResult then shows both lines.
        if (pendingAction == 0) {
            showMessageDialog("委托成功 委托编号:" + entrustCode);
            pendingAction = -1;
        } else if (pendingAction == 1) {
            String tip = orderStep == 0 ? "平仓" : "开仓";
            String op = selectedPosition.type == 0 ? "卖出" : "买入";
            resultMessages.add(op + tip + "  委托编号:" + entrustCode);
            handleOrderResult();
        }
    }

    @Override
    public PositionInfo getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public String getPositionCode() {
        // Returns the price chosen by the latest confirm builder, or null before any dialog has
        // been built.
        return entrustPrice;
    }
}
