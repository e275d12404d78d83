/*
 * Runs a screen that moves money between a bank account and a trading account and shows the
 * related balances and transfer records. isStock comes from the launching intent and picks one of
 * two sides: the options side (mTradeqqNet, qqAccountInfo, config section opt_银衍转账) or the
 * securities side (mTradegpNet, gpAccountInfo, section tra_银证转账). initListener loads field keys
 * and function codes from the trade config, sends the configured queries and installs
 * BankQueryFragment. Each request first makes this activity's handler the receiver on the chosen
 * net object, and onMessage routes the replies by arg1 to the on...Response parsers. The bank list
 * reply fills bankDataInfo_List and selects its first entry, and that selection is what balance
 * queries and transfers send after queryBankWithPwd has collected the passwords the bank's flags
 * require. When configType is 34, the money-info button becomes a read-only display of the
 * transferable amount.
 */
package com.sellalia.options.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import trade.protocol.RecordSet;
import app.norvoza.BankQueryFragment;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.BankDataInfo;
import com.sellalia.common.bean.BeakQueryInfo;
import com.sellalia.common.bean.StockBaseBean;
import com.sellalia.common.bean.TradeBaseBean;
import com.sellalia.common.view.BankInputDialog;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Description: <银行转账>
 */
public class BankTransferActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = BankTransferActivity.class.getSimpleName();

    private TextView tv_title;
    private ImageView iv_ic;
    private TextView tv_yh;
    private EditText et_kyzj;
    /**
     * Transfer amount. Both transfer buttons reject an empty or blank value, and the trimmed text
     * is sent as fsje.
     */
    private EditText et_zzje;
    private RelativeLayout rl_yh;
    private TextView btn_cx;
    private TextView btn_xxcx;
    private Button btn_toping;
    private Button btn_toyh;
    private TextView btn_cx_text;
    private TextView txt_money_info;

    //设置默认选中
    private String bankCode;
    /**
     * Together with bankCode, bankAccount and bankDataInfo_select, this holds the currently
     * selected bank. onBankListResponse sets the selection to the first returned bank, and
     * onActivityResult changes it when the user picks another one.
     */
    private int currencyCode;
    private String bankAccount;
    /**
     * Null until a bank list reply with at least one row arrives; queryBankWithPwd refuses to
     * query or transfer while it is null.
     */
    private BankDataInfo bankDataInfo_select;
    /**
     * Filled only by onBankListResponse, which appends to it. It is handed to BankNameActivity so
     * the user can choose a bank.
     */
    List<BankDataInfo> bankDataInfo_List = new ArrayList<>();
    /**
     * true, the default, selects the options side with mTradeqqNet and opt_银衍转账; false selects the
     * securities side with mTradegpNet and tra_银证转账.
     */
    private boolean isStock = true;//股票还是期权

    /**
     * Rebuilt by onBankQueryResult from each transfer-record reply (arg1 44).
     */
    private List<BeakQueryInfo> resultInfoList = new ArrayList<>();

    /**
     * Column field ids read from the trade config. onBankQueryResult reads the first five of
     * optFieldKeys or traFieldKeys, and the serial and balance parsers index f303FieldKeys, so
     * List.get throws when the config lists fewer columns.
     */
    private List<Integer> optFieldKeys = new ArrayList<>();
    private List<Integer> traFieldKeys = new ArrayList<>();
    private List<Integer> f303FieldKeys = new ArrayList<>();


    /**
     * Loaded lazily from app.getTradeCfg() by whichever config reader runs first.
     */
    private IniFile tradeCfg = null;

    /**
     * Time in milliseconds of the last tap on either transfer button. Both buttons share it, so a
     * tap on one also delays the other.
     */
    private long lastClickTime = 0;
    /**
     * Direction sent by options-side transfers started from the bank-to-account button. That
     * button sets it to 1 and the other button sets it to 0, before the debounce check.
     */
    private int optionType = 0;

    /**
     * Reads cn from section opt_银衍转账. For each key c1 to cn it takes token 3 of the
     * comma-separated value, then the integer at index 1 of that token split on ':', and appends
     * it to optFieldKeys in column order. The list is never cleared, so a second call appends a
     * second copy.
     */
    private void loadOptFieldKeys() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        int clientNum = tradeCfg.getInt("opt_银衍转账", "cn", 0);
        for (int index = 0; index < clientNum; index++) {
            int columnIndex = index + 1;
            String columnKey = "c" + columnIndex;
            String columnValue = tradeCfg.getValue("opt_银衍转账", columnKey, "");
            String title = StringUtils.extractToken(columnValue, 1, ',');
            String strFieldKey = StringUtils.extractToken(columnValue, 3, ',');
            int filedKey = StringUtils.parseIntAtIndex(strFieldKey, 1, ':');
            DebugLog.logInfo(TAG, "filedKey:" + filedKey);
            optFieldKeys.add(filedKey);
        }
    }

    /**
     * Same parsing as loadOptFieldKeys, applied to section tra_银证转账; fills traFieldKeys, which the
     * securities side uses to read transfer records.
     */
    private void loadTraFieldKeys() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        int clientNum = tradeCfg.getInt("tra_银证转账", "cn", 0);
        for (int index = 0; index < clientNum; index++) {
            int columnIndex = index + 1;
            String columnKey = "c" + columnIndex;
            String columnValue = tradeCfg.getValue("tra_银证转账", columnKey, "");
            String title = StringUtils.extractToken(columnValue, 1, ',');
            String strFieldKey = StringUtils.extractToken(columnValue, 3, ',');
            int filedKey = StringUtils.parseIntAtIndex(strFieldKey, 1, ':');
            DebugLog.logInfo(TAG, "filedKey:" + filedKey);
            traFieldKeys.add(filedKey);
        }
    }

    /**
     * Same parsing, applied to section f_303. Entry 0 is read as the serial number by
     * onSerialResponse and onBalanceResponse, and entry 6 is read as the balance by
     * onBalanceResponse.
     */
    private void loadF303Keys() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        int clientNum = tradeCfg.getInt("f_303", "cn", 0);
        for (int index = 0; index < clientNum; index++) {
            int columnIndex = index + 1;
            String columnKey = "c" + columnIndex;
            String columnValue = tradeCfg.getValue("f_303", columnKey, "");
            String title = StringUtils.extractToken(columnValue, 1, ',');
            String strFieldKey = StringUtils.extractToken(columnValue, 3, ',');
            int filedKey = StringUtils.parseIntAtIndex(strFieldKey, 1, ':');
            DebugLog.logInfo(TAG, "filedKey:" + filedKey);
            f303FieldKeys.add(filedKey);
        }
    }

    // 查询流水号功能，获取main_type和child_type，并调用。
    private void queryTransferFlow() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        // Only the func value of f_303 decides whether records are fetched. This runs at start-up,
        // after a transfer serial arrives, and 2 s after a failure message mentioning 流水号.
        String funcValue = tradeCfg.getValue("f_303", "func", "");
        int mainType = StringUtils.parseIntAtIndex(funcValue, 1, ',');
        int childType = StringUtils.parseIntAtIndex(funcValue, 2, ',');
        DebugLog.logInfo(TAG, "mainType:" + mainType + " childType:" + childType);

        // With main type 146 and child type 44, the request goes to the side chosen by isStock;
        // any other pair sends nothing.
        if ((mainType == 146 && childType == 44)) {
            if (isStock) {
                //期权流水查询
                queryQqTransferable();
            } else {
                queryGpTransferable();
            }

        }
    }

    /**
     * 发送主账户资金查询请求
     */
    private void queryBalanceIfNeeded() {
        // Runs only under configType 34. The securities side goes through initApp, and the options
        // side requests funds with sendBase217. Replies with arg1 217 or 2 reach
        // onAvaliableFundResponse, which fills the amount display that initListener prepared.
        if (configType == 34) {
            //发送账户资金查询请求
            if (!isStock) {
                initApp();
            } else {
                requestQqTradeInfo();
            }
        }
    }


    //银衍转账
    private void dispatchOptFuncs() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        // Walks func1 to funcnum of opt_银衍转账. Each 146/40 entry requests the bound bank list, and
        // each 146/217 entry requests account funds. A pair listed twice sends its request twice,
        // and other pairs are ignored.
        int functionNum = tradeCfg.getInt("opt_银衍转账", "funcnum", 0);
        for (int index = 0; index < functionNum; index++) {
            int columnIndex = index + 1;
            String funcKey = "func" + columnIndex;
            String funcValue = tradeCfg.getValue("opt_银衍转账", funcKey, "");
            int mainType = StringUtils.parseIntAtIndex(funcValue, 1, ',');
            int childType = StringUtils.parseIntAtIndex(funcValue, 2, ',');
            DebugLog.logInfo(TAG, "mainType:" + mainType + " childType:" + childType);

            if ((mainType == 146 && childType == 40)) {
                queryQqBankList();
            }
            if ((mainType == 146 && childType == 217)) {
                //账户余额查询功能
                requestQqTradeInfo();
            }
        }

    }

    /*证银转账*/
    private void dispatchTraFuncs() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        // Same walk over tra_银证转账. Here 146/40 requests the securities bank list, and 146/2
        // requests the account funds through sendStockBase with flag 1.
        int functionNum = tradeCfg.getInt("tra_银证转账", "funcnum", 0);
        for (int index = 0; index < functionNum; index++) {
            int columnIndex = index + 1;
            String funcKey = "func" + columnIndex;
            String funcValue = tradeCfg.getValue("tra_银证转账", funcKey, "");
            int mainType = StringUtils.parseIntAtIndex(funcValue, 1, ',');
            int childType = StringUtils.parseIntAtIndex(funcValue, 2, ',');
            DebugLog.logInfo(TAG, "mainType:" + mainType + " childType:" + childType);

            if ((mainType == 146 && childType == 40)) {
                queryGpBankList();
            }
            if ((mainType == 146 && childType == 2)) {
                //账户余额查询功能
                requestGpBankDetail();
            }

        }
    }

    /**
     * 获取账户资金明细
     */
    private void requestQqTradeInfo() {
        // Pointing the net object at this activity's handler first is what routes the reply into
        // onMessage, which passes arg1 217 to onAvaliableFundResponse.
        app.mTradeqqNet.setHandler(handler);
        TradeBaseBean send_146_2bean = new TradeBaseBean();
        send_146_2bean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        send_146_2bean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        app.mTradeqqNet.sendBase217(send_146_2bean);
    }

    //场资金明细请求
    private void requestGpBankDetail() {
        // Securities funds request sent with flag 1; initApp sends the same kind of bean with 0.
        app.mTradegpNet.setHandler(handler);
        StockBaseBean send_146_2bean = new StockBaseBean();
        send_146_2bean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        send_146_2bean.Pwd = app.gpAccountInfo.mBasicInfo.PassWord;
        app.mTradegpNet.sendStockBase(send_146_2bean, 1);
    }

    /**
     * 期权账户绑定的银行列表
     */
    private void queryQqBankList() {
        app.mTradeqqNet.setHandler(handler);
        BankDataInfo send_146_40Bean = new BankDataInfo();
        send_146_40Bean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        send_146_40Bean.Pwd = app.qqAccountInfo.mBasicInfo.PassWord;
        // Sent with an empty yhbm, unlike the balance query, which sends the selected bank's code.
        // onMessage passes arg1 40 rows to onBankListResponse.
        send_146_40Bean.yhbm = "";
        app.mTradeqqNet.sendBank40(send_146_40Bean);
    }

    /**
     * 银行余额查询
     */
    private void queryQqBankBalance() {
        app.mTradeqqNet.setHandler(handler);
        BankDataInfo send_146_44bean = new BankDataInfo();
        send_146_44bean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        send_146_44bean.Pwd = app.qqAccountInfo.mBasicInfo.PassWord;
        // Sends the current selection and the passwords last stored by the dialog. If the bank's
        // flags needed no password, bankPwd and zjPwd still hold whatever an earlier dialog
        // stored; they start empty.
        send_146_44bean.yhbm = bankCode;
        send_146_44bean.yhzh = bankAccount;
        send_146_44bean.yhpwd = bankPwd;
        send_146_44bean.zjpwd = zjPwd;
        send_146_44bean.bz = currencyCode;
        DebugLog.logInfo("查询银行余额--yhbm:", "" + bankCode);
        app.mTradeqqNet.sendBankQuery43(send_146_44bean);
    }

    /**
     * Written only by the password dialog's confirm callback, then reused by every later balance
     * query and transfer on either side.
     */
    private String bankPwd = "";
    private String zjPwd = "";

    /**
     * 期权转账流水查询
     */
    private void queryQqTransferable() {
        app.mTradeqqNet.setHandler(handler);
        BankDataInfo send_146_303Bean = new BankDataInfo();
        send_146_303Bean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        send_146_303Bean.Pwd = app.qqAccountInfo.mBasicInfo.PassWord;
        app.mTradeqqNet.sendBankBind44(send_146_303Bean);
    }

    /**
     * 银行列表查询
     */
    private void queryGpBankList() {
        app.mTradegpNet.setHandler(handler);
        BankDataInfo send_146_40Bean = new BankDataInfo();
        send_146_40Bean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        send_146_40Bean.Pwd = app.gpAccountInfo.mBasicInfo.PassWord;
        send_146_40Bean.yhbm = "";
        app.mTradegpNet.sendBankRequest(send_146_40Bean);
    }

    /**
     * 银行余额查询
     */
    private void queryGpBankBalance() {
        app.mTradegpNet.setHandler(handler);
        BankDataInfo send_146_44bean = new BankDataInfo();
        send_146_44bean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        send_146_44bean.Pwd = app.gpAccountInfo.mBasicInfo.PassWord;
        send_146_44bean.yhbm = bankCode;
        send_146_44bean.yhzh = bankAccount;
        send_146_44bean.yhpwd = bankPwd;
        send_146_44bean.zjpwd = zjPwd;
        send_146_44bean.bz = currencyCode;
        DebugLog.logInfo("查询银行余额--yhbm:", "" + bankCode);
        app.mTradegpNet.sendBankQuery(send_146_44bean);

    }

    /*证券查询参数*/
    private void queryGpTransferable() {
        app.mTradegpNet.setHandler(handler);
        BankDataInfo send_146_303Bean = new BankDataInfo();
        send_146_303Bean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        send_146_303Bean.Pwd = app.gpAccountInfo.mBasicInfo.PassWord;
        app.mTradegpNet.sendBankTransfer(send_146_303Bean);
    }

    //打开资金信息
    private void openMoneyInfo() {
        // Reachable only when configType is not 34, because initOther registers the btn_xxcx
        // listener only then. The securities side opens MoneyDetailActivity for the tra_资金信息详情
        // query; the options side opens MoneyInfoActivity.
        if (!isStock) {
            //跳转 证券交易资金信息明细查询
            Intent intent = new Intent(BankTransferActivity.this, MoneyDetailActivity.class);
            intent.putExtra("query_type", "tra_资金信息详情");
            intent.putExtra("is_stock", true);
            startActivity(intent);
        } else {
            startActivity(new Intent(this, MoneyInfoActivity.class));
        }
    }

    //设置余额
    private void onBalanceResponse(RecordSet queryResult) {
        // Reads only the first row. Field key 0 (the serial) is only logged, and field key 6
        // becomes the balance text that replaces the query button.
        queryResult.rewind();
        String tv_zh = queryResult.getString(f303FieldKeys.get(0));
        String tv_ye = queryResult.getString(f303FieldKeys.get(6));

        // 查看余额按钮变更
        setBalanceVisible(false);
        btn_cx_text.setText("" + tv_ye);
        DebugLog.logInfo(TAG, "liushuihao:" + tv_zh + ";ye:" + tv_ye);
    }


    //处理查询
    private void onBankQueryResult(RecordSet queryResult) {
        // Builds one BeakQueryInfo per row. Name, type, amount, state and time come from field
        // keys 0 to 4 of the side's config list, in that order.
        queryResult.rewind();
        resultInfoList.clear();
        int size = queryResult.getRowCount();
        for (int i = 0; i < size; i++) {
            queryResult.moveToRow(i);
            BeakQueryInfo bankQueryInfo = new BeakQueryInfo();
            String yhName = null;
            String yhlb = null;
            String yhje = null;
            String yhState = null;
            String yhTime = null;
            if (isStock) {
                yhName = queryResult.getString(optFieldKeys.get(0));
                yhlb = queryResult.getString(optFieldKeys.get(1));
                yhje = queryResult.getString(optFieldKeys.get(2));
                queryResult.getInt(38);
                yhState = queryResult.getString(optFieldKeys.get(3));
                yhTime = queryResult.getString(optFieldKeys.get(4));
                bankQueryInfo.start = yhState;
            } else {
                yhName = queryResult.getString(traFieldKeys.get(0));
                yhlb = queryResult.getString(traFieldKeys.get(1));
                yhje = queryResult.getString(traFieldKeys.get(2));
                yhState = queryResult.getString(traFieldKeys.get(3));
                yhTime = queryResult.getString(traFieldKeys.get(4));
                bankQueryInfo.start = yhState;
            }
            bankQueryInfo.yhName = yhName;
            bankQueryInfo.yhlb = yhlb;
            bankQueryInfo.yhje = yhje;
            bankQueryInfo.yhtime = yhTime;
            resultInfoList.add(bankQueryInfo);
        }

    }

    //银行名字
    private void showBankName(String name) {
        tv_yh.setText("" + name);
        iv_ic.setBackgroundResource(R.mipmap.login_icon);
    }

    /**
     * 银行列表界面回执获取当前选中的银行名字回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Without result data, the current selection is left as it was.
        if (data == null) {
            return;
        }
        String bankname = data.getStringExtra("Bank_Name");
        switch (requestCode) {
            case 0:
                showBankName(bankname);
                // Selects the first list entry whose yhname equals the returned name. If none
                // matches, the name is still shown, but the previous bank stays selected and later
                // requests send that bank.
                for (int i = 0; i < bankDataInfo_List.size(); i++) {
                    if (bankname.equals(bankDataInfo_List.get(i).yhname)) {
                        bankCode = bankDataInfo_List.get(i).yhbm;
                        currencyCode = bankDataInfo_List.get(i).bz;
                        bankAccount = bankDataInfo_List.get(i).yhzh;
                        bankDataInfo_select = bankDataInfo_List.get(i);
                        break;
                    }
                }
                break;
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.btn_beak_cx:
                // Index 0 is a balance query: the selected bank's balance password flags decide
                // which passwords are asked for.
                queryBankWithPwd(0);
                break;
            case R.id.btn_beak_yhtoping:
                // Set before the debounce check, so even an ignored tap updates the direction.
                optionType = 1;
                Date currentTime = new Date();
                // A tap counts only if more than 500 ms have passed since the previous tap. The
                // assignment after the if also records ignored taps, so rapid tapping keeps
                // extending the lockout.
                // Example: taps at 0, 400 and 800 ms send only the first, because 800 - 400 = 400
                // is not above 500.
                if (currentTime.getTime() - lastClickTime > 500) {
                    lastClickTime = currentTime.getTime();
                    if (TextUtils.isEmpty(et_zzje.getText().toString().trim())) {
                        showToastMessage("请输入转账金额！");
                        return;
                    }
                    queryBankWithPwd(1);
                }
                lastClickTime = currentTime.getTime();
                break;
            case R.id.btn_beak_pingtoyh:
                optionType = 0;
                Date currentTime2 = new Date();
                if (currentTime2.getTime() - lastClickTime > 500) {
                    lastClickTime = currentTime2.getTime();
                    if (TextUtils.isEmpty(et_zzje.getText().toString().trim())) {
                        showToastMessage("请输入转账金额！");
                        return;
                    }
                    queryBankWithPwd(2);
                }
                lastClickTime = currentTime2.getTime();
                break;
            case R.id.rl_beak_yh:
                // The picker opens only once a bank list has arrived. It returns the chosen name
                // to onActivityResult under request code 0.
                if (bankDataInfo_List.size() > 0) {
                    Intent intent = new Intent(BankTransferActivity.this, BankNameActivity.class);
                    Bundle bundleList = new Bundle();
                    bundleList.putSerializable("Bank_Lst", (ArrayList<BankDataInfo>) bankDataInfo_List);
                    intent.putExtras(bundleList);
                    startActivityForResult(intent, 0);
                }
                break;
            case R.id.btn_beak_xxcx:
                openMoneyInfo();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void initView() {
        // Defaults to true, so a launch without the extra shows the options side.
        isStock = getIntent().getBooleanExtra("BankTrans_Stock", true);

    }


    /**
     * 页面布局初始化
     */
    @Override
    protected void initListener() {
        // All three key lists are loaded before the requests below are sent, because the reply
        // parsers index them; each list is loaded whichever side is shown.
        loadOptFieldKeys();
        loadTraFieldKeys();
        loadF303Keys();

        // btn_toping ends in direction 1 and btn_toyh in direction 0 (see dispatchTransfer); only
        // the labels differ between the two sides.
        if (isStock) {
            btn_toping.setText("银行转衍生品");
            btn_toyh.setText("衍生品转银行");
        } else {
            btn_toping.setText("银行转证券");
            btn_toyh.setText("证券转银行");
        }

        String titleName = isStock ? "银衍转账" : "银证转账";
        tv_title.setText("" + titleName);
        setBalanceVisible(true);

        // The first message onMessage receives dismisses this indicator, whichever of the requests
        // below it answers.
        showLoading("请求数据,请稍后...");
        if (isStock) {
            dispatchOptFuncs();
        } else {
            dispatchTraFuncs();
        }

        queryTransferFlow();

        Bundle bundle = new Bundle();
        bundle.putBoolean("isBank", isStock);
        // The fragment receives isStock under the key isBank and replaces whatever fl_beak_query
        // holds.
        queryFragment = BankQueryFragment.newInstance(bundle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fl_beak_query, queryFragment);
        transaction.commit();

        // Under configType 34, btn_xxcx turns from a link into a plain amount field. Its text and
        // background are cleared here, and onAvaliableFundResponse later writes the amount into
        // it.
        if (configType == 34) {
            txt_money_info.setText("可转出资金:");
            btn_xxcx.setText("");
            btn_xxcx.setBackgroundResource(0);
        }

        //账户余额查询功能
        queryBalanceIfNeeded();
    }

    private BankQueryFragment queryFragment;

    /**
     * 绑定控件
     */
    @Override
    protected void initParams() {
        // initListener and initOther use these views, so the binding must already be done when
        // they run.
        tv_title = findViewById(R.id.tv_title);//标题
        iv_ic = findViewById(R.id.iv_beak_ic);//icon
        tv_yh = findViewById(R.id.tv_beak_yh);//银行名字
        et_kyzj = findViewById(R.id.et_beak_kzczj);//可用资金
        et_zzje = findViewById(R.id.et_beak_zzje);//转账金额
        btn_cx = findViewById(R.id.btn_beak_cx);//查询
        btn_xxcx = findViewById(R.id.btn_beak_xxcx);//信息查询
        btn_toping = findViewById(R.id.btn_beak_yhtoping);//银行--》证券
        btn_toyh = findViewById(R.id.btn_beak_pingtoyh);//证券--》银行
        rl_yh = findViewById(R.id.rl_beak_yh);//银行列表点击

        this.btn_cx_text = findViewById(R.id.btn_beak_cx_text);
        this.txt_money_info = findViewById(R.id.txt_money_info);
    }

    @Override
    protected void initOther() {
        findViewById(R.id.tv_back).setOnClickListener(this);
        btn_cx.setOnClickListener(this);
        btn_toping.setOnClickListener(this);
        btn_toyh.setOnClickListener(this);
        rl_yh.setOnClickListener(this);


        // Under configType 34, btn_xxcx only shows an amount, so it gets no click listener.
        if (configType != 34) {
            btn_xxcx.setOnClickListener(this);
        }

    }


    public void initApp() {
        showLoading("请求数据,请稍后...");
        app.mTradegpNet.setHandler(handler);
        StockBaseBean send_146_2bean = new StockBaseBean();
        send_146_2bean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        send_146_2bean.Pwd = app.gpAccountInfo.mBasicInfo.PassWord;
        // sendStockBase is called here with 0, while requestGpBankDetail passes 1. Both replies
        // are handled through onAvaliableFundResponse.
        app.mTradegpNet.sendStockBase(send_146_2bean, 0);
        DebugLog.logDebug(TAG, "send_146_2bean.zjzh:" + send_146_2bean.zjzh);
    }

    public void onAvaliableFundResponse(RecordSet queryResult) {
        queryResult.rewind();
        // Field 20 is shown as the available amount. For the securities account under type 34,
        // field 21 is shown instead (below).
        String tv_kqzj = queryResult.getString(20);
        DebugLog.logInfo(TAG, "kqzj:" + tv_kqzj);
        // Disabled so the figure is display only.
        et_kyzj.setEnabled(false);
        et_kyzj.setText("" + tv_kqzj);

        if (configType == 34) {
            if (isStock) {
                btn_xxcx.setText(TextUtils.isEmpty(tv_kqzj) ? "0.00" : tv_kqzj);
            } else {
                String tv_kzc = queryResult.getString(21);
                if (TextUtils.isEmpty(tv_kzc)) {
                    tv_kzc = "0.00";
                }
                btn_xxcx.setText(tv_kzc);
            }
            // Uses the label's colour so the amount reads as plain text next to it.
            btn_xxcx.setTextColor(txt_money_info.getCurrentTextColor());
        }
    }

    /**
     * For each row, reads account (22), name (21), code (20), currency (6) and six password flags,
     * and writes account, code and currency into the shared selection fields as it goes. The block
     * after the loop resets the selection to list entry 0. Example: rows A then B leave A
     * selected, not the last row B. Rows are appended to what the list already holds.
     */
    private void onBankListResponse(RecordSet queryResult) {
        queryResult.rewind();
        int listSize = queryResult.getRowCount();
        for (int i = 0; i < listSize; i++) {
            queryResult.moveToRow(i);
            BankDataInfo bankDataInfo = new BankDataInfo();
            bankAccount = queryResult.getString(22);
            String yhname = queryResult.getString(21);
            bankCode = queryResult.getString(20);
            currencyCode = queryResult.getInt(6);
            String bzname = queryResult.getString(15);

            // Password flags for the balance query (23 bank, 42 broker), account-to-bank transfers
            // (24 funds, 25 bank) and bank-to-account transfers (26 funds, 27 bank).
            // queryBankWithPwd turns them into hints through buildPwdHints.
            bankDataInfo.yeyhbz = queryResult.getInt(23);
            bankDataInfo.yeqsbz = queryResult.getInt(42);
            bankDataInfo.qzzjbz = queryResult.getInt(24);
            bankDataInfo.qzyhbz = queryResult.getInt(25);
            bankDataInfo.yzqzjbz = queryResult.getInt(26);
            bankDataInfo.yzqyhbz = queryResult.getInt(27);

            bankDataInfo.yhsize = queryResult.getInt(29);
            DebugLog.logInfo(TAG, "yhname:" + yhname + ",yhbm:"
                    + bankCode + ",bz:" + currencyCode + ",bzname:" + bzname);

            DebugLog.logInfo(TAG, "余额查询 银行密码标志:" + bankDataInfo.yeyhbz + ",余额查询 券商密码标志:" + bankDataInfo.yeqsbz
                    + ",券转银 资金密码标志:" + bankDataInfo.qzzjbz + ",券转银 银行密码标志:" + bankDataInfo.qzyhbz
                    + ",银转券 资金密码标志:" + bankDataInfo.yzqzjbz + ",银转券 银行密码标志:" + bankDataInfo.yzqyhbz);

            bankDataInfo.yhname = yhname;
            bankDataInfo.yhbm = bankCode;
            bankDataInfo.bz = currencyCode;
            bankDataInfo.yhzh = bankAccount;
            bankDataInfo_List.add(bankDataInfo);
        }
        if (bankDataInfo_List.size() > 0) {
            showBankName(bankDataInfo_List.get(0).yhname);
            bankCode = bankDataInfo_List.get(0).yhbm;
            currencyCode = bankDataInfo_List.get(0).bz;
            bankAccount = bankDataInfo_List.get(0).yhzh;
            bankDataInfo_select = bankDataInfo_List.get(0);
        }
    }

    private ArrayList<String> descList;
    private ArrayList<String> valueList;

    /**
     * Each row holds three description/value pairs in fields 20 to 25, flattened in order, so two
     * rows give six entries in each list. Both lists are replaced, not appended, on every reply.
     */
    private void onBankDescResponse(RecordSet queryResult) {
        queryResult.rewind();
        int rowCount = queryResult.getRowCount();
        DebugLog.logInfo(TAG, rowCount + "---------------------");
        descList = new ArrayList<>();
        valueList = new ArrayList<>();

        for (int i = 0; i < rowCount; ++i) {
            queryResult.moveToRow(i);
            String desc1 = queryResult.getString(20);
            String value1 = queryResult.getString(21);
            String desc2 = queryResult.getString(22);
            String value2 = queryResult.getString(23);
            String desc3 = queryResult.getString(24);
            String value3 = queryResult.getString(25);

            descList.add(desc1);
            descList.add(desc2);
            descList.add(desc3);

            valueList.add(value1);
            valueList.add(value2);
            valueList.add(value3);

            DebugLog.logInfo(TAG, " des1:" + desc1 + " des2:" + desc2 + " des3:" + desc3);
            DebugLog.logInfo(TAG, " value1:" + value1 + " value2:" + value2 + " value3:" + value3);
        }


    }


    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_beak);
    }


    /**
     * 设置余额 或者 查询的按钮是否可见
     *
     * @param balanceVisible => true,表示显示没有查询之前的状态
     */
    private void setBalanceVisible(boolean balanceVisible) {
        if (balanceVisible) {
            btn_cx_text.setVisibility(View.GONE);
            btn_cx.setVisibility(View.VISIBLE);
        } else {
            btn_cx_text.setVisibility(View.VISIBLE);
            btn_cx.setVisibility(View.GONE);
        }
    }

    /**
     * Securities transfer. Sends the selected bank, the dialog passwords, the trimmed amount text
     * and direction type (1 from the bank-to-account button, 0 from the other) through
     * sendBankDetail.
     */
    private void requestGpBankTransfer(int type) {
        //证券资金与银行账号账号内转账
        app.mTradegpNet.setHandler(handler);
        BankDataInfo send_303bean = new BankDataInfo();
        send_303bean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        send_303bean.Pwd = app.gpAccountInfo.mBasicInfo.PassWord;
        send_303bean.yhbm = bankCode;
        send_303bean.zjpwd = zjPwd;//资金账号密码
        send_303bean.yhzh = bankAccount;
        send_303bean.yhpwd = bankPwd;//银行密码
        send_303bean.bz = currencyCode;//币种
        send_303bean.fsje = et_zzje.getText().toString().trim();//金额
        send_303bean.direction = type;
        DebugLog.logInfo("证券银行互转-zjzh:", send_303bean.zjzh);
        DebugLog.logInfo("证券银行互转-yhbm:", bankCode + currencyCode);
        app.mTradegpNet.sendBankDetail(send_303bean);
    }

    //银行转账请求
    private void requestQqBankTransfer(int type) {
        // Options transfer with the same fields, sent through sendBank41. onMessage passes arg1 41
        // replies to onSerialResponse, which shows the serial.
        app.mTradeqqNet.setHandler(handler);
        BankDataInfo send_303bean = new BankDataInfo();
        send_303bean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        send_303bean.Pwd = app.qqAccountInfo.mBasicInfo.PassWord;
        send_303bean.yhbm = bankCode;
        send_303bean.zjpwd = zjPwd;//资金账号密码
        send_303bean.yhzh = bankAccount;
        send_303bean.yhpwd = bankPwd;//银行密码
        send_303bean.bz = currencyCode;//币种
        send_303bean.fsje = et_zzje.getText().toString().trim();//金额
        send_303bean.direction = type;
        DebugLog.logInfo(TAG, "证券银行互转: 资金账号： " + send_303bean.zjzh
                + "银行账号：" + send_303bean.yhzh);
        DebugLog.logInfo(TAG, "证券银行互转： 银行编码 :" + send_303bean.yhbm + " 币种 " + currencyCode + "划转方向" + type);
        app.mTradeqqNet.sendBank41(send_303bean);
    }

    @Override
    public void onMessage(Message msg) {
        //判断挂起
        dismissLoading();
        switch (msg.what) {
            // what 100 carries a RecordSet reply whose arg1 names the function. what 102 is acted
            // on only when arg1 is 43 and the object is a String.
            case 100:
                DebugLog.logInfo(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
                if (msg.arg1 == 40) {
                    if (msg.obj instanceof RecordSet) {
                        RecordSet queryResult = (RecordSet) msg.obj;
                        if (queryResult != null) {
                            onBankListResponse(queryResult);
                        }
                    }
                } else if (msg.arg1 == 217) {
                    if (msg.obj instanceof RecordSet) {
                        RecordSet queryResult = (RecordSet) msg.obj;
                        onAvaliableFundResponse(queryResult);
                    }
                } else if (msg.arg1 == 2) {
                    if (msg.obj instanceof RecordSet) {
                        RecordSet queryResult = (RecordSet) msg.obj;
                        onAvaliableFundResponse(queryResult);
                    }
                } else if (msg.arg1 == 43) {
                    if (msg.obj instanceof RecordSet) {
                        RecordSet queryResult = (RecordSet) msg.obj;
                        onBalanceResponse(queryResult);
                    }
                } else if (msg.arg1 == 41) {
                    if (msg.obj instanceof RecordSet) {
                        RecordSet queryResult = (RecordSet) msg.obj;
                        onSerialResponse(queryResult);
                    }
                } else if (msg.arg1 == 44) {
                    dismissLoading();
                    if (msg.obj instanceof RecordSet) {
                        RecordSet queryResult = (RecordSet) msg.obj;
                        onBankQueryResult(queryResult);
                    }
                } else if (msg.arg1 == 2) {
                    if (msg.obj instanceof RecordSet) {
                        RecordSet queryResult = (RecordSet) msg.obj;
                        onAvaliableFundResponse(queryResult);
                    }
                } else if (msg.arg1 == 254) {
                    if (msg.obj instanceof RecordSet) {
                        RecordSet queryResult = (RecordSet) msg.obj;
                        onBankDescResponse(queryResult);
                    }
                }
                break;
            case 102:
                if (msg.arg1 == 43) {
                    if (msg.obj instanceof String) {
                        if (((String) msg.obj).contains("流水号")) {
                            // A 43 message whose text contains 流水号 refreshes the transfer records
                            // after 2000 ms, run through the handler.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    queryTransferFlow();
                                }
                            }, 2000);
                        }
                    }
                }
                break;
        }
    }

    //查询银行接口
    private void queryBankWithPwd(int index) {
        // index picks which pair of password flags applies: 0 for the balance query, 1 for bank to
        // account, 2 for account to bank.
        if (bankDataInfo_select == null) {
            showToastMessage("没有银行账号!");
            return;
        }
        Random random = new Random();
        int yhbz = 0;
        int qsbz = 0;
        switch (index) {
            case 0://余额查询
                yhbz = bankDataInfo_select.yeyhbz;
                qsbz = bankDataInfo_select.yeqsbz;
                break;
            case 1://银转券
                yhbz = bankDataInfo_select.yzqyhbz;//银行密码标志
                qsbz = bankDataInfo_select.yzqzjbz;//券商密码标志
                break;
            case 2://券转银
                yhbz = bankDataInfo_select.qzyhbz;//银行密码标志
                qsbz = bankDataInfo_select.qzzjbz;//券商密码标志
                break;
        }
        // Examples: flags 1 and 2 give a bank hint and a trading password hint, shown as two
        // fields. Flags 0 and 1 give only 请输入资金密码, which lacks 银行 and goes in the broker field.
        // Flags 3 and 3 give only 不能查询 and stop with a toast. Flags 0 and 0 give no hint, so the
        // request is sent at once.
        List<String> descs = buildPwdHints(yhbz, qsbz);
        if (descs.size() < 1) {
            dispatchTransfer(index);
        } else {
            String yhDesc = "";
            String qsDesc = "";
            if (descs.size() == 1) {
                if (descs.get(0).contains("银行")) {
                    yhDesc = descs.get(0);
                } else if (descs.get(0).contains("不能查询")) {
                    showToastMessage("不支持查询！");
                    return;
                } else {
                    qsDesc = descs.get(0);
                }
            } else if (descs.size() == 2) {
                yhDesc = descs.get(0);
                qsDesc = descs.get(1);
            }

            BankInputDialog dlg = new BankInputDialog(this);
            dlg.setTitle("请输入密码");
            dlg.setInputHints(yhDesc, qsDesc, new BankInputDialog.ConfirmListener() {
                @Override
                public void onConfirm(String inputPwd1, String inputPwd2) {
                    showLoading("请求数据,请稍后...");
                    // inputPwd1 is the bank password and inputPwd2 the funds password. Both are
                    // stored before dispatch, so later requests without a dialog reuse them.
                    zjPwd = inputPwd2;
                    bankPwd = inputPwd1;

                    dispatchTransfer(index);
                }
            });
            dlg.show();
        }
    }

    /**
     * Maps index to a request on the side chosen by isStock. The options bank-to-account case
     * passes optionType, which the bank-to-account button sets to 1; every other transfer passes a
     * literal 1 or 0.
     */
    private void dispatchTransfer(int index) {
        if (isStock) {
            switch (index) {
                case 0://余额查询
                    queryQqBankBalance();
                    break;
                case 1://银转券
                    requestQqBankTransfer(optionType);
                    break;
                case 2://券转银
                    requestQqBankTransfer(0);
                    break;
            }
        } else {
            switch (index) {
                case 0://余额查询
                    queryGpBankBalance();
                    break;
                case 1://银转券
                    requestGpBankTransfer(1);
                    break;
                case 2://券转银
                    requestGpBankTransfer(0);
                    break;
            }
        }
    }

    /**
     * Flag 1 or 2 adds one hint per side, bank first and then broker; other values add none. Only
     * the pair 3 and 3 adds 不能查询, and neither switch adds anything in that case, so the list holds
     * zero, one or two entries.
     */
    private List<String> buildPwdHints(int yhbz, int qsbz) {
        List<String> descs = new ArrayList<>();
        switch (yhbz) {
            case 1:
                descs.add("请输入银行查询密码");
                break;
            case 2:
                descs.add("请输入银行资金密码");
                break;
        }

        switch (qsbz) {
            case 1:
                descs.add("请输入资金密码");
                break;
            case 2:
                descs.add("请输入交易密码");
                break;
        }
        if (yhbz == 3 && qsbz == 3) {
            descs.add("不能查询");
        }
        DebugLog.logError("yhbz==" + yhbz + "qsbz==" + qsbz);

        return descs;
    }

    /**
     * The serial comes from f303FieldKeys entry 0 of the first row. An empty string shows 银行信息错误;
     * otherwise the serial is shown and the records are refreshed through queryTransferFlow. A
     * null value passes the first check, is shown as 流水号：null and triggers no refresh, because
     * TextUtils.isEmpty treats null as empty.
     */
    private void onSerialResponse(RecordSet queryResult) {
        queryResult.rewind();
        String serialNum = queryResult.getString(f303FieldKeys.get(0));
        if ("".equals(serialNum)) {
            showToastMessage("银行信息错误");
            return;
        }
        DebugLog.logInfo(TAG, "liushuihao:" + serialNum);
        showToastMessage("流水号：" + serialNum);
        if (!TextUtils.isEmpty(serialNum)) {
            queryTransferFlow();

        }
    }
}
