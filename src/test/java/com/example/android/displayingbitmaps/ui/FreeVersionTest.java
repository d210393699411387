package com.example.android.displayingbitmaps.ui;

import static com.example.android.displayingbitmaps.ui.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.jeyluta.timephotovideo.MainTabActivity;
import com.jeyluta.timephotovideofree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The upgrade offer, and the banner space of the free version. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FreeVersionTest {
    private static final String PRO = "com.jeyluta.timephotovideo";
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=" + PRO;

    @Test
    public void upgradeAsksThenOpensStoreWebPageWithoutStoreApp() throws Exception {
        // A file in the output folder gives the grid an item 0, which the later tap needs to open
        // the detail pager.
        photo(dcim("Timestamp"), "photo.jpg", Color.RED, 1_000_000L, null);
        final MainTabActivity start = start();
        assertEquals(Uri.parse(STORE_PAGE), upgrade(start).getData());

        // The detail screen offers the same upgrade, with the same fallback to the web page.
        assertEquals(Uri.parse(STORE_PAGE), upgrade(tap(start, 0, ImageDetailActivity2.class)).getData());
    }

    @Test
    public void upgradeOpensStoreAppWhenThereIsOne() {
        final ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        store.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        store.activityInfo.applicationInfo.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PRO)), store);
        final MainTabActivity start = start();
        // The album item starts the grid screen, which follow then builds and returns.
        shadowOf(start).clickMenuItem(R.id.action_album);

        final Intent opened = upgrade(follow(start, ImageGridActivity.class));
        assertEquals("com.android.vending", opened.getComponent().getPackageName());
        assertEquals(Uri.parse("market://details?id=" + PRO), opened.getData());
    }

    @Test
    public void freeVersionShowsBannerSpaceUnderGridsAndPager() throws Exception {
        photo(dcim("Timestamp"), "photo.jpg", Color.RED, 1_000_000L, null);
        final MainTabActivity start = start();
        // Each screen uses its own container id: 3 on the start screen, the plain one on the grid
        // and 5 on the pager.
        assertBanner(start, R.id.ad_view_container3);
        shadowOf(start).clickMenuItem(R.id.action_album);
        assertBanner(follow(start, ImageGridActivity.class), R.id.ad_view_container);
        assertBanner(tap(start, 0, ImageDetailActivity2.class), R.id.ad_view_container5);
    }

    @Test
    public void fullVersionHasNoBannerAndNoUpgrade() {
        final PackageInfo pro = new PackageInfo();
        pro.packageName = PRO;
        // The installed package's name alone makes the app behave as the full edition.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pro);
        final MainTabActivity start = start();
        // No children means no AdView was added to the start screen's banner space.
        assertEquals(0, ((ViewGroup) start.findViewById(R.id.ad_view_container3)).getChildCount());
        assertFalse(shadowOf(start).getOptionsMenu().findItem(R.id.action_upgrade).isVisible());
    }

    /** Upgrade from activity's menu, yes to its question: the screen it opens. */
    private static Intent upgrade(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_upgrade);
        final AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.askupgrade), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An always-true condition still lets the work queued by the click run before the started
        // activity is read.
        settle(() -> true);
        // If no activity was started this is null, and the getAction call below fails the test.
        final Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        return opened;
    }

    private static void assertBanner(Activity activity, int container) {
        final ViewGroup space = activity.findViewById(container);
        assertTrue(space.getChildAt(0) instanceof AdView);
        // The banner is 50 dp rounded to pixels, e.g. 100 px at density 2.0, and must span the
        // full width of the window's decor view.
        assertEquals(Math.round(50 * activity.getResources().getDisplayMetrics().density), space.getHeight());
        assertEquals(activity.getWindow().getDecorView().getWidth(), space.getWidth());
    }
}
