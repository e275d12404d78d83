/*
 * Fetches a list of pending business items over a trade connection and shows them in three groups
 * with counts: must-do, to-do and to-read. The from_where extra picks the connection and account:
 * the gp pair by default, or the qq pair. onMessage tells replies apart by msg.arg1. A 153 reply
 * rebuilds the item list and the views. A 152 reply carries an access token, which is
 * AES-encrypted with an MD5 check value and used to open the selected item's URL in a web view.
 * Clicking a must-do or to-do title sets pendingOpen and sends a query, while a to-read title
 * shows its content in a dialog.
 */
package com.sellalia.ui.anxin.sdx;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import trade.protocol.RecordSet;
import trade.protocol.RequestBuilder;

import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.main.activity.SdxWebViewActivity;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.AesUtil;
import com.sellalia.utils.Md5Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class AnXinAgencyActivity extends BaseActivity {

    /**
     * Read from the intent and passed to requestList when an item is clicked.
     */
    private String tokenFlag;
    private String pageTitle;
    /**
     * Chooses between the gp and qq connection and account in every request and in the token
     * reply.
     */
    private boolean fromGp = true;
    private TextView titleView;
    private TextView bbCountView;
    private TextView dbCountView;
    private TextView dyCountView;
    private LinearLayout bbLayout;
    private LinearLayout dbLayout;
    private LinearLayout dyLayout;

    /**
     * Rebuilt on every 152 reply, so the item token appended below never accumulates across
     * replies.
     */
    private String encryptedParams;
    private String logTag = AnXinAgencyActivity.class.getSimpleName();

    List<AgencyItem> items = new ArrayList<>();
    private AgencyItem selectedItem;
    /**
     * Set true on a must-do or to-do click and never cleared here. Later 152 replies therefore
     * open the selected item again.
     */
    private boolean pendingOpen = false;

    @Override
    protected void initView() {
        Intent intent = getIntent();
        if (intent != null) {
            tokenFlag = intent.getStringExtra("token_flag");
            pageTitle = intent.getStringExtra("title");
            // The from_where extra must be present, because equals is called on it.
            fromGp = intent.getStringExtra("from_where").equals("from_gp");
        }
    }

    @Override
    protected void initListener() {
        // An empty flag is only logged. The count request still goes out, with "0".
        if (TextUtils.isEmpty(tokenFlag)) {
            DebugLog.logDebug(logTag, "initData: flag is null");
        }
        requestCount("0");
    }

    @Override
    protected void initParams() {
        // The findViewById calls here need the layout set in initData to be in place.
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithSuccess();
            }
        });
        titleView = findViewById(R.id.tv_title);
        titleView.setText(pageTitle);

        bbLayout = findViewById(R.id.lin_bb);
        dbLayout = findViewById(R.id.lin_db);
        dyLayout = findViewById(R.id.lin_dy);
        bbCountView = findViewById(R.id.tv_bb);
        dbCountView = findViewById(R.id.tv_db);
        dyCountView = findViewById(R.id.tv_dy);

        ProgressBar bar = findViewById(R.id.progressBar);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.anxin_activity_agency);
    }

    @Override
    protected void initOther() {

    }

    /**
     * The back view and the system back button both end with RESULT_OK.
     */
    private void finishWithSuccess() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWithSuccess();
    }

    /**
     * Setting the handler first routes the reply to this activity's onMessage.
     */
    private void requestCount(String flag) {
        if (fromGp) {
            app.mTradegpNet.setHandler(handler);
            RequestBuilder.sendExtraRequest(app.mTradegpNet, app.gpAccountInfo.mBasicInfo.ZJZH, app.gpAccountInfo.mBasicInfo.PassWord, flag);
        } else {
            app.mTradeqqNet.setHandler(handler);
            RequestBuilder.sendExtraRequest(app.mTradeqqNet, app.qqAccountInfo.mBasicInfo.ZJZH, app.qqAccountInfo.mBasicInfo.PassWord, flag);
        }
    }

    private void requestList(String flag) {
        if (fromGp) {
            app.mTradegpNet.setHandler(handler);
            RequestBuilder.sendExtraQuery(app.mTradegpNet, app.gpAccountInfo.mBasicInfo.ZJZH, app.gpAccountInfo.mBasicInfo.PassWord, flag);
        } else {
            app.mTradeqqNet.setHandler(handler);
            RequestBuilder.sendExtraQuery(app.mTradeqqNet, app.qqAccountInfo.mBasicInfo.ZJZH, app.qqAccountInfo.mBasicInfo.PassWord, flag);
        }
    }

    @Override
    public void onMessage(Message msg) {
        if (msg.what == 100) {
            if (msg.arg1 == 153) {//代办业务列表
                RecordSet set = (RecordSet) msg.obj;
                int cont = set.getCount();
                // Clears the list first, so each 153 reply replaces it rather than appending.
                items.clear();
                for (int i = 0; i < cont; i++) {
                    // Calls getNumber(i) for each index before addItem reads fields from the same
                    // set.
                    set.getNumber(i);
                    addItem(set);
                }
                showAgencyItems();


            } else if (msg.arg1 == 152) {//加密登录获取Token
                RecordSet set = (RecordSet) msg.obj;
                // The token is read from field 1865 of the reply.
                final String token = set.getText(1865);
                JSONObject json = new JSONObject();

                try {
                    json.put("accessToken", token);
                    if (fromGp) {
                        json.put("acctCode", app.gpAccountInfo.mBasicInfo.ZJZH);
                    } else {
                        json.put("acctCode", app.qqAccountInfo.mBasicInfo.ZJZH);
                    }

                    // The JSON of token and account is AES-encrypted, and the MD5 of that
                    // ciphertext is sent as the validation value.
                    String aesStr = AesUtil.encrypt(json.toString());
                    String md5Str = Md5Util.md5(aesStr);

                    // Ends with an empty msgId so the item token can be appended. For example,
                    // token "ab" yields "...&msgId=ab".
                    encryptedParams = String.format(Locale.getDefault(), "ENCRYTP_TOKEN=%s&VALIDATE_TOKEN=%s&msgId=", aesStr, md5Str);
                    if (pendingOpen && selectedItem != null) {
                        Intent webIntent = new Intent(AnXinAgencyActivity.this, SdxWebViewActivity.class);
                        // An item without a token gets the parameters with no msgId key at all.
                        if (TextUtils.isEmpty(selectedItem.token)) {
                            String aesParams = String.format(Locale.getDefault(), "ENCRYTP_TOKEN=%s&VALIDATE_TOKEN=%s", aesStr, md5Str);
                            webIntent.putExtra("TOKEN_VALUE", aesParams);
                            webIntent.putExtra("ini_url", selectedItem.url);
                            startActivity(webIntent);
                        } else {
                            encryptedParams = encryptedParams + selectedItem.token;
                            webIntent.putExtra("TOKEN_VALUE", encryptedParams);
                            webIntent.putExtra("ini_url", selectedItem.url);
                            startActivity(webIntent);
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }


    /**
     * Category "0" goes to must-do whatever its status. Other items go to to-do for status "0" and
     * to-read for "1". Any other status, such as category "1" with status "2", is neither counted
     * nor shown.
     */
    private void showAgencyItems() {
        int bbCount = 0;
        int dbCount = 0;
        int dyCount = 0;

        for (AgencyItem item : items) {
            if ("0".equals(item.category)) {
                bbCount++;
            } else {
                if ("0".equals(item.status)) {
                    dbCount++;
                } else if ("1".equals(item.status)) {
                    dyCount++;
                }
            }
        }

        bbCountView.setText("必办" + bbCount + "条");
        dbCountView.setText("待办" + dbCount + "条");
        dyCountView.setText("待阅" + dyCount + "条");

        // Removing the old views first keeps repeated 153 replies from duplicating rows.
        bbLayout.removeAllViews();
        dbLayout.removeAllViews();
        dyLayout.removeAllViews();

        for (AgencyItem item : items) {
            TextView title = new TextView(this);
            title.setText(item.title);
            title.setPadding(20, 10, 0, 0);
            title.setTextColor(Color.BLACK);
            title.setTag(item);

            TextView divideLine = new TextView(this);
            // A full-width, 1-pixel grey divider with 4-pixel margins above and below.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
            layoutParams.topMargin = 4;
            layoutParams.bottomMargin = 4;
            divideLine.setHeight(1);
            divideLine.setBackgroundColor(Color.GRAY);
            if ("0".equals(item.category)) {
                bbLayout.addView(title);
                bbLayout.addView(divideLine, layoutParams);
            } else {
                if ("0".equals(item.status)) {
                    dbLayout.addView(title);
                    dbLayout.addView(divideLine, layoutParams);
                } else if ("1".equals(item.status)) {
                    dyLayout.addView(title);
                    dyLayout.addView(divideLine, layoutParams);
                }
            }
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedItem = (AgencyItem) v.getTag();
                    // Matches the must-do and to-do groups. These wait for a token reply before
                    // opening, while to-read items open a one-button dialog with their content.
                    if ("0".equals(selectedItem.category) || "0".equals(selectedItem.status)) {
                        pendingOpen = true;
                        requestList(tokenFlag);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("dialog_content", (selectedItem).content);
                        bundle.putString("dialog_button", "0,确定|");
                        final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
                        dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                            @Override
                            public void onButtonClick(SdxDialogFragment.DialogButton actionId) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show(getSupportFragmentManager(), "");
                    }
                }
            });
        }
    }

    /**
     * Copies six text fields of the current row, read by field id, into a new item appended to
     * items.
     */
    private void addItem(RecordSet set) {
        final String title = set.getText(1871);
        final String token = set.getText(1869);
        final String readStatus = set.getText(1870);
        final String url = set.getText(1873);
        final String category = set.getText(1875);
        final String content = set.getText(1882);

        AgencyItem item = new AgencyItem();
        item.title = title;
        item.status = readStatus;
        item.token = token;
        item.url = url;
        item.category = category;
        item.content = content;
        items.add(item);
    }

    private static class AgencyItem {
        //标题
        private String title;
        //内容
        private String content;
        //1	待阅 0 待办
        private String status;
        //0 必办
        private String category;
        private String token;
        private String url;
    }
}
