/*
 * Shows an account-funds panel with three tappable rows and starts a different activity for each
 * row, with the target chosen by the page_type argument. newInstance puts type and page_type into
 * the argument bundle. onCreate copies page_type into pageType, onCreateView inflates the layout,
 * and bindViews sends each row's taps to onClick. getArguments() is read without a null check, so
 * the fragment must be created through newInstance or be given an argument bundle some other way.
 */
package app.norvoza;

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
import com.sellalia.options.activity.SearchTransferActivity;
import com.sellalia.stock.activity.StockHistoryQueryActivity;

public class PagedTransferFragment extends Fragment implements View.OnClickListener {

	/**
	 * Stays -1 only until onCreate runs, so onClick always sees the value taken from the bundle.
	 */
	private int pageType = -1;

	public static PagedTransferFragment newInstance(int type, int pageType) {
		PagedTransferFragment fragment = new PagedTransferFragment();

		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putInt("page_type", pageType);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Bundle.getInt returns 0 when page_type is missing, and 0 takes the else branch of every
		// pageType test in onClick.
		pageType = getArguments().getInt("page_type");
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
		// GPTransferActivity. The listener is still attached, but a GONE view gets no taps.
		if (QlMobileApp.getInstance().getQSIDFromMIniFile() == 50 && getActivity() instanceof GPTransferActivity) {
			queryView.setVisibility(View.GONE);
		}
		queryView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.root_money_info) {
			// pageType 1 opens MoneyInfoActivity with no extras. Any other value, such as 2 or 0,
			// opens MoneyDetailActivity with a query_type string and is_stock set to true.
			if (pageType == 1) {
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

			// Only pageType 1 adds transfer_type; for any other value SearchTransferActivity
			// starts with no extras.
			if (pageType == 1) {
				searchIntent.putExtra("transfer_type", "transfer_type_qq");
			}
			startActivity(searchIntent);
		} else if (v.getId() == R.id.rl_history_query) {
			Intent intent;
			// This test checks for 2, not 1, so pageType 1 goes to OptionsQueryManageActivity.
			// Both targets get the same query_type string.
			if (pageType == 2) {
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
