/*
 * Shows an about screen as a column of text lines built in code, with a debug path hidden behind
 * the version line. Six taps on that line open a passphrase dialog. A passphrase equal to a string
 * resource opens a server dialog, and any other non-empty entry shows a thank-you notice. The
 * server dialog stores one "address:port" entry under both the QQ and GP trade address keys and
 * re-initialises both trade networks from it. initListener uses views that initParams looks up, so
 * it relies on initParams having run first.
 */
package com.sellalia.main.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.feng.skin.manager.ThemeManager;
import com.datong.fz.R;
import com.sellalia.common.base.BaseActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AboutUsActivity extends BaseActivity implements View.OnClickListener{
    private TextView titleView;
    private TextView backView;
    private LinearLayout contentLayout;
    private int textColor;
    /**
     * Tap tracking for the version line: firstClickTime holds the start of the current sequence,
     * with 0 meaning no sequence has started, and clickCount counts the taps inside it.
     */
    private long firstClickTime = 0;
    private long clickCount = 0;

    @Override
    protected void initView() {

    }

    @Override
    public void onMessage(Message msg) {

    }

    /**
     * 版本信息多次点击后弹出的调试口令输入框
     */
    private void initScreenMetrics(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        View viewDebug = getLayoutInflater().inflate(R.layout.ql_activity_debug_first_view, null);
        EditText nameInput = viewDebug.findViewById(R.id.txt_debug_tip_name);
        builder.setView(viewDebug);
        builder.setPositiveButton(getString(R.string.ql_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty entry closes the dialog and does nothing else. A non-empty entry that
                // differs from the resource key shows the notice from initStatusBar.
                String TipName = nameInput.getText().toString();
                String key = getString(R.string.txt_debug_secret_key);
                if(!TextUtils.isEmpty(TipName))
                {
                    if(TipName.equals(key))
                    {
                        initApp();
                    }
                    else {
                        initStatusBar();
                    }

                }
            }
        });
        builder.create().show();
    }

    /**
     * 口令错误时的提示
     */
    private void initStatusBar(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        TextView textTip = new TextView(this);
        textTip.setPadding(30,30,30,0);
        textTip.setText(getString(R.string.txt_debug_thanks));
        textTip.setTextColor(getResources().getColor(R.color.notice_black));
        textTip.setGravity(Gravity.CENTER);
        builder.setView(textTip);
        builder.setPositiveButton(getString(R.string.ql_ok), null);
        builder.create().show();
    }

    /**
     * 服务器设置
     */
    private void initApp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View viewDebug = getLayoutInflater().inflate(R.layout.ql_activity_debug_secred_view, null);
        EditText addrNameInput = viewDebug.findViewById(R.id.txt_debug_address);
        EditText addrPortInput = viewDebug.findViewById(R.id.txt_debug_port);
        Button buttonOk = viewDebug.findViewById(R.id.btn_debug_ok);
        builder.setView(viewDebug);
        final AlertDialog dialog = builder.create();
        // This button is part of the inflated layout rather than a builder button, which would
        // close the dialog on every tap. The dialog therefore stays open on bad input until
        // dismiss is reached.
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String addr = addrNameInput.getText().toString();
                String port = addrPortInput.getText().toString();
                // Only the address is checked against Patterns.IP_ADDRESS. The port only has to be
                // non-empty. On either failure a toast shows, focus moves to that field and the
                // method returns early.
                if(TextUtils.isEmpty(addr) || !Patterns.IP_ADDRESS.matcher(addr).matches()){
                    Toast.makeText(AboutUsActivity.this, getString(R.string.txt_debug_ip_tip), Toast.LENGTH_SHORT).show();
                    addrNameInput.requestFocus();
                    return;
                }
                if(TextUtils.isEmpty(port)){
                    Toast.makeText(AboutUsActivity.this, getString(R.string.txt_debug_port_tip), Toast.LENGTH_SHORT).show();
                    addrPortInput.requestFocus();
                    return;
                }
                try {
                    // Both keys are cleared before writing, so each list ends up with exactly one
                    // entry. For example, address A and port P give "A:P|您输入的IP:APort:P", with
                    // host and port before the "|" and a label after it.
                    app.spUtils.removeStringList("addr_trade_qq");
                    app.spUtils.removeStringList("addr_trade_gp");
                    List<String> tradeAddList = new ArrayList<>();
                    String tradeAdd = addr + ":" + port;
                    tradeAddList.add(tradeAdd + "|" + "您输入的IP:"+addr+"Port:"+port);
                    app.spUtils.putStringList(tradeAddList, "addr_trade_qq");
                    app.spUtils.putStringList(tradeAddList, "addr_trade_gp");
                    app.initQqTradeNet(tradeAddList);
                    app.initGpTradeNet(tradeAddList);
                    Toast.makeText(AboutUsActivity.this, getString(R.string.txt_debug_trade_tip), Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show();
    }

    @Override
    protected void initListener() {
        titleView.setText("关于我们");
        textColor = ThemeManager.getInstance().getColor(R.color.ql_text_main);
        // Reads the broker code from the "login" section, defaulting to 0. Only the values 64 and
        // 220 add hotline lines.
        int qsdm = iniFile.getInt("login", "qsdm", 0);
        ArrayList<String> list = new ArrayList<String>();
        list.add(getString(R.string.ql_about_name));
        list.add("内部版本号:V5.4.0.63 B001-94(20210309)");
        list.add(getString(R.string.ql_company));
        if(qsdm == 64) {
            list.add("服务热线：00000");
            list.add("示例券商官网：wap.broker.example");
        }
        if(qsdm == 220) {
            list.add("服务热线：400-000-0000");

        }
        // Each entry becomes a 16sp TextView in the theme colour read above and is appended to
        // contentLayout in list order.
        for(String string:list){
            TextView textView = new TextView(this);
            textView.setText(string);
            textView.setTextSize(16f);
            textView.setTextColor(textColor);
            textView.setPadding(20, 20, 0, 0);
            contentLayout.addView(textView);
            // 连续点击版本号打开调试入口
            if(string.equals("内部版本号:V5.4.0.63 B001-94(20210309)")){
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Date date = new Date();

                        // The first tap sets the window start. Taps within 100000 ms (100 s) of it
                        // are counted. The sixth opens the passphrase dialog and resets both
                        // fields, so six more taps are needed to open it again.
                        if(firstClickTime == 0)
                        {
                            firstClickTime = date.getTime();
                        }

                        if(date.getTime() - firstClickTime < 100000) {
                            clickCount++;

                            if (clickCount >= 6) {
                                initScreenMetrics();
                                firstClickTime = 0;
                                clickCount = 0;
                            }
                        }

                    }
                });
            }

        }
    }

    @Override
    protected void initParams() {
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        contentLayout = findViewById(R.id.ll_content);
    }

    @Override
    protected void initOther() {
        // Only the back view is registered, so onClick finishes the activity without checking
        // which view was tapped.
        backView.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_about_us);
    }


    @Override
    public void onClick(View v) {
        finish();
    }
}
