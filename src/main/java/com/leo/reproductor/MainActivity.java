package com.leo.reproductor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.function.BiConsumer;

public final class MainActivity extends Activity {
    static final String OPEN_SECTION = "com.leo.reproductor.OPEN_SECTION";
    private static final int REQUEST_AUDIO = 81;
    private static final String[][] ACCENTS = {{"Violeta", "#9857F2"}, {"Verde", "#1DB954"},
            {"Naranja", "#FF6D3A"}, {"Azul", "#3D8BFF"}, {"Rosa", "#E91E63"}, {"Turquesa", "#14B8A6"}};
    private static final String[] SECTIONS = {"search", "youtube", "music", "more"};
    private XplayScreen screen;
    private LinearLayout navigation;
    private String section = "music";

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        screen = new XplayScreen(this, "Xplay", "Tu musica y tus videos");
        screen.root.addView(new LocalMiniPlayer(this));
        navigation = screen.row();
        String[] labels = {"Buscar", "YouTube", "Música", "Más"};
        for (int i = 0; i < labels.length; i++) {
            String target = SECTIONS[i];
            screen.addAction(navigation, labels[i], () -> {
                if ("youtube".equals(target)) startActivity(new Intent(this, YouTubeActivity.class));
                else show(target);
            });
        }
        screen.root.addView(navigation);
        screen.root.addView(AdBannerSlot.create(screen), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, screen.dp(56)));
        StartupAdGate.start(this);
        NotificationAccess.requestOnce(this);
        if (!hasAudioPermission()) requestPermissions(new String[]{audioPermission()}, REQUEST_AUDIO);
        show(getIntent().getStringExtra(OPEN_SECTION));
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.hasExtra(OPEN_SECTION)) show(intent.getStringExtra(OPEN_SECTION));
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        if (requestCode == REQUEST_AUDIO) show(section);
    }

    private static String audioPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    private boolean hasAudioPermission() {
        return checkSelfPermission(audioPermission()) == PackageManager.PERMISSION_GRANTED;
    }

    private void show(String value) {
        section = "search".equals(value) || "more".equals(value) ? value : "music";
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
        screen.message("Buscar", "Busca en tu biblioteca por titulo, artista o album.");
    }

    private void showMusic() {
        if (!hasAudioPermission()) {
            screen.content.addView(new XplayEmptyState(this, "Permite el acceso a tu musica",
                    "Xplay necesita el permiso de audio para mostrar tu biblioteca.", R.drawable.ic_xplay_library,
                    screen.colors.surface, screen.colors.accent, screen.colors.text, screen.colors.muted, XplayShapes.CARD));
            return;
        }
        screen.message("Música", "Tu biblioteca");
    }

    private void showMore() {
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
            if (i % 2 == 0) card.addView(row = screen.row());
            String theme = themes[i][1];
            screen.addAction(row, themes[i][0], () -> apply.accept(theme, null));
        }
        card.addView(screen.text("Personalizado: base oscura y acento", 14, false));
        for (int i = 0; i < ACCENTS.length; i++) {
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
