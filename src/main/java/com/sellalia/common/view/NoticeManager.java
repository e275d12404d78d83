/*
 * Turns a notice into one line of text per entry, joined by line breaks. A notice comes either as
 * a trade reply's record set or as a NoticeInfo list of contracts. Both forms go through show,
 * which opens DialogActivity with the text, unless there is no activity or the text is empty.
 */
package com.sellalia.common.view;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.sellalia.common.bean.NoticeInfo;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.options.activity.DialogActivity;

import trade.protocol.RecordSet;

/**
 * Shows a notice that arrives with a trade reply (arg1 243) in a dialog over the current screen:
 * one line per record, its fields separated by spaces.
 */
public class NoticeManager {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static NoticeManager instance;

    private NoticeManager() {
    }

    public static NoticeManager getInstance() {
        if (instance == null) {
            instance = new NoticeManager();
        }
        return instance;
    }

    public void showNotice(Activity activity, RecordSet result) {
        StringBuilder text = new StringBuilder();
        // Each record is selected before its columns are read by field id. Empty fields are
        // skipped and the rest are trimmed: fields "A ", "" and "B" give the line "A B". A record
        // with no text adds no line.
        for (int row = 0; row < result.getCount(); row++) {
            result.selectRow(row);
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < result.getColumnCount(); i++) {
                String value = result.getText(result.getFieldId(i));
                if (!TextUtils.isEmpty(value)) {
                    line.append(line.length() > 0 ? " " : "").append(value.trim());
                }
            }
            if (line.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(line);
            }
        }
        show(activity, text.toString());
    }

    public void showNotice(Activity activity, NoticeInfo notice) {
        StringBuilder text = new StringBuilder();
        // Each contract gives one line: its code, a space, then its name.
        for (StockInfo info : notice.infos) {
            text.append(text.length() > 0 ? "\n" : "").append(info.zqdm).append(' ').append(info.zqmc);
        }
        show(activity, text.toString());
    }

    private void show(Activity activity, String message) {
        // Nothing is shown for a null activity or for empty text, such as a reply with only blank
        // fields.
        if (activity == null || TextUtils.isEmpty(message)) {
            return;
        }
        Intent intent = new Intent(activity, DialogActivity.class);
        intent.putExtra("message", message);
        activity.startActivity(intent);
    }
}
