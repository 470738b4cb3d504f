/*
 * Drives MainActivity's pager tabs over 10-byte files placed in the StoragePaths folders with
 * chosen modification times. The tab indices, from openTab, are 1 statuses, 2 images, 3 videos, 4
 * voice, 5 audio and 6 documents. The tests check which extensions each tab lists, newest-first
 * order, and what a tap opens or plays. They also check the shared action mode: select all and
 * share, then select the first item and delete it after confirming. ImageViewerActivity and
 * VideoPlayerActivity receive their file lists through static fields set by launch and startPlayer
 * before the activity is built. Those fields are what the tests inspect. The grid and list
 * overloads of selectShareDelete and playPauseSeekLeave hold the steps the tabs have in common.
 */
package com.brarifen;

import static com.brarifen.MediaTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.brarifen.AppActivities.ImageViewerActivity;
import com.brarifen.AppActivities.VideoPlayerActivity;
import com.brarifen.VideoPlayer.BetterVideoPlayer;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.deleted.ui.DeletedAudioFragment;
import app.deleted.ui.DeletedVideoFragment;
import app.deleted.ui.DocumentsFragment;
import app.deleted.ui.ImageStatusFragment;
import app.deleted.ui.ImagesFragment;
import app.deleted.ui.StatusTabsFragment;
import app.deleted.ui.VideoStatusFragment;
import fragments.VoiceFragment;
import storage.StoragePaths;
import the.hexcoders.whatsdelete.pro.R;

/** The Status, Images, Video, Voice, Audio and Document tabs; the image viewer and video player. */
@RunWith(RobolectricTestRunner.class)
public class MediaTabsTest {
    @Rule
    public final TestRule storage = storage();

