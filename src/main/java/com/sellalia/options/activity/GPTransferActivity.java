/*
 * Handles bank-securities transfers for the stock account, on top of BaseTransferActivity's shared
 * bank state. On start it loads the reply field ids from trade config, then asks for the bank list
 * and the fund base. Replies come back through the shared handler to onMessage, which sends each
 * reply type to the parser that fills bankList, picks the first bank and notifies both bank
 * listeners. startTransfer checks the selected bank's password flags and, if needed, shows a
 * password dialog before dispatchTransfer sends a balance query or a transfer in either direction.
 */
package com.sellalia.options.activity;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;

import trade.protocol.RecordSet;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.BankDataInfo;
import com.sellalia.common.bean.StockBaseBean;
import com.sellalia.common.view.BankInputDialog;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class GPTransferActivity extends BaseTransferActivity {

    /**
     * Each config row's third comma-separated column holds "x:key". The number after the colon is
     * the field id used to read the reply's RecordSet.
     */
    private static final String TAG = GPTransferActivity.class.getSimpleName();

    /**
     * Field ids from the "tra_银证转账" config section, in row order, filled by initApp.
     */
    private List<Integer> transferKeys = new ArrayList<>();
    /**
     * Field ids from the "f_303" section in row order. showSerialNo reads entry 0 and showBalance
     * reads entry 6, so the config must define at least seven rows.
     */
    private List<Integer> queryKeys = new ArrayList<>();
    /**
     * Bank password typed into the dialog in startTransfer. It stays empty until a dialog is
     * confirmed.
     */
    private String EditPwd = "";
    /**
     * Fund password typed into the same dialog, used alongside EditPwd in every request built
     * here.
     */
    private String zjPwd = "";


    private void loadQueryKeys() {
        // tradeCfg is shared with initApp, so whichever runs first loads it from the app.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        // The "cn" entry gives the row count. With cn = 3 the rows read are c1, c2 and c3, and a
        // missing cn gives 0, which reads no rows.
        int cn = tradeCfg.getInt("f_303", "cn", 0);
        for (int i = 0; i < cn; i++) {
            String key1 = "c" + (i + 1);
            String defval = tradeCfg.getValue("f_303", key1, "");

            StringUtils.extractToken(defval, 1, ',');
            // 字段编号：第三列中 ':' 分隔的第二段
            String temp = StringUtils.extractToken(defval, 3, ',');
            int filedKey = StringUtils.parseIntAtIndex(temp, 1, ':');
            DebugLog.logInfo(TAG, "filedKey:" + filedKey);
            queryKeys.add(filedKey);
        }
    }



    private void queryBankList() {
        // Each request first points the network layer at this activity's handler so that the reply
        // reaches onMessage.
        app.mTradegpNet.setHandler(handler);
        BankDataInfo bankDataInfo = new BankDataInfo();
        QlMobileApp mobileApp = app;
        AccountInfo.BasicInfo mBasicInfo = mobileApp.gpAccountInfo.mBasicInfo;

        bankDataInfo.zjzh = mBasicInfo.ZJZH;
        bankDataInfo.Pwd = mBasicInfo.PassWord;
        // An empty bank code asks for every bank linked to the fund account. The result is parsed
        // by parseBankList.
        bankDataInfo.yhbm = "";
        mobileApp.mTradegpNet.sendBankRequest(bankDataInfo);
    }

    private void queryStockBase() {
        app.mTradegpNet.setHandler(handler);
        StockBaseBean stockBaseBean = new StockBaseBean();
        QlMobileApp mobileApp = app;
        AccountInfo.BasicInfo mBasicInfo = mobileApp.gpAccountInfo.mBasicInfo;
        stockBaseBean.zjzh = mBasicInfo.ZJZH;
        stockBaseBean.Pwd = mBasicInfo.PassWord;
        mobileApp.mTradegpNet.sendStockBase(stockBaseBean, 1);
    }

    private void queryBankBalance() {
        app.mTradegpNet.setHandler(handler);
        BankDataInfo bankDataInfo = new BankDataInfo();
        AccountInfo.BasicInfo mBasicInfo = app.gpAccountInfo.mBasicInfo;
        bankDataInfo.zjzh = mBasicInfo.ZJZH;
        bankDataInfo.Pwd = mBasicInfo.PassWord;
        // Bank code, account and currency come from the selection made in parseBankList. The
        // passwords come from the last confirmed dialog.
        bankDataInfo.yhbm = bankCode;
        bankDataInfo.yhzh = bankAccount;
        bankDataInfo.yhpwd = EditPwd;
        bankDataInfo.zjpwd = zjPwd;
        bankDataInfo.bz = bankType;
        DebugLog.logInfo("查询银行余额--yhbm:", "" + bankCode);
        app.mTradegpNet.sendBankQuery(bankDataInfo);
    }

    /**
     * Shows the serial number when the reply has one. It opens the transfer query screen in either
     * case.
     */
    private void showSerialNo(RecordSet qr) {
        qr.dump();
        String liushuihao = qr.getString(queryKeys.get(0));
        DebugLog.logInfo(TAG, "liushuihao:" + liushuihao);
        if (!TextUtils.isEmpty(liushuihao)) {
            showToast("流水号：" + liushuihao);
        }
        startActivity(new Intent(GPTransferActivity.this, SearchTransferActivity.class));
    }

    /**
     * Only logs the serial number and the balance (field at queryKeys entry 6). Nothing is shown
     * to the user.
     */
    private void showBalance(RecordSet qr) {
        qr.dump();
        String liushuihao = qr.getString(queryKeys.get(0));
        String ye = qr.getString(queryKeys.get(6));
        DebugLog.logInfo(TAG, "liushuihao:" + liushuihao + ";ye:" + ye);
    }

    /**
     * Maps startTransfer modes to requests: 2 sends direction 0 (securities to bank), 1 sends
     * direction 1 (bank to securities), and 0 queries the bank balance. Any other mode sends
     * nothing.
     */
    private void dispatchTransfer(int mode) {
        switch (mode) {
            case 2:
                transferSecurityToBank(0);
                break;
            case 1:
                transferSecurityToBank(1);
                break;
            case 0:
                queryBankBalance();
                break;
        }
    }

    /**
     * Unlike transferBankSecurities, this sets no amount (fsje) and takes the passwords from the
     * dialog fields rather than from parameters.
     */
    private void transferSecurityToBank(int direction) {
        app.mTradegpNet.setHandler(handler);
        BankDataInfo bankDataInfo = new BankDataInfo();
        AccountInfo.BasicInfo mBasicInfo = app.gpAccountInfo.mBasicInfo;
        bankDataInfo.zjzh = mBasicInfo.ZJZH;
        bankDataInfo.Pwd = mBasicInfo.PassWord;
        bankDataInfo.yhbm = bankCode;
        bankDataInfo.zjpwd = zjPwd;
        bankDataInfo.yhzh = bankAccount;
        bankDataInfo.yhpwd = EditPwd;
        bankDataInfo.bz = bankType;
        // 转账方向 0-证券转银行  1-银行转证券
        bankDataInfo.direction = direction;
        DebugLog.logInfo("证券银行互转-zjzh:", bankDataInfo.zjzh);
        DebugLog.logInfo("证券银行互转-yhbm:", bankCode + bankType);
        app.mTradegpNet.sendBankDetail(bankDataInfo);
    }



    private void initApp() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        // Same parsing as loadQueryKeys, but for the transfer section, and the ids go into
        // transferKeys.
        int cn = tradeCfg.getInt("tra_银证转账", "cn", 0);
        for (int i = 0; i < cn; i++) {
            String key1 = "c" + (i + 1);
            String defval = tradeCfg.getValue("tra_银证转账", key1, "");

            StringUtils.extractToken(defval, 1, ',');
            String temp = StringUtils.extractToken(defval, 3, ',');
            int filedKey = StringUtils.parseIntAtIndex(temp, 1, ':');
            DebugLog.logInfo(TAG, "filedKey:" + filedKey);
            transferKeys.add(filedKey);
        }
    }

    @Override
    protected void initListener() {
        super.initListener();
        // The config keys are loaded before the two queries are sent, so the reply parsers that
        // index queryKeys find them filled.
        loadQueryKeys();
        initApp();
        queryBankList();
        queryStockBase();
    }

    @Override
    protected void initParams() {
        super.initParams();
        titleView.setText("银证转账");
    }


    private void parseBankList(RecordSet qr) {
        qr.dump();
        int dataCount = qr.getRowCount();
        if (bankList != null) {
            bankList.clear();
        }


        // bankCode, bankAccount and bankType are overwritten on every row. They are reset below,
        // so after the loop they describe the first bank.
        for (int i = 0; i < dataCount; i++) {
            qr.moveToRow(i);
            BankDataInfo bankInfo = new BankDataInfo();
            // Columns are read by fixed ids: 22 account, 21 bank name, 20 bank code, 6 currency,
            // 15 currency name.
            bankAccount = qr.getString(22);
            String bankName = qr.getString(21);
            bankCode = qr.getString(20);
            bankType = qr.getInt(6);
            String bankTypeName = qr.getString(15);
            // Password-requirement flags for each operation. Balance query uses 23 (bank) and 42
            // (broker). Securities-to-bank uses 24 (fund) and 25 (bank). Bank-to-securities uses
            // 26 (fund) and 27 (bank).
            bankInfo.yeyhbz = qr.getInt(23);
            bankInfo.yeqsbz = qr.getInt(42);

            bankInfo.qzzjbz = qr.getInt(24);
            bankInfo.qzyhbz = qr.getInt(25);
            bankInfo.yzqzjbz = qr.getInt(26);
            bankInfo.yzqyhbz = qr.getInt(27);
            bankInfo.yhsize = qr.getInt(29);
            DebugLog.logInfo(TAG, "yhname:" + bankName + ",yhbm:" + bankCode + ",bz:" + bankType + ",bzname:" + bankTypeName);
            DebugLog.logInfo(TAG, "余额查询 银行密码标志:" + bankInfo.yeyhbz + ",余额查询 券商密码标志:" + bankInfo.yeqsbz + ",券转银 资金密码标志:" + bankInfo.qzzjbz + ",券转银 银行密码标志:" + bankInfo.qzyhbz + ",银转券 资金密码标志:" + bankInfo.yzqzjbz + ",银转券 银行密码标志:" + bankInfo.yzqyhbz);

            bankInfo.yhname = bankName;

            bankInfo.yhbm = bankCode;
            bankInfo.bz = bankType;
            bankInfo.yhzh = bankAccount;
            bankList.add(bankInfo);
        }

        // An empty reply leaves the earlier selection untouched and notifies no listener.
        if (bankList.size() > 0) {
            bankCode = bankList.get(0).yhbm;
            bankAccount = bankList.get(0).yhzh;
            bankType = bankList.get(0).bz;
            // The first bank is adopted only when nothing is selected yet, so a later reload keeps
            // the user's choice. Both listeners are still told about the current selection.
            if (bankInfo==null) {
                bankInfo = bankList.get(0);
                notifyFragment(0);
            }
            firstBankListener.onBankSelected(bankInfo);
            secondBankListener.onBankSelected(bankInfo);
        }
    }

    @Override
    public void onMessage(Message msg) {
        super.onMessage(msg);
        // The loading indicator is dismissed for every message, including ones that fall through
        // the switch.
        dismissLoading();
        switch (msg.what) {
            case 102://查询流水号
                if (msg.arg1 == 43) {
                    // A text reply that mentions a serial number opens the transfer query screen
                    // after a one-second delay, posted on the same handler.
                    if ((msg.obj instanceof String) && ((String) msg.obj).contains("流水号")) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent serialNoIntent = new Intent(GPTransferActivity.this, SearchTransferActivity.class);
                                startActivity(serialNoIntent);
                            }
                        }, 1000);
                    }
                }
                break;
            case 100:
                DebugLog.logInfo(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
                if (msg.arg1 == 40) {
                    // Each branch ignores a reply whose object is not a RecordSet.
                    if (msg.obj instanceof RecordSet) {
                        parseBankList((RecordSet) msg.obj);
                    }
                } else if (msg.arg1 == 2) { //查询后返回可取资金
                    if (msg.obj instanceof RecordSet) {
                        showFundAccount((RecordSet)msg.obj);
                    }
                } else if (msg.arg1 == 43) {//查询银行余额响应
                    if (msg.obj instanceof RecordSet) {
                        showBalance((RecordSet) msg.obj);
                    }
                } else if (msg.arg1 == 41) {//查询流水号
                    if (msg.obj instanceof RecordSet) {
                        showSerialNo((RecordSet) msg.obj);
                    }
                }
                break;
        }
    }

    /**
     * 开始转账
     *
     */
    public void startTransfer(final int mode) {
        // With no selected bank, nothing is sent.
        if (bankInfo == null) {
            showToastMessage("没有银行账号!");
        } else {
            // Both flags stay 0 for an unknown mode. dispatchTransfer then sends nothing for that
            // mode.
            int flag = 0, bankFlag = 0;
            switch (mode) {
                case 0://余额查询
                    bankFlag = bankInfo.yeyhbz;
                    flag = bankInfo.yeqsbz;
                    break;

                case 1://银转券
                    bankFlag = bankInfo.yzqyhbz;
                    flag = bankInfo.yzqzjbz;
                    break;

                case 2://券转银
                    bankFlag = bankInfo.qzyhbz;
                    flag = bankInfo.qzzjbz;
                    break;

                default:
                    break;
            }

            // The hints come from the two flags. An empty list means no password is needed, so the
            // request goes out at once.
            List<String> hints = buildPromptList(bankFlag, flag);
            if (hints.size() < 1) {
                dispatchTransfer(mode);
            } else {
                String bankPwds = "";
                String zjPwds = "";
                // A single hint fills only one field of the dialog. A hint that mentions the bank
                // becomes the bank-password prompt. A hint saying the operation can't be queried
                // stops with a toast. Any other hint becomes the fund-password prompt.
                if (hints.size() == 1) {
                    if (hints.get(0).contains("银行")) {
                        bankPwds = hints.get(0);
                    } else if (hints.get(0).contains("不能查询")){
                        showToastMessage("不支持查询！");
                        return;
                    } else {
                        zjPwds = hints.get(0);
                    }
                } else if (hints.size() == 2) {
                    // With two hints, the first is always used as the bank prompt and the second
                    // as the fund prompt.
                    bankPwds = hints.get(0);
                    zjPwds = hints.get(1);
                }
                BankInputDialog bankInputDialog = new BankInputDialog(this);
                bankInputDialog.setTitle("请输入密码");
                bankInputDialog.setInputHints(bankPwds, zjPwds, new BankInputDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(String EditPwd, String zjPwd) {
                        //密码弹框
                        showLoading("请求数据,请稍后...");
                        // The typed passwords are stored before dispatching, because each request
                        // builder reads them from these fields.
                        GPTransferActivity.this.zjPwd = zjPwd;
                        GPTransferActivity.this.EditPwd = EditPwd;
                        dispatchTransfer(mode);
                    }
                });
                bankInputDialog.show();
            }
        }
    }

    /**
     * Sends a transfer carrying the amount in salary and the passwords passed in. The bank account
     * is set only when a bank is selected.
     */
    public void transferBankSecurities(int direction,String salary,String zjPwd,String bankPwd) {
        app.mTradegpNet.setHandler(handler);
        BankDataInfo bankDataInfo = new BankDataInfo();
        AccountInfo.BasicInfo mBasicInfo = app.gpAccountInfo.mBasicInfo;
        bankDataInfo.zjzh = mBasicInfo.ZJZH;
        bankDataInfo.Pwd = mBasicInfo.PassWord;
        bankDataInfo.yhbm = bankCode;

        bankDataInfo.zjpwd = zjPwd;
        if (bankInfo != null) {

            bankDataInfo.yhzh = bankInfo.yhzh;
        }
        bankDataInfo.yhpwd = bankPwd;
        bankDataInfo.bz = bankType;
        bankDataInfo.fsje = salary;

        bankDataInfo.direction = direction;
        DebugLog.logInfo(TAG, "证券银行互转: 资金账号： " + bankDataInfo.zjzh +
                "银行账号：" + bankDataInfo.yhzh);
        DebugLog.logInfo(TAG, "证券银行互转： 银行编码 :" + bankDataInfo.yhbm +
                " 币种 " + bankType + "划转方向" + direction);
        app.mTradegpNet.sendBankDetail(bankDataInfo);
    }

    /**
     * Reads the available funds from column 29 and passes the text to inputListener.
     */
    public void showFundAccount(RecordSet qr) {
        qr.dump();
        String kqzj= qr.getString(29);
        DebugLog.logInfo(TAG, "kqzj:" + kqzj);
        inputListener.onTextEntered(kqzj);
    }
}
