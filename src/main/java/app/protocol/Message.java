/*
 * Transaction that can copy itself and be attached to a parent Node.
 */
package app.protocol;

public interface Message extends Transaction, i7.e_2 {
    Message copy();

    boolean isClosed();

    void setParent(Node node);
}
