/*
 * Holds the result of a finished download: the original URL plus a local URI and file for the
 * video, and optionally the same pair for a separate audio track. The shorter constructor leaves
 * both audio fields null.
 */
package com.quameza.android.source;

import android.net.Uri;

import java.io.File;

public final class DownloadedSource {
    private final String originalUrl;
    private final Uri localUri;
    private final File localFile;
    private final Uri audioLocalUri;
    private final File audioLocalFile;

    public DownloadedSource(String originalUrl, Uri localUri, File localFile) {
        this(originalUrl, localUri, localFile, null, null);
    }

    public DownloadedSource(String originalUrl, Uri localUri, File localFile, Uri audioLocalUri, File audioLocalFile) {
        this.originalUrl = originalUrl;
        this.localUri = localUri;
        this.localFile = localFile;
        this.audioLocalUri = audioLocalUri;
        this.audioLocalFile = audioLocalFile;
    }

    public String getOriginalUrl() {
        return originalUrl;
    }

    public Uri getLocalUri() {
        return localUri;
    }

    public File getLocalFile() {
        return localFile;
    }

    public Uri getAudioLocalUri() {
        return audioLocalUri;
    }

    public File getAudioLocalFile() {
        return audioLocalFile;
    }

    /**
     * All three conditions must hold, including that the audio file still exists on disk. A cached
     * audio file deleted after the download therefore reads as no separate audio.
     */
    public boolean hasSeparateAudio() {
        return audioLocalUri != null && audioLocalFile != null && audioLocalFile.exists();
    }
}
