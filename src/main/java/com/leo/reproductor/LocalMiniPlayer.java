/*
 * Compact bar that shows the current local track's title and playback progress and opens the full
 * player when tapped. While the view is attached, a runnable on the main thread polls the shared
 * playback hub every 700 ms and hides the bar when there is no track.
 */
package com.leo.reproductor;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

final class LocalMiniPlayer extends LinearLayout {
    private final PlaybackHub hub;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView title;
    private final ProgressBar progress;
    /**
     * Reschedules itself on every run, so it keeps polling until onDetachedFromWindow removes it.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            MediaTrack track = hub.currentTrack();
            setVisibility(track == null ? GONE : VISIBLE);
            if (track != null) {
                title.setText("Musica local · " + track.title);
                long duration = hub.player().getDuration();
                // Progress is per mille of duration: 30 000 ms into a 120 000 ms track gives 250
                // of 1000, and an unknown or zero duration shows 0.
                progress.setProgress(duration > 0
                        ? (int) (hub.player().getCurrentPosition() * 1_000 / duration) : 0);
            }
            handler.postDelayed(this, 700);
        }
    };

    LocalMiniPlayer(Context context) {
        super(context);
        hub = PlaybackHub.get(context);
        setOrientation(VERTICAL);
        XplayColors colors;
        // The store is needed only to read the theme colors, so it is closed right after.
        try (FeatureStore store = new FeatureStore(context)) {
            colors = new XplayColors(store);
        }
        setPadding(20, 12, 20, 12);
        setBackgroundColor(colors.surface);
        title = new TextView(context);
        title.setTextColor(colors.text);
        title.setTextSize(14);
        title.setSingleLine();
        addView(title);
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(1_000);
        addView(progress);
        setOnClickListener(v -> context.startActivity(new Intent(context, NowPlayingActivity.class)));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler.post(tick);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the callback ends the polling loop, so no ticks run while the view is off
        // screen.
        handler.removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}
