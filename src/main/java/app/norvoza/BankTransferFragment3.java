/*
 * Runs bank–securities transfers and bank balance queries for the stock account. initAdapter loads
 * two lists of column keys from the trade config, then sends the bank-list and stock-account
 * requests through app.mTradegpNet. Replies reach handleResultMessage, which routes them by arg1
 * to parsers that fill bankInfoList, show the available funds or open the transfer-record screen.
 * queryBalance uses the selected bank's flags to decide whether to ask for passwords before
 * dispatchTransfer sends a balance query or a transfer in either direction. The bankPwd and
 * fundPwd fields carry the dialog's input to the request builders, so they hold whatever was last
 * entered.
 */
package app.norvoza;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import trade.protocol.RecordSet;

import com.sellalia.common.bean.BankDataInfo;
import com.sellalia.common.bean.StockBaseBean;
import com.sellalia.common.view.BankInputDialog;
import com.sellalia.options.activity.SearchTransferActivity;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * des:银证转账页面
 */
public class BankTransferFragment3 extends BankTransferFragment2{
    private static final String TAG = BankTransferFragment3.class.getSimpleName();

    /**
     * Field keys from the "tra_银证转账" config section, one per configured column, in column order.
     */
    private List<Integer> transferKeys = new ArrayList<>();
    /**
     * Field keys from the "f_303" section; handleSerialNo reads index 0 and handleBalanceResult
     * reads indexes 0 and 6, so that section must list at least seven columns or get() throws
     * IndexOutOfBoundsException.
     */
    private List<Integer> stockKeys = new ArrayList<>();
    /**
     * Filled only by the password dialog and kept across requests, so a request sent without a
     * prompt reuses the last values entered.
     */
    private String bankPwd = "";
    private String fundPwd = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already in place for any setup the parent
        // runs there.
        bankType = 2;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initAdapter() {
        // The configs load before any request goes out, so stockKeys is filled before an
        // asynchronous reply can be parsed.
        super.initAdapter();
        loadStockConfig();
        //银证转账配置
        loadTransferConfig();

        queryBankList();
        queryStockAccount();
    }

    private void queryStockAccount(){
        // Returns without a request or message when the network object or handler is missing;
        // setHandler is repeated on every request because the same network object may have been
        // pointed at another handler.
        if(handler == null || app == null || app.mTradegpNet == null) return;
        app.mTradegpNet.setHandler(handler);
        StockBaseBean baseBean = new StockBaseBean();
        baseBean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        baseBean.Pwd = app.gpAccountInfo.mBasicInfo.PassWord;
        app.mTradegpNet.sendStockBase(baseBean,1);
    }


    @Override
    public void findViews() {
        super.findViews();
    }

    /**
     * The tag selects the operation: 0 balance query, 1 bank to securities, 2 securities to bank;
     * any other tag leaves both flags at 0.
     */
    public void queryBalance(int tag) {
        if(bankInfo == null){
            showToast("没有银行账号!");
            return;
        }
        // These locals shadow the bankFlag field that the request builders send, so the field is
        // not changed here.
        int bankFlag = 0;
        int fundFlag = 0;
        switch (tag){
            case 0://查询
                bankFlag = bankInfo.yeyhbz;
                fundFlag = bankInfo.yeqsbz;
                break;
            case 2://券转银
                bankFlag = bankInfo.qzyhbz;
                fundFlag = bankInfo.qzzjbz;
                break;
            case 1://银转券
                bankFlag = bankInfo.yzqyhbz;
                fundFlag = bankInfo.yzqzjbz;
                break;
        }

        List<String> passwordHints = getPasswordHints(bankFlag, fundFlag);
        // With no hints nothing is prompted and the request goes out at once with the stored
        // passwords.
        if(passwordHints.size() < 1){//直接转账
            dispatchTransfer(tag);
        }else {//类型转换
            String bankHint = "";
            String fundHint = "";
            // One hint: if it names the bank it labels the bank field, the "cannot query" hint
            // aborts with a toast, and any other hint labels the fund field; two hints are taken
            // as bank then fund; with more than two, both hints stay empty but the dialog still
            // shows.
            if(passwordHints.size() == 1){
                if(passwordHints.get(0).contains("银行")){
                    bankHint = passwordHints.get(0);
                }else if(passwordHints.get(0).contains("不能查询")){
                    showToast("不支持查询！");
                    return;
                }
                else {
                    fundHint = passwordHints.get(0);
                }
            }else if(passwordHints.size() == 2){
                bankHint = passwordHints.get(0);
                fundHint = passwordHints.get(1);
            }

            BankInputDialog inputDialog = new BankInputDialog(context);
            inputDialog.setTitle("请输入密码");
            inputDialog.setInputHints(bankHint,fundHint,new BankInputDialog.ConfirmListener() {
                @Override
                public void onConfirm(String EditPwd, String zjPwd) {
                    // The loading view shown here is closed by dismissLoading in
                    // handleResultMessage when any reply arrives.
                    showLoading("请求数据,请稍后...");
                    // Both values are stored in fields because startTransfer and queryBankBalance
                    // read the fields, not parameters.
                    fundPwd = zjPwd;
                    bankPwd = EditPwd;
                    dispatchTransfer(tag);
                }
            });
            inputDialog.show();

        }
    }

