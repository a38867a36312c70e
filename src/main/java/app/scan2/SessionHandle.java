/*
 * ScanExecutor that only carries a NodeId fixed at construction and returns it from getHandle.
 */
package app.scan2;

import app.node.NodeId;
import app.executor.ScanExecutor;

public class SessionHandle implements ScanExecutor {
	
	private NodeId handle;

	public SessionHandle(NodeId handle) {
		this.handle = handle;
	}

	@Override
	public NodeId getHandle() {
		return handle;
	}

	@Override
	public void shutdown() {
		
	}

}
