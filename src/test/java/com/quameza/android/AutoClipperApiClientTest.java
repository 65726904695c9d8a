/*
 * Robolectric tests cover AutoClipperApiClient.analyzeSubtitle and SubtitleAnalysisService while
 * signed in: clamping of the requested clip count, error messages, filtering of highlights, and
 * polling of queued jobs. Some tests use StandInFixture's server, while others call useOwnServer,
 * which answers fixed JSON per request path and points "api_base_url" at that server. Candidates
 * are checked through ClipCandidate.describe, whose lines are title, time window and reason or
 * text.
 */
package com.quameza.android;

import static org.junit.Assert.assertEquals;

import com.quameza.android.analysis.AutoClipperApiClient;
import com.quameza.android.analysis.SubtitleAnalysisService;
import com.quameza.android.model.ClipCandidate;
import com.quameza.android.source.SubtitleResult;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class AutoClipperApiClientTest {
    @Rule
    public final StandInFixture standIn = new StandInFixture();

    /**
     * Concurrent map, because the HTTP server's handler reads answers on its own threads.
     */
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private HttpServer ownServer;

    @Before
    public void start() throws Exception {
        // Every test starts with a session.
        standIn.signIn();
    }

    @After
    public void stop() {
        // Only tests that called useOwnServer have a server to stop.
        if (ownServer != null) {
            ownServer.stop(0);
        }
    }

    private static SubtitleResult subtitle(String text) {
        return new SubtitleResult(StandInFixture.YOUTUBE_LINK, "Demo Klip", "Indonesian / id", text);
    }

    private static AutoClipperApiClient client() {
        return new AutoClipperApiClient(RuntimeEnvironment.getApplication());
    }

    /**
     * Job 7 answers from the map; every other path answers {}.
     */
    private void useOwnServer(String analyzeAnswer, String jobAnswer) throws Exception {
        // The start answer returns id 7, so the client's later analyze and job requests hit the
        // two paths below.
        answers.put("/api/jobs/start", "{\"data\":{\"id\":7}}");
        answers.put("/api/jobs/7/analyze", analyzeAnswer);
        answers.put("/api/jobs/7", jobAnswer);
        ownServer = StandInFixture.serve(exchange ->
                StandInFixture.reply(exchange, 200, answers.getOrDefault(exchange.getRequestURI().getPath(), "{}")));
        StandInFixture.prefs().edit().putString("api_base_url", StandInFixture.url(ownServer) + "/api").commit();
    }

    @Test
    public void requestedCountIsClampedToOneThroughTwenty() {
        // 25 cues two seconds apart, e.g. i = 3 gives 00:00:06.000 --> 00:00:07.500; asking for 50
        // yields 20.
        StringBuilder vtt = new StringBuilder("WEBVTT\n");
        for (int i = 0; i < 25; i++) {
            vtt.append(String.format(Locale.US, "\n00:00:%02d.000 --> 00:00:%02d.500\nKalimat %d\n", i * 2, i * 2 + 1, i));
        }
        assertEquals(20, client().analyzeSubtitle(subtitle(vtt.toString()), 50).size());

        // A count of 0 is raised to 1, and the single candidate spans the fixture VTT from 1.00s
        // to 20.25s with its cue texts joined.
        List<ClipCandidate> one = client().analyzeSubtitle(subtitle(StandInFixture.VTT), 0);
        assertEquals(1, one.size());
        assertEquals("Halo semua\n1.00s - 20.25s\nHalo semua Ini bagian kedua Bagian ketiga Penutup", one.get(0).describe());
    }

    @Test
    public void analysisErrorsCarryTheirMessages() {
        // Text with no cues produces no candidate, and that is reported as this message.
        assertEquals("AI belum menemukan bagian yang cukup kuat untuk dibuat clip.",
                StandInFixture.failure(() -> client().analyzeSubtitle(subtitle("tanpa cue"), 3)));

        StandInFixture.prefs().edit().putString("token", "kedaluwarsa").commit();
        assertEquals("Sesi tidak valid. Silakan masuk lagi.", StandInFixture.failure(() -> client().analyzeSubtitle(subtitle(StandInFixture.VTT), 3)));

        // With no token, SubtitleAnalysisService refuses with its own message.
        StandInFixture.prefs().edit().remove("token").commit();
        assertEquals("Masuk dulu dengan akun yang sudah berlangganan.", StandInFixture.failure(() ->
                new SubtitleAnalysisService(RuntimeEnvironment.getApplication()).analyze(subtitle(StandInFixture.VTT), 3)));
    }

    @Test
    public void highlightsWithoutARealWindowAreDroppedAndNumberedByIndex() throws Exception {
        // The first highlight has zero length and the second has no end, so only the third is
        // kept; its title comes from its position, 3, and its reason is trimmed.
        useOwnServer("{\"data\":{\"job\":{\"highlights\":["
                + "{\"start_second\":5,\"end_second\":5,\"suggested_title\":\"kosong\"},"
                + "{\"start_second\":7},"
                + "{\"start_second\":1.5,\"end_second\":3.25,\"reason\":\" pembuka \"}]}}}", "{}");
        List<ClipCandidate> candidates = client().analyzeSubtitle(subtitle(StandInFixture.VTT), 3);
        assertEquals(1, candidates.size());
        assertEquals("Clip pilihan 3\n1.50s - 3.25s\npembuka", candidates.get(0).describe());
    }

    @Test
    public void queuedAnalysisIsPolledUntilDone() throws Exception {
        // Because analyze only queues, the client polls the job path; analysis_status done ends
        // polling even though status is processing, and a missing reason leaves the last line
        // empty.
        useOwnServer("{\"data\":{\"queued\":true}}", "{\"data\":{\"status\":\"processing\",\"analysis_status\":\"done\","
                + "\"highlights\":[{\"start_second\":2,\"end_second\":8,\"suggested_title\":\"Puncak\"}]}}");
        List<ClipCandidate> candidates = client().analyzeSubtitle(subtitle(StandInFixture.VTT), 3);
        assertEquals("Puncak\n2.00s - 8.00s\n", candidates.get(0).describe());
    }

    @Test
    public void failedJobEndsPollingWithTheServersError() throws Exception {
        // A failed job status stops polling, and error_message becomes the thrown message.
        useOwnServer("{\"data\":{\"queued\":true}}",
                "{\"data\":{\"status\":\"failed\",\"analysis_status\":\"done\",\"error_message\":\"Transkrip rusak.\"}}");
        assertEquals("Transkrip rusak.", StandInFixture.failure(() -> client().analyzeSubtitle(subtitle(StandInFixture.VTT), 3)));
    }
}
