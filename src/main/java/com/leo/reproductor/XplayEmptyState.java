/*
 * Builds a centered vertical panel with a rounded colored background, a tinted 44dp icon, a bold
 * heading and a body text of at most three lines, and sets the joined texts as its content
 * description. The one-argument constructor passes fixed Spanish texts, a music icon, fixed colors
 * and a 12dp radius to the full constructor. All sizes given in dp go through dp(), which scales
 * by the display density.
 */
package com.leo.reproductor;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Reusable informational empty state. */
final class XplayEmptyState extends LinearLayout {
    /**
     * Delegates to the full constructor, so the default panel differs from a custom one only in
     * the values passed.
     */
    XplayEmptyState(Context context) {
        this(context, "Sin contenido", "Todavia no hay elementos para mostrar.", R.drawable.ic_xplay_music,
                0xFF15161A, 0xFF9D52F2, 0xFFFFFFFF, 0xFFAAA6B0, 12);
    }

    XplayEmptyState(Context context, String title, String body, int icon, int panelColor,
                    int glyphColor, int titleColor, int bodyColor, int radiusDp) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setPadding(dp(24), dp(28), dp(24), dp(28));
        GradientDrawable background = new GradientDrawable();
        background.setColor(panelColor);
        background.setCornerRadius(dp(radiusDp));
        setBackground(background);

        ImageView glyph = new ImageView(context);
        glyph.setImageResource(icon);
        glyph.setColorFilter(glyphColor);
        addView(glyph, new LayoutParams(dp(44), dp(44)));

        // Heading and body share label(), which differs only in size, color and whether the bold
        // typeface is applied.
        TextView heading = label(title, 18, titleColor, true);
        heading.setGravity(Gravity.CENTER);
        LayoutParams headingParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        headingParams.setMargins(0, dp(14), 0, 0);
        addView(heading, headingParams);

        TextView detail = label(body, 13, bodyColor, false);
        detail.setGravity(Gravity.CENTER);
        // Caps the body at three lines so a long message cannot grow the panel without limit.
        detail.setMaxLines(3);
        LayoutParams detailParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        detailParams.setMargins(0, dp(7), 0, 0);
        addView(detail, detailParams);

        // Screen readers announce the title and body together as one string, e.g. "Sin contenido.
        // Todavia no hay elementos para mostrar." for the default panel.
        setContentDescription(title + ". " + body);
    }

    private TextView label(String text, int sp, int color, boolean strong) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextSize(sp);
        label.setTextColor(color);
        if (strong) label.setTypeface(Typeface.DEFAULT_BOLD);
        return label;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel; at density 2.75, 44dp gives 121px and a 7dp margin gives
        // 19.25, rounded to 19.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
