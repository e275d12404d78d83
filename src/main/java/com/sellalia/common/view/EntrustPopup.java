/*
 * Shows a full-screen, transparent popup that describes a position and offers two actions,
 * reported to a listener as 0 for btn_pc and 1 for btn_fs. bind fills four text views from a
 * PositionInfo, and showAt toggles the popup at the bottom of a parent. Every click on the four
 * wired views dismisses it.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.bean.PositionInfo;
import com.sellalia.utils.DensityUtils;

public class EntrustPopup extends PopupWindow {
	private Context context;
	/** 绘制PopupWindow的View **/
	private View contentView;

	private OnEntrustTypeListener listener = null;
    private TextView typeView;
    private TextView hyNameView;
    private TextView averageView;
    private TextView numView;

	public interface OnEntrustTypeListener {
		/**
		 * 
		 * @param type
         *            0 ： btn_pc 1：btn_fs
		 */
		void onTypeSelected(int type);
	}

	/**
	 * Cancel and fl_click report nothing; all four ids reach dismiss, and with a null listener the
	 * action buttons only close the popup.
	 */
	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_pc:
				if (listener != null) {
					listener.onTypeSelected(0);
				}
				break;
			case R.id.btn_fs:
				if (listener != null) {
					listener.onTypeSelected(1);
				}
				break;
			case R.id.btn_cancel:
				break;
			case R.id.fl_click:
				break;
			}
			dismiss();
		}
	};

	public EntrustPopup(Context context) {
		this.context = context;

		contentView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ql_pwindow_entrust, null);
		setContentView(contentView);

		setWidth(LayoutParams.MATCH_PARENT);
		// With MATCH_PARENT size, a transparent background, and no focus or outside-touch
		// dismissal, taps are handled by the wired views such as fl_click.
		setHeight(LayoutParams.MATCH_PARENT);
		setFocusable(false);
		setOutsideTouchable(false);

		update();

		setBackgroundDrawable(new ColorDrawable(0x00000000));

		contentView.findViewById(R.id.btn_pc).setOnClickListener(clickListener);
		contentView.findViewById(R.id.btn_fs).setOnClickListener(clickListener);
		contentView.findViewById(R.id.btn_cancel).setOnClickListener(clickListener);
		contentView.findViewById(R.id.fl_click).setOnClickListener(clickListener);

        typeView = contentView.findViewById(R.id.tv_type);
        hyNameView = contentView.findViewById(R.id.tv_hyName);
        averageView = contentView.findViewById(R.id.tv_average);
        numView = contentView.findViewById(R.id.tv_num);
	}

	/**
	 * A null bean leaves the previous text in place; empty type and contract names show as blank,
	 * while CBJ and kysl are joined to their labels without any empty check.
	 */
	public void bind(PositionInfo bean) {
		if (bean != null) {
            typeView.setText(TextUtils.isEmpty(bean.typeName) ? "" : bean.typeName);
            hyNameView.setText(!TextUtils.isEmpty(bean.hyName) ? bean.hyName : "");
            averageView.setText("均价:" + bean.CBJ);
            numView.setText(bean.kysl + "张");
		}
	}

	/**
	 * Toggles visibility; on API level 21 the popup sits above the navigation bar by that bar's
	 * height.
	 */
	public void showAt(View parent) {
		if (!this.isShowing()) {
            if (Build.VERSION.SDK_INT == 21) {
                showAtLocation(parent, Gravity.BOTTOM, 0, DensityUtils.getNavigationBarHeight(context));
            } else {
                showAtLocation(parent, Gravity.BOTTOM, 0, 0);
            }
		} else {
			this.dismiss();
		}
	}

	/**
	 * Can be set before or after showing, because the click handler reads the field at click time.
	 */
	public void setOnTypeSelectedListener(OnEntrustTypeListener listener) {
		this.listener = listener;
	}

}
