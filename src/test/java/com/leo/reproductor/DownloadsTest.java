package com.leo.reproductor;

import static com.leo.reproductor.XplayStart.click;
import static com.leo.reproductor.XplayStart.find;
import static com.leo.reproductor.XplayStart.texts;
import static com.leo.reproductor.XplayStart.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.leo.reproductor.stubs.WebStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** Downloads from a link, run by DownloadService, published to Downloads/Xplay. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private Application app;
    private File site;
    private WebStandIn web;

    @Before
    public void setUp() throws Exception {
        XplayStart.reset();
        app = RuntimeEnvironment.getApplication();
        XplayStart.mediaStore();
        // Registers 100,000 blocks total, free and available for the files directory, so a StatFs
        // query there reports room instead of an empty filesystem.
        ShadowStatFs.registerStats(app.getFilesDir(), 100_000, 100_000, 100_000);
        // A new temporary directory per test keeps files served by earlier tests out of this
        // server's reach.
        site = Files.createTempDirectory("xplay-web").toFile();
        web = new WebStandIn(site);
    }

    @After
    public void tearDown() {
        web.close();
    }

    @Test
    public void sharedLinkIsDownloadedPublishedAndPlayed() throws Exception {
        // 300,000 bytes is 300000 / 1024 ≈ 292.97 KB, which the format label and the progress text
        // below show as 293 KB.
        byte[] song = serve("cancion.mp3", 300_000);
        // The share carries only the link as text; resolving it proves plain-text shares aimed at
        // this package reach DownloadsActivity.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_TEXT, web.url("cancion.mp3"));
        assertEquals(DownloadsActivity.class.getName(),
                app.getPackageManager().resolveActivity(share, 0).activityInfo.name);
        Activity activity = Robolectric.buildActivity(DownloadsActivity.class, share).setup().get();
        View root = activity.getWindow().getDecorView();
        click(root, "Obtener formatos");
        String label = "Original · audio/mpeg · 293 KB";
        // The format label only appears after the lookup against the server finishes, hence the
        // wait before tapping it.
        waitFor(() -> texts(root).contains(label));
        click(root, label);
        // Choosing a format queues exactly one job, still pending until the service runs.
        DownloadRepository.Job queued = repository().all().get(0);
        assertEquals("pendiente " + web.url("cancion.mp3") + " audio/mpeg",
                queued.state + " " + queued.url + " " + queued.mime);

        DownloadService service = service();
        // Running the service must post a foreground notification on the downloads channel.
        assertEquals("downloads", shadowOf(service).getLastForegroundNotification().getChannelId());
        waitFor(() -> texts(root).contains("Completada · 293 KB de 293 KB"));
        // After the screen reports the full size, the service stops itself.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        DownloadRepository.Job done = repository().get(queued.id);
        // The published copy must match the served bytes exactly.
        assertArrayEquals(song, read(done.output));
        // is_pending 0 means the MediaStore entry is visible; the display name adds the job id and
        // an extension to the original name, under Download/Xplay.
        try (Cursor entry = app.getContentResolver().query(Uri.parse(done.output),
                new String[]{"is_pending", "_display_name", "relative_path"}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            assertEquals("0 cancion.mp3_" + done.id + ".mp3 Download/Xplay",
                    entry.getInt(0) + " " + entry.getString(1) + " " + entry.getString(2));
        }
        // The completed job becomes one library track labelled Descargado whose URI is the job's
        // output.
        List<MediaTrack> library = repository().completedTracks();
        assertEquals(1, library.size());
        assertEquals("cancion.mp3 Descargado " + done.output,
                library.get(0).title + " " + library.get(0).sourceLabel() + " " + library.get(0).uri);

        // Reproducir puts the download at the head of the playback queue and opens
        // NowPlayingActivity.
        click(root, "Reproducir");
        assertEquals(done.output, PlaybackHub.get(app).queue().get(0).uri.toString());
        assertEquals(NowPlayingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linkErrorsAreShownWithTheirMessage() throws Exception {
        // A served text file, so the third case reaches the not-audio check instead of a 404.
        serve("notas.txt", 10);
        View root = Robolectric.buildActivity(DownloadsActivity.class).setup().get().getWindow().getDecorView();
        // Each case pairs a link with the message it must produce: a plain HTTP link is rejected,
        // a missing file gives a 404, and a text file is refused as neither audio nor video.
        String[][] cases = {{"http://127.0.0.1/a.mp3", "Usa un enlace HTTPS valido"},
                {web.url("falta.mp3"), "HTTP 404 al consultar el enlace"},
                {web.url("notas.txt"), "El enlace no ofrece un archivo de audio o video"}};
        for (String[] error : cases) {
            find(root, EditText.class, null).setText(error[0]);
            click(root, "Obtener formatos");
            waitFor(() -> texts(root).contains(error[1]));
        }
        // No failed lookup may leave a job behind.
        assertTrue(repository().all().isEmpty());
    }

    @Test
    public void restartRecoversAndResumesByRangeWithIfRange() throws Exception {
        byte[] data = serve("pista.mp3", 200_000);
        String url = web.url("pista.mp3");
        // A HEAD request reads the ETag the server gives this file, so two jobs can record the
        // matching validator and one a stale one.
        HttpURLConnection head = DownloadManager.open(url);
        head.setRequestMethod("HEAD");
        String etag = head.getHeaderField("ETag");
        DownloadManager manager = DownloadManager.get(app);
        // Three jobs for the same file: ranged resumes a half-written part, changed holds a part
        // under a wrong ETag, and complete already has the whole file and is left in the merge
        // state.
        long ranged = manager.enqueue(url, url, "", "a", "original", false, "audio/mpeg");
        long changed = manager.enqueue(url, url, "", "b", "original", false, "audio/mpeg");
        long complete = manager.enqueue(url, url, "", "c", "original", false, "audio/mpeg");
        // The first half of the 200,000-byte file is written as zeros, so a resumed transfer can
        // be told apart from a fresh one, which would overwrite them.
        byte[] zeros = new byte[100_000];
        Files.write(part(ranged).toPath(), zeros);
        Files.write(part(changed).toPath(), zeros);
        Files.write(part(complete).toPath(), data);
        for (long id : new long[]{ranged, changed, complete}) {
            ContentValues values = new ContentValues();
            values.put("etag", id == changed ? "\"old\"" : etag);
            values.put("state", "descargando");
            manager.repository.update(id, values);
        }
        manager.repository.update(complete, state("combinando"));

        // The process dies: a new manager recovers the jobs, the downloads screen wakes the service.
        XplayStart.reset();
        // Drains every start request recorded so far, so the later service() call gets only the
        // one made after the restart.
        while (shadowOf(app).getNextStartedService() != null) { }
        // Interrupted jobs, the merging one included, come back as pending.
        assertEquals("pendiente", repository().get(ranged).state);
        assertEquals("pendiente", repository().get(complete).state);
        Robolectric.buildActivity(DownloadsActivity.class).setup();
        service();
        waitFor(() -> repository().all().stream().allMatch(job -> "completada".equals(job.state)));

        // Worked bytes: with a matching ETag the server honours the range from byte 100,000, so
        // the output keeps the 100,000 zeros followed by bytes 100,000 to 199,999 of the file.
        byte[] resumed = Arrays.copyOf(zeros, data.length);
        System.arraycopy(data, zeros.length, resumed, zeros.length, data.length - zeros.length);
        assertArrayEquals(resumed, read(repository().get(ranged).output));
        // The stale ETag makes If-Range fail, so the whole file is fetched again and the zeros are
        // replaced.
        assertArrayEquals(data, read(repository().get(changed).output));
        assertArrayEquals(data, read(repository().get(complete).output));
        // The part file is removed once its job completes.
        assertFalse(part(ranged).exists());
    }

    @Test
    public void http404FailsWithoutRetryWhileOtherFailuresRetry() throws Exception {
        serve("pagina.html", 100);
        DownloadManager manager = DownloadManager.get(app);
        long missing = manager.enqueue("x", web.url("falta.mp3"), "", "falta", "original", false, "audio/mpeg");
        // An HTML page served where audio was expected, a failure that is retried.
        long page = manager.enqueue("x", web.url("pagina.html"), "", "pagina", "original", false, "audio/mpeg");
        service();
        // Advances the main looper 190 ms per poll so the delayed retries get to run, until the
        // page job records its fourth attempt.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(190));  // the retries wait 5 to 15 s
            return repository().get(page).attempts == 4;
        });
        // A further idle minute shows no fifth attempt and no late retry of the 404 job.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        DownloadRepository.Job failed = repository().get(missing);
        // The 404 ends after a single attempt, with a hint to fetch the formats again.
        assertEquals("fallida 1 HTTP 404. El enlace puede haber caducado; vuelve a obtener los formatos.",
                failed.state + " " + failed.attempts + " " + failed.error);
        DownloadRepository.Job retried = repository().get(page);
        // The page job stops at four attempts and keeps its last error.
        assertEquals("fallida 4 El enlace devuelve una pagina, no un archivo multimedia",
                retried.state + " " + retried.attempts + " " + retried.error);
    }

    @Test
    public void pauseResumeCancelPauseAllAndConcurrencyFromTheScreen() throws Exception {
        View root = Robolectric.buildActivity(DownloadsActivity.class).setup().get().getWindow().getDecorView();
        // Tapping 1 stores 1 under concurrent; 2 is only the default of this read.
        click(root, "1");
        assertEquals(1, app.getSharedPreferences("downloads", 0).getInt("concurrent", 2));
        DownloadManager manager = DownloadManager.get(app);
        long[] ids = new long[3];
        for (int i = 0; i < 3; i++) {
            String url = web.url(i + ".mp3");
            serve(i + ".mp3", 50_000);
            ids[i] = manager.enqueue(url, url, "", "pista " + i, "original", false, "audio/mpeg");
        }
        click(root, "Pausar todo");
        assertEquals("pausada pausada pausada", states(ids));
        assertTrue(app.getSharedPreferences("downloads", 0).getBoolean("pause_all", false));
        click(root, "Reanudar todo");
        assertEquals("pendiente pendiente pendiente", states(ids));
        click(root, "Pausar");  // the newest job is listed first
        assertEquals("pendiente pendiente pausada", states(ids));
        // A 10-byte part file gives Cancelar something to delete.
        Files.write(part(ids[2]).toPath(), new byte[10]);
        click(root, "Cancelar");
        assertEquals("pendiente pendiente cancelada", states(ids));
        assertFalse(part(ids[2]).exists());
        // Removing the cancelled job leaves the two pending ones in the repository.
        click(root, "Quitar de la lista");
        assertEquals(2, repository().all().size());

        // With concurrency 1, this first start takes only ids[0], the oldest pending job.
        service();
        assertEquals("pendiente", states(ids[1]));  // one at a time: the second waits for a later tick
        assertFalse(states(ids[0]).equals("pendiente"));
        waitFor(() -> states(ids[0], ids[1]).equals("completada completada"));
    }

    @Test
    public void videoAndAudioPartsAreMerged() throws Exception {
        byte[] video = serve("clip.mp4", 150_000);
        byte[] audio = serve("clip.m4a", 50_000);
        // A video job with a separate audio URL; its video part is id.part and its audio part
        // id.audio in the transfers folder.
        long id = DownloadManager.get(app).enqueue(web.url("clip.mp4"), web.url("clip.mp4"),
                web.url("clip.m4a"), "Clip", "720p", true, "video/mp4");
        // ShadowMediaExtractor answers each part path with the given format and bytes, so the
        // merge reads a 720p AVC track from the video part and a stereo 44.1 kHz AAC track from
        // the audio part.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(part(id).getPath()),
                MediaFormat.createVideoFormat("video/avc", 1280, 720), video);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(part(id).getPath().replace(".part", ".audio")),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), audio);
        service();
        waitFor(() -> "completada".equals(repository().get(id).state));
        // The expected output is the video bytes directly followed by the audio bytes: 150,000 +
        // 50,000 = 200,000 bytes.
        byte[] merged = Arrays.copyOf(video, video.length + audio.length);
        System.arraycopy(audio, 0, merged, video.length, audio.length);
        DownloadRepository.Job job = repository().get(id);
        assertArrayEquals(merged, read(job.output));
        // The finished job appears in the library as a video track.
        assertTrue(repository().completedTracks().get(0).video);
        // Both parts are removed once merged, leaving the transfers folder empty.
        assertEquals(0, part(id).getParentFile().list().length);
    }

    /**
     * Writes size random bytes into the served folder; seeding Random with size makes the content
     * repeatable, so equal sizes give equal bytes, and returns them for comparison.
     */
    private byte[] serve(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        Files.write(new File(site, name).toPath(), bytes);
        return bytes;
    }

    private DownloadRepository repository() {
        return DownloadManager.get(app).repository;
    }

    /**
     * Path of a job's partial file under files/transfers; the folder is created so tests can write
     * parts before the service ever runs.
     */
    private File part(long id) {
        File folder = new File(app.getFilesDir(), "transfers");
        folder.mkdirs();
        return new File(folder, id + ".part");
    }

    private static ContentValues state(String state) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        return values;
    }

    /**
     * Joins the states of the given jobs with single spaces, in argument order, for one-line
     * assertions.
     */
    private String states(long... ids) {
        List<String> states = new ArrayList<>();
        for (long id : ids) states.add(repository().get(id).state);
        return String.join(" ", states);
    }

    /**
     * Takes the next recorded start request, checks it targets DownloadService and runs onCreate
     * and onStartCommand with it; with no start recorded it fails.
     */
    private DownloadService service() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1).get();
    }

    /**
     * Reads through the ContentResolver, so both MediaStore content URIs and file URIs can be
     * compared byte for byte.
     */
    private byte[] read(String uri) throws Exception {
        try (InputStream input = app.getContentResolver().openInputStream(Uri.parse(uri))) {
            return input.readAllBytes();
        }
    }
}
