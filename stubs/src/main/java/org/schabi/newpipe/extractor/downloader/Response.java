// Replacement for NewPipe Extractor (not served on Maven Central): only the members this app calls.
package org.schabi.newpipe.extractor.downloader;

import java.util.List;
import java.util.Map;

public final class Response {
    private final int responseCode;
    private final String responseMessage;
    private final Map<String, List<String>> responseHeaders;
    private final String responseBody;
    private final String latestUrl;

    /**
     * Message, headers and latest URL are stored but have no getters here, unlike the extractor's
     * Response.
     */
    public Response(int responseCode, String responseMessage, Map<String, List<String>> responseHeaders,
                    String responseBody, String latestUrl) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.responseHeaders = responseHeaders;
        this.responseBody = responseBody;
        this.latestUrl = latestUrl;
    }

    public int responseCode() {
        return responseCode;
    }

    public String responseBody() {
        return responseBody;
    }
}
