/*
 * Robolectric tests of MainActivity, built on the helpers in Start. Most tests first write the
 * sample catalogue into ThemeUtils' cache, then shape the device through shadows (installed
 * packages, apps that handle some URL schemes, whether unresolved intents throw) and check the
 * header, the related-theme grid, dialogs, toasts and the intents the screen starts. Timed
 * behaviour such as header auto-scrolling and menu animations runs by advancing the paused main
 * looper's clock. Only the first-start test serves the catalogue over HTTP.
 */
package com.welrovan.smart.lovebear.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welrovan.smart.android.theme.utils.ThemePojo;
import com.welrovan.smart.android.theme.utils.ThemeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import catalogue.CatalogueServer;
import me.crosswall.lib.coverflow.core.PagerContainer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String LAUNCHER = "com.welrovan.smart.android";
    private static final String APPLY = LAUNCHER + ".ApplyThemeActivity";
    private static final String THEME = "com.welrovan.smart.lovebear.theme";
    private static final String STORE = "market://details?id=";

    private final Application app = RuntimeEnvironment.getApplication();

    private void cache() throws Exception {
        ThemeUtils.get().writeResponse(app, CatalogueServer.catalogue(Start.SAMPLE, "http://localhost/"));
    }

    private void install(String packageName) {
        // A bare PackageInfo with no version code is enough for the package to count as installed.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    // Another app that opens these addresses
    private void handle(String... schemes) throws Exception {
        // One fake activity with a VIEW filter for the given schemes; CATEGORY_DEFAULT is required
        // because startActivity resolves implicit intents only to activities whose filter has it.
        ComponentName viewer = new ComponentName("com.example.viewer", "Viewer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    private static void idle(int millis) {
        // Moves the paused main looper's clock forward and runs every task that falls due, such as
        // timed page changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static ViewPager headerPager(MainActivity activity) {
        return ((PagerContainer) Start.header(activity).findViewById(R.id.pc_themes_detail)).getViewPager();
    }

    private static Intent next(MainActivity activity) {
        // Takes the intent off Robolectric's queue, so each call returns the start that followed
        // the previous one.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void themeScreenOpens() throws Exception {
        cache();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = Start.open(controller);
        View header = Start.header(activity);
        assertEquals("LoveBear", Start.text(activity.getWindow().getDecorView(), R.id.title_detail));
        assertEquals("LoveBear", Start.text(header, R.id.item_theme_name));
        assertEquals("4.6", Start.text(header, R.id.item_theme_rating));
        assertEquals("12.5K", Start.text(header, R.id.item_theme_downloads));
        assertEquals(View.GONE, activity.findViewById(R.id.ad_loading).getVisibility());
        ViewPager pager = headerPager(activity);
        assertEquals(3, pager.getAdapter().getCount());
        idle(2000);
        // Two seconds of clock time are enough for the header to move from page 0 to page 1 on its
        // own.
        assertEquals(1, pager.getCurrentItem());
        ImageView blur = activity.findViewById(R.id.image_blur);
        Start.waitFor(() -> blur.getDrawable() != null);
        assertNotNull(blur.getDrawable());

        // Once the screen is gone, its header stops scrolling
        controller.pause().stop().destroy();
        idle(2000);
        // The page is read once destroy plus 2 s have passed, and must not change over 4 more
        // seconds.
        int item = pager.getCurrentItem();
        idle(4000);
        assertEquals(item, pager.getCurrentItem());
    }

    /**
     * Forces the path where the screen has no theme to show.
     */
    public static class NoTheme extends MainActivity {
        @Override
        protected ThemePojo getThemeModel() {
            return null;
        }
    }

    @Test
    public void noThemeClosesTheScreen() {
        NoTheme activity = Robolectric.buildActivity(NoTheme.class).setup().get();
        assertEquals("Error Occurred", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void relatedThemesShareTagsFirstThenDownloads() throws Exception {
        cache();
        install("com.example.nightsky.theme");
        // Installing Night Sky removes it from the grid. Pink Hearts, with the fewest downloads,
        // comes first, so it must rank above the others on shared tags, and the rest follow by
        // downloads, 8.0K before 3.4K.
        assertEquals("Pink Hearts (900)\nTeddy Love (8.0K)\nHoney Bear (3.4K)\n", Start.related(Start.open()));
    }

    @Test
    public void firstStartLoadsTheCatalogueAndCachesIt() throws Exception {
        CatalogueServer server = Start.catalogue();
        try {
            // Nothing is cached or installed, so the catalogue comes from the server and all four
            // themes appear.
            assertEquals("Night Sky (54.0K)\nTeddy Love (8.0K)\nHoney Bear (3.4K)\nPink Hearts (900)\n", Start.related(Start.open()));
        } finally {
            server.stop();
        }
        assertNotNull(ThemeUtils.get().readResponse(app));
    }

    @Test
    public void noCatalogueLeavesTheListEmpty() throws Exception {
        // Three starts with no usable catalogue: nothing cached, text that is not JSON, and JSON
        // without a themes array. Each must still hide the loading view and leave only the header
        // in the grid.
        for (String cached : new String[]{null, "not a catalogue", "{\"launcher\": \"-\"}"}) {
            if (cached != null) {
                ThemeUtils.get().writeResponse(app, cached);
            }
            MainActivity activity = Start.open();
            assertEquals(View.GONE, activity.findViewById(R.id.ad_loading).getVisibility());
            assertEquals("", Start.related(activity));
        }
    }

    @Test
    public void relatedThemeOpensItsStorePage() throws Exception {
        cache();
        MainActivity activity = Start.open();
        Start.item(activity, 1).performClick();
        assertEquals(STORE + "com.example.pinkhearts.theme", next(activity).getDataString());
    }

    @Test
    public void linksWithoutAnAppForThem() throws Exception {
        cache();
        // From here, starting an intent that no activity resolves throws, and the screen answers
        // with a toast instead.
        shadowOf(app).checkActivities(true);
        MainActivity activity = Start.open();
        activity.findViewById(R.id.btn_info).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        assertEquals("No application found to open", ShadowToast.getTextOfLatestToast());

        handle("http", "https");
        Start.item(activity, 3).performClick();
        assertEquals("https://example.com/themes/honeybear.apk", next(activity).getDataString());
        Start.item(activity, 1).performClick();
        assertEquals("http://play.google.com/store/apps/details?id=com.example.pinkhearts.theme", next(activity).getDataString());
    }

    @Test
    public void headerButtonFollowsTheLauncher() throws Exception {
        cache();
        MainActivity activity = Start.open();
        assertEquals(View.VISIBLE, Start.header(activity).findViewById(R.id.ads_label).getVisibility());
        assertEquals("Apply", Start.text(Start.header(activity), R.id.item_btn));
        // Without the launcher installed, the apply intent is still recorded, since activity
        // checks are off in this test.
        Start.header(activity).findViewById(R.id.item_btn).performClick();
        assertEquals(new ComponentName(LAUNCHER, APPLY), next(activity).getComponent());

        // Installing the launcher hides the ads label; the button then reads Update and opens this
        // theme's own store page.
        install(LAUNCHER);
        activity = Start.open();
        assertEquals(View.INVISIBLE, Start.header(activity).findViewById(R.id.ads_label).getVisibility());
        assertEquals("Update", Start.text(Start.header(activity), R.id.item_btn));
        Start.header(activity).findViewById(R.id.item_btn).performClick();
        assertEquals(STORE + THEME, next(activity).getDataString());

        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(THEME);
        // Raising this app's installed versionCode to 2 turns the button back to Apply, so the
        // label depends on this app's installed version.
        info.versionCode = 2;
        activity = Start.open();
        assertEquals("Apply", Start.text(Start.header(activity), R.id.item_btn));
        Start.header(activity).findViewById(R.id.item_btn).performClick();
        Intent apply = next(activity);
        assertEquals(new ComponentName(LAUNCHER, APPLY), apply.getComponent());
        // The apply intent names this theme's package in the extra "package", and the screen is
        // finishing once it is sent.
        assertEquals(THEME, apply.getStringExtra("package"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void installDialogNamesTheCataloguesLauncher() throws Exception {
        cache();
        shadowOf(app).checkActivities(true);
        // Only market links resolve, so the apply intent for the uninstalled launcher fails and
        // the install dialog appears; its title carries the launcher name from the catalogue.
        handle("market");
        MainActivity activity = Start.open();
        Start.header(activity).findViewById(R.id.item_btn).performClick();
        idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Install Smart Launcher 6 to apply this theme", Start.text(dialog.getWindow().getDecorView(), R.id.dialog_title));
        dialog.findViewById(R.id.dialog_positive).performClick();
        // The positive button opens the launcher's store page and closes the dialog; the negative
        // button only closes it.
        assertEquals(STORE + LAUNCHER, next(activity).getDataString());
        assertFalse(dialog.isShowing());
        Start.header(activity).findViewById(R.id.item_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_negative).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void screenshotViewerShowsTheTappedScreenshot() throws Exception {
        cache();
        MainActivity activity = Start.open();
        // Tapping the header's third page opens the full-size viewer on that same screenshot,
        // index 2.
        headerPager(activity).getChildAt(2).performClick();
        idle(0);
        ViewPager viewer = activity.findViewById(R.id.vp_themes_detail);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frame_fullview).getVisibility());
        assertEquals(2, viewer.getCurrentItem());
        idle(4000);
        assertEquals(0, headerPager(activity).getCurrentItem());

        // Tapping the viewer's page closes it and moves the header pager to the page the viewer
        // last showed.
        viewer.getChildAt(0).performClick();
        idle(0);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.frame_fullview).getVisibility());
        assertEquals(2, headerPager(activity).getCurrentItem());
    }

    @Test
    public void aboutOpensThePrivacyPage() throws Exception {
        cache();
        MainActivity activity = Start.open();
        activity.findViewById(R.id.btn_info).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        assertEquals("http://privacy.example/policy/", next(activity).getDataString());
    }

    // Opens the circular menu and taps its item: 0 delete, 1 rate, 2 share
    private static Intent menu(MainActivity activity, int item) {
        activity.findViewById(R.id.btn_more).performClick();
        idle(1000);
        ViewGroup content = activity.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(1 + item)).getChildAt(0).performClick();
        idle(1000);
        return next(activity);
    }

    @Test
    public void menuDeletesRatesAndShares() throws Exception {
        cache();
        MainActivity activity = Start.open();
        View overlay = activity.findViewById(R.id.overlay);
        activity.findViewById(R.id.btn_more).performClick();
        idle(1000);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        overlay.performClick();
        idle(1000);
        assertEquals(View.GONE, overlay.getVisibility());

        Intent delete = menu(activity, 0);
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + THEME, delete.getDataString());
        assertEquals(STORE + THEME, menu(activity, 1).getDataString());
        // Share is a chooser: the title is on the outer intent and the message on the wrapped
        // EXTRA_INTENT.
        Intent share = menu(activity, 2);
        assertEquals("Share via", share.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("Try the LoveBear theme for Smart Launcher: https://play.google.com/store/apps/details?id=" + THEME,
                share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void backClosesViewerThenMenuThenScreen() throws Exception {
        cache();
        MainActivity activity = Start.open();
        headerPager(activity).getChildAt(1).performClick();
        // Back closes the open viewer first, then the menu on the next press, and only the third
        // press finishes the activity.
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.frame_fullview).getVisibility());
        activity.findViewById(R.id.btn_more).performClick();
        idle(1000);
        activity.onBackPressed();
        idle(1000);
        assertEquals(View.GONE, activity.findViewById(R.id.overlay).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void packageChangeReloadsTheScreen() throws Exception {
        cache();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Start.waitFor(() -> Start.header(controller.get()) != null);
        assertEquals(View.VISIBLE, Start.header(controller.get()).findViewById(R.id.ads_label).getVisibility());
        install(LAUNCHER);
        // The manifest's receiver for the broadcast (Robolectric leaves out its data scheme when matching)
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + LAUNCHER));
        MainActivity before = controller.get();
        // Receiver 0 is the one the manifest declares for this broadcast; calling onReceive
        // directly delivers the package-added event.
        shadowOf(app).getReceiversForIntent(added).get(0).onReceive(app, added);
        // A different object in the controller shows the activity was recreated, and the new
        // header reflects the installed launcher.
        Start.waitFor(() -> controller.get() != before && Start.header(controller.get()) != null);
        assertEquals(View.INVISIBLE, Start.header(controller.get()).findViewById(R.id.ads_label).getVisibility());
        assertEquals("Update", Start.text(Start.header(controller.get()), R.id.item_btn));
    }

    @Test
    public void installedThemesListThisApp() {
        assertTrue(ThemeUtils.get().getAll(app).containsKey(THEME));
    }
}
