/*
 * Shows the intraday minute trend of one security, with a price summary, a buy/sell queue, recent
 * trades and news headlines. The security is read from the JSON string stored under "hyinfo" (see
 * initBase). Requests for the quote, the minute trend and the trades go out on app.mHqNet tagged
 * with pageId. Replies reach handleResultMessage, either directly or repackaged by onEvent, and
 * any reply whose page id differs is dropped. A quote reply is stored in stockInfo and redraws the
 * summary, the buy/sell panel and the header, then triggers the trade and Hq46 requests; a trend
 * reply is drawn into trendLayout and may be extended through hq04Presenter and onTrend.
 */
package app.detail;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.feng.skin.manager.ThemeManager;

import app.hq.callback.Hq46Callback;
import app.hq.callback.TrendCallback;
import app.cache.StatusFormatter;
import app.cache.TradeStatusText;
import trade.protocol.QuoteRequests;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.app.StatusEvent;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.base.MessageParams;
import com.sellalia.common.bean.Hq46Bean;
import com.sellalia.common.bean.PageEvent;
import com.sellalia.common.bean.QQDetailBean;
import com.sellalia.common.bean.QQDetailList;
import com.sellalia.common.bean.QQDetailResponse;
import com.sellalia.common.bean.SingleBuySellInfo;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockItemData;
import com.sellalia.common.bean.TrendBean;
import com.sellalia.common.bean.TrendData;
import com.sellalia.common.bean.TrendInfo;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.hq.presenter.Hq46Presenter;
import com.sellalia.common.hq.presenter.Hq_04_48_104_Presenter;
import com.sellalia.common.view.TrendLayout;
import com.sellalia.hq.activity.LandscapeActivity;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.news.NewsDetailActivity;
import com.sellalia.news.NewsItem;
import com.sellalia.news.NewsStockRef;
import com.sellalia.news.NewsPresenter;
import com.sellalia.news.NewsTitlesActivity;
import com.sellalia.news.NewsTitlesView;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DecimalUtil;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.PreferenceHelper;
import com.sellalia.utils.StringUtils;
import com.sellalia.utils.BuySellUtils;
import com.sellalia.utils.VolumeFormatter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 分时走势
 */
public class StockTrendFragment extends BaseFragment implements View.OnClickListener,NewsTitlesView, TrendCallback, Hq46Callback {

  private static final String TAG = StockTrendFragment.class.getSimpleName();

  private TrendLayout trendLayout;
  private TextView nowPriceText;
  private TextView changeText;
  private TextView changePercentText;

  /**
   * Six label/value pairs; updatePriceInfo fills them differently depending on the market and zqlb
   * of the quote.
   */
  private TextView name1Text;
  private TextView value1Text;
  private TextView name2Text;
  private TextView value2Text;
  private TextView name3Text;
  private TextView value3Text;
  private TextView name4Text;
  private TextView value4Text;
  private TextView name5Text;
  private TextView value5Text;
  private TextView name6Text;
  private TextView value6Text;
  /**
   * Cleared on each what-100 quote; filled by onHq46 or by the trade-status text in
   * updatePriceInfo's last branch.
   */
  private TextView statusText;

  private TextView status3Text;

  private TextView landscapeButton;

  private ListView buySellList;
  /**
   * Theme colour read once in findViews and used as the neutral text colour wherever a value is
   * neither up nor down.
   */
  private int mainTextColor;
  /**
   * Decimal places for trade prices in the detail rows; stays 2 until a what-100 quote sets it to
   * that quote's priceTimes (the what-101 path does not change it).
   */
  private int priceScale = 2;
  private TextView moreTransactionText;
  private TextView newsMoreText;

  private GenericListAdapter<QQDetailResponse> detailAdapter;

  private RadioGroup detailsRadioGroup;
  private ScrollView detailScroll;
  private RadioButton buySellRadio;
  private LinearLayout buySellLayout;
  private LinearLayout rightLayout;
  /**
   * Its measured height is divided among the ListView rows in both adapter-based layouts.
   */
  private FrameLayout contentFrame;

  private ListView detailList;
  /**
   * Chooses between the short (checked) and full (unchecked) buy/sell row sets when
   * isDetailLayoutEnabled is true.
   */
  private CheckBox timeTransactionCheck;
  private LinearLayout detailLayout;
  /**
   * Right panel used when isDetailLayoutEnabled is true; rightLayout is used otherwise, and the
   * two are never shown together by this code.
   */
  private LinearLayout rightLayout1;

  private LinearLayout newsLayout;
  private ListView newsList;
  private View titleView;

  private View showPhView;
  private ImageView showPhImage;
  /**
   * Remembers the user's collapse choice, so showBuySellPanel does not reopen a panel the user
   * closed with the toggle button.
   */
  private boolean rightPanelShown = true;
  private ImageView toggleButton;
  private Hq_04_48_104_Presenter hq04Presenter;
  private Hq46Presenter hq46Presenter;

  /**
   * Stays null for markets 18 and 19, where initAdapter hides the news section instead of creating
   * it.
   */
  private NewsPresenter<StockTrendFragment> newsPresenter = null;
  private GenericListAdapter<NewsItem> newsAdapter = null;
  /**
   * Last quote accepted by handleResultMessage; null until the first matching quote arrives.
   */
  private StockInfo stockInfo;
  /**
   * Base minute series saved when an extended trend is requested; onTrend appends to a clone of it
   * and onTrendError redraws it unchanged.
   */
  private TrendData trendData;
  /**
   * True when the stored stock's market is 1 or 2; it makes the detail rows compare prices with
   * yesterday instead of ZRJSJ and give volumes one fixed colour.
   */
  private boolean isIndexMarket = false;
  /**
   * Sent with every request and compared with each reply's page id, so replies meant for other
   * screens are ignored.
   */
  int pageId = 101;

  /**
   * Posting defers the scroll until after the rows just added have been laid out; scrolling right
   * away would use the old content height.
   */
  private void scrollToBottom() {
    new Handler().post(new Runnable() {
      @Override
      public void run() {
        // 滚动到底部
        detailScroll.fullScroll(ScrollView.FOCUS_DOWN);
      }
    });
  }

