package app.scan;

/**
 * A screen listing the SMB drives, told by NetworkDriveDialog after it saved a drive.
 */
public interface DrivesChangeListener {
    void onDrivesChanged();
}
