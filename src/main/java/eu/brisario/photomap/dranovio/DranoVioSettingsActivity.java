/*
 * Settings screen that starts and binds a background service, then shows a settings fragment for
 * the directory named in the launch intent's "dir" extra once the service connection reports the
 * logger through onDranoVioConnected. The connection object is kept in a field, and getDranoVio
 * reads from it. The action bar's up button closes the screen, and a menu item switches to the
 * quick settings activity.
 */
package eu.brisario.photomap.dranovio;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import eu.brisario.dranovio.DranoVio;
import eu.brisario.dranovio.DranoVioListener;
import eu.brisario.dranovio.DranoVioProvider;
import eu.brisario.dranovio.DranoVioServiceConnection;
import eu.brisario.photomap.R;
import eu.brisario.ui.ActivityInitializer;

public class DranoVioSettingsActivity extends Activity implements DranoVioListener, DranoVioProvider
{
	
	private DranoVioServiceConnection serviceConnection = null;

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			ActivityInitializer.initialize(this);
			super.onCreate(savedInstanceState);
			
			Intent serviceIntent = new Intent(this, DranoVioService.class);
			// Starting the service as well as binding it keeps it running after onDestroy unbinds.
			startService(serviceIntent);
			
			serviceConnection = new DranoVioServiceConnection(this);
			// The fragment is not shown here; it appears only after the connection calls back.
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

			ActionBar actionBar = getActionBar();
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getResources().getString(R.string.title_geo_logging));
		}

		@Override
		public boolean onCreateOptionsMenu(Menu menu)
		{
			getMenuInflater().inflate(R.menu.activity_geo_logger_settings, menu);
			return true;
		}

		@Override
		public void onDestroy()
		{
			if (serviceConnection != null)
				unbindService(serviceConnection);

			super.onDestroy();
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item)
		{
			int id = item.getItemId();
			if (id == android.R.id.home)
			{
				finish();
			} else if (id == R.id.menu_geo_logging)
			{
				Intent intent = new Intent(this, DranoVioQuickSettingsActivity.class);
				startActivity(intent);
				// Finishing means Back from quick settings does not return here.
				finish();
			} else
			{
				return super.onOptionsItemSelected(item);
			}
			return true;
		}

		@Override
		public void onRestart()
		{
			super.onRestart();
			// Re-creates the fragment on return only once the logger is available; before that,
			// onDranoVioConnected shows it.
			if (serviceConnection != null && getDranoVio() != null)
			{
				showSettingsFragment();
			}
		}

		@Override
		public DranoVio getDranoVio()
		{
			// Depends on onCreate having created the connection; before that, the field is null.
			return serviceConnection.getDranoVio();
		}

		@Override
		public void onDranoVioConnected(DranoVio dranoVio)
		{
			showSettingsFragment();
		}
		
		private void showSettingsFragment()
		{
			Intent startIntent = getIntent();
			Bundle extras = startIntent.getExtras();
			// The launch intent must carry extras holding a "dir" string, which is passed to the
			// fragment.
			String fileName = extras.getString("dir");
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, DranoVioSettingsFragment.newInstance(fileName)).commitAllowingStateLoss();
		}

	}
