/*
 * Gives each view and menu item id the field name callers use by copying the generated R.id value;
 * most names match their id, but fragmentContainer and selected read ids spelled differently
 * (container and checked). Fields are in alphabetical order of field name.
 */
package res;

import eu.brisario.photomap.R;

/**
 * The app's view and menu item ids, under the names their callers use.
 */
public abstract class IdRes {
    public static final int addFolderButton = R.id.addFolderButton;
    /**
     * A different id from selected, which reads R.id.checked; the two values are not
     * interchangeable.
     */
    public static final int check = R.id.check;
    public static final int collage = R.id.collage;
    /**
     * Each source has two separate ids, one named like contentIcon and one like icon_content; they
     * are different values, so a lookup must use the id its layout or menu declares.
     */
    public static final int contentIcon = R.id.contentIcon;
    public static final int controlsPanel = R.id.controlsPanel;
    /**
     * Keeps the resource's underscore spelling, as do file_copy_options, the icon_ fields,
     * new_count and total_count.
     */
    public static final int copy_whole_file_first = R.id.copy_whole_file_first;
    public static final int date = R.id.date;
    public static final int detailContainer = R.id.detailContainer;
    public static final int detailName = R.id.detailName;
    public static final int detailValue = R.id.detailValue;
    public static final int distance = R.id.distance;
    public static final int dropboxIcon = R.id.dropboxIcon;
    public static final int durationText = R.id.durationText;
    public static final int file_copy_options = R.id.file_copy_options;
    public static final int folderList = R.id.folderList;
    public static final int folderName = R.id.folderName;
    public static final int folderUri = R.id.folderUri;
    public static final int forwardButton = R.id.forwardButton;
    /**
     * The name reflects its role, not the id: the value is R.id.container, so searching for uses
     * of R.id.container does not find callers of this field.
     */
    public static final int fragmentContainer = R.id.container;
    public static final int ftpIcon = R.id.ftpIcon;
    public static final int ftpsCheckBox = R.id.ftpsCheckBox;
    public static final int gdriveIcon = R.id.gdriveIcon;
    /**
     * First of the icon_ group; each pairs in name with an Icon-suffixed field that holds another
     * value.
     */
    public static final int icon_content = R.id.icon_content;
    public static final int icon_dropbox = R.id.icon_dropbox;
    public static final int icon_ftp = R.id.icon_ftp;
    public static final int icon_gdrive = R.id.icon_gdrive;
    public static final int icon_onedrive = R.id.icon_onedrive;
    public static final int icon_smb = R.id.icon_smb;
    public static final int loadProgress = R.id.loadProgress;
    /**
     * map and mapContainer are separate ids; one name extending the other does not make them
     * related values.
     */
    public static final int map = R.id.map;
    public static final int mapContainer = R.id.mapContainer;
    public static final int menuButton = R.id.menuButton;
    public static final int name = R.id.name;
    public static final int new_count = R.id.new_count;
    public static final int onedriveIcon = R.id.onedriveIcon;
    public static final int passwordInput = R.id.passwordInput;
    public static final int pathInput = R.id.pathInput;
    public static final int place = R.id.place;
    public static final int playPauseButton = R.id.playPauseButton;
    public static final int positionText = R.id.positionText;
    public static final int removeFolderButton = R.id.removeFolderButton;
    public static final int rewindButton = R.id.rewindButton;
    public static final int rotate = R.id.rotate;
    public static final int save = R.id.save;
    public static final int sectionTitle = R.id.sectionTitle;
    public static final int seekBar = R.id.seekBar;
    // the selection mark of the file rows, which the grids toggle as R.id.checked
    public static final int selected = R.id.checked;
    public static final int serverInput = R.id.serverInput;
    public static final int share = R.id.share;
    public static final int shuffleButton = R.id.shuffleButton;
    public static final int smbIcon = R.id.smbIcon;
    public static final int sortInfo = R.id.sortInfo;
    public static final int star = R.id.star;
    public static final int templateList = R.id.templateList;
    public static final int thumbnail = R.id.thumbnail;
    public static final int time = R.id.time;
    public static final int title = R.id.title;
    public static final int total_count = R.id.total_count;
    public static final int usernameInput = R.id.usernameInput;
    public static final int videoContainer = R.id.videoContainer;
    /**
     * The last field; new ids go in by alphabetical field-name order to keep the list sorted.
     */
    public static final int videoSurface = R.id.videoSurface;
}
