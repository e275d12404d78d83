/*
 * Shows a dialog fragment with a title, a message and OK and Cancel buttons, and reports the
 * choice to an IClickCallBack. The static factory puts the title and message into the arguments
 * bundle under "button_title" and "button_content", and it sets the callback directly on the
 * instance. onCreateView strips the window title and applies a rounded background. It then
 * inflates the layout, looks up the views, registers this class as the click listener and copies
 * the arguments into the text views. Either button calls the matching callback method, if one is
 * set, and then dismisses.
 */
package com.sellalia.common.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.datong.fz.R;
import com.sellalia.common.app.IClickCallBack;

/**
 * 通用的带确定按钮和取消按钮的Dialog显示页面
 */

public class ConfirmDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Set only by createWithArgs and not stored in the arguments bundle; when it is null, a click
     * still dismisses the dialog without notifying anyone.
     */
    private IClickCallBack callback;
    private Button btnOk;
    private Button btnCancel;
    private TextView titleView;
    private TextView contentView;

    public static ConfirmDialogFragment newInstance(String button_title, String button_content,
                                                    IClickCallBack callback) {
        return createWithArgs(button_title, button_content, callback);
    }

    /**
     * The bundle keys written here must match the keys that bindArguments reads back.
     */
    private static ConfirmDialogFragment createWithArgs(String button_title, String button_content,
                                                        IClickCallBack callback) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        fragment.callback = callback;  //用来回调参数。参数是回调函数的接口
        Bundle bundle = new Bundle();
        bundle.putString("button_title", button_title);
        bundle.putString("button_content", button_content);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void bindArguments(){
        //获取到Bundle参数，
        Bundle bundle = getArguments();
        // getString returns null for a missing key, and setText shows null as empty text.
        String title = bundle.getString("button_title");
        String content = bundle.getString("button_content");
        titleView.setText(title);
        contentView.setText(content);
    }

    private void bindListeners(){
        //监听回调函数，btnOk接口，btnCancel接口.
        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

    }

    private void setupWindow(){
        try {
            // requestWindowFeature must run before the dialog content is set, so this runs first
            // in onCreateView; any exception here, such as from a null dialog, is printed and the
            // view still inflates.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by view id; a click from any other view matches neither branch
        // but still dismisses.
        if (v.getId() == R.id.button_ok) {
            if(callback!=null){
                callback.onClickOk();
            }

        } else if (v.getId() == R.id.button_cancel) {
            if(callback!=null){
                callback.onClickCancel();
            }
        }
        // Runs after the callback for either button, so the callback fires while the dialog is
        // still attached.
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setupWindow();
        // attachToRoot is false because the fragment attaches the returned view itself.
        View view = inflater.inflate(R.layout.multiple_content, container, false);
        // Order matters: bindViews fills the fields that bindListeners and bindArguments
        // dereference, so calling it later would throw a NullPointerException.
        bindViews(view);
        bindListeners();
        bindArguments();
        return view;
    }

    private void bindViews(View view) {
        btnOk = view.findViewById(R.id.button_ok);
        btnCancel = view.findViewById(R.id.button_cancel);
        titleView = view.findViewById(R.id.tView_title);
        contentView = view.findViewById(R.id.tView_content);
    }


}
