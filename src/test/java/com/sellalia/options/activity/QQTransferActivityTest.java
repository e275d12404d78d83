/*
 * Exercises the bank–broker transfer screens against the option-trade ledger. Each test logs in
 * and opens a transfer screen, then waits until the first bank, 工商银行, is shown. It fills amount
 * and passwords through transfer and compares ledger balances read before and after. page and
 * newPage locate the right fragment view: a BankPasswordFragment (or BankPasswordFragment2) marks
 * the broker-to-bank page, and any other transfer fragment is the bank-to-broker page. Refusals
 * are read from dialog text and successes from a toast starting with 流水号. Servers are shared by
 * the class, and screens are closed after each test.
 */
package com.sellalia.options.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.datong.fz.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import app.norvoza.BankPasswordFragment;
import app.norvoza.TransferFragment;
import standin.Await;
import standin.OptionLedger;
import standin.OptionLogin;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class QQTransferActivityTest {

    /**
     * Shared by every test; set once before the first test and stopped after logout in
     * stopServers.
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

    /**
     * Reads the ledger map on each call, so a balance saved before a transfer can be compared with
     * the same account afterwards.
     */
    private static OptionLedger.Account account() {
        return servers.optionTrade.ledger.accounts.get("880002");
    }

    /** The bank-to-broker page (0) or the broker-to-bank page (1), once the bank list is shown. */
    private static View page(QQTransferActivity activity, boolean out) {
        // Returns null until a fragment of the wanted kind has a view, which lets callers poll on
        // it. out=true selects the BankPasswordFragment subclass, and out=false any other
        // TransferFragment.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof TransferFragment && (f instanceof BankPasswordFragment) == out && f.getView() != null) {
                return f.getView();
            }
        }
        return null;
    }

    private static QQTransferActivity open() {
        // open returns only once the bank-to-broker page exists and names 工商银行, so callers can
        // fill it at once.
        QQTransferActivity activity = OptionLogin.start(QQTransferActivity.class, null);
        Await.until("the bank", 5000, () -> page(activity, false) != null
                && "工商银行".contentEquals(((TextView) page(activity, false).findViewById(R.id.txt_bank_name)).getText()));
        return activity;
    }

    private static void transfer(View page, String amount, String fundPassword, String bankPassword) {
        ((EditText) page.findViewById(R.id.etxt_transfer_amount)).setText(amount);
        ((EditText) page.findViewById(R.id.etxt_bank_pwd1)).setText(fundPassword);
        ((EditText) page.findViewById(R.id.etxt_custom_pwd2)).setText(bankPassword);
        // All three fields are set before the click; callers pass an empty string for the password
        // their page leaves blank.
        page.findViewById(R.id.btn_transfer_account).performClick();
    }

    @Test
    public void bankToBrokerMovesTheMoneyAndListsTheRecord() {
        OptionLogin.loggedIn("880002", "654321");
        QQTransferActivity activity = open();
        // Balances are captured after open, so a 1000 transfer must raise funds to funds + 1000
        // and lower the first bank to bank - 1000.
        double funds = account().balance;
        double bank = account().banks.get(0).balance;

        transfer(page(activity, false), "1000", "", "888888");
        Await.until("the serial number", 5000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("流水号："));
        assertEquals(funds + 1000, account().balance, 0.001);
        assertEquals(bank - 1000, account().banks.get(0).balance, 0.001);

        // Robolectric does not launch started activities itself, so the records intent is taken
        // from the queue and used to start SearchTransferActivity by hand.
        Intent records = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchTransferActivity.class.getName(), records.getComponent().getClassName());
        SearchTransferActivity search = OptionLogin.start(SearchTransferActivity.class, records);
        Await.until("the transfer record", 5000, () -> OptionLogin.text(search.getWindow().getDecorView()).contains("银行转证券"));
        // The record shows the amount with two decimals, 1000.00.
        assertTrue(OptionLogin.text(search.getWindow().getDecorView()).contains("1000.00"));
    }

    @Test
    public void wrongBankPasswordAndTransfersPastTheBalanceAreRefused() {
        OptionLogin.loggedIn("880002", "654321");
        QQTransferActivity activity = open();
        double funds = account().balance;

        // Three refusals in a row follow. First comes a wrong bank password, then 9000 past the
        // bank balance, and then 999999 past the withdrawable funds on the broker-to-bank page.
        // None may change the funds checked below.
        transfer(page(activity, false), "1000", "", "000000");
        Await.until("the refusal", 5000, () -> OptionLogin.dialogText().contains("银行密码错误"));
        transfer(page(activity, false), "9000", "", "888888");
        Await.until("the refusal", 5000, () -> OptionLogin.dialogText().contains("银行余额不足"));
        transfer(page(activity, true), "999999", "654321", "");
        Await.until("the refusal", 5000, () -> OptionLogin.dialogText().contains("可取资金不足"));
        assertEquals(funds, account().balance, 0.001);

        // A 500 withdrawal on the same page then succeeds, so funds drop by exactly 500 and the
        // page is still usable after the refusals.
        transfer(page(activity, true), "500", "654321", "");
        Await.until("the serial number", 5000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("流水号："));
        assertEquals(funds - 500, account().balance, 0.001);
    }

    @Test
    public void chosenBankShowsItsBalanceWithTheBankPassword() {
        OptionLogin.loggedIn("880001", "123456");
        QQTransferActivity activity = open();
        page(activity, false).findViewById(R.id.img_go_bank_name).performClick();
        Intent choose = Shadows.shadowOf(activity).getNextStartedActivity();
        BankNameActivity names = OptionLogin.start(BankNameActivity.class, choose);
        android.widget.ListView list = names.findViewById(R.id.lst_bank_yh);
        // Position 1 is the second row of the bank list; the chooser's result intent is then
        // handed back to the transfer screen with receiveResult.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Shadows.shadowOf(activity).receiveResult(choose, 0, Shadows.shadowOf(names).getResultIntent());
        assertEquals("建设银行", ((TextView) page(activity, false).findViewById(R.id.txt_bank_name)).getText().toString());

        page(activity, false).findViewById(R.id.txt_search_amount).performClick();
        // Tapping the balance field opens a prompt for the bank password, taken here as the latest
        // dialog.
        android.app.Dialog ask = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.et_yh)).setText("666666");
        ask.findViewById(R.id.btn_confirm).performClick();
        Await.until("the balance", 5000, () -> OptionLogin.dialogText().contains("余额: 50000.00"));
    }

    /** The bank-to-broker page of the newer transfer screen, once it shows the bank. */
    private static View newPage(androidx.fragment.app.FragmentManager manager) {
        // Searches depth-first through child fragment managers, because on this screen the
        // transfer fragment can sit inside another fragment. isAdded guards the descent, since
        // getChildFragmentManager throws for a fragment that is not attached.
        for (Fragment f : manager.getFragments()) {
            if (f instanceof app.norvoza.TransferFragment2 && !(f instanceof app.norvoza.BankPasswordFragment2)
                    && f.getView() != null) {
                return f.getView();
            }
            View inner = f.isAdded() ? newPage(f.getChildFragmentManager()) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    @Test
    public void newerTransferScreenTakesTheBankPasswordAsTheBankPassword() {
        OptionLogin.loggedIn("880002", "654321");
        QQTransferActivityNew activity = OptionLogin.start(QQTransferActivityNew.class, null);
        Await.until("the bank", 5000, () -> newPage(activity.getSupportFragmentManager()) != null
                && "工商银行".contentEquals(((TextView) newPage(activity.getSupportFragmentManager()).findViewById(R.id.txt_bank_name)).getText()));
        double bank = account().banks.get(0).balance;
        View page = newPage(activity.getSupportFragmentManager());
        // An empty amount must be stopped on the screen with the 请输入转账金额 toast before any transfer
        // is tried.
        page.findViewById(R.id.btn_transfer_account).performClick();
        assertEquals("请输入转账金额", String.valueOf(ShadowToast.getTextOfLatestToast()));
        transfer(page, "300", "", "888888");
        Await.until("the serial number", 5000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("流水号："));
        // A 300 bank-to-broker transfer lowers the first bank's balance by exactly 300.
        assertEquals(bank - 300, account().banks.get(0).balance, 0.001);
    }
}
