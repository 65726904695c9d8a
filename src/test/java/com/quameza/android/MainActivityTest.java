/*
 * Drives MainActivity through its own buttons and text fields under Robolectric, with
 * StandInFixture serving media, video info, subtitles, uploads and the account API on a local
 * port. Each test types into fields found by hint and clicks buttons found by label prefix. It
 * then polls the activity's status text until an expected fragment appears, idling the main looper
 * so that results posted back from worker threads are applied. The helpers chain: downloadDirect
 * puts a file into source-downloads, export cuts a 0–2 s clip from it into the exports folder, and
 * later steps such as saving or uploading act on that export.
 */
package com.quameza.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each job of the app driven through MainActivity's controls, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A fresh rule for each test, so every test gets its own server, media folder and api_base_url
     * preference before the activity is built.
     */
    @Rule
    public final StandInFixture standIn = new StandInFixture();

    /**
     * Reassigned in the restart test, so the helpers always look at the newest activity.
     */
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume, so the whole layout exists
        // before any lookup.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startShowsEveryControl() {
        assertEquals("Auto Clipper Pro", view(TextView.class, "Auto Clipper Pro").getText().toString());
        for (String label : Arrays.asList("Daftar", "Masuk", "Profil", "Limit clip", "Status langganan",
                "Pilih video lokal", "Download link", "Ambil subtitle", "Analisa", "Buat job", "Export",
                "Batal export", "Simpan ke Movies", "Bersihkan cache", "Upload YouTube", "Ikuti wajah", "Burn subtitle")) {
            // view throws AssertionError when nothing matches, so the bare lookup is itself the
            // presence check.
            view(Button.class, label);
        }
        for (String hint : Arrays.asList("Nama", "Email", "Password", "Konfirmasi password", "Link video atau YouTube",
                "Jumlah clip", "Start (detik)", "End (detik)", "Judul clip", "Font subtitle", "Style subtitle",
                "Warna dasar subtitle", "Warna highlight subtitle", "YouTube OAuth token", "Deskripsi", "Privacy")) {
            view(EditText.class, hint);
        }
        // These two fields start filled, unlike the fields above, which are found by hint only.
        assertEquals("#FFFF00", view(EditText.class, "Warna highlight subtitle").getText().toString());
        assertEquals("private", view(EditText.class, "Privacy").getText().toString());
        assertTrue(activity.status.getText().toString().startsWith("Belum ada source"));
    }

    @Test
    public void localVideoShowsItsMetadata() throws Exception {
        // The same Uri feeds both the metadata table and the picker result, so the retriever's
        // lookup by DataSource finds these values.
        Uri uri = Uri.parse("content://media/external/video/media/42");
        DataSource source = DataSource.toDataSource(activity, uri);
        // Duration is in milliseconds: 12500 ms shows as "12.50s" and fills End with 12.5.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "12500");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");

        click("Pilih video lokal");
        ShadowActivity shadowActivity = shadowOf(activity);
        Intent picker = shadowActivity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("video/*", picker.getType());
        // Hands the Uri back as if the document picker had returned RESULT_OK.
        shadowActivity.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));

        String status = waitFor("Durasi: 12.50s");
        assertTrue(status, status.startsWith("Local video source: " + uri));
        assertTrue(status, status.contains("Resolusi: 1920x1080"));
        assertEquals("12.5", text("End (detik)"));
    }

    @Test
    public void directLinkDownloadsTheFile() throws Exception {
        File video = downloadDirect();
        // The download must match the fixture's direct.mp4 byte for byte.
        assertArrayEquals(StandInFixture.bytes(200_000), Files.readAllBytes(video.toPath()));
        assertTrue(activity.status.getText().toString().contains("Audio: menyatu"));
    }

    @Test
    public void youtubeLinkDownloadsVideoAndSeparateAudio() throws Exception {
        type("Link video atau YouTube", StandInFixture.YOUTUBE_LINK);
        click("Download link");
        waitFor("Audio: terpisah");
        List<String> names = new ArrayList<>();
        for (File file : downloads()) {
            // Strips any leading digits and dash from each name, so only the title-based name and
            // the size are compared; 5000 and 150000 bytes are the fixture's audio.m4a and
            // video.mp4.
            names.add(file.getName().replaceFirst("^\\d+-", "") + ":" + file.length());
        }
        // listFiles gives no fixed order, so the names are sorted before comparing.
        names.sort(null);
        assertEquals(Arrays.asList("audio-Demo_Klip.m4a:5000", "video-Demo_Klip.mp4:150000"), names);
    }

    @Test
    public void subtitleArrivesInThePreferredLanguage() throws Exception {
        type("Link video atau YouTube", StandInFixture.YOUTUBE_LINK);
        click("Ambil subtitle");
        // Both English and Indonesian tracks exist, and the status must name the Indonesian one.
        String status = waitFor("Bahasa: Indonesian / id");
        assertTrue(status, status.contains("Subtitle: Demo Klip"));
        // The length counts the whole VTT text, including the header and timestamps.
        assertTrue(status, status.contains("Panjang teks: " + StandInFixture.VTT.length() + " karakter"));
    }

    @Test
    public void analysisListsCandidatesAndChoosingOneSetsTheClip() throws Exception {
        // Analysis needs the token and device id that signIn stores.
        standIn.signIn();
        type("Link video atau YouTube", StandInFixture.YOUTUBE_LINK);
        click("Ambil subtitle");
        waitFor("Bahasa:");
        type("Jumlah clip", "2");
        click("Analisa");
        // With four cues and two clips asked for, the cues are paired: 1.00–9.50 s from the first
        // two and 10.00–20.25 s from the last two.
        waitFor("2 kandidat clip");
        // Labels are matched by prefix, so only the title and time lines are given.
        view(Button.class, "Bagian ketiga\n10.00s - 20.25s");

        // Clicking a candidate copies its window into Start and End and its first cue into the
        // title.
        click("Halo semua\n1.00s - 9.50s\nHalo semua Ini bagian kedua");
        assertEquals("1.0", text("Start (detik)"));
        assertEquals("9.5", text("End (detik)"));
        assertEquals("Halo semua", text("Judul clip"));
        assertTrue(activity.status.getText().toString().contains("Clip: 1.0s - 9.5s"));
    }

    @Test
    public void createdJobIsListedAndRestoredOnRestart() throws Exception {
        downloadDirect();
        type("Start (detik)", "1");
        type("End (detik)", "5");
        type("Judul clip", "Klip A");
        // A null label takes the first Spinner; index 2 is the entry read back later as "Landscape
        // 16:9".
        view(Spinner.class, null).setSelection(2);
        click("Buat job");
        String status = activity.status.getText().toString();
        assertTrue(status, status.contains("Judul: Klip A\nOutput ratio: Landscape 16:9"));
        // 5 − 1 gives the 4.0s length in the recent-jobs line.
        assertTrue(status, status.endsWith("Recent jobs:\n1. Downloaded link source | Klip A | 4.0s"));

        // A new activity on the same preferences checks that the last job is restored at startup.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        status = activity.status.getText().toString();
        assertTrue(status, status.startsWith("Job terakhir dipulihkan:\nDownloaded link source\nStart: 1.00s\nEnd: 5.00s"));
        assertEquals("Klip A", text("Judul clip"));
        assertEquals("Landscape 16:9", view(Spinner.class, null).getSelectedItem());
    }

    @Test
    public void exportWritesTheClipIntoTheExportsFolder() throws Exception {
        downloadDirect();
        File output = export();
        assertEquals(new File(activity.getCacheDir(), "exports"), output.getParentFile());
        // The export keeps the source's 200000 bytes, and 200000 / 1024 gives 195.3 KB; the 0–2 s
        // window reads 2.00s, and with no frame size known the resolution is 0x0.
        assertArrayEquals(StandInFixture.bytes(200_000), Files.readAllBytes(output.toPath()));
        assertTrue(activity.status.getText().toString().contains("Durasi: 2.00s\nSize: 195.3 KB\nResolusi: 0x0"));
    }

    @Test
    public void portraitWithFaceTrackingPassesCropAndPresentation() throws Exception {
        File video = downloadDirect();
        // A 320x180 frame at 1 000 000 µs (1 s) gives the face step a frame to read from the
        // downloaded file.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(activity, Uri.fromFile(video)), 1_000_000L,
                Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
        // Index 1 is the portrait entry, which matches the 1080x1920 output checked below.
        view(Spinner.class, null).setSelection(1);
        view(CheckBox.class, "Ikuti wajah").setChecked(true);

        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The effect chain can only be seen as text printed to standard output, so that output is
        // captured here and restored in finally.
        System.setOut(new PrintStream(printed, true));
        try {
            export();
        } finally {
            System.setOut(console);
        }
        // A 9:16 window over the full 180 px height is 101.25 px wide, and 101.25 / 320 = 0.3164
        // of the frame, so in the −1..1 range it runs from −0.3164 to 0.3164, centred.
        assertTrue(printed.toString(), printed.toString().contains(
                "effects=[Crop(-0.3164, 0.3164, -1.0000, 1.0000), Presentation(1080x1920)]"));
        assertTrue(activity.status.getText().toString().contains("Resolusi: 1080x1920"));
    }

    @Test
    public void cancelStopsTheRunningExport() throws Exception {
        downloadDirect();
        click("Export");
        click("Batal export");
        // The cancel message appears at once.
        assertEquals("Export dibatalkan.", activity.status.getText().toString());
        // Gives the worker time to finish, then runs anything it posted, to show that no later
        // callback replaces the cancel message.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Export dibatalkan.", activity.status.getText().toString());
        // The exports folder exists but holds no partial file.
        assertEquals(0, new File(activity.getCacheDir(), "exports").listFiles().length);
    }

    @Test
    public void saveToMoviesAndCacheCleaning() throws Exception {
        File stale = downloadDirect();
        // Dates the download 25 hours back so that cache cleaning treats it as old.
        assertTrue(stale.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000));
        File output = export();
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Robolectric's resolver routes writes for this Uri into saved, and the row the activity
        // inserts is expected to get id 1.
        shadowOf(activity.getContentResolver())
                .registerOutputStream(Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/1"), saved);

        click("Simpan ke Movies");
        waitFor("Tersimpan di Movies: " + output.getName());
        assertArrayEquals(StandInFixture.bytes(200_000), saved.toByteArray());

        // The export is given the same 25-hour age, yet the assertions below require it to survive
        // while the old download is removed.
        assertTrue(output.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000));
        click("Bersihkan cache");
        waitFor("Cache lama dibersihkan.");
        assertFalse(stale.exists());
        assertTrue(output.exists());
    }

    @Test
    public void uploadSendsTheExportAndShowsTheVideoId() throws Exception {
        downloadDirect();
        File output = export();
        type("YouTube OAuth token", "ya29.stand-in");
        click("Upload YouTube");
        String status = waitFor("Upload selesai. Video ID: ");
        // The video id is the last word of the status; StandInServer stores the upload under that
        // id in its uploads folder.
        String videoId = status.substring(status.lastIndexOf(' ') + 1);
        assertArrayEquals(Files.readAllBytes(output.toPath()),
                Files.readAllBytes(new File(standIn.uploads, videoId + ".mp4").toPath()));
    }

    @Test
    public void accountButtonsShowTheStandInsAnswers() throws Exception {
        type("Nama", "Budi");
        type("Email", "budi@example.com");
        type("Password", "rahasia1");
        type("Konfirmasi password", "rahasia1");
        click("Daftar");
        waitFor("Pendaftaran berhasil. Silakan masuk.");
        click("Masuk");
        // Login is refused for an account with no active subscription, and no token is stored.
        waitFor("Login ditolak: akun belum punya langganan aktif.");
        assertFalse(StandInFixture.prefs().contains("token"));

        // Stores a token taken straight from StandInServer.login, getting past the refused login
        // so the token-protected buttons can be reached.
        StandInFixture.prefs().edit().putString("token", standIn.server.login("budi@example.com", "rahasia1")).commit();
        click("Profil");
        assertTrue(waitFor("Nama: Budi").contains("Email: budi@example.com"));
        click("Limit clip");
        // Limit clip and Status langganan both answer with the same inactive-subscription message.
        waitFor("Langganan kamu belum aktif.");
        click("Status langganan");
        waitFor("Langganan kamu belum aktif.");
    }

    @Test
    public void codesOwnMessagesForEmptyLinkReversedWindowAndMissingToken() throws Exception {
        // A blank link field is rejected before any request is made.
        click("Download link");
        waitFor("Tempel link video terlebih dahulu.");
        downloadDirect();
        type("Start (detik)", "5");
        type("End (detik)", "1");
        // The order of the start and end values is checked synchronously, so the status is read
        // without waiting.
        click("Buat job");
        assertEquals("End time harus lebih besar dari start time.", activity.status.getText().toString());
        click("Upload YouTube");
        // The token field is empty at this point.
        waitFor("YouTube OAuth token belum tersedia. Tekan Connect YouTube dulu.");
    }

    /**
     * Downloads the fixture's 200000-byte direct.mp4 and returns the first file in
     * source-downloads, which relies on that folder holding only this download.
     */
    private File downloadDirect() throws Exception {
        type("Link video atau YouTube", standIn.url("direct.mp4"));
        click("Download link");
        waitFor("Downloaded link source");
        return downloads()[0];
    }

    /**
     * Exports the 0–2 s window and returns the first file in exports, which relies on it being the
     * only export.
     */
    private File export() throws Exception {
        type("Start (detik)", "0");
        type("End (detik)", "2");
        click("Export");
        waitFor("Output: ");
        return new File(activity.getCacheDir(), "exports").listFiles()[0];
    }

    private File[] downloads() {
        return new File(activity.getCacheDir(), "source-downloads").listFiles();
    }

    /**
     * Polls up to 500 times, 20 ms apart (about 10 s), idling the main looper each round; it
     * returns the full status once it contains expected, and otherwise fails with the last status.
     */
    private String waitFor(String expected) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String status = activity.status.getText().toString();
            if (status.contains(expected)) {
                return status;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("Status without \"" + expected + "\": " + activity.status.getText());
    }

    private void click(String label) {
        view(Button.class, label).performClick();
    }

    private void type(String hint, String value) {
        view(EditText.class, hint).setText(value);
    }

    private String text(String hint) {
        return view(EditText.class, hint).getText().toString();
    }

    /**
     * Finds a view by type and, for text views, by hint (EditText) or by the start of its text.
     */
    private <T extends View> T view(Class<T> type, String label) {
        // Walks the views breadth-first from the decor view and returns the first view, in that
        // order, that passes the type and label checks.
        List<View> queue = new ArrayList<>();
        queue.add(activity.getWindow().getDecorView());
        while (!queue.isEmpty()) {
            View view = queue.remove(0);
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    queue.add(((ViewGroup) view).getChildAt(i));
                }
            }
            if (!type.isInstance(view)) {
                continue;
            }
            // A null label accepts any view of the type; an EditText must match its hint exactly;
            // any other view is cast to TextView and matched by text prefix, so a non-null label
            // only fits TextView types.
            if (label == null
                    || (view instanceof EditText && label.equals(String.valueOf(((EditText) view).getHint())))
                    || (!(view instanceof EditText) && ((TextView) view).getText().toString().startsWith(label))) {
                return type.cast(view);
            }
        }
        throw new AssertionError("No view " + label);
    }
}
