/*
 * Stand-in, not part of the app: the app's other outside services, which these machines cannot
 * reach, answered under the host names the app uses. register() installs them with StandIn.host:
 * - Grouple Auth (PKCE sign-in), user backups and localization moderation on the Grouple bases
 *   primary-node.example and lookup-relay.example (one service behind both names);
 * - the update feed and its APK, and the migration descriptor and its APK, on github.com, the
 *   bytes on the release-asset hosts, and the community config on raw.githubusercontent.com;
 * - telemetry events, source observations and source candidates;
 * - the legacy source registry and the signed registry and runtime pack envelopes.
 * Every service keeps what it receives in memory and answers from it. The stand-in holds none of the
 * app's signing keys: the signed registry and the runtime pack go out with an empty signature, and
 * the update APKs (target/stubs/update.apk and canonical.apk, made by stubs/prepare-update) are
 * unsigned, so the app refuses all of them; that refusal is the expected result.
 */

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds every answer in static maps that the handlers share, filled by register() before any
 * request. register() also publishes whichever update APKs exist under target/stubs, a
 * community.json file, one registry row and, if present, the packaged runtime pack. A sign-in runs
 * start, then exchange (by code) or resume (by state), which creates a bearer-token session; me,
 * logout and every backup call look that session up. Observations posted to the observations host
 * change the survivalScore that rows() reports on the registry hosts. Release download paths on
 * github.com redirect by asset id to asset() on an asset host.
 */
final class Services {
    static final String[] GROUPLE_HOSTS = {"primary-node.example", "lookup-relay.example"};
    static final String[] ASSET_HOSTS = {"release-assets.githubusercontent.com",
            "objects.githubusercontent.com", "github-releases.githubusercontent.com"};
    static final String[] EVENT_HOSTS = {"events-primary.example", "events-fallback.example", "events-backup.example"};
    static final String[] REGISTRY_HOSTS = {"registry-core.example", "registry-discovery.example", "registry-mirror.example"};
    static final String[] RUNTIME_HOSTS = {"runtime-core.example", "runtime-discovery.example"};

    static final SecureRandom RANDOM = new SecureRandom();

    static void register() throws IOException {
        for (String host : GROUPLE_HOSTS) {
            StandIn.host(host, "/api/auth/", Services::auth);
            StandIn.host(host, "/api/user-backups", Services::backups);
            StandIn.host(host, "/api/localization/", Services::localization);
        }
        publishUpdate();
        FILES.put("/example-owner/example-releases/main/community.json", StandIn.write(StandIn.obj(
                "schema", 1L,
                "telegramChannel", "https://t.me/skazkahub",
                "telegramFeedback", "https://t.me/skazkahub_chat")).getBytes(StandardCharsets.UTF_8));
        StandIn.host("github.com", Services::github);
        for (String host : ASSET_HOSTS) StandIn.host(host, "/assets/", Services::asset);
        StandIn.host("raw.githubusercontent.com", Services::raw);
        for (String host : EVENT_HOSTS) StandIn.host(host, "/api/client-events", Services::events);
        StandIn.host("observations.example", "/v1/", Services::observations);
        ROWS.add(new LinkedHashMap<>(StandIn.obj("sourceId", "zazaza", "host", "a2.zazaza.me",
                "trusted", true, "survivalScore", 90L, "globalPriority", 10L)));
        for (String host : REGISTRY_HOSTS) StandIn.host(host, "/v1/", Services::registry);
        Path pack = Paths.get("src/main/assets/runtime-pack-default.json");
        if (Files.isRegularFile(pack)) RUNTIME_PACK = Files.readAllBytes(pack);
        for (String host : RUNTIME_HOSTS) StandIn.host(host, "/api/runtime-pack", Services::runtimePack);
    }

    // ---- Grouple Auth ----

