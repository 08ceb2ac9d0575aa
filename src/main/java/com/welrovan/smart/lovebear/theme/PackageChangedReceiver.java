/*
 * Turns a package-change broadcast into a theme-change broadcast sent only inside this app.
 */
package com.welrovan.smart.lovebear.theme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrovan.smart.android.theme.utils.ThemeUtils;

public class PackageChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A broadcast without a data URI throws here and is silently dropped by the catch.
            String packageName = intent.getData().getSchemeSpecificPart();

            if (packageName != null && !packageName.isEmpty()) {
                // setPackage limits delivery to receivers within this app.
                context.sendBroadcast(new Intent(ThemeUtils.THEME_INTENT_PACKGE_CHANGED).setPackage(context.getPackageName()));
            }

        } catch (Exception e) {
        }
    }
}
