/*
 * Shows the folder list on FolderChoiceActivity, bound to PhotoMapService, and opens a photo
 * gallery for the chosen folder. The menu offers a camera, a deep scan and settings, and photos
 * returned by the camera are media-scanned and handed to the service. When all three unlock checks
 * fail, an interstitial ad is loaded and shown on back. A BillingConnection is bound in onCreate
 * and unbound in onDestroy. The scan item shows a progress view while the service scans, and the
 * menu is refreshed whenever the service binds or the scan state changes.
 */
package eu.brisario.photomap;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import eu.brisario.android.commons.billing.BillingConnection;
import eu.brisario.android.commons.license.LicenseCheck;
import eu.brisario.android.commons.mapcam.MapCamFiles;
import eu.brisario.theme.ThemeUtils;
import lib.media.android.ui.folder.FolderChoiceActivity;
import lib.media.folder.model.ObjectFolder;

public class PhotoFolderChoiceActivity extends FolderChoiceActivity {
	/**
	 * onActivityResult matches this code to recognise results coming back from either camera path.
	 */
	private static final int CAMERA_REQUEST_CODE = 359426;

	private InterstitialAd interstitialAd = null;
	private ServiceConnection billingConnection = null;

	public PhotoFolderChoiceActivity() {
		super(PhotoMapService.class);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The ad is loaded only when the license check, the purchase check and the premium check
		// all fail.
		if ( !LicenseCheck.isLicensed(this) && !BillingConnection.isPurchased(this) && !Premium.isUnlocked(this) ) {
			interstitialAd = interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			AdRequest adRequest = new AdRequest.Builder().build();
			interstitialAd.loadAd(adRequest);
		}
				
		ThemeUtils.applyTheme(this);
		super.onCreate(savedInstanceState);
		// The connection is kept so onDestroy can unbind the same object.
		billingConnection = new BillingConnection(this);
		// The bind intent names an explicit package, because Android 5.0 and later reject implicit
		// intents passed to bindService.
		Intent _intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		_intent.setPackage("com.android.vending");
		bindService(_intent, billingConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if ( billingConnection != null ) {
			unbindService(billingConnection);
		}
	}

	@Override
	public void onBackPressed() {
		// The ad appears only if it finished loading; back navigation goes ahead either way.
		if ( interstitialAd != null && interstitialAd.isLoaded() ) {
			interstitialAd.show();
		}
		super.onBackPressed();
	}
	
	@Override
	public void onServiceBound() {
		super.onServiceBound();
		// The service is now reachable, so the menu is rebuilt to reflect its scan state.
		invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_photo_folder_choice, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Before the service binds, the scan item is left as inflated.
		if (getService() != null) {
			MenuItem scanItem = menu.findItem(R.id.menu_scan);

			if (getService().isScanning()) {
				scanItem.setActionView(R.layout.actionbar_indeterminate_progress);
				scanItem.setEnabled(false);
			} else {
				scanItem.setActionView(null);
				scanItem.setEnabled(true);
			}
		}
		return true;
	}

	@Override
	public void onFolderSelected(ObjectFolder folder) {
		Intent intent = new Intent(this, PhotoMapActivity.class);
		intent.putExtra("objectFolder", folder);
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		boolean retValue = true;
		int id = item.getItemId();

		if (id == R.id.menu_camera) {
			boolean mapCamVersionOk = false;
			// A missing package counts the same as an old one: mapCamVersionOk stays false.
			try {
				PackageManager pm = getPackageManager();
				PackageInfo pi = pm.getPackageInfo("com.example.mapcam", 1);
				int version = pi.versionCode;
				// versionCode 16 or higher uses the external camera activity; for example, 15
				// falls back to MapCamLiteActivity.
				mapCamVersionOk = version >= 16;
			} catch (PackageManager.NameNotFoundException e) {
			}

			if (mapCamVersionOk) {
				intent = new Intent("android.media.action.IMAGE_CAPTURE");
				intent.setComponent(new ComponentName("com.example.mapcam", "com.example.mapcam.MapCamActivity"));
				// The external camera gets an output URI for a new photo in the MapCam pictures
				// directory.
				intent.putExtra("output", MapCamFiles.newPhotoUri(MapCamFiles.getPicturesDirectory("MapCam")));
			} else {
				intent = new Intent(this, MapCamLiteActivity.class);
			}
			startActivityForResult(intent, CAMERA_REQUEST_CODE);
		} else if (id == R.id.menu_scan) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(R.string.dialog_message_deep_scan).setTitle(R.string.dialog_title_deep_scan).setPositiveButton(android.R.string.ok, new DeepScanClickListener(this)).setNegativeButton(android.R.string.cancel, null).create();
			alertDialog.show();
		} else if (id == R.id.menu_settings) {
			intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
		} else {
			retValue = super.onOptionsItemSelected(item);
		}

		return retValue;
	}

	@Override
	public void onScanStateChanged() {
		// The refresh is posted with runOnUiThread, so the menu is rebuilt on the UI thread
		// whichever thread reports the change.
		runOnUiThread(new Runnable() {
			public void run() {
				invalidateOptionsMenu();
			}
		});
		super.onScanStateChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only successful camera results with data are handled here, and a null data URI is
		// ignored; every other result goes to the base class.
		if ((requestCode == CAMERA_REQUEST_CODE) && (resultCode == RESULT_OK) && (intent != null)) {
			final Uri uri = intent.getData();
			if (uri != null) {
				// The file is media-scanned before CapturedPhotoTask runs against the service.
				MediaScannerConnection.scanFile(this, new String[] { uri.getPath() }, null, null);
				runWithService(new CapturedPhotoTask(this, uri));
			}
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}
}
