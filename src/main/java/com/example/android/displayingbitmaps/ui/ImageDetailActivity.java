package com.example.android.displayingbitmaps.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.android.grafika.HackyViewPager;
import com.example.android.displayingbitmaps.util.ImageCache;
import com.example.android.displayingbitmaps.util.ImageLocal;
import com.jeyluta.timephotovideo.TimeStamp;
import com.jeyluta.timephotovideofree.R;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Full-screen pager over the album list of ImageGridFragment, each page showing its photo or video
 * frame with the capture time drawn in the time settings.
 */
public class ImageDetailActivity extends FragmentActivity {
    public static final String EXTRA_IMAGE = "extra_image";
    private static final String IMAGE_CACHE_DIR = "images";

    /** Capture times that replace the ones read from the files, by path. */
    public static Map<String, Date> g_editedTimes = new HashMap<>();

    // The stamp's other settings, copied to the video player; nothing sets them here.
    public static String s_customText = "";
    public static int s_textAlpha = 255;
    public static int s_textShadowAlpha = 255;
    public static int s_backgroundAlpha = 0;
    public static int s_backgroundColor = Color.BLACK;
    public static int _logoPosition = 0;
    public static int s_watermarkSize = 0;
    public static int g_logoAlpha = 255;
    public static Bitmap g_selectedLogoImageWithAlpha = null;

    private ImageLocal mImageFetcher;
    private TimeStamp mStamp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_detail_pager);
        // The time settings are changed only on the album screen, so they hold while this is shown.
        mStamp = TimeStamp.read(this);

        // Loads at the longer screen side, as ImageDetailActivity2 does.
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        final ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
        cacheParams.setMemCacheSizePercent(0.1f);
        mImageFetcher = new ImageLocal(this, Math.max(metrics.widthPixels, metrics.heightPixels));
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
        mImageFetcher.setImageFadeIn(false);

        final HackyViewPager pager = (HackyViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return ImageGridFragment.g_tmpList.size();
            }

            @Override
            public Fragment getItem(int position) {
                return ImageDetailFragment.newInstance(ImageGridFragment.g_tmpList.get(position));
            }
        });
        pager.setPageMargin((int) getResources().getDimension(R.dimen.horizontal_page_margin));
        pager.setCurrentItem(getIntent().getIntExtra(EXTRA_IMAGE, 0));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mImageFetcher.closeCache();
    }

    /** Called by the pages to load their pictures through the one fetcher. */
    public ImageLocal getImageFetcher() {
        return mImageFetcher;
    }

    /** The stamp in the time settings, read once for the pages and the video player. */
    public TimeStamp getTimeStamp() {
        return mStamp;
    }

    public int get_textSize() {
        return mStamp.textSize;
    }

    public int get_textFont() {
        return mStamp.textFont;
    }

    public int get_textColor() {
        return mStamp.textColor;
    }

    public int get_textPosition() {
        return mStamp.textPosition;
    }

    public String get_textFormat() {
        return mStamp.textFormat;
    }

    public int readTextEdgeMode(Context context) {
        return mStamp.textEdge;
    }
}
