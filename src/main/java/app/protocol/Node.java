/*
 * Element linked to previous and next Nodes, with a settable count and a size.
 */
package app.protocol;

public interface Node extends Transaction, i7.c_2 {
    Integer getCount();

    Node getNext();

    Node getPrevious();

    boolean isEmpty();

    boolean isSameAs(Node node);

    void setCount(int count);

    int size();
}
