/*
 * Exports a trimmed window of a ClipJob's source as an H.264/AAC MP4 in the app cache with a
 * Media3 Transformer, optionally face-cropped and scaled to portrait or scaled to landscape. start
 * builds the clipped MediaItem, its effects and the Transformer, then begins a self-rescheduling
 * progress poll. The Transformer listener, cancel and the poll share the running and canceled
 * flags and the outputFile field to decide which callback fires and when the partial file is
 * removed. start and cancel repost themselves to the main looper when called from another thread.
 * One instance runs at most one export at a time.
 */
package com.quameza.android.media;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.Effect;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.effect.Crop;
import androidx.media3.effect.Presentation;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.EditedMediaItemSequence;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;

import com.quameza.android.model.ClipJob;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Ekstraksi clip + crop aspect ratio.
 *
 * Clip di-trim lewat MediaItem clipping, crop portrait dihitung lewat FaceCropAnalyzer,
 * lalu di-export ke H.264/AAC dengan Media3 Transformer.
 */
public final class ClipExporter {

    /**
     * Interval between progress reads, so progress arrives about twice a second.
     */
    private static final long PROGRESS_POLL_MS = 500L;
    private static final boolean ENABLE_DYNAMIC_FOLLOW_COMPOSITION = false;
    private static final int MAX_DYNAMIC_FOLLOW_ITEMS = 96;

    private final Context context;
    /**
     * Bound to the main looper; it carries reposted start and cancel calls, result callbacks and
     * every progress poll.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * State of the current export. running blocks overlapping starts, and canceled makes late
     * listener events from a canceled Transformer do nothing.
     */
    private Transformer transformer;
    private File outputFile;
    private boolean running;
    private boolean canceled;

    public ClipExporter(Context context) {
        // Only the application context is kept, so the Transformer and the cache directory do not
        // depend on the caller's lifecycle.
        this.context = context.getApplicationContext();
    }

    public void start(ClipJob job, ClipExportCallbacks callbacks) {
        // The repost means a call from a background thread returns before anything has started.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> start(job, callbacks));
            return;
        }
        // A second start while one runs is rejected with a synchronous onError; the running export
        // is left untouched.
        if (running) {
            callbacks.onError("Export masih berjalan. Cancel dulu sebelum mulai export baru.");
            return;
        }

