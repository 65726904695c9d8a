// Stand-in for AndroidX Media3 (not served here): only the members ClipExporter calls; no video is
// decoded or encoded, see Transformer.
package androidx.media3.transformer;

public final class ProgressHolder {
    /**
     * Percentage, 0..100.
     */
    public int progress;
}
