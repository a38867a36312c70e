/*
 * Lets the user recover trip backups: on creation the activity sets its theme, layout and action
 * bar, then starts a TripScannerThread with itself as the ScanListener, and closes when
 * onScanComplete is called. collectTripFilesFromRoots and the recursive collectTripFiles walk
 * directory trees and gather the canonical paths of files whose extension is "trips", skipping
 * paths in an exclusion set and anything FileExclusion marks as excluded.
 */
package eu.brisario.photomap.trips;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import lib.android.base.io.FileExclusion;
import lib.android.ui.ThemeHelper;
import eu.brisario.photomap.R;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class ImportTripsActivity extends Activity implements ScanListener
{
    /**
     * Depth-first walk returning canonical paths of "trips" files under p_root; the result is
     * empty when the root is in p_excluded, is excluded by FileExclusion, or cannot be listed.
     */
    private Set<String> collectTripFiles(File p_root, Set<String> p_excluded)
    {
        Set<String> l_tripFiles = new HashSet<>();

        // Matched as an exact string against getPath, so the excluded entry must be spelled the
        // way the path was built.
        if (p_excluded.contains(p_root.getPath()))
        {
            return l_tripFiles;
        }

        try
        {
            if (FileExclusion.isExcluded(p_root))
            {
                return l_tripFiles;
            }
        }
        catch (IOException ex)
        {
            // An IOException from the exclusion check is treated like an excluded root.
            return l_tripFiles;
        }

        File[] l_children = p_root.listFiles();

        // listFiles gives null for a plain file or an I/O error, so such a root yields nothing.
        if (l_children == null)
            return l_tripFiles;

        for (File l_f : l_children)
        {
            if (l_f.isDirectory())
            {
                try
                {
                    if (FileExclusion.isExcluded(l_f))
                    {
                        continue;
                    }
                }
                catch (IOException ex)
                {
                    continue;
                }

                Set<String> l_nestedTripFiles = collectTripFiles(l_f, p_excluded);
                l_tripFiles.addAll(l_nestedTripFiles);
            }
            else
            {
                String l_fileName = l_f.getName();
                String l_fileExtension = "";
                int l_dotIndex = l_fileName.lastIndexOf('.');

                // Requiring index > 0 means a name like ".trips" has no extension, while
                // "a.b.TRIPS" yields "TRIPS" and matches case-insensitively.
                if (l_dotIndex > 0)
                {
                    l_fileExtension = l_fileName.substring(l_dotIndex + 1);
                }

                if ("trips".equalsIgnoreCase(l_fileExtension))
                {
                    // An IOException here drops only this file and the loop continues.
                    try
                    {
                        if (FileExclusion.isExcluded(l_f))
                        {
                            continue;
                        }

                        // Canonical paths let one file reached through different routes collapse
                        // to a single set entry.
                        l_tripFiles.add(l_f.getCanonicalPath());
                    }
                    catch (IOException ex)
                    {
                    }
                }
            }
        }

        return l_tripFiles;
    }

    /**
     * Scans each root with every other root excluded, then merges the results.
     */
    public Set<String> collectTripFilesFromRoots(File[] p_roots, Set<String> p_excluded)
    {
        Set<String> l_tripFiles = new HashSet<>();

        for (File l_f : p_roots)
        {
            // The other roots are scanned on their own, so skip them while descending into this one
            Set<String> l_scopedExcluded = new HashSet<>(p_excluded);

            for (File l_other : p_roots)
            {
                // Reference comparison, not path equality.
                if (l_other == l_f)
                    continue;

                l_scopedExcluded.add(l_other.getAbsolutePath());
            }

            Set<String> l_rootTripFiles = collectTripFiles(l_f, l_scopedExcluded);
            l_tripFiles.addAll(l_rootTripFiles);
        }

        return l_tripFiles;
    }

    @Override
    public void onScanComplete()
    {
        finish();
    }

    @Override
    public void onCreate(Bundle p_savedInstanceState)
    {
        // The theme is applied before super.onCreate so it affects the window being created.
        ThemeHelper.applyTheme(this);
        super.onCreate(p_savedInstanceState);
        setContentView(R.layout.activity_geo_files);

        ActionBar l_ab = getActionBar();
        l_ab.setDisplayShowTitleEnabled(true);
        l_ab.setDisplayHomeAsUpEnabled(true);
        l_ab.setTitle(R.string.title_recover_backup);

        // The scan runs off the UI thread and reports back through this activity as its
        // ScanListener.
        TripScannerThread l_tripScanner = new TripScannerThread(this, "ImportTripsScanner");
        l_tripScanner.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem p_item)
    {
        switch (p_item.getItemId())
        {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(p_item);
    }
}
