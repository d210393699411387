/*
 * Opens on ImageGridFragment2, prepares the output folder, asks for media permissions and offers a
 * menu item that leads to the album screen.
 */
package com.jeyluta.timephotovideo;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

import com.example.android.displayingbitmaps.ui.ImageGridActivity;
import com.example.android.displayingbitmaps.ui.ImageGridFragment2;
import com.jeyluta.timephotovideofree.R;

import java.io.File;

/** The start screen: the gallery of the app's output folder, and the way to the album. */
public class MainTabActivity extends FragmentActivity {
    /** The app's output folder under the device's DCIM, where stamped photos are written. */
    public static String DIRECTORY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This runs before super.onCreate, which can recreate saved fragments, so any of them
        // already sees the path. mkdirs returns false when the folder exists, and that result is
        // ignored.
        DIRECTORY = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Timestamp";
        new File(DIRECTORY).mkdirs();
        super.onCreate(savedInstanceState);
        // READ_MEDIA_IMAGES and READ_MEDIA_VIDEO belong to newer Android versions and the two
        // storage permissions to older ones, so one request covers both; 0 is the request code.
        requestPermissions(new String[] {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        // After recreation the fragment manager restores the gallery fragment, so it is added only
        // on a fresh start.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new ImageGridFragment2()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_tab, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_album) {
            startActivity(new Intent(this, ImageGridActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
