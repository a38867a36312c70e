/*
 * Single query for being open; Exchange stores one as its receiver.
 */
package app.protocol;

public interface Openable {
    boolean isOpen();
}
