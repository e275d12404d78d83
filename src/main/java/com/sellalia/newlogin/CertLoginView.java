package com.sellalia.newlogin;

import com.sellalia.common.basenew.MessageHandler;

/**
 * View callbacks for certificate login results.
 */
public interface CertLoginView extends MessageHandler {

    void certSuccess();

    void certFail(String msg);

    /**
     * The certification reply offers a newer package at apkUrl. Views without an update screen
     * carry on as on success.
     */
    default void certUpdate(String apkUrl, boolean force) {
        certSuccess();
    }
}
