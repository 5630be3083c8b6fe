/*
 * Asks for the notification-posting permission at most once, and only on API 33 and later when it
 * is not yet granted; openSettings opens the app's system notification settings.
 */
package com.leo.reproductor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

final class NotificationAccess {
    static void requestOnce(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return;

        SharedPreferences preferences = activity.getSharedPreferences("notification_access", Activity.MODE_PRIVATE);
        if (preferences.getBoolean("requested", false)) return;

        // The flag is saved before the prompt, so a denial or dismissal never triggers another
        // request; later changes have to go through openSettings.
        preferences.edit().putBoolean("requested", true).apply();
        activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 83);
    }

    static void openSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
    }
}
