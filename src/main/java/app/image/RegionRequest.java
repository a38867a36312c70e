/*
 * Pairs a region rectangle with the sample size for one RegionDecoder decode.
 */
package app.image;

import android.graphics.Rect;

class RegionRequest {
	final Rect rect;
	final int sampleSize;

	RegionRequest(Rect rect, int sampleSize) {
		this.rect = rect;
		this.sampleSize = sampleSize;
	}
}
