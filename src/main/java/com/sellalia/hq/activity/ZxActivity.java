/*
 * Hosts the watchlist fragment in the fl_content container, with a title bar around it. The back
 * label closes the screen. The right label, made visible here, opens the watchlist management
 * screen, and the search icon opens the search screen. All three clicks go to one onClick
 * dispatcher. The title bar views are found and wired in initParams, and the fragment is added
 * later in initListener.
 */
package com.sellalia.hq.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import app.detail.WatchlistFragment;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;

public class ZxActivity extends BaseActivity implements View.OnClickListener {

    private TextView backTextView;
    private TextView rightTextView;
    private ImageView searchImageView;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_zx);
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        WatchlistFragment watchlistFragment = new WatchlistFragment();

        // replace removes any fragment already in the container, so only this watchlist fragment
        // is shown there even if this method runs again.
        fragmentTransaction.replace(R.id.fl_content, watchlistFragment.createInstance(false, false));
        fragmentTransaction.commit();
    }

    @Override
    protected void initParams() {
        TextView titleTextview = findViewById(R.id.tv_title);
        titleTextview.setText(R.string.ql_title_zx);
        searchImageView = findViewById(R.id.iv_search);
        backTextView = findViewById(R.id.tv_back);
        rightTextView = findViewById(R.id.tv_right);
        rightTextView.setVisibility(View.VISIBLE);
        rightTextView.setOnClickListener(this);
        backTextView.setOnClickListener(this);
        searchImageView.setOnClickListener(this);
    }

    @Override
    protected void initOther() {
    }

    @Override
    public void onMessage(Message msg) {

    }

    /**
     * Views are told apart by id, and clicks from any other view do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_back) {
            finish();
        } else if (view.getId() == R.id.tv_right) {
            startActivity(new Intent(this, ManageZxActivity.class));
        } else if (view.getId() == R.id.iv_search) {
            startActivity(new Intent(this, SearchActivity.class));
        }
    }
}
