/*
 * Wraps the single Universal Image Loader instance so that image views can be filled either as-is
 * or blurred. The first call to getInstance initialises the library with that call's context, and
 * later calls reuse it. Both option sets keep decoded images in memory. The blurred set also
 * passes each bitmap through blur before it is shown.
 */
package com.welrovan.smart.android.theme.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

// Loads web addresses and the app's own assets:// pictures off the main thread, through Universal Image Loader
public class ImageLoader {

    /**
     * Created lazily inside the synchronized getInstance, so only one wrapper exists at a time.
     */
    private static ImageLoader instance;

    private final com.nostra13.universalimageloader.core.ImageLoader loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    private final DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).build();
    private final DisplayImageOptions blurOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
            .postProcessor(ImageLoader::blur).build();

    private ImageLoader(Context context) {
        // Runs once, because the constructor is only reached while instance is still null.
        loader.init(ImageLoaderConfiguration.createDefault(context));
    }

    /**
     * The context passed on later calls is ignored.
     */
    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
        return instance;
    }

    public void displayImage(String uri, ImageView view) {
        loader.displayImage(uri, view, options);
    }

    public void displayImageBlur(String uri, ImageView view) {
        loader.displayImage(uri, view, blurOptions);
    }

    // Shrinks the picture and scales it back up with filtering, which smears out its detail
    private static Bitmap blur(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // For 800×600 the small copy is 50×37. Math.max keeps a dimension under 16 pixels at 1
        // rather than 0, because createScaledBitmap rejects a size of zero.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, width / 16), Math.max(1, height / 16), true);
        // The result has the same size as the input, so the view lays it out as it would the
        // unblurred picture.
        return Bitmap.createScaledBitmap(small, width, height, true);
    }
}
