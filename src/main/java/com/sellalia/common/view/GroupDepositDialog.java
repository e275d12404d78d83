/*
 * Shows a dialog fragment for entering an order quantity against a GroupDepositInfo. It displays
 * security, clearing and industry codes, plus two deposit amounts derived from a per-unit deposit
 * and the quantity. The info lives in a static field that newInstance sets and that bindViews and
 * the quantity handlers read; onDestroy clears it unless the activity is only changing
 * configuration. A text watcher recomputes both amounts on each edit, and the minus and plus views
 * step the quantity by one. Confirm checks the quantity against the available quantity before
 * passing it as a string to OnConfirmListener.
 */
package com.sellalia.common.view;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.datong.fz.R;
import com.sellalia.common.bean.GroupDepositInfo;
import com.sellalia.utils.DecimalUtil;

import java.math.BigDecimal;

public class GroupDepositDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Because the field is static, it is shared by every instance of this dialog; a later
     * newInstance call replaces it, including for a dialog that is still showing.
     */
    private static GroupDepositInfo depositInfo;
    private OnConfirmListener listener;
    private View rootView;
    private TextView titleText;
    private TextView securityNameText;
    private TextView clearingNameText;
    private TextView clearingCodeText;
    private TextView industryCodeText;
    private EditText quantityEdit;
    private TextView availableNumText;
    private TextView decreaseText;
    private TextView increaseText;
    private TextView depositQText;
    private TextView depositFText;
    private TextView industryNumText;
    private LinearLayout depositQLine;
    private LinearLayout depositFLine;
    private String selectedQuantity;
    private TextView typeText;

    /**
     * Must run before the dialog is shown, since bindViews reads depositInfo and its topValues
     * without a null check.
     */
    public static GroupDepositDialog newInstance(GroupDepositInfo depositInfo) {
        GroupDepositDialog dialog = new GroupDepositDialog();
        GroupDepositDialog.depositInfo = depositInfo;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Removes the dialog's title bar and makes the window background transparent, so only the
        // inflated layout is drawn.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        rootView = inflater.inflate(R.layout.ql_dialog_gropdeposit, container, false);

        bindViews();
        return rootView;
    }


    private void bindViews() {
        titleText = rootView.findViewById(R.id.tv_title);
        clearingCodeText = rootView.findViewById(R.id.tv_cldm);
        clearingNameText = rootView.findViewById(R.id.tv_clmc);
        securityNameText = rootView.findViewById(R.id.tv_zqmc);
        industryCodeText = rootView.findViewById(R.id.tv_hydm);
        typeText = rootView.findViewById(R.id.tv_type);

        availableNumText = rootView.findViewById(R.id.tv_kbnum);
        decreaseText = rootView.findViewById(R.id.tv_wtnum_del);
        increaseText = rootView.findViewById(R.id.tv_wtnum_add);

        quantityEdit = rootView.findViewById(R.id.et_wtnum);
        depositQText = rootView.findViewById(R.id.tv_bzjsq);
        depositFText = rootView.findViewById(R.id.tv_bzjsf);
        industryNumText = rootView.findViewById(R.id.tv_hynum);

        depositQLine = rootView.findViewById(R.id.line_bzjsq);
        depositFLine = rootView.findViewById(R.id.line_bzjsf);

        // The initial amounts are based on the full available quantity kbsl, the same value placed
        // in the quantity field just below.
        depositQText.setText(DecimalUtil.multiplyFormatted(depositInfo.dwbzjsq, depositInfo.kbsl, 2));
        depositFText.setText(DecimalUtil.multiplyFormatted(depositInfo.dwbzjsf, depositInfo.kbsl, 2));
        // This text is set before the watcher is attached at the end of bindViews, so it triggers
        // no recomputation; the two amounts above cover it.
        quantityEdit.setText(depositInfo.kbsl);
        availableNumText.setText(depositInfo.kbsl);

        // Each deposit row is hidden independently by its own flag, but its amount is still
        // computed and updated.
        if (depositInfo.isShowbzjsq) {
            depositQLine.setVisibility(View.VISIBLE);
        } else {
            depositQLine.setVisibility(View.GONE);

        }

        if (depositInfo.isShowbzjsf) {
            depositFLine.setVisibility(View.VISIBLE);
        } else {
            depositFLine.setVisibility(View.GONE);
        }

        // Type 45 is labelled as building a combination, and any other type as switching to
        // covered; both branches give the title the same colour.
        if (depositInfo.type == 45) {
            typeText.setText("构建组合");
            titleText.setTextColor(getResources().getColorStateList(R.color.ql_price_up));
        } else {
            typeText.setText("转备兑");
            titleText.setTextColor(getResources().getColorStateList(R.color.ql_price_up));
        }

        // The industry count follows whether a second leg exists: with bottomValues, both codes
        // are joined by a comma and the count is 2; otherwise only topValues is shown and the
        // count is 1.
        if (depositInfo.bottomValues != null) {
            industryCodeText.setText(depositInfo.topValues.hydm + "," + depositInfo.bottomValues.hydm);
            industryNumText.setText("2");
        } else {
            industryCodeText.setText(depositInfo.topValues.hydm);
            industryNumText.setText("1");
        }
        securityNameText.setText(depositInfo.zqmc);
        clearingNameText.setText(depositInfo.clmc);
        clearingCodeText.setText(depositInfo.cldm);
        titleText.setText(depositInfo.title);

        // Places the cursor at the end of the prefilled text, measured on the trimmed string.
        quantityEdit.setSelection(quantityEdit.getText().toString().trim().length());

        rootView.findViewById(R.id.btn_cancel).setOnClickListener(this);
        rootView.findViewById(R.id.btn_confirm).setOnClickListener(this);
        decreaseText.setOnClickListener(this);
        increaseText.setOnClickListener(this);
        quantityEdit.addTextChangedListener(textWatcher);
    }

    /**
     * After each edit, recomputes both amounts from the typed quantity. An empty field counts as
     * 0, so clearing it shows zero-quantity amounts; non-numeric text leaves the previous amounts
     * in place.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            String s = editable.toString();

            if (TextUtils.isEmpty(s)) {
                s = "0";
            }

            if (!com.sellalia.utils.StringUtils.isNumeric(s)) {
                return;
            }

            depositQText.setText(DecimalUtil.multiplyFormatted(depositInfo.dwbzjsq, s, 2));
            depositFText.setText(DecimalUtil.multiplyFormatted(depositInfo.dwbzjsf, s, 2));
        }

    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_confirm:
                // Confirm needs a listener and numeric text, otherwise it only dismisses. The
                // quantity is compared with kbsl as BigDecimal: entering 12 against 10 available
                // shows a toast and returns without dismissing, while 10 or less is passed on as
                // the raw field text.
                if (listener != null && com.sellalia.utils.StringUtils.isNumeric(quantityEdit.getText().toString())) {

                    BigDecimal bigDecimalWtsl = new BigDecimal(quantityEdit.getText().toString());
                    // Appending an empty string turns kbsl into a String for the BigDecimal
                    // constructor, so kbsl must parse as a number.
                    BigDecimal bigDecimalKbsl = new BigDecimal(depositInfo.kbsl + "");
                    if (bigDecimalKbsl.compareTo(bigDecimalWtsl) < 0) {
                        Toast.makeText(getContext(), "委托数量大于可报数量!", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    selectedQuantity = quantityEdit.getText().toString();
                    listener.onConfirm(selectedQuantity);
                }
                dismiss();
                break;
            case R.id.tv_wtnum_del:
            case R.id.tv_wtnum_add:
                adjustQuantity(v.getId());
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static info is kept across a configuration change so the recreated dialog can bind
        // again; any other destruction clears it.
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            depositInfo = null;
        }
    }

    /**
     * Steps the quantity by one. Empty or non-numeric text starts from 0, and the parsed value is
     * truncated to an int, so 3.7 becomes 3 before the step.
     */
    private void adjustQuantity(int viewId) {

        String s = quantityEdit.getText().toString().trim();
        if (com.sellalia.utils.StringUtils.isEmpty(s) || !com.sellalia.utils.StringUtils.isNumeric(s)) {
            s = "0";
        }

        double d = 0;

        try {
            d = Double.parseDouble(s);
        } catch (Exception e) {
            return;
        }

        int sl = (int) d;

        if (viewId == R.id.tv_wtnum_del) {
            // Minus stops at 1: from 2 it goes to 1, while 1 and 0 are left unchanged.
            if (sl == 1 || sl == 0) {
                return;
            }
            sl -= 1;
        } else if (viewId == R.id.tv_wtnum_add) {

            // If kbsl fails to parse, the limit stays 0. Plus stops only when the current value
            // equals the limit exactly, for example at 10 when kbsl is 10.
            double numKbsl = 0;

            try {
                numKbsl = Double.parseDouble(depositInfo.kbsl);
            } catch (Exception e) {

            }

            if (sl == numKbsl) {
                return;
            }
            sl += 1;
        }

        // Setting the text fires the watcher, which refreshes both deposit amounts.
        quantityEdit.setText(String.valueOf(sl));
    }

    public void setListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    public interface OnConfirmListener {
        /**
         * Receives the quantity as the unparsed field text.
         */
        void onConfirm(String quantity);
    }
}
