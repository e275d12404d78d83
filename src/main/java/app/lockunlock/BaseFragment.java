/*
 * Base fragment that turns Android lifecycle and setUserVisibleHint callbacks into first-visible,
 * visible and hidden hooks for subclasses, and offers shared dialog, loading and toast helpers.
 * onCreateView inflates the subclass layout, caches app, activity context and screen width,
 * registers with EventBus, then calls initViews; onDestroy unregisters. onFirstUserVisible goes
 * through checkFirstVisible, which both onActivityCreated and the first visible hint call, so it
 * waits until both have happened. Later resumes and pauses are reported through onUserVisible and
 * onHidden while the visible hint is set.
 */
package app.lockunlock;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.app.StatusEvent;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DisplayUtils;
import com.sellalia.utils.LoadingDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseFragment extends Fragment {

	/**
	 * True between a resume other than the first and the next pause; it stays false after the very
	 * first onResume.
	 */
	public boolean resumed;
	protected View rootView;
	protected QlMobileApp app;
	protected Context context;
	protected int screenWidth;
	/**
	 * Static, so one dialog is shared by every BaseFragment instance; showing a new one dismisses
	 * whatever any fragment left showing.
	 */
	public static DialogUtils dialog;//使用公用显示对话框
	public LoadingDialog loadingDialog;//等待提示
	private static final String className = BaseFragment.class.getSimpleName();
	/***********************************
	 * 这是对每个页面的监听，当每个页面第一次被显示是调用，与onResume的区别就是每次显示不会调用它，而onResume调用
	 ****************/
	private boolean firstShown = true;
	private boolean firstHidden = true;
	private boolean pageStarted;
	/**
	 * Makes the first onResume do nothing, since the first showing is reported by
	 * onFirstUserVisible instead.
	 */
	private boolean skipFirstResume = true;


	/**
	 * 显示对话框
	 * @param msg
	 * @param oktitle
	 */
	public void showDialog(final String msg, String oktitle,  boolean isToast) {
		try {
			if (dialog!= null && dialog.isShowing()) {
				dialog.cancel();
				dialog.dismiss();
				dialog = null;
			}
			dialog = new DialogUtils(context, msg, oktitle,null,isToast);
			dialog.show();
			dialog.setonClick(new IClickCallBack() {
				@Override
				public void onClickCancel() {
					dialog.dismiss();
				}

				@Override
				public void onClickOk() {
					dialog.dismiss();
				}
			});
		} catch (Exception e) {
			DebugLog.logError(className, "DialogShow--->"+e.toString());
		}

	}

	/****
	 * 显示消息对话框
	 ************/
	public void showMessage(final String oktitle) {
		// Null or empty text shows nothing; otherwise the text becomes the dialog message with an
		// empty ok title and the toast flag on.
		if (TextUtils.isEmpty(oktitle)){
			return;
		}
		showDialog(oktitle,"",true);
	}

	/**
	 * 显示加载等待
	 */
	public void showLoading(String tips) {
		// A loading dialog that is no longer showing is simply replaced, without being cancelled
		// or dismissed.
		Dialog shown = loadingDialog;
		if (shown != null && shown.isShowing()) {
			loadingDialog.cancel();
			loadingDialog.dismiss();
			loadingDialog = null;
		}

		loadingDialog  = new LoadingDialog(getActivity(),tips);
		loadingDialog .show();
	}

	protected void showToast(String txt){
		Toast.makeText(context,txt,Toast.LENGTH_SHORT).show();
	}
	/**
	 * 取消加载等待
	 */
	public void dismissLoading() {
		if (loadingDialog != null){
			loadingDialog.cancel();
			loadingDialog.dismiss();
			loadingDialog = null;
		}

	}


	private void initBase() {
		app = QlMobileApp.getInstance();
		context = getActivity();
		screenWidth = DisplayUtils.getScreenWidth(getActivity());
		DisplayUtils.getScreenHeight(getActivity());
		try {
			// Guarded because EventBus refuses to register the same subscriber twice.
			if (!EventBus.getDefault().isRegistered(this)) {
				EventBus.getDefault().register(this);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public abstract int getLayoutId();

	public abstract void initViews();

	public void onFirstHidden() {
	}

	public abstract void onFirstUserVisible();

	public void onHidden() {
	}

	public abstract void onUserVisible();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		checkFirstVisible();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With a layout id of 0 nothing is inflated, and initBase and initViews are skipped, so
		// app, context and screenWidth stay unset and no EventBus registration happens.
		if (getLayoutId() != 0) {
			rootView = inflater.inflate(getLayoutId(), container, false);
			initBase();
			initViews();
			return rootView;
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if (EventBus.getDefault().isRegistered(this)) {
				EventBus.getDefault().unregister(this);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (getUserVisibleHint()) {
			onHidden();
		}
		resumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (skipFirstResume) {
			skipFirstResume = false;
		} else {
			if (getUserVisibleHint()) {
				onUserVisible();
			}
			resumed = true;
		}
	}

	/**
	 * The first call only sets pageStarted; every later call runs onFirstUserVisible, so whichever
	 * of onActivityCreated and the first visible hint comes second triggers it.
	 */
	public synchronized void checkFirstVisible() {
		if (pageStarted) {
			onFirstUserVisible();
		} else {
			pageStarted = true;
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			if (firstShown) {
				firstShown = false;
				checkFirstVisible();
			} else {
				onUserVisible();
			}
		} else {
			if (firstHidden) {
				firstHidden = false;
				onFirstHidden();
			} else {
				onHidden();
			}
		}
	}

	/**
	 * Gives EventBus a subscriber method, which it requires before register succeeds for this
	 * class; subclasses can override it to handle StatusEvent on the posting thread.
	 */
	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onEvent(StatusEvent status){

	}

}
