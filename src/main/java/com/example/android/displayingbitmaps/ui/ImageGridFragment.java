/*
 * Shows the photos and MP4 videos of one folder as a grid of thumbnails, lets the user open one in
 * a detail screen, or select several and pass their paths to SaveOriginalImage for timestamping.
 * refreshData scans DIRECTORY on a background task and replaces dataList, and ImageAdapter maps
 * grid positions onto that list after a first row of spacer cells. The column count and cell size
 * are worked out once, on the first layout pass. ImageLocal loads thumbnails through a cache that
 * is flushed and closed with the fragment lifecycle. isActive, which checks whether a certain
 * package is installed, decides whether a banner ad and an upgrade menu item are shown and whether
 * batches of more than one item are allowed.
 */
package com.example.android.displayingbitmaps.ui;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.example.android.displayingbitmaps.util.ImageCache;
import com.example.android.displayingbitmaps.util.ImageLocal;
import com.example.android.displayingbitmaps.util.Utils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.jeyluta.timephotovideo.MainTabActivity;
import com.jeyluta.timephotovideo.SaveOriginalImage;
import com.jeyluta.timephotovideofree.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.rdrei.android.dirchooser.DirectoryChooserConfig;
import net.rdrei.android.dirchooser.DirectoryChooserFragment;

/**
 * Acts as the grid's item-click listener and as the listener for the folder chooser dialog opened
 * by SelectFolder.
 */
public class ImageGridFragment extends Fragment implements AdapterView.OnItemClickListener, DirectoryChooserFragment.OnFragmentInteractionListener {
    private static final String TAG = "ImageGridFragment";
    /**
     * Cache directory name handed to ImageCacheParams for the thumbnail cache.
     */
    private static final String IMAGE_CACHE_DIR = "thumbs";

    private int mImageThumbSize;
    private int mImageThumbSpacing;
    private ImageAdapter mAdapter;
    private ImageLocal mImageFetcher;
    /**
     * Paths shown in the grid, newest first. The list is cleared and refilled in refreshData's
     * onPostExecute, and adapter position p maps to index p - mNumColumns.
     */
    private ArrayList<String> dataList = new ArrayList<>();
    GridView mGridView;
    private AdView mAdView = null;
    private FrameLayout adContainerView = null;
    private Menu menu = null;
    /**
     * Set while the upgrade dialog is open so repeated calls to doUpgrade do not stack dialogs.
     * The dialog's dismiss listener resets it.
     */
    boolean bUpgradeDlgShow = false;
    ModeCallback mCallback;

    /**
     * Static handoff of the current path list to ImageDetailActivity. onItemClick assigns dataList
     * itself, so both names refer to one list object.
     */
    public static ArrayList<String> g_tmpList = new ArrayList<>();

    private DirectoryChooserFragment mDialog;
    public final String DCIM = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
    /**
     * Folder whose files are listed. onCreate takes it from the activity, and onSelectDirectory
     * replaces it.
     */
    public  String DIRECTORY = DCIM + "/Camera";
    private static final int REQUEST_DIRECTORY = 0;

    public ImageGridFragment() {
    }

