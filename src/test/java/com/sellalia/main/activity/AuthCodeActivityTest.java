package com.sellalia.main.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.main._new.activity.QLMainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Await;
import standin.OptionLedger;
import standin.OptionLogin;
import standin.StandInServers;

/** Phone activation by an SMS code from the option trade server, then the phone in the settings' phone screen. */
@RunWith(RobolectricTestRunner.class)
public class AuthCodeActivityTest {

    private static StandInServers servers;

    @BeforeClass
    public static void startServers() {
        servers = StandInServers.start();
    }

    @AfterClass
    public static void stopServers() {
        OptionLogin.closeAll();
        servers.stop();
    }

    @Test
    public void smsCodeFromTheServerActivatesThePhone() throws Exception {
        // Before the option login (the broker screens open it when SMS activation is on and no phone is saved).
        QLMainActivity main = OptionLogin.mainScreen();
        Intent intent = new Intent(main, AuthCodeActivity.class);
        intent.putExtra("from_which_page", 9);
        AuthCodeActivity screen = OptionLogin.start(AuthCodeActivity.class, intent);
        View root = screen.getWindow().getDecorView();
        String phone = "13912345678";
        ((EditText) screen.findViewById(R.id.et_phone)).setText(phone);
        ((EditText) screen.findViewById(R.id.et_auth_code)).setText(OptionLogin.captcha(screen));
        OptionLogin.tap(root, "获取验证码");
        OptionLedger ledger = servers.optionTrade.ledger;
        Await.until("the SMS", 9000, () -> ledger.smsCodes.containsKey(phone));
        ((EditText) screen.findViewById(R.id.et_smsCode)).setText(ledger.smsCodes.get(phone));
        Await.until("the activation once the code has come", 9000, () -> {
            OptionLogin.tap(root, "验证");
            return screen.isFinishing();
        });

        ShowAssociationPhoneActivity shown = OptionLogin.start(ShowAssociationPhoneActivity.class,
                new Intent(main, ShowAssociationPhoneActivity.class));
        assertEquals("139****5678", ((TextView) shown.findViewById(R.id.tvAssociatedPhone)).getText().toString());
    }
}
