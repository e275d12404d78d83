/*
 * Runs a quote screen with three tabs: both sides of each row, the left side only, or the right
 * side only. A menu of codes and dates is polled from memory or from stored JSON, and the chosen
 * menu entry and date decide which data is requested. Replies come back through onMessage and fill
 * the top header and the row adapter. Each row's horizontal scroll views are registered into two
 * parallel lists. syncScroll keeps every view on the dragged side at the same position and mirrors
 * the other side around scrollRange. The layout is built only after the first global layout, once
 * the width of the middle price column is known.
 */
package com.sellalia.hq.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import cn.feng.skin.manager.ThemeManager;

import trade.protocol.QuoteRequests;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.adapter.TxbjStockAdapter;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockItemData;
import com.sellalia.common.bean.StockListData;
import com.sellalia.common.bean.TMenu;
import com.sellalia.common.bean.TypeTmenu;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.view.MCHScrollView;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.StockFieldUtils;
import com.sellalia.utils.PreferenceHelper;
import com.sellalia.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * leftScrolls and rightScrolls are walked in parallel, with rightScrolls indexed by leftScrolls
 * positions, so rightScrolls must hold at least as many views as leftScrolls whenever a tab
 * changes or the list scrolls.
 */
public class MTxbjActivity extends BaseActivity implements OnClickListener {
    private static final String TAG = MTxbjActivity.class.getSimpleName();
    private TextView tvBack;
    private ListView gridList;
    private TextView tvTitle;
    private TextView tvMonth;
    private LinearLayout llEntry;
    private TextView tvNowPrice;
    private TextView tvChange;
    private TextView tvChangeRate;
    private TextView tvName;
    private ProgressBar progressBar;
    private LinearLayout contentLayout;

    /**
     * The array order is the tab order: each index becomes a RadioButton id, and the checked id is
     * used directly as selectedTab and as the cursor step count.
     */
    private String[] tabTitles = new String[]{"T型报价", "认购期权", "认沽期权"};
    /**
     * Tab 0 shows both sides of each row, tab 1 only the left side and tab 2 only the right side.
     */
    private int selectedTab = 0;
    /**
     * Stays true until the first list reply under what 100 is handled; while true, onResume does
     * not reload.
     */
    private boolean firstLoad = true;
    /**
     * syncScroll compares this by identity against the registered views to tell which side started
     * the drag; if it matches no left view, the right side is taken as the source.
     */
    public HorizontalScrollView currentScrollView;
    public List<MCHScrollView> leftScrolls = new ArrayList<>();
    public List<MCHScrollView> rightScrolls = new ArrayList<>();
    protected List<TextView> textViews = new ArrayList<>();
    /**
     * Index into app.mTMenu.menuList. It starts from the intent extra "sub_index" and is
     * overwritten by selectByCode when a stored code matches.
     */
    private int menuIndex = 0;
    private PopupWindow datePopup;
    private TxbjStockAdapter adapter;

    /**
     * Field order sets column order: the right side shows these fields in list order, the left
     * side in reverse.
     */
    private List<Integer> subscribeList;// 需要订阅的字段

    private MCHScrollView leftScroll;
    private MCHScrollView rightScroll;
    private TextView tvLatestPrice;
    private LinearLayout leftLayout;
    private LinearLayout rightLayout;
    private RadioGroup radioGroup;
    private ImageView cursorImage;
    /**
     * Screen width divided by the tab count; it is both each tab button's width and the cursor's
     * travel per tab.
     */
    private int cursorWidth;
    private int cursorOffset;
    private StockInfo selectedStock;
    private TextView tvCall;
    private TextView tvPut;

    /**
     * The last position passed to syncScroll, replayed onto the newest row when it first appears.
     */
    private int scrollX;
    private int scrollY;
    private int dateIndex = 0;
    /**
     * Set on first layout as (fields - visibleColumns/2) * columnWidth / visibleColumns. Example:
     * 10 fields, 4 visible columns and columnWidth 800 give (10-2)*800/4 = 1600. Multiplying
     * before dividing keeps integer rounding to a single step.
     */
    public int scrollRange = 0;

