/*
 * Hosts the exercise screen, which has three tabs over one content container. initParams binds the
 * tab group and, for special markets, hides the second tab. initApp builds one fragment per tab.
 * initListener checks the first radio button so that onCheckedChanged shows its fragment. The tab
 * fragments are kept alive and switched with hide/show rather than replaced, so a tab keeps its
 * state when the user leaves it and comes back.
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

import app.norvoza.NorvoZaFragment;
import app.norvoza.OptionExerciseFragment;
import app.norvoza.OrderCancelFragment2;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.utils.MarketIconUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 行权
 */
public class ExerciseActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Must be set by initParams before initListener reads its first child.
     */
    private RadioGroup tabGroup;
    private TextView titleView;

    /**
     * Indexed 0, 1 and 2 in the same order as the buttons rbtn_1, rbtn_2 and rbtn_3.
     */
    private List<BaseFragment> fragments;
    /**
     * -1 means no fragment has been shown yet, and onCheckedChanged treats it as first-time setup.
     */
    private int currentIndex = -1; // 当前选中

    @Override
    protected void initListener() {

        // The fragments must exist before the check below, because checking the first button
        // switches to fragments.get(0) as soon as the listener from initOther is in place.
        initApp();
        View view = tabGroup.getChildAt(0);
        if (view instanceof RadioButton) {
            RadioButton radioButton = (RadioButton) view;
            radioButton.setChecked(true);
        }
    }

    private void initApp() {
        fragments = new ArrayList<>();
        OptionExerciseFragment oef = new OptionExerciseFragment();
        NorvoZaFragment aef = new NorvoZaFragment();
        OrderCancelFragment2 cancelFragment = new OrderCancelFragment2();
        fragments.add(oef);
        fragments.add(aef);
        fragments.add(cancelFragment);
    }

    @Override
    protected void initParams() {
        tabGroup = findViewById(R.id.rg_tab);
        titleView = findViewById(R.id.tv_title);
        titleView.setText(getString(R.string.xing_quan));

        // A special market hides the second tab, so its NorvoZaFragment can never be selected
        // there.
        if (MarketIconUtils.isSpecialMarket()) {
            tabGroup.getChildAt(1).setVisibility(View.GONE);
        } else {
            tabGroup.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initOther() {
        tabGroup.setOnCheckedChangeListener(this);
        findViewById(R.id.tv_back).setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_exercise);
    }

    @Override
    protected void initView() {
    }

    @Override
    public void onMessage(Message msg) {
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Maps the checked button id to a fragment index. For example, rbtn_3 gives 2, which
        // selects the cancel fragment.
        int checkIndex = -2;

        if (checkedId == R.id.rbtn_1) {
            checkIndex = 0;
        } else if (checkedId == R.id.rbtn_2) {
            checkIndex = 1;
        } else if (checkedId == R.id.rbtn_3) {
            checkIndex = 2;
        }
        // Re-checking the tab that is already shown changes nothing.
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
            // A fragment is added only the first time its tab is picked. After that it is only
            // hidden and shown. For example, going 0 → 2 → 0 adds the cancel fragment once and
            // hides it on return.
            if (!fragments.get(checkIndex).isAdded()) {
                ft.add(R.id.fl_content, fragments.get(checkIndex));
            }
            ft.show(fragments.get(checkIndex));
            ft.commit();

            // Updated after the commit so that the next switch hides this fragment.
            currentIndex = checkIndex;
        }
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
