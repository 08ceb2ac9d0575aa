package com.welrovan.smart.android.theme.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class AppModel {

    private final String name;
    private final String packageName;

    // The launcher entry of the theme catalogue
    public AppModel(JSONObject launcher) throws JSONException {
        name = launcher.getString("name");
        packageName = launcher.getString("packageName");
    }

    // No catalogue: the Smart launcher itself
    public AppModel() {
        name = "Smart Launcher";
        // Copied when constructed, so it holds whatever the last parsed catalogue set.
        packageName = ThemeUtils.LAUNCHER_PACKAGE;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }
}
