/*
 * Runs a queue of media downloads stored in DownloadRepository. A one-second tick on the main
 * thread reads the job list and marks pending jobs as downloading, up to the configured limit. It
 * then hands each one to a fixed pool of three worker threads. Each worker may refresh its links,
 * then streams the video and any audio into private transfer files, merges them with MediaMerger
 * and copies the result to the shared Downloads collection. The job is marked completed only after
 * that copy. The running set, guarded by its own lock, is shared by tick, cancel, forget, idle and
 * the workers, and the stored state is rechecked through allowed during long work so that a pause
 * or cancel takes effect quickly.
 */
package com.leo.reproductor;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hilos reales, streaming por rangos, límite de concurrencia y publicación solo
 * al completar. Ningún contenido intermedio aparece en la biblioteca.
 */
final class DownloadManager {
    /**
     * Single process-wide instance, created lazily by get.
     */
    private static DownloadManager instance;
    private final Context context;
    final DownloadRepository repository;
    /**
     * At most three jobs execute at once. If the concurrent preference is higher, the extra jobs
     * wait in the executor queue already marked as downloading.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(3);
    /**
     * Ids handed to a worker and not yet finished: tick adds them and the finally block in run
     * removes them. cancel and forget check this set so they never delete transfer files that a
     * worker is still writing.
     */
    private final Set<Long> running = new HashSet<>();
    /**
     * Main-thread handler for the periodic tick and for delayed automatic retries.
     */
    private final android.os.Handler main =
            new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * One Runnable instance, so removeCallbacks can drop a pending tick before another is posted
     * and only one tick chain exists.
     */
    private final Runnable ticker = this::tick;
    private Runnable observer;
    private boolean started;

    /**
     * Keeps the application context so the singleton holds no activity. recover runs before any
     * tick, since tick reads the stored states.
     */
    private DownloadManager(Context context) {
        this.context = context.getApplicationContext();
        repository = new DownloadRepository(this.context);
        repository.recover();
        // Revisa las salidas ya creadas de descargas sin completar: si el archivo
        // publicado está completo se marca como completada; si no, se borra la
        // entrada y se olvida la salida.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
            for (DownloadRepository.Job job : repository.all()) {
                // publish stores an output Uri right after inserting the MediaStore row, so a job
                // that is not completed but has one was stopped during or after its copy.
                if ("completada".equals(job.state) || job.output.isEmpty()) continue;
                android.net.Uri uri = android.net.Uri.parse(job.output);
                boolean reusable;
                try (android.database.Cursor cursor = this.context.getContentResolver()
                        .query(uri, new String[]{MediaStore.MediaColumns.IS_PENDING,
                                OpenableColumns.SIZE}, null, null, null)) {
                    // The row counts as finished only when IS_PENDING is already cleared, which
                    // publish does after the full copy, and its size is positive. A null cursor or
                    // a missing row counts as unusable.
                    reusable = cursor != null && cursor.moveToFirst() &&
                            cursor.getInt(0) == 0 && cursor.getLong(1) > 0;
                    if (reusable) {
                        repository.state(job.id, "completada", "");
                        // The transfer files are no longer needed once the published copy is
                        // accepted.
                        clean(job.id);
                    }
                } catch (Exception ignored) {
                    // A failed query is handled like a partial file, so the entry is deleted
                    // below.
                    reusable = false;
                }
                if (!reusable) {
                    // A failed delete is ignored, and clearing the output field stops this job
                    // from being examined again on the next start.
                    try { this.context.getContentResolver().delete(uri, null, null); }
                    catch (Exception ignored) { }
                    ContentValues unusable = new ContentValues();
                    unusable.put("output", "");
                    repository.update(job.id, unusable);
                }
            }
    }

    /**
     * Synchronized so that two threads cannot build two instances.
     */
    static synchronized DownloadManager get(Context context) {
        if (instance == null) instance = new DownloadManager(context);
        return instance;
    }

    /**
     * Stores the observer and ticks at once; the tick then reposts itself every second while
     * started is true.
     */
    void start(Runnable onTick) { observer = onTick; started = true; tick(); }
    /**
     * Stops the loop but not the workers, which continue until their job ends or its state
     * changes.
     */
    void detach() { observer = null; started = false; main.removeCallbacks(ticker); }

