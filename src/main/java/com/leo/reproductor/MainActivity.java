/*
 * Main screen of the player. A navigation row switches between the search, music library and
 * settings sections, and show() rebuilds screen.content from scratch each time. The library comes
 * from loadLibrary, which scans device media plus completed downloads on a single background
 * thread, applies tag overrides and re-renders on the UI thread. A download-complete broadcast,
 * tag edits, cover changes and deletions all trigger it again. Shared or picked media becomes a
 * MediaTrack list that is handed to PlaybackHub before a player activity opens. The section, tab,
 * group, playlistId and query fields hold the view state, so every rebuild returns to the same
 * place.
 */
package com.leo.reproductor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

public final class MainActivity extends Activity {
    /**
     * Intent extra that onCreate and onNewIntent read to choose a section. showMore writes "more"
     * into it before recreate() so that the rebuilt activity reopens on settings.
     */
    static final String OPEN_SECTION = "com.leo.reproductor.OPEN_SECTION";
    /**
     * onActivityResult and onRequestPermissionsResult dispatch on these codes, alongside
     * TrackDeletion's own REQUEST and PERMISSION codes.
     */
    private static final int REQUEST_AUDIO = 81, REQUEST_IMPORT = 82, REQUEST_VIDEOS = 84, REQUEST_COVER = 85;
    /**
     * Each entry is a display name plus a hex color. The hex is parsed for the button background
     * and stored as custom_accent when chosen.
     */
    private static final String[][] ACCENTS = {{"Violeta", "#9857F2"}, {"Verde", "#1DB954"},
            {"Naranja", "#FF6D3A"}, {"Azul", "#3D8BFF"}, {"Rosa", "#E91E63"}, {"Turquesa", "#14B8A6"}};
    /**
     * Indexed in parallel with the labels in onCreate and with the navigation children in show(),
     * so the three must stay in the same order.
     */
    private static final String[] SECTIONS = {"search", "youtube", "music", "more"};
    /**
     * TABS, TAB_LABELS and TAB_ICONS are parallel arrays. showMusic lays them out four per row and
     * reads up to start + 4, so the length must stay a multiple of four.
     */
    private static final String[] TABS = {"songs", "favorites", "recent", "playlists", "albums", "artists", "genres", "folders"};
    private static final String[] TAB_LABELS = {"Canciones", "Favoritos", "Recientes", "Listas", "Álbumes", "Artistas", "Géneros", "Carpetas"};
    private static final int[] TAB_ICONS = {R.drawable.ic_xplay_music, R.drawable.ic_xplay_favorite, R.drawable.ic_xplay_history,
            R.drawable.ic_xplay_playlist, R.drawable.ic_xplay_album, R.drawable.ic_xplay_artist, R.drawable.ic_xplay_genre,
            R.drawable.ic_xplay_folder};
    /**
     * A single thread makes library scans run one at a time, in the order they were requested.
     */
    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    /**
     * Reloads the library whenever the DOWNLOAD_COMPLETE broadcast arrives, so finished downloads
     * appear without user action.
     */
    private final BroadcastReceiver downloads = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            loadLibrary();
        }
    };
    private XplayScreen screen;
    private LinearLayout navigation;
    /**
     * show() normalises its argument, so this field holds only "search", "music" or "more".
     */
    private String section = "music";
    /**
     * Replaced as a whole on the UI thread by loadLibrary. It stays empty until the first scan
     * finishes.
     */
    private List<MediaTrack> library = new ArrayList<>();
    /**
     * Stays false until the first scan lands; until then showMusic shows a loading line under the
     * tabs.
     */
    private boolean loaded;
    private String tab = "songs";
    /**
     * Name of the open album, artist, genre or folder group. When null, the list of groups is
     * shown instead.
     */
    private String group;
    /**
     * -1 shows the playlist overview; any other value opens that playlist's tracks.
     */
    private long playlistId = -1;
    /**
     * Kept so that the search text survives each rebuild of the search section.
     */
    private String query = "";
    /**
     * Stable key of the track whose cover is being picked. It is saved in instance state because
     * the picker result can arrive after the activity has been recreated.
     */
    private String coverKey;
    private TrackDeletion deletion;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        screen = new XplayScreen(this, "Xplay", "Tu musica y tus videos");
        // The mini player goes in before the navigation row, so it sits above it in the root
        // layout.
        screen.root.addView(new LocalMiniPlayer(this));
        navigation = screen.row();
        String[] labels = {"Buscar", "YouTube", "Música", "Más"};
        for (int i = 0; i < labels.length; i++) {
            String target = SECTIONS[i];
            screen.addAction(navigation, labels[i], () -> {
                // The YouTube button opens its own activity instead of a section, so section never
                // takes that value.
                if ("youtube".equals(target)) startActivity(new Intent(this, YouTubeActivity.class));
                else show(target);
            });
        }
        screen.root.addView(navigation);
        screen.root.addView(AdBannerSlot.create(screen), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, screen.dp(56)));
        // The callback given to TrackDeletion removes the track's URI from every playlist, forgets
        // each download job whose output string equals that URI, and then reloads the library.
        deletion = new TrackDeletion(this, track -> {
            try (PlaylistStore playlists = new PlaylistStore(this)) { playlists.removeEverywhere(track.uri); }
            DownloadManager manager = DownloadManager.get(this);
            for (DownloadRepository.Job job : manager.repository.all())
                if (track.uri.toString().equals(job.output)) manager.forget(job.id);
            loadLibrary();
        }, state);
        if (state != null) coverKey = state.getString("coverKey");
        IntentFilter filter = new IntentFilter("com.leo.reproductor.DOWNLOAD_COMPLETE");
        // The export flag overload exists from API 33. Marking the receiver not exported keeps
        // other apps from reaching it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(downloads, filter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(downloads, filter);
        StartupAdGate.start(this);
        NotificationAccess.requestOnce(this);
        // Without the audio permission nothing loads here; the library loads once
        // onRequestPermissionsResult sees the permission granted.
        if (!hasAudioPermission()) requestPermissions(new String[]{audioPermission()}, REQUEST_AUDIO);
        else loadLibrary();
        // A missing extra yields null, which show() turns into the music section.
        show(getIntent().getStringExtra(OPEN_SECTION));
        // Importing only on a fresh start keeps a recreated activity, for example after a theme
        // change, from queuing the same shared media again.
        if (state == null) importFrom(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, such as the one in showMore, see this intent
        // rather than the first one.
        setIntent(intent);
        // Without the extra, the current section is kept.
        if (intent.hasExtra(OPEN_SECTION)) show(intent.getStringExtra(OPEN_SECTION));
        importFrom(intent);
    }

    @Override protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate. shutdown() lets a queued scan finish,
        // and that scan's UI update is dropped through its isDestroyed check.
        unregisterReceiver(downloads);
        loader.shutdown();
        super.onDestroy();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        deletion.save(state);
        state.putString("coverKey", coverKey);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Deletion permissions go to TrackDeletion. Only the audio request continues past the next
        // line.
        if (requestCode == TrackDeletion.PERMISSION) deletion.permission(results);
        if (requestCode != REQUEST_AUDIO) return;
        if (hasAudioPermission()) loadLibrary();
        // The screen is re-rendered whether or not the permission was granted, so the permission
        // empty state is replaced or kept as appropriate.
        show(section);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The deletion result is forwarded before the cancel check, so TrackDeletion also sees
        // cancelled and data-less results.
        if (requestCode == TrackDeletion.REQUEST) deletion.result(resultCode);
        else if (resultCode != RESULT_OK || data == null) return;
        else if (requestCode == REQUEST_IMPORT) play(read(MediaImport.uris(data)), 0);
        else if (requestCode == REQUEST_VIDEOS) {
            List<Uri> videos = VisualMediaPicker.videosResult(resultCode, data);
            for (Uri uri : videos) VisualMediaPicker.persist(this, uri);
            play(read(videos), 0);
        } else if (requestCode == REQUEST_COVER && data.getData() != null && coverKey != null) {
            VisualMediaPicker.persist(this, data.getData());
            try (FeatureStore store = new FeatureStore(this)) {
                // The setting key is "artwork_" followed by the track's stable key, and the value
                // is the picked URI string.
                store.putSetting("artwork_" + coverKey, data.getData().toString());
            }
            // Reloading makes the new cover show up in the rebuilt list.
            loadLibrary();
        }
    }

    private static String audioPermission() {
        // READ_MEDIA_AUDIO replaces the storage permission from API 33 onward.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    private boolean hasAudioPermission() {
        return checkSelfPermission(audioPermission()) == PackageManager.PERMISSION_GRANTED;
    }

    private void loadLibrary() {
        // The worker holds the application context, not the activity, because the task may outlive
        // this activity.
        Context app = getApplicationContext();
        loader.execute(() -> {
            // scan's result must be a mutable list, because completed downloads are appended to it
            // in place.
            List<MediaTrack> tracks, found = MediaLibraryScanner.scan(app);
            found.addAll(DownloadManager.get(app).repository.completedTracks());
            try (FeatureStore features = new FeatureStore(app)) {
                tracks = features.applyTagOverrides(found);
            }
            runOnUiThread(() -> {
                // The activity may be destroyed by the time the scan finishes; its views must not
                // be touched then.
                if (isDestroyed()) return;
                library = tracks;
                loaded = true;
                // The settings section does not depend on the library, so it is not rebuilt.
                if (!"more".equals(section)) show(section);
            });
        });
    }

    private void importFrom(Intent intent) {
        String action = intent.getAction();
        // Only VIEW, SEND and SEND_MULTIPLE carry media to play. Any other action, such as a
        // launcher start, imports nothing.
        if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SEND.equals(action)
                || Intent.ACTION_SEND_MULTIPLE.equals(action)) play(read(MediaImport.uris(intent)), 0);
    }

    /**
     * All or nothing: the first URI that throws IllegalArgumentException shows its message and
     * empties the list, so play() then does nothing. Other exceptions propagate.
     */
    private List<MediaTrack> read(List<Uri> uris) {
        List<MediaTrack> tracks = new ArrayList<>();
        try {
            for (Uri uri : uris) tracks.add(MediaImport.read(this, uri));
        } catch (IllegalArgumentException error) {
            Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
            tracks.clear();
        }
        return tracks;
    }

    private void play(List<MediaTrack> tracks, int index) {
        // Empty input is ignored. index picks both the starting track and, through that track's
        // video flag, which player activity opens.
        if (tracks.isEmpty()) return;
        PlaybackHub.get(this).playQueue(tracks, index);
        startActivity(new Intent(this, tracks.get(index).video ? VideoPlayerActivity.class : NowPlayingActivity.class));
    }

    private void show(String value) {
        // Any value other than "search" or "more", including null and "youtube", becomes "music".
        section = "search".equals(value) || "more".equals(value) ? value : "music";
        // Highlighting relies on the navigation children being in SECTIONS order; for example,
        // "music" tints the third button with the accent color.
        for (int i = 0; i < navigation.getChildCount(); i++) {
            navigation.getChildAt(i).setBackground(screen.shape(SECTIONS[i].equals(section)
                    ? screen.colors.accent : screen.colors.raised));
        }
        screen.content.removeAllViews();
        if ("search".equals(section)) showSearch();
        else if ("more".equals(section)) showMore();
        else showMusic();
    }

    private void showSearch() {
        LinearLayout bar = screen.row();
        EditText field = screen.input("Titulo, artista o album");
        // Prefilling from query keeps the typed text when the section is rebuilt.
        field.setText(query);
        bar.addView(field, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout results = screen.column();
        Button submit = screen.button("Buscar", () -> {
            remember(field.getText().toString());
            searchResults(results, field);
        });
        bar.addView(submit);
        screen.content.addView(bar);
        screen.content.addView(results);
        // The keyboard action goes through the Buscar button, so it records history as well.
        // performClick returns true, which marks the action as handled.
        field.setOnEditorActionListener((view, action, event) -> submit.performClick());
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
            // Every edit re-renders results live. Only the button or the keyboard action saves the
            // term to history.
            @Override public void afterTextChanged(Editable text) { searchResults(results, field); }
        });
        searchResults(results, field);
    }

    private void searchResults(LinearLayout results, EditText field) {
        query = field.getText().toString();
        results.removeAllViews();
        String lower = query.trim().toLowerCase(Locale.ROOT);
        // With a blank query, recent searches appear as chips instead of results.
        if (lower.isEmpty()) {
            String saved;
            try (FeatureStore store = new FeatureStore(this)) { saved = store.setting("search_history", ""); }
            LinearLayout chips = null;
            for (String recent : saved.split("\n")) {
                if (recent.trim().isEmpty()) continue;
                // A new row starts when none exists yet or the current one holds four chips, so
                // six saved terms give rows of four and two.
                if (chips == null || chips.getChildCount() == 4) results.addView(chips = screen.row());
                // Setting the text fires the TextWatcher, which runs the search for that chip.
                screen.addAction(chips, recent, () -> field.setText(recent));
            }
            results.addView(screen.text("Busca en tu biblioteca por titulo, artista o album.", 14, false));
            return;
        }
        List<MediaTrack> found = new ArrayList<>();
        for (MediaTrack track : library) {
            // Matching is a substring test on the lower-cased title, artist and album joined by
            // spaces, so a query can span the end of the artist and the start of the album.
            if ((track.title + ' ' + track.artist + ' ' + track.album).toLowerCase(Locale.ROOT).contains(lower)) found.add(track);
        }
        tracks(results, found, "Sin resultados", "Nada en tu biblioteca coincide con «" + query.trim() + "».", -1);
    }

    /**
     * Stores up to eight recent terms, newest first and without duplicates. Remembering "b" when
     * the history is "a\nb\nc" gives "b\na\nc".
     */
    private void remember(String value) {
        String recent = value.trim();
        if (recent.isEmpty()) return;
        try (FeatureStore store = new FeatureStore(this)) {
            LinkedHashSet<String> history = new LinkedHashSet<>();
            history.add(recent);
            for (String old : store.setting("search_history", "").split("\n")) {
                // The new term is already in the set, so an older copy of it is skipped and the
                // size check caps the total at eight.
                if (!old.trim().isEmpty() && history.size() < 8) history.add(old);
            }
            store.putSetting("search_history", String.join("\n", history));
        }
    }

    private void showMusic() {
        // Without the permission, only the request message is shown: no import actions and no
        // tabs.
        if (!hasAudioPermission()) {
            screen.content.addView(new XplayEmptyState(this, "Permite el acceso a tu musica",
                    "Xplay necesita el permiso de audio para mostrar tu biblioteca.", R.drawable.ic_xplay_library,
                    screen.colors.surface, screen.colors.accent, screen.colors.text, screen.colors.muted, XplayShapes.CARD));
            return;
        }
        LinearLayout actions = screen.row();
        screen.addAction(actions, "Importar", () -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"audio/*", "video/*"})
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), REQUEST_IMPORT));
        screen.addAction(actions, "Videos", () -> startActivityForResult(VisualMediaPicker.videos(this), REQUEST_VIDEOS));
        screen.content.addView(actions);
        // Eight tabs give two rows: indexes 0–3 and 4–7.
        for (int start = 0; start < TABS.length; start += 4) {
            LinearLayout tabs = screen.row();
            for (int i = start; i < start + 4; i++) {
                String target = TABS[i];
                screen.addAction(tabs, TAB_LABELS[i], () -> {
                    tab = target;
                    group = null;
                    playlistId = -1;
                    show("music");
                });
                // i - start is the button's position within the current row.
                tabs.getChildAt(i - start).setPadding(screen.dp(2), 0, screen.dp(2), 0);
                if (target.equals(tab)) tabs.getChildAt(i - start).setBackground(screen.shape(screen.colors.accent));
            }
            screen.content.addView(tabs);
        }
        LinearLayout list = screen.column();
        screen.content.addView(list);
        // The tabs stay usable while the first scan is still running.
        if (!loaded) {
            list.addView(screen.text("Cargando tu biblioteca…", 14, false));
            return;
        }
        // tab only ever takes a value from TABS, so indexOf always finds it.
        int icon = TAB_ICONS[Arrays.asList(TABS).indexOf(tab)];
        if ("playlists".equals(tab)) {
            showPlaylists(list);
        } else if ("songs".equals(tab)) {
            tracks(list, library, "Tu biblioteca esta vacia", "Agrega musica al telefono o importa archivos.", -1);
        } else if ("favorites".equals(tab) || "recent".equals(tab)) {
            List<MediaTrack> chosen;
            try (FeatureStore store = new FeatureStore(this)) {
                chosen = "favorites".equals(tab) ? store.likedTracks(library) : store.recentTracks(library, 40);
            }
            tracks(list, chosen, "favorites".equals(tab) ? "Sin favoritos" : "Sin reproducciones recientes",
                    "favorites".equals(tab) ? "Marca canciones como favoritas desde su menu." : "Lo que escuches aparecera aqui.", -1);
        } else {
            Map<String, List<MediaTrack>> groups = new LinkedHashMap<>();
            for (MediaTrack track : library) {
                // The final branch covers "folders", because songs, favorites, recent and
                // playlists were handled above. LinkedHashMap keeps groups in the order they first
                // appear in the library.
                String name = "albums".equals(tab) ? track.album : "artists".equals(tab) ? track.artist
                        : "genres".equals(tab) ? track.genre : track.folderName;
                groups.computeIfAbsent(name, key -> new ArrayList<>()).add(track);
            }
            // A remembered group that no longer exists after a reload falls back to the group
            // list.
            if (group != null && groups.containsKey(group)) {
                list.addView(screen.button("‹ " + group, () -> { group = null; show("music"); }));
                // Each group holds at least one track, so the empty texts here are never shown.
                tracks(list, groups.get(group), "", "", -1);
            } else if (groups.isEmpty()) {
                empty(list, "Nada que agrupar", "Tu biblioteca esta vacia.", icon);
            } else {
                for (Map.Entry<String, List<MediaTrack>> entry : groups.entrySet()) {
                    entry(list, icon, entry.getKey(), count(entry.getValue().size()), () -> { group = entry.getKey(); show("music"); });
                }
            }
        }
    }

    private void showPlaylists(LinearLayout list) {
        // This store is closed when the method returns. The button lambdas run later, so each
        // opens its own store.
        try (PlaylistStore store = new PlaylistStore(this)) {
            if (playlistId >= 0) {
                List<MediaTrack> items = store.tracksFor(playlistId);
                String name = "Lista";
                // If the id no longer matches any playlist, the heading falls back to "Lista".
                for (PlaylistStore.Playlist playlist : store.playlists()) if (playlist.id == playlistId) name = playlist.name;
                LinearLayout actions = screen.row();
                screen.addAction(actions, "‹ " + name, () -> { playlistId = -1; show("music"); });
                screen.addAction(actions, "Reproducir", () -> play(items, 0));
                list.addView(actions);
                // Passing the playlist id makes tracks() add a Quitar button to each row.
                tracks(list, items, "Lista vacia", "Agrega canciones desde el menu de cada cancion.", playlistId);
                return;
            }
            LinearLayout create = screen.row();
            EditText name = screen.input("Nombre de la lista");
            create.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            create.addView(screen.button("Crear lista", () -> {
                // Blank names are ignored, but a non-blank name is stored untrimmed.
                if (name.getText().toString().trim().isEmpty()) return;
                try (PlaylistStore playlists = new PlaylistStore(this)) { playlists.createPlaylist(name.getText().toString()); }
                show("music");
            }));
            list.addView(create);
            List<PlaylistStore.Playlist> playlists = store.playlists();
            if (playlists.isEmpty()) empty(list, "Sin listas", "Crea una lista con un nombre.", R.drawable.ic_xplay_playlist);
            for (PlaylistStore.Playlist playlist : playlists) {
                entry(list, R.drawable.ic_xplay_playlist, playlist.name, count(playlist.count), () -> { playlistId = playlist.id; show("music"); });
            }
        }
    }

    private static String count(int count) {
        // Anything other than one, zero included, takes the plural form.
        return count == 1 ? "1 cancion" : count + " canciones";
    }

    private void empty(LinearLayout list, String title, String body, int icon) {
        list.addView(new XplayEmptyState(this, title, body, icon, screen.colors.surface, screen.colors.accent,
                screen.colors.text, screen.colors.muted, XplayShapes.CARD));
    }

    /**
     * Builds one tappable group or playlist row: tinted icon, bold title, muted detail, with open
     * run on click.
     */
    private void entry(LinearLayout list, int icon, String title, String detail, Runnable open) {
        LinearLayout row = screen.row();
        row.setPadding(0, screen.dp(6), 0, screen.dp(6));
        ImageView glyph = new ImageView(this);
        glyph.setImageResource(icon);
        glyph.setColorFilter(screen.colors.accent);
        row.addView(glyph, new LinearLayout.LayoutParams(screen.dp(40), screen.dp(40)));
        LinearLayout texts = screen.column();
        texts.setPadding(screen.dp(12), 0, 0, 0);
        texts.addView(screen.text(title, 15, true));
        TextView info = screen.text(detail, 12, false);
        info.setTextColor(screen.colors.muted);
        texts.addView(info);
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.setOnClickListener(view -> open.run());
        list.addView(row);
    }

    /**
     * playlist is -1 outside a playlist view; a value of zero or more adds per-row removal from
     * that playlist.
     */
    private void tracks(LinearLayout list, List<MediaTrack> tracks, String emptyTitle, String emptyBody, long playlist) {
        if (tracks.isEmpty()) {
            empty(list, emptyTitle, emptyBody, R.drawable.ic_xplay_music);
            return;
        }
        for (int i = 0; i < tracks.size(); i++) {
            MediaTrack track = tracks.get(i);
            int index = i;
            LinearLayout row = screen.row();
            row.setPadding(0, screen.dp(6), 0, screen.dp(6));
            XplayArtwork cover = new XplayArtwork(this);
            cover.setLayoutParams(new LinearLayout.LayoutParams(screen.dp(52), screen.dp(52)));
            cover.bind(track, track.title, screen.colors.accent, screen.colors.text, XplayShapes.CARD);
            row.addView(cover);
            LinearLayout texts = screen.column();
            texts.setPadding(screen.dp(12), 0, 0, 0);
            TextView title = screen.text(track.title, 15, true);
            title.setSingleLine();
            texts.addView(title);
            TextView subtitle = screen.text(track.subtitle(), 12, false);
            subtitle.setSingleLine();
            subtitle.setTextColor(screen.colors.muted);
            texts.addView(subtitle);
            TextView source = screen.text(track.sourceLabel(), 11, false);
            source.setTextColor(screen.colors.accent);
            texts.addView(source);
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (playlist >= 0) row.addView(screen.button("Quitar", () -> {
                try (PlaylistStore store = new PlaylistStore(this)) { store.removeTrack(playlist, track); }
                show("music");
            }));
            row.addView(screen.button("⋮", () -> menu(track)), new LinearLayout.LayoutParams(screen.dp(44), screen.dp(44)));
            // Tapping a row plays the whole displayed list, starting at that row's track.
            row.setOnClickListener(view -> play(tracks, index));
            list.addView(row);
        }
    }

    private void menu(MediaTrack track) {
        boolean liked;
        // liked is read once when the menu opens, and the favourite toggle flips that snapshot.
        try (FeatureStore store = new FeatureStore(this)) { liked = store.isLiked(track); }
        String[] items = {"Reproducir a continuacion", "Añadir a la cola", "Añadir a una lista",
                liked ? "Quitar de favoritos" : "Añadir a favoritos", "Editar etiquetas", "Cambiar portada", "Compartir", "Eliminar"};
        new AlertDialog.Builder(this).setTitle(track.title).setItems(items, (dialog, which) -> {
            // which follows the order of items, with the final else covering index 7, "Eliminar".
            if (which == 0) PlaybackHub.get(this).playNext(track);
            else if (which == 1) PlaybackHub.get(this).addToQueue(track);
            else if (which == 2) choosePlaylist(track);
            else if (which == 3) {
                try (FeatureStore store = new FeatureStore(this)) { store.setLiked(track, !liked); }
                show(section);
            } else if (which == 4) editTags(track);
            else if (which == 5) {
                // The key is recorded before the picker opens so that onActivityResult knows which
                // track the image belongs to.
                coverKey = track.stableKey();
                startActivityForResult(VisualMediaPicker.single(this, true), REQUEST_COVER);
            } else if (which == 6) MediaImport.share(this, track);
            else deletion.confirm(Collections.singletonList(track));
        }).show();
    }

    private void choosePlaylist(MediaTrack track) {
        List<PlaylistStore.Playlist> playlists;
        try (PlaylistStore store = new PlaylistStore(this)) { playlists = store.playlists(); }
        // Adding to a playlist needs an existing one; the user is pointed to the Listas tab
        // instead.
        if (playlists.isEmpty()) {
            Toast.makeText(this, "Crea una lista primero en Listas", Toast.LENGTH_SHORT).show();
            return;
        }
        String[] names = new String[playlists.size()];
        for (int i = 0; i < names.length; i++) names[i] = playlists.get(i).name;
        new AlertDialog.Builder(this).setTitle("Añadir a una lista").setItems(names, (dialog, which) -> {
            // which indexes playlists and names in parallel, because names was built in the same
            // order.
            try (PlaylistStore store = new PlaylistStore(this)) { store.addTrack(playlists.get(which).id, track); }
            Toast.makeText(this, "Añadida a " + names[which], Toast.LENGTH_SHORT).show();
            show(section);
        }).show();
    }

    /**
     * The form is prefilled from the stored edited tags. The field order (title, artist, album,
     * genre) matches the argument order of saveTags.
     */
    private void editTags(MediaTrack track) {
        FeatureStore.EditedTags tags;
        try (FeatureStore store = new FeatureStore(this)) { tags = store.editedTagsFor(track); }
        LinearLayout form = screen.column();
        form.setPadding(screen.dp(16), screen.dp(8), screen.dp(16), 0);
        EditText[] fields = {screen.input("Titulo"), screen.input("Artista"), screen.input("Album"), screen.input("Genero")};
        String[] values = {tags.title, tags.artist, tags.album, tags.genre};
        for (int i = 0; i < fields.length; i++) {
            fields[i].setText(values[i]);
            form.addView(fields[i]);
        }
        new AlertDialog.Builder(this).setTitle("Editar etiquetas").setView(form).setNegativeButton("Cancelar", null)
                .setPositiveButton("Guardar", (dialog, which) -> {
                    try (FeatureStore store = new FeatureStore(this)) {
                        store.saveTags(track, fields[0].getText().toString(), fields[1].getText().toString(),
                                fields[2].getText().toString(), fields[3].getText().toString());
                    }
                    // Reloading runs applyTagOverrides again, so the edited tags show up in every
                    // list.
                    loadLibrary();
                }).show();
    }

    private void showMore() {
        // Saves the chosen theme and rebuilds the activity to apply it. The custom theme forces a
        // dark base, and an accent is saved only when one is given. recreate() passes saved state,
        // so onCreate does not import the intent again.
        BiConsumer<String, String> apply = (theme, accent) -> {
            try (FeatureStore store = new FeatureStore(this)) {
                store.putSetting("theme", theme);
                if (FeatureStore.THEME_CUSTOM.equals(theme)) store.putSetting("custom_base", FeatureStore.THEME_DARK);
                if (accent != null) store.putSetting("custom_accent", accent);
            }
            setIntent(getIntent().putExtra(OPEN_SECTION, "more"));
            recreate();
        };
        String[][] themes = {{"Claro", FeatureStore.THEME_LIGHT}, {"Oscuro", FeatureStore.THEME_DARK},
                {"AMOLED", FeatureStore.THEME_AMOLED}, {"Personalizado", FeatureStore.THEME_CUSTOM}};
        LinearLayout card = screen.card(), row = null;
        card.addView(screen.text("Tema", XplayTypography.SECTION, true));
        for (int i = 0; i < themes.length; i++) {
            // Two theme buttons per row: a new row starts at indexes 0 and 2.
            if (i % 2 == 0) card.addView(row = screen.row());
            String theme = themes[i][1];
            screen.addAction(row, themes[i][0], () -> apply.accept(theme, null));
        }
        card.addView(screen.text("Personalizado: base oscura y acento", 14, false));
        for (int i = 0; i < ACCENTS.length; i++) {
            // Three accent buttons per row. The button just added is the row's last child, and it
            // is tinted with its own accent.
            if (i % 3 == 0) card.addView(row = screen.row());
            String accent = ACCENTS[i][1];
            screen.addAction(row, ACCENTS[i][0], () -> apply.accept(FeatureStore.THEME_CUSTOM, accent));
            row.getChildAt(row.getChildCount() - 1).setBackground(screen.shape(Color.parseColor(accent)));
        }
        PlaybackHub hub = PlaybackHub.get(this);
        LinearLayout audio = screen.card();
        audio.addView(screen.text("Audio", XplayTypography.SECTION, true));
        audio.addView(screen.button("Normalización: " + (hub.normalizationEnabled() ? "activada" : "desactivada"),
                () -> { hub.setNormalizationEnabled(!hub.normalizationEnabled()); show("more"); }));
        LinearLayout crossfade = screen.row();
        // Each press changes the crossfade by one second and rebuilds the section to show the new
        // value.
        screen.addAction(crossfade, "−", () -> { hub.setCrossfadeSeconds(hub.crossfadeSeconds() - 1); show("more"); });
        crossfade.addView(screen.text("Crossfade: " + hub.crossfadeSeconds() + " s", XplayTypography.BODY, false));
        screen.addAction(crossfade, "+", () -> { hub.setCrossfadeSeconds(hub.crossfadeSeconds() + 1); show("more"); });
        audio.addView(crossfade);
        LinearLayout links = screen.card();
        links.addView(screen.button("Descargas", () -> startActivity(new Intent(this, DownloadsActivity.class))));
        links.addView(screen.button("Privacidad", () -> startActivity(new Intent(this, PrivacyActivity.class))));
        links.addView(screen.button("Notificaciones", () -> NotificationAccess.openSettings(this)));
    }
}
