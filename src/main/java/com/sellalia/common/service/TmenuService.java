/*
 * Builds the app-wide menu in qlApp.mTMenu and retries until it exists. onCreate goes foreground
 * and starts a 15-second timer whose tick posts 999; while the menu is empty, each tick registers
 * on EventBus and sends a range request whose reply arrives as function 26 on market 145. That
 * reply, a list of menu entries, is grouped by code into mTMenu and followed by a function-36
 * quote request for one security per code. The 36 reply fills names, prices and type into the
 * entries, saves mTMenu as JSON under txbj_menu, passes the list to ReminderManager, may start
 * ImportantNoticeService, and stops the service a second later.
 */
package com.sellalia.common.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.sellalia.utils.StringUtils;

import app.net.decode.QuoteConnection;

import trade.protocol.QuoteRequests;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.MessageParams;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.TypeTmenu;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.constant.ReminderManager;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.PeriodicTimer;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 请求电文：145,26  145,36
 * 把所有菜单的数据存放到mTMenu（大对象）中，并保存到本地
 * <p>
 * TMenu、TypeTmenu {代码， 市场， date日期列表}
 */
public class TmenuService extends Service {
	List<TypeTmenu> menuList;
	QlMobileApp qlApp;
	private String tag = "TmenuService";
	private PeriodicTimer refreshTimer;
	/**
	 * Tags this service's requests; replies whose first element carries another pageId are
	 * ignored.
	 */
	private int pageId = -2;

	@Override
	public void onCreate() {
		super.onCreate();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel channel = new NotificationChannel("service_01", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
				manager.createNotificationChannel(channel);
				Notification notification = new Notification.Builder(getApplicationContext(), "service_01").build();
				startForeground(1, notification);
			}

		}


		qlApp = QlMobileApp.getInstance();

