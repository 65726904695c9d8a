/*
 * JUnit rule that lays out a temporary media folder, starts StandInServer on it and points the app
 * at that server, then undoes all of this after each test. Before a test it writes one direct file
 * and one video with its info.json, streams and two subtitle tracks; tests add more videos through
 * addVideo and write. Static helpers give the shared preferences file, a fixed byte pattern for
 * byte-for-byte checks, exception-message capture, and a bare JDK HttpServer for answers
 * StandInServer does not give.
 */
package com.quameza.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.quameza.android.auth.AuthApiClient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * A test rule: starts the stand-in server on a media folder made here and points the app's three
 * settings at it: the api_base_url preference, youtube.base.url and youtube.upload.url.
 */
final class StandInFixture extends ExternalResource {
    static final String VIDEO_ID = "demo0000001";
    static final String YOUTUBE_LINK = "https://www.youtube.com/watch?v=" + VIDEO_ID;
    /**
     * Four cues; their times and texts are what the analysis and subtitle tests check.
     */
    static final String VTT = "WEBVTT\n\n"
            + "00:00:01.000 --> 00:00:04.000\nHalo semua\n\n"
            + "00:00:05.000 --> 00:00:09.500\nIni bagian kedua\n\n"
            + "00:00:10.000 --> 00:00:14.000\nBagian ketiga\n\n"
            + "00:00:15.000 --> 00:00:20.250\nPenutup\n";

    private final TemporaryFolder temp = new TemporaryFolder();
    /**
     * Files in media are served under /media/ through url(); uploads receives the files sent to
     * /upload.
     */
    File media;
    File uploads;
    StandInServer server;

    @Override
    protected void before() throws Exception {
        temp.create();
        media = new File(temp.getRoot(), "media");
        uploads = new File(temp.getRoot(), "uploads");
        // The sizes matter: 200000 bytes feed the 195.3 KB check, and 150000 and 5000 bytes are
        // the separate video and audio.
        write("direct.mp4", bytes(200_000));
        write(VIDEO_ID + "/muxed.mp4", bytes(1000));
        write(VIDEO_ID + "/video.mp4", bytes(150_000));
        write(VIDEO_ID + "/audio.m4a", bytes(5000));
        write(VIDEO_ID + "/en.vtt", "WEBVTT\n\n00:00:00.000 --> 00:00:01.000\nHello\n".getBytes(StandardCharsets.UTF_8));
        write(VIDEO_ID + "/id.vtt", VTT.getBytes(StandardCharsets.UTF_8));
        // Each stream's file names a file written above in the same video folder; the muxed stream
        // is 360p and the video-only one 720p, so the resolver is expected to prefer the pair.
        addVideo(VIDEO_ID, "{\"title\":\"Demo Klip\","
                + "\"video_streams\":[{\"file\":\"muxed.mp4\",\"format\":\"MPEG_4\",\"height\":360,\"fps\":30}],"
                + "\"video_only_streams\":[{\"file\":\"video.mp4\",\"format\":\"MPEG_4\",\"height\":720,\"fps\":30}],"
                + "\"audio_streams\":[{\"file\":\"audio.m4a\",\"format\":\"M4A\",\"average_bitrate\":128}],"
                + "\"subtitles\":[{\"file\":\"en.vtt\",\"format\":\"VTT\",\"language_tag\":\"en\",\"display_language\":\"English\"},"
                + "{\"file\":\"id.vtt\",\"format\":\"VTT\",\"language_tag\":\"id\",\"display_language\":\"Indonesian\"}]}");
        // Port 0 lets the system pick a free port, which baseUrl() then reports.
        server = new StandInServer(0, media, uploads);
        System.setProperty("youtube.base.url", server.baseUrl() + "/youtube");
        System.setProperty("youtube.upload.url", server.baseUrl() + "/upload");
        // commit writes synchronously, so the preference is in place before any activity reads it.
        prefs().edit().putString("api_base_url", server.baseUrl() + "/api").commit();
    }

    void addVideo(String id, String infoJson) throws Exception {
        write(id + "/info.json", infoJson.getBytes(StandardCharsets.UTF_8));
    }

    String url(String mediaPath) {
        return server.baseUrl() + "/media/" + mediaPath;
    }

    /**
     * Registers an account and stores the token that the stand-in issues for it, as a session
     * with an active subscription would leave it.
     */
    void signIn() {
        // Registration goes through the app's own client to the /api endpoints.
        new AuthApiClient(RuntimeEnvironment.getApplication()).register("Budi", "budi@example.com", "rahasia1", "rahasia1");
        // The token comes straight from StandInServer.login rather than from the app's login,
        // which refuses accounts without an active subscription.
        prefs().edit()
                .putString("token", server.login("budi@example.com", "rahasia1"))
                .putString("device_uid", "android-test")
                .commit();
    }

    @Override
    protected void after() {
        // Stops the server before deleting the folder it serves from.
        server.stop();
        System.clearProperty("youtube.base.url");
        System.clearProperty("youtube.upload.url");
        temp.delete();
    }

    /**
     * The message of the IllegalStateException or IllegalArgumentException that call throws.
     */
    static String failure(Runnable call) {
        // Only these two exception types are caught; any other propagates and fails the test, and
        // a call that throws nothing fails with "no error".
        try {
            call.run();
        } catch (IllegalStateException | IllegalArgumentException expected) {
            return expected.getMessage();
        }
        throw new AssertionError("no error");
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("autoclipper_api", Context.MODE_PRIVATE);
    }

    static byte[] bytes(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // Each value keeps the low 8 bits of i*31+7: index 0 gives 7, index 1 gives 38, and
            // index 8 gives 255, which reads as −1, so shifted or truncated copies differ.
            data[i] = (byte) (i * 31 + 7);
        }
        return data;
    }

    /**
     * A test's own server, for answers that the stand-in never gives.
     */
    static HttpServer serve(HttpHandler handler) throws IOException {
        // Binds to loopback on a free port; a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Reads the request body in full before answering.
        exchange.getRequestBody().readAllBytes();
        // A length of −1 tells HttpServer there is no body, which is used for an empty reply;
        // otherwise the exact length is sent.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    void write(String path, byte[] data) throws Exception {
        File file = new File(media, path);
        // Creates the video's folder on its first write.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }
}
