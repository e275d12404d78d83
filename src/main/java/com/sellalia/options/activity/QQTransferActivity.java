/*
 * Drives transfers between a bank account and the trading account. Config sections decide which
 * reply fields to read and which queries to send at start. A bank list reply selects the current
 * bank, and a balance query or transfer is then sent after any passwords the bank's flags demand.
 * All requests go through app.mTradeqqNet with this activity's handler attached, and onMessage
 * routes replies by msg.arg1 to the matching handle method. bankCode, bankAccount, bankType,
 * bankPwd and fundPwd are shared between the bank list reply, the password dialog and the outgoing
 * requests.
 */
package com.sellalia.options.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowManager;

import trade.protocol.RecordSet;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.BankDataInfo;
import com.sellalia.common.bean.TradeBaseBean;
import com.sellalia.common.view.BankInputDialog;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class QQTransferActivity extends BaseTransferActivity {
	private static final String TAG = QQTransferActivity.class.getSimpleName();
	/**
	 * Filled by initApp from the opt_银衍转账 column entries, with one key per configured column.
	 */
	private List<Integer> bankKeys = new ArrayList<Integer>(); //银行字段索引数组key
	/**
	 * Filled by initScreenMetrics from f_303; handleTransferFlow reads key 0 and handleBalance
	 * reads keys 0 and 6, so both need at least seven configured columns.
	 */
	private List<Integer> transferKeys = new ArrayList<>();
	/**
	 * Set by the password dialog before dispatchQuery; when no dialog is shown, the last values
	 * (initially empty) are sent.
	 */
	private String bankPwd = "";
	private String fundPwd = "";
	private int bankPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE keeps the window out of screenshots and screen recordings when the config
		// asks for that.
		if (QlMobileApp.getInstance().mConfigInfo.getScreenshotsDisabled()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void initListener() {
		super.initListener();
		// initApp reads tradeCfg without loading it, so tradeCfg has to be set before this call;
		// the next two methods fetch it from app if it is still null. The start-up queries in
		// initStatusBar go out last, after both key lists are filled.
		initApp();
		initScreenMetrics();
		initStatusBar();
	}

	@Override
	protected void initParams() {
		super.initParams();
		titleView.setText("银衍转账");
	}

	/**
	 * 读取f_303的字段配置
	 */
	private void initScreenMetrics() {
		if (null == tradeCfg) {
			tradeCfg = app.getTradeCfg();
		}

		// For each entry c1..cN, the third comma token is split on ':' and the integer at index 1,
		// as StringUtils counts, becomes the field key, in entry order.
		int lb_cnt = tradeCfg.getInt("f_303", "cn", 0); //获取总的数量

		for (int i = 0; i < lb_cnt; i++) {
			String item = "c" + (i + 1);

			String columnValue = tradeCfg.getValue("f_303", item, "");

			StringUtils.extractToken(columnValue, 1, ',');

			String typeValue = StringUtils.extractToken(columnValue, 3, ',');
			int filedKey = StringUtils.parseIntAtIndex(typeValue, 1, ':');
			DebugLog.logInfo(TAG, "filedKey:" + filedKey);

			transferKeys.add(filedKey);
		}
	}

	/**
	 * 根据配置的功能发起查询
	 */
	private void initStatusBar() {
		if (null == tradeCfg) {
			tradeCfg = app.getTradeCfg();
		}

		// Each funcN entry is parsed into two comma-separated integers: the pair 146/40 sends the
		// bank list query and 146/217 the account query. An entry listed twice sends twice, and
		// unmatched pairs send nothing.
		int lb_cnt = tradeCfg.getInt("opt_银衍转账", "funcnum", 0); //获取总的数量

		for (int i = 0; i < lb_cnt; i++) {

			String item = "func" + (i + 1);

			String menuValue = tradeCfg.getValue("opt_银衍转账", item, "");

			int mainType = StringUtils.parseIntAtIndex(menuValue, 1, ',');
			int childType = StringUtils.parseIntAtIndex(menuValue, 2, ',');
			DebugLog.logInfo(TAG, "mainType:" + mainType + " childType:" + childType);

			if (mainType == 146 && childType == 40) {
				queryBankList();
			}
			if (mainType == 146 && childType == 217) {
				requestAccountList();
			}
		}

	}

	private void requestAccountList() {
		// The 217 reply to this request is routed to handleFundAccount.
		app.mTradeqqNet.setHandler(handler);
		TradeBaseBean mMoneyInfoBean = new TradeBaseBean();
		mMoneyInfoBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
		mMoneyInfoBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
		app.mTradeqqNet.sendBase217(mMoneyInfoBean);
	}

	/**
	 * 查询银行列表
	 */
	private void queryBankList() {
		showLoading(getString(R.string.loading_query));

		app.mTradeqqNet.setHandler(handler);
		BankDataInfo mBankInfo = new BankDataInfo();
		mBankInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
		mBankInfo.Pwd = app.qqAccountInfo.mBasicInfo.PassWord;
		// An empty bank code is sent for the list query; the reply rows fill bankList in
		// handleBankList.
		mBankInfo.yhbm = "";
		app.mTradeqqNet.sendBank40(mBankInfo);
	}

	/**
	 * 查询余额
	 */
	private void queryBalance() {
		showLoading(getString(R.string.loading_query));
		app.mTradeqqNet.setHandler(handler);
		BankDataInfo mBankInfo = new BankDataInfo();
		mBankInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
		mBankInfo.Pwd = app.qqAccountInfo.mBasicInfo.PassWord;
		// Uses the bank last selected by handleBankList and the dialog passwords, if any; the 43
		// reply reaches handleBalance.
		mBankInfo.yhbm = bankCode; //银行编号
		mBankInfo.yhzh = bankAccount;
		mBankInfo.yhpwd = bankPwd;
		mBankInfo.zjpwd = fundPwd;
		mBankInfo.bz = bankType; //币种
		DebugLog.logInfo("查询银行余额--yhbm:", "" + bankCode);
		app.mTradeqqNet.sendBankQuery43(mBankInfo);
	}

	private void handleTransferFlow(RecordSet qr) {
		qr.rewind();
		String  selOrderId = qr.getText(transferKeys.get(0)); //转账流水
		// An empty serial shows an error and stops; otherwise the serial is shown and the transfer
		// search screen opens with transfer_type_qq.
		if("".equals(selOrderId)){
			showToastMessage("银行信息错误");
			return;
		}else{
			DebugLog.logInfo(TAG, "liushuihao:" + selOrderId);
			showToastMessage("流水号："+ selOrderId);
		}

		if(!TextUtils.isEmpty(selOrderId)){
			Intent intent=new Intent(this,SearchTransferActivity.class);
			intent.putExtra("transfer_type", "transfer_type_qq");
			startActivity(intent);
		}

	}

	private void handleBalance(RecordSet qr) {
		qr.rewind();
		qr.getText(transferKeys.get(0)); //银行账户
		// The balance is read with the seventh configured f_303 key, and an empty value is
		// reported as a bank info error.
		String balance = qr.getText(transferKeys.get(6));//余额
		if(balance.isEmpty()){
			showToast("银行信息错误");
		}else{
			showDialog("查询成功", "余额: " + balance);
		}
	}

	private void dispatchQuery(int type) {
		switch (type) {
		case 0:
			queryBalance();
			break;
		case 1:
			// Type 1 (bank to broker) sends direction 1, type 2 (broker to bank) direction 0.
			transferBetween(1);
			break;
		case 2:
			transferBetween(0);
			break;
		default:
			break;
		}
	}

	/**
	 * Parses the opt_银衍转账 columns the same way initScreenMetrics parses f_303, appending to
	 * bankKeys, so a second call appends duplicates.
	 */
	private void initApp() {
		int lb_cnt = tradeCfg.getInt("opt_银衍转账", "cn", 0); //获取总的数量

		for (int i = 0; i < lb_cnt; i++) {
			String item = "c" + (i + 1);

			String columnValue = tradeCfg.getValue("opt_银衍转账", item, "");

			StringUtils.extractToken(columnValue, 1, ',');

			String typeValue = StringUtils.extractToken(columnValue, 3, ',');
			int filedKey = StringUtils.parseIntAtIndex(typeValue, 1, ':');
			DebugLog.logInfo(TAG, "filedKey:" + filedKey);

			bankKeys.add(filedKey);
		}
	}

	/**
	 * 查询是否需要输入密码
	 * 
	 */
	public void queryWithPassword(final int type) {
		// Without a selected bank nothing is sent.
		if (bankInfo == null) {
			showToastMessage("没有银行账号!");
			return;
		}

		int bankFlags = 0;
		int zjFlags = 0;
		// Type 0 reads the balance flags, 1 the bank-to-broker pair and 2 the broker-to-bank pair;
		// any other type keeps both flags at 0.
		switch (type) {
		case 0:
			bankFlags = bankInfo.yeyhbz;
			zjFlags = bankInfo.yeqsbz;
			break;
		case 1:
			bankFlags = bankInfo.yzqyhbz;
			zjFlags = bankInfo.yzqzjbz;
			break;
		case 2:
			bankFlags = bankInfo.qzyhbz;
			zjFlags = bankInfo.qzzjbz;
			break;
		}
		String bankPwdPrompt = "";
		String zjPwdPrompt = "";

		List<String> pwdPromptList = buildPromptList(bankFlags, zjFlags);

		// With no prompts, the request goes out at once with the stored passwords. A single prompt
		// containing 银行 is the bank prompt, one containing 不能查询 stops with a toast, and any other
		// is the fund prompt. Two prompts are taken as bank, then fund.
		if (pwdPromptList.size() < 1) {
			dispatchQuery(type);
		} else {
			if (pwdPromptList.size() == 1) {
				if (pwdPromptList.get(0).contains("银行")) {
					bankPwdPrompt = pwdPromptList.get(0);
				}else if(pwdPromptList.get(0).contains("不能查询")){
					showToastMessage("不支持查询！");
					return;
				}else{
					zjPwdPrompt = pwdPromptList.get(0);
				}
			} else if (pwdPromptList.size() == 2) {
				bankPwdPrompt = pwdPromptList.get(0);
				zjPwdPrompt = pwdPromptList.get(1);

			}

			// Confirm stores both passwords and then runs the same dispatch, so the request
			// carries what was just typed.
			BankInputDialog mBankInputDialog = new BankInputDialog(QQTransferActivity.this);
			mBankInputDialog.setTitle("请输入密码");
			mBankInputDialog.setInputHints(bankPwdPrompt, zjPwdPrompt, new BankInputDialog.ConfirmListener() {
				@Override
				public void onConfirm(String editPwd, String zjPwd) {
					showLoading("请求数据,请稍后...");
					fundPwd = zjPwd;
					bankPwd = editPwd;
					dispatchQuery(type);
				}
			});
			mBankInputDialog.show();

		}

	}

	@Override
	public void onMessage(Message msg) {
		super.onMessage(msg);
		// Every reply closes the loading indicator before routing, whatever its code.
		dismissLoading();
		switch (msg.what) {
		case 100:
			DebugLog.logInfo(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
			if (msg.arg1 == 40 && msg.obj instanceof RecordSet) {//银行列表返回
				handleBankList((RecordSet) msg.obj);
			} else if (msg.arg1 == 217 && msg.obj instanceof RecordSet) {
				handleFundAccount((RecordSet) msg.obj);
			} else if (msg.arg1 == 43 && msg.obj instanceof RecordSet) {//余额返回
				handleBalance((RecordSet) msg.obj); //显示
			} else if (msg.arg1 == 41 && msg.obj instanceof RecordSet) {//转账流水返回
				handleTransferFlow((RecordSet) msg.obj);
			}
			break;
		case 102:
			// For what 102 with arg1 43, a string payload mentioning 流水号 opens the transfer search
			// screen after one second.
			if(msg.arg1==43 && msg.obj instanceof String ){
				String errorInfo= (String) msg.obj;
				if(errorInfo.contains("流水号")){
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent intent=new Intent(QQTransferActivity.this,SearchTransferActivity.class);
							intent.putExtra("transfer_type", "transfer_type_qq");
							startActivity(intent);

						}
					}, 1000);
				}
			}
			break;

		}
	}

	private void handleBankList(RecordSet qr) {
		qr.rewind();

		int lines = qr.getCount();

		// New rows replace the previous list contents.
		if (bankList != null)
			bankList.clear();

		for (int i = 0; i < lines; i++) {
			qr.selectRow(i);

			BankDataInfo mBankDataInfo = new BankDataInfo();
			
			// These shared fields are rewritten by each row; the reset after the loop decides
			// their final values.
			bankAccount = qr.getText(22); //银行账号
			String bankName = qr.getText(21);//银行名称
			bankCode = qr.getText(20);//银行编号
			bankType = qr.getInt(6);//币种
			String bankTypeName = qr.getText(15);//币种名称
			
			mBankDataInfo.yeyhbz = qr.getInt(23); //余额查询时银行密码标志
			mBankDataInfo.yeqsbz = qr.getInt(42); //余额查询时券商密码标志

			mBankDataInfo.qzzjbz = qr.getInt(24); //券转银 资金密码标志
			mBankDataInfo.qzyhbz = qr.getInt(25); //券转银 银行密码标志

			mBankDataInfo.yzqzjbz = qr.getInt(26); //银转券 资金密码标志
			mBankDataInfo.yzqyhbz = qr.getInt(27); //银转券 银行密码标志
			mBankDataInfo.yhsize = qr.getInt(29);
			
			DebugLog.logInfo(TAG, "yhname:" + bankName + ",yhbm:" + bankCode + ",bz:" + bankType
					+ ",bzname:" + bankTypeName);

			DebugLog.logInfo(TAG, "余额查询 银行密码标志:" + mBankDataInfo.yeyhbz+",余额查询 券商密码标志:" + mBankDataInfo.yeqsbz + ",券转银 资金密码标志:" + mBankDataInfo.qzzjbz
					+ ",券转银 银行密码标志:" + mBankDataInfo.qzyhbz + ",银转券 资金密码标志:" + mBankDataInfo.yzqzjbz+ ",银转券 银行密码标志:" + mBankDataInfo.yzqyhbz);

			mBankDataInfo.yhname = bankName;
			mBankDataInfo.yhbm = bankCode;
			mBankDataInfo.bz = bankType;
			mBankDataInfo.yhzh =bankAccount;
			
			bankList.add(mBankDataInfo);
		}

		// bankInfo is set, and notifyFragment(0) called, only when no bank was chosen yet. A later
		// list keeps the earlier bankInfo but still resets code, account and currency to row 0 and
		// notifies both listeners.
		if (bankList.size() > 0) {

			bankCode = bankList.get(0).yhbm;
			bankAccount = bankList.get(0).yhzh;
			bankType = bankList.get(0).bz;
			if (bankInfo == null) {
				bankInfo = bankList.get(0);
				notifyFragment(0);
			}
			
			firstBankListener.onBankSelected(bankInfo);
			secondBankListener.onBankSelected(bankInfo);
			
		}

	}

	/**
	 * Sends the transfer with the stored bank and dialog passwords and no amount set;
	 * dispatchQuery supplies the direction, and the reply arrives as arg1 41.
	 */
	public void transferBetween(final int direction) {
		showLoading(getString(R.string.loading));
		app.mTradeqqNet.setHandler(handler);
		BankDataInfo mBankDataInfo = new BankDataInfo();
		mBankDataInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
		mBankDataInfo.Pwd = app.qqAccountInfo.mBasicInfo.PassWord;
		mBankDataInfo.yhbm = bankCode;
		mBankDataInfo.zjpwd = fundPwd;
		mBankDataInfo.yhzh = bankAccount;
		mBankDataInfo.yhpwd = bankPwd;
		mBankDataInfo.bz = bankType;
		mBankDataInfo.direction = direction;
		DebugLog.logInfo(TAG, "证券银行互转: 资金账号： " + mBankDataInfo.zjzh
				+ "银行账号：" + mBankDataInfo.yhzh);

		DebugLog.logInfo(TAG, "证券银行互转： 银行编码 :" +mBankDataInfo.yhbm+ " 币种 "+bankType+"划转方向"+direction);
		app.mTradeqqNet.sendBank41(mBankDataInfo);
	}

	public void handleFundAccount(RecordSet qr) {
		qr.rewind();
		// Field 28 of the 217 reply is passed to inputListener as text.
		String kqzj =qr.getText(28);//可取资金
		DebugLog.logInfo(TAG, "kqzj:" + kqzj);
		inputListener.onTextEntered(kqzj);
	}

	/**
	 * Unlike transferBetween, takes the amount and both passwords as arguments and reads the bank
	 * account from bankInfo, leaving it unset when bankInfo is null; the reply also arrives as
	 * arg1 41.
	 */
	public void transferFund(final int direction, final String amount, String fundPwd1, final String bankPwd1) {
		showLoading(getString(R.string.loading));
		app.mTradeqqNet.setHandler(handler);
		BankDataInfo mBankDataInfo = new BankDataInfo();
		mBankDataInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
		mBankDataInfo.Pwd = app.qqAccountInfo.mBasicInfo.PassWord;
		mBankDataInfo.yhbm = bankCode;
		mBankDataInfo.zjpwd = fundPwd1;
		if(bankInfo!=null){
			mBankDataInfo.yhzh = bankInfo.yhzh;
		}
		mBankDataInfo.yhpwd = bankPwd1;
		mBankDataInfo.bz = bankType;
		mBankDataInfo.fsje = amount;
		mBankDataInfo.direction = direction;

		DebugLog.logInfo(TAG, "证券银行互转: 资金账号： " + mBankDataInfo.zjzh
				+ "银行账号：" + mBankDataInfo.yhzh);

		DebugLog.logInfo(TAG, "证券银行互转： 银行编码 :" +mBankDataInfo.yhbm+ " 币种 "+bankType+"划转方向"+direction);
		app.mTradeqqNet.sendBank41(mBankDataInfo);
	}
}