    static final String CALLBACK = "skazkahub://auth/callback";
    /** Provider → enabled; the disabled ones are announced as planned. */
    static final Map<String, Boolean> PROVIDERS = new LinkedHashMap<>();
    static {
        PROVIDERS.put("telegram", true);
        PROVIDERS.put("google", true);
        PROVIDERS.put("passkey", false);
        PROVIDERS.put("email", false);
    }
    static final long CODE_TTL = 10 * 60 * 1000L;
    static final long SESSION_TTL = 30L * 24 * 60 * 60 * 1000L;

    /** A sign-in begun at /api/auth/start; exchange finds it by code, resume by state. */
    static final class SignIn {
        final String state, challenge, provider, code;
        final long issuedAt = System.currentTimeMillis();
        boolean used;
        SignIn(String state, String challenge, String provider, String code) {
            this.state = state; this.challenge = challenge; this.provider = provider; this.code = code;
        }
    }

    static final class Session {
        final Map<String, Object> user;
        final long expiresAt;
        Session(Map<String, Object> user, long expiresAt) { this.user = user; this.expiresAt = expiresAt; }
    }

    static final Map<String, SignIn> BY_STATE = new ConcurrentHashMap<>();
    static final Map<String, SignIn> BY_CODE = new ConcurrentHashMap<>();
    static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();
    /** One account per provider: the stand-in's browser step signs in whoever reaches it. */
    static final Map<String, Map<String, Object>> USERS = new ConcurrentHashMap<>();

    static void auth(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if (path.equals("/api/auth/capabilities") && method.equals("GET")) {
            Map<String, Object> providers = new LinkedHashMap<>();
            PROVIDERS.forEach((name, enabled) -> providers.put(name, StandIn.obj("enabled", enabled, "planned", !enabled)));
            StandIn.json(ex, 200, StandIn.obj("ok", true, "service", "grouple-auth",
                    "appRedirect", CALLBACK, "providers", providers));
        } else if (path.equals("/api/auth/start") && method.equals("GET")) {
            start(ex);
        } else if (path.equals("/api/auth/exchange") && method.equals("POST")) {
            Map<String, Object> body = StandIn.jsonBody(ex);
            SignIn signIn = body == null ? null : BY_CODE.get(str(body, "code"));
            if (signIn == null || !signIn.state.equals(str(body, "state"))) {
                StandIn.json(ex, 400, error("invalid_grant"));
            } else {
                complete(ex, signIn, str(body, "codeVerifier"));
            }
        } else if (path.equals("/api/auth/resume") && method.equals("POST")) {
            Map<String, Object> body = StandIn.jsonBody(ex);
            if (body == null) { StandIn.json(ex, 400, error("invalid_json")); return; }
            SignIn signIn = BY_STATE.get(str(body, "state"));
            // The browser has not reached start for this state yet: the sign-in is still pending.
            if (signIn == null) StandIn.json(ex, 202, StandIn.obj("ok", false, "status", "pending"));
            else complete(ex, signIn, str(body, "codeVerifier"));
        } else if (path.equals("/api/auth/me") && method.equals("GET")) {
            Session session = session(ex);
            if (session == null) StandIn.json(ex, 401, error("unauthorized"));
            else StandIn.json(ex, 200, StandIn.obj("ok", true, "user", session.user, "expiresAt", session.expiresAt));
        } else if (path.equals("/api/auth/logout") && method.equals("POST")) {
            if (SESSIONS.remove(StandIn.bearer(ex)) == null) StandIn.json(ex, 401, error("unauthorized"));
            else StandIn.json(ex, 200, StandIn.obj("ok", true));
        } else {
            StandIn.json(ex, 404, error("not_found"));
        }
    }