        try {
            // May throw IllegalStateException if the cache folder cannot be made, which the catch
            // below reports.
            outputFile = createOutputFile(job);
            canceled = false;
            running = true;

            // Clipping to the job's start and end limits the export to that window of the source.
            Uri sourceUri = Uri.parse(job.getSourceValue());
            MediaItem mediaItem = new MediaItem.Builder()
                    .setUri(sourceUri)
                    .setClipStartPositionMs(job.getStartMs())
                    .setClipEndPositionMs(job.getEndMs())
                    .build();

            // A null window lets buildEffects run the face analysis itself when portrait tracking
            // is on.
            Effects effects = buildEffects(job, null);
            EditedMediaItem editedItem = buildEditedMediaItem(mediaItem, effects);

            // Forces H.264 video and AAC audio and enables Transformer's trim optimization for the
            // clipped input.
            transformer = new Transformer.Builder(context)
                    .setVideoMimeType(MimeTypes.VIDEO_H264)
                    .setAudioMimeType(MimeTypes.AUDIO_AAC)
                    .experimentalSetTrimOptimizationEnabled(true)
                    .addListener(new Transformer.Listener() {
                        @Override
                        public void onCompleted(Composition composition, ExportResult exportResult) {
                            // A completion that still arrives after cancel is dropped, so
                            // onCanceled stays the only outcome reported.
                            if (canceled) return;
                            running = false;
                            // Non-positive values from Transformer fall back to the job's duration
                            // and the file length on disk; for example, fileSizeBytes 0 uses
                            // outputFile.length().
                            ClipExportResult result = new ClipExportResult(
                                    outputFile,
                                    exportResult.durationMs > 0 ? exportResult.durationMs : job.getDurationMs(),
                                    exportResult.fileSizeBytes > 0 ? exportResult.fileSizeBytes : outputFile.length(),
                                    exportResult.width,
                                    exportResult.height
                            );
                            mainHandler.post(() -> callbacks.onCompleted(result));
                        }

                        @Override
                        public void onError(Composition composition, ExportResult exportResult, ExportException exportException) {
                            if (canceled) return;
                            running = false;
                            // The partial file is removed before reporting. The message falls back
                            // to the error code name when the exception message is null or blank.
                            deletePartialOutput();
                            String message = exportException.getMessage();
                            String errorName = exportException.getErrorCodeName();
                            String output = "Export gagal: " + (message == null || message.trim().isEmpty()
                                    ? errorName
                                    : message);
                            mainHandler.post(() -> callbacks.onError(output));
                        }
                    })
                    .build();

            // Picks the input in priority order: a dynamic composition if one is built, then a
            // two-sequence composition when audio comes from a separate source, else the single
            // edited item.
            Composition dynamicFollowComposition = buildDynamicFollowFaceComposition(job);
            if (dynamicFollowComposition != null) {
                transformer.start(dynamicFollowComposition, outputFile.getAbsolutePath());
            } else if (job.hasSeparateAudioSource()) {
                transformer.start(buildAdaptiveComposition(job, editedItem), outputFile.getAbsolutePath());
            } else {
                transformer.start(editedItem, outputFile.getAbsolutePath());
            }
            // Polling starts only after transformer.start returned; a RuntimeException from any
            // earlier step lands in the catch.
            pollProgress(callbacks);
        } catch (RuntimeException exception) {
            running = false;
            deletePartialOutput();
            // Start failures are reported directly on the main thread rather than posted.
            callbacks.onError("Export gagal dimulai: " + exception.getMessage());
        }
    }

    private EditedMediaItem buildEditedMediaItem(MediaItem mediaItem, Effects effects) {
        EditedMediaItem.Builder builder = new EditedMediaItem.Builder(mediaItem);
        // An identity check is enough because buildEffects returns the shared Effects.EMPTY
        // instance when it adds no effect.
        if (effects != Effects.EMPTY) {
            builder.setEffects(effects);
        }
        return builder.build();
    }

    /**
     * Video keeps the job's effects but drops its own audio, while audio comes from a second
     * audio-only sequence. That sequence is clipped to the same start and end so both tracks line
     * up. The force flag asks Transformer to always write an audio track.
     */
    private Composition buildAdaptiveComposition(ClipJob job, EditedMediaItem videoItem) {
        EditedMediaItem processedVideoItem = videoItem.buildUpon()
                .setRemoveAudio(true)
                .build();

        MediaItem audioMediaItem = new MediaItem.Builder()
                .setUri(Uri.parse(job.getAudioSourceValue()))
                .setClipStartPositionMs(job.getStartMs())
                .setClipEndPositionMs(job.getEndMs())
                .build();

        EditedMediaItem audioItem = new EditedMediaItem.Builder(audioMediaItem)
                .setRemoveVideo(true)
                .build();

        List<EditedMediaItemSequence> sequences = new ArrayList<>();
        sequences.add(EditedMediaItemSequence.withVideoFrom(
                Collections.singletonList(processedVideoItem)));
        sequences.add(EditedMediaItemSequence.withAudioFrom(
                Collections.singletonList(audioItem)));

        return new Composition.Builder(sequences)
                .experimentalSetForceAudioTrack(true)
                .build();
    }

    /**
     * Komposisi follow-face dinamis belum aktif; selalu null sehingga export memakai jalur biasa.
     */
    private Composition buildDynamicFollowFaceComposition(ClipJob job) {
        return null;
    }


    /**
     * Flags are set before transformer.cancel so the listener ignores any event that follows. The
     * partial file is then deleted and onCanceled is called synchronously. With no running export,
     * the caller gets onError instead.
     */
    public void cancel(ClipExportCallbacks callbacks) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> cancel(callbacks));
            return;
        }
        if (!running || transformer == null) {
            callbacks.onError("Tidak ada export yang sedang berjalan.");
            return;
        }
        canceled = true;
        running = false;
        transformer.cancel();
        deletePartialOutput();
        callbacks.onCanceled();
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Captures the current Transformer so that this loop identifies its own export by reference,
     * not by the field.
     */
    private void pollProgress(ClipExportCallbacks callbacks) {
        Transformer polled = transformer;
        mainHandler.postDelayed(() -> {
            // The self-rescheduling loop stops once its export ends, is canceled or is replaced.
            if (!running || transformer != polled || canceled) {
                return;
            }
            ProgressHolder holder = new ProgressHolder();
            int state = transformer.getProgress(holder);
            // Progress is forwarded only when available; other states skip this tick but keep the
            // loop going.
            if (state == Transformer.PROGRESS_STATE_AVAILABLE) {
                callbacks.onProgress(holder.progress);
            }
            pollProgress(callbacks);
        }, PROGRESS_POLL_MS);
    }

    /**
     * Names files timestamp-title.mp4 under cache/exports so repeated titles do not collide.
     */
    private File createOutputFile(ClipJob job) {
        File baseDir = new File(context.getCacheDir(), "exports");
        if (!baseDir.exists() && !baseDir.mkdirs()) {
            throw new IllegalStateException("Folder cache export tidak bisa dibuat.");
        }
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so My Clip! becomes My_Clip_.
        String safeTitle = job.getTitle().replaceAll("[^A-Za-z0-9._-]", "_");
        if (safeTitle.trim().isEmpty()) {
            safeTitle = "clip";
        }
        return new File(baseDir, System.currentTimeMillis() + "-" + safeTitle + ".mp4");
    }

    /**
     * The aspect ratio is matched as a case-insensitive substring, so Portrait 9:16 counts as
     * portrait. Portrait applies the optional face crop first, then scales to 1080x1920, filling
     * the frame and cropping overflow. Landscape only scales to 1920x1080, and any other value
     * keeps the source size.
     */
    private Effects buildEffects(ClipJob job, FaceCropAnalyzer.CropWindow precomputedWindow) {
        List<Effect> videoEffects = new ArrayList<>();
        String aspectRatio = job.getOutputAspectRatio().toLowerCase(Locale.US);
        if (aspectRatio.contains("portrait")) {
            // A precomputed window wins. Otherwise the analyzer runs only with face tracking on,
            // and a null window leaves framing to Presentation's centered fill.
            FaceCropAnalyzer.CropWindow window = precomputedWindow != null
                    ? precomputedWindow
                    : (job.isFaceTrackingEnabled()
                    ? FaceCropAnalyzer.findBestPortraitCrop(context, job)
                    : null);
            if (window != null) {
                // Media3 Crop menerima L/R/B/T dalam -1..1.
                videoEffects.add(new Crop(window.left, window.right, window.bottom, window.top));
            }
            videoEffects.add(Presentation.createForWidthAndHeight(1080, 1920, Presentation.LAYOUT_SCALE_TO_FIT_WITH_CROP));
        } else if (aspectRatio.contains("landscape")) {
            videoEffects.add(Presentation.createForWidthAndHeight(1920, 1080, Presentation.LAYOUT_SCALE_TO_FIT_WITH_CROP));
        }

        if (videoEffects.isEmpty()) {
            return Effects.EMPTY;
        }
        // The audio effect list is empty; only video processors are applied.
        return new Effects(Collections.emptyList(), videoEffects);
    }


    /**
     * True only for portrait output with face tracking enabled; a null job gives false.
     */
    private boolean isPortraitFollowFace(ClipJob job) {
        if (job == null || !job.isFaceTrackingEnabled()) {
            return false;
        }
        String aspectRatio = job.getOutputAspectRatio().toLowerCase(Locale.US);
        return aspectRatio.contains("portrait");
    }

    /**
     * Deletes whatever outputFile currently points at. A failed delete is ignored, so the file can
     * remain.
     */
    private void deletePartialOutput() {
        if (outputFile != null && outputFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            outputFile.delete();
        }
    }
}
