/*
 * Configures one page of a transfer screen for moving money from the securities account to the
 * bank. When a bank is selected, its two flags decide whether each of the two password rows is
 * hidden or shown, and which hint and label it carries. Entered text is copied into the amount
 * field. onStart relabels the shared layout's button, balance caption and transfer-all link.
 */
package app.norvoza;

import android.os.Bundle;
import android.view.View;

import com.datong.fz.R;
import com.sellalia.common.bean.BankDataInfo;
import com.sellalia.options.activity.BaseTransferActivity;
import com.sellalia.utils.DebugLog;

public class BankPasswordFragment extends TransferFragment implements BaseTransferActivity.TextInputListener, BaseTransferActivity.BankSelectListener {
    private final static String TAG = BankPasswordFragment.class.getSimpleName();

    /**
     * 新建
     *
     * @param pageNum
     *            页面位置
     * @return BankPasswordFragment
     */
    public static BankPasswordFragment newInstance(int pageNum) {
        Bundle args = new Bundle();
        // The page position is kept in the arguments bundle, which Android preserves when the
        // fragment is re-created.
        args.putInt("page_arg", pageNum);

        BankPasswordFragment fragment = new BankPasswordFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /***************重写的方法******************/
    // 切换银行的时候，隐藏和显示相关的输入银行和资金密码EditText
    @Override
    public void onBankSelected(BankDataInfo bankInfo) {
        // qzzjbz controls the first row and qzyhbz the second. A value of 0 hides the row, while 1
        // and 2 show it with different wording. Neither switch has a default, so any other value
        // leaves that row as it was.
        int qzzjbz = bankInfo.qzzjbz;
        int qzyhbz = bankInfo.qzyhbz;

        DebugLog.logDebug(TAG, "setCurrentPasswordType: 22222");
        switch (qzzjbz) {
            case 0:// 券转银不需要资金密码
                pwdRoot1.setVisibility(View.GONE);
                break;
            case 1:// 券转银需要资金密码
                pwdRoot1.setVisibility(View.VISIBLE);
                pwdInput1.setHint("请输入资金密码");
                pwdLabel1.setText("资金密码");
                break;
            case 2:// 券转银需要交易密码
                pwdRoot1.setVisibility(View.VISIBLE);
                pwdInput1.setHint("请输入交易密码");
                pwdLabel1.setText("交易密码");
                break;
        }
        switch (qzyhbz) {
            case 0:// 券转银不需要银行密码
                pwdRoot2.setVisibility(View.GONE);
                break;
            case 1:// 券转银需要查询密码
                pwdRoot2.setVisibility(View.VISIBLE);
                pwdInput2.setHint("请输入查询密码");
                pwdLabel2.setText("查询密码");
                break;
            case 2:// 券转银需要银行资金密码
                pwdRoot2.setVisibility(View.VISIBLE);
                pwdInput2.setHint("请输入银行资金密码");
                pwdLabel2.setText("银行资金密码");
                // The extra placeholder is hidden only for bank flag 2. getView() is null before
                // the view exists or after it is destroyed, and in that case this step is skipped.
                View view = getView();
                if (view != null)
                    view.findViewById(R.id.txt_placeholder5).setVisibility(View.GONE);
                break;
        }
        DebugLog.logDebug(TAG,"setCurrentPasswordType: "+pwdInput1.getHint()+pwdInput2.getHint());
    }

    @Override
    public void onTextEntered(String text) {
        searchAmountText.setText(text);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after super.onStart on every start. Each view is null-checked, so an unbound one is
        // simply skipped.
        if (transferButton != null) {
            transferButton.setText("转出到银行");
        }
        if (balanceText != null) {
            balanceText.setText("可取金额");
        }

        if (transferAllText != null) {
            transferAllText.setVisibility(View.VISIBLE);
        }
    }
}
