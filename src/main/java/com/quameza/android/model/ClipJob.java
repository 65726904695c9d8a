/*
 * Describes one clip to cut from a source: the source label and value, an optional separate audio
 * source, the time range, a title, optional metadata, an output aspect ratio, a face-tracking flag
 * and subtitle settings. Every shorter constructor delegates to the last one, filling in no audio
 * source, "Original" ratio, face tracking off and SubtitleSettings.defaults() for whatever it
 * omits. The full constructor normalizes the optional text and settings, so the audio source,
 * ratio and subtitle getters never return null. describe() builds a multi-line summary and appends
 * subtitle, audio and metadata sections.
 */
package com.quameza.android.model;

import java.util.Locale;

public final class ClipJob {
    private final String sourceLabel;
    private final String sourceValue;
    private final String audioSourceValue;
    private final long startMs;
    private final long endMs;
    private final String title;
    private final VideoMetadata metadata;
    private final String outputAspectRatio;
    private final boolean faceTrackingEnabled;
    private final SubtitleSettings subtitleSettings;

    public ClipJob(String sourceLabel, String sourceValue, long startMs, long endMs, String title) {
        this(sourceLabel, sourceValue, null, startMs, endMs, title, null, "Original", false, SubtitleSettings.defaults());
    }

    public ClipJob(String sourceLabel, String sourceValue, long startMs, long endMs, String title, VideoMetadata metadata) {
        this(sourceLabel, sourceValue, null, startMs, endMs, title, metadata, "Original", false, SubtitleSettings.defaults());
    }

    public ClipJob(String sourceLabel, String sourceValue, long startMs, long endMs, String title, VideoMetadata metadata, String outputAspectRatio) {
        this(sourceLabel, sourceValue, null, startMs, endMs, title, metadata, outputAspectRatio, false, SubtitleSettings.defaults());
    }

    public ClipJob(String sourceLabel, String sourceValue, long startMs, long endMs, String title, VideoMetadata metadata, String outputAspectRatio, boolean faceTrackingEnabled) {
        this(sourceLabel, sourceValue, null, startMs, endMs, title, metadata, outputAspectRatio, faceTrackingEnabled, SubtitleSettings.defaults());
    }

    public ClipJob(String sourceLabel, String sourceValue, String audioSourceValue, long startMs, long endMs, String title, VideoMetadata metadata, String outputAspectRatio, boolean faceTrackingEnabled) {
        this(sourceLabel, sourceValue, audioSourceValue, startMs, endMs, title, metadata, outputAspectRatio, faceTrackingEnabled, SubtitleSettings.defaults());
    }

    /**
     * The source label, source value, title and metadata are stored exactly as passed and may be
     * null.
     */
    public ClipJob(String sourceLabel, String sourceValue, String audioSourceValue, long startMs, long endMs, String title, VideoMetadata metadata, String outputAspectRatio, boolean faceTrackingEnabled, SubtitleSettings subtitleSettings) {
        this.sourceLabel = sourceLabel;
        this.sourceValue = sourceValue;
        // Storing an empty string instead of null lets hasSeparateAudioSource() use isEmpty()
        // without a null check, and a blank value counts as no separate audio.
        this.audioSourceValue = audioSourceValue == null ? "" : audioSourceValue.trim();
        this.startMs = startMs;
        this.endMs = endMs;
        this.title = title;
        this.metadata = metadata;
        // A null or blank ratio falls back to "Original"; any other text is only trimmed and is
        // not checked against a list of known ratios.
        this.outputAspectRatio = outputAspectRatio == null || outputAspectRatio.trim().isEmpty() ? "Original" : outputAspectRatio.trim();
        this.faceTrackingEnabled = faceTrackingEnabled;
        // A null here gives the default settings, so describe() can call the subtitle getters
        // without a check.
        this.subtitleSettings = subtitleSettings == null ? SubtitleSettings.defaults() : subtitleSettings;
    }

    public String getSourceLabel() {
        return sourceLabel;
    }

    public String getSourceValue() {
        return sourceValue;
    }

    public String getAudioSourceValue() {
        return audioSourceValue;
    }

    public boolean hasSeparateAudioSource() {
        return !audioSourceValue.isEmpty();
    }

    public long getStartMs() {
        return startMs;
    }

    public long getEndMs() {
        return endMs;
    }

    public String getTitle() {
        return title;
    }

    public VideoMetadata getMetadata() {
        return metadata;
    }

    public String getOutputAspectRatio() {
        return outputAspectRatio;
    }

    public boolean isFaceTrackingEnabled() {
        return faceTrackingEnabled;
    }

    public SubtitleSettings getSubtitleSettings() {
        return subtitleSettings;
    }

    /**
     * No clamping is done: a start of 5000 and an end of 3000 give -2000.
     */
    public long getDurationMs() {
        return endMs - startMs;
    }

    /**
     * The first block always prints seven lines, with face tracking shown as "Ya" or "Tidak".
     * Subtitle lines follow, and an audio line is added only when a separate source is set.
     */
    public String describe() {
        String detail = String.format(
                Locale.US,
                "%s\nStart: %.2fs\nEnd: %.2fs\nDurasi: %.2fs\nJudul: %s\nOutput ratio: %s\nIkuti wajah: %s",
                sourceLabel,
                startMs / 1000.0,
                endMs / 1000.0,
                getDurationMs() / 1000.0,
                title,
                outputAspectRatio,
                faceTrackingEnabled ? "Ya" : "Tidak"
        );
        SubtitleSettings subtitle = getSubtitleSettings();
        detail += String.format(
                Locale.US,
                "\nSubtitle burn: %s\nSubtitle font: %s\nSubtitle style: %s\nSubtitle warna: %s / %s",
                subtitle.isBurnEnabled() ? "Ya" : "Tidak",
                subtitle.getFont(),
                subtitle.getStyle(),
                subtitle.getBaseColor(),
                subtitle.getHighlightColor()
        );
        if (hasSeparateAudioSource()) {
            detail += "\nAudio source: terpisah";
        }
        // Without metadata the summary ends here. Otherwise a blank line, a heading and the
        // metadata's own describe() text are appended.
        if (metadata == null) {
            return detail;
        }

        return detail + "\n\nMetadata source:\n" + metadata.describe();
    }
}
