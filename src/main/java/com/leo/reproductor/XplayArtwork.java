/*
 * Rounded cover tile that shows a gradient placeholder with a music icon, up to two initials and a
 * decorative circle until a real bitmap arrives. The gradient is picked by hashing the track's
 * identity into six palettes, and its middle colour is blended toward the accent. bind resets the
 * placeholder and asks ArtworkRepository for art only when the artwork key changes. acceptArtwork
 * shows only a bitmap whose key matches the one last bound, and onSizeChanged rescales the icon,
 * circle and text to the tile's width.
 */
package com.leo.reproductor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

final class XplayArtwork extends FrameLayout {
	private static final int[][] FALLBACKS = {
		{0xFF35106A, 0xFF7E35D9, 0xFF1E5ACB},
		{0xFF092E46, 0xFF0A8090, 0xFF4B3AC8},
		{0xFF4A123B, 0xFFB12F72, 0xFF6532B8},
		{0xFF18342A, 0xFF23896F, 0xFF2362A5},
		{0xFF4A2B08, 0xFFB56A19, 0xFF9A285D},
		{0xFF17234C, 0xFF315FB6, 0xFF873AA8}
	};

	private final ImageView image;
	private final ImageView musicIcon;
	private final TextView initial;
	private final View texture;
	/**
	 * Starts empty and is updated only in bind; acceptArtwork ignores any bitmap whose key no
	 * longer matches, such as a late load for a reused tile.
	 */
	private String boundKey = "";

	XplayArtwork(Context context) {
		super(context);
		setClipToOutline(true);

		image = new ImageView(context);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(image, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		texture = new View(context);
		addView(texture, textureParams());

		musicIcon = new ImageView(context);
		musicIcon.setImageResource(R.drawable.ic_xplay_music);
		musicIcon.setAlpha(0.78f);
		addView(musicIcon, new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));

		initial = new TextView(context);
		initial.setGravity(Gravity.END | Gravity.BOTTOM);
		initial.setPadding(0, 0, dp(8), dp(6));
		initial.setTextSize(11);
		initial.setTypeface(Typeface.DEFAULT_BOLD);
		initial.setMaxLines(1);
		initial.setEllipsize(TextUtils.TruncateAt.END);
		addView(initial, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	void bind(MediaTrack track, String placeholderTitle, int accent, int tint, int radiusDp) {
		String identity = track == null ? placeholderTitle : track.stableKey();
		// floorMod keeps negative hash codes in range, e.g. -7 maps to 5; clone keeps the blend
		// below from changing the shared palette.
		int[] palette = FALLBACKS[Math.floorMod(identity == null ? 0 : identity.hashCode(), FALLBACKS.length)].clone();
		// Blending 32% toward the accent: a red channel of 100 and an accent of 200 give round(68
		// + 64) = 132.
		palette[1] = blend(palette[1], accent, 0.32f);

		GradientDrawable surface = new GradientDrawable(GradientDrawable.Orientation.TL_BR, palette);
		surface.setCornerRadius(dp(radiusDp));
		setBackground(surface);

		String nextKey = track == null ? "placeholder:" + placeholderTitle : track.artworkKey();
		// Re-binding the same key keeps an already loaded image and skips a new repository
		// request, while colours and text are still refreshed.
		if (!nextKey.equals(boundKey)) {
			boundKey = nextKey;
			image.setImageDrawable(null);
			image.setVisibility(GONE);
			texture.setVisibility(VISIBLE);
			musicIcon.setVisibility(VISIBLE);
			initial.setVisibility(VISIBLE);
			if (track != null) ArtworkRepository.bind(this, track);
		}

		musicIcon.setColorFilter(tint);
		initial.setTextColor(tint);
		initial.setText(compactInitial(placeholderTitle));
		setContentDescription("Portada de " + safeTitle(track, placeholderTitle));
	}

	void acceptArtwork(String key, Bitmap bitmap) {
		// Null bitmaps are ignored, leaving the placeholder in place.
		if (!key.equals(boundKey) || bitmap == null) return;
		image.setImageBitmap(bitmap);
		image.setVisibility(VISIBLE);
		image.setAlpha(0f);
		image.animate().alpha(1f).setDuration(180).start();
		texture.setVisibility(GONE);
		musicIcon.setVisibility(GONE);
		initial.setVisibility(GONE);
	}

	@Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		if (width <= 0) return;
		// Example at density 2 and width 300 px: the icon is clamped between 36 and 144, giving
		// 60; the circle is max(84, 150) = 150 with margins of -37 at the top and -30 at the end.
		int iconSize = Math.max(dp(18), Math.min(dp(72), width / 5));
		musicIcon.setLayoutParams(new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER));

		int textureSize = Math.max(dp(42), width / 2);
		FrameLayout.LayoutParams textureParams = new FrameLayout.LayoutParams(textureSize, textureSize, Gravity.TOP | Gravity.END);
		textureParams.setMargins(0, -textureSize / 4, -textureSize / 5, 0);
		texture.setLayoutParams(textureParams);

		float widthDp = width / getResources().getDisplayMetrics().density;
		// 300 px at density 2 is 150 dp, giving text size 12.5, kept between 10 and 22.
		initial.setTextSize(Math.max(10f, Math.min(22f, widthDp / 12f)));
	}

	private FrameLayout.LayoutParams textureParams() {
		GradientDrawable textureDrawable = new GradientDrawable();
		textureDrawable.setShape(GradientDrawable.OVAL);
		textureDrawable.setColor(0x28FFFFFF);
		texture.setBackground(textureDrawable);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(52), dp(52), Gravity.TOP | Gravity.END);
		params.setMargins(0, dp(-14), dp(-12), 0);
		return params;
	}

	private String safeTitle(MediaTrack track, String placeholderTitle) {
		return track == null ? String.valueOf(placeholderTitle) : track.title;
	}

	private String compactInitial(String title) {
		// Blank or null titles show XP.
		if (title == null || title.trim().isEmpty()) return "XP";
		String[] parts = title.trim().split("\\s+");
		StringBuilder value = new StringBuilder();
		for (String part : parts) {
			// Only words starting with a letter or digit count, and the loop stops at two: "the
			// dark side" gives TD, and "(live) set" gives S.
			if (!part.isEmpty() && Character.isLetterOrDigit(part.charAt(0))) {
				value.append(Character.toUpperCase(part.charAt(0)));
				if (value.length() == 2) break;
			}
		}
		return value.length() == 0 ? "XP" : value.toString();
	}

	private int blend(int from, int to, float fraction) {
		float inverse = 1f - fraction;
		return Color.rgb(Math.round(Color.red(from) * inverse + Color.red(to) * fraction),
			Math.round(Color.green(from) * inverse + Color.green(to) * fraction),
			Math.round(Color.blue(from) * inverse + Color.blue(to) * fraction));
	}

	private int dp(int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}
}
