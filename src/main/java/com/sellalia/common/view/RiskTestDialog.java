/*
 * Builds the dialog's view in code from two string arguments stored by newInstance: the text to
 * show and a comma-separated list of button labels. The text sits in a scroll view that fills the
 * space above a row of equal-width buttons. The dialog cannot be cancelled, so it closes only
 * through a button. With no listener set, a press just dismisses it; with a listener, the press is
 * passed on as confirm or retest and the dialog stays open until the listener closes it.
 */
package com.sellalia.common.view;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

/**
 * Shows the result of the risk questionnaire with two buttons: one to accept the result and one
 * to take the test again. The button labels can be given as "retest,confirm"; a single label
 * makes the confirm button the only one.
 */
public class RiskTestDialog extends DialogFragment {

    /**
     * Argument keys shared by newInstance and onCreateView.
     */
    private static final String KEY_CONTENT = "content";
    private static final String KEY_BUTTONS = "buttons";

    private DialogActionListener actionListener;

    public static RiskTestDialog newInstance(String content) {
        // The default labels put the retest button first and the confirm button second.
        return newInstance(content, "重新测评,确认");
    }

    public static RiskTestDialog newInstance(String content, String buttons) {
        // The dialog must be created here, because onCreateView reads getArguments, which is null
        // for a dialog built with the bare constructor.
        RiskTestDialog dialog = new RiskTestDialog();
        Bundle args = new Bundle();
        args.putString(KEY_CONTENT, content);
        args.putString(KEY_BUTTONS, buttons);
        dialog.setArguments(args);
        return dialog;
    }

    public void setDialogActionListener(DialogActionListener listener) {
        this.actionListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and touches outside do not close the dialog, so the buttons are the only
        // way out.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String content = getArguments().getString(KEY_CONTENT, "");
        // Splitting "a,b,c" gives three labels, of which only the first and the last become
        // buttons.
        String[] labels = getArguments().getString(KEY_BUTTONS, "").split(",");
        int padding = (int) (getResources().getDisplayMetrics().density * 16);

        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        ScrollView scrollView = new ScrollView(getActivity());
        TextView contentView = new TextView(getActivity());
        contentView.setText(content);
        scrollView.addView(contentView);
        // Zero height with weight 1 lets the text take all the height left above the buttons and
        // scroll when it is longer.
        root.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout buttonBar = new LinearLayout(getActivity());
        buttonBar.setGravity(Gravity.CENTER);
        // With two or more labels the first one becomes retest. The last label is always confirm,
        // so a single label yields only the confirm button.
        if (labels.length > 1) {
            addButton(buttonBar, labels[0], false);
        }
        addButton(buttonBar, labels[labels.length - 1], true);
        root.addView(buttonBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    private void addButton(LinearLayout buttonBar, String label, final boolean confirm) {
        Button button = new Button(getActivity());
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener either button only dismisses the dialog; with one, the dialog
                // stays up until the listener dismisses it.
                if (actionListener == null) {
                    dismiss();
                } else if (confirm) {
                    actionListener.onConfirm();
                } else {
                    actionListener.onRetest();
                }
            }
        });
        buttonBar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    /** Told which button was pressed; the listener dismisses the dialog. */
    public interface DialogActionListener {
        void onConfirm();

        void onRetest();
    }
}