    /**
     * The browser step: with a registered redirect and a well-formed state it signs the provider's
     * account in at once and sends the browser back to the app with a one-time code bound to the
     * S256 challenge; a refused request goes back with error and the same state.
     */
    static void start(HttpExchange ex) throws IOException {
        Map<String, String> q = StandIn.query(ex);
        String state = q.getOrDefault("state", "");
        if (!CALLBACK.equals(q.get("app_redirect")) || !state.matches("[A-Za-z0-9_-]{16,256}")) {
            StandIn.json(ex, 400, error("invalid_request"));
            return;
        }
        String provider = q.getOrDefault("provider", "");
        String challenge = q.getOrDefault("code_challenge", "");
        String query;
        if (!PROVIDERS.getOrDefault(provider, false)) {
            query = "error=provider_disabled";
        } else if (!challenge.matches("[A-Za-z0-9_-]{43}") || BY_STATE.containsKey(state)) {
            query = "error=invalid_request";
        } else {
            SignIn signIn = new SignIn(state, challenge, provider, "gac_" + hex(24));
            USERS.computeIfAbsent(provider, Services::account);
            BY_STATE.put(state, signIn);
            BY_CODE.put(signIn.code, signIn);
            query = "code=" + signIn.code;
        }
        ex.getResponseHeaders().set("Location", CALLBACK + "?" + query + "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8));
        StandIn.send(ex, 302, null, new byte[0]);
    }

    static Map<String, Object> account(String provider) {
        return new LinkedHashMap<>(StandIn.obj("id", "usr_" + hex(12),
                "displayName", "Читатель " + (provider.equals("google") ? "Google" : "Telegram"),
                "provider", provider,
                "username", "reader_" + provider,
                "email", provider.equals("google") ? "reader@example.com" : ""));
    }

    /** Trades a started sign-in for a session once the verifier matches its challenge; once only. */
    static void complete(HttpExchange ex, SignIn signIn, String verifier) throws IOException {
        synchronized (signIn) {
            if (!verifier.matches("[A-Za-z0-9._~-]{43,128}") || !s256(verifier).equals(signIn.challenge)) {
                StandIn.json(ex, 400, error("invalid_grant"));
                return;
            }
            if (signIn.used) { StandIn.json(ex, 409, error("already_completed")); return; }
            if (System.currentTimeMillis() - signIn.issuedAt > CODE_TTL) { StandIn.json(ex, 410, error("expired")); return; }
            signIn.used = true;
        }
        Map<String, Object> user = USERS.get(signIn.provider);
        String token = "gst_" + hex(32);
        long expiresAt = System.currentTimeMillis() + SESSION_TTL;
        SESSIONS.put(token, new Session(user, expiresAt));
        StandIn.json(ex, 200, StandIn.obj("ok", true, "token", token, "expiresAt", expiresAt, "user", user));
    }

    /** The live session of the request's bearer token, or null. */
    static Session session(HttpExchange ex) {
        String token = StandIn.bearer(ex);
        Session session = token.isEmpty() ? null : SESSIONS.get(token);
        if (session != null && session.expiresAt <= System.currentTimeMillis()) {
            SESSIONS.remove(token);
            return null;
        }
        return session;
    }

    // ---- user backups ----

    static final long BACKUP_LIMIT = 64L * 1024 * 1024;

    static final class Backup {
        final String id, userId, sha256, mode, deviceId, deviceName, appVersion, fingerprint, createdAt;
        final byte[] data;
        Backup(String id, String userId, byte[] data, HttpExchange ex) {
            this.id = id; this.userId = userId; this.data = data;
            sha256 = header(ex, "X-Backup-Sha256").toLowerCase();
            mode = header(ex, "X-Backup-Mode");
            deviceId = header(ex, "X-Backup-Device-Id");
            deviceName = header(ex, "X-Backup-Device-Name");
            appVersion = header(ex, "X-Backup-App-Version");
            fingerprint = header(ex, "X-Backup-Recovery-Fingerprint");
            createdAt = header(ex, "X-Backup-Created-At");
        }
        Map<String, Object> summary() {
            return StandIn.obj("id", id, "recoveryFingerprint", fingerprint, "mode", mode,
                    "createdAt", createdAt, "server", true, "telegram", "unavailable",
                    "sizeBytes", (long) data.length, "deviceName", deviceName, "deviceId", deviceId,
                    "appVersion", appVersion);
        }
    }

    /** Stored backups in upload order. */
    static final Map<String, Backup> BACKUPS = Collections.synchronizedMap(new LinkedHashMap<>());

    static void backups(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Session session = session(ex);
        if (!path.equals("/api/user-backups") && !path.startsWith("/api/user-backups/")) {
            StandIn.json(ex, 404, error("not_found"));
        } else if (session == null) {
            StandIn.json(ex, 401, error("unauthorized"));
        } else if (path.equals("/api/user-backups/upload") && method.equals("POST")) {
            upload(ex, (String) session.user.get("id"));
        } else if (path.equals("/api/user-backups") && method.equals("GET")) {
            List<Object> list = new ArrayList<>();
            synchronized (BACKUPS) {
                for (Backup backup : BACKUPS.values())
                    if (backup.userId.equals(session.user.get("id"))) list.add(0, backup.summary());
            }
            StandIn.json(ex, 200, StandIn.obj("ok", true, "backups", list));
        } else {
            Backup backup = BACKUPS.get(path.substring("/api/user-backups/".length()));
            if (backup == null || !backup.userId.equals(session.user.get("id"))) {
                StandIn.json(ex, 404, error("not_found"));
            } else if (method.equals("GET")) {
                ex.getResponseHeaders().set("X-Backup-Sha256", backup.sha256);
                StandIn.send(ex, 200, "application/octet-stream", backup.data);
            } else if (method.equals("DELETE")) {
                BACKUPS.remove(backup.id);
                StandIn.json(ex, 200, StandIn.obj("ok", true, "id", backup.id));
            } else {
                StandIn.json(ex, 405, error("method_not_allowed"));
            }
        }
    }

    static void upload(HttpExchange ex, String userId) throws IOException {
        String declared = header(ex, "Content-Length");
        if (declared.matches("\\d{1,18}") && Long.parseLong(declared) > BACKUP_LIMIT) {
            StandIn.json(ex, 413, error("backup_too_large"));
            return;
        }
        byte[] data = StandIn.body(ex);
        String problem = data.length == 0 ? "empty_backup"
                : data.length > BACKUP_LIMIT ? "backup_too_large"
                : !header(ex, "X-Backup-Sha256").equalsIgnoreCase(sha256(data)) ? "sha256_mismatch"
                : !header(ex, "X-Backup-Format-Version").equals("1") ? "unsupported_format"
                : !header(ex, "X-Backup-Mode").matches("standard|full") ? "invalid_mode"
                : !header(ex, "X-Backup-Device-Id").matches("[A-Za-z0-9_-]{16,96}") ? "invalid_device"
                : header(ex, "X-Backup-Recovery-Fingerprint").isEmpty() ? "missing_fingerprint"
                : !instant(header(ex, "X-Backup-Created-At")) ? "invalid_created_at" : "";
        if (!problem.isEmpty()) {
            StandIn.json(ex, problem.equals("backup_too_large") ? 413 : 400, error(problem));
            return;
        }
        Backup backup = new Backup("bkp_" + hex(16), userId, data, ex);
        BACKUPS.put(backup.id, backup);
        StandIn.json(ex, 201, StandIn.obj("ok", true, "backup", StandIn.obj("id", backup.id,
                "telegram", "unavailable", "sizeBytes", (long) data.length, "createdAt", backup.createdAt)));
    }

    // ---- localization moderation ----

    static final Map<String, Map<String, Object>> SUGGESTIONS = new ConcurrentHashMap<>();

    static void localization(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if (path.equals("/api/localization/suggestions") && method.equals("POST")) {
            Map<String, Object> body = StandIn.jsonBody(ex);
            if (body == null) { StandIn.json(ex, 400, error("invalid_json")); return; }
            String key = str(body, "key"), locale = str(body, "locale"), proposed = str(body, "proposed");
            if (key.isEmpty() || key.length() > 500 || !locale.matches("[a-z]{2}(-[A-Za-z]{2})?")
                    || proposed.trim().isEmpty() || proposed.length() > 2000 || str(body, "comment").length() > 1000) {
                StandIn.json(ex, 400, error("invalid_suggestion"));
                return;
            }
            String id = "sug_" + hex(8);
            // Nobody moderates here, so a suggestion stays pending.
            SUGGESTIONS.put(id, StandIn.obj("id", id, "status", "pending", "key", key, "locale", locale,
                    "original", str(body, "original"), "proposed", proposed, "comment", str(body, "comment")));
            StandIn.json(ex, 201, StandIn.obj("ok", true, "id", id));
        } else if (path.startsWith("/api/localization/suggestions/") && method.equals("GET")) {
            Map<String, Object> suggestion = SUGGESTIONS.get(path.substring("/api/localization/suggestions/".length()));
            if (suggestion == null) StandIn.json(ex, 404, error("not_found"));
            else StandIn.json(ex, 200, StandIn.obj("ok", true, "id", suggestion.get("id"),
                    "status", suggestion.get("status"), "key", suggestion.get("key"), "locale", suggestion.get("locale")));
        } else {
            StandIn.json(ex, 404, error("not_found"));
        }
    }

    // ---- releases on github.com, their assets, raw files ----

    static final class Asset {
        final long id;
        final String name, type;
        final byte[] data;
        Asset(long id, String name, String type, byte[] data) { this.id = id; this.name = name; this.type = type; this.data = data; }
    }

    static final AtomicLong ASSET_IDS = new AtomicLong(200_000_000L);
    /** "owner/repo" → tag → file name → asset; the last tag put is the latest release. */
    static final Map<String, LinkedHashMap<String, Map<String, Asset>>> RELEASES = new ConcurrentHashMap<>();
    static final Map<Long, Asset> ASSETS = new ConcurrentHashMap<>();
    /** Path on raw.githubusercontent.com → bytes. */
    static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

    static void release(String repo, String tag, String name, String type, byte[] data) {
        Asset asset = new Asset(ASSET_IDS.incrementAndGet(), name, type, data);
        ASSETS.put(asset.id, asset);
        RELEASES.computeIfAbsent(repo, k -> new LinkedHashMap<>())
                .computeIfAbsent(tag, k -> new LinkedHashMap<>()).put(name, asset);
    }

    /**
     * Publishes, as release v<versionName> of example-owner/skazka-hub-releases, the APKs that
     * stubs/prepare-update made: target/stubs/update.apk described by update.json and
     * target/stubs/canonical.apk described by update-canonical.json, each manifest taking the
     * package, version and minSdk from the .properties file beside its APK and the size and SHA-256
     * from the file.
     */
    static void publishUpdate() throws IOException {
        for (String[] item : new String[][]{{"update", "update.json", "zaza-reader-"}, {"canonical", "update-canonical.json", "skazka-hub-"}}) {
            Path apk = Paths.get("target/stubs/" + item[0] + ".apk");
            Path properties = Paths.get("target/stubs/" + item[0] + ".properties");
            if (!Files.isRegularFile(apk) || !Files.isRegularFile(properties)) {
                System.out.println("no " + apk + " (run stubs/prepare-update): " + item[1] + " is not published");
                continue;
            }
            Properties values = new Properties();
            try (java.io.Reader in = Files.newBufferedReader(properties, StandardCharsets.UTF_8)) { values.load(in); }
            byte[] data = Files.readAllBytes(apk);
            String repo = "example-owner/skazka-hub-releases";
            String name = values.getProperty("versionName");
            String tag = "v" + name;
            String file = item[2] + name + ".apk";
            release(repo, tag, file, "application/vnd.android.package-archive", data);
            release(repo, tag, item[1], "application/json", StandIn.write(StandIn.obj(
                    "schema", 1L,
                    "packageName", values.getProperty("packageName"),
                    "versionCode", Long.parseLong(values.getProperty("versionCode")),
                    "versionName", name,
                    "minSdk", Long.parseLong(values.getProperty("minSdk")),
                    "size", (long) data.length,
                    "sha256", sha256(data),
                    "apkUrl", "https://github.com/" + repo + "/releases/download/" + tag + "/" + file,
                    "notes", "Сборка " + name + " для проверки обновления на стенде.")).getBytes(StandardCharsets.UTF_8));
        }
    }

    static final Pattern LATEST = Pattern.compile("/([^/]+/[^/]+)/releases/latest/download/([^/]+)");
    static final Pattern TAGGED = Pattern.compile("/([^/]+/[^/]+)/releases/download/([^/]+)/([^/]+)");

    /** Release downloads as GitHub answers them: latest → tagged → the asset host. */
    static void github(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!ex.getRequestMethod().matches("GET|HEAD")) { StandIn.text(ex, 405, "Method Not Allowed"); return; }
        Matcher latest = LATEST.matcher(path), tagged = TAGGED.matcher(path);
        String location = null;
        if (latest.matches()) {
            LinkedHashMap<String, Map<String, Asset>> releases = RELEASES.get(latest.group(1));
            String tag = releases == null || releases.isEmpty() ? null : new ArrayList<>(releases.keySet()).get(releases.size() - 1);
            if (tag != null && releases.get(tag).containsKey(latest.group(2)))
                location = "https://github.com/" + latest.group(1) + "/releases/download/" + tag + "/" + latest.group(2);
        } else if (tagged.matches()) {
            LinkedHashMap<String, Map<String, Asset>> releases = RELEASES.get(tagged.group(1));
            Map<String, Asset> assets = releases == null ? null : releases.get(tagged.group(2));
            Asset asset = assets == null ? null : assets.get(tagged.group(3));
            // GitHub redirects to a signed URL on an asset host that expires after a short time;
            // here the URL is a plain /assets/<id> path with no signature and no expiry.
            if (asset != null) location = "https://release-assets.githubusercontent.com/assets/" + asset.id;
        }
        if (location == null) { StandIn.text(ex, 404, "Not Found"); return; }
        ex.getResponseHeaders().set("Location", location);
        StandIn.send(ex, 302, null, new byte[0]);
    }

