/*
 * Declares connection state queries, port and timeout getters, configuration setters and two send
 * calls, on top of everything Transaction declares.
 */
package app.protocol;

public interface Connection extends Transaction, i7.e_2 {
    boolean isClosed();

    boolean isConnected();

    boolean isReady();

    boolean isSecure();

    boolean isSupported(int feature);

    boolean send(d6.c_2 session, Openable openable);

    boolean sendFrame(d6.c_2 session, boolean flag);

    void setConfig(i7.e_2 config);

    void setListener(Transaction transaction);

    d6.m_2 getSession();

    int getState();

    int getTimeout();

    int getLocalPort();

    int getRemotePort();
}
