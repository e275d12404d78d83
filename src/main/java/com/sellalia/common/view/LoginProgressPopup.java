/*
 * Shows a full-screen popup with a transparent background, holding a seek bar whose value is shown
 * as text with a floor of 5. Tapping the OK view passes that text to OnLoginListener. The bar
 * starts from a progress string stored on the app object, chosen by login type, and a touch above
 * the content layout dismisses the popup.
 */
package com.sellalia.common.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;

@SuppressLint("ViewConstructor")
public class LoginProgressPopup  extends PopupWindow implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	OnLoginListener listener = null;
	private TextView progressText;
	private SeekBar seekBar;
	private View contentView;
	private TextView okView;
	private QlMobileApp app = QlMobileApp.getInstance();

	public LoginProgressPopup(Activity ctx, int loginType) {
		super(ctx);
		LayoutInflater inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		contentView = inflater.inflate(R.layout.ql_popupwin_login,
				null);

		progressText = contentView.findViewById(R.id.tv_login_on);
		seekBar = contentView.findViewById(R.id.seekbar_def);
		okView = contentView.findViewById(R.id.tv_login_ok);

		okView.setOnClickListener(this);
		// The listener is attached before the stored progress is applied below, so any change made
		// by that restore also reaches onProgressChanged.
		seekBar.setOnSeekBarChangeListener(this);

		// Type 0 reads ProgressTimeQQ and type 1 reads ProgressTimeGP; any other type, or an empty
		// value, leaves the bar at its default. A stored value must be an integer string, since it
		// goes through Integer.parseInt.
		if (loginType == 0) {
			if (!TextUtils.isEmpty(app.ProgressTimeQQ)) {
				seekBar.setProgress(Integer.parseInt(app.ProgressTimeQQ));
			}
		} else if (loginType == 1) {
			if (!TextUtils.isEmpty(app.ProgressTimeGP)) {
				seekBar.setProgress(Integer.parseInt(app.ProgressTimeGP));
			}
		}
		this.setContentView(contentView);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setFocusable(true);

		ColorDrawable dw = new ColorDrawable(0x0000);
		this.setBackgroundDrawable(dw);

		// 点击内容区域上方时关闭
		contentView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				// Compares the touch's y with the top of layout_content, both in contentView
				// coordinates, and dismisses only on ACTION_UP above that line; returning true
				// consumes every touch on the root.
				final int height = contentView.findViewById(R.id.layout_content).getTop();
				final int y = (int) event.getY();

				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				return true;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_login_ok:
			// The value sent is the label text rather than the raw progress, so a progress of 5 or
			// less is sent as 5.
			if (listener != null)
				listener.onLogin(progressText.getText().toString().trim());
			break;

		default:
			break;
		}
		// Every click dismisses the popup, after the listener has been notified for the OK view.
		dismiss();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		switch (seekBar.getId()) {
		case R.id.seekbar_def:
			// Clamps the label at 5: progress 3 shows 5, while progress 12 shows 12.
			if (seekBar.getProgress() <= 5) {
				progressText.setText("5");
			} else {
				progressText.setText("" +String.valueOf(seekBar.getProgress()));
			}
			break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	public interface OnLoginListener {

		void onLogin(String trim);
	}

	public void setListener(OnLoginListener listener) {
		this.listener = listener;
	}
}
