/*
 * Runs ImageViewerActivity and AudioPlayerActivity under Robolectric on a folder in the app's
 * external files directory that holds three images and three songs and is registered through
 * FolderDao. Each test opens a screen with an intent naming the folder and the start item, then
 * drives it with synthetic touches, clicks and looper time. It checks the page or track shown, the
 * icons, the toasts, and the folder's latest item as stored in the database. Playback is faked by
 * the shadow media player and the shadow metadata retriever, which report every song as 60 seconds
 * long.
 */
package com.garralin.folder;

import static com.garralin.folder.UserSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garralin.folder.database.FolderDao;
import com.garralin.folder.database.Folder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;

import javax.imageio.ImageIO;

/** The image viewer and the audio player on a registered folder. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reads back the folder rows, including the latest item that the viewers update as the shown
     * item changes.
     */
    private final FolderDao folders = new FolderDao(app);
    private File dir;

    @Before
    public void setUp() throws IOException {
        // The folder name "Media" is also what the audio player shows as the folder label.
        dir = new File(app.getExternalFilesDir(null), "Media");
        for (String name : new String[]{"a", "b", "c"}) {
            write(new File(dir, name + ".jpg"), "jpg");
            File song = write(new File(dir, name + ".mp3"), "mp3");
            // Registers a duration of 60000 ms for each song path, so the retriever reports one
            // minute.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(song.getAbsolutePath()),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        }
        Folder folder = new Folder();
        folder.path = dir.getAbsolutePath();
        // Only this folder is registered; the second half of the image test uses one that is not.
        folders.insertFolder(folder);
        // Any source the player opens reports a duration of 60000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /**
     * Reads the folder row by path and returns the name of its latest item.
     */
    private String latest() {
        return folders.getFolderByPath(dir.getAbsolutePath()).latest.name;
    }

    /**
     * Sends a down and then an up 50 ms later at horizontal position x, 10 px from the top of the
     * view.
     */
    private static void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));  // past the double-tap wait and the decode delay
    }

    /** The image view of the page shown. */
    private static View page(ImageViewerActivity viewer, int index) {
        // Only pages the pager has already created can be found, matched by their IMAGE_INDEX
        // argument.
        for (Fragment fragment : viewer.getSupportFragmentManager().getFragments())
            if (fragment.getArguments().getInt("com.garralin.folder.IMAGE_INDEX") == index)
                return fragment.getView().findViewById(R.id.ivImage);
        throw new AssertionError("no page " + index);
    }

    @Test
    public void imagesPageInTheChosenOrderByEdgeTapsAndStoreTheLatest() throws IOException {
        Intent intent = new Intent(app, ImageViewerActivity.class).putExtra("folder_path", dir.getAbsolutePath())
                .putExtra("item_path", new File(dir, "b.jpg").getAbsolutePath()).putExtra("sort", 1);  // name, descending
        ActivityController<ImageViewerActivity> controller = open(ImageViewerActivity.class, intent);
        ImageViewerActivity viewer = controller.get();
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.vpPager);
        // With sort 1 the order is c, b, a, so b.jpg opens at index 1.
        assertEquals(1, pager.getCurrentItem());
        View image = page(viewer, 1);

        tap(image, image.getWidth() * 0.9f);  // right edge: next page, c b [a]
        assertEquals(2, pager.getCurrentItem());
        assertEquals("a.jpg", latest());
        image = page(viewer, 2);
        tap(image, image.getWidth() * 0.9f);  // the last page stays
        assertEquals(2, pager.getCurrentItem());
        // A tap in the left tenth goes back one page, from a to b, and b becomes the latest item
        // again.
        tap(image, image.getWidth() * 0.1f);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("b.jpg", latest());
        tap(page(viewer, 1), image.getWidth() * 0.5f);  // the middle closes the viewer
        assertTrue(viewer.isFinishing());
        // The first viewer is destroyed before a second one opens with the same intent, with only
        // the folder and item changed.
        controller.pause().stop().destroy();

        File other = new File(app.getExternalFilesDir(null), "Other");  // unregistered, as the file explorer opens it
        write(new File(other, "y.jpg"), "jpg");
        // The intent still asks for sort 1, so in this folder y.jpg comes before x.jpg and x.jpg
        // opens at index 1.
        intent.putExtra("folder_path", other.getAbsolutePath()).putExtra("item_path", write(new File(other, "x.jpg"), "jpg").getAbsolutePath());
        viewer = open(ImageViewerActivity.class, intent).get();
        // A tap at the left edge moves to index 0; the width of the earlier page is reused to
        // place the tap.
        tap(page(viewer, 1), image.getWidth() * 0.1f);
        assertEquals(0, ((ViewPager) viewer.findViewById(R.id.vpPager)).getCurrentItem());
    }

    @Test
    public void aPhotoIsDecodedNoSmallerThan1280() throws IOException {
        File photo = new File(dir, "big.png");
        // A 4000 x 3000 PNG loaded with the flag set comes back 2000 pixels wide, half the source
        // width.
        ImageIO.write(new BufferedImage(4000, 3000, BufferedImage.TYPE_BYTE_GRAY), "png", photo);
        assertEquals(2000, ImageViewerActivity.loadBitmap(photo.getAbsolutePath(), true).getWidth());
    }

    private AudioPlayerActivity player(String action, String item) {
        // The action is the given suffix under a fixed prefix; the folder and item paths point
        // into the test folder.
        Intent intent = new Intent(app, AudioPlayerActivity.class).setAction("com.friedtools.folderworks." + action)
                .putExtra("folder_path", dir.getAbsolutePath()).putExtra("item_path", new File(dir, item).getAbsolutePath());
        return open(AudioPlayerActivity.class, intent).get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id the view's drawable was created from, so icons can be compared with
     * R.drawable ids.
     */
    private static int image(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    @Test
    public void folderPlaylistPlaysPausesSeeksStepsAndRepeats() {
        AudioPlayerActivity player = player("PLAY_FOLDER", "b.mp3");
        // The count reads position/total: b.mp3 is second of three.
        assertEquals("2/3", text(player, R.id.tvCount));
        assertEquals("Media", text(player, R.id.tvFolder));
        assertEquals("b.mp3", latest());
        // Playback starts on open, so the button shows pause; one click pauses it and the button
        // shows play.
        assertEquals(R.drawable.player_pause, image(player, R.id.ivPlay));
        click(player, R.id.ivPlay);
        assertEquals(R.drawable.player_play, image(player, R.id.ivPlay));

        SeekBar seek = (SeekBar) player.findViewById(R.id.sbTime);
        // The listener is called by hand to act like a user drag: start tracking, set the progress
        // to 30000 ms, then stop tracking.
        SeekBar.OnSeekBarChangeListener seeking = shadowOf(seek).getOnSeekBarChangeListener();
        seeking.onStartTrackingTouch(seek);
        seek.setProgress(30000);
        seeking.onStopTrackingTouch(seek);  // playing again from there
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // One more second of looper time shows 00:31, so playback resumed from the 30-second mark.
        assertEquals("00:31", text(player, R.id.tvPlayTime));

        click(player, R.id.ivFF);
        // Forward steps from b to c and makes c the folder's latest item.
        assertEquals("3/3", text(player, R.id.tvCount));
        assertEquals("c.mp3", latest());
        click(player, R.id.ivFF);
        // On the last track with repeat off, forward shows the play_next_error toast.
        assertEquals(app.getString(R.string.play_next_error), toast());
        click(player, R.id.ivRepeat);  // repeat all: wraps round
        click(player, R.id.ivFF);
        assertEquals("1/3", text(player, R.id.tvCount));
        // Reverse from the first track wraps back to the last.
        click(player, R.id.ivRV);
        assertEquals("3/3", text(player, R.id.tvCount));
        click(player, R.id.ivRepeat);  // repeat one: the end replays the same track
        // Sixty-one seconds run past the end of the one-minute track; with repeat one the count
        // stays at 3/3 and the button shows pause again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("3/3", text(player, R.id.tvCount));
        assertEquals(R.drawable.player_pause, image(player, R.id.ivPlay));

        // The playlist is laid out so its first row, a.mp3, can be clicked; the click makes it the
        // current track and the latest item.
        laidOut((RecyclerView) player.findViewById(R.id.rvItem)).getChildAt(0).performClick();
        assertEquals("1/3", text(player, R.id.tvCount));
        assertEquals("a.mp3", latest());
    }

    @Test
    public void singleItemPlaysOnceOrRepeatsAndBadPathsShowTheError() {
        AudioPlayerActivity player = player("PLAY_ITEM", "c.mp3");
        assertEquals("c.mp3", text(player, R.id.tvName));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(R.drawable.player_play, image(player, R.id.ivPlay));  // repeat off: stops at the end
        click(player, R.id.ivRepeat);
        click(player, R.id.ivRepeat);  // single mode: on, then off again (no repeat-one step)
        assertEquals(R.drawable.player_repeat_disable, image(player, R.id.ivRepeat));
        // The shadow player throws an IOException for a.mp3's path, so opening that item fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(new File(dir, "a.mp3").getAbsolutePath())), new IOException());
        player = player("PLAY_ITEM", "a.mp3");    // unreadable: no player
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After two seconds of looper time the play error toast has been shown, and the button
        // stays on play.
        assertEquals(app.getString(R.string.error_play_player), toast());
        assertEquals(R.drawable.player_play, image(player, R.id.ivPlay));

        // An item file that does not exist shows the path error and finishes the screen.
        player = player("PLAY_ITEM", "gone.mp3");
        assertEquals(app.getString(R.string.error_path_player), toast());
        assertTrue(player.isFinishing());
        // The OTHER action also finishes the screen.
        player = player("OTHER", "c.mp3");
        assertTrue(player.isFinishing());
        Intent moved = new Intent(app, AudioPlayerActivity.class).setAction("com.friedtools.folderworks.PLAY_ITEM")
                .putExtra("folder_path", dir + "/Gone").putExtra("item_path", dir + "/Gone/c.mp3");  // its folder is gone
        assertTrue(open(AudioPlayerActivity.class, moved).get().isFinishing());
    }
}
