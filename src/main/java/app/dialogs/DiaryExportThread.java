/*
 * Writes the whole diary as text to a user-chosen document on its own thread. It opens the Uri
 * through the fragment activity's content resolver, wraps it in a buffered PrintWriter, has the
 * diary database print its entries into it, and then releases the database. Any exception is
 * posted to the UI thread inside an ErrorReportRunnable.
 */
package app.dialogs;

import android.net.Uri;
import android.widget.Toast;

import app.diary.DiaryDatabase;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

class DiaryExportThread extends Thread {
    final DiarySettingsFragment fragment;
    final Uri uri;

    DiaryExportThread(DiarySettingsFragment frag, String name, Uri uri) {
        super(name);
        this.fragment = frag;
        this.uri = uri;
    }

    @Override
    public void run() {
        PrintWriter lw = null;
        try {
            DataOutputStream os = new DataOutputStream(new BufferedOutputStream(fragment.getActivity().getContentResolver().openOutputStream(uri)));
            lw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(os)));
            DiaryDatabase creator = DiaryDatabase.getInstance(fragment.getActivity());
            creator.printEntries(lw);
            DiaryDatabase.release();
            // PrintWriter never throws on write failures, and checkError flushes and reports them.
            // This turns a silently truncated export into the error path.
            if (lw.checkError()) {
                throw new IOException("Could not write the whole diary to the document.");
            }
        } catch (Exception e) {
            fragment.getActivity().runOnUiThread(new ErrorReportRunnable(this, e));
        }

        // Closing sits outside the try, so it runs after success and failure alike. lw stays null
        // only when the stream could not be opened.
        if (lw != null) {
            lw.close();
        }
    }

    private void toastExportError(Exception e) {
        Toast.makeText(fragment.getActivity(), "Error exporting diary. " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Static entry point for showing the export error toast. It must run on the UI thread.
     */
    public static void reportExportError(DiaryExportThread diaryExportThread, Exception e) {
        diaryExportThread.toastExportError(e);
    }
}
