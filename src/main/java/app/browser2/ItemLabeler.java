/*
 * Labels index spans and finds the index for a key pattern.
 */
package app.browser2;

public interface ItemLabeler {
    String labelAt(int from, int to);
    int indexOfKey(String pattern);
}
