/*
 * Hosts the merged exercise screen, which has two tabs over one content container: the
 * merged-exercise fragment and an order-cancel fragment. initParams binds the tab group and makes
 * it visible, initApp builds one fragment per tab, and initListener checks the first radio button
 * so that onCheckedChanged shows its fragment. Fragments are hidden and shown rather than
 * replaced, so each tab keeps its state across switches.
 */
package com.sellalia.options.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.norvoza.HebinExerciseFragment;
import app.norvoza.OrderCancelFragment3;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 合并行权
 */
public class HeBinExerciseActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
    /**
     * Read in initListener, so initParams must have bound it first.
     */
    private RadioGroup tabGroup;
    private TextView titleView;

    /**
     * Index 0 belongs to rbtn_1 and index 1 to rbtn_2.
     */
    private List<BaseFragment> fragments;
    /**
     * -1 means nothing has been shown yet. The first switch then clears fragments restored into
     * the container.
     */
    private int currentIndex = -1; // 当前选中

    @Override
    protected void initListener() {

        // The list must exist before the first button is checked, because checking it makes
        // onCheckedChanged read fragments.get(0) once the listener from initOther is registered.
        initApp();
        View view = tabGroup.getChildAt(0);
        if (view instanceof RadioButton) {
            RadioButton radioButton = (RadioButton) view;
            radioButton.setChecked(true);
        }
    }

    private void initApp() {

        fragments = new ArrayList<>();
        HebinExerciseFragment oef = new HebinExerciseFragment();
        OrderCancelFragment3 cancelFragment = new OrderCancelFragment3();
        fragments.add(oef);
        fragments.add(cancelFragment);
    }

    @Override
    protected void initParams() {

        tabGroup = findViewById(R.id.rg_tab);
        titleView = findViewById(R.id.tv_title);
        titleView.setText("合并行权");
        iniFile.getInt("login", "qsdm", 0);
        tabGroup.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initOther() {
        tabGroup.setOnCheckedChangeListener(this);
        findViewById(R.id.tv_back).setOnClickListener(this);
    }

    @Override
    protected void initData(android.os.Bundle savedInstanceState) {
        // The layout must be set first, because initParams looks up rg_tab, tv_title and tv_back
        // in it.
        setContentView(R.layout.ql_activity_hebinexercise);
    }

    @Override
    protected void initView() {
    }

    @Override
    public void onMessage(Message msg) {
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Only the two known button ids map to an index: rbtn_1 gives 0 and rbtn_2 gives 1.
        int checkIndex = -2;

        if (checkedId == R.id.rbtn_1) {
            checkIndex = 0;
        } else if (checkedId == R.id.rbtn_2) {
            checkIndex = 1;
        }
        // Re-selecting the tab that is already shown builds no transaction.
        if (currentIndex != checkIndex) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (currentIndex != -1) {
                ft.hide(fragments.get(currentIndex));
            } else {
                // A recreated screen gets new fragments, so the ones restored into the container go.
                for (Fragment restored : getSupportFragmentManager().getFragments()) {
                    if (restored.getId() == R.id.fl_content) {
                        ft.remove(restored);
                    }
                }
            }
            // Each fragment is added once, the first time its tab is picked. Later switches only
            // hide or show it. For example, 0 → 1 → 0 adds the cancel fragment once and then hides
            // it.
            if (!fragments.get(checkIndex).isAdded()) {
                ft.add(R.id.fl_content, fragments.get(checkIndex));
            }
            ft.show(fragments.get(checkIndex));
            ft.commit();

            // Recorded so that the next switch knows which fragment to hide.
            currentIndex = checkIndex;
        }
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
