/*
 * Exercises the library screen over three seeded media-store tracks: grouping by album, artist,
 * genre and folder, the per-track menu, covers, playlists, deletion, shared and imported media,
 * and search history. launch seeds the tracks, opens the main activity and waits for the last
 * title, so every test starts from the listed songs. Each test acts through taps and menu choices,
 * then reads the outcome from on-screen texts, from the PlaybackHub queue or from the activity
 * start the shadow recorded. downloaded() adds a finished download so downloaded tracks can be
 * tested beside media-store ones.
 */
package com.leo.reproductor;

import static com.leo.reproductor.XplayStart.choose;
import static com.leo.reproductor.XplayStart.click;
import static com.leo.reproductor.XplayStart.find;
import static com.leo.reproductor.XplayStart.texts;
import static com.leo.reproductor.XplayStart.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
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
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest {
    /**
     * Content URI of the second seeded track, Mar Adentro, whose file is track2.mp3.
     */
    private static final Uri MAR = Uri.parse("content://media/external/audio/media/2");
    private File folder;
    private Activity activity;
    private View root;

    @Before public void launch() throws Exception {
        XplayStart.reset();
        // Each array gives title, artist, album and genre of one track; album Primavera holds two
        // tracks and Costa one.
        folder = XplayStart.mediaStore(new String[]{"Luz de Abril", "Ana Sol", "Primavera", "Pop"},
                new String[]{"Mar Adentro", "Los Faros", "Costa", "Rock"},
                new String[]{"Noche Azul", "Ana Sol", "Primavera", "Pop"});
        activity = XplayStart.launch();
        root = activity.getWindow().getDecorView();
        waitFor(activity, "Noche Azul");
    }

    @Test public void libraryGroupsPlayAndDownloadsArrive() throws Exception {
        assertTrue(texts(root).containsAll(asList("Ana Sol • Primavera • 3:00", "Local")));
        click(root, "Álbumes");
        // Album rows show a track count, with the singular cancion for one track.
        assertTrue(texts(root).containsAll(asList("Primavera", "2 canciones", "Costa", "1 cancion")));
        click(root, "Primavera");
        // Playing from an album queues that album's tracks in listed order.
        click(root, "Noche Azul");
        assertEquals(asList("Luz de Abril", "Noche Azul"), queue());
        assertEquals(NowPlayingActivity.class.getName(), startedName());
        // Each entry is tab|label|label: the first part is tapped, and all three parts must then
        // be on screen.
        for (String tab : new String[]{"Artistas|Ana Sol|Los Faros", "Géneros|Pop|Rock", "Carpetas|Primavera|Costa"}) {
            click(root, tab.split("\\|")[0]);
            assertTrue(texts(root).containsAll(asList(tab.split("\\|"))));
        }
        click(root, "Canciones");
        // A downloaded video is labelled Descargado and opens VideoPlayerActivity instead of
        // NowPlayingActivity.
        downloaded("Clip de viaje", "clip.mp4", "video/mp4");
        assertTrue(texts(root).contains("Descargado"));
        click(root, "Clip de viaje");
        assertEquals(VideoPlayerActivity.class.getName(), startedName());
    }

    @Test public void trackMenuQueuesFavouritesEditsAndShares() throws Exception {
        click(root, "Luz de Abril");
        menu("Mar Adentro", "Reproducir a continuacion");
        menu("Noche Azul", "Añadir a la cola");
        // Worked queue: the three-song list started at Luz de Abril, then Mar Adentro inserted
        // after the current track and Noche Azul appended at the end, giving five entries.
        assertEquals(asList("Luz de Abril", "Mar Adentro", "Mar Adentro", "Noche Azul", "Noche Azul"), queue());
        click(root, "Noche Azul");
        // Recientes lists played tracks newest first.
        click(root, "Recientes");
        assertEquals(asList("Noche Azul", "Luz de Abril"), rows());
        click(root, "Canciones");
        menu("Mar Adentro", "Añadir a favoritos");
        click(root, "Favoritos");
        assertEquals(asList("Mar Adentro"), rows());
        menu("Mar Adentro", "Quitar de favoritos");
        // Removing the only favourite shows the empty message.
        assertTrue(texts(root).contains("Sin favoritos"));

        click(root, "Canciones");
        downloaded("Canción bajada", "bajada.mp3", "audio/mpeg");
        // The tag editor works for a media-store track and for a downloaded one, and its field
        // starts with the current title.
        for (String[] edit : new String[][]{{"Luz de Abril", "Luz de Mayo"}, {"Canción bajada", "Canción editada"}}) {
            menu(edit[0], "Editar etiquetas");
            EditText title = find(dialog(), EditText.class, null);
            assertEquals(edit[0], title.getText().toString());
            title.setText(edit[1]);
            click(dialog(), "Guardar");
            waitFor(activity, edit[1]);
        }
        // rows() only keeps the original titles, so the renamed Luz de Abril drops out.
        assertEquals(asList("Mar Adentro", "Noche Azul"), rows());

        // Compartir starts a chooser whose wrapped intent streams the track's content URI.
        menu("Mar Adentro", "Compartir");
        assertEquals(MAR, started().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                .getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test public void customCoverAndAlbumArtAreApplied() throws Exception {
        // Tracks without art show two-letter placeholders.
        assertTrue(texts(root).containsAll(asList("LD", "MA")));
        // The album cover file is named albumart- plus the absolute hash of the album name, so
        // this PNG serves both Primavera tracks.
        image(new File(folder, "albumart-" + Math.abs("Primavera".hashCode()) + ".png"));
        File cover = image(new File(folder, "cover.png"));
        downloaded("Canción bajada", "bajada.mp3", "audio/mpeg");
        for (String song : new String[]{"Mar Adentro", "Canción bajada"}) {
            menu(song, "Cambiar portada");
            // Request code 85 delivers the picked image as the track's custom cover.
            shadowOf(activity).callOnActivityResult(85, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cover)));
        }
        // Waits until none of the four placeholders is left on screen.
        waitFor(() -> texts(root).stream().noneMatch(asList("LD", "MA", "NA", "CB")::contains));
    }

    @Test public void playlistsCreateAddPlayAndRemove() throws Exception {
        click(root, "Listas");
        for (String name : new String[]{"Viaje", "Calma"}) {
            find(root, EditText.class, null).setText(name);
            click(root, "Crear lista");
        }
        click(root, "Canciones");
        // Adding Mar Adentro twice still counts it once, so Viaje ends with two songs.
        for (String song : new String[]{"Mar Adentro", "Mar Adentro", "Luz de Abril"}) menu(song, "Añadir a una lista", "Viaje");
        click(root, "Listas");
        // Joining texts with | also checks order: Calma is listed before Viaje.
        assertTrue(String.join("|", texts(root)).contains("Calma|0 canciones|Viaje|2 canciones"));
        click(root, "Viaje");
        assertEquals(asList("Mar Adentro", "Luz de Abril"), rows());
        click(root, "Reproducir");
        assertEquals(asList("Mar Adentro", "Luz de Abril"), queue());
        // Quitar is searched only inside the row holding Mar Adentro, two levels above its title.
        click((View) find(root, TextView.class, "Mar Adentro").getParent().getParent(), "Quitar");
        assertEquals(asList("Luz de Abril"), rows());
        click(root, "‹ Viaje");
        // Going back shows the updated count.
        assertTrue(texts(root).contains("1 cancion"));
    }

    @Test public void deletionLeavesTheLibraryAndEveryPlaylist() throws Exception {
        // Built directly with id 2 and MAR so it can be put into two playlists without the UI.
        MediaTrack mar = new MediaTrack(2, MAR, "Mar Adentro", null, null, null, 0, "audio/mpeg", false, 0);
        try (PlaylistStore playlists = new PlaylistStore(activity)) {
            playlists.addTrack(playlists.createPlaylist("Viaje"), mar);
            playlists.addTrack(playlists.createPlaylist("Calma"), mar);
        }
        menu("Mar Adentro", "Eliminar");
        click(dialog(), "Eliminar");
        shadowOf(activity).getLastIntentSenderRequest().send();
        MediaStoreStandIn.confirm(activity, started());
        shadowOf(activity).callOnActivityResult(TrackDeletion.REQUEST, Activity.RESULT_OK, null);
        waitFor(() -> !texts(root).contains("Mar Adentro"));
        assertEquals(asList("Luz de Abril", "Noche Azul"), rows());
        // The file leaves the folder and the track leaves every playlist.
        assertFalse(new File(folder, "track2.mp3").exists());
        try (PlaylistStore playlists = new PlaylistStore(activity)) {
            for (PlaylistStore.Playlist playlist : playlists.playlists()) assertEquals(0, playlist.count);
        }
        downloaded("Canción bajada", "bajada.mp3", "audio/mpeg");
        // A downloaded track is deleted without that confirmation, and its job leaves the download
        // repository.
        menu("Canción bajada", "Eliminar");
        click(dialog(), "Eliminar");
        waitFor(() -> !texts(root).contains("Canción bajada"));
        assertTrue(DownloadManager.get(activity).repository.all().isEmpty());
    }

    @Test public void sharedPickedAndImportedMediaPlay() throws Exception {
        Files.write(new File(folder, "index.tsv").toPath(), asList("8\tclip.mp4\tClip\t\t\t0\t\t5000\tvideo/mp4\t1\tMovies/\t0",
                "9\tnotas.pdf\tNotas\t\t\t0\t\t0\tapplication/pdf\t1\tDocuments/\t0"), StandardOpenOption.APPEND);
        Uri clip = Uri.parse("content://media/external/audio/media/8");
        // A share with EXTRA_STREAM queues only that track, titled by its file name.
        MainActivity shared = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("audio/mpeg").putExtra(Intent.EXTRA_STREAM, MAR)).setup().get();
        assertEquals(asList("track2.mp3"), queue());
        assertEquals(NowPlayingActivity.class.getName(), startedName());
        // Viewing the PDF row is refused with a toast.
        shared.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/external/audio/media/9")));
        assertEquals("Formato multimedia no compatible", ShadowToast.getTextOfLatestToast());

        click(root, "Importar");
        Intent picker = started();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals(asList("audio/*", "video/*"), asList(picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
        Intent chosen = new Intent();
        // Two picked items arrive as ClipData under request code 82 and are queued in pick order.
        chosen.setClipData(ClipData.newRawUri("", Uri.parse("content://media/external/audio/media/3")));
        chosen.getClipData().addItem(new ClipData.Item(clip));
        shadowOf(activity).callOnActivityResult(82, Activity.RESULT_OK, chosen);
        assertEquals(asList("track3.mp3", "clip.mp4"), queue());
        assertEquals(NowPlayingActivity.class.getName(), startedName());

        click(root, "Videos");
        // Consumes the video picker start so the next recorded start is the player.
        started();
        // Request code 84 returns one clip in the data URI, and it plays as video.
        shadowOf(activity).callOnActivityResult(84, Activity.RESULT_OK, new Intent().setData(clip));
        assertTrue(PlaybackHub.get(activity).currentTrack().video);
        assertEquals(VideoPlayerActivity.class.getName(), startedName());
    }

    @Test public void searchFiltersPlaysAndKeepsAShortHistory() throws Exception {
        click(root, "Buscar");
        EditText field = find(root, EditText.class, null);
        // ana matches the artist Ana Sol regardless of case.
        field.setText("ana");
        assertEquals(asList("Luz de Abril", "Noche Azul"), rows());
        // The upper-case album name still matches Costa.
        field.setText("COSTA");
        assertEquals(asList("Mar Adentro"), rows());
        // Buscar stores the query in the history, which is listed while the field is empty;
        // tapping an entry refills the field.
        click(root, "Buscar");
        field.setText("");
        click(root, "COSTA");
        assertEquals("COSTA", field.getText().toString());
        click(root, "Mar Adentro");
        assertEquals(asList("Mar Adentro"), queue());

        // Worked history: COSTA, then q1 to q9, then q3 again with spaces. The trimmed q3 moves to
        // the front, entries run newest first and only eight are kept, so COSTA and q1 drop out.
        for (String query : new String[]{"q1", "q2", "q3", "q4", "q5", "q6", "q7", "q8", "q9", " q3 "}) {
            field.setText(query);
            click(root, "Buscar");
        }
        try (FeatureStore store = new FeatureStore(activity)) {
            assertEquals("q3\nq9\nq8\nq7\nq6\nq5\nq4\nq2", store.setting("search_history", ""));
        }
        field.setText("");
        assertTrue(texts(root).containsAll(asList("q3", "q9", "q2")));
        // Clearing from PrivacyActivity empties the stored history that the search section reads.
        click(Robolectric.buildActivity(PrivacyActivity.class).setup().get().getWindow().getDecorView(),
                "Limpiar historial de busqueda local");
        click(root, "Música");
        click(root, "Buscar");
        assertEquals("", find(root, EditText.class, null).getText().toString());
        assertFalse(texts(root).contains("q3"));
    }

    /**
     * Keeps only the three seeded titles, in screen order, so headers and labels do not disturb
     * comparisons.
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<>(texts(root));
        rows.retainAll(asList("Luz de Abril", "Mar Adentro", "Noche Azul"));
        return rows;
    }

    /**
     * Titles of the PlaybackHub queue, in order.
     */
    private List<String> queue() {
        return PlaybackHub.get(activity).queue().stream().map(track -> track.title).collect(Collectors.toList());
    }

    private String startedName() {
        return started().getComponent().getClassName();
    }

    /**
     * Decor view of the most recently created alert dialog.
     */
    private static View dialog() {
        return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    }

    /**
     * Next activity start the shadow recorded; each call consumes one.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Opens a row's ⋮ menu, two levels above its title, then picks each item in turn, so a submenu
     * choice such as a playlist name follows its parent item.
     */
    private void menu(String title, String... items) {
        click((View) find(root, TextView.class, title).getParent().getParent(), "⋮");
        choose(items);
    }

    /** A finished download of a new file in the folder, announced as the download service does. */
    private void downloaded(String title, String file, String mime) throws Exception {
        // Writes a 64-byte file, inserts a job flagged as video when the MIME type starts with
        // video, marks it completada with the file URI as output and broadcasts the completion to
        // this package only; then waits until the title is listed.
        Files.write(new File(folder, file).toPath(), new byte[64]);
        DownloadRepository downloads = DownloadManager.get(activity).repository;
        long id = downloads.insert("web", "https://example.org/" + file, "", title, "original", mime.startsWith("video"), mime);
        ContentValues done = new ContentValues();
        done.put("state", "completada");
        done.put("output", Uri.fromFile(new File(folder, file)).toString());
        downloads.update(id, done);
        activity.sendBroadcast(new Intent("com.leo.reproductor.DOWNLOAD_COMPLETE").setPackage(activity.getPackageName()));
        waitFor(activity, title);
    }

    /**
     * Writes a blank 64 by 64 PNG and returns the same file.
     */
    private static File image(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
