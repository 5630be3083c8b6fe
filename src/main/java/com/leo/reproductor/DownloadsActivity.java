package com.leo.reproductor;

import android.app.Activity;
import android.os.Bundle;

public final class DownloadsActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        XplayScreen screen = new XplayScreen(this, "Descargas", "");
        screen.root.addView(XplayNavigation.online(screen));
    }
}
