/*
 * Robolectric tests that drive the app from its start screen through the helpers in Device. Each
 * test writes photos or video files into DCIM folders with chosen modified times, opens the album,
 * and acts through menus, dialogs, grid selection and the pager. The checks cover grid order,
 * pixels drawn, settings kept in preferences, the stamped file and the player's overlay. Native
 * graphics mode makes the drawings real pixels, so drawn bitmaps can be compared exactly or
 * checked by colour.
 */
package com.example.android.displayingbitmaps.ui;

import static com.example.android.displayingbitmaps.ui.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import com.jeyluta.timephotovideo.MainTabActivity;
import com.jeyluta.timephotovideo.TimeStamp;
import com.jeyluta.timephotovideofree.R;
import com.jit.video.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import uk.co.senab.photoview.PhotoView;

/** The album of DCIM/Camera or a chosen folder, its detail pager, time settings and stamping. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumTest {
    /**
     * Each test writes into DCIM/Camera, the folder the album lists unless another one is chosen.
     */
    private final File camera = dcim("Camera");

    @Test
    public void albumShowsCameraFolderNewestFirst() throws Exception {
        final File photo = photo(camera, "photo.jpg", Color.RED, 1_000_000L, null);
        final File video = video(camera, "clip.mp4", 2_000_000L, 5_000);
        // The clip's modified time, 2,000,000 ms, is later than the photo's 1,000,000 ms, so
        // newest-first puts the clip ahead.
        assertEquals(Arrays.asList(video.getPath(), photo.getPath()), listed(grid(album())));
    }

    @Test
    public void chosenFolderIsShownAndKept() throws Exception {
        photo(camera, "photo.jpg", Color.RED, 1_000_000L, null);
        final File trip = photo(dcim("Trip"), "beach.jpg", Color.BLUE, 1_000_000L, null);
        final ImageGridActivity album = album();

        shadowOf(album).clickMenuItem(R.id.action_open_folder);
        // The folder dialog appears only after the looper runs, so the test waits for it before
        // searching its views.
        settle(() -> ShadowDialog.getLatestDialog() != null);
        final ListView folders = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // Goes up one level and then into Trip; choose fails the test when a name is missing from
        // the current listing.
        choose(folders, "..");
        choose(folders, "Trip");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The open album has to refresh to show only the Trip photo before the check below.
        settle(() -> listed(grid(album)).equals(Collections.singletonList(trip.getPath())));

        // A fresh start screen and album still list Trip, so the choice outlives the activity.
        assertEquals(Collections.singletonList(trip.getPath()), listed(grid(album())));
    }

    @Test
    public void detailDrawsExifTimeOverThePhotoAndSwipes() throws Exception {
        photo(camera, "older.jpg", Color.BLUE, 1_000_000L, null);
        photo(camera, "newer.jpg", Color.RED, 2_000_000L, "2021:06:05 14:30:00");
        // Index 0 is the first listed file, the newest one: newer.jpg, modified at 2,000,000 ms.
        final ImageDetailActivity detail = tap(album(), 0, ImageDetailActivity.class);
        final ViewPager pager = detail.findViewById(R.id.pager);
        final PhotoView shown = (PhotoView) page(pager).findViewById(R.id.imageView);
        // The picture loads in the background, so the test waits until its middle pixel is near
        // red.
        settle(() -> near(Color.RED, shownColor(shown)));

        final Date exifTime = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse("2021:06:05 14:30:00");
        // The shown view must match a probe stamped with the EXIF time pixel for pixel, and must
        // differ from one stamped with the modified time, so the EXIF DateTime is the one drawn.
        assertTrue(draw(shown).sameAs(draw(probe(detail, shown, exifTime))));
        assertFalse(draw(shown).sameAs(draw(probe(detail, shown, new Date(2_000_000L)))));

        // Page 1 is the older, blue photo.
        pager.setCurrentItem(1);
        settle(() -> near(Color.BLUE, shownColor(page(pager).findViewById(R.id.imageView))));
    }

    @Test
    public void timeSettingsAreKept() throws Exception {
        final ImageGridActivity album = album();
        shadowOf(album).clickMenuItem(R.id.action_setting);
        // Opens the colour list of the settings dialog; picking option 3 has to store a choice
        // that read() maps to red.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(TimeStamp.COLOR);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals(Color.RED, TimeStamp.read(album).textColor);

        shadowOf(album).clickMenuItem(R.id.action_setting);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(TimeStamp.COLOR);
        // Reopening the colour list shows the kept choice, 3, as the checked item.
        assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
    }

    @Test
    public void addTimestampWritesStampedCopyThatTheGalleryLists() throws Exception {
        photo(camera, "photo.jpg", Color.BLUE, 1_000_000L, "2021:06:05 14:30:00");
        final ImageGridActivity album = album();
        final GridView grid = grid(album);
        // With one photo, the last adapter position is that photo, whatever spacer entries come
        // before it.
        grid.setItemChecked(grid.getAdapter().getCount() - 1, true);
        selection(album).onActionItemClicked(null, new RoboMenuItem(R.id.batch_add_time));
        // Stamping runs in the background, and the toast marks its end.
        settle(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(album.getString(R.string.saved_in_folder) + " " + MainTabActivity.DIRECTORY, ShadowToast.getTextOfLatestToast());
        // The copy is named after the original with "_stamp" before the extension, inside
        // MainTabActivity.DIRECTORY.
        final File copy = new File(MainTabActivity.DIRECTORY, "photo_stamp.jpg");
        // The copy has to reach the media scanner so that galleries see it.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(copy.getPath()));
        final Bitmap stamped = BitmapFactory.decodeFile(copy.getPath());
        final int w = stamped.getWidth(), h = stamped.getHeight();
        // With the default choices the stamp sits at the bottom right: on a 400 by 300 copy, the
        // area x 200 to 400, y 225 to 300 holds over 100 pixels not near blue, and the top three
        // quarters hold none.
        assertTrue(drawnOver(stamped, Color.BLUE, w / 2, h * 3 / 4, w, h) > 100);
        assertEquals(0, drawnOver(stamped, Color.BLUE, 0, 0, w, h * 3 / 4));
        // The start screen lists the saved copy alone, not the Camera original.
        assertEquals(Collections.singletonList(copy.getPath()), listed(grid(start())));
    }

    @Test
    public void addTimestampAsksForASelectionAndFreeVersionStampsOnePhotoOnly() throws Exception {
        photo(camera, "one.jpg", Color.BLUE, 1_000_000L, null);
        photo(camera, "two.jpg", Color.RED, 2_000_000L, null);
        final ImageGridActivity album = album();
        final GridView grid = grid(album);
        final AbsListView.MultiChoiceModeListener selection = selection(album);

        // Nothing is checked yet, so the action asks for a selection instead of stamping.
        selection.onActionItemClicked(null, new RoboMenuItem(R.id.batch_add_time));
        assertEquals("Please select photos to add timestamp", message());

        // The last two positions are the two photos.
        grid.setItemChecked(grid.getAdapter().getCount() - 1, true);
        grid.setItemChecked(grid.getAdapter().getCount() - 2, true);
        selection.onActionItemClicked(null, new RoboMenuItem(R.id.batch_add_time));
        assertEquals(album.getString(R.string.askupgrade), message());
        // One more round of looper work, so that any stamping that had begun would have written
        // its file before the folder is counted.
        settle(() -> true);
        assertEquals(0, new File(MainTabActivity.DIRECTORY).list().length);
    }

    @Test
    public void addTimestampWithNoRoomShowsNoSpace() throws Exception {
        photo(camera, "one.jpg", Color.BLUE, 1_000_000L, null);
        final ImageGridActivity album = album();
        final File full = new File(MainTabActivity.DIRECTORY);
        // A plain file in place of the output folder makes writing there fail, and that failure
        // has to be reported as no space.
        full.delete();
        full.createNewFile();
        final GridView grid = grid(album);
        grid.setItemChecked(grid.getAdapter().getCount() - 1, true);
        selection(album).onActionItemClicked(null, new RoboMenuItem(R.id.batch_add_time));
        settle(() -> album.getString(R.string.nospace).equals(message()));
    }

    @Test
    public void playShowsVideoWithItsRunningTime() throws Exception {
        final File clip = video(camera, "clip.mp4", 100_000_000L, 65_000);
        final ImageDetailActivity detail = tap(album(), 0, ImageDetailActivity.class);
        final View play = page(detail.findViewById(R.id.pager)).findViewById(R.id.play_button);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        final MainActivity player = follow(detail, MainActivity.class);

        // The modified time 100,000,000 plus 500 minus the length 65,000 gives 99,935,500 ms as
        // the expected start.
        final Date start = new Date(100_000_000L + 500 - 65_000);
        assertEquals(start, MainActivity._creationDate);
        final VideoView video = find(player.getWindow().getDecorView(), VideoView.class);
        assertEquals(clip.getPath(), shadowOf(video).getVideoPath());
        // At 10,000 ms the overlay has to show the start plus ten seconds.
        video.seekTo(10_000);
        final View screen = (View) video.getParent();
        // The expected screen is black with the stamp drawn at the video view's size from the
        // origin, so equality holds only when the video view lies at the top left and nothing else
        // shows over the black.
        final Bitmap expected = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(expected);
        canvas.drawColor(Color.BLACK);
        TimeStamp.read(player).draw(canvas, new Date(start.getTime() + 10_000), video.getWidth(), video.getHeight());
        assertTrue(draw(screen).sameAs(expected));
    }

    /** The album, opened from the start screen's menu. */
    private static ImageGridActivity album() {
        // Opening the album through the menu gives it the intent the app itself builds.
        final MainTabActivity start = start();
        shadowOf(start).clickMenuItem(R.id.action_album);
        return follow(start, ImageGridActivity.class);
    }

    private static AbsListView.MultiChoiceModeListener selection(ImageGridActivity album) {
        // The grid fragment's multi-choice callback, called directly so action items can be
        // pressed without an action mode.
        return ((ImageGridFragment) album.getSupportFragmentManager().findFragmentById(android.R.id.content)).mCallback;
    }

    /** A PhotoView like shown, over the same picture, given time. */
    private static PhotoView probe(ImageDetailActivity activity, PhotoView shown, Date time) {
        // Same bitmap, same size and same stamp as shown, with only the time differing, so
        // comparing drawings tests the time alone.
        final PhotoView probe = new PhotoView(activity);
        probe.setImageDrawable(new BitmapDrawable(activity.getResources(), ((BitmapDrawable) shown.getDrawable()).getBitmap()));
        probe.setActivity(activity);
        probe.setCreateTime(time);
        // Laid out at the shown view's size so its image matrix, and with it the stamp's place and
        // size, match.
        probe.layout(0, 0, shown.getWidth(), shown.getHeight());
        return probe;
    }

    /** The pixels of the area that are not the picture's own colour. */
    private static int drawnOver(Bitmap bitmap, int color, int left, int top, int right, int bottom) {
        int count = 0;
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                // A pixel counts when any channel is 16 or more away from color.
                count += near(color, bitmap.getPixel(x, y)) ? 0 : 1;
            }
        }
        return count;
    }

    private static String message() {
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null until some alert dialog has been shown, so settle can poll it.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private static void choose(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                // The item listener reads only the position, so no child view is passed.
                list.performItemClick(null, i, i);
                return;
            }
        }
        fail(name + " is not listed");
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth first; the first match in child order wins.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
