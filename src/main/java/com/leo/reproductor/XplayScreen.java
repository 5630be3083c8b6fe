/*
 * Shared builder for programmatic screens: each constructor reads theme colors from a FeatureStore
 * that is closed right after. The three-argument constructor installs a root column as the
 * activity's content view, picks light or dark system-bar icons from the background, and on API
 * 30+ pads the root for system bars and the keyboard. It then adds a header with a back button and
 * titles above a scrolling content column. The helpers create styled views; card() and message()
 * append to that content column.
 */
package com.leo.reproductor;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Shared screen construction primitives for Xplay screens. */
final class XplayScreen {
    final Activity activity;
    final XplayColors colors;
    final LinearLayout root;
    /**
     * Column inside the ScrollView that card() fills; null when the one-argument constructor is
     * used.
     */
    final LinearLayout content;

    /**
     * Sets only activity and colors, leaving root and content null, so card() and message() must
     * not be called on such an instance.
     */
    XplayScreen(Activity activity) {
        this.activity = activity;
        try (FeatureStore store = new FeatureStore(activity)) {
            colors = new XplayColors(store);
        }
        root = null;
        content = null;
    }

    XplayScreen(Activity activity, String title, String subtitle) {
        this.activity = activity;
        try (FeatureStore store = new FeatureStore(activity)) {
            colors = new XplayColors(store);
        }
        root = column();
        root.setBackgroundColor(colors.background);
        activity.setContentView(root);
        // Only the red channel decides lightness: red 240 counts as light and asks for dark bar
        // icons, red 21 does not.
        boolean light = Color.red(colors.background) > 180;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = activity.getWindow().getInsetsController();
            if (controller != null) {
                // The second argument is the mask, so both light-bar flags are cleared when the
                // background is dark, not just left unchanged.
                controller.setSystemBarsAppearance(light
                                ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
        } else {
            // Before API 30 this replaces the whole visibility value, so a dark background passes
            // 0 and clears every flag.
            activity.getWindow().getDecorView().setSystemUiVisibility(light
                    ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0);
        }
        // Applies bar and keyboard insets as padding so the header and content stay clear of them;
        // insets are returned unconsumed, and below API 30 no padding is applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) root.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        LinearLayout header = row();
        header.setPadding(dp(XplaySpacing.LG), dp(8), dp(XplaySpacing.LG), dp(8));
        Button back = button("‹", () -> activity.finish());
        header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        LinearLayout titles = column();
        titles.setPadding(dp(XplaySpacing.MD), 0, 0, 0);
        TextView name = text(title, XplayTypography.TITLE, true);
        titles.addView(name);
        TextView detail = text(subtitle, XplayTypography.CAPTION, false);
        detail.setTextColor(colors.muted);
        titles.addView(detail);
        // Zero width with weight 1 gives the titles all width left after the 48dp back button.
        header.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(header);
        ScrollView scrollView = new ScrollView(activity);
        // Lets short content stretch to the full visible height.
        scrollView.setFillViewport(true);
        // Zero height with weight 1 makes the scroll view take all space below the header.
        root.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        content = column();
        content.setPadding(dp(XplaySpacing.LG), dp(8), dp(XplaySpacing.LG), dp(XplaySpacing.XL));
        scrollView.addView(content);
    }

    /**
     * At density 3.0, 16dp becomes 48px; the result is rounded, not truncated.
     */
    int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    LinearLayout row() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    TextView text(String value, int sp, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(colors.text);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setPadding(0, dp(XplaySpacing.XS), 0, dp(XplaySpacing.XS));
        return view;
    }

    Button button(String label, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(colors.text);
        button.setTextSize(13);
        button.setMinHeight(dp(48));
        button.setBackground(shape(colors.raised));
        // Clicks ignore the view and just run the supplied action.
        button.setOnClickListener(view -> action.run());
        return button;
    }

    EditText input(String hint) {
        EditText field = new EditText(activity);
        field.setSingleLine(true);
        field.setTextColor(colors.text);
        field.setHintTextColor(colors.muted);
        field.setTextSize(XplayTypography.BODY);
        field.setHint(hint);
        field.setPadding(dp(XplaySpacing.LG), 0, dp(XplaySpacing.LG), 0);
        field.setBackground(shape(colors.surface));
        field.setMinimumHeight(dp(52));
        return field;
    }

    GradientDrawable shape(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // Every shape uses the card radius of 16dp, so buttons, inputs and cards share the same
        // corners.
        drawable.setCornerRadius(dp(XplayShapes.CARD));
        return drawable;
    }

    /**
     * Adds itself to content immediately with a 12dp bottom margin and returns the card for the
     * caller to fill.
     */
    LinearLayout card() {
        LinearLayout card = column();
        card.setPadding(dp(XplaySpacing.LG), dp(XplaySpacing.MD), dp(XplaySpacing.LG), dp(XplaySpacing.MD));
        card.setBackground(shape(colors.surface));
        card.setElevation(dp(2));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(XplaySpacing.MD);
        content.addView(card, params);
        return card;
    }

    /**
     * Zero width with weight 1 splits the parent's width equally, e.g. four actions each get a
     * quarter minus their 2dp side margins.
     */
    void addAction(LinearLayout parent, String label, Runnable action) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(dp(2), dp(4), dp(2), dp(4));
        parent.addView(button(label, action), params);
    }

    /**
     * Creates a new card per call, so repeated messages stack down the content column.
     */
    void message(String title, String description) {
        LinearLayout card = card();
        card.addView(text(title, XplayTypography.SECTION, true));
        card.addView(text(description, 14, false));
    }
}
