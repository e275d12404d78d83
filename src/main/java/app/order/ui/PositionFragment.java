/*
 * Shows the position table as a tab fragment. AccountPresenter calls back showColumns for the six
 * header labels, showItems for the rows, and showLoading, hideLoading or showMessage for the
 * waiting area. A row tap highlights that row and posts its title as a TextValue on the default
 * EventBus, where OrderEntryFragment.onEvent takes it as a code to look up. The presenter is
 * registered when the fragment resumes while visible or becomes visible, and unregistered on pause
 * or when hidden.
 */
package app.order.ui;

import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.utils.DebugLog;

import app.order.model.TextValue;
import app.trade.presenter.AccountPresenter;
import app.order.row.OrderQueryRow;
import app.trade.view.AccountView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 持仓查询
 */
public class PositionFragment extends BaseFragment implements AccountView {
    private static final String TAG = PositionFragment.class.getSimpleName();

    // 标题
    private List<TextView> filedLabels = new ArrayList<>();

    private ListView listView;
    private RelativeLayout bufferLayout;
    private ProgressBar progressBar;
    private TextView tvTip;
    private Button btnRetry;

    private GenericListAdapter<OrderQueryRow> adapter;
    private AccountPresenter presenter = null;

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_futures_position;
    }

    /**
     * Must run after findViews, since it attaches the adapter and click listener to listView.
     */
    private void initAdapter2() {
        adapter = new GenericListAdapter<OrderQueryRow>(context, R.layout.ql_item_listview_futures_position) {

            @Override
            protected void convert(ViewHolder viewHolder, OrderQueryRow item) {
                int style = 0;
                List<TextView> fileds = new ArrayList<>();
                fileds.add((TextView) viewHolder.getView(R.id.tv_filed1));
                fileds.add((TextView) viewHolder.getView(R.id.tv_filed2));
                fileds.add((TextView) viewHolder.getView(R.id.tv_filed3));
                fileds.add((TextView) viewHolder.getView(R.id.tv_filed4));
                fileds.add((TextView) viewHolder.getView(R.id.tv_filed5));
                fileds.add((TextView) viewHolder.getView(R.id.tv_filed6));
                int index = 0;
                // Cells are read by position into the six row fields, so each row's cells list
                // needs at least six entries; null or empty cells show as empty text.
                for (TextView filed : fileds) {
                    String value = item.cells.get(index);
                    if (TextUtils.isEmpty(value)) {
                        value = "";
                    }
                    filed.setText(value);
                    index++;
                }

                View ll_group = viewHolder.getView(R.id.ll_group);
                // Expanded rows get the red background; others get colour 0, which is fully
                // transparent.
                ll_group.setBackgroundColor(item.expanded ? getActivity().getResources().getColor(R.color.bg_red) : style);
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            DebugLog.logInfo(TAG, "click position:" + position);
            OrderQueryRow item = adapter.getItem(position);
            // The new row is marked before the old one is cleared, so tapping the row that is
            // already selected leaves it not expanded.
            item.expanded = true;

            if (selectedPosition != -1) {
                OrderQueryRow orderInfo = adapter.getItem(selectedPosition);
                orderInfo.expanded = false;
            }
            selectedPosition = position;
            // Redraws all rows so both the new and the old highlight states appear.
            adapter.notifyDataSetChanged();

            // 在输入框中添加 股票代码或名称
            EventBus.getDefault().post(new TextValue(item.title));
        }
    };

    /**
     * -1 means no row is selected. This index is reset when showItems swaps the data, so it
     * never points into a new list.
     */
    private int selectedPosition = -1;

    @Override
    public void showItems(List<OrderQueryRow> rows) {
        selectedPosition = -1;
        adapter.setData(rows);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Tabs are hidden rather than removed, so this is where the fragment starts and stops
        // listening; becoming visible also queries funds at once.
        if (!hidden) {
            presenter.registerEventBus();
            presenter.queryFunds();
        } else {
            presenter.unregisterEventBus();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.unregisterEventBus();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A hidden tab stays unregistered on resume; a visible one registers and queries funds
        // after a 1000 ms delay on handler.
        if (!isHidden()) {
            presenter.registerEventBus();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    presenter.queryFunds();
                }
            }, 1000);
        }
    }

    @Override
    public void initAdapter() {
        // The presenter is created here, so onResume, onHiddenChanged and the retry button need
        // initAdapter to have run.
        presenter = new AccountPresenter(this);
        presenter.loadAccount();

        initAdapter2();
    }

    @Override
    public void findViews() {
        // Header labels use the same ids as the row fields in the item layout, so header and row
        // columns line up by index.
        filedLabels.add((TextView) rootView.findViewById(R.id.tv_filed1));
        filedLabels.add((TextView) rootView.findViewById(R.id.tv_filed2));
        filedLabels.add((TextView) rootView.findViewById(R.id.tv_filed3));
        filedLabels.add((TextView) rootView.findViewById(R.id.tv_filed4));
        filedLabels.add((TextView) rootView.findViewById(R.id.tv_filed5));
        filedLabels.add((TextView) rootView.findViewById(R.id.tv_filed6));

        rootView.findViewById(R.id.ll_group).setBackgroundResource(R.color.ql_divider);

        listView = rootView.findViewById(R.id.listview);

        bufferLayout = rootView.findViewById(R.id.rl_buffer);
        progressBar = rootView.findViewById(R.id.pb);
        tvTip = rootView.findViewById(R.id.tv_tip);
        btnRetry = rootView.findViewById(R.id.btn_retry);
    }

    @Override
    public void showLoading() {
        // Hides the list and shows only the progress bar in the waiting area.
        listView.setVisibility(View.GONE);
        bufferLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        tvTip.setVisibility(View.GONE);
        btnRetry.setVisibility(View.GONE);
    }

    @Override
    public void hideLoading() {
        listView.setVisibility(View.VISIBLE);
        bufferLayout.setVisibility(View.GONE);
    }

    @Override
    public void showMessage(String msg) {
        // Replaces the progress bar with the message and a retry button; each call sets a new
        // listener that reruns queryFunds.
        progressBar.setVisibility(View.GONE);
        tvTip.setVisibility(View.VISIBLE);
        tvTip.setText(msg);
        btnRetry.setVisibility(View.VISIBLE);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.queryFunds();
            }
        });
    }

    @Override
    public void showColumns(List<String> columnNames, List<Integer> columnWidths) {
        // Names fill the header labels in order, so at most six are allowed; null or empty input
        // leaves the headers unchanged.
        if (columnNames == null || columnNames.size() == 0)
            return;
        int index = 0;
        for (String name : columnNames) {
            filedLabels.get(index).setText(name);
            index++;
        }
    }

    @Override
    public void handleResultMessage(Message msg) {
    }


}