		startRefreshTimer();

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Stops further 999 ticks before unregistering.
		if (refreshTimer != null) {
			refreshTimer.stop();
		}
		unregisterEventBus();
		super.onDestroy();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(MessageParams params) {
		int type = params.getWhat();
		int what = params.getArg1();//decode的what
		int arg1 = params.getArg3();//功能号
		Object obj = params.getObj();
		Message msg = new Message();
		msg.arg1 = arg1;
		msg.arg2 = params.getArg2();
		msg.obj = obj;
		msg.what = what;

		Log.i(tag, tag + ">>>onEvent--->type:" + type + "--->[" + what + "," + arg1 + "]");
		// Only type 0 events for functions 26 and 36 on market 145 are handled, and handleMessage
		// is called directly, so the reply is processed inside this MAIN-thread event call instead
		// of being queued.
		if (type == 0 && params.getArg2() == 145 && (params.getArg3() == 26 || params.getArg3() == 36)) {
			handler.handleMessage(msg);
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		unregisterEventBus();
		return super.onUnbind(intent);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.i(tag, tag + ">>>what:" + msg.what + " arg1:" + msg.arg1 + ",arg2:" + msg.arg2);
			switch (msg.what) {
				case 999: {
					// When a tick finds the menu already built, by this service or by other code,
					// the service ends; otherwise it asks again, so requests repeat every 15
					// seconds until a round completes.
					if (qlApp.mTMenu != null && qlApp.mTMenu.menuList != null && qlApp.mTMenu.menuList.size() != 0) {
						unregisterEventBus();
						stopSelf();
					} else {
						requestMarketData();
					}
					break;
				}

				case 100: {
					if (msg.arg1 == 26 && msg.arg2 == 145) {
						// The raw 26 reply is kept in menuList because the 36 handling below reads
						// it again.
						menuList = (List<TypeTmenu>) msg.obj;
						if (menuList == null || menuList.size() == 0 || menuList.get(0) == null || menuList.get(0).pageId != pageId) {
							return;
						}
						requestTradeQuotes(menuList);

					} else if (msg.arg1 == 36 && msg.arg2 == 145) {
						List<StockInfo> stockInfos = (List<StockInfo>) msg.obj;
						if (stockInfos == null || stockInfos.size() == 0 || stockInfos.get(0) == null || stockInfos.get(0).pageId != pageId) {
							return;
						}
						applyQuotes(stockInfos);
						//保存qlApp.mTMenu到本地
						Gson gson = new Gson();
						// Saved right after applyQuotes, so the JSON holds the rebuilt,
						// quote-filled menu.
						qlApp.spUtils.putString("txbj_menu", gson.toJson(qlApp.mTMenu));

						// The entries kept in mTMenu are objects from this same list and were
						// already filled by applyQuotes; this pass fills the remaining entries too
						// before the whole list goes to ReminderManager.
						for (StockInfo stockInfo : stockInfos) {
							for (TypeTmenu typeTmenu : menuList) {
								if (stockInfo != null && typeTmenu != null) {
									if (!StringUtils.isEmpty(stockInfo.zqdm) && !StringUtils.isEmpty(typeTmenu.code)) {
										if (StringUtils.equalsStrings(stockInfo.zqdm, typeTmenu.code)) {
											typeTmenu.name = stockInfo.zqmc;
											typeTmenu.yesterday = stockInfo.yesterday * 1.00d / Math.pow(10, stockInfo.priceTimes);
											typeTmenu.noterday = stockInfo.now * 1.00d / Math.pow(10, stockInfo.priceTimes);
											typeTmenu.zqlb = stockInfo.zqlb;
										}
									}

								}

							}
						}
						ReminderManager.getInstance(TmenuService.this.getApplicationContext()).setTypeMenus(menuList);
						// A value of 0 under OpenImportantNotice/openNotice starts the notice
						// service, in its foreground form on Android 8 and later; -1 is the
						// default when the key is missing.
						int importantNotice = qlApp.getMIniFile().getInt("OpenImportantNotice", "openNotice", -1);
						if (importantNotice == 0) {
							Intent intent1 = new Intent(getApplicationContext(), ImportantNoticeService.class);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
								startForegroundService(intent1);
							} else {
								startService(intent1);
							}


						}
						// Stopping is delayed one second through what 1000.
						handler.sendEmptyMessageDelayed(1000, 1000);
					}
					break;
				}


				case 1000: {

					TmenuService.this.stopSelf();
					break;
				}
				default:
					break;
			}
		}
	};


	private void requestMarketData() {
		registerEventBus();
		QuoteConnection hqNet = qlApp.mHqNet;
		if (hqNet == null) {
			return;
		}
		qlApp.isForTxbj = false;
		hqNet.setHandler(handler);

		// The market number comes from the ini key market/bd, 0 if it is missing.
		QuoteRequests.requestRange(qlApp.mHqNet, qlApp.getMIniFile().getInt("market", "bd", 0), 0, pageId);
	}


	private void startRefreshTimer() {

		// The timer only posts to the handler, so the 999 work runs on the handler's thread, not
		// the timer's.
		refreshTimer = new PeriodicTimer(15000, new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(999);
			}
		});
		refreshTimer.start();
	}

	public void registerEventBus() {
		try {
			if (!EventBus.getDefault().isRegistered(this)) {
				EventBus.getDefault().register(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void unregisterEventBus() {
		try {
			if (EventBus.getDefault().isRegistered(this)) {
				EventBus.getDefault().unregister(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * 申请行情交易
	 *
	 * @param menuList
	 */
	public void requestTradeQuotes(List<TypeTmenu> menuList) {

		// A fixed list of field numbers sent with the quote request.
		List<Integer> infoList = new ArrayList<>();
		infoList.add(10);
		infoList.add(9);
		infoList.add(30);
		infoList.add(1);
		infoList.add(19);
		infoList.add(5);
		infoList.add(11);

		// Expects mHqNet to be set; the quote reply comes back to this handler as function 36.
		qlApp.mHqNet.setHandler(handler);
		QuoteRequests.requestStockList(qlApp.mHqNet, buildStockInfos(menuList), infoList, pageId);
	}

	public void applyQuotes(List<StockInfo> stockInfos) {
		List<TypeTmenu> typeTmenus = qlApp.mTMenu.menuList;
		for (StockInfo stockInfo : stockInfos) {
			for (TypeTmenu typeTmenu : typeTmenus) {
				if (stockInfo != null && typeTmenu != null) {
					if (!StringUtils.isEmpty(stockInfo.zqdm) && !StringUtils.isEmpty(typeTmenu.code)) {
						if (StringUtils.equalsStrings(stockInfo.zqdm, typeTmenu.code)) {
							typeTmenu.name = stockInfo.zqmc;
							// Prices arrive as integers scaled by 10^priceTimes: yesterday 31250
							// with priceTimes 3 gives 31.25.
							typeTmenu.yesterday = stockInfo.yesterday * 1.00d / Math.pow(10, stockInfo.priceTimes);
							typeTmenu.noterday = stockInfo.now * 1.00d / Math.pow(10, stockInfo.priceTimes);
							typeTmenu.zqlb = stockInfo.zqlb;
						}
					}
				}

			}
			//首次时把510180或510050加入自选
			if (!qlApp.spUtils.getBoolean("is_add")) {
				if (stockInfo.zqdm.equals("510180")) {
					ZxStockInfo zxZdInfo = new ZxStockInfo();
					zxZdInfo.zqdm = stockInfo.zqdm;
					zxZdInfo.market = stockInfo.market;
					qlApp.mZxStockInfos.add(zxZdInfo);
					qlApp.spUtils.putBoolean("is_add", true);
				} else if (stockInfo.zqdm.equals("510050")) {
					ZxStockInfo zxZdInfo = new ZxStockInfo();
					zxZdInfo.zqdm = stockInfo.zqdm;
					zxZdInfo.market = stockInfo.market;
					qlApp.mZxStockInfos.add(zxZdInfo);
					qlApp.spUtils.putBoolean("is_add", true);
				}
			}

		}
	}

	private List<StockInfo> buildStockInfos(List<TypeTmenu> menuList) {
		// The global list is rebuilt from scratch, so mTMenu must already be non-null.
		qlApp.mTMenu.menuList.clear();

		List<StockInfo> result = new ArrayList<StockInfo>();
		String stockCodeTemp = "";

		int j = 0;
		List<Integer> dateList = new ArrayList<>();
		for (TypeTmenu tmenu : menuList) {
			// Groups runs of consecutive entries with the same code: for codes A, A, B with dates
			// d1, d2, d3, quotes are requested for A and B, and mTMenu gets the second A entry
			// with dates d1, d2 and the B entry with d3. Equal codes that are not adjacent form
			// separate groups.
			if (!TextUtils.equals(stockCodeTemp, tmenu.code)) {//一旦不等于，则开始加入到result列表，去申请行情
				StockInfo info = new StockInfo();
				info.market = tmenu.market;
				info.zqdm = tmenu.code;
				result.add(info);

				// A new code closes the previous run, whose last entry at index j - 1 receives the
				// collected dates.
				if (j != 0) {
					TypeTmenu typeTmenu = menuList.get(j - 1);
					typeTmenu.dateList.clear();
					typeTmenu.dateList.addAll(dateList);
					qlApp.mTMenu.menuList.add(typeTmenu);
				}

				dateList.clear();
				dateList.add(tmenu.date);

			} else {
				dateList.add(tmenu.date);
			}
			// The final entry closes the last run, which no later code change would flush.
			if (j == menuList.size() - 1) {
				TypeTmenu typeTmenu = menuList.get(j);
				typeTmenu.dateList.clear();
				typeTmenu.dateList.addAll(dateList);
				qlApp.mTMenu.menuList.add(typeTmenu);
			}
			stockCodeTemp = tmenu.code;
			j++;

		}
		//打印
		if (QlMobileApp.getInstance().getIsDebug()) {

			for (TypeTmenu tMenu : qlApp.mTMenu.menuList) {
				StringBuilder sb = new StringBuilder();
				sb.append("股票代码:" + tMenu.code + "日期：");
				for (Integer integer : tMenu.dateList) {
					sb.append(integer + "/");
				}
				DebugLog.logDebug(tag, sb.toString());
			}
		}

		Log.i(tag, tag + ">>>decode_145_26:qlApp.mTMenu.menuList:" + qlApp.mTMenu.menuList);
		return result;
	}

}
