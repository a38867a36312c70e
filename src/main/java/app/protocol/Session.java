/*
 * Message with a name, a capacity, and validity and reuse flags.
 */
package app.protocol;

public interface Session extends Message {
    int getCapacity();

    String getName();

    boolean isReusable();

    boolean isValid();
}
