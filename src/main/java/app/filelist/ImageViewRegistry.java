/*
 * Delivers loaded bitmaps only to ImageViews still bound to the loaded spec. bindTarget and
 * unbindTarget keep a view-to-spec map. isNeeded reports whether any view awaits a spec. onLoaded
 * posts each matching view's update to the handler, which rechecks the binding before setting the
 * bitmap.
 */
package app.filelist;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import loading.LoadCallback;

public class ImageViewRegistry implements LoadCallback {

    private final Map targets = new WeakHashMap();
    private final Handler handler;

    public ImageViewRegistry(Handler handler) {
        this.handler = handler;
    }

    private void applyBitmapIfCurrent(Object spec, ImageView view, boolean show, Object image) {
        synchronized (targets) {
            Object stored = targets.get(view);
            // The view may have been rebound since the update was posted, so a stale bitmap is
            // dropped here.
            if (!spec.equals(stored)) return;
            // When show is true the binding is released, so later loads of this spec skip the
            // view.
            if (show) targets.remove(view);
        }
        view.setImageBitmap((Bitmap) image);
    }

    @Override
    public void onLoaded(Object spec, Object image, boolean show) {
        synchronized (targets) {
            Iterator it = targets.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                Object bound = entry.getValue();
                if (!spec.equals(bound)) continue;
                ImageView view = (ImageView) entry.getKey();
                handler.post(() -> applyBitmapIfCurrent(spec, view, show, image));
            }
        }
    }

    @Override
    public boolean isNeeded(Object spec) {
        synchronized (targets) {
            return targets.containsValue(spec);
        }
    }

    public void bindTarget(ImageView view, Object spec) {
        synchronized (targets) {
            targets.put(view, spec);
        }
    }

    public void unbindTarget(ImageView view) {
        synchronized (targets) {
            targets.remove(view);
        }
    }

}
