/*
 * Demo screen for the options SDK. It initializes the SDK with a token provider backed by the
 * token field, and wires nine labels that open SDK pages, edit or clear the token, or embed the
 * SDK's trade fragment. The token lives in this activity, and whenever the SDK asks, the callback
 * hands over the field's current value. Edits from the input dialog are therefore seen on the
 * SDK's next request, while clearing also pushes the cleared value through setToken.
 */
package com.sellalia.common.basenew;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cn.feng.skin.manager.base.SkinBaseFragmentActivity;

import com.datong.fz.R;
import com.sellalia.common.app.GetTokenCallBack;
import com.sellalia.common.app.QLOptionsSDK;
import com.sellalia.common.app.QLOptionsSDKGetTokenLisener;
import com.sellalia.common.app.QqLoadFragmentLisener;

public class TestAtivity extends SkinBaseFragmentActivity implements View.OnClickListener {

    TextView tvLabel1;
    TextView tvLabel2;
    TextView tvLabel3;
    TextView tvLabel4;
    TextView tvLabel5;
    TextView tvLabel6;
    TextView tvLabel7;
    TextView tvLabel8;
    TextView tvLabel9;

    /**
     * Read by the SDK callback whenever a token is requested, and changed by the label-7 dialog
     * and by label 8.
     */
    String token = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test);
        //初始化SDK，并提供获取token的回调
        QLOptionsSDK.getInstance().initSdkData(getApplicationContext(), new QLOptionsSDKGetTokenLisener() {
            @Override
            public void getToken(Context mActivity, boolean isNeedRefresh, GetTokenCallBack callBack) {
                if (callBack != null) {
                    callBack.tokenCallBack(token);
                }
            }
        });

        tvLabel1 = findViewById(R.id.tv_label);
        tvLabel2 = findViewById(R.id.tv_labe2);
        tvLabel3 = findViewById(R.id.tv_labe3);
        tvLabel4 = findViewById(R.id.tv_labe4);
        tvLabel5 = findViewById(R.id.tv_labe5);
        tvLabel6 = findViewById(R.id.tv_labe6);
        tvLabel7 = findViewById(R.id.tv_labe7);
        tvLabel8 = findViewById(R.id.tv_labe8);
        tvLabel9 = findViewById(R.id.tv_labe9);

        // 也可以通过调用 QLOptionsSDK.getInstance().getQLOptionsFragment() ,
        // 获取Fragment实例对象,通过Activity管理Fragment

        tvLabel1.setOnClickListener(this::onClick);
        tvLabel2.setOnClickListener(this::onClick);
        tvLabel3.setOnClickListener(this::onClick);
        tvLabel4.setOnClickListener(this::onClick);
        tvLabel5.setOnClickListener(this::onClick);
        tvLabel6.setOnClickListener(this::onClick);
        tvLabel7.setOnClickListener(this::onClick);
        tvLabel8.setOnClickListener(this::onClick);
        tvLabel9.setOnClickListener(this::onClick);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_label) {
            QLOptionsSDK.getInstance().jumpToPage(this, QLOptionsSDK.JumpPage.PAGE_QQHQ, null);
        } else if (v.getId() == R.id.tv_labe2) {
            QLOptionsSDK.getInstance().jumpToPage(this, QLOptionsSDK.JumpPage.PAGE_OPTIONAL, null);
        } else if (v.getId() == R.id.tv_labe3) {
            QLOptionsSDK.getInstance().jumpToPage(this, QLOptionsSDK.JumpPage.PAGE_TRADE_QQ, null);
        } else if (v.getId() == R.id.tv_labe4) {
            QLOptionsSDK.getInstance().jumpToPage(this, QLOptionsSDK.JumpPage.PAGE_ORDER, null);
        } else if (v.getId() == R.id.tv_labe5) {
            QLOptionsSDK.getInstance().jumpToPage(this, QLOptionsSDK.JumpPage.PAGE_POSITION, null);
        } else if (v.getId() == R.id.tv_labe6) {
            QLOptionsSDK.getInstance().jumpToPage(this, QLOptionsSDK.JumpPage.PAGE_SEARCH, null);
        } else if (v.getId() == R.id.tv_labe7) {
            // The dialog stores the typed text in token only on Ok; Cancel leaves it unchanged,
            // and the SDK picks up a new value on its next token request.
            EditText editText = new EditText(this);
            editText.setFocusable(true);
            AlertDialog.Builder inputDialog = new AlertDialog.Builder(this);
            inputDialog.setTitle("请输入token").setIcon(android.R.drawable.ic_dialog_info).setView(editText).setNegativeButton("Cancel", null);
            inputDialog.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            token = editText.getText().toString();
                        }
                    });
            inputDialog.show();

        } else if (v.getId() == R.id.tv_labe8) {
            // Clears both the local field and the SDK's copy, so later callbacks also return the
            // cleared value.
            token = "";
            //清空token
            QLOptionsSDK.getInstance().setToken(token);
        } else if (v.getId() == R.id.tv_labe9) {
            //获取交易Fragment
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The transaction is begun before the asynchronous load and committed only on success.
            // On failure it is never committed, so fl_content keeps its current content.
            QLOptionsSDK.getInstance().getQLOptionsFragment(QLOptionsSDK.FragmentPage.FRAGMENT_TRADE, new QqLoadFragmentLisener() {
                @Override
                public void loadFragmentSucced(Fragment fragment) {
                    transaction.replace(R.id.fl_content, fragment);
                    transaction.commit();
                }

                @Override
                public void loadFragmnetFaild(String msg) {

                }
            });

        }
    }
}