  private void requestRealtime() {
    ZxStockInfo stockInfo = initBase();
    if (stockInfo == null) {
      return;
    }
    // Set before every request so that replies on the shared connection reach this fragment's
    // handler.
    app.mHqNet.setHandler(handler);
    QuoteRequests.requestMarketCodePage(app.mHqNet,
        stockInfo.market, stockInfo.zqdm, pageId);
  }

  /**
   * Asks for the 50 most recent trades; the reply arrives as a QQDetailList with arg1 14 and is
   * drawn by populateDetailList.
   */
  private void requestDetail() {
    ZxStockInfo stockInfo = initBase();
    if (stockInfo == null) {
      return;
    }
    app.mHqNet.setHandler(handler);
    QQDetailBean qqDetaiBean = new QQDetailBean();
    qqDetaiBean.code = stockInfo.zqdm;
    qqDetaiBean.market = stockInfo.market;
    qqDetaiBean.requestLen = (short) 50;
    QuoteRequests.requestQQDetail(app.mHqNet,
        qqDetaiBean, pageId);
  }

  /**
   * Asks for the minute series with startTime 0; the reply is a TrendData with arg1 33, handled in
   * the matching branch of handleResultMessage.
   */
  private void requestTrendData() {
    ZxStockInfo stockInfo = initBase();
    if (stockInfo == null) {
      return;
    }
    TrendBean trendBean = new TrendBean();
    trendBean.code = stockInfo.zqdm;
    trendBean.market = stockInfo.market;
    trendBean.startTime = 0;
    app.mHqNet.setHandler(handler);
    QuoteRequests.requestTrend2(app.mHqNet, trendBean, pageId);
  }

  /**
   * Needs a quote first, and only isCybBulletin securities are queried; the reply arrives in
   * onHq46.
   */
  private void requestHq46() {
    if (stockInfo != null &&
        BuySellUtils.isCybBulletin(stockInfo.market, stockInfo.zqlb)) {
      hq46Presenter.requestByCode(stockInfo.zqdm, stockInfo.market);
    }
  }

  /**
   * Dereferences stockInfo, so it is only called right after a quote is stored. Either bulletin
   * kind shows the title with the show-ph switch reflecting isShowPHFS; markets 18 and 19 show the
   * title with the panel toggle; any other security hides the whole title row.
   */
  private void updateModeViews() {
    titleView.setVisibility(View.VISIBLE);

    if (BuySellUtils.isKcbCybBulletin(stockInfo.market, stockInfo.zqlb)
        || BuySellUtils.isCybBulletin(stockInfo.market, stockInfo.zqlb)) {
      toggleButton.setVisibility(View.GONE);
      showPhView.setVisibility(View.VISIBLE);
      if (QlMobileApp.getInstance().isShowPHFS) {
        showPhImage.setImageDrawable(context.getResources()
            .getDrawable(R.mipmap.rbtn_on));
      } else {
        showPhImage.setImageDrawable(context.getResources()
            .getDrawable(R.mipmap.rbtn_off));
      }

    } else if (stockInfo.market == 18 || stockInfo.market == 19) {
      toggleButton.setVisibility(View.VISIBLE);
      showPhView.setVisibility(View.GONE);
    } else {
      titleView.setVisibility(View.GONE);
    }
  }

  public static StockTrendFragment newInstance() {
    return new StockTrendFragment();
  }

  /**
   * Both config flags must be on. True selects the inflated-row layout (rightLayout1,
   * buySellLayout, detailLayout); false selects the ListView layout (rightLayout, buySellList,
   * detailList).
   */
  private boolean isDetailLayoutEnabled() {
    return app.mConfigInfo.getShowSeptemberDemand()
        && app.mConfigInfo.getShowNewFiveAndDetail();
  }

  /**
   * The two quote presenters are created at the end of initAdapter and are used here without a
   * null check; only the news presenter may legitimately be null.
   */
  private void resumePresenters() {
    if (newsPresenter != null) {
      newsPresenter.registerEventBus();
    }
    hq04Presenter.register();
    hq46Presenter.register();
  }

  private void pausePresenters() {
    if (newsPresenter != null) {
      newsPresenter.unregisterEventBus();
    }
    if (hq46Presenter != null) {
      hq46Presenter.unregister();
    }
    if (hq04Presenter != null) {
      hq04Presenter.unregister();
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.tv_Landscape:
        Intent intent1 = new Intent(context, LandscapeActivity.class);
        Bundle bundle = new Bundle();
        // The stock is re-read from storage instead of stockInfo, so this works even before any
        // quote has arrived.
        ZxStockInfo zxStockInfo = initBase();
        bundle.putByte("market", zxStockInfo.market);
        bundle.putString("zqdm", zxStockInfo.zqdm);
        intent1.putExtra("bundle", bundle);
        context.startActivity(intent1);
        break;

      case R.id.iv_btn:
        // Collapses or expands whichever right panel the current layout uses and swaps the arrow
        // icon to match.
        if (rightPanelShown == true) {
          rightPanelShown = false;
          if (isDetailLayoutEnabled()) {
            rightLayout1.setVisibility(View.GONE);
          } else {
            rightLayout.setVisibility(View.GONE);
          }
          toggleButton.setImageResource(R.mipmap.ql_btn_trend_left);
        } else {
          rightPanelShown = true;
          if (isDetailLayoutEnabled()) {
            rightLayout1.setVisibility(View.VISIBLE);
          } else {
            rightLayout.setVisibility(View.VISIBLE);
          }
          toggleButton.setImageResource(R.mipmap.ql_btn_trend_right);
        }
        break;

      case R.id.tv_more_transaction:
        PageEvent pageEvent = new PageEvent(2, 0);
        EventBus.getDefault().post(pageEvent);
        break;

      case R.id.ll_detail:
        // Tapping the trade area flips the checkbox, and timeCheckListener then rebuilds the
        // buy/sell rows.
        timeTransactionCheck.setChecked(!timeTransactionCheck.isChecked());
        break;
    }
  }

