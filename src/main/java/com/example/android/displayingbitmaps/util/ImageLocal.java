/*
 * Decodes local files for ImageWorker at about mImageSize pixels per side. Paths ending in .mp4 or
 * .MP4 go to MediaMetadataRetriever for one frame, which is scaled so its longer side is at most
 * the image size. Every other path is decoded by BitmapFactory with a power-of-two sample size
 * found by a bounds-only first pass.
 */
package com.example.android.displayingbitmaps.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Loads local photos, and a frame of local .mp4 videos, sampled down to about the image size. */
public class ImageLocal extends ImageWorker {
    private int mImageSize;

    public ImageLocal(Context context, int imageSize) {
        super(context);
        mImageSize = imageSize;
    }

    public void setImageSize(int imageSize) {
        mImageSize = imageSize;
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        final String path = String.valueOf(data);
        if (path.endsWith(".mp4") || path.endsWith(".MP4")) {
            return decodeVideoFrame(path);
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, so the full-size image is never allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /** The largest power of two that keeps both sides at least the image size. */
    private int sampleSize(int width, int height) {
        int sampleSize = 1;
        // Example with image size 1920: an 8000x6000 photo doubles to 2, since 4000x3000 still
        // covers 1920, but not to 4, since 1500 < 1920, so it loads at 4000x3000. An unreadable
        // file leaves the width at -1 and the result at 1.
        while (width / (sampleSize * 2) >= mImageSize && height / (sampleSize * 2) >= mImageSize) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private Bitmap decodeVideoFrame(String path) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            final Bitmap frame = retriever.getFrameAtTime();
            if (frame == null) {
                return null;
            }
            // Example with image size 1280: a 1920x1080 frame gives a scale of 0.667 and becomes
            // 1280x720. Frames already within the size come back unscaled.
            final float scale = (float) mImageSize / Math.max(frame.getWidth(), frame.getHeight());
            if (scale >= 1) {
                return frame;
            }
            return Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * scale)),
                    Math.max(1, Math.round(frame.getHeight() * scale)), true);
        } catch (RuntimeException e) {
            // A file the retriever cannot open throws a RuntimeException and yields no picture.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }
}
