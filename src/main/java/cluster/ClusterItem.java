/*
 * An immutable pair of a node id and an object id, compared and hashed by both ids. As a
 * Serializable it can travel in fragment arguments and serve as a map or set key.
 */
package cluster;

import java.io.Serializable;

import app.node.NodeId;
import model.ObjectId;

/**
 * The key of one stored object: its node id and its object id.
 */
public class ClusterItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final NodeId nodeId;
    private final ObjectId objectId;

    public ClusterItem(final NodeId nodeId, final ObjectId objectId) {
        this.nodeId = nodeId;
        this.objectId = objectId;
    }

    public NodeId getNodeId() {
        return nodeId;
    }

    public ObjectId getObjectId() {
        return objectId;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ClusterItem)) {
            return false;
        }
        final ClusterItem other = (ClusterItem) obj;
        // Both ids must be equal. An object of another class, or null, fails the instanceof check
        // and is never equal.
        return nodeId.equals(other.nodeId) && objectId.equals(other.objectId);
    }

    @Override
    public int hashCode() {
        // Combines the same two ids that equals compares, so equal items give equal hashes.
        return 31 * nodeId.hashCode() + objectId.hashCode();
    }
}
