/*
 * Hosts the PhoneVerifyFragment steps for cancelling or changing the linked phone. launch passes a
 * fragmentIndex extra, initViews reads it, initListeners sets the title for it and initData shows
 * the first fragment, so initViews must run before the others use the index. Later steps go
 * through replaceFragmentWithBackStack, and the back button pops that stack before finishing.
 */
package com.sellalia.main.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.home.PhoneVerifyFragment;

import com.datong.fz.R;
import com.sellalia.common.basenew.BaseActivityNew;

/**
 * 注销或修改手机页面
 * -- 此页面内部包含多个Fragment
 */
public class WriteOffOrModifyAssociatePhoneActivity extends BaseActivityNew {

    private int fragmentIndex;
    TextView titleView;
    TextView backView;

    public static void launch(Context context, int fragmentIndex) {
        Intent intent = new Intent(context, WriteOffOrModifyAssociatePhoneActivity.class);
        intent.putExtra("fragmentIndex", fragmentIndex);
        context.startActivity(intent);
    }

    /**
     * Used for the first fragment: it adds no back stack entry, so going back from it finishes the
     * activity.
     */
    private void replaceFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.flContent, fragment);
        // commitAllowingStateLoss does not throw if the state is already saved, but the change may
        // be lost when the activity is restored.
        transaction.commitAllowingStateLoss();
    }

    public void replaceFragmentWithBackStack(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Sets slide animations for enter and exit, plus the reversed pair used when the entry is
        // popped.
        transaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left,
                R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        transaction.replace(R.id.flContent, fragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_writeoff_or_modify_associated_phone;
    }

    @Override
    public void initViews() {
        // Defaults to 0 when launched without the extra; the shown callers pass 1 for cancel and 2
        // for modify.
        fragmentIndex = getIntent().getIntExtra("fragmentIndex", 0);
    }

    @Override
    public void initListeners() {
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);

        titleView.setText(PhoneVerifyFragment.titleByType.get(fragmentIndex));
        backView.setOnClickListener(view -> {
            initApp();
        });

    }

    public void initApp(){
        // Back pops one step while step fragments remain on the stack, and finishes the activity
        // once only the first fragment is left.
        if(getSupportFragmentManager().getBackStackEntryCount() > 0){
            getSupportFragmentManager().popBackStack();
        }else {
            finish();
        }
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        replaceFragment(PhoneVerifyFragment.newInstance(fragmentIndex));
    }
}
