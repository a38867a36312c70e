/*
 * Receives an export's outcome on the worker thread; each export calls at most one method.
 */
package app.clock;

public interface ExportCallback {
	void onError(Exception e);
	void onSuccess();
}
