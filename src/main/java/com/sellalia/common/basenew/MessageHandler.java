/*
 * Callback pair for showing an error text and handling an Android Message.
 */
package com.sellalia.common.basenew;

import android.os.Message;

public interface MessageHandler {
    void showErrorMessage(String errorInfo);

    void handlerMsg(Message msg);
}
