/*
 * Launches the app on Robolectric with files from a chosen folder and saves an image of the first
 * screen. Files from the folder named by the photos property (default the working directory) are
 * copied into DCIM/Camera. The app's launcher activity is then started, and the main looper is
 * idled in rounds, with short real sleeps for background loads. Last, the decor view is drawn
 * twice into a bitmap and written as target/start.png.
 */
package com.jeyluta.timephotovideo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/**
 * The app's start, with Robolectric as the Android host. Not a test: the README's start command
 * names it, with the folder of photos to put in the device's DCIM/Camera:
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dphotos=DIR
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        final File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        // listFiles gives null when the path is not a readable folder; that case copies nothing.
        final File[] photos = new File(System.getProperty("photos", ".")).listFiles();
        for (File photo : photos == null ? new File[0] : photos) {
            // Only plain files are copied, and an existing copy with the same name is replaced.
            if (photo.isFile()) {
                Files.copy(photo.toPath(), new File(camera, photo.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }

        final Context context = RuntimeEnvironment.getApplication();
        final Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        final Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup runs the activity through create, start and resume, with the launch intent
        // attached.
        final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // 50 rounds of 100 ms give 5 s of looper time, and about 1 s of real time lets worker
        // threads deliver what they post.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }

        final View screen = activity.getWindow().getDecorView();
        // With w360dp-h640dp-xhdpi (density 2.0), the bitmap is about 720 x 1280 px.
        final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // The first draw starts the thumbnails' fade-in, which the second shows done.
        screen.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and a target folder must exist there.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
