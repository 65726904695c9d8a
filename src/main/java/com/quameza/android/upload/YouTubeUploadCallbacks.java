/*
 * Receives upload progress, the finished video id, or an error message.
 */
package com.quameza.android.upload;

public interface YouTubeUploadCallbacks {
    void onProgress(long uploadedBytes, long totalBytes);

    void onCompleted(String videoId);

    void onError(String message);
}
