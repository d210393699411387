/*
 * Shows the photos and videos directly inside MainTabActivity.DIRECTORY as a grid of square
 * thumbnails, newest first, and lets the user multi-select them to share or delete. refreshData
 * scans the folder on a background thread into dataList. ImageAdapter serves that list after a
 * leading row of spacer cells, one per column, and reports no items until the layout listener has
 * worked out the column count. Thumbnails go through ImageLocal, whose pause, exit, flush and
 * close calls follow the fragment lifecycle. The modal choice callback rebuilds the share intent
 * on every check change and starts batch delete; both depend on item ids being dataList indices. A
 * banner ad and an upgrade menu item are shown only while isActive finds its package absent, and
 * SharedPreferences keeps a one-time cache-clear flag and cached video durations.
 */
package com.example.android.displayingbitmaps.ui;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.android.displayingbitmaps.util.ImageCache;
import com.example.android.displayingbitmaps.util.ImageLocal;
import com.example.android.displayingbitmaps.util.Utils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.jeyluta.timephotovideo.MainTabActivity;
import com.jeyluta.timephotovideo.Tools;
import com.jeyluta.timephotovideofree.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Grid of the images and videos found in the app's folder. Thumbnails are loaded
 * asynchronously through ImageLocal with an ImageCache. Items can be multi-selected
 * to share or delete them.
 */
public class ImageGridFragment2 extends Fragment implements AdapterView.OnItemClickListener {
    private static final String TAG = "ImageGridFragment2";
    /**
     * Subfolder name handed to ImageCacheParams for the thumbnail cache.
     */
    private static final String IMAGE_CACHE_DIR = "thumbs";

    private ImageAdapter mAdapter;
    private ImageLocal mImageFetcher;
    /**
     * Target thumbnail edge in pixels, used for the fetcher's first decode size and for the
     * column-count division in the layout listener.
     */
    private int mImageThumbSize;
    private int mImageThumbSpacing;

    /**
     * Created in onCreateView and registered as the grid's multi-choice listener; it owns the
     * action mode's custom bar and menu.
     */
    ModeCallback mCallback;
    GridView mGridView;
    /**
     * Captured in onCreateOptionsMenu so onResume can toggle the upgrade item later; it stays null
     * until the menu has been created.
     */
    private Menu mMenu = null;
    /**
     * Set each time the action mode's menu is built; onShare writes intents into it, and
     * setShareIntent ignores calls while it is still null.
     */
    private ShareActionProvider mShareActionProvider;


    /**
     * Media file paths, newest first. refreshData refills this same object in place and batch
     * delete removes entries from it, so the adapter and g_tmpList see every change.
     */
    private ArrayList<String> dataList = new ArrayList();
    /**
     * Hand-off to the detail activity. onItemClick assigns the dataList reference itself, not a
     * copy, so later refreshes or deletes also change what the detail screen reads.
     */
    public static ArrayList<String> g_tmpList = new ArrayList();

