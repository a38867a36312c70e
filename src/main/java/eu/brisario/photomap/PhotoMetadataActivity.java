/*
 * Shows a media item's metadata screen with an up button. The action bar title comes from the
 * file's name, which a TitleLoader thread reads in the background and hands back to the UI thread.
 * A file that cannot be opened gets the "unknown" title straight away.
 */
package eu.brisario.photomap;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import java.io.IOException;

import app.image.MetadataActivity;
import app.storage.FileHandle;
import app.storage.FileOps;
import ui.theme.Theming;

public class PhotoMetadataActivity extends MetadataActivity {

    @Override
    public void onCreate( Bundle savedInstanceState){
        // The theme is applied before super.onCreate so that it takes effect for the window.
        Theming.applyTheme(this);
        super.onCreate(savedInstanceState);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        FileHandle file = null;
        try {
            // An IOException leaves file null, which falls through to the "unknown" title.
            file = FileOps.openFile(this, this.uri);
        } catch (IOException e) {
            // ignore
        }
        if (file == null) {
            actionBar.setTitle(this.getResources().getString(R.string.title_unknown));
        } else {
            // Reading the name may touch storage, so it runs off the UI thread.
            Thread t = new Thread(new TitleLoader(this, file, actionBar));
            t.start();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // finish activity
            this.finish();
            return true;
        } else {
            return super.onOptionsItemSelected( item );
        }
    }
}