  /**
   * Repacks an EventBus MessageParams into a Message: params arg1 becomes what, arg3 becomes arg1
   * and arg2 stays arg2. For example arg1 100 with arg3 14 becomes what 100 / arg1 14 and ends in
   * populateDetailList. Only subtypes 10, 14 and 33 are forwarded, the ones handleResultMessage
   * acts on.
   */
  @Override
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(MessageParams params) {
    params.getWhat();
    int type = params.getArg1();
    int subType = params.getArg3();
    int subGroup = params.getArg2();
    if (subType == 10
        || subType == 14
        || subType == 33) {
      Message msg = new Message();
      msg.arg1 = subType;
      msg.arg2 = subGroup;
      msg.obj = params.getObj();
      msg.what = type;
      handleResultMessage(msg);
    }
  }

  /**
   * Unlike onResume, being shown again re-registers the presenters and requests all three data
   * sets without checking the host activity's state.
   */
  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    if (!hidden) {
      resumePresenters();
      requestRealtime();
      requestTrendData();
      requestDetail();
    } else {
      pausePresenters();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    pausePresenters();
  }

  /**
   * Assumes the host is a SubMainActivity. Data is requested only while its checkedIndex is 2, its
   * drawer is closed and this fragment is not hidden; otherwise the presenters stay unregistered
   * from onPause.
   */
  @Override
  public void onResume() {
    super.onResume();
    SubMainActivity activity = (SubMainActivity) getActivity();
    DebugLog.logDebug(TAG, "checkId:" + activity.checkedIndex);
    if (activity.checkedIndex != 2
        || activity.drawerOpen == true
        || isHidden() == true) {
      return;
    } else {
      resumePresenters();
      requestRealtime();
      requestTrendData();
      requestDetail();
    }
  }

  /**
   * Both right panels and the toggle start hidden, and showBuySellPanel reveals them after the
   * first quote whose zqlb is not 1.
   */
  @Override
  public void initAdapter() {
    landscapeButton.setOnClickListener(this);
    toggleButton.setOnClickListener(this);
    rightLayout.setVisibility(View.GONE);
    rightLayout1.setVisibility(View.GONE);
    toggleButton.setVisibility(View.GONE);
    ZxStockInfo stockInfo = initBase();
    isIndexMarket = stockInfo.market == 1
        || stockInfo.market == 2;
    // Markets 18 and 19 get no news section. Everywhere else the adapter and the presenter are
    // created together, which is why showNews can use newsAdapter without a check.
    if (stockInfo.market != 18 && stockInfo.market != 19) {
      newsAdapter = new GenericListAdapter<NewsItem>(context, R.layout.ql_item_listview_news_title2) {
        @Override
        protected void convert(ViewHolder holder, NewsItem item) {
          holder.setText(R.id.tv_label, item.title);
          holder.setText(R.id.tv_date, item.date);
        }
      };
      newsList.setAdapter(newsAdapter);
      newsList.setOnItemClickListener(newsItemClickListener);
      newsPresenter = new NewsPresenter<>(this);
      newsPresenter.registerEventBus();
      newsPresenter.requestNewsTitles();
    } else {
      newsLayout.setVisibility(View.GONE);
    }

    buySellRadio.setChecked(true);
    // Flips the app-wide isShowPHFS flag, persists it under "show_ph_fs" and swaps the icon. It
    // then re-requests the trend, so that the arg1 33 branch decides again whether to extend it.
    showPhImage.setOnClickListener(v -> {
      if (QlMobileApp.getInstance().isShowPHFS) {
        QlMobileApp.getInstance().isShowPHFS = false;
        PreferenceHelper.getInstance(context).putBoolean("show_ph_fs", false);
        showPhImage.setImageDrawable(context.getResources()
            .getDrawable(R.mipmap.rbtn_off));
      } else {
        QlMobileApp.getInstance().isShowPHFS = true;
        PreferenceHelper.getInstance(context).putBoolean("show_ph_fs", true);
        showPhImage.setImageDrawable(context.getResources()
            .getDrawable(R.mipmap.rbtn_on));
      }

      try {
        Thread.sleep(100);
        requestTrendData();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    });
    hq04Presenter = new Hq_04_48_104_Presenter(this, null);
    hq46Presenter = new Hq46Presenter(this, null);
  }

  /**
   * Uses the same gating as onResume but only requests data; presenters are not re-registered
   * here.
   */
  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    if (isVisibleToUser) {
      if (getActivity() == null) return;
      SubMainActivity activity = (SubMainActivity) getActivity();
      DebugLog.logDebug(TAG, "checkId:" + activity.checkedIndex);
      if (activity.checkedIndex != 2
          || activity.drawerOpen == true
          || isHidden() == true) {
        super.setUserVisibleHint(isVisibleToUser);
        return;
      } else {
        requestRealtime();
        requestTrendData();
        requestDetail();
      }
    }
    super.setUserVisibleHint(isVisibleToUser);
  }

  @Override
  public int getLayoutId() {
    return R.layout.ql_fragment_trend;
  }

