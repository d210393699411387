package com.jeyluta.timephotovideo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;

import com.example.android.displayingbitmaps.ui.ImageDetailActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Writes a copy of each photo of the list, with its capture time stamped in the time settings, as
 * a JPEG into the directory, and makes the copies known to the media store. Videos are left out.
 */
public class SaveOriginalImage extends AsyncTask<String, Void, List<String>> {
    public interface DelegateListener {
        /** On the main thread: the written paths, and whether the directory ran out of room. */
        void onFinish(List<String> list, boolean outOfSpace);
    }

    private final String mDirectory;
    private final Context mContext;
    private final Date mDate;
    private final List<String> mList;
    private final DelegateListener mListener;
    private final TimeStamp mStamp;
    private boolean mOutOfSpace = false;

    /**
     * date stands for a photo whose file gives no time. The caller passes "" and 0 for text and
     * option, and nothing says what they mean, so they are not used.
     */
    public SaveOriginalImage(String directory, Context context, String text, int option, Date date,
                             List<String> list, DelegateListener listener) {
        mDirectory = directory;
        mContext = context.getApplicationContext();
        mDate = date;
        mList = list;
        mListener = listener;
        mStamp = TimeStamp.read(context);
    }

    @Override
    protected List<String> doInBackground(String... params) {
        final List<String> written = new ArrayList<>();
        new File(mDirectory).mkdirs();
        for (String path : mList) {
            if (path.endsWith(".mp4") || path.endsWith(".MP4")) {
                continue;
            }
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            final Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null) {
                continue;
            }
            mStamp.draw(new Canvas(bitmap), captureTime(path), bitmap.getWidth(), bitmap.getHeight());
            final File out = outputFile(path);
            try (FileOutputStream stream = new FileOutputStream(out)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream)) {
                    throw new IOException("Not written: " + out);
                }
            } catch (IOException e) {
                // A full disk shows as a failed write; the other photos would not fit either.
                out.delete();
                mOutOfSpace = true;
                break;
            } finally {
                bitmap.recycle();
            }
            written.add(out.getPath());
        }
        if (!written.isEmpty()) {
            MediaScannerConnection.scanFile(mContext, written.toArray(new String[0]), null, null);
        }
        return written;
    }

    @Override
    protected void onPostExecute(List<String> written) {
        mListener.onFinish(written, mOutOfSpace);
    }

    /** By ImageDetailFragment's rules: an edited time, else EXIF DateTime, else the file's time. */
    private Date captureTime(String path) {
        final Date edited = ImageDetailActivity.g_editedTimes.get(path);
        if (edited != null) {
            return edited;
        }
        try {
            final String dateTime = new ExifInterface(path).getAttribute(ExifInterface.TAG_DATETIME);
            if (dateTime != null) {
                return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(dateTime);
            }
        } catch (IOException | ParseException e) {
            // The file's time is used instead.
        }
        final long modified = new File(path).lastModified();
        return modified != 0 ? new Date(modified) : mDate;
    }

    /** name_stamp.jpg in the directory, numbered when that name is taken. */
    private File outputFile(String path) {
        final String name = new File(path).getName();
        final int dot = name.lastIndexOf('.');
        final String base = (dot > 0 ? name.substring(0, dot) : name) + "_stamp";
        File out = new File(mDirectory, base + ".jpg");
        for (int n = 2; out.exists(); n++) {
            out = new File(mDirectory, base + n + ".jpg");
        }
        return out;
    }
}
