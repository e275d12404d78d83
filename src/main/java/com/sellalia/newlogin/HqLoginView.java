/*
 * Receives the Hq login result: success, or failure with a message.
 */
package com.sellalia.newlogin;

import com.sellalia.common.basenew.MessageHandler;

public interface HqLoginView extends MessageHandler {

    void hqLoginSuccess();

    void hqLoginFail(String msg);
}
