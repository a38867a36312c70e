/*
 * Gives the app's string resource ids the names callers use; each field copies a generated
 * R.string id, and several names differ from their resource, such as contentScanLabel, which reads
 * pref_enable_write_access_title.
 */
package res;

import eu.brisario.photomap.R;

/**
 * The app's string resources, under the names their callers use.
 */
public abstract class StringRes {
    public static final int all_items = R.string.all_items;
    public static final int collageDirectory = R.string.collageDirectory;
    public static final int contentScanLabel = R.string.pref_enable_write_access_title;
    /**
     * day/days, hour/hours, item/items and minute/minutes are separate plain strings, not one
     * plurals resource, so each singular and plural form is its own id.
     */
    public static final int day = R.string.day;
    public static final int days = R.string.days;
    public static final int default_folder = R.string.default_folder;
    public static final int details = R.string.details;
    public static final int fileScanLabel = R.string.fileScanLabel;
    public static final int foldersTitle = R.string.title_folders;
    /**
     * Same id as ftpServersTitle below, so both names show one text and an edit to
     * pref_ftp_servers_title changes both.
     */
    public static final int ftpScanLabel = R.string.pref_ftp_servers_title;
    public static final int ftpServerDialogTitle = R.string.ftpServerDialogTitle;
    public static final int ftpServersTitle = R.string.pref_ftp_servers_title;
    public static final int hour = R.string.hour;
    public static final int hours = R.string.hours;
    public static final int imageSaved = R.string.imageSaved;
    public static final int infoMessage = R.string.infoMessage;
    public static final int infoTitle = R.string.infoTitle;
    public static final int item = R.string.item;
    public static final int items = R.string.items;
    public static final int minute = R.string.minute;
    public static final int minutes = R.string.minutes;
    public static final int name_unavailable = R.string.name_unavailable;
    public static final int no_location = R.string.no_location;
    public static final int notificationChannelName = R.string.notificationChannelName;
    public static final int notificationText = R.string.notificationText;
    public static final int scanFinished = R.string.scanFinished;
    /**
     * Reads R.string.message_scanning, while scanFinished above keeps its resource's own name.
     */
    public static final int scanRunning = R.string.message_scanning;
    public static final int share_video = R.string.share_video;
    public static final int shareVia = R.string.shareVia;
    /**
     * smbScanLabel and testConnection take their text from the network drive strings, whose
     * resource names differ from the field names.
     */
    public static final int smbScanLabel = R.string.network_drives_title;
    public static final int testConnection = R.string.network_drive_test_smb_connection;
    public static final int unknownDate = R.string.unknownDate;
    public static final int unknownPlace = R.string.unknownPlace;
    public static final int untitled_video = R.string.untitled_video;
    public static final int videos = R.string.videos;
}
