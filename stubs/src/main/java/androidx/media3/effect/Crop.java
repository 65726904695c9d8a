// Stand-in for AndroidX Media3 (not served here): only the members ClipExporter calls; no video is
// decoded or encoded, see Transformer.
package androidx.media3.effect;

import androidx.media3.common.Effect;

import java.util.Locale;

/**
 * A crop in normalised coordinates, -1..1 on each axis.
 */
public final class Crop implements Effect {
    public final float left;
    public final float right;
    public final float bottom;
    public final float top;

    public Crop(float left, float right, float bottom, float top) {
        this.left = left;
        this.right = right;
        this.bottom = bottom;
        this.top = top;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "Crop(%.4f, %.4f, %.4f, %.4f)", left, right, bottom, top);
    }
}
