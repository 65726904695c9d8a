/*
 * Checks which streams YouTubeLinkResolver picks from a video's info.json served by
 * StandInFixture, and the messages it gives when none fit. resolve writes a fresh info.json under
 * the given id, with title "Judul: 1" and the given stream arrays, then resolves the short
 * youtu.be form of the link. video builds one stream entry from file, format, height and fps.
 */
package com.quameza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.quameza.android.source.ResolvedSource;
import com.quameza.android.source.YouTubeLinkResolver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YouTubeLinkResolverTest {
    @Rule
    public final StandInFixture standIn = new StandInFixture();

    private ResolvedSource resolve(String id, String streams) throws Exception {
        // The stream files need not exist, since only the chosen URLs are compared.
        standIn.addVideo(id, "{\"title\":\"Judul: 1\"," + streams + "}");
        return new YouTubeLinkResolver().resolve("https://youtu.be/" + id);
    }

    private static String video(String file, String format, int height, int fps) {
        return "{\"file\":\"" + file + "\",\"format\":\"" + format + "\",\"height\":" + height + ",\"fps\":" + fps + "}";
    }

    private static String failure(String link) {
        return StandInFixture.failure(() -> new YouTubeLinkResolver().resolve(link));
    }

    @Test
    public void tallerMp4VideoWithM4aAudioBeatsTheMuxedStream() throws Exception {
        // The fixture's 720p MP4 video-only stream with its M4A audio is chosen over the 360p
        // muxed stream.
        ResolvedSource source = new YouTubeLinkResolver().resolve(StandInFixture.YOUTUBE_LINK);
        assertEquals(standIn.url(StandInFixture.VIDEO_ID + "/video.mp4"), source.getDownloadUrl());
        assertEquals(standIn.url(StandInFixture.VIDEO_ID + "/audio.m4a"), source.getAudioDownloadUrl());
        // The title "Demo Klip" becomes Demo_Klip, with the chosen stream's extension.
        assertEquals("Demo_Klip.mp4", source.getDisplayName());
        assertEquals("Video terbaik: 720p 30fps + audio 128kbps", source.getQualityLabel());
    }

    @Test
    public void onATieTheMuxedStreamWinsWithoutAudio() throws Exception {
        ResolvedSource source = resolve("tie", "\"video_streams\":[" + video("m.mp4", "MPEG_4", 720, 30) + "],"
                + "\"video_only_streams\":[" + video("v.mp4", "MPEG_4", 720, 30) + "],"
                + "\"audio_streams\":[{\"file\":\"a.m4a\",\"format\":\"M4A\",\"average_bitrate\":128}]");
        // At equal height and format the muxed stream is taken, and no separate audio is set.
        assertEquals(standIn.url("tie/m.mp4"), source.getDownloadUrl());
        assertFalse(source.hasSeparateAudio());
        // The colon and the space each become an underscore, giving Judul__1.
        assertEquals("Judul__1.mp4", source.getDisplayName());
    }

    @Test
    public void otherFormatsAreUsedOnlyWithoutMp4() throws Exception {
        // With no MP4 and no audio streams, the 1080p muxed WEBM is chosen even though the
        // video-only one is 1440p.
        ResolvedSource muxed = resolve("webm", "\"video_streams\":[" + video("m.webm", "WEBM", 1080, 60) + "],"
                + "\"video_only_streams\":[" + video("v.webm", "WEBM", 1440, 60) + "]");
        assertEquals(standIn.url("webm/m.webm"), muxed.getDownloadUrl());
        // The extension follows the chosen file.
        assertEquals("Judul__1.webm", muxed.getDisplayName());

        // With no muxed stream, the taller of the two video-only streams is paired with audio.
        ResolvedSource pair = resolve("pair", "\"video_only_streams\":[" + video("low.webm", "WEBM", 360, 30) + ","
                + video("high.webm", "WEBM", 720, 30) + "],"
                + "\"audio_streams\":[{\"file\":\"a.webm\",\"format\":\"WEBMA\"},{\"file\":\"b.webm\",\"format\":\"WEBMA\",\"average_bitrate\":160}]");
        assertEquals(standIn.url("pair/high.webm"), pair.getDownloadUrl());
        // b.webm states 160 kbps and a.webm states no bitrate, so b.webm wins.
        assertEquals(standIn.url("pair/b.webm"), pair.getAudioDownloadUrl());
        assertEquals("Video terbaik: 720p 30fps + audio 160kbps", pair.getQualityLabel());
    }

    @Test
    public void noStreamOrNoVideoGivesTheResolversMessage() throws Exception {
        standIn.addVideo("audio-only", "{\"title\":\"x\",\"audio_streams\":[{\"file\":\"a.m4a\",\"format\":\"M4A\"}]}");
        // Audio alone is not enough; the resolver's own message comes back wrapped.
        assertEquals("Resolver YouTube gagal: Tidak ada stream video yang bisa didownload dari link ini.",
                failure("https://www.youtube.com/watch?v=audio-only"));
        // An id with no info.json gets the server's 404, which is passed through in the message.
        assertEquals("Resolver YouTube gagal: Video not available: HTTP 404", failure("https://youtu.be/unknown"));
        // A blank link fails before any request is made.
        assertEquals("Tempel link YouTube terlebih dahulu.", failure("  "));
    }
}
