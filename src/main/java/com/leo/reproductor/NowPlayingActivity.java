package com.leo.reproductor;

import android.app.Activity;
import android.os.Bundle;

public final class NowPlayingActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        new XplayScreen(this, "Reproduciendo", "");
    }
}
