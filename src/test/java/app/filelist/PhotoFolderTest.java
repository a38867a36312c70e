package app.filelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.node.NodeId;
import cluster.ClusterItem;
import model.ObjectId;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoFolderTest {
    private static ClusterItem item(final int n) {
        return new ClusterItem(new NodeId("0a0b"), new ObjectId(new byte[] {0, 0, 0, 0, 0, 0, 0, (byte) n}));
    }

    private static void assertSameFolder(final PhotoFolder expected, final PhotoFolder actual) {
        assertNotSame(expected, actual);
        assertEquals(expected, actual);
        assertEquals(expected.getType(), actual.getType());
        assertEquals(expected.getFilter(), actual.getFilter());
        assertEquals(expected.getTitle(), actual.getTitle());
        assertEquals(expected.getCount(), actual.getCount());
        assertEquals(expected.getGeoCount(), actual.getGeoCount());
        assertEquals(expected.getCover(), actual.getCover());
        assertEquals(expected.getItems(), actual.getItems());
    }

    @Test
    public void parcelKeepsFolderState() {
        PhotoFolder folder = new PhotoFolder(1, "file:///sdcard/DCIM/", "DCIM", 0, 0, null);
        folder.addItem(item(1));
        folder.addItem(item(2));
        folder.markLocated(true);
        folder.markLocated(false);
        folder.setCover(item(2));
        folder.setLabel("2 years ago");

        Parcel parcel = Parcel.obtain();
        folder.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        PhotoFolder copy = PhotoFolder.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertSameFolder(folder, copy);
        assertEquals(2, copy.getCount());
        assertEquals(1, copy.getGeoCount());
        assertEquals("DCIM", copy.getName());
        assertEquals("2 years ago", copy.getTitle());
    }

    @Test
    public void putAsParcelableReadsBackAsSerializable() {
        PhotoFolder selection = new PhotoFolder("Selection", Arrays.asList(item(3), item(4)), 1);
        Intent intent = new Intent().putExtra("objectFolder", (Parcelable) selection.toParcelable());

        // Marshal the extras as crossing to another activity does.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(intent.getExtras());
        parcel.setDataPosition(0);
        Bundle extras = parcel.readBundle(PhotoFolder.class.getClassLoader());
        parcel.recycle();
        PhotoFolder copy = (PhotoFolder) extras.getSerializable("objectFolder");

        assertSameFolder(selection, copy);
        assertEquals(5, copy.getType());
        assertEquals(2, copy.getCount());
        assertEquals(item(3), copy.getCover());
    }
}
