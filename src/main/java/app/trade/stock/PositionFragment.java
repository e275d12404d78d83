/*
 * Shows one trading sub-page whose content depends on the "sub_child_type" argument: 100 lists
 * stock holdings, 7 lists orders that can be cancelled one by one or all together, 5 lists orders,
 * and 3 lists deals. Requests go out through app.mTradegpNet with this fragment's handler, and
 * replies reach handleResultMessage, either directly or from onEvent, which repackages an EventBus
 * result as a Message. handleResultMessage routes by kind: holdings rows become StockPosition and
 * then PositionInfo items for positionAdapter, while order and deal rows go to setOrders, which
 * swaps in a matching adapter. Tapping a holding passes its code and market to the OrderPage
 * callback given to newInstance.
 */
package app.trade.stock;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import app.norvoza.RightMenuFragment;
import trade.protocol.RecordSet;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.base.MessageParams;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.OrderBean;
import com.sellalia.common.bean.OrderQueryInfo;
import com.sellalia.common.bean.PositionInfo;
import com.sellalia.common.bean.StockPos;
import com.sellalia.common.bean.StockPosition;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PositionFragment extends BaseFragment {

	private final static String TAG = PositionFragment.class.getSimpleName();

	private List<PositionInfo> positions = new ArrayList<>();
	private List<OrderQueryInfo> orders = new ArrayList<>();
	/**
	 * Index in positions of the row picked by a tap, or -1 when none; it is reset whenever a new
	 * holdings list is loaded.
	 */
	private int selectedIndex = -1;

	/**
	 * Market sent with the holdings query; on the holdings page, onResume and onHiddenChanged
	 * overwrite it with 0 before each query.
	 */
	public int market = 1;

	private ListView listView;
	private String selectedCode = "";
	private LinearLayout groupLayout;
	private LinearLayout gdGroupLayout;
	private LinearLayout dlGroupLayout;

	private GenericListAdapter<PositionInfo> positionAdapter;
	private GenericListAdapter<OrderQueryInfo> orderAdapter;

	private String selectedName;
	private IniFile tradeCfg; //交易配置
	/**
	 * Record column numbers for the holdings grid, read from the trade config once in findViews;
	 * handleResultMessage reads entries 0 to 7.
	 */
	private int[] columnIndexes;//持仓列表对应的各列的内容(index)
	private int subChildType;

	private Button confirmButton;

	/**
	 * Orders ticked during batch cancel; created on the first checkbox tap and emptied after the
	 * confirming press.
	 */
	private List<OrderQueryInfo> checkedOrders;
	/**
	 * The confirm button's label holds the batch-cancel state. The first press ("批量撤单") shows an
	 * unticked checkbox on every row. The second press ("确定撤单") hides the checkboxes again, sends
	 * one cancel request per ticked order and then forgets the ticks.
	 */
	private OnClickListener buttonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_all_chedan:
					// Cancel-all asks for confirmation first; see initBase.
					initBase();
					break;
				case R.id.btn_confirm_chedan:
					String confirm = confirmButton.getText().toString();
					List<OrderQueryInfo> orderInfos = orderAdapter.getItems();
					//单击批量撤单
					if (confirm.equals("批量撤单")) {
						confirmButton.setText("确定撤单");
						if (orderInfos.size() > 0) {
							for (OrderQueryInfo orderInfo : orderInfos) {
								// Unticking each row here keeps stale ticks from showing, although
								// checkedOrders itself is not emptied at this point.
								orderInfo.isShowBtn = true;
								orderInfo.isCheckBox = false;
							}
						}
						orderAdapter.notifyDataSetChanged();
					} else if (confirm.equals("确定撤单")) {
						confirmButton.setText("批量撤单");
						if (orderInfos.size() > 0) {
							for (OrderQueryInfo orderInfo : orderInfos) {
								orderInfo.isShowBtn = false;
								orderInfo.isCheckBox = false;
							}
						}
						orderAdapter.notifyDataSetChanged();
						//执行批量撤单的方法
						if (checkedOrders != null) {
							for (OrderQueryInfo checkedOrder : checkedOrders) {
								cancelOrder(checkedOrder);
							}
							checkedOrders.clear();
						}
					}
					break;
				default:
					break;
			}
		}
	};

	public OrderPage callback;

	/**
	 * The order page that hosts this list: a tapped position becomes its stock.
	 */
	public interface OrderPage {
		void selectStock(String code, byte market);
	}

	/**
	 * 载入各列的内容
	 */
	private int[] loadColumnIndexes() {
		// The config is fetched lazily from the application the first time it is needed and then
		// kept in tradeCfg.
		if (tradeCfg == null) {
			tradeCfg = QlMobileApp.getInstance().getTradeCfg();
		}
		int totalColumns = tradeCfg.getInt("tra_股票持仓列表", "cn", 8); //配置文件中默认的总列数
		int[] idxColumns = new int[totalColumns];
		for (int i = 0; i < totalColumns; i++) {
			String cName = "c" + (i + 1); //键名为 c1, c2, c3, ...
			String val = tradeCfg.getValue("tra_股票持仓列表", cName, "");
			String columnInfo = StringUtils.extractToken(val, 3, ',');
			int columnIdx = StringUtils.parseIntAtIndex(columnInfo, 1, ':');
			idxColumns[i] = columnIdx;
		}
		return idxColumns;
	}

	/**
	 * 持仓
	 */

	private void queryPositions() {
		try {
			DebugLog.logInfo(TAG, "[146,10] 查询股票持仓");

			// The handler is registered before sending, so the reply is delivered to this
			// fragment.
			app.mTradegpNet.setHandler(handler);

			StockPos stockPosition = new StockPos();
			stockPosition.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
			stockPosition.Pwd = app.gpAccountInfo.mBasicInfo.PassWord;
			stockPosition.start = 0;
			stockPosition.market = market;
			stockPosition.num = 50;
			app.mTradegpNet.sendStockPos(stockPosition);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Replaces the holdings list with one PositionInfo per StockPosition and resets the tapped
	 * index. The row's Name goes into cjsz, shown in tv_name, and its cjsz goes into hyName, shown
	 * in tv_name1. The code in Zqdm and the market in Scdm are kept for the tap callback.
	 */
	public void loadPositions(List<StockPosition> positions2) {
		try {
			positions.clear();
			selectedIndex = -1;
			for (int i = 0; i < positions2.size(); i++) {
				PositionInfo p = new PositionInfo();
				p.cjsz = positions2.get(i).Name;
				p.hyName = positions2.get(i).cjsz;
				p.totalloss = positions2.get(i).totalloss;
				p.totallbl = positions2.get(i).totallbl;
				p.HaveNum = positions2.get(i).HaveNum;
				p.Balance = positions2.get(i).Kyye;
				p.xj = positions2.get(i).Zxj;
				p.CBJ = positions2.get(i).Cbj;
				p.hydm = positions2.get(i).Zqdm;
				p.tradeMarket = positions2.get(i).Scdm;
				positions.add(p);
			}
			// Reapplies the last highlighted code so the same stock stays marked after a refresh.
			highlightCode(selectedCode);
			// highlightCode leaves the adapter untouched for an empty list, so the rows are cleared here.
			if (positions.isEmpty()) {
				positionAdapter.setData(positions);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks as selected every holding whose hydm equals code and clears the mark on all the
	 * others. An empty or null code leaves the existing marks unchanged, but it is still stored as
	 * selectedCode.
	 */
	public void highlightCode(String code) {
		selectedCode = code;
		if (!TextUtils.isEmpty(code)) {
			if (!positions.isEmpty()) {
				for (PositionInfo p : positions) {
					if (TextUtils.equals(p.hydm, code)) {
						p.isSelected = true;
					} else {
						p.isSelected = false;
					}
				}
			}
		}
		// An empty result leaves the adapter untouched, so the previous rows stay on screen.
		// loadPositions clears the rows itself when the query returns zero rows.
		if (!positions.isEmpty()) {
			positionAdapter.setData(positions);
		}
	}

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(MessageParams result) {
		int type = result.getWhat();
		int functionNo = result.getArg1();
		int arg3 = result.getArg3();
		Object obj = result.getObj();

		Message message = new Message();
		message.arg1 = arg3;
		message.arg2 = result.getArg3();
		message.obj = obj;
		message.what = functionNo;

		DebugLog.logInfo(TAG, "onEvent--->type:" + type + "--->[" + functionNo + "," + arg3 + "]");
		if (type == 1) {
			switch (result.getArg2()) {
				case 146:
					handleResultMessage(message);
					break;
			}
		}
	}

	/**
	 * 当该fragment变为或不再是显示状态时会被调用
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// isHidden() is checked rather than the argument, and only the holdings page queries again
		// each time it becomes visible.
		if (!isHidden()) {
			if (subChildType == 100) {
				market = 0;
				queryPositions();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!isHidden()) {
			if (subChildType == 100) {
				market = 0;
				queryPositions();
			}
		}
	}

	@Override
	public int getLayoutId() {

		// subChildType is read here, and findViews relies on it, so this must run before
		// findViews; the arguments bundle must be set, as newInstance does.
		subChildType = getArguments().getInt("sub_child_type");
		if (subChildType == 7) {
			return R.layout.ql_fragment_sub_chedan;
		}
		return R.layout.ql_fragment_sub_position;
	}

	@SuppressLint("NewApi")
	@Override
	public void initAdapter() {

		Bundle bundle = getArguments();
		String hyName = bundle.getString("hyname", "");
		String hydm = bundle.getString("HYDM", "");
		String stkpm = bundle.getString("MMLB", "");
	}

	@Override
	public void findViews() {
		listView = rootView.findViewById(R.id.lv_sub_grid);
		groupLayout = rootView.findViewById(R.id.ll_group);
		gdGroupLayout = rootView.findViewById(R.id.ll_sub_gd_group);
		dlGroupLayout = rootView.findViewById(R.id.ll_sub_dl_group);
		// Shows just one header group: ll_group for holdings, ll_sub_gd_group for the two order
		// pages and ll_sub_dl_group for deals. Any other type leaves the visibilities as the
		// layout defines them.
		switch (subChildType) {
			case 100:
				groupLayout.setVisibility(View.VISIBLE);
				gdGroupLayout.setVisibility(View.GONE);
				dlGroupLayout.setVisibility(View.GONE);
				break;
			case 7:
			case 5:
				gdGroupLayout.setVisibility(View.VISIBLE);
				groupLayout.setVisibility(View.GONE);
				dlGroupLayout.setVisibility(View.GONE);
				// Only the cancel page has the two buttons, so confirmButton stays null on the
				// other pages.
				if (subChildType == 7) {
					Button btn_cancel = rootView.findViewById(R.id.btn_all_chedan);
					confirmButton = rootView.findViewById(R.id.btn_confirm_chedan);
					btn_cancel.setOnClickListener(buttonClickListener);
					confirmButton.setOnClickListener(buttonClickListener);
				}
				break;
			case 3:
				dlGroupLayout.setVisibility(View.VISIBLE);
				gdGroupLayout.setVisibility(View.GONE);
				groupLayout.setVisibility(View.GONE);
				break;
			default:
				break;
		}
		if (columnIndexes == null) {
			columnIndexes = loadColumnIndexes();
		}

		// The holdings adapter is created on every page; for types 3, 5 and 7 setOrders later puts
		// its own adapter on the same list.
		positionAdapter = new GenericListAdapter<PositionInfo>(getActivity(), R.layout.ql_item_listview_sub_position, positions) {
			@Override
			public void convert(ViewHolder vh, final PositionInfo item) {
				int normalColor = getResources().getColor(R.color.red);
				// Any totalloss containing a minus sign, such as "-12.30", is drawn in text_blue;
				// all other values use red. totalloss must not be null here.
				if (item.totalloss.contains("-")) {
					normalColor = getResources().getColor(R.color.text_blue);
				}
				vh.setText(R.id.tv_name, item.cjsz);
				vh.setText(R.id.tv_name1, item.hyName);
				vh.setText(R.id.tv_type, item.totalloss);
				vh.setText(R.id.tv_type1, item.totallbl);
				vh.setText(R.id.tv_use, item.HaveNum + "");
				vh.setText(R.id.tv_use1, item.Balance + "");
				vh.setText(R.id.tv_fdyk, item.CBJ);
				vh.setText(R.id.tv_fdyk1, item.xj);
				// A selected row uses white text on the theme colour and overrides the gain or
				// loss colour.
				int color = item.isSelected ? Color.WHITE : normalColor;
				setRowColor(vh, color);
				vh.getView(R.id.ll_group).setBackgroundColor(item.isSelected ?
						getResources().getColor(R.color.ql_page_theme_color) :
						getResources().getColor(R.color.ql_page_bg)
				);
				// The listener is given the row's position at bind time, so it indexes into
				// positions as they were when the row was drawn.
				vh.getView(R.id.ll_group)
						.setOnClickListener(new PositionClickListener(vh.getPosition()));
			}
		};

		listView.setAdapter(positionAdapter);
	}

	/**
	 * Cancel-all: with no orders, only a message is shown. Otherwise, pressing OK in the
	 * confirmation dialog sends one cancel request per loaded order and then reports that the
	 * requests were sent. It does not wait for the replies.
	 */
	public void initBase() {
		if (orders == null || orders.size() == 0) {
			showMessageDialog("无单可撤!");
		} else {
			showDialog("提示", "您确定撤销所有?", false);
			currentDialog.setonClick(new IClickCallBack() {
				@Override
				public void onClickCancel() {
					currentDialog.dismiss();
				}

				@Override
				public void onClickOk() {
					for (OrderQueryInfo orderInfo : orders) {
						cancelOrder(orderInfo);
					}
					showMessageDialog("全部撤单已发送!");
				}
			});
		}
	}

	/**
	 * Rebuilds orders from a result set using fixed record column numbers, then installs a fresh
	 * adapter for the deal (3), cancel (7) or order (5) layout. The list is cleared before the
	 * activity check, so a detached fragment ends with no orders. Any other page type fills the
	 * list but sets no adapter.
	 */
	public void setOrders(RecordSet data) {
		orders.clear();
		if (getActivity() == null) return;
		int rows = data.getRowCount();
		for (int i = 0; i < rows; i++) {
			data.moveTo(i);
			OrderQueryInfo info = new OrderQueryInfo();
			info.hyName = data.getString(26);
			info.kp = data.getString(33);
			info.wtPrice = data.getString(39);
			info.wtNum = data.getString(38);
			info.wtTime = data.getString(36);
			info.ycd = data.getString(46);
			info.ycj = data.getString(43);
			info.status = data.getString(42);
			info.cjDate = data.getString(69);
			info.cjTime = data.getString(25);
			info.cjPrice = data.getString(23);
			info.cjje = data.getString(24);
			info.wtrq = data.getString(35);
			info.wtztname = data.getString(41);
			info.cjNum = data.getString(22);
			info.mmmc = data.getString(21);
			//撤单
			info.gdzh = data.getString(5);
			info.market = data.getInt(7);
			info.wtbh = data.getString(10);
			info.zqdm = data.getString(8);
			info.zqlbName = data.getString(9);
			info.wtDate = data.getString(35);
			orders.add(info);
		}
		switch (subChildType) {
			case 3:
				orderAdapter = new GenericListAdapter<OrderQueryInfo>(getActivity(),
						R.layout.ql_item_listview_sub_position_deal_cc, orders) {
					@Override
					public void convert(ViewHolder vh, final OrderQueryInfo item) {

						vh.setText(R.id.tv_dl_name, item.zqlbName);
						vh.setText(R.id.tv_dl_name1, item.cjTime);
						vh.setText(R.id.tv_dl_type, item.cjPrice);
						vh.setText(R.id.tv_dl_type1, "");
						vh.setText(R.id.tv_dl_use, item.cjNum);
						vh.setText(R.id.tv_dl_use1, "");
						vh.setText(R.id.tv_dl_fdyk, item.mmmc);
						vh.setText(R.id.tv_dl_fdyk1, item.cjje);
					}
				};
				listView.setAdapter(orderAdapter);
				break;
			case 7:
				orderAdapter = new GenericListAdapter<OrderQueryInfo>(getActivity(),
						R.layout.ql_item_listview_sub_position_chedan, orders) {
					@Override
					public void convert(ViewHolder vh, final OrderQueryInfo item) {

						vh.setText(R.id.tv_gd_name, item.zqlbName);
						vh.setText(R.id.tv_gd_name1, item.wtTime);
						vh.setText(R.id.tv_gd_type, item.wtPrice);
						vh.setText(R.id.tv_gd_type1, "");
						vh.setText(R.id.tv_gd_use, item.wtNum);
						vh.setText(R.id.tv_gd_use1, item.cjNum);
						vh.setText(R.id.tv_gd_fdyk, item.mmmc);
						vh.setText(R.id.tv_gd_fdyk1, item.wtztname);

						CheckBox checkBox = vh.getView(R.id.checkbox);
						checkBox.setChecked(item.isCheckBox);
						checkBox.setVisibility(item.isShowBtn ? View.VISIBLE : View.GONE);
						// The listener holds the item itself, so a tick is tied to the order
						// object rather than to the row position.
						checkBox.setOnClickListener(new OrderCheckListener(vh.getPosition(), item));
					}
				};
				listView.setAdapter(orderAdapter);
				break;
			case 5:
				orderAdapter = new GenericListAdapter<OrderQueryInfo>(getActivity(),
						R.layout.ql_item_listview_sub_position_wutuo, orders) {
					@Override
					public void convert(ViewHolder vh, final OrderQueryInfo item) {

						vh.setText(R.id.tv_gd_name, item.zqlbName);
						vh.setText(R.id.tv_gd_name1, item.wtTime);
						vh.setText(R.id.tv_gd_type, item.wtPrice);
						vh.setText(R.id.tv_gd_type1, "");
						vh.setText(R.id.tv_gd_use, item.wtNum);
						vh.setText(R.id.tv_gd_use1, item.cjNum);
						vh.setText(R.id.tv_gd_fdyk, item.mmmc);
						vh.setText(R.id.tv_gd_fdyk1, item.wtztname);
					}
				};
				listView.setAdapter(orderAdapter);
				break;
			default:
				break;
		}
	}

	/**
	 * Creates the page with its arguments, the OrderPage that receives tapped holdings, and the
	 * initial market.
	 */
	public static PositionFragment newInstance(OrderPage stockOrderFragment, Bundle bundle, int market1) {
		PositionFragment fragment = new PositionFragment();
		fragment.setArguments(bundle);
		fragment.callback = stockOrderFragment;
		fragment.market = market1;
		return fragment;
	}

	@Override
	public void handleResultMessage(Message msg) {
		DebugLog.logError(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
		// Only replies with what 100 are handled; arg1 says which kind of data arrived.
		if (msg.what == 100) {
			switch (msg.arg1) { //判断具体回传的数据
				case 10: //持仓列表
					if (msg.obj instanceof RecordSet) { //如是查询结果型
						RecordSet data = (RecordSet) msg.obj; //转换为查询结果型
						// A reply arriving after the fragment has left its activity is dropped.
						if (getActivity() == null) {
							return;
						}
						List<StockPosition> mGridStrings = new ArrayList<StockPosition>(); //接口数据对象
						int rows = data.getRowCount();//获取记录数
						for (int i = 0; i < rows; i++) {
							StockPosition mPosition = new StockPosition();//接口数据对象
							data.moveTo(i);
							mPosition.Account = data.getString(1);
							// Name, quantities, prices and profit fields come from the configured
							// columnIndexes, while account, market, code and Ccjj use fixed record
							// columns.
							mPosition.Name = data.getString(columnIndexes[0]);
							mPosition.HaveNum = data.getInt(columnIndexes[4]);
							mPosition.Zxj = data.getString(columnIndexes[7]);
							mPosition.Ccjj = data.getString(23);
							mPosition.Scdm = data.getInt(7);//市场代码
							mPosition.Zqdm = data.getString(8); //证券代码
							mPosition.cjsz = data.getString(columnIndexes[1]);
							mPosition.totalloss = data.getString(columnIndexes[2]);
							mPosition.totallbl = data.getString(columnIndexes[3]);
							mPosition.Cbj = data.getString(columnIndexes[6]);
							mPosition.Kyye = data.getInt(columnIndexes[5]);
							mGridStrings.add(mPosition);
						}
						// The parsed list is also stored on the application object and shared
						// beyond this fragment.
						app.lstStock = mGridStrings;
						loadPositions(app.lstStock);
					}
					break;
				case 7:
				case 5:
				case 3:
					if (msg.obj instanceof RecordSet) {
						setOrders((RecordSet) msg.obj);
					}
					break;
				case 28: //撤单
					if (msg.obj instanceof RecordSet) {
						RecordSet data = (RecordSet) msg.obj; //类型转换
					}
					// The success toast is shown whenever this reply kind arrives, whatever obj
					// holds.
					Toast.makeText(context, "撤单成功", Toast.LENGTH_LONG).show();
					// new Handler() binds to the current thread's looper; when called from
					// onEvent, this is the main thread.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// One second later, this asks again with function number 7 so that the
							// order list reflects the cancellation.
							requestPositions(7);
						}
					}, 1000);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Sends the fund account and password with the given function number; replies return through
	 * the fragment's handler.
	 */
	private void requestPositions(int functionNo) {
		app.mTradegpNet.setHandler(handler);

		StockPosition stockPosition = new StockPosition();
		AccountInfo.BasicInfo user = app.gpAccountInfo.mBasicInfo;
		stockPosition.zjzh = user.ZJZH;
		stockPosition.Pwd = user.PassWord;
		app.mTradegpNet.sendStockPosition(stockPosition, functionNo);
	}

	private class PositionClickListener implements OnClickListener {

		private int index;

		public PositionClickListener(int position) {
			this.index = position;
		}

		@Override
		public void onClick(View v) {
			// Tapping the row that is already selected does nothing, and no second callback is
			// sent.
			if (selectedIndex == index) {
				return;
			}
			PositionInfo item = positions.get(index);
			boolean isfind = false;
			// Checks whether the tapped code is in the app's favourites list, so the right-hand
			// menu can show the matching favourite state.
			for (ZxStockInfo zxStockInfo : app.mZxStockInfos) {
				if (TextUtils.equals(zxStockInfo.zqdm, item.hydm)) {
					isfind = true;
					break;
				}
			}
			if (getActivity() instanceof SubMainActivity) {
				SubMainActivity act = (SubMainActivity) getActivity();
				if (act != null) {
					RightMenuFragment right = act.rightMenuFragment;
					if (right != null) {
						right.setFavorite(isfind);
					}
				}
			}
			DebugLog.logError("curinfo:", item.hydm + "," + item.tradeMarket);

			// callback must be set through newInstance, or this click throws a NullPointerException.
			// tradeMarket is narrowed to a byte, so market codes above 127 would wrap.
			callback.selectStock(item.hydm, (byte) item.tradeMarket);
			item.isSelected = true;
			selectedName = item.hyName;
			// Only the previously tapped row is unmarked here; rows marked through highlightCode
			// keep their mark until the next highlightCode.
			if (selectedIndex != -1) {
				positions.get(selectedIndex).isSelected = false;
			}
			selectedIndex = index;
			positionAdapter.setData(positions);
		}
	}

	private class OrderCheckListener implements OnClickListener {

		private OrderQueryInfo order;

		public OrderCheckListener(int position, OrderQueryInfo item) {
			this.order = item;
		}

		@Override
		public void onClick(View v) {
			// Ticking adds the order to checkedOrders and unticking removes it. The item's
			// isCheckBox follows the box, so the tick survives row rebinding.
			if (checkedOrders == null) {
				checkedOrders = new ArrayList<>();
			}
			CheckBox checkBox = (CheckBox) v;
			if (checkBox.isChecked()) {
				checkedOrders.add(order);
			} else {
				checkedOrders.remove(order);
			}
			order.isCheckBox = checkBox.isChecked();
			orderAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Applies one colour to all eight text cells of a holdings row.
	 */
	private void setRowColor(ViewHolder vh, int color) {
		vh.setTextColor(R.id.tv_name, color);
		vh.setTextColor(R.id.tv_name1, color);
		vh.setTextColor(R.id.tv_use, color);
		vh.setTextColor(R.id.tv_use1, color);
		vh.setTextColor(R.id.tv_fdyk, color);
		vh.setTextColor(R.id.tv_fdyk1, color);
		vh.setTextColor(R.id.tv_type, color);
		vh.setTextColor(R.id.tv_type1, color);
	}

	/**
	 * 撤单
	 */
	private void cancelOrder(OrderQueryInfo order) {
		DebugLog.logInfo(TAG, "[146,10] 查询股票持仓");
		app.mTradegpNet.setHandler(handler);

		OrderBean orderBean = new OrderBean();
		orderBean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
		orderBean.gdzh = order.gdzh;
		orderBean.market = order.market;
		orderBean.wtbh = order.wtbh;
		orderBean.wtrq = order.wtrq;
		DebugLog.logInfo(TAG, "下单bean：" + new Gson().toJson(orderBean));
		// 密码在记录日志之后再设置,避免写入日志
		orderBean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
		app.mTradegpNet.sendOrderQuery(orderBean);
	}
}
