/*
 * Checks SourceDownloader's failure messages and its clean-up, and DirectVideoLinkResolver's link
 * checks, against StandInFixture's media server; both helpers turn a thrown IllegalStateException
 * or IllegalArgumentException into its message through StandInFixture.failure.
 */
package com.quameza.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.quameza.android.source.DirectVideoLinkResolver;
import com.quameza.android.source.ResolvedSource;
import com.quameza.android.source.SourceDownloader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * SourceDownloader and the DirectVideoLinkResolver that feeds it.
 */
@RunWith(RobolectricTestRunner.class)
public class SourceDownloaderTest {
    @Rule
    public final StandInFixture standIn = new StandInFixture();

    private final Context context = RuntimeEnvironment.getApplication();

    private String download(ResolvedSource source) {
        // A fresh downloader for each call, with null as the last argument.
        return StandInFixture.failure(() -> new SourceDownloader().download(context, source, null));
    }

    private static String resolveFailure(String link) {
        return StandInFixture.failure(() -> new DirectVideoLinkResolver().resolve(link));
    }

    @Test
    public void failedDownloadsLeaveNoFiles() throws Exception {
        standIn.write("empty.mp4", new byte[0]);
        // The server has no such file, so its 404 appears in the message.
        assertEquals("Download gagal: Server mengembalikan HTTP 404.",
                download(new ResolvedSource("x", standIn.url("missing.mp4"), "missing.mp4")));
        // A zero-byte file downloads no data and is rejected.
        assertEquals("Download gagal: Download selesai tanpa data.",
                download(new ResolvedSource("x", standIn.url("empty.mp4"), "empty.mp4")));
        // Five-argument source: the video exists but the separate audio link answers 404, and the
        // video already fetched must not stay behind.
        assertEquals("Download gagal: Server mengembalikan HTTP 404.", download(new ResolvedSource(
                "x", standIn.url("direct.mp4"), standIn.url("missing.m4a"), "clip.mp4", "")));
        // The folder exists after these attempts but holds no file.
        assertEquals(0, new File(context.getCacheDir(), "source-downloads").listFiles().length);
    }

    @Test
    public void directLinksNeedHttpAndGetAFileName() {
        assertEquals("Tempel link video terlebih dahulu.", resolveFailure(" "));
        assertEquals("Link harus diawali http:// atau https://.", resolveFailure("ftp://cdn.example.com/a.mp4"));

        ResolvedSource source = new DirectVideoLinkResolver().resolve(" https://cdn.example.com/v/my clip (1).mp4 ");
        assertEquals("https://cdn.example.com/v/my clip (1).mp4", source.getDownloadUrl());
        // Spaces and parentheses each become an underscore, so "my clip (1)" gives my_clip__1_ and
        // the extension is kept.
        assertEquals("my_clip__1_.mp4", source.getDisplayName());
        // The scheme is matched regardless of case, and a link with no path takes the host plus
        // .mp4 as its name.
        assertEquals("cdn.example.com.mp4", new DirectVideoLinkResolver().resolve("HTTP://cdn.example.com").getDisplayName());
    }
}
