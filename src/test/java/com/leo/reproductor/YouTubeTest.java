package com.leo.reproductor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.leo.reproductor.stubs.WebStandIn;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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

@RunWith(RobolectricTestRunner.class)
public class YouTubeTest {
    private static final String FIRST = "https://www.youtube.com/watch?v=xplayDemo01";
    private final Context context = RuntimeEnvironment.getApplication();
    private WebStandIn web;

    @Before
    public void serve() throws Exception {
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
        find(main.getWindow().getDecorView(), "YouTube").performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(YouTubeActivity.class.getName(), started.getComponent().getClassName());
        YouTubeActivity screen = Robolectric.buildActivity(YouTubeActivity.class, started).setup().get();
        View root = screen.getWindow().getDecorView();
        ListView list = first(root, ListView.class);
        EditText query = first(root, EditText.class);

        query.setText("demo");
        find(root, "Buscar videos").performClick();
        waitFor(() -> XplayStart.texts(root).contains("Resultados para “demo”"));
        assertEquals(10, list.getAdapter().getCount());
        assertTrue(XplayStart.texts(root).contains("Luz de Abril en vivo"));
        find(root, "Ver más videos").performClick();
        waitFor(() -> list.getAdapter().getCount() == 12);
        assertFalse(find(root, "Ver más videos").isShown());

        query.setText("https://youtu.be/xplayDemo03");
        find(root, "Buscar videos").performClick();
        Intent player = shadowOf(screen).getNextStartedActivity();
        assertEquals(YouTubePlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("https://youtu.be/xplayDemo03", player.getStringExtra("url"));

        YouTubeStore store = new YouTubeStore(context);
        store.save(YouTubeRepository.resolve(FIRST), true);
        store.save(YouTubeRepository.resolve("https://m.youtube.com/watch?v=xplayDemo02"), false);
        store.favorite("xplayDemo02", true);
        find(root, "Historial").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        System.out.println(XplayStart.texts(root));
        find(root, "Favoritos").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        System.out.println(XplayStart.texts(root));
    }

    @Test
    public void playsWithTheService() throws Exception {
        Intent bind = new Intent(context, YouTubePlaybackService.class).setAction(YouTubePlaybackService.BIND_PLAYER);
        YouTubePlaybackService service = Robolectric.buildService(YouTubePlaybackService.class, bind).create().get();
        IBinder binder = service.onBind(bind);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, YouTubePlaybackService.class), binder);
        YouTubePlayerActivity player = Robolectric.buildActivity(YouTubePlayerActivity.class,
                new Intent(context, YouTubePlayerActivity.class).putExtra("url", FIRST)).setup().get();
        View root = player.getWindow().getDecorView();
        waitFor(() -> XplayStart.texts(root).contains("Mar Adentro acústico"));
        System.out.println(XplayStart.texts(root));
        System.out.println(find(root, "Calidad").getContentDescription());
        find(root, "Calidad").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) labels.add(String.valueOf(dialog.getListView().getAdapter().getItem(i)));
        System.out.println(labels);
        dialog.dismiss();
        View play = root.findViewById(androidx.media3.ui.R.id.exo_play_pause);
        play.performClick();
        YouTubeStore store = new YouTubeStore(context);
        waitFor(() -> store.get("xplayDemo01").watchedAt > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        System.out.println("pos " + store.get("xplayDemo01").position);
        find(root, "Opciones del video").performClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println(options.getListView().getAdapter().getItem(5));
        shadowOf(options).clickOnItem(5);
        System.out.println(store.get("xplayDemo01").favorite);
        store.close();
    }

    @Test
    public void downloadsAVideoOnlyVariantMerged() throws Exception {
        XplayStart.mediaStore(new String[]{"Luz de Abril", "Ana Sol", "Primavera", "Pop"});
        ShadowStatFs.registerStats(context.getFilesDir(), 100_000, 100_000, 100_000);
        DownloadableRemoteMedia media = YouTubeRepository.resolve(FIRST);
        DownloadableRemoteMedia.Variant variant = null;
        for (DownloadableRemoteMedia.Variant each : media.variants) if (!each.audioUrl.isEmpty()) variant = each;
        DownloadManager downloads = DownloadManager.get(context);
        long id = downloads.enqueue(media.source, variant.url, variant.audioUrl, media.title, variant.key, true, variant.mime);
        File transfers = new File(context.getFilesDir(), "transfers");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(transfers, id + ".part").getPath()),
                MediaFormat.createVideoFormat("video/avc", 1920, 1080), new byte[]{1, 2, 3});
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(transfers, id + ".audio").getPath()),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), new byte[]{4, 5});
        downloads.start(null);
        waitFor(() -> { System.out.println(downloads.repository.get(id).state + " " + downloads.repository.get(id).error); return "completada".equals(downloads.repository.get(id).state); });
        downloads.detach();
        DownloadRepository.Job job = downloads.repository.get(id);
        System.out.println(job.output + " " + job.bytes);
        try (java.io.InputStream in = context.getContentResolver().openInputStream(android.net.Uri.parse(job.output))) {
            byte[] all = new byte[100]; int n = in.read(all); System.out.println(n + " " + java.util.Arrays.toString(java.util.Arrays.copyOf(all, Math.max(n, 0))));
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue("waited 10 s", condition.getAsBoolean());
    }

    /** The view showing this text or described by it. */
    private static View find(View view, String text) {
        if (text.equals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
