package folders;

import android.net.Uri;

/**
 * A screen that renames folders (RenameFolderDialog) and creates new ones (the folder browser).
 */
public interface FolderActionListener {
    void onRename(Uri folderUri, String newName);

    void onCreateFolder(Uri parentUri, String folderName);
}
