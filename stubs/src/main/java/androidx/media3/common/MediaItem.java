// Stand-in for AndroidX Media3 (not served here): only the members ClipExporter calls; no video is
// decoded or encoded, see Transformer.
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    /**
     * clipEndPositionMs when the clip runs to the end of the source.
     */
    public static final long END_OF_SOURCE = Long.MIN_VALUE;

    public final Uri uri;
    public final long clipStartPositionMs;
    public final long clipEndPositionMs;

    private MediaItem(Uri uri, long clipStartPositionMs, long clipEndPositionMs) {
        this.uri = uri;
        this.clipStartPositionMs = clipStartPositionMs;
        this.clipEndPositionMs = clipEndPositionMs;
    }

    public static final class Builder {
        private Uri uri;
        private long clipStartPositionMs;
        private long clipEndPositionMs = END_OF_SOURCE;

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setClipStartPositionMs(long startPositionMs) {
            this.clipStartPositionMs = startPositionMs;
            return this;
        }

        public Builder setClipEndPositionMs(long endPositionMs) {
            this.clipEndPositionMs = endPositionMs;
            return this;
        }

        public MediaItem build() {
            return new MediaItem(uri, clipStartPositionMs, clipEndPositionMs);
        }
    }
}
