package com.welrovan.smart.android.theme.utils;

import android.content.Context;

import com.welrovan.smart.android.theme.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocalThemeManager {

    private static final String SCREENSHOTS = "screenshots";

    // This app's own theme, with the screenshots it ships in assets/screenshots
    public static ThemePojo getMyTheme(Context context) throws IOException {
        List<String> screenshots = new ArrayList<>();
        // The names are used in the order list() returns them.
        for (String file : context.getAssets().list(SCREENSHOTS)) {
            screenshots.add("assets://" + SCREENSHOTS + "/" + file);
        }
        String packageName = context.getPackageName();
        // No thumbnail or download address; the version is the one installed for this app's own
        // package.
        return new ThemePojo(context.getString(R.string.theme_name), packageName, "", "", screenshots,
                ThemeUtils.get().getVersionCode(context, packageName));
    }
}
