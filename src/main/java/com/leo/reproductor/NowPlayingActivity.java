/*
 * A now-playing screen for the shared player. It rebuilds its content when the current track
 * changes and otherwise updates progress, buttons and the open panel in place. refresh() runs from
 * a 500 ms tick and on every player event, and it calls show() when the track's identity differs
 * from the one shown. show() creates the views and keeps references to them for refresh() to
 * update. A panel can show the queue or the lyrics, and dialogs handle lyrics editing, the sleep
 * timer, per-track volume and casting through a local server that is closed on dismiss or destroy.
 */
package com.leo.reproductor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.Player;
import androidx.media3.common.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class NowPlayingActivity extends Activity {
    /**
     * Matches the sleep-timer dialog labels by index; 0 pairs with Desactivado and turns the timer
     * off.
     */
    private static final int[] SLEEP_MINUTES = {0, 15, 30, 60};
    /**
     * Percent choices for per-track volume, stored as a fraction, for example 85 becomes 0.85f.
     */
    private static final int[] TRACK_VOLUMES = {100, 85, 70, 50};
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted in onCreate and removed only in onDestroy, so it keeps re-posting every 500 ms while
     * the activity is paused as well.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            refresh();
            handler.postDelayed(this, 500);
        }
    };
    private final Player.Listener listener = new Player.Listener() {
        @Override public void onEvents(Player player, Player.Events events) {
            refresh();
        }
    };
    private PlaybackHub hub;
    private FeatureStore store;
    private XplayScreen screen;
    /**
     * False until show() has run once, so the first refresh builds the screen even when nothing is
     * playing.
     */
    private boolean built;
    private MediaTrack shown;
    private TextView elapsed, total, lyricLine;
    private SeekBar seekBar;
    private Button playPause, shuffle, repeat, favorite;
    private LinearLayout panel;
    private String panelName = "";
    /**
     * Snapshot of the current index and the track keys taken when the queue panel was drawn;
     * refresh redraws the panel when a new snapshot differs.
     */
    private String queueState = "";
    /**
     * True while the seek bar is being dragged, so refresh does not overwrite the dragged position
     * or the elapsed label.
     */
    private boolean seeking;
    private String rawLyrics = "";
    private List<LrcParser.Line> lyrics = new ArrayList<>();
    private LocalCastServer castServer;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        hub = PlaybackHub.get(this);
        store = new FeatureStore(this);
        screen = new XplayScreen(this, "Reproduciendo", "Musica local");
        hub.player().addListener(listener);
        handler.post(tick);
    }

    @Override protected void onDestroy() {
        handler.removeCallbacks(tick);
        hub.player().removeListener(listener);
        closeCast();
        store.close();
        super.onDestroy();
    }

    private void refresh() {
        MediaTrack track = hub.currentTrack();
        // Rebuilds when nothing has been built yet, when a track appears or disappears, or when
        // its stableKey changes. A null track with a null shown after the first build does not
        // rebuild.
        if (!built || (track == null ? shown != null : shown == null || !track.stableKey().equals(shown.stableKey()))) {
            show(track);
        }
        // Without a track only the empty state exists and seekBar and the other views are never
        // assigned, so this return is required.
        if (track == null) return;
        Player player = hub.player();
        // Uses the track's stored duration while the player reports a non-positive duration, for
        // example before the media is prepared.
        long duration = player.getDuration() > 0 ? player.getDuration() : track.durationMs;
        long position = Math.max(0, player.getCurrentPosition());
        // At least 1, so a zero duration still gives the bar a valid maximum.
        seekBar.setMax((int) Math.max(1, duration));
        if (!seeking) {
            // Clamped to the duration, so a reported position past the end never exceeds the bar's
            // maximum.
            seekBar.setProgress((int) Math.min(position, duration));
            elapsed.setText(time(position));
        }
        total.setText(time(duration));
        playPause.setText(Util.shouldShowPlayButton(player) ? "Reproducir" : "Pausar");
        shuffle.setBackground(screen.shape(player.getShuffleModeEnabled() ? screen.colors.accent : screen.colors.raised));
        int mode = player.getRepeatMode();
        String repeatLabel = mode == Player.REPEAT_MODE_ONE ? "Repetir una" : mode == Player.REPEAT_MODE_ALL ? "Repetir todo" : "Repetir no";
        // Text and icon are reset only when the repeat mode changed, not on every tick.
        if (!repeatLabel.contentEquals(repeat.getText())) {
            repeat.setText(repeatLabel);
            icon(repeat, mode == Player.REPEAT_MODE_ONE ? R.drawable.ic_xplay_repeat_one : R.drawable.ic_xplay_repeat);
        }
        if ("lyrics".equals(panelName)) {
            // Lyrics with no parsed timed lines are shown whole; otherwise the line matching the
            // playback position is shown.
            lyricLine.setText(lyrics.isEmpty() ? rawLyrics : LrcParser.lineAt(lyrics, position));
        }
        // Compares snapshots, so queue changes made outside this screen also redraw the open queue
        // panel.
        if ("queue".equals(panelName) && !queueState.equals(queueState())) showPanel("queue");
    }

    private void show(MediaTrack track) {
        built = true;
        // shown is recorded before the early return, so refresh does not rebuild the empty state
        // on every tick.
        shown = track;
        screen.content.removeAllViews();
        if (track == null) {
            screen.content.addView(new XplayEmptyState(this, "Nada en reproduccion",
                    "Elige una cancion de tu biblioteca para empezar.", R.drawable.ic_xplay_music,
                    screen.colors.surface, screen.colors.accent, screen.colors.text, screen.colors.muted, XplayShapes.CARD));
            return;
        }
        // Lyrics saved in the store win; the file's embedded lyrics are read only when none are
        // stored.
        rawLyrics = store.lyricsFor(track);
        if (rawLyrics.isEmpty()) rawLyrics = EmbeddedLyrics.read(this, track.uri);
        lyrics = LrcParser.parse(rawLyrics);

        XplayArtwork artwork = new XplayArtwork(this);
        artwork.bind(track, track.title, screen.colors.accent, screen.colors.text, XplayShapes.CARD);
        screen.content.addView(artwork, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screen.dp(260)));
        screen.content.addView(screen.text(track.title, XplayTypography.TITLE, true));
        TextView artist = screen.text(track.artist, XplayTypography.BODY, false);
        artist.setTextColor(screen.colors.muted);
        screen.content.addView(artist);

        LinearLayout progress = screen.row();
        elapsed = screen.text("0:00", XplayTypography.CAPTION, false);
        total = screen.text(time(track.durationMs), XplayTypography.CAPTION, false);
        seekBar = new SeekBar(this);
        seekBar.setProgressTintList(ColorStateList.valueOf(screen.colors.accent));
        seekBar.setThumbTintList(ColorStateList.valueOf(screen.colors.accent));
        // Dragging only updates the elapsed label, and the player seeks once, when the touch ends.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                if (fromUser) elapsed.setText(time(value));
            }

            @Override public void onStartTrackingTouch(SeekBar bar) {
                seeking = true;
            }

            @Override public void onStopTrackingTouch(SeekBar bar) {
                seeking = false;
                hub.player().seekTo(bar.getProgress());
            }
        });
        progress.addView(elapsed);
        progress.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        progress.addView(total);
        screen.content.addView(progress);

        LinearLayout controls = screen.row();
        action(controls, "Anterior", 0, () -> hub.player().seekToPrevious());
        // Media3's helper chooses play or pause from the player state, and refresh labels the
        // button with the matching shouldShowPlayButton check.
        playPause = action(controls, "Reproducir", 0, () -> Util.handlePlayPauseButtonAction(hub.player()));
        action(controls, "Siguiente", 0, () -> hub.player().seekToNext());
        screen.content.addView(controls);

        LinearLayout modes = screen.row();
        shuffle = action(modes, "Aleatorio", R.drawable.ic_xplay_shuffle, () -> hub.toggleShuffle());
        repeat = action(modes, "Repetir no", R.drawable.ic_xplay_repeat, () -> hub.cycleRepeatMode());
        // Flips the stored liked flag and updates only this button, without a rebuild.
        favorite = action(modes, "Favorito", 0, () -> {
            store.setLiked(track, !store.isLiked(track));
            showLiked(track);
        });
        showLiked(track);
        screen.content.addView(modes);

        LinearLayout tools = screen.row();
        // Tapping the button of the panel already open sends an empty name, which closes it.
        action(tools, "Cola", R.drawable.ic_xplay_queue, () -> showPanel("queue".equals(panelName) ? "" : "queue"));
        action(tools, "Letra", R.drawable.ic_xplay_lyrics, () -> showPanel("lyrics".equals(panelName) ? "" : "lyrics"));
        action(tools, "Volumen", R.drawable.ic_xplay_equalizer, () -> trackVolume(track));
        screen.content.addView(tools);
        LinearLayout more = screen.row();
        action(more, "Temporizador", R.drawable.ic_xplay_sleep, this::sleepTimer);
        action(more, "Cast", 0, () -> cast(track));
        if (track.video) {
            action(more, "Ver video", 0, () -> startActivity(new Intent(this, VideoPlayerActivity.class)));
        }
        screen.content.addView(more);

        panel = screen.column();
        screen.content.addView(panel);
        // Reopens the panel that was open before the rebuild, so the queue or lyrics stay visible
        // across a track change.
        showPanel(panelName);
    }

    private void showLiked(MediaTrack track) {
        boolean liked = store.isLiked(track);
        favorite.setText(liked ? "En favoritos" : "Favorito");
        icon(favorite, liked ? R.drawable.ic_xplay_favorite : R.drawable.ic_xplay_favorite_border);
    }

    /**
     * Any other name, including the empty one, leaves the panel cleared.
     */
    private void showPanel(String name) {
        panelName = name;
        panel.removeAllViews();
        if ("queue".equals(name)) {
            queueState = queueState();
            List<MediaTrack> queue = hub.queue();
            int current = hub.player().getCurrentMediaItemIndex();
            panel.addView(screen.text("Cola · " + queue.size() + " canciones", XplayTypography.SECTION, true));
            for (int i = 0; i < queue.size(); i++) {
                MediaTrack item = queue.get(i);
                int index = i;
                LinearLayout row = screen.row();
                // The current item gets the ▶ mark, bold text and the accent color. Tapping any
                // row seeks to that index at position 0.
                TextView label = screen.text((i == current ? "▶ " : "") + item.title + "\n" + item.artist,
                        XplayTypography.BODY, i == current);
                if (i == current) label.setTextColor(screen.colors.accent);
                label.setOnClickListener(view -> hub.player().seekTo(index, 0));
                row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                // Each small button runs its queue action and then redraws the panel, so the move
                // or removal shows at once.
                small(row, "↑", "Subir", () -> hub.moveInQueue(item, -1));
                small(row, "↓", "Bajar", () -> hub.moveInQueue(item, 1));
                small(row, "✕", "Quitar", () -> hub.removeFromQueue(item));
                panel.addView(row);
            }
            panel.addView(screen.button("Vaciar el resto de la cola", () -> hub.clearQueueExceptCurrent()));
        } else if ("lyrics".equals(name)) {
            lyricLine = screen.text("", XplayTypography.SECTION, true);
            lyricLine.setTextColor(screen.colors.accent);
            panel.addView(lyricLine);
            if (rawLyrics.isEmpty()) panel.addView(screen.text("Esta cancion no tiene letra guardada.", 14, false));
            panel.addView(screen.button("Editar letra", this::editLyrics));
            // Fills the lyric line now instead of at the next tick. There is no recursion, because
            // refresh calls showPanel only for the queue panel.
            refresh();
        }
    }

    /**
     * The current index followed by one stableKey per line. For example, index 1 with keys a and b
     * gives "1\na\nb".
     */
    private String queueState() {
        StringBuilder state = new StringBuilder().append(hub.player().getCurrentMediaItemIndex());
        for (MediaTrack item : hub.queue()) state.append('\n').append(item.stableKey());
        return state.toString();
    }

    private void small(LinearLayout row, String label, String description, Runnable action) {
        Button button = screen.button(label, () -> {
            action.run();
            showPanel("queue");
        });
        button.setContentDescription(description);
        row.addView(button, new LinearLayout.LayoutParams(screen.dp(44), screen.dp(44)));
    }

    private void editLyrics() {
        // Captures the track when the dialog opens, so the lyrics are saved to that track even if
        // playback moves on meanwhile.
        MediaTrack track = shown;
        EditText field = screen.input("[00:12.00] Primera linea");
        field.setSingleLine(false);
        field.setMinLines(6);
        field.setText(rawLyrics);
        new AlertDialog.Builder(this).setTitle("Letra · " + track.title).setView(field)
                .setPositiveButton("Guardar", (dialog, which) -> {
                    store.saveLyrics(track, field.getText().toString());
                    // Reloads from the store instead of using the field text, so the panel shows
                    // exactly what was saved.
                    rawLyrics = store.lyricsFor(track);
                    lyrics = LrcParser.parse(rawLyrics);
                    showPanel("lyrics");
                })
                .setNegativeButton("Cancelar", null).show();
    }

    private void sleepTimer() {
        String[] labels = {"Desactivado", "15 minutos", "30 minutos", "60 minutos"};
        new AlertDialog.Builder(this).setTitle("Temporizador de apagado").setItems(labels, (dialog, which) -> {
            hub.setSleepTimer(SLEEP_MINUTES[which]);
            Toast.makeText(this, which == 0 ? "Temporizador desactivado"
                    : "La musica se pausara en " + labels[which], Toast.LENGTH_SHORT).show();
        }).show();
    }

    private void trackVolume(MediaTrack track) {
        String[] labels = new String[TRACK_VOLUMES.length];
        int checked = 0;
        // Preselects the option whose percent equals the stored gain rounded; 0.7f → 70 → index 2.
        // With no match, 100 % is preselected.
        float gain = store.replayGainFor(track);
        for (int i = 0; i < labels.length; i++) {
            labels[i] = TRACK_VOLUMES[i] + " %";
            if (Math.round(gain * 100) == TRACK_VOLUMES[i]) checked = i;
        }
        new AlertDialog.Builder(this).setTitle("Volumen de esta cancion").setSingleChoiceItems(labels, checked, (dialog, which) -> {
            store.saveReplayGain(track, TRACK_VOLUMES[which] / 100f);
            hub.setFeatureStore(store);
            dialog.dismiss();
            // The gain is saved either way, and the toast reports whether the hub applies it now
            // or only once normalization is on.
            Toast.makeText(this, hub.normalizationEnabled() ? "Volumen de la cancion: " + labels[which]
                    : "Guardado. Se aplica con la normalizacion activada en Más", Toast.LENGTH_SHORT).show();
        }).show();
    }

    private void cast(MediaTrack track) {
        // Closes any previous server first, so this screen holds only one. Dismissing the dialog,
        // by Detener or any other way, closes the new one.
        closeCast();
        String message;
        try {
            castServer = new LocalCastServer(this, track);
            message = "Abre esta direccion en el receptor:\n" + castServer.url();
        } catch (IOException error) {
            // On failure castServer stays null and the dialog shows the exception's message
            // instead of an address.
            message = error.getMessage();
        }
        new AlertDialog.Builder(this).setTitle("Cast · " + track.title).setMessage(message)
                .setPositiveButton("Detener", null)
                .setOnDismissListener(dialog -> closeCast()).show();
    }

    private void closeCast() {
        if (castServer != null) castServer.close();
        castServer = null;
    }

    private Button action(LinearLayout parent, String label, int icon, Runnable action) {
        screen.addAction(parent, label, action);
        // Takes the parent's last child as the button addAction just added; an icon of 0 means no
        // icon.
        Button button = (Button) parent.getChildAt(parent.getChildCount() - 1);
        if (icon != 0) icon(button, icon);
        return button;
    }

    private static void icon(Button button, int icon) {
        button.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
    }

    /**
     * Negative input shows 0:00, and hours appear only from one hour up: 3725000 ms → 1:02:05,
     * 65000 ms → 1:05.
     */
    private static String time(long millis) {
        long seconds = Math.max(0, millis / 1000);
        return seconds >= 3600
                ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }
}
