/*
 * Reads the duration, frame size and rotation of a video through Android's MediaMetadataRetriever
 * and packs them into a VideoMetadata. Each value passes through a lenient parser that turns a
 * missing or unreadable field into zero, so only a failure to open or query the source becomes an
 * exception.
 */
package com.quameza.android.source;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.quameza.android.model.VideoMetadata;

import java.io.IOException;

public final class VideoMetadataReader {
    /**
     * Runtime failures from opening or querying the source are rethrown as IllegalStateException
     * with the cause kept. The retriever is released in finally on both paths, and errors from
     * release are swallowed so they cannot replace the returned value or the original exception.
     */
    public VideoMetadata read(Context context, Uri videoUri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, videoUri);
            long durationMs = parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            int width = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int rotation = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            return new VideoMetadata(durationMs, width, height, rotation);
        } catch (RuntimeException exception) {
            throw new IllegalStateException("Metadata video tidak bisa dibaca dari file ini.", exception);
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }

    private long parseLong(String value) {
        // Null, empty or blank input yields 0 rather than an exception.
        if (value == null || value.trim().isEmpty()) {
            return 0L;
        }
        try {
            // The value is not trimmed before parsing, so " 5000" fails here and yields 0, the
            // same as "abc".
            return Long.parseLong(value);
        } catch (NumberFormatException exception) {
            return 0L;
        }
    }

    private int parseInt(String value) {
        if (value == null || value.trim().isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            return 0;
        }
    }
}
