/*
 * Caches decoded bitmaps by key at two levels: an LruCache in memory, sized in kilobytes, and a
 * DiskLruCache of JPEG copies in a folder of the app's cache folder. getInstance ties one
 * ImageCache to a retained fragment per disk folder, so the memory level survives the activity
 * being recreated. Every disk operation runs under mDiskCacheLock and goes through openDiskCache.
 * Because openDiskCache reopens the cache on demand, the cache stays usable after clearCache or
 * close.
 */
package com.example.android.displayingbitmaps.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.util.LruCache;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The loaded bitmaps, in memory and on disk. The memory cache lives in a retained fragment, so it
 * outlasts a configuration change of its activity; the disk cache is a folder of the app's cache
 * folder, opened on first use.
 */
public class ImageCache {
    private static final String TAG = "ImageCache";
    private static final long DISK_CACHE_SIZE = 10 * 1024 * 1024;

    private final ImageCacheParams mParams;
    private final LruCache<String, Bitmap> mMemoryCache;
    private final Object mDiskCacheLock = new Object();
    private DiskLruCache mDiskLruCache;

    private ImageCache(ImageCacheParams params) {
        mParams = params;
        // The size is taken from params at construction; changing params afterwards does not
        // resize this cache.
        mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizes are counted in kilobytes to match memCacheSize. A 1920x1080 ARGB_8888
                // bitmap is 8,294,400 bytes, which counts as 8100. The floor of 1 keeps tiny
                // bitmaps from costing nothing.
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    /** The cache that the retained fragment of fragmentManager holds, made on the first call. */
    static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams params) {
        // The tag includes the folder name, so each disk folder gets its own retained fragment and
        // cache. Later calls for the same folder return the first cache, and their params are not
        // used.
        final String tag = TAG + ":" + params.diskCacheDir.getName();
        RetainFragment fragment = (RetainFragment) fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = new RetainFragment();
            // commitAllowingStateLoss lets this run even after the activity has saved its state.
            fragmentManager.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
        }
        if (fragment.mImageCache == null) {
            fragment.mImageCache = new ImageCache(params);
        }
        return fragment.mImageCache;
    }

    Bitmap getBitmapFromMemCache(String data) {
        return mMemoryCache.get(data);
    }

    Bitmap getBitmapFromDiskCache(String data) {
        synchronized (mDiskCacheLock) {
            try {
                DiskLruCache.Snapshot snapshot = openDiskCache().get(hashKeyForDisk(data));
                if (snapshot == null) {
                    return null;
                }
                try (InputStream in = snapshot.getInputStream(0)) {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    snapshot.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "getBitmapFromDiskCache", e);
                return null;
            }
        }
    }

    void addBitmapToCache(String data, Bitmap bitmap) {
        mMemoryCache.put(data, bitmap);
        synchronized (mDiskCacheLock) {
            try {
                // edit returns null while another edit of the same key is open; the bitmap then
                // stays only in memory.
                DiskLruCache.Editor editor = openDiskCache().edit(hashKeyForDisk(data));
                if (editor == null) {
                    return;
                }
                try (OutputStream out = editor.newOutputStream(0)) {
                    // Disk copies are JPEG at quality 90, so a bitmap read back from disk has no
                    // alpha and has lost some detail.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                editor.commit();
            } catch (IOException e) {
                Log.e(TAG, "addBitmapToCache", e);
            }
        }
    }

    void clearCache() {
        mMemoryCache.evictAll();
        synchronized (mDiskCacheLock) {
            try {
                openDiskCache().delete();
            } catch (IOException e) {
                Log.e(TAG, "clearCache", e);
            }
            // delete closes the cache and removes its folder; setting the field to null makes the
            // next use open a fresh, empty cache.
            mDiskLruCache = null;
        }
    }

    void flush() {
        synchronized (mDiskCacheLock) {
            try {
                if (mDiskLruCache != null && !mDiskLruCache.isClosed()) {
                    mDiskLruCache.flush();
                }
            } catch (IOException e) {
                Log.e(TAG, "flush", e);
            }
        }
    }

    void close() {
        synchronized (mDiskCacheLock) {
            try {
                if (mDiskLruCache != null && !mDiskLruCache.isClosed()) {
                    mDiskLruCache.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "close", e);
            }
            // A later read or add reopens the folder through openDiskCache, so close is not final.
            mDiskLruCache = null;
        }
    }

    /** Opens the disk cache if it is not open; the caller holds mDiskCacheLock. */
    private DiskLruCache openDiskCache() throws IOException {
        if (mDiskLruCache == null || mDiskLruCache.isClosed()) {
            mDiskLruCache = DiskLruCache.open(mParams.diskCacheDir, 1, 1, DISK_CACHE_SIZE);
        }
        return mDiskLruCache;
    }

    /** DiskLruCache takes only short keys of [a-z0-9_-], so a path is stored by its MD5 hash. */
    private static String hashKeyForDisk(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data.getBytes());
            // Signum 1 keeps the number positive, and %032x pads it back to 32 hex digits when the
            // digest starts with zero bytes.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // This fallback key is decimal digits with a possible leading minus, both allowed in
            // keys.
            return String.valueOf(data.hashCode());
        }
    }

    /** Where and how much to cache. */
    public static class ImageCacheParams {
        final File diskCacheDir;
        int memCacheSize = 5 * 1024;

        public ImageCacheParams(Context context, String uniqueName) {
            diskCacheDir = new File(context.getCacheDir(), uniqueName);
        }

        /** Gives the memory cache this share of the app's memory, in kilobytes. */
        public void setMemCacheSizePercent(float percent) {
            // For example, 0.1 of a 268,435,456-byte heap is 26,214.4, which rounds to 26214 KB.
            // It takes effect only if set before the ImageCache is made.
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    /** Keeps the memory cache while its activity is made again. */
    public static class RetainFragment extends Fragment {
        private ImageCache mImageCache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Once retained, the fragment and its mImageCache field survive the activity being
            // destroyed for a configuration change.
            setRetainInstance(true);
        }
    }
}