    /**
     * Maps the UI tag to a request: tag 2 becomes direction 0 and tag 1 becomes direction 1,
     * matching the 0/1 meaning noted in transferMoney; unknown tags send nothing.
     */
    private void dispatchTransfer(int tag){
        switch (tag){
            case 0://查询
                queryBankBalance();
                break;
            case 2://券转银
                startTransfer(0);
                break;
            case 1://银转券

                startTransfer(1);
                break;
        }

    }

    //发起转账
    private void startTransfer(int direction){
        if(handler == null || app == null || app.mTradegpNet == null) return;
        app.mTradegpNet.setHandler(handler);
        BankDataInfo bankDataInfo = new BankDataInfo();
        bankDataInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        bankDataInfo.Pwd = app.gpAccountInfo.mBasicInfo.PassWord;
        bankDataInfo.yhbm = bankCode;
        bankDataInfo.zjpwd = fundPwd;
        bankDataInfo.yhzh = bankAccount;
        bankDataInfo.yhpwd = bankPwd;
        bankDataInfo.bz = bankFlag;
        // Direction 1 reads the amount from inPageListener and any other direction from
        // outPageListener; the cast throws ClassCastException if that listener is not a
        // TransferFragment2.
        bankDataInfo.fsje = ((TransferFragment2) (direction == 1 ? inPageListener : outPageListener)).amountInput.getText().toString();
        bankDataInfo.direction = direction;
        DebugLog.logInfo("证券银行互转-zjzh:",bankDataInfo.zjzh);
        DebugLog.logInfo("证券银行互转-yhbm:",bankCode + bankFlag);
        app.mTradegpNet.sendBankDetail(bankDataInfo);
    }

    //查询银行余额
    private void queryBankBalance(){
        // Builds the same account, bank and password fields as startTransfer but sends no amount
        // or direction.
        if(handler == null || app == null || app.mTradegpNet == null) return;
        app.mTradegpNet.setHandler(handler);
        BankDataInfo bankDataInfo = new BankDataInfo();
        bankDataInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        bankDataInfo.Pwd = app.gpAccountInfo.mBasicInfo.PassWord;
        bankDataInfo.yhbm = bankCode;
        bankDataInfo.yhzh = bankAccount;
        bankDataInfo.yhpwd = bankPwd;
        bankDataInfo.zjpwd = fundPwd;
        bankDataInfo.bz = bankFlag;
        DebugLog.logInfo("查询银行余额--yhbm:", "" + bankCode);
        app.mTradegpNet.sendBankQuery(bankDataInfo);
    }

