/*
 * Immutable record of one finished export: output file, duration, byte size and frame width and
 * height. describe renders these values as a readable multi-line summary.
 */
package com.quameza.android.media;

import java.io.File;
import java.util.Locale;

public final class ClipExportResult {
    private final File outputFile;
    private final long durationMs;
    private final long fileSizeBytes;
    private final int width;
    private final int height;

    public ClipExportResult(File outputFile, long durationMs, long fileSizeBytes, int width, int height) {
        this.outputFile = outputFile;
        this.durationMs = durationMs;
        this.fileSizeBytes = fileSizeBytes;
        this.width = width;
        this.height = height;
    }

    public File getOutputFile() {
        return outputFile;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public long getFileSizeBytes() {
        return fileSizeBytes;
    }

    /**
     * Duration is shown in seconds with two decimals, so 12500 ms prints as 12.50s. Locale.US
     * keeps a dot as the decimal separator whatever the device locale is.
     */
    public String describe() {
        return String.format(
                Locale.US,
                "Output: %s\nDurasi: %.2fs\nSize: %s\nResolusi: %dx%d",
                outputFile.getAbsolutePath(),
                durationMs / 1000.0,
                formatBytes(fileSizeBytes),
                width,
                height
        );
    }

    /**
     * Uses the largest unit that is reached, in steps of 1024. For example, 1536 gives 1.5 KB,
     * 1048575 still stays in KB and prints 1024.0 KB, and 1048576 gives 1.0 MB.
     */
    private String formatBytes(long sizeBytes) {
        if (sizeBytes >= 1024 * 1024) {
            return String.format(Locale.US, "%.1f MB", sizeBytes / (1024.0 * 1024.0));
        }
        if (sizeBytes >= 1024) {
            return String.format(Locale.US, "%.1f KB", sizeBytes / 1024.0);
        }
        return sizeBytes + " B";
    }
}
