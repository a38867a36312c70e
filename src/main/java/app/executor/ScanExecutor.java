package app.executor;

import app.node.NodeId;

/**
 * The scan service's storage session: the node id under which its items are indexed.
 */
public interface ScanExecutor {

    NodeId getHandle();

    void shutdown();
}
