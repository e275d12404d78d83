/*
 * Shows a dialog that the user cannot cancel, built wholly from its argument bundle: an optional
 * title, content text, a row of buttons, and optionally a web page that replaces the scrolling
 * content. The "dialog_button" string is parsed by DialogButton.parseButtons into key and label
 * pairs, and each created Button carries its DialogButton as its tag. A tap passes that
 * DialogButton to the listener set by setButtonListener; the dialog does not dismiss itself, so
 * closing it is left to the caller. When "data_url" is given, a WebView loads it and a progress
 * bar tracks each page load.
 */
package com.sellalia.common.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.datong.fz.R;
import com.sellalia.utils.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class SdxDialogFragment extends DialogFragment {
    /**
     * Tag for the debug log written by parseButtons.
     */
    private static final String TAG = "a0$c";
    private OnButtonClickListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set in onCreate, before the dialog is built; 0 is STYLE_NORMAL.
        setStyle(0, R.style.dialog_translucent);//使得对话框背景透明
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sdx_dialog, container, false);

        try {
            this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.getDialog().getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // bindContent reads keys straight from the arguments, so they must not be null;
        // newInstance always sets them.
        bindContent(getArguments(), view);
        return view;
    }

    public static SdxDialogFragment newInstance(Bundle args) {
        SdxDialogFragment fragment = new SdxDialogFragment();
        // Back presses and outside touches do not close it; only a call to dismiss does.
        fragment.setCancelable(false);
        fragment.setArguments(args);
        return fragment;
    }

    public void setButtonListener(OnButtonClickListener listener) {
        this.listener = listener;
    }

    private void bindContent(Bundle args, View view) {
        TextView txtContent;
        TextView dialog_title;
        txtContent = view.findViewById(R.id.sdx_dialog_content);
        dialog_title = view.findViewById(R.id.sdx_dialog_title);
        // When the title is absent or empty the layout's own title text stays.
        if (!TextUtils.isEmpty(args.getString("dialog_title"))) {
            dialog_title.setText(args.getString("dialog_title"));
        }
        txtContent.setText(args.getString("dialog_content"));
        LinearLayout layout = view.findViewById(R.id.sdx_dialog_buttons);
        // Clears whatever the layout holds in the button row before adding the parsed buttons.
        layout.removeAllViews();
        List<DialogButton> buttonItems = DialogButton.parseButtons(args.getString("dialog_button"), getActivity());
        for (int i = 0; i < buttonItems.size(); i++) {
            DialogButton item = buttonItems.get(i);
            Button btn = new Button(getActivity());
            btn.setText(item.label);
            btn.setTag(item);
            btn.setBackgroundColor(getActivity().getResources().getColor(R.color.ql_sdx_button_back));
            btn.setTextColor(Color.BLUE);
            // More than two buttons get 14sp text so the labels fit side by side.
            if (buttonItems.size() > 2) {
                btn.setTextSize(14f);
            }
            // Each button gets weight 1 so they share the row equally; n buttons get n-1 dividers,
            // so three give button, divider, button, divider, button.
            layout.addView(btn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            if (buttonItems.size() > 1 && i != buttonItems.size() - 1) {
                TextView divider = new TextView(getActivity());
                divider.setMinWidth(1);
                divider.setBackgroundColor(getActivity().getResources().getColor(R.color.ql_sdx_divide_color));
                layout.addView(divider);
            }
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so setting it after the dialog is shown
                    // still works.
                    if (SdxDialogFragment.this.listener != null) {
                        SdxDialogFragment.this.listener.onButtonClick((DialogButton) v.getTag());
                    }
                }
            });
        }
        String url = args.getString("data_url");
        // With a URL, the web container is shown and the view sv_date is hidden.
        if (url != null) {
            RelativeLayout rlayout_webview = view.findViewById(R.id.rlayout_webview);
            WebView webView = view.findViewById(R.id.webview);
            rlayout_webview.setVisibility(View.VISIBLE);
            view.findViewById(R.id.sv_date).setVisibility(View.GONE);
            WebSettings settings = webView.getSettings();
            settings.setDefaultTextEncodingName("utf-8");
            // 设置是否需要放大缩小
            settings.setBuiltInZoomControls(true);//设置是否显示缩放控件
            settings.setTextSize(WebSettings.TextSize.LARGER);//设置文字的大小
            settings.setDefaultFontSize(18);//设置使用默认的fontsize
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            webView.loadUrl(url);
            final ProgressBar progressBar = view.findViewById(R.id.pb_loading);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    progressBar.setVisibility(View.VISIBLE);

                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    progressBar.setVisibility(View.GONE);

                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    public interface OnButtonClickListener {
        void onButtonClick(DialogButton dialogButton);
    }

    public static class DialogButton {
        public String label;
        public String key;

        /**
         * Two formats: a string equal to the ql_ok resource gives one button with that label and
         * an empty key; otherwise "key,label" pairs split by "|", so "a,Yes|b,No" gives key "a"
         * label "Yes" and key "b" label "No". A pair with no comma throws inside the try, so the
         * buttons parsed before it are kept and the rest are dropped.
         */
        public static List<DialogButton> parseButtons(String buttonNames, FragmentActivity host) {
            List<DialogButton> items = new ArrayList<>();
            if (buttonNames.equals(host.getString(R.string.ql_ok))) {
                items.add(new DialogButton("", buttonNames));
            } else {
                try {
                    DebugLog.logDebug(TAG, "getItems: " + buttonNames);
                    String[] pairs = buttonNames.split("\\|");
                    for (String s : pairs) {
                        String[] s_split = s.split(",");
                        items.add(new DialogButton(s_split[0], s_split[1]));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return items;
        }

        /**
         * The constructor takes the key first and the label second, the reverse of the field
         * order.
         */
        public DialogButton(String key, String label) {
            this.key = key;
            this.label = label;
        }
    }
}
