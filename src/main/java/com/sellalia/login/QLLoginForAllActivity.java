/*
 * Shell screen that shows one login fragment in fl_content, starting with the option-trading
 * login. Tapping the title opens or closes a popup built in initApp with two tabs. Picking a tab
 * removes the current fragment and swaps in the one whose keyword its title contains. Leaving by
 * the back control or the system back key posts a LoginEvent of type 0 on the EventBus before
 * finishing. initParams must bind titleView before initOther attaches its listener.
 */
package com.sellalia.login;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import app.order.ui.OrderEntryFragment;
import com.sellalia.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/** 期权登录添加股票登录入口activity */
public class QLLoginForAllActivity extends BaseActivity {

    /**
     * The fragment now in fl_content; each tab switch removes it and replaces it.
     */
    private Fragment currentFragment;
    private TextView titleView;
    /**
     * Stays null until initApp builds it; while it is null, title taps do nothing.
     */
    private PopupWindow popupWindow = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_login_forall);
    }

    @Override
    protected void initView() {
    }

    @Override
    public void onMessage(Message msg) {

    }

    @Override
    protected void initOther() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts type 0 with extra 0, the same values onBackPressed sends through the
                // one-argument constructor, whose extra defaults to 0.
                EventBus.getDefault().post(new LoginEvent(0, 0));
                finish();
            }
        });

        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the popup: shows it 20 pixels below the title when hidden, dismisses it
                // when showing.
                if (popupWindow != null && !popupWindow.isShowing()) {
                    popupWindow.showAsDropDown(titleView, 0, 20);
                } else if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });
    }

    @Override
    protected void initListener() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        currentFragment = new QqLoginRouterFragment();
        transaction.replace(R.id.fl_content, currentFragment);
        transaction.commit();

        // Builds the tab popup once the first fragment is committed.
        initApp();
    }

    @Override
    protected void initParams() {
        titleView = findViewById(R.id.tv_title);
        titleView.setText("期权交易登录");
    }

    /**
     * Rebuilds the popup from scratch, dismissing any popup still showing so it is not left open.
     * Each tab is a white-on-red TextView with its own TabClickListener. A 1dp light-gray divider
     * goes only between tabs, so the two tabs here get one divider.
     */
    private void initApp() {
        List<String> tabs = new ArrayList<>();
        tabs.add("期权交易登录");
        tabs.add("股票交易登录");

        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        LinearLayout linear = new LinearLayout(appContext);
        linear.setOrientation(LinearLayout.VERTICAL);
        linear.setBackgroundResource(R.drawable.bg_popwindow);
        for (int i = 0; i < tabs.size(); i++) {
            TextView tabTitle = new TextView(appContext);
            tabTitle.setPadding(20, 20, 20, 20);
            tabTitle.setGravity(Gravity.CENTER);
            tabTitle.setText(tabs.get(i));
            tabTitle.setTextSize(20);
            tabTitle.setTextColor(getResources().getColor(android.R.color.white));
            tabTitle.setBackgroundResource(R.color.bg_red);

            tabTitle.setOnClickListener(new TabClickListener(tabs.get(i)));
            linear.addView(tabTitle);
            if (i < tabs.size() - 1) {
                LinearLayout line = new LinearLayout(appContext);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dip2px(appContext, 1));
                params.setMargins(10, 0, 10, 0);
                line.setLayoutParams(params);
                line.setBackgroundColor(Color.LTGRAY);
                linear.addView(line);
            }
        }

        popupWindow = new PopupWindow(linear, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        // A transparent background, together with the outside-touchable and focusable flags, lets
        // a touch outside the popup close it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        EventBus.getDefault().post(new LoginEvent(0));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Chooses the new fragment by substring: "期权" for option login, "股票" for stock login, "期货" for
     * order entry. A title containing none of these only removes the current fragment, leaving
     * fl_content empty.
     */
    private class TabClickListener implements View.OnClickListener {
        private String title;

        public TabClickListener(String title) {
            this.title = title;
        }

        @Override
        public void onClick(View tab) {
            titleView.setText(title);
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(currentFragment);
            if (title.contains("期权")) {
                currentFragment = new QqLoginRouterFragment();
                transaction.replace(R.id.fl_content, currentFragment);
            } else if (title.contains("股票")) {
                currentFragment = new LoginRouterFragment();
                transaction.replace(R.id.fl_content, currentFragment);
            }else if(title.contains("期货")) {
                currentFragment = new OrderEntryFragment();
                transaction.replace(R.id.fl_content, currentFragment);
            }
            transaction.commit();
        }
    }
}
