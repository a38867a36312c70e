package app.protocol;

/**
 * The exception Transaction.readBytes declares; it carries only a message.
 */
public class ProtocolException extends d6.d_2 {
    public ProtocolException(String message) {
        super(message);
    }
}
