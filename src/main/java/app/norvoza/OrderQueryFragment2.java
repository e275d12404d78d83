/*
 * Shows a paged, two-part table of trade order records whose columns, titles and request function
 * ids are read from the trade config section named by the "query_type" argument. initAdapter reads
 * the arguments and columns, then sends the first request; replies arrive in handleResultMessage,
 * which rebuilds the shared orders list and page labels and refreshes both adapters. Both adapters
 * read the same orders list: the left one draws only the first configured column and the right one
 * draws the rest, while the title and content strips scroll sideways together. Paging state
 * (pageStart, currentPage, totalPages) is shared by the page buttons, the pull refresh and reload,
 * and every request reads it when it is built.
 */
package app.norvoza;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalia.utils.StringUtils;
import cn.feng.skin.manager.ThemeManager;

import trade.protocol.RecordSet;
import trade.protocol.RequestBuilder;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.OrderQueryInfo;
import com.sellalia.common.bean.TMenu;
import com.sellalia.common.bean.TradeBaseBean;
import com.sellalia.common.bean.TypeTmenu;
import com.sellalia.common.view.MLinkageHScrollView;
import com.sellalia.common.view.OrderConfirmDialog;
import com.sellalia.common.view.CustomListView;
import com.sellalia.common.view.internal.PullToRefreshBase;
import com.sellalia.common.view.internal.PullToRefreshScrollView;
import com.sellalia.common.view.internal.LoadingLayout;
import com.sellalia.options.activity.OptionsQueryManageActivity;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.MarketIconUtils;

import java.util.ArrayList;
import java.util.List;

public class OrderQueryFragment2 extends BaseFragment {

	protected RelativeLayout bufferLayout;
	protected TextView resultText;
	protected ProgressBar progressBar;

	//List
	protected CustomListView leftList, rightList;
	//Adapter
	protected OrderColumnAdapter leftAdapter;
	protected OrderColumnAdapter rightAdapter;
	/**
	 * The title strip and content strip are linked in findViews, so scrolling either one sideways
	 * moves the other.
	 */
	protected MLinkageHScrollView titleScroll, contentScroll;
	protected PullToRefreshScrollView scrollRefresh;

	//TitleView
	protected LinearLayout titleLayout;
	protected TextView titleView;

	//Data
	protected List<OrderQueryInfo> orders = new ArrayList<>();
	/**
	 * Field ids of the configured columns, in display order; index 0 is the left column and the
	 * rest fill the right list.
	 */
	protected List<Integer> columnIds = new ArrayList<>();
	/**
	 * Maps each column id to its configured title; filled in initColumns and read for headers and
	 * the detail dialog.
	 */
	private SparseArray<String> columnTitles;

	/**
	 * Both ids come from the config "func1" entry; replies whose arg1 is not subFuncId are
	 * ignored.
	 */
	private int funcId = 0;
	private int subFuncId = 0;
	private String queryType = "";
	/**
	 * Records per request; pageStart is a 1-based record offset stepped in multiples of this, so
	 * page 2 starts at 21.
	 */
	private int pageSize = 20;    //Page Size Control

	private int pageStart = 1;
	private String startDate;
	private String endDate;
	private boolean loadingMore;    //mark up loading more now

	private TMenu menu = null;
	private int dividerColor;

	/** page control */
	private int totalCount;

	private int currentPage = 1;

	private TextView nextPageText, lastPageText;

	private int totalPages;

	public OrderQueryFragment2()
	{

	}

