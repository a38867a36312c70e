/*
 * Common contract for an exchange: the request is set with setRequest and the answer is read with
 * getResponse. It also carries timeout, deadline, priority, mode and blocking settings, and reads
 * and writes raw bytes at a buffer offset.
 */
package app.protocol;

public interface Transaction extends i7.b_2 {
    Handler getChannel();

    Message getResponse();

    int getStatus();

    void reset();

    void setBlocking(boolean blocking);

    void setDeadline(long deadline);

    void setHandler(Handler handler);

    void setMode(int mode);

    void setPriority(int priority);

    void setRequest(Message message);

    void setTimeout(long timeout);

    int readBytes(byte[] buffer, int offset) throws ProtocolException;

    int writeBytes(byte[] buffer, int offset);
}
