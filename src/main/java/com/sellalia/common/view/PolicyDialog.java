/*
 * Shows a dialog fragment with a title, body text and one or two consent check boxes, and reports
 * OK or Cancel through an IClickCallBack. The app's account-info flag ElecSign decides whether the
 * second, electronic-signature box appears; the flag is turned off when the title contains 确认书.
 * Check-box changes update isChecked and the OK text colour, and without ElecSign they also set a
 * 0/1 tag on the policy box. OK calls onClickOk only when the required boxes are ticked, and
 * Cancel calls onClickCancel whenever a callback exists. Neither button dismisses the dialog in
 * this code.
 */
package com.sellalia.common.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.datong.fz.R;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.ui.lianxun.sdx.LianXunWebViewActivity;

public class PolicyDialog extends DialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private Button okButton, cancelButton;
    private TextView tViewTitle, tViewContent;
    private CheckBox checkBoxPolicy, checkBoxElectricBook;
    private IClickCallBack callBack;
    /**
     * True when every box required for OK is ticked: both boxes with ElecSign, or only the policy
     * box without it.
     */
    private boolean isChecked = false;
    /**
     * Read from QlMobileApp when the fragment is constructed, so qqAccountInfo and mBasicInfo must
     * be non-null then; each instance keeps its own copy, which initData may set to false.
     */
    private boolean ElecSign = QlMobileApp.getInstance().qqAccountInfo.mBasicInfo.ElecSign;//是否有电子签名

    /**
     * The three strings go into the arguments under fixed keys, which initData reads back.
     */
    public static PolicyDialog newInstance(String title, String title_content, String content, IClickCallBack callBack) {
        return create(title, title_content, content, callBack);
    }

    private static PolicyDialog create(String title, String title_content, String content, IClickCallBack callBack) {
        PolicyDialog fragment = new PolicyDialog();
        fragment.setCancelable(true);
        // The callback is held only in this field, while the texts go into the arguments bundle,
        // so a fragment recreated from its arguments starts with a null callback.
        fragment.callBack = callBack;
        Bundle args = new Bundle();
        args.putString("button_title", title);
        args.putString("button_content", title_content);
        args.putString("policy_content", content);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window setup is wrapped so that a failure there is only logged and the view is still
        // inflated.
        try {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
        View view = inflater.inflate(R.layout.lianxun_multiple_content, container, false);

        initView(view);
        initData();
        return view;
    }

    private void initView(View view) {
        okButton = view.findViewById(R.id.button_ok);
        cancelButton = view.findViewById(R.id.button_cancel);
        tViewTitle = view.findViewById(R.id.tView_title);
        tViewContent = view.findViewById(R.id.tView_content);
        checkBoxPolicy = view.findViewById(R.id.cbox_policy);
        checkBoxElectricBook = view.findViewById(R.id.cbox_electric_book);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        checkBoxPolicy.setOnCheckedChangeListener(this);
        checkBoxElectricBook.setOnCheckedChangeListener(this);
    }

    private void initData() {
        Bundle args = getArguments();
        String title = args.getString("button_title");
        String title_content = args.getString("button_content");
        String content = args.getString("policy_content");
        // The title check runs before ElecSign is read below, so a title containing 确认书 always
        // hides the electronic-signature box.
        if(!TextUtils.isEmpty(title) && title.contains("确认书")){
            //为确认书时，隐藏电子签名
            ElecSign=false;
            checkBoxElectricBook.setVisibility(View.GONE);
        }
        tViewTitle.setText(title);
        tViewContent.setText(title_content);
        checkBoxPolicy.setText(content);
        // The tag mirrors the policy box as 0 or 1 and is read by onClick when ElecSign is off.
        checkBoxPolicy.setTag(0); // 免责声明默认不选中
        if (ElecSign) {
            Spanned mobile_title = Html.fromHtml("本人已阅读并同意签署<font color=\"#0000FF\">《电子签名约定书》</font>");
            checkBoxElectricBook.setText(mobile_title);
            checkBoxElectricBook.setVisibility(View.VISIBLE);
        } else {
            checkBoxElectricBook.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // With ElecSign, isChecked is recomputed from both boxes whichever one changed: policy
        // ticked with signature unticked gives false and the gray colour. Each time the signature
        // box is ticked, LianXunWebViewActivity also opens.
        if (ElecSign) {
            if (checkBoxPolicy.isChecked() && checkBoxElectricBook.isChecked()) {
                this.isChecked = true;
                okButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_cbox_policy));
            } else {
                this.isChecked = false;
                okButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_cbox_gray));
            }
            if (buttonView.equals(checkBoxElectricBook)) {
                if (isChecked) {
                    startActivity(new Intent(getActivity(), LianXunWebViewActivity.class));
                }
            }
        } else {
            // Without ElecSign only the policy box is shown, so the changed button's state is
            // taken directly and the tag is set to match it.
            this.isChecked = isChecked;
            if (checkBoxPolicy.isChecked()) {
                checkBoxPolicy.setTag(1);
                okButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_cbox_policy));
            } else {
                checkBoxPolicy.setTag(0);
                okButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_cbox_gray));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_ok:
                // OK needs a callback and isChecked; without ElecSign it also needs the tag to
                // read 1, which onCheckedChanged sets together with isChecked.
                if (ElecSign) {
                    if (callBack != null && isChecked) {
                        callBack.onClickOk();
                    }
                } else {
                    if (("1").equals(checkBoxPolicy.getTag().toString())) {
                        if (callBack != null && isChecked) {
                            callBack.onClickOk();
                        }
                    }
                }
                break;
            case R.id.button_cancel:
                // Cancel notifies the callback without checking either box.
                if (callBack != null) {
                    callBack.onClickCancel();
                }
                break;
        }
    }
}