    /**
     * Stays null when isActive was true at view creation, which is why every later use checks for
     * null.
     */
    private AdView mAdView = null;
    private FrameLayout adContainerView = null;
    /**
     * Empty constructor
     */
    public ImageGridFragment2() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);


        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size2);
        mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);

        {
            // Built before any view exists so onCreateView can attach it straight away; it reports
            // zero items until setNumColumns is called.
            mAdapter = new ImageAdapter(getActivity());

            ImageCache.ImageCacheParams cacheParams =
                    new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);
            cacheParams.setMemCacheSizePercent(0.1f); // Set memory cache to 10% of app memory

            // The ImageLocal takes care of loading images into our ImageView children asynchronously
            mImageFetcher = new ImageLocal(getActivity(), mImageThumbSize);
            mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);

        }


        // A missing flag reads as 0, i.e. false, so only the first creation clears the thumbnail
        // cache. The flag is stored before the clear, and every later creation skips it.
        if (readClearCacheRun() == false) {
            saveClearCacheRun(true);
            mImageFetcher.clearCache();
        }


    }


    /**
     * A null intent is passed here when nothing is checked.
     */
    private void setShareIntent(Intent shareIntent) {
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }

    private void onShare() {
        long[] selectedItems = mGridView.getCheckedItemIds();
        // getCheckedItemIds is empty when nothing is checked, so the provider is cleared and
        // selectData.get(0) below is never reached with an empty list.
        if (selectedItems.length == 0) {
            setShareIntent(null);
            // while no items are selected..
            return;

        }

        List<String> selectData = new ArrayList<String>();
        for (long item : selectedItems) {
            selectData.add(dataList.get((int) item));
        }
        // If building any Uri throws, the catch rebuilds the same intents with FilePathToUriNew in
        // place of FilePathToUriOld.
        try {
            if (selectData.size() > 1) {
                Intent multipleIntent = new Intent();
                multipleIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                ArrayList<Uri> attachments = new ArrayList<Uri>();
                for (String path : selectData) {
                    Uri uri = Tools.FilePathToUriOld(getActivity(), path);
                    attachments.add(uri);
                }
                // A mixed selection of images and videos needs the wildcard type, so receivers
                // that accept either kind are offered.
                multipleIntent.setType("*/*");
                multipleIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
                setShareIntent(multipleIntent);
            } else {
                String path = selectData.get(0);
                if (path.endsWith(".mp4")) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    Uri uri = Tools.FilePathToUriOld(getActivity(), path);
                    shareIntent.setType("video/mp4");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    setShareIntent(shareIntent);
                } else {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    Uri uri = Tools.FilePathToUriOld(getActivity(), path);
                    shareIntent.setType("image/jpg");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    setShareIntent(shareIntent);
                }
            }
        } catch (Exception e) {
            if (selectData.size() > 1) {
                Intent multipleIntent = new Intent();
                multipleIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                ArrayList<Uri> attachments = new ArrayList<Uri>();
                for (String path : selectData) {
                    Uri uri = Tools.FilePathToUriNew(getActivity(), path);
                    attachments.add(uri);
                }
                multipleIntent.setType("*/*");
                multipleIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
                setShareIntent(multipleIntent);
            } else {
                String path = selectData.get(0);
                if (path.endsWith(".mp4")) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    Uri uri = Tools.FilePathToUriNew(getActivity(), path);
                    shareIntent.setType("video/mp4");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    setShareIntent(shareIntent);
                } else {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    Uri uri = Tools.FilePathToUriNew(getActivity(), path);
                    shareIntent.setType("image/jpg");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    setShareIntent(shareIntent);
                }
            }
        }
    }

    /**
     * The checked ids are read only when Yes is pressed, so any selection change made while the
     * dialog is open is what gets deleted.
     */
    private void onBatchDelete() {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
            alertDialog.setMessage(R.string.askdelete);
            alertDialog.setTitle("");
            alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {


                // Runs on the UI thread, so the deletes and the list and adapter updates happen
                // together before the grid is redrawn.
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();


                    // Ids are turned into paths before anything is removed; removing from dataList
                    // while indexing by id would shift later indices and hit the wrong files.
                    long[] selectedItems = mGridView.getCheckedItemIds();
                    List<String> selectData = new ArrayList<String>();
                    for (long item : selectedItems) {
                        selectData.add(dataList.get((int) item));
                    }
                    for (String filename : selectData) {

                        // The try is per file, so a failure on one path skips only that path and
                        // the loop goes on.
                        try {
                            // The path is matched against the DATA column in all four tables
                            // (images and video, external and internal), because the file's type
                            // and volume aren't known here; a table without a matching row just
                            // deletes nothing.
                            String where = MediaStore.Images.Media.DATA + "=?";
                            String[] params = new String[]{filename};

                            getActivity().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, params);
                            getActivity().getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, where, params);
                            getActivity().getContentResolver().delete(MediaStore.Images.Media.INTERNAL_CONTENT_URI, where, params);
                            getActivity().getContentResolver().delete(MediaStore.Video.Media.INTERNAL_CONTENT_URI, where, params);

                            File file = new File(filename);
                            file.delete();
                            // Removes by value, so the first entry equal to this path is dropped
                            // regardless of its index.
                            dataList.remove(filename);
                        } catch (Exception e) {
                        }
                    }
                    // Remaining items shift down, which changes their ids (their list indices).
                    // The old checked ids would then point at other files, so the choices are
                    // cleared. A file whose delete failed stays listed.

                    mGridView.clearChoices();// reset the selection
                    mAdapter.notifyDataSetChanged();

                }
            });
            alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // Any failure while building or showing the dialog is swallowed, and nothing is
            // deleted in that case.
            alertDialog.create().show();

        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment manager adds the returned view to
        // the container itself.
        final View v = inflater.inflate(R.layout.image_grid_fragment2, container, false);

        mCallback=new ModeCallback();
        mGridView = ((GridView) v.findViewById(R.id.gridView));

        // In modal multiple mode a long press starts the action mode run by mCallback, and while
        // that mode is active taps toggle checks instead of reaching onItemClick.
        mGridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        mGridView.setMultiChoiceModeListener(mCallback);

        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);

        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Pause fetcher to ensure smoother scrolling when flinging
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    // Before Honeycomb pause image loading on scroll to help with performance
                    if (!Utils.hasHoneycomb()) {
                        mImageFetcher.setPauseWork(true);
                    }
                } else {
                    // Any state other than a fling clears the pause, so a pause set during a fling
                    // never outlives it; on Honeycomb and later this listener never pauses at all.
                    mImageFetcher.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

        // This listener is used to get the final width of the GridView and then calculate the
        // number of columns and the width of each column. The column width is used to set the
        // height of each view so we get square thumbnails.
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Runs on every layout pass until the column count is known. Both operands
                        // are int, so the division truncates before Math.floor; for example, width
                        // 1080 with size 300 and spacing 10 gives 1080 / 310 = 3 columns and a
                        // column width of 1080 / 3 - 10 = 350.
                        if (mAdapter.getNumColumns() == 0) {
                            final int numColumns = (int) Math.floor(
                                    mGridView.getWidth() / (mImageThumbSize + mImageThumbSpacing));
                            // Early passes can report a width of 0, which gives 0 columns; the
                            // listener then stays attached and tries again on the next layout.
                            if (numColumns > 0) {
                                final int columnWidth =
                                        (mGridView.getWidth() / numColumns) - mImageThumbSpacing;
                                // Setting the column count first makes getCount non-zero.
                                // setItemHeight's notifyDataSetChanged, which runs when the height
                                // actually changes, then makes the grid show the spacer row and
                                // the items.
                                mAdapter.setNumColumns(numColumns);
                                mAdapter.setItemHeight(columnWidth);

                                // removeOnGlobalLayoutListener exists only from API 16; older
                                // releases have the same call under the deprecated name.
                                if (Utils.hasJellyBean()) {
                                    mGridView.getViewTreeObserver()
                                            .removeOnGlobalLayoutListener(this);
                                } else {
                                    mGridView.getViewTreeObserver()
                                            .removeGlobalOnLayoutListener(this);
                                }
                            }
                        }
                    }
                });

        // The ad view is built only when isActive is false at this point; later, onResume only
        // hides or shows it and never creates it.
        if (isActive() == false) {
            // Gets the container that holds the banner ad.
            adContainerView = v.findViewById(R.id.ad_view_container3);

            // Step 1 - Create an AdView and set the ad unit ID on it.
            mAdView = new AdView(getActivity());
            mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adContainerView.addView(mAdView);

            // Step 2 - Determine the screen width (less decorations) to use for the ad width.
            AdSize adSize = getAdSize();

            // Step 3 - Create an ad request and no extra parameters.
            AdRequest adRequest = new AdRequest.Builder().build();

            // Step 4 - Set the adaptive ad size on the ad view.
            mAdView.setAdSize(adSize);

            // The cast requires the ad container's parent in the layout to be a RelativeLayout.
            // The container is sized to the adaptive banner's exact pixel size.
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) adContainerView.getLayoutParams();
            params.width = adSize.getWidthInPixels(getActivity());
            params.height = adSize.getHeightInPixels(getActivity());
            adContainerView.setLayoutParams(params);

            mAdView.loadAd(adRequest);
        }


        return v;
    }

    /**
     * The adaptive banner API takes a width in dp, so the screen width in pixels is divided by the
     * density; for example, 1080 px at density 2.75 gives 392.7, truncated to 392.
     */
    private AdSize getAdSize() {
        // Step 2 - Determine the screen width (less decorations) to use for the ad width.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Step 3 - Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getActivity(), adWidth);
    }


    @Override
    public void onResume() {
        super.onResume();

        // The rescan is asynchronous, so the notify a few lines down still draws the old list; the
        // fresh list arrives later in refreshData's onPostExecute.
        refreshData();

        // Undoes the early-exit flag set in onPause, so loads queued after resuming run to
        // completion.
        mImageFetcher.setExitTasksEarly(false);

        mAdapter.notifyDataSetChanged();



        // isActive is checked again on every resume, so installing or removing its package while
        // the app is in the background changes the ad and the upgrade item on return.
        if (isActive())
        {
            if (mAdView != null)
                mAdView.setVisibility(View.GONE);

            // On the first resume the menu may not exist yet; onCreateOptionsMenu then applies the
            // same hiding itself.
            if (mMenu != null)
                mMenu.findItem(R.id.action_upgrade).setVisible(false);
        }
        else
        {
            if (mAdView != null)
                mAdView.setVisibility(View.VISIBLE);

            if (mMenu != null)
                mMenu.findItem(R.id.action_upgrade).setVisible(true);

            if (mAdView != null)
                mAdView.resume();
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // Clears any scroll pause before exiting, so no loader stays blocked waiting for a resume.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        // Flushed on every pause, so cached thumbnails are pushed out even if the process is
        // killed while in the background.
        mImageFetcher.flushCache();

        if (mAdView != null)
            mAdView.pause();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Runs after the views are gone; the fetcher isn't used again once its cache is closed.
        mImageFetcher.closeCache();
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    /**
     * The id is the dataList index from getItemId, passed as an int extra, and g_tmpList is
     * pointed at the same list so the detail activity can resolve that index.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        final Intent i = new Intent(getActivity(), ImageDetailActivity2.class);
        i.putExtra(ImageDetailActivity2.EXTRA_IMAGE2, (int) id);
        g_tmpList = dataList;
        // The scale-up animation grows from the tapped cell's bounds and is used only on API 16
        // and later; older releases start the activity without options.
        if (Utils.hasJellyBean()) {
            ActivityOptions options =
                    ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
            getActivity().startActivity(i, options.toBundle());
        } else {
            startActivity(i);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        mMenu = menu;
        inflater.inflate(R.menu.main_menu2, menu);

        // Handles a menu built after onResume has already run; onResume covers the opposite order.
        if (isActive())
        {
            MenuItem mid = menu.findItem(R.id.action_upgrade);
            mid.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Shows the scanned folder path in a dialog with only a dismiss button.
            case R.id.action_about:

                new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                        .setTitle("Folder path")
                        .setMessage(MainTabActivity.DIRECTORY)
                        .setNegativeButton(getString(R.string.ok), null)
                        .show();
                return true;
            case R.id.action_upgrade:
                doUpgrade();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The main adapter that backs the GridView. The number of columns in the GridView is used
     * to create a top row of empty views before the real items.
     */
    private class ImageAdapter extends BaseAdapter {

        /**
         * Kept for inflating cells and querying the ContentResolver; it is the activity passed in
         * from onCreate.
         */
        private final Context mContext;
        private int mItemHeight = 0;
        /**
         * Stays 0 until the layout listener sets it, and getCount reports no items while it is 0.
         * Once set, it is both the spacer-row length and the offset from grid position to dataList
         * index.
         */
        private int mNumColumns = 0;
        private GridView.LayoutParams mImageViewLayoutParams;
        private int mActionBarHeight = 0;


        public ImageAdapter(Context context) {
            super();
            mContext = context;
            // Starts as MATCH_PARENT in both directions; setItemHeight replaces it with one whose
            // height is the computed column width.
            mImageViewLayoutParams = new GridView.LayoutParams(
                    GridView.LayoutParams.MATCH_PARENT, GridView.LayoutParams.MATCH_PARENT);


            TypedValue tv = new TypedValue();
            context.getTheme().resolveAttribute(
                    android.R.attr.actionBarSize, tv, true);


        }

        /**
         * Example: 10 files and 3 columns give 13 positions, where 0 to 2 are spacers and 3 to 12
         * map to dataList 0 to 9.
         */
        @Override
        public int getCount() {
            // If columns have yet to be determined, return no items
            if (getNumColumns() == 0) {
                return 0;
            }

            // Size + number of columns for top empty row
            return dataList.size() + mNumColumns;
        }

        @Override
        public Object getItem(int position) {
            // Spacer positions have no backing item and return null; position 3 with 3 columns
            // returns dataList.get(0).
            return position < mNumColumns ?
                    null : dataList.get(position - mNumColumns);
        }

        @Override
        public long getItemId(int position) {
            // Real items get their dataList index, which onShare, onBatchDelete and onItemClick
            // use to look up paths.
            return position < mNumColumns ? 0 : position - mNumColumns;
        }

        @Override
        public int getViewTypeCount() {
            // Two types of views, the normal ImageView and the top row of empty views
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 marks spacers, so the grid recycles spacer views only into spacer slots and
            // inflated item views only into item slots.
            return (position < mNumColumns) ? 1 : 0;
        }

        @Override
        public boolean hasStableIds() {
            // The grid fills getCheckedItemIds only for adapters with stable ids; with false,
            // onShare and onBatchDelete would always see an empty selection.
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            // First check if this is the top row
            if (position < mNumColumns) {
                if (convertView == null) {
                    convertView = new View(mContext);
                }
                // Set empty view with height of ActionBar
                convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mActionBarHeight));
                return convertView;
            }

            // Now handle the main ImageView thumbnails
            final ImageView imageView;
            final TextView itemText;
            if (convertView == null) { // if it's not recycled, instantiate and initialize
                // Inflated with a null parent, so its layout params come only from the
                // setLayoutParams call below.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.image_grid_video, null);
            }


            imageView = (ImageView) convertView.findViewById(R.id.ItemImage);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            convertView.setLayoutParams(mImageViewLayoutParams);

            itemText = (TextView) convertView.findViewById(R.id.ItemText);


            // Only a path ending in lowercase ".mp4" gets a duration label.
            if (dataList.get(position - mNumColumns).endsWith(".mp4")) {
                itemText.setVisibility(View.VISIBLE);

                Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                String[] projection = {MediaStore.Video.Media.DURATION};
                String[] selectionArgs = {
                        dataList.get(position - mNumColumns)
                };
                // The formatted length is cached in the preferences under the file path
                String durationStr = readVideoLength(dataList.get(position - mNumColumns));

                // readVideoLength returns "" for a path with no stored value, so a missing or
                // empty entry both lead to the MediaStore lookup.
                if (durationStr == null || durationStr.length() == 0) {

                    // Looks up the row whose DATA equals this path and reads only its duration
                    // column.
                    Cursor cursor = mContext.getContentResolver().query(videoUri,
                            projection, MediaStore.Video.Media.DATA + "=?", selectionArgs, null);
                    if (cursor != null) {
                        boolean indexed = cursor.moveToFirst();


                        long durationIntValue = 0;
                        try {
                            // A missing row or column lands here; "0:00:00" is then shown, and
                            // cached only when the row was found.
                            durationIntValue = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)) / 1000;
                        } catch (Exception e) {
                            durationIntValue = 0;
                        }
                        cursor.close();
                        // Splits whole seconds into hours, minutes and seconds; for example, a
                        // DURATION of 3725000 ms is 3725 s and formats as "1:02:05".
                        String totalTime = String.format("%d:%02d:%02d", durationIntValue / 3600, (durationIntValue % 3600) / 60, (durationIntValue % 60));
                        if (indexed) {
                            saveVideoLength(dataList.get(position - mNumColumns), totalTime);
                        }

                        durationStr = totalTime;
                        itemText.setText(durationStr);

                    }
                } else {
                    itemText.setText(durationStr);
                }

            } else {
                // INVISIBLE rather than GONE keeps the cell's layout the same for images and
                // videos.
                itemText.setVisibility(View.INVISIBLE);
            }
            // Check the height matches our calculated column width
            if (convertView.getLayoutParams().height != mItemHeight) {
                convertView.setLayoutParams(mImageViewLayoutParams);
            }


            // Called on every bind, recycled views included, so the fetcher is always given the
            // path that now belongs to this ImageView.
            mImageFetcher.loadImage(dataList.get(position - mNumColumns), imageView);

            return convertView;
        }

        /**
         * Sets the item height. Useful for when we know the column width so the height can be set
         * to match.
         *
         * @param height the new item height
         */
        public void setItemHeight(int height) {
            // The early return skips the redraw and the fetcher resize when the height has not
            // changed.
            if (height == mItemHeight) {
                return;
            }
            mItemHeight = height;
            mImageViewLayoutParams =
                    new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, mItemHeight);
            // Resizes the fetcher's decode target so that thumbnails are decoded at the cell's new
            // edge length.
            mImageFetcher.setImageSize(height);
            notifyDataSetChanged();
        }

        /**
         * Does not notify on its own; the layout listener relies on the setItemHeight call that
         * follows to refresh the grid.
         */
        public void setNumColumns(int numColumns) {
            mNumColumns = numColumns;
        }

        public int getNumColumns() {
            return mNumColumns;
        }
    }

    /**
     * Reads lastModified once, when the pair is built, so sorting hits the disk once per file
     * instead of once per comparison.
     */
    class Pair implements Comparable<Pair> {
        public final long lastModified;
        public final File file;

        public Pair(File file) {
            this.file = file;
            lastModified = file.lastModified();
        }

        @Override
        public int compareTo(Pair o) {
            long u = o.lastModified;
            // Compares instead of subtracting, because casting a long difference to int could
            // overflow and flip the sign; the order is ascending by modification time.
            return lastModified < u ? -1 : lastModified == u ? 0 : 1;
        }
    }


    /**
     * Lists the non-hidden subdirectories of external storage plus the given path, with any
     * directory named "Camera" (in any case) moved to the front.
     */
    private ArrayList<String> listAlldir(File file)
    {
        ArrayList<String> directoryfileName = new ArrayList<String>();

        File root = new File(Environment.getExternalStorageDirectory() + file.getPath());

        if (root.isDirectory() == false)
        {
            return directoryfileName;
        }

        File[] list = root.listFiles();

        for (int i = 0; i < list.length; i++)
        {
            // A name starting with "." counts as hidden and is skipped.
            if (list[i].getName().substring(0, 1).equals(".") == true)
            {
                continue;
            }

            File directorychild = new File(list[i].getPath());
            if (directorychild.isDirectory() == true)

            {

                if (directorychild.getName().equalsIgnoreCase("Camera")) {

                    // Inserting at index 0 places the Camera folder ahead of every other
                    // directory.
                    directoryfileName.add(0, list[i].getPath());
                }
                else {

                    directoryfileName.add(list[i].getPath());
                }
            }
        }

        return directoryfileName;
    }

    /**
     * Not recursive: only direct children of file are checked. Matching paths are added to
     * dataList2, and the same list object is returned.
     */
    private ArrayList<String> listAllfile(File file, ArrayList<String> dataList2)
    {
        if (file == null || file.exists() == false)
            return dataList2;

        File[] list = file.listFiles();

        // listFiles returns null when the path isn't a directory or can't be read; both cases, and
        // an empty folder, leave dataList2 unchanged.
        if (list == null || list.length == 0)
            return dataList2;

        // convert to array of pairs
        Pair pairs[] = new Pair[list.length];
        for(int i = 0; i < list.length; i++){
            // read disk
            pairs[i] = new Pair(list[i]);
        }

        // Ascending order here, combined with inserting each match at index 0 below, yields newest
        // first; for example, times 1, 3, 2 sort to 1, 2, 3 and end up as 3, 2, 1.
        Arrays.sort(pairs); // sort using the last modified time

        // inserting at the front puts the newest files first
        for (int i = 0; i < list.length; i++)
        {
            File directorychild = pairs[i].file;
            String path = directorychild.getPath();

            {
                // The suffix test is case-sensitive and accepts only these exact spellings, so a
                // name ending in ".Jpg" is left out.
                if (path.endsWith(".jpg") == true || path.endsWith(".png") == true || path.endsWith(".jpeg") == true
                        || path.endsWith(".JPG") == true || path.endsWith(".PNG") == true || path.endsWith(".JPEG") == true
                        || path.endsWith(".mp4") == true || path.endsWith(".MP4") == true
                )
                    dataList2.add(0, path);
            }
        }

        return dataList2;
    }

    /**
     * The folder scan runs on the AsyncTask worker thread, and onPostExecute swaps the results in
     * on the UI thread. Each resume starts a new task, and each task replaces the whole list, so
     * the last one to finish decides the contents.
     */
    private void refreshData()
    {
        new AsyncTask<Void, Void, ArrayList<String>>() {

            @Override
            protected void onPreExecute() {

                super.onPreExecute();
            }

            @Override
            protected ArrayList<String> doInBackground(Void... voids) {
                ArrayList<String> dataList2 = new ArrayList<>();
                // listAllfile fills dataList2 in place; its return value is the same list, so it
                // isn't needed here.
                listAllfile(new File(MainTabActivity.DIRECTORY), dataList2);
                return dataList2;
            }

            @Override
            protected void onPostExecute(ArrayList<String> mediaFiles) {

                if (ImageGridFragment2.this == null)
                    return;
                // Clearing and refilling keeps the same list object, so g_tmpList, which may point
                // at it, sees the new contents too.
                dataList.clear();
                dataList.addAll(mediaFiles);

                mAdapter.notifyDataSetChanged();

            }
        }.execute();
    }

    /**
     * bUpgradeDlgShow keeps a second tap from stacking another dialog; the dismiss listener resets
     * it, and dismiss fires for both buttons and for a back-press cancel.
     */
    public void doUpgrade()
    {
        try
        {
            if (bUpgradeDlgShow)
                return;
            bUpgradeDlgShow = true;
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setMessage(R.string.askupgrade);
            alertDialog.setTitle(R.string.upgrade);
            alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    onMenuUpgrade();
                }
            });
            alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = alertDialog.create();
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    bUpgradeDlgShow = false;
                }
            });
            alert.show();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * True while an upgrade dialog is on screen; only doUpgrade and its dismiss listener change
     * it.
     */
    boolean bUpgradeDlgShow = false;
    /**
     * Lists every activity that can open the market: URI and launches the one from the Play Store
     * package explicitly, so no chooser is shown. When no such activity is found, the store web
     * page is opened instead.
     */
    private void onMenuUpgrade()
    {

        boolean bFoundMarket = false;
        final String MARKET_APP_URI = "market://details?id=com.jeyluta.timephotovideo";
        /*
         * Try to launch the Play Store app with the app's details page
         */
        Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse(MARKET_APP_URI));



        // Iterate through all the apps that can handle market: intents
        PackageManager packageManager = getActivity().getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(goToMarket, 0);

        for (ResolveInfo resInfo : list) {
            String packageName = resInfo.activityInfo.applicationInfo.packageName;
            if (packageName.equals("com.android.vending")) {
                ComponentName name = new ComponentName(resInfo.activityInfo.applicationInfo.packageName,
                        resInfo.activityInfo.name);

                // NEW_TASK with RESET_TASK_IF_NEEDED opens the store in its own task rather than
                // on top of this app's back stack.
                goToMarket.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                goToMarket.setComponent(name);

                startActivity(goToMarket);

                bFoundMarket = true;

                break;
            }
        }




        if (!bFoundMarket)
        {
            // Fall back to the store web page
            goToMarket = new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("https://play.google.com/store/apps/details?id=com.jeyluta.timephotovideo"));
            startActivity(goToMarket);
        }
    }
    /**
     * getPackageInfo throws NameNotFoundException for a package that isn't installed, and that
     * exception is the only thing the result depends on.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = getActivity().getPackageManager();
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
     * True exactly when that package is installed. It is called on view creation, on each resume
     * and when the menu is built, and each call is a new PackageManager lookup.
     */
    public boolean isActive()
    {
        if (appInstalledOrNot("com.jeyluta.timephotovideo")) {

            return true;

        } else {

            return false;
        }
    }

    /**
     * Uses the same preference file as the video durations; those are keyed by file path, which
     * never equals "ClearCacheRun". commit writes synchronously before returning.
     */
    private void saveClearCacheRun(boolean bClear) {
        SharedPreferences settings = getActivity().getSharedPreferences("prefNameIGF", Context.MODE_PRIVATE); // 0 - for private mode
        SharedPreferences.Editor editor = settings.edit();

        if (bClear == true)
        {
            editor.putInt("ClearCacheRun", 1);
        }
        else
        {
            editor.putInt("ClearCacheRun", 0);
        }
        editor.commit();
    }

    private boolean readClearCacheRun() {
        SharedPreferences pre = getActivity().getSharedPreferences("prefNameIGF", Context.MODE_PRIVATE);
        // An absent key reads as 0, so a fresh install reports false.
        int res = pre.getInt("ClearCacheRun", 0);
        if (res != 0)
            return true;
        else
            return false;
    }

    /**
     * The key is the file's full path and the value is the formatted duration text; commit writes
     * synchronously on the calling (UI) thread.
     */
    private void saveVideoLength(String key, String length) {
        SharedPreferences settings = getActivity().getSharedPreferences("prefNameIGF", Context.MODE_PRIVATE); // 0 - for private mode
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, length);
        editor.commit();
    }
    private String readVideoLength(String key) {
        SharedPreferences pre = getActivity().getSharedPreferences("prefNameIGF", Context.MODE_PRIVATE);
        // Returns "" when nothing is stored for this path, which getView treats as "not cached
        // yet".
        String res = pre.getString(key, "");
        return res;
    }




    /**
     * The custom bar view is inflated once and reused by every later action mode, along with its
     * count label.
     */
    private class ModeCallback implements GridView.MultiChoiceModeListener {
        private TextView   mSelectedCount;
        private View mMultiSelectActionBarView;
        @Override
       public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // Grabs the share provider as the menu is built, so that onShare, triggered by the
            // first check, has somewhere to put its intent.
            getActivity().getMenuInflater().inflate(R.menu.select_menu2, menu);

            MenuItem item = menu.findItem(R.id.action_share3);
            mShareActionProvider = (ShareActionProvider) item.getActionProvider();

            //actionbar texts
            if (mMultiSelectActionBarView == null) {
                mMultiSelectActionBarView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.list_multi_select_actionbar2, null);
                mSelectedCount = (TextView) mMultiSelectActionBarView
                        .findViewById(R.id.selected_conv_count);
            }
            mode.setCustomView(mMultiSelectActionBarView);
            TextView custTitle = (TextView) mMultiSelectActionBarView.findViewById(com.bytedance.R.id.title);
            custTitle.setText(R.string.select_item);


            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaving the action mode drops every check, so the next mode starts with nothing
            // selected.
            mGridView.clearChoices();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // Only reached if onCreateActionMode did not build the custom bar; it then inflates
            // one for this mode.
            if (mMultiSelectActionBarView == null) {
                ViewGroup customView = (ViewGroup) LayoutInflater.from(getActivity())
                        .inflate(R.layout.list_multi_select_actionbar2, null);
                mode.setCustomView(customView);
                mSelectedCount = (TextView) customView
                        .findViewById(R.id.selected_conv_count);

            }


            MenuItem selectAll = menu.findItem(R.id.mul_select_adv);
            // Compares against the real item count, which is getCount minus the spacer row; with
            // 10 files and 3 columns, all 10 checked gives 13 - 3 = 10, and the title becomes
            // "deselect all".
            if (mGridView.getCheckedItemCount()
                    == mAdapter.getCount() - mAdapter.getNumColumns()) {
                selectAll.setTitle(R.string.action_deselect_all);
            } else {
                selectAll.setTitle(R.string.action_select_all);

            }

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {

                case R.id.mul_select_adv:

                    if (mGridView.getCheckedItemCount() == mAdapter.getCount() - mAdapter.getNumColumns()) {
                        unSelectedAll();
                    } else {
                        selectedAll();
                    }
                    // Redraws the cells so their checked state matches the new selection.
                    mAdapter.notifyDataSetChanged();
                    break;


                case R.id.action_delete3:
                    // Only asks for confirmation; the deletion itself runs later from the dialog's
                    // Yes handler.
                    onBatchDelete();
                    break;
            }
            return true;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // Fires once per changed item, including each item checked by selectedAll's loop, so
            // onShare rebuilds the intent that many times.
            updateSeletedCount();
            // Makes the framework call onPrepareActionMode again, which refreshes the select-all
            // title for the new count.
            mode.invalidate();

            onShare();
        }

        /**
         * Starting at getNumColumns skips the spacer row, so spacers are never checked and the
         * checked count can reach the real item count.
         */
        public void selectedAll() {
            // skip the top row of empty views
            for (int i = mAdapter.getNumColumns(); i < mAdapter.getCount(); i++) {
                if (mGridView.isItemChecked(i) == false) {
                    mGridView.setItemChecked(i, true);
                }
            }
            updateSeletedCount();
        }

        public void unSelectedAll() {
            mGridView.clearChoices();
            // In modal mode setItemChecked reports to the multi-choice listener, so this call on
            // the first real item lets the count, the title and the share intent catch up after
            // clearChoices.
            mGridView.setItemChecked(mAdapter.getNumColumns(),false);
            updateSeletedCount();
        }

        public void updateSeletedCount() {
            // Shows the grid's own checked count rather than a separately kept counter, so it
            // can't drift from the actual selection.
            mSelectedCount.setText(Integer.toString(mGridView.getCheckedItemCount()));
        }



    }
}
