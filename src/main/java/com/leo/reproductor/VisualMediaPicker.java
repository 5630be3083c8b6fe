/*
 * Builds system photo-picker intents through the AndroidX activity-result contracts: up to LIMIT
 * videos at once, or a single image or video. It also reads multi-video results back into a URI
 * list and keeps read access to a picked URI. The same LIMIT goes into both the intent and the
 * parser, so the two always agree.
 */
package com.leo.reproductor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts.PickMultipleVisualMedia;
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia;

import java.util.List;

final class VisualMediaPicker {
	static final int LIMIT = 50;
	private VisualMediaPicker() {}

	static Intent videos(Activity activity) {
		return new PickMultipleVisualMedia(LIMIT).createIntent(activity,
			new PickVisualMediaRequest.Builder()
				.setMediaType(PickVisualMedia.VideoOnly.INSTANCE)
				.build());
	}

	static Intent single(Activity activity, boolean imagesOnly) {
		return new PickVisualMedia().createIntent(activity,
			new PickVisualMediaRequest.Builder()
				.setMediaType(imagesOnly ? PickVisualMedia.ImageOnly.INSTANCE : PickVisualMedia.VideoOnly.INSTANCE)
				.build());
	}

	static List<Uri> videosResult(int resultCode, Intent data) {
		return new PickMultipleVisualMedia(LIMIT).parseResult(resultCode, data);
	}

	/**
	 * Unlike the subtitle picker in the player, a refused grant here is not caught, so the
	 * SecurityException reaches the caller.
	 */
	static void persist(Activity activity, Uri uri) {
		activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
	}
}