    private void tick() {
        // Dropping any pending ticker first means a direct call from start does not create a
        // second chain of ticks.
        main.removeCallbacks(ticker);
        // The limit and the global pause flag are read on every tick, so preference changes apply
        // within a second.
        int concurrent = context.getSharedPreferences("downloads", Context.MODE_PRIVATE)
                .getInt("concurrent", 2);
        if (!context.getSharedPreferences("downloads", Context.MODE_PRIVATE)
                .getBoolean("pause_all", false)) {
            List<DownloadRepository.Job> jobs = repository.all();
            // Jobs are started from the end of the list that repository.all returns.
            Collections.reverse(jobs);
            synchronized (running) {
                for (DownloadRepository.Job job : jobs) {
                    // The limit counts every id in running, including paused or cancelled jobs
                    // whose worker has not returned yet. With concurrent set to 2 and one worker
                    // busy, at most one more job starts on this tick.
                    if (running.size() >= concurrent) break;
                    if ("pendiente".equals(job.state) && !running.contains(job.id)) {
                        running.add(job.id);
                        // The state must be downloading before the worker starts, because run
                        // checks allowed, which accepts only downloading or combining.
                        repository.state(job.id, "descargando", "");
                        workers.execute(() -> run(job.id));
                    }
                }
            }
        }
        // The observer is called on every tick, even while everything is paused.
        if (observer != null) observer.run();
        if (started) main.postDelayed(ticker, 1000);
    }

    /**
     * Both links are checked before the insert, so a bad link throws IllegalArgumentException and
     * creates no row. An empty audioUrl means a single stream.
     */
    long enqueue(String source, String downloadUrl, String audioUrl, String title,
                 String variant, boolean video, String mime) {
        validateUrl(downloadUrl);
        if (!audioUrl.isEmpty()) validateUrl(audioUrl);
        long id = repository.insert(source, downloadUrl, audioUrl,
                safeName(title), variant, video, mime);
        wake();
        return id;
    }

    /** Inicia el servicio en primer plano que mantiene el ciclo de descargas. */
    void wake() {
        Intent service = new Intent(context, DownloadService.class);
        // Android requires a service started this way to call startForeground soon after it
        // starts.
        context.startForegroundService(service);
    }

    /**
     * Only the stored state changes. The worker notices at its next allowed check and returns, and
     * leaves its transfer files so a resume can continue from their length.
     */
    void pause(long id) {
        DownloadRepository.Job job = repository.get(id); if (job != null && job.active())
            repository.state(id, "pausada", "");
    }

    /**
     * The state is written first so a running worker stops. If a worker still holds the id, its
     * finally block deletes the files, so a file is never deleted while it is open.
     */
    void cancel(long id) {
        repository.state(id, "cancelada", "");
        synchronized (running) { if (!running.contains(id)) clean(id); }
    }

    /**
     * Any job that is not completed goes back to pending, including failed or cancelled ones, and
     * the next tick picks it up. Cancelled jobs have no files left, so they restart from zero.
     */
    void resume(long id) {
        DownloadRepository.Job job = repository.get(id);
        if (job != null && !"completada".equals(job.state)) {
            repository.state(id, "pendiente", "");
            wake();
        }
    }

    /**
     * The flag stops tick from starting new jobs, and active jobs are paused one by one so their
     * workers stop. Unpausing resumes only jobs in the paused state.
     */
    void pauseAll(boolean paused) {
        context.getSharedPreferences("downloads", Context.MODE_PRIVATE).edit()
                .putBoolean("pause_all", paused).apply();
        for (DownloadRepository.Job job : repository.all()) {
            if (paused && job.active()) pause(job.id);
            else if (!paused && "pausada".equals(job.state)) resume(job.id);
        }
        if (!paused) wake();
    }

    /**
     * A job is busy if a worker holds it or its stored state is active, so a finishing worker and
     * a pending job that has not been picked up yet are both counted.
     */
    boolean idle() {
        synchronized (running) { if (!running.isEmpty()) return false; }
        for (DownloadRepository.Job job : repository.all()) if (job.active()) return false;
        return true;
    }

