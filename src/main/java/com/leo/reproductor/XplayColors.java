/*
 * Resolves the app's colour set from the stored theme setting; a custom theme takes its base from
 * custom_base. Light and AMOLED get their own backgrounds, AMOLED otherwise matches the dark
 * values, and the accent is parsed from custom_accent, keeping the default when parsing throws.
 */
package com.leo.reproductor;

import android.graphics.Color;

final class XplayColors {
	final int background;
	final int surface;
	final int raised;
	final int text;
	final int muted;
	final int accent;

	XplayColors(FeatureStore store) {
		String theme = store.setting("theme", FeatureStore.THEME_DARK);
		if (FeatureStore.THEME_CUSTOM.equals(theme)) theme = store.setting("custom_base", FeatureStore.THEME_DARK);
		boolean light = FeatureStore.THEME_LIGHT.equals(theme);
		boolean amoled = FeatureStore.THEME_AMOLED.equals(theme);
		background = light ? 0xFFF6F6FA : amoled ? 0xFF000000 : 0xFF090A10;
		surface = light ? 0xFFFFFFFF : 0xFF141522;
		raised = light ? 0xFFEAE7F5 : 0xFF23243A;
		text = light ? 0xFF171525 : 0xFFF5F3FF;
		muted = light ? 0xFF666179 : 0xFFAAA5BD;
		int parsedAccent = 0xFF9857F2;
		try { parsedAccent = Color.parseColor(store.setting("custom_accent", "#9857F2")); }
		catch (RuntimeException ignored) { }
		accent = parsedAccent;
	}
}
