/*
 * Callback that receives the DranoVioController of a selected item.
 */
package app.clock;

public interface ItemSelectionListener {
	void onItemSelected(DranoVioController controller);
}
