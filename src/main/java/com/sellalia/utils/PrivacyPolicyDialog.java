/*
 * Shows a one-time privacy consent dialog built from the PrivacyProtocol section of the app's ini
 * file, and records acceptance in the app's preferences under yinSiXieYiAndMianZe.
 * checkPrivacyProtocol reads the tip entries into tipList, then lays out the dialog in one of two
 * ways by the QSID taken from the ini file. For QSID 31 it shows a single text with a clickable
 * link; otherwise it shows a checklist, and TipListAdapter enables the confirm button once every
 * item is ticked. Confirming stores true, while declining either shows a follow-up notice or
 * stores false and ends the process. tipList and tipAdapter are package-visible so that
 * TipListAdapter can check every item.
 */
package com.sellalia.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sellalia.common.adapter.GenericListAdapter;

import com.datong.fz.R;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.TipInfor;

import java.util.ArrayList;
import java.util.List;

// 隐私政策弹窗显示
public class PrivacyPolicyDialog {

    protected IniFile miniFile;//配置文件

    //提示信息列表
    List<TipInfor> tipList = new ArrayList<>();
    GenericListAdapter<TipInfor> tipAdapter;         //提示信息适配器
    /**
     * Left pointing at the entry made for the last menu index; the QSID 31 layout links to that
     * entry's title.
     */
    private TipInfor currentTip = null;  //最后读取的条目
    private QlMobileApp mobileApp;
    private Activity activity;

    public static PrivacyPolicyDialog create() {
        return new PrivacyPolicyDialog();
    }

