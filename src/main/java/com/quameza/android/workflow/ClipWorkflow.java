/*
 * Collects a clip request in mutable fields and turns it into a ClipJob. The three source setters
 * replace the source label, path and separate audio path. The local and downloaded setters also
 * reset the clip window to the full video when the metadata gives a positive duration, so a later
 * source call overwrites a window set earlier by setClipWindow. createJob runs validate first,
 * which throws IllegalStateException, and builds the job only if every check passes.
 * describeCurrentState prints the same fields as status text.
 */
package com.quameza.android.workflow;

import com.quameza.android.model.ClipJob;
import com.quameza.android.model.SubtitleSettings;
import com.quameza.android.model.VideoMetadata;

/**
 * Build a clip job by validating the simple workflow steps on Android.
 */
public final class ClipWorkflow {
    private static final String SOURCE_LINK = "YouTube/link source";
    private static final String SOURCE_LOCAL = "Local video source";
    private static final String SOURCE_DOWNLOADED = "Downloaded link source";

    /**
     * An empty sourceValue means no source has been chosen; validate and describeCurrentState both
     * test for this.
     */
    private String sourceLabel = "";
    private String sourceValue = "";
    private String audioSourceValue = "";
    private long startMs = 0L;
    private long endMs = 60_000L;
    private String title = "Auto Clipper Pro clip";
    private VideoMetadata metadata;
    private String outputAspectRatio = "Original";
    private boolean faceTrackingEnabled;
    private SubtitleSettings subtitleSettings = SubtitleSettings.defaults();

    public void setLinkSource(String url) {
        sourceLabel = SOURCE_LINK;
        sourceValue = url == null ? "" : url.trim();
        audioSourceValue = "";
        // Clearing metadata removes the duration bound that validate applies, while the previous
        // clip window stays in place.
        metadata = null;
    }

    public void setLocalSource(String path, VideoMetadata metadata) {
        sourceLabel = SOURCE_LOCAL;
        sourceValue = path == null ? "" : path.trim();
        audioSourceValue = "";
        this.metadata = metadata;
        // For example, a duration of 90000 sets the window to 0–90000 ms. A zero or unknown
        // duration leaves the current window as it is.
        if (metadata != null && metadata.getDurationMs() > 0L) {
            this.startMs = 0L;
            this.endMs = metadata.getDurationMs();
        }
    }

    public void setDownloadedSource(String videoPath, VideoMetadata metadata) {
        // A null audio path is stored as an empty string, which describeCurrentState reports as
        // combined audio.
        setDownloadedSource(videoPath, null, metadata);
    }

    public void setDownloadedSource(String videoPath, String audioPath, VideoMetadata metadata) {
        sourceLabel = SOURCE_DOWNLOADED;
        sourceValue = videoPath == null ? "" : videoPath.trim();
        audioSourceValue = audioPath == null ? "" : audioPath.trim();
        this.metadata = metadata;
        if (metadata != null && metadata.getDurationMs() > 0L) {
            this.startMs = 0L;
            this.endMs = metadata.getDurationMs();
        }
    }

    /**
     * No check is made here; the window is checked only when createJob calls validate.
     */
    public void setClipWindow(long startMs, long endMs) {
        this.startMs = startMs;
        this.endMs = endMs;
    }

    public void setTitle(String title) {
        String trimmed = title == null ? "" : title.trim();
        // A null or blank title falls back to the default title.
        this.title = trimmed.isEmpty() ? "Auto Clipper Pro clip" : trimmed;
    }

    public void setOutputAspectRatio(String outputAspectRatio) {
        String normalized = outputAspectRatio == null ? "" : outputAspectRatio.trim();
        this.outputAspectRatio = normalized.isEmpty() ? "Original" : normalized;
    }

    public void setFaceTrackingEnabled(boolean faceTrackingEnabled) {
        this.faceTrackingEnabled = faceTrackingEnabled;
    }

    public void setSubtitleSettings(SubtitleSettings subtitleSettings) {
        this.subtitleSettings = subtitleSettings == null ? SubtitleSettings.defaults() : subtitleSettings;
    }

    /**
     * A null job is ignored. Unlike the setters, this copies the values without trimming or
     * applying defaults.
     */
    public void restoreJob(ClipJob job) {
        if (job == null) {
            return;
        }

        this.sourceLabel = job.getSourceLabel();
        this.sourceValue = job.getSourceValue();
        this.audioSourceValue = job.getAudioSourceValue();
        this.startMs = job.getStartMs();
        this.endMs = job.getEndMs();
        this.title = job.getTitle();
        this.metadata = job.getMetadata();
        this.outputAspectRatio = job.getOutputAspectRatio();
        this.faceTrackingEnabled = job.isFaceTrackingEnabled();
        this.subtitleSettings = job.getSubtitleSettings();
    }

    public ClipJob createJob() {
        validate();
        return new ClipJob(
                sourceLabel,
                sourceValue,
                audioSourceValue,
                startMs,
                endMs,
                title,
                metadata,
                outputAspectRatio,
                faceTrackingEnabled,
                subtitleSettings
        );
    }

    public String describeCurrentState() {
        String source = sourceValue.isEmpty()
                ? "Belum ada source"
                : sourceLabel + ": " + sourceValue;
        String metadataText = metadata == null
                ? "Metadata: belum tersedia"
                : "Metadata:\n" + metadata.describe();
        // Times are shown in seconds, so 1500 ms prints as 1.5s.
        return source
                + "\n"
                + metadataText
                + "\nClip: " + (startMs / 1000.0) + "s - " + (endMs / 1000.0) + "s"
                + "\nOutput ratio: " + outputAspectRatio
                + "\nIkuti wajah: " + (faceTrackingEnabled ? "Ya" : "Tidak")
                + "\nSubtitle burn: " + (subtitleSettings.isBurnEnabled() ? "Ya" : "Tidak")
                + "\nAudio: " + (audioSourceValue.isEmpty() ? "menyatu" : "terpisah");
    }

    /**
     * The checks run in a fixed order. With start 0 and end 0, the end-time error is thrown first.
     * With start -1000 and end 0, the end check passes, and the negative-start check then throws.
     */
    private void validate() {
        if (sourceValue.isEmpty()) {
            throw new IllegalStateException("Pilih video lokal atau masukkan link terlebih dahulu.");
        }
        if (endMs <= startMs) {
            throw new IllegalStateException("End time harus lebih besar dari start time.");
        }
        if (startMs < 0L) {
            throw new IllegalStateException("Start time tidak boleh negatif.");
        }
        // With a duration of 90000, an end of 95000 throws. This check is skipped when metadata is
        // null or its duration is not positive.
        if (metadata != null && metadata.getDurationMs() > 0L && endMs > metadata.getDurationMs()) {
            throw new IllegalStateException("End time tidak boleh melewati durasi video.");
        }
    }
}
