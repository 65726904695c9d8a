// Stand-in for AndroidX Media3 (not served here): only the members ClipExporter calls; no video is
// decoded or encoded, see Transformer.
package androidx.media3.transformer;

import androidx.media3.common.MediaItem;

public final class EditedMediaItem {
    public final MediaItem mediaItem;
    public final boolean removeAudio;
    public final boolean removeVideo;
    public final Effects effects;

    private EditedMediaItem(MediaItem mediaItem, boolean removeAudio, boolean removeVideo, Effects effects) {
        this.mediaItem = mediaItem;
        this.removeAudio = removeAudio;
        this.removeVideo = removeVideo;
        this.effects = effects;
    }

    public Builder buildUpon() {
        return new Builder(mediaItem).setRemoveAudio(removeAudio).setRemoveVideo(removeVideo).setEffects(effects);
    }

    public static final class Builder {
        private final MediaItem mediaItem;
        private boolean removeAudio;
        private boolean removeVideo;
        private Effects effects = Effects.EMPTY;

        public Builder(MediaItem mediaItem) {
            this.mediaItem = mediaItem;
        }

        public Builder setRemoveAudio(boolean removeAudio) {
            this.removeAudio = removeAudio;
            return this;
        }

        public Builder setRemoveVideo(boolean removeVideo) {
            this.removeVideo = removeVideo;
            return this;
        }

        public Builder setEffects(Effects effects) {
            this.effects = effects;
            return this;
        }

        /**
         * In this stub build accepts an item with both audio and video removed, unlike Media3,
         * which rejects that pair.
         */
        public EditedMediaItem build() {
            return new EditedMediaItem(mediaItem, removeAudio, removeVideo, effects);
        }
    }
}
