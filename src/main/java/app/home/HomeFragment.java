/*
 * Builds the home screen: a paged grid of menu entries and a paged image banner, each in a
 * ViewPager with a row of dot indicators. findViews reads the menu count from the app's ini file,
 * inflates at most two grid pages and fills each through loadMenuPage, then builds the banner
 * pages from the trade configuration. initAdapter later hands the collected page and dot lists to
 * PageAdapter and DotPageListener. A tapped menu cell is mapped back to its entry in menuItems and
 * dispatched by label to a screen, some behind a login check. A tapped banner opens its configured
 * URL.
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

import com.datong.fz.R;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.ImgInfo;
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
import com.sellalia.utils.DrawableUtil;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.ResourceIds;
import com.sellalia.utils.StringUtils;
import com.sellalia.utils.WebViewLauncher;
import com.sellalia.zhdc.ui.activity.ZhdcStructureZuHeActivity;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends BaseFragment {
    private static final String TAG = HomeFragment.class.getSimpleName();
    /**
     * The two pagers and their dot rows come from the same included layout ids under view_menu and
     * view_video.
     */
    private ViewPager              menuPager;
    private LinearLayout           menuDots;
    private ViewPager              videoPager;
    private LinearLayout           videoDots;
    private List<View>             menuPageViews = new ArrayList<View>();//菜单滚动界面集合
    private GridView               firstGrid;
    private GridView               secondGrid;
    private List<View>             videoPageViews = new ArrayList<View>();//滚动视频界面集合
    private List<ImageView>        menuDotViews = new ArrayList<ImageView>();//菜单圆点Image集
    private List<ImageView>        videoDotViews = new ArrayList<ImageView>();//视频圆点Image集
    /**
     * Parsed menu entries in config order. Each loadMenuPage call rebuilds the list, and
     * MenuItemClickListener reads it at tap time to resolve a cell's position.
     */
    private List<ImgInfo>          menuItems = new ArrayList<ImgInfo>();
    private IniFile              mIniFile       = null;
    /**
     * Entries per menu page. The page-count math, the second page's start index and the click
     * index mapping all use it, so they stay in step only while they share this value.
     */
    private int                    pageSize = 8;
    /**
     * Set only when the ini value HaveStock/isHave is exactly 1. When set, a stock-trading entry
     * is left off the first page.
     */
    private boolean                isHaveStock = false;

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_sy;
    }

    @Override
    public void findViews() {
        // The back button is shown only when app.getIsOpenSdk() is true, and then it finishes the
        // host activity.
        TextView tvBack =rootView.findViewById(R.id.tv_back);
        ImageView iv_refresh = rootView.findViewById(R.id.iv_refresh);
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
        TextView titleTv = rootView.findViewById(R.id.tv_title);
        titleTv.setText(R.string.ql_title_sy);

        menuPager = rootView.findViewById(R.id.view_menu).findViewById(R.id.viewPager);
        menuDots = rootView.findViewById(R.id.view_menu).findViewById(R.id.ll_dots);

        mIniFile = app.getMIniFile();
        // A missing key reads as 0, which leaves isHaveStock false.
        int stockIni = mIniFile.getInt("HaveStock", "isHave", 0);
        if (stockIni == 1) {
            isHaveStock = true;
        }
        // The page count comes from the declared num, not from how many menuN entries are
        // non-empty, so blank entries make menuItems shorter than this count.
        int menuNum = mIniFile.getInt("sytype", "num", 0);
        // Page count is rounded up. For example, 10 items with pageSize 8 gives ceil(1.25) = 2
        // pages, and 0 items gives 0 pages, which builds no grid at all. loadMenuPage fills two
        // pages at most (the second takes every item past the first), so no third, empty one.
        double dp = (double) menuNum / (double) pageSize;
        int pageNum = Math.min(2, (int) Math.ceil(dp));// 获取总页数
        DebugLog.logInfo(TAG,"menuCount:"+menuNum +" pageNum:"+pageNum);
        // Dots appear only when there is a second page to swipe to.
        menuDots.setVisibility(pageNum > 1 ? View.VISIBLE : View.GONE);

        for (int i = 0; i < pageNum; i++) {
            // Each page inflates its own layout, giving each page its own gv_menu grid.
            View menuView = LayoutInflater.from(context).inflate(R.layout.ql_view_slide_content, null);
            ImageView dotImage = new ImageView(context);
            // The first dot starts selected, matching the pager's initial page 0.
            if (i == 0) {
                firstGrid = menuView.findViewById(R.id.gv_menu);
                dotImage.setImageResource(R.drawable.dot_select);
            } else {
                secondGrid = menuView.findViewById(R.id.gv_menu);
                dotImage.setImageResource(R.drawable.dot_normal);
            }
            // loadMenuPage binds to firstGrid or secondGrid, so the grid field for this page must
            // be assigned before this call.
            loadMenuPage(i);
            // A 15 px left padding spaces the dots apart.
            dotImage.setPadding(15, 0, 0, 0);
            menuDotViews.add(dotImage);
            menuPageViews.add(menuView);
            menuDots.addView(dotImage);
        }

        videoPager = rootView.findViewById(R.id.view_video).findViewById(R.id.viewPager);
        videoDots = rootView.findViewById(R.id.view_video).findViewById(R.id.ll_dots);
        initVideoBanner();
    }

    /**
     * Parses every menuN entry into menuItems, then fills the grid for the given page: 0 fills
     * firstGrid and 1 fills secondGrid. Any other index only refreshes menuItems.
     */
    private void loadMenuPage(int index) {
        int menuCount = mIniFile.getInt("sytype", "num", 0);
        menuItems.clear();

        for (int i = 0; i < menuCount; i++) {
            // Keys run menu1 to menuN. An empty value is dropped, so later entries shift down one
            // place in menuItems.
            String menuTemp = mIniFile.getValue("sytype", "menu" + (i + 1), "");
            if (menuTemp.length() > 0) {
                // Token 1 is the label and token 2 a mipmap resource name. Android's getIdentifier
                // returns 0 when no resource of that name exists.
                String menuName = StringUtils.extractToken(menuTemp, 1, ',');
                String iconName = StringUtils.extractToken(menuTemp, 2, ',');
                int resId = getResources().getIdentifier(iconName, "mipmap", context.getPackageName());
                ImgInfo imgInfo = new ImgInfo(resId, menuName);
                menuItems.add(imgInfo);
            }
        }
        // i counts only entries that are not skipped, because continue jumps over the increment. A
        // stock-trading entry skipped here therefore leaves room for one more. Example: 12 entries
        // with the stock one at index 3 give indices 0-2 and 4-8 on this page, eight cells.
        if (index == 0) {
            List<ImgInfo> items = new ArrayList<ImgInfo>();
            int i = 0;
            for (ImgInfo item : menuItems) {
                if (i < pageSize) {
                    if (item.label.equals("股票交易") && isHaveStock) { // HaveStock 开启时不显示股票交易，且不计入本页数量
                        continue;
                    }
                    items.add(item);
                }
                i += 1;
            }

            // On the first layout pass only, the menu pager's layout height is set to the first
            // grid's measured height so the pager fits the grid. The flag keeps later passes from
            // changing it again.
            firstGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                boolean first = true;

                @Override
                public void onGlobalLayout() {
                    if (first) {
                        first = false;
                        int height = firstGrid.getMeasuredHeight();
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)menuPager.getLayoutParams();
                        layoutParams.height = height;
                    }
                }
            });
            // Each cell shows the entry's label with its icon set through DrawableUtil and a 10 px
            // gap.
            firstGrid.setAdapter(new GenericListAdapter<ImgInfo>(getActivity(),
                    R.layout.ql_item_gridview_menu, items) {
                @Override
                public void convert(ViewHolder holder, ImgInfo item) {
                    TextView tv = holder.getView(R.id.tv_label);
                    tv.setText(item.label);

                    DrawableUtil.setTextViewDrawables(HomeFragment.this.context, tv, 0, item.resId, 0, 0);
                    tv.setCompoundDrawablePadding(10);
                }
            });
            // The listener keeps the page index so a tapped cell can be mapped back to menuItems.
            firstGrid.setOnItemClickListener(new MenuItemClickListener(index));
        } else if (index == 1) {
            List<ImgInfo> items = new ArrayList<ImgInfo>();
            // The second page takes every item the first page did not cover to the end, so it has
            // no upper limit of its own.
            int start = stockIndexOnFirstPage() >= 0 ? pageSize + 1 : pageSize;
            for (int i = start; i < menuItems.size(); i++) {
                ImgInfo item = menuItems.get(i);
                items.add(item);
            }

            secondGrid.setAdapter(new GenericListAdapter<ImgInfo>(
                    getActivity(), R.layout.ql_item_gridview_menu, items) {
                @Override
                public void convert(ViewHolder holder, ImgInfo item) {
                    TextView tv = holder.getView(R.id.tv_label);
                    tv.setText(item.label);
                    DrawableUtil.setTextViewDrawables(HomeFragment.this.context, tv, 0, item.resId, 0, 0);
                    tv.setCompoundDrawablePadding(10);
                }
            });
            secondGrid.setOnItemClickListener(new MenuItemClickListener(index));
        }
    }

    /**
     * Index in menuItems of the stock-trading entry skipped on the first page, or -1 if none.
     */
    private int stockIndexOnFirstPage() {
        // The loop condition fails at once when isHaveStock is false, giving -1. Only the first
        // pageSize indices are searched, the same range the first page's loop can skip in.
        for (int i = 0; isHaveStock && i < pageSize && i < menuItems.size(); i++) {
            if (menuItems.get(i).label.equals("股票交易")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds one ImageView page and one dot per banner from the opt_首页图片 section of the trade
     * configuration.
     */
    private void initVideoBanner() {
        IniFile videoCfg = app.getTradeConfigure();
        // A count of 0, a missing key, or a count past the built-in banner images falls back to
        // the number of those images.
        int pageNum = videoCfg.getInt("opt_首页图片", "cn", 0);
        if (pageNum == 0 || pageNum > ResourceIds.pageLayoutIds.length) {
            pageNum = ResourceIds.pageLayoutIds.length;
        }

        for (int i = 0; i < pageNum; i++) {
            int index = i + 1;
            // Entries are c1 to cN. Token 2 is the title and token 3 the URL given to the banner's
            // click listener.
            String line = videoCfg.getValue("opt_首页图片", "c" + index, "");
            String title = StringUtils.extractToken(line, 2, ',');
            String url = StringUtils.extractToken(line, 3, ',');
            ImageView iv = new ImageView(context);
            iv.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // 10 dp, converted to pixels for this screen, pads each side of the image.
            int padding = DensityUtils.dpToPx(context, 10.0F);
            iv.setPadding(padding, padding, padding, padding);
            // Images come from the built-in array by position; the count above is capped at that
            // array's length.
            iv.setImageResource(ResourceIds.pageLayoutIds[i]);

            iv.setOnClickListener(new BannerClickListener(title, url));
            // FIT_XY stretches the image to fill the page, ignoring its aspect ratio.
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            videoPageViews.add(iv);

            ImageView dotImage = new ImageView(context);
            // The first dot starts selected, matching the pager's initial page 0.
            if (i == 0) {
                dotImage.setImageResource(R.drawable.dot_select);
            } else {
                dotImage.setImageResource(R.drawable.dot_normal);
            }

            dotImage.setPadding(15, 0, 0, 0);
            videoDotViews.add(dotImage);
            videoDots.addView(dotImage);
        }
        // A single banner has nothing to swipe to, so its dot row is hidden.
        if (pageNum == 1) {
            videoDots.setVisibility(View.GONE);
        }
    }

    @Override
    public void initAdapter(){
        menuPager.setAdapter(new PageAdapter(menuPageViews));
        menuPager.addOnPageChangeListener(new DotPageListener(menuDotViews));
        videoPager.setAdapter(new PageAdapter(videoPageViews));
        videoPager.addOnPageChangeListener(new DotPageListener(videoDotViews));
    }

    @Override
    public void handleResultMessage(Message msg) {
    }

    /**
     * 菜单单击事件监听器
     */
    private class MenuItemClickListener implements AdapterView.OnItemClickListener {
        /**
         * Which grid this listener serves: 0 for the first page, 1 for the second.
         */
        private int pageIndex = 0;

        public MenuItemClickListener(int index) {
            pageIndex = index;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // The tapped item is looked up in the full menuItems list, not in the page's own
                // adapter list: page index times pageSize plus position, plus one at or past a
                // stock-trading entry skipped on the first page. For example, page 1, position 2
                // with pageSize 8 and nothing skipped reads menuItems[10]. Any exception here, such
                // as an index past the end, is only logged, so a tap can silently do nothing.
                int itemIndex = pageIndex * pageSize + position;
                // The skip is recomputed on each tap from isHaveStock and the current menuItems.
                int skipped = stockIndexOnFirstPage();
                if (skipped >= 0 && itemIndex >= skipped) {
                    itemIndex++;
                }
                ImgInfo info = menuItems.get(itemIndex);
                // Dispatch is by the label text read from the config. A label that matches none of
                // these strings opens nothing.
                if (TextUtils.equals(info.label, "行情报价")) {
                    startActivity(new Intent(getActivity(), QQBDActivity.class));
                } else if (TextUtils.equals(info.label, "合约筛选")) {
                    startActivity(new Intent(getActivity(), HybjActivity.class));
                } else if (TextUtils.equals(info.label, "自选商品")) {
                    startActivity(new Intent(getActivity(), MyChooseActivity.class));
                } else if (TextUtils.equals(info.label, "股票交易")) {
                    // Stock trading opens TradeActivity on tab 1 when the stock login is active.
                    // Otherwise it goes to the stock login screen with from_which_page 14.
                    if (app.isGpLogin) {
                        Intent intent = new Intent(getActivity(), TradeActivity.class);
                        intent.putExtra("trade_index",1);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), LoginForGPActivity.class);
                        intent.putExtra("from_which_page",14);
                        startActivity(intent);
                    }
                } else if (TextUtils.equals(info.label, "期权交易")) {
                    // Option trading opens TradeActivity on tab 0 when the trade login is active.
                    // Otherwise it goes to the option login with from_which_page 13.
                    if (app.isTradeLogin) {
                        Intent intent = new Intent(getActivity(), TradeActivity.class);
                        intent.putExtra("trade_index",0);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), LoginForQQActivity.class);
                        intent.putExtra("from_which_page",13);
                        startActivity(intent);
                    }
                } else if (TextUtils.equals(info.label, "重要通告")) {
                    Intent intent = new Intent(getActivity(), ImportantNoticeActivity.class);
                    startActivity(intent);
                } else if (TextUtils.equals(info.label, "策略交易")) {
                    // Strategy trading needs the trade login; without it, the option login opens
                    // with from_which_page 19.
                    if (app.isTradeLogin) {
                        startActivity(new Intent(getActivity(), QLPolicySelectActivity.class));
                    } else {
                        Intent intent = new Intent(getActivity(), LoginForQQActivity.class);
                        intent.putExtra("from_which_page",19);
                        startActivity(intent);
                    }
                } else if (TextUtils.equals(info.label, "股票行情")) {
                    Intent intent = new Intent(getActivity(), StockMarketActivity.class);
                    startActivity(intent);
                } else if (TextUtils.equals(info.label, "期货交易")) {
                    Intent intent = new Intent(getActivity(), QLFuturesLoginActivity.class);
                    startActivity(intent);
                } else if (TextUtils.equals(info.label, getString(R.string.txt_rise_fall))) {
                    if (app.isTradeLogin) {
                        Intent intent = new Intent(getActivity(), RiseFallActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), LoginForQQActivity.class);
                        intent.putExtra("from_which_page", 10);
                        startActivity(intent);
                    }
                } else if (TextUtils.equals(info.label, "波动指数")) {
                    startActivity(new Intent(context, BDZSActivity.class));
                } else if (TextUtils.equals(info.label, "组合对冲")) {
                    // Combined hedging needs both logins. The stock login is checked first, and
                    // each redirect carries from_which_page 20.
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
                    startActivity(new Intent(getActivity(), OptionTransactionStatisticsActivity.class));
                } else if (TextUtils.equals(info.label, "玩赚期权")) {
                    // Three entries share MoNiWebActivity and differ only by webtype: 0, 1 and 2.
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
                } else if (TextUtils.equals(info.label, getString(R.string.txt_rise_fall))) {
                    if (app.isTradeLogin) {
                        Intent intent = new Intent(getActivity(), RiseFallActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), LoginForQQActivity.class);
                        intent.putExtra("from_which_page", 10);
                        startActivity(intent);
                    }
                } else if (TextUtils.equals(info.label, "历史行情")) {
                    // Historical quotes open in a web view using the URL from the app's config
                    // info.
                    WebViewLauncher.startWebView(context, info.label, app.mConfigInfo.getHistoryHqUrl(), true, "historyHq");
                }
            } catch (Exception e) {
                DebugLog.logError(TAG, e.toString());
            }
        }
    }

    /**
     * 页卡视图集合
     */
    private class PageAdapter extends PagerAdapter {
        /**
         * Pages are prebuilt views, so each one is attached when instantiated and detached when
         * destroyed rather than created anew.
         */
        private List<View> views;

        private PageAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself, so an identity check pairs a view with
            // its page object.
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position));
            return views.get(position);
        }

    }

    /**
     * 页面切换时更新圆点指示
     */
    private class DotPageListener implements ViewPager.OnPageChangeListener {
        private List<ImageView> views;

        private DotPageListener(List<ImageView> views) {
            this.views = views;
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageSelected(int page) {
            for (int i = 0; i < views.size(); i++) {
                if (i == page) {
                    views.get(page).setImageResource(R.drawable.dot_select);
                } else {
                    views.get(i).setImageResource(R.drawable.dot_normal);
                }
            }
        }
    }

    /**
     * Opens ExplainActivity with the banner's title and URL. A banner whose URL is empty ignores
     * taps.
     */
    private class BannerClickListener implements View.OnClickListener {
        private String title;
        private String url;

        private BannerClickListener(String title, String url) {
            this.title = title;
            this.url = url;
        }

        @Override
        public void onClick(View view) {
            if (!TextUtils.isEmpty(url)) {
                Intent intent = new Intent(getActivity(), ExplainActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("url", url);
                startActivity(intent);
            }
        }
    }
}
