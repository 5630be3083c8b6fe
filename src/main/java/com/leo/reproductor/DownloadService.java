package com.leo.reproductor;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class DownloadService extends Service {
    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
