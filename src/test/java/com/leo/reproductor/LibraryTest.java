package com.leo.reproductor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.leo.reproductor.stubs.MediaStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest {
    private static final Uri MAR = Uri.parse("content://media/external/audio/media/2");
    private File folder;
    private Activity activity;

    @Before public void launch() throws Exception {
        XplayStart.reset();
        folder = XplayStart.mediaStore(new String[]{"Luz de Abril", "Ana Sol", "Primavera", "Pop"},
                new String[]{"Mar Adentro", "Los Faros", "Costa", "Rock"},
                new String[]{"Noche Azul", "Ana Sol", "Primavera", "Pop"});
        activity = XplayStart.launch();
        XplayStart.waitFor(activity, "Noche Azul");
    }

    @Test public void libraryGroupsPlayAndDownloadsArrive() throws Exception {
        assertTrue(texts().containsAll(Arrays.asList("Luz de Abril", "Ana Sol • Primavera • 3:00", "Local")));
        click("Álbumes");
        assertTrue(texts().containsAll(Arrays.asList("Primavera", "2 canciones", "Costa", "1 cancion")));
        assertFalse(texts().contains("Luz de Abril"));
        click("Primavera");
        assertFalse(texts().contains("Mar Adentro"));
        click("Noche Azul");
        assertEquals(Arrays.asList("Luz de Abril", "Noche Azul"), titles(PlaybackHub.get(activity).queue()));
        assertEquals("Noche Azul", PlaybackHub.get(activity).currentTrack().title);
        assertEquals(NowPlayingActivity.class.getName(), started().getComponent().getClassName());
        click("Artistas");
        assertTrue(texts().containsAll(Arrays.asList("Ana Sol", "Los Faros")));
        click("Géneros");
        assertTrue(texts().containsAll(Arrays.asList("Pop", "Rock")));
        click("Carpetas");
        assertTrue(texts().containsAll(Arrays.asList("Primavera", "Costa")));

        DownloadRepository downloads = DownloadManager.get(activity).repository;
        long id = downloads.insert("web", "https://example.org/clip", "", "Clip de viaje", "720p", true, "video/mp4");
        ContentValues done = new ContentValues();
        done.put("state", "completada");
        done.put("output", Uri.fromFile(new File(folder, "clip.mp4")).toString());
        downloads.update(id, done);
        click("Canciones");
        activity.sendBroadcast(new Intent("com.leo.reproductor.DOWNLOAD_COMPLETE").setPackage(activity.getPackageName()));
        XplayStart.waitFor(activity, "Clip de viaje");
        assertTrue(texts().contains("Descargado"));
        click("Clip de viaje");
        assertEquals(VideoPlayerActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test public void trackMenuQueuesFavouritesEditsAndShares() throws Exception {
        click("Luz de Abril");
        menu("Mar Adentro", "Reproducir a continuacion");
        menu("Noche Azul", "Añadir a la cola");
        assertEquals(Arrays.asList("Luz de Abril", "Mar Adentro", "Mar Adentro", "Noche Azul", "Noche Azul"),
                titles(PlaybackHub.get(activity).queue()));
        click("Noche Azul");
        click("Recientes");
        List<String> shown = texts();
        assertTrue(shown.indexOf("Noche Azul") < shown.indexOf("Luz de Abril"));
        assertFalse(shown.contains("Mar Adentro"));

        click("Canciones");
        menu("Mar Adentro", "Añadir a favoritos");
        click("Favoritos");
        assertEquals(Arrays.asList("Mar Adentro"), rowTitles());
        menu("Mar Adentro", "Quitar de favoritos");
        assertTrue(texts().contains("Sin favoritos"));

        click("Canciones");
        menu("Luz de Abril", "Editar etiquetas");
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        EditText title = find(edit.getWindow().getDecorView(), EditText.class);
        assertEquals("Luz de Abril", title.getText().toString());
        title.setText("Luz de Mayo");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        XplayStart.waitFor(activity, "Luz de Mayo");
        assertFalse(texts().contains("Luz de Abril"));

        menu("Mar Adentro", "Compartir");
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(MAR, share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test public void customCoverAndAlbumArtAreApplied() throws Exception {
        assertTrue(texts().contains("MA"));
        image(new File(folder, "albumart-" + Math.abs("Primavera".hashCode()) + ".png"));
        File cover = image(new File(folder, "cover.png"));
        menu("Mar Adentro", "Cambiar portada");
        assertTrue(started().getAction() != null);
        shadowOf(activity).callOnActivityResult(85, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cover)));
        until(() -> !texts().contains("MA") && !texts().contains("LD") && !texts().contains("NA"));
        try (FeatureStore store = new FeatureStore(activity)) {
            assertEquals(Uri.fromFile(cover).toString(), store.setting("artwork_" + MAR, ""));
        }
    }

    @Test public void playlistsCreateAddPlayAndRemove() throws Exception {
        click("Listas");
        assertTrue(texts().contains("Sin listas"));
        for (String name : new String[]{"Viaje", "Calma"}) {
            find(activity.getWindow().getDecorView(), EditText.class).setText(name);
            click("Crear lista");
        }
        assertTrue(texts().containsAll(Arrays.asList("Calma", "Viaje", "0 canciones")));
        click("Canciones");
        for (String song : new String[]{"Mar Adentro", "Mar Adentro", "Luz de Abril"}) {
            menu(song, "Añadir a una lista");
            item("Viaje");
        }
        click("Listas");
        assertTrue(texts().containsAll(Arrays.asList("2 canciones", "0 canciones")));
        click("Viaje");
        assertEquals(Arrays.asList("Mar Adentro", "Luz de Abril"), rowTitles());
        click("Reproducir");
        assertEquals(Arrays.asList("Mar Adentro", "Luz de Abril"), titles(PlaybackHub.get(activity).queue()));
        View row = (View) find(activity.getWindow().getDecorView(), "Mar Adentro").getParent().getParent();
        find(row, "Quitar").performClick();
        idle();
        assertEquals(Arrays.asList("Luz de Abril"), rowTitles());
        click("‹ Viaje");
        assertTrue(texts().contains("1 cancion"));
    }

    @Test public void deletionLeavesTheLibraryAndEveryPlaylist() throws Exception {
        MediaTrack mar = new MediaTrack(2, MAR, "Mar Adentro", null, null, null, 0, "audio/mpeg", false, 0);
        try (PlaylistStore playlists = new PlaylistStore(activity)) {
            playlists.addTrack(playlists.createPlaylist("Viaje"), mar);
            playlists.addTrack(playlists.createPlaylist("Calma"), mar);
        }
        menu("Mar Adentro", "Eliminar");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        shadowOf(activity).getLastIntentSenderRequest().send();
        Intent request = started();
        assertEquals(MediaStoreStandIn.CONFIRM_DELETE, request.getAction());
        MediaStoreStandIn.confirm(activity, request);
        shadowOf(activity).callOnActivityResult(TrackDeletion.REQUEST, Activity.RESULT_OK, null);
        until(() -> !texts().contains("Mar Adentro"));
        assertFalse(new File(folder, "track2.mp3").exists());
        try (PlaylistStore playlists = new PlaylistStore(activity)) {
            for (PlaylistStore.Playlist playlist : playlists.playlists()) assertEquals(0, playlist.count);
        }
    }

    @Test public void sharedPickedAndImportedMediaPlay() throws Exception {
        Files.write(new File(folder, "index.tsv").toPath(), ("8\tclip.mp4\tClip\t\t\t0\t\t5000\tvideo/mp4\t1\tMovies/\t0\n"
                + "9\tnotas.pdf\tNotas\t\t\t0\t\t0\tapplication/pdf\t1\tDocuments/\t0\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        Uri clip = Uri.parse("content://media/external/audio/media/8");
        Activity shared = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("audio/mpeg").putExtra(Intent.EXTRA_STREAM, MAR)).setup().get();
        idle();
        assertEquals(Arrays.asList("track2.mp3"), titles(PlaybackHub.get(activity).queue()));
        assertEquals(NowPlayingActivity.class.getName(), shadowOf(shared).getNextStartedActivity().getComponent().getClassName());
        ((MainActivity) shared).onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/external/audio/media/9")));
        assertEquals("Formato multimedia no compatible", ShadowToast.getTextOfLatestToast());

        click("Importar");
        Intent picker = started();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals(Arrays.asList("audio/*", "video/*"), Arrays.asList(picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
        ClipData two = ClipData.newRawUri("", Uri.parse("content://media/external/audio/media/3"));
        two.addItem(new ClipData.Item(clip));
        Intent chosen = new Intent();
        chosen.setClipData(two);
        shadowOf(activity).callOnActivityResult(82, Activity.RESULT_OK, chosen);
        assertEquals(2, PlaybackHub.get(activity).queue().size());
        assertEquals(NowPlayingActivity.class.getName(), started().getComponent().getClassName());

        click("Videos");
        started();
        shadowOf(activity).callOnActivityResult(84, Activity.RESULT_OK, new Intent().setData(clip));
        assertTrue(PlaybackHub.get(activity).currentTrack().video);
        assertEquals(VideoPlayerActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test public void searchFiltersPlaysAndKeepsAShortHistory() throws Exception {
        click("Buscar");
        EditText field = find(activity.getWindow().getDecorView(), EditText.class);
        field.setText("ana");
        assertEquals(Arrays.asList("Luz de Abril", "Noche Azul"), rowTitles());
        field.setText("COSTA");
        assertEquals(Arrays.asList("Mar Adentro"), rowTitles());
        click("Buscar");
        field.setText("");
        click("COSTA");
        assertEquals("COSTA", field.getText().toString());
        click("Mar Adentro");
        assertEquals(Arrays.asList("Mar Adentro"), titles(PlaybackHub.get(activity).queue()));
        menu("Mar Adentro", "Añadir a la cola");
        assertEquals(2, PlaybackHub.get(activity).queue().size());

        for (String query : new String[]{"q1", "q2", "q3", "q4", "q5", "q6", "q7", "q8", "q9", " q3 "}) {
            field.setText(query);
            click("Buscar");
        }
        try (FeatureStore store = new FeatureStore(activity)) {
            assertEquals("q3\nq9\nq8\nq7\nq6\nq5\nq4\nq2", store.setting("search_history", ""));
        }
        field.setText("");
        assertTrue(texts().containsAll(Arrays.asList("q3", "q9", "q2")));
        Activity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        find(privacy.getWindow().getDecorView(), "Limpiar historial de busqueda local").performClick();
        click("Música");
        click("Buscar");
        assertTrue(find(activity.getWindow().getDecorView(), EditText.class).getText().toString().isEmpty());
        assertFalse(texts().contains("q3"));
    }

    private List<String> texts() {
        return XplayStart.texts(activity.getWindow().getDecorView());
    }

    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        for (String text : texts()) if (Arrays.asList("Luz de Abril", "Mar Adentro", "Noche Azul").contains(text)) titles.add(text);
        return titles;
    }

    private static List<String> titles(List<MediaTrack> tracks) {
        List<String> titles = new ArrayList<>();
        for (MediaTrack track : tracks) titles.add(track.title);
        return titles;
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private void click(String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    private void menu(String title, String item) {
        View row = (View) find(activity.getWindow().getDecorView(), title).getParent().getParent();
        find(row, "⋮").performClick();
        idle();
        item(item);
    }

    private void item(String item) {
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(item));
        idle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static File image(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
