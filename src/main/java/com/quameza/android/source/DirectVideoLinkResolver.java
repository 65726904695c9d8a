/*
 * Turns a pasted link into a ResolvedSource. Empty input and non-HTTP(S) schemes are rejected with
 * IllegalArgumentException, and YouTube hosts are handed to YouTubeLinkResolver. Any other host
 * gets the trimmed link as both original and download URL, with a file-like display name.
 */
package com.quameza.android.source;

import android.net.Uri;

import java.util.Locale;

public final class DirectVideoLinkResolver implements LinkResolver {
    private final YouTubeLinkResolver youTubeLinkResolver = new YouTubeLinkResolver();

    @Override
    public ResolvedSource resolve(String input) {
        String trimmed = input == null ? "" : input.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("Tempel link video terlebih dahulu.");
        }

        Uri uri = Uri.parse(trimmed);
        String scheme = uri.getScheme();
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
            throw new IllegalArgumentException("Link harus diawali http:// atau https://.");
        }

        String host = uri.getHost();
        String normalizedHost = host == null ? "" : host.toLowerCase(Locale.US);
        if (normalizedHost.contains("youtube.com") || normalizedHost.contains("youtu.be")) {
            return youTubeLinkResolver.resolve(trimmed);
        }

        return new ResolvedSource(trimmed, trimmed, buildDisplayName(uri));
    }

    /**
     * The name comes from the last path segment first, then from the host plus ".mp4", then falls
     * back to "source-video.mp4". For example, a last segment "my clip.mp4" becomes "my_clip.mp4".
     */
    private String buildDisplayName(Uri uri) {
        String lastSegment = uri.getLastPathSegment();
        if (lastSegment != null && !lastSegment.trim().isEmpty()) {
            return sanitizeFileName(lastSegment);
        }

        String host = uri.getHost();
        if (host != null && !host.trim().isEmpty()) {
            return sanitizeFileName(host) + ".mp4";
        }

        return "source-video.mp4";
    }

    private String sanitizeFileName(String value) {
        // Every character other than a letter, digit, dot, underscore or hyphen becomes "_", so
        // the result can be used as a cache file name.
        String sanitized = value.replaceAll("[^A-Za-z0-9._-]", "_");
        return sanitized.isEmpty() ? "source-video.mp4" : sanitized;
    }
}