    static void asset(HttpExchange ex) throws IOException {
        String id = ex.getRequestURI().getPath().substring("/assets/".length());
        Asset asset = id.matches("\\d{1,18}") ? ASSETS.get(Long.parseLong(id)) : null;
        if (asset == null) { StandIn.text(ex, 404, "Not Found"); return; }
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + asset.name);
        StandIn.bytes(ex, asset.type, asset.data);
    }

    static void raw(HttpExchange ex) throws IOException {
        byte[] file = FILES.get(ex.getRequestURI().getPath());
        if (file == null) StandIn.text(ex, 404, "404: Not Found");
        else StandIn.send(ex, 200, "text/plain; charset=utf-8", file);
    }

    // ---- telemetry ----

    static final List<String> SEVERITIES = List.of("info", "warning", "error", "critical");
    /** clientEventId → eventId, so a resent event gets the id it got the first time. */
    static final Map<String, String> EVENT_IDS = new ConcurrentHashMap<>();
    static final List<Map<String, Object>> EVENTS = Collections.synchronizedList(new ArrayList<>());

    static void events(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/api/client-events")) { StandIn.json(ex, 404, error("not_found")); return; }
        if (!ex.getRequestMethod().equals("POST")) { StandIn.json(ex, 405, error("method_not_allowed")); return; }
        byte[] raw = StandIn.body(ex);
        if (raw.length > 16 * 1024) { StandIn.json(ex, 413, error("event_too_large")); return; }
        Map<String, Object> event = object(raw);
        if (event == null) { StandIn.json(ex, 400, error("invalid_json")); return; }
        String invalid = !"skazka-hub".equals(header(ex, "X-Grouple-Client")) ? "client"
                : !str(event, "clientEventId").matches("[A-Za-z0-9_-]{1,128}") ? "clientEventId"
                : !instant(str(event, "timestamp")) ? "timestamp"
                : !"skazka-hub".equals(event.get("appId")) ? "appId"
                : !(event.get("appVersion") instanceof String) || str(event, "appVersion").length() > 64 ? "appVersion"
                : !str(event, "type").matches("[a-z0-9_.-]{1,96}") ? "type"
                : !SEVERITIES.contains(str(event, "severity")) ? "severity"
                : !(event.get("data") instanceof Map) ? "data"
                : event.containsKey("sourceId") && str(event, "sourceId").length() > 80 ? "sourceId" : "";
        if (!invalid.isEmpty()) {
            StandIn.json(ex, 422, StandIn.obj("ok", false, "error", "invalid_event", "field", invalid));
            return;
        }
        boolean[] fresh = {false};
        String eventId = EVENT_IDS.computeIfAbsent(str(event, "clientEventId"), k -> {
            fresh[0] = true;
            return "evt_" + hex(12);
        });
        if (fresh[0]) {
            event.put("eventId", eventId);
            event.put("receivedAt", Instant.now().toString());
            event.put("receivedBy", ex.getRequestHeaders().getFirst("Host"));
            EVENTS.add(event);
        }
        StandIn.json(ex, 202, StandIn.obj("ok", true, "eventId", eventId, "duplicate", !fresh[0]));
    }

    // ---- source observations and candidates ----

    static final String DNS_NAME = "[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)+";
    static final Map<String, Map<String, Object>> OBSERVATIONS = new ConcurrentHashMap<>();
    static final Map<String, Map<String, Object>> CANDIDATES = new ConcurrentHashMap<>();

    static void observations(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean observation = path.equals("/v1/observations");
        if (!observation && !path.equals("/v1/source-candidates")) { StandIn.json(ex, 404, error("not_found")); return; }
        if (!ex.getRequestMethod().equals("POST")) { StandIn.json(ex, 405, error("method_not_allowed")); return; }
        byte[] raw = StandIn.body(ex);
        if (raw.length > 4096) { StandIn.json(ex, 413, error("too_large")); return; }
        Map<String, Object> body = object(raw);
        if (body == null) { StandIn.json(ex, 400, error("invalid_json")); return; }
        String common = !str(body, "installation_hash").matches("[0-9a-f]{64}") ? "installation_hash"
                : !str(body, "source_id").matches("[a-z0-9_-]{1,64}") ? "source_id"
                : !str(body, "host").matches(DNS_NAME) ? "host"
                : !instant(str(body, "client_timestamp")) ? "client_timestamp" : "";
        String id = str(body, observation ? "observation_id" : "candidate_id");
        String invalid = !common.isEmpty() ? common
                : !id.matches("[A-Za-z0-9_-]{1,128}") ? (observation ? "observation_id" : "candidate_id")
                : observation && !(body.get("reachable") instanceof Boolean) ? "reachable"
                : observation && !str(body, "result").matches("[a-z_]{1,32}") ? "result"
                : observation && !(body.get("latency_ms") instanceof Long
                        && (Long) body.get("latency_ms") >= 0 && (Long) body.get("latency_ms") <= 60_000) ? "latency_ms"
                : !observation && !str(body, "origin").matches("manual|redirect") ? "origin" : "";
        if (!invalid.isEmpty()) {
            StandIn.json(ex, 422, StandIn.obj("ok", false, "error", "invalid_report", "field", invalid));
            return;
        }
        body.put("receivedAt", Instant.now().toString());
        boolean duplicate = (observation ? OBSERVATIONS : CANDIDATES).putIfAbsent(id, body) != null;
        // A candidate is recorded for review; it does not become a registry row by itself.
        StandIn.json(ex, 202, observation ? StandIn.obj("ok", true, "id", id, "duplicate", duplicate)
                : StandIn.obj("ok", true, "id", id, "duplicate", duplicate, "status", "pending_review"));
    }

    // ---- source registry ----

    /** The registry rows this stand-in holds (one mirror of zazaza). */
    static final List<Map<String, Object>> ROWS = Collections.synchronizedList(new ArrayList<>());
    static final long REGISTRY_REVISION = 1L;
    static final Instant REGISTRY_GENERATED = Instant.now();

    /**
     * The rows as served: a row's survivalScore becomes the share (0-100) of reachable reports among
     * the observations received for its host, once there are any.
     */
    static List<Object> rows() {
        List<Object> out = new ArrayList<>();
        synchronized (ROWS) {
            for (Map<String, Object> row : ROWS) {
                Map<String, Object> copy = new LinkedHashMap<>(row);
                long total = 0, reachable = 0;
                for (Map<String, Object> seen : OBSERVATIONS.values()) {
                    if (!row.get("host").equals(seen.get("host")) || !row.get("sourceId").equals(seen.get("source_id"))) continue;
                    total++;
                    if (Boolean.TRUE.equals(seen.get("reachable"))) reachable++;
                }
                if (total > 0) copy.put("survivalScore", Math.round(100.0 * reachable / total));
                out.add(copy);
            }
        }
        return out;
    }

    static void registry(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!ex.getRequestMethod().equals("GET")) { StandIn.json(ex, 405, error("method_not_allowed")); return; }
        if (path.equals("/v1/sources")) {
            StandIn.json(ex, 200, StandIn.obj("ok", true, "sources", rows()));
        } else if (path.equals("/v1/source-registry")) {
            byte[] payload = StandIn.write(StandIn.obj("format", "grouple-source-registry", "schema", 1L,
                    "revision", REGISTRY_REVISION, "sources", rows(),
                    "generatedAt", REGISTRY_GENERATED.toString(),
                    "expiresAt", REGISTRY_GENERATED.plusSeconds(7L * 24 * 60 * 60).toString())).getBytes(StandardCharsets.UTF_8);
            // No private key for source-registry-v1 exists here: the 256-byte signature is blank.
            StandIn.json(ex, 200, StandIn.obj("format", "grouple-source-registry-envelope", "schema", 1L,
                    "keyId", "source-registry-v1", "algorithm", "SHA256withRSA",
                    "payload", Base64.getEncoder().encodeToString(payload),
                    "signature", Base64.getEncoder().encodeToString(new byte[256])));
        } else {
            StandIn.json(ex, 404, error("not_found"));
        }
    }

    // ---- runtime pack ----

    /** The pack served: the app's packaged runtime-pack-default.json, read at start. */
    static byte[] RUNTIME_PACK;

    static void runtimePack(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/api/runtime-pack")) { StandIn.json(ex, 404, error("not_found")); return; }
        if (!ex.getRequestMethod().equals("GET")) { StandIn.json(ex, 405, error("method_not_allowed")); return; }
        if (RUNTIME_PACK == null) { StandIn.json(ex, 503, error("no_pack")); return; }
        // No private key for runtime-v1 exists here: the 64-byte Ed25519 signature is blank.
        StandIn.json(ex, 200, StandIn.obj("format", "grouple-runtime-envelope", "schema", 1L,
                "keyId", "runtime-v1", "algorithm", "Ed25519",
                "payload", Base64.getEncoder().encodeToString(RUNTIME_PACK),
                "signature", Base64.getEncoder().encodeToString(new byte[64])));
    }

    // ---- small helpers ----

    static Map<String, Object> error(String code) {
        return StandIn.obj("ok", false, "error", code);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> object(byte[] raw) {
        try {
            Object value = StandIn.parse(new String(raw, StandardCharsets.UTF_8));
            return value instanceof Map ? (Map<String, Object>) value : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** A string member, or "" when it is missing or not a string. */
    static String str(Map<String, Object> object, String key) {
        Object value = object.get(key);
        return value instanceof String ? (String) value : "";
    }

    static String header(HttpExchange ex, String name) {
        String value = ex.getRequestHeaders().getFirst(name);
        return value == null ? "" : value.trim();
    }

    static boolean instant(String value) {
        try { Instant.parse(value); return true; } catch (DateTimeParseException e) { return false; }
    }

    static String hex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return hex(value);
    }

    static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    static String sha256(byte[] data) {
        try { return hex(MessageDigest.getInstance("SHA-256").digest(data)); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** The PKCE S256 challenge of a verifier: unpadded base64url of its SHA-256. */
    static String s256(String verifier) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private Services() {}
}
