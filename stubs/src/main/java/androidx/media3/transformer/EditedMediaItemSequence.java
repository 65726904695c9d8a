// Stand-in for AndroidX Media3 (not served here): only the members ClipExporter calls; no video is
// decoded or encoded, see Transformer.
package androidx.media3.transformer;

import java.util.List;

public final class EditedMediaItemSequence {
    public final List<EditedMediaItem> editedMediaItems;

    private EditedMediaItemSequence(List<EditedMediaItem> editedMediaItems) {
        this.editedMediaItems = editedMediaItems;
    }

    public static EditedMediaItemSequence withVideoFrom(List<EditedMediaItem> editedMediaItems) {
        return new EditedMediaItemSequence(editedMediaItems);
    }

    public static EditedMediaItemSequence withAudioFrom(List<EditedMediaItem> editedMediaItems) {
        return new EditedMediaItemSequence(editedMediaItems);
    }
}
