/*
 * Shows a swipeable full-screen pager over the shared path list taken from
 * ImageGridFragment2.g_tmpList, one ImageDetailFragment2 page per path, with images decoded by one
 * ImageLocal fetcher that the pages reach through getImageFetcher. Page changes, menu creation and
 * deletions each rebuild the share intent for the current page through onShare. Deletion removes
 * MediaStore rows and the file before updating the list and pager. Whether the paid package is
 * installed, checked through isActive, decides in onCreate whether a banner ad is built, and in
 * onResume and onCreateOptionsMenu whether the ad and the upgrade item show. The upgrade item
 * opens a confirm dialog that leads to the store listing.
 */
package com.example.android.displayingbitmaps.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.grafika.HackyViewPager;
import com.example.android.displayingbitmaps.util.ImageCache;
import com.example.android.displayingbitmaps.util.ImageLocal;
import com.example.android.displayingbitmaps.util.Utils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.jeyluta.timephotovideo.Tools;
import com.jeyluta.timephotovideofree.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageDetailActivity2 extends FragmentActivity implements View.OnClickListener {
    /**
     * Intent extra key holding the index of the page to open first; when it is absent, -1 is read
     * and the pager stays at page 0.
     */
    public static final String EXTRA_IMAGE2 = "extra_image2";
    private static final String IMAGE_CACHE_DIR2 = "images2";
    /**
     * After onCreate this refers to the same list object as ImageGridFragment2.g_tmpList, so
     * removals in onDelete change that shared list too.
     */
    private ArrayList<String> imageUrls = new ArrayList<String>();
    private ImageLocal mImageFetcher;
    private ImagePagerAdapter mAdapter;
    private HackyViewPager mPager;

    private AdView mAdView = null;
    private FrameLayout adContainerView = null;
    /**
     * Kept from onCreateOptionsMenu so onResume can show or hide the upgrade item; it stays null
     * until the menu is first created.
     */
    private Menu menu = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_detail_pager);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The decode size is the longer screen side, so one bound fits either orientation; on a
        // 1080 by 2340 pixel screen max_w becomes 2340.
        int max_w = metrics.heightPixels;
        if (max_w <= metrics.widthPixels)
        {
            max_w = metrics.widthPixels;
        }

        ImageCache.ImageCacheParams cacheParams =
                new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR2);

        cacheParams.setMemCacheSizePercent(0.1f); // Set memory cache to %10 of app memory
        mImageFetcher = new ImageLocal(this, max_w);
        // The cache is attached through the fragment manager; flushCache in onPause and closeCache
        // in onDestroy act on it.
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
        mImageFetcher.setImageFadeIn(false);


        imageUrls = ImageGridFragment2.g_tmpList;
        // The page count is fixed here from the list size at creation and is not updated when the
        // list later shrinks.
        mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), imageUrls.size());
        mPager = (HackyViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        mPager.setPageMargin((int) getResources().getDimension(R.dimen.horizontal_page_margin));
        // Keeps two pages on each side of the current one alive, so nearby images stay decoded
        // while swiping.
        mPager.setOffscreenPageLimit(2);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) { }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Log.d("Gallery", "onPageSelected" + position);
                // Rebuilds the share intent so the share action targets the page now shown.
                onShare();
            }
        });

        mPager.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d("Gallery", "onFocusChange");
            }
        });

        // Enable some additional newer visibility and ActionBar features to
        // create a more immersive photo viewing experience
        if (Utils.hasHoneycomb()) {
            final ActionBar actionBar = getActionBar();
            // Hide title text and set home as up
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Set the current item based on the extra passed in to this activity
        final int extraCurrentItem = getIntent().getIntExtra(EXTRA_IMAGE2, -1);
        if (extraCurrentItem != -1) {
            mPager.setCurrentItem(extraCurrentItem);
        }

        // The banner is built only when the paid package is missing; otherwise mAdView stays null,
        // which onResume, onPause and onDestroy check before touching it.
        if (!isActive()) {
            adContainerView = findViewById(R.id.ad_view_container5);

            // Create an ad view.
            mAdView = new AdView(this);
            mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adContainerView.addView(mAdView);

            // Create an ad request.
            AdSize adSize = getAdSize();
            AdRequest adRequest = new AdRequest.Builder().build();

            mAdView.setAdSize(adSize);
            // The cast means the container's parent in the layout must be a RelativeLayout; the
            // container is then sized to the adaptive banner's pixel size.
            RelativeLayout.LayoutParams adParams = (RelativeLayout.LayoutParams) adContainerView.getLayoutParams();
            adParams.width = adSize.getWidthInPixels(this);
            adParams.height = adSize.getHeightInPixels(this);
            adContainerView.setLayoutParams(adParams);

            // Start loading the ad in the background.
            mAdView.loadAd(adRequest);
        }
    }

    /**
     * Converts the screen width from pixels to density-independent units, the unit the adaptive
     * banner size takes; for example, 1080 pixels at density 2.625 gives 411 after truncation.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Lets the fetcher run its work again after onPause told it to stop early.
        mImageFetcher.setExitTasksEarly(false);
        // The install state is checked on every resume, so installing or removing the paid package
        // while this screen is in the background takes effect on return.
        if (isActive()) {
            if (mAdView != null) {
                mAdView.setVisibility(View.GONE);
            }
            if (menu != null) {
                menu.findItem(R.id.action_upgrade).setVisible(false);
            }
        } else {
            // Ads section
            if (mAdView != null) {
                mAdView.setVisibility(View.VISIBLE);
            }
            if (menu != null) {
                menu.findItem(R.id.action_upgrade).setVisible(true);
            }

            if (mAdView != null) {
                mAdView.resume();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops pending fetch work early and writes the cache out while the activity is in the
        // background.
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mImageFetcher.closeCache();
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.action_delete2:
                onDelete();
                return true;
            case R.id.action_share2:
                onShare();
                return true;
            case R.id.action_upgrade:
                doUpgrade();
                return true;
            // The up button enabled in onCreate simply closes this screen.
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_about:
                // Shows the full path of the current item; does nothing past the list's end.
                if (imageUrls != null && imageUrls.size() > mPager.getCurrentItem()) {
                    int pagerPosition = mPager.getCurrentItem();
                    String bitmapName = imageUrls.get(pagerPosition);
                    new AlertDialog.Builder(ImageDetailActivity2.this, AlertDialog.THEME_HOLO_LIGHT)
                            .setTitle("File path")
                            .setMessage(bitmapName)
                            .setNegativeButton(getString(R.string.ok), null).show();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The main adapter that backs the ViewPager. A subclass of {@link FragmentStatePagerAdapter}
     * was chosen because the {@link ViewPager} will contain only a few {@link ImageDetailFragment2}
     * instances. This is important since each {@link ImageDetailFragment2} instance will keep a
     * reference to its bitmap which can quickly consume memory.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        private final int mSize;

        public ImagePagerAdapter(FragmentManager fm, int size) {
            super(fm);
            mSize = size;
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions at or past the list's end get a page with an empty path instead of an
            // out-of-range read, since the count is fixed at creation while onDelete can shrink
            // the list.
            if (position > imageUrls.size() - 1) {
                return ImageDetailFragment2.newInstance("");
            }
            return ImageDetailFragment2.newInstance(imageUrls.get(position));
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes notifyDataSetChanged drop and rebuild every live page,
            // so after a delete the pages show the shifted list rather than the removed path.
            return POSITION_NONE;
        }
    }

    public void doUpgrade() {
        try {
            // bUpgradeDlgShow blocks a second dialog while one is open; the dismiss listener
            // clears it, and dismissal happens for both buttons as well as for the back key.
            if (bUpgradeDlgShow) return;
            bUpgradeDlgShow = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.askupgrade);
            builder.setTitle(R.string.upgrade);
            builder.setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            onMenuUpgrade();
                        }
                    }
            );
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
            );
            AlertDialog dlg = builder.create();
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    bUpgradeDlgShow = false;
                }
            });
            dlg.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Asks the package manager which activities handle a market details link for the paid package,
     * and launches the store app's activity directly when it is among them; with no such match the
     * same listing is opened as a web link through a plain view intent.
     */
    private void onMenuUpgrade() {
        boolean bFoundMarket = false;
        String PRO_PACKAGE = "com.jeyluta.timephotovideo";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PRO_PACKAGE));
        final PackageManager pm = getPackageManager();
        final List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
        for (final ResolveInfo info : matches) {
            if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                final ActivityInfo activity = info.activityInfo;
                final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                // Starts the store in a new task, reset if that task already exists, so its screen
                // is not stacked inside this app's task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.setComponent(name);
                startActivity(intent);
                bFoundMarket = true;
                break;
            }
        }
        if (!bFoundMarket) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + PRO_PACKAGE)));
        }
    }

    /**
     * The package counts as installed exactly when getPackageInfo returns without
     * NameNotFoundException; the fetched activity list is not used.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * True while the upgrade dialog is on screen.
     */
    boolean bUpgradeDlgShow = false;
    public boolean isActive() {
        return appInstalledOrNot("com.jeyluta.timephotovideo");
    }

    /**
     * Called by the ViewPager child fragments to load images via the one ImageFetcher
     */
    public ImageLocal getImageFetcher() {
        return mImageFetcher;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;

        getMenuInflater().inflate(R.menu.gallery_activity_actions2, menu);

        // Locate MenuItem with ShareActionProvider
        MenuItem item = menu.findItem(R.id.action_share2);

        // Fetch and store ShareActionProvider
        mShareActionProvider = (ShareActionProvider) item.getActionProvider();

        // Called here because the share provider exists only once the menu is inflated; earlier
        // onShare calls from page changes found it null and set nothing.
        onShare();

        if (isActive()) {
            menu.findItem(R.id.action_upgrade).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }
    // Call to update the share intent
    private void setShareIntent(Intent shareIntent) {
        // Until onCreateOptionsMenu has fetched the provider, calls here do nothing.
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }
    private ShareActionProvider mShareActionProvider;

	private void onShare()
	{
		// A null list, or a page past its end, clears the share intent.
		if (imageUrls==null || imageUrls.size()<=mPager.getCurrentItem()) 
		{
	        setShareIntent(null);
			return;
		}
		int pagerPosition = mPager.getCurrentItem();
		String bitmapName = imageUrls.get(pagerPosition);
		// Only a lowercase .mp4 suffix is shared as video/mp4; every other path, including .MP4,
		// is shared as image/jpg.
		if (bitmapName.endsWith(".mp4")) {
            try {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // The path is first converted with FilePathToUriOld; if that throws, the catch
                // branch builds the same intent with FilePathToUriNew, and an exception there
                // propagates to the caller.
                Uri uri = Tools.FilePathToUriOld(this, bitmapName);
                shareIntent.setType("video/mp4");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                setShareIntent(shareIntent);
            } catch (Exception ex) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                Uri uri = Tools.FilePathToUriNew(this, bitmapName);
                shareIntent.setType("video/mp4");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                setShareIntent(shareIntent);
            }
        } else {
            try {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                Uri uri = Tools.FilePathToUriOld(this, bitmapName);
                shareIntent.setType("image/jpg");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                setShareIntent(shareIntent);
            } catch (Exception ex) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                Uri uri = Tools.FilePathToUriNew(this, bitmapName);
                shareIntent.setType("image/jpg");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                setShareIntent(shareIntent);
            }
        }

	}
	
	/**
	 * Asks for confirmation, then deletes the current page's path from the media index and from
	 * disk, removes it from the list, and refreshes the pager and share intent.
	 */
	private void onDelete()
	{
        try {
            if (imageUrls == null || imageUrls.size() <= mPager.getCurrentItem()) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(ImageDetailActivity2.this, AlertDialog.THEME_HOLO_LIGHT);
            builder.setMessage(R.string.askdelete);
            builder.setTitle("");
            builder.setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // The index is read again when yes is pressed, not when the dialog
                            // opened.
                            int currentItem = mPager.getCurrentItem();
                            try {
                                final String[] selArgs = { imageUrls.get(currentItem) };
                                ContentResolver cr = getContentResolver();

                                // Each of the four deletes removes index rows whose stored path
                                // equals the file path, across the image and video tables on
                                // external and internal storage; a table with no match deletes
                                // nothing.
                                cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA+" = ?", selArgs);
                                cr.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA+" = ?", selArgs);
                                cr.delete(MediaStore.Images.Media.INTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA+" = ?", selArgs);
                                cr.delete(MediaStore.Video.Media.INTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA+" = ?", selArgs);

                                File delFile = new File(imageUrls.get(currentItem));
                                delFile.delete();
                            } catch (Exception ex) {
                                // The item stays listed, so a failed delete isn't shown as done.
                                return;
                            }

                            imageUrls.remove(currentItem);

                            mAdapter.notifyDataSetChanged();
                            // When the last page was deleted, the index now points one past the
                            // end, so the pager moves back to the new last page; for example, with
                            // 5 paths and page 4 deleted, 4 remain and the pager goes to page 3.
                            // An emptied list leaves the pager where it is.
                            if (currentItem > imageUrls.size()-1 && imageUrls.size() > 0) {
                                mPager.setCurrentItem(imageUrls.size()-1);
                            }

                            // Refreshes sharing for whichever path now sits at the current page,
                            // or clears it once the current page lies past the list.
                            onShare();
                        }
                    }
            );
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }
            );
            AlertDialog dlg = builder.create();
            dlg.show();
        } catch (Exception ex) {

        }
	}

    @Override
    public void onClick(View v) {
        // Toggles the low-profile flag: a tap dims the system bars when they are normal and
        // restores them when they are dimmed.
        final int vis = mPager.getSystemUiVisibility();
        if ((vis & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
            mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }
}