    /**
     * Read from the repository on every call, so a pause or cancel from another thread is seen
     * within one buffer. A removed job reads as not allowed.
     */
    private boolean allowed(long id) {
        DownloadRepository.Job job = repository.get(id);
        return job != null && ("descargando".equals(job.state) || "combinando".equals(job.state));
    }
    /**
     * Temporary files live in the private transfers folder and are named by job id: job 42 uses
     * 42.part, 42.audio and 42.mp4.
     */
    private File part(long id, String suffix) {
        File dir = new File(context.getFilesDir(), "transfers"); dir.mkdirs();
        return new File(dir, id + suffix);
    }
    private void clean(long id) {
        for (String suffix : new String[]{".part", ".audio", ".mp4"}) part(id, suffix).delete();
    }
    void forget(long id) {
        // Refuses while a worker holds the id, and refuses active jobs, so a row is removed only
        // when its files can no longer be written.
        synchronized (running) { if (running.contains(id)) return; }
        DownloadRepository.Job job = repository.get(id);
        if (job != null && !job.active()) {
            clean(id); repository.remove(id);
        }
    }

    private void run(long id) {
        try {
            DownloadRepository.Job job = repository.get(id);
            // For sources that YouTubeRepository supports, the stored links are replaced with
            // freshly resolved ones for the chosen variant key. If the key is missing, the job
            // fails with an IOException.
            if (YouTubeRepository.supports(job.source)) {
                var resolved = YouTubeRepository.resolve(job.source);
                DownloadableRemoteMedia.Variant selected = null;
                for (DownloadableRemoteMedia.Variant v : resolved.variants)
                    if (v.key.equals(job.variant)) { selected = v; break; }
                if (selected == null) throw new IOException("El formato elegido ya no esta disponible; obtiene los formatos otra vez");
                ContentValues refresh = new ContentValues();
                refresh.put("url", selected.url); refresh.put("audio_url", selected.audioUrl);
                repository.update(id, refresh); job = repository.get(id);
            }
            // Checked again after resolution, so a pause or cancel made meanwhile stops the job
            // before any bytes are fetched.
            if (!allowed(id)) return;
            // The main stream is reportable: its ETag is saved and its progress stands alone. The
            // audio pass reports progress offset by the length of .part.
            download(id, job.url, part(id, ".part"), true);
            if (!allowed(id)) return;
            // Without an audio link, the .part file itself is published.
            File merged = part(id, ".part");
            if (!job.audioUrl.isEmpty()) {
                download(id, job.audioUrl, part(id, ".audio"), false);
                if (!allowed(id)) return;
                // Combining still counts as allowed, and the merger receives allowed as its cancel
                // check.
                repository.state(id, "combinando", "");
                MediaMerger.merge(part(id, ".part"), part(id, ".audio"), part(id, ".mp4"),
                        () -> allowed(id));
                merged = part(id, ".mp4");
            }
            if (!allowed(id)) return;
            // Transfer files are deleted only after publish has saved the completed state, so a
            // failure in publish keeps them for a retry.
            publish(job, merged);
            clean(id);
        } catch (Exception error) {
            // Errors on jobs that are no longer allowed, such as paused or cancelled ones, are not
            // recorded as failures.
            if (allowed(id)) {
                DownloadRepository.Job failed = repository.get(id);
                int attempts = failed.attempts + 1;
                ContentValues values = new ContentValues();
                values.put("attempts", attempts); repository.update(id, values);
                String text = error instanceof UnknownHostException ? "Sin conexion. Revisa tu red."
                        : error.getMessage();
                repository.state(id, "fallida", text == null ? "No se pudo descargar" : text);
                // Retries automatically only for IOExceptions, up to three times, and not for
                // space messages or HTTP 4xx. The delay is attempts times five seconds (5 s, 10 s,
                // 15 s); after a fourth failure the job waits for a manual resume.
                if (attempts <= 3 && error instanceof IOException
                        && !String.valueOf(text).contains("espacio") && !String.valueOf(text).startsWith("HTTP 4"))
                    main.postDelayed(() -> {
                        // Acts only if the job is still failed when the timer fires, so a manual
                        // change made in between wins.
                        DownloadRepository.Job pending = repository.get(id);
                        if (pending != null && "fallida".equals(pending.state)) resume(id);
                    }, attempts * 5000L);
            }
        } finally {
            // Removes the id in every outcome so tick can start another job. A cancel that arrived
            // during the run is cleaned up here, because cancel skipped it.
            synchronized (running) { running.remove(id); }
            DownloadRepository.Job finished = repository.get(id);
            if (finished != null && "cancelada".equals(finished.state)) clean(id);
        }
    }

