/*
 * Shows the app's home screen: a swipeable grid of feature entries built from the "sytype_new"
 * section of an INI config, a news WebView, and a grid of course videos fetched over HTTP.
 * findViews builds the menu pages, their indicator dots, the banner image views and the WebView.
 * initAdapter then binds the pager and the video grid, so it depends on viewPager, menuPages and
 * videoGrid already being set by findViews. Menu taps map back into menuItems by page index times
 * pageSize plus cell position, then open an activity chosen by label, going to a login screen
 * first where a login flag is off. Every onResume refetches the video list and every onPause
 * reloads the WebView.
 */
package app.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ViewHolder;

import app.ui.web.JsBridge;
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
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.DisplayUtils;
import com.sellalia.utils.DrawableUtil;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.ResourceIds;
import com.sellalia.utils.StringUtils;
import com.sellalia.utils.WebViewLauncher;
import com.sellalia.zhdc.ui.activity.ZhdcStructureZuHeActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment3 extends BaseFragment implements View.OnClickListener, JsBridge.PageJumpListener {

    private final static String TAG = HomeFragment3.class.getSimpleName();
    /**
     * Pre-inflated menu page views. This same list object is handed to SlidePagerAdapter, which
     * reads its size as the page count.
     */
    private List<View> menuPages = new ArrayList<>();
    /**
     * One full-size image view per banner entry, filled by initBannerViews.
     */
    private List<View> bannerViews = new ArrayList<>();
    /**
     * One indicator dot per menu page, in page order. DotPageListener switches their images by
     * index.
     */
    private List<ImageView> slideDots = new ArrayList<>();
    private List<ImageView> bannerDots = new ArrayList<>();
    /**
     * Menu entries as rebuilt by the last loadMenuItems call. MenuItemClickListener indexes it by
     * page * pageSize + position.
     */
    private List<ImgInfo> menuItems = new ArrayList<>();
    private LinearLayout dotsContainer;
    /**
     * menuGrid is the first page's grid. Each later page overwrites menuGridSecond in findViews,
     * so it ends up holding the last page's grid.
     */
    private GridView menuGrid, menuGridSecond;
    private ViewPager viewPager;

    private WebView webView;
    private ProgressBar progressBar;
    private FrameLayout fullScreenContainer;
    private ImageView ivMore, ivMoreNews;
    private TextView tv_video_more, tvNewsMore;

    private IniFile iniConfig = null;
    /**
     * Maximum entries per menu page, and also the index in menuItems where the second page starts.
     */
    private int pageSize = 10;
    /**
     * True only when HaveStock/isHave reads 1. In that case the 股票交易 entry is kept off the first
     * page.
     */
    private boolean hasStock = false;

    private CustomGridview videoGrid;
    private GenericListAdapter<VideoItem.DataBean> videoAdapter;
    private List<VideoItem.DataBean> videoItems = new ArrayList<>();
    private boolean pageShown;//判断页面是否是完整页面的标志
    /**
     * Set by main-frame errors in onReceivedError and cleared at the end of each onPageFinished,
     * so it only describes the load that just finished.
     */
    private boolean loadFailed = false;//标记网络加载失败

    @Override
    public int getLayoutId() {
        // The same ID also steers findViews and initWebView. A value of 43 selects the alternate
        // layout; any other value selects the default one.
        int isU8SdkOn = app.getQSIDFromMIniFile();
        if (isU8SdkOn == 43) {
            return R.layout.ql_fragment_sy_zhongyuan;
        }
        return R.layout.ql_fragment_sy_new;
    }

    @Override
    public void initAdapter() {
        // Needs findViews to have run, since viewPager, menuPages and slideDots are all filled
        // there.
        viewPager.setAdapter(new SlidePagerAdapter(menuPages));
        viewPager.addOnPageChangeListener(new DotPageListener(slideDots));
        setupVideoGrid();
    }

    @Override
    public void findViews() {
        TextView tv_back = rootView.findViewById(R.id.tv_back);
        ImageView iv_refresh = rootView.findViewById(R.id.iv_refresh);
        // In SDK mode a visible back label finishes the host activity. Otherwise the label is
        // hidden.
        if (app.getIsOpenSdk()) {
            tv_back.setVisibility(View.VISIBLE);
            tv_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        } else {
            tv_back.setVisibility(View.GONE);
        }
        TextView tv_title = rootView.findViewById(R.id.tv_title);
        tv_title.setText(R.string.ql_title_sy);
        // viewPager and dotsContainer are looked up inside the view_menu include, not directly
        // under rootView.
        viewPager = rootView.findViewById(R.id.view_menu).findViewById(R.id.viewPager);
        dotsContainer = rootView.findViewById(R.id.view_menu).findViewById(R.id.ll_dots);
        videoGrid = rootView.findViewById(R.id.gridView);
        ivMore = rootView.findViewById(R.id.ivMore);
        tv_video_more = rootView.findViewById(R.id.tv_video_more);
        ivMoreNews = rootView.findViewById(R.id.ivMore_news);
        tvNewsMore = rootView.findViewById(R.id.tv_news_more);
        ivMoreNews.setOnClickListener(this);
        tvNewsMore.setOnClickListener(this);
        ivMore.setOnClickListener(this);
        tv_video_more.setOnClickListener(this);
        iniConfig = app.getMIniFile();
        // A missing key defaults to 0, so stock entries are shown unless the INI explicitly sets
        // 1.
        int nHasStock = iniConfig.readInt("HaveStock", "isHave", 0);
        if (nHasStock == 1) {
            hasStock = true;
        }
        //读取菜单配置
        int count = iniConfig.readInt("sytype_new", "num", 0);
        // Pages needed for count entries at pageSize each, rounded up. For example, 13 entries
        // give ceil(1.3) = 2 pages, 10 give 1, and 0 give 0 pages with an empty pager.
        int pageNum = (int) Math.ceil((double) count / pageSize);
        DebugLog.logInfo(TAG, "menuCount:" + count + " pageNum:" + pageNum);
        // The dot row appears only when there is more than one page to swipe between.
        dotsContainer.setVisibility(pageNum > 1 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < pageNum; i++) {
            View view = LayoutInflater.from(context).inflate(R.layout.ql_view_slide_content, null);
            ImageView imgDot = new ImageView(context);
            // The grid field must be assigned before loadMenuItems(i) runs, because that call
            // attaches the adapter to it. Page 0 uses 3 columns for ID 43 and 5 otherwise, and its
            // dot starts selected to match the pager's initial page.
            if (i == 0) {
                menuGrid = view.findViewById(R.id.gv_menu);
                if (app.getQSIDFromMIniFile() == 43) {
                    menuGrid.setNumColumns(3);
                } else {
                    menuGrid.setNumColumns(5);
                }
                imgDot.setImageResource(R.drawable.dot_select);
            } else {
                menuGridSecond = view.findViewById(R.id.gv_menu);
                imgDot.setImageResource(R.drawable.dot_normal);
            }
            // loadMenuItems rebuilds menuItems from the INI on every pass, but it only fills pages
            // 0 and 1.
            loadMenuItems(i);
            // A 15 px left padding spaces the dots apart.
            imgDot.setPadding(15, 0, 0, 0);
            slideDots.add(imgDot);
            menuPages.add(view);
            dotsContainer.addView(imgDot);
        }
        //初始化banner图片
        initBannerViews();
        //初始化newswebview
        initWebView();
    }

    /**
     * Rebuilds menuItems from entries menu1..menuN, each read as "name,iconName" comma tokens,
     * then builds the grid adapter for page i. Page 0 gets up to pageSize entries from the start;
     * page 1 gets every entry from index pageSize onward.
     */
    private void loadMenuItems(int i) {
        // 获取菜单数量,以及菜单的位置
        int nMenuCount = iniConfig.readInt("sytype_new", "num", 0);
        menuItems.clear();
        for (int k = 0; k < nMenuCount; ++k) {
            String menuInfo = iniConfig.readString("sytype_new", "menu" + (k + 1), "");
            // Empty entries are skipped, so a gap in the numbering shifts later entries forward in
            // menuItems.
            if (menuInfo.length() > 0) {
                String menuName = StringUtils.extractToken(menuInfo, 1, ',');
                String menuID = StringUtils.extractToken(menuInfo, 2, ',');
                // 根据名字获取资源ID
                int resId = getResources().getIdentifier(menuID, "mipmap", context.getPackageName());
                // With hasStock set, 股票交易 is dropped while fewer than pageSize items have been
                // collected, that is, when it would land on the first page. Past that point it is
                // kept.
                if (!("股票交易".equals(menuName) && hasStock == true && menuItems.size() < pageSize)) {
                    menuItems.add(new ImgInfo(resId, menuName));
                }
            }
        }
        if (i == 0) {
            List<ImgInfo> subList = new ArrayList<>();
            int j = 0;
            // The loop walks the whole list but only adds while j < pageSize. For example, with 12
            // entries and no skipped one, subList gets indices 0–9.
            for (ImgInfo  imgInfo:menuItems) {
                if (j < pageSize) {
                    // a hidden stock-trading entry does not advance the counter
                    if (imgInfo.label.equals("股票交易") && hasStock == true) {
                        continue;
                    } else {
                        subList.add(imgInfo);
                    }
                }
                j++;
            }
            // On the first global layout only, bSet flips off and the pager's height is set to the
            // first grid's measured height, so the pager is sized to page 0. The cast assumes the
            // pager's parent is a LinearLayout.
            menuGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                boolean bSet = true;
                @Override
                public void onGlobalLayout() {
                    if (bSet) {
                        bSet = false;
                        int heigth = menuGrid.getMeasuredHeight();
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)viewPager.getLayoutParams();
                        layoutParams.height = heigth;
                    }
                }
            });
            menuGrid.setAdapter(new GenericListAdapter<ImgInfo>(getActivity(), R.layout.ql_item_gridview_menu, subList) {
                @Override
                public void convert(ViewHolder helper, ImgInfo item) {
                    TextView tvLabel = helper.getView(R.id.tv_label);
                    tvLabel.setText(item.label);
                    DrawableUtil.setTextViewDrawables(context, tvLabel, 0, item.resId, 0, 0);
                    tvLabel.setCompoundDrawablePadding(10);
                }
            });
            // The listener carries the page index so that clicks map back into menuItems.
            menuGrid.setOnItemClickListener(new MenuItemClickListener(i));
        } else if (i == 1) {
            List<ImgInfo> subList = new ArrayList<>();
            int size = menuItems.size();
            // Takes everything from index pageSize to the end. For example, with 23 entries page 1
            // gets indices 10–22.
            for (int j = pageSize; j < size; j++) {
                subList.add(menuItems.get(j));
            }
            menuGridSecond.setAdapter(new GenericListAdapter<ImgInfo>(getActivity(), R.layout.ql_item_gridview_menu, subList) {
                @Override
                public void convert(ViewHolder helper, ImgInfo item) {
                    TextView tvLabel = helper.getView(R.id.tv_label);
                    tvLabel.setText(item.label);
                    DrawableUtil.setTextViewDrawables(context, tvLabel, 0, item.resId, 0, 0);
                    tvLabel.setCompoundDrawablePadding(10);
                }
            });
            menuGridSecond.setOnItemClickListener(new MenuItemClickListener(i));
        }
    }

    /**
     * Builds one full-size ImageView and one dot per banner from the "opt_首页图片" section of the
     * trade config.
     */
    private void initBannerViews() {
        // iniFile is loaded from the trade config the first time it is needed.
        if (iniFile == null) {
            iniFile = app.getTradeCfg();
        }
        // The banner count comes from the "cn" key. When it is 0, missing or larger than the
        // number of bundled banner images, it falls back to that number.
        int length = iniFile.readInt("opt_首页图片", "cn", 0);
        if (length == 0 || length > ResourceIds.pageLayoutIds.length) {
            length = ResourceIds.pageLayoutIds.length;
        }
        for (int i=0; i<length; i++) {
            String info = iniFile.readString("opt_首页图片", "c" + (i+1), "");
            // Each c{n} entry is read as comma tokens: the second token is the title and the third
            // is the target URL.
            String title = StringUtils.extractToken(info, 2, ',');
            String url = StringUtils.extractToken(info, 3, ',');

            ImageView imgView = new ImageView(context);
            ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            imgView.setLayoutParams(param);
            int padding = DensityUtils.dp2px(context, 10.0F);
            imgView.setPadding(padding, padding, padding, padding);
            // Indexing pageLayoutIds by i stays within bounds because length was capped to its
            // size above.
            imgView.setImageResource(ResourceIds.pageLayoutIds[i]);
            // Taps open ExplainActivity with the title and URL, but only when the URL is
            // non-empty.
            imgView.setOnClickListener(new BannerClickListener(title, url));
            imgView.setScaleType(ImageView.ScaleType.FIT_XY);
            bannerViews.add(imgView);

            ImageView imgDot = new ImageView(context);
            if (i == 0)
                imgDot.setImageResource(R.drawable.dot_select);
            else
                imgDot.setImageResource(R.drawable.dot_normal);
            imgDot.setPadding(15, 0, 0, 0);
            bannerDots.add(imgDot);
        }
    }

    @Override
    public void onClick(View v) {
        // The icon and the text "more" control of each section share a branch. The video controls
        // open the course recommendation page; the news controls open the news list page.
        switch (v.getId()) {
            case R.id.ivMore:
            case R.id.tv_video_more:
                String url = app.mConfigInfo.getCourseRecommendUrl();
                WebViewLauncher.startWebView(context, "期权宝学院", url, false);
                break;
            case R.id.ivMore_news:
            case R.id.tv_news_more:
                String url1 = app.mConfigInfo.getNewsInfoListUrl();
                WebViewLauncher.startWebView(context, "新闻资讯", url1, true, "Android");
                break;

        }
    }

    @Override
    public void handleResultMessage(Message what) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause and reloads whatever page the WebView currently shows.
        webView.reload();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches the video list on every resume, including the first one. videoAdapter must
        // already exist from initAdapter.
        loadVideoList();
    }

    private void setupVideoGrid() {
        // Each cell's cover is sized from the screen width: half the width wide and a third of it
        // tall. For example, a 1080 px screen gives 540 x 360.
        videoAdapter = new GenericListAdapter<VideoItem.DataBean>(context, R.layout.ql_item_gridview_video) {
            @Override
            protected void convert(ViewHolder helper, VideoItem.DataBean item) {
                TextView tvTitle = helper.getView(R.id.tv_title);
                tvTitle.setText(item.title);
                ImageView imageView = helper.getView(R.id.iv_video);
                int screenWidth = DisplayUtils.getScreenWidth(context);
                ViewGroup.LayoutParams param = imageView.getLayoutParams();
                param.width = screenWidth/2;
                param.height = screenWidth / 3;
                imageView.setLayoutParams(param);
                imageView.setMaxWidth(param.width);
                imageView.setMaxHeight(param.height);
                Glide.with(context).load(item.cover).into(imageView);
                TextView tvPalyNum = helper.getView(R.id.tv_play_num);
                tvPalyNum.setText(item.readcnt);
                TextView tvIspaid = helper.getView(R.id.tv_ispaid);
                // An ispaid value of 0 shows 免费; any other value shows 付费.
                if (item.ispaid == 0) {
                    tvIspaid.setText("免费");
                } else {
                    tvIspaid.setText("付费");
                }
            }
        };
        videoGrid.setAdapter(videoAdapter);
        // Positions index videoItems, the same list that loadVideoList hands to the adapter, so
        // clicks line up with what is shown. The item id is appended directly to the course
        // broadcast URL.
        videoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VideoItem.DataBean item = videoItems.get(position);
                String url = app.mConfigInfo.getCourseBroadcastUrl() + item.id;
                WebViewLauncher.startWebView(context, "期权宝学院", url, false);
            }
        });
    }

    private void initWebView() {
        fullScreenContainer = rootView.findViewById(R.id.mFrameLayout);
        webView = rootView.findViewById(R.id.ql_webview);
        progressBar = rootView.findViewById(R.id.progressBar);
        //WebView加载web资源
        WebSettings webSetting = webView.getSettings();
        // JavaScript and DOM storage are enabled for the news page and the bridges, while file
        // access and password saving are turned off.
        webSetting.setJavaScriptEnabled(true);
        webSetting.setSupportMultipleWindows(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setAllowFileAccess(false);
        webSetting.setDefaultTextEncodingName("UTF-8");
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setUseWideViewPort(true); //将图片调整到适合web_view的大小
        webSetting.setSavePassword(false);
        webSetting.setDomStorageEnabled(true);
        // Below API 17, the platform's own named interfaces are removed before the bridges are
        // added.
        if (Build.VERSION.SDK_INT < 17) {
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
            webView.removeJavascriptInterface("accessibility");
            webView.removeJavascriptInterface("accessibilityTraversal");
        }
        // Two bridges are exposed. "newsHeadlines" gets only the activity. "Android" also gets
        // this fragment as its PageJumpListener, so page jumps reach onJumpToPage.
        webView.addJavascriptInterface(new JsBridge(getActivity()), "newsHeadlines");
        // For ID 43 the news area is hidden and no page is loaded. Otherwise the configured news
        // home URL is loaded.
        if (app.getQSIDFromMIniFile() == 43) {
            webView.setVisibility(View.GONE);
            fullScreenContainer.setVisibility(View.GONE);
        } else {
            webView.loadUrl(app.mConfigInfo.getNewsInfoHomeUrl());
        }

        webView.addJavascriptInterface(new JsBridge(getActivity(), this), "Android");
        // PageWebViewClient keeps news-host links inside this view and toggles visibility on load
        // results. CustomWebChromeClient handles full-screen custom views.
        webView.setWebViewClient(new PageWebViewClient());
        webView.setWebChromeClient(new CustomWebChromeClient());
    }

    /**
     * Posts the JSON body {"flag":"0"} to the video list URL and fills the grid from the reply.
     */
    private void loadVideoList() {
        try {
            JSONObject reqData = new JSONObject();
            reqData.put("flag", "0");
            HttpClient.getInstance().post(app.mConfigInfo.getVideoListUrl(), reqData.toString(), new HttpCallback() {
                @Override
                public void onSuccess(String response) {
                    DebugLog.logDebug(TAG, "response=" + response);
                    Gson gson = new Gson();
                    VideoItem result = gson.fromJson(response, VideoItem.class);
                    // The list is replaced only on a non-null, non-empty result, so an empty reply
                    // leaves the previous videos shown.
                    if (result != null && result.data.size() > 0) {
                        videoItems.clear();
                        videoItems.addAll(result.data);
                        videoAdapter.setData(videoItems);
                    }

                }

                @Override
                public void onFailure(Throwable t) {
                    // A failure is only logged, and the grid keeps its current content.
                    DebugLog.logDebug(TAG, "onFailure");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onJumpToPage(final String url) {
        // Reached through the "Android" bridge. It opens the URL in a separate web page titled
        // 新闻资讯.
        WebViewLauncher.startWebView(context, "新闻资讯", url, true, "Android");
    }
    /**
     * Keeps navigation to the news host inside this WebView and hands everything else to the
     * system. It also shows or hides the news area depending on whether the main frame loaded.
     */
    private class PageWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Always returns true, so the WebView never follows a link on its own. News-host links
            // are loaded into this view explicitly; all others go to an ACTION_VIEW intent.
            if (isNewsPageUrl(url)) {
                view.loadUrl(url);
            } else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    DebugLog.logError(TAG, e.toString());
                }
            }
            return true;
        }

        /**
         * Matches only http or https URLs whose host equals the news home host, ignoring case. A
         * subdomain of that host, or the same host under another scheme, does not match. An empty
         * URL or empty news URL gives false.
         */
        private boolean isNewsPageUrl(String url) {
            String newsUrl = app.mConfigInfo.getNewsInfoHomeUrl();
            if (TextUtils.isEmpty(url) || TextUtils.isEmpty(newsUrl)) {
                return false;
            }
            Uri target = Uri.parse(url);
            String scheme = target.getScheme();
            String host = target.getHost();
            String newsHost = Uri.parse(newsUrl).getHost();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && host != null && host.equalsIgnoreCase(newsHost);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The progress bar is hidden either way. loadFailed then decides whether the news area
            // is shown (success) or hidden (main-frame error).
            progressBar.setVisibility(View.GONE);
            if(!loadFailed){//网络加载成功，重置参数
                pageShown = true;
                webView.setVisibility(View.VISIBLE);
                fullScreenContainer.setVisibility(View.VISIBLE);
            }else{
                webView.setVisibility(View.GONE);
                fullScreenContainer.setVisibility(View.GONE);
            }
            // Cleared so that the next load starts without a leftover error.
            loadFailed = false;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only main-frame failures count, so a failing image or script leaves the page
            // visible.
            if (request.isForMainFrame()) {
                loadFailed = true;
                pageShown = false;
            }
        }
    }

    /**
     * Shows one full-screen custom view at a time in fullScreenContainer and hides the WebView
     * while it is up.
     */
    private class CustomWebChromeClient extends WebChromeClient {
        private View customView;
        private WebChromeClient.CustomViewCallback customViewCallback;

        @Override
        public void onShowCustomView(View paramView,
                                     WebChromeClient.CustomViewCallback paramCustomViewCallback) {
            super.onShowCustomView(paramView, paramCustomViewCallback);
            // A second request while one view is showing is refused at once by reporting the new
            // view as hidden.
            if (this.customView != null) {
                paramCustomViewCallback.onCustomViewHidden();
                return;
            }

            this.customView = paramView;
            this.customViewCallback = paramCustomViewCallback;
            webView.setVisibility(View.GONE);
            fullScreenContainer.addView(paramView);
        }

        @Override
        public void onHideCustomView() {
            // The WebView is made visible again even when no custom view is stored.
            webView.setVisibility(View.VISIBLE);
            if (this.customView == null) {
                return;
            }
            this.customView.setVisibility(View.GONE);
            fullScreenContainer.removeView(this.customView);
            // The stored callback is told the view is gone before the fields are cleared, so a
            // later show request is accepted.
            this.customViewCallback.onCustomViewHidden();
            this.customView = null;
            super.onHideCustomView();
        }
    }

    /**
     * Serves the pre-inflated pages. Each view is added on instantiate and removed on destroy but
     * stays in the list, so it can be added again. The view itself is the page key, which is why
     * isViewFromObject compares identity.
     */
    private class SlidePagerAdapter extends PagerAdapter {
        private List<View> pageViews;

        private SlidePagerAdapter(List<View> pageViews) {
            this.pageViews = pageViews;
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pageViews.get(position));
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

    private class BannerClickListener implements View.OnClickListener {
        private String title;
        private String url;

        private BannerClickListener(String title, String url) {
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

    /**
     * Resolves a tapped cell to menuItems[page * pageSize + pos] and opens the screen matching its
     * label. For example, page 1 position 2 maps to index 12. A label that matches no branch does
     * nothing.
     */
    private class MenuItemClickListener implements AdapterView.OnItemClickListener {
        /**
         * Index of the menu page this listener was created for.
         */
        private int position =0;

        public MenuItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            try {
                // An out-of-range index or any other exception is caught below and only logged.
                ImgInfo info = menuItems.get(position * pageSize + pos);
                if (TextUtils.equals(info.label, "行情报价")) {
                    startActivity(new Intent(getActivity(), QQBDActivity.class));
                } else if (TextUtils.equals(info.label, "合约筛选")) {
                    startActivity(new Intent(getActivity(), HybjActivity.class));
                } else if (TextUtils.equals(info.label, "自选商品")) {
                    startActivity(new Intent(getActivity(), MyChooseActivity.class));
                } else if (TextUtils.equals(info.label, "股票交易")) {
                    // Stock trading needs the GP login. Without it, the login screen opens with
                    // from_which_page 14; with it, TradeActivity opens at trade_index 1.
                    if (!app.isGpLogin) {
                        Intent intent = new Intent(getActivity(), LoginForGPActivity.class);
                        intent.putExtra("from_which_page", 14);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), TradeActivity.class);
                        intent.putExtra("trade_index", 1);
                        startActivity(intent);
                    }
                } else if (TextUtils.equals(info.label, "期权交易")) {
                    // Options trading checks isTradeLogin instead. It passes 13 to the login
                    // screen, or opens TradeActivity at trade_index 0.
                    if (!app.isTradeLogin) {
                        Intent intent = new Intent(getActivity(), LoginForQQActivity.class);
                        intent.putExtra("from_which_page", 13);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), TradeActivity.class);
                        intent.putExtra("trade_index", 0);
                        startActivity(intent);
                    }
                } else if (TextUtils.equals(info.label, "重要通告")) {
                    Intent intent = new Intent(getActivity(), ImportantNoticeActivity.class);
                    startActivity(intent);
                } else if (TextUtils.equals(info.label, "策略交易")) {
                    // Without the trade login, the login screen opens with from_which_page 19.
                    if (!app.isTradeLogin) {
                        Intent intent = new Intent(getActivity(), LoginForQQActivity.class);
                        intent.putExtra("from_which_page", 19);
                        startActivity(intent);
                    } else {
                        startActivity(new Intent(getActivity(), QLPolicySelectActivity.class));
                    }
                } else if (TextUtils.equals(info.label, "股票行情")) {
                    Intent intent = new Intent(getActivity(), StockMarketActivity.class);
                    startActivity(intent);
                } else if (TextUtils.equals(info.label, "期货交易")) {
                    Intent intent = new Intent(getActivity(), QLFuturesLoginActivity.class);
                    startActivity(intent);
                } else if(TextUtils.equals(info.label,getString(R.string.txt_rise_fall))){
                    if (app.isTradeLogin) {
                        Intent intent = new Intent(getActivity(), RiseFallActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), LoginForQQActivity.class);
                        intent.putExtra("from_which_page", 10);
                        startActivity(intent);
                    }
                } else if(TextUtils.equals(info.label,"波动指数")){
                    Intent intent = new Intent(context, BDZSActivity.class);
                    startActivity(intent);
                } else if (TextUtils.equals(info.label, "组合对冲")) {
                    // Needs both logins, checked GP first and then trade. Each login screen gets
                    // from_which_page 20.
                    if (!app.isGpLogin) {
                        Intent intent = new Intent(getActivity(), LoginForGPActivity.class);
                        intent.putExtra("from_which_page", 20);
                        startActivity(intent);
                    } else if (!app.isTradeLogin) {
                        Intent intent = new Intent(getActivity(), LoginForQQActivity.class);
                        intent.putExtra("from_which_page", 20);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), ZhdcStructureZuHeActivity.class);
                        startActivity(intent);
                    }
                } else if (TextUtils.equals(info.label, "市场统计")) {
                    Intent intent = new Intent(getActivity(), OptionTransactionStatisticsActivity.class);
                    startActivity(intent);
                } else if (TextUtils.equals(info.label, "玩赚期权")) {
                    // The three MoNiWebActivity entries differ only in webtype: "0", "1" or "2".
                    Intent intent = new Intent(getActivity(), MoNiWebActivity.class);
                    intent.putExtra("webtype", "0");
                    startActivity(intent);
                } else if (TextUtils.equals(info.label, "投资学堂")) {
                    Intent intent = new Intent(getActivity(), MoNiWebActivity.class);
                    intent.putExtra("webtype", "1");
                    startActivity(intent);
                } else if (TextUtils.equals(info.label, "我要开户")) {
                    Intent intent = new Intent(getActivity(), MoNiWebActivity.class);
                    intent.putExtra("webtype", "2");
                    startActivity(intent);
                } else if(TextUtils.equals(info.label,getString(R.string.txt_rise_fall))){
                    if (app.isTradeLogin) {
                        Intent intent = new Intent(getActivity(), RiseFallActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), LoginForQQActivity.class);
                        intent.putExtra("from_which_page", 10);
                        startActivity(intent);
                    }
                } else if (TextUtils.equals(info.label, "历史行情")) {
                    // Opens the history quotes URL in a web page titled with the entry's label.
                    String url = app.mConfigInfo.getHistoryHqUrl();
                    WebViewLauncher.startWebView(context, info.label, url, true, "historyHq");
                }
            } catch (Exception e) {
                DebugLog.logError(TAG, e.toString());
            }
        }
    }

    /**
     * Highlights the dot at the selected page index and resets every other dot.
     */
    private class DotPageListener implements ViewPager.OnPageChangeListener {
        private List<ImageView> dotViews;

        private DotPageListener(List<ImageView> dotViews) {
            this.dotViews = dotViews;
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }

        @Override
        public void onPageScrolled(int i, float pos, int arg2) {

        }

        @Override
        public void onPageSelected(int i) {
            // Works on the shared slideDots list, so the dots shown in dotsContainer are updated
            // in place.
            for (int j = 0; j < dotViews.size(); j++) {
                if (j == i) {
                    dotViews.get(i).setImageResource(R.drawable.dot_select);
                } else {
                    dotViews.get(j).setImageResource(R.drawable.dot_normal);
                }
            }
        }
    }
}
