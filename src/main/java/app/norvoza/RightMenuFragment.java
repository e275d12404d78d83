/*
 * Builds a right-side menu list for an item page and the dialogs it uses. The host fills the rows
 * with setMenuItems, then drives row 0 with setFavorite and setLoading. These three setters do
 * nothing until onCreateView has created the adapter, so the host must call them after the view
 * exists. A row tap goes through itemClickListener, which either starts the matching activity when
 * app.isTradeLogin is true or first leads to a login. The message and loading dialogs are kept in
 * static fields, so all instances share one of each.
 */
package app.norvoza;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import com.sellalia.utils.StringUtils;

import cn.feng.skin.manager.ThemeManager;

import com.datong.fz.R;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.app.GetTokenCallBack;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QLOptionsSDK;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.login.LoginForQQActivity;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.options.activity.EntrustBtnStyleActivity;
import com.sellalia.options.activity.ExerciseActivity;
import com.sellalia.options.activity.LockUnlockActivity;
import com.sellalia.options.activity.OptionsQueryManageActivity;
import com.sellalia.options.activity.QQTransferActivity;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RightMenuFragment extends Fragment implements View.OnClickListener {

	/**
	 * Set by setFavorite and read by the adapter, which colours row 0 red when it is true. A row-0
	 * tap hands the current value to FavoriteListener, so the listener gets the state from before
	 * the tap.
	 */
	private   boolean      inFavorites = false;
	/**
	 * When true, row 0 hides its text and shows its progress view. It changes only through
	 * setLoading, which redraws the list.
	 */
	private   boolean      loading     = false;
	/**
	 * Theme colour for normal row text, looked up once in initViews and reused for every row after
	 * that.
	 */
	private   int	       mainTextColor;
	private   FavoriteListener favoriteListener;
	private TextView       titleView;
	private ListView menuList;
	private GenericListAdapter<String> menuAdapter;
	/**
	 * Static, so showDialog on any instance cancels a dialog that another instance is still
	 * showing before it opens its own.
	 */
	public static DialogUtils dialog;
	public static LoadingDialog loadingDialog;
	private QlMobileApp app;
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.ql_fragment_menu_right, container, false);
		initViews();
		return rootView;
	}

	private void initViews() {
		app = QlMobileApp.getInstance();
		//标题
		titleView = rootView.findViewById(R.id.tv_title);
		titleView.setText("主菜单");
		rootView.findViewById(R.id.tv_back).setOnClickListener(this);

		mainTextColor = ThemeManager.getInstance().getColor(R.color.ql_text_main);

		menuList = rootView.findViewById(R.id.lv_menu);
		menuAdapter = new GenericListAdapter<String>(getActivity(), R.layout.ql_item_listview_rightmenu) {
			@Override
			public void convert(ViewHolder holder, String data) {
				// Row 0 is the favorite row and gets no arrow; every other row shows one.
				holder.getView(R.id.iv_arrow).setVisibility(holder.getPosition() == 0 ? View.INVISIBLE : View.VISIBLE);
				TextView name = holder.getView(R.id.tv_name);
				name.setText(data);
				name.setTextColor(holder.getPosition() == 0 && inFavorites ? Color.RED : mainTextColor);
				// Red text and the spinner affect only position 0. For example, with loading and
				// inFavorites both true the text is hidden, so its red colour is not seen until
				// loading ends.
				name.setVisibility(holder.getPosition() == 0 && loading ? View.GONE : View.VISIBLE);
				holder.getView(R.id.progress).setVisibility(holder.getPosition() == 0 && loading ? View.VISIBLE : View.GONE);
			}
		};
		menuList.setAdapter(menuAdapter);
		menuList.setOnItemClickListener(itemClickListener);
	}

	public void showMessage(String msg){
		if (TextUtils.isEmpty(msg))
			return;
		// Null or empty messages are dropped here. Any other message goes to showDialog with an
		// empty title and isMessage set to true.
		showDialog(msg, "", true);
	}

	public void showLoading(String msg) {
		try {
			// A loading dialog that is already showing is closed first, so the static field refers
			// to only one dialog. Exceptions in this step are only printed, so the new dialog
			// still opens.
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.cancel();
				loadingDialog.dismiss();
				loadingDialog = null;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		loadingDialog=new LoadingDialog(getActivity(), msg);
		loadingDialog.show();
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
			}
		}, (long) (6000));
	}

	public void dismissLoading(){
		try {
			// Does nothing when no dialog exists. Clearing the field lets the next showLoading
			// create a fresh dialog.
			if (loadingDialog!=null){
				loadingDialog.cancel();
				loadingDialog.dismiss();
				loadingDialog = null;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	@Override
	public void onClick(View v) {
		Activity activity = getActivity();
		// Only the back view registers this listener. It has an effect only when the host is a
		// SubMainActivity.
		if (activity instanceof SubMainActivity) {
			((SubMainActivity) activity).initApp();
		}
	}

	public void setFavoriteListener(FavoriteListener favoriteListener) {
		this.favoriteListener = favoriteListener;
	}

	public void setMenuItems(boolean opt) {
		List<String> names = new ArrayList<>();
		// The favorite entry is always at position 0, and both setFavorite and the click map
		// depend on that. With opt false the list has only this one row, so positions 1 to 5
		// cannot be tapped.
		names.add("加入自选");

		if (opt) {
			names.add("委托风格");
			names.add("行权");
			names.add("证券锁定/解锁");
			names.add("历史查询");
			names.add("银衍转账");
		}

		// The name list is built before this check, but it is thrown away if onCreateView has not
		// run yet.
		if (menuAdapter == null) {
			return;
		}
		menuAdapter.setData(names);
	}

	//判断该条目加入自选是否为选中状态
	public void setFavorite(boolean favorite) {
		if (menuAdapter == null) {
			return;
		}

		// The flag is stored only when the adapter exists, the same as in setLoading, so an early
		// call is lost rather than applied later.
		inFavorites = favorite;
		if (inFavorites) {
			menuAdapter.setItem(0, "删除自选");
		} else {
			menuAdapter.setItem(0, "加入自选");
		}
	}
	//判断加入自选是否为添加的状态
	public void setLoading(boolean loading) {
		if (menuAdapter == null) {
			return;
		}

		this.loading = loading;
		menuAdapter.notifyDataSetChanged();
	}

	public void showDialog(final String message, String title, boolean isMessage) {
		try {
			// Messages that contain either of the two listed substrings are dropped without a
			// dialog. Empty messages pass this check and still open one.
			if (!TextUtils.isEmpty(message) && (message.contains("解密数据") || message.contains("接收数据")))
				return;
			if (dialog != null && dialog.isShowing()) {
				dialog.cancel();
				dialog.dismiss();
				dialog = null;
			}
			dialog = new DialogUtils(getActivity(), message, title, null, isMessage);
			dialog.show();
			// Both buttons only dismiss the dialog and report nothing back to the caller.
			dialog.setonClick(new IClickCallBack() {
				@Override
				public void onClickOk() {
					dialog.dismiss();
				}

				@Override
				public void onClickCancel() {
					dialog.dismiss();
				}
			});
		} catch (Exception e) {
			// Any exception from building or showing the dialog is logged and swallowed, so
			// callers do not get it.
			DebugLog.logError("BaseActivity--->DialogShow:" + e.toString());
		}
	}

	/**
	 * onFavoriteClick receives inFavorites from before the tap, so the host decides whether to add
	 * or remove the item.
	 */
	public interface FavoriteListener {
		void onFavoriteClick(boolean favorite);
	}

	/**
	 * Two position maps exist. For qsid 3001, positions 4 and 5 open history query and transfer
	 * as labelled in setMenuItems, and positions 2 and 3 do nothing. For any other qsid, positions 1 to 5
	 * follow those labels.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> av, View view, int position, long id) {
			// The id from mConfigInfo chooses which position map is used. A separate value,
			// getQSIDFromMIniFile, later chooses the login route when the user is not logged in.
			int qsid = app.mConfigInfo.getQsId();
			if (qsid == 3001){
				switch (position) {
				case 0:
					//加入自选和删除自选 在任何时候都能操作
					if(favoriteListener != null){
						favoriteListener.onFavoriteClick(inFavorites);
					}
					break;
				case 1:
					//委托风格
					startActivityForResult(new Intent(getActivity(), EntrustBtnStyleActivity.class), 1);
					break;
				case 4:
					if(app.isTradeLogin == true){
						startActivity(new Intent(getActivity(), OptionsQueryManageActivity.class).putExtra("query_type", "opt_期权历史成交"));
					}else {
						Intent qqLoginIntent = new Intent(getActivity(), LoginForQQActivity.class);
						// Each login redirect sends its own from_which_page value: 8, 5, 7 and 6
						// for positions 2 to 5.
						qqLoginIntent.putExtra("from_which_page", 7);
						startActivity(qqLoginIntent);
					}
					break;
				case 5:
					if(app.isTradeLogin == true){
						startActivity(new Intent(getActivity(), QQTransferActivity.class));
					}else {
						Intent qqLoginIntent = new Intent(getActivity(), LoginForQQActivity.class);
						qqLoginIntent.putExtra("from_which_page", 6);
						startActivity(qqLoginIntent);
					}
					break;
				default:
					break;
				}

			}else {
				//QSID为75时未登录则先用token登录期权交易
				switch (position) {
				case 0:
					//加入自选和删除自选 在任何时候都能操作
					if(favoriteListener != null){
						favoriteListener.onFavoriteClick(inFavorites);
					}
					break;
				case 1:
					//委托风格
					startActivityForResult(new Intent(getActivity(), EntrustBtnStyleActivity.class), 1);
					break;
				case 2:
					if(app.isTradeLogin == true){
						//行权
						startActivity(new Intent(getActivity(), ExerciseActivity.class));
					}else {
						// An id other than 75 opens the login screen. Id 75 instead fetches a
						// token and logs into options trading in place, and opens ExerciseActivity
						// only from onTradeLoginSuccess.
						if (app.getQSIDFromMIniFile() != 75) {
							Intent qqLoginIntent = new Intent(getActivity(), LoginForQQActivity.class);
							qqLoginIntent.putExtra("from_which_page", 8);
							startActivity(qqLoginIntent);
						}else{
							// The callback runs later. The loading dialog appears only after a
							// non-empty token arrives, and an empty token ends with an error
							// message and no login attempt.
							QLOptionsSDK.getInstance().getToken(getContext(), true, new GetTokenCallBack() {
								@Override
								public void tokenCallBack(String token) {
									if (!StringUtils.isEmpty(token)) {
										QLOptionsSDK.getInstance().setTokenValue(token);
										showLoading( "期权交易正在登录,请稍等...");
										// Both listener methods run after the login finishes and
										// call startActivity or showDialog on this fragment, so
										// the fragment has to be attached to an activity by then.
										QLOptionsSDK.getInstance().initQQtradeLoginForHuarong(getActivity(), new QLOptionsSDK.TradeLoginListener() {

											@Override
											public void onTradeLoginSuccess() {
												// Both the success and the failure path dismiss
												// the loading dialog.
												dismissLoading();
												startActivity(new Intent(getActivity(), ExerciseActivity.class));
											}
											@Override
											public void onTradeLoginFail(String msg) {
												showMessage("登录期权交易失败:" + msg);
												dismissLoading();
											}
										});
									}else {
										showMessage("登录期权交易失败:无token值");
									}
								}
							});
						}
					}
					break;
				case 3:
					if(app.isTradeLogin == true){
						//证券的锁定和解锁
						startActivity(new Intent(getActivity(), LockUnlockActivity.class));
					}else {
						if (app.getQSIDFromMIniFile() != 75) {
							Intent qqLoginIntent = new Intent(getActivity(), LoginForQQActivity.class);
							qqLoginIntent.putExtra("from_which_page", 5);
							startActivity(qqLoginIntent);
						}else{
							QLOptionsSDK.getInstance().getToken(getContext(), true, new GetTokenCallBack() {
								@Override
								public void tokenCallBack(String token) {
									// Positions 3 to 5 store the token before checking it, so an
									// empty token is stored too. Position 2 stores only a
									// non-empty token.
									QLOptionsSDK.getInstance().setTokenValue(token);
									if (!StringUtils.isEmpty(token)) {
										showLoading( "期权交易正在登录,请稍等...");
										QLOptionsSDK.getInstance().initQQtradeLoginForHuarong(getActivity(), new QLOptionsSDK.TradeLoginListener() {

											@Override
											public void onTradeLoginSuccess() {
												dismissLoading();
												startActivity(new Intent(getActivity(), LockUnlockActivity.class));
											}
											@Override
											public void onTradeLoginFail(String msg) {
												showMessage("登录期权交易失败:" + msg);
												dismissLoading();
											}
										});
									}else {
										showMessage("登录期权交易失败:无token值");
									}
								}
							});
						}
					}
					break;
				case 4:
					// Every path to history query opens OptionsQueryManageActivity with the same
					// query_type extra, whether directly or after login.
					if(app.isTradeLogin == true){
						//历史查询
						startActivity(new Intent(getActivity(), OptionsQueryManageActivity.class).putExtra("query_type", "opt_期权历史成交"));
					}else {
						if (app.getQSIDFromMIniFile() != 75) {
							Intent qqLoginIntent = new Intent(getActivity(), LoginForQQActivity.class);
							qqLoginIntent.putExtra("from_which_page", 7);
							startActivity(qqLoginIntent);
						}else{
							QLOptionsSDK.getInstance().getToken(getContext(), true, new GetTokenCallBack() {
								@Override
								public void tokenCallBack(String token) {
									QLOptionsSDK.getInstance().setTokenValue(token);
									if (!StringUtils.isEmpty(token)) {
										showLoading( "期权交易正在登录,请稍等...");
										QLOptionsSDK.getInstance().initQQtradeLoginForHuarong(getActivity(), new QLOptionsSDK.TradeLoginListener() {

											@Override
											public void onTradeLoginSuccess() {
												dismissLoading();
												startActivity(new Intent(getActivity(), OptionsQueryManageActivity.class).putExtra("query_type", "opt_期权历史成交"));
											}
											@Override
											public void onTradeLoginFail(String msg) {
												showMessage("登录期权交易失败:" + msg);
												dismissLoading();
											}
										});
									}else {
										showMessage("登录期权交易失败:无token值");
									}
								}
							});
						}
					}

					break;
				case 5:
					// The transfer row opens QQTransferActivity with no extras once trade login is
					// already active or has just succeeded.
					if(app.isTradeLogin == true){
						startActivity(new Intent(getActivity(), QQTransferActivity.class));
					}else {
						if (app.getQSIDFromMIniFile() != 75) {
							Intent qqLoginIntent = new Intent(getActivity(), LoginForQQActivity.class);
							qqLoginIntent.putExtra("from_which_page", 6);
							startActivity(qqLoginIntent);
						}else{
							QLOptionsSDK.getInstance().getToken(getContext(), true, new GetTokenCallBack() {
								@Override
								public void tokenCallBack(String token) {
									QLOptionsSDK.getInstance().setTokenValue(token);
									if (!StringUtils.isEmpty(token)) {
										showLoading( "期权交易正在登录,请稍等...");
										QLOptionsSDK.getInstance().initQQtradeLoginForHuarong(getActivity(), new QLOptionsSDK.TradeLoginListener() {

											@Override
											public void onTradeLoginSuccess() {
												dismissLoading();
												startActivity(new Intent(getActivity(), QQTransferActivity.class));
											}
											@Override
											public void onTradeLoginFail(String msg) {
												showMessage("登录期权交易失败:" + msg);
												dismissLoading();
											}
										});
									}else {
										showMessage("登录期权交易失败:无token值");
									}
								}
							});
						}
					}

					break;
				// Any position above 5 does nothing; setMenuItems never makes more than six rows.
				default:
					break;
				}
			}

		}
	};
}
