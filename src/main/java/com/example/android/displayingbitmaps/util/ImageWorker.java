/*
 * Binds background bitmap loads to ImageViews. On a memory-cache hit, loadImage sets the bitmap at
 * once. Otherwise it puts an AsyncDrawable into the view that weakly references a new
 * BitmapWorkerTask. The task waits out any pause, tries the disk cache, falls back to
 * processBitmap, and stores the result in both cache levels. The drawable links a view to its
 * load: a newer load replaces it, and the older task then drops its result.
 */
package com.example.android.displayingbitmaps.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;

/**
 * Loads pictures into ImageViews off the main thread: from the memory cache, else the disk cache,
 * else processBitmap of the subclass. A view that is reused for another picture cancels its older
 * load.
 */
public abstract class ImageWorker {
    private static final int FADE_IN_TIME = 200;

    private final Resources mResources;
    private ImageCache mImageCache;
    private Bitmap mLoadingBitmap;
    private boolean mFadeInBitmap = true;
    /**
     * This is volatile because worker threads read it while the main thread sets it.
     */
    private volatile boolean mExitTasksEarly = false;
    /**
     * It is guarded by mPauseWorkLock, which is also the monitor that paused tasks wait on.
     */
    private boolean mPauseWork = false;
    private final Object mPauseWorkLock = new Object();

    protected ImageWorker(Context context) {
        mResources = context.getResources();
    }

    /** The picture for data, made on a worker thread; null when there is none. */
    protected abstract Bitmap processBitmap(Object data);

    public void loadImage(Object data, ImageView imageView) {
        if (data == null) {
            return;
        }
        // The memory cache is keyed by String.valueOf(data), the same key the task uses for the
        // disk cache and for storing.
        Bitmap bitmap = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(String.valueOf(data));
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else if (cancelPotentialWork(data, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(data, imageView);
            // The loading drawable goes in before the task starts, so getAttachedImageView already
            // finds this task. With no loading image set, its bitmap is null and the view shows
            // nothing meanwhile.
            imageView.setImageDrawable(new AsyncDrawable(mResources, mLoadingBitmap, task));
            // The thread pool runs several loads at once.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void setLoadingImage(int resId) {
        mLoadingBitmap = BitmapFactory.decodeResource(mResources, resId);
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
    }

    public void setImageFadeIn(boolean fadeIn) {
        mFadeInBitmap = fadeIn;
    }

    /** While set, loads that have not started finish with no picture. */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        // Unpausing wakes the tasks waiting in doInBackground, so they reach isWanted and stop.
        setPauseWork(false);
    }

    /** Holds loads that have not started yet, for example while a list flings. */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    public static void cancelWork(ImageView imageView) {
        final BitmapWorkerTask task = getBitmapWorkerTask(imageView);
        if (task != null) {
            // Passing true interrupts the worker thread, which also ends a wait in doInBackground
            // through InterruptedException.
            task.cancel(true);
        }
    }

    /** Cancels the view's load of other data; false when it is already loading this data. */
    private static boolean cancelPotentialWork(Object data, ImageView imageView) {
        final BitmapWorkerTask task = getBitmapWorkerTask(imageView);
        if (task != null) {
            if (data.equals(task.mData)) {
                return false;
            }
            task.cancel(true);
        }
        return true;
    }

    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null && imageView.getDrawable() instanceof AsyncDrawable) {
            // The result is null when the view is null, shows a plain bitmap, or its task has been
            // collected.
            return ((AsyncDrawable) imageView.getDrawable()).mTaskReference.get();
        }
        return null;
    }

    public void clearCache() {
        runOnCache(new Runnable() {
            public void run() {
                mImageCache.clearCache();
            }
        });
    }

    public void flushCache() {
        runOnCache(new Runnable() {
            public void run() {
                mImageCache.flush();
            }
        });
    }

    public void closeCache() {
        runOnCache(new Runnable() {
            public void run() {
                mImageCache.close();
            }
        });
    }

    /** Disk work runs in order, off the main thread. */
    private void runOnCache(Runnable work) {
        if (mImageCache != null) {
            // SERIAL_EXECUTOR runs jobs one at a time in submission order, so a close queued after
            // a flush runs after it. Without an added cache, nothing is queued.
            AsyncTask.SERIAL_EXECUTOR.execute(work);
        }
    }

    private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
        private final Object mData;
        private final WeakReference<ImageView> mImageViewReference;

        BitmapWorkerTask(Object data, ImageView imageView) {
            mData = data;
            mImageViewReference = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            final String key = String.valueOf(mData);
            synchronized (mPauseWorkLock) {
                // This loops rather than waiting once, since notifyAll wakes every waiter and the
                // pause may be set again.
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
            }
            Bitmap bitmap = null;
            // isWanted is checked before each costly step, so a cancelled or replaced load stops
            // early.
            if (mImageCache != null && isWanted()) {
                bitmap = mImageCache.getBitmapFromDiskCache(key);
            }
            if (bitmap == null && isWanted()) {
                bitmap = processBitmap(mData);
                if (bitmap != null && mImageCache != null) {
                    mImageCache.addBitmapToCache(key, bitmap);
                }
            }
            return bitmap;
        }

        private boolean isWanted() {
            // This is false once the task is cancelled, tasks are told to exit early, or the view
            // has moved on to another load.
            return !isCancelled() && !mExitTasksEarly && getAttachedImageView() != null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            final ImageView imageView = getAttachedImageView();
            if (bitmap == null || mExitTasksEarly || imageView == null) {
                return;
            }
            // The fade runs from transparent to the bitmap over FADE_IN_TIME milliseconds.
            if (mFadeInBitmap) {
                final TransitionDrawable drawable = new TransitionDrawable(new Drawable[] {
                        new ColorDrawable(Color.TRANSPARENT), new BitmapDrawable(mResources, bitmap)});
                imageView.setImageDrawable(drawable);
                drawable.startTransition(FADE_IN_TIME);
            } else {
                imageView.setImageBitmap(bitmap);
            }
        }

        @Override
        protected void onCancelled(Bitmap bitmap) {
            // Wakes the waiting tasks so each rechecks its own pause and cancelled state.
            synchronized (mPauseWorkLock) {
                mPauseWorkLock.notifyAll();
            }
        }

        /** The view, while this is still its load. */
        private ImageView getAttachedImageView() {
            final ImageView imageView = mImageViewReference.get();
            // Comparing the view's current task with this one drops the results of loads the view
            // has moved on from.
            return getBitmapWorkerTask(imageView) == this ? imageView : null;
        }
    }

    /** Shows the loading image while holding the view's load. */
    private static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> mTaskReference;

        AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask task) {
            super(res, bitmap);
            // The reference is weak, so the drawable does not keep a finished or cancelled task
            // alive.
            mTaskReference = new WeakReference<>(task);
        }
    }
}
