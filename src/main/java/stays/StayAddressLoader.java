package stays;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import eu.brisario.photomap.R;
import geo.GeoPoint2;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Finds the address of each stay row: from the AddressCache, else by reverse geocoding (then
 * stored in the cache). One worker thread serves the requests in turn; the address is shown on
 * the handler's thread unless the row was rebound or recycled meanwhile.
 */
public class StayAddressLoader {

	private final AppCompatActivity activity;
	private final Handler handler;
	private final AddressCache cache;
	/** Rows still waiting, with the point each asked for. */
	private final Map pending = new LinkedHashMap();
	/** The point each row shows now; guarded by pending. */
	private final Map current = new WeakHashMap();
	private boolean running = false;

	public StayAddressLoader(final AppCompatActivity activity, final Handler handler, final AddressCache cache) {
		this.activity = activity;
		this.handler = handler;
		this.cache = cache;
	}

	public static void runPending(final StayAddressLoader loader) {
		loader.serve();
	}

	public void requestAddress(final StayAdapter.StayViewHolder holder, final GeoPoint2 center) {
		synchronized (pending) {
			pending.put(holder, center);
			current.put(holder, center);
			if (!running) {
				running = true;
				new Thread(new StayAddressLoadTask(this), "Stay addresses").start();
			}
		}
	}

	public void cancelRequest(final StayAdapter.StayViewHolder holder) {
		synchronized (pending) {
			pending.remove(holder);
			current.remove(holder);
		}
	}

	private void serve() {
		while (true) {
			final StayAdapter.StayViewHolder holder;
			final GeoPoint2 center;
			synchronized (pending) {
				final Iterator it = pending.entrySet().iterator();
				if (!it.hasNext()) {
					running = false;
					return;
				}
				final Map.Entry next = (Map.Entry) it.next();
				it.remove();
				holder = (StayAdapter.StayViewHolder) next.getKey();
				center = (GeoPoint2) next.getValue();
			}
			final String text = describe(find(center));
			handler.post(() -> show(holder, center, text));
		}
	}

	/** Null when neither the cache nor the geocoder knows the point. */
	private AddressCache.AddressEntry find(final GeoPoint2 center) {
		try {
			final AddressCache.AddressEntry known = cache.lookup(center);
			if (known != null || !Geocoder.isPresent()) {
				return known;
			}
			final List<Address> found = new Geocoder(activity).getFromLocation(center.getLatitude(), center.getLongitude(), 1);
			if (found == null || found.isEmpty()) {
				return null;
			}
			final Address a = found.get(0);
			final AddressCache.AddressEntry entry = new AddressCache.AddressEntry(center, a.getThoroughfare(),
					a.getLocality(), a.getAdminArea(), a.getCountryName(), a.getPostalCode());
			cache.store(entry);
			return entry;
		} catch (IOException e) {
			// no network or no geocoder service: the row says so
			return null;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	/** "street, city, country", leaving out the parts that are not known. */
	private String describe(final AddressCache.AddressEntry entry) {
		final StringBuilder sb = new StringBuilder();
		if (entry != null) {
			for (final String part : new String[]{entry.name, entry.city, entry.country}) {
				if (part != null && !part.isEmpty()) {
					sb.append(sb.length() == 0 ? "" : ", ").append(part);
				}
			}
		}
		return sb.length() == 0 ? activity.getString(R.string.noaddress) : sb.toString();
	}

	private void show(final StayAdapter.StayViewHolder holder, final GeoPoint2 center, final String text) {
		synchronized (pending) {
			if (!center.equals(current.get(holder))) {
				return;
			}
			current.remove(holder);
		}
		holder.address.setText(text);
		holder.address.setVisibility(View.VISIBLE);
		holder.location.setVisibility(View.VISIBLE);
	}
}
