/*
 * Runs queued downloads as a foreground service and keeps one low-importance notification that
 * sums them up. onCreate creates the channel and enters the foreground. Each start command enters
 * the foreground again and hands tick to the shared DownloadManager as its callback. tick then
 * refreshes the notification, or removes it and stops the service once the manager reports idle.
 * notification() reads every job in the manager's repository, and only the active ones go into the
 * text and the progress bar.
 */
package com.leo.reproductor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/** Servicio en primer plano que mantiene la cola de descargas mientras haya trabajos activos. */
public final class DownloadService extends Service {
    private static final int NOTIFICATION_ID = 1003;
    private static final String CHANNEL = "downloads";
    private DownloadManager manager;

    @Override public void onCreate() {
        super.onCreate();
        // The channel has to exist before foreground() posts the first notification on it.
        // IMPORTANCE_LOW shows the notification without sound.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "Descargas", NotificationManager.IMPORTANCE_LOW));
        manager = DownloadManager.get(this);
        foreground();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        foreground();
        manager.start(this::tick);
        // START_NOT_STICKY means the system does not restart the service on its own if the process
        // is killed.
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        manager.detach();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each call either ends the service or reposts the notification under the same id, which
     * replaces the foreground notification in place.
     */
    private void tick() {
        if (manager.idle()) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        } else {
            getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification());
        }
    }

    private void foreground() {
        Notification notification = notification();
        // The startForeground overload that takes a service type exists only from API 29, so older
        // versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundServiceCompat.startForegroundCompat(this, NOTIFICATION_ID,
                    notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private Notification notification() {
        List<String> lines = new ArrayList<>();
        long bytes = 0, total = 0;
        boolean unknown = false;
        for (DownloadRepository.Job job : manager.repository.all()) {
            if (!job.active()) continue;
            // Per-job text: 512 of 2048 bytes gives 512*100/2048 = 25 %. When the total is unknown
            // (zero or less), the job's state string is shown instead.
            String percent = job.total > 0 ? (job.bytes * 100 / job.total) + " %" : job.state;
            lines.add(job.title + " · " + percent);
            bytes += job.bytes;
            if (job.total > 0) total += job.total; else unknown = true;
        }
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, DownloadsActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String text = lines.isEmpty() ? "Preparando descargas" : String.join("\n", lines);
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(lines.isEmpty() ? "Descargas de Xplay" : "Descargando " + lines.size()
                        + (lines.size() == 1 ? " archivo" : " archivos"))
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setProgress(100, total > 0 ? (int) (bytes * 100 / total) : 0, unknown || total <= 0)
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }
}
