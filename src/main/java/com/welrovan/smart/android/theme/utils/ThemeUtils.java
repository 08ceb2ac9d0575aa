/*
 * Connects a theme app to a launcher app and caches the theme catalogue. It checks whether
 * packages are installed and enabled, starts the launcher's apply screen with an explicit intent,
 * and opens share, store and uninstall screens. A JSON response is stored in a hidden file in the
 * cache directory through writeResponse and read back through readResponse. getRelatedTheme serves
 * related themes from that cache when it can, and otherwise falls back to
 * RequestServiceImpl.loadThemes. Reading the cache also overwrites the static launcher package and
 * class names, so later launcher intents use the cached values.
 */
package com.welrovan.smart.android.theme.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovan.smart.android.theme.R;
import com.welrovan.smart.android.theme.api.RequestServiceImpl;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class ThemeUtils {

    /**
     * Created eagerly and reached only through get(), because the constructor is private.
     */
    static ThemeUtils _instance = new ThemeUtils();
    public final static String THEME_ACTION_VIEW_INTENT = ".intent.action.VIEW_THEME";
    public final static String THEME_INTENT_PACKGE_CHANGED = "com.welrovan.smart.android.intent.action.PACKGE_CHANGED";
    public final static String THEME_ACTION_APPLY = "com.welrovan.smart.android.intent.action.APPLY_THEME";

    /**
     * These are not final: getAppModel and getRelatedThemes overwrite both with the "packageName"
     * and "className" read from the cache, so applyTheme and openLauncherPage target whatever
     * values were last read.
     */
    public static String LAUNCHER_PACKAGE = "com.welrovan.smart.android";
    public static String CLASS_NAME = "com.welrovan.smart.android.ApplyThemeActivity";

    private ThemeUtils() {
    }

    public static ThemeUtils get() {
        return _instance;
    }

    public boolean isLauncherNotInstalled(Context context) {
        return !isInstalled(context, LAUNCHER_PACKAGE);
    }

    /**
     * Returns true only when package info exists and the app is enabled, so a disabled app counts
     * as not installed. A package that is absent makes getPackageInfo throw, and that exception is
     * caught here so the result is false.
     */
    public boolean isInstalled(Context context, String pkgName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_META_DATA);
            return info != null && info.applicationInfo != null && info.applicationInfo.enabled;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The "package" extra tells the launcher which theme app sent the request. finish() runs only
     * if startActivity did not throw, because an exception jumps straight to the empty catch and
     * leaves the activity open.
     */
    public static void applyTheme(Activity activity) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setClassName(LAUNCHER_PACKAGE, CLASS_NAME);
            i.putExtra("package", activity.getPackageName());
            activity.startActivity(i);
            activity.finish();
        } catch (Exception ignored) {
        }
    }

    /**
     * Maps the package of each activity that handles THEME_ACTION_APPLY with the default category
     * to its lastUpdateTime in milliseconds. Several matching activities in one package share one
     * key, so the later one overwrites the earlier. An exception ends the loop and returns the
     * entries collected so far.
     */
    public final HashMap<String, Long> getAll(Context context) {
        HashMap<String, Long> list = new HashMap<>();
        try {
            PackageManager pm = context.getPackageManager();
            Intent mainIntent = new Intent(THEME_ACTION_APPLY);
            mainIntent.addCategory(Intent.CATEGORY_DEFAULT);

            List<ResolveInfo> allThemes = pm.queryIntentActivities(mainIntent, PackageManager.GET_RESOLVED_FILTER);
            if (!allThemes.isEmpty()) {
                for (ResolveInfo info : allThemes) {
                    PackageInfo pinfo = pm.getPackageInfo(info.activityInfo.packageName, 0);
                    long time = pinfo.lastUpdateTime;
                    list.put(info.activityInfo.packageName, time);
                }
            }
        } catch (Exception ignored) {
        }

        return list;
    }

    /**
     * Returns null when the cache file is missing or its text is not valid JSON. Both errors are
     * printed and not rethrown.
     */
    public JSONObject readResponse(Context context) {
        File dir = context.getCacheDir();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // This file name must match the one used in writeResponse.
        File sense = new File(dir, ".sense");
        if (sense.exists()) {
            try {
                return new JSONObject(readFromFile(sense));
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Replaces any earlier cached response entirely, because FileOutputStream truncates the file.
     */
    public void writeResponse(Context context, String object) {
        File dir = context.getCacheDir();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File sense = new File(dir, ".sense");
        writeToFile(sense, object);
    }


    public void writeToFile(File f, String data) {
        try {
            InputStream input = new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8));

            OutputStream output = new FileOutputStream(f);

            // available() on a ByteArrayInputStream gives its whole remaining length, so this
            // single read copies every UTF-8 byte of data.
            byte[] b = new byte[input.available()];
            input.read(b);
            output.write(b);
            input.close();
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends '\n' after every line, including the last one, so "a\r\nb" on disk comes back as
     * "a\nb\n". Returns null when the file does not exist, and FileReader decodes using the
     * platform default charset.
     */
    public String readFromFile(File f) throws IOException {
        if (f.exists()) {
            StringBuilder text = new StringBuilder();

            BufferedReader br = new BufferedReader(new FileReader(f));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();

            return text.toString();
        }
        return null;
    }


    public static void shareLauncherTheme(Activity context, String name) {
        try {
            // The formatted share text has the calling app's package name appended directly after
            // it.
            String shareMessage = context.getString(R.string.share_launcher_theme, name) + context.getPackageName();
            Intent shareIntent = getShareIntent(context, shareMessage);
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_)));
        } catch (Exception ignored) {
        }
    }

    private static Intent getShareIntent(Activity context, String message) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        return intent;
    }

    /**
     * The market: scheme is tried first. If no activity handles it, startActivityForResult throws,
     * and the web store page is opened instead with the same request code 66.
     */
    public static void openMarketPackage(Activity context, String packageName) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            context.startActivityForResult(i, 66);
        } catch (Exception ignored) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
            context.startActivityForResult(i, 66);
        }
    }

    /**
     * Same fallback as openMarketPackage, except that a non-empty download URL on the pojo is
     * preferred over the web store page.
     */
    public static void openThemePage(Activity context, ThemePojo pojo) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pojo.getPackageName()));
            context.startActivityForResult(i, 66);
        } catch (Exception ignored) {
            if (!pojo.getUrlDownload().isEmpty()) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(pojo.getUrlDownload()));
                context.startActivityForResult(i, 66);
            } else {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + pojo.getPackageName()));
                context.startActivityForResult(i, 66);
            }
        }
    }

    /**
     * On API 30 and above this first tries to open the launcher directly, and returns after
     * finishing the activity if that succeeds. On older versions, or when the start throws, it
     * falls through and shows an install prompt instead.
     */
    public static void openLauncherPage(Activity context, AppModel pojo) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setClassName(LAUNCHER_PACKAGE, CLASS_NAME);
                i.putExtra("package", context.getPackageName());
                context.startActivity(i);
                context.finish();
                return;
            }
        } catch (Exception ignored) {
        }
        // Launcher could not be opened directly: offer to install it
        String title = context.getString(R.string.launcher_info1, pojo.getName());
        Dialog dialog = new Dialog(context);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View layout = context.getLayoutInflater().inflate(R.layout.dialog_install_launcher, null);
        dialog.setContentView(layout);
        ((TextView) layout.findViewById(R.id.dialog_title)).setText(title);
        ((ImageView) layout.findViewById(R.id.image_promo)).setImageResource(R.drawable.launcher_banner);
        // Negative only closes the dialog; positive sends the user to the launcher's store page
        // and then closes it.
        layout.findViewById(R.id.dialog_negative).setOnClickListener(view -> dialog.dismiss());
        layout.findViewById(R.id.dialog_positive).setOnClickListener(view -> {
            openMarketPackage(context, pojo.getPackageName());
            dialog.dismiss();
        });
        // Posted with runOnUiThread so the dialog is shown on the main thread.
        context.runOnUiThread(dialog::show);
    }

    /**
     * Returns -1 when the package is absent or the lookup fails.
     */
    public int getVersionCode(Context context, String packageName) {
        int versionCode = -1;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            versionCode = packageInfo.versionCode;
        } catch (Exception ignored) {
        }

        return versionCode;
    }

    public static void uninstall(Activity context, String pkgName) {
        try {
            // ACTION_DELETE with a package: URI asks the system to show its uninstall prompt for
            // that package.
            Uri packageURI = Uri.parse("package:" + pkgName);
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
            context.startActivity(uninstallIntent);
        } catch (Exception ignored) {
        }
    }


    /**
     * The cache's "launcher" value is Base64 text holding a JSON object. packageName is assigned
     * before className is read, so if className is missing only the package name gets updated.
     * Returns an empty AppModel when there is no cache or decoding fails.
     */
    private AppModel getAppModel(Context context) {

        JSONObject object = get().readResponse(context);
        if (object != null) {

            try {

                String launcherPojo = object.getString("launcher");
                JSONObject jsonObject = new JSONObject(new String(Base64.decode(launcherPojo, Base64.DEFAULT)));
                LAUNCHER_PACKAGE = jsonObject.getString("packageName");
                CLASS_NAME = jsonObject.getString("className");
                return new AppModel(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return new AppModel();
    }

    /**
     * The return value means "a network load is still needed". It is false only when the cache
     * exists, parses, and the reader has been called. It is true when there is no cache, when the
     * launcher entry fails to decode, or when a later step throws, for example when there is no
     * "themes" array.
     */
    private boolean getRelatedThemes(Context context, ThemePojo themePojo, ThemesReader reader) {
        try {
            AppModel model = new AppModel();
            JSONObject object = get().readResponse(context);
            if (object != null) {
                try {

                    String launcherPojo = object.getString("launcher");
                    JSONObject jsonObject = new JSONObject(new String(Base64.decode(launcherPojo, Base64.DEFAULT)));
                    LAUNCHER_PACKAGE = jsonObject.getString("packageName");
                    CLASS_NAME = jsonObject.getString("className");
                    model = new AppModel(jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                    return true;
                }

                List<ThemePojo> themes = RequestServiceImpl.get().parseThemesList(object.getJSONArray("themes"));

                List<ThemePojo> related = new ArrayList<>();
                // The entry with the same package as themePojo copies its stats into the caller's
                // object and is left out. Other entries are kept only if not installed. Example:
                // cached themes A, B, C, current theme B, A installed gives related = [C].
                for (ThemePojo pojo : themes) {
                    if (themePojo.getPackageName().equals(pojo.getPackageName())) {
                        themePojo.setDownload(pojo.getDownloads());
                        themePojo.setRating(pojo.getRating());
                        themePojo.setTags(pojo.getTag());
                        themePojo.setVersion(pojo.getVersion());
                        continue;
                    }
                    if (!get().isInstalled(context, pojo.getPackageName())) {
                        related.add(pojo);
                    }
                }
                // Sorted with the comparator built for the current theme before it is handed to
                // the reader.
                Collections.sort(related, RequestServiceImpl.getRelatedComparator(themePojo));
                reader.onThemes(model, related);
                return false;
            }
        } catch (Exception ignore) {
        }
        return true;
    }

    public void getRelatedTheme(Context context, ThemePojo pojo, ThemesReader reader) {
        // The network is queried only when the cache path reports it could not serve the result. A
        // null list means the reader is never called. On error, the reader gets the cache-derived
        // AppModel and an empty list.
        if (getRelatedThemes(context, pojo, reader)) {
            RequestServiceImpl.get().loadThemes(context, new RequestServiceImpl.IThemeLoadListener() {
                @Override
                public void setResult(AppModel model, List<ThemePojo> list) {
                    if (list != null) {
                        Collections.sort(list, RequestServiceImpl.getRelatedComparator(pojo));
                        reader.onThemes(model, list);
                    }
                }

                @Override
                public void onError(String error) {
                    reader.onThemes(getAppModel(context), new ArrayList<>());
                }
            });
        }
    }

    /**
     * Receives the launcher model and the sorted theme list from either the cache path or the
     * network path.
     */
    public interface ThemesReader {
        void onThemes(AppModel model, List<ThemePojo> themes);
    }
}
