/*
 * Queries ex-rights data for every entry of the app's menu list, one request at a time, and hands
 * the collected results to ReminderManager. query registers on EventBus, sets pendingCount to the
 * list size and requests the last entry. Each 145/16 response that passes through onEvent and the
 * handler counts down and requests the previous index. handleQuanXi keeps at most one upcoming
 * entry per response whose pageId matches. When the count reaches zero the list is handed over and
 * the EventBus subscription is dropped.
 */
package com.sellalia.common.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sellalia.utils.StringUtils;

import trade.protocol.QuoteRequests;

import com.google.gson.Gson;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.MessageParams;
import com.sellalia.common.bean.QuanXiBean;
import com.sellalia.common.bean.QuanXiInfor;
import com.sellalia.common.bean.QuanXiList;
import com.sellalia.common.bean.TMenu;
import com.sellalia.common.bean.TypeTmenu;
import com.sellalia.common.constant.ReminderManager;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.DebugLog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ExRightsManager {

	private String logTag = ExRightsManager.class.getSimpleName();
	private static ExRightsManager instance;
	private final QlMobileApp qlApp;
	private Context context;
	/**
	 * Tags this manager's requests; responses carrying another pageId still count down but are not
	 * collected.
	 */
	private int pageId = -3;
	List<QuanXiInfor> quanXiInfos = new ArrayList<>();
	/**
	 * Number of responses still awaited; -1 until query starts a round.
	 */
	private int pendingCount = -1;

	private ExRightsManager(Context context) {
		this.context = context;
		qlApp = QlMobileApp.getInstance();

	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(MessageParams params) {
		params.getWhat();
		int what = params.getArg1();//decode的what
		int arg1 = params.getArg3();//功能号
		Object obj = params.getObj();
		Message msg = new Message();
		msg.arg1 = arg1;
		msg.arg2 = params.getArg2();
		msg.obj = obj;
		msg.what = what;
		// Only function 16 on market 145 reaches the handler; the decoded what goes into msg.what
		// so the handler can tell result codes apart.
		if (params.getArg2() == 145 && params.getArg3() == 16) {
			handler.sendMessage(msg);
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			DebugLog.logInfo(logTag, "what:" + msg.what + " arg1:" + msg.arg1);
			switch (msg.what) {
				case 100: {
					if (msg.arg1 == 16 && msg.arg2 == 145) {
						pendingCount--;
						QuanXiList quanXiList = (QuanXiList) msg.obj;
						if (quanXiList != null && quanXiList.pageId == pageId) {
							handleQuanXi(quanXiList);
						}
						// Requests walk the list from the end: with 3 entries the indices go 2, 1,
						// 0, and after the third response pendingCount is 0 and nextIndex is -1,
						// so no request follows.
						int nextIndex = pendingCount - 1;
						if (nextIndex > -1) {
							requestQuanXi(qlApp.mTMenu.menuList.get(nextIndex));
						}
						if (pendingCount == 0) {
							ReminderManager.getInstance(ExRightsManager.this.context).setExRightsList(quanXiInfos);
							ExRightsManager.this.release();
						}
					}
					break;
				}
				case 1000:
					ExRightsManager.this.release();
					break;
				default:
					break;
			}

		}
	};

	private void release() {
		unregisterEventBus();
	}

	private void registerEventBus() {
		try {
			if (!EventBus.getDefault().isRegistered(this)) {
				Log.i(logTag, logTag + ">>>EventBus注册");
				EventBus.getDefault().register(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterEventBus() {
		try {
			if (EventBus.getDefault().isRegistered(this)) {
				Log.i(logTag, logTag + ">>>EventBus注销");
				EventBus.getDefault().unregister(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Created lazily; the Context from the first call is kept and later arguments are ignored.
	 */
	public static ExRightsManager getInstance(Context context) {
		if (instance == null) {
			instance = new ExRightsManager(context);
		}
		return instance;
	}


	public void query() {
		registerEventBus();
		if (qlApp.mTMenu != null && qlApp.mTMenu.menuList != null && qlApp.mTMenu.menuList.size() > 0) {
			// Clears earlier results so a repeated query does not append to them; with a null or
			// empty menu list nothing is requested and the subscription made above stays
			// registered.
			quanXiInfos.clear();
			pendingCount = qlApp.mTMenu.menuList.size();
			requestQuanXi(qlApp.mTMenu.menuList.get(pendingCount - 1));
		}
	}

	private void requestQuanXi(TypeTmenu tmenu) {
		if (tmenu != null) {

			try {
				QuanXiBean quanXiBean = new QuanXiBean();
				quanXiBean.code = tmenu.code;
				quanXiBean.market = tmenu.market;
				quanXiBean.type = 1;
				quanXiBean.isReturnLastDate = 1;
				QuoteRequests.requestQuanXi(qlApp.mHqNet, quanXiBean, pageId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void handleQuanXi(QuanXiList quanXiList) {
		Gson gson = new Gson();
		// The cached menu JSON is parsed on every call to look up names by security code.
		TMenu tMenu = gson.fromJson(qlApp.spUtils.getString("txbj_menu"), TMenu.class);//从本地获取

		DebugLog.logError(logTag, "145,16");
		if (quanXiList != null && quanXiList.qxDetails != null && quanXiList.qxDetails.size() > 0) {
			// Scans details from last to first and keeps only the first entry that has a nonzero
			// field and a date not before today, then stops.
			for (int i = quanXiList.qxDetails.size() - 1; i >= 0; i--) {
				QuanXiInfor quanXiInfor = quanXiList.qxDetails.get(i);
				if (quanXiInfor == null || (quanXiInfor.sgNume == 0 && quanXiInfor.pgNume == 0 && quanXiInfor.pgPrice == 0 && quanXiInfor.bonus == 0 && quanXiInfor.zzNume == 0)) {
					continue;
				}
				String todayString = DateUtils.getTodayString();
				if (quanXiInfor.data < Integer.parseInt(todayString)) {
					continue;
				}

				if (tMenu != null) {
					List<TypeTmenu> typeTmenus = tMenu.menuList;
					if (typeTmenus != null && typeTmenus.size() > 0) {
						for (TypeTmenu typeTmenu1 : tMenu.menuList) {
							if (!StringUtils.isEmpty(typeTmenu1.code) && !StringUtils.isEmpty(quanXiInfor.zqdm)) {
								if (typeTmenu1.code.trim().equals(quanXiInfor.zqdm.trim())) {
									// Codes are compared trimmed; the loop does not stop at a
									// match, so the last matching menu entry supplies the name.
									quanXiInfor.zqmc = typeTmenu1.name;
								}
							}
						}
					}


				}
				quanXiInfos.add(quanXiInfor);

				break;
			}

		}

	}
}
