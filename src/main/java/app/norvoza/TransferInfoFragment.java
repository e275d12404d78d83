/*
 * Shows an account-funds panel with three tappable rows and starts an activity for each row, with
 * the target chosen by the class of the host activity. newInstance puts only type into the
 * argument bundle, and nothing here reads it back. onCreateView inflates the layout, and bindViews
 * sends each row's taps to onClick. onClick checks getActivity() at the moment of the tap, so the
 * same instance behaves differently depending on which activity hosts it.
 */
package app.norvoza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.options.activity.GPTransferActivity;
import com.sellalia.options.activity.MoneyDetailActivity;
import com.sellalia.options.activity.MoneyInfoActivity;
import com.sellalia.options.activity.OptionsQueryManageActivity;
import com.sellalia.options.activity.QQTransferActivity;
import com.sellalia.options.activity.SearchTransferActivity;
import com.sellalia.stock.activity.StockHistoryQueryActivity;

public class TransferInfoFragment extends Fragment implements View.OnClickListener {

	public static TransferInfoFragment newInstance(int type) {
		TransferInfoFragment fragment = new TransferInfoFragment();

		Bundle args = new Bundle();
		args.putInt("type", type);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_money_info, container, false);

		bindViews(view);

		return view;
	}

	private void bindViews(View root) {
		root.findViewById(R.id.root_money_info).setOnClickListener(this);//转账>我的账户资金信息的点击
		root.findViewById(R.id.root_operator_record).setOnClickListener(this);//转账>转账记录
		RelativeLayout queryView = root.findViewById(R.id.rl_history_query);//转账>历史查询

		// The history row is hidden only when the mini-file id is 50 and the host is
		// GPTransferActivity. A GONE view gets no taps even though its listener is set.
		if (QlMobileApp.getInstance().getQSIDFromMIniFile() == 50 && getActivity() instanceof GPTransferActivity) {
			queryView.setVisibility(View.GONE);
		}
		queryView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.root_money_info) {
			Activity activity = getActivity();
			// A QQTransferActivity host opens MoneyInfoActivity. Any other host,
			// GPTransferActivity included, opens MoneyDetailActivity with a query_type string and
			// is_stock set to true.
			if (activity instanceof QQTransferActivity) {
				startActivity(new Intent(getActivity(), MoneyInfoActivity.class));

			} else {
				Intent intent = new Intent(getActivity(), MoneyDetailActivity.class);
				String queryName = "tra_资金信息详情";
				intent.putExtra("query_type", queryName);
				intent.putExtra("is_stock", true);

				startActivity(intent);
			}
		} else if (v.getId() == R.id.root_operator_record) {
			Intent searchIntent = new Intent(getActivity(), SearchTransferActivity.class);

			Activity activity = getActivity();
			// Only a QQTransferActivity host adds transfer_type; any other host starts
			// SearchTransferActivity with no extras.
			if (activity instanceof QQTransferActivity) {
				searchIntent.putExtra("transfer_type", "transfer_type_qq");
			}
			startActivity(searchIntent);
		} else if (v.getId() == R.id.rl_history_query) {
			Intent intent;
			// A GPTransferActivity host opens StockHistoryQueryActivity and any other host opens
			// OptionsQueryManageActivity. Both get the same query_type string.
			if (getActivity() instanceof GPTransferActivity) {
				intent = new Intent(getActivity(), StockHistoryQueryActivity.class);
			} else {
				intent = new Intent(getActivity(), OptionsQueryManageActivity.class);
			}
			String queryName = "opt_期权历史转账查询";
			intent.putExtra("query_type", queryName);
			startActivity(intent);
		}
	}

}