    /**
     * Resumes from the existing file length with a Range request. For the main stream it also
     * sends If-Range with the saved ETag, so a changed file answers 200 and the download restarts.
     */
    private void download(long id, String address, File output, boolean reportable) throws Exception {
        String host = new URI(address).getHost();
        if (host != null && host.toLowerCase(Locale.ROOT).endsWith(".googlevideo.com")) {
            // El modo por rangos usa Content-Range como autoridad para el tamaño total.
            downloadRanges(id, address, output, reportable);
            return;
        }
        HttpURLConnection connection = open(address);
        try {
            long existing = output.exists() ? output.length() : 0;
            DownloadRepository.Job current = repository.get(id);
            if (existing > 0) {
                connection.setRequestProperty("Range", "bytes=" + existing + "-");
                if (reportable && !current.etag.isEmpty())
                    connection.setRequestProperty("If-Range", current.etag);
            }
            int code = connection.getResponseCode(); long length = -1;
            if (code == 416 && existing > 0) {
                String contentRange = connection.getHeaderField("Content-Range");
                if (contentRange == null || !contentRange.equals("bytes */" + existing))
                    throw new IOException("El archivo remoto cambio; cancela y obtiene el enlace otra vez");
                if (reportable) repository.progress(id, existing, existing, 0);
                return;
            }
            if (code != 200 && code != 206) throw new IOException("HTTP " + code +
                    ". El enlace puede haber caducado; vuelve a obtener los formatos.");
            long declared = connection.getContentLengthLong(); long segmentStart = 0;
            // A 206 must start exactly at the requested offset before the new bytes are appended.
            // A 200 carries the whole file, so existing is reset and the stream opened below
            // truncates instead of appending.
            if (code == 206) {
                String contentRange = connection.getHeaderField("Content-Range");
                if (contentRange == null || !contentRange.startsWith("bytes " + existing + "-"))
                    throw new IOException("El servidor devolvio un rango incorrecto");
                segmentStart = existing;
            } else existing = 0;
            String type = connection.getContentType();
            if (type != null && (type.contains("text/html") || type.contains("application/json")))
                throw new IOException("El enlace devuelve una pagina, no un archivo multimedia");
            // For a 206, total = offset + declared length: 3000 bytes saved plus 7000 declared
            // gives 10000, and -1 means unknown. For audio, known is the .part length, so audio
            // progress follows the video bytes.
            length = declared < 0 ? -1 : segmentStart + declared; long known = reportable ? 0 : part(id, ".part").length();
            long available = new android.os.StatFs(context.getFilesDir().getPath()).getAvailableBytes();
            // The remaining bytes plus a 16 MiB reserve must fit in the free space of the internal
            // files volume.
            if (length > 0 && length - existing > available - 16L * 1024 * 1024)
                throw new IOException("No hay espacio suficiente");
            // Only the main stream stores its ETag, matching the If-Range sent above.
            if (reportable) {
                ContentValues validator = new ContentValues();
                validator.put("etag", connection.getHeaderField("ETag") == null ? "" :
                        connection.getHeaderField("ETag"));
                repository.update(id, validator);
            }
            // windowBytes starts at the saved length, so the first speed sample counts only new
            // bytes.
            long windowStart = SystemClock.elapsedRealtime(); long windowBytes = existing;
            try (InputStream input = connection.getInputStream();
                 FileOutputStream fileOutput = new FileOutputStream(output, existing > 0)) {
                byte[] buffer = new byte[131072]; int read;
                while ((read = input.read(buffer)) != -1) {
                    // Returning keeps the partial file for a later resume; try-with-resources
                    // closes the streams and the finally disconnects.
                    if (!allowed(id)) return;
                    fileOutput.write(buffer, 0, read); existing += read;
                    long now = SystemClock.elapsedRealtime(); long elapsed = now - windowStart;
                    // Progress is written about every 500 ms at most, with speed in bytes per
                    // second: 262144 bytes in 500 ms gives 524288. Free space is rechecked then,
                    // and the download fails below 8 MiB.
                    if (elapsed >= 500) {
                        repository.progress(id, known + existing, length < 0 ? -1 : known + length,
                                (existing - windowBytes) * 1000 / Math.max(1, elapsed));
                        available = new android.os.StatFs(context.getFilesDir().getPath()).getAvailableBytes();
                        if (available < 8L * 1024 * 1024) throw new IOException("No hay espacio suficiente");
                        windowStart = now; windowBytes = existing;
                    }
                }
            }
            // A short body with a known length throws, so the retry resumes where the file stops.
            if (length >= 0 && existing != length)
                throw new IOException("Descarga incompleta; se intentara reanudar");
            repository.progress(id, known + existing, length < 0 ? -1 : known + length, 0);
        } finally { connection.disconnect(); }
    }

