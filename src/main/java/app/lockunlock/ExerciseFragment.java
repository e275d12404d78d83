/*
 * Exercise screen with two tabs switched by a radio group, showing OptionExerciseFragment or
 * NorvoZaFragment as child fragments in fl_content. When first visible it sets the title, hides
 * the tab bar if the login ini's qsdm is 13, builds fresh tab fragments and checks the first radio
 * button, which opens the first tab through onCheckedChanged. The back view finishes the activity.
 */
package app.lockunlock;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import app.norvoza.NorvoZaFragment;
import app.norvoza.OptionExerciseFragment;

import com.datong.fz.R;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class ExerciseFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

	private RadioGroup tabGroup;// 页签按钮组
	private TextView titleView;
	private List<Fragment> tabFragments = new ArrayList<>();// 页签fragment数组
	private int currentTab = -1;// 当前页签

	/**
	 * Separate from BaseFragment's private initBase; it only rebuilds the tab list, so indexes 0
	 * and 1 match the radio mapping in onCheckedChanged.
	 */
	private void initBase() {
		tabFragments.clear();
		OptionExerciseFragment optionFragment = new OptionExerciseFragment();// 个股期权行权
		NorvoZaFragment autoFragment = new NorvoZaFragment();// 自动行权设置
		tabFragments.add(optionFragment);
		tabFragments.add(autoFragment);
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int id) {
		// Any id other than rbtn_1 selects tab 1. Example: the first pick of rbtn_1 adds and shows
		// tab 0 with nothing hidden; picking the other button then hides tab 0, adds tab 1 and
		// shows it.
		int current = id == R.id.rbtn_1 ? 0 : 1;
		if (currentTab != current) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			if (currentTab != -1) {// 如果不是第一次选择,则上一次选择的为隐藏状态
				ft.hide(tabFragments.get(currentTab));
			}
			if (!tabFragments.get(current).isAdded()) {// 如果没有被添加过
				ft.add(R.id.fl_content, tabFragments.get(current));// 添加
			}
			ft.show(tabFragments.get(current));// 显示
			ft.commit();// 提交
			currentTab = current;
		}
	}

	@Override
	public void onClick(View v) {
		getActivity().finish();
	}

	@Override
	public void initViews() {
		tabGroup = rootView.findViewById(R.id.rg_tab);
		titleView = rootView.findViewById(R.id.tv_title);
		tabGroup.setOnCheckedChangeListener(this);
		rootView.findViewById(R.id.tv_back).setOnClickListener(this);
	}

	@Override
	public int getLayoutId() {
		return R.layout.ql_activity_exercise;
	}

	@Override
	public void onFirstUserVisible() {
		titleView.setText("行权");
		if (app.getMIniFile().getInt("login", "qsdm", 0) == 13) {
			tabGroup.setVisibility(View.GONE);
		} else {
			tabGroup.setVisibility(View.VISIBLE);
		}
		initBase();
		// 默认选择第一个
		View childAt = tabGroup.getChildAt(0);
		if (childAt instanceof RadioButton) {
			((RadioButton) childAt).setChecked(true);
		}
	}

	@Override
	public void onUserVisible() {

	}
}
