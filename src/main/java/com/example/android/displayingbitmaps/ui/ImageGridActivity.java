/*
 * Hosts the album fragment and a two-step dialog that edits the time settings. The fragment is
 * added once under TAG, and getAlbum_folder uses TAG to find it again. The dialog saves each
 * choice through TimeStamp as soon as it is tapped.
 */
package com.example.android.displayingbitmaps.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.jeyluta.timephotovideo.TimeStamp;
import com.jeyluta.timephotovideofree.R;

/** The album: ImageGridFragment over the chosen folder, and the time settings dialog. */
public class ImageGridActivity extends FragmentActivity {
    private static final String TAG = "ImageGridFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment under the same tag, so adding
        // it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new ImageGridFragment(), TAG).commit();
        }
    }

    /** The folder that the album last showed, as its fragment keeps it. */
    public String getAlbum_folder() {
        // This needs the fragment to be added already; commit runs after onCreate returns, so an
        // earlier call finds no fragment.
        return ((ImageGridFragment) getSupportFragmentManager().findFragmentByTag(TAG)).readOpenFolder(this);
    }

    /** Lists the stamp's settings; each opens its options, and the one chosen is kept. */
    public void showTimeSettingDlg() {
        final String[] settings = getResources().getStringArray(R.array.time_settings);
        new AlertDialog.Builder(this)
                .setTitle(R.string.time_settings)
                .setItems(settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int setting) {
                        // The tapped index picks both the title and TimeStamp.OPTIONS[setting], so
                        // the string array and OPTIONS must list the settings in the same order.
                        // For example, the third row opens OPTIONS[2] with readChoice(this, 2)
                        // checked.
                        new AlertDialog.Builder(ImageGridActivity.this)
                                .setTitle(settings[setting])
                                .setSingleChoiceItems(TimeStamp.OPTIONS[setting],
                                        TimeStamp.readChoice(ImageGridActivity.this, setting),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface options, int choice) {
                                                TimeStamp.saveChoice(ImageGridActivity.this, setting, choice);
                                                options.dismiss();
                                            }
                                        })
                                .show();
                    }
                })
                .show();
    }
}
