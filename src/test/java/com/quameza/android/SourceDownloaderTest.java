package com.quameza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.quameza.android.source.DirectVideoLinkResolver;
import com.quameza.android.source.ResolvedSource;
import com.quameza.android.source.SourceDownloader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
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
    public TemporaryFolder temp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private StandInFixture standIn;

    @Before
    public void start() throws Exception {
        standIn = new StandInFixture(temp.getRoot());
    }

    @After
    public void stop() {
        standIn.stop();
    }

    private String failure(ResolvedSource source) {
        try {
            new SourceDownloader().download(context, source, null);
        } catch (IllegalStateException expected) {
            return expected.getMessage();
        }
        fail("downloaded");
        return null;
    }

    private static String resolveFailure(String link) {
        try {
            new DirectVideoLinkResolver().resolve(link);
        } catch (IllegalArgumentException expected) {
            return expected.getMessage();
        }
        fail("resolved " + link);
        return null;
    }

    @Test
    public void failedDownloadsLeaveNoFiles() throws Exception {
        standIn.write("empty.mp4", new byte[0]);
        assertEquals("Download gagal: Server mengembalikan HTTP 404.",
                failure(new ResolvedSource("x", standIn.url("missing.mp4"), "missing.mp4")));
        assertEquals("Download gagal: Download selesai tanpa data.",
                failure(new ResolvedSource("x", standIn.url("empty.mp4"), "empty.mp4")));
        assertEquals("Download gagal: Server mengembalikan HTTP 404.", failure(new ResolvedSource(
                "x", standIn.url("direct.mp4"), standIn.url("missing.m4a"), "clip.mp4", "")));
        assertEquals(0, new File(context.getCacheDir(), "source-downloads").listFiles().length);
    }

    @Test
    public void directLinksNeedHttpAndGetAFileName() {
        assertEquals("Tempel link video terlebih dahulu.", resolveFailure(" "));
        assertEquals("Link harus diawali http:// atau https://.", resolveFailure("ftp://cdn.example.com/a.mp4"));

        ResolvedSource source = new DirectVideoLinkResolver().resolve(" https://cdn.example.com/v/my clip (1).mp4 ");
        assertEquals("https://cdn.example.com/v/my clip (1).mp4", source.getDownloadUrl());
        assertEquals("my_clip__1_.mp4", source.getDisplayName());
        assertEquals("cdn.example.com.mp4", new DirectVideoLinkResolver().resolve("HTTP://cdn.example.com").getDisplayName());
    }
}
