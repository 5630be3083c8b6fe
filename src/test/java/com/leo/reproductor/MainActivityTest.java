/*
 * Checks the main activity's start-up: permission requests, moving between sections, the search
 * deep link and the ad setup. Both tests begin with XplayStart.reset and open the app through
 * XplayStart.launch.
 */
package com.leo.reproductor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherIntentStartsXplay() throws Exception {
        XplayStart.reset();
        XplayStart.mediaStore(new String[]{"Luz de Abril", "Ana Sol", "Primavera", "Pop"});
        Activity activity = XplayStart.launch();
        assertTrue(activity instanceof MainActivity);
        assertTrue(XplayStart.texts(activity.getWindow().getDecorView()).contains("YouTube"));
        // The first launch asks for notification permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNotNull(XplayStart.find(activity.getWindow().getDecorView(), LocalMiniPlayer.class, null));

        // With audio access denied, the next launch asks for that permission alone and shows the
        // access prompt.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        MainActivity main = (MainActivity) XplayStart.launch();
        View root = main.getWindow().getDecorView();
        assertEquals(Manifest.permission.READ_MEDIA_AUDIO, String.join(",", shadowOf(main).getLastRequestedPermission().requestedPermissions));
        assertTrue(XplayStart.texts(root).contains("Permite el acceso a tu musica"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        // The grant is delivered as result 0, PERMISSION_GRANTED, under request code 81, after
        // which the library loads.
        main.onRequestPermissionsResult(81, new String[]{Manifest.permission.READ_MEDIA_AUDIO}, new int[]{0});
        XplayStart.waitFor(main, "Luz de Abril");
        XplayStart.click(root, "Buscar");
        assertNotNull(XplayStart.find(root, EditText.class, null));
        XplayStart.click(root, "Música");
        assertNull(XplayStart.find(root, EditText.class, null));
        XplayStart.click(root, "Más");
        assertFalse(XplayStart.texts(root).contains("Canciones"));
        XplayStart.click(root, "YouTube");
        assertEquals(YouTubeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // OPEN_SECTION set to search, delivered as a new intent, opens the search section.
        main.onNewIntent(new Intent(main, MainActivity.class).putExtra(MainActivity.OPEN_SECTION, "search"));
        assertNotNull(XplayStart.find(root, EditText.class, null));

        // A further launch, with audio access now granted, requests no permission at all.
        assertNull(shadowOf(XplayStart.launch()).getLastRequestedPermission());
    }

    @Test
    public void adsAreNonPersonalizedAndNeverShown() throws Exception {
        XplayStart.reset();
        Activity activity = XplayStart.launch();
        // With no fill, the startup gate records the load failure in status.
        assertEquals("load_failed: { Code: 3, Message: No fill., Domain: com.google.android.gms.ads }",
                StartupAdGate.status);
        assertFalse("the loading screen closes", ShadowDialog.getLatestDialog().isShowing());
        AdView banner = XplayStart.find(activity.getWindow().getDecorView(), AdView.class, null);
        // The banner holds no ad view.
        assertEquals(0, banner.getChildCount());
        // npa set to 1 marks the request as non-personalized.
        assertEquals("1", AdBannerSlot.request().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }
}
