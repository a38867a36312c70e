/*
 * Receives a click on a PointAdapter row with its position.
 */
package app.clock;

import android.view.View;

public interface PointClickListener {
	void onItemClick(View view, PointAdapter adapter, int position);
}
