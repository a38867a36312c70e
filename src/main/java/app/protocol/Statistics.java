/*
 * Read-only figures: creation time, bytes sent and received, elapsed time and status code.
 */
package app.protocol;

public interface Statistics {
    long getCreatedAt();

    long getBytesReceived();

    long getBytesSent();

    long getElapsedTime();

    int getStatusCode();
}
