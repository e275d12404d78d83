/*
 * Runs transfers between a securities account and a bank over the qq trade connection. Each time
 * the page is built or resumes, it reads field ids from two config sections and sends the requests
 * listed in the transfer section, such as the bank list and available funds. Replies come back
 * through handleResultMessage, which routes them by arg1 to the bank list, the funds text, a
 * balance dialog or a serial-number step. checkAndQuery works out from the selected bank's flags
 * which passwords to ask for, stores them, and then dispatchAction sends a balance query or a
 * transfer. The selected bank's code, account and flag are fields shared with the parent class and
 * are set from the bank list reply.
 */
package app.norvoza;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowManager;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.BankDataInfo;
import com.sellalia.common.bean.TradeBaseBean;
import com.sellalia.common.view.BankInputDialog;
import com.sellalia.options.activity.SearchTransferActivity;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.StringUtils;

import trade.protocol.RecordSet;

import java.util.ArrayList;
import java.util.List;

public class BankTransferFragment extends BankTransferFragment2 {
    private static final String TAG = BankTransferFragment.class.getSimpleName();
    /**
     * Field ids from the "opt_银衍转账" section. Each load appends to this list.
     */
    private List<Integer> transferFields = new ArrayList<>();
    /**
     * Field ids from "f_303". showSerialNo reads entry 0, and showBalance reads entries 0 and 6.
     */
    private List<Integer> queryFields = new ArrayList<>();
    /**
     * Passwords from the last confirmed BankInputDialog. They are empty until then and are reused
     * by later requests when no dialog is needed.
     */
    private String editPwd = "";
    private String zjPwd = "";
    private int lastDirection = 0;

    public static BankTransferFragment newInstance() {
        return new BankTransferFragment();
    }

    /***************配置**********************
     *
     ***********************************************************/
    private void loadTransferCfg() {
        //读取银证转帐配置
        String title = "opt_银衍转账";
        // Uses the same layout as the other config sections: "cn" counts the keys c1..cN, and in
        // each value token 3 holds the field id before its ':'. The name in token 1 is read, but
        // only the id is kept.
        int filedNum = tradeCfg.getInt(title, "cn", 0);
        for (int i = 0; i < filedNum; i++) {
            String strItem = "c" + (i + 1);
            String strValue = tradeCfg.getValue(title, strItem, "");
            String filedName = StringUtils.extractToken(strValue, 1, ',');
            String filedNumStr = StringUtils.extractToken(strValue, 3, ',');
            int filedKey = StringUtils.parseIntAtIndex(filedNumStr, 1, ':');
            DebugLog.logInfo(TAG, "filedKey:" + filedKey);
            transferFields.add(filedKey);
        }
    }

    private void loadQueryCfg() {
        //如果IniConfig为空，就初始化一次
        if (tradeCfg == null) tradeCfg = app.getTradeCfg();
        // The f_303 fields describe reply records. With cn below 7, showBalance's get(6) throws
        // IndexOutOfBoundsException.
        String title = "f_303";
        int filedNum = tradeCfg.getInt(title, "cn", 0);
        for (int i = 0; i < filedNum; i++) {
            String strItem = "c" + (i + 1);
            String strValue = tradeCfg.getValue(title, strItem, "");
            String filedName = StringUtils.extractToken(strValue, 1, ',');
            String filedNumStr = StringUtils.extractToken(strValue, 3, ',');
            int filedKey = StringUtils.parseIntAtIndex(filedNumStr, 1, ':');
            DebugLog.logInfo(TAG, "filedKey:" + filedKey);
            queryFields.add(filedKey);
        }
    }

    private void loadFuncCfg() {
        if (tradeCfg == null) tradeCfg = app.getTradeCfg();
        String title = "opt_银衍转账";
        // funcnum counts the keys func1..funcN, and each value's first two comma-separated entries
        // are the main and child type. For example, 0x92,0x28 (146,40) sends the bank list query
        // and 0x92,0xd9 (146,217) the funds query. Other pairs are ignored.
        int funcNums = tradeCfg.getInt(title, "funcnum", 0);
        for (int i = 0; i < funcNums; i++) {
            String strItem = "func" + (i + 1);
            String strValue = tradeCfg.getValue(title, strItem, "");
            int mainType = StringUtils.parseIntAtIndex(strValue, 1, ',');
            int childType = StringUtils.parseIntAtIndex(strValue, 2, ',');
            DebugLog.logInfo(TAG, "mainType:" + mainType + " childType:" + childType);
            if (mainType == 0x92 && childType == 0x28) {// 银行列表
                queryBankList();
            }
            if (mainType == 0x92 && childType == 0xd9) {// 可用资金
                queryAccountQQ();
            }
        }
    }

