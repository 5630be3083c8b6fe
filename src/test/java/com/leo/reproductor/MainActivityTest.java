package com.leo.reproductor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherIntentStartsXplay() throws Exception {
        XplayStart.reset();
        XplayStart.mediaStore(new String[]{"Luz de Abril", "Ana Sol", "Primavera", "Pop"});
        Activity first = XplayStart.launch();
        assertTrue(first instanceof MainActivity);
        assertTrue(XplayStart.texts(first.getWindow().getDecorView()).contains("YouTube"));
        assertEquals("load_failed: { Code: 3, Message: No fill., Domain: com.google.android.gms.ads }",
                StartupAdGate.status);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(find(first.getWindow().getDecorView(), LocalMiniPlayer.class));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        MainActivity activity = (MainActivity) XplayStart.launch();
        assertEquals(Manifest.permission.READ_MEDIA_AUDIO,
                String.join(",", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertTrue(texts(activity).contains("Permite el acceso a tu musica"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        activity.onRequestPermissionsResult(81, new String[]{Manifest.permission.READ_MEDIA_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        XplayStart.waitFor(activity, "Luz de Abril");

        click(activity, "Buscar");
        assertTrue(find(activity.getWindow().getDecorView(), EditText.class));
        assertFalse(texts(activity).contains("Canciones"));
        click(activity, "Música");
        assertTrue(texts(activity).contains("Canciones"));
        click(activity, "Más");
        assertFalse(texts(activity).contains("Canciones"));
        click(activity, "YouTube");
        assertEquals(YouTubeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onNewIntent(new Intent(activity, MainActivity.class).putExtra(MainActivity.OPEN_SECTION, "search")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        assertTrue(find(activity.getWindow().getDecorView(), EditText.class));

        Activity again = XplayStart.launch();
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    private static java.util.List<String> texts(Activity activity) {
        return XplayStart.texts(activity.getWindow().getDecorView());
    }

    private static void click(Activity activity, String label) {
        for (View view : activity.getWindow().getDecorView().getTouchables()) {
            if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
                view.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No button " + label);
    }

    private static boolean find(View view, Class<?> type) {
        if (type.isInstance(view)) return true;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (find(((ViewGroup) view).getChildAt(i), type)) return true;
        }
        return false;
    }
}
