/*
 * Callback interface that hands a single File to accept.
 */
package app.diagram;

import java.io.File;

interface FileConsumer {

	void accept(File image);

}
