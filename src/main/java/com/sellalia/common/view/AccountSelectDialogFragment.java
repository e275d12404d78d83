/*
 * Shows a dialog listing the stock holder accounts kept on the app-wide QlMobileApp instance and
 * reports the tapped account to a listener. newInstance stores the argument bundle from
 * createArguments and the listener. onCreateView inflates the layout, styles the window and builds
 * a RecyclerView whose AccountAdapter picks the list by the "from" argument. Each
 * AccountViewHolder remembers the account it shows, so a tap can pass it back and close the
 * dialog. The listener lives in a plain field and not in the arguments, so a fragment the system
 * recreates has none, and taps then do nothing.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.utils.BuySellUtils;

import java.util.ArrayList;
import java.util.List;

public class AccountSelectDialogFragment extends DialogFragment {
    private RecyclerView recyclerView;
    /**
     * Key under which createArguments stores the source and loadAccounts reads it back.
     */
    private final static String COM_FROM = "from_where";
    /**
     * Set only by newInstance and read by AccountViewHolder.onClick at tap time.
     */
    public OnAccountSelectListener listener;
    public interface OnAccountSelectListener {
        void onAccountSelected(AccountInfo.StockHolderInfo selectedAccount);
    }

    public static AccountSelectDialogFragment newInstance(Bundle args, OnAccountSelectListener listener) {
        AccountSelectDialogFragment fragment = new AccountSelectDialogFragment();
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    /**
     * Pass "from_gp" to list the gp accounts; any other value, null included, makes loadAccounts
     * use the qq account list.
     */
    public static Bundle createArguments(String from) {
        Bundle arguments = new Bundle();
        arguments.putString(COM_FROM, from);
        return arguments;
    }

    /**
     * The try guards getDialog(), which is null when the fragment is not shown as a dialog; it
     * runs from onCreateView, before the content is attached, as requestWindowFeature requires.
     */
    private void setupWindow() {
        try {
            this.getDialog().requestWindowFeature(STYLE_NO_TITLE);
            this.getDialog().getWindow()
                    .setBackgroundDrawableResource(R.drawable.rounded_dialog);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_single_dialog, container, false);
        setupWindow();
        initViews(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Set in onResume, after the dialog window exists, so the fixed 750 by 800 size
            // overrides the theme's layout; the values are raw pixels, not dp.
            getDialog().getWindow().setLayout(750, 800);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initViews(View view) {
        view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        recyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager lm = new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(lm);
        // The activity is the context the adapter uses to inflate each row.
        recyclerView.setAdapter(new AccountAdapter(getActivity()));
    }

    private class AccountAdapter extends RecyclerView.Adapter<AccountViewHolder> {
        private final Context context;
        /**
         * Starts as an empty list and is then replaced by the global gdzhList itself, so the
         * adapter reads the shared list object, not a copy.
         */
        List<AccountInfo.StockHolderInfo> holderInfos;

        public AccountAdapter(Context context) {
            this.context = context;
            holderInfos = new ArrayList<>();
            loadAccounts();
            notifyDataSetChanged();
        }
        /**
         * With no arguments the list stays empty and the dialog shows no rows.
         */
        private void loadAccounts() {
            Bundle bundle = getArguments();
            if (bundle != null) {
                QlMobileApp global = QlMobileApp.getInstance();
                String from = bundle.getString(COM_FROM);
                if ("from_gp".equals(from)) {
                    holderInfos = global.gpAccountInfo.gdzhList;
                } else {
                    holderInfos = global.qqAccountInfo.gdzhList;
                }
            }
        }

        @Override
        public void onBindViewHolder(AccountViewHolder holder, int position) {
            AccountInfo.StockHolderInfo holderInfo = holderInfos.get(position);
            holder.bind(holderInfo);
        }

        @Override
        public int getItemCount() {
            return holderInfos.size();
        }

        @Override
        public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.fragment_single_choose_item, parent, false);
            return new AccountViewHolder(view);
        }
    }

    /**
     * Each holder keeps the account it last showed, so a click reports the row's own data.
     */
    private class AccountViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView textView;
        private AccountInfo.StockHolderInfo holderInfo;

        public AccountViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.tv_single_choose_item);
            textView.setOnClickListener(this);
        }

        public void bind(AccountInfo.StockHolderInfo holderInfo) {
            this.holderInfo = holderInfo;
            String marketName = BuySellUtils.getMarketPrefix(holderInfo.jysc);
            String mainFlag = holderInfo.mainflag ? "主账号" : "";
            // Joins market prefix, holder account and the main-account mark with spaces; a
            // non-main account leaves an empty last field and so a trailing space.
            String format = String.format("%s %s %s", marketName, holderInfo.gdzh, mainFlag);
            textView.setText(format);
        }

        @Override
        public void onClick(View v) {
            // holderInfo is null until the first bind; without a listener the tap neither reports
            // nor dismisses.
            if (listener != null && holderInfo != null) {
                listener.onAccountSelected(holderInfo);
                dismiss();
            }
        }
    }

}
