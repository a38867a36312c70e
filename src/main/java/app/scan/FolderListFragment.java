/*
 * Lists the folders this app holds persisted URI grants for, and lets the user add or release
 * them. The add button launches the system tree picker with request code 42. onActivityResult
 * takes a persistable grant on the returned URI and calls refresh, which rebuilds the list from
 * getPersistedUriPermissions. Each row's remove button releases its grant and drops only that row.
 */
package app.scan;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.Iterator;

import documentfile.DocumentFile;
import res.IdRes;
import res.LayoutRes;

public class FolderListFragment extends Fragment {
    public static Fragment newInstance() {
        FolderListFragment fragment = new FolderListFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Clears the container first so repeated calls do not stack duplicate rows. One row is
     * inflated per persisted grant, including grants taken elsewhere in the app.
     */
    private void populatePersistedFolders(final ViewGroup container) {
        container.removeAllViews();
        Iterator iterator = this.getActivity().getContentResolver().getPersistedUriPermissions().iterator();

        while(iterator.hasNext()) {
            UriPermission permission = (UriPermission)iterator.next();
            LayoutInflater inflater = LayoutInflater.from(this.getActivity());
            int layout = LayoutRes.folderListItem;
            // Inflated with a null parent, so the row's layout params come from addView rather
            // than from the container.
            final View itemView = inflater.inflate(layout, (ViewGroup)null);
            final TextView nameView = (TextView)itemView.findViewById(IdRes.folderName);
            TextView uriView = (TextView)itemView.findViewById(IdRes.folderUri);
            final Uri uri = permission.getUri();
            DocumentFile documentFile;
            // fromTreeUri throws IllegalArgumentException when the grant is not a tree URI. The
            // row then shows no name but still shows the URI.
            try {
                documentFile = DocumentFile.fromTreeUri(this.getContext(), uri);
            } catch (IllegalArgumentException e) {
                documentFile = null;
            }

            nameView.setText(documentFile != null ? documentFile.getName() : null);

            // Shown as authority followed by path, with no scheme.
            uriView.setText(uri.getAuthority() + uri.getPath());
            ImageButton removeButton = (ImageButton)itemView.findViewById(IdRes.removeFolderButton);
            // uri and itemView are captured per row, so each listener releases exactly its own
            // row's grant.
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // 3 = read and write grant flags
                        FolderListFragment.this.getActivity().getContentResolver().releasePersistableUriPermission(uri, 3);
                    } catch (SecurityException e) {
                        Toast.makeText(FolderListFragment.this.getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        // On failure the row stays, so the list keeps matching the grants still
                        // held.
                        return;
                    }

                    // Only this row is removed; the list is not rebuilt.
                    container.removeView(itemView);
                }
            });
            container.addView(itemView);
        }

    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 42 is the request code of the folder picker, -1 is RESULT_OK
        if (requestCode == 42) {
            if (resultCode != -1) {
                return;
            }

            // A canceled picker or missing data leaves the grants unchanged.
            if (data == null) {
                return;
            }

            Uri uri = data.getData();
            // Takes the same read and write flags that the remove button releases.
            this.getActivity().getContentResolver().takePersistableUriPermission(uri, 3);
            // refresh needs getView, which is non-null only while this fragment's view exists.
            this.refresh();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.folderListFragment, container, false);
        ViewGroup folderList = (ViewGroup)view.findViewById(IdRes.folderList);
        this.populatePersistedFolders(folderList);
        Button addButton = (Button)view.findViewById(IdRes.addFolderButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // The result comes back to this fragment's onActivityResult because
                // startActivityForResult is called on the fragment, not on the activity.
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");

                try {
                    FolderListFragment.this.startActivityForResult(intent, 42);
                } catch (ActivityNotFoundException e) {
                    // Shown when no app handles the tree picker.
                    Toast.makeText(FolderListFragment.this.getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
        return view;
    }

    /**
     * Must run after onCreateView, since it looks up the list inside getView.
     */
    public void refresh() {
        ViewGroup folderList = (ViewGroup)this.getView().findViewById(IdRes.folderList);
        this.populatePersistedFolders(folderList);
    }
}
