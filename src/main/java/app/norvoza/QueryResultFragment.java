/*
 * Shows option order, trade or trade-history rows in a table whose fixed first column and
 * scrolling columns come from the trade config. initAdapter picks a config section from
 * query_child_type, and loadColumns turns it into header views, column keys and the request and
 * reply keys. onResume, initBase and a reconnect event then send either a history request with the
 * bundle's dates or a position request. Replies passed to handleResultMessage, which onEvent
 * forwards, are built into OrderQueryInfo rows by fillOrderList when they match and are handed to
 * a new OrderQueryAdapter. The horizontal scroll views registered here are kept at one shared
 * offset.
 */
package app.norvoza;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.sellalia.utils.StringUtils;

import cn.feng.skin.manager.ThemeManager;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.adapter.OrderQueryAdapter;
import com.sellalia.common.app.StatusEvent;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.base.MessageParams;
import com.sellalia.common.bean.OrderQueryInfo;
import com.sellalia.common.bean.TMenu;
import com.sellalia.common.bean.TradeHistoryQueryBean;
import com.sellalia.common.bean.TradePosition;
import com.sellalia.common.bean.TypeTmenu;
import com.sellalia.common.view.LinkageHScrollView;
import com.sellalia.utils.DebugLog;

import trade.protocol.RecordSet;
import trade.protocol.RequestBuilder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QueryResultFragment extends BaseFragment implements LinkageHScrollView.ScrollListener {
    private static final String TAG = QueryResultFragment.class.getSimpleName();
    private LinearLayout columnGroup;
    /**
     * Field key of config column c1; fillOrderList reads it into the fixed name column and into
     * hyName.
     */
    private int firstColumnKey;
    private TextView nameView;
    /**
     * Field keys of columns c2 onward, in config order; fillOrderList reads exactly these keys,
     * and the adapter gets the same list.
     */
    private List<Integer> columnKeys = new ArrayList<>();
    private LinkageHScrollView linkageScrollView;
    protected List<LinkageHScrollView> scrollViews = new ArrayList<>();
    /**
     * Request and reply keys from the section's func1 entry; both stay 0 until loadColumns runs.
     */
    private int cfgKeyFrom;
    private int cfgKeyTo;
    private int dividerColor;
    private ListView listView;
    private TMenu menu;
    private RelativeLayout bufferLayout;
    protected ProgressBar progressBar;
    protected TextView resultText;
    /**
     * Read from the query_child_type argument: 14 selects the history request, and any other value
     * selects the position request.
     */
    private int queryChildType;
    public static QueryResultFragment newInstance(Bundle bundle) {
        QueryResultFragment fragment=new QueryResultFragment();
       fragment.setArguments(bundle);
       return  fragment;

    }
    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_order_query;
    }

    /**
     * For each cN entry, comma token 1 is the header text and token 3 holds the field spec, whose
     * ':' token 1 is the numeric field key. For example, cn=4 puts the c1 title in nameView and
     * adds three header TextViews, each a fifth of the screen wide, plus three entries in
     * columnKeys.
     */
    private void loadColumns(String title) {
        int count = 1;
        iniFile = app.getTradeCfg();
        String valueTitle = iniFile.readString(title, "func1", "");
        cfgKeyFrom = StringUtils.parseIntAtIndex(valueTitle, 1, ',');       //请求key
        cfgKeyTo = StringUtils.parseIntAtIndex(valueTitle, 2, ',');         //应答key
        // A missing cn entry reads as 0, so no columns are built.
        count = iniFile.readInt(title,"cn",0);
        for (int i =0;i<count;i++) {
            String keyTag = "c"+(i+1);
            String titleSrc = iniFile.readString(title, keyTag, "");

            String tText = StringUtils.extractToken(titleSrc, 1 ,',');
            String tField = StringUtils.extractToken(titleSrc, 3, ',');
            int filedKey = StringUtils.parseIntAtIndex(tField, 1,':');
            DebugLog.logInfo(TAG,"filedKey:"+filedKey);
            if (i != 0) {
                TextView columnText = new TextView(context);
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(screenWidth / 5, LinearLayout.LayoutParams.MATCH_PARENT);
                columnText.setLayoutParams(textParams);
                columnText.setGravity(Gravity.CENTER);
                columnText.setText(tText);
                columnText.setTextColor(getResources().getColor(R.color.text_gray));
                columnText.setTextSize(14);
                columnText.setBackgroundColor(dividerColor);
                columnGroup.addView(columnText);
                columnKeys.add(filedKey);
            }else {
                firstColumnKey = filedKey;
                nameView.setText(tText);
            }
        }
    }
    /**
     * 查询成交历史
     * @param startDate 开始日期
     * @param endDate 结束日期
     */
    public void queryHistory(String startDate,String endDate) {
        // Shows the spinner and hides the list until a reply is handled, and points the shared
        // trade connection at this fragment's handler before the request is sent.
        setLoadingState(true,true);
        listView.setVisibility(View.GONE);
        DebugLog.logInfo(TAG,"startDate:"+ startDate +" endDate:"+endDate);
        app.mTradeqqNet.setHandler(handler);
        TradeHistoryQueryBean tradeHistoryQueryBean = new TradeHistoryQueryBean();
        tradeHistoryQueryBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        tradeHistoryQueryBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        tradeHistoryQueryBean.dataStart = startDate;
        tradeHistoryQueryBean.dataStop = endDate;
        RequestBuilder.sendTradeRequest(app.mTradeqqNet,tradeHistoryQueryBean,cfgKeyFrom,cfgKeyTo);
    }
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageParams msg) {
        int type = msg.getWhat();
        int netcode = msg.getArg1();
        int num = msg.getArg3();
        Object obj = msg.getObj();
        // Repacks the event as a Message: the MessageParams arg1 becomes what (100 and 102 are
        // handled), and arg3 becomes both arg1 and arg2, so arg1 is the value handleResultMessage
        // compares with cfgKeyTo.
        Message message = new Message();// handleResultMessage
        message.arg1 = num;
        message.arg2 = msg.getArg3();
        message.obj = obj;
        message.what = netcode;
        handleResultMessage(message);
        if (type == 1) {
            handleResultMessage(message);
        }
        DebugLog.logInfo(TAG,"onEvent--->type:"+type+"--->["+netcode+","+num+"]");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            initBase();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uses the cfgKeyFrom and cfgKeyTo values set by loadColumns, so it depends on initAdapter
        // having run; without a trade login nothing is sent.
        if (app.isTradeLogin && !isHidden()) {
            if (queryChildType == 14) {
                queryHistory(getArguments().getString("startdate"),getArguments().getString("enddate"));
            } else {
                queryPosition(cfgKeyTo);
            }
        }
    }

    @Override
    public void initAdapter() {
        // getInt returns 0 when the key is absent, which matches no case here, so no columns load
        // and both keys stay 0.
        queryChildType = getArguments().getInt("query_child_type");
        switch (queryChildType) {
        case 12:
            loadColumns("opt_期权当日成交");// opt_期权当日成交
            break;
        case 10:
            loadColumns("opt_期权当日委托");// opt_期权当日委托
            break;
        case 14:
            loadColumns("opt_期权历史成交");// opt_期权历史成交
            break;
        }
    }

    @Override
    public void findViews() {

        dividerColor = ThemeManager.getInstance().getColor(R.color.ql_divider);
        nameView = rootView.findViewById(R.id.tv_name);
        nameView.setBackgroundColor(dividerColor);
        linkageScrollView = rootView.findViewById(R.id.lhsv);
        registerScrollView(linkageScrollView);
        columnGroup = rootView.findViewById(R.id.ll_group);
        listView = rootView.findViewById(R.id.lv_query);
        bufferLayout = rootView.findViewById(R.id.rl_buffer);
        progressBar = rootView.findViewById(R.id.pb);
        resultText = rootView.findViewById(R.id.tv_result);

        // When the in-memory menu is empty, the menu JSON saved under txbj_menu is used instead;
        // Gson returns null for a null string, which is why the code that uses menu checks it for
        // null.
        if (app.mTMenu.menuList.size() <= 0) {
            Gson gson = new Gson();
            menu = gson.fromJson(app.spUtils.getString("txbj_menu"), TMenu.class);
        } else {
            menu =app.mTMenu;
        }
    }
    /**
     * Same dispatch as onResume but without the hidden check; onHiddenChanged calls it each time
     * the fragment is shown again.
     */
    public void initBase() {
        if (app.isTradeLogin) {
            if (queryChildType == 14) {
                queryHistory(getArguments().getString("startdate"),getArguments().getString("enddate"));
            } else {
                queryPosition(cfgKeyTo);
            }
        }
    }

    /**
     * There are three outcomes. state true shows the buffer with the spinner. false with dataEmpty
     * shows the buffer with the result text. false without dataEmpty hides the whole buffer, so
     * the spinner set visible inside it is not seen.
     */
    protected void setLoadingState(boolean state, boolean dataEmpty) {
        if (state) {
            bufferLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            resultText.setVisibility(View.GONE);
        } else {
            if (dataEmpty) {
                bufferLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                resultText.setVisibility(View.VISIBLE);
            } else {
                bufferLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                resultText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void handleResultMessage(Message msg) {
        DebugLog.logInfo(TAG,"what:"+msg.what+" arg1:"+msg.arg1);
        // The order page hands its tab the replies before the tab has made its views.
        if (listView == null) {
            return;
        }
        switch(msg.what) {
            case 100:
                // Rows are filled only when cfgKeyFrom is 16, the reply key equals cfgKeyTo and
                // the payload is a RecordSet; any other code-100 reply only reveals the list.
                if ((cfgKeyFrom == 16) && msg.arg1 == cfgKeyTo) {
                    if (msg.obj != null && msg.obj instanceof RecordSet) {
                        fillOrderList((RecordSet) msg.obj);
                    }
                }
                listView.setVisibility(View.VISIBLE);
                break;
            case 102:
                // Code 102 ends loading in the empty state, showing the result text.
                setLoadingState(false,true);
                listView.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onEvent(StatusEvent event) {
        super.onEvent(event);
        if (event.getType() == 3) {
            if (event.getData() instanceof String &&
                    TextUtils.equals("DisconnectQQSucceed", (String) event.getData())) {
                // After a reconnect, the query is sent again only while the user is logged in and
                // the fragment is shown and resumed.
                if (app.isTradeLogin && !isHidden() && isResumed) {
                    if (queryChildType == 14) {
                        queryHistory(getArguments().getString("startdate"),getArguments().getString("enddate"));
                    } else {
                        queryPosition(cfgKeyTo);
                    }
                }
            }
        }
    }

    public void registerScrollView(LinkageHScrollView scrollView) {
        scrollView.setOnScrollViewListener(QueryResultFragment.this);
        scrollViews.add(scrollView);
    }

    @Override
    public void onScrollChanged(LinkageHScrollView scrollView, int l, int t, int oldL, int oldT) {
        // Moves every other registered view to the same offset; the source view is skipped because
        // it is already there.
        for (LinkageHScrollView lhsv : scrollViews) {
            if (scrollView != lhsv) {
                lhsv.scrollTo(l,t);
            }
        }
    }


    /**
     * The cfgkey argument is used as the reply key in place of cfgKeyTo; every caller here passes
     * cfgKeyTo.
     */
    public void queryPosition(int cfgkey) {
        setLoadingState(true,true);
        listView.setVisibility(View.GONE);
        app.mTradeqqNet.setHandler(handler);
        TradePosition tradePosition = new TradePosition();
        tradePosition.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        tradePosition.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        RequestBuilder.sendTradeRequest(app.mTradeqqNet,tradePosition,cfgKeyFrom,cfgkey);
    }

    private void fillOrderList(RecordSet set) {
        // The adapter needs the activity, so without one the reply is dropped before any row is
        // built.
        if (getActivity() == null) {
            return;
        }
        List<OrderQueryInfo> orders = new ArrayList<>();
        int count = set.getCount();
        for(int i = 0;i<count;i++) {
            // Called with the row index before that row's fields are read.
            set.getNumber(i);
            OrderQueryInfo info = new OrderQueryInfo();
            info.hyName = set.getText(firstColumnKey);
            info.market = set.getLength(22);
            // When the name column is field 737 and blank, the name comes from the menu entry
            // whose code equals field 183. The loop does not stop at a match, so the last matching
            // entry wins, and its name is also stored under 737.
            if (firstColumnKey == 737 && StringUtils.isEmpty((CharSequence) info.hyName.trim()) && menu != null && menu.menuList.size() > 0) {
                for (TypeTmenu bean : menu.menuList) {
                    if (bean.code.equals(set.getText(183))) {
                        info.hyName = bean.name;
                        info.FiledList.put(737, info.hyName);
                    }
                }
            }

            for (int key1 : columnKeys) {
                String value = set.getText(key1).trim();
                info.FiledList.put(key1, value);
                // 补充开平仓标志
                if (key1 == 220) {
                    // Text that contains neither 开仓 nor 平仓 gets a suffix: field 1998 if it is
                    // non-empty, otherwise a value from field 1750. There, 1 gives 开仓, 2 gives 平仓,
                    // and G replaces the whole text with 合约持仓调整. For example, 买入 with 1998 empty
                    // and 1750 equal to 1 becomes 买入开仓.
                    String oc = set.getText(key1).trim();
                    if (!oc.contains("开仓") && !oc.contains("平仓") ) {
                        String ocValue = set.getText(1998);
                        if (StringUtils.isEmpty((CharSequence) ocValue)) {
                            String eoMark = set.getText(1750);
                            if ("1".equals(eoMark)) {
                                ocValue = "开仓";
                            } else if ("2".equals(eoMark)) {
                                ocValue = "平仓";
                            } else if ("G".equals(eoMark)) {
                                oc = "";
                                ocValue = "合约持仓调整";
                            }
                        }
                        info.FiledList.put(key1, oc + ocValue);
                    }
                }
                // The same menu fallback as for the name, applied when 737 is one of the scrolling
                // columns.
                if (key1 == 737 && StringUtils.isEmpty((CharSequence) value.trim()) && menu != null && menu.menuList.size() > 0) {
                    for (TypeTmenu bean : menu.menuList) {
                        if (bean.code.equals(set.getText(183))) {
                            info.hyName = bean.name;
                            info.FiledList.put(737, info.hyName);
                        }
                    }
                }
            }
            orders.add(info);
        }
        // An empty RecordSet leaves the buffer showing the result text instead of rows.
        if (orders.isEmpty()) {
            setLoadingState(false,true);
        } else {
            setLoadingState(false,false);
        }
        // A new adapter is built for every reply, sized by screen width and sharing columnKeys and
        // this fragment.
        OrderQueryAdapter adapter = new OrderQueryAdapter(getActivity(),screenWidth,columnKeys,this);
        listView.setAdapter(adapter);
        adapter.setOrders(orders);
    }

}
