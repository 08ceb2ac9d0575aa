/*
 * Shows the detail screen for this app's own theme by filling in base-class hooks. getThemeModel
 * shows the loading view and loads the theme, and onLoaded hides the view again; the two hooks
 * share the loading field.
 */
package com.welrovan.smart.lovebear.theme;

import android.os.Bundle;
import android.view.View;

import com.welrovan.smart.android.theme.BaseThemeDetailActivity;
import com.welrovan.smart.android.theme.utils.LocalThemeManager;
import com.welrovan.smart.android.theme.utils.ThemePojo;

public class MainActivity extends BaseThemeDetailActivity {

    private View loading;

    @Override
    protected void onPreCreate(Bundle savedInstanceState) {

    }

    @Override
    protected ThemePojo getThemeModel() {

        try {
            loading = findViewById(R.id.ad_loading);
            loading.setVisibility(View.VISIBLE);
            return LocalThemeManager.getMyTheme(getApplicationContext());
        } catch (Exception e) {
            // Any failure, such as the view lookup returning null, yields null rather than an
            // exception.
            return null;
        }
    }

    @Override
    protected void onLoaded() {
        // The field is still null if getThemeModel failed before the lookup, so fetch the view
        // again.
        if (loading == null) {
            loading = findViewById(R.id.ad_loading);
        }
        loading.setVisibility(View.GONE);
    }
}
