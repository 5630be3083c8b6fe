/*
 * Robolectric tests that drive the now-playing screen, the cast HTTP server, session restore, the
 * media library service, LRC parsing, embedded ID3 lyrics and the recent-tracks list through the
 * real app classes. Most tests start with XplayStart.reset(), then fill a fake media store or
 * write files, then act through PlaybackHub.get(app), whose player every assertion reads. Time
 * moves only when idle() advances the main looper or waitFor() polls, so each check comes after
 * the step that lets posted UI and player work run. The id3() and synchsafe() helpers build
 * minimal tag bytes for the lyrics tests.
 */
package com.leo.reproductor;

import static com.leo.reproductor.XplayStart.click;
import static com.leo.reproductor.XplayStart.find;
import static com.leo.reproductor.XplayStart.waitFor;
import static java.nio.charset.StandardCharsets.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.SessionToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingActivityTest {
    /**
     * Shared by every test and helper; the fake media store, the stores and the hub are all built
     * on this application context.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Metadata rows for XplayStart.mediaStore, read by the assertions as title then artist; LUZ
     * and NOCHE share the artist "Ana Sol", which the search test relies on.
     */
    private static final String[] LUZ = {"Luz de Abril", "Ana Sol", "Primavera", "Pop"},
            MAR = {"Mar Adentro", "Los Faros", "Costa", "Rock"}, NOCHE = {"Noche Azul", "Ana Sol", "Primavera", "Pop"};

    @Test
    public void nowPlayingFollowsThePlayerFromTheMiniPlayer() throws Exception {
        XplayStart.reset();
        File folder = XplayStart.mediaStore(LUZ, MAR, NOCHE);
        // Replaces the third track's file with an ID3v2.4 tag in encoding 0, so the track later
        // playing at index 2 carries the lyric shown when the lyrics panel opens.
        Files.write(new File(folder, "track3.mp3").toPath(), id3(4, 3, "Letra incrustada".getBytes(UTF_8)));
        FeatureStore store = new FeatureStore(app);
        // Normalization is on before the screen starts, so the volume choice made later reaches
        // the player volume as well as the stored replay gain.
        store.putSetting("normalization", "on");
        Activity main = XplayStart.launch();
        Activity screen = Robolectric.buildActivity(NowPlayingActivity.class).setup().get();
        View root = screen.getWindow().getDecorView();
        // With an empty queue the screen shows only its placeholder text.
        shows(screen, "Nada en reproduccion");
        PlaybackHub hub = PlaybackHub.get(app);
        ExoPlayer player = hub.player();
        // Starting at index 1 makes Mar Adentro current; the 600 ms idle lets the screen refresh
        // its title, artist and duration.
        hub.playQueue(MediaLibraryScanner.scan(app), 1);
        idle(600);
        shows(screen, "Mar Adentro", "Los Faros", "3:00");
        find(main.getWindow().getDecorView(), LocalMiniPlayer.class, null).performClick();
        // Tapping the mini player in the main activity must start this screen.
        assertEquals(NowPlayingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        click(root, "Siguiente");
        assertEquals(2, player.getCurrentMediaItemIndex());
        shows(screen, "Noche Azul");
        // Pause and then idle so the play button swaps its label back to "Reproducir" before it is
        // clicked.
        player.pause();
        idle(0);
        click(root, "Reproducir");
        assertTrue(player.getPlayWhenReady());
        click(root, "Aleatorio");
        assertTrue(player.getShuffleModeEnabled());
        int[] icons = {R.drawable.ic_xplay_repeat, R.drawable.ic_xplay_repeat_one, R.drawable.ic_xplay_repeat};
        String[] labels = {"Repetir no", "Repetir todo", "Repetir una"};
        for (int i = 0; i < 3; i++) {
            click(root, labels[i]);
            assertEquals(icons[i], icon(find(root, TextView.class, labels[(i + 1) % 3])));
        }
        click(root, "Favorito");
        assertTrue(store.isLiked(hub.currentTrack()));
        assertEquals(R.drawable.ic_xplay_favorite, icon(find(root, TextView.class, "En favoritos")));

        click(root, "Letra");
        shows(screen, "Letra incrustada");
        click(root, "Editar letra");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Two timed lines at 1,000 ms and 60,500 ms; the later seek to 61,000 ms must pick
        // "Segunda".
        String lrc = "[00:01.00]Primera\n[01:00.50]Segunda";
        ((EditText) shadowOf(dialog).getView()).setText(lrc);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(lrc, store.lyricsFor(hub.currentTrack()));
        SeekBar bar = find(root, SeekBar.class, null);
        // The seek is committed through the listener: start tracking, move the progress, stop
        // tracking, as a drag would deliver it.
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(bar);
        bar.setProgress(61_000);
        seek.onStopTrackingTouch(bar);
        idle(600);
        assertEquals(61_000, player.getCurrentPosition());
        // 61,000 ms is shown as "1:01" and is past the 60,500 ms line, so "Segunda" is the active
        // lyric.
        shows(screen, "Segunda", "1:01");

        click(root, "Volumen");
        // The option at index 2 must store a replay gain of 0.7 for the current track and apply it
        // to the player.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(0.7f, store.replayGainFor(hub.currentTrack()), 0.001f);
        assertEquals(0.7f, player.getVolume(), 0.001f);

        // Picking option 1 and then option 0 leaves playback running after 16 minutes; picking
        // option 1 again pauses playback within 15 minutes.
        sleep(root, 1);
        sleep(root, 0);
        idle(16 * 60_000);
        assertTrue(player.getPlayWhenReady());
        sleep(root, 1);
        idle(15 * 60_000);
        assertFalse(player.getPlayWhenReady());

        click(root, "Cola");
        // The current row carries the "▶" prefix and joins title and artist with a newline.
        shows(screen, "▶ Noche Azul\nAna Sol");
        click(root, "Luz de Abril\nAna Sol");
        assertEquals(0, player.getCurrentMediaItemIndex());
        // tapInQueue clicks child buttons of a row. Traced from [Luz, Mar, Noche], these three
        // taps give [Mar, Luz, Noche], the order asserted next.
        tapInQueue(root, "▶ Luz de Abril\nAna Sol", 1);
        tapInQueue(root, "Noche Azul\nAna Sol", 2);
        tapInQueue(root, "Mar Adentro\nLos Faros", 1);
        assertEquals(List.of("Mar Adentro", "Luz de Abril", "Noche Azul"), titles(hub.queue()));
        // Child 3 of the Noche Azul row removes that row from the queue.
        tapInQueue(root, "Noche Azul\nAna Sol", 3);
        assertEquals(List.of("Mar Adentro", "Luz de Abril"), titles(hub.queue()));
        // Clearing the rest leaves only the current track, Luz de Abril, so Mar Adentro before it
        // goes too.
        click(root, "Vaciar el resto de la cola");
        assertEquals(List.of("Luz de Abril"), titles(hub.queue()));
        store.close();
    }

    @Test
    public void castServesTheTrackWhileItsDialogIsOpen() throws Exception {
        XplayStart.reset();
        XplayStart.mediaStore(LUZ);
        PlaybackHub.get(app).playQueue(MediaLibraryScanner.scan(app), 0);
        Activity screen = Robolectric.buildActivity(NowPlayingActivity.class).setup().get();
        idle(0);
        // Opening the cast dialog starts the screen's local server; it must stay up while the
        // dialog is shown.
        click(screen.getWindow().getDecorView(), "Cast");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LocalCastServer server = (LocalCastServer) field(screen, "castServer");
        String shown;
        // Without Wi-Fi url() throws, and the dialog then shows the exception message instead, so
        // either text must end the dialog message.
        try {
            shown = server.url();
        } catch (IOException noWifi) {
            shown = noWifi.getMessage();
        }
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith(shown));
        // The socket and token are read by reflection so raw requests can target the served path
        // directly.
        ServerSocket socket = (ServerSocket) field(server, "server");
        int port = socket.getLocalPort();
        String path = " /" + field(server, "token") + " HTTP/1.1\r\n";
        // Byte ranges are inclusive: bytes=2-7 returns 6 bytes of the 18-byte file with status 206
        // and a matching Content-Range header.
        String ranged = http(port, "GET" + path + "Range: bytes=2-7\r\n\r\n");
        assertTrue(ranged.startsWith("HTTP/1.1 206") && ranged.endsWith("Content-Range: bytes 2-7/18\r\n\r\ndio Lu"));
        // Any path other than the token returns 404.
        assertTrue(http(port, "GET /otro HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404"));
        // An open range runs to the last byte, so 13- becomes 13-17 of 18.
        assertTrue(http(port, "GET" + path + "Range: bytes=13-\r\n\r\n").endsWith("bytes 13-17/18\r\n\r\nAbril"));
        String past = http(port, "GET" + path + "Range: bytes=18-\r\n\r\n");
        assertTrue(past.startsWith("HTTP/1.1 416") && past.contains("bytes */18"));
        // HEAD gives the full length and headers with no body after the blank line.
        String head = http(port, "HEAD" + path + "\r\n");
        assertTrue(head.startsWith("HTTP/1.1 200") && head.contains("Content-Length: 18\r\n") && head.endsWith("\r\n\r\n"));
        dialog.dismiss();
        idle(0);
        // Dismissing the dialog must close the server socket.
        assertTrue(socket.isClosed());
    }

    @Test
    public void aRestartRestoresTheQueueAndFollowsTheSettings() throws Exception {
        XplayStart.reset();
        List<MediaTrack> tracks = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            File song = new File(app.getFilesDir(), "T" + i + ".mp3");
            Files.write(song.toPath(), XplayStart.silentMp3(60));
            tracks.add(MediaImport.read(app, Uri.fromFile(song)));
        }
        PlaybackHub hub = PlaybackHub.get(app);
        // Play index 2, then pause and seek to 42 s so the saved session holds a known position.
        hub.playQueue(tracks, 2);
        hub.player().pause();
        hub.player().seekTo(2, 42_000);
        hub.toggleShuffle();
        // Two cycles from repeat off reach REPEAT_MODE_ONE, as the order off, all, one in the
        // first test shows.
        hub.cycleRepeatMode();
        hub.cycleRepeatMode();
        try (FeatureStore store = new FeatureStore(app)) {
            store.putSetting("normalization", "on");
            store.putSetting("crossfade_seconds", "5");
            // With normalization on, this 0.5 gain for the third track must become the restored
            // player's volume.
            store.saveReplayGain(tracks.get(2), 0.5f);
        }
        hub.saveSession();
        // A second reset drops the hub, so PlaybackHub.get builds a new one that must restore the
        // saved queue, position, modes and settings.
        XplayStart.reset();
        PlaybackHub restored = PlaybackHub.get(app);
        idle(0);
        assertEquals(titles(tracks), titles(restored.queue()));
        assertEquals(2, restored.player().getCurrentMediaItemIndex());
        assertEquals(42_000, restored.player().getCurrentPosition());
        assertEquals(5, restored.crossfadeSeconds());
        assertEquals(0.5f, restored.player().getVolume(), 0.001f);
        assertTrue(restored.player().getShuffleModeEnabled());
        assertEquals(Player.REPEAT_MODE_ONE, restored.player().getRepeatMode());

        // Crossfade: the next song goes on from where its fade-in reached, not from 0
        restored.toggleShuffle();
        // Shuffle goes off and one more cycle takes repeat from one back to off, so track 1 can
        // advance to track 2.
        restored.cycleRepeatMode();
        // Starting at 55 s leaves about the last seconds of the track for the 5-second crossfade
        // to overlap into the next one.
        restored.player().seekTo(1, 55_000);
        restored.player().play();
        waitFor(() -> restored.player().getCurrentMediaItemIndex() == 2);
        long handoff = restored.player().getCurrentPosition();
        assertTrue("at " + handoff, handoff > 1_000);
    }

    @Test
    public void aMediaBrowserBrowsesSearchesAndPlays() throws Exception {
        XplayStart.reset();
        XplayStart.mediaStore(LUZ, MAR, NOCHE);
        List<MediaTrack> tracks = MediaLibraryScanner.scan(app);
        try (FeatureStore store = new FeatureStore(app); PlaylistStore lists = new PlaylistStore(app)) {
            // Liking track 2 and playing track 0 then 1 fixes the expected favorites, newest-first
            // recents [Mar, Luz] and the one playlist.
            store.setLiked(tracks.get(2), true);
            store.markPlayed(tracks.get(0));
            store.markPlayed(tracks.get(1));
            lists.addTrack(lists.createPlaylist("Viaje"), tracks.get(0));
        }
        Intent bind = new Intent(MediaLibraryService.SERVICE_INTERFACE);
        PlaybackService service = Robolectric.buildService(PlaybackService.class, bind).create().get();
        ComponentName name = new ComponentName(app, PlaybackService.class);
        // Binding the component name to the created service's binder lets the MediaBrowser connect
        // in-process without a real service connection.
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(bind));
        MediaBrowser browser = await(new MediaBrowser.Builder(app, new SessionToken(app, name)).buildAsync());
        assertEquals("root", await(browser.getLibraryRoot(null)).value.mediaId);
        assertEquals(List.of("Canciones", "Favoritos", "Recientes", "Listas"), children(browser, "root"));
        assertEquals(titles(tracks), children(browser, "songs"));
        assertEquals(List.of("Noche Azul"), children(browser, "favorites"));
        assertEquals(List.of("Mar Adentro", "Luz de Abril"), children(browser, "recent"));
        assertEquals(List.of("Viaje"), children(browser, "playlists"));
        MediaItem playlist = await(browser.getChildren("playlists", 0, 9, null)).value.get(0);
        assertEquals(List.of("Luz de Abril"), children(browser, playlist.mediaId));
        await(browser.search("ana sol", null));
        // The lowercase query must match the "Ana Sol" artist, so search ignores case and returns
        // both of that artist's tracks.
        assertEquals(List.of("Luz de Abril", "Noche Azul"), names(await(browser.getSearchResult("ana sol", 0, 9, null)).value));
        String key = tracks.get(1).stableKey();
        assertEquals("Mar Adentro", await(browser.getItem(key)).value.mediaMetadata.title.toString());
        // The item carries only the stable key; the service must resolve it to the full track
        // before the hub starts playing it.
        browser.setMediaItem(new MediaItem.Builder().setMediaId(key).build());
        browser.prepare();
        browser.play();
        PlaybackHub hub = PlaybackHub.get(app);
        waitFor(() -> hub.currentTrack() != null);
        assertEquals("Mar Adentro", hub.currentTrack().title);
        browser.release();
    }

    @Test
    public void lrcLinesKeepTheirTimesAndOrder() {
        // Traced: ".5" is 500 ms and ".05" is 50 ms; one line with two tags yields an entry for
        // each time; "[00:03]" needs no fraction; lines without a tag or without text are dropped;
        // entries come sorted by time.
        List<LrcParser.Line> lines = LrcParser.parse("[00:02.5]Dos\r\n[00:01.05][01:00.123]Uno\n[00:03]Tres\nsin marca\n[00:04.00]");
        assertEquals(List.of(1_050L, 2_500L, 3_000L, 60_123L), lines.stream().map(line -> line.timeMs).toList());
        // Before the first time stamp no line is active, so lineAt returns "".
        assertEquals("", LrcParser.lineAt(lines, 1_049));
        assertEquals("Dos", LrcParser.lineAt(lines, 2_999));
        assertEquals("Uno", LrcParser.lineAt(lines, 60_200));
        assertTrue(LrcParser.parse("solo texto").isEmpty());
    }

    @Test
    public void embeddedLyricsAreReadFromId3Tags() throws Exception {
        // Repeating the text makes the frame longer than 127 bytes, where synchsafe and plain
        // 32-bit sizes differ, so both size formats are really exercised.
        String lyric = "[00:01.00]Canción del ñandú ".repeat(8).trim();
        // ID3v2.3 with encoding 1: UTF-16 with a byte-order mark, plain 32-bit frame size.
        assertEquals(lyric, embedded(id3(3, 1, ("\uFEFF" + lyric).getBytes(UTF_16LE))));
        assertEquals(lyric, embedded(id3(4, 0, lyric.getBytes(ISO_8859_1))));
        // Bytes with no ID3 header give an empty string, not an error.
        assertEquals("", embedded("sin etiqueta".getBytes(UTF_8)));
    }

    private String embedded(byte[] bytes) throws IOException {
        // Writes the bytes to a temporary .mp3 and reads lyrics back through a file URI.
        File file = File.createTempFile("letra", ".mp3");
        Files.write(file.toPath(), bytes);
        return EmbeddedLyrics.read(app, Uri.fromFile(file));
    }

    @Test
    public void recentTracksComeNewestFirstUpToTheLimit() {
        List<MediaTrack> all = new ArrayList<>();
        try (FeatureStore store = new FeatureStore(app)) {
            for (int i = 0; i < 45; i++) all.add(track(i));
            // All 45 tracks are played in order, then T10 again, which moves it to the front
            // instead of adding a duplicate.
            for (MediaTrack track : all) store.markPlayed(track);
            store.markPlayed(all.get(10));
            List<String> recent = titles(store.recentTracks(all, 100));
            // Even with 100 requested, the list stops at 40: T10, then T44 down to T11 (34
            // entries), then T9 down to T5 (5 entries), so T5 is last.
            assertEquals(40, recent.size());
            assertEquals(List.of("T10", "T44", "T43"), recent.subList(0, 3));
            assertEquals("T5", recent.get(39));
            assertEquals(3, store.recentTracks(all, 3).size());
        }
    }

    private static MediaTrack track(int i) {
        return new MediaTrack(i, Uri.parse("content://media/external/audio/media/" + i), "T" + i,
                null, null, null, 1000, "audio/mpeg", false, 0);
    }

    private static List<String> titles(List<MediaTrack> tracks) {
        return tracks.stream().map(track -> track.title).toList();
    }

    private static List<String> children(MediaBrowser browser, String parent) throws Exception {
        // One page of up to 50 children, reduced to their titles.
        return names(await(browser.getChildren(parent, 0, 50, null)).value);
    }

    private static List<String> names(List<MediaItem> items) {
        return items.stream().map(item -> item.mediaMetadata.title.toString()).toList();
    }

    private static <T> T await(Future<T> future) throws Exception {
        // Polls until the future completes, so get() does not block the test thread.
        waitFor(future::isDone);
        return future.get();
    }

    private static void idle(long millis) throws InterruptedException {
        // Advances the Robolectric main-looper clock by the given time, running everything posted
        // up to then; for waits under 10 ms it also sleeps the real thread that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        if (millis < 10) Thread.sleep(millis);
    }

    private static void shows(Activity activity, String... texts) {
        // Passes when every given text appears somewhere in the activity's view tree, in any
        // order.
        assertTrue(XplayStart.texts(activity.getWindow().getDecorView()).containsAll(List.of(texts)));
    }

    private static void sleep(View root, int item) throws Exception {
        click(root, "Temporizador");
        // Opens the sleep timer dialog and picks the option at the given index.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static void tapInQueue(View root, String row, int button) throws Exception {
        ((ViewGroup) find(root, TextView.class, row).getParent()).getChildAt(button).performClick();
        idle(0);
    }

    private static int icon(TextView button) {
        // Resource id of the left compound drawable, which holds the button icon.
        return shadowOf(button.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    private static Object field(Object owner, String name) throws Exception {
        // Reads a private field by reflection; only fields declared on the object's own class are
        // found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static String http(int port, String request) throws Exception {
        // Sends the raw request and reads until the server closes the connection; ISO-8859-1 maps
        // each byte to one char, so body bytes compare exactly.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.getOutputStream().write(request.getBytes(US_ASCII));
            return new String(socket.getInputStream().readAllBytes(), ISO_8859_1);
        }
    }

    private static byte[] id3(int version, int encoding, byte[] text) {
        // Empty frame descriptor in the chosen encoding: for UTF-16 a byte-order mark plus a
        // two-byte terminator, otherwise a single zero byte.
        byte[] descriptor = encoding == 1 ? new byte[]{-1, -2, 0, 0} : new byte[]{0};
        // Frame payload is the encoding byte and 3-byte language code (the 4), then descriptor and
        // text.
        int frame = 4 + descriptor.length + text.length;
        // Capacity adds the 10-byte tag header, the 10-byte frame header and 5 bytes of trailing
        // "audio" after the tag.
        ByteBuffer tag = ByteBuffer.allocate(frame + 25).put(new byte[]{'I', 'D', '3', (byte) version, 0, 0});
        // The tag size, frame+10, counts the frame header and payload, not the tag header.
        tag.put(synchsafe(frame + 10)).put(new byte[]{'U', 'S', 'L', 'T'});
        (version == 4 ? tag.put(synchsafe(frame)) : tag.putInt(frame)).putShort((short) 0);
        return tag.put(new byte[]{(byte) encoding, 's', 'p', 'a'}).put(descriptor).put(text).put("audio".getBytes(UTF_8)).array();
    }

    private static byte[] synchsafe(int value) {
        // Spreads the value over four bytes of 7 bits each, high bit clear; 300 becomes 0, 0, 2,
        // 44.
        return new byte[]{(byte) (value >> 21 & 0x7f), (byte) (value >> 14 & 0x7f), (byte) (value >> 7 & 0x7f), (byte) (value & 0x7f)};
    }
}