    /**
     * Requests one MiB at a time, bytes existing to existing+1048575, and takes the total from the
     * number after the slash in Content-Range. The loop ends at the total, when allowed turns
     * false, or on a 200 that carries the whole file.
     */
    private void downloadRanges(long id, String address, File output, boolean reportable) throws Exception {
        long segment = 1024 * 1024, existing = output.exists() ? output.length() : 0;
        long known = reportable ? 0 : part(id, ".part").length(), total = -1;
        long windowStart = SystemClock.elapsedRealtime(), windowBytes = existing;
        // total starts as unknown, so at least one request is made even when the file already
        // exists.
        while (allowed(id) && (total < 0 || existing < total)) {
            HttpURLConnection connection = open(address);
            connection.setRequestProperty("Range", "bytes=" + existing + "-" + (existing + segment - 1));
            try {
                int code = connection.getResponseCode(); long expectedEnd;
                String contentRange = connection.getHeaderField("Content-Range");
                // A 416 whose reported total equals the saved length means the file is already
                // whole.
                if (code == 416 && contentRange != null &&
                        contentRange.equals("bytes */" + existing)) {
                    repository.progress(id, known + existing, known + existing, 0); return;
                }
                if (code != 206 && code != 200) throw new IOException("HTTP " + code +
                        ". Vuelve a obtener los formatos del video.");
                long declared = connection.getContentLengthLong();
                if (code == 206) {
                    if (contentRange == null || !contentRange.startsWith("bytes " + existing + "-"))
                        throw new IOException("Rango de video incorrecto");
                    // For example, bytes 0-1048575/5242880 gives a total of 5242880.
                    expectedEnd = Long.parseLong(contentRange.substring(
                            contentRange.lastIndexOf('/') + 1));
                } else { expectedEnd = declared; existing = 0; }
                long available = new android.os.StatFs(context.getFilesDir().getPath()).getAvailableBytes();
                if (expectedEnd > existing && expectedEnd - existing >
                        available - 16L * 1024 * 1024) throw new IOException("No hay espacio suficiente");
                int read; long segmentWritten = 0;
                try (InputStream input = connection.getInputStream();
                     FileOutputStream file = new FileOutputStream(output, existing > 0)) {
                    byte[] buffer = new byte[131072];
                    while ((read = input.read(buffer)) != -1) {
                        if (!allowed(id)) return;
                        file.write(buffer, 0, read); existing += read; segmentWritten += read;
                        long now = SystemClock.elapsedRealtime(), elapsed = now - windowStart;
                        if (elapsed >= 400) {
                            repository.progress(id, known + existing, expectedEnd < 0 ? -1 :
                                    known + expectedEnd, (existing - windowBytes) * 1000 / Math.max(1, elapsed));
                            windowStart = now; windowBytes = existing;
                        }
                    }
                }
                // Each segment must match its declared length and carry at least one byte;
                // otherwise an empty reply would request the same range forever.
                if (declared >= 0 && segmentWritten != declared) throw new IOException("Segmento incompleto; reanuda la descarga");
                if (segmentWritten <= 0) throw new IOException("El servidor devolvio un segmento vacio");
                total = expectedEnd; repository.progress(id, known + existing,
                        total < 0 ? -1 : known + total, 0);
                // After a 200 there are no more ranges to ask for, so a matching or unknown length
                // ends the download.
                if (code == 200) {
                    if (total < 0 || existing == total) return;
                    else throw new IOException("Archivo incompleto");
                }
            } finally { connection.disconnect(); }
        }
    }

