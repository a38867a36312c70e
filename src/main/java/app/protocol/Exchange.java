/*
 * Immutable holder that ties an Openable, a Connection and two byte arrays together. The receiver
 * field holds the Openable and the payload field holds the Connection. The arrays are stored and
 * returned as given, so changes to them are shared with the caller.
 */
package app.protocol;

public final class Exchange {
    private final byte[] digest;
    private final Connection payload;
    private final Openable receiver;
    private final byte[] sender;

    public Exchange(Openable openable, Connection connection, byte[] sender, byte[] digest) {
        this.receiver = openable;
        this.payload = connection;
        this.sender = sender;
        this.digest = digest;
    }

    public Openable getReceiver() {
        return this.receiver;
    }

    public Connection getPayload() {
        return this.payload;
    }

    public byte[] getSender() {
        return this.sender;
    }

    public byte[] getDigest() {
        return this.digest;
    }
}
