/*
 * Resolves a pasted YouTube URL into a download URL for a video stream and, when needed, a
 * separate audio stream, using the NewPipe extractor. resolve trims and checks the input,
 * initializes the extractor through a static flag, and fetches StreamInfo. It then picks streams
 * by score in this order: an MP4 video-only stream plus M4A audio when that pair beats the best
 * MP4 muxed stream, then a muxed stream, then any video-only stream plus any audio. The chosen
 * video's format gives the file extension appended to a sanitized title, and describeVideo and
 * describeAudio build the summary label.
 */
package com.quameza.android.source;

import java.util.List;
import java.util.Locale;

import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.VideoStream;

public final class YouTubeLinkResolver implements LinkResolver {
    /**
     * Static and set only after NewPipe.init returns, so later calls on any instance skip
     * initialization.
     */
    private static boolean initialized;

    @Override
    public ResolvedSource resolve(String rawUrl) {
        String url = rawUrl == null ? "" : rawUrl.trim();
        if (url.isEmpty()) {
            throw new IllegalArgumentException("Tempel link YouTube terlebih dahulu.");
        }
        initializeExtractor();
        // Every exception inside this block is caught and rewrapped with the resolver prefix added
        // to its message, including the "no stream" IllegalStateException thrown below.
        try {
            StreamInfo info = StreamInfo.getInfo(url);
            VideoStream bestMp4Video = chooseMp4VideoStream(info.getVideoStreams());
            VideoStream bestMp4VideoOnly = chooseMp4VideoStream(info.getVideoOnlyStreams());
            AudioStream bestM4aAudio = chooseM4aAudioStream(info.getAudioStreams());
            // The adaptive pair wins only when both an MP4 video-only stream and an M4A audio
            // stream exist and the video is taller than the best MP4 muxed stream, or equally tall
            // with higher fps. When there is no MP4 muxed stream, any such pair wins.
            if (shouldUseAdaptive(bestMp4VideoOnly, bestM4aAudio, bestMp4Video)) {
                String title = sanitizeFileName(info.getName()) + videoSuffix(bestMp4VideoOnly);
                return new ResolvedSource(
                    url,
                    bestMp4VideoOnly.getContent(),
                    bestM4aAudio.getContent(),
                    title,
                    "Video terbaik: " + describeVideo(bestMp4VideoOnly) + " + audio " + describeAudio(bestM4aAudio)
                );
            }
            // Falls back to the highest-scoring muxed stream in any format when no MP4 muxed
            // stream exists.
            VideoStream bestVideo = bestMp4Video == null ? chooseVideoStream(info.getVideoStreams()) : bestMp4Video;
            if (bestVideo == null) {
                // Last resort when no muxed stream exists at all: a video-only stream and an audio
                // stream in any format are paired, and both must exist.
                VideoStream bestVideoOnly = chooseVideoStream(info.getVideoOnlyStreams());
                AudioStream bestAudio = chooseAudioStream(info.getAudioStreams());
                if (bestVideoOnly == null || bestAudio == null) {
                    throw new IllegalStateException("Tidak ada stream video yang bisa didownload dari link ini.");
                }
                String title = sanitizeFileName(info.getName()) + videoSuffix(bestVideoOnly);
                return new ResolvedSource(
                    url,
                    bestVideoOnly.getContent(),
                    bestAudio.getContent(),
                    title,
                    "Video terbaik: " + describeVideo(bestVideoOnly) + " + audio " + describeAudio(bestAudio)
                );
            }
            String title = sanitizeFileName(info.getName()) + videoSuffix(bestVideo);
            // A muxed stream already carries its audio, so the audio URL is null.
            return new ResolvedSource(
                url,
                bestVideo.getContent(),
                null,
                title,
                "Video terbaik: " + describeVideo(bestVideo)
            );
        } catch (Exception exception) {
            throw new IllegalStateException("Resolver YouTube gagal: " + exception.getMessage(), exception);
        }
    }

    private synchronized void initializeExtractor() {
        if (initialized) {
            return;
        }
        NewPipe.init(new NewPipeHttpDownloader(), Localization.fromLocale(Locale.US), new ContentCountry("US"));
        initialized = true;
    }

    private VideoStream chooseVideoStream(List<VideoStream> streams) {
        VideoStream best = null;
        if (streams == null || streams.isEmpty()) {
            return null;
        }
        for (VideoStream stream : streams) {
            // The strict greater-than keeps the earliest stream when scores are equal.
            if (best == null || videoScore(stream) > videoScore(best)) {
                best = stream;
            }
        }
        return best;
    }