    /**********************请求查询*************************************
     *
     ***********************************************************/
    private void queryBankList() {
        // The loading indicator is dismissed in handleResultMessage. The handler is attached
        // before sending so the reply arrives there.
        showLoading(getString(R.string.loading_query));
        app.mTradeqqNet.setHandler(handler);
        BankDataInfo info = new BankDataInfo();
        info.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        info.Pwd = app.qqAccountInfo.mBasicInfo.PassWord;
        info.yhbm = "";
        app.mTradeqqNet.sendBank40(info);
    }

    /**
     * The reply to this request comes back with arg1 0xd9 and is passed to showAvailableFunds.
     */
    private void queryAccountQQ() {// 查询可用资金
        app.mTradeqqNet.setHandler(handler);
        TradeBaseBean btInfo = new TradeBaseBean();
        btInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        btInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        app.mTradeqqNet.sendBase217(btInfo);
    }

    private void queryBankBalance() {// 查询银行余额
        showLoading(getString(R.string.loading_query));
        app.mTradeqqNet.setHandler(handler);
        BankDataInfo info = new BankDataInfo();
        info.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        info.Pwd = app.qqAccountInfo.mBasicInfo.PassWord;
        // Uses the currently selected bank plus the passwords from the last dialog. The reply
        // arrives with arg1 0x2b and goes to showBalance.
        info.yhbm = bankCode;
        info.yhzh = bankAccount;
        info.yhpwd = editPwd;
        info.zjpwd = zjPwd;
        info.bz = bankFlag;
        DebugLog.logInfo("查询银行余额--yhbm:", "" + bankCode);
        app.mTradeqqNet.sendBankQuery43(info);
    }

    public void transfer(int direction) {// 转账
        showLoading(getString(R.string.loading));
        app.mTradeqqNet.setHandler(handler);

        BankDataInfo info = new BankDataInfo();
        info.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        info.Pwd = app.qqAccountInfo.mBasicInfo.PassWord;
        info.yhbm = bankCode;
        info.zjpwd = zjPwd;
        info.yhzh = bankAccount;
        info.yhpwd = editPwd;
        info.bz = bankFlag;
        // Direction 1 takes the amount from the in page, and any other value takes it from the out
        // page. Each listener must be a TransferFragment2, or the cast throws ClassCastException.
        info.fsje = ((TransferFragment2) (direction == 1 ? inPageListener : outPageListener)).amountInput.getText().toString();
        info.direction = direction;

        DebugLog.logInfo(TAG, "证券银行互转: 资金账号： " + info.zjzh + "银行账号：" + info.yhzh);
        DebugLog.logInfo(TAG, "证券银行互转： 银行编码 :" + info.yhbm + " 币种 " + bankFlag + "划转方向" + direction);
        app.mTradeqqNet.sendBank41(info);
    }

    /**************检查与查询********************
     *
     ***********************************************************/
//如果只有银行密码，只显示银行密码输入框；只有资金密码，显示资金密码输入框；两个都有，显示银行+资金密码输入框；两个都没有，则直接执行操作
    public void checkAndQuery(final int action) {
        // bankInfo stays null until a bank list reply with at least one bank has been shown.
        if (bankInfo == null) {
            showToast("没有银行账号!");
            return;
        }
        List<String> pwdHints;
        int yhflag = 0;
        int zjflag = 0;
        // Action 0 is a balance query, 1 is a bank-to-securities transfer using the yzq flags, and
        // 2 is a securities-to-bank transfer using the qz flags. Any other action leaves both
        // flags at 0.
        switch (action) {
            case 0:
                yhflag = bankInfo.yeyhbz;
                zjflag = bankInfo.yeqsbz;
                break;
            case 1:
                yhflag = bankInfo.yzqyhbz;
                zjflag = bankInfo.yzqzjbz;
                break;
            case 2:
                yhflag = bankInfo.qzyhbz;
                zjflag = bankInfo.qzzjbz;
                break;
        }

        // When there are no hints, the action runs at once with whatever passwords are already
        // stored.
        pwdHints = super.getPasswordHints(yhflag, zjflag);
        if (pwdHints.size() < 1) {
            dispatchAction(action);
        } else {
            String bankHint = "";
            String zjHint = "";
            // With one hint, text containing "银行" goes to the bank field, "不能查询" aborts with a
            // toast, and anything else goes to the fund field. With two hints, the bank hint comes
            // first and the fund hint second. Three or more leave both hints empty.
            if (pwdHints.size() == 1) {
                if (pwdHints.get(0).contains("银行")) {
                    bankHint = pwdHints.get(0);
                } else if (pwdHints.get(0).contains("不能查询")) {
                    showToast("不支持查询！");
                    return;
                } else {
                    zjHint = pwdHints.get(0);
                }
            } else if (pwdHints.size() == 2) {
                bankHint = pwdHints.get(0);
                zjHint = pwdHints.get(1);
            }
            BankInputDialog dialog = new BankInputDialog(context);
            dialog.setTitle("请输入密码");
            dialog.setInputHints(bankHint, zjHint, new BankInputDialog.ConfirmListener() {
                @Override
                public void onConfirm(String bankPwd, String zjPwd) {
                    showLoading("请求数据,请稍后...");
                    // The parameter zjPwd shadows the field, hence the qualified assignments. Both
                    // passwords are stored before dispatch because the request builders read them
                    // from the fields.
                    BankTransferFragment.this.zjPwd = zjPwd;
                    BankTransferFragment.this.editPwd = bankPwd;
                    DebugLog.logDebug("zjPwd==***,EditPwd==***");
                    dispatchAction(action);
                }
            });
            dialog.show();
        }
    }

