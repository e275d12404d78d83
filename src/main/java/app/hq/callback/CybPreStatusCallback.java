/*
 * Receives a parsed CybPreStatus through its single method, onCybPreStatus.
 */
package app.hq.callback;

import app.cache.CybPreStatus;

public interface CybPreStatusCallback {
    void onCybPreStatus(CybPreStatus cybPreStatus);
}
