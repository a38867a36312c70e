/*
 * Screen that lists a file's URI, path, size, modification time and embedded image metadata as
 * rows under section headers. onCreate builds the File section right away. A background thread
 * then opens the file and reads its metadata with the metadata-extractor library. It posts the
 * remaining rows back to the UI thread. The static addSection and addDetail helpers let that
 * posted runnable add rows to the activity.
 */
package app.image;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import res.IdRes;
import res.LayoutRes;
import app.storage.FileHandle;
import app.storage.FileOps;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class MetadataActivity extends AppCompatActivity {
    protected Uri uri;
    private LinearLayout container;
    private LayoutInflater inflater;

    /**
     * Reached from the anonymous runnable below, and adds rows to this activity's container.
     */
    static void addSection(MetadataActivity activity, String sectionTitle) {
        activity.addSectionHeader(sectionTitle);
    }

    static void addDetail(MetadataActivity activity, String name, String value) {
        activity.addDetailRow(name, value);
    }

    private void addSectionHeader(String sectionTitle) {
        View view = this.inflater.inflate(LayoutRes.sectionHeader, null);
        view.setBackgroundColor(Color.argb(128, 128, 128, 128));
        ((TextView) view.findViewById(IdRes.sectionTitle)).setText(sectionTitle);
        this.container.addView(view);
    }

    private void addDetailRow(String name, String value) {
        View view = this.inflater.inflate(LayoutRes.metadataRow, null);
        ((TextView) view.findViewById(IdRes.detailName)).setText(name);
        ((TextView) view.findViewById(IdRes.detailValue)).setText(value);
        this.container.addView(view);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry the file's Uri under the "uri" extra, or the getExtras
        // and getScheme calls throw.
        this.uri = (Uri) getIntent().getExtras().getParcelable("uri");
        setContentView(LayoutRes.metadataActivity);
        this.container = (LinearLayout) findViewById(IdRes.detailContainer);
        this.inflater = getLayoutInflater();
        addSectionHeader("File");
        String scheme = this.uri.getScheme();
        // URIs of these cloud schemes show "-" instead of their text. gdrive also hides its path
        // below.
        if ("dbx".equals(scheme) || "onedrv".equals(scheme) || "gdrive".equals(scheme)) {
            addDetailRow("URI", "-");
        } else {
            addDetailRow("URI", this.uri.toString());
        }
        if ("gdrive".equals(scheme)) {
            addDetailRow("Path", "-");
        } else {
            addDetailRow("Path", this.uri.getPath());
        }
        // File access and metadata parsing run off the UI thread so the screen appears before they
        // finish.
        new Thread("Metadata") {
            public void run() {
                final long length;
                final long lastModified;
                InputStream inputStream;
                try {
                    FileHandle file = FileOps.openFile(MetadataActivity.this, MetadataActivity.this.uri);
                    length = file.length();
                    lastModified = file.getLastModified();
                    inputStream = new BufferedInputStream(file.openInputStream());
                } catch (IOException e) {
                    return;
                }
                Metadata metadata;
                try {
                    metadata = ImageMetadataReader.readMetadata(inputStream);
                } catch (ImageProcessingException | IOException e) {
                    // An unreadable or unsupported format still lets the Size and Last Modified
                    // rows appear, just without metadata sections.
                    metadata = null;
                } finally {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
                final Iterable<Directory> directories = metadata != null ? metadata.getDirectories() : null;
                // Views may only be changed on the UI thread, so every row from the background
                // work is added here.
                MetadataActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        NumberFormat numberFormatter = new DecimalFormat("#0.00");
                        // Uses decimal megabytes. For example, 2500000 bytes shows as "2.50 MB
                        // (2500000 bytes)".
                        MetadataActivity.addDetail(MetadataActivity.this, "Size", numberFormatter.format((((double) length) / 1000.0d) / 1000.0d) + " MB (" + length + " bytes)");
                        MetadataActivity.addDetail(MetadataActivity.this, "Last Modified", new SimpleDateFormat().format(new Date(lastModified)));
                        if (directories != null) {
                            for (Directory directory : directories) {
                                // The library's own "File" directory is skipped because a File
                                // section was already built in onCreate.
                                if (!directory.getName().equals("File")) {
                                    MetadataActivity.addSection(MetadataActivity.this, directory.getName());
                                    for (Tag tag : directory.getTags()) {
                                        MetadataActivity.addDetail(MetadataActivity.this, tag.getTagName(), tag.getDescription());
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }.start();
    }
}
