/*
 * Shows a modal alert with a title, a message and confirm and cancel buttons, built fresh on each
 * showDialog call from the texts given to the constructor. A tap on either button goes to the
 * listener, if one is set, along with the tapped button's view; with no listener the tap just
 * dismisses the dialog.
 */
package lib.update.core.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * A two-button alert (confirm and cancel) whose taps go to the button click listener.
 */
public class CommonAlertDialog {

    private final Context context;
    private final String title;
    private final String message;
    private final String confirmText;
    private final String cancelText;
    /**
     * Optional. It is read when a button is tapped, so setting it after showDialog still changes
     * what later taps do.
     */
    private OnButtonClickListener listener;

    public interface OnButtonClickListener {
        void onConfirm(View v, DialogInterface dialogInterface, int which);

        void onCancel(View v, DialogInterface dialogInterface, int which);
    }

    public CommonAlertDialog(Context context, String title, String message, String confirmText, String cancelText) {
        this.context = context;
        this.title = title;
        this.message = message;
        this.confirmText = confirmText;
        this.cancelText = cancelText;
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        this.listener = listener;
    }

    /**
     * setCancelable(false) stops the back key and outside touches from closing the dialog, so only
     * a button closes it. The buttons are set after create() because each handler uses the built
     * dialog to look up its button view.
     */
    public void showDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .create();
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, confirmText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (listener != null) {
                    listener.onConfirm(dialog.getButton(which), dialogInterface, which);
                } else {
                    dialogInterface.dismiss();
                }
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (listener != null) {
                    listener.onCancel(dialog.getButton(which), dialogInterface, which);
                } else {
                    dialogInterface.dismiss();
                }
            }
        });
        dialog.show();
    }
}
