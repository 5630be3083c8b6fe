/*
 * One Robolectric test walks the video player: resuming from a saved position, the overflow
 * options for speed, aspect, rotation, subtitles, text tracks, control lock and background audio,
 * then touch gestures, lifecycle pausing and picture-in-picture. The test prepares a clip through
 * MediaImport and PlaybackHub, opens VideoPlayerActivity on the hub's player, and checks the
 * player, the PlayerView and the window after each menu choice or gesture. Options go through the
 * "⋮" button and XplayStart.choose; gestures are synthetic MotionEvents dispatched to the video
 * surface.
 */
package com.leo.reproductor;

import static com.leo.reproductor.XplayStart.choose;
import static com.leo.reproductor.XplayStart.click;
import static com.leo.reproductor.XplayStart.find;
import static com.leo.reproductor.XplayStart.texts;
import static com.leo.reproductor.XplayStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.media3.common.C;
import androidx.media3.common.MimeTypes;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    @Test
    public void videoResumesAndItsOptionsAndGesturesWork() throws Exception {
        XplayStart.reset();
        Application app = RuntimeEnvironment.getApplication();
        File clip = new File(app.getFilesDir(), "clip.mp4");
        // The clip is the silent MP3 bytes under an .mp4 name; the screen shows the file name as
        // the title.
        Files.write(clip.toPath(), XplayStart.silentMp3(60));
        MediaTrack video = MediaImport.read(app, Uri.fromFile(clip));
        try (FeatureStore store = new FeatureStore(app)) {
            // The stored position, keyed by the track's stable key, must be used when the queue
            // starts.
            store.putSetting("position_" + video.stableKey(), "42000");
        }
        PlaybackHub hub = PlaybackHub.get(app);
        hub.playQueue(List.of(video), 0);
        assertEquals("resumes where it stopped", 42_000, hub.player().getCurrentPosition());
        hub.player().pause();

        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class).setup();
        Activity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        PlayerView player = find(root, PlayerView.class, null);
        assertTrue(texts(root).contains("clip.mp4"));

        option(root, "Velocidad", "1.5×");
        assertEquals(1.5f, hub.player().getPlaybackParameters().speed, 0);
        option(root, "Relacion de aspecto", "Zoom");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, player.getResizeMode());
        option(root, "Rotar / pantalla completa");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        option(root, "Subtitulos SRT / VTT");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        File subtitles = new File(app.getFilesDir(), "clip.srt");
        Files.writeString(subtitles.toPath(), "1\n00:00:42,500 --> 00:00:43,500\nHola\n\n2\n00:00:44,000 --> 00:00:45,000\nAdiós\n");
        // Returning a file URI from the picker reloads the item with an SRT subtitle attached.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(subtitles)));
        assertEquals(MimeTypes.APPLICATION_SUBRIP, hub.player().getCurrentMediaItem().localConfiguration
                .subtitleConfigurations.get(0).mimeType);
        assertEquals("the subtitle reload keeps the position", 42_000, hub.player().getCurrentPosition());
        assertEquals("and the queue", List.of(video), hub.queue());
        hub.player().play();
        // At 44,200 ms playback is inside the second cue, 44,000 to 45,000 ms.
        waitFor(() -> hub.player().getCurrentPosition() >= 44_200);
        assertEquals("Adiós", hub.player().getCurrentCues().cues.get(0).text.toString());
        hub.player().pause();
        hub.player().seekTo(42_000);
        // Choosing the "und" track enables text; "Desactivar" then adds text to the disabled track
        // types.
        option(root, "Pista de subtitulos", "und");
        assertFalse(hub.player().getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        option(root, "Pista de subtitulos", "Desactivar");
        assertTrue(hub.player().getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));

        option(root, "Bloquear controles");
        assertFalse(player.getUseController());
        // While controls are locked, the menu button opens the locked dialog instead of the
        // options; its positive button unlocks.
        click(root, "⋮");
        AlertDialog locked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Controles bloqueados", shadowOf(locked).getTitle());
        locked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.getUseController());

        // Double tap on the left half: back 10 s; a drag on the right half: volume; on the left: brightness
        View surface = player.getVideoSurfaceView();
        int width = activity.findViewById(android.R.id.content).getWidth();
        // Two taps 120 ms apart at x=10 form a double tap on the left half, moving 42,000 ms back
        // 10 s to 32,000 ms.
        tap(surface, 10, 0);
        tap(surface, 10, 120);
        assertEquals(32_000, hub.player().getCurrentPosition());
        assertTrue(texts(root).contains("−10 s"));
        AudioManager audio = app.getSystemService(AudioManager.class);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // An upward drag on the right edge must raise the music stream volume.
        drag(surface, width - 10);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > volume);
        drag(surface, 10);
        // A drag on the left sets a window brightness, replacing -1, which means the system
        // default.
        assertNotEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0);

        hub.player().play();
        // Leaving the screen pauses playback unless background audio was chosen.
        controller.pause().stop();
        assertFalse("leaving pauses the video", hub.player().getPlayWhenReady());
        controller.start().resume();
        hub.player().play();
        option(root, "Continuar como audio de fondo");
        controller.pause().stop();
        assertTrue("background audio keeps playing", hub.player().getPlayWhenReady());
        controller.start().resume();

        click(root, "Flotante");
        // Without the picture-in-picture feature the button shows a toast; once the feature is
        // set, the same click enters PiP.
        assertEquals("Este dispositivo no admite PiP", ShadowToast.getTextOfLatestToast());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        click(root, "Flotante");
        assertTrue(activity.isInPictureInPictureMode());
    }

    private static void option(View root, String... items) {
        click(root, "⋮");
        // Opens the overflow menu and picks each item in order, so submenu choices follow their
        // parent item.
        choose(items);
    }

    private static void tap(View view, float x, long at) {
        // Down and up share the offset start time, 40 ms apart at y=100; offsets set the gap
        // between taps for double-tap detection.
        long time = SystemClock.uptimeMillis() + at;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, x, 100, 0));
    }

    private static void drag(View view, float x) {
        long time = SystemClock.uptimeMillis();
        // Moves from y=600 up to y=300 within 90 ms, then idles so posted gesture work runs before
        // the checks.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 600, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, x, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 90, MotionEvent.ACTION_UP, x, 300, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
