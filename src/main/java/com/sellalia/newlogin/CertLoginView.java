package com.sellalia.newlogin;

import com.sellalia.common.basenew.MessageHandler;

/**
 * View callbacks for certificate login results.
 */
public interface CertLoginView extends MessageHandler {

    void certSuccess();

    void certFail(String msg);
}
