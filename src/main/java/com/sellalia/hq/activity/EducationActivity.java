/*
 * Investor-education screen: a ViewPager of full-size image pages, one for each drawable id in
 * ResourceIds.pageLayoutIds, with a row of dots that marks the current page. initParams builds the
 * pages and dots together, so page i and dot i always share an index. initOther then hands these
 * same lists to DotsPagerAdapter and PageChangeListener, so the lists must be filled before
 * initOther runs. Paging repaints the dots so that only the selected page's dot uses dot_select.
 */
package com.sellalia.hq.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.ResourceIds;

import java.util.ArrayList;
import java.util.List;

/**
 * 投资者教育
 */
public class EducationActivity extends BaseActivity {
    private TextView backView;
    private TextView titleView;
    private LinearLayout videoLayout;

    /**
     * 滚动视图
     */
    private ViewPager viewPager;

    /**
     * 点容器
     */
    private LinearLayout dotsLayout;

    /**
     * viewpager数据源
     */
    private List<View> pageViews = new ArrayList<>();
    /**
     * 点的数据源
     */
    private List<ImageView> dotViews = new ArrayList<>();

    @Override
    public void onMessage(Message msg) {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_education);
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {
        titleView.setText("\u6295\u8d44\u8005\u6559\u80b2");
        videoLayout.setBackgroundResource(android.R.color.white);

    }

    @Override
    protected void initParams() {
        backView = findViewById(R.id.tv_back);
        titleView = findViewById(R.id.tv_title);
        videoLayout = findViewById(R.id.view_video);

        viewPager = findViewById(R.id.viewPager);
        dotsLayout = findViewById(R.id.ll_dots);

        // 初始化数据源
        for (int i = 0, length = ResourceIds.pageLayoutIds.length; i < length; i++) {
            // 加入到viewpager中
            ImageView page = new ImageView(appContext);
            page.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Converts 10 dp to pixels so the padding has the same physical size on every screen
            // density.
            int padding = DensityUtils.dp2px(appContext, 10.0F);
            page.setPadding(padding, padding, padding, padding);
            page.setImageResource(ResourceIds.pageLayoutIds[i]);
            // FIT_XY stretches the image to fill the padded area and ignores its aspect ratio.
            page.setScaleType(ImageView.ScaleType.FIT_XY);

            pageViews.add(page);

            ImageView dot = new ImageView(appContext);
            // The ViewPager starts on page 0, so only the first dot starts in the selected state.
            if (i == 0) { // 默认选择第一个页面
                dot.setImageResource(R.drawable.dot_select);
            } else {
                dot.setImageResource(R.drawable.dot_normal);
            }

            // 设置点的横向间隔
            dot.setPadding(15, 0, 0, 0);
            dotViews.add(dot);
            // Dots go into the container in page order, which keeps dot i lined up with page i.
            dotsLayout.addView(dot);

        }
    }

    @Override
    protected void initOther() {
        // 设置适配器
        viewPager.setAdapter(new DotsPagerAdapter(pageViews));
        // 设置监听器
        viewPager.addOnPageChangeListener(new PageChangeListener(dotViews));

        backView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
            }
        });
    }

    /**
     * ViewPager的改变监听器
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        private List<ImageView> pageViewsDots;

        private PageChangeListener(List<ImageView> pageViewsDots) {
            this.pageViewsDots = pageViewsDots;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            // Repaints every dot: with 4 dots and position 2, dots 0, 1 and 3 get dot_normal and
            // dot 2 gets dot_select.
            for (int i = 0; i < pageViewsDots.size(); i++) {

                if (i == position) { // 选中某一页时候改变图片
                    pageViewsDots.get(position).setImageResource(R.drawable.dot_select);
                } else {
                    pageViewsDots.get(i).setImageResource(R.drawable.dot_normal);
                }
            }
        }
    }

    /**
     * ViewPager适配器
     */
    private class DotsPagerAdapter extends PagerAdapter {

        private List<View> pageViews;

        private DotsPagerAdapter(List<View> pageViews) {
            this.pageViews = pageViews;
        }

        @Override
        public int getCount() {
            // One page for each prebuilt view.
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the view itself as the page key, so a plain identity check
            // matches a key to its view.
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Reuses the view built in initParams instead of inflating a new one; destroyItem
            // removes that same view so it can be added again later.
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pageViews.get(position));
        }
    }
}