    /**
     * Reads the thumbnail size and spacing, sets up ImageLocal with a thumbnail cache, clears that
     * cache on the first run only, then settles which folder to list. It falls back to DCIM/Camera
     * when the activity gives no folder or the folder cannot be created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
        mAdapter = new ImageAdapter(getActivity());
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);
        cacheParams.setMemCacheSizePercent(0.1f);
        mImageFetcher = new ImageLocal(getActivity(), mImageThumbSize);
        mImageFetcher.setLoadingImage(R.drawable.empty_photo);
        mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
        // On the first run the key is absent, so it reads 0 and this returns false. The flag is
        // then stored as 1 and the cache is cleared, so later launches skip the clear.
        if (!readClearCacheRun()) {
            saveClearCacheRun(true);
            mImageFetcher.clearCache();
        }
        ImageGridActivity activity = (ImageGridActivity) getActivity();
        DIRECTORY = activity.getAlbum_folder();
        // The activity's album folder may be null, so the default camera folder is used.
        if (DIRECTORY == null) {
            DIRECTORY = DCIM + "/Camera";
        }

        // If the folder is missing and cannot be created, the code falls back to DCIM/Camera and
        // tries to create that. The second mkdirs result is not checked, so DIRECTORY may still
        // not exist, in which case listAllfile returns nothing.
        File dir = new File(DIRECTORY);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                DIRECTORY = DCIM + "/Camera";
                dir = new File(DIRECTORY);
                if (!dir.exists())
                    dir.mkdirs();
            }
        }
    }

    /**
     * Adapter whose first mNumColumns positions are empty spacer views, followed by one cell per
     * dataList entry. Until onGlobalLayout sets the column count, getCount returns 0, so nothing
     * is drawn before the cell size is known.
     */
    private class ImageAdapter extends BaseAdapter {
        private final Context mContext;
        private AbsListView.LayoutParams mImageViewLayoutParams;
        private int mItemHeight = 0;
        private int mNumColumns = 0;

        private int mActionBarHeight = 0;

        public ImageAdapter(Context context) {
            super();
            mContext = context;
            mImageViewLayoutParams = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
        }

        @Override
        public int getCount() {
            // Example: 3 columns and 10 files give 13 positions, where 0 to 2 are spacers and
            // position 3 shows dataList.get(0).
            return getNumColumns() == 0 ? 0 : dataList.size() + mNumColumns;
        }

        @Override
        public Object getItem(int position) {
            return position < mNumColumns ? null : dataList.get(position - mNumColumns);
        }

        @Override
        public long getItemId(int position) {
            // The id of a real cell is its dataList index. This is why onAddTime and onItemClick
            // can index dataList directly with checked ids and clicked ids.
            return position < mNumColumns ? 0 : position - mNumColumns;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 marks spacers and type 0 marks image cells. With getViewTypeCount returning
            // 2, recycling never hands a spacer view to an image cell or an image cell to a
            // spacer.
            return (position < mNumColumns) ? 1 : 0;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            if (position < mNumColumns) {
                if (convertView == null) {
                    convertView = new View(mContext);
                }
                // mActionBarHeight keeps its initial 0 in this class, so spacer cells take up no
                // height.
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mActionBarHeight));
                return convertView;
            }

