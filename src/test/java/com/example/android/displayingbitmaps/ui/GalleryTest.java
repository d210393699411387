/*
 * Checks the start screen's gallery of DCIM/Timestamp: which files it lists and in what order,
 * thumbnail colours and video lengths. Tapping an item opens the detail pager at that file, whose
 * menu shares, deletes after asking, shows the path and closes. Tapping a picture toggles
 * low-profile mode. In multi-choice mode on the grid, select-all shares every file and delete
 * removes them after asking. The shared ImageGridFragment2.g_tmpList and the share history read
 * through ActivityChooserModel are the state that the assertions inspect.
 */
package com.example.android.displayingbitmaps.ui;

import static com.example.android.displayingbitmaps.ui.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.StrictMode;
import android.view.View;
import android.widget.ActivityChooserModel;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jeyluta.timephotovideo.MainTabActivity;
import com.jeyluta.timephotovideofree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

/** The start screen's gallery of the output folder, its detail pager and its selection. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
    /**
     * The folder that the start screen lists; each test creates its files here.
     */
    private final File output = dcim("Timestamp");

    @Test
    public void startShowsOutputFolderNewestFirstWithVideoLengths() throws Exception {
        final File older = photo(output, "older.jpg", Color.RED, 1_000_000L, null);
        final File video = video(output, "clip.mp4", 3_000_000L, 65_000);
        final File newer = photo(output, "newer.JPG", Color.BLUE, 2_000_000L, null);
        // A later time than any other file, yet it must not be listed: only pictures and videos
        // count, whatever their time.
        photo(output, "notes.txt", Color.RED, 4_000_000L, null);

        final GridView grid = grid(start());
        // Newest first by file time: video (3,000,000), newer (2,000,000), older (1,000,000). The
        // upper-case .JPG extension is still accepted.
        assertEquals(Arrays.asList(video.getPath(), newer.getPath(), older.getPath()), listed(grid));
        // The adapter counts leading cells besides the three files, so columns is the index of the
        // first file (the video) and columns + 1 is the newer photo.
        final int columns = grid.getAdapter().getCount() - 3;
        settle(() -> near(Color.BLUE, shownColor(grid.getChildAt(columns + 1).findViewById(R.id.ItemImage))));
        // A 65,000 ms video is shown as hours:minutes:seconds, 0:01:05.
        assertEquals("0:01:05", ((TextView) grid.getChildAt(columns).findViewById(R.id.ItemText)).getText().toString());
    }

    @Test
    public void tapOpensPagerAtThatFileAndSwipeShowsTheOthers() throws Exception {
        photo(output, "older.jpg", Color.RED, 1_000_000L, null);
        photo(output, "newer.jpg", Color.BLUE, 2_000_000L, null);
        final ImageDetailActivity2 detail = tap(start(), 1, ImageDetailActivity2.class);
        final ViewPager pager = detail.findViewById(R.id.pager);
        // Index 1 in the newest-first list is older.jpg, so the pager opens on item 1, red.
        assertEquals(1, pager.getCurrentItem());
        settle(() -> near(Color.RED, shownColor(page(pager).findViewById(R.id.imageView))));
        // Item 0 is newer.jpg, blue.
        pager.setCurrentItem(0);
        settle(() -> near(Color.BLUE, shownColor(page(pager).findViewById(R.id.imageView))));
    }

    @Test
    public void detailMenuSharesDeletesAfterAskingShowsPathAndCloses() throws Exception {
        final File older = photo(output, "older.jpg", Color.RED, 1_000_000L, null);
        final File newer = photo(output, "newer.jpg", Color.BLUE, 2_000_000L, null);
        // Index 0 opens the newest file, newer.jpg, which the share and delete below act on.
        final ImageDetailActivity2 detail = tap(start(), 0, ImageDetailActivity2.class);
        final ViewPager pager = detail.findViewById(R.id.pager);

        final Intent share = sharedIntent(detail);
        assertEquals("image/jpg", share.getType());
        final Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.jeyluta.timephotovideofree.fileprovider", stream.getAuthority());
        // The stream goes through the app's file provider but still names the file's path under
        // DCIM/Timestamp.
        assertTrue(stream.getPath().endsWith("/DCIM/Timestamp/newer.jpg"));

        shadowOf(detail).clickMenuItem(R.id.action_delete2);
        final AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(detail.getString(R.string.askdelete), shadowOf(ask).getMessage().toString());
        // The file must survive until the question is answered yes.
        assertTrue(newer.exists());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> true);
        assertFalse(newer.exists());
        // After deleting, the shared list keeps only the remaining file.
        assertEquals(Arrays.asList(older.getPath()), ImageGridFragment2.g_tmpList);

        shadowOf(detail).clickMenuItem(R.id.action_about);
        // After deleting, the pager shows older.jpg, so its path is what the about dialog shows.
        assertEquals(older.getPath(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        final View picture = page(pager).findViewById(R.id.imageView);
        // Each tap on the picture toggles low-profile mode: on after the first tap, off after the
        // second.
        picture.performClick();
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, pager.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE);
        picture.performClick();
        assertEquals(0, pager.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE);

        pager.setCurrentItem(1);
        assertNull(sharedIntent(detail));
        shadowOf(detail).clickMenuItem(R.id.action_about);

        shadowOf(detail).clickMenuItem(android.R.id.home);
        // Home finishes the detail screen rather than opening another one.
        assertTrue(detail.isFinishing());
    }

    @Test
    public void selectAllSharesTheSelectionAndDeletesItAfterAsking() throws Exception {
        final File older = photo(output, "older.jpg", Color.RED, 1_000_000L, null);
        final File newer = photo(output, "newer.jpg", Color.BLUE, 2_000_000L, null);
        final MainTabActivity start = start();
        final GridView grid = grid(start);
        // Two files, so the first file's cell sits at the adapter count minus 2.
        final int columns = grid.getAdapter().getCount() - 2;
        // The grid's listener is taken straight from the fragment so that action items can be
        // clicked without an action mode; null stands in for the mode below.
        final AbsListView.MultiChoiceModeListener selection =
                ((ImageGridFragment2) start.getSupportFragmentManager().findFragmentById(android.R.id.content)).mCallback;

        // Waiting for a drawn thumbnail makes the checked and unchecked drawings below compare a
        // real picture.
        settle(() -> shownColor(grid.getChildAt(columns).findViewById(R.id.ItemImage)) != 0);
        grid.setItemChecked(columns, true);
        settle(() -> true);
        final Bitmap checked = draw(grid.getChildAt(columns));
        grid.setItemChecked(columns, false);
        settle(() -> true);
        // The checked state must change how the cell is drawn.
        assertFalse(draw(grid.getChildAt(columns)).sameAs(checked));
        grid.setItemChecked(columns, true);
        // An explicit target lets startActivity deliver this intent directly, without a chooser.
        final Intent single = sharedIntent(start).setClassName("some.app", "some.app.Share");
        assertEquals("content", ((Uri) single.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        final StrictMode.VmPolicy policy = StrictMode.getVmPolicy();
        try {
            if (start.getApplicationInfo().targetSdkVersion >= 24) {
                StrictMode.class.getMethod("enableDeathOnFileUriExposure").invoke(null);
            }
            start.startActivity(single);
        } finally {
            // Restoring the earlier policy keeps the stricter one from leaking into later tests.
            StrictMode.setVmPolicy(policy);
        }
        // Select all checks both files, and the share then carries both streams.
        selection.onActionItemClicked(null, new RoboMenuItem(R.id.mul_select_adv));
        assertEquals(2, grid.getCheckedItemCount());
        final Intent share = sharedIntent(start);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        selection.onActionItemClicked(null, new RoboMenuItem(R.id.action_delete3));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> true);
        assertFalse(older.exists() || newer.exists());
        // After the confirmed delete, both files are gone from disk and the grid lists nothing.
        assertEquals(0, listed(grid).size());

        shadowOf(start).clickMenuItem(R.id.action_about);
        // With nothing selected or listed, the about dialog shows the output folder constant.
        assertEquals(MainTabActivity.DIRECTORY, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Reads the intent that a ShareActionProvider last set in the default history file's model;
     * null when no share intent has been set.
     */
    private static Intent sharedIntent(android.content.Context context) {
        return ActivityChooserModel.get(context, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME).getIntent();
    }
}
