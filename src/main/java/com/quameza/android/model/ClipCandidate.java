/*
 * Holds one suggested clip: a title, a start and end time in milliseconds and a reason, which
 * describe() renders as three lines of text.
 */
package com.quameza.android.model;

import java.util.Locale;

public final class ClipCandidate {
    private final String title;
    private final long startMs;
    private final long endMs;
    private final String reason;

    public ClipCandidate(String title, long startMs, long endMs, String reason) {
        // A null or blank title becomes "Suggested clip"; any other title only has surrounding
        // whitespace trimmed.
        this.title = title == null || title.trim().isEmpty() ? "Suggested clip" : title.trim();
        this.startMs = startMs;
        this.endMs = endMs;
        this.reason = reason == null ? "" : reason.trim();
    }

    public String getTitle() {
        return title;
    }

    public long getStartMs() {
        return startMs;
    }

    public long getEndMs() {
        return endMs;
    }

    public String getReason() {
        return reason;
    }

    /**
     * Times are printed as seconds with two decimals under Locale.US, so a start of 1500 ms prints
     * as "1.50s" with a dot on every device.
     */
    public String describe() {
        return String.format(
                Locale.US,
                "%s\n%.2fs - %.2fs\n%s",
                title,
                startMs / 1000.0,
                endMs / 1000.0,
                reason
        );
    }
}
