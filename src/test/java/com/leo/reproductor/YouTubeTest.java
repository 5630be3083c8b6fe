package com.leo.reproductor;

import static com.leo.reproductor.XplayStart.click;
import static com.leo.reproductor.XplayStart.find;
import static com.leo.reproductor.XplayStart.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.leo.reproductor.stubs.WebStandIn;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.schabi.newpipe.extractor.Image;

@RunWith(RobolectricTestRunner.class)
public class YouTubeTest {
    /**
     * Id xplayDemo01 is the sample's first video: "Luz de Abril en vivo" by "Xplay Demo", dated
     * "hace 2 días", 12 s long.
     */
    private static final String FIRST = "https://www.youtube.com/watch?v=xplayDemo01";
    private final Context context = RuntimeEnvironment.getApplication();
    private WebStandIn web;

    @Before
    public void serve() throws Exception {
        // Must run before the app is touched, because the singletons would otherwise still hold
        // the previous test's Application.
        XplayStart.reset();
        web = XplayStart.youtube();
    }

    @After
    public void close() {
        web.close();
    }

    @Test
    public void browsesFromTheLauncherTab() throws Exception {
        Activity main = XplayStart.launch();
        // The tab does not open the screen itself under Robolectric; the started intent is read
        // back and built by hand.
        find(main.getWindow().getDecorView(), View.class, "YouTube").performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(YouTubeActivity.class.getName(), started.getComponent().getClassName());
        YouTubeActivity screen = Robolectric.buildActivity(YouTubeActivity.class, started).setup().get();
        View root = screen.getWindow().getDecorView();
        ListView list = find(root, ListView.class, null);
        EditText query = find(root, EditText.class, null);

        query.setText("DEMO");
        click(root, "Buscar videos");
        waitFor(() -> XplayStart.texts(root).contains("Resultados para “DEMO”"));
        // The first page holds 10 of the sample's 12 videos; the "Ver más videos" click below
        // loads the other 2, after which the button is gone.
        assertEquals(10, list.getAdapter().getCount());
        // The subtitle and "0:12" come from the first video's channel, date and 12-second
        // duration.
        assertTrue(XplayStart.texts(root).containsAll(List.of("Luz de Abril en vivo", "Xplay Demo · hace 2 días", "0:12")));
        click(root, "Ver más videos");
        waitFor(() -> list.getAdapter().getCount() == 12);
        assertNull(find(root, View.class, "Ver más videos"));

        // A supported link typed as a query skips searching and opens the player with the link,
        // unchanged, as the "url" extra.
        query.setText("https://youtu.be/xplayDemo03");
        click(root, "Buscar videos");
        Intent player = shadowOf(screen).getNextStartedActivity();
        assertEquals(YouTubePlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("https://youtu.be/xplayDemo03", player.getStringExtra("url"));

        YouTubeStore store = new YouTubeStore(context);
        // Only this save passes true, and only the second video is favorited, so History lists one
        // video and Favorites lists the other.
        store.save(YouTubeRepository.resolve(FIRST), true);
        store.save(YouTubeRepository.resolve("https://m.youtube.com/watch?v=xplayDemo02"), false);
        store.favorite("xplayDemo02", true);
        store.close();
        click(root, "Historial");
        assertTrue(XplayStart.texts(root).containsAll(List.of("1 videos guardados", "Luz de Abril en vivo")));
        assertFalse(XplayStart.texts(root).contains("Mar Adentro acústico"));
        click(root, "Favoritos");
        assertTrue(XplayStart.texts(root).containsAll(List.of("1 videos guardados", "Mar Adentro acústico")));
        assertFalse(XplayStart.texts(root).contains("Luz de Abril en vivo"));

        // Closing the server makes the next search fail, which should show the error text and a
        // retry button.
        web.close();
        click(root, "Explorar");
        query.setText("demo");
        click(root, "Buscar videos");
        waitFor(() -> XplayStart.texts(root).contains("No se pudo buscar. Revisa tu conexión y reintenta."));
        assertNotNull(find(root, View.class, "Reintentar búsqueda"));
    }

    @Test
    public void playsWithTheService() throws Exception {
        Intent bind = new Intent(context, YouTubePlaybackService.class).setAction(YouTubePlaybackService.BIND_PLAYER);
        IBinder binder = Robolectric.buildService(YouTubePlaybackService.class, bind).create().get().onBind(bind);
        // Robolectric does not bind services on its own: this hands the service's binder to any
        // bindService for that component, so the player activity gets a working connection.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, YouTubePlaybackService.class), binder);
        YouTubePlayerActivity player = Robolectric.buildActivity(YouTubePlayerActivity.class,
                new Intent(context, YouTubePlayerActivity.class).putExtra("url", FIRST)).setup().get();
        View root = player.getWindow().getDecorView();
        waitFor(() -> XplayStart.texts(root).contains("Último baile"));
        List<String> texts = XplayStart.texts(root);
        assertTrue(texts.containsAll(List.of("Luz de Abril en vivo\nXplay Demo", "Videos relacionados", "Mar Adentro acústico")));
        // 11 is the sample's 12 videos less the one playing.
        assertEquals(11, texts.stream().filter("↓"::equals).count());
        // 720p is the highest stream here that carries audio; 1080p is video-only.
        assertEquals("Calidad actual: 720p · MP4", find(root, View.class, "Calidad").getContentDescription());
        click(root, "Calidad");
        // The quality dialog lists all five sample streams in catalog order, including the
        // video-only and audio-only ones.
        assertEquals(List.of("360p · MP4", "720p · MP4", "1080p · MP4", "Audio 128 kbps · M4A", "Audio 48 kbps · M4A"),
                items(ShadowDialog.getLatestDialog()));

        YouTubeStore store = new YouTubeStore(context);
        click(root, "Opciones del video");
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Guardar favorito", items(options).get(5));
        // Item 5 toggles the favorite and is relabeled "Quitar favorito" once it is set.
        shadowOf(options).clickOnItem(5);
        assertTrue(store.get("xplayDemo01").favorite);
        click(root, "Opciones del video");
        assertEquals("Quitar favorito", items(ShadowDialog.getLatestDialog()).get(5));

        assertEquals(0, store.get("xplayDemo01").watchedAt);
        root.findViewById(androidx.media3.ui.R.id.exo_play_pause).performClick();
        // The stream is 12 s of silent WAV, so playback runs on Robolectric's clock: watchedAt is
        // set once play starts, and idling 6 s more lets a nonzero position be stored.
        waitFor(() -> store.get("xplayDemo01").watchedAt > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(store.get("xplayDemo01").position > 0);
        assertEquals("Luz de Abril en vivo", store.all(false).get(0).title);
        store.close();
    }

    @Test
    public void downloadsAVideoOnlyVariantMerged() throws Exception {
        XplayStart.mediaStore(new String[]{"Luz de Abril", "Ana Sol", "Primavera", "Pop"});
        // Reports free space for the files folder so that the download has room to proceed.
        ShadowStatFs.registerStats(context.getFilesDir(), 100_000, 100_000, 100_000);
        DownloadableRemoteMedia media = YouTubeRepository.resolve(FIRST);
        // Variant 2 is the 1080p video-only stream, which is paired with the 128 kbps audio rather
        // than the 48 kbps one.
        DownloadableRemoteMedia.Variant variant = media.variants.get(2);
        assertEquals("1080p · MP4", variant.label);
        assertEquals(web.url("a128.m4a"), variant.audioUrl);
        DownloadManager downloads = DownloadManager.get(context);
        long id = downloads.enqueue(media.source, variant.url, variant.audioUrl, media.title, variant.key, true, variant.mime);
        File transfers = new File(context.getFilesDir(), "transfers");
        // The extractor shadow only knows tracks registered per path, so the video and audio parts
        // are registered at the transfer files the download writes, "<id>.part" and "<id>.audio".
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(transfers, id + ".part").getPath()),
                MediaFormat.createVideoFormat("video/avc", 1920, 1080), new byte[]{1, 2, 3});
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(transfers, id + ".audio").getPath()),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), new byte[]{4, 5});
        downloads.start(null);
        waitFor(() -> "completada".equals(downloads.repository.get(id).state));
        // Detaches the manager before the output is read back.
        downloads.detach();
        try (InputStream saved = context.getContentResolver().openInputStream(Uri.parse(downloads.repository.get(id).output))) {
            // The merged file holds the video sample bytes 1, 2, 3 followed by the audio sample
            // bytes 4, 5.
            assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, saved.readAllBytes());
        }
    }

    @Test
    public void linksVariantsThumbnailsAndSaving() throws Exception {
        // Watch, mobile, music, shorts and short links must all resolve to the same 11-character
        // id.
        for (String link : new String[]{FIRST, "https://m.youtube.com/watch?v=xplayDemo01&t=30",
                "https://music.youtube.com/watch?v=xplayDemo01", "https://youtube.com/shorts/xplayDemo01",
                "https://youtu.be/xplayDemo01"}) {
            assertTrue(link, YouTubeRepository.supports(link));
            assertEquals(link, "xplayDemo01", YouTubeStore.id(link));
        }
        for (String link : new String[]{"http://youtu.be/xplayDemo01", "https://vimeo.com/watch?v=xplayDemo01",
                "https://www.youtube.com/watch?v=corto", "https://www.youtube.com/@XplayDemo", "mar adentro", null}) {
            assertFalse(link, YouTubeRepository.supports(link));
            // Only non-http inputs are checked for an exception from id; the http: link is only
            // required to be unsupported.
            if (link != null && !link.startsWith("http:")) assertThrows(IllegalArgumentException.class, () -> YouTubeStore.id(link));
        }

        DownloadableRemoteMedia media = YouTubeRepository.resolve(FIRST);
        List<String> keys = media.variants.stream().map(v -> v.key).collect(Collectors.toList());
        // Keys must be the same across two resolves and unique within one, so stored choices keep
        // pointing at the same variant.
        assertEquals(keys, YouTubeRepository.resolve(FIRST).variants.stream().map(v -> v.key).collect(Collectors.toList()));
        assertEquals(keys.size(), new HashSet<>(keys).size());
        assertFalse(media.variants.get(3).video);
        assertEquals("audio/mp4", media.variants.get(3).mime);
        // Variant 1 is 720p with its own audio, so it has no separate audio URL.
        assertEquals("", media.variants.get(1).audioUrl);

        // Of the two sample thumbnails, the 480-wide one is chosen.
        assertEquals(web.url("large.png"), media.thumbnail);
        assertEquals("", YouTubeRepository.thumbnail(List.of()));
        // "a" has an unknown size, and "b" (90 by 120) is larger than "c" (90 by 100), so "b" is
        // chosen; an empty list gives an empty string.
        assertEquals("b", YouTubeRepository.thumbnail(List.of(new Image("a", -1, -1, Image.ResolutionLevel.UNKNOWN),
                new Image("b", 90, 120, Image.ResolutionLevel.UNKNOWN), new Image("c", 90, 100, Image.ResolutionLevel.UNKNOWN))));

        YouTubeStore store = new YouTubeStore(context);
        store.save(media, false);
        store.position("xplayDemo01", 42_000);
        store.favorite("xplayDemo01", true);
        media.title = "Luz de Abril (nuevo)";
        // Saving again with true updates the title and sets watchedAt but keeps the stored
        // position and favorite; all(true) still finds a single entry, not a duplicate.
        store.save(media, true);
        YouTubeVideo saved = store.get("xplayDemo01");
        assertEquals("Luz de Abril (nuevo)", saved.title);
        assertEquals(42_000, saved.position);
        assertTrue(saved.favorite);
        assertTrue(saved.watchedAt > 0);
        assertEquals(1, store.all(true).size());
        store.close();
    }

    /**
     * Reads an AlertDialog's list items as strings, in adapter order.
     */
    private static List<String> items(android.app.Dialog dialog) {
        List<String> items = new ArrayList<>();
        ListView list = ((AlertDialog) dialog).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.add(String.valueOf(list.getAdapter().getItem(i)));
        return items;
    }
}
