/*
 * Deletes media tracks from the device one at a time after the user confirms, reporting each
 * success through the removed consumer. The head of the pending queue is the track in progress.
 * next deletes it directly, asks for storage permission, or launches a system request whose answer
 * comes back through result. Permission answers come back through permission. The host activity
 * must forward results for REQUEST and PERMISSION and call save, so the queue and the
 * systemDeletes flag survive recreation.
 */
package com.leo.reproductor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.RecoverableSecurityException;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

final class TrackDeletion {
    /**
     * These are the request codes the host matches when forwarding activity results and permission
     * results to result and permission.
     */
    static final int REQUEST = 4610, PERMISSION = 4611;
    // systemDeletes: the pending system request deletes the file itself, so a successful result completes it
    private final Activity activity; private final Consumer<MediaTrack> removed; private final ArrayList<MediaTrack> pending = new ArrayList<>(); private boolean systemDeletes;
    TrackDeletion(Activity activity, Consumer<MediaTrack> removed, Bundle state) {
        this.activity = activity; this.removed = removed;
        if (state != null) {
            ArrayList<String> uris = state.getStringArrayList("deleteUris"), names = state.getStringArrayList("deleteTitles");
            // Restored tracks keep only the URI and title, with placeholder values for the other
            // fields. The title list is read at the same index because save writes both lists
            // together.
            if (uris != null) for (int i = 0; i < uris.size(); i++) pending.add(new MediaTrack(0, Uri.parse(uris.get(i)), names.get(i), null, null, null, 0, "audio/mpeg", false, 0));
            systemDeletes = state.getBoolean("systemDeletes");
        }
    }
    void save(Bundle state) {
        ArrayList<String> uris = new ArrayList<>(), names = new ArrayList<>();
        for (MediaTrack track : pending) { uris.add(track.uri.toString()); names.add(track.title); }
        state.putStringArrayList("deleteUris", uris); state.putStringArrayList("deleteTitles", names); state.putBoolean("systemDeletes", systemDeletes);
    }
    void confirm(List<MediaTrack> tracks) {
        // A new confirmation is ignored while a deletion batch is still in progress.
        if (!pending.isEmpty()) return;
        new AlertDialog.Builder(activity).setTitle("Eliminar " + tracks.size() + " archivo(s)").setMessage("Se borrarán del dispositivo y de las listas de Xplay. Esta acción no se puede deshacer.")
            .setNegativeButton("Cancelar", null).setPositiveButton("Eliminar", (dialog, which) -> { pending.addAll(tracks); next(); }).show();
    }
    private void next() {
        if (pending.isEmpty()) return;
        MediaTrack track = pending.get(0); Uri uri = track.uri;
        // On API 28 and lower, deleting needs WRITE_EXTERNAL_STORAGE. The queue waits, and
        // permission resumes it with next when access is granted.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION); return;
        }
        try {
            // On API 30 and higher, MediaStore URIs go through createDeleteRequest. The user's
            // approval performs the deletion, so result completes the head without another
            // attempt.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && "media".equals(uri.getAuthority())) {
                // A document URI from the media provider is mapped to its MediaStore URI, because
                // the delete request needs one.
                if (DocumentsContract.isDocumentUri(activity, uri)) uri = MediaStore.getMediaUri(activity, uri);
                if (uri == null) throw new IllegalArgumentException("No se pudo identificar el archivo");
                systemDeletes = true;
                activity.startIntentSenderForResult(MediaStore.createDeleteRequest(activity.getContentResolver(), Collections.singletonList(uri)).getIntentSender(), REQUEST, null, 0, 0, 0);
                return;
            }
            // The method follows the URI type: a file path is deleted directly, a document goes
            // through its provider, and any other content URI counts as deleted when at least one
            // row is removed.
            boolean deleted = "file".equals(uri.getScheme()) ? new File(uri.getPath()).delete() : DocumentsContract.isDocumentUri(activity, uri) ? DocumentsContract.deleteDocument(activity.getContentResolver(), uri) : activity.getContentResolver().delete(uri, null, null) > 0;
            if (deleted) complete(true); else failed(track);
        } catch (SecurityException error) {
            // On API 29 only, the recoverable exception carries a consent intent. Approval grants
            // access but deletes nothing, so systemDeletes is false and result calls next to retry
            // the same head.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && error instanceof RecoverableSecurityException) {
                try {
                    systemDeletes = false;
                    activity.startIntentSenderForResult(((RecoverableSecurityException) error).getUserAction().getActionIntent().getIntentSender(), REQUEST, null, 0, 0, 0);
                    return;
                } catch (IntentSender.SendIntentException ignored) {}
            }
            failed(track);
        } catch (Exception ignored) { failed(track); }
    }
    private void failed(MediaTrack track) {
        Toast.makeText(activity, "No se pudo borrar «" + track.title + "». El proveedor no permite eliminarlo; puedes hacerlo desde Archivos.", Toast.LENGTH_LONG).show(); complete(false);
    }
    private void complete(boolean deleted) {
        // Each pass removes the head of the queue, whether the deletion succeeded or failed, so
        // one failure does not block the tracks after it.
        MediaTrack track = pending.remove(0);
        if (deleted) { removed.accept(track); Toast.makeText(activity, "Archivo eliminado", Toast.LENGTH_SHORT).show(); }
        // Posting next defers the following deletion until the current callback returns, instead
        // of recursing through the whole queue.
        activity.getWindow().getDecorView().post(this::next);
    }
    void result(int code) {
        if (pending.isEmpty()) return;
        // Any result other than RESULT_OK drops the whole remaining batch, not just the current
        // track.
        if (code != Activity.RESULT_OK) { pending.clear(); Toast.makeText(activity, "Eliminación cancelada", Toast.LENGTH_SHORT).show(); }
        else if (systemDeletes) complete(true); else next();
    }
    void permission(int[] results) {
        // If the permission is denied, or the request was interrupted and returned no results, the
        // remaining queue is cleared.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) next();
        else { pending.clear(); Toast.makeText(activity, "No se concedió permiso para eliminar", Toast.LENGTH_SHORT).show(); }
    }
}
