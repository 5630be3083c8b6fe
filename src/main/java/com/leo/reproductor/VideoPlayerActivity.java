/*
 * Full-screen video screen that attaches the shared player from PlaybackHub to a PlayerView. It
 * overlays a top bar (back, title, floating window, menu) and a short-lived centered message.
 * Touches on the video surface go through one GestureDetector: a tap toggles the controller, a
 * double tap seeks, and a vertical drag sets volume on the right half or window brightness on the
 * left. A lock flag turns off the controller and gestures until it is cleared from the menu
 * dialog. Lifecycle callbacks save the session, enter picture-in-picture when the user leaves, and
 * pause or resume playback around stops.
 */
package com.leo.reproductor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Insets;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Rational;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.Locale;

public final class VideoPlayerActivity extends Activity {
	/**
	 * Request code that onActivityResult checks to recognise the subtitle file picker's result.
	 */
	private static final int REQUEST_SUBTITLE = 0x1005;
	private PlaybackHub playbackHub;
	private FeatureStore store;
	private PlayerView playerView;
	private AudioManager audio;
	private TextView feedback;
	private LinearLayout actions;
	/**
	 * While true, the controller is off, double-tap and drag gestures are ignored, and a tap opens
	 * the unlock dialog instead of toggling controls.
	 */
	private boolean locked;
	/**
	 * Set by onStop only when it paused a player that was playing, so onResume restarts just that
	 * case and never a video the user paused.
	 */
	private boolean autoPaused;
	private boolean backgroundAudio;
	/**
	 * Volume, brightness and touchY are captured in onDown, so each drag is measured from where
	 * the gesture began rather than accumulating across scroll events.
	 */
	private int volume;
	private float brightness;
	private float touchY;
	/**
	 * Kept as one instance so show can cancel a pending hide before posting a new one.
	 */
	private final Runnable hideFeedback = () -> feedback.setVisibility(View.GONE);

