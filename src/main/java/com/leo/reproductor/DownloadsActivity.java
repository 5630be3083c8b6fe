/*
 * Turns a pasted or shared link into downloadable formats, queues the one chosen and lists every
 * job with controls for that job. Link resolution runs on a single background thread and posts its
 * result to the main handler; everything else runs on the main thread. refresh() rebuilds the job
 * cards and the pause-all and concurrency buttons from the repository and shared preferences. It
 * runs after each action and reschedules itself every second until onPause or onDestroy removes
 * it.
 */
package com.leo.reproductor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DownloadsActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Kept as one instance so removeCallbacks can find and cancel the pending refresh.
     */
    private final Runnable refresher = this::refresh;
    private final Button[] concurrency = new Button[3];
    private XplayScreen screen;
    private DownloadManager manager;
    private SharedPreferences preferences;
    private EditText link;
    private TextView status;
    private LinearLayout formats;
    private Button pauseAll;
    /**
     * Child index where the job cards begin in screen.content. Views before it are the fixed
     * controls, and refresh never removes them.
     */
    private int jobsStart;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        manager = DownloadManager.get(this);
        preferences = getSharedPreferences("downloads", Context.MODE_PRIVATE);
        screen = new XplayScreen(this, "Descargas", "Audio y video desde enlaces HTTPS");
        link = screen.input("Pega un enlace https://");
        // Text shared from another app fills the link field, trimmed.
        String shared = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        if (shared != null) link.setText(shared.trim());
        screen.content.addView(link);
        screen.content.addView(screen.button("Obtener formatos", this::resolve));
        status = screen.text("", 14, false);
        status.setTextColor(screen.colors.muted);
        screen.content.addView(status);
        formats = screen.column();
        screen.content.addView(formats);

        LinearLayout controls = screen.row();
        // The button starts without a label; refresh sets it from the pause_all preference. A tap
        // sends the manager the opposite of the stored flag.
        screen.addAction(controls, "", () -> {
            manager.pauseAll(!preferences.getBoolean("pause_all", false));
            refresh();
        });
        pauseAll = (Button) controls.getChildAt(0);
        screen.content.addView(controls);
        LinearLayout simultaneous = screen.row();
        simultaneous.addView(screen.text("Descargas simultáneas", 14, false),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
        for (int i = 0; i < concurrency.length; i++) {
            // A fresh count for each pass lets each lambda capture its own value. Button i is
            // child i+1 of the row because child 0 is the label.
            int count = i + 1;
            screen.addAction(simultaneous, String.valueOf(count), () -> {
                preferences.edit().putInt("concurrent", count).apply();
                refresh();
            });
            concurrency[i] = (Button) simultaneous.getChildAt(count);
        }
        screen.content.addView(simultaneous);
        jobsStart = screen.content.getChildCount();
        screen.root.addView(XplayNavigation.online(screen));
        // The manager is woken only when it reports pending work.
        if (!manager.idle()) manager.wake();
    }

    @Override protected void onResume() {
        super.onResume();
        refresh();
    }

    @Override protected void onPause() {
        // Stops the one-second loop while hidden; onResume calls refresh, which schedules it
        // again.
        handler.removeCallbacks(refresher);
        super.onPause();
    }

    @Override protected void onDestroy() {
        handler.removeCallbacks(refresher);
        worker.shutdownNow();
        super.onDestroy();
    }

    private void resolve() {
        String source = link.getText().toString().trim();
        // The old format buttons are cleared before the lookup, so only the list for the new link
        // can be tapped.
        formats.removeAllViews();
        status.setText("Consultando el enlace…");
        worker.execute(() -> {
            try {
                DownloadableRemoteMedia media = RemoteMediaResolver.resolve(source);
                handler.post(() -> { if (!isDestroyed()) showFormats(media); });
            } catch (Exception error) {
                // Falls back to a fixed message when the exception carries none.
                String message = error.getMessage() == null ? "No se pudo consultar el enlace" : error.getMessage();
                handler.post(() -> status.setText(message));
            }
        });
    }

    private void showFormats(DownloadableRemoteMedia media) {
        status.setText(media.title + " · elige un formato");
        for (DownloadableRemoteMedia.Variant variant : media.variants) {
            // Each button captures its own variant. If enqueue throws IllegalArgumentException,
            // its message is shown and the format list stays so another format can be picked.
            formats.addView(screen.button(variant.label + " · " + size(variant.size), () -> {
                try {
                    manager.enqueue(media.source, variant.url, variant.audioUrl, media.title,
                            variant.key, variant.video, variant.mime);
                    formats.removeAllViews();
                    status.setText("En cola: " + media.title);
                } catch (IllegalArgumentException error) {
                    status.setText(error.getMessage());
                }
                refresh();
            }));
        }
    }

    private void refresh() {
        // Cancels any pending tick first, so calls from actions do not stack extra loops; one
        // callback is scheduled again at the end.
        handler.removeCallbacks(refresher);
        boolean paused = preferences.getBoolean("pause_all", false);
        pauseAll.setText(paused ? "Reanudar todo" : "Pausar todo");
        // The default of 2 makes the middle button the highlighted one until the user picks
        // another.
        int selected = preferences.getInt("concurrent", 2);
        for (int i = 0; i < concurrency.length; i++) {
            concurrency[i].setBackground(screen.shape(i + 1 == selected ? screen.colors.accent : screen.colors.raised));
        }
        // Removes only the views from jobsStart onward, that is, the previous job cards.
        screen.content.removeViews(jobsStart, screen.content.getChildCount() - jobsStart);
        List<DownloadRepository.Job> jobs = manager.repository.all();
        if (jobs.isEmpty()) screen.message("Sin descargas", "Pega un enlace o compártelo desde otra app.");
        for (DownloadRepository.Job job : jobs) {
            LinearLayout card = screen.card();
            card.addView(screen.text(job.title, XplayTypography.BODY, true));
            // Capitalizes the state for display. For example, a job in descargando with 524288
            // bytes and total -1 reads "Descargando · 512 KB de ?".
            String detail = Character.toUpperCase(job.state.charAt(0)) + job.state.substring(1)
                    + " · " + size(job.bytes) + " de " + size(job.total);
            if ("descargando".equals(job.state)) detail += " · " + size(job.speed) + "/s";
            TextView line = screen.text(detail, XplayTypography.CAPTION, false);
            line.setTextColor(screen.colors.muted);
            card.addView(line);
            if (!job.error.isEmpty()) card.addView(screen.text(job.error, XplayTypography.CAPTION, false));
            LinearLayout actions = screen.row();
            // Active jobs get Pausar and Cancelar, and paused jobs get Reanudar and Cancelar.
            // Failed jobs get Reanudar and Quitar. Completed jobs get Reproducir and Quitar, and
            // any other state gets only Quitar.
            if (job.active()) screen.addAction(actions, "Pausar", () -> act(() -> manager.pause(job.id)));
            if ("pausada".equals(job.state) || "fallida".equals(job.state))
                screen.addAction(actions, "Reanudar", () -> act(() -> manager.resume(job.id)));
            if ("completada".equals(job.state)) screen.addAction(actions, "Reproducir", () -> play(job.id));
            if (job.active() || "pausada".equals(job.state))
                screen.addAction(actions, "Cancelar", () -> act(() -> manager.cancel(job.id)));
            else screen.addAction(actions, "Quitar de la lista", () -> act(() -> manager.forget(job.id)));
            card.addView(actions);
        }
        // One second later the screen rebuilds again, so progress and speed update while it is
        // visible.
        handler.postDelayed(refresher, 1000);
    }

    private void act(Runnable action) {
        action.run();
        refresh();
    }

    private void play(long id) {
        // Looks the job up among completed tracks to get a track built on its output URI. If the
        // job is no longer completed with an output, nothing happens.
        for (MediaTrack track : manager.repository.completedTracks()) {
            if (track.id != id) continue;
            // Replaces playback with a one-track queue starting at index 0, then opens the video
            // or audio player depending on the track's video flag.
            PlaybackHub.get(this).playQueue(Collections.singletonList(track), 0);
            startActivity(new Intent(this, track.video ? VideoPlayerActivity.class : NowPlayingActivity.class));
            return;
        }
    }

    /**
     * A negative size means unknown. Under 1 MiB the size rounds up to whole KB (1 byte → 1 KB,
     * 1536 → 2 KB); otherwise it shows MiB with one decimal, for example 1572864 → 1.5 MB.
     */
    private static String size(long bytes) {
        if (bytes < 0) return "?";
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%d KB", (bytes + 1023) / 1024);
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }
}
