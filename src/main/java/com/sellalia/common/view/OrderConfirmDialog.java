/*
 * Shows an order summary dialog built from its arguments and reports the user's decision through
 * two listener interfaces. newInstance only attaches the bundle. onCreateView styles the window,
 * inflates the layout and calls initViews, which reads "order_name", "order_content", "gp" and
 * "order_color" and adds one text row per content line. A row containing the holder-account label
 * becomes tappable and shows the account as colored, underlined HTML; if the app's account info
 * knows the account, the market prefix and main-account marker are added. A contract-account row
 * is formatted the same way but has no tap handler. Confirm and cancel dismiss and then notify
 * their listeners. Tapping the holder-account row opens an AccountSelectDialogFragment, and the
 * account picked there is passed on to OrderListener.
 */
package com.sellalia.common.view;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.sellalia.utils.StringUtils;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.utils.BuySellUtils;

import java.util.ArrayList;

/**
 * 点击下单之后再次弹出的下单提示窗口．
 */

public class OrderConfirmDialog extends DialogFragment implements View.OnClickListener {

    private TextView titleView;
    private LinearLayout contentLayout;
    private View rootView;
    /**
     * Read from the "gp" argument; it decides which source string the account picker is opened
     * with.
     */
    private boolean fromGp;
    /**
     * ConfirmListener hears only confirm, while OrderListener hears cancel and account picks;
     * either may be null.
     */
    private ConfirmListener confirmListener;
    private OrderListener orderListener;
    /**
     * Set in initViews to the last content row that holds the holder-account label; it stays null
     * if no row does, and then setGdzhText does nothing.
     */
    private TextView gdzhView;
    private TextView contractView;

    private String buildGdzhText(String rawNum) {

        // Looks up the raw number in the account info held by the QlMobileApp instance; if there
        // is no match, the bare number is shown.
        AccountInfo.StockHolderInfo holderInfo = QlMobileApp.getInstance().gpAccountInfo.getStockInfoFromGdzh(rawNum);

        if (holderInfo == null) {
            return "股东账号：<font color='#4B6C9D'><u>" + rawNum + "</u></font>";
        } else {
            // A matched entry adds the market prefix derived from its jysc and, when mainflag is
            // true, the main-account suffix, all inside the same underlined colored span.
            return "股东账号：<font color='#4B6C9D'><u>" +
                    BuySellUtils.getMarketPrefix(holderInfo.jysc)
                    + rawNum + "&#160" + (holderInfo.mainflag ? " 主账号" : "") + "</u></font>";
        }
    }

    private String buildContractText(String rawNum) {
        return "合约账户：<font color='#4B6C9D'><u>" + rawNum + "</u></font>";
    }

