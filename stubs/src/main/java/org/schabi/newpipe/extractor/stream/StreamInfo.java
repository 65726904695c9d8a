// Replacement for NewPipe Extractor (not served on Maven Central): only the members this app calls.
// getInfo fetches the stream list of a YouTube video through the Downloader given to NewPipe.init,
// from <youtube.base.url>/watch?v=ID (system property; default https://www.youtube.com), and reads
// it as the JSON that the stand-in server in stubs/server answers.
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

public final class StreamInfo {
    private final String name;
    private final List<VideoStream> videoStreams = new ArrayList<>();
    private final List<VideoStream> videoOnlyStreams = new ArrayList<>();
    private final List<AudioStream> audioStreams = new ArrayList<>();
    private final List<SubtitlesStream> subtitles = new ArrayList<>();

    private StreamInfo(String name) {
        this.name = name;
    }

    /**
     * Real getInfo signals bad links and unavailable videos with ExtractionException types; this
     * stub uses IOException for both and lets JSONException from a malformed body through.
     */
    public static StreamInfo getInfo(String url) throws IOException, ReCaptchaException, JSONException {
        String baseUrl = System.getProperty("youtube.base.url", "https://www.youtube.com").replaceAll("/+$", "");
        String watchUrl = baseUrl + "/watch?v=" + URLEncoder.encode(videoId(url), StandardCharsets.UTF_8.name());
        Response response = NewPipe.getDownloader().execute(new Request("GET", watchUrl, Collections.emptyMap(), null));
        if (response.responseCode() != 200) {
            throw new IOException("Video not available: HTTP " + response.responseCode());
        }

        JSONObject json = new JSONObject(response.responseBody());
        StreamInfo info = new StreamInfo(json.optString("title", ""));
        addVideoStreams(json.optJSONArray("video_streams"), info.videoStreams);
        addVideoStreams(json.optJSONArray("video_only_streams"), info.videoOnlyStreams);
        JSONArray audios = json.optJSONArray("audio_streams");
        for (int i = 0; audios != null && i < audios.length(); i++) {
            JSONObject audio = audios.getJSONObject(i);
            info.audioStreams.add(new AudioStream(audio.getString("url"), format(audio), audio.optInt("average_bitrate", -1)));
        }
        JSONArray subtitleList = json.optJSONArray("subtitles");
        for (int i = 0; subtitleList != null && i < subtitleList.length(); i++) {
            JSONObject subtitle = subtitleList.getJSONObject(i);
            info.subtitles.add(new SubtitlesStream(subtitle.getString("url"), format(subtitle),
                    subtitle.optString("language_tag", ""), subtitle.optString("display_language", "")));
        }
        return info;
    }

    /**
     * Accepts youtube.com/watch?v=ID (any subdomain) and youtu.be/ID.
     */
    private static String videoId(String url) throws IOException {
        // Only youtu.be paths and youtube.com v= queries are read; shorts or embed links, which
        // the extractor accepts, give IOException here.
        URI uri = URI.create(url.trim());
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.US);
        String id = "";
        if (host.equals("youtu.be")) {
            id = uri.getPath() == null ? "" : uri.getPath().replaceFirst("^/", "");
        } else if (host.equals("youtube.com") || host.endsWith(".youtube.com")) {
            String query = uri.getQuery() == null ? "" : uri.getQuery();
            for (String pair : query.split("&")) {
                if (pair.startsWith("v=")) {
                    id = pair.substring(2);
                }
            }
        }
        if (id.isEmpty()) {
            throw new IOException("Not a YouTube video link: " + url);
        }
        return id;
    }

    private static void addVideoStreams(JSONArray list, List<VideoStream> target) throws JSONException {
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject json = list.getJSONObject(i);
            target.add(new VideoStream(json.getString("url"), format(json), json.optInt("height", -1),
                    json.optInt("fps", -1), json.optInt("bitrate", -1), json.optString("resolution", "")));
        }
    }

    private static MediaFormat format(JSONObject json) throws JSONException {
        // A name that matches no MediaFormat constant throws IllegalArgumentException, not an
        // extractor parsing error.
        return MediaFormat.valueOf(json.getString("format"));
    }

    public String getName() {
        return name;
    }

    public List<VideoStream> getVideoStreams() {
        return videoStreams;
    }

    public List<VideoStream> getVideoOnlyStreams() {
        return videoOnlyStreams;
    }

    public List<AudioStream> getAudioStreams() {
        return audioStreams;
    }

    public List<SubtitlesStream> getSubtitles() {
        return subtitles;
    }
}