	@Override protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		playbackHub = PlaybackHub.get(this);
		store = new FeatureStore(this);
		audio = getSystemService(AudioManager.class);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);
		setContentView(root);
		playerView = new PlayerView(this);
		playerView.setPlayer(playbackHub.player());
		playerView.setShowSubtitleButton(true);
		root.addView(playerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		actions = new LinearLayout(this);
		actions.setGravity(Gravity.CENTER_VERTICAL);
		actions.setPadding(12, 12, 12, 12);
		actions.setBackgroundColor(0x99101520);
		root.addView(actions, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		actions.addView(button("‹", this::finish));
		TextView title = new TextView(this);
		title.setTextColor(Color.WHITE);
		title.setTextSize(16);
		title.setSingleLine(true);
		MediaTrack current = playbackHub.currentTrack();
		title.setText(current == null ? "Video" : current.title);
		actions.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		actions.addView(button("Flotante", this::pip));
		actions.addView(button("⋮", this::options));

		feedback = new TextView(this);
		feedback.setTextColor(Color.WHITE);
		feedback.setTextSize(22);
		feedback.setGravity(Gravity.CENTER);
		root.addView(feedback, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		feedback.setVisibility(View.GONE);
		// On API 30 and later the top bar's top padding grows by the system-bar inset, which keeps
		// its buttons below the status bar; older versions keep the fixed padding of 12.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) root.setOnApplyWindowInsetsListener((view, insets) -> {
			Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
			actions.setPadding(12, bars.top + 12, 12, 12);
			return insets;
		});

		GestureDetector gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override public boolean onDown(MotionEvent event) {
				touchY = event.getY();
				volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
				brightness = getWindow().getAttributes().screenBrightness;
				// A negative screenBrightness means the window has no override, so 0.5 is used as
				// the baseline for the drag.
				if (brightness < 0) brightness = 0.5f;
				return true;
			}
			@Override public boolean onSingleTapConfirmed(MotionEvent event) {
				if (locked) options();
				else if (playerView.isControllerFullyVisible()) playerView.hideController(); else playerView.showController();
				return true;
			}
			@Override public boolean onDoubleTap(MotionEvent event) {
				if (locked) return true;
				// The left half seeks back 10 s and the right half forward; from position 4,000 ms
				// a left double tap gives max(0, -6,000) = 0.
				long offset = event.getX() < root.getWidth() / 2 ? -10_000L : 10_000L;
				long duration = playbackHub.player().getDuration();
				long target = Math.max(0L, playbackHub.player().getCurrentPosition() + offset);
				// A non-positive duration, meaning unknown, leaves the target unclamped above;
				// with a 60,000 ms duration, position 55,000 plus 10,000 stops at 60,000.
				playbackHub.player().seekTo(duration > 0L ? Math.min(duration, target) : target);
				show(offset < 0 ? "−10 s" : "+10 s");
				return true;
			}
			@Override public boolean onScroll(MotionEvent first, MotionEvent event, float dx, float dy) {
				if (locked || first == null) return false;
				// Upward movement gives a positive fraction of the root height, and Math.max
				// avoids dividing by zero before layout; moves under 3% of the height are not
				// treated as a drag.
				float delta = (touchY - event.getY()) / Math.max(1, root.getHeight());
				if (Math.abs(delta) < 0.03) return false;
				if (first.getX() > root.getWidth() / 2) {
					int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					// Example: max 15, start volume 5, finger 400 px up on a 2,000 px root gives
					// delta 0.2, so 5 + round(6) = 11, shown as 11*100/15 = 73%.
					int next = Math.max(0, Math.min(max, volume + Math.round(delta * max * 2f)));
					audio.setStreamVolume(AudioManager.STREAM_MUSIC, next, 0);
					show("Volumen " + next * 100 / Math.max(1, max) + "%");
				} else {
					WindowManager.LayoutParams layout = getWindow().getAttributes();
					// Brightness stays between 0.02 and 1; the same 0.2 drag from 0.5 gives 0.9.
					layout.screenBrightness = Math.max(0.02f, Math.min(1f, brightness + delta * 2f));
					getWindow().setAttributes(layout);
					show("Brillo " + (int) (layout.screenBrightness * 100) + "%");
				}
				return true;
			}
		});
		View surface = playerView.getVideoSurfaceView();
		// Gestures are attached only to the video surface, so taps on the top bar are not
		// intercepted; with no surface view, no gestures are installed.
		if (surface != null) surface.setOnTouchListener((view, event) -> gestures.onTouchEvent(event));
	}

	private Button button(String label, Runnable action) {
		Button button = new Button(this);
		button.setText(label);
		button.setAllCaps(false);
		button.setTextSize(12);
		button.setOnClickListener(view -> action.run());
		return button;
	}

	private void show(String message) {
		feedback.setText(message);
		feedback.setVisibility(View.VISIBLE);
		// Removing the pending hide before posting restarts the 850 ms timer, so rapid messages
		// stay visible until 850 ms after the last one.
		feedback.removeCallbacks(hideFeedback);
		feedback.postDelayed(hideFeedback, 850);
	}

	private void options() {
		// While locked, the menu offers only unlocking, which also turns the controller back on.
		if (locked) {
			new AlertDialog.Builder(this).setTitle("Controles bloqueados")
				.setPositiveButton("Desbloquear", (dialog, which) -> { locked = false; playerView.setUseController(true); })
				.show();
			return;
		}
		// The item order must match the switch indexes below; the last label flips with
		// backgroundAudio.
		String[] values = {"Subtitulos SRT / VTT", "Pista de subtitulos", "Tamaño de subtitulos", "Velocidad",
			"Relacion de aspecto", "Rotar / pantalla completa", "Bloquear controles", backgroundAudio ? "Desactivar audio de fondo" : "Continuar como audio de fondo"};
		new AlertDialog.Builder(this).setTitle("Video Xplay").setItems(values, (dialog, index) -> {
			switch (index) {
				case 0 -> chooseSubtitle();
				case 1 -> subtitleTracks();
				case 2 -> new AlertDialog.Builder(this).setTitle("Tamaño").setItems(new String[]{"Pequeño", "Mediano", "Grande"},
					(d, size) -> playerView.getSubtitleView().setFractionalTextSize(new float[]{0.04f, 0.0533f, 0.075f}[size])).show();
				case 3 -> new AlertDialog.Builder(this).setTitle("Velocidad")
					.setItems(new String[]{"0.5×", "0.75×", "1×", "1.25×", "1.5×", "2×"},
						(d, rate) -> playbackHub.player().setPlaybackSpeed(new float[]{0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f}[rate])).show();
				case 4 -> new AlertDialog.Builder(this).setTitle("Relacion de aspecto")
					.setItems(new String[]{"Ajustar", "Llenar", "Zoom"},
						(d, mode) -> playerView.setResizeMode(new int[]{
							AspectRatioFrameLayout.RESIZE_MODE_FIT,
							AspectRatioFrameLayout.RESIZE_MODE_FILL,
							AspectRatioFrameLayout.RESIZE_MODE_ZOOM}[mode])).show();
				case 5 -> {
					// Flips to whichever orientation is not current and hides the status and
					// navigation bars in sticky immersive mode.
					setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
						? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
				}
				case 6 -> { locked = true; playerView.setUseController(false); show("Toca el menu para desbloquear"); }
				case 7 -> backgroundAudio = !backgroundAudio;
			}
		}).show();
	}

	private void subtitleTracks() {
		ArrayList<String> names = new ArrayList<>(); ArrayList<TrackSelectionOverride> overrides = new ArrayList<>();
		// The first entry disables subtitles and carries a null override, which keeps names and
		// overrides aligned with the dialog indexes.
		names.add("Desactivar"); overrides.add(null);
		for (Tracks.Group group : playbackHub.player().getCurrentTracks().getGroups()) {
			if (group.getType() != C.TRACK_TYPE_TEXT) continue;
			for (int i = 0; i < group.length; i++) {
				Format format = group.getTrackFormat(i);
				// The label comes from the format label, then the language, then a numbered name
				// within its group.
				names.add(format.label != null ? format.label : format.language != null ? format.language : "Subtitulo " + (i + 1));
				overrides.add(new TrackSelectionOverride(group.getMediaTrackGroup(), i));
			}
		}
		new AlertDialog.Builder(this).setTitle("Subtitulos").setItems(names.toArray(new String[0]), (dialog, index) -> {
			TrackSelectionParameters.Builder selection = playbackHub.player().getTrackSelectionParameters().buildUpon()
				.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, index == 0);
			if (index > 0) selection.setOverrideForType(overrides.get(index));
			playbackHub.player().setTrackSelectionParameters(selection.build());
		}).show();
	}

	private void chooseSubtitle() {
		Intent documents = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		documents.setType("*/*");
		documents.addCategory(Intent.CATEGORY_OPENABLE);
		documents.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{MimeTypes.APPLICATION_SUBRIP, MimeTypes.TEXT_VTT, "text/plain"});
		// The persistable grant flag is what allows onActivityResult to keep read access beyond
		// this session.
		documents.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		startActivityForResult(documents, REQUEST_SUBTITLE);
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Ignores other requests, cancelled picks and results without a URI.
		if (requestCode != REQUEST_SUBTITLE || resultCode != RESULT_OK || data == null || data.getData() == null) return;
		Uri uri = data.getData();
		// The provider may refuse a persistable grant; the SecurityException is swallowed and
		// loading goes ahead with the temporary grant.
		try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
		catch (SecurityException ignored) { }
		// Falls back to the URI text when the provider gives no display name.
		String name = uri.toString();
		try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
			if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
		}
		String type = getContentResolver().getType(uri);
		// WebVTT is chosen when the provider reports it or the name ends in .vtt; anything else,
		// text/plain included, is loaded as SubRip.
		String mime = MimeTypes.TEXT_VTT.equals(type) || name.toLowerCase(Locale.ROOT).endsWith(".vtt")
			? MimeTypes.TEXT_VTT : MimeTypes.APPLICATION_SUBRIP;
		playbackHub.reloadCurrentWithSubtitle(uri, mime);
	}

	private void pip() {
		String error = "PiP no disponible";
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
			try {
				VideoSize video = playbackHub.player().getVideoSize();
				// Uses the video's own size when known, for example 1920x1080 gives about 1.78; an
				// unknown size falls back to 16:9.
				Rational ratio = video.width > 0 && video.height > 0
					? new Rational(video.width, video.height) : new Rational(16, 9);
				double aspect = ratio.doubleValue();
				// Ratios outside about 1:2.39 to 2.39:1 are replaced with 16:9; a 4000x1000 video
				// (4.0) ends up 16:9.
				if (aspect < 0.42d || aspect > 2.39d) ratio = new Rational(16, 9);
				enterPictureInPictureMode(new PictureInPictureParams.Builder().setAspectRatio(ratio).build());
				return;
			} catch (IllegalStateException | IllegalArgumentException ignored) { }
		} else error = "Este dispositivo no admite PiP";
		Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
	}
	@Override protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Leaving the app while a video plays opens the floating window, unless the user chose
		// background audio.
		if (!backgroundAudio && playbackHub.player().isPlaying()) pip();
	}
	@Override public void onPictureInPictureModeChanged(boolean active, Configuration config) {
		super.onPictureInPictureModeChanged(active, config);
		actions.setVisibility(active ? View.GONE : View.VISIBLE);
		// The controller is usable only when the window is neither in picture-in-picture nor
		// locked.
		playerView.setUseController(!active && !locked);
	}
	@Override protected void onStop() {
		super.onStop(); playbackHub.saveSession();
		// Playback keeps running for background audio, picture-in-picture, configuration changes
		// and finishing; only other stops pause it.
		if (backgroundAudio || isInPictureInPictureMode() || isChangingConfigurations() || isFinishing()) return;
		autoPaused = playbackHub.player().isPlaying(); playbackHub.player().pause();
	}
	@Override protected void onResume() {
		super.onResume();
		if (autoPaused) { autoPaused = false; playbackHub.player().play(); }
	}
	@Override protected void onDestroy() {
		feedback.removeCallbacks(hideFeedback);
		// Detaches the shared player from this view before the activity goes away.
		playerView.setPlayer(null); store.close(); super.onDestroy();
	}
}
