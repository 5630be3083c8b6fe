package com.leo.reproductor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import com.leo.reproductor.stubs.MediaStoreStandIn;
import com.leo.reproductor.stubs.WebStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The start: Xplay brought up in Robolectric as Android does it, from the launcher intent.
 * Run with the README's start command; it prints the launcher screen's texts and writes
 * target/xplay-start.png. Tests use launch() and texts() too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class XplayStart {
    @Test
    public void start() throws Exception {
        WebStandIn youtube = youtube();
        mediaStore(new String[]{"Luz de Abril", "Ana Sol", "Primavera", "Pop"},
                new String[]{"Mar Adentro", "Los Faros", "Costa", "Rock"},
                new String[]{"Noche Azul", "Ana Sol", "Primavera", "Pop"});
        Activity activity = launch();
        // The track list may fill through background work, so the screen is read only once a title
        // shows.
        waitFor(activity, "Luz de Abril");
        System.out.println("== " + activity.getClass().getSimpleName());
        for (String text : texts(activity.getWindow().getDecorView())) System.out.println(text);
        View decor = activity.getWindow().getDecorView();
        // The decor has its laid-out size after launch(); NATIVE graphics mode is what makes
        // draw() put real pixels in the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Relative to the working directory; FileOutputStream throws if target/ does not exist.
        File png = new File("target/xplay-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== captura: " + png.getAbsolutePath());
        youtube.close();
    }

    /** Resolves the launcher activity from the manifest's MAIN/LAUNCHER filter and brings it to resumed. */
    static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Null when the manifest has no MAIN/LAUNCHER activity, and the next line then throws.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible; idling then runs
        // what those steps posted.
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The texts of the views that are shown, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown() also checks every ancestor, so a hidden group drops its whole subtree.
        if (!view.isShown()) return texts;
        // Covers TextView subclasses such as Button and EditText; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Registers the media store stand-in over a new folder holding one small file per track
     * (title, artist, album, genre), and grants the audio permission.
     */
    static File mediaStore(String[]... tracks) throws IOException {
        // A new temporary folder on each call, so tracks from earlier calls never mix in.
        File folder = Files.createTempDirectory("xplay-media").toFile();
        StringBuilder index = new StringBuilder();
        for (int i = 0; i < tracks.length; i++) {
            String[] track = tracks[i];
            String file = "track" + (i + 1) + ".mp3";
            Files.write(new File(folder, file).toPath(), ("audio " + track[0]).getBytes(StandardCharsets.UTF_8));
            // One tab-separated row per track, numbered from 1. The album's hash gives a number
            // shared by tracks of one album: rows 1 and 3, both Primavera, get the same value.
            index.append(String.join("\t", String.valueOf(i + 1), file, track[0], track[1], track[2],
                    String.valueOf(Math.abs(track[2].hashCode())), track[3], "180000", "audio/mpeg",
                    String.valueOf(1_700_000_000L + i), "Music/" + track[2] + "/", "1")).append('\n');
        }
        Files.write(new File(folder, "index.tsv").toPath(), index.toString().getBytes(StandardCharsets.UTF_8));
        // Set before the provider is built.
        System.setProperty("xplay.media.folder", folder.getPath());
        Robolectric.buildContentProvider(MediaStoreStandIn.class).create(MediaStore.AUTHORITY);
        // Robolectric denies any permission that is not granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        return folder;
    }

    /** Forgets the app's singletons, which would otherwise outlive the test's Application. */
    static void reset() throws Exception {
        // Each class must keep a static field named instance, or getDeclaredField throws
        // NoSuchFieldException.
        for (Class<?> type : new Class<?>[]{PlaybackHub.class, DownloadManager.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // attempted goes back to false for the next test's Application.
        java.lang.reflect.Field attempted = StartupAdGate.class.getDeclaredField("attempted");
        attempted.setAccessible(true);
        attempted.set(null, false);
    }

    /** Serves the YouTube stand-in's sample (12 videos, their streams and thumbnails) and points NewPipe at it. */
    static WebStandIn youtube() throws Exception {
        File folder = Files.createTempDirectory("xplay-youtube").toFile();
        String[] titles = {"Luz de Abril en vivo", "Mar Adentro acústico", "Noche Azul", "Costa sesión", "Primavera",
                "Faros de madrugada", "Ana Sol entrevista", "Ritmo del sur", "Viento", "Ecos", "Olas", "Último baile"};
        org.json.JSONArray videos = new org.json.JSONArray();
        for (int i = 0; i < titles.length; i++) {
            // org.json accepts the unquoted names and single quotes. Ids are padded to two digits:
            // xplayDemo01 to xplayDemo09, then xplayDemo10 to xplayDemo12. Even indexes get
            // channel Xplay Demo, and the first video's date is hace 2 días.
            videos.put(new org.json.JSONObject("{duration:12,thumbnails:[{file:'small.png',width:120,height:90},"
                    + "{file:'large.png',width:480,height:360}],streams:[{itag:18,format:MPEG_4,resolution:'360p',"
                    + "file:'v360.mp4'},{itag:22,format:MPEG_4,resolution:'720p',file:'v720.mp4'},{itag:137,format:MPEG_4,"
                    + "resolution:'1080p',videoOnly:true,file:'v1080.mp4'},{itag:140,format:M4A,bitrate:128,file:'a128.m4a'},"
                    + "{itag:139,format:M4A,bitrate:48,file:'a48.m4a'}]}").put("id", "xplayDemo" + (i < 9 ? "0" : "") + (i + 1))
                    .put("title", titles[i]).put("channel", i % 2 == 0 ? "Xplay Demo" : "Los Faros Demo")
                    .put("date", "hace " + (i + 2) + " días"));
        }
        Files.write(new File(folder, "catalog.json").toPath(), ("{videos:" + videos + "}").getBytes(StandardCharsets.UTF_8));
        // Every stream file holds 12 s of silent 8-bit WAV: the players here read its length and play it undecoded.
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(96_044).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // A 44-byte header plus 96_000 data bytes (12 s × 8000 Hz × 1 byte) gives 96_044, and the
        // RIFF size is that less 8, 96_036. Each paired int holds two shorts: PCM format 1 and
        // mono, then block align 1 at 8 bits. 0x80 is the silent level of unsigned 8-bit samples.
        wav.put("RIFF".getBytes()).putInt(96_036).put("WAVEfmt ".getBytes()).putInt(16).putInt(0x10001).putInt(8000)
                .putInt(8000).putInt(0x80001).put("data".getBytes()).putInt(96_000);
        while (wav.hasRemaining()) wav.put((byte) 0x80);
        // All five streams share these bytes, so each lasts 12 s, matching the catalog's duration
        // of 12.
        for (String file : new String[]{"v360.mp4", "v720.mp4", "v1080.mp4", "a128.m4a", "a48.m4a"}) {
            Files.write(new File(folder, file).toPath(), wav.array());
        }
        for (int width : new int[]{120, 480}) {
            // Height is three quarters of width: 120 gives 90 and 480 gives 360, the sizes the
            // catalog lists.
            Bitmap image = Bitmap.createBitmap(width, width * 3 / 4, Bitmap.Config.ARGB_8888);
            image.eraseColor(0xFFD32F2F);
            try (FileOutputStream out = new FileOutputStream(new File(folder, width < 480 ? "small.png" : "large.png"))) {
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        WebStandIn web = new WebStandIn(folder);
        System.setProperty("xplay.youtube.base", web.url(""));
        return web;
    }

    /** Seconds of silent MPEG audio (mono, 32 kHz, 32 kbps): the player reads its length and, with no decoder here, keeps Robolectric's time. */
    static byte[] silentMp3(int seconds) {
        // At 32 kbps and 32 kHz a frame is 144 bytes and lasts 36 ms. So 10 s gives 10000 / 36 =
        // 277 frames, 39_888 bytes, rounding down to 9.972 s. The size is always a whole number of
        // 144-byte frames, which lets the fill loop end exactly.
        java.nio.ByteBuffer mp3 = java.nio.ByteBuffer.allocate(seconds * 1000 / 36 * 144);
        while (mp3.hasRemaining()) mp3.put(new byte[]{-1, -5, 0x18, -64}).put(new byte[140]);
        return mp3.array();
    }

    /** Idles the main looper, sleeping a little for background work, until the shown texts include text; fails after 10 s. */
    static void waitFor(Activity activity, String text) throws InterruptedException {
        waitFor(() -> texts(activity.getWindow().getDecorView()).contains(text));
    }

    /** Clicks the first shown text or description equal to text through its nearest clickable ancestor, then idles. */
    static void click(View root, String text) {
        View view = find(root, View.class, text);
        if (view == null) throw new AssertionError("No se muestra: " + text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of that type, depth first (given a text: shown, with that text or description); null if none. */
    static <T extends View> T find(View view, Class<T> type, String text) {
        // Without text, any view of the type matches, shown or not. With text, the view must be
        // shown and its description or TextView text must equal it exactly.
        if (type.isInstance(view) && (text == null || view.isShown() && (text.equals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && text.equals(((TextView) view).getText().toString())))) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    /** Idles the main looper 10 ms and sleeps 10 ms until the condition holds; fails after 10 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before each round, so one that already holds returns at once.
        // The 10 s limit is wall-clock time, and each round also moves the looper clock 10 ms.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Sin cumplirse en 10 s");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Picks each item in turn in the latest list dialog, idling after each. */
    static void choose(String... items) {
        for (String item : items) {
            // Read again each round, so an item that opens another dialog leads to the next item
            // being picked there.
            ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            int index = Arrays.asList(dialog.getItems()).indexOf(item);
            if (index < 0) throw new AssertionError("No se ofrece: " + item);
            dialog.clickOnItem(index);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
