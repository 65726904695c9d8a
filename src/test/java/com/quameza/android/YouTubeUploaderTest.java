/*
 * Runs YouTubeUploader as plain JUnit, without Robolectric, against a JDK HttpServer from
 * StandInFixture.serve that gives one fixed answer. The server is found through the
 * youtube.upload.url property, and the tests record what reaches the callbacks.
 */
package com.quameza.android;

import static org.junit.Assert.assertEquals;

import com.quameza.android.upload.YouTubeUploadCallbacks;
import com.quameza.android.upload.YouTubeUploadMetadata;
import com.quameza.android.upload.YouTubeUploader;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

/**
 * The failures that reach onError; the stand-in's successful upload is driven in MainActivityTest.
 */
public class YouTubeUploaderTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private HttpServer server;
    /**
     * Holds the last onError message, or "completed" plus the video id; upload reads it as soon as
     * YouTubeUploader.upload returns, so these cases rely on the callback having run by then.
     */
    private String error;
    private final YouTubeUploadCallbacks callbacks = new YouTubeUploadCallbacks() {
        @Override
        public void onProgress(long uploadedBytes, long totalBytes) {
        }

        @Override
        public void onCompleted(String videoId) {
            error = "completed " + videoId;
        }

        @Override
        public void onError(String message) {
            error = message;
        }
    };

    @After
    public void stop() {
        // Cleared so that the property does not carry over into later tests in the same JVM.
        System.clearProperty("youtube.upload.url");
        if (server != null) {
            server.stop(0);
        }
    }

    private String upload(String token, File file) {
        // All three metadata fields are null.
        new YouTubeUploader().upload(token, file, new YouTubeUploadMetadata(null, null, null), callbacks);
        return error;
    }

    private void answer(int status, String body) throws Exception {
        server = StandInFixture.serve(exchange -> StandInFixture.reply(exchange, status, body));
        System.setProperty("youtube.upload.url", StandInFixture.url(server) + "/upload");
    }

    @Test
    public void tokenAndFileAreCheckedBeforeAnyRequest() throws Exception {
        // A blank token is refused before the file is looked at; the second case has a token but
        // names a file that was never created.
        assertEquals("YouTube OAuth token belum tersedia. Tekan Connect YouTube dulu.", upload(" ", temp.newFile()));
        assertEquals("File MP4 hasil export tidak ditemukan.", upload("token", new File(temp.getRoot(), "none.mp4")));
    }

    @Test
    public void httpFailuresReachOnError() throws Exception {
        answer(403, "{\"error\":\"quotaExceeded\"}");
        // Both the status code and the response body appear in the message.
        assertEquals("Upload YouTube gagal: init session HTTP 403: {\"error\":\"quotaExceeded\"}", upload("token", temp.newFile()));
        // Stopped before answer replaces server, because @After stops only the last one.
        server.stop(0);

        answer(200, "");
        // A 200 answer that carries no upload session URL is still an error.
        assertEquals("Upload YouTube gagal: server tidak mengirim upload session URL.", upload("token", temp.newFile()));
    }
}