    private void initViews() {
        titleView = rootView.findViewById(R.id.tv_title);
        contentLayout = rootView.findViewById(R.id.ll_group);
        rootView.findViewById(R.id.btn_cancel).setOnClickListener(this);
        rootView.findViewById(R.id.btn_confirm).setOnClickListener(this);
        // Read before the content list, so the title shows even when no content is supplied.
        String title = getArguments().getString("order_name", "");
        titleView.setText(title);
        //标题为详情时隐藏取消键和提示
        if (!TextUtils.isEmpty(title) && "详情".equals(title)) {
            rootView.findViewById(R.id.btn_cancel).setVisibility(View.GONE);
            rootView.findViewById(R.id.tv_tip).setVisibility(View.GONE);
        }
        ArrayList<String> content = getArguments().getStringArrayList("order_content");
        fromGp = getArguments().getBoolean("gp");
        // A missing content list returns here after fromGp is read but before order_color is
        // applied, so the title keeps its default color.
        if (content == null) {
            return;
        }
        int model = getArguments().getInt("order_color", -1);
        if (model != -1) {
            // -1 doubles as the absent marker, so a value of -1, which is opaque white, leaves the
            // default color.
            titleView.setTextColor(model);
        }
        for (String str : content) {
            TextView tv = new TextView(getActivity());
            tv.setText(str);
            tv.setTextSize(14);
            tv.setTextColor(getResources().getColor(R.color.ql_text_main));
            tv.setGravity(Gravity.START);
            if (!StringUtils.isEmpty(str) && str.contains("股东账号：")) {
                gdzhView = tv;
                tv.setBackgroundResource(R.drawable.view_back_gray);
                tv.setOnClickListener(this);
                // gdzhView is assigned just above because setGdzhText writes only to that field;
                // the label is removed so the HTML builder can add it back inside the formatted
                // text.
                setGdzhText(str.replace("股东账号：", ""));
            }
            if (!StringUtils.isEmpty(str) && str.contains("合约账户：")) {
                contractView = tv;
                tv.setBackgroundResource(R.drawable.view_back_gray);
                setContractText(str.replace("合约账户：", ""));
            }
            if (!StringUtils.isEmpty(str)&&str.contains("无法覆盖交易成本")) {
                tv.setTextColor(this.getResources().getColor(R.color.color_cbox_policy));
            }
            // Padding values are in pixels, not density-independent units.
            tv.setPadding(60, 5, 5, 10);
            contentLayout.addView(tv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public void setGdzhText(String rawText) {
        if (gdzhView != null) {
            // Can be called again once the view exists to replace the shown account; before
            // initViews has found a row it does nothing.
            gdzhView.setText(Html.fromHtml(buildGdzhText(rawText)));
        }
    }

    public void setContractText(String rawText) {
        if (contractView != null) {
            contractView.setText(Html.fromHtml(buildContractText(rawText)));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_cancel) {
            // Both buttons dismiss before they notify, and cancel goes to OrderListener rather
            // than ConfirmListener.
            dismiss();
            if (orderListener != null) {
                orderListener.onCancel();
            }
        } else if (v.getId() == R.id.btn_confirm) {
            dismiss();
            if (confirmListener != null) {
                confirmListener.onConfirm();
            }
        } else if ((v instanceof TextView) && ((TextView) v).getText().toString().contains("股东账号")) {
            Bundle bundle;
            if (fromGp) {
                // The picker is opened with "from_gp" or "from_qq" depending on the gp argument.
                bundle = AccountSelectDialogFragment.createArguments("from_gp");

            } else {
                bundle = AccountSelectDialogFragment.createArguments("from_qq");
            }
            AccountSelectDialogFragment fragment = AccountSelectDialogFragment.newInstance(bundle, new AccountSelectDialogFragment.OnAccountSelectListener() {
                @Override
                public void onAccountSelected(AccountInfo.StockHolderInfo holderInfo) {
                    Toast.makeText(OrderConfirmDialog.this.getActivity(), "你选择的股东账号是 :"
                                    + holderInfo.gdzh + (holderInfo.mainflag ? "主账号" : ""),
                            Toast.LENGTH_SHORT).show();
                    if (orderListener != null) {
                        orderListener.onAccountSelected(holderInfo);
                    }
                }
            });
            // Shown through the child fragment manager, which ties the picker to this dialog's
            // lifecycle; the empty tag gives no useful name for looking it up later.
            fragment.show(getChildFragmentManager(),"");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The window is styled before the view is inflated and returned, because
        // requestWindowFeature must come before the dialog content is set; the rounded drawable
        // set after it replaces the transparent background.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog);
        rootView = inflater.inflate(R.layout.ql_dialog_order_confirm, container, false);
        initViews();
        return rootView;
    }

    /**
     * Only attaches the bundle; listeners are plain fields and must be set separately after
     * creation.
     */
    public static OrderConfirmDialog newInstance(Bundle args) {
        OrderConfirmDialog instance = new OrderConfirmDialog();
        instance.setArguments(args);
        return instance;
    }

    public void setConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void setOrderListener(OrderListener listener) {
        this.orderListener = listener;
    }

    public interface ConfirmListener {
        void onConfirm();
    }

    public interface OrderListener {
        void onCancel();

        void onAccountSelected(AccountInfo.StockHolderInfo holderInfo);
    }
}
