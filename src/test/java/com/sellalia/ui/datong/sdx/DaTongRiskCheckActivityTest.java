/*
 * Covers the suitability screens reached from the main screen after login. These are the risk
 * questionnaire with its confirmation dialogs, the to-do list that follows, the management
 * screen's three entries, and the level-table web page. dialog finds the showing
 * SdxDialogFragment, and press clicks a button in it by label. answer walks the questionnaire's
 * RecyclerView row by row, then presses submit in the row after the last question. Assertions read
 * both screen text and the ledger's extra map, where the server stores riskLevel and mutual.
 */
package com.sellalia.ui.datong.sdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.datong.fz.R;
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.main.activity.SdxWebViewActivity;
import com.sellalia.main._new.activity.QLMainActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.ui.anxin.sdx.AnXinAgencyActivity;
import com.sellalia.ui.xinan.sdx.XiNanAgreementSignActivity;
import com.sellalia.ui.xinan.sdx.XiNanSDXManageActivity;
import com.sellalia.ui.xinan.sdx.XinNanRiskCheckSearchActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.Await;
import standin.OptionLogin;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class DaTongRiskCheckActivityTest {

    /**
     * Shared by all tests; set once in startServers and stopped after logout.
     */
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

    private static SdxDialogFragment dialog(DaTongRiskCheckActivity activity) {
        // Returns the first added SdxDialogFragment with a view, or null, so waits can poll until
        // a dialog shows; calling it again picks up a later dialog.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SdxDialogFragment && f.isAdded() && f.getView() != null) {
                return (SdxDialogFragment) f;
            }
        }
        return null;
    }

    private static void press(SdxDialogFragment dialog, String name) {
        ViewGroup buttons = dialog.getView().findViewById(R.id.sdx_dialog_buttons);
        // Buttons are matched by exact label, and a missing label fails the test with an
        // AssertionError.
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View b = buttons.getChildAt(i);
            if (b instanceof Button && name.contentEquals(((Button) b).getText())) {
                b.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + name);
    }

    /** Answers each question with the given choice, scrolling the list as a user does. */
    private static void answer(RecyclerView list, int... choices) {
        for (int i = 0; i < choices.length; i++) {
            // Scrolling first makes the RecyclerView bind the row, since
            // findViewHolderForAdapterPosition returns null for rows not laid out.
            list.scrollToPosition(i);
            final int row = i;
            Await.until("question " + (i + 1), 2000, () -> list.findViewHolderForAdapterPosition(row) != null);
            RadioGroup group = list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.rg_check_datas);
            // Choices are 1-based: a choice of 3 clicks the RadioGroup's child at index 2.
            group.getChildAt(choices[i] - 1).performClick();
        }
        // The submit button lives in the row right after the last question, at adapter position
        // choices.length, e.g. 3 for three answers.
        list.scrollToPosition(choices.length);
        Await.until("the submit button", 2000, () -> list.findViewHolderForAdapterPosition(choices.length) != null);
        list.findViewHolderForAdapterPosition(choices.length).itemView.findViewById(R.id.button_submit).performClick();
    }

    @Test
    public void answeredQuestionnaireStoresTheRiskLevel() throws Exception {
        // The option trade home's menu opens the questionnaire and the suitability to-do list.
        QLMainActivity main = OptionLogin.login("880002", "654321");
        OptionLogin.tap(main.getWindow().getDecorView(), "投资者适当性评估");
        RiskCheckActivity check = OptionLogin.next(main, RiskCheckActivity.class);
        DaTongRiskCheckActivity activity = OptionLogin.next(check, DaTongRiskCheckActivity.class);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        Await.until("the paper", 5000, () -> "期权投资者风险承受能力评估问卷".contentEquals(((TextView) activity.findViewById(R.id.tv_title)).getText()));
        // Answers 3, 4 and 3 must yield level C4, as the confirmation text below requires.
        answer(list, 3, 4, 3);
        Await.until("the level to confirm", 5000, () -> dialog(activity) != null);
        assertEquals("您的风险承受能力等级为C4（积极型），请确认。",
                ((TextView) dialog(activity).getView().findViewById(R.id.sdx_dialog_content)).getText().toString());
        // After confirming, a further dialog containing 风险测评已完成 must appear, and the ledger must
        // hold C4 under riskLevel.
        press(dialog(activity), "确认");
        Await.until("the stored level", 5000, () -> dialog(activity) != null
                && ((TextView) dialog(activity).getView().findViewById(R.id.sdx_dialog_content)).getText().toString().contains("风险测评已完成"));
        assertEquals("C4", servers.optionTrade.ledger.accounts.get("880002").extra.get("riskLevel"));

        // The to-do list now gives the test's result to read instead of the test to do.
        OptionLogin.back(activity, check);
        // Backing out twice returns to the main screen, whose menu then opens the to-do list.
        OptionLogin.back(check, main);
        OptionLogin.tap(main.getWindow().getDecorView(), "待办适当性");
        AnXinAgencyActivity agency = OptionLogin.next(main, AnXinAgencyActivity.class);
        Await.until("the to-do list", 5000, () -> OptionLogin.texts(agency.findViewById(R.id.lin_dy)).contains("风险测评结果"));
        // With the level stored, the counters read 0 必办, 1 待办 and 1 待阅, the last being the result
        // to read.
        assertEquals("必办0条 待办1条 待阅1条", ((TextView) agency.findViewById(R.id.tv_bb)).getText() + " "
                + ((TextView) agency.findViewById(R.id.tv_db)).getText() + " " + ((TextView) agency.findViewById(R.id.tv_dy)).getText());
    }

    @Test
    public void suitabilityManagementOpensItsThreeEntries() throws Exception {
        // Seeds the level straight into the ledger, so this test does not depend on the
        // questionnaire test having run first.
        servers.optionTrade.ledger.accounts.get("880001").extra.put("riskLevel", "C3"); // as a finished test stores it
        QLMainActivity main = OptionLogin.login("880001", "123456");
        OptionLogin.tap(main.getWindow().getDecorView(), "适当性管理");
        XiNanSDXManageActivity manage = OptionLogin.next(main, XiNanSDXManageActivity.class);
        OptionLogin.tap(manage.getWindow().getDecorView(), "风险测评");
        // The 风险测评 entry only queues RiskCheckActivity; the test checks the intent's class without
        // launching it.
        assertEquals(RiskCheckActivity.class.getName(),
                Shadows.shadowOf(manage).getNextStartedActivity().getComponent().getClassName());
        OptionLogin.tap(manage.getWindow().getDecorView(), "风险测评查询");
        XinNanRiskCheckSearchActivity search = OptionLogin.next(manage, XinNanRiskCheckSearchActivity.class);
        Await.until("the risk level", 9000, () -> OptionLogin.row(search.getWindow().getDecorView(), "C3（稳健型）") != null);
        OptionLogin.back(search, manage);
        // the investor confirmation is signed without an SMS code
        while (Shadows.shadowOf(manage).getNextStartedActivity() != null) {
            // screens started before, left behind
        }
        // The queue was drained just above, so the peek below turning non-null can only come from
        // this tap.
        OptionLogin.tap(manage.getWindow().getDecorView(), "协议签署");
        Await.until("the agreement", 9000, () -> Shadows.shadowOf(manage).peekNextStartedActivity() != null);
        XiNanAgreementSignActivity sign = OptionLogin.next(manage, XiNanAgreementSignActivity.class);
        assertEquals(true, ((TextView) sign.findViewById(R.id.tv_agreement_content)).getText().toString().contains("张明"));
        sign.findViewById(R.id.btn_ok).performClick();
        // isFinishing turns true once signing closes the screen; the ledger must then hold "6"
        // under mutual.
        Await.until("the signing", 9000, sign::isFinishing);
        assertEquals("6", servers.optionTrade.ledger.accounts.get("880001").extra.get("mutual"));
    }

    @Test
    public void riskLevelTableOpensInTheWebPage() {
        // Starts the web page directly with the title and the feng_xian_url string as its extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SdxWebViewActivity.class)
                .putExtra("title", "风险等级对照表")
                .putExtra("ini_url", RuntimeEnvironment.getApplication().getString(R.string.feng_xian_url));
        SdxWebViewActivity page = OptionLogin.start(SdxWebViewActivity.class, intent);
        assertEquals("风险等级对照表", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        String url = Shadows.shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        // Passes only when a URL was loaded and it begins with the configured address; anything
        // appended after it is allowed.
        assertFalse(url == null || !url.startsWith(page.getString(R.string.feng_xian_url)));
    }
}
