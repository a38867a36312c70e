/*
 * Protocol error that carries only a message; Transaction.readBytes declares it.
 */
package app.protocol;

public class ProtocolException extends jcifs.CIFSException {
    public ProtocolException(String message) {
        super(message);
    }
}