    private VideoStream chooseMp4VideoStream(List<VideoStream> streams) {
        VideoStream best = null;
        if (streams == null || streams.isEmpty()) {
            return null;
        }
        for (VideoStream stream : streams) {
            // Filtering to MPEG_4 gives every candidate the same MP4 bonus in videoScore, so only
            // height, fps and bitrate decide here.
            if (stream.getFormat() == MediaFormat.MPEG_4 && (best == null || videoScore(stream) > videoScore(best))) {
                best = stream;
            }
        }
        return best;
    }

    private AudioStream chooseAudioStream(List<AudioStream> streams) {
        AudioStream best = null;
        if (streams == null || streams.isEmpty()) {
            return null;
        }
        for (AudioStream stream : streams) {
            if (best == null || audioScore(stream) > audioScore(best)) {
                best = stream;
            }
        }
        return best;
    }

    private AudioStream chooseM4aAudioStream(List<AudioStream> streams) {
        AudioStream best = null;
        if (streams == null || streams.isEmpty()) {
            return null;
        }
        for (AudioStream stream : streams) {
            if (stream.getFormat() == MediaFormat.M4A && (best == null || audioScore(stream) > audioScore(best))) {
                best = stream;
            }
        }
        return best;
    }

    private boolean shouldUseAdaptive(
        VideoStream videoOnly,
        AudioStream audio,
        VideoStream muxedFallback
    ) {
        if (videoOnly == null || audio == null) {
            return false;
        }
        if (muxedFallback == null) {
            return true;
        }
        // Example: video-only 1080p at 30 fps against muxed 720p at 30 fps gives true. Both at
        // 720p with 60 against 30 fps gives true. Both 720p at 30 fps gives false, so the muxed
        // stream is used.
        return videoOnly.getHeight() > muxedFallback.getHeight()
            || (videoOnly.getHeight() == muxedFallback.getHeight() && videoOnly.getFps() > muxedFallback.getFps());
    }

    private long videoScore(VideoStream stream) {
        // Height is weighted by 1,000,000, fps by 10,000, then the bitrate is added, with
        // negatives clamped to 0. Example: 720p, 30 fps, bitrate 0 in MP4 gives 720,000,000 +
        // 300,000 + 1,000 = 720,301,000.
        long score = Math.max(0, stream.getHeight()) * 1_000_000L
            + Math.max(0, stream.getFps()) * 10_000L
            + Math.max(0, stream.getBitrate());
        if (stream.getFormat() == MediaFormat.MPEG_4) {
            score += 1_000L;
        }
        return score;
    }

    private long audioScore(AudioStream stream) {
        // The M4A bonus of 10,000 outranks any bitrate below that. For example, M4A at 128 scores
        // 10,128, while another format at 160 scores 160.
        long score = Math.max(0, stream.getAverageBitrate());
        if (stream.getFormat() == MediaFormat.M4A) {
            score += 10_000L;
        }
        return score;
    }

    private String videoSuffix(VideoStream stream) {
        // Defaults to ".mp4" when the stream, its format or the format's suffix is missing.
        if (stream == null || stream.getFormat() == null || stream.getFormat().getSuffix() == null) {
            return ".mp4";
        }
        return "." + stream.getFormat().getSuffix();
    }

    private String describeVideo(VideoStream stream) {
        if (stream == null) {
            return "-";
        }
        String resolution = stream.getResolution();
        if (resolution == null || resolution.trim().isEmpty()) {
            // Without a resolution label, the height is used: height 720 at 30 fps gives "720p
            // 30fps".
            resolution = stream.getHeight() + "p";
        }
        return resolution + " " + stream.getFps() + "fps";
    }

    private String describeAudio(AudioStream stream) {
        if (stream == null) {
            return "-";
        }
        int bitrate = stream.getAverageBitrate();
        // A bitrate of zero or less shows the fixed word instead of a number.
        if (bitrate > 0) {
            return bitrate + "kbps";
        }
        return "terbaik";
    }

    private String sanitizeFileName(String value) {
        String text = value == null ? "" : value.trim();
        // Every character outside ASCII letters, digits, dot, underscore and hyphen becomes "_",
        // so "My Clip: 1" gives "My_Clip__1". Non-ASCII letters are replaced as well.
        text = text.replaceAll("[^A-Za-z0-9._-]", "_");
        // Only a null or blank title reaches the "youtube-video" fallback; a title made only of
        // symbols yields underscores instead.
        return text.isEmpty() ? "youtube-video" : text;
    }
}
