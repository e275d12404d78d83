/*
 * Builds one HoldingTabFragment per tab and passes the tab type through the fragment arguments
 * under holding_type; getHoldingType reads it back for HoldingPresenter. The fragment serves as
 * the presenter's view. The presenter is made and registered on the event bus in initAdapter,
 * asked for a query whenever the tab becomes visible, and unregistered in onDestroy. The screen is
 * filled through the HoldingView methods showTable, showItems, hideLoading and showMessage, using
 * views inherited from BaseOrderQueryFragment.
 */
package app.order.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sellalia.common.adapter.ViewHolder;

import app.order.request.AccountRequestParams;
import app.order.row.OrderQueryRow;
import app.trade.presenter.HoldingPresenter;
import app.trade.view.HoldingView;

import java.util.List;

/**
 * The query tabs under the futures order entry: tab type 0, 1 and 2 list what HoldingPresenter
 * queries for that type.
 */
public class TabFragmentFactory {

    public static Fragment create(int type) {
        HoldingTabFragment fragment = new HoldingTabFragment();
        Bundle args = new Bundle();
        args.putInt("holding_type", type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A linked-scroll table whose title, columns and rows come from HoldingPresenter; it queries
     * again each time it is shown.
     */
    public static class HoldingTabFragment extends BaseOrderQueryFragment implements HoldingView {

        private HoldingPresenter presenter;

        @Override
        public void initAdapter() {
            super.initAdapter();
            // presenter stays null until this runs, and onResume, onHiddenChanged and onDestroy
            // all call it, so initAdapter has to run before them.
            presenter = new HoldingPresenter(this);
            presenter.registerEventBus();
            presenter.refresh();
        }

        @Override
        public void onResume() {
            super.onResume();
            // A hidden tab skips the query; onHiddenChanged runs it once the tab is shown again.
            if (!isHidden()) {
                presenter.query();
            }
        }

        @Override
        public void onHiddenChanged(boolean hidden) {
            super.onHiddenChanged(hidden);
            if (!hidden) {
                presenter.query();
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            presenter.unregisterEventBus();
        }

        @Override
        public void bindRow(ViewHolder holder, OrderQueryRow item) {
        }

        @Override
        public void hideLoading() {
            rlBuffer.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }

        @Override
        public void showMessage(String msg) {
            showToast(msg);
        }

        @Override
        public void showTable(String title, List<String> columns) {
            tvName.setText(title);
            // Clearing first keeps repeated calls from stacking header cells. Each header cell is
            // a fifth of the screen wide.
            llGroup.removeAllViews();
            for (String column : columns) {
                TextView tv = new TextView(context);
                tv.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 5, ViewGroup.LayoutParams.WRAP_CONTENT));
                tv.setGravity(Gravity.CENTER);
                tv.setText(column);
                llGroup.addView(tv);
            }
        }

        @Override
        public void showItems(List<OrderQueryRow> items) {
            // Both rows and the adapter receive the new list, replacing whatever the last query
            // showed.
            rows.clear();
            rows.addAll(items);
            adapter.replaceItems(items);
        }

        @Override
        public int getHoldingType() {
            // Requires the arguments that create sets; on a fragment built another way
            // getArguments returns null and this call throws.
            return getArguments().getInt("holding_type");
        }

        @Override
        public AccountRequestParams buildRequest() {
            // A fresh request object; no fields are set on it here.
            return new AccountRequestParams();
        }
    }
}
