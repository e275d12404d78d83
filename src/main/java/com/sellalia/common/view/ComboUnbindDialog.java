/*
 * Dialog for splitting a combined position: it shows the combo's code, name, id, available and leg
 * counts, and a margin equal to the per-unit value dwbzjsq times the chosen quantity. The quantity
 * starts at kbsl and changes by typing or by the minus and plus buttons, and each change
 * recomputes the margin through quantityWatcher. On confirm it checks the quantity against kysl
 * and passes a new GroupPositionInfo carrying that quantity to the listener. The position is held
 * in a static field that newInstance fills, so newInstance must run before the view is built, as
 * initViews reads it at once.
 */
package com.sellalia.common.view;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.datong.fz.R;
import com.sellalia.common.bean.GroupPositionInfo;
import com.sellalia.utils.DecimalUtil;

import java.math.BigDecimal;

public class ComboUnbindDialog extends DialogFragment implements View.OnClickListener {
	private TextView titleView;
	private TextView holdingNumView;
	private TextView increaseView;
	private TextView decreaseView;
	private EditText quantityInput;
	private TextView marginView;
	private TextView availableView;
	private TextView comboCodeView;
	private TextView comboNameView;
	private TextView comboIdView;

	private View rootView;

	/**
	 * Static, so only one position can be shown at a time; newInstance sets it and onDestroy
	 * clears it unless the activity is changing configuration, so a dialog rebuilt after
	 * process death would find it null.
	 */
	private static GroupPositionInfo groupInfo;
	private OnConfirmListener listener;

