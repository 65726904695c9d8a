/*
 * Fetches the subtitle text for a YouTube URL. fetchSubtitle initializes the NewPipe extractor
 * through its own static flag, loads StreamInfo, and picks one text-format subtitle track by
 * language preference. It downloads that track over HTTP and returns the text with the URL, the
 * video title and a language label. Every failure, including no usable track or an empty body,
 * surfaces as an IllegalStateException with a common message prefix.
 */
package com.quameza.android.source;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.SubtitlesStream;

public final class YouTubeSubtitleService {
    /**
     * This flag is separate from the one in YouTubeLinkResolver, so this class runs its own
     * NewPipe.init on first use.
     */
    private static boolean initialized;

    public SubtitleResult fetchSubtitle(String rawUrl) {
        String url = rawUrl == null ? "" : rawUrl.trim();
        if (url.isEmpty()) {
            throw new IllegalArgumentException("Tempel link YouTube terlebih dahulu.");
        }
        initializeExtractor();
        try {
            StreamInfo info = StreamInfo.getInfo(url);
            SubtitlesStream subtitle = chooseSubtitle(info.getSubtitles());
            if (subtitle == null) {
                throw new IllegalStateException("Subtitle YouTube tidak ditemukan untuk video ini.");
            }
            String text = downloadText(subtitle.getContent());
            // A body of only whitespace counts as empty and is rejected.
            if (text.trim().isEmpty()) {
                throw new IllegalStateException("Subtitle ditemukan, tapi isinya kosong.");
            }
            // The language label joins the track's display name and tag with " / ".
            return new SubtitleResult(
                url,
                info.getName(),
                subtitle.getDisplayLanguageName() + " / " + subtitle.getLanguageTag(),
                text
            );
        } catch (Exception exception) {
            throw new IllegalStateException("Gagal mengambil subtitle: " + exception.getMessage(), exception);
        }
    }

    private synchronized void initializeExtractor() {
        if (initialized) {
            return;
        }
        NewPipe.init(new NewPipeHttpDownloader(), Localization.fromLocale(Locale.US), new ContentCountry("US"));
        initialized = true;
    }

    private SubtitlesStream chooseSubtitle(List<SubtitlesStream> subtitles) {
        // Preference order: the first text track tagged "id" or "id-…" in any case, else the first
        // text track whose tag starts with "en", else the first text track in list order. Returns
        // null when no text track exists.
        SubtitlesStream best = null;
        if (subtitles == null || subtitles.isEmpty()) {
            return null;
        }
        for (SubtitlesStream stream : subtitles) {
            if (!isTextSubtitle(stream)) {
                continue;
            }
            // The first text track seen in this pass is kept as the final fallback.
            if (best == null) {
                best = stream;
            }
            String language = stream.getLanguageTag();
            if (language != null && (language.equalsIgnoreCase("id") || language.toLowerCase(Locale.US).startsWith("id-"))) {
                return stream;
            }
        }
        for (SubtitlesStream stream : subtitles) {
            if (!isTextSubtitle(stream)) {
                continue;
            }
            String language = stream.getLanguageTag();
            // The tag is lowercased before the check, so "en", "en-US" and "EN-GB" all match.
            if (language != null && language.toLowerCase(Locale.US).startsWith("en")) {
                return stream;
            }
        }
        return best;
    }

    private boolean isTextSubtitle(SubtitlesStream stream) {
        MediaFormat format = stream.getFormat();
        // Only these formats count as text; tracks in any other format are never chosen.
        return format == MediaFormat.VTT
            || format == MediaFormat.SRT
            || format == MediaFormat.TTML
            || format == MediaFormat.TRANSCRIPT1
            || format == MediaFormat.TRANSCRIPT2
            || format == MediaFormat.TRANSCRIPT3;
    }

    private String downloadText(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connecting is limited to 20 s and each read to 30 s; exceeding either throws, and
        // fetchSubtitle wraps that exception.
        connection.setConnectTimeout(20_000);
        connection.setReadTimeout(30_000);
        connection.setRequestProperty("User-Agent", "QuameZaAndroid/0.7");
        try {
            int responseCode = connection.getResponseCode();
            // Any status outside 200–299 throws before the body is read.
            if (responseCode < HttpURLConnection.HTTP_OK || responseCode >= 300) {
                throw new IOException("HTTP " + responseCode);
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                // The whole body is buffered in memory in 16 KiB reads and decoded as UTF-8.
                byte[] buffer = new byte[16_384];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                return output.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            // Disconnect runs after success or failure, after the stream above has been closed.
            connection.disconnect();
        }
    }
}
