// Stand-in for AndroidX Media3 (not served here): only the members ClipExporter calls; no video is
// decoded or encoded, see Transformer.
package androidx.media3.effect;

import androidx.media3.common.Effect;

/**
 * The output frame size.
 */
public final class Presentation implements Effect {
    public static final int LAYOUT_SCALE_TO_FIT_WITH_CROP = 1;

    public final int width;
    public final int height;
    public final int layout;

    private Presentation(int width, int height, int layout) {
        this.width = width;
        this.height = height;
        this.layout = layout;
    }

    public static Presentation createForWidthAndHeight(int width, int height, int layout) {
        return new Presentation(width, height, layout);
    }

    @Override
    public String toString() {
        return "Presentation(" + width + "x" + height + ")";
    }
}
