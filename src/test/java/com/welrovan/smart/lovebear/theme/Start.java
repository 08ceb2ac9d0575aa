/*
 * Helpers read the screen through its RecyclerView, where position 0 is the header and later
 * positions are related themes. waitFor is the synchronisation point for work finishing off the
 * main thread: each pass sleeps 20 ms so a background thread can progress, then drains the main
 * looper so what it posted runs. After 500 passes, about 10 s, it returns silently and leaves the
 * failure to the caller's assertion. open and the tests build on it.
 */
package com.welrovan.smart.lovebear.theme;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import catalogue.CatalogueServer;

/**
 * The start: runs the theme screen as the launcher's host would, against the catalogue stand-in,
 * prints what it shows and saves a picture of it to target/screen.png. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * A relative path, so it resolves against the test JVM's working directory.
     */
    static final File SAMPLE = new File("stubs/catalogue/sample");

    // The stand-in on the port of the catalogue address (the string resource catalogue_url)
    static CatalogueServer catalogue() throws Exception {
        // The port of catalogue_url decides where the server listens, so the app's request reaches
        // it; a URL without an explicit port gives -1, which InetSocketAddress rejects.
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.catalogue_url)).getPort();
        return new CatalogueServer(SAMPLE, port);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static MainActivity open() throws InterruptedException {
        return open(Robolectric.buildActivity(MainActivity.class));
    }

    // MainActivity through its lifecycle, once the screen has loaded
    static MainActivity open(ActivityController<MainActivity> controller) throws InterruptedException {
        // setup drives create, start and resume and makes the window visible; loading may still be
        // under way afterwards.
        MainActivity activity = controller.setup().get();
        View loading = activity.findViewById(R.id.ad_loading);
        // ad_loading turning GONE is taken as the sign the screen finished loading.
        waitFor(() -> loading.getVisibility() == View.GONE);
        return activity;
    }

    static View header(MainActivity activity) {
        // Gives null until the header is laid out, which is why some tests wait for it to be
        // non-null.
        return ((RecyclerView) activity.findViewById(R.id.recyclerView)).getLayoutManager().findViewByPosition(0);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    // The grid's item at that position, as the grid binds it
    static View item(MainActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        RecyclerView.Adapter adapter = list.getAdapter();
        // Creating and binding a holder by hand gives a bound view for any position, even one
        // scrolled off screen, and clicks on it run the adapter's listeners.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    // Each related theme's name and downloads
    static String related(MainActivity activity) {
        StringBuilder names = new StringBuilder();
        int count = ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
        // Starts at 1 to skip the header, so a grid with only the header gives an empty string.
        for (int i = 1; i < count; i++) {
            View item = item(activity, i);
            names.append(text(item, R.id.tv_theme_name)).append(" (").append(text(item, R.id.theme_downloads)).append(")\n");
        }
        return names.toString();
    }

    @Test
    public void run() throws Exception {
        CatalogueServer server = catalogue();
        try {
            // After the loop this holds the second start's screen, which the picture is taken of.
            MainActivity activity = null;
            for (String start : new String[]{"first start, from the catalogue", "second start, from the cache"}) {
                activity = open();
                ImageView blur = activity.findViewById(R.id.image_blur);
                waitFor(() -> blur.getDrawable() != null);
                View header = header(activity);
                System.out.println("== " + start + "\ntitle: " + text(activity.getWindow().getDecorView(), R.id.title_detail)
                        + "\nheader: " + text(header, R.id.item_theme_name) + ", rating " + text(header, R.id.item_theme_rating)
                        + ", downloads " + text(header, R.id.item_theme_downloads)
                        + ", button " + text(header, R.id.item_btn)
                        + ", ads label " + (header.findViewById(R.id.ads_label).getVisibility() == View.VISIBLE ? "shown" : "hidden")
                        + "\nrelated themes:\n" + related(activity));
            }
            View window = activity.getWindow().getDecorView();
            // Uses the decor view's laid-out size; createBitmap throws if either side is 0.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            // The target folder must already exist, or FileOutputStream throws.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture of the screen: target/screen.png");
        } finally {
            server.stop();
        }
    }
}
