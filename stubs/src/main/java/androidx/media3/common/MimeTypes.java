// Stand-in for AndroidX Media3 (not served here): only the members ClipExporter calls; no video is
// decoded or encoded, see Transformer.
package androidx.media3.common;

public final class MimeTypes {
    public static final String VIDEO_H264 = "video/avc";
    public static final String AUDIO_AAC = "audio/mp4a-latm";

    private MimeTypes() {
    }
}
