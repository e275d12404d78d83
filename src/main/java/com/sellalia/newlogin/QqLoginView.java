/*
 * Receives the Qq login result: success, or failure with a message.
 */
package com.sellalia.newlogin;

import com.sellalia.common.basenew.MessageHandler;

public interface QqLoginView extends MessageHandler {

    void qqLoginSuccess();

    void qqLoginFail(String msg);
}
