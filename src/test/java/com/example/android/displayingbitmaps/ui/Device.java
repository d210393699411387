/*
 * Sets up the emulated device behind AlbumTest. It writes one-colour JPEGs and video files into
 * DCIM with chosen modified times, registers each video's length with Robolectric's metadata
 * retriever and in MediaStoreRows, starts screens and follows the intents they send, and pumps the
 * main looper while background work finishes. start() registers the media store provider before
 * the app runs, so queries made after that reach MediaStoreRows. Its rows sit in a static list
 * that only grows.
 */
package com.example.android.displayingbitmaps.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.jeyluta.timephotovideo.MainTabActivity;
import com.jeyluta.timephotovideofree.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The emulated device of the tests: files in DCIM, the media store, starting screens, waiting. */
public final class Device {
    private Device() {
    }

    public static File dcim(String folder) {
        final File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), folder);
        // Makes a new folder so files can be written into it, and does nothing to one that already
        // exists.
        dir.mkdirs();
        return dir;
    }

    /** A JPEG of one colour, with an EXIF DateTime when exifTime is given. */
    public static File photo(File dir, String name, int color, long modified, String exifTime) throws IOException {
        // 400 by 300, so the shorter side, which sets the stamp's size, is 300.
        final Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        final File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps colours close, though near still allows some drift.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        if (exifTime != null) {
            final ExifInterface exif = new ExifInterface(file.getPath());
            // Written after the JPEG exists, because ExifInterface edits the file already on disk.
            exif.setAttribute(ExifInterface.TAG_DATETIME, exifTime);
            exif.saveAttributes();
        }
        // Set last, since saving EXIF rewrites the file and would move its modified time.
        file.setLastModified(modified);
        return file;
    }

    /** A video file whose length the media store and the metadata retriever know. */
    public static File video(File dir, String name, long modified, long lengthMs) throws IOException {
        final File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only the file's presence, name and time matter here; its length in milliseconds
            // comes from what is registered below.
            out.write(new byte[] {0, 0, 0, 24});
        }
        file.setLastModified(modified);
        // Keyed by path, so a retriever given this file's path reports lengthMs as the duration.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getPath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(lengthMs));
        // The row id is one more than the number of rows before it.
        MediaStoreRows.add(file.getPath(), lengthMs);
        return file;
    }

    /** The app's start, on a device whose media store is MediaStoreRows. */
    public static MainTabActivity start() {
        // Registered before the activity starts, so its first media queries already reach
        // MediaStoreRows.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreRows());
        final MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        // A condition that is always true gives exactly one round of looper work.
        settle(() -> true);
        return activity;
    }

    /** The screen that activity started last, made and shown. */
    public static <T extends Activity> T follow(Activity activity, Class<T> expected) {
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        // fail throws, so the screen is built only when the intent names the expected class; a
        // missing intent shows up as "not null".
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + expected.getSimpleName() + " to start, not " + intent);
        }
        // Built from the sent intent itself, so its extras reach the new screen.
        final T next = Robolectric.buildActivity(expected, intent).setup().get();
        settle(() -> true);
        return next;
    }

    /** Taps the index-th file of activity's grid: the screen that opens. */
    public static <T extends Activity> T tap(Activity activity, int index, Class<T> opens) {
        final GridView grid = grid(activity);
        // Skips the grid's leading entries that are not files: with 5 entries and 4 listed paths,
        // index 0 becomes position 1.
        final int position = grid.getAdapter().getCount() - listed(grid).size() + index;
        grid.performItemClick(grid.getChildAt(position), position, grid.getAdapter().getItemId(position));
        return follow(activity, opens);
    }

    /** The view of the pager's current page. */
    public static View page(ViewPager pager) {
        // The cast assumes the pager's adapter hands out fragments.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    /** Runs the main looper until done holds, while the background tasks run. */
    public static void settle(BooleanSupplier done) {
        // Ten seconds in all before the test fails.
        final long end = System.currentTimeMillis() + 10000;
        do {
            // Each round idles the looper five times with 10 ms sleeps, so work posted from other
            // threads gets picked up; done is checked only after a round, so at least one round
            // always runs.
            for (int i = 0; i < 5; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
        } while (!done.getAsBoolean());
    }

    public static GridView grid(Activity activity) {
        return activity.findViewById(R.id.gridView);
    }

    /** The paths the grid lists, in order, without the spacer row. */
    public static List<String> listed(GridView grid) {
        final List<String> paths = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Null items are the spacer entries.
            if (grid.getAdapter().getItem(i) != null) {
                paths.add((String) grid.getAdapter().getItem(i));
            }
        }
        return paths;
    }

    /** The colour at the middle of the picture that view shows, or 0 while it shows none. */
    public static int shownColor(ImageView view) {
        Drawable drawable = view.getDrawable();
        // While a layered drawable is shown, layer 1 holds the picture.
        if (drawable instanceof LayerDrawable) {
            drawable = ((LayerDrawable) drawable).getDrawable(1);
        }
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) {
            return 0;
        }
        final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // The middle pixel, so a stamp in a corner does not change the result.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** JPEG keeps colours only nearly. */
    public static boolean near(int expected, int actual) {
        // Every colour channel has to be within 15; alpha is ignored.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 16 && Math.abs(Color.green(expected) - Color.green(actual)) < 16
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 16;
    }

    public static Bitmap draw(View view) {
        // The view has to be laid out, because createBitmap rejects a width or height of zero.
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The device's media store, holding the rows of the videos made here. Robolectric's own throws
     * on a delete by path, where a device's deletes nothing when no row matches.
     */
    public static class MediaStoreRows extends ContentProvider {
        /**
         * Static and only added to, so rows from earlier videos stay.
         */
        private static final List<Object[]> ROWS = new ArrayList<>();

        static void add(String path, long lengthMs) {
            // Each row holds an id, a path and a length in ms.
            ROWS.add(new Object[] {(long) ROWS.size() + 1, path, lengthMs});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            final MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : ROWS) {
                // Only the first selection argument is compared, with the path; the selection text
                // itself is ignored.
                if (row[1].equals(selectionArgs[0])) {
                    final Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        // Only _ID and the video DURATION get values; every other column asked for
                        // is null.
                        values[i] = projection[i].equals(MediaStore.MediaColumns._ID) ? row[0]
                                : projection[i].equals(MediaStore.Video.Media.DURATION) ? row[2] : null;
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Deletes nothing and reports zero rows, whatever the selection.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
