/*
 * Holds probed video properties (duration in ms, width, height, rotation in degrees) and turns
 * them into an orientation label and a three-line summary.
 */
package com.quameza.android.model;

import java.util.Locale;

public final class VideoMetadata {
    private final long durationMs;
    private final int width;
    private final int height;
    private final int rotationDegrees;

    public VideoMetadata(long durationMs, int width, int height, int rotationDegrees) {
        this.durationMs = durationMs;
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }

    /**
     * Rotation of 90 or 270 is checked before the dimensions. Otherwise both sides must be
     * positive, and a square or unknown size gives "Unknown". For example, 1920x1080 at rotation 0
     * gives "Landscape", while the same size at 90 gives "Portrait/rotated 90 deg".
     */
    public String getOrientationLabel() {
        if (rotationDegrees == 90 || rotationDegrees == 270) {
            return "Portrait/rotated " + rotationDegrees + " deg";
        }
        if (width > 0 && height > 0 && height > width) {
            return "Portrait";
        }
        if (width > 0 && height > 0 && width > height) {
            return "Landscape";
        }

        return "Unknown";
    }

    public String describe() {
        return String.format(
                Locale.US,
                "Durasi: %.2fs\nResolusi: %dx%d\nOrientation: %s",
                durationMs / 1000.0,
                width,
                height,
                getOrientationLabel()
        );
    }
}
