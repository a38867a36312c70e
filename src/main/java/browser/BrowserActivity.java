package browser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.browser2.FileListAdapter;
import app.browser2.FileUtils;
import app.browser2.ItemListener;
import app.database.ObjectDatabase;
import app.scan2.ScanServiceActivity;
import app.ui.GridColumns;
import eu.brisario.photomap.R;
import folders.FolderActionListener;
import items.ListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Folder browser over every storage the app knows (FileUtils.listPath): a tap on a folder opens
 * it, a long press goes to the ItemListener, "new folder" asks the subclass to create one, and
 * "choose" ends with RESULT_OK carrying the "objects" it was started with and the folder's "uri".
 */
public abstract class BrowserActivity extends ScanServiceActivity implements FolderActionListener {

    private final ItemListener itemListener;
    /** Listing touches remote storages, so it runs off the UI thread, one listing at a time. */
    private final ExecutorService lister = Executors.newSingleThreadExecutor();
    /** The URI string of the folder shown; "" is the list of storage roots. */
    private String currentPath = "";
    /** Counts listings, so a result that arrives after a newer request is dropped. */
    private int listing = 0;
    private FileListAdapter adapter;
    private ObjectDatabase database;

    protected BrowserActivity(final Class serviceClass, final ItemListener itemListener) {
        super(serviceClass, 1);
        this.itemListener = itemListener;
    }

    /** The time zone handed to the ItemListener with a long press. */
    protected abstract TimeZone getTimeZone();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        if (savedInstanceState != null) {
            currentPath = savedInstanceState.getString("path", "");
        }
        database = ObjectDatabase.getInstance(this);

        final Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        final int columns = GridColumns.getMediumColumnCount(getResources(), size);
        final RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, columns));
        // Taps on folders open them here; everything else, and long presses, go to the listener.
        adapter = new FileListAdapter(this, new Handler(Looper.getMainLooper()), database, new ArrayList(),
                getTimeZone(), size.x / columns, new ItemListener() {
                    @Override
                    public void onItemClick(final AppCompatActivity activity, final ListItem item) {
                        if (item.getType() == 19) {
                            openPath((String) item.getFilter());
                        } else {
                            itemListener.onItemClick(activity, item);
                        }
                    }

                    @Override
                    public void onItemLongClick(final AppCompatActivity activity, final ListItem item,
                            final boolean isGlobal, final TimeZone timeZone, final View view) {
                        itemListener.onItemLongClick(activity, item, isGlobal, timeZone, view);
                    }
                });
        recyclerView.setAdapter(adapter);

        findViewById(R.id.browser_choose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                chooseCurrentFolder();
            }
        });
        openPath(currentPath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        lister.shutdownNow();
        ObjectDatabase.release();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("path", currentPath);
    }

    /**
     * Shows the folder with the given URI string ("" for the roots): the list is read in the
     * background and shown when it arrives, unless another folder was opened meanwhile.
     */
    protected void openPath(final String path) {
        currentPath = path;
        final int request = ++listing;
        ((TextView) findViewById(R.id.browser_path)).setText(path.isEmpty() ? "" : Uri.decode(path));
        findViewById(R.id.browser_choose).setEnabled(!path.isEmpty());
        invalidateOptionsMenu();
        showProgress(true);
        lister.execute(new Runnable() {
            @Override
            public void run() {
                final List folders = FileUtils.listPath(BrowserActivity.this, path);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (request != listing || isDestroyed()) return;
                        showProgress(false);
                        adapter.setItems(folders);
                    }
                });
            }
        });
    }

    private void showProgress(final boolean visible) {
        findViewById(R.id.browser_progress).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * True while an operation on the folder shown runs (the progress bar shows); false ends it
     * and lists the folder again, so a folder just created appears.
     */
    protected void setLoading(final boolean loading) {
        if (loading) {
            showProgress(true);
        } else {
            openPath(currentPath);
        }
    }

    private void chooseCurrentFolder() {
        if (currentPath.isEmpty()) return;
        final Intent result = new Intent();
        result.putExtra("objects", getIntent().getSerializableExtra("objects"));
        result.putExtra("uri", currentPath);
        setResult(RESULT_OK, result);
        finish();
    }

    /** Asks for a name and hands it to onCreateFolder with the folder shown as parent. */
    private void askNewFolder() {
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        new AlertDialog.Builder(this)
                .setTitle(R.string.title_new_folder)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        final String name = input.getText().toString().trim();
                        if (name.isEmpty()) return;
                        setLoading(true);
                        onCreateFolder(Uri.parse(currentPath), name);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.activity_browser, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The list of roots has no parent folder to create a folder in.
        menu.findItem(R.id.menu_new_folder).setVisible(!currentPath.isEmpty());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.menu_new_folder) {
            askNewFolder();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
