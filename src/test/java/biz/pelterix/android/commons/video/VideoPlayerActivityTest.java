/*
 * Runs VideoPlayerActivity under Robolectric with its MediaPlayer shadowed. An empty temporary
 * file is registered as a 60-second media source, and the activity is launched on that file's URI.
 * The fake surface callbacks are then fired by hand so the player can prepare and start. The
 * player the activity creates is caught by the shadow's create listener into the player field,
 * which the assertions read. One test follows the play/pause button's icon and the player's state
 * through two clicks and a back press; the other launches without a data URI and expects a toast
 * and finishing.
 */
package biz.pelterix.android.commons.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import eu.brisario.photomap.R;

/**
 * The player prepares a local file, starts it, toggles play and pause, and pauses on back.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    /**
     * Gives each test a fresh directory that is removed afterwards, so clip.mp4 can be created
     * anew on every run.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by the create listener when the activity builds its player; it stays null until setup
     * has run.
     */
    private MediaPlayer player;

    @Test
    public void playsTogglesAndPausesOnBack() throws Exception {
        // The file is empty; the shadow player plays from the registered MediaInfo, not from the
        // file's bytes.
        File video = folder.newFile("clip.mp4");
        Uri uri = Uri.fromFile(video);
        // MediaInfo takes a 60000 ms duration and a 0 ms preparation delay, so preparing finishes
        // as soon as the looper is idled.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Registered before the activity is built, so the player it makes during setup is
        // captured.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri, RuntimeEnvironment.getApplication(), VideoPlayerActivity.class);
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        VideoPlayerActivity activity = controller.get();
        SurfaceView surface = activity.findViewById(R.id.videoSurface);
        // Robolectric never creates the surface itself, so each registered callback is called as
        // if the surface had appeared.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // Drains the work posted by preparing and starting, so isPlaying reflects the started
        // state.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        ImageView button = activity.findViewById(R.id.playPauseButton);
        assertEquals(R.drawable.pause_icon, shadowOf(button.getDrawable()).getCreatedFromResId());

        button.performClick();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.play_icon, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertTrue(player.isPlaying());

        activity.onBackPressed();
        assertFalse(player.isPlaying());
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void withoutUriSaysSoAndFinishes() {
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)).create();
        // Only create() is run, because the toast and finishing already happen before the later
        // lifecycle steps.
        assertEquals("Can't play video. URI is missing.", ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }
}
