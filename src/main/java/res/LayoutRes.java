/*
 * Names the app's layout resources for callers, each field a copy of a generated R.layout id; most
 * fields repeat the layout's file name in camelCase, and folder_item keeps its underscore.
 */
package res;

import eu.brisario.photomap.R;

/**
 * The app's layouts, under the names their callers use.
 */
public abstract class LayoutRes {
    /**
     * The one name unlike its layout: it reads R.layout.frame_layout.
     */
    public static final int activityFragmentHost = R.layout.frame_layout;
    public static final int detailRow = R.layout.detail_row;
    public static final int fileRow = R.layout.file_row;
    public static final int folder_item = R.layout.folder_item;
    public static final int folderListFragment = R.layout.folder_list_fragment;
    public static final int folderListItem = R.layout.folder_list_item;
    public static final int ftpServerDialog = R.layout.ftp_server_dialog;
    public static final int imageRow = R.layout.image_row;
    public static final int metadataActivity = R.layout.metadata_activity;
    public static final int metadataRow = R.layout.metadata_row;
    public static final int sectionHeader = R.layout.section_header;
    public static final int videoPlayer = R.layout.video_player;
}
