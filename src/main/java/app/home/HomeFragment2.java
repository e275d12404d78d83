/*
 * Builds a home screen with a paged grid of menu shortcuts, a set of banner images and a grid of
 * recommended videos. findViews reads menu and banner entries from two IniFile configs, inflates
 * one grid page per eight menu entries with a matching indicator dot, and sends the video request.
 * initAdapter then binds the pages to the ViewPager, links the dots to page changes and creates
 * the video adapter that the request's success callback fills. Menu taps are dispatched by the
 * item's label to activities, some only after a stock or options login check, while banner and
 * video taps open web content by URL.
 */
package app.home;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ViewHolder;

import app.net.http.HttpCallback;
import app.net.http.HttpClient;

import com.bumptech.glide.Glide;
import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.ImgInfo;
import com.sellalia.common.bean.VideoItem;
import com.sellalia.common.view.CustomGridview;
import com.sellalia.futures.trade.activity.QLFuturesLoginActivity;
import com.sellalia.hq.activity.BDZSActivity;
import com.sellalia.hq.activity.HybjActivity;
import com.sellalia.hq.activity.MyChooseActivity;
import com.sellalia.hq.activity.QQBDActivity;
import com.sellalia.login.LoginForGPActivity;
import com.sellalia.login.LoginForQQActivity;
import com.sellalia.main.activity.ExplainActivity;
import com.sellalia.main.activity.ImportantNoticeActivity;
import com.sellalia.main.activity.RiseFallActivity;
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.moni.activity.MoNiWebActivity;
import com.sellalia.policy.activity.QLPolicySelectActivity;
import com.sellalia.statistics.activity.OptionTransactionStatisticsActivity;
import com.sellalia.stockmarket.StockMarketActivity;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.DisplayUtils;
import com.sellalia.utils.DrawableUtil;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.ResourceIds;
import com.sellalia.utils.StringUtils;
import com.sellalia.utils.WebViewLauncher;
import com.sellalia.zhdc.ui.activity.ZhdcStructureZuHeActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment itself is the click listener for the two "more" controls of the video section.
 */
public class HomeFragment2 extends BaseFragment implements View.OnClickListener {
    private static final String TAG = HomeFragment2.class.getSimpleName();

    private ViewPager menuPager;
    private TextView moreText;
    private ImageView moreImage;
    private LinearLayout dotsLayout;
    private GridView firstPageGrid;
    private GridView otherPageGrid;

    private GenericListAdapter<VideoItem.DataBean> videoAdapter;
    private CustomGridview videoGridView;
    /**
     * One inflated menu page per entry, in page order; pageDots holds each page's indicator at the
     * same index, which DotPageChangeListener relies on.
     */
    private List<View> pageViews = new ArrayList<>();
    /**
     * Banner image views and their dots, built in pairs by initBanner.
     */
    private List<View> bannerViews = new ArrayList<>();
    private List<ImageView> pageDots = new ArrayList<>();
    private List<ImageView> bannerDots = new ArrayList<>();

    /**
     * Parsed menu entries; loadMenu clears and refills this list on every call, so it only holds
     * the latest read of the config.
     */
    private List<ImgInfo> menuItems = new ArrayList<>();

    /**
     * Supplies the menu count, the menu entries and the HaveStock flag; it is set in findViews
     * before any loadMenu call.
     */
    private IniFile iniFile2 = null;
    /**
     * Menu items per grid page; both the page count and the split between page 0 and page 1 derive
     * from it.
     */
    private int pageSize = 8; // 每页item数量
    /**
     * Set when HaveStock/isHave is 1; page 0 then leaves out the 股票交易 entry.
     */
    private boolean hasStockMenu = false;

