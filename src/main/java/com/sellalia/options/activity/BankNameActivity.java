/*
 * Shows the bank names from a list passed in by the caller and returns the one the user taps.
 * initListener reads the "Bank_Lst" extra and copies each yhname into a parallel string list for
 * an ArrayAdapter. The click listener maps the tapped position back into the original list. Views
 * come from initParams, so it must run before initListener.
 */
package com.sellalia.options.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.BankDataInfo;

import java.util.ArrayList;

public class BankNameActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleView;
    private  ListView bankListView;
    ArrayAdapter<String> adapter;
    Intent resultIntent;

    @Override
    protected void initData(Bundle bundle) {
        setContentView(R.layout.ql_activity_beak_name);
    }

    @Override
    public void onMessage(Message message) {

    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {
        titleView.setText("选择银行");
        Bundle ex = new Bundle();
        // The caller must supply a serializable ArrayList of BankDataInfo under "Bank_Lst". It is
        // final so the anonymous click listener can read it.
        final ArrayList<BankDataInfo> bankList = (ArrayList<BankDataInfo>) this.getIntent().getExtras().getSerializable("Bank_Lst");
        ArrayList<String> bankName = new ArrayList<>(); //银行名称数组

        // Names keep the same order as bankList, so a row position in the adapter is also the
        // index of its BankDataInfo.
        for ( BankDataInfo v : bankList) {
            bankName.add(v.yhname);
        }

        adapter = new ArrayAdapter<String>(this, R.layout.ql_adapter_beak_name, bankName);
        bankListView.setAdapter(adapter);
        bankListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                resultIntent = new Intent();
                resultIntent.putExtra("Bank_Name",bankList.get(position).yhname);
                // The selected name goes back under "Bank_Name" with result code 0.
                setResult(0, resultIntent);
                finish();
            }
        });
    }

    @Override
    protected void initParams() {
        titleView = findViewById(R.id.tv_title);
        bankListView = findViewById(R.id.lst_bank_yh);
    }

    @Override
    protected void initOther() {
        findViewById(R.id.tv_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Only the back view is registered with this listener, so this is the only case it
            // reaches.
            case R.id.tv_back:
                finish();
                break;
        }
    }
}
