/*
 * Receives progress, completion, error and cancellation events from one clip export.
 */
package com.quameza.android.media;

public interface ClipExportCallbacks {
    void onProgress(int progress);

    void onCompleted(ClipExportResult result);

    void onError(String message);

    void onCanceled();
}
