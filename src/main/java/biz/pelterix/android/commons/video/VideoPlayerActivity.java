/*
 * Plays a video given by an intent, either as the data of an ACTION_VIEW intent or as a "uri"
 * string extra, and hosts the player fragment in the content view. onCreate opens the file, starts
 * a background thread that resolves a display title, and adds the fragment once. The video Uri
 * stays in one field that the options menu reads to choose which items to show. Back and Up
 * presses go to the fragment first when it implements BackPressListener.
 */
package biz.pelterix.android.commons.video;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.storage.FileHandle;
import app.storage.FileOps;

import androidx.documentfile.provider.DocumentFile;

import ui.BackPressListener;

import java.io.IOException;

import res.IdRes;
import res.MenuRes;
import res.StringRes;
import res.StyleRes;

/**
 * Activity that plays a video in a fragment.
 */
public class VideoPlayerActivity extends AppCompatActivity {
    /**
     * Null when the intent held no Uri or the file could not be opened; onPrepareOptionsMenu
     * checks for null before reading the scheme.
     */
    private Uri videoUri;

    /**
     * Returns the Uri of the video being played.
     */
    static Uri getVideoUri(VideoPlayerActivity activity) {
        // Static accessor used by the title thread, which holds the activity as a captured local.
        return activity.videoUri;
    }

    boolean isCopyWholeFileFirst() {
        // Reads the same default-preferences key that the copy_whole_file_first menu toggle
        // writes, defaulting to false.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("copyWholeFileFirst", false);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The fragment can consume the press by returning true; otherwise the default back
        // handling runs.
        if (!(fragment instanceof BackPressListener && ((BackPressListener) fragment).onBackPressed())) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the window and action bar are built with
        // it.
        setTheme(StyleRes.video_player_theme);

        super.onCreate(savedInstanceState);

        // Window features must be requested before any content is added; the overlay lets the
        // video draw beneath the action bar.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        ActionBar actionBar = getSupportActionBar();
        ColorDrawable backgroundDrawable;
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Black at alpha 0x88 (136 of 255, about 53% opaque), shared by all three action bar
        // backgrounds.
        backgroundDrawable = new ColorDrawable(Color.argb(0x88, 0x00, 0x00, 0x00));
        actionBar.setBackgroundDrawable(backgroundDrawable);
        actionBar.setStackedBackgroundDrawable(backgroundDrawable);
        actionBar.setSplitBackgroundDrawable(backgroundDrawable);

        // ACTION_VIEW carries the video as the intent data, otherwise it comes in the "uri" extra
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            videoUri = getIntent().getData();
        } else {
            String uriString = getIntent().getStringExtra("uri");
            videoUri = uriString != null ? Uri.parse(uriString) : null;
        }
        if (videoUri == null) {
            Toast.makeText(this, "Can't play video. URI is missing.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        final FileHandle SOURCE_EVALUATING_FILE;
        try {
            SOURCE_EVALUATING_FILE = FileOps.openFile(this, videoUri);
        } catch (IOException e) {
            Toast.makeText(this, "Can't play video. " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            finish();
            // Clearing the Uri makes onPrepareOptionsMenu hide the share and copy items while the
            // activity finishes.
            videoUri = null;
            return;
        }

        // find the title of the movie, in asynchronous way.
        final VideoPlayerActivity activity = this;
        // The name lookup may do I/O, so it runs off the main thread and only the title update is
        // posted back to the UI thread.
        final Thread titleAnalyzer = new Thread() {
            private void setTitle(final String videoName) {
                ActionBar actionBar = activity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(videoName);
                }
            }

            @Override
            public void run() {
                String videoName = null;
                try {
                    // Content URIs get their display name through DocumentFile; other schemes use
                    // the handle's own name.
                    if (SOURCE_EVALUATING_FILE.getUri().getScheme().equals("content")) {
                        // The name is looked up from the activity's videoUri rather than from the
                        // handle's Uri.
                        videoName = DocumentFile.fromSingleUri(activity, getVideoUri(activity)).getName();
                    } else {
                        videoName = SOURCE_EVALUATING_FILE.getName();
                    }
                } catch (IOException ioe) {
                    // Does nothing - the name remains null in this case.
                }
                // Covers both a failed lookup and a lookup that returned no name.
                if (videoName == null) {
                    videoName = activity.getResources().getString(StringRes.untitled_video);
                }
                final String videoName2 = videoName;
                activity.runOnUiThread(() -> this.setTitle(videoName2));
            }
        };
        titleAnalyzer.start();

        // On re-creation the fragment manager restores the existing fragment, so adding another
        // here would stack a second player.
        if (savedInstanceState == null) {
            Fragment newFragment = VideoPlayerFragment.newInstance(videoUri);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, newFragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuRes.video_player, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
            // The fragment's return value is ignored; the activity finishes either way.
            if (fragment instanceof BackPressListener) {
                ((BackPressListener) fragment).onBackPressed();
            }
            finish();
            return true;
        } else if (id == IdRes.rotate) {
            // Switches to the opposite orientation; any other orientation value matches neither
            // case and leaves the request unchanged.
            switch (getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
            }
            return true;
        } else if (id == IdRes.share) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("video/*");
            intent.putExtra(Intent.EXTRA_STREAM, videoUri);
            startActivity(Intent.createChooser(intent, getResources().getString(StringRes.share_video)));
            return true;
        } else if (id == IdRes.copy_whole_file_first) {
            // The new value is the opposite of the stored one, and the item is checked to match at
            // once; apply() writes the preference asynchronously.
            boolean isCopyWholeFileFirst = !isCopyWholeFileFirst();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean("copyWholeFileFirst", isCopyWholeFileFirst).apply();
            item.setChecked(isCopyWholeFileFirst);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (videoUri != null) {
            String scheme = videoUri.getScheme();
            // Share is offered only for an exact lowercase "file" scheme, since this comparison is
            // case-sensitive.
            menu.findItem(IdRes.share).setVisible(scheme.equals("file"));
            // The copy options are hidden for the listed schemes and shown for any other, such as
            // "smb", with the checkmark synced from the stored preference.
            if (scheme.equalsIgnoreCase("content")
                    || scheme.equalsIgnoreCase("file")
                    || scheme.equalsIgnoreCase("http")
                    || scheme.equalsIgnoreCase("https")
                    || scheme.equalsIgnoreCase("rtsp")) {
                menu.findItem(IdRes.file_copy_options).setVisible(false);
            } else {
                menu.findItem(IdRes.file_copy_options).setVisible(true);
                menu.findItem(IdRes.copy_whole_file_first).setChecked(isCopyWholeFileFirst());
            }
        } else {
            menu.findItem(IdRes.share).setVisible(false);
            menu.findItem(IdRes.file_copy_options).setVisible(false);
        }
        return true;
    }

}
