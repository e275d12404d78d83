/*
 * Activates a phone with an SMS code issued by the option trade server, then checks the masked
 * number on the associated-phone screen and steps through the modify flow up to the new-phone
 * page. The server's ledger exposes the codes it sent, keyed by phone, so the test types in what
 * the server issued. Waits that tap or type inside their condition repeat that action on every
 * poll until the app accepts it.
 */
package com.sellalia.main.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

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

    /**
     * Shared by every test in the class; OptionLogin.closeAll runs before the servers stop.
     */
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
        // The ledger maps each phone to the last SMS code sent to it; the wait passes once the
        // server has issued one.
        Await.until("the SMS", 9000, () -> ledger.smsCodes.containsKey(phone));
        ((EditText) screen.findViewById(R.id.et_smsCode)).setText(ledger.smsCodes.get(phone));
        // The verify button is tapped again on every poll until the screen finishes, since an
        // earlier tap can come before the app is ready.
        Await.until("the activation once the code has come", 9000, () -> {
            OptionLogin.tap(root, "验证");
            return screen.isFinishing();
        });

        ShowAssociationPhoneActivity shown = OptionLogin.start(ShowAssociationPhoneActivity.class,
                new Intent(main, ShowAssociationPhoneActivity.class));
        // Only the first three and the last four digits of the phone are shown.
        assertEquals("139****5678", ((TextView) shown.findViewById(R.id.tvAssociatedPhone)).getText().toString());

        // Modifying it starts with a code to the phone shown, which the modify screen takes.
        shown.findViewById(R.id.btnModify).performClick();
        WriteOffOrModifyAssociatePhoneActivity modify = OptionLogin.next(shown, WriteOffOrModifyAssociatePhoneActivity.class);
        Fragment verify = modify.getSupportFragmentManager().findFragmentById(R.id.flContent);
        View page = verify.getView();
        assertEquals("139****5678", ((TextView) page.findViewById(R.id.etPhone)).getText().toString());
        // The earlier code is kept so the next wait can tell when a new one has been sent.
        String first = ledger.smsCodes.get(phone);
        ((EditText) page.findViewById(R.id.et_auth_code)).setText(OptionLogin.captcha(verify));
        page.findViewById(R.id.btn_getVerCode).performClick();
        // A changed entry for the phone shows that a second SMS was issued.
        Await.until("the second SMS", 9000, () -> !first.equals(ledger.smsCodes.get(phone)));
        ((EditText) page.findViewById(R.id.et_smsCode)).setText(ledger.smsCodes.get(phone));
        // The code is typed again on each poll until the request button turns enabled.
        Await.until("the code taken", 9000, () -> {
            ((EditText) page.findViewById(R.id.et_smsCode)).setText(ledger.smsCodes.get(phone));
            return page.findViewById(R.id.btnRequest).isEnabled();
        });
        page.findViewById(R.id.btnRequest).performClick();
        // Passes once a different fragment with a view has replaced the verify page and its title
        // reads 新手机号码：.
        Await.until("the new phone's page", 9000, () -> {
            Fragment next = modify.getSupportFragmentManager().findFragmentById(R.id.flContent);
            return next != verify && next.getView() != null && "新手机号码：".equals(
                    ((TextView) next.getView().findViewById(R.id.preTitleOfPhoneType)).getText().toString());
        });
    }
}
