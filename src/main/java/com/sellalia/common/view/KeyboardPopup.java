/*
 * Shows a full-width keypad popup at the bottom of the screen and turns each key press into a
 * string sent to a KeyListener. Plain keys send one digit, the four three-digit keys and the
 * "000"/"002" keys send their whole string, and the delete and clean buttons send the sentinels
 * "##" and "**". The popup keeps no text of its own: the caller assembles the value from these
 * callbacks and passes it back through setKeysEnabled to lock the entry keys once it reaches six
 * characters. showAnchored toggles the popup, and tapping the close icon or outside it dismisses
 * it.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.datong.fz.R;
import com.sellalia.utils.DensityUtils;

import trade.protocol.TradeRequestSender;

public class KeyboardPopup extends PopupWindow implements View.OnClickListener {

	/**
	 * Inflated once in the constructor; every key lookup in bindKeys and setKeysEnabled goes
	 * through this view.
	 */
	private View contentView;
	private Context context;
	private Button deleteButton;
	private Button cleanButton;
	/**
	 * Holds the string for the key most recently pressed and is passed straight on to the
	 * listener.
	 */
	private String input;
	private KeyListener keyListener;

	public KeyboardPopup(Context context,TradeRequestSender tradeRequestSender) {
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.ql_keyboard_subject, null);
		this.setContentView(contentView);

		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable plus outside-touchable means a tap outside the keypad closes it.
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		update();

		// A transparent but non-null background, so outside touches can dismiss the popup without
		// anything being drawn behind the keys.
		this.setBackgroundDrawable(new ColorDrawable(0x00000000));
		this.setAnimationStyle(android.R.style.Animation_Dialog);
		contentView.findViewById(R.id.iv_dismiss).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
		bindKeys();
	}

	@Override
	public void onClick(View v) {
		// Delete and clean edit nothing here; they only send "##" or "**", which never collide
		// with key strings because those contain only digits.
		switch (v.getId()) {
		case R.id.btn_delete:
			if (keyListener != null) {
				keyListener.onKey("##");
			}
			break;
		case R.id.btn_cleanl:
			if (keyListener != null) {
				keyListener.onKey("**");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The two editing buttons go to this class's onClick, while all sixteen entry keys share
	 * keyClickListener.
	 */
	private void bindKeys() {
		deleteButton = contentView.findViewById(R.id.btn_delete);
		cleanButton = contentView.findViewById(R.id.btn_cleanl);
		deleteButton.setOnClickListener(this);
		cleanButton.setOnClickListener(this);

		contentView.findViewById(R.id.btn_1).setOnClickListener(
				keyClickListener);
		contentView.findViewById(R.id.btn_2).setOnClickListener(
				keyClickListener);
		contentView.findViewById(R.id.btn_3).setOnClickListener(
				keyClickListener);
		contentView.findViewById(R.id.btn_4).setOnClickListener(
				keyClickListener);
		contentView.findViewById(R.id.btn_5).setOnClickListener(
				keyClickListener);
		contentView.findViewById(R.id.btn_6).setOnClickListener(
				keyClickListener);
		contentView.findViewById(R.id.btn_7).setOnClickListener(
				keyClickListener);
		contentView.findViewById(R.id.btn_8).setOnClickListener(
				keyClickListener);
		contentView.findViewById(R.id.btn_9).setOnClickListener(
				keyClickListener);
		contentView.findViewById(R.id.btn_0).setOnClickListener(
				keyClickListener);
		contentView.findViewById(R.id.btn_000).setOnClickListener(
				keyClickListener);
		contentView.findViewById(R.id.btn_002).setOnClickListener(
				keyClickListener);

		// These send three characters at once, e.g. pressing 600 then 1 delivers "600" and then
		// "1", which a listener that appends would turn into "6001".
		contentView.findViewById(R.id.btn_510).setOnClickListener(
				keyClickListener);
		contentView.findViewById(R.id.btn_600).setOnClickListener(
				keyClickListener);
		contentView.findViewById(R.id.btn_601).setOnClickListener(
				keyClickListener);
		contentView.findViewById(R.id.btn_300).setOnClickListener(
				keyClickListener);
	}

	/**
	 * Maps the clicked key's id to its string and forwards it; presses made before setListener is
	 * called are dropped.
	 */
	private View.OnClickListener keyClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_1:
				input = "1";
				break;
			case R.id.btn_2:
				input = "2";
				break;
			case R.id.btn_3:
				input = "3";
				break;
			case R.id.btn_4:
				input = "4";
				break;
			case R.id.btn_5:
				input = "5";
				break;
			case R.id.btn_6:
				input = "6";
				break;
			case R.id.btn_7:
				input = "7";
				break;
			case R.id.btn_8:
				input = "8";
				break;
			case R.id.btn_9:
				input = "9";
				break;
			case R.id.btn_0:
				input = "0";
				break;
			case R.id.btn_000:
				input = "000";
				break;
			case R.id.btn_002:
				input = "002";
				break;
			case R.id.btn_510:
				input = "510";
				break;
			case R.id.btn_600:
				input = "600";
				break;
			case R.id.btn_601:
				input = "601";
				break;
			case R.id.btn_300:
				input = "300";
				break;
			default:
				break;
			}
			if (keyListener != null) {
				keyListener.onKey(input);
			}
		}
	};

	/**
	 * Acts as a toggle: a second call while the popup is visible closes it. On API level 21 only,
	 * the popup is raised by the navigation bar height; on every other level it sits at the very
	 * bottom.
	 */
	public void showAnchored(View anchorView) {
		if (!isShowing()) {
			if (Build.VERSION.SDK_INT == 21) {
				showAtLocation(anchorView, Gravity.BOTTOM, 0,
						DensityUtils.getNavigationBarHeight(context));
			} else {
				showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
			}
		} else {
			dismiss();
		}
	}

	public void setListener(KeyListener keyListener) {
		this.keyListener = keyListener;
	}

	/**
	 * Enables entry keys only while the caller's value is shorter than six characters, e.g.
	 * "60012" leaves them on and "600123" turns them off. Delete and clean are never disabled, so
	 * the value can always be shortened. The value must be non-null.
	 */
	public void setKeysEnabled(String value) {
		boolean enabled = value.length() < 6;
		contentView.findViewById(R.id.btn_1).setEnabled(enabled);
		contentView.findViewById(R.id.btn_2).setEnabled(enabled);
		contentView.findViewById(R.id.btn_3).setEnabled(enabled);
		contentView.findViewById(R.id.btn_4).setEnabled(enabled);
		contentView.findViewById(R.id.btn_5).setEnabled(enabled);
		contentView.findViewById(R.id.btn_6).setEnabled(enabled);
		contentView.findViewById(R.id.btn_7).setEnabled(enabled);
		contentView.findViewById(R.id.btn_8).setEnabled(enabled);
		contentView.findViewById(R.id.btn_9).setEnabled(enabled);
		contentView.findViewById(R.id.btn_0).setEnabled(enabled);
		contentView.findViewById(R.id.btn_000).setEnabled(enabled);
		contentView.findViewById(R.id.btn_002).setEnabled(enabled);

		contentView.findViewById(R.id.btn_510).setEnabled(enabled);
		contentView.findViewById(R.id.btn_600).setEnabled(enabled);
		contentView.findViewById(R.id.btn_601).setEnabled(enabled);
		contentView.findViewById(R.id.btn_300).setEnabled(enabled);
	}

	public interface KeyListener {
		void onKey(String value);
	}

}
