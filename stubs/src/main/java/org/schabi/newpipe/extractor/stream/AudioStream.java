// Replacement for NewPipe Extractor (not served on Maven Central): only the members this app calls.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

public final class AudioStream {
    private final String content;
    private final MediaFormat format;
    private final int averageBitrate;

    public AudioStream(String content, MediaFormat format, int averageBitrate) {
        this.content = content;
        this.format = format;
        this.averageBitrate = averageBitrate;
    }

    public String getContent() {
        return content;
    }

    public MediaFormat getFormat() {
        return format;
    }

    public int getAverageBitrate() {
        return averageBitrate;
    }
}
