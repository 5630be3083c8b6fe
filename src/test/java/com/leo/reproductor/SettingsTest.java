/*
 * Robolectric tests for the main activity's "Más" section, the privacy screen, and the theme,
 * accent and crossfade rules behind them. Each test starts from XplayStart.reset(), acts through
 * clicks on visible labels, and checks results in FeatureStore, PlaybackHub, the download
 * repository, started intents or toasts. Theme changes recreate the activity, so views and the
 * activity are fetched again after each such click.
 */
package com.leo.reproductor;

import static com.leo.reproductor.XplayStart.click;
import static com.leo.reproductor.XplayStart.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Before
    public void reset() throws Exception {
        // Every test starts from a fresh app state, so settings written by one test never reach
        // another.
        XplayStart.reset();
    }

    @Test
    public void moreSectionSetsThemeAudioAndOpensLinks() throws Exception {
        Activity activity = XplayStart.launch();
        View root = activity.getWindow().getDecorView();
        click(root, "Más");
        // Crossfade starts at 0 s on a fresh store.
        assertTrue(XplayStart.texts(root).contains("Crossfade: 0 s"));

        click(root, "Claro");
        // Choosing a theme recreates the activity; the old instance and its views must not be used
        // after this.
        activity = resumed();
        root = activity.getWindow().getDecorView();
        assertEquals(0xFFF6F6FA, background(activity));
        assertTrue("sigue en Más tras recrear", has(activity, "Tema"));
        // The accent choice switches to the custom theme with the dark base, so the background
        // turns dark again while the tab takes the accent color.
        click(root, "Verde");
        activity = resumed();
        root = activity.getWindow().getDecorView();
        assertEquals(0xFF090A10, background(activity));
        assertEquals(0xFF1DB954, ((GradientDrawable) find(root, TextView.class, "Más")
                .getBackground()).getColor().getDefaultColor());
        try (FeatureStore store = new FeatureStore(activity)) {
            assertEquals(FeatureStore.THEME_CUSTOM, store.setting("theme", ""));
            assertEquals(FeatureStore.THEME_DARK, store.setting("custom_base", ""));
        }

        click(root, "Normalización: desactivada");
        assertTrue(has(activity, "Normalización: activada"));
        assertTrue(PlaybackHub.get(activity).normalizationEnabled());
        click(root, "+");
        // Two presses raise crossfade from 0 s to 2 s, one second per press.
        click(root, "+");
        assertTrue(has(activity, "Crossfade: 2 s"));

        click(root, "Descargas");
        assertEquals(DownloadsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(root, "Notificaciones");
        Intent notifications = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals(activity.getPackageName(), notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void privacyButtonsWorkFromMore() throws Exception {
        DownloadRepository repository = DownloadManager.get(RuntimeEnvironment.getApplication()).repository;
        // One cancelled and one paused download, so the cleanup check can tell whether only
        // cancelled entries are deleted.
        long cancelled = repository.insert("https://a.example/v", "https://a.example/v.mp4", "", "Uno", "720p",
                true, "video/mp4");
        repository.state(cancelled, "cancelada", "");
        long paused = repository.insert("https://a.example/w", "https://a.example/w.mp4", "", "Dos", "720p",
                true, "video/mp4");
        repository.state(paused, "pausada", "");
        try (FeatureStore store = new FeatureStore(RuntimeEnvironment.getApplication())) {
            // History is kept as one setting with entries separated by newlines.
            store.putSetting("search_history", "ana\nfaros");
        }
        Activity main = XplayStart.launch();
        click(main.getWindow().getDecorView(), "Más");
        click(main.getWindow().getDecorView(), "Privacidad");
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), started.getComponent().getClassName());
        Activity privacy = Robolectric.buildActivity(PrivacyActivity.class, started).setup().get();
        View screen = privacy.getWindow().getDecorView();

        click(screen, "Política de Acme Studio");
        // Each policy link must start an ACTION_VIEW intent for exactly its URL.
        assertView(privacy, "https://acme-studio.example/privacy/");
        click(screen, "Privacidad de Google");
        assertView(privacy, "https://policies.google.com/privacy");
        click(screen, "Notificaciones de reproducción y descargas");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(privacy).getNextStartedActivity().getAction());
        click(screen, "Opciones de privacidad publicitaria");
        assertEquals("No hay opciones adicionales disponibles en este momento", ShadowToast.getTextOfLatestToast());
        click(screen, "Gestionar permisos");
        Intent details = shadowOf(privacy).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + privacy.getPackageName(), details.getDataString());

        click(screen, "Limpiar historial de busqueda local");
        assertEquals("Historial eliminado", ShadowToast.getTextOfLatestToast());
        try (FeatureStore store = new FeatureStore(privacy)) {
            // Clearing history leaves an empty string rather than removing the setting, since the
            // null default is not returned.
            assertEquals("", store.setting("search_history", null));
        }
        click(screen, "Eliminar parciales cancelados");
        assertNull(repository.get(cancelled));
        assertNotNull("solo se borran los cancelados", repository.get(paused));
    }

    @Test
    public void themeAccentAndCrossfadeRules() throws Exception {
        try (FeatureStore store = new FeatureStore(RuntimeEnvironment.getApplication())) {
            // With a fresh store the dark background and violet accent are the defaults.
            assertEquals(0xFF090A10, new XplayColors(store).background);
            assertEquals(0xFF9857F2, new XplayColors(store).accent);
            store.putSetting("theme", FeatureStore.THEME_AMOLED);
            assertEquals(0xFF000000, new XplayColors(store).background);
            store.putSetting("theme", FeatureStore.THEME_CUSTOM);
            store.putSetting("custom_base", FeatureStore.THEME_LIGHT);
            store.putSetting("custom_accent", "#3D8BFF");
            XplayColors custom = new XplayColors(store);
            assertEquals(0xFFF6F6FA, custom.background);
            assertEquals(0xFF3D8BFF, custom.accent);
            // An accent value that is not a color falls back to the default accent.
            store.putSetting("custom_accent", "violeta");
            assertEquals(0xFF9857F2, new XplayColors(store).accent);
        }

        Activity activity = XplayStart.launch();
        View root = activity.getWindow().getDecorView();
        click(root, "Más");
        // Minus at 0 s must leave crossfade at 0 s.
        click(root, "−");
        assertTrue("no baja de 0", has(activity, "Crossfade: 0 s"));
        PlaybackHub hub = PlaybackHub.get(activity);
        hub.setCrossfadeSeconds(11);
        // From 11, two presses stop at the 12 s ceiling.
        click(root, "+");
        click(root, "+");
        assertTrue("no pasa de 12", has(activity, "Crossfade: 12 s"));
        hub.setCrossfadeSeconds(-4);
        assertEquals(0, hub.crossfadeSeconds());
        // The setter clamps before saving, so 40 is stored and read back after the reset as 12.
        hub.setCrossfadeSeconds(40);
        XplayStart.reset();
        assertEquals("guardado y leído tras reiniciar", 12, PlaybackHub.get(activity).crossfadeSeconds());
        // The wrapper moves the database to another file, so this store is separate from the one
        // the hub opened.
        FeatureStore other = new FeatureStore(new ContextWrapper(activity) {
            @Override public File getDatabasePath(String name) { return super.getDatabasePath("otro.db"); }
        });
        // After installing it, the hub writes its settings to this store.
        PlaybackHub.get(activity).setFeatureStore(other);
        PlaybackHub.get(activity).setCrossfadeSeconds(3);
        assertEquals("el almacén instalado guarda los ajustes", "3", other.setting("crossfade_seconds", "0"));
    }

    /** The activity in front, after recreate() has replaced the instance. */
    private static Activity resumed() {
        return ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
    }

    private static void assertView(Activity activity, String url) {
        // Reads and removes the next intent the activity started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    private static int background(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The background is read from the first child of the content view, where the theme paints
        // it.
        return ((ColorDrawable) content.getChildAt(0).getBackground()).getColor();
    }

    private static boolean has(Activity activity, String text) {
        return XplayStart.texts(activity.getWindow().getDecorView()).contains(text);
    }
}
