// Stand-in server for what the app calls and can't reach here: the analysis backend (/api), YouTube's
// stream lists and files (/youtube, /media) and YouTube's resumable upload (/upload). Sign-in works
// with users and tokens in memory; the licence always refuses; the analysis splits the cues of the
// transcript it is sent into the requested number of windows.
// Run: main PORT MEDIA_FOLDER [UPLOAD_FOLDER]; tests start it in-process on port 0.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {
    private static final Pattern CUE = Pattern.compile(
            "(?:(\\d{1,2}):)?(\\d{2}):(\\d{2})[.,](\\d{3})\\s+-->\\s+(?:(\\d{1,2}):)?(\\d{2}):(\\d{2})[.,](\\d{3})[^\\n]*\\n((?:.+\\n)*)");
    private static final String[] STREAM_LISTS = {"video_streams", "video_only_streams", "audio_streams", "subtitles"};

    private final HttpServer server;
    private final File mediaDir;
    private final File uploadDir;
    private final Map<String, JSONObject> usersByEmail = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> usersByToken = new ConcurrentHashMap<>();
    private final Map<Integer, JSONObject> jobs = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> uploadSessions = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    public StandInServer(int port, File mediaDir, File uploadDir) throws IOException {
        this.mediaDir = mediaDir;
        this.uploadDir = uploadDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/api/", exchange -> handle(exchange, this::api));
        server.createContext("/youtube/", exchange -> handle(exchange, this::youtube));
        server.createContext("/media/", exchange -> handle(exchange, this::media));
        server.createContext("/upload", exchange -> handle(exchange, this::upload));
        server.start();
    }

    public static void main(String[] args) throws IOException {
        File media = new File(args[1]);
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), media,
                args.length > 2 ? new File(args[2]) : new File(media, "uploads"));
        System.out.println("Stand-in server: " + server.baseUrl() + " (/api, /youtube, /media, /upload)");
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Signs a registered user in and issues a new token, or returns null for a wrong email or
     * password.
     */
    public String login(String email, String password) {
        JSONObject user = usersByEmail.get(email == null ? "" : email.trim().toLowerCase());
        if (user == null || !user.optString("password").equals(password)) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        usersByToken.put(token, user);
        return token;
    }

    private interface Route {
        Reply answer(HttpExchange exchange, String path, byte[] body) throws IOException, JSONException;
    }

    private static final class Reply {
        final int status;
        final byte[] body;
        final String contentType;

        Reply(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }
    }

    private static Reply json(int status, JSONObject body) {
        return new Reply(status, body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static Reply message(int status, String message) throws JSONException {
        return json(status, new JSONObject().put("message", message));
    }

    private static Reply data(int status, JSONObject data) throws JSONException {
        return json(status, new JSONObject().put("data", data));
    }

    private void handle(HttpExchange exchange, Route route) throws IOException {
        Reply reply;
        try (InputStream input = exchange.getRequestBody()) {
            byte[] body = readAll(input);
            reply = route.answer(exchange, exchange.getRequestURI().getPath(), body);
        } catch (JSONException error) {
            reply = new Reply(400, "{\"message\":\"JSON tidak valid.\"}".getBytes(StandardCharsets.UTF_8), "application/json");
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(reply.body);
        }
    }

    private Reply api(HttpExchange exchange, String path, byte[] body) throws JSONException {
        String route = exchange.getRequestMethod() + " " + path.substring("/api/".length());
        JSONObject request = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
        if (route.equals("POST auth/register")) {
            return register(request);
        }
        if (route.equals("POST auth/login")) {
            String token = login(request.optString("email"), request.optString("password"));
            if (token == null) {
                return message(401, "Email atau password salah.");
            }
            return data(200, new JSONObject()
                    .put("token", token)
                    .put("user", publicUser(usersByToken.get(token)))
                    .put("has_active_license", false)
                    .put("requires_subscription", true));
        }

        JSONObject user = usersByToken.get(bearer(exchange));
        if (user == null) {
            return message(401, "Sesi tidak valid. Silakan masuk lagi.");
        }
        if (route.equals("GET auth/me")) {
            return data(200, new JSONObject().put("user", publicUser(user)).put("license", JSONObject.NULL));
        }
        if (route.equals("GET license/status")) {
            return message(422, "Langganan kamu belum aktif.");
        }
        String deviceUid = exchange.getRequestHeaders().getFirst("X-Device-UID");
        if (deviceUid == null || deviceUid.trim().isEmpty()) {
            return message(422, "Device UID wajib dikirim.");
        }
        if (route.equals("POST jobs/start")) {
            int id = ids.incrementAndGet();
            JSONObject job = new JSONObject()
                    .put("id", id)
                    .put("status", "created")
                    .put("requested_clips_count", request.optInt("requested_clips_count", 1));
            jobs.put(id, job);
            return data(201, job);
        }

        Matcher jobPath = Pattern.compile("(\\w+) jobs/(\\d+)(/[\\w-]+)?").matcher(route);
        JSONObject job = jobPath.matches() ? jobs.get(Integer.parseInt(jobPath.group(2))) : null;
        if (job == null) {
            return message(404, "Job tidak ditemukan.");
        }
        String action = exchange.getRequestMethod() + " " + (jobPath.group(3) == null ? "" : jobPath.group(3));
        if (action.equals("POST /subtitle-check-result")) {
            job.put("transcript_text", request.optString("transcript_text", ""));
            return data(200, job);
        }
        if (action.equals("POST /analyze")) {
            JSONArray highlights = highlights(job.optString("transcript_text", ""), job.getInt("requested_clips_count"));
            job.put("status", "done")
                    .put("analysis_status", highlights.length() == 0 ? "no_highlight" : "done")
                    .put("highlights", highlights);
            return data(200, job);
        }
        if (action.equals("GET ")) {
            return data(200, job);
        }
        return message(404, "Endpoint tidak ditemukan.");
    }

    private Reply register(JSONObject request) throws JSONException {
        String name = request.optString("name", "").trim();
        String email = request.optString("email", "").trim().toLowerCase();
        String password = request.optString("password", "");
        if (name.isEmpty() || email.isEmpty() || password.isEmpty()) {
            return message(422, "Nama, email dan password wajib diisi.");
        }
        if (!password.equals(request.optString("password_confirmation"))) {
            return message(422, "Konfirmasi password tidak sama.");
        }
        if (usersByEmail.containsKey(email)) {
            return message(422, "Email sudah terdaftar.");
        }
        JSONObject user = new JSONObject().put("name", name).put("email", email).put("password", password);
        usersByEmail.put(email, user);
        return json(201, new JSONObject().put("message", "Pendaftaran berhasil.")
                .put("data", new JSONObject().put("user", publicUser(user))));
    }

    private static JSONObject publicUser(JSONObject user) throws JSONException {
        return new JSONObject().put("name", user.getString("name")).put("email", user.getString("email"));
    }

    /**
     * Splits the transcript's cues, in order, into at most count windows of nearly equal cue
     * counts; each window runs from its first cue's start to its last cue's end.
     */
    static JSONArray highlights(String transcript, int count) throws JSONException {
        List<long[]> times = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        Matcher cue = CUE.matcher(transcript.replace("\r", "") + "\n");
        while (cue.find()) {
            times.add(new long[] {millis(cue, 1), millis(cue, 5)});
            texts.add(cue.group(9).trim().replaceAll("\\s+", " "));
        }
        JSONArray highlights = new JSONArray();
        int windows = Math.min(count, times.size());
        for (int i = 0; i < windows; i++) {
            int first = i * times.size() / windows;
            int last = (i + 1) * times.size() / windows - 1;
            String reason = String.join(" ", texts.subList(first, last + 1));
            highlights.put(new JSONObject()
                    .put("start_second", times.get(first)[0] / 1000.0)
                    .put("end_second", times.get(last)[1] / 1000.0)
                    .put("suggested_title", texts.get(first))
                    .put("reason", reason.length() > 200 ? reason.substring(0, 200) : reason));
        }
        return highlights;
    }

    private static long millis(Matcher cue, int group) {
        long hours = cue.group(group) == null ? 0 : Long.parseLong(cue.group(group));
        return ((hours * 60 + Long.parseLong(cue.group(group + 1))) * 60 + Long.parseLong(cue.group(group + 2))) * 1000
                + Long.parseLong(cue.group(group + 3));
    }

    /**
     * watch?v=ID answers MEDIA/ID/info.json with each stream's "file" turned into a "url" that
     * /media serves.
     */
    private Reply youtube(HttpExchange exchange, String path, byte[] body) throws IOException, JSONException {
        String query = exchange.getRequestURI().getQuery();
        String id = query != null && query.startsWith("v=") ? query.substring(2) : "";
        File info = new File(new File(mediaDir, id), "info.json");
        // This route answers JSON read from info.json, unlike YouTube, whose watch URL returns an
        // HTML page rather than a stream list.
        if (!path.equals("/youtube/watch") || id.isEmpty() || !info.isFile()) {
            return message(404, "Video tidak ditemukan.");
        }
        JSONObject json = new JSONObject(new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8));
        for (String key : STREAM_LISTS) {
            JSONArray streams = json.optJSONArray(key);
            for (int i = 0; streams != null && i < streams.length(); i++) {
                JSONObject stream = streams.getJSONObject(i);
                stream.put("url", baseUrl() + "/media/" + id + "/" + stream.remove("file"));
            }
        }
        return json(200, json);
    }

    private Reply media(HttpExchange exchange, String path, byte[] body) throws IOException, JSONException {
        File file = new File(mediaDir, path.substring("/media/".length()));
        if (!file.isFile()) {
            return message(404, "File tidak ditemukan.");
        }
        return new Reply(200, Files.readAllBytes(file.toPath()), "application/octet-stream");
    }

    /**
     * POST starts a session for the announced length and answers its URL in Location; PUT to that
     * URL stores the file when its length matches and answers the new video id.
     */
    private Reply upload(HttpExchange exchange, String path, byte[] body) throws IOException, JSONException {
        // Any non-empty Bearer token passes here, unlike YouTube, which checks that the OAuth
        // token is valid.
        if (bearer(exchange).isEmpty()) {
            return json(401, new JSONObject().put("error", new JSONObject().put("message", "Login Required")));
        }
        // Every POST opens a session whatever its query string, whereas YouTube's resumable start
        // also expects uploadType=resumable and a part parameter.
        if (exchange.getRequestMethod().equals("POST")) {
            String session = UUID.randomUUID().toString();
            JSONObject metadata = new JSONObject(new String(body, StandardCharsets.UTF_8));
            uploadSessions.put(session, metadata.put("length",
                    Long.parseLong(exchange.getRequestHeaders().getFirst("X-Upload-Content-Length"))));
            exchange.getResponseHeaders().set("Location", baseUrl() + "/upload/session/" + session);
            return new Reply(200, new byte[0], "application/json");
        }
        // The session is removed before the length check, so a short or partial PUT ends it;
        // YouTube instead keeps the session and answers 308 with the received range so the upload
        // can resume in chunks.
        JSONObject metadata = uploadSessions.remove(path.substring(path.lastIndexOf('/') + 1));
        if (metadata == null || !exchange.getRequestMethod().equals("PUT")) {
            return json(404, new JSONObject().put("error", new JSONObject().put("message", "Upload session not found")));
        }
        if (metadata.getLong("length") != body.length) {
            return json(400, new JSONObject().put("error", new JSONObject().put("message",
                    "Expected " + metadata.getLong("length") + " bytes, got " + body.length)));
        }
        String videoId = "video-" + ids.incrementAndGet();
        File stored = new File(uploadDir, videoId + ".mp4");
        uploadDir.mkdirs();
        Files.write(stored.toPath(), body);
        System.out.println("Upload: \"" + metadata.getJSONObject("snippet").optString("title") + "\" ("
                + metadata.getJSONObject("status").optString("privacyStatus") + ", " + body.length + " bytes) -> " + stored);
        // Only the new id comes back, whereas YouTube answers the full video resource, including
        // its snippet and status.
        return json(200, new JSONObject().put("id", videoId));
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header == null || !header.startsWith("Bearer ") ? "" : header.substring("Bearer ".length()).trim();
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }
}
