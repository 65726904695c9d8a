/*
 * Uploads an MP4 to the YouTube Data API in two blocking HTTP steps. First, createUploadSession
 * POSTs the JSON title, description and privacy, declares the file's type and size in headers, and
 * takes the session URL from the Location header. Then uploadFile PUTs the whole file to that URL
 * in one request and reads the new video's id from the JSON reply. upload checks its inputs first,
 * and IO and JSON errors become onError messages instead of being thrown. Each call blocks until
 * the network work ends.
 */
package com.quameza.android.upload;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class YouTubeUploader {
    /**
     * Resumable upload endpoint; part=snippet,status tells the server which JSON sections the
     * metadata body carries.
     */
    private static final String UPLOAD_URL = "https://www.googleapis.com/upload/youtube/v3/videos?uploadType=resumable&part=snippet,status";
    /**
     * Connect and read timeouts in milliseconds (20 s and 60 s), shared by both requests.
     */
    private static final int CONNECT_TIMEOUT_MS = 20000;
    private static final int READ_TIMEOUT_MS = 60000;

    public void upload(String accessToken, File file, YouTubeUploadMetadata metadata, YouTubeUploadCallbacks callbacks) {
        // A missing token or missing file is reported via onError, and no request is made.
        if (accessToken == null || accessToken.trim().isEmpty()) {
            callbacks.onError("YouTube OAuth token belum tersedia. Tekan Connect YouTube dulu.");
            return;
        }

        if (file == null || !file.exists()) {
            callbacks.onError("File MP4 hasil export tidak ditemukan.");
            return;
        }

        try {
            // The session must be created first, because its URL is the only target of the file
            // PUT.
            String sessionUrl = createUploadSession(accessToken, file, metadata);
            String videoId = uploadFile(accessToken, sessionUrl, file, callbacks);
            // The id may be empty if the reply had no id field.
            callbacks.onCompleted(videoId);
        } catch (IOException | JSONException error) {
            callbacks.onError("Upload YouTube gagal: " + error.getMessage());
        }
    }

    private String createUploadSession(String accessToken, File file, YouTubeUploadMetadata metadata) throws IOException, JSONException {
        // The youtube.upload.url system property can replace the endpoint; otherwise UPLOAD_URL is
        // used.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("youtube.upload.url", UPLOAD_URL)).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        // These headers announce the media that the second request will send; the length is the
        // file size at this moment.
        connection.setRequestProperty("X-Upload-Content-Type", "video/mp4");
        connection.setRequestProperty("X-Upload-Content-Length", String.valueOf(file.length()));

        byte[] body = buildMetadataBody(metadata).getBytes(StandardCharsets.UTF_8);
        // Fixed-length streaming sends the body without buffering it, and exactly body.length
        // bytes must then be written.
        connection.setFixedLengthStreamingMode(body.length);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(body);
        }

        int responseCode = connection.getResponseCode();
        // Any non-2xx status fails the session, with the status and error body in the message.
        if (responseCode < 200 || responseCode >= 300) {
            throw new IOException("init session HTTP " + responseCode + ": " + readError(connection));
        }

        // The session URL comes only from the Location header; the response body is not read.
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        if (location == null || location.trim().isEmpty()) {
            throw new IOException("server tidak mengirim upload session URL.");
        }
        return location;
    }

    private String uploadFile(String accessToken, String sessionUrl, File file, YouTubeUploadCallbacks callbacks) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(sessionUrl).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        connection.setRequestProperty("Content-Type", "video/mp4");
        // Fixed-length mode streams the file instead of holding it all in memory, so the declared
        // length and the bytes written must agree.
        connection.setFixedLengthStreamingMode(file.length());

        long totalBytes = file.length();
        long uploadedBytes = 0;
        byte[] buffer = new byte[64 * 1024];
        try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file));
             OutputStream output = connection.getOutputStream()) {
            int bytesRead;
            while ((bytesRead = input.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
                uploadedBytes += bytesRead;
                // Progress fires after each chunk with a running total; a 150,000-byte file read
                // in full 64 KiB chunks reports 65,536, then 131,072, then 150,000.
                callbacks.onProgress(uploadedBytes, totalBytes);
            }
        }

        int responseCode = connection.getResponseCode();
        // Error responses only have a body on the error stream.
        String response = responseCode >= 200 && responseCode < 300
                ? readResponse(connection)
                : readError(connection);
        connection.disconnect();
        if (responseCode < 200 || responseCode >= 300) {
            throw new IOException("upload HTTP " + responseCode + ": " + response);
        }

        // A 2xx reply is JSON describing the created video.
        JSONObject json = new JSONObject(response);
        return json.optString("id", "");
    }

    /**
     * Builds a body with a snippet object holding title and description, and a status object
     * holding privacyStatus, matching the parts named in the upload URL.
     */
    private String buildMetadataBody(YouTubeUploadMetadata metadata) throws JSONException {
        JSONObject snippet = new JSONObject();
        snippet.put("title", metadata.getTitle());
        snippet.put("description", metadata.getDescription());

        JSONObject status = new JSONObject();
        status.put("privacyStatus", metadata.getPrivacyStatus());

        JSONObject body = new JSONObject();
        body.put("snippet", snippet);
        body.put("status", status);
        return body.toString();
    }

    private String readResponse(HttpURLConnection connection) throws IOException {
        return readAll(connection.getInputStream());
    }

    private String readError(HttpURLConnection connection) throws IOException {
        InputStream errorStream = connection.getErrorStream();
        // Some failures carry no error body; returning an empty string still lets the caller build
        // its message.
        if (errorStream == null) {
            return "";
        }
        return readAll(errorStream);
    }

    private String readAll(InputStream inputStream) throws IOException {
        // The try closes whichever stream is passed in, so callers do not close it themselves.
        try (InputStream input = inputStream) {
            byte[] buffer = new byte[16 * 1024];
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int bytesRead;
            while ((bytesRead = input.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
            // Bytes are collected first and decoded as UTF-8 only at the end, so multibyte
            // characters split across reads stay intact.
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }
}
