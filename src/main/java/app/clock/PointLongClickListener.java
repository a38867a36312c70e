/*
 * Receives a long click on a PointAdapter row; returning true consumes it.
 */
package app.clock;

import android.view.View;

public interface PointLongClickListener {
	boolean onItemLongClick(View view, PointAdapter adapter, int position);
}
