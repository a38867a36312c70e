/*
 * Holds two lists as one value; the references are kept as passed, so later changes to either list
 * show through.
 */
package app.dialogs;

import java.util.List;

public class ListPair {

    // Fields
    private final List first;
    private final List second;

    // Constructor
    public ListPair(List first, List second) {
        this.first = first;
        this.second = second;
    }

    // Method
    public List getSecond() {
        return second;
    }

    // Method
    public List getFirst() {
        return first;
    }
}
