package com.leo.reproductor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherIntentStartsXplay() throws Exception {
        XplayStart.reset();
        Activity activity = XplayStart.launch();
        assertTrue(activity instanceof MainActivity);
        assertTrue(XplayStart.texts(activity.getWindow().getDecorView()).contains("YouTube"));
        assertEquals("load_failed: { Code: 3, Message: No fill., Domain: com.google.android.gms.ads }",
                StartupAdGate.status);
    }
}
