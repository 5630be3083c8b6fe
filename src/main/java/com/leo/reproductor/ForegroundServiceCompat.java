/*
 * Wraps the three-argument startForeground that DownloadService calls only inside its API 29 and
 * above branch.
 */
package com.leo.reproductor;

import android.app.Notification;

public final class ForegroundServiceCompat {
    public static void startForegroundCompat(DownloadService service, int notificationId,
                                             Notification notification, int serviceType) {
        service.startForeground(notificationId, notification, serviceType);
    }
}
