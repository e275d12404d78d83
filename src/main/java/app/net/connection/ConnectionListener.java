/*
 * Callbacks through which a connector reports: state 1 for connected, 0 for disconnected or all
 * addresses failed, idle timeouts, received bytes, plus its type code and address.
 */
package app.net.connection;

public interface ConnectionListener {
    void onConnectionState(int state);

    void onIdle();

    void onData(byte[] data);

    int getType();

    String getAddress();
}
