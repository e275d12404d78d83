package com.sellalia.main.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.datong.fz.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Await;
import standin.OptionLogin;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class OptElectronicSignatureAgreementActivityTest {

    private static StandInServers servers;

    @BeforeClass
    public static void startServers() {
        servers = StandInServers.start();
    }

    @After
    public void closeScreens() {
        OptionLogin.closeAll();
    }

    @AfterClass
    public static void stopServers() {
        OptionLogin.logout();
        servers.stop();
    }

    private static OptElectronicSignatureAgreementActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OptElectronicSignatureAgreementActivity.class)
                .putExtra("is_stock", false);
        return OptionLogin.start(OptElectronicSignatureAgreementActivity.class, intent);
    }

    @Test
    public void signingIsStoredAndNotAskedTwice() {
        OptionLogin.loggedIn("880002", "654321");
        OptElectronicSignatureAgreementActivity activity = open();
        TextView state = activity.findViewById(R.id.tv_qianshu_type);
        Await.until("the state", 5000, () -> "未签署".contentEquals(state.getText()));
        activity.findViewById(R.id.checkbox_qianshu).performClick();
        activity.findViewById(R.id.btn_confirm).performClick();
        Await.until("the signing", 5000, () -> OptionLogin.dialogText().contains("电子签名约定书签署成功"));
        assertEquals("1", servers.optionTrade.ledger.accounts.get("880002").extra.get("signed"));

        OptElectronicSignatureAgreementActivity again = open();
        TextView stateAgain = again.findViewById(R.id.tv_qianshu_type);
        Await.until("the state", 5000, () -> "已签署".contentEquals(stateAgain.getText()));
        again.findViewById(R.id.checkbox_qianshu).performClick();
        again.findViewById(R.id.btn_confirm).performClick();
        Await.until("the notice", 2000, () -> OptionLogin.dialogText().contains("无需重复签署"));
    }
}