	/**
	 * Pull down resets to the first record and reloads; pull up advances pageStart by one page
	 * while fewer orders than totalCount are held, otherwise it shows a toast and limits the view
	 * to pull-down.
	 */
	private PullToRefreshBase.OnRefreshListener<ScrollView> listener = new PullToRefreshBase.OnRefreshListener<ScrollView>()
	{
		@Override
		public void onRefresh(PullToRefreshBase<ScrollView> refreshView)
		{
			if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START)
			{ // 滑到顶部
				scrollRefresh.setMode(PullToRefreshBase.Mode.BOTH);
				loadingMore = false;//刷新状态
				pageStart = 1;
				requestData();
			}
			else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END)
			{ // 滑到底部
				// totalCount comes from the last successful reply, so before any reply it is 0 and
				// pull-up always reports no more data.
				if (orders.size() < totalCount) { //还有更多数据
					//设定加载更多状态
					loadingMore = true;
					pageStart += pageSize;
					requestData();
				} else {
					Toast.makeText(context, "没有更多数据", Toast.LENGTH_LONG)
							.show();
					scrollRefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					scrollRefresh.onRefreshComplete();
				}
			}
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			showOrderDetail(position);
		}
	};

	/**
	 * Leaves pulling disabled and only sets the Chinese labels for the top (refresh) and bottom
	 * (load) indicators.
	 */
	private void initRefreshLabels()
	{
		scrollRefresh.setMode(PullToRefreshBase.Mode.DISABLED);

		LoadingLayout label = scrollRefresh.getLoadingLayoutProxy(true, false);
		label.setPullLabel("下拉刷新");// 刚下拉时，显示的提示
		label.setRefreshingLabel("正在刷新...");// 刷新时
		label.setReleaseLabel("松开刷新");// 下来达到一定距离时，显示的提示
		label.setLoadingDrawable(null);

		label = scrollRefresh.getLoadingLayoutProxy(false, true);
		label.setPullLabel("上拉加载");// 刚上拉时，显示的提示
		label.setRefreshingLabel("好嘞! 正在加载...");// 加载时
		label.setReleaseLabel("松开加载");// 上拉达到一定距离时，显示的提示
		label.setLoadingDrawable(null);
	}

	@Override
	public void initAdapter()
	{
		// initArguments must run first because initColumns reads queryType, and the adapters need
		// columnIds before they build cells.
		initArguments();
		initColumns(queryType);
		leftAdapter = new OrderColumnAdapter(LEFT);
		rightAdapter = new OrderColumnAdapter(RIGHT);
		leftList.setAdapter(leftAdapter);
		rightList.setAdapter(rightAdapter);
		// Falls back to the menu JSON stored under "txbj_menu" when the in-memory menu is empty;
		// the menu is used to fill blank name cells by code.
		if (app.mTMenu.menuList.size() <= 0) {
			menu = (new Gson())
					.fromJson(app.spUtils
							.getString("txbj_menu"), TMenu.class);
		} else {
			menu = app.mTMenu;
		}
		// Sent before the labels are set; the reply is handled asynchronously in
		// handleResultMessage.
		requestData();
		initRefreshLabels();
	}

	@Override
	public void findViews()
	{
		//ListView
		leftList = (CustomListView) (rootView.findViewById(R.id.lv_Left));
		rightList = (CustomListView) (rootView.findViewById(R.id.lv_right));

		//ScrollView
		titleScroll = (MLinkageHScrollView) (rootView.findViewById(R.id.lhsv_title));
		contentScroll = (MLinkageHScrollView) (rootView.findViewById(R.id.lhsv_Content));
		scrollRefresh = (PullToRefreshScrollView) (rootView.findViewById(R.id.contentScrollView));

		//titleView
		titleView = (TextView) (rootView.findViewById(R.id.tv_title));
		titleLayout = (LinearLayout) (rootView.findViewById(R.id.ll_title));

		bufferLayout = (RelativeLayout)(rootView.findViewById(R.id.rl_buffer));

		resultText = (TextView)(rootView.findViewById(R.id.tv_result));
		progressBar = (ProgressBar)(rootView.findViewById(R.id.pb));

		lastPageText = (TextView)(rootView.findViewById(R.id.tv_last_page));//首页
		nextPageText = (TextView)(rootView.findViewById(R.id.tv_next_page));//末页

		// Linking both ways keeps the column headers aligned with the row cells during horizontal
		// scrolling.
		titleScroll.setLinkageScrollView(contentScroll);
		contentScroll.setLinkageScrollView(titleScroll);

		// Read here because initColumns paints the header cells with it, so this must run before
		// initAdapter.
		dividerColor = ThemeManager.getInstance().getColor(R.color.ql_divider);

		bindPageButtons();
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.ql_item_mlistview_base_orderquery2;
	}

	/**
	 * For broker id 11 the range is yesterday to today and is also written into the hosting
	 * activity's date fields in "yyyy年MM月dd日" form; if the activity is not
	 * OptionsQueryManageActivity the dates stay unset. Other brokers take "startdate" and
	 * "enddate" from the arguments as given.
	 */
	protected void initArguments()
	{
		if (getArguments() != null)
		{
			queryType = getArguments().getString("query_type");
			// 券商ID为11时，默认查询一天前到今天
			if (app.getQSIDFromMIniFile() == 11)
			{
				if (getActivity() instanceof OptionsQueryManageActivity)
				{
					((OptionsQueryManageActivity)getActivity()).startDateView.setText(DateUtils.reformatDate(DateUtils.formatDaysAgo(1, "yyyyMMdd"), "yyyyMMdd", "yyyy年MM月dd日"));
					((OptionsQueryManageActivity)getActivity()).endDateView.setText(DateUtils.reformatDate(DateUtils.getTodayString(), "yyyyMMdd", "yyyy年MM月dd日"));
					startDate = DateUtils.formatDaysAgo(1, "yyyyMMdd");// 一天前
					endDate = DateUtils.getTodayString();
				}
			}else
			{
				startDate = getArguments().getString("startdate");
				endDate = getArguments().getString("enddate");
			}
		}
	}

	/**
	 * Builds a request from the current account, page offset and date range and sends it with the
	 * config function ids. The handler is created on first use and installed on the shared trade
	 * connection so the reply reaches this fragment.
	 */
	protected void requestData()
	{
		if (handler == null)
		{
			initHandler();
		}
		app.mTradeqqNet.setHandler(handler);
		final TradeBaseBean bean = new TradeBaseBean();
		AccountInfo.BasicInfo info = app.qqAccountInfo.mBasicInfo;
		bean.zjzh = info.ZJZH;
		bean.tradePwd = info.PassWord;
		bean.start = pageStart;
		bean.requesNum = pageSize;
		bean.dataStart = startDate;
		bean.dataStop = endDate;
		DebugLog.logDebug("dataStart=="+startDate+",dataStop=="+endDate);
		bean.type = queryType;

		RequestBuilder.sendTradeRequest(app.mTradeqqNet, bean, funcId, subFuncId);
	}

	/** 底部的上一页、 下一页的控制 */
	protected void bindPageButtons()
	{
		// Going back from page 3 with pageSize 20 gives page 2 and pageStart 20*2+1-20 = 21; on
		// page 1 it just reloads from record 1.
		rootView.findViewById(R.id.tv_last_page).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int page = currentPage - 1;
						if (page >= 1) {
							pageStart = pageSize * page + 1 - 20;
							currentPage = page;
							showLoading(getString(R.string.loading_query));
							requestData();
						} else if(currentPage == 1) {
							pageStart = 1;
							showLoading(getString(R.string.loading_query));
							requestData();
						}

					}
				});
		// From page 1 with pageSize 20, next sets pageStart to 1*20+1 = 21 and currentPage to 2;
		// nothing happens when already on totalPages.
		rootView.findViewById(R.id.tv_next_page).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int page = currentPage + 1;
						if (page <= totalPages) {
							pageStart = currentPage * pageSize + 1;
							currentPage = page;
							showLoading(getString(R.string.loading_query));
							requestData();
						}
					}
				});
	}

	/**
	 * Config keys inside the query type section: column count, header title text, and the comma
	 * separated function spec.
	 */
	protected static final String KEY_0 = "cn";

	protected static final String KEY_1 = "c_title";

	protected static final String KEY_FUNC = "func1";

	/**
	 * Side flags for OrderColumnAdapter; LEFT draws the first column, RIGHT draws the others.
	 */
	private static final int LEFT = 1;

	private static final int RIGHT = 0;

	/**
	 * Reads column entries "c1" to "cN" from the section named by type; in each entry, token 1 is
	 * the header title and token 3 holds the field id as token 1 of a colon-separated pair. Column
	 * ids are appended to columnIds, so calling this twice would duplicate them.
	 */
	private void initColumns(String type)
	{
		iniFile = app.getTradeCfg();
		columnTitles = new SparseArray<>();
		int columnNum = iniFile.readInt(type, KEY_0, 0);
		String func = iniFile.readString(type, KEY_FUNC, "");
		String title = iniFile.readString(type, KEY_1, "");
		// The function spec is comma separated; tokens 1 and 2 become the request function id and
		// the sub-function id that replies are matched against in handleResultMessage.
		funcId = StringUtils.parseIntAtIndex(func, 1, ',');
		subFuncId = StringUtils.parseIntAtIndex(func, 2, ',');
		// The section's title text is shown only when the host is OptionsQueryManageActivity.
		if (getActivity() instanceof OptionsQueryManageActivity)
		{
			((OptionsQueryManageActivity)getActivity()).titleView.setText(title);
		}

		String key;
		for (int i = 0; i < columnNum; i++)
		{
			key = "c" + (i + 1);
			String content = iniFile.readString(type, key, "");
			String tileTemp = StringUtils.extractToken(content, 1, ',');
			String typeIdTemp = StringUtils.extractToken(content, 3, ',');
			int columnId = StringUtils.parseIntAtIndex(typeIdTemp, 1, ':');
			columnIds.add(columnId);
			columnTitles.put(columnId, tileTemp);
		}
		for (int j = 0; j < columnIds.size(); j++)
		{
			// The first column's title goes into the fixed left header view; every other title
			// gets a new header cell one fifth of the screen wide, matching the right list's cell
			// width.
			if (j == 0)
			{
				titleView.setText(columnTitles.get(columnIds.get(j)));
				titleView.setTextColor(getResources().getColor(R.color.text_gray));
				titleView.setBackgroundColor(dividerColor);
				titleView.setTextSize(14);
			}
			else
			{
				TextView titleView = new TextView(context);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth / 5, LinearLayout.LayoutParams.MATCH_PARENT);
				titleView.setLayoutParams(params);
				titleView.setGravity(Gravity.CENTER);
				titleView.setText(columnTitles.get(columnIds.get(j)));
				titleView.setTextColor(getResources().getColor(R.color.text_gray));
				titleView.setPadding(0, 15, 0, 15);
				titleView.setTextSize(14);
				titleView.setBackgroundColor(dividerColor);
				titleLayout.addView(titleView);
			}
		}
	}

	/**
	 * Turns every row of the reply into an OrderQueryInfo holding the text of each configured
	 * column keyed by field id, and appends it to orders.
	 */
	private void parseOrders(RecordSet set)
	{
		for (int i = 0; i < set.getCount(); i++)
		{
			set.getNumber(i);
			OrderQueryInfo info = new OrderQueryInfo();
			// The market code is taken from field 22 and later drives the market icon on columns
			// 22 and 737.
			info.market = set.getLength(22);
			info.FiledList.clear();
			for (int j = 0; j < columnIds.size(); j++)
			{
				int id = columnIds.get(j);
				String filed = set.getText(id);
				info.FiledList.put(id, filed);
				// For field 220, text that already names opening or closing is kept; otherwise
				// field 1998 is appended, or if that is empty the flag in field 1750 decides: "1"
				// adds 开仓, "2" adds 平仓, and "G" replaces the whole text with 合约持仓调整.
				if (id == 220)
				{
					if (!filed.contains("开仓") && !filed.contains("平仓"))
					{
						String textTemp = set.getText(1998);
						if (StringUtils.isEmpty(textTemp))
						{
							String qqOpenFlag = set.getText(1750);
							if ("1".equals(qqOpenFlag))
							{
								textTemp = "开仓";
							}
							else if ("2".equals(qqOpenFlag))
							{
								textTemp = "平仓";
							}
							else if ("G".equals(qqOpenFlag))
							{
								filed = "";
								textTemp = "合约持仓调整";
							}
						}
						info.FiledList.put(id, filed + textTemp);
					}
				}
				// A blank field 737 is filled from the menu entry whose code equals field 183; the
				// name is also kept in hyName.
				if (id == 737)
				{
					if (TextUtils.isEmpty(filed) || TextUtils.isEmpty(filed.trim()))
					{
						if (menu != null && menu.menuList.size() > 0)
						{
							for (TypeTmenu body : menu.menuList)
							{
								if (body.code.equals(set.getText(183)))
								{
									info.hyName = body.name;
									info.FiledList.put(id, body.name);
								}
							}
						}
					}
				}
			}
			orders.add(info);
		}
	}

	@Override
	public void handleResultMessage(Message msg)
	{
		// Any reply ends the loading indicator, even one that is ignored below.
		dismissLoading();
		switch (msg.what)
		{
			case 100://成功获取数据
				// Only replies to this fragment's sub-function are used, so responses for other
				// queries sharing the connection are dropped.
				if (msg.arg1 == subFuncId)
				{
					if (msg.obj instanceof RecordSet)
					{
						replaceOrders((RecordSet) msg.obj);
						//一共多少条记录
						totalCount =  ((RecordSet) msg.obj).getLength(1831);
						if (totalCount != 0) {
							//计算总页数
							totalPages = totalCount % pageSize > 0 ? (totalCount / pageSize) + 1
									: (totalCount / pageSize);

							//上一页
							if (currentPage == 1) {
								lastPageText.setText(String.format("首页(第%d页)",currentPage));
							} else {
								lastPageText.setText(String.format("上一页(第%d页)",currentPage));
							}

							//下一页
							if (currentPage == totalPages) {
								nextPageText.setText(String.format("末页(共%d页)",totalPages));
							}
							else {
								nextPageText.setText(String.format("下一页(共%d页)",totalPages));
							}
						}

						// Hides the buffer when rows exist; otherwise shows the empty-result text.
						if (orders != null && orders.size() != 0) {
							showState(false, false);
						} else {
							showState(false, true);
						}

						//init data
						leftAdapter.notifyDataSetChanged();
						rightAdapter.notifyDataSetChanged();
						try
						{
							scrollRefresh.onRefreshComplete();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				break;
			// The other two reply codes show the empty state without touching orders, so
			// previously shown rows stay in the lists.
			case 102:
			case 106:
				showState(false, true);
				leftAdapter.notifyDataSetChanged();
				rightAdapter.notifyDataSetChanged();
				scrollRefresh.onRefreshComplete();
				break;
		}
	}

	/**
	 * isLoading takes priority: it shows the spinner and hides the result text whatever isEmpty
	 * is.
	 */
	private void showState(boolean isLoading, boolean isEmpty) {
		if(isLoading) {
			bufferLayout.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			resultText.setVisibility(View.GONE);
		} else if(isEmpty){
			bufferLayout.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			resultText.setVisibility(View.VISIBLE);
		} else {
			bufferLayout.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			resultText.setVisibility(View.GONE);
		}
	}
	/* 替换委托单数据 */
	private void replaceOrders(RecordSet set)
	{
		// Skipped once the fragment is detached, so a late reply leaves orders unchanged.
		if (getActivity() == null)
		{
			return;
		}
		orders.clear();
		parseOrders(set);
	}

	/* 重新加载 */
	public void reload(String startDate, String endDate) {
		showState(true, true);
		orders.clear();
		//init page control
		pageStart = 1;
		currentPage = 1;

		leftAdapter.notifyDataSetChanged();
		rightAdapter.notifyDataSetChanged();
		this.queryByDate(startDate, endDate);
	}

	/** 请求数据 */
	protected void queryByDate(String startDate, String endDate) {
		this.startDate = startDate;
		this.endDate = endDate;
		if (handler == null)
		{
			initHandler();
		}
		app.mTradeqqNet.setHandler(handler);
		final TradeBaseBean bean = new TradeBaseBean();
		AccountInfo.BasicInfo info = app.qqAccountInfo.mBasicInfo;
		bean.zjzh = info.ZJZH;
		bean.tradePwd = info.PassWord;
		bean.start = pageStart;
		bean.requesNum = pageSize;
		bean.dataStart = startDate;
		bean.dataStop = endDate;
		DebugLog.logDebug("dataStart=="+startDate+",dataStop=="+endDate);
		bean.type = queryType;

		RequestBuilder.sendTradeRequest(app.mTradeqqNet, bean, funcId, subFuncId);
	}

	/**
	 * Builds one "title:value" line per column in columnIds order and shows them in a dialog
	 * titled 详情. Both adapters share orders, so the right adapter's item is the tapped row;
	 * duplicate column ids give fewer lines because columnTitles holds each id once.
	 */
	private void showOrderDetail(int position)
	{
		Bundle bundle = new Bundle();
		List<String> orderContent = new ArrayList<>();
		SparseArray<String> filedList = ((OrderQueryInfo) rightAdapter.getItem(position)).FiledList;
		for (int i = 0; i < columnTitles.size(); i++)
		{
			Integer key = columnIds.get(i);
			String content = String.format("%s:%s", columnTitles.get(key), filedList.get(key));
			orderContent.add(content);
		}
		bundle.putString("order_name", "详情");
		bundle.putStringArrayList("order_content", (ArrayList<String>) orderContent);
		OrderConfirmDialog.newInstance(bundle).show(getFragmentManager(), OrderQueryFragment.class.getSimpleName());
	}

	public static OrderQueryFragment2 newInstance(Bundle bundle)
	{
		OrderQueryFragment2 fragment = new OrderQueryFragment2();
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Both instances read the outer orders list, so one notifyDataSetChanged per adapter is enough
	 * after it changes.
	 */
	class OrderColumnAdapter extends BaseAdapter
	{
		int side;

		public OrderColumnAdapter(int side)
		{
			this.side = side;
		}

		@Override
		public int getCount()
		{
			if (orders == null)
			{
				return 0;
			}
			else
			{
				return orders.size();
			}
		}

		@Override
		public Object getItem(int position)
		{
			if (orders == null)
			{
				return null;
			}
			else
			{
				return orders.get(position);
			}
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			View view;
			// Cells are built once per inflated row from columnIds.size(), so recycled rows assume
			// the column set has not changed since.
			OrderQueryInfo info = orders.get(position);
			if (convertView == null)
			{
				holder = new ViewHolder();
				view = LayoutInflater.from(context).inflate(R.layout.ql_item_mlistview_query, parent, false);
				holder.cells = view.findViewById(R.id.ll_itme);
				switch (side)
				{
					case RIGHT:
						// The right side needs one cell for every column except the first, which
						// the left list shows.
						for (int i = 0; i < columnIds.size() - 1; i++)
						{
							TextView filedView = new TextView(context);
							filedView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 5, LinearLayout.LayoutParams.MATCH_PARENT));
							filedView.setGravity(Gravity.CENTER);
							filedView.setMaxLines(3);
							filedView.setEllipsize(TextUtils.TruncateAt.END);
							filedView.setTextColor(ThemeManager.getInstance().getColor(R.color.ql_text_main));
							filedView.setTextSize(11);
							holder.cells.addView(filedView);
						}
						break;
					case LEFT:
						TextView filedView = new TextView(context);
						filedView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
						filedView.setGravity(Gravity.CENTER);
						filedView.setTextColor(ThemeManager.getInstance().getColor(R.color.ql_text_main));
						filedView.setTextSize(11);
						holder.cells.addView(filedView);
						break;
				}
				view.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
				view = convertView;
			}
			switch (side)
			{
				case RIGHT :
					for (int i = 1; i < columnIds.size(); i++)
					{
						// Cell i-1 holds column i, since column 0 lives in the left list.
						TextView cell = (TextView) holder.cells.getChildAt(i - 1);
						int id = columnIds.get(i);
						cell.setText(orders.get(position).FiledList.get(id));
						// Columns 22 and 737 show the row's market icon beside their text.
						if (columnIds.get(i) == 22 || columnIds.get(i) == 737)
						{
							MarketIconUtils.setDrawableLeft(context, cell, info.market);
						}
					}
					break;
				case LEFT :
					TextView firstColumn = (TextView) holder.cells.getChildAt(0);
					int firstId = columnIds.get(0);
					// When the first column is blank, the name of the first menu entry whose code
					// matches the order's zqdm is shown instead.
					if (StringUtils.isEmpty(orders.get(position).FiledList.get(firstId)))
					{
						if (menu != null)
						{
							for (TypeTmenu body : menu.menuList)
							{
								if (body.code.equals(orders.get(position).zqdm))
								{
									firstColumn.setText(body.name);
									break;
								}
							}
						}
					}
					else
					{
						firstColumn.setText(orders.get(position).FiledList.get(firstId));
					}
					if (columnIds.get(0) == 22 || columnIds.get(0) == 737)
					{
						MarketIconUtils.setDrawableLeft(context, firstColumn, info.market);
					}
					break;
			}
			return view;
		}

		class ViewHolder
		{
			LinearLayout cells;
		}
	}
}
