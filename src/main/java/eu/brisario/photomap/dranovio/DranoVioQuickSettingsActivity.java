package eu.brisario.photomap.dranovio;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.clock.ConfirmDialogListener;
import app.clock.DranoVioController;
import app.clock.GeoPrefs;
import app.clock.ItemSelectionListener;
import app.clock.TrackExporter;
import app.clock.TripProvider;
import app.clock.TripServiceConnection;
import app.dranovio.settings.DranoVioSettingsFragment;
import eu.brisario.photomap.R;
import ui.theme.Theming;

/**
 * Geo logging settings (DranoVioSettingsFragment), shown once the bound DranoVioService is
 * connected: the short form with the presets, or the detailed form (menu). Answers the fragment's
 * location permission dialog.
 */
public class DranoVioQuickSettingsActivity extends AppCompatActivity
		implements TripProvider, ItemSelectionListener, ConfirmDialogListener {
	private static final String DETAIL_STATE = "detail";
	private static final int PERMISSION_REQUEST = 9463;

	private TripServiceConnection serviceConnection = null;
	private boolean detail = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Theming.applyTheme(this);
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			detail = savedInstanceState.getBoolean(DETAIL_STATE, false);
		}
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.title_geo_logging);

		serviceConnection = new TripServiceConnection(this);
		bindService(new Intent(this, DranoVioService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(DETAIL_STATE, detail);
	}

	@Override
	protected void onDestroy() {
		unbindService(serviceConnection);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_geo_logger_settings, menu);
		menu.findItem(R.id.menu_geo_logging).setChecked(detail);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		if (id == R.id.menu_geo_logging) {
			detail = !detail;
			item.setChecked(detail);
			showSettingsFragment();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public DranoVioController getTrip() {
		return serviceConnection.getTrip();
	}

	@Override
	public void onItemSelected(DranoVioController controller) {
		showSettingsFragment();
	}

	/** Shows the settings in the current form; not before the service is connected (the fragment uses it). */
	private void showSettingsFragment() {
		if (getTrip() == null || isFinishing()) {
			return;
		}
		// The connection may arrive after the state is saved, where commit() would throw.
		getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, DranoVioSettingsFragment.newInstance(detail))
				.commitAllowingStateLoss();
	}

	/** The user agreed to geo logging: ask for the location permissions. */
	@Override
	public void onConfirm() {
		TrackExporter.requestLocationPermissions(this);
	}

	/** The user declined: geo logging goes off again. */
	@Override
	public void onCancel() {
		GeoPrefs.setGeoLogging(PreferenceManager.getDefaultSharedPreferences(this), false);
		DranoVioController controller = getTrip();
		if (controller != null) {
			controller.update();
		}
		// shows the checkbox unchecked
		showSettingsFragment();
	}

	/**
	 * Asks next for what is still missing (background location comes after the others), and
	 * lets the service request the updates it now may.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != PERMISSION_REQUEST) {
			return;
		}
		boolean allGranted = grantResults.length > 0;
		for (int result : grantResults) {
			allGranted &= result == PackageManager.PERMISSION_GRANTED;
		}
		if (allGranted && !TrackExporter.findMissingLocationPermissions(this).isEmpty()) {
			TrackExporter.requestLocationPermissions(this);
		}
		DranoVioController controller = getTrip();
		if (controller != null) {
			controller.update();
		}
	}
}
