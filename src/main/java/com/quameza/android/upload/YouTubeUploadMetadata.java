/*
 * Immutable upload details. Its constructor trims each value and replaces null or blank input with
 * a default: a fixed title, an empty description, or private visibility.
 */
package com.quameza.android.upload;

public final class YouTubeUploadMetadata {
    private final String title;
    private final String description;
    private final String privacyStatus;

    public YouTubeUploadMetadata(String title, String description, String privacyStatus) {
        this.title = clean(title, "Auto Clipper Pro clip");
        this.description = clean(description, "");
        this.privacyStatus = clean(privacyStatus, "private");
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrivacyStatus() {
        return privacyStatus;
    }

    private String clean(String value, String fallback) {
        // Null becomes empty before trimming, so both "   " and null give the fallback.
        String cleaned = value == null ? "" : value.trim();
        return cleaned.isEmpty() ? fallback : cleaned;
    }
}
