/*
 * Implements the NewPipe extractor's Downloader on top of HttpURLConnection. Each Request becomes
 * one blocking connection with fixed timeouts and redirect following. The request's headers and
 * optional body are sent, and the whole response body is read into a UTF-8 string. The status,
 * message, headers, body and final URL are returned in a Response, after which the connection is
 * disconnected.
 */
package com.quameza.android.source;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

public final class NewPipeHttpDownloader extends Downloader {
    /**
     * Both timeouts are in milliseconds: 20 s to connect and 30 s between reads.
     */
    private static final int CONNECT_TIMEOUT_MS = 20000;
    private static final int READ_TIMEOUT_MS = 30000;

    @Override
    public Response execute(Request request) throws IOException, ReCaptchaException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url()).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestMethod(request.httpMethod());
        applyHeaders(connection, request.headers());

        byte[] payload = request.dataToSend();
        // A body is written only when it is non-empty. Fixed-length streaming sends a
        // Content-Length header and streams the payload without HttpURLConnection buffering it.
        if (payload != null && payload.length > 0) {
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(payload);
            }
        }

        // For error statuses getResponseCode() returns the code instead of throwing, so 4xx and
        // 5xx bodies still reach the Response.
        int responseCode = connection.getResponseCode();
        String responseBody = readBody(connection, responseCode);
        // The URL is read after the response, so it reflects any redirects that were followed.
        String latestUrl = connection.getURL().toString();

        Response response = new Response(
                responseCode,
                connection.getResponseMessage(),
                connection.getHeaderFields(),
                responseBody,
                latestUrl
        );

        connection.disconnect();
        return response;
    }

    /**
     * A null header key is skipped and a null value list is treated as empty. Each value is added
     * separately, so a header with several values is sent with all of them.
     */
    private void applyHeaders(HttpURLConnection connection, Map<String, List<String>> headers) {
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 QuameZaAndroid/0.7");
        if (headers == null) {
            return;
        }

        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            String key = entry.getKey();
            if (key == null) {
                continue;
            }

            List<String> values = entry.getValue() == null ? new ArrayList<>() : entry.getValue();
            for (String value : values) {
                connection.addRequestProperty(key, value);
            }
        }
    }

    /**
     * Codes of 400 and above read getErrorStream(), which can be null when there is no body; that
     * case yields an empty string.
     */
    private String readBody(HttpURLConnection connection, int responseCode) throws IOException {
        InputStream inputStream = responseCode >= 400
                ? connection.getErrorStream()
                : connection.getInputStream();

        if (inputStream == null) {
            return "";
        }

        try (InputStream stream = inputStream; ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[32768];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            return outputStream.toString(StandardCharsets.UTF_8.name());
        }
    }
}