  /**
   * Binds every view from rootView and attaches the listeners; mainTextColor is read here from the
   * current theme.
   */
  @Override
  public void findViews() {
    trendLayout = rootView.findViewById(R.id.trendView);

    nowPriceText = rootView.findViewById(R.id.tv_nowPrice);
    changeText = rootView.findViewById(R.id.tv_zd);
    changePercentText = rootView.findViewById(R.id.tv_zf);

    name1Text = rootView.findViewById(R.id.tv_name1);
    value1Text = rootView.findViewById(R.id.tv_value1);
    name2Text = rootView.findViewById(R.id.tv_name2);
    value2Text = rootView.findViewById(R.id.tv_value2);
    name3Text = rootView.findViewById(R.id.tv_name3);
    value3Text = rootView.findViewById(R.id.tv_value3);
    name4Text = rootView.findViewById(R.id.tv_name4);
    value4Text = rootView.findViewById(R.id.tv_value4);
    name5Text = rootView.findViewById(R.id.tv_name5);
    value5Text = rootView.findViewById(R.id.tv_value5);
    name6Text = rootView.findViewById(R.id.tv_name6);
    value6Text = rootView.findViewById(R.id.tv_value6);

    statusText = rootView.findViewById(R.id.tv_status);
    status3Text = rootView.findViewById(R.id.tv_status3);
    landscapeButton = rootView.findViewById(R.id.tv_Landscape);
    mainTextColor = ThemeManager.getInstance().getColor(R.color.ql_text_main);

    detailsRadioGroup = rootView.findViewById(R.id.rg_details);
    detailScroll = rootView.findViewById(R.id.scroll_detail);
    buySellList = rootView.findViewById(R.id.lv_bs);
    buySellLayout = rootView.findViewById(R.id.ll_bs);
    timeTransactionCheck = rootView.findViewById(R.id.checkbox_time_transaction);
    detailList = rootView.findViewById(R.id.lv_detail);
    detailLayout = rootView.findViewById(R.id.ll_detail);
    rightLayout = rootView.findViewById(R.id.ll_rigth);
    rightLayout1 = rootView.findViewById(R.id.ll_rigth1);
    moreTransactionText = rootView.findViewById(R.id.tv_more_transaction);
    LinearLayout ll_trend = rootView.findViewById(R.id.ll_trendView);
    contentFrame = rootView.findViewById(R.id.fl_content);
    toggleButton = rootView.findViewById(R.id.iv_btn);
    buySellRadio = rootView.findViewById(R.id.rb_buysell);
    RadioButton detailRadio = rootView.findViewById(R.id.rb_detail);

    detailsRadioGroup.setOnCheckedChangeListener(checkedChangeListener);
    newsLayout = rootView.findViewById(R.id.ll_news);
    newsList = rootView.findViewById(R.id.lv_news);
    newsMoreText = rootView.findViewById(R.id.tv_more);
    showPhView = rootView.findViewById(R.id.rl_show_ph);
    titleView = rootView.findViewById(R.id.rl_title);
    showPhImage = rootView.findViewById(R.id.iv_show_ph);
    newsMoreText.setOnClickListener(newsMoreClickListener);
    timeTransactionCheck.setOnCheckedChangeListener(timeCheckListener);
    moreTransactionText.setOnClickListener(this::onClick);
    detailLayout.setOnClickListener(this::onClick);
  }

  /**
   * Parses the stored JSON on every call, so each caller gets a fresh object and changes to it are
   * not kept. An empty string gives a ZxStockInfo with default field values.
   */
  public ZxStockInfo initBase() {
    String hyinf = app.spUtils.getString("hyinfo");
    if (TextUtils.isEmpty(hyinf)) {
      return new ZxStockInfo();
    }
    return new Gson().fromJson(hyinf, ZxStockInfo.class);
  }