    /**
     * Maps action 0 to the balance query, 1 to transfer(1) and 2 to transfer(0). Other values do
     * nothing.
     */
    private void dispatchAction(int action){
        switch (action) {
            case 0:
                queryBankBalance();
                break;
            case 1:
                transfer(1);
                break;
            case 2:
                transfer(0);
                break;
        }
    }

    /************************显示结果*****************************************
     *
     ***********************************************************/
    private void showSerialNo(final RecordSet queryResult) {
        queryResult.moveToFirst();
        String str;
        // The first f_303 field is taken as the serial number. An empty value shows an error toast
        // and stops; otherwise the transfer history opens for the qq account type.
        int filedKey = queryFields.get(0);
        str = queryResult.getText(filedKey);
        if ("".equals(str)) {
            showToast("银行信息错误");
            return;
        }
        DebugLog.logInfo(TAG, "liushuihao:" + str);
        showToast("流水号：" + str);

        if (!TextUtils.isEmpty(str)) {//跳转到转账历史页面
            final Intent intent = new Intent(getActivity(), SearchTransferActivity.class);
            intent.putExtra("transfer_type", "transfer_type_qq");
            startActivity(intent);
        }
    }

    private void showBalance(RecordSet result) {// 查询银行余额
        result.moveToFirst();
        // Entry 0 is read as the account number, but only entry 6, the balance, is shown. An empty
        // balance shows an error dialog instead.
        int filedKey = queryFields.get(0);
        String accountNo = result.getText(filedKey);
        filedKey = queryFields.get(6);
        String available = result.getText(filedKey);

        if (available.isEmpty()) {
            showMessageDialog("银行信息错误");
        } else {
            showSimpleDialog("查询成功", "余额: " + available);
        }
    }



    private void showBankList(RecordSet result) {// 显示银行账号列表
        // Rebuilds bankInfoList from the reply using fixed field ids: 20 for bank code, 21 for
        // name, 22 for account and 15 for currency name. The currency flag and password flags are
        // read through getLength.
        result.moveToFirst();
        int recNum = result.getCount();
        String yhname = "";
        if (bankInfoList != null) {
            bankInfoList.clear();
        }
        for (int i = 0; i < recNum; i++) {
            // Called for each index before that record's fields are read.
            result.getNumber(i);

            BankDataInfo bankInfo = new BankDataInfo();
            // These shared fields are overwritten on every record and reset to the first bank
            // after the loop.
            bankAccount = result.getText(22);//yhzh
            yhname = result.getText(21);//yhname
            bankCode = result.getText(20);//yhbm
            bankFlag = result.getLength(6);
            String bzname = result.getText(15);

            bankInfo.yeyhbz = result.getLength(23); // 余额查询 银行密码标志
            bankInfo.yeqsbz = result.getLength(42); // 余额查询 券商密码标志

            bankInfo.qzzjbz = result.getLength(24); // 券转银 资金密码标志
            bankInfo.qzyhbz = result.getLength(25); // 券转银 银行密码标志

            bankInfo.yzqzjbz = result.getLength(26); // 银转券 资金密码标志
            bankInfo.yzqyhbz = result.getLength(27); // 银转券 银行密码标志
            bankInfo.yhsize = result.getLength(29);
            DebugLog.logInfo(TAG, "yhname:" + yhname + ",yhbm:" + bankCode + ",bz:" + bankFlag + ",bzname:" + bzname);
            DebugLog.logInfo(TAG, "余额查询 银行密码标志:" + bankInfo.yeyhbz + ",余额查询 券商密码标志:" + bankInfo.yeqsbz + ",券转银 资金密码标志:" + bankInfo.qzzjbz + ",券转银 银行密码标志:" + bankInfo.qzyhbz + ",银转券 资金密码标志:" + bankInfo.yzqzjbz + ",银转券 银行密码标志:" + bankInfo.yzqyhbz);
            bankInfo.yhname = yhname;
            bankInfo.yhbm = bankCode;
            bankInfo.bz = bankFlag;
            bankInfo.yhzh = bankAccount;
            bankInfoList.add(bankInfo);
        }

        // The first bank becomes the selection: page 0 is selected and both pages receive its
        // info, which lets checkAndQuery proceed.
        if (bankInfoList.size() > 0) {
            bankCode = bankInfoList.get(0).yhbm;
            bankAccount = bankInfoList.get(0).yhzh;
            bankFlag = bankInfoList.get(0).bz;
            bankInfo = bankInfoList.get(0);
            selectPage(0);
            inPageListener.applyBankInfo(bankInfo);
            outPageListener.applyBankInfo(bankInfo);
        }
    }