    @Override
    public void handleResultMessage(Message result) {
        // dismissLoading runs for every message, before any routing, so the loading view closes
        // even for replies this fragment ignores.
        super.handleResultMessage(result);
        dismissLoading();
        switch (result.what) {
            case 100:
                DebugLog.logInfo(TAG, "what:" + result.what + " arg1:" + result.arg1);
                // Each branch checks for a RecordSet, so a reply with any other payload type is
                // dropped without notice.
                if(result.arg1 == 40){
                    if(result.obj instanceof RecordSet){
                        parseBankList((RecordSet) result.obj);
                    }
                }else if(result.arg1 == 2){
                    if(result.obj instanceof RecordSet){
                        handleAvailableFund((RecordSet) result.obj);
                    }
                }else if(result.arg1 == 43){//查询银行余额或者转账查询
                    if(result.obj instanceof RecordSet){
                        handleBalanceResult((RecordSet)result.obj);
                    }
                }
                else if(result.arg1 == 41){//转账，获取流水号
                    if(result.obj instanceof  RecordSet){
                        handleSerialNo((RecordSet) result.obj);
                    }
                }
                break;
            case 102:
                // A String reply under arg1 43 that mentions a serial number opens the
                // transfer-record screen after 1000 ms, posted on handler rather than started at
                // once.
                if(result.arg1 == 43){
                    if(result.obj instanceof String && ((String)result.obj).contains("流水号")){
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(getActivity(), SearchTransferActivity.class);
                                startActivity(intent);
                            }
                        },1000);
                    }
                }
                break;
        }
    }

    private void handleSerialNo(RecordSet result){
        // moveNext is called before the first read; the value comes from the column whose key is
        // stockKeys[0].
        result.moveNext();//平移
        String liushuihao = result.getString(stockKeys.get(0));//流水号
        DebugLog.logInfo(TAG, "liushuihao:" + liushuihao);
        if(!TextUtils.isEmpty(liushuihao)){
            showMessageDialog("流水号："+liushuihao);
        }

        // The record screen opens even when the serial number is empty; only the dialog depends on
        // it.
        Intent intent = new Intent(getActivity(), SearchTransferActivity.class);
        startActivity(intent);
    }

    private void handleBalanceResult(RecordSet result){
        result.moveNext();//平移
        String liushuihao = result.getString(stockKeys.get(0));//流水号
        // Only logged; neither value is shown or stored.
        String ye = result.getString(stockKeys.get(6));//余额
        DebugLog.logInfo(TAG, "liushuihao:" + liushuihao + ";ye:"+ye);

    }

    public static BankTransferFragment3 newInstance() {
        return new BankTransferFragment3();
    }


    /**
     * Reads cn entries named c1, c2, …; with cn = 3 it reads c1, c2 and c3 and adds three keys,
     * while cn = 0 or a missing section adds none; each key is the ':'-separated number taken from
     * the entry's third comma-separated token.
     */
    private void loadTransferConfig(){
        // tradeCfg is shared with loadStockConfig; whichever runs first fetches it from app and
        // the other reuses it.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        int cn = tradeCfg.getInt("tra_银证转账","cn",0);
        for (int i = 0; i < cn; i++) {
            String cKey = "c" + (i + 1);
            String cValue = tradeCfg.getValue("tra_银证转账",cKey,"");
            StringUtils.extractToken(cValue,1,',');
            String column = StringUtils.extractToken(cValue,3,',');
            int filedKey = StringUtils.parseIntAtIndex(column,1,':');
            DebugLog.logInfo(TAG,"filedKey:" + filedKey);
            transferKeys.add(filedKey);
        }
    }



    private void loadStockConfig(){
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        int cn = tradeCfg.getInt("f_303","cn",0);
        for (int i = 0; i < cn; i++) {
            String cKey = "c" + (i + 1);
            String cValue = tradeCfg.getValue("f_303",cKey,"");
            StringUtils.extractToken(cValue,1,',');
            String column = StringUtils.extractToken(cValue,3,',');
            int filedKey = StringUtils.parseIntAtIndex(column,1,':');
            DebugLog.logInfo(TAG,"filedKey:" + filedKey);
            stockKeys.add(filedKey);
        }
    }

    private void queryBankList(){
        if(handler == null || app == null || app.mTradegpNet == null) return;
        app.mTradegpNet.setHandler(handler);
        BankDataInfo bankDataInfo = new BankDataInfo();
        bankDataInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        bankDataInfo.Pwd = app.gpAccountInfo.mBasicInfo.PassWord;
        // The bank code is left empty for the list request; the list is parsed when a what 100,
        // arg1 40 RecordSet arrives.
        bankDataInfo.yhbm = "";
        app.mTradegpNet.sendBankRequest(bankDataInfo);
    }

    public void handleAvailableFund(RecordSet result){
        result.moveNext();//平移
        // Column 29 of the row after moveNext is passed as text to textListener, which must be
        // non-null here.
        String zjye = result.getString(29);
        DebugLog.logInfo(TAG,"kqzj:" + zjye);
        textListener.showText(zjye);
    }



    private void parseBankList(RecordSet result){
        result.moveNext();//平移到下一行
        //解析银行列表信息
        int num = result.getRowCount();
        if(bankInfoList != null){
            bankInfoList.clear();
        }
        // The loop leaves bankCode, bankAccount and bankFlag from the last row; the block below
        // resets them to the first row.
        for (int i = 0; i < num; i++) {
            result.moveTo(i);//移到第i行
            BankDataInfo info = new BankDataInfo();
            bankAccount = result.getString(22);
            String bankName = result.getString(21);
            bankCode = result.getString(20);
            bankFlag = result.getInt(6);
            String bzname = result.getString(15);


            // Each bank stores its own password flags per operation, which queryBalance reads to
            // build the dialog hints.
            info.yeyhbz = result.getInt(23);
            info.yeqsbz = result.getInt(42);
            info.qzzjbz = result.getInt(24);
            info.qzyhbz = result.getInt(25);
            info.yzqzjbz = result.getInt(26);
            info.yzqyhbz = result.getInt(27);
            info.yhsize = result.getInt(29);

            DebugLog.logInfo(TAG,"yhname:"+ bankName + ",yhbm:" + bankCode + ",bz:" + bankFlag + ",bzname:" + bzname);
            DebugLog.logInfo(TAG,"余额查询 银行密码标志:" + info.yeyhbz + ",余额查询 券商密码标志:" + info.yeqsbz +
                    ",券转银 资金密码标志:" + info.qzzjbz + ",券转银 银行密码标志:" + info.qzyhbz +
                    ",银转券 资金密码标志:" + info.yzqzjbz + ",银转券 银行密码标志:" + info.yzqyhbz);

            info.yhname = bankName;
            info.yhbm = bankCode;
            info.bz = bankFlag;
            info.yhzh = bankAccount;
            bankInfoList.add(info);
        }

        // With no rows the list is left empty and the earlier selection, pages and fields stay as
        // they were.
        if(bankInfoList.size() > 0){
            bankCode = bankInfoList.get(0).yhbm;
            bankAccount = bankInfoList.get(0).yhzh;
            bankFlag = bankInfoList.get(0).bz;
            bankInfo = bankInfoList.get(0);
            // Page 0 is selected and both transfer pages receive the same first bank, so the in
            // and out pages start in sync.
            selectPage(0);
            inPageListener.applyBankInfo(bankInfo);
            outPageListener.applyBankInfo(bankInfo);
        }
    }

    /**
     * Unlike startTransfer, the amount and both passwords come from the caller, and the bank
     * account is taken from bankInfo; it stays unset when no bank has been selected.
     */
    public void transferMoney(int flag, String money,String fundPwd, String bankPwd){
        if(handler == null || app == null || app.mTradegpNet == null) return;
        app.mTradegpNet.setHandler(handler);
        BankDataInfo bankDataInfo = new BankDataInfo();
        bankDataInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        bankDataInfo.Pwd = app.gpAccountInfo.mBasicInfo.PassWord;
        bankDataInfo.yhbm = bankCode;
        bankDataInfo.zjpwd = fundPwd;
        if(bankInfo != null){
            bankDataInfo.yhzh = bankInfo.yhzh;
        }
        bankDataInfo.yhpwd = bankPwd;
        bankDataInfo.bz = bankFlag;
        bankDataInfo.fsje = money;
        //0：券转银，1：银转券
        bankDataInfo.direction = flag;
        DebugLog.logInfo(TAG, "证券银行互转: 资金账号： "+bankDataInfo.zjzh + "银行账号："+bankDataInfo.yhzh);
        DebugLog.logInfo(TAG, "证券银行互转： 银行编码 :"+bankDataInfo.yhbm + " 币种 " + bankFlag + "划转方向" + flag);
        app.mTradegpNet.sendBankDetail(bankDataInfo);
    }
}
