/*
 * Holds the result of resolving a link: the original URL, the video download URL, an optional
 * separate audio URL, a display name used for file naming, and a quality label. The three-argument
 * constructor means no separate audio and an empty quality label.
 */
package com.quameza.android.source;

public final class ResolvedSource {
    private final String originalUrl;
    private final String downloadUrl;
    private final String audioDownloadUrl;
    private final String displayName;
    private final String qualityLabel;

    public ResolvedSource(String originalUrl, String downloadUrl, String displayName) {
        this(originalUrl, downloadUrl, null, displayName, "");
    }

    public ResolvedSource(String originalUrl, String downloadUrl, String audioDownloadUrl, String displayName, String qualityLabel) {
        this.originalUrl = originalUrl;
        this.downloadUrl = downloadUrl;
        this.audioDownloadUrl = audioDownloadUrl;
        this.displayName = displayName;
        this.qualityLabel = qualityLabel == null ? "" : qualityLabel.trim();
    }

    public String getOriginalUrl() {
        return originalUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getAudioDownloadUrl() {
        return audioDownloadUrl;
    }

    /**
     * Unlike the quality label, the audio URL is stored untrimmed, so a whitespace-only value
     * counts as absent here.
     */
    public boolean hasSeparateAudio() {
        return audioDownloadUrl != null && !audioDownloadUrl.trim().isEmpty();
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getQualityLabel() {
        return qualityLabel;
    }
}
