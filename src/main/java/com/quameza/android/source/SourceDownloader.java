/*
 * Downloads a ResolvedSource into the app cache folder "source-downloads", first the video and
 * then the audio track when there is one. Both downloads report progress through the same
 * listener. Any IOException deletes the files this call created and is rethrown as
 * IllegalStateException. Each file name gets a millisecond timestamp and a kind tag, so repeated
 * downloads of one source get separate files. The work blocks the calling thread, and interrupting
 * that thread cancels it.
 */
package com.quameza.android.source;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public final class SourceDownloader {
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    public DownloadedSource download(Context context, ResolvedSource source, DownloadProgressListener progressListener) {
        File videoFile = null;
        File audioFile = null;

        try {
            File cacheDir = new File(context.getCacheDir(), "source-downloads");
            // exists() is checked first because mkdirs() returns false when the folder is already
            // there.
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                throw new IOException("Folder cache download tidak bisa dibuat.");
            }

            // Each file is named before its download starts, so a partial or empty file is also
            // removed by the cleanup below.
            videoFile = new File(cacheDir, buildOutputName(source, "video", ".mp4"));
            downloadUrlToFile(source.getDownloadUrl(), videoFile, progressListener);

            if (source.hasSeparateAudio()) {
                audioFile = new File(cacheDir, buildOutputName(source, "audio", ".m4a"));
                // Audio progress restarts from zero on the same listener, because downloadedBytes
                // is local to each downloadUrlToFile call.
                downloadUrlToFile(source.getAudioDownloadUrl(), audioFile, progressListener);
            }

            return new DownloadedSource(
                    source.getOriginalUrl(),
                    Uri.fromFile(videoFile),
                    videoFile,
                    audioFile == null ? null : Uri.fromFile(audioFile),
                    audioFile
            );
        } catch (IOException error) {
            // When the audio download fails, this also removes the already finished video file.
            if (videoFile != null && videoFile.exists()) {
                videoFile.delete();
            }
            if (audioFile != null && audioFile.exists()) {
                audioFile.delete();
            }
            // The IOException is wrapped in an unchecked exception, so callers do not need to
            // declare IOException, and the message keeps the cause's text.
            throw new IllegalStateException("Download gagal: " + error.getMessage(), error);
        }
    }

    private File downloadUrlToFile(String urlValue, File outputFile, DownloadProgressListener progressListener) throws IOException {
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(urlValue).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", "QuameZaAndroid/0.1");

            int responseCode = connection.getResponseCode();
            // Redirects are already followed at this point, so only the final status is checked.
            // Anything outside 2xx aborts before the output file is opened.
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("Server mengembalikan HTTP " + responseCode + ".");
            }

            // getContentLengthLong() returns -1 when the length is unknown; clamping it to 0
            // reports an unknown total to the listener.
            long totalBytes = Math.max(0L, connection.getContentLengthLong());
            long downloadedBytes = 0L;

            try (BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
                 FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    // Interruption is only checked between chunks, so a cancel takes effect after
                    // the next read returns, which can take up to the read timeout.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new IOException("Download dibatalkan.");
                    }

                    outputStream.write(buffer, 0, read);
                    downloadedBytes += read;

                    if (progressListener != null) {
                        progressListener.onProgress(downloadedBytes, totalBytes);
                    }
                }
            }

            // A 2xx response with an empty body counts as a failure; download() then deletes the
            // empty file.
            if (downloadedBytes == 0) {
                throw new IOException("Download selesai tanpa data.");
            }

            return outputFile;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * For example, a display name "clip.webm" gives "<millis>-video-clip.webm" for the video. For
     * audio, ".webm" is replaced to give "<millis>-audio-clip.m4a". A name such as "movie" with no
     * known extension gets the kind's extension appended.
     */
    private String buildOutputName(ResolvedSource source, String kind, String extension) {
        String displayName = source.getDisplayName() == null ? "" : source.getDisplayName().trim();
        if (displayName.isEmpty()) {
            displayName = "source-video" + extension;
        }

        if ("audio".equals(kind)) {
            displayName = stripKnownExtension(displayName) + extension;
        }

        String lower = displayName.toLowerCase(Locale.US);
        if (!lower.endsWith(".mp4")
                && !lower.endsWith(".mov")
                && !lower.endsWith(".m4v")
                && !lower.endsWith(".webm")
                && !lower.endsWith(".m4a")
                && !lower.endsWith(".opus")) {
            displayName += extension;
        }

        return System.currentTimeMillis() + "-" + kind + "-" + displayName;
    }

    /**
     * The suffix test ignores case but keeps the original case of the rest, so "Clip.MP4" becomes
     * "Clip"; only the first matching extension is removed.
     */
    private String stripKnownExtension(String value) {
        String lower = value.toLowerCase(Locale.US);
        String[] knownExtensions = new String[]{".mp4", ".mov", ".m4v", ".webm", ".m4a", ".opus"};
        for (String extension : knownExtensions) {
            if (lower.endsWith(extension)) {
                return value.substring(0, value.length() - extension.length());
            }
        }
        return value;
    }
}
