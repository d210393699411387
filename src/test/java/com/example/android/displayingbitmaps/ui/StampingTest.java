/*
 * Checks the rules of timestamping. The stamped time is the edited time if one is recorded, else
 * the EXIF date, else the file time. Videos are skipped, and an existing copy's name gets a
 * numeric suffix rather than being overwritten. The stamp is drawn in the quarter that its
 * position value picks. FilePathToUriOld returns a MediaStore video row URI, or throws for the
 * photo. The stamp helper runs SaveOriginalImage on the thread pool and waits for its callback,
 * which gives the list of written paths.
 */
package com.example.android.displayingbitmaps.ui;

import static com.example.android.displayingbitmaps.ui.Device.*;
import static org.junit.Assert.*;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.jeyluta.timephotovideo.SaveOriginalImage;
import com.jeyluta.timephotovideo.TimeStamp;
import com.jeyluta.timephotovideo.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The rules of the stamp, of the stamped copies and of the share URIs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StampingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File camera = dcim("Camera");
    private final File output = dcim("Timestamp");

    @Test
    public void captureTimeIsEditedTimeElseExifElseFileTime() throws Exception {
        // Stores one format choice before stamping, so every copy in this test is drawn with the
        // same format.
        TimeStamp.saveChoice(context, TimeStamp.FORMAT, 4);
        final long day = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse("2001:02:03 10:00:00").getTime();
        // The file time is a day after the epoch, but the EXIF date is the day, so the stamp
        // should come from the EXIF date.
        final File exif = photo(camera, "exif.jpg", Color.BLUE, 0L + 86_400_000L, "2001:02:03 10:00:00");
        // No EXIF date, so the file time is used: an hour after day, and the test expects a copy
        // byte-identical to the EXIF one under the chosen format.
        final File fileTime = photo(camera, "file.jpg", Color.BLUE, day + 3_600_000L, null);
        final File edited = photo(camera, "edited.jpg", Color.BLUE, day, "1999:01:01 10:00:00");
        // The same EXIF date as edited but no edited time, so its 1999 stamp must differ from the
        // expected bytes.
        final File other = photo(camera, "other.jpg", Color.BLUE, day, "1999:01:01 10:00:00");
        final File video = video(camera, "clip.mp4", day, 1_000);
        // An edited time recorded for a path takes precedence over that file's EXIF date.
        ImageDetailActivity.g_editedTimes.put(edited.getPath(), new Date(day));

        final List<String> written = stamp(exif, fileTime, edited, other, video);
        // Five inputs give four copies, because the video is not stamped.
        assertEquals(4, written.size());
        // The exif file's copy is written first, so it is the reference that the next copies are
        // compared with.
        final byte[] expected = Files.readAllBytes(new File(written.get(0)).toPath());
        assertArrayEquals(expected, Files.readAllBytes(new File(output, "file_stamp.jpg").toPath()));
        assertArrayEquals(expected, Files.readAllBytes(new File(output, "edited_stamp.jpg").toPath()));
        assertFalse(Arrays.equals(expected, Files.readAllBytes(new File(output, "other_stamp.jpg").toPath())));
        assertFalse(new File(output, "clip_stamp.jpg").exists());

        // exif_stamp.jpg already exists, so stamping again writes exif_stamp2.jpg.
        assertEquals(Arrays.asList(new File(output, "exif_stamp2.jpg").getPath()), stamp(exif));
    }

    @Test
    public void stampSitsInTheChosenCorner() {
        final TimeStamp stamp = TimeStamp.read(context);
        for (int position = 0; position < 4; position++) {
            final Bitmap picture = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.WHITE);
            new TimeStamp(stamp.textSize, stamp.textFont, Color.BLACK, position, stamp.textFormat, stamp.textEdge)
                    .draw(new Canvas(picture), new Date(0), 400, 200);
            // Odd positions are left and positions 2 and 3 are top; e.g. position 3 may only ink
            // pixels with x < 200 and y < 100 of the 400 x 200 picture.
            final boolean left = position % 2 == 1, top = position >= 2;
            for (int x = 0; x < 400; x++) {
                for (int y = 0; y < 200; y++) {
                    if (picture.getPixel(x, y) != Color.WHITE) {
                        assertEquals("position " + position, left, x < 200);
                        assertEquals("position " + position, top, y < 100);
                    }
                }
            }
        }
    }

    @Test
    public void shareUriIsTheMediaStoreRowElseThrows() throws Exception {
        start();
        final File video = video(camera, "clip.mp4", 1_000_000L, 1_000);
        final Uri row = Tools.FilePathToUriOld(context, video.getPath());
        // The URI must be the external video table's URI with the row's id appended.
        assertEquals(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentUris.parseId(row)), row);
        final File photo = photo(camera, "photo.jpg", Color.RED, 1_000_000L, null);
        assertThrows(IllegalArgumentException.class, () -> Tools.FilePathToUriOld(context, photo.getPath()));
    }

    private List<String> stamp(File... files) {
        final List<String> paths = new ArrayList<>();
        for (File file : files) {
            paths.add(file.getPath());
        }
        final List<List<String>> done = new ArrayList<>();
        // The callback receives the written paths and an out-of-space flag, which must stay false
        // here.
        new SaveOriginalImage(output.getPath(), context, "", 0, new Date(), paths, (list, outOfSpace) -> {
            assertFalse(outOfSpace);
            done.add(list);
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        // Waits until the background task has called back, then returns its single list.
        settle(() -> !done.isEmpty());
        return done.get(0);
    }
}