    /**
     * Set to false the first time onScroll aligns the last row, and never set back in this class,
     * so that alignment runs at most once.
     */
    private boolean scrollLoadable = true;
    /**
     * Raised when tab 0 is chosen while rows exist, and consumed by onScroll, which then moves
     * every left view to its end.
     */
    private boolean needSyncScroll = false;
    private boolean currentIsLeft = false;


    /**
     * Set to 8 when the screen is wider than tall, otherwise 4.
     */
    private int visibleColumns = 0;
    /**
     * Width left for data columns once the middle price column is taken out; each data column gets
     * columnWidth / visibleColumns.
     */
    private int columnWidth = 0;

    /**
     * Number of rows that fit in the list, rounded up; it stays 0 until the first list reply
     * measures a row.
     */
    private int visibleRows = 0;

    /**
     * Set by onResume so that the next list reply keeps the current tab instead of forcing tab 0.
     */
    private boolean refreshPending = false;

    /**
     * Looks up every view used later; initOther and initListener dereference these fields. It ends
     * by building the tab buttons, which needs radioGroup to be set first.
     */
    @Override
    protected void initParams() {
        tvBack = findViewById(R.id.tv_back);
        gridList = findViewById(R.id.lv_grid);
        tvTitle = findViewById(R.id.tv_title);
        tvMonth = findViewById(R.id.tv_month);
        llEntry = findViewById(R.id.ll_entry);
        tvNowPrice = findViewById(R.id.tv_nowPrice);
        tvChange = findViewById(R.id.tv_zd);
        tvChangeRate = findViewById(R.id.tv_fd);
        tvName = findViewById(R.id.tv_name);


        progressBar = findViewById(R.id.progressBar);
        contentLayout = findViewById(R.id.ll_content);

        leftScroll = findViewById(R.id.item_scroll_left);
        rightScroll = findViewById(R.id.item_scroll_right);

        tvLatestPrice = findViewById(R.id.tv_zxj);
        leftLayout = findViewById(R.id.ll_left);
        rightLayout = findViewById(R.id.ll_right);

        radioGroup = findViewById(R.id.rg_qqbd);
        cursorImage = findViewById(R.id.cursor);

        tvCall = findViewById(R.id.tv_rgu);
        tvPut = findViewById(R.id.tv_rgou);
        initStatusBar();
    }

    @Override
    protected void initView() {
    }

    /**
     * Wires the click, long-click and tab listeners onto views found in initParams.
     */
    @Override
    protected void initOther() {
        tvBack.setOnClickListener(this);
        tvMonth.setOnClickListener(this);
        llEntry.setOnClickListener(this);
        // A long press opens the detail screen with index 4, while a plain click on the same view
        // uses index 2.
        llEntry.setOnLongClickListener(longClickListener);
        radioGroup.setOnCheckedChangeListener(checkedListener);
    }

