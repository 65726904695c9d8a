/*
 * Receives running byte counts during a download; SourceDownloader passes a totalBytes of 0 when
 * the length is unknown.
 */
package com.quameza.android.source;

public interface DownloadProgressListener {
    void onProgress(long downloadedBytes, long totalBytes);
}
