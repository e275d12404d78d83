/*
 * Provides one page of a bank transfer form. It must be hosted by a BaseTransferActivity, which
 * owns the bank list and the current bank. Setup happens in onCreateView: the layout is inflated,
 * views are bound and click listeners are attached. Choosing a bank, either through the picker
 * result or through onBankSelected, changes the bank name and which password rows are shown.
 * Pressing the transfer button checks the amount and any visible password fields, then passes them
 * to the host. A QQTransferActivity host handles the request itself, and any other host is cast to
 * GPTransferActivity.
 */
package app.norvoza;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.datong.fz.R;
import com.sellalia.common.bean.BankDataInfo;
import com.sellalia.options.activity.BankNameActivity;
import com.sellalia.options.activity.BaseTransferActivity;
import com.sellalia.options.activity.GPTransferActivity;
import com.sellalia.options.activity.QQTransferActivity;
import com.sellalia.utils.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the host's BankSelectListener so that the password rows can follow the selected bank.
 */
public class TransferFragment extends Fragment implements View.OnClickListener,
       BaseTransferActivity.BankSelectListener {
    private static final String TAG=TransferFragment.class.getSimpleName();
    private TextView bankNameText;
    protected EditText pwdInput1;
    protected TextView pwdLabel1;
    protected View pwdRoot1;
    protected EditText pwdInput2;
    protected TextView pwdLabel2;
    protected View pwdRoot2;

    protected EditText amountInput;

    protected TextView balanceText;
    protected Button transferButton;
    protected TextView transferAllText;
    protected TextView searchAmountText;


    /**
     * Stores the page number in the arguments under "page_arg", which onCreate reads back.
     */
    public static TransferFragment newInstance(int page) {
        TransferFragment pageFragment = new TransferFragment();
        Bundle args = new Bundle();
        args.putInt("page_arg", page);
        pageFragment.setArguments(args);
        return pageFragment;
    }

    /**
     * Looks up every widget in the inflated layout. It must run before bindListeners and before
     * any callback that uses these fields.
     */
    private void bindViews(View view) {
        bankNameText = view.findViewById(R.id.txt_bank_name);

        balanceText = view.findViewById(R.id.txt_bank_balance);
        amountInput = view.findViewById(R.id.etxt_transfer_amount);
        // The watcher only fires on edits. The button's state before the first edit comes from the
        // layout.
        amountInput.addTextChangedListener(new AmountTextWatcher());
        pwdInput1 = view.findViewById(R.id.etxt_bank_pwd1);
        pwdLabel1 = view.findViewById(R.id.txt_bank_pwd_text1);
        pwdInput2 = view.findViewById(R.id.etxt_custom_pwd2);
        pwdLabel2 = view.findViewById(R.id.txt_custom_pwd_text2);
        transferButton = view.findViewById(R.id.btn_transfer_account);
        transferAllText = view.findViewById(R.id.txt_transfer_all);
        searchAmountText = view.findViewById(R.id.txt_search_amount);
        TextView transferTimeText = view.findViewById(R.id.txt_transfer_time);
        // The hint text is rendered from HTML so the time range can be shown in a different
        // colour.
        transferTimeText.setText(Html.fromHtml("可转账时间一般为交易日的<font color='#FEA31F'>9:00 - 16:00</font>,不同银行有所区别."));
        pwdRoot1 = view.findViewById(R.id.root_pwd1);
        pwdRoot2 = view.findViewById(R.id.root_pwd2);
    }

    /**
     * Enables the transfer button with the red background when the amount is non-empty, and
     * disables it with the gray background when it is empty.
     */
    private class AmountTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(s)){
                transferButton.setBackgroundResource(R.drawable.bg_transfer_gray);
                transferButton.setEnabled(false);
            }else {
                transferButton.setBackgroundResource(R.drawable.bg_transfer_red);
                transferButton.setEnabled(true);
            }
        }
    }

    /**
     * Clearing the amount also runs the watcher, which disables the transfer button again.
     */
    private void clearInputs() {
        amountInput.setText("");
        pwdInput1.setText("");
        pwdInput2.setText("");
    }


    /**
     * Shows the host's chosen bank if there is one, otherwise the first bank in the host's list.
     * With an empty list and no chosen bank, the label is left unchanged.
     */
    public void refreshBankName() {
        if (((BaseTransferActivity) getActivity()).bankInfo != null) {
            BankDataInfo bankData = ((BaseTransferActivity) getActivity()).bankInfo;
            bankNameText.setText(bankData.yhname);
        } else {
                if (((BaseTransferActivity) getActivity()).bankList.size() > 0) {
                    BankDataInfo bankData = ((BaseTransferActivity) getActivity()).bankList.get(0);
                    if (bankData != null) {
                        bankNameText.setText(bankData.yhname);
                    }
                }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments().getInt("page_arg");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ql_fragment_buy, container, false);
        bindViews(view);
        bindListeners(view);
        return view;
    }

    private void bindListeners(View view) {
        searchAmountText.setOnClickListener(this);
        view.findViewById(R.id.img_go_bank_name).setOnClickListener(this);
        transferButton.setOnClickListener(this);
        transferAllText.setOnClickListener(this);
    }

    /**
     * Handles the bank picker started with request code 1. The returned name is matched against
     * the host's bank list, and the first bank with that name becomes the host's current bank. If
     * no bank matches, nothing changes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            if (requestCode == 1) {
                String name = data.getStringExtra("Bank_Name");
                List<BankDataInfo> bankList = ((BaseTransferActivity) getActivity()).bankList;
                for (int i = 0; i < bankList.size(); i++) {
                    if (name.equals(bankList.get(i).yhname)){
                        bankNameText.setText(name);
                        ((BaseTransferActivity) getActivity()).setBankInfo(bankList.get(i));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Both host branches follow the same steps and differ only in the host methods they call.
     */
    @Override
    public void onClick(View v) {
        // The else branch requires the host to be a GPTransferActivity for the balance query and
        // transfer calls.
        if (getActivity() instanceof QQTransferActivity){
            String text = transferButton.getText().toString();
            if (v.getId() == R.id.txt_search_amount) {
                // The balance query runs only when the button text is not "转出到银行" (transfer out to
                // bank).
                if (!"转出到银行".equals(text)) {
                    ((QQTransferActivity)getActivity()).queryWithPassword(0);// 查询余额
                }
            } else if (v.getId() == R.id.img_go_bank_name) {
                // The picker opens only when the host has at least one bank, and the whole list is
                // passed to it.
                List<BankDataInfo> bankList = ((BaseTransferActivity) getActivity()).bankList;
                if (bankList.size() > 0) {
                    Intent intent = new Intent(getActivity(), BankNameActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("Bank_Lst", (ArrayList) bankList);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 1);
                }
            } else if (v.getId() == R.id.btn_transfer_account) {
                if (TextUtils.isEmpty(amountInput.getText().toString())) {
                    Toast.makeText(getActivity(), amountInput.getHint(), Toast.LENGTH_SHORT).show();
                    return;
                }

                // A password is required only when its row is visible. onBankSelected decides
                // which rows are visible.
                if (pwdRoot1.getVisibility() == View.VISIBLE && TextUtils.isEmpty(pwdInput1.getText())) {
                    Toast.makeText(getActivity(), pwdInput1.getHint(), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (pwdRoot2.getVisibility() == View.VISIBLE && TextUtils.isEmpty(pwdInput2.getText())) {
                    Toast.makeText(getActivity(), pwdInput2.getHint(), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The direction comes from the button label: "转出到银行" gives 0 and any other label
                // gives 1.
                if ("转出到银行".equals(text)) {
                    doTransfer(0);// 转入银行
                } else {
                    doTransfer(1);// 转出银行
                }
                // The inputs are cleared right after the request is handed to the host, before any
                // reply.
                clearInputs();
            } else if (v.getId() == R.id.txt_transfer_all) {
                // Copies the queried balance text into the amount, which also enables the button
                // through the watcher if that text is non-empty.
                amountInput.setText(searchAmountText.getText());
            }
        }else {
            String text = transferButton.getText().toString();
            if (v.getId() == R.id.txt_search_amount) {
                if (!"转出到银行".equals(text)) {
                    ((GPTransferActivity)getActivity()).startTransfer(0);// 查询余额
                }
            } else if (v.getId() == R.id.img_go_bank_name) {
                List<BankDataInfo> bankList = ((BaseTransferActivity) getActivity()).bankList;
                if (bankList.size() > 0) {
                    Intent intent = new Intent(getActivity(), BankNameActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("Bank_Lst", (ArrayList) bankList);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 1);
                }
            } else if (v.getId() == R.id.btn_transfer_account) {
                if (TextUtils.isEmpty(amountInput.getText().toString())) {
                    Toast.makeText(getActivity(), amountInput.getHint(), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (pwdRoot1.getVisibility() == View.VISIBLE && TextUtils.isEmpty(pwdInput1.getText())) {
                    Toast.makeText(getActivity(), pwdInput1.getHint(), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (pwdRoot2.getVisibility() == View.VISIBLE && TextUtils.isEmpty(pwdInput2.getText())) {
                    Toast.makeText(getActivity(), pwdInput2.getHint(), Toast.LENGTH_SHORT).show();
                    return;
                }

                if ("转出到银行".equals(text)) {
                    doTransfer(0);// 转入银行
                } else {
                    doTransfer(1);// 转出银行
                }
                clearInputs();
            } else if (v.getId() == R.id.txt_transfer_all) {
                amountInput.setText(searchAmountText.getText());
            }
        }
    }

    /**
     * Collects the amount and both passwords and passes them to the host's transfer method.
     */
    protected void doTransfer(int direction) {
        String amount = amountInput.getText().toString();
        String pwd1 = "";
        String pwd2 = "";
        // A hidden password row sends an empty string instead of whatever text was left in its
        // field.
        if (pwdRoot1.getVisibility() == View.VISIBLE) {
            pwd1 = pwdInput1.getText().toString();
        }
        if (pwdRoot2.getVisibility() == View.VISIBLE) {
            pwd2 = pwdInput2.getText().toString();
        }

        if (getActivity() instanceof QQTransferActivity){
            ((QQTransferActivity)getActivity()).transferFund(direction, amount, pwd1, pwd2);
        }else {
            ((GPTransferActivity)getActivity()).transferBankSecurities(direction, amount, pwd1, pwd2);
        }
    }

    /**
     * Shows or hides each password row, and sets its hint and label, from the selected bank's two
     * flag values.
     */
    @Override
    public void onBankSelected(BankDataInfo bankData) {
        DebugLog.logDebug(TAG, "setCurrentPasswordType: " + 11111 + "");
        // The flag selects between no password, a fund password and a trade password. Any value
        // other than 0, 1 or 2 leaves the row as it was.
        switch (bankData.yzqzjbz) {
            case 0:// 0：不验证资金密码
                pwdRoot1.setVisibility(View.GONE);
                break;
            case 1://验证资金密码
                pwdRoot1.setVisibility(View.VISIBLE);
                pwdInput1.setHint("请输入资金密码");
                pwdLabel1.setText("资金密码");
                break;
            case 2://验证交易密码
                pwdRoot1.setVisibility(View.VISIBLE);
                pwdInput1.setHint("请输入交易密码");
                pwdLabel1.setText("交易密码");
                break;
        }
        // The flag selects between no bank password, a bank query password and a bank fund
        // password. Values other than 0, 1 or 2 change nothing.
        switch (bankData.yzqyhbz) {
            case 0:// 0：不验证银行密码
                pwdRoot2.setVisibility(View.GONE);
                break;
            case 1://验证银行密码
                pwdRoot2.setVisibility(View.VISIBLE);
                pwdInput2.setHint("请输入银行查询密码");
                pwdLabel2.setText("银行查询密码");
                break;
            case 2://验证银行资金密码
                pwdRoot2.setVisibility(View.VISIBLE);
                pwdInput2.setHint("请输入银行资金密码");
                pwdLabel2.setText("银行资金密码");
                // getView() is null before onCreateView has run, so hiding the extra placeholder
                // is skipped in that case.
                if (getView() != null) {
                   getView().findViewById(R.id.txt_placeholder5).setVisibility(View.GONE);
                }
                break;
        }
        DebugLog.logDebug(TAG, "setCurrentPasswordType: " + pwdInput1.getHint() + pwdInput2.getHint());
    }
}
