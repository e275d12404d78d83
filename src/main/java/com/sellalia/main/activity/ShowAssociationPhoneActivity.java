/*
 * Shows whether a phone number is linked and offers to cancel or change it. initViews reads the
 * stored phone and picks a PhoneContent strategy, and onResume has that strategy swap the matching
 * pre-inflated view into contentLayout. Both actions open WriteOffOrModifyAssociatePhoneActivity:
 * index 1 after the cancel dialog is confirmed, and index 2 for modify. onRestart re-reads the
 * phone so that returning from those screens shows the updated state.
 */
package com.sellalia.main.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.basenew.BaseActivityNew;
import com.sellalia.utils.DialogUtils;

/**
 * 展示关联手机号页面
 * if 未关联手机号则显示未绑定信息
 * else 显示原号码的掩码号码
 */
public class ShowAssociationPhoneActivity extends BaseActivityNew {

    private String phone;
    private View boundPhoneView;
    private View unboundPhoneView;
    /**
     * Chosen in initViews from whether a phone is stored; onResume relies on it being set.
     */
    private PhoneContent phoneContent;
    private TextView requestButton;
    private TextView modifyButton;
    private TextView associatedPhoneView;
    TextView titleView;
    TextView backView;
    LinearLayout contentLayout;

    private interface PhoneContent {
        void populate(ViewGroup root);
    }

    private abstract class BasePhoneContent implements PhoneContent {

        @Override
        public void populate(ViewGroup root) {
            // Clearing first lets the same inflated view be added again on a later resume, since
            // addView throws for a child that already has a parent.
            root.removeAllViews();
        }
    }

    private class UnboundPhoneContent extends BasePhoneContent {
        @Override
        public void populate(ViewGroup root) {
            super.populate(root);
            root.addView(unboundPhoneView);
        }
    }

    private class BoundPhoneContent extends BasePhoneContent {
        @Override
        public void populate(ViewGroup root) {
            super.populate(root);
            root.addView(boundPhoneView);
            // Runs on every resume, so the masked number follows the latest phone read by
            // initViews.
            associatedPhoneView.setText(maskPhone(phone));
        }
    }

    /**
     * 对已关联的号码进行掩码处理
     */
    private String maskPhone(String origin) {
        // Keeps characters 0-2 and 7-10, so 13812345678 becomes 138****5678. The input needs at
        // least 11 characters or substring throws, and anything past the eleventh is dropped.
        return origin.substring(0, 3) + "****" + origin.substring(7, 11);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_show_association_phone;
    }

    @Override
    public void initViews() {
        phone = QlMobileApp.getInstance().spUtils.getString("phone");
        if (TextUtils.isEmpty(phone)) {
            phoneContent = new UnboundPhoneContent();
        } else {
            phoneContent = new BoundPhoneContent();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // contentLayout is found in initListeners, so that must have run before the first resume.
        phoneContent.populate(contentLayout);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Both views are inflated without a parent so the PhoneContent strategies can later attach
        // them to contentLayout.
        boundPhoneView = LayoutInflater.from(this).inflate(R.layout.show_associate_phone, null);
        requestButton = boundPhoneView.findViewById(R.id.btnRequest);
        modifyButton = boundPhoneView.findViewById(R.id.btnModify);
        associatedPhoneView = boundPhoneView.findViewById(R.id.tvAssociatedPhone);

        unboundPhoneView = LayoutInflater.from(this).inflate(R.layout.show_associate_of_nophone, null);


        /// 取消、修改变化布局
        if(configValue == 220){
            // When configValue is 220, both buttons get red backgrounds in place of the layout's
            // defaults.
            requestButton.setBackground(context.getResources().getDrawable(R.drawable.bg_rectangle_red));
            modifyButton.setBackground(context.getResources().getDrawable(R.drawable.bg_rectangle_full_red));
        }
    }

    @Override
    public void initListeners() {
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        contentLayout = findViewById(R.id.ll_showContent);

        titleView.setText("修改/注销手机号");
        backView.setOnClickListener(view -> {
            initApp();
        });
    }

    public void initApp(){
        finish();
    }


    @Override
    public void onLoaded() {
        super.onLoaded();
        requestButton.setOnClickListener(v -> {
            DialogUtils dialogUtils = new DialogUtils(v.getContext(),"注销","该手机号码仅用于交易行为交易终端信息记录使用。注销交易关联手机号码后，下次交易登录前仍需要校验一个手机号后才能交易登录，法律依据详见温馨提示。",null,false);
            // Confirming the dialog goes through AssociateDialogCallback, which opens the
            // write-off screen with index 1.
            dialogUtils.setonClick(new AssociateDialogCallback(this,v));
            dialogUtils.show();
            dialogUtils.setBtnCancelTitle("暂不注销");
            dialogUtils.setBtnYesTitle("确定注销");
        });
        modifyButton.setOnClickListener(v -> {
             WriteOffOrModifyAssociatePhoneActivity.launch(v.getContext(), 2);
        });

    }
}