    public void showAvailableFunds(RecordSet result) {// 显示可用资金
        result.moveToFirst();
        // Field 28 is read from the first record and handed to textListener for display.
        int filedKey = 28;// 可用资金
        String kqzj = result.getText(filedKey);
        DebugLog.logInfo(TAG, "kqzj:" + kqzj);
        textListener.showText(kqzj);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume also re-sends the queries listed in the config, which
        // refreshes the bank list and funds.
        loadTransferCfg();
        loadQueryCfg();
        loadFuncCfg();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate runs. When the config disables screenshots, FLAG_SECURE keeps
        // the window out of screenshots and off non-secure displays.
        bankType = 1;
        if (QlMobileApp.getInstance().mConfigInfo.getScreenshotsDisabled()) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void initAdapter() {
        super.initAdapter();
        loadTransferCfg();
        loadQueryCfg();
        loadFuncCfg();
    }

    @Override
    public void findViews() {
        super.findViews();

    }

    /*************************重写的方法***************************************
     *
     ***********************************************************/
    @Override
    public void setBankData(BankDataInfo bankInfo) {
        super.setBankData(bankInfo);
    }

    @Override
    public void handleResultMessage(Message msg) {
        // The parent handles the message first, and the loading indicator is then dismissed for
        // every message.
        super.handleResultMessage(msg);
        dismissLoading();
        switch (msg.what) {
            case 100:
                DebugLog.logInfo(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
                /*************查询**********/
                if (msg.arg1 == 0x28) {//银行列表
                    if (msg.obj instanceof RecordSet)
                        showBankList((RecordSet) msg.obj);
                } else if (msg.arg1 == 0xd9) {//可用资金
                    if (msg.obj instanceof RecordSet)
                        showAvailableFunds((RecordSet) msg.obj);
                } else if (msg.arg1 == 0x2b) {//余额查询
                    if (msg.obj instanceof RecordSet) {
                        showBalance((RecordSet) msg.obj);
                    }
                } else if (msg.arg1 == 0x29) {//流水号
                    if (msg.obj instanceof RecordSet) {
                        showSerialNo((RecordSet) msg.obj);
                    }
                }
                break;
            //转账成功
            case 102:
                // A 102 reply for 0x2b whose text mentions "流水号" opens the transfer history after
                // a 1000 ms delay.
                if (msg.arg1 == 0x2b) {
                    if (msg.obj instanceof String && ((String) msg.obj).contains("流水号")) {
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                final Intent intent = new Intent(getActivity(), SearchTransferActivity.class);
                                intent.putExtra("transfer_type", "transfer_type_qq");
                                startActivity(intent);
                            }
                        }, 1000);
                    }
                }
                break;
        }
    }

    /**
     * 转账
     *
     * @param direction   划转方向
     * @param transfferPrice   转账金额
     * @param zjPwd 资金密码
     * @param editPwd 银行/交易密码
     */
    public void transferWithPwd(int direction, String transfferPrice, String zjPwd, String editPwd) {
        // Sends the same request as transfer, but the amount and passwords come from the caller
        // rather than from the pages and stored fields. The account is taken from bankInfo and
        // left unset when no bank is selected.
        showLoading(getString(R.string.loading));
        app.mTradeqqNet.setHandler(handler);

        BankDataInfo info = new BankDataInfo();
        info.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        info.Pwd = app.qqAccountInfo.mBasicInfo.PassWord;
        info.yhbm = bankCode;
        info.zjpwd = zjPwd;
        if (bankInfo != null) {
            info.yhzh = bankInfo.yhzh;
        }
        info.yhpwd = editPwd;
        info.bz = bankFlag;
        info.fsje = transfferPrice;
        info.direction = direction;

        DebugLog.logInfo(TAG, "证券银行互转: 资金账号： " + info.zjzh + "银行账号：" + info.yhzh);
        DebugLog.logInfo(TAG, "证券银行互转： 银行编码 :" + info.yhbm + " 币种 " + bankFlag + "划转方向" + info.direction);
        app.mTradeqqNet.sendBank41(info);
    }

}
