// Stand-in for AndroidX Media3 (not served here): only the members ClipExporter calls; no video is
// decoded or encoded, see Transformer.
package androidx.media3.transformer;

public final class ExportException extends Exception {
    private final String errorCodeName;

    ExportException(String message, Throwable cause, String errorCodeName) {
        super(message, cause);
        this.errorCodeName = errorCodeName;
    }

    public String getErrorCodeName() {
        return errorCodeName;
    }
}