            View v;
            if (convertView == null) {
                // Inflated without a parent. Layout params are set just below, from the current
                // item height.
                v = LayoutInflater.from(mContext).inflate(R.layout.image_grid_video, null);
            } else {
                v = convertView;
            }
            ImageView imageView = (ImageView) v.findViewById(R.id.ItemImage);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            v.setLayoutParams(mImageViewLayoutParams);
            TextView textView = (TextView)v.findViewById(R.id.ItemText);
            // Only lowercase ".mp4" gets a duration label. ".MP4" files, which listAllfile also
            // returns, fall to the branch that hides the label.
            if (dataList.get(position - mNumColumns).endsWith(".mp4")) {
                textView.setVisibility(View.VISIBLE);
                Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                String[] projection = {MediaStore.Video.Media.DURATION};
                String[] selectionArgs = new String[]{dataList.get(position - mNumColumns)};
                // readVideoLength returns "" when no duration has been stored. In that case the
                // duration is looked up in MediaStore by matching the DATA column against the full
                // path.
                String length = readVideoLength(selectionArgs[0]);
                if (length == null || length.length() == 0) {
                    Cursor cursor = mContext.getContentResolver().query(uri, projection, MediaStore.Video.Media.DATA + "=?", selectionArgs, null);
                    if (cursor != null) {
                        // With no matching row, the cursor is not on a row, so getLong throws. The
                        // catch then leaves the duration at 0.
                        boolean indexed = cursor.moveToFirst();
                        long seconds = 0;
                        try {
                            seconds = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)) / 1000;
                        }
                        catch (Exception e) {
                            seconds = 0;
                        }
                        cursor.close();
                        // Duration is formatted as h:mm:ss. Example: 3,725,000 ms is 3725 s, shown
                        // as "1:02:05". A missing row or column falls back to 0 and is shown as
                        // "0:00:00", cached only when the row was found.
                        length = String.format("%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, (seconds % 60));
                        // Only a duration from a real row is stored, so videos that MediaStore has
                        // not indexed are queried again next time.
                        if (indexed) {
                            saveVideoLength(selectionArgs[0], length);
                        }
                        textView.setText(length);
                    }
                } else {
                    textView.setText(length);
                }
            } else {
                textView.setVisibility(View.INVISIBLE);
            }

            if (v.getLayoutParams().height != mItemHeight) {
                v.setLayoutParams(mImageViewLayoutParams);
            }

            // Finally load the image asynchronously into the ImageView, this also takes care of
            // setting a placeholder image while the background thread runs
            mImageFetcher.loadImage(dataList.get(position - mNumColumns), imageView);
            return v;
        }


        /**
         * Does nothing when the height is unchanged. Otherwise it builds new square-cell layout
         * params, tells the fetcher the decode size and redraws the grid.
         */
        public void setItemHeight(int height) {
            if (height == mItemHeight) {
                return;
            }
            mItemHeight = height;
            mImageViewLayoutParams = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, mItemHeight);
            mImageFetcher.setImageSize(height);
            notifyDataSetChanged();
        }

        /**
         * Does not notify the grid itself. onGlobalLayout calls setItemHeight right after this,
         * and that call redraws the grid.
         */
        public void setNumColumns(int numColumns) {
            mNumColumns = numColumns;
        }

        public int getNumColumns() {
            return mNumColumns;
        }
    }

    /**
     * Contextual action mode for selecting several cells. It shows the checked count in a custom
     * action bar view and toggles the select-all item between select and deselect.
     */
    private class ModeCallback implements AbsListView.MultiChoiceModeListener {
        private TextView mSelectedCount;
        private View mMultiSelectActionBarView;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.select_menu, menu);
            // The custom bar view is inflated once and reused by later action modes.
            if (mMultiSelectActionBarView == null) {
                mMultiSelectActionBarView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.list_multi_select_actionbar, null);
                mSelectedCount = (TextView) mMultiSelectActionBarView
                        .findViewById(R.id.selected_conv_count);
            }
            mode.setCustomView(mMultiSelectActionBarView);
            final TextView title = (TextView) mMultiSelectActionBarView.findViewById(com.bytedance.R.id.title);
            title.setText(R.string.select_item);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Builds a bar view here only when onCreateActionMode did not build one.
            if (mMultiSelectActionBarView == null) {
                ViewGroup customView = (ViewGroup) LayoutInflater.from(getActivity())
                        .inflate(R.layout.list_multi_select_actionbar, null);
                mode.setCustomView(customView);
                mSelectedCount = (TextView) customView
                        .findViewById(R.id.selected_conv_count);
            }

            final MenuItem item = menu.findItem(R.id.mul_select_adv);
            final int checkedCount = mGridView.getCheckedItemCount();
            // Selectable items equal getCount minus the spacers, which is dataList.size().
            // Example: with 5 files and 5 checked, the item reads "deselect all".
            if (checkedCount == mAdapter.getCount() - mAdapter.getNumColumns()) {
                item.setTitle(R.string.action_deselect_all);
            } else {
                item.setTitle(R.string.action_select_all);
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            switch (itemId) {
                case R.id.mul_select_adv:
                    int checkedCount = mGridView.getCheckedItemCount();
                    if (checkedCount == mAdapter.getCount() - mAdapter.getNumColumns()) {
                        unSelectedAll();
                    } else {
                        selectedAll();
                    }
                    mAdapter.notifyDataSetChanged();
                    break;
                case R.id.batch_add_time:
                    onAddTime();
                    break;
                default:
                    break;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(final ActionMode mode) {
            // Leaving the mode drops every checked state, so the next mode starts empty.
            mGridView.clearChoices();
        }

        @Override
        public void onItemCheckedStateChanged(final ActionMode mode, final int position, final long id,
                                              final boolean checked) {
            updateSeletedCount();
            // Invalidating the mode makes onPrepareActionMode run again, which refreshes the
            // select-all title.
            mode.invalidate();
        }

        public void selectedAll() {
            // Starts at getNumColumns so spacer positions are never checked.
            for (int i = mAdapter.getNumColumns(); i < mAdapter.getCount(); i++) {
                if (!mGridView.isItemChecked(i)) {
                    mGridView.setItemChecked(i, true);
                }
            }
            updateSeletedCount();
        }

        public void unSelectedAll() {
            // Clears every choice, then unchecks the first real cell, leaving no item checked. The
            // count label is refreshed afterwards.
            mGridView.clearChoices();
            mGridView.setItemChecked(mAdapter.getNumColumns(), false);
            updateSeletedCount();
        }

        public void updateSeletedCount() {
            mSelectedCount.setText(Integer.toString(mGridView.getCheckedItemCount()));
        }
    }

    /**
     * Collects the checked paths and shows a prompt when none are checked. It runs
     * SaveOriginalImage when exactly one is checked or isActive is true, and otherwise offers the
     * upgrade.
     */
    public void onAddTime() {
        long[] ids = mGridView.getCheckedItemIds();
        Date dt = new Date();
        List<String> list = new ArrayList<>();

        for (long id : ids) {
            // Checked ids are dataList indices from getItemId. Example: with 3 columns, checking
            // grid position 5 gives id 2 and so dataList.get(2).
            int index = (int) id;
            list.add(dataList.get(index));
        }

        if (list.size() == 0) {
            final AlertDialog.Builder av = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
            av.setMessage("Please select photos to add timestamp");
            av.setTitle("");
            av.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int whichButton) {
                    dialog.dismiss();
                }
            });
            AlertDialog ad = av.create();
            ad.show();
            return;
        }

        if ((list.size() == 1) || isActive()) {
            // Keeps the screen on while the task runs. onFinish clears the flag whether or not
            // space ran out.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            SaveOriginalImage task = new SaveOriginalImage(
                    MainTabActivity.DIRECTORY, getActivity(), "", 0, dt, list, new SaveOriginalImage.DelegateListener() {
                @Override
                public void onFinish(List<String> list, boolean outOfSpace) {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    if (outOfSpace) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        alertDialogBuilder.setMessage(R.string.nospace);
                        alertDialogBuilder.setNeutralButton("OK", null);

                        final AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.saved_in_folder) + " " + MainTabActivity.DIRECTORY, Toast.LENGTH_LONG).show();
                    }
                }
            });
            // Runs on the thread pool, so it does not wait behind tasks started with execute(),
            // such as refreshData's, which share the serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        } else {
            doUpgrade();
        }
    }

    /**
     * Inflates the grid and wires multi-choice mode, clicks, fling pausing and the one-time column
     * sizing. It adds a banner ad only when isActive is false.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.image_grid_fragment, container, false);

        mCallback= new ModeCallback();
        mGridView = (GridView) v.findViewById(R.id.gridView);
        mGridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        mGridView.setMultiChoiceModeListener(mCallback);
        mGridView.setAdapter(mAdapter);

        final ViewTreeObserver observer = mGridView.getViewTreeObserver();
        mGridView.setOnItemClickListener(this);
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Fetching is paused only during a fling and only before Honeycomb. Any other
                // scroll state resumes it.
                if (scrollState == SCROLL_STATE_FLING) {
                    if (!Utils.hasHoneycomb()) {
                        mImageFetcher.setPauseWork(true);
                    }
                } else {
                    mImageFetcher.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The division is already an integer division, so floor changes nothing. Example:
                // width 1080 and 300 + 8 per cell give 3 columns, then a column width of 1080 / 3
                // - 8 = 352, which is also used as the cell height.
                final int numColumns = (int) Math.floor(mGridView.getWidth() / (mImageThumbSize + mImageThumbSpacing));
                // While the grid width is still 0, numColumns is 0 and the listener stays
                // registered. Once columns are set, the listener removes itself, so sizing happens
                // only once.
                if (mAdapter.getNumColumns() == 0
                        && numColumns > 0) {
                    final int columnWidth = (mGridView.getWidth() / numColumns) - mImageThumbSpacing;
                    mAdapter.setNumColumns(numColumns);
                    mAdapter.setItemHeight(columnWidth);
                    if (Utils.hasJellyBean()) {
                        // The listener removal method was renamed in Jelly Bean, so the call
                        // depends on the API level.
                        mGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        mGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            }
        });

        // The ad container is resized to the adaptive banner's pixel size before the ad is loaded.
        if (isActive() == false) {
            adContainerView = v.findViewById(R.id.ad_view_container);
            mAdView = new AdView(getActivity());
            mAdView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            adContainerView.addView(mAdView);
            AdSize adSize = getAdSize();
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.setAdSize(adSize);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adContainerView.getLayoutParams();
            params.width = adSize.getWidthInPixels(getActivity());
            params.height = adSize.getHeightInPixels(getActivity());
            adContainerView.setLayoutParams(params);
            mAdView.loadAd(adRequest);
        }
        return v;
    }

    /**
     * Converts the screen width from pixels to dp for the anchored adaptive banner. Example: 1080
     * px at density 3.0 gives 360 dp.
     */
    private AdSize getAdSize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getActivity(), adWidth);
    }

    /**
     * Reloads the folder on every resume and lets the fetcher run tasks again. It then shows or
     * hides the ad and the upgrade item by isActive. menu is null until onCreateOptionsMenu runs,
     * and mAdView is null if the view was created while isActive was true.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshData();
        mImageFetcher.setExitTasksEarly(false);
        mAdapter.notifyDataSetChanged();

        if (isActive()) {
            if (mAdView != null)
                mAdView.setVisibility(View.GONE);
            if (menu != null)
                menu.findItem(R.id.action_upgrade).setVisible(false);
        } else {
            if (mAdView != null)
                mAdView.setVisibility(View.VISIBLE);
            if (menu != null)
                menu.findItem(R.id.action_upgrade).setVisible(true);
            if (mAdView != null)
                mAdView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unpauses first so work held by a fling pause is not left blocked, then asks pending
        // tasks to exit and writes the cache out.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();

        if (mAdView != null)
            mAdView.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the thumbnail cache that was opened in onCreate.
        mImageFetcher.closeCache();
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        final Intent i = new Intent(getActivity(), ImageDetailActivity.class);
        // id is the dataList index of the tapped cell, and ImageDetailActivity reads it together
        // with g_tmpList.
        i.putExtra(ImageDetailActivity.EXTRA_IMAGE, (int) id);
        g_tmpList = dataList;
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
        // The menu is kept so onResume can show or hide the upgrade item later.
        this.menu = menu;
        inflater.inflate(R.menu.main_menu, menu);
        if (isActive()) {
            menu.findItem(R.id.action_upgrade).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_upgrade:
                doUpgrade();
                return true;
            case R.id.action_setting:
                ImageGridActivity activity = (ImageGridActivity) getActivity();
                activity.showTimeSettingDlg();
                return true;
            case R.id.mul_select:
                // Checking the first real cell enters the modal multi-select mode. Clearing right
                // after leaves the mode open with nothing checked.
                mGridView.setItemChecked(mAdapter.getNumColumns(), true);
                mGridView.clearChoices();
                mCallback.updateSeletedCount();
                return true;
            case R.id.action_open_folder:
                SelectFolder();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows the upgrade prompt unless it is already open. Choosing yes goes to onMenuUpgrade, and
     * any exception while building or showing the dialog is caught and ignored.
     */
    public void doUpgrade() {
        try {
            if (bUpgradeDlgShow) return;
            bUpgradeDlgShow = true;
            final AlertDialog.Builder av = new AlertDialog.Builder(getActivity());
            av.setMessage(R.string.askupgrade);
            av.setTitle(R.string.upgrade);
            av.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int whichButton) {
                    dialog.dismiss();
                    onMenuUpgrade();
                }
            });
            av.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int whichButton) {
                    dialog.dismiss();
                }
            });
            AlertDialog ad = av.create();
            ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    bUpgradeDlgShow = false;
                }
            });
            ad.show();
        } catch (Exception e) {

        }
    }

    /**
     * Looks for activities that handle the market: link and starts the Play Store app's activity
     * directly if it is among them. If it is not, the same listing is opened as a web page.
     */
    private void onMenuUpgrade() {
        String packageName = "com.jeyluta.timephotovideo";
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        PackageManager pm = getActivity().getPackageManager();
        boolean bFoundMarket = false;
        List<ResolveInfo> list = pm.queryIntentActivities(i, 0);
        for (int n = 0; n < list.size(); n++) {
            ResolveInfo info = list.get(n);
            String mPackageName = info.activityInfo.applicationInfo.packageName;
            if (mPackageName.equals("com.android.vending")) {
                ActivityInfo activity = info.activityInfo;
                ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                // Starts the store as a new task, or resets its existing task.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                i.setComponent(name);
                startActivity(i);
                bFoundMarket = true;
                break;
            }
        }

        if (bFoundMarket == false) {
            String urlAddress = "https://play.google.com/store/apps/details?id=com.jeyluta.timephotovideo";
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlAddress)));
        }
    }

    /**
     * Returns true when the package manager knows the package, and false when lookup throws
     * NameNotFoundException.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = getActivity().getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * True when the named package is installed. This decides whether ads and the upgrade item show
     * and whether multi-item batches run.
     */
    public boolean isActive() {
        if (appInstalledOrNot("com.jeyluta.timephotovideo"))
            return true;
        return false;
    }

    private void SelectFolder() {
        // Opens the chooser at the current folder with folder creation disabled. The result
        // arrives in onSelectDirectory or onCancelChooser.
        DirectoryChooserConfig config = DirectoryChooserConfig.create("NewFolder", DIRECTORY, false, true);

        mDialog = DirectoryChooserFragment.newInstance(config);
        mDialog.setDirectoryChooserListener(this);
        mDialog.setmEnableCreateFolder(false);
        mDialog.setmTitle(getString(R.string.open_folder_label));
        mDialog.show(getActivity().getFragmentManager(), null);
    }

    @Override
    public void onSelectDirectory(String path) {
        // The chosen folder is stored in default preferences, where readOpenFolder finds it, and
        // then listed right away.
        DIRECTORY = path;
        saveOpenFolder(path, getActivity());
        refreshData();
        mDialog.dismiss();
    }

    @Override
    public void onCancelChooser() {
        mDialog.dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQUEST_DIRECTORY with result code 1 is read. The folder is printed and not applied
        // to DIRECTORY.
        if (requestCode == REQUEST_DIRECTORY) {
            if (resultCode == 1) {
                String strFolder = data.getStringExtra("selected_dir");
                System.out.print(strFolder);
            }
        }
    }

    /**
     * Pairs a file with its modification time, read once in the constructor, so sorting compares
     * fixed values rather than querying the file system on each comparison.
     */
    class Pair implements Comparable<Pair> {
        public final File file;
        public final long lastModified;

        public Pair(File file) {
            this.file = file;
            this.lastModified = file.lastModified();
        }

        @Override
        public int compareTo(Pair pair) {
            // Orders by ascending modification time using comparisons rather than subtracting
            // longs, so the sign cannot overflow.
            return this.lastModified < pair.lastModified ? -1 : (this.lastModified == pair.lastModified ? 0 : 1);
        }
    }

    /**
     * Lists DIRECTORY off the main thread, then swaps the result into dataList and redraws on the
     * main thread. Because execute() uses a serial executor, calls from onResume and
     * onSelectDirectory complete in order.
     */
    private void refreshData() {
        AsyncTask<Void, Void, ArrayList<String>> task = new AsyncTask<Void, Void, ArrayList<String>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            protected ArrayList<String> doInBackground(Void[] params) {
                ArrayList<String> Newlist = new ArrayList<>();
                File root = new File(DIRECTORY);
                listAllfile(root, Newlist);
                return Newlist;
            }

            @Override
            protected void onPostExecute(ArrayList<String> Newlist) {
                if (ImageGridFragment.this == null)
                    return;
                dataList.clear();
                dataList.addAll(Newlist);
                mAdapter.notifyDataSetChanged();
            }
        };

        task.execute();
    }

    private ArrayList<String> listAlldir(File dir) {
        ArrayList<String> dirlist = new ArrayList<String>();
        // The given path is appended to the external storage root, so dir must be relative to it.
        File root = new File(Environment.getExternalStorageDirectory() + dir.getPath());
        if (!root.isDirectory()) return dirlist;
        File[] files = root.listFiles();
        for (int i = 0; i < files.length; i++) {
            // Entries whose name starts with a dot are skipped. Subfolders named Camera, in any
            // case, are moved to the front.
            String name = files[i].getName().substring(0, 1);
            if (!name.equals(".")) {
                File tmp = new File(files[i].getPath());
                if (tmp.isDirectory()) {
                    if (tmp.getName().equalsIgnoreCase("Camera")) {
                        dirlist.add(0, files[i].getPath());
                    } else {
                        dirlist.add(files[i].getPath());
                    }
                }
            }
        }
        return dirlist;
    }

    /**
     * Lists only the folder's direct children, without recursion, keeping files with the listed
     * extensions. After an ascending sort by time, each match is inserted at index 0, so the
     * newest comes first. Example: times a=1, c=2, b=3 yield b, c, a. Mixed-case extensions such
     * as ".Jpg" do not match.
     */
    private ArrayList<String> listAllfile(File root, ArrayList<String> dirlist) {
        if (root == null)
            return dirlist;
        if (root.exists() == false) return dirlist;

        File[] filesOrigin = root.listFiles();
        // listFiles returns null when root is not a directory or cannot be read.
        if (filesOrigin == null) return dirlist;
        if (filesOrigin.length == 0) return dirlist;
        Pair[] slist = new Pair[filesOrigin.length];
        for (int i = 0; i < filesOrigin.length; i++) {
            slist[i] = new Pair(filesOrigin[i]);
        }
        Arrays.sort(slist);

        for (int i = 0; i < filesOrigin.length; i++) {
            File tmp = slist[i].file;
            if (tmp.getPath().endsWith(".jpg") ||
                    tmp.getPath().endsWith(".png") ||
                    tmp.getPath().endsWith(".jpeg") ||
                    tmp.getPath().endsWith(".JPG") ||
                    tmp.getPath().endsWith(".PNG") ||
                    tmp.getPath().endsWith(".JPEG") ||
                    tmp.getPath().endsWith(".mp4") ||
                    tmp.getPath().endsWith(".MP4")) {
                dirlist.add(0, tmp.getPath());
            }
        }
        return dirlist;
    }

    /**
     * Stores the one-run cache-clear flag in the same preferences file that also holds the cached
     * video durations.
     */
    private void saveClearCacheRun(boolean bClear) {
        SharedPreferences sharedPref = getActivity().getSharedPreferences("prefNameIGF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        if (bClear) {
            editor.putInt("ClearCacheRun", 1);
        } else {
            editor.putInt("ClearCacheRun", 0);
        }
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    private boolean readClearCacheRun() {
        SharedPreferences sharedPref = getActivity().getSharedPreferences("prefNameIGF", Context.MODE_PRIVATE);
        int res = sharedPref.getInt("ClearCacheRun", 0);
        return (res != 0);
    }

    /**
     * Each video's "h:mm:ss" duration is stored under its full path as the key.
     */
    private void saveVideoLength(String path, String length) {
        SharedPreferences sharedPref = getActivity().getSharedPreferences("prefNameIGF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(path, length);
        editor.commit();
    }

    private String readVideoLength(String path) {
        SharedPreferences sharedPref = getActivity().getSharedPreferences("prefNameIGF", Context.MODE_PRIVATE);
        String res = sharedPref.getString(path, "");
        return res;
    }

    /**
     * Uses the default preferences file, not "prefNameIGF". DCIM/Camera is returned when no folder
     * has been saved.
     */
    public String readOpenFolder(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String res = sharedPref.getString("OpenFolder", DCIM + "/Camera");
        return res;
    }

    public void saveOpenFolder(String folder, Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("OpenFolder", folder);
        editor.commit();
    }
}
