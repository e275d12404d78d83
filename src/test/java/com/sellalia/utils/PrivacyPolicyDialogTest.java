/*
 * Starts the main screen with the consent flag cleared and walks through its consent dialog using
 * the PrivacyProtocol section of the app's own config. The dialog title, the number of entries and
 * each entry's name (the part of menuN before the first comma) must match the config. Each entry's
 * detail dialog must show text, and confirm must turn on only after the last tick. A second main
 * screen must then open no dialog at all.
 */
package com.sellalia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.main._new.activity.QLMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * At the first start the main screen asks for consent to the terms the config lists: confirm
 * stays off until every entry is ticked, a tapped entry shows its text, and once confirmed the
 * next start asks no more.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyDialogTest {

    @Test
    public void firstStartAsksForConsentOnce() {
        // Expected values come from the IniFile the app itself loaded, so the test follows
        // whatever the shipped config lists.
        IniFile config = QlMobileApp.getInstance().getMIniFile();
        // false under this key makes the start count as a first start.
        QlMobileApp.getInstance().spUtils.putBoolean("yinSiXieYiAndMianZe", false);
        Robolectric.buildActivity(QLMainActivity.class).setup();
        // Runs the work the screen posted, which includes showing the dialog.
        ShadowLooper.idleMainLooper();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(consent.isShowing());
        Button confirm = consent.findViewById(R.id.btn_confirm);
        ListView terms = consent.findViewById(R.id.list_tip);
        assertEquals(config.getValue("PrivacyProtocol", "c_title", ""),
                ((TextView) consent.findViewById(R.id.tv_title)).getText().toString());
        // num defaults to 0; then the loop is skipped and confirm must already be on.
        int count = config.getInt("PrivacyProtocol", "num", 0);
        assertEquals(count, terms.getAdapter().getCount());

        for (int i = 0; i < count; i++) {
            // Checked before each tick, so confirm must stay off until the last entry is ticked.
            assertFalse(confirm.isEnabled());
            // A null convertView builds a fresh row; the test expects ticking this row's checkbox
            // to count toward enabling confirm.
            View row = terms.getAdapter().getView(i, null, terms);
            TextView name = row.findViewById(R.id.item_name);
            // The config numbers entries menu1, menu2 and so on, while i starts at 0.
            assertEquals(config.getValue("PrivacyProtocol", "menu" + (i + 1), "").split(",")[0], name.getText().toString());
            name.performClick();
            AlertDialog detail = ShadowAlertDialog.getLatestAlertDialog();
            String text = ((TextView) detail.findViewById(R.id.tv_content)).getText().toString();
            assertFalse(name.getText().toString(), text.isEmpty());
            // The detail dialog is closed first, so the next click's dialog is the newest one
            // again.
            detail.findViewById(R.id.tv_confirm).performClick();
            ((CheckBox) row.findViewById(R.id.item_check)).setChecked(true);
        }
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        assertFalse(consent.isShowing());

        // If the count is unchanged after the second start, that start showed no new dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(QLMainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }
}
