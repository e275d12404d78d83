/*
 * Shows a cancelable dialog with a title, a message and one OK button; the two texts travel in the
 * arguments, and the OK listener is kept in a field. A tap on OK passes this dialog to the
 * listener and does not dismiss it, so the listener decides whether to close it.
 */
package com.sellalia.common.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.datong.fz.R;

public class SingleButtonDialogFragment extends DialogFragment implements View.OnClickListener {
	/**
	 * Not kept in the arguments, so a dialog the system recreates has no listener and OK then does
	 * nothing.
	 */
	private OnOkClickListener listener = null;

	private Button okButton;
	private TextView titleView;
	private TextView contentView;

	public static SingleButtonDialogFragment newInstance(String title, String content, OnOkClickListener listener) {
		return createInstance(title, content, listener);
	}

	private static SingleButtonDialogFragment createInstance(String title, String content, OnOkClickListener listener) {
		SingleButtonDialogFragment instance = new SingleButtonDialogFragment();
		instance.setCancelable(true);
		instance.listener = listener;
		Bundle args = new Bundle();
		args.putString("button_title", title);
		args.putString("button_content", content);
		instance.setArguments(args);
		return instance;
	}

	private void bindArguments() {
		Bundle args = getArguments();
		String title = args.getString("button_title");
		String message = args.getString("button_content");
		titleView.setText(title);
		contentView.setText(message);
	}

	private void bindListeners() {
		okButton.setOnClickListener(this);
	}

	private void setupWindow() {
		try {
			// The try covers getDialog() returning null when the fragment is not shown as a
			// dialog.
			getDialog().requestWindowFeature(STYLE_NO_TITLE);
			getDialog().getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_ok) {
			if (listener != null) {
				listener.onOkClick(this);
			}
		}
	}

	public interface OnOkClickListener {
		void onOkClick(SingleButtonDialogFragment dialog);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The window is styled before inflating, and findViews must run before bindListeners and
		// bindArguments, which use the fields it fills.
		setupWindow();
		View view = inflater.inflate(R.layout.multiple_single_button_content, container, false);
		findViews(view);
		bindListeners();
		bindArguments();
		return view;
	}

	private void findViews(View view) {
		okButton = view.findViewById(R.id.button_ok);
		titleView = view.findViewById(R.id.tView_title);
		contentView = view.findViewById(R.id.tView_content);
	}

}
