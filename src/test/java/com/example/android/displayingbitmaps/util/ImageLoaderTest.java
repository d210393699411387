/*
 * Checks the image loader: a request for 100 px yields a sampled bitmap shown through a fade-in.
 * The disk cache keeps serving the first picture after the file changes until it is cleared. A
 * view reused for two files ends up showing only the later one. Each loader is built on a new
 * activity with a disk cache named "test", and cache closing and clearing finish on AsyncTask's
 * serial executor, which drainCacheWork waits on.
 */
package com.example.android.displayingbitmaps.util;

import static com.example.android.displayingbitmaps.ui.Device.*;
import static org.junit.Assert.*;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/** The loader's rules: sampling, the disk cache and its clearing, and reused views. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {
    private final File camera = dcim("Camera");

    @Test
    public void loadsSampledPictureThenServesItFromDiskUntilCleared() throws Exception {
        final File photo = photo(camera, "photo.jpg", Color.RED, 1_000_000L, null);
        final ImageLocal first = loader();
        final ImageView view = show(first, photo, Color.RED);
        final TransitionDrawable fadeIn = (TransitionDrawable) view.getDrawable();
        // Layer 1 of the fade-in is the loaded bitmap; for a 100 px request the test expects it to
        // be 200 px wide.
        assertEquals(200, ((BitmapDrawable) fadeIn.getDrawable(1)).getBitmap().getWidth());
        first.closeCache();
        // Closing only queues disk work, which must finish before the next loader opens the same
        // cache.
        drainCacheWork();

        // Rewrites the same file in blue; the next loader still showing red proves that the disk
        // cache served it.
        photo(camera, "photo.jpg", Color.BLUE, 2_000_000L, null);
        final ImageLocal second = loader();
        show(second, photo, Color.RED);
        second.clearCache();
        // After clearing, the third loader must decode the file again and show blue.
        drainCacheWork();
        show(loader(), photo, Color.BLUE);
    }

    @Test
    public void viewReusedForAnotherFileShowsOnlyTheLaterOne() throws Exception {
        final File red = photo(camera, "red.jpg", Color.RED, 1_000_000L, null);
        final File blue = photo(camera, "blue.jpg", Color.BLUE, 2_000_000L, null);
        final ImageLocal loader = loader();
        final ImageView view = new ImageView(Robolectric.buildActivity(FragmentActivity.class).get());
        // Pausing keeps both requests queued, so the red and blue loads race for the same view.
        loader.setPauseWork(true);
        loader.loadImage(red.getPath(), view);
        loader.loadImage(blue.getPath(), view);
        loader.setPauseWork(false);
        settle(() -> near(Color.BLUE, shownColor(view)));
        // Gives a late red result time to arrive; the view must still show blue afterwards.
        Thread.sleep(300);
        settle(() -> true);
        assertTrue(near(Color.BLUE, shownColor(view)));
    }

    /** A loader of 100 px pictures, with the caches of a new screen. */
    private static ImageLocal loader() {
        // A new activity per loader gives it new in-memory caches, while the disk cache named
        // "test" persists between loaders.
        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final ImageLocal loader = new ImageLocal(activity, 100);
        loader.addImageCache(activity.getSupportFragmentManager(), new ImageCache.ImageCacheParams(activity, "test"));
        return loader;
    }

    private static ImageView show(ImageLocal loader, File photo, int color) {
        final ImageView view = new ImageView(Robolectric.buildActivity(FragmentActivity.class).get());
        loader.loadImage(photo.getPath(), view);
        settle(() -> near(color, shownColor(view)));
        return view;
    }

    /** The cache's disk work runs in order; this waits for what was asked before. */
    private static void drainCacheWork() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks in order, so this countdown runs only after the disk work
        // queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
    }
}
