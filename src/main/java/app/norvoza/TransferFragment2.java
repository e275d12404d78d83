/*
 * Shows one bank-transfer form and forwards its actions to a backing fragment found in the
 * activity's fragment manager. The backing fragment is BankTransferFragment when page_type is 1,
 * BankTransferFragment3 when it is 2, and none for any other value. newInstance stores the
 * arguments, onCreate reads page_type, and onCreateView inflates the form and wires its views and
 * clicks. applyBankInfo, the BankInfoListener callback, decides which password rows show. onClick
 * checks the amount and the visible passwords and calls doTransfer, while the bank picker
 * round-trips through BankNameActivity and onActivityResult.
 */
package app.norvoza;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.datong.fz.R;
import com.sellalia.common.bean.BankDataInfo;
import com.sellalia.options.activity.BankNameActivity;
import com.sellalia.utils.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for the four views wired in bindClicks, and as
 * BankTransferFragment2.BankInfoListener so that a bank choice can reshape the password rows.
 */
public class TransferFragment2 extends Fragment implements View.OnClickListener, BankTransferFragment2.BankInfoListener {
    private static final String TAG = TransferFragment2.class.getSimpleName();

    private TextView bankNameText;
    protected TextView balanceText;
    protected EditText amountInput;

    protected EditText fundPasswordInput;
    protected TextView fundPasswordLabel;

    protected EditText bankPasswordInput;
    protected TextView bankPasswordLabel;

    protected Button transferButton;
    protected TextView transferAllButton;
    protected TextView searchAmountButton;
    protected View fundPasswordRow;
    protected View bankPasswordRow;

    /**
     * Picks the backing fragment class. It is -1 until onCreate reads it, and every action branch
     * tests only 1 and 2.
     */
    private int pageType = -1;

