/*
 * Marks stream read failures as SmbException subtypes, so SmbException handlers catch them too.
 */
package field;

import smb.SmbException;

public class StreamException extends SmbException {
	public StreamException(String message) {
		super(message);
	}
}
