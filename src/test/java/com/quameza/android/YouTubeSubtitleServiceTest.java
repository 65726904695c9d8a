/*
 * Checks which subtitle track YouTubeSubtitleService picks from a served video, and the errors it
 * gives for empty or absent subtitles. The video helper writes one .vtt file per tag holding "teks
 * <tag>", lists each file in info.json with display language "L", and returns a youtu.be link to
 * the video.
 */
package com.quameza.android;

import static org.junit.Assert.assertEquals;

import com.quameza.android.source.YouTubeSubtitleService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class YouTubeSubtitleServiceTest {
    @Rule
    public final StandInFixture standIn = new StandInFixture();

    /**
     * A video whose subtitles are the given language tags, each file holding its tag as text.
     */
    private String video(String id, String... tags) throws Exception {
        StringBuilder subtitles = new StringBuilder();
        for (String tag : tags) {
            standIn.write(id + "/" + tag + ".vtt", ("teks " + tag).getBytes(StandardCharsets.UTF_8));
            // Entries are joined with commas; with no tags the array stays empty.
            subtitles.append(subtitles.length() == 0 ? "" : ",").append("{\"file\":\"").append(tag)
                    .append(".vtt\",\"format\":\"VTT\",\"language_tag\":\"").append(tag).append("\",\"display_language\":\"L\"}");
        }
        standIn.addVideo(id, "{\"title\":\"Judul\",\"subtitles\":[" + subtitles + "]}");
        return "https://youtu.be/" + id;
    }

    private static String failure(String link) {
        return StandInFixture.failure(() -> new YouTubeSubtitleService().fetchSubtitle(link));
    }

    @Test
    public void indonesianComesFirstThenEnglishThenTheFirstTrack() throws Exception {
        YouTubeSubtitleService service = new YouTubeSubtitleService();
        // Regional tags count: id-ID wins over fr and en-GB.
        assertEquals("teks id-ID", service.fetchSubtitle(video("three", "fr", "en-GB", "id-ID")).getSubtitleText());
        // Without an Indonesian track, en-GB is taken; the label joins the display language and
        // the tag.
        assertEquals("L / en-GB", service.fetchSubtitle(video("two", "fr", "en-GB")).getLanguageLabel());
        // With neither language present, the first listed track, fr, is used.
        assertEquals("teks fr", service.fetchSubtitle(video("one", "fr", "de")).getSubtitleText());
    }

    @Test
    public void blankOrMissingSubtitlesFail() throws Exception {
        String link = video("blank", "id");
        // Overwrites the file that video() wrote with whitespace only, which counts as empty.
        standIn.write("blank/id.vtt", " \n ".getBytes(StandardCharsets.UTF_8));
        assertEquals("Gagal mengambil subtitle: Subtitle ditemukan, tapi isinya kosong.", failure(link));
        // A video whose subtitles array is empty.
        assertEquals("Gagal mengambil subtitle: Subtitle YouTube tidak ditemukan untuk video ini.", failure(video("none")));
    }
}