  /**
   * Shows either the buy/sell list or the trade list in the ListView layout, never both.
   */
  private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
    public void onCheckedChanged(RadioGroup group, int checkedId) {
      if (checkedId == R.id.rb_buysell) {
        buySellList.setVisibility(View.VISIBLE);
        detailList.setVisibility(View.GONE);
      } else if (checkedId == R.id.rb_detail) {
        buySellList.setVisibility(View.GONE);
        detailList.setVisibility(View.VISIBLE);
      }
    }
  };

  private AdapterView.OnItemClickListener newsItemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
      // The tapped headline's code is passed to NewsDetailActivity under "bh_name".
      intent.putExtra("bh_name", newsAdapter.getItem(position).code);
      startActivity(intent);
    }
  };

  /**
   * Nothing is drawn when zqlb is 1. Otherwise the panel is revealed unless the user collapsed it,
   * the toggle is shown, and the rows are rebuilt.
   */
  private void showBuySellPanel(StockInfo info) {
    if (info.zqlb != 1) {
      if (rightPanelShown) {
        if (isDetailLayoutEnabled()) {
          rightLayout1.setVisibility(View.VISIBLE);
        } else {
          rightLayout.setVisibility(View.VISIBLE);
        }
      }
      toggleButton.setVisibility(View.VISIBLE);
      buildBuySellList(info);
    }
  }

  private void buildBuySellList(StockInfo info) {
    if (isDetailLayoutEnabled()) {
      buildBuySellRows(info, timeTransactionCheck.isChecked());
    } else {
      List<SingleBuySellInfo> datas = BuySellUtils
          .buildBuySellList(context, info, true);
      GenericListAdapter<SingleBuySellInfo> adapter = new GenericListAdapter<SingleBuySellInfo>(
          context, R.layout.ql_trend_list_item, datas) {
        public void convert(ViewHolder holder, SingleBuySellInfo item) {
          float divHeight = DensityUtils.dp2px(context, 4f);
          // Splits the frame height, less a 4dp divider, among size-1 full rows. For example a
          // 400px frame, an 8px divider and 11 items give (392/10 - 0.5) = 38.7, which truncates
          // to 38, minus 2 is 36px per row.
          int height = (int) ((contentFrame.getHeight() - divHeight) * 1f / (datas.size() - 1) - 0.5) - 2;
          // Position 5 becomes a divider row one third as tall, with all three texts hidden.
          if (holder.getPosition() == 5) {
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                height / 3);
            holder.getConvertView().setLayoutParams(layoutParams);
            holder.setVisible(R.id.divider, true);
            holder.setVisible(R.id.tv_item_sub_sell, false);
            holder.setVisible(R.id.tv_item_sub_num, false);
            holder.setVisible(R.id.tv_item_sub_dj, false);
          } else {
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                -1, height);
            holder.getConvertView().setLayoutParams(layoutParams);
            holder.setTextWithSize(R.id.tv_item_sub_sell, item.key, 12);
            TextView tv = holder.getView(R.id.tv_item_sub_num);
            setTextSizeSp(tv, 11);
            tv.setText(item.value == null ? "---" : item.value.stockItem);
            if (item.value != null) {
              tv.setTextColor(item.value.colorId);
            }
            TextView priceTextView = holder.getView(R.id.tv_item_sub_dj);
            // A value2 of "0" is shown as grey dashes; a non-empty value gets the blue colour; an
            // empty value leaves the row's current text.
            if (item.value2.equals("0")) {
              holder.setTextWithSize(R.id.tv_item_sub_dj,"----", 12);
              priceTextView.setTextColor(Color.GRAY);
            } else if (!TextUtils.isEmpty(item.value2)) {
              holder.setTextWithSize(R.id.tv_item_sub_dj,item.value2, 12);
              priceTextView.setTextColor(context.getResources().getColor(R.color.text_blue_1));
            }
            holder.setTextColor(R.id.tv_item_sub_sell, mainTextColor);
          }
        }
      };
      buySellList.setAdapter(adapter);
    }
  }

  private void setTextSizeSp(TextView textView, int textSizeSp) {
    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
  }

  /**
   * The label set is chosen by the stored stock's market (1 if none is stored), while the
   * reference price comes from the quote. In markets 18 and 19 it is yesterday for zqlb 3, 4 and 5
   * and ZRJSJ otherwise; elsewhere it is yesterday.
   */
  private void updatePriceInfo(StockInfo info) {
    if (getActivity() == null || info == null) {
      return;
    }
    ZxStockInfo zxStockInfo = initBase();
    byte market = 1;
    if (zxStockInfo != null) {
      market = zxStockInfo.market;
    }

    int preClose;
    if (info.market == 18 || info.market == 19) {
      if (info.zqlb == 3 || info.zqlb == 4 || info.zqlb == 5) {
        preClose = info.yesterday;
      } else {
        preClose = info.ZRJSJ;
      }
    } else {
      preClose = info.yesterday;
    }

    StockItemData nowPriceData = StringUtils.getPriceItem(this.context,
        info.now, preClose, info.priceTimes, info.priceTimes);

    nowPriceText.setText(nowPriceData.stockItem);
    nowPriceText.setTextColor(nowPriceData.colorId);

    // compareFlag -2 gets the down arrow and 0 the up arrow; any other flag keeps the drawable
    // already set.
    if (nowPriceData.compareFlag == -2) {
      nowPriceText.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.down, 0, 0, 0);
    } else if (nowPriceData.compareFlag == 0) {
      nowPriceText.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.up, 0, 0, 0);
    }

    // The change is signed with priceTimes decimals; the percent change always uses 2 decimals and
    // gets a "%" suffix.
    StockItemData changeData = StringUtils.buildSignedItem(this.context, info.zd, info.priceTimes, info.priceTimes, true);
    changeText.setText(changeData.stockItem);
    changeText.setTextColor(changeData.colorId);

    StockItemData changePercentData = StringUtils.buildSignedItem(this.context, info.zf, 2, 2, true);
    changePercentText.setText(changePercentData.stockItem + "%");
    changePercentText.setTextColor(changePercentData.colorId);

    if (market == 1 || market == 2) {
      name1Text.setText("总量");
      String amountStr = VolumeFormatter.format(info.volume, info.VOLUNIT);
      value1Text.setText(amountStr);
      value1Text.setTextColor(getResources().getColor(R.color.ql_yellow));

      name2Text.setText("量比");
      value2Text.setText(DecimalUtil.format((float) info.lb, 4, 4));

      name3Text.setText("最高");
      value3Text.setText(DecimalUtil.format(info.high, info.priceTimes, info.priceTimes));
      StockItemData priceData = StringUtils.getPriceItem(context, info.high, preClose, info.priceTimes, info.priceTimes);
      value3Text.setText(priceData.stockItem);
      value3Text.setTextColor(priceData.colorId);

      name4Text.setText("金额");
      // Amount is formatted with a fixed unit of 100, while volume uses the quote's VOLUNIT.
      String jeStr = VolumeFormatter.format(info.amount, 100);
      value4Text.setText(jeStr);

      name5Text.setText("换手");
      // When the quote carries no turnover rate (0), it is computed from volume and ltgb instead.
      if (info.hsl == 0) {
        value5Text.setText(StringUtils.formatPercent(info.volume, info.ltgb));
      } else {
        value5Text.setText(DecimalUtil.format(info.hsl, info.priceTimes, info.priceTimes) + "%");
      }

      name6Text.setText("最低");
      StockItemData priceData1 = StringUtils.getPriceItem(context, info.low, preClose, info.priceTimes, info.priceTimes);
      value6Text.setText(priceData1.stockItem);
      value6Text.setTextColor(priceData1.colorId);
    } else if (info.zqlb == 3
        || info.zqlb == 4
        || info.zqlb == 5) {
      name1Text.setText("金额");
      String priceStr = VolumeFormatter.format(info.amount, 100);
      value1Text.setText(priceStr);

      name2Text.setText("持仓");
      // Integer division by VOLUNIT; for example cc 25000 with VOLUNIT 100 shows 250.
      value2Text.setText(String.valueOf(info.cc / info.VOLUNIT));
      value2Text.setTextColor(getResources().getColor(R.color.ql_yellow));

      name3Text.setText("最高");
      value3Text.setText(DecimalUtil.format(info.high, info.priceTimes, info.priceTimes));

      name4Text.setText("仓差");
      // Shown as the raw difference between cc and zrcc, with no unit scaling.
      value4Text.setText(String.valueOf((info.cc - info.zrcc)));
      value4Text.setTextColor(getResources().getColor(R.color.ql_text_main));

      name5Text.setText("总量");
      String totalStr = VolumeFormatter.format(info.volume, info.VOLUNIT);
      value5Text.setText(totalStr);
      value5Text.setTextColor(getResources().getColor(R.color.ql_yellow));

      name6Text.setText("最低");
      StockItemData priceData = StringUtils.getPriceItem(context, info.low, preClose, info.priceTimes, info.priceTimes);
      value6Text.setText(priceData.stockItem);
      value6Text.setTextColor(getResources().getColor(R.color.ql_text_main));
    } else {

      value1Text.setText(DecimalUtil.format((float) info.yb, 2, 2));
      value1Text.setTextColor(mainTextColor);

      value2Text.setText(String.valueOf(info.cc / info.VOLUNIT));
      value2Text.setTextColor(getResources().getColor(R.color.ql_yellow));

      value3Text.setText(DecimalUtil.format(info.llPrice, info.priceTimes, info.priceTimes));
      value3Text.setTextColor(mainTextColor);

      value4Text.setText(DecimalUtil.format((float) info.yjl, 2, 2));
      if (info.yjl > 0.0) {
        value4Text.setTextColor(getResources().getColor(R.color.ql_price_up));
      } else if (info.yjl < 0.0) {
        value4Text.setTextColor(getResources().getColor(R.color.ql_price_down));
      } else {
        value4Text.setTextColor(mainTextColor);
      }

      value5Text.setText(String.valueOf(info.volume / info.VOLUNIT));
      value5Text.setTextColor(getResources().getColor(R.color.ql_yellow));

      value6Text.setText(DecimalUtil.format((float) info.xsd, 2, 2) + "%");
      if (info.xsd > 0.0) {
        value6Text.setTextColor(getResources().getColor(R.color.ql_price_up));
      } else if (info.xsd < 0.0) {
        value6Text.setTextColor(getResources().getColor(R.color.ql_price_down));
      } else {
        value6Text.setTextColor(mainTextColor);
      }

      statusText.setText(StringUtils.tradeStatusText(info.status));
      status3Text.setText(StringUtils.restrictionText(info.status));
    }
  }

  /**
   * Works on clones so that the cumulative decoding below does not alter the caller's list.
   */
  private void populateDetailList(List<QQDetailResponse> datas) {
    if (datas == null || datas.size() == 0)
      return;

    ArrayList<QQDetailResponse> ls = new ArrayList<QQDetailResponse>();
    for (QQDetailResponse i : datas) {
      ls.add(i.clone());
    }
    int tmpTime = 0;
    int prePrice = 0;
    // Each entry holds a difference from the previous one. Time deltas 93000, 5, 3 become 93000,
    // 93005, 93008, and price deltas 1000, 2, -1 become 1000, 1002, 1001.
    for (QQDetailResponse i : ls) {
      // 由于服务给的是相对时间  此处需要进行计算
      i.timeHms = tmpTime += i.timeHms;
      i.price = prePrice += i.price;
    }
    // In the inflated-row layout every trade becomes a row in detailLayout, and the view scrolls
    // to the last row; the ListView adapter below is then skipped.
    if (isDetailLayoutEnabled()) {
      detailLayout.removeAllViews();
      if (ls.size() == 0)
        return;
      for (int i = 0; i < ls.size(); i++) {
        QQDetailResponse info = ls.get(i);
        if (info == null) {
          break;
        }
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.ql_trend_list_item1, null);
        RowHolder holder = new RowHolder();
        RelativeLayout layout = view.findViewById(R.id.rl_sub_lst);
        holder.sellText = view.findViewById(R.id.tv_item_sub_sell);
        holder.numText = view.findViewById(R.id.tv_item_sub_num);
        holder.priceText = view.findViewById(R.id.tv_item_sub_dj);
        holder.divider = view.findViewById(R.id.divider);
        // Pushed trades show a clock time; the others are formatted as a duration.
        String time = info.isPush ? DateUtils.formatTimeHms(info.timeHms) : DateUtils.formatDuration(info.timeHms);
        holder.sellText.setText(time);
        // 成交价
        holder.numText.setText(DecimalUtil.format(info.price, priceScale, priceScale));
        // 现手
        holder.priceText.setText("" + info.realVol);

        // Volumes use one fixed colour for index markets; otherwise flag 0 gets the up colour, 1
        // the down colour and anything else the neutral colour.
        if (isIndexMarket) {
          holder.priceText.setTextColor(getResources().getColor(R.color.ql_detail_title_text));
        } else {
          if (info.flag == 0) {
            holder.priceText.setTextColor(getResources().getColor(R.color.ql_price_up));
          } else if (info.flag == 1) {
            holder.priceText.setTextColor(getResources().getColor(R.color.ql_price_down));
          } else {
            holder.priceText.setTextColor(mainTextColor);
          }
        }
        // Prices are compared with yesterday for index markets and with ZRJSJ otherwise, both
        // taken from the last stored quote.
        int preClose;
        if (isIndexMarket) {
          preClose = stockInfo.yesterday;
        } else {
          preClose = stockInfo.ZRJSJ;
        }
        int match = info.price;
        int color = 0;
        if (match > preClose) { // 红色
          color = getResources().getColor(R.color.ql_price_up);
        } else if (match < preClose) { // 绿色
          color = getResources().getColor(R.color.ql_price_down);
        } else {
          color = mainTextColor;
        }
        holder.numText.setTextColor(color);

        // 文字颜色
        holder.sellText.setTextColor(mainTextColor);

        float tvSize = 9;
        setTextSizeSp(holder.sellText, (int) tvSize);
        setTextSizeSp(holder.numText, (int) tvSize);
        setTextSizeSp(holder.priceText, (int) tvSize);

        detailLayout.addView(view);

      }
      scrollToBottom();
      return;
    }
    // ListView layout: the adapter keeps the decoded list, and row height comes from the frame and
    // the number of rows shown.
    detailAdapter = new GenericListAdapter<QQDetailResponse>(context, R.layout.ql_trend_list_item, ls) {
      @Override
      public void convert(ViewHolder holder, QQDetailResponse qqDetailBean) {
        // At most 10 rows share the frame height. A 500px frame with 10 or more trades gives (50 -
        // 0.5) = 49.5, so 49 and then 47px rows; 4 trades give 124.5, so 124 and then 122px.
        int count = Math.min(datas.size(), 10);
        int height = (int) (contentFrame.getHeight() * 1f / count - 0.5);
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height - 2);
        holder.getConvertView().setLayoutParams(layoutParams);

        // 时间
        holder.setText(R.id.tv_item_sub_sell, qqDetailBean.isPush ? DateUtils.formatTimeHms(qqDetailBean.timeHms) : DateUtils.formatDuration(qqDetailBean.timeHms));
        // 成交价
        holder.setText(R.id.tv_item_sub_num, DecimalUtil.format(qqDetailBean.price, priceScale, priceScale));
        // 现手
        holder.setText(R.id.tv_item_sub_dj, "" + qqDetailBean.realVol);

        if (isIndexMarket) {
          holder.setTextColor(R.id.tv_item_sub_dj, getResources().getColor(R.color.ql_detail_title_text));
        } else {
          if (qqDetailBean.flag == 0) {
            holder.setTextColor(R.id.tv_item_sub_dj, getResources().getColor(R.color.ql_price_up));
          } else if (qqDetailBean.flag == 1) {
            holder.setTextColor(R.id.tv_item_sub_dj, getResources().getColor(R.color.ql_price_down));
          } else {
            holder.setTextColor(R.id.tv_item_sub_dj, mainTextColor);
          }
        }
        int preClose;
        if (isIndexMarket) {
          preClose = stockInfo.yesterday;
        } else {
          preClose = stockInfo.ZRJSJ;
        }
        int match = qqDetailBean.price;
        int color = 0;
        if (match > preClose) { // 红色
          color = getResources().getColor(R.color.ql_price_up);
        } else if (match < preClose) { // 绿色
          color = getResources().getColor(R.color.ql_price_down);
        } else {
          color = mainTextColor;
        }
        holder.setTextColor(R.id.tv_item_sub_num, color);

        // 文字颜色
        holder.setTextColor(R.id.tv_item_sub_sell, mainTextColor);

      }
    };
    detailList.setAdapter(detailAdapter);

  }

  @Override
  public void showNews(List<NewsItem> newsItems) {
    // An empty result hides the whole news section; otherwise the headlines replace the adapter's
    // contents.
    if (newsItems == null || newsItems.size() == 0) {
      newsLayout.setVisibility(View.GONE);
    } else {
      newsMoreText.setVisibility(View.VISIBLE);
      newsAdapter.replaceItems(newsItems);
    }
  }

  /**
   * An app event of type 4 while visible re-runs onResume, together with its gating and requests.
   */
  @Override
  public void onAppEvent(StatusEvent event) {
    super.onAppEvent(event);
    if (!isHidden() && event.getType() == 4) {
      onResume();
    }
  }

  @Override
  public void onHq46(Hq46Bean data, boolean hasData) {
    // Only isCybBulletin securities show the Hq46 status text; this matches the condition in
    // requestHq46.
    if (BuySellUtils.isCybBulletin(stockInfo.market,
        stockInfo.zqlb)) {
      statusText.setText(StatusFormatter.getFullStatusText(data));
    }
  }

  /**
   * Appends the extension points to a clone of the saved base series. Each new point takes the
   * last base point's sjc as its step, and times count on from that point's hqTimeInt plus 5. For
   * example a last point at 900 with sjc 1 gives 906, 907 and so on. If the base is empty, the new
   * points are dropped.
   */
  @Override
  public void onTrend(TrendData data) {
    // 拼接分时走势
    if (data == null) return;
    DebugLog.logMessage("showHq04_48_104Info>>>" + data.mTrendInfos.size());
    TrendData trendData2 = null;
    ArrayList<TrendInfo> infos = (ArrayList<TrendInfo>) (trendData.mTrendInfos.clone());
    if (!infos.isEmpty()) {
      TrendInfo lastInfo = infos.get(infos.size() - 1);
      int hqTimeInt = lastInfo.hqTimeInt + 5;
      for (TrendInfo info : data.mTrendInfos) {
        info.sjc = lastInfo.sjc;
        hqTimeInt += info.sjc;
        info.hqTimeInt = hqTimeInt;
        info.hqTime = StringUtils.formatMinutes(hqTimeInt);
        infos.add(info);
      }
    }
    trendData2 = new TrendData();
    trendData2.pageId = data.pageId;
    trendData2.zqdm = data.zqdm;
    trendData2.market = data.market;
    trendData2.mTrendInfos = infos;
    trendLayout.setRealStock(stockInfo);
    showTrendData(trendData2);
  }

  /**
   * On failure the saved base series is drawn alone, without the extension.
   */
  @Override
  public void onTrendError(String errorInfo) {
    DebugLog.logMessage("showHq04_48_104Error>>>" + errorInfo);
    showTrendData(trendData);
  }

  /**
   * Builds the news stock reference from the stored stock, with type 2.
   */
  @Override
  public NewsStockRef getStockRef() {
    ZxStockInfo zxStockInfo = initBase();
    if (zxStockInfo == null) {
      return null;
    }
    NewsStockRef stockRef = new NewsStockRef();
    stockRef.market = zxStockInfo.market;
    stockRef.code = zxStockInfo.zqdm;
    stockRef.type = 2;
    return stockRef;
  }

  /**
   * The chart's market comes from the stored stock, not from the trend data.
   */
  private void showTrendData(TrendData data) {
    ZxStockInfo zxStockInfo = initBase();
    if (zxStockInfo != null) {
      trendLayout.setTrendData(data, zxStockInfo.market);
    }
  }

  /**
   * what 100 carries arg1 10 (quote), 14 (trades) or 33 (minute trend); what 101 only carries
   * quotes. Every branch first checks the reply's page id.
   */
  @Override
  public void handleResultMessage(Message msg) {
    DebugLog.logInfo(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
    switch (msg.what) {
      case 100:
        switch (msg.arg1) {
          case 10:
            if (msg.obj instanceof StockInfo) {
              StockInfo info = (StockInfo) msg.obj;
              if (info.pageId != pageId) break;
              // Storing the quote first matters: updateModeViews, requestHq46 and the detail
              // colouring all read stockInfo.
              stockInfo = info;
              statusText.setText("");
              updatePriceInfo(info);
              priceScale = info.priceTimes;
              trendLayout.setRealStock(info);
              showBuySellPanel(info);
              updateModeViews();
              requestDetail();
              requestHq46();
            }
            break;

          case 14:
            if (msg.obj instanceof QQDetailList) {
              QQDetailList detailList = (QQDetailList) msg.obj;
              if (detailList.pagerId != pageId) break;
              populateDetailList(detailList.qqDetails);
            }
            break;
          case 33:
            if (msg.obj instanceof TrendData) {
              TrendData trendData = (TrendData) msg.obj;
              if (trendData.pageId != pageId) break;
              // Minute data that arrives before any quote is drawn without it.
              if (stockInfo == null) {
                showTrendData(trendData);
                break;
              }
              // The base series is drawn with 241 minutes. For either bulletin kind with
              // isShowPHFS on and trading past the period start, the series is saved, the chart
              // widened to 266 minutes and the extension requested from hq04Presenter. The result
              // reaches onTrend.
              boolean isFutureStock = BuySellUtils.isKcbCybBulletin(stockInfo.market, stockInfo.zqlb);
              boolean isFundStock = BuySellUtils.isCybBulletin(stockInfo.market, stockInfo.zqlb);
              boolean isAfterStartKcb = TradeStatusText.isAfterPeriodStart(stockInfo.hqtime, stockInfo.kcbStatus);
              boolean isAfterStartCyb = TradeStatusText.isAfterPeriodStart(stockInfo.hqtime, stockInfo.cybStatus);
              TrendBean trendBean = new TrendBean();
              trendBean.code = stockInfo.zqdm;
              stockInfo.minuteCount = 241;
              trendLayout.setRealStock(stockInfo);
              showTrendData(trendData);
              if ((isFutureStock || isFundStock)
                  && QlMobileApp.getInstance().isShowPHFS
                  && (isAfterStartKcb
                  || isAfterStartCyb)) {
                this.trendData = trendData;
                stockInfo.minuteCount = 266;
                trendLayout.setRealStock(stockInfo);
                // Only the code is set on trendBean; bulletin kind decides which presenter call is
                // used.
                if (isFutureStock) {
                  hq04Presenter.requestTrendDefault(trendBean);
                } else if (isFundStock) {
                  hq04Presenter.requestTrend(trendBean);
                }
              }
            }
            break;
        }
        break;
      case 101:
        // Unlike the what-100 quote, this path also re-requests the trend, keeps statusText and
        // leaves priceScale unchanged.
        if (msg.arg1 == 10 && msg.obj instanceof StockInfo) {
          StockInfo info = (StockInfo) msg.obj;
          if (info.pageId != pageId) break;
          stockInfo = info;
          updatePriceInfo(info);
          trendLayout.setRealStock(info);
          requestTrendData();
          showBuySellPanel(info);
          updateModeViews();
          requestDetail();
          requestHq46();
        }
        break;
    }
  }

  /**
   * The checked (short) set puts its divider at index 1, the full set at index 5. Rows are
   * inflated into buySellLayout at 11sp, and a null entry stops the loop.
   */
  private void buildBuySellRows(StockInfo stockInfo, boolean isDetail) {
    int line = 1;
    List<SingleBuySellInfo> datas;
    if (isDetail) {
      datas = BuySellUtils.buildSimpleBuySellList(context, stockInfo, true);
    } else {
      datas = BuySellUtils.buildBuySellList(context, stockInfo, true);
      line = 5;
    }

    buySellLayout.removeAllViews();
    if (datas == null || datas.size() == 0)
      return;
    for (int i = 0; i < datas.size(); i++) {

      SingleBuySellInfo info = datas.get(i);
      if (info == null) {
        break;
      }
      View view = LayoutInflater.from(getActivity()).inflate(R.layout.ql_trend_list_item1, null);
      RowHolder holder = new RowHolder();
      RelativeLayout layout = view.findViewById(R.id.rl_sub_lst);
      holder.sellText = view.findViewById(R.id.tv_item_sub_sell);
      holder.numText = view.findViewById(R.id.tv_item_sub_num);
      holder.priceText = view.findViewById(R.id.tv_item_sub_dj);
      holder.divider = view.findViewById(R.id.divider);

      if (i == line) {
        holder.divider.setVisibility(View.VISIBLE);
        holder.sellText.setVisibility(View.GONE);
        holder.numText.setVisibility(View.GONE);
        holder.priceText.setVisibility(View.GONE);
      } else {
        holder.sellText.setText(info.key);
        holder.numText.setText(info.value == null ? "---" : info.value.stockItem);
        if (info.value != null) {
          holder.numText.setTextColor(info.value.colorId);
        }
        if (info.value2.equals("0")) {
          holder.priceText.setText("----");
          value2Text.setTextColor(Color.GRAY);
        } else if (!TextUtils.isEmpty(info.value2)) {
          holder.priceText.setText(info.value2);
          holder.priceText.setTextColor(context.getResources().getColor(R.color.text_blue_1));
          value2Text.setTextColor(Color.rgb(200, 152, 53));
        }
        holder.sellText.setTextColor(mainTextColor);
      }

      setTextSizeSp(holder.sellText, 11);
      setTextSizeSp(holder.numText, 11);
      setTextSizeSp(holder.priceText, 11);

      buySellLayout.addView(view);

    }
    scrollToBottom();
  }

  /**
   * Holds one inflated row's views only while it is being filled; it is not attached to the view.
   */
  class RowHolder {
    TextView sellText;
    TextView numText;
    TextView priceText;
    View divider;
  }

  /**
   * Rebuilds the rows from the last stored quote with the new checked state, so it relies on a
   * quote having arrived.
   */
  private CompoundButton.OnCheckedChangeListener timeCheckListener = new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      buildBuySellRows(stockInfo, isChecked);
    }
  };

  /**
   * Opens the full headline list without passing any stock data.
   */
  private View.OnClickListener newsMoreClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Intent intent = new Intent(getActivity(), NewsTitlesActivity.class);
      startActivity(intent);
    }
  };
}