    /**
     * Does nothing unless the ini flag protocol is 1 and acceptance has not yet been stored, so
     * once the user confirms, the dialog does not appear again.
     */
    public void checkPrivacyProtocol(Activity activity) {
        if (activity == null) return;
        this.activity = activity;
        mobileApp = QlMobileApp.getInstance();
        miniFile = mobileApp.getMIniFile();
        int ifShowPrivacyInforTip = miniFile.getInt("PrivacyProtocol", "protocol", 0);
        boolean havePrivacyed = mobileApp.spUtils.getBooleanWithDefault("yinSiXieYiAndMianZe", false);
        //不首次安装不弹出窗口
        if (ifShowPrivacyInforTip == 1 && !havePrivacyed) {
            tipList.clear();
            // Entries are numbered from menu1 to menuN, and each is a comma list of title, detail
            // page title, is-URL flag, and URL or asset file name. Empty entries are left out of
            // the list but still replace currentTip.
            int number = miniFile.getInt("PrivacyProtocol","num", 0);
            for (int i = 1; i <= number; i++) {
                String menu = "menu" + i;
                String menuStr = miniFile.getValue("PrivacyProtocol", menu, "");
                currentTip = new TipInfor();
                if (menuStr.length() > 0) {
                    currentTip.title = StringUtils.extractToken(menuStr, 1, ',');
                    currentTip.detailPageTitle = StringUtils.extractToken(menuStr, 2, ',');
                    // parseBoolean gives true only for "true" in any letter case; any other text
                    // means the tip points to an asset file.
                    currentTip.isUrl = Boolean.parseBoolean(StringUtils.extractToken(menuStr, 3, ','));
                    currentTip.urlOrFileName = StringUtils.extractToken(menuStr, 4, ',');
                    currentTip.isChecked = false;
                    tipList.add(currentTip);
                }
            }
            //-----------展示提示信息----------------
            View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_tip_infor, null);
            TextView tv_dialog_title = dialogView.findViewById(R.id.tv_dialog_title);
            TextView tv_title = dialogView.findViewById(R.id.tv_title);
            ListView list_tip = dialogView.findViewById(R.id.list_tip);
            Button btn_cancel = dialogView.findViewById(R.id.btn_cancel);
            Button btn_confirm = dialogView.findViewById(R.id.btn_confirm);
            if(mobileApp.getQSIDFromMIniFile() == 49 || mobileApp.getQSIDFromMIniFile() == 31){
                btn_cancel.setText("不同意");
                btn_confirm.setText("同意并继续");
            }

            if (mobileApp.getQSIDFromMIniFile() == 31) {
                tv_dialog_title.setVisibility(View.VISIBLE);
                tv_dialog_title.setText("温馨提示");
                tv_title.setTypeface(null, Typeface.NORMAL);
                btn_confirm.setEnabled(true);
                btn_confirm.setBackgroundColor(activity.getResources().getColor(R.color.ql_yinsi_blue));
                list_tip.setVisibility(View.GONE);
                String textStr = activity.getResources().getString(R.string.privacy_text);
                SpannableString spannableString = new SpannableString(textStr);
                if (currentTip != null) {
                    // The link leaves out the first and last character of the title inside the
                    // text. For example, a title of length 6 found at index 10 gives start 11 and
                    // end 14, so the span covers its four inner characters.
                    int start = spannableString.toString().indexOf(currentTip.title) + 1;
                    int end = start + currentTip.title.length() - 2;
                    spannableString.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            WebViewLauncher.startWebView(activity, currentTip.detailPageTitle, currentTip.urlOrFileName, false);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setUnderlineText(false);
                            ds.setColor(activity.getResources().getColor(R.color.beak_text_blue));
                        }
                    }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//设置文本颜色
                }
                // LinkMovementMethod is needed for the ClickableSpan to receive taps, and a
                // highlight color of 0 hides the tap highlight.
                tv_title.setMovementMethod(LinkMovementMethod.getInstance());
                tv_title.setText(spannableString);
                tv_title.setHighlightColor(0);
            } else {
                // Starts disabled; TipListAdapter enables it once every tip is checked.
                btn_confirm.setEnabled(false);
                String title = miniFile.getValue("PrivacyProtocol", "c_title", "");
                tv_title.setText(title);
                bindTipList(list_tip, btn_confirm); //绑定提示信息
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.dialog_translucent);
            // Not cancelable, so the back key and taps outside cannot close it; only the buttons
            // do.
            builder.setCancelable(false);
            AlertDialog alertdialog = builder.create();
            alertdialog.setView(dialogView, 0, 0, 0, 0);
            alertdialog.show();
            btn_confirm.setOnClickListener(view -> {
                mobileApp.spUtils.putBoolean("yinSiXieYiAndMianZe", true);
                alertdialog.dismiss();
            });
            // Declining under QSID 49 or 31 leaves this dialog open behind a follow-up dialog; any
            // other QSID stores false and ends the process at once.
            btn_cancel.setOnClickListener(view -> {
                if (mobileApp.getQSIDFromMIniFile() == 49) {
                    showExitConfirmDialog();
                } else if(mobileApp.getQSIDFromMIniFile() == 31){
                    showNoticeDialog();
                } else {
                    mobileApp.spUtils.putBoolean("yinSiXieYiAndMianZe", false);
                    alertdialog.dismiss();
                    System.exit(0);
                }
            });
        }
    }

    /**
     * Informational only: both buttons just dismiss the notice, so the consent dialog stays open
     * for another choice.
     */
    public void showNoticeDialog() {
        try {
            DialogUtils dialog = new DialogUtils(activity, "提示", "根据《中华人民共和国网络安全法》等法律法规的规定，星河券商建议您同意签署《星河券商期权宝隐私政策协议》。如您不同意协议，您将无法使用本APP提供的服务，您可以选择星河券商PC网上交易方式继续使用星河券商相关服务。", null, true);
            dialog.show();
            dialog.setBtnYesTitle("我知道了");
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    dialog.dismiss();
                }
            });
        } catch (Exception e) {
            DebugLog.logError("BaseActivity--->DialogShow:" + e.toString());
        }
    }

    /**
     * 绑定提示信息
     */
    private void bindTipList(ListView list, Button btn_confirm) {
        tipAdapter = new TipListAdapter(this, activity, new int[]{R.layout.dialog_tip_item}, btn_confirm);
        list.setAdapter(tipAdapter);
        tipAdapter.setData(tipList);
    }

    /**
     * The OK button stores false and ends the process; cancel only closes this dialog and returns
     * the user to the consent dialog.
     */
    public void showExitConfirmDialog() {
        try {
            DialogUtils dialog = new DialogUtils(activity,
                    "根据《中华人民共和国网络安全法》相关规定，云帆券商建议您同意签署《云帆期权宝隐私协议》。如您不同意，可选择云帆券商期权宝PC版、营业部现场交易等方式继续使用云帆券商相关服务。", "", null, true);
            dialog.show();
            dialog.setBtnYesTitle("我知道了");
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    mobileApp.spUtils.putBoolean("yinSiXieYiAndMianZe", false);
                    dialog.dismiss();
                    System.exit(0);
                }
            });
        } catch (Exception e) {
            DebugLog.logError("BaseActivity--->DialogShow:" + e.toString());
        }
    }

    /**
     * 显示隐私政策详情
     */
    void showPolicyDetail(String fileName) {
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_yinsi_mianze_deteail, null);
        TextView tv_content = dialogView.findViewById(R.id.tv_content);
        TextView tv_confirm = dialogView.findViewById(R.id.tv_confirm);

        tv_content.setText(AssetUtil.readAssetText(activity, fileName));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.dialog_translucent);
        builder.setCancelable(false);
        AlertDialog alertdialog = builder.create();
        alertdialog.setView(dialogView, 0, 0, 0, 0);
        alertdialog.show();

        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertdialog.dismiss();
            }
        });
    }
}