	/**
	 * Empty text counts as "0", so the margin shows zero; text that is not numeric leaves the last
	 * margin shown.
	 */
	private TextWatcher quantityWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String inputText = s.toString();
			if (TextUtils.isEmpty(inputText)) {
				inputText = "0";
			}
			if (com.sellalia.utils.StringUtils.isNumeric(inputText)) {
				marginView.setText(DecimalUtil.multiplyFormatted(groupInfo.dwbzjsq, inputText, 2));
			}
		}
	};

	private void initViews() {
		titleView = rootView.findViewById(R.id.tv_title);
		comboCodeView = rootView.findViewById(R.id.tv_cldm);
		comboNameView = rootView.findViewById(R.id.tv_clmc);
		comboIdView = rootView.findViewById(R.id.tv_comboid);
		availableView = rootView.findViewById(R.id.tv_kbnum);
		decreaseView = rootView.findViewById(R.id.tv_wtnum_del);
		increaseView = rootView.findViewById(R.id.tv_wtnum_add);
		quantityInput = rootView.findViewById(R.id.et_wtnum);
		holdingNumView = rootView.findViewById(R.id.tv_hynum);
		marginView = rootView.findViewById(R.id.tv_bzjsq);
		// The first margin uses kbsl, matching the starting quantity put in the input just below.
		marginView.setText(DecimalUtil.multiplyFormatted(groupInfo.dwbzjsq, String.valueOf(groupInfo.kbsl), 2));
		LinearLayout bzjsqLayout = rootView.findViewById(R.id.line_bzjsq);

		// Set before the watcher is attached, so this first text does not run the watcher; the
		// margin was already filled above.
		quantityInput.setText(groupInfo.kbsl + "");
		availableView.setText(groupInfo.kbsl + "");
		comboIdView.setText(groupInfo.comboId);
		comboNameView.setText(groupInfo.comboName);
		comboCodeView.setText(groupInfo.comboCode);
		titleView.setText("解除组合");
		titleView.setTextColor(getResources().getColorStateList(R.color.ql_price_down));
		holdingNumView.setText(String.valueOf(groupInfo.legCount));
		// Puts the caret after the last character so the user can edit the number at once.
		quantityInput.setSelection(quantityInput.getText().toString().trim().length());

		quantityInput.addTextChangedListener(quantityWatcher);

		rootView.findViewById(R.id.btn_cancel).setOnClickListener(this);
		rootView.findViewById(R.id.btn_confirm).setOnClickListener(this);
		decreaseView.setOnClickListener(this);
		increaseView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.btn_cancel) {
			dismiss();
		} else if (viewId == R.id.btn_confirm) {
			// With no listener or a quantity that is not numeric, the dialog closes without
			// reporting anything.
			if (listener != null && com.sellalia.utils.StringUtils.isNumeric(quantityInput.getText().toString())) {
				BigDecimal scl = new BigDecimal(quantityInput.getText().toString());
				// The limit here is kysl, while the starting value and the plus button use kbsl;
				// when too large the toast shows and return keeps the dialog open.
				BigDecimal kysl = new BigDecimal(groupInfo.kysl + "");
				if (kysl.compareTo(scl) < 0) {
					Toast.makeText(getContext(), "委托数量大于可报数量!", Toast.LENGTH_SHORT).show();
					return;
				}
				// A new object is built so the listener gets the entered quantity in kysl while
				// the shared groupInfo keeps its own values; only the fields set below are copied.
				GroupPositionInfo cloneInfo = new GroupPositionInfo();
				cloneInfo.kysl = quantityInput.getText().toString();// 初始化组合可用数量
				cloneInfo.market = groupInfo.market;
				cloneInfo.comboCode = groupInfo.comboCode;
				cloneInfo.comboName = groupInfo.comboName;
				cloneInfo.comboId = groupInfo.comboId;
				cloneInfo.LegCode1 = groupInfo.LegCode1;
				cloneInfo.LegType1 = groupInfo.LegType1;
				cloneInfo.LegCode2 = groupInfo.LegCode2;
				cloneInfo.LegType2 = groupInfo.LegType2;
				cloneInfo.LegDirect1 = groupInfo.LegDirect1;
				cloneInfo.LegDirect2 = groupInfo.LegDirect2;
				listener.onConfirm(cloneInfo);
			}
			dismiss();
		} else if (viewId == R.id.tv_wtnum_del) {// 委托数量减少
			adjustQuantity(viewId);
		} else if (viewId == R.id.tv_wtnum_add) {// 委托数量增加
			adjustQuantity(viewId);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		getDialog().requestWindowFeature(STYLE_NO_TITLE);
		// A ColorDrawable of color 0 is fully transparent, so only the layout's own background
		// shows.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
		rootView = inflater.inflate(R.layout.ql_dialog_separate,
				container, false);
		initViews();
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The static position survives a rotation, so the rebuilt dialog can read it again; any
		// other destroy clears it.
		if (getActivity() == null || !getActivity().isChangingConfigurations()) {
			this.groupInfo = null;
		}
	}

	/**
	 * The position goes into the static field shared by all instances, not into the fragment
	 * arguments.
	 */
	public static ComboUnbindDialog newInstance(GroupPositionInfo groupPositionInfo) {
		ComboUnbindDialog fragment = new ComboUnbindDialog();
		groupInfo = groupPositionInfo;
		return fragment;
	}

	/**
	 * Steps the whole-number quantity: empty or non-numeric text counts as 0 and a fraction is cut
	 * off by the int cast. Minus stops at 1 or 0, so "5" becomes "4" but "1" stays. Plus stops
	 * only when the value equals kbsl, so with kbsl "5" the input "5" stays; if kbsl cannot be
	 * parsed the cap is 0.
	 */
	private void adjustQuantity(int viewId) {
		String inputText = quantityInput.getText().toString().trim();
		if (com.sellalia.utils.StringUtils.isEmpty(inputText) || !com.sellalia.utils.StringUtils.isNumeric(inputText)) {
			inputText = "0";
		}
		double quantity = 0d;
		try {
			quantity = Double.parseDouble(inputText);
		} catch (Exception ex) {
			return;
		}

		int qtyNum = (int) quantity;
		if (viewId == R.id.tv_wtnum_del) {
			if (qtyNum == 1 || qtyNum == 0) {
				return;
			} else {
				qtyNum--;
			}
		} else if (viewId == R.id.tv_wtnum_add) {
			double maxQuantity = 0d;
			try {
				maxQuantity = Double.parseDouble(groupInfo.kbsl);
			} catch (Exception e) {
			}
			if (qtyNum == maxQuantity) {
				return;
			} else {
				qtyNum++;
			}
		}

		// Setting the text runs quantityWatcher, which updates the margin.
		quantityInput.setText(String.valueOf(qtyNum));
	}

	public interface OnConfirmListener {
		void onConfirm(GroupPositionInfo positionInfo);
	}

	/**
	 * Kept in a plain field; after the system recreates the dialog it is null and confirm only
	 * dismisses.
	 */
	public void setListener(OnConfirmListener listener) {
		this.listener = listener;
	}
}
