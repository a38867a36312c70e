/*
 * Narrows Closeable so that close declares no IOException, which lets callers close without a
 * checked catch.
 */
package resource;

import java.io.Closeable;

public interface Releasable extends Closeable {
    @Override
    void close();
}