    /**
     * pageIndex is stored under page_arg and pageType under page_type; only page_type changes
     * behavior in this class.
     */
    public static TransferFragment2 newInstance(int pageIndex, int pageType) {
        TransferFragment2 fragment = new TransferFragment2();
        Bundle bundle = new Bundle();
        bundle.putInt("page_arg", pageIndex);
        bundle.putInt("page_type", pageType);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Must run after bindViews, because it sets listeners on the fields bindViews assigns. The
     * bank icon is looked up directly since no field holds it.
     */
    private void bindClicks(View view) {
        searchAmountButton.setOnClickListener(this);
        view.findViewById(R.id.img_go_bank_name).setOnClickListener(this);
        transferButton.setOnClickListener(this);
        transferAllButton.setOnClickListener(this);
    }

    /**
     * Resets all three inputs after a transfer is handed over; emptying the amount also makes
     * AmountTextWatcher disable the button.
     */
    private void clearInputs() {
        amountInput.setText("");

        fundPasswordInput.setText("");
        bankPasswordInput.setText("");
    }

    /**
     * Shows the name of the first bank in the backing fragment's bankInfoList, stopping at the
     * first matching fragment. A null first entry leaves the label as it was.
     */
    public void refreshBankName() {
        if (pageType == 1) {
            List<Fragment> list = getActivity().getSupportFragmentManager().getFragments();
            for (Fragment fragment : list) {
                if (fragment != null && fragment instanceof BankTransferFragment) {
                    List<BankDataInfo> bankList = ((BankTransferFragment) fragment).bankInfoList;
                    BankDataInfo bankDataInfo = bankList.get(0);
                    if (bankDataInfo != null) {
                        bankNameText.setText(bankDataInfo.yhname);
                    }
                    break;
                }
            }
        } else if (pageType == 2) {
            List<Fragment> list = getActivity().getSupportFragmentManager().getFragments();
            for (Fragment fragment : list) {
                if (fragment != null && fragment instanceof BankTransferFragment3) {
                    List<BankDataInfo> bankList = ((BankTransferFragment3) fragment).bankInfoList;
                    BankDataInfo bankDataInfo = bankList.get(0);
                    if (bankDataInfo != null) {
                        bankNameText.setText(bankDataInfo.yhname);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick brings no data, so nothing changes.
        if (data == null) {
            return;
        }
        if (requestCode == 1) {
            // Request code 1 is the one the bank-picker click uses. The returned name is matched
            // against yhname in the backing list; the first match updates the label and is pushed
            // back through setBankData, and no match leaves both unchanged.
            String bankName = data.getStringExtra("Bank_Name");
            if (pageType == 1) {
                List<Fragment> list = getActivity().getSupportFragmentManager().getFragments();
                // The fragment loop continues past a match, so every BankTransferFragment in the
                // manager is searched.
                for (Fragment fragment : list) {
                    if (fragment != null && fragment instanceof BankTransferFragment) {
                        List<BankDataInfo> bankList = ((BankTransferFragment) fragment).bankInfoList;
                        for (int i = 0; i < bankList.size(); i++) {
                            if (bankName.equals(bankList.get(i).yhname)) {
                                bankNameText.setText(bankName);
                                ((BankTransferFragment) fragment).setBankData(bankList.get(i));
                                break;
                            }
                        }
                    }
                }
            } else if (pageType == 2) {
                List<Fragment> list = getActivity().getSupportFragmentManager().getFragments();
                for (Fragment fragment : list) {
                    if (fragment != null && fragment instanceof BankTransferFragment3) {
                        List<BankDataInfo> bankList = ((BankTransferFragment3) fragment).bankInfoList;
                        for (int i = 0; i < bankList.size(); i++) {
                            if (bankName.equals(bankList.get(i).yhname)) {
                                bankNameText.setText(bankName);
                                ((BankTransferFragment3) fragment).setBankData(bankList.get(i));
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Both pageType branches run the same flow; they differ only in the backing class and its
        // methods: checkAndQuery or queryBalance here, transferWithPwd or transferMoney in
        // doTransfer.
        if (pageType == 1) {
            // The button text decides the direction: 转出到银行 sends 0 to doTransfer and any other
            // text sends 1. The balance query is also skipped while the text is 转出到银行.
            final String btnText = transferButton.getText().toString();
            if (v.getId() == R.id.txt_search_amount) {//查询余额
                if (!"转出到银行".equals(btnText)) {
                    // Asks the first backing fragment found to query, with argument 0.
                    List<Fragment> list = getActivity().getSupportFragmentManager().getFragments();
                    for (Fragment fragment : list) {
                        if (fragment != null && fragment instanceof BankTransferFragment) {
                            ((BankTransferFragment) fragment).checkAndQuery(0);
                            break;
                        }
                    }
                }
            } else if (v.getId() == R.id.img_go_bank_name) {//显示银行弹层
                // Opens the picker only when the backing list has entries. The list goes in as a
                // Serializable under Bank_Lst, cast to ArrayList, and the choice returns to
                // onActivityResult under request code 1. As in onActivityResult, the loop
                // continues past a match.
                List<Fragment> list = getActivity().getSupportFragmentManager().getFragments();
                for (Fragment fragment : list) {
                    if (fragment != null && fragment instanceof BankTransferFragment) {
                        List<BankDataInfo> bankList = ((BankTransferFragment) fragment).bankInfoList;
                        if (bankList.size() > 0) {
                            Intent intent = new Intent(getActivity(), BankNameActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("Bank_Lst", (ArrayList<BankDataInfo>) bankList);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, 1);
                        }
                    }
                }

            } else if (v.getId() == R.id.btn_transfer_account) {//转账
                // Checks run in order: amount, then the fund password if its row is visible, then
                // the bank password if its row is visible. The first empty field is reported with
                // its own hint as the toast text, and hidden rows are never required.
                String value = amountInput.getText().toString();
                if (TextUtils.isEmpty(value)) {
                    Toast.makeText(getActivity(), amountInput.getHint(), Toast.LENGTH_SHORT).show();
                    return;
                }

                if ((fundPasswordRow.getVisibility() == View.VISIBLE) && TextUtils.isEmpty(fundPasswordInput.getText())) {
                    Toast.makeText(getActivity(), fundPasswordInput.getHint(), Toast.LENGTH_SHORT).show();
                    return;
                }

                if ((bankPasswordRow.getVisibility() == View.VISIBLE) && TextUtils.isEmpty(bankPasswordInput.getText())) {
                    Toast.makeText(getActivity(), bankPasswordInput.getHint(), Toast.LENGTH_SHORT).show();
                    return;
                }

                if ("转出到银行".equals(btnText)) {
                    doTransfer(0);
                } else {
                    doTransfer(1);
                }
                // Inputs are cleared as soon as doTransfer returns, independent of how the
                // transfer turns out.
                clearInputs();
            } else if (v.getId() == R.id.txt_transfer_all) {//转全款
                // Copies the text searchAmountButton shows into the amount field; the watcher then
                // enables the transfer button if that text is non-empty.
                amountInput.setText(searchAmountButton.getText());
            }

        } else if (pageType == 2) {
            // Same flow as the page_type 1 branch, aimed at BankTransferFragment3.
            final String btnText = transferButton.getText().toString();
            if (v.getId() == R.id.txt_search_amount) {//查询余额
                if (!"转出到银行".equals(btnText)) {

                    List<Fragment> list = getActivity().getSupportFragmentManager().getFragments();
                    for (Fragment fragment : list) {
                        if (fragment != null && fragment instanceof BankTransferFragment3) {
                            ((BankTransferFragment3) fragment).queryBalance(0);
                            break;
                        }
                    }
                }
            } else if (v.getId() == R.id.img_go_bank_name) {//显示银行弹层
                List<Fragment> list = getActivity().getSupportFragmentManager().getFragments();
                for (Fragment fragment : list) {
                    if (fragment != null && fragment instanceof BankTransferFragment3) {
                        List<BankDataInfo> bankList = ((BankTransferFragment3) fragment).bankInfoList;
                        if (bankList.size() > 0) {
                            Intent intent = new Intent(getActivity(), BankNameActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("Bank_Lst", (ArrayList<BankDataInfo>) bankList);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, 1);
                        }
                    }
                }

            } else if (v.getId() == R.id.btn_transfer_account) {//转账
                String value = amountInput.getText().toString();
                if (TextUtils.isEmpty(value)) {
                    Toast.makeText(getActivity(), amountInput.getHint(), Toast.LENGTH_SHORT).show();
                    return;
                }

                if ((fundPasswordRow.getVisibility() == View.VISIBLE) && TextUtils.isEmpty(fundPasswordInput.getText())) {
                    Toast.makeText(getActivity(), fundPasswordInput.getHint(), Toast.LENGTH_SHORT).show();
                    return;
                }

                if ((bankPasswordRow.getVisibility() == View.VISIBLE) && TextUtils.isEmpty(bankPasswordInput.getText())) {
                    Toast.makeText(getActivity(), bankPasswordInput.getHint(), Toast.LENGTH_SHORT).show();
                    return;
                }

                if ("转出到银行".equals(btnText)) {
                    doTransfer(0);
                } else {
                    doTransfer(1);
                }
                clearInputs();
            } else if (v.getId() == R.id.txt_transfer_all) {//转全款
                amountInput.setText(searchAmountButton.getText());
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are required here: newInstance supplies them, and a fragment created without
        // them fails in onCreate.
        getArguments().getInt("page_arg");
        pageType = getArguments().getInt("page_type");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ql_fragment_buy, container, false);
        // bindViews fills the fields that bindClicks and every handler use, so it comes first.
        bindViews(view);
        bindClicks(view);
        return view;
    }

    private void bindViews(View view) {
        bankNameText = view.findViewById(R.id.txt_bank_name);
        balanceText = view.findViewById(R.id.txt_bank_balance);

        amountInput = view.findViewById(R.id.etxt_transfer_amount);
        // The watcher keeps transferButton enabled only while the amount is non-empty.
        amountInput.addTextChangedListener(new AmountTextWatcher());

        fundPasswordInput = view.findViewById(R.id.etxt_bank_pwd1);
        fundPasswordLabel = view.findViewById(R.id.txt_bank_pwd_text1);

        bankPasswordInput = view.findViewById(R.id.etxt_custom_pwd2);
        bankPasswordLabel = view.findViewById(R.id.txt_custom_pwd_text2);

        transferButton = view.findViewById(R.id.btn_transfer_account);
        transferAllButton = view.findViewById(R.id.txt_transfer_all);
        searchAmountButton = view.findViewById(R.id.txt_search_amount);


        // The transfer-hours notice is HTML so that Html.fromHtml can color the time range.
        String context = "可转账时间一般为交易日的<font color='#FEA31F'>9:00 - 16:00</font>,不同银行有所区别.";
        Spanned spanned = Html.fromHtml(context);
        TextView textView = view.findViewById(R.id.txt_transfer_time);
        textView.setText(spanned);

        // These rows are the visibility switches that applyBankInfo sets and that onClick and
        // doTransfer test.
        fundPasswordRow = view.findViewById(R.id.root_pwd1);
        bankPasswordRow = view.findViewById(R.id.root_pwd2);
    }

    /**
     * from is the direction chosen in onClick, 0 or 1. A password is read only from a visible row
     * and is otherwise sent as an empty string, so text left in a row hidden by applyBankInfo is
     * not sent. The request goes to the first backing fragment found for pageType.
     */
    protected void doTransfer(int from) {
        String amount = amountInput.getText().toString();
        String fpwd = "";//资金密码
        String bpwd = "";//银行密码
        if (fundPasswordRow.getVisibility() == View.VISIBLE) {
            fpwd = fundPasswordInput.getText().toString();
        }

        if (bankPasswordRow.getVisibility() == View.VISIBLE) {
            bpwd = bankPasswordInput.getText().toString();
        }
        if (pageType == 1) {
            List<Fragment> list = getActivity().getSupportFragmentManager().getFragments();
            for (Fragment fragment : list) {
                if (fragment != null && fragment instanceof BankTransferFragment) {
                    ((BankTransferFragment) fragment).transferWithPwd(from, amount, fpwd, bpwd);
                    break;
                }
            }
        } else if (pageType == 2) {
            List<Fragment> list = getActivity().getSupportFragmentManager().getFragments();
            for (Fragment fragment : list) {
                if (fragment != null && fragment instanceof BankTransferFragment3) {
                    ((BankTransferFragment3) fragment).transferMoney(from, amount, fpwd, bpwd);
                    break;
                }
            }
        }
    }

    @Override
    public void applyBankInfo(BankDataInfo item) {
        DebugLog.logDebug(TAG, "setCurrentPasswordType: 11111");
        // yzqzjbz 0 hides the fund-password row, 1 shows it as 资金密码, and 2 shows it as 交易密码. Any
        // other value leaves the row as it was.
        switch (item.yzqzjbz) {//券商资金密码验证类别
            case 0:
                fundPasswordRow.setVisibility(View.GONE);
                break;
            case 1:
                fundPasswordRow.setVisibility(View.VISIBLE);
                fundPasswordInput.setHint("请输入资金密码");
                fundPasswordLabel.setText("资金密码");
                break;
            case 2:
                fundPasswordRow.setVisibility(View.VISIBLE);
                fundPasswordInput.setHint("请输入交易密码");
                fundPasswordLabel.setText("交易密码");
                break;
        }
        // yzqyhbz works the same way for the bank-password row, with 银行查询密码 for 1 and 银行资金密码 for
        // 2. Case 2 also hides txt_placeholder5 once the view exists.
        switch (item.yzqyhbz) {//券商银行验证类别
            case 0:
                bankPasswordRow.setVisibility(View.GONE);
                break;
            case 1:
                bankPasswordRow.setVisibility(View.VISIBLE);
                bankPasswordInput.setHint("请输入银行查询密码");
                bankPasswordLabel.setText("银行查询密码");
                break;
            case 2:
                bankPasswordRow.setVisibility(View.VISIBLE);
                bankPasswordInput.setHint("请输入银行资金密码");
                bankPasswordLabel.setText("银行资金密码");
                if (getView() != null) {
                    getView().findViewById(R.id.txt_placeholder5).setVisibility(View.GONE);
                }
                break;
        }
        DebugLog.logDebug(TAG, "setCurrentPasswordType: " + fundPasswordInput.getHint() + bankPasswordInput.getHint());
    }

    /**
     * Runs after every edit of amountInput, including those made by clearInputs and the
     * transfer-all click. For example, clearing the amount turns the button gray and disables it,
     * and typing 1 turns it red and enables it.
     */
    private class AmountTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable editable) {
            if (TextUtils.isEmpty(editable)) {
                transferButton.setBackgroundResource(R.drawable.bg_transfer_gray);
                transferButton.setEnabled(false);
            } else {
                transferButton.setBackgroundResource(R.drawable.bg_transfer_red);
                transferButton.setEnabled(true);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }
    }
}
