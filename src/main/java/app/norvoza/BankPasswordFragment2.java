/*
 * Shows the bank transfer-out page. It reuses the TransferFragment2 layout, relabels its transfer
 * and balance views when started, and shows or hides the fund-password and bank-password rows from
 * a BankDataInfo. BankTransferFragment2 creates it as its second tab and holds it both as its
 * ResultTextListener, which puts text on searchAmountButton, and as its BankInfoListener.
 */
package app.norvoza;

import android.os.Bundle;
import android.view.View;

import com.sellalia.common.bean.BankDataInfo;
import com.sellalia.utils.DebugLog;

public class BankPasswordFragment2 extends TransferFragment2 implements BankTransferFragment2.ResultTextListener, BankTransferFragment2.BankInfoListener {

    private static final String TAG = BankPasswordFragment2.class.getSimpleName();


    /**
     * Stores the page index under "page_arg" and the bank type under "page_type" in the fragment
     * arguments, so both values are kept when the system recreates the fragment.
     */
    public static BankPasswordFragment2 newInstance(int currentPage, int type) {
        Bundle bundle = new Bundle();
        bundle.putInt("page_arg", currentPage);
        bundle.putInt("page_type", type);
        BankPasswordFragment2 mFragment = new BankPasswordFragment2();
        mFragment.setArguments(bundle);
        return mFragment;
    }


    @Override
    public void showText(String text) {
        searchAmountButton.setText(text);
    }

    /**
     * Runs after super.onStart, so these labels replace what the shared TransferFragment2 layout
     * shows: transfer out to bank and withdrawable amount. It also makes the transfer-all button
     * visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (transferButton != null) {
            transferButton.setText("转出到银行");
        }
        if (balanceText != null) {
            balanceText.setText("可取金额");
        }
        if (transferAllButton != null) {
            transferAllButton.setVisibility(View.VISIBLE);
        }
    }


    /**
     * qzzjbz controls the fund-password row and qzyhbz controls the bank-password row. A value of
     * 0 hides the row, and 1 or 2 show it with different hint and label text; for example, qzyhbz
     * 1 asks for the query password and 2 for the fund password. Any other value leaves the row as
     * it was.
     */
    @Override
    public void applyBankInfo(BankDataInfo info) {
        DebugLog.logDebug(TAG, "setCurrentPasswordType: " + "22222");

        switch (info.qzzjbz) {
            case 0: {
                fundPasswordRow.setVisibility(View.GONE);
                break;
            }
            case 1: {
                fundPasswordRow.setVisibility(View.VISIBLE);
                fundPasswordInput.setHint("请输入资金密码");
                fundPasswordLabel.setText("资金密码");
                break;
            }
            case 2: {
                fundPasswordRow.setVisibility(View.VISIBLE);
                fundPasswordInput.setHint("请输入交易密码");
                fundPasswordLabel.setText("交易密码");
                break;
            }
        }
        switch (info.qzyhbz) {
            case 0: {
                bankPasswordRow.setVisibility(View.GONE);
                break;
            }
            case 1: {
                bankPasswordRow.setVisibility(View.VISIBLE);
                bankPasswordInput.setHint("请输入查询密码");
                bankPasswordLabel.setText("查询密码");
                break;
            }
            case 2: {
                bankPasswordRow.setVisibility(View.VISIBLE);
                bankPasswordInput.setHint("请输入资金密码");
                bankPasswordLabel.setText("资金密码");
                break;
            }
        }

        DebugLog.logDebug(TAG, "setCurrentPasswordType: " + fundPasswordInput.getHint() + bankPasswordInput.getHint());
    }
}
