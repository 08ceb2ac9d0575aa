/*
 * Fetches the theme catalogue as JSON on a new background thread, writes the raw body to
 * ThemeUtils' cache, then on the main looper decodes the Base64 "launcher" entry, copies its
 * packageName and className into ThemeUtils' static fields, and hands the listener an AppModel
 * plus the themes not yet installed. An I/O failure or a missing or malformed JSON field reaches
 * onError instead, also on the main thread. getRelatedComparator ranks themes against one chosen
 * theme by shared tags, then by downloads.
 */
package com.welrovan.smart.android.theme.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.welrovan.smart.android.theme.R;
import com.welrovan.smart.android.theme.utils.AppModel;
import com.welrovan.smart.android.theme.utils.ThemePojo;
import com.welrovan.smart.android.theme.utils.ThemeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class RequestServiceImpl {

    /**
     * Created eagerly; the private constructor makes get() the only way to reach it.
     */
    private static final RequestServiceImpl _instance = new RequestServiceImpl();

    public interface IThemeLoadListener {
        void setResult(AppModel model, List<ThemePojo> list);

        void onError(String error);
    }

    private RequestServiceImpl() {
    }

    public static RequestServiceImpl get() {
        return _instance;
    }

    // Fetches the catalogue off the main thread, caches it, and answers on the main thread
    public void loadThemes(Context context, IThemeLoadListener listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        String address = context.getString(R.string.catalogue_url);
        // Each call starts its own thread and request, and both outcomes are posted to the
        // handler, so the listener always runs on the main thread.
        new Thread(() -> {
            try {
                String body = read(address);
                // The body is cached before any parsing, so text that later fails as JSON is still
                // stored.
                ThemeUtils.get().writeResponse(context, body);
                handler.post(() -> onCatalogue(context, body, listener));
            } catch (IOException e) {
                handler.post(() -> listener.onError(e.toString()));
            }
        }).start();
    }

    private void onCatalogue(Context context, String body, IThemeLoadListener listener) {
        try {
            JSONObject object = new JSONObject(body);
            // The launcher value is Base64 text of a JSON object; its fields go into the static
            // ThemeUtils fields before "themes" is read, so they stay set even if the themes then
            // fail to parse.
            JSONObject launcher = new JSONObject(new String(Base64.decode(object.getString("launcher"), Base64.DEFAULT)));
            ThemeUtils.LAUNCHER_PACKAGE = launcher.getString("packageName");
            ThemeUtils.CLASS_NAME = launcher.getString("className");
            List<ThemePojo> themes = new ArrayList<>();
            for (ThemePojo theme : parseThemesList(object.getJSONArray("themes"))) {
                // Themes whose package is already on the device are dropped, and the rest keep the
                // catalogue's order.
                if (!ThemeUtils.get().isInstalled(context, theme.getPackageName())) {
                    themes.add(theme);
                }
            }
            listener.setResult(new AppModel(launcher), themes);
        } catch (JSONException e) {
            listener.onError(e.toString());
        }
    }

    private static String read(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // With an 8192-byte buffer, read blocks until it has at least one byte, so the > 0
            // test ends the loop only at end of stream (-1).
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    public List<ThemePojo> parseThemesList(JSONArray array) throws JSONException {
        List<ThemePojo> themes = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // Only name and packageName are required; a missing thumbnail or download gives "",
            // missing screenshots give an empty list, and version, downloads and rating default to
            // 0.
            ThemePojo theme = new ThemePojo(item.getString("name"), item.getString("packageName"),
                    item.optString("thumbnail"), item.optString("download"),
                    strings(item.optJSONArray("screenshots")), item.optInt("version"));
            theme.setDownload(item.optLong("downloads"));
            theme.setRating((float) item.optDouble("rating", 0));
            theme.setTags(strings(item.optJSONArray("tags")));
            themes.add(theme);
        }
        return themes;
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    // More tags shared with the given theme first, then more downloads
    public static Comparator<ThemePojo> getRelatedComparator(ThemePojo theme) {
        // reversed() applies to the whole chain, so both keys sort descending. Example: against
        // tags [bear, love], B with [love, bear] and 3400 downloads (2 shared) comes before A with
        // [love] and 900 (1 shared); on equal counts, more downloads come first.
        return Comparator.comparingInt((ThemePojo other) -> sharedTags(theme, other))
                .thenComparingLong(ThemePojo::getDownloads).reversed();
    }

    private static int sharedTags(ThemePojo theme, ThemePojo other) {
        int shared = 0;
        // Counts each of other's tags found in theme's list, so a tag repeated in other's list
        // counts each time.
        for (String tag : other.getTag()) {
            if (theme.getTag().contains(tag)) {
                shared++;
            }
        }
        return shared;
    }
}
