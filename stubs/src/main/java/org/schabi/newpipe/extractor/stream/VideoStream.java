// Replacement for NewPipe Extractor (not served on Maven Central): only the members this app calls.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

/**
 * Lacks the extractor's isVideoOnly flag; which StreamInfo list holds a stream is the only sign.
 */
public final class VideoStream {
    private final String content;
    private final MediaFormat format;
    private final int height;
    private final int fps;
    private final int bitrate;
    private final String resolution;

    public VideoStream(String content, MediaFormat format, int height, int fps, int bitrate, String resolution) {
        this.content = content;
        this.format = format;
        this.height = height;
        this.fps = fps;
        this.bitrate = bitrate;
        this.resolution = resolution;
    }

    public String getContent() {
        return content;
    }

    public MediaFormat getFormat() {
        return format;
    }

    public int getHeight() {
        return height;
    }

    public int getFps() {
        return fps;
    }

    public int getBitrate() {
        return bitrate;
    }

    public String getResolution() {
        return resolution;
    }
}
