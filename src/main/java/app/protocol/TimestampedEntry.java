/*
 * Extends m6.k_2 with a single long timestamp getter.
 */
package app.protocol;

public interface TimestampedEntry extends m6.k_2 {
    long getTimestamp();
}
