/*
 * Shows a screen whose title comes from the "title_name" extra. Its content area holds an
 * OrderQueryFragment told to run the "opt_期权风险等级查询" query; the back view finishes the screen.
 */
package com.sellalia.ui.xinan.sdx;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import app.norvoza.OrderQueryFragment;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;

public class XinNanRiskCheckSearchActivity extends BaseActivity{


    @Override
    protected void initData(Bundle bundle) {
        setContentView(R.layout.xinan_activity_rise_check_search);
    }

    @Override
    protected void initParams() {

        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XinNanRiskCheckSearchActivity.this.finish();
            }
        });

        TextView textView = findViewById(R.id.tv_title);
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            String titleName = extras.getString("title_name");
            textView.setText(titleName);
        }

        Bundle args = new Bundle();
        // The fragment reads the query type from this Bundle. The replace call puts the fragment
        // into relative_content, replacing anything already there.
        args.putString("query_type", "opt_期权风险等级查询");
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.relative_content, OrderQueryFragment.newInstance(args));
        fragmentTransaction.commit();
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initOther() {

    }

    /**
     * Handler messages are ignored here; the hosted fragment does all the querying.
     */
    @Override
    public void onMessage(Message msg) {

    }
}