    /**
     * Videos received so far; the success callback appends to it and the video grid's click
     * handler reads it by position.
     */
    private List<VideoItem.DataBean> videoItems = new ArrayList<>();

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_sy_donghai;
    }

    @Override
    public void findViews() {
        TextView tvBack = rootView.findViewById(R.id.tv_back);
        ImageView ivRefresh = rootView.findViewById(R.id.iv_refresh);
        // When the app runs as an embedded SDK the back text is shown and finishes the host
        // activity; otherwise it is hidden.
        if (app.getIsOpenSdk()) {
            tvBack.setVisibility(View.VISIBLE);
            tvBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        } else {
            tvBack.setVisibility(View.GONE);
        }

        TextView tvTitle = rootView.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.ql_title_sy);

        menuPager = rootView.findViewById(R.id.view_menu).findViewById(R.id.viewPager);
        dotsLayout = rootView.findViewById(R.id.view_menu).findViewById(R.id.ll_dots);
        videoGridView = rootView.findViewById(R.id.gridView);
        moreImage = rootView.findViewById(R.id.ivMore);
        moreText = rootView.findViewById(R.id.tv_video_more);
        moreImage.setOnClickListener(this);
        moreText.setOnClickListener(this);

        // The stock flag must be read before the page loop, because loadMenu(0) checks it while
        // filtering page 0.
        iniFile2 = app.getMIniFile();
        if (iniFile2.getInt("HaveStock", "isHave", 0) == 1) {
            hasStockMenu = true;
        }
        int menuCount = iniFile2.getInt("sytype", "num", 0);
        // Rounds up so a partial page still gets its own page: 11 entries with pageSize 8 give
        // ceil(1.375) = 2 pages, 8 entries give 1, and 0 give no pages at all.
        int pageNum = (int) Math.ceil(menuCount * 1.0 / pageSize);
        DebugLog.logInfo(TAG, "menuCount:" + menuCount + " pageNum:" + pageNum);
        // 页数大于1时显示页码点
        dotsLayout.setVisibility(pageNum > 1 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < pageNum; i++) {
            // Inflated with a null parent, so the page view is attached only when the pager
            // adapter adds it.
            View content = LayoutInflater.from(context).inflate(R.layout.ql_view_slide_content, null);
            ImageView dotsImg = new ImageView(context);
            if (i == 0) {//第一页
                dotsImg.setImageResource(R.drawable.dot_select);//第一个点为选中状态
                firstPageGrid = content.findViewById(R.id.gv_menu);
            } else {
                dotsImg.setImageResource(R.drawable.dot_normal);//其它点定义为未选中状态
                // otherPageGrid is overwritten for every page after the first, so loadMenu(i) must
                // run right after this assignment while the field still points at this page's
                // grid.
                otherPageGrid = content.findViewById(R.id.gv_menu);
            }
            // loadMenu gives an adapter only to pages 0 and 1; any further page keeps a grid with
            // no items.
            loadMenu(i);
            dotsImg.setPadding(15, 0, 0, 0);//设置点之间的距离
            pageDots.add(dotsImg);
            pageViews.add(content);
            dotsLayout.addView(dotsImg);
        }

        // The video request is sent here, before initAdapter creates videoAdapter; the success
        // callback needs that adapter to exist by the time a response arrives.
        initBanner();
        requestVideos();
    }

    private void loadMenu(int page) {
        // Count and entries are re-read from config on each call, so menuItems matches the config
        // at the moment this page is built.
        int mCount = iniFile2.getInt("sytype", "num", 0);
        menuItems.clear();
        for (int i = 0; i < mCount; i++) {
            String key = "menu" + (i + 1);
            String str = iniFile2.getValue("sytype", key, "");
            // Empty entries are skipped, so menuItems can be shorter than the configured count and
            // later entries move up one position.
            if (str.length() > 0) {
                // An entry is a comma-separated string, token 1 the label and token 2 the name of
                // a mipmap icon looked up at run time; getIdentifier returns 0 when no such icon
                // exists.
                String name = StringUtils.extractToken(str, 1, ',');
                String ico = StringUtils.extractToken(str, 2, ',');
                int resId = getResources().getIdentifier(ico, "mipmap", context.getPackageName());
                menuItems.add(new ImgInfo(resId, name));
            }
        }
        // 设置数据
        if (page == 0) {
            List<ImgInfo> data = new ArrayList<>();
            int index = 0;
            // Takes the first pageSize entries; with hasStockMenu set the 股票交易 entry is skipped
            // but still counts toward index, so if it is among the first eight, page 0 shows seven
            // items while page 1 still starts at index 8.
            for (ImgInfo item : menuItems) {
                if (index < pageSize) {
                    if (item.label.equals("股票交易") && hasStockMenu) {
                        index++;
                        continue;
                    }
                    data.add(item);
                }
                index++;
            }
            // Sizes the pager to the first page grid's measured height on the first layout pass;
            // the isInit flag makes later passes do nothing, though the listener stays registered.
            // The cast requires the pager's parent to be a LinearLayout.
            firstPageGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                boolean isInit = true;

                @Override
                public void onGlobalLayout() {
                    if (isInit) {
                        isInit = false;
                        // 设定高度
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) menuPager.getLayoutParams();
                        layoutParams.height = firstPageGrid.getMeasuredHeight();
                    }
                }
            });
            // Each cell shows the label with its icon set as a compound drawable of the TextView,
            // with 10 px between them.
            firstPageGrid.setAdapter(new GenericListAdapter<ImgInfo>(getActivity(), R.layout.ql_item_gridview_menu, data) {
                @Override
                public void convert(ViewHolder holder, ImgInfo bean) {
                    TextView tvLabel = holder.getView(R.id.tv_label);
                    tvLabel.setText(bean.label);
                    DrawableUtil.setTextViewDrawables(context, tvLabel, 0, bean.resId, 0, 0);
                    tvLabel.setCompoundDrawablePadding(10);
                }
            });
            //页面中每个Item的点击方法
            firstPageGrid.setOnItemClickListener(new MenuItemClickListener(page));
        } else if (page == 1) {
            List<ImgInfo> data = new ArrayList<>();
            int count = menuItems.size();
            // Page 1 takes every entry from index pageSize on, with no 股票交易 filtering: for 11
            // entries it shows indexes 8 to 10.
            for (int i = pageSize; i < count; i++) {
                data.add(menuItems.get(i));
            }
            otherPageGrid.setAdapter(new GenericListAdapter<ImgInfo>(getActivity(), R.layout.ql_item_gridview_menu, data) {
                @Override
                public void convert(ViewHolder holder, ImgInfo bean) {
                    TextView tvLabel = holder.getView(R.id.tv_label);
                    tvLabel.setText(bean.label);
                    DrawableUtil.setTextViewDrawables(context, tvLabel, 0, bean.resId, 0, 0);
                    tvLabel.setCompoundDrawablePadding(10);
                }
            });
            otherPageGrid.setOnItemClickListener(new MenuItemClickListener(page));
        }
    }

    private void initBanner() {
        // iniFile is an inherited field; the trade config is loaded into it only if nothing set it
        // earlier.
        if (iniFile == null)
            iniFile = app.getTradeCfg();
        int bannerCount = iniFile.getInt("opt_首页图片", "cn", 0);
        // A missing or zero count falls back to the number of bundled banner images, and any
        // larger count is capped to it: cn = 5 with three bundled images yields three banners.
        if (bannerCount == 0)
            bannerCount = ResourceIds.pageLayoutIds.length;
        bannerCount = Math.min(bannerCount, ResourceIds.pageLayoutIds.length);
        for (int i = 0; i < bannerCount; i++) {
            // Each entry cN is comma-separated, token 2 the title and token 3 the URL given to the
            // click listener; a banner whose URL token is empty ignores taps.
            String value = iniFile.getValue("opt_首页图片", "c" + (i + 1), "");
            String title = StringUtils.extractToken(value, 2, ',');
            String url = StringUtils.extractToken(value, 3, ',');
            ImageView ivBanner = new ImageView(context);
            ivBanner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Padding is 10 dp converted to pixels for the current screen density.
            int padding = DensityUtils.dp2px(context, 10.0f);
            ivBanner.setPadding(padding, padding, padding, padding);
            // The image comes from the bundled array by position; the count above is capped at
            // that array's length.
            ivBanner.setImageResource(ResourceIds.pageLayoutIds[i]);
            ivBanner.setOnClickListener(new ExplainClickListener(title, url));
            ivBanner.setScaleType(ImageView.ScaleType.FIT_XY);//设置图片显示的缩放方式
            bannerViews.add(ivBanner);
            // A dot is paired with every banner, the first starting as selected.
            ImageView dotsImg = new ImageView(context);
            if (i == 0) {
                dotsImg.setImageResource(R.drawable.dot_select);//第一个点为选中状态
            } else {
                dotsImg.setImageResource(R.drawable.dot_normal);//其它点定义为未选中状态
            }
            dotsImg.setPadding(15, 0, 0, 0);//设置点之间的距离
            bannerDots.add(dotsImg);
        }
    }

    @Override
    public void initAdapter() {
        // The pager and its dot listener share pageViews and pageDots filled in findViews, so this
        // must run after findViews.
        menuPager.setAdapter(new MenuPagerAdapter(pageViews));
        menuPager.addOnPageChangeListener(new DotPageChangeListener(pageDots));

        // Creates videoAdapter, which the video response callback writes into.
        initVideoGrid();
    }

    @Override
    public void handleResultMessage(Message message) {
    }

    /**
     * Serves the pre-built page views; nothing is inflated or recycled here, and the same view
     * objects are added and removed as the user pages.
     */
    private class MenuPagerAdapter extends PagerAdapter {
        private List<View> views; //用来显示的view,数据来源

        @Override
        public int getCount() {
            return views.size();
        }

        private MenuPagerAdapter(List<View> views) {
            this.views = views;
        }

        //初始化需要的View
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page view itself is returned as the key, which isViewFromObject matches by
            // identity.
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view stays in the list, so the same object is added again if the page comes
            // back.
            container.removeView(views.get(position));
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            //判断当前视图和object是否对应
            return arg0 == arg1;
        }
    }

    /**
     * Keeps the page dots in step with the selected page.
     */
    private class DotPageChangeListener implements ViewPager.OnPageChangeListener {
        private List<ImageView> pageDots; //用来与页面元素对应的控制点的集合

        private DotPageChangeListener(List<ImageView> pageTips) {
            this.pageDots = pageTips;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        //更改控制点的图片
        @Override
        public void onPageSelected(int position) {
            // Exactly one dot shows dot_select; the list needs one dot per page in the same order,
            // as findViews builds them.
            for (int i = 0; i < pageDots.size(); i++) {
                if (i == position) {
                    pageDots.get(position).setImageResource(R.drawable.dot_select);//当前位置的控制点定义为选中状态
                } else {
                    pageDots.get(i).setImageResource(R.drawable.dot_normal);//其它点定义为未选中状态
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Dispatches a tapped menu cell by its label text, so a cell's position or page does not
     * decide which screen opens.
     */
    private class MenuItemClickListener implements AdapterView.OnItemClickListener {
        private int position = 0;// 当前页

        public MenuItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Any exception while resolving the item or starting an activity is caught and logged,
            // so a failed tap leaves the screen as it is.
            try {
                // The item is read from the tapped page's own adapter, so a stock-trading entry
                // left off page 0 does not shift the later positions.
                ImgInfo item = (ImgInfo) parent.getItemAtPosition(position);

                // Labels are compared with TextUtils.equals; a label matching no branch does
                // nothing.
                if (TextUtils.equals(item.label, "行情报价")) {
                    Intent intent = new Intent(getActivity(), QQBDActivity.class);
                    startActivity(intent);
                } else if (TextUtils.equals(item.label, "合约筛选")) {
                    Intent intent = new Intent(getActivity(), HybjActivity.class);
                    startActivity(intent);
                } else if (TextUtils.equals(item.label, "自选商品")) {
                    Intent intent = new Intent(getActivity(), MyChooseActivity.class);
                    startActivity(intent);
                } else if (TextUtils.equals(item.label, "股票交易")) {
                    // Stock trading needs the stock login first; without it the stock login screen
                    // opens with a from_which_page code and the method returns.
                    if (!app.isGpLogin) {
                        Intent intent1 = new Intent(getActivity(), LoginForGPActivity.class);
                        intent1.putExtra("from_which_page", 14);
                        startActivity(intent1);
                        return;
                    }
                    Intent intent = new Intent(getActivity(), TradeActivity.class);
                    // TradeActivity serves both trade entries; trade_index 1 is passed here and 0
                    // for 期权交易.
                    intent.putExtra("trade_index", 1);
                    startActivity(intent);
                } else if (TextUtils.equals(item.label, "期权交易")) {
                    // Without the options login the options login screen opens instead and this
                    // tap ends there.
                    if (!app.isTradeLogin) {
                        Intent intent1 = new Intent(getActivity(), LoginForQQActivity.class);
                        intent1.putExtra("from_which_page", 13);
                        startActivity(intent1);
                        return;
                    }
                    Intent intent = new Intent(getActivity(), TradeActivity.class);
                    intent.putExtra("trade_index", 0);
                    startActivity(intent);
                } else if (TextUtils.equals(item.label, "重要通告")) {
                    Intent intent = new Intent(getActivity(), ImportantNoticeActivity.class);
                    startActivity(intent);
                } else if (TextUtils.equals(item.label, "策略交易")) {
                    // 策略交易 is gated by the same options login, with its own from_which_page code.
                    if (!app.isTradeLogin) {
                        Intent intent1 = new Intent(getActivity(), LoginForQQActivity.class);
                        intent1.putExtra("from_which_page", 19);
                        startActivity(intent1);
                        return;
                    }
                    Intent intent = new Intent(getActivity(), QLPolicySelectActivity.class);
                    startActivity(intent);
                } else if (TextUtils.equals(item.label, "股票行情")) {
                    Intent intent = new Intent(getActivity(), StockMarketActivity.class);
                    startActivity(intent);
                } else if (TextUtils.equals(item.label, "期货交易")) {
                    Intent intent = new Intent(getActivity(), QLFuturesLoginActivity.class);
                    startActivity(intent);
                } else if (TextUtils.equals(item.label, getString(R.string.txt_rise_fall))) {
                    if (app.isTradeLogin) {
                        Intent intent = new Intent(getActivity(), RiseFallActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent1 = new Intent(getActivity(), LoginForQQActivity.class);
                        intent1.putExtra("from_which_page", 10);
                        startActivity(intent1);
                    }
                } else if (TextUtils.equals(item.label, "波动指数")) {
                    Intent intent = new Intent(context, BDZSActivity.class);
                    startActivity(intent);
                } else if (TextUtils.equals(item.label, "组合对冲")) {
                    // Needs both logins, checked in order: a missing stock login is asked for
                    // first, then the options login, each with the same from_which_page code.
                    if (!app.isGpLogin) {
                        Intent intent1 = new Intent(getActivity(), LoginForGPActivity.class);
                        intent1.putExtra("from_which_page", 20);
                        startActivity(intent1);
                    } else if (!app.isTradeLogin) {
                        Intent intent1 = new Intent(getActivity(), LoginForQQActivity.class);
                        intent1.putExtra("from_which_page", 20);
                        startActivity(intent1);
                    } else {
                        startActivity(new Intent(getActivity(), ZhdcStructureZuHeActivity.class));
                    }
                } else if (TextUtils.equals(item.label, "市场统计")) {
                    startActivity(new Intent(getActivity(), OptionTransactionStatisticsActivity.class));
                } else if (TextUtils.equals(item.label, "玩赚期权")) {
                    Intent intent = new Intent(getActivity(), MoNiWebActivity.class);
                    // The three web entries share MoNiWebActivity and differ only by the webtype
                    // string 0, 1 or 2.
                    intent.putExtra("webtype", "0");
                    startActivity(intent);
                } else if (TextUtils.equals(item.label, "投资学堂")) {
                    Intent intent = new Intent(getActivity(), MoNiWebActivity.class);
                    intent.putExtra("webtype", "1");
                    startActivity(intent);
                } else if (TextUtils.equals(item.label, "我要开户")) {
                    Intent intent = new Intent(getActivity(), MoNiWebActivity.class);
                    intent.putExtra("webtype", "2");
                    startActivity(intent);
                } else if (TextUtils.equals(item.label, getString(R.string.txt_rise_fall))) {
                    if (app.isTradeLogin) {
                        Intent intent = new Intent(getActivity(), RiseFallActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent1 = new Intent(getActivity(), LoginForQQActivity.class);
                        intent1.putExtra("from_which_page", 10);
                        startActivity(intent1);
                    }
                }else if (TextUtils.equals(item.label, "历史行情")) {
                    // Opens the history-quote URL from config in a web view titled with the item's
                    // label.
                    WebViewLauncher.startWebView(context, item.label, app.mConfigInfo.getHistoryHqUrl(), true,"historyHq");
                }
            } catch (Exception e) {
                DebugLog.logError(TAG, e.toString());
            }
        }
    }

    /**
     * Opens ExplainActivity with a banner's title and URL; when the URL is empty the tap is
     * ignored.
     */
    private class ExplainClickListener implements View.OnClickListener {
        private String title;
        private String url;

        private ExplainClickListener(String title, String url) {
            this.title = title;
            this.url = url;
        }

        @Override
        public void onClick(View v) {
            if (!TextUtils.isEmpty(url)) {
                Intent intent = new Intent(getActivity(), ExplainActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("url", url);
                startActivity(intent);
            }
        }
    }


    @Override
    public void onClick(View v) {
        // Both the more image and the more text open the same course-recommendation URL from
        // config.
        switch (v.getId()) {
            case R.id.ivMore:
            case R.id.tv_video_more:
                String url = app.mConfigInfo.getCourseRecommendUrl();
                WebViewLauncher.startWebView(context, "期权宝学院", url, false);
                break;
        }
    }

    // 主页推荐视频
    private void requestVideos() {
        try {
            // The request body is a JSON object with flag set to the string 0; only put can throw
            // JSONException here, which is caught below.
            JSONObject obj = new JSONObject();
            obj.put("flag", "0");
            HttpClient.getInstance().post(app.mConfigInfo.getVideoListUrl(), obj.toString(),
                new HttpCallback() {
                    @Override
                    public void onSuccess(String response) {
                        DebugLog.logDebug(TAG, "response=" + response);
                        // Gson maps the response into VideoItem; new entries are appended to
                        // videoItems rather than replacing earlier ones, and that same list is
                        // handed to the adapter.
                        VideoItem videoItem = new Gson().fromJson(response, VideoItem.class);
                        if (videoItem != null) {
                            // An empty data list leaves the grid unchanged.
                            if (videoItem.data.size() > 0) {
                                videoItems.addAll(videoItem.data);
                                videoAdapter.setData(videoItems);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        // Failures are only logged; the video grid stays as it was.
                        DebugLog.logDebug(TAG, "onFailure");
                    }
                });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void initVideoGrid() {
        // Each cell shows the title, cover image, read count and a free or paid label.
        videoAdapter = new GenericListAdapter<VideoItem.DataBean>(context, R.layout.ql_item_gridview_video) {

            @Override
            protected void convert(ViewHolder viewHolder, VideoItem.DataBean item) {
                TextView title = viewHolder.getView(R.id.tv_title);
                title.setText(item.title);

                ImageView video_img = viewHolder.getView(R.id.iv_video);
                // The cover is sized from the screen width: on a 1080 px wide screen it becomes
                // 540 by 360 px, and the max size is pinned to the same values.
                int wid = DisplayUtils.getScreenWidth(context);
                android.view.ViewGroup.LayoutParams param = video_img.getLayoutParams();
                param.width = wid / 2;
                param.height = wid / 3;
                video_img.setLayoutParams(param);
                video_img.setMaxWidth(param.width);
                video_img.setMaxHeight(param.height);
                Glide.with(context).load(item.cover).into(video_img);
                TextView play_num = viewHolder.getView(R.id.tv_play_num);
                play_num.setText(item.readcnt);
                TextView isPaid = viewHolder.getView(R.id.tv_ispaid);
                // ispaid 0 shows 免费; any other value shows 付费.
                if (item.ispaid == 0) {
                    isPaid.setText("免费");
                } else {
                    isPaid.setText("付费");
                }


            }
        };
        videoGridView.setAdapter(videoAdapter);
        videoGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The tapped position indexes videoItems directly, the list handed to the adapter,
                // and the course-broadcast URL is completed by appending the item's id.
                VideoItem.DataBean item = videoItems.get(arg2);
                String url = app.mConfigInfo.getCourseBroadcastUrl() + item.id;
                WebViewLauncher.startWebView(context, "期权宝学院", url, false);

            }
        });
    }
}
