package com.leo.reproductor;

import android.app.Notification;

public final /* synthetic */ class XplayScreen$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ void startForegroundCompat(DownloadService service, int notificationId,
                                                            Notification notification, int serviceType) {
        service.startForeground(notificationId, notification, serviceType);
    }
}
