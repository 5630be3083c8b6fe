package com.leo.reproductor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public final class MainActivity extends Activity {
    static final String OPEN_SECTION = "com.leo.reproductor.OPEN_SECTION";
    private static final int REQUEST_AUDIO = 81;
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
        screen.message("Más", "Ajustes de Xplay");
    }
}
