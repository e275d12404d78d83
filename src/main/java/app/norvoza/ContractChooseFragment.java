/*
 * Lets the user pick a contract from a filtered quote list and hands the choice back to the
 * calling activity. initAdapter builds the target list, which is a "全部" entry followed by the
 * server menu ordered by sortMenus. It then fills the labels and sends the first request after a
 * short delay. Each filter change (direction tab, target, expiry) updates optionType,
 * selectedTarget or dateIndex and calls requestQuote, which sends all three together. Replies
 * arrive through onEvent and handleResultMessage, are filtered in handleStockList and fill the
 * list. Tapping a row stores the contract under "hyinfo" and finishes with result 989.
 */
package app.norvoza;

import android.annotation.SuppressLint;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sellalia.utils.StringUtils;

import app.net.connection.TaskExecutor;

import trade.protocol.QuoteRequests;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.base.MessageParams;
import com.sellalia.common.bean.HybjBean;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockListData;
import com.sellalia.common.bean.TMenu;
import com.sellalia.common.bean.TypeTmenu;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.view.MarketPickerPopup;
import com.sellalia.common.view.PeriodPicker;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.MarketIconUtils;
import com.sellalia.utils.PreferenceHelper;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ContractChooseFragment extends BaseFragment {
    private static final String TAG = ContractChooseFragment.class.getSimpleName();
    private LinearLayout rootLayout;
    private TextView targetText, dateText, subscribeText, putText;
    private ListView listView;
    /**
     * requestQuote reads this without a null check, so initAdapter must set it before any request
     * is sent.
     */
    private TypeTmenu selectedTarget;
    /**
     * Display order for the target picker: index 0 is the "全部" entry added by initAdapter,
     * followed by the sortMenus output.
     */
    private List<TypeTmenu> targetMenus = new ArrayList<>();
    /**
     * optionType is sent as the request direction (0 for the subscribe tab, 1 for the put tab) and
     * dateIndex as the expiry filter. sortType starts at 96 and drops to 0 once, when a reply
     * carries a String instead of a list (see handleResultMessage).
     */
    private byte optionType = 0, dateIndex = 0, sortType = (byte) 96;
    private GenericListAdapter<StockInfo> stockAdapter;

    /**
     * Each filter tap updates its field and re-requests at once. Toggling both selected states
     * keeps the two direction tabs exclusive. The market row has no action.
     */
    private View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_subscribe:
                    optionType = 0;
                    subscribeText.setSelected(true);
                    putText.setSelected(false);
                    requestQuote();
                    break;
                case R.id.tv_put:
                    optionType = 1;
                    subscribeText.setSelected(false);
                    putText.setSelected(true);
                    requestQuote();
                    break;
                case R.id.rl_market:
                    break;
                case R.id.rl_stock:
                    showTargetPicker();
                    break;
                case R.id.rl_date:
                    showDatePicker();
                    break;
            }
        }
    };

    /**
     * Builds a full-list request starting at position 0 from the current filters. It registers
     * this fragment's handler on the shared app.mHqNet connection and then sends. With the "全部"
     * target, the request carries an empty code and market 0.
     */
    private void requestQuote() {
        HybjBean qInfo = new HybjBean();
        qInfo.xsd = -1;
        qInfo.hyd = -1;
        qInfo.sortType = sortType;
        qInfo.flag = 1;
        qInfo.startPos = 0;
        qInfo.num = -1;
        qInfo.direction = optionType;
        qInfo.date = dateIndex;
        qInfo.market = selectedTarget.market;
        qInfo.code = selectedTarget.code;
        DebugLog.logInfo(TAG, qInfo.toString());
        app.mHqNet.setHandler(handler);
        QuoteRequests.requestHybj(app.mHqNet, qInfo, new ArrayList<>());
    }

    /**
     * observeOn comes before filter, so filter, toList and setData all run on the main thread.
     * toList gathers the whole result so the adapter is replaced once, and an empty input clears
     * the list.
     */
    @SuppressLint("CheckResult")
    private void handleStockList(final List<StockInfo> infos) {
        // 过滤掉证券类别为3、4、5的合约后刷新列表
        Observable.fromIterable(infos)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter((Predicate<StockInfo>) stockInfo -> stockInfo.zqlb != 3 && stockInfo.zqlb != 4 && stockInfo.zqlb != 5)
                .toList()
                .subscribe(stockInfos -> stockAdapter.setData(stockInfos));
    }

    /**
     * Orders the menu into four groups, each sorted by TypeTmenu's natural order: zqlb 5 in market
     * 1, other zqlb 5, non-5 in market 1, then the rest. Null or unnamed entries are dropped, and
     * a null or empty input gives an empty list. Code 159919 goes right after 510300 when 510300
     * is in the first group; otherwise it joins the second group.
     */
    private List<TypeTmenu> sortMenus(List<TypeTmenu> menuList) {
        final List<TypeTmenu> menus = new ArrayList<>();
        List<TypeTmenu> shtengMenus = new ArrayList<>();
        List<TypeTmenu> shagMenus = new ArrayList<>();
        List<TypeTmenu> etfMenus = new ArrayList<>();
        List<TypeTmenu> unSTMenus = new ArrayList<>();
        TypeTmenu etfMenu = null;
        TypeTmenu sz300etfMenu = null;
        if (menuList != null && menuList.size() > 0) {
            for (TypeTmenu menuBean : menuList) {
                if (menuBean != null && !StringUtils.isEmpty(menuBean.name)) {
                    if (menuBean.zqlb == 5) {
                        if (menuBean.market == 1) {
                            shtengMenus.add(menuBean);
                            if (menuBean.code.equals("510300")) {
                                sz300etfMenu = menuBean;
                            }
                        } else {
                            if (menuBean.code.equals("159919")) {
                                etfMenu = menuBean;
                            } else {
                                etfMenus.add(menuBean);
                            }
                        }
                    } else {
                        if (menuBean.market == 1) {
                            shagMenus.add(menuBean);
                        } else {
                            unSTMenus.add(menuBean);
                        }
                    }
                }
            }
        }
        // The first group is sorted before 159919 is inserted, so that entry keeps its place after
        // 510300 instead of being sorted elsewhere.
        Collections.sort(shtengMenus);
        if (etfMenu != null) {
            if (sz300etfMenu == null) {
                etfMenus.add(etfMenu);
            } else {
                // Finds the last index holding 510300. For example, sorted [510050, 510300,
                // 510500] gives index 1, so 159919 goes in at index 2; when 510300 is last, it is
                // appended instead.
                int index = -1;
                for (int i = 0; i < shtengMenus.size(); i++) {
                    TypeTmenu menu = shtengMenus.get(i);
                    if (menu != null && !StringUtils.isEmpty(menu.code) && TextUtils.equals("510300", menu.code)) {
                        index = i;
                    }
                }
                if (index != -1) {
                    if (index == shtengMenus.size() - 1) {
                        shtengMenus.add(etfMenu);
                    } else {
                        shtengMenus.add(index + 1, etfMenu);
                    }
                }
            }
        }
        // The other groups are sorted only now, after 159919 may have joined etfMenus.
        Collections.sort(shagMenus);
        Collections.sort(etfMenus);
        Collections.sort(unSTMenus);
        if (shtengMenus.size() > 0) {
            menus.addAll(shtengMenus);
        }
        if (etfMenus.size() > 0) {
            menus.addAll(etfMenus);
        }
        if (shagMenus.size() > 0) {
            menus.addAll(shagMenus);
        }
        if (unSTMenus.size() > 0) {
            menus.addAll(unSTMenus);
        }
        return menus;
    }

    /**
     * Opens the expiry picker preset to dateIndex + 1. A selection stores the picker's index as
     * dateIndex, updates the label and re-requests. The window stays dimmed until the picker is
     * dismissed.
     */
    private void showDatePicker() {
        PeriodPicker.reset();
        final PeriodPicker dateWindow = PeriodPicker.getInstance(getActivity(), "请选择日期");
        dateWindow.setCurrentIndex(dateIndex + 1);
        dateWindow.setOnSelectedListener(new PeriodPicker.OnPeriodSelectedListener() {
            @Override
            public void onSelected(String data, int index) {
                dateIndex = (byte) index;
                dateText.setText(data);
                requestQuote();
            }
        });
        dateWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowDim(false);
            }
        });
        setWindowDim(true);
        dateWindow.showAt(rootLayout);
    }

    /**
     * Does nothing until initAdapter has filled targetMenus. A choice replaces selectedTarget and
     * triggers a new request; the label falls back to an empty string for a null choice.
     */
    private void showTargetPicker() {
        if (targetMenus.size() == 0) {
            return;
        }
        MarketPickerPopup.reset();
        final MarketPickerPopup marketWindow = MarketPickerPopup.getInstance(getActivity(), targetMenus, "请选择标的");
        marketWindow.selectItemByCode(selectedTarget.name);
        marketWindow.setOnSelectListener(new MarketPickerPopup.MarketSelectListener() {
            @Override
            public void onSelect(TypeTmenu market) {
                selectedTarget = market;
                targetText.setText(market == null ? "" : market.name);
                requestQuote();
            }
        });
        marketWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowDim(false);
            }
        });
        setWindowDim(true);
        marketWindow.show(rootLayout);
    }

    public static ContractChooseFragment newInstance() {
        return new ContractChooseFragment();
    }

    /**
     * Each row shows zqmc_qq with a market icon on its left. Rows are supplied later by
     * handleStockList.
     */
    private void initStockAdapter() {
        stockAdapter = new GenericListAdapter<StockInfo>(getActivity(), R.layout.ql_item_textview) {
            @Override
            protected void convert(ViewHolder viewHolder, StockInfo stockInfo) {
                viewHolder.setText(R.id.tvContent, stockInfo.zqmc_qq);
                TextView view = ((TextView) viewHolder.getView(R.id.tvContent));
                MarketIconUtils.setDrawableLeft(context, view, stockInfo.market);
            }
        };
        listView.setAdapter(stockAdapter);
        listView.setOnItemClickListener(stockItemClickListener);
    }

    /**
     * Runs on the main thread and passes on only what 0 with arg3 28 that carries a Message.
     * Events that arrive while the fragment is not visible are dropped.
     */
    @SuppressWarnings("unused")
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageParams event) {
        if (event.getWhat() == 0 && event.getArg3() == 28) {
            if (isVisible() && event.getMessage() != null) {
                handleResultMessage(event.getMessage());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * If the in-memory menu is missing or empty, it is restored from the JSON cached under
     * "txbj_menu". app.mTMenu must end up non-null, because its menuList is read below.
     */
    @Override
    public void initAdapter() {
        MarketPickerPopup.setCanReset(true);
        PeriodPicker.setResetEnabled(true);
        final TMenu menu = app.mTMenu;
        if (menu == null || menu.menuList.size() == 0) {
            String bjTxt = app.spUtils.getString2("txbj_menu");
            TMenu bj = new Gson().fromJson(bjTxt, TMenu.class);
            if (bj != null && bj.menuList.size() > 0) {
                app.mTMenu = bj;
            }
        }
        // Rebuilding from scratch resets the target to "全部" each time this runs.
        targetMenus.clear();
        TypeTmenu menuBean = new TypeTmenu();
        menuBean.name = "全部";
        menuBean.code = "";
        menuBean.market = 0;
        targetMenus.add(menuBean);
        selectedTarget = menuBean;
        targetMenus.addAll(sortMenus(app.mTMenu.menuList));
        targetText.setText(selectedTarget.name);
        String dateStr = "";
        // Values outside -1..3 leave the date label empty.
        switch (dateIndex){
            //全部
            case -1:
                dateStr = "全部";
                break;
            //当月
            case 0:
                dateStr = "当月";
                break;
            //下月
            case 1:
                dateStr = "下月";
                break;
            //下季
            case 2:
                dateStr = "下季";
                break;
            //隔季
            case 3:
                dateStr = "隔季";
                break;
        }
        dateText.setText(dateStr);
        initStockAdapter();
        // The first request runs on a TaskExecutor worker after a 200 ms sleep, not on the calling
        // thread.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                SystemClock.sleep(200);
                requestQuote();
            }
        });
    }

    @Override
    public void findViews() {
        rootLayout = rootView.findViewById(R.id.ll_root);
        rootView.findViewById(R.id.rl_market).setOnClickListener(filterClickListener);
        rootView.findViewById(R.id.rl_stock).setOnClickListener(filterClickListener);
        rootView.findViewById(R.id.rl_date).setOnClickListener(filterClickListener);
        TextView zqlbText = rootView.findViewById(R.id.tv_market);
        targetText = rootView.findViewById(R.id.tv_stock);
        dateText = rootView.findViewById(R.id.tv_date);
        subscribeText = rootView.findViewById(R.id.tv_subscribe);
        // Starts selected to match the initial optionType of 0.
        subscribeText.setSelected(true);
        subscribeText.setOnClickListener(filterClickListener);
        putText = rootView.findViewById(R.id.tv_put);
        putText.setOnClickListener(filterClickListener);
        listView = rootView.findViewById(R.id.listview);
    }

    /**
     * Sets the whole activity window to 70% opacity while a picker is open; passing false restores
     * full opacity.
     */
    private void setWindowDim(boolean isDim) {
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        if (isDim) {
            lp.alpha = 0.7f;
        } else {
            lp.alpha = 1f;
        }
        getActivity().getWindow().setAttributes(lp);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_choose_all_contract;
    }

    /**
     * what 100 with arg1 28 and a StockListData payload refreshes the list. what 102 skips that
     * but still reaches the check below, and any other what returns at once.
     */
    @Override
    public void handleResultMessage(Message msg) {
        switch (msg.what) {
            case 100:
                if (msg.arg1 == 28) {
                    if (msg.obj instanceof StockListData) {
                        StockListData data = (StockListData) msg.obj;
                        DebugLog.logInfo(TAG, "handlerRecvMsg: " + data.mStockInfos.size());
                        handleStockList(data.mStockInfos);
                    }
                }
                break;
            case 102:
                break;
            default:
                return;
        }
        // A String payload for request 28 triggers one retry with sortType 0. Because sortType is
        // no longer 96 afterwards, a second String reply does not retry again.
        if (msg.arg1 == 28 && msg.obj instanceof String) {
            if (sortType == 96) {
                sortType = 0;
                requestQuote();
            }
        }
    }

	/**
	 * Saves the tapped contract as JSON under the encrypted "hyinfo" preference, with hytype "C"
	 * for stockType 0 and "P" otherwise. It then finishes the activity with result code 989 for
	 * the caller.
	 */
	private AdapterView.OnItemClickListener stockItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			StockInfo stockInfo = stockAdapter.getItem(position);
            ZxStockInfo zxStockBean = new ZxStockInfo();
            zxStockBean.name = stockInfo.zqmc_qq;
            zxStockBean.market = stockInfo.market;
            zxStockBean.zqdm = stockInfo.zqdm;
            zxStockBean.hytype = stockInfo.stockType == 0 ? "C" : "P";
            zxStockBean.priceTimes = stockInfo.priceTimes;
            PreferenceHelper.getInstance(context).putEncryptedString("hyinfo", new Gson().toJson(zxStockBean));
            getActivity().setResult(989);
            getActivity().finish();
		}
	};
}