    private OnLongClickListener longClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (selectedStock != null) {
                // Returning true consumes the press, so the normal click does not also run.
                openSubMain(4, selectedStock);
            }
            return true;
        }
    };

    /**
     * Aligns the last registered row with the current scroll state once the list shows more rows
     * than visibleRows, and completes a pending tab-0 reset.
     */
    private OnScrollListener scrollListener = new OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Example: with visibleRows 6, this needs at least 7 visible items and at least 9
            // registered left views before the last row is aligned.
            if (visibleItemCount >= visibleRows + 1 && scrollLoadable && leftScrolls.size() >= visibleItemCount + 2) {

                scrollLoadable = false;

                // The index comes from leftScrolls but is also used on rightScrolls, relying on
                // the two lists growing together.
                int lastIndex = leftScrolls.size() - 1;
                DebugLog.logError(TAG, lastIndex + "");
                // If the last drag was on the left, the left copy takes scrollX and the right copy
                // takes the mirror scrollRange - scrollX; otherwise the two are swapped.
                if (currentIsLeft) {
                    if (selectedTab == 0) {
                        leftScrolls.get(lastIndex).smoothScrollTo(scrollX, scrollY);
                        rightScrolls.get(lastIndex).smoothScrollTo(scrollRange - scrollX, scrollY);
                        rightScrolls.get(lastIndex).setVisibility(View.VISIBLE);
                        leftScrolls.get(lastIndex).setVisibility(View.VISIBLE);
                        // Weight 4 on each visible side; width 0 lets the weights share the row.
                        leftScrolls.get(lastIndex).setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 4));
                        rightScrolls.get(lastIndex).setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 4));
                    } else if (selectedTab == 1) {
                        rightScrolls.get(lastIndex).setVisibility(View.GONE);
                        leftScrolls.get(lastIndex).setVisibility(View.VISIBLE);
                        leftScrolls.get(lastIndex).setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 4));
                        leftScrolls.get(lastIndex).smoothScrollTo(scrollX, scrollY);
                        rightScrolls.get(lastIndex).smoothScrollTo(scrollRange - scrollX, scrollY);
                    } else if (selectedTab == 2) {
                        rightScrolls.get(lastIndex).setVisibility(View.VISIBLE);
                        leftScrolls.get(lastIndex).setVisibility(View.GONE);
                        rightScrolls.get(lastIndex).setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 4));
                        rightScrolls.get(lastIndex).smoothScrollTo(scrollRange - scrollX, scrollY);
                        leftScrolls.get(lastIndex).smoothScrollTo(scrollX, scrollY);
                    }

                } else {

                    // Example: with scrollRange 1600 and scrollX 300 after a right-side drag, the
                    // left view goes to 1300 and the right view to 300.
                    if (selectedTab == 0) {
                        leftScrolls.get(lastIndex).smoothScrollTo(scrollRange - scrollX, scrollY);
                        rightScrolls.get(lastIndex).smoothScrollTo(scrollX, scrollY);
                        rightScrolls.get(lastIndex).setVisibility(View.VISIBLE);
                        leftScrolls.get(lastIndex).setVisibility(View.VISIBLE);
                        leftScrolls.get(lastIndex).setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 4));
                        rightScrolls.get(lastIndex).setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 4));
                    } else if (selectedTab == 1) {
                        leftScrolls.get(lastIndex).smoothScrollTo(scrollRange - scrollX, scrollY);
                        rightScrolls.get(lastIndex).smoothScrollTo(scrollX, scrollY);
                        rightScrolls.get(lastIndex).setVisibility(View.GONE);
                        leftScrolls.get(lastIndex).setVisibility(View.VISIBLE);
                        leftScrolls.get(lastIndex).setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 4));
                    } else if (selectedTab == 2) {
                        rightScrolls.get(lastIndex).smoothScrollTo(scrollX, scrollY);
                        rightScrolls.get(lastIndex).setVisibility(View.VISIBLE);
                        leftScrolls.get(lastIndex).setVisibility(View.GONE);
                        rightScrolls.get(lastIndex).setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 4));
                    }

                }
            }

            // This runs once per raised flag and only on tab 0. scrollRange is the left side's
            // starting point, because its fields are laid out in reverse.
            if (visibleItemCount >= visibleRows + 1 && selectedTab == 0 && needSyncScroll) {
                needSyncScroll = false;
                for (int i = 0; i < leftScrolls.size(); i++) {
                    leftScrolls.get(i).smoothScrollTo(scrollRange, scrollY);
                }
            }

        }
    };

    /**
     * 选择认购，认沽，T形报价改变事件
     */
    private OnCheckedChangeListener checkedListener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            // The cursor slides from the old tab's slot to the new one, since ids equal tab
            // indexes. Example: with cursorWidth 360, going from tab 0 to tab 2 moves it from 0 to
            // 720. setFillAfter keeps it at the end position.
            Animation anim = new TranslateAnimation(cursorWidth * selectedTab, cursorWidth * checkedId, 0, 0);
            anim.setFillAfter(true);
            anim.setDuration(300);
            cursorImage.startAnimation(anim);

            // Updated only after the animation is built, so the start point above still uses the
            // old tab.
            selectedTab = checkedId;
            switch (selectedTab) {
                case 0:
                    tvPut.setVisibility(View.VISIBLE);
                    tvCall.setVisibility(View.VISIBLE);

                    if (leftScrolls.size() > 0) {
                        needSyncScroll = true;
                    }
                    for (int i = 0; i < leftScrolls.size(); i++) {
                        rightScrolls.get(i).setVisibility(View.VISIBLE);
                        leftScrolls.get(i).setVisibility(View.VISIBLE);
                        leftScrolls.get(i).setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 4));
                        rightScrolls.get(i).setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 4));

                        final int rowIndex = i;
                        // The scroll is posted 5 ms later rather than run right away, so it
                        // happens in a later message, after the visibility and weight changes made
                        // in this loop.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Both sides return to their first field: scrollRange for the
                                // reversed left side and 0 for the right side.
                                leftScrolls.get(rowIndex).smoothScrollTo(scrollRange, scrollY);
                                rightScrolls.get(rowIndex).smoothScrollTo(0, scrollY);
                            }
                        }, 5L);

                    }
                    break;

                // Only the left side stays; weight 8 lets it fill the row alone.
                case 1:
                    tvCall.setVisibility(View.GONE);
                    tvPut.setVisibility(View.VISIBLE);

                    for (int i = 0; i < leftScrolls.size(); i++) {
                        rightScrolls.get(i).setVisibility(View.GONE);
                        leftScrolls.get(i).setVisibility(View.VISIBLE);
                        leftScrolls.get(i).setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 8));
                        leftScrolls.get(i).smoothScrollTo(scrollRange, scrollY);
                    }
                    break;

                // Only the right side stays, at its start position 0 and with weight 8.
                case 2:
                    tvPut.setVisibility(View.GONE);
                    tvCall.setVisibility(View.VISIBLE);
                    for (int i = 0; i < leftScrolls.size(); i++) {
                        leftScrolls.get(i).setVisibility(View.GONE);
                        rightScrolls.get(i).setVisibility(View.VISIBLE);
                        rightScrolls.get(i).smoothScrollTo(0, scrollY);
                        rightScrolls.get(i).setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 8));
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The month label toggles the date popup. The popup stays null until loadMenu has finished
     * once, so taps before that do nothing.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_back) {
            finish();

        } else if (id == R.id.tv_month) {
            if (datePopup != null && datePopup.isShowing()) {
                datePopup.dismiss();
            } else if (datePopup != null) {
                datePopup.showAsDropDown(tvMonth);
            }

        } else if (id == R.id.ll_entry) {
            // The header opens the detail screen only after a stock reply has set selectedStock.
            if (selectedStock != null) {
                openSubMain(2, selectedStock);
            }

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DebugLog.logError("横竖屏切换", "" + getResources().getConfiguration().orientation);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugLog.logError("", "销毁了");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The first resume is skipped through firstLoad. Later resumes re-read the stored code, select
     * its menu entry and reload everything, with refreshPending keeping the current tab.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!firstLoad) {
            refreshPending = true;
            String content = app.spUtils.getString2("TXbj_title_zqdm");
            selectByCode(content);
            loadMenu();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * One RadioButton is made per title, each screenWidth/3 wide. Checking the button for
     * selectedTab, which is 0 at this point, fires the checked listener once.
     */
    private void initStatusBar() {
        ColorStateList csl = ThemeManager.getInstance().getColorStateList(R.color.text_main_red_selector);

        for (int i = 0; i < tabTitles.length; i++) {
            RadioButton radioButton = new RadioButton(appContext);
            // Ids 0, 1 and 2 double as tab indexes in the checked listener.
            radioButton.setId(i);
            radioButton.setButtonDrawable(android.R.color.transparent);
            radioButton.setGravity(Gravity.CENTER);
            radioButton.setText(tabTitles[i]);
            radioButton.setTextColor(csl);
            radioButton.setTextSize(16);

            radioGroup.addView(radioButton, screenWidth / tabTitles.length, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        View view = radioGroup.getChildAt(selectedTab);
        if (view instanceof RadioButton) {
            ((RadioButton) view).setChecked(true);
        }
    }

    /**
     * Asks for the selected menu entry's market and code. The network object's handler is pointed
     * at this activity's handler first, so the reply comes back through it.
     */
    private void requestQuote() {
        byte market = app.mTMenu.menuList.get(menuIndex).market;
        String code = app.mTMenu.menuList.get(menuIndex).code;

        app.mHqNet.setHandler(handler);
        QuoteRequests.requestMarketCode(app.mHqNet, market, code);
    }

    /**
     * Clears the shared app.mStockInfos and requests the list for the selected entry and date from
     * position 0 with num -1, subscribing to the fields in subscribeList.
     */
    private void requestDateData() {
        app.mStockInfos.clear();

        TypeTmenu typeMenu = new TypeTmenu();
        typeMenu.market = app.mTMenu.menuList.get(menuIndex).market;
        typeMenu.code = app.mTMenu.menuList.get(menuIndex).code;
        typeMenu.date = app.mTMenu.menuList.get(menuIndex).dateList.get(dateIndex);
        typeMenu.startPos = 0;
        typeMenu.num = -1;
        app.mHqNet.setHandler(handler);
        QuoteRequests.requestTypeMenu(app.mHqNet, typeMenu, subscribeList, true);
    }

    /**
     * @description: 加载数据
     */
    private void loadMenu() {
        // The background task waits for usable menu data. An exception, such as menuIndex being
        // past the end of a non-empty list, ends the task with false, and then nothing is
        // requested.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    // 一直等待，直到菜单数据可用
                    while (!((app.mTMenu.menuList.size() > 0) && !TextUtils.isEmpty(app.mTMenu.menuList.get(menuIndex).name))) {
                        String mTMenuStr = app.spUtils.getString2("txbj_menu");
                        TMenu mData = new Gson().fromJson(mTMenuStr, TMenu.class);
                        // Stored data is accepted if it has any entries, even when the entry at
                        // menuIndex has no name.
                        if (mData != null && mData.menuList.size() > 0) {
                            app.mTMenu = mData;
                            return true;
                        }
                    }
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean after) {
                // Runs on the main thread. Title, month label and popup are set up before the two
                // requests go out, and both requests use the current menuIndex and dateIndex.
                if (after) {
                    tvTitle.setText(app.mTMenu.menuList.get(menuIndex).name);
                    tvMonth.setText(formatMonth(app.mTMenu.menuList.get(menuIndex).dateList.get(dateIndex)));
                    showDatePopup(menuIndex);

                    requestQuote();
                    requestDateData();
                }
            }
        }.execute();

    }

    /**
     * Scans the whole list without stopping, so the last entry whose code matches wins. With no
     * match, or an empty list, menuIndex is left unchanged.
     */
    private void selectByCode(String code) {
        int index = 0;
        for (TypeTmenu menu : app.mTMenu.menuList) {
            if(TextUtils.equals(code,menu.code)){
                menuIndex = index;
            }
            index++;
        }
    }


    /**
     * Centres a 60dp cursor under the selected tab. Example: screenWidth 1080 gives cursorWidth
     * 360; if 60dp is 180px, the offset is (360-180)/2 = 90 for tab 0, or 90 + 360 for tab 1.
     */
    private void initApp() {
        cursorWidth = screenWidth / tabTitles.length;
        cursorOffset = ((cursorWidth - DensityUtils.dpToPx(appContext, 60)) / 2) + selectedTab * cursorWidth;
        Matrix matrix = new Matrix();
        matrix.postTranslate(cursorOffset, 0);
        cursorImage.setImageMatrix(matrix);
    }

    /**
     * Picks the column count and reads the field list now, then defers everything that needs
     * measured widths to the first global layout pass.
     */
    @SuppressLint("NewApi")
    @Override
    protected void initListener() {
        if (screenWidth > screenHeight) {
            visibleColumns = 8;
        } else {
            visibleColumns = 4;
        }
        // The right header is registered at once, while the left header is added only after its
        // delayed scroll, so for a short time rightScrolls has one more entry.
        rightScrolls.add(rightScroll);
        registerTextView(tvLatestPrice);

        menuIndex = getIntent().getIntExtra("sub_index", 0);
        subscribeList = app.spUtils.getTxbjFieldIds();
        final int count = subscribeList.size();


        // tvLatestPrice has no width before layout, and both columnWidth and scrollRange depend on
        // it.
        tvLatestPrice.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself so the headers and adapter are built only once.
                tvLatestPrice.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                columnWidth = screenWidth - tvLatestPrice.getWidth();
                scrollRange = (count - visibleColumns / 2) * columnWidth / visibleColumns;

                // Left headers are added from last to first. Example: fields a, b, c show as c b a
                // on the left and a b c on the right, mirrored around the price column.
                for (int i = count - 1; i >= 0; i--) {
                    TextView tv = new TextView(appContext);
                    tv.setLayoutParams(new LayoutParams(columnWidth / visibleColumns, LayoutParams.MATCH_PARENT));
                    tv.setGravity(Gravity.CENTER);
                    tv.setText(StockFieldUtils.getFieldName(subscribeList.get(i)));
                    tv.setTextColor(getResources().getColor(R.color.ql_txbj_subscribe_text));
                    tv.setBackgroundColor(getResources().getColor(R.color.ql_txbj_subscribe_filed_bg));

                    leftLayout.addView(tv);
                }
                // After 5 ms the left header is pushed to its right end, where its first field
                // sits, and only then joins leftScrolls.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        leftScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                        leftScrolls.add(leftScroll);
                    }
                }, 5L);

                for (Integer mid : subscribeList) {
                    TextView tv = new TextView(appContext);
                    tv.setLayoutParams(new LayoutParams(columnWidth / visibleColumns, LayoutParams.MATCH_PARENT));
                    tv.setGravity(Gravity.CENTER);
                    tv.setText(StockFieldUtils.getFieldName(mid));
                    tv.setTextColor(getResources().getColor(R.color.ql_txbj_put_text));
                    tv.setBackgroundColor(getResources().getColor(R.color.ql_txbj_put_filed_bg));
                    rightLayout.addView(tv);
                }

                // The adapter is created only here, so onMessage must not update rows before this
                // layout pass has run.
                adapter = new TxbjStockAdapter(MTxbjActivity.this, columnWidth, visibleColumns, subscribeList);
                gridList.setAdapter(adapter);
                gridList.setOverScrollMode(View.OVER_SCROLL_NEVER);
                gridList.setOnScrollListener(scrollListener);

                // The cursor is placed, the stored code overrides the intent's menu index when it
                // matches, and loading starts.
                initApp();
                String title_zqdm =app.spUtils.getString2("TXbj_title_zqdm");
                selectByCode(title_zqdm);
                loadMenu();
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_mtxbj);
    }


    /**
     * Under both what 100 and what 101, arg1 10 updates the header and arg1 27 replaces the rows.
     * Only what 100 with arg1 27 also resets the tab and, on first load, positions the list. what
     * 1234 reveals the content.
     */
    @Override
    public void onMessage(Message msg) {
        DebugLog.logInfo(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        switch (msg.what) {
            case 100: {
                switch (msg.arg1) {
                    case 10:
                        if (msg.obj instanceof StockInfo) {
                            StockInfo stockInfo = (StockInfo) msg.obj;
                            selectedStock = stockInfo;
                            updateStockInfo(stockInfo);
                        }
                        break;
                    case 27:
                        if (msg.obj instanceof StockListData) {
                            StockListData data = (StockListData) msg.obj;

                            // A fresh load switches back to tab 0; a resume refresh keeps the tab
                            // the user chose.
                            if (!refreshPending) {
                                View view = radioGroup.getChildAt(0);
                                if (view instanceof RadioButton) {
                                    ((RadioButton) view).setChecked(true);
                                }
                            }
                            refreshPending = false;

                            adapter.setStocks(data.mStockInfos);

                            if (firstLoad) {
                                for (int i = 0; i < data.mStockInfos.size(); i++) {
                                    StockInfo stockInfo = data.mStockInfos.get(i);
                                    // For each entry with stockType 0 marked 'H', the first row is
                                    // measured to work out visibleRows. Example: list height 950
                                    // and row height 100 give ceil(9.5) = 10. With i = 40 the
                                    // selection becomes 20 - 5 = 15. There is no break, so the
                                    // last such entry decides the position.
                                    if (stockInfo.stockType == 0 && stockInfo.isHighlightShow == 'H') {
                                        View itemView = adapter.getView(0, null, gridList);
                                        itemView.measure(0,0);
                                        visibleRows = (int) Math.ceil(1.0 * gridList.getHeight()/itemView.getMeasuredHeight()) ;

                                        gridList.setSelection(i / 2 - visibleRows / 2);// 定位
                                    }
                                }
                                firstLoad = false;
                                // The content stays hidden behind the progress bar for another
                                // second after the first list is set.
                                handler.sendEmptyMessageDelayed(1234, 1000);
                            }
                        }
                        break;
                }
                break;
            }
            // A list reply here only replaces rows, leaving tab and position alone.
            case 101: {
                switch (msg.arg1) {
                    case 10:
                        if (msg.obj instanceof StockInfo) {
                            StockInfo stockInfo = (StockInfo) msg.obj;
                            selectedStock = stockInfo;
                            updateStockInfo(stockInfo);
                        }
                        break;
                    case 27:
                        if (msg.obj instanceof StockListData) {
                            StockListData data = (StockListData) msg.obj;
                            adapter.setStocks(data.mStockInfos);
                        }
                        break;
                }
                break;
            }
            case 1234:
                contentLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                break;
        }
    }


    /**
     * Reads the 5th and 6th digits of the number's decimal form. Example: 123405 gives "05", which
     * becomes "5月". Digits outside 01 to 12 give "". Fewer than 6 digits makes substring throw.
     */
    private String formatMonth(int month) {
        String monthStr = String.valueOf(month).substring(4, 6);
        if (monthStr.equals("01")) {
            return "1月";
        } else if (monthStr.equals("02")) {
            return "2月";
        } else if (monthStr.equals("03")) {
            return "3月";
        } else if (monthStr.equals("04")) {
            return "4月";
        } else if (monthStr.equals("05")) {
            return "5月";
        } else if (monthStr.equals("06")) {
            return "6月";
        } else if (monthStr.equals("07")) {
            return "7月";
        } else if (monthStr.equals("08")) {
            return "8月";
        } else if (monthStr.equals("09")) {
            return "9月";
        } else if (monthStr.equals("10")) {
            return "10月";
        } else if (monthStr.equals("11")) {
            return "11月";
        } else if (monthStr.equals("12")) {
            return "12月";
        } else {
            return "";
        }
    }

    /**
     * 日期弹窗
     */
    private void showDatePopup(int menuIndex) {
        if (datePopup != null && datePopup.isShowing()) {
            datePopup.dismiss();
        }
        LinearLayout menuLayout = new LinearLayout(this);
        menuLayout.setOrientation(LinearLayout.VERTICAL);
        menuLayout.setBackgroundResource(R.color.bg_red);

        int index = 0;
        for (Integer date : app.mTMenu.menuList.get(menuIndex).dateList) {
            TextView textView = new TextView(this);
            textView.setPadding(0, 15, 0, 15);
            textView.setGravity(Gravity.CENTER);
            textView.setText(formatMonth(date));
            textView.setTextSize(16);
            textView.setTextColor(getResources().getColor(android.R.color.white));
            textView.setOnClickListener(new DateClickListener(index));
            menuLayout.addView(textView);

            if (index < app.mTMenu.menuList.get(menuIndex).dateList.size() - 1) {
                LinearLayout line = new LinearLayout(this);
                LinearLayout.LayoutParams lineParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                        DensityUtils.dpToPx(appContext, 1));
                lineParams.setMargins(10, 0, 10, 0);
                line.setLayoutParams(lineParams);
                line.setBackgroundColor(Color.WHITE);
                menuLayout.addView(line);
            }
            index++;
        }


        datePopup = new PopupWindow(menuLayout, DensityUtils.dpToPx(appContext, 80), LayoutParams.WRAP_CONTENT);
        datePopup.setOutsideTouchable(true);
        datePopup.setFocusable(true);
        // A background drawable is set together with outside touch, so a touch outside the popup
        // dismisses it.
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        datePopup.setBackgroundDrawable(dw);

    }

    /**
     * 更新顶部信息
     */
    private void updateStockInfo(StockInfo info) {
        StockItemData data = StringUtils.buildPriceItemByRef(appContext, info.now, info.yesterday, info.priceTimes, info.priceTimes);
        tvNowPrice.setText(data.stockItem);
        tvNowPrice.setTextColor(data.colorId);

        StockItemData data2 = StringUtils.buildSignedItem(appContext, info.zd, info.priceTimes, info.priceTimes, true);
        tvChange.setText(data2.stockItem);
        tvChange.setTextColor(data2.colorId);

        StockItemData data3 = StringUtils.buildSignedItem(appContext, info.zf, 2, 2, true);
        tvChangeRate.setText(data3.stockItem + "%");
        tvChangeRate.setTextColor(data3.colorId);

        tvName.setText(app.mTMenu.menuList.get(menuIndex).name);
    }

    /**
     * Remembers one date row's position. A click makes it the current date, refreshes the label,
     * closes the popup and requests that date's list for the current menuIndex.
     */
    private class DateClickListener implements OnClickListener {
        private int position;

        public DateClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            dateIndex = position;
            tvMonth.setText(formatMonth(app.mTMenu.menuList.get(menuIndex).dateList.get(dateIndex)));
            if (datePopup != null && datePopup.isShowing()) {
                datePopup.dismiss();
            }
            requestDateData();
        }
    }


    /**
     * Rows join the list for their side in call order; onScroll treats the last one added as the
     * newest row.
     */
    public void registerScrollView(MCHScrollView scrollView, boolean isLeft) {
        if (isLeft) {
            leftScrolls.add(scrollView);
        } else {
            rightScrolls.add(scrollView);
        }
        DebugLog.logDebug(TAG, "left size:" + leftScrolls.size() + "  right size:" + rightScrolls.size());
    }

    public void registerTextView(TextView tv) {
        textViews.add(tv);
    }

    // 同侧同步滚动，另一侧按 scrollRange 镜像滚动
    public void syncScroll(int scrollTo, int scrollBy, int scrollX, int scrollY) {
        this.scrollX = scrollTo;
        this.scrollY = scrollBy;
        // A null or unregistered currentScrollView leaves isLeft false, so the right side is
        // treated as the source.
        boolean isLeft = false;
        for (MCHScrollView scrollView : leftScrolls) {
            if (currentScrollView == scrollView) {
                isLeft = true;
                break;
            }
        }
        currentIsLeft = isLeft;
        if (isLeft) {
            for (MCHScrollView scrollView : leftScrolls) {
                if (currentScrollView != scrollView) {
                    scrollView.smoothScrollTo(scrollTo, scrollBy);
                }
            }
            for (MCHScrollView scrollView : rightScrolls) {
                if (currentScrollView != scrollView) {
                    // Example: with scrollRange 1600 and a left drag to 400, every right view
                    // moves to 1200.
                    scrollView.smoothScrollTo(scrollRange - scrollTo, scrollBy);
                }
            }
        } else {
            for (MCHScrollView scrollView : rightScrolls) {
                if (currentScrollView != scrollView) {
                    scrollView.smoothScrollTo(scrollTo, scrollBy);
                }
            }
            for (MCHScrollView scrollView : leftScrolls) {
                if (currentScrollView != scrollView) {
                    scrollView.smoothScrollTo(scrollRange - scrollTo, scrollBy);
                }
            }
        }

    }


    /**
     * 跳转到详情页面
     */
    private void openSubMain(int index, StockInfo info) {
        // 传递自选股
        ZxStockInfo zxInfo = new ZxStockInfo();
        zxInfo.name = info.zqmc_qq;
        zxInfo.market = info.market;
        zxInfo.zqdm = info.zqdm;
        zxInfo.priceTimes = info.priceTimes;
        PreferenceHelper.getInstance(appContext).putEncryptedString("hyinfo", new Gson().toJson(zxInfo));
        Intent intent = new Intent(this, SubMainActivity.class);
        intent.putExtra("sub_index", index);
        startActivity(intent);
    }

}
