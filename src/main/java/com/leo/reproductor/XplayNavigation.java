/*
 * Builds a row of four equal buttons for a screen; tapping any item except "YouTube" sends an
 * intent to MainActivity naming the section to open, then finishes the current activity, while the
 * YouTube button does nothing and gets the accent background.
 */
package com.leo.reproductor;

import android.content.Intent;
import android.widget.LinearLayout;

final class XplayNavigation {
    static LinearLayout online(XplayScreen screen) {
        LinearLayout navigation = screen.row();
        String[] items = {"Buscar", "YouTube", "Musica", "Mas"};
        for (String item : items) {
            screen.addAction(navigation, item, () -> {
                if ("YouTube".equals(item)) return;
                // Maps "Buscar" to "search", "Mas" to "more" and anything else, here only
                // "Musica", to "music"; CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in
                // the task instead of stacking a new one.
                screen.activity.startActivity(new Intent(screen.activity, MainActivity.class)
                        .putExtra(MainActivity.OPEN_SECTION,
                                "Buscar".equals(item) ? "search" : "Mas".equals(item) ? "more" : "music")
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                screen.activity.finish();
            });
        }
        // Index 1 is "YouTube" only because addAction adds exactly one child per item in array
        // order; reordering the items moves the highlight.
        navigation.getChildAt(1).setBackground(screen.shape(screen.colors.accent));
        return navigation;
    }
}