    @Before
    public void setUp() throws Exception {
        // Every media source reports a 5000 ms duration with no preparation delay, so prepare
        // completes at once and the seek bars get a known maximum.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    @Test
    public void statusTabListsImagesAndMarkedVideosOpensViewerOnEveryTapSharesAndDeletes() throws Exception {
        // Modification times rise a < b < c, so b.png is the newest image and c.mp4 the only
        // video.
        put(StoragePaths.savedStatusesDir, "a.jpg", 1_000_000L);
        File newest = put(StoragePaths.savedStatusesDir, "b.png", 2_000_000L);
        File video = put(StoragePaths.savedStatusesDir, "c.mp4", 3_000_000L);
        MainActivity activity = openTab(1);
        ImageStatusFragment images = fragment(activity.getSupportFragmentManager(), ImageStatusFragment.class);
        GridView grid = grid(images);
        // The images grid lists only the jpg and the png; the mp4 goes to the separate video grid.
        await(() -> grid.getCount() == 2);
        GridView videos = grid(fragment(activity.getSupportFragmentManager(), VideoStatusFragment.class));
        await(() -> videos.getCount() == 1);
        assertEquals(video, videos.getItemAtPosition(0));
        // Video cells show the play mark, so users can tell them from images.
        assertEquals(View.VISIBLE, videos.getAdapter().getView(0, null, videos).findViewById(R.id.iv_grid_play).getVisibility());

        // Taps on both grids count toward the same five: with no ad ready, each opens the viewer.
        for (int tap = 0; tap < 5; tap++) {
            // Position 0 is the newest image, b.png.
            grid.performItemClick(null, 0, 0);
            assertViewerOpened(activity, newest);
            videos.performItemClick(null, 0, 0);
            assertViewerOpened(activity, video);
        }
        // Both images are selected and shared, then the newest one is deleted.
        selectShareDelete(activity, images, grid, 2);
    }

    @Test
    public void imagesTabShowsEmptyTextThenNewestImagesFirstAndOpensViewer() throws Exception {
        MainActivity activity = openTab(2);
        ImagesFragment tab = fragment(activity.getSupportFragmentManager(), ImagesFragment.class);
        TextView empty = tab.getView().findViewById(R.id.tv_nofile_details);
        // Before any file exists, the tab shows its empty-text view.
        await(() -> empty.getVisibility() == View.VISIBLE);

        File old = put(StoragePaths.imagesDir, "old.jpg", 1_000_000L);
        File recent = put(StoragePaths.imagesDir, "new.png", 2_000_000L);
        // Not an image extension, so it must not be listed even though it is the newest.
        put(StoragePaths.imagesDir, "notes.txt", 3_000_000L);
        // Leaving the tab and coming back makes it list the folder again, picking up the files
        // just written.
        MainActivity.viewPager.setCurrentItem(3);
        MainActivity.viewPager.setCurrentItem(2);
        GridView grid = grid(tab);
        await(() -> grid.getCount() == 2);
        assertEquals(View.GONE, empty.getVisibility());
        // Newest first, so the older jpg is at position 1, which is what the tap below opens.
        assertEquals(recent, grid.getItemAtPosition(0));

        grid.performItemClick(null, 1, 0);
        assertViewerOpened(activity, old);
        selectShareDelete(activity, tab, grid, 2);
    }

    @Test
    public void videoTabMarksVideosAndPlaysTheTappedOne() throws Exception {
        put(StoragePaths.videosDir, "a.mp4", 1_000_000L);
        File recent = put(StoragePaths.videosDir, "b.3gp", 2_000_000L);
        // The jpg is excluded from the video tab. That puts b.3gp at position 0 and a.mp4 at
        // position 1, whose cell shows the play mark.
        put(StoragePaths.videosDir, "c.jpg", 3_000_000L);
        MainActivity activity = openTab(3);
        DeletedVideoFragment tab = fragment(activity.getSupportFragmentManager(), DeletedVideoFragment.class);
        GridView grid = grid(tab);
        await(() -> grid.getCount() == 2);
        assertEquals(View.VISIBLE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.iv_grid_play).getVisibility());

        grid.performItemClick(null, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), next.getComponent().getClassName());
        // The player reads its list and index from static fields, and the tapped video must be the
        // current entry.
        assertEquals(recent, VideoPlayerActivity.playlistFiles.get(VideoPlayerActivity.playlistIndex));
        selectShareDelete(activity, tab, grid, 2);
    }

    @Test
    public void voiceTabPlaysPausesSeeksStopsWhenLeftSharesAndDeletes() throws Exception {
        put(StoragePaths.savedVoiceNotesDir, "a.opus", 1_000_000L);
        File top = put(StoragePaths.savedVoiceNotesDir, "b.opus", 2_000_000L);
        MainActivity activity = openTab(4);
        VoiceFragment tab = fragment(activity.getSupportFragmentManager(), VoiceFragment.class);
        RecyclerView list = tab.getView().findViewById(R.id.recycler_view);
        // Page 5 is the one left to, which must stop the playing voice note.
        playPauseSeekLeave(list, 5, R.drawable.svg_pause_voice_icon, R.drawable.svg_play_voice_icon);
        // playPauseSeekLeave left this page, so the test returns before selecting.
        MainActivity.viewPager.setCurrentItem(4);
        selectShareDelete(activity, tab, list, top);
    }

    @Test
    public void audioTabPlaysPausesSeeksStopsWhenLeftSharesAndDeletes() throws Exception {
        put(StoragePaths.audioDir, "a.mp3", 1_000_000L);
        File top = put(StoragePaths.audioDir, "b.m4a", 2_000_000L);
        MainActivity activity = openTab(5);
        DeletedAudioFragment tab = fragment(activity.getSupportFragmentManager(), DeletedAudioFragment.class);
        RecyclerView list = tab.getView().findViewById(R.id.recycler_view);
        playPauseSeekLeave(list, 6, R.drawable.svg_pause_aud_icon, R.drawable.svg_play_audio_icon);
        MainActivity.viewPager.setCurrentItem(5);
        selectShareDelete(activity, tab, list, top);
    }

    @Test
    public void documentTabShowsNameTypeAndSizeAndOpensThroughFileProvider() throws Exception {
        // Each row holds the name, the expected type label, the byte size and the expected size
        // text. For example, 1536 / 1024 = 1.50 KB and 1048576 bytes show as 1.00 MB. An unknown
        // extension is shown as OTHER.
        String[] rows = {"a.pdf PDF 1536 1.50 KB", "b.docx DOC 2048 2.00 KB", "c.zip ZIP 1048576 1.00 MB",
                "d.rar RAR 512 0.50 KB", "e.apk APK 3072 3.00 KB", "f.txt OTHER 0 0.00 KB"};
        for (int i = 0; i < rows.length; i++) {
            String[] cells = rows[i].split(" ");
            // Times fall by 1,000,000 per row, so a.pdf is newest and the grid order matches the
            // rows.
            write(new File(StoragePaths.documentsDir, cells[0]), Integer.parseInt(cells[2]), 9_000_000L - i * 1_000_000L);
        }
        MainActivity activity = openTab(6);
        DocumentsFragment tab = fragment(activity.getSupportFragmentManager(), DocumentsFragment.class);
        GridView grid = grid(tab);
        await(() -> grid.getCount() == 6);
        for (int i = 0; i < rows.length; i++) {
            View row = grid.getAdapter().getView(i, null, grid);
            // A limit of 4 keeps the size text, such as "1.50 KB", in one cell.
            String[] cells = rows[i].split(" ", 4);
            assertEquals(cells[0], text(row, R.id.txt_file_name));
            assertEquals(cells[1] + " File", text(row, R.id.txt_file_type));
            assertEquals(cells[3], text(row, R.id.txt_file_size));
        }

        // The shadow MIME map only knows types registered here, so the intent's type can be
        // checked.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        grid.performItemClick(null, 0, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The file is exposed through FileProvider with PROVIDER's authority rather than as a file
        // URI, with read permission granted below.
        assertEquals(FileProvider.getUriForFile(activity, PROVIDER, new File(StoragePaths.documentsDir, "a.pdf")), view.getData());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        selectShareDelete(activity, tab, grid, 6);
    }

    @Test
    public void imageViewerCountsSwipesSharesAndDeletes() throws Exception {
        List<File> files = new ArrayList<>();
        for (String name : new String[]{"a.jpg", "b.jpg", "c.jpg"}) {
            files.add(write(new File(StoragePaths.imagesDir, name), 10, 0));
        }
        // launch stores the list and start position that the viewer built next reads; index 1 is
        // b.jpg.
        ImageViewerActivity.launch(null, files, 1, null);
        ActivityController<ImageViewerActivity> controller = Robolectric.buildActivity(ImageViewerActivity.class).setup();
        ImageViewerActivity viewer = controller.get();
        TextView position = viewer.findViewById(R.id.textviewposition);
        ViewPager pager = viewer.findViewById(R.id.pager);
        // The position text is 1-based over the list length.
        assertEquals("2/3", position.getText().toString());
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2);
        assertEquals("3/3", position.getText().toString());
        pager.setCurrentItem(1);

        viewer.findViewById(R.id.img_farword).performClick();
        // The share intent arrives later, so the test waits for it; it is wrapped, and the
        // ACTION_SEND inside is checked.
        await(() -> shadowOf(viewer).peekNextStartedActivity() != null);
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(FileProvider.getUriForFile(viewer, PROVIDER, files.get(1)), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        File b = files.get(1), c = files.get(2);
        delete(viewer);
        assertFalse(b.exists());
        // After b is deleted, c moves into index 1 and the count drops to two.
        assertEquals("2/2", position.getText().toString());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(c, ImageViewerActivity.imageFiles.get(pager.getCurrentItem()));
        assertFalse(viewer.isFinishing());
        delete(viewer);
        assertFalse(c.exists());
        // The second delete closes the viewer.
        assertTrue(viewer.isFinishing());
        // a page's image that arrives late (Glide loads off the main thread) lays the closing viewer out
        pager.getChildAt(0).requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        controller.pause().stop().destroy(); // as the system does with a finished activity
    }

    @Test
    public void videoPlayerTitlesMovesThroughMp4sAndRotates() {
        // b.jpg is not an mp4, so next and previous skip it. Next at the end and previous at the
        // start keep the current video.
        List<File> files = Arrays.asList(new File(StoragePaths.videosDir, "a.mp4"),
                new File(StoragePaths.videosDir, "b.jpg"), new File(StoragePaths.videosDir, "c.mp4"));
        VideoPlayerActivity.startPlayer(null, files, 0);
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class).setup().get();
        BetterVideoPlayer view = player.findViewById(R.id.bvp);
        assertPlaying(view, files.get(0));
        // The player's third child holds the controls, whose first and last children are the
        // previous and next buttons.
        ViewGroup controls = (ViewGroup) view.getChildAt(2);
        View previous = controls.getChildAt(0), next = controls.getChildAt(controls.getChildCount() - 1);
        next.performClick();
        assertPlaying(view, files.get(2));
        next.performClick();
        assertPlaying(view, files.get(2));
        previous.performClick();
        assertPlaying(view, files.get(0));
        previous.performClick();
        assertPlaying(view, files.get(0));

        View rotation = player.findViewById(R.id.imageview_rotation);
        rotation.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        // Switching to landscape qualifiers makes the second press see landscape and ask for
        // portrait.
        RuntimeEnvironment.setQualifiers("+land");
        rotation.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
    }

    @Test
    public void voiceAndAudioRowsOfAFileThatCannotBePreparedStayIdle() throws Exception {
        for (File file : new File[]{put(StoragePaths.savedVoiceNotesDir, "a.opus", 0), put(StoragePaths.audioDir, "a.mp3", 0)}) {
            // Registering an exception for exactly this source makes the player fail to prepare
            // it.
            ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file)), new IOException("cannot prepare"));
        }
        MainActivity activity = openTab(4);
        playFails(fragment(activity.getSupportFragmentManager(), VoiceFragment.class), R.drawable.svg_play_voice_icon);
        MainActivity.viewPager.setCurrentItem(5);
        // Lets the audio page list its folder before its row is tapped.
        idle();
        playFails(fragment(activity.getSupportFragmentManager(), DeletedAudioFragment.class), R.drawable.svg_play_audio_icon);
    }

    @Test
    public void audioTabWaitsForItsViewAndLeavesNoReceiverBehind() throws Exception {
        new DeletedAudioFragment().setUserVisibleHint(true); // the pager's first page hears this before its view exists
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        Intent reload = new Intent("the.hexcoders.whatsdelete_reload_data");
        // Exactly one reload receiver is registered, and recreating the activity must not leave
        // the old one behind.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(reload).size());
        controller.recreate(); // as on rotation
        idle();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(reload).size());
    }

    @Test
    public void statusTabsRemovedLeaveTheStatusTabRowWorking() throws Exception {
        MainActivity activity = openTab(1);
        FragmentManager manager = activity.getSupportFragmentManager();
        // commitNow removes the fragment synchronously, before its tab row is used.
        manager.beginTransaction().remove(fragment(manager, StatusTabsFragment.class)).commitNow();
        TabLayout tabs = activity.findViewById(R.id.tbl_pages_status);
        tabs.getTabAt(1).select(); // the removed fragment's listener asked it for resources
        assertEquals(1, tabs.getSelectedTabPosition());
    }

    @Test
    public void viewerAndPlayerRecreatedWithoutTheirListsClose() {
        ImageViewerActivity.launch(null, null, 0, null); // a new process after the system ended the app
        assertTrue(Robolectric.buildActivity(ImageViewerActivity.class).setup().get().isFinishing());
        VideoPlayerActivity.startPlayer(null, null, 0);
        assertTrue(Robolectric.buildActivity(VideoPlayerActivity.class).setup().get().isFinishing());
    }

    /** Play on the only row, whose file cannot be prepared: the row stays idle. */
    private static void playFails(Fragment tab, int playIcon) throws Exception {
        RecyclerView list = tab.getView().findViewById(R.id.recycler_view);
        await(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        ImageView button = row.findViewById(R.id.iv_play_pause);
        button.performClick();
        // A failed prepare leaves the seek bar disabled and the icon on play.
        assertFalse(row.findViewById(R.id.sb_seekbar).isEnabled());
        assertEquals(playIcon, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    private static void delete(ImageViewerActivity viewer) {
        viewer.findViewById(R.id.img_delete).performClick();
        // Deleting asks for confirmation first.
        confirm();
    }

    private static void assertPlaying(BetterVideoPlayer view, File file) {
        assertEquals(file.getName(), view.videoTitleView.getText().toString());
        // The first child of the player is the VideoView that is handed the file URI.
        VideoView video = (VideoView) view.getChildAt(0);
        assertEquals(Uri.fromFile(file).toString(), shadowOf(video).getVideoURIString());
    }

    private static File put(File folder, String name, long modified) throws Exception {
        // Every file is 10 bytes; only the modification time varies, which sets the order.
        return write(new File(folder, name), 10, modified);
    }

    private static GridView grid(Fragment tab) {
        return tab.getView().findViewById(R.id.grid_view);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void assertViewerOpened(MainActivity activity, File file) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), next.getComponent().getClassName());
        // The viewer must open on the tapped file, found through its static list and position.
        assertEquals(file, ImageViewerActivity.imageFiles.get(ImageViewerActivity.currentPosition));
    }

    /** Long press, select all, share; long press again, delete after "Confirm!": the first file goes. */
    private static void selectShareDelete(MainActivity activity, Fragment tab, GridView grid, int n) throws Exception {
        // Checking the first item stands in for the long press that starts the action mode.
        grid.setItemChecked(0, true);
        pick(tab, R.id.select_all);
        // The action mode's title is the number of selected items.
        assertEquals("" + n, mode(tab).getTitle());
        pick(tab, R.id.share);
        assertShared(activity, n);

        // Captured before the delete, because the grid shifts afterwards.
        File first = (File) grid.getItemAtPosition(0);
        grid.setItemChecked(0, true);
        pick(tab, R.id.delete);
        assertEquals("Confirm!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        confirm();
        // Only item 0 was checked this time, so exactly one file goes.
        await(() -> grid.getCount() == n - 1);
        assertFalse(first.exists());
    }

    /** The same on a list of two, whose top row shows the file top. */
    private static void selectShareDelete(MainActivity activity, Fragment tab, RecyclerView list, File top) throws Exception {
        // The list has no checked-item call, so a real long press starts the mode.
        longPress(list);
        pick(tab, R.id.select_all);
        assertEquals("2", mode(tab).getTitle());
        pick(tab, R.id.share);
        assertShared(activity, 2);

        longPress(list);
        pick(tab, R.id.delete);
        confirm();
        await(() -> list.getAdapter().getItemCount() == 1);
        assertFalse(top.exists());
    }

    /** Row 0 plays, a drag seeks, a tap pauses, a tap resumes; swiping to another page stops it. */
    private static void playPauseSeekLeave(RecyclerView list, int otherPage, int pauseIcon, int playIcon) throws Exception {
        // Both rows must be bound before row 0 is used.
        await(() -> list.getChildCount() == 2);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        ImageView button = row.findViewById(R.id.iv_play_pause);
        SeekBar bar = row.findViewById(R.id.sb_seekbar);
        button.performClick();
        assertTrue(bar.isEnabled());
        // The maximum comes from the 5000 ms duration set in setUp.
        assertEquals(5000, bar.getMax());
        assertEquals(pauseIcon, shadowOf(button.getDrawable()).getCreatedFromResId());
        // Acts as a user drag to 3000 ms; 200 ms of main-looper time lets the progress updates
        // run, so progress at or past 3000 shows the seek took effect.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(bar.getProgress() >= 3000);

        button.performClick();
        assertEquals(playIcon, shadowOf(button.getDrawable()).getCreatedFromResId());

        // Resumes, so leaving the page must stop real playback: the bar is disabled, progress is
        // reset to 0 and the icon is back on play.
        button.performClick();
        MainActivity.viewPager.setCurrentItem(otherPage);
        idle();
        assertFalse(bar.isEnabled());
        assertEquals(0, bar.getProgress());
        assertEquals(playIcon, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    /** Holds a finger on the right end of the top row. */
    private static void longPress(RecyclerView list) {
        View row = list.getChildAt(0);
        // The touch point is 2 px inside the row's right edge, halfway down.
        float x = row.getRight() - 2, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for 1 s of main-looper time passes the long-press timeout before the finger
        // lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