    /**
     * From Android Q on, inserts a row under Downloads/Xplay with IS_PENDING set and saves its Uri
     * to the job before copying, so a restart can find and remove a half-written entry. IS_PENDING
     * is cleared after the copy; older versions write into the app's external Downloads folder.
     */
    private void publish(DownloadRepository.Job job, File file) throws Exception {
        long available = new android.os.StatFs(context.getFilesDir().getPath()).getAvailableBytes();
        if (file.length() > available - 8L * 1024 * 1024)
            throw new IOException("No hay espacio para guardar el archivo final");
        // The extension comes from the MIME text: audio/mp4 with video false gives .m4a,
        // video/webm gives .webm, and anything unmatched gives .bin.
        String extension = job.mime.contains("mp4") ? (job.video ? ".mp4" : ".m4a") :
                job.mime.contains("webm") ? ".webm" : job.mime.contains("mpeg") ? ".mp3" :
                job.mime.contains("ogg") ? ".ogg" : ".bin";
        // The id keeps names distinct when titles repeat: title Song with id 7 gives Song_7.m4a.
        String name = safeName(job.title) + "_" + job.id + extension;
        android.net.Uri uri;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, job.mime);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + "/Xplay");
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            uri = context.getContentResolver().insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IOException("No se pudo crear archivo en Descargas");
            ContentValues linked = new ContentValues();
            linked.put("output", uri.toString());
            repository.update(job.id, linked);
            try (InputStream input = new FileInputStream(file);
                 java.io.OutputStream output = context.getContentResolver().openOutputStream(uri)) {
                copy(job.id, input, output);
            } catch (Exception error) {
                // A failed copy deletes the pending row so no partial file stays in Downloads.
                context.getContentResolver().delete(uri, null, null);
                throw error;
            }
            ContentValues ready = new ContentValues();
            ready.put(MediaStore.MediaColumns.IS_PENDING, 0);
            context.getContentResolver().update(uri, ready, null, null);
        } else {
            File folder = new File(context.getExternalFilesDir(
                    Environment.DIRECTORY_DOWNLOADS), "Xplay");
            folder.mkdirs();
            File legacy = new File(folder, name);
            try (InputStream input = new FileInputStream(file);
                 FileOutputStream output = new FileOutputStream(legacy)) { copy(job.id, input, output); }
            catch (Exception error) {
                legacy.delete();
                throw error;
            }
            uri = android.net.Uri.fromFile(legacy);
        }
        // Duration is read from the private file; any failure leaves it at 0 without failing the
        // job.
        long duration = 0; android.media.MediaMetadataRetriever metadata =
                new android.media.MediaMetadataRetriever();
        try {
            metadata.setDataSource(file.getPath());
            duration = Long.parseLong(metadata.extractMetadata(
                    android.media.MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception ignored) {
        } finally { try { metadata.release(); } catch (Exception ignored) { } }
        // State, size and output are saved in one update, so readers never see completed without
        // an output Uri.
        ContentValues complete = new ContentValues(); complete.put("output", uri.toString());
        complete.put("state", "completada"); complete.put("duration", duration);
        complete.put("bytes", file.length()); complete.put("total", file.length());
        complete.put("speed", 0); complete.put("error", "");
        repository.update(job.id, complete);
        // El aviso se envía solo después de guardar el estado completado.
        context.sendBroadcast(new Intent("com.leo.reproductor.DOWNLOAD_COMPLETE")
                .setPackage(context.getPackageName()));
    }
    /**
     * Checks allowed before each 128 KiB write and throws rather than returning, so publish
     * deletes the partial destination.
     */
    private void copy(long id, InputStream input, java.io.OutputStream output) throws IOException {
        // openOutputStream may return null, and that case is reported as an IOException.
        if (output == null) throw new IOException("No se pudo escribir");
        byte[] buffer = new byte[131072]; int read;
        while ((read = input.read(buffer)) != -1) {
            if (!allowed(id)) throw new IOException("Guardado interrumpido");
            output.write(buffer, 0, read);
        }
    }

    /**
     * Every request passes validateUrl, so only https links with a host and no user info are
     * opened. Identity encoding keeps Content-Length and ranges in raw file bytes, which the
     * resume and length checks depend on.
     */
    static HttpURLConnection open(String address) throws IOException {
        validateUrl(address);
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(20_000); connection.setReadTimeout(20_000);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android) Xplay/0.2");
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    /**
     * A parse error and a rule failure both become the same unchecked IllegalArgumentException
     * with a message for the user.
     */
    static void validateUrl(String address) {
        try {
            URI uri = new URI(address); if (!"https".equalsIgnoreCase(uri.getScheme()) ||
                    uri.getHost() == null || uri.getUserInfo() != null) throw new IllegalArgumentException();
        } catch (Exception e) { throw new IllegalArgumentException("Usa un enlace HTTPS valido"); }
    }
    /**
     * Replaces backslash, slash, colon, star, question mark, quote, angle brackets, pipe and
     * control characters with underscores, trims the result and cuts it to 100 characters; an
     * empty result becomes Xplay. For example, a/b: c becomes a_b_ c.
     */
    static String safeName(String title) {
        String value = title.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        return value.isEmpty() ? "Xplay" : value.substring(0, Math.min(100, value.length()));
    }
}
