/*
 * Runs a PKCE sign-in against a Grouple Auth server picked from trustedBases. discover probes each
 * base for a capabilities document. begin stores a pending state and verifier in
 * GroupleAccountStore and opens the start URL outside the app. handleCallback or resumePending
 * later trade that pending record for a session token, and refresh and logout work from the saved
 * session. Every network call goes through requestStatus, which returns the status and a JSON body
 * capped at MAX_RESPONSE, and every path that uses a base first checks that it is still in
 * trustedBases.
 */
package me.zaza.reader;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Нативный клиент Grouple Auth. Вход открывается через внешний HTTPS, а токен сохраняется
 * только после обмена кода, привязанного к PKCE-verifier.
 */
final class GroupleAuthClient {
    /**
     * Callback URI the server must echo as appRedirect in discover; handleCallback matches the
     * same scheme, host and path piece by piece.
     */
    static final String APP_CALLBACK = "skazkahub://auth/callback";

    /**
     * Byte cap on any response body read by readLimited: 65,536 bytes.
     */
    private static final int MAX_RESPONSE = 64 * 1024;
    /**
     * Lifetime of a pending sign-in, 900,000 ms (15 minutes), measured from store.pendingAt().
     */
    private static final long PENDING_TTL = 15 * 60 * 1000L;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Ensures only one resumePending request is in flight at a time; it is reset in that task's
     * finally block.
     */
    private static final AtomicBoolean RESUME_RUNNING = new AtomicBoolean(false);

    private GroupleAuthClient() {}

    /**
     * Tries bases in trustedBases order and returns the first that reports ok, service
     * grouple-auth and exactly APP_CALLBACK. A base that answers with other JSON is skipped
     * without recording an error. If nothing matches, the last IOException is rethrown, or a
     * generic one when no base failed with an exception or the list was empty.
     */
    static Capabilities discover(MainActivity activity) throws IOException {
        IOException last = null;
        for (String base : trustedBases(activity)) {
            try {
                JSONObject json = request("GET", base + "/api/auth/capabilities", null, "");
                if (json.optBoolean("ok")
                        && "grouple-auth".equals(json.optString("service"))
                        && APP_CALLBACK.equals(json.optString("appRedirect"))) return new Capabilities(base, json);
            } catch (IOException e) { last = e; }
        }
        throw last == null ? new IOException("Grouple Auth пока недоступен") : last;
    }

    /**
     * Makes a 48-byte verifier (64 URL-safe base64 chars) and sends only its SHA-256 as
     * code_challenge. It also makes a 32-byte state (43 chars) that the callback must return. Any
     * failure clears the pending record, so a half-started attempt does not linger.
     */
    static void begin(MainActivity activity, Capabilities capabilities, String provider) {
        if (capabilities == null || !capabilities.enabled(provider)) {
            activity.toast("Этот способ входа пока не настроен");
            return;
        }
        try {
            String verifier = randomToken(48);
            String challenge = sha256(verifier);
            String state = randomToken(32);
            // Written before the browser opens so that a callback arriving later can find the
            // state, verifier and base.
            new GroupleAccountStore(activity).pending(capabilities.base, state, verifier, provider);
            Uri start = Uri.parse(capabilities.base + "/api/auth/start").buildUpon()
                    .appendQueryParameter("provider", provider)
                    .appendQueryParameter("app_redirect", APP_CALLBACK)
                    .appendQueryParameter("state", state)
                    .appendQueryParameter("code_challenge", challenge)
                    .build();
            GroupleAuthSurface.openWebAuth(activity, start);
        } catch (Exception ignored) {
            new GroupleAccountStore(activity).clearPending();
            activity.toast("Не удалось открыть вход через " + providerName(provider));
        }
    }

    static boolean handleCallback(MainActivity activity, Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || !"skazkahub".equals(uri.getScheme()) || !"auth".equals(uri.getHost())
                || !"/callback".equals(uri.getPath())) return false;
        GroupleAccountStore store = new GroupleAccountStore(activity);
        String expectedState = store.pendingState();
        String resultState = value(uri.getQueryParameter("state"));
        String base = store.pendingBase();
        String verifier = store.pendingVerifier();
        // A negative age means the clock is now before pendingAt; the check below treats it like
        // an expired record.
        long age = System.currentTimeMillis() - store.pendingAt();
        // An empty expected state means no attempt is pending, so any callback is refused; an
        // empty or untrusted pending base also fails the trustedBases check.
        if (expectedState.isEmpty() || age < 0 || age > PENDING_TTL
                || !constantTime(expectedState, resultState)
                || !trustedBases(activity).contains(base)) {
            store.clearPending();
            activity.toast("Ссылка входа устарела или не принадлежит этому устройству");
            return true;
        }
        String error = value(uri.getQueryParameter("error"));
        if (!error.isEmpty()) {
            store.clearPending();
            activity.toast("Вход отменён или не завершён");
            new GroupleAccountUi(activity).show();
            return true;
        }
        String code = value(uri.getQueryParameter("code"));
        // 43 chars is the PKCE minimum verifier length; begin always produces 64.
        if (code.isEmpty() || code.length() > 4096 || verifier.length() < 43) {
            store.clearPending();
            activity.toast("Сервер не вернул корректный код входа");
            return true;
        }
        activity.status.setText("Завершение входа в Grouple…");
        // The code, state, verifier and base are locals read before the task starts, so later
        // changes to the store do not alter this exchange.
        CatalogUi.EXEC.execute(() -> {
            try {
                JSONObject body = new JSONObject()
                        .put("code", code).put("state", resultState).put("codeVerifier", verifier);
                JSONObject result = request("POST", base + "/api/auth/exchange", body, "");
                // A 2xx reply without ok:true still counts as a failure and reaches the catch,
                // which clears the pending record.
                if (!result.optBoolean("ok")) throw new IOException("exchange rejected");
                String token = result.optString("token");
                long expiresAt = result.optLong("expiresAt", 0L);
                JSONObject user = result.optJSONObject("user");
                // expiresAt is in epoch milliseconds; a missing value defaults to 0 and is
                // rejected.
                if (expiresAt <= System.currentTimeMillis() || user == null) throw new IOException("invalid session");
                store.save(base, token, expiresAt, user);
                store.clearPending();
                activity.handler.post(() -> {
                    activity.toast("Вход в Grouple выполнен");
                    new GroupleAccountUi(activity).show();
                });
            } catch (Exception ignored) {
                store.clearPending();
                activity.handler.post(() -> {
                    activity.status.setText("Grouple · вход не завершён");
                    activity.toast("Не удалось завершить вход. Повторите попытку.");
                    new GroupleAccountUi(activity).show();
                });
            }
        });
        return true;
    }

    /**
     * Asks the server whether a sign-in finished without its callback reaching the app. It returns
     * quietly when the user is already signed in or the pending record is incomplete, and clears
     * stale or untrusted records. Errors after the request leave the pending record in place, so a
     * later call can retry until PENDING_TTL runs out.
     */
    static void resumePending(MainActivity activity) {
        GroupleAccountStore store = new GroupleAccountStore(activity);
        if (store.isSignedIn()) return;
        String state = store.pendingState();
        String verifier = store.pendingVerifier();
        String base = store.pendingBase();
        long age = System.currentTimeMillis() - store.pendingAt();
        if (state.isEmpty() || verifier.length() < 43 || base.isEmpty()) return;
        if (age < 0 || age > PENDING_TTL || !trustedBases(activity).contains(base)) { store.clearPending(); return; }
        // A second call while a request is running returns here without doing anything.
        if (!RESUME_RUNNING.compareAndSet(false, true)) return;
        CatalogUi.EXEC.execute(() -> {
            try {
                JSONObject body = new JSONObject().put("state", state).put("codeVerifier", verifier);
                HttpJson response = requestStatus("POST", base + "/api/auth/resume", body, "");
                // 202: вход ещё не завершён, ожидание сохраняется
                if (response.status == HttpURLConnection.HTTP_ACCEPTED) return;
                if (response.status < 200 || response.status >= 300 || !response.body.optBoolean("ok")) {
                    throw new IOException("resume rejected: HTTP " + response.status);
                }
                String token = response.body.optString("token");
                long expiresAt = response.body.optLong("expiresAt", 0L);
                JSONObject user = response.body.optJSONObject("user");
                // Rejects a token shorter than 20 chars, a missing user or an expiry that has
                // already passed.
                if (token.length() < 20 || expiresAt <= System.currentTimeMillis() || user == null) {
                    throw new IOException("invalid resumed session");
                }
                store.save(base, token, expiresAt, user);
                store.clearPending();
                activity.handler.post(() -> {
                    // The activity may have been closed while the request ran; in that case the
                    // result stays stored but nothing is shown.
                    if (activity.isDestroyed() || activity.isFinishing()) return;
                    activity.toast("Вход в Grouple выполнен");
                    new GroupleAccountUi(activity, () -> new SettingsUi(activity).show()).show();
                });
            } catch (Exception ignored) {
            } finally {
                RESUME_RUNNING.set(false);
            }
        });
    }

    /**
     * Clears the local session and runs afterLocal synchronously, so the signed-out state does not
     * wait on the network. Server-side logout is sent on EXEC with the captured token and only for
     * a trusted base; its result is ignored.
     */
    static void logout(MainActivity activity, Runnable afterLocal) {
        GroupleAccountStore store = new GroupleAccountStore(activity);
        String base = store.sessionBase();
        String token = store.token();
        store.clear();
        if (afterLocal != null) afterLocal.run();
        if (base.isEmpty() || token.isEmpty() || !trustedBases(activity).contains(base)) return;
        CatalogUi.EXEC.execute(() -> {
            try { request("POST", base + "/api/auth/logout", new JSONObject(), token); } catch (Exception ignored) { }
        });
    }

    /**
     * Blocks on a network GET, so callers must run it off the main thread. Returns true only when
     * /me answers ok with a user, and keeps the stored expiresAt if the reply omits it. A network
     * or server failure returns false but keeps the session; only an incomplete or untrusted
     * session is cleared.
     */
    static boolean refresh(MainActivity activity) {
        GroupleAccountStore store = new GroupleAccountStore(activity);
        if (!store.isSignedIn()) return false;
        String base = store.sessionBase();
        String token = store.token();
        if (base.isEmpty() || token.isEmpty() || !trustedBases(activity).contains(base)) {
            store.clear();
            return false;
        }
        try {
            JSONObject result = request("GET", base + "/api/auth/me", null, token);
            JSONObject user = result.optJSONObject("user");
            long expiresAt = result.optLong("expiresAt", store.expiresAt());
            if (!result.optBoolean("ok") || user == null) throw new IOException("session rejected");
            store.save(base, token, expiresAt, user);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Builds an ordered, de-duplicated list of https origins: the primary API first, then the
     * fallbacks, with VERCEL_BASE kept only while mayUseVercel allows it. If the runtime pack
     * fails at any point, the two built-in bases are appended after whatever had already been
     * added.
     */
    static List<String> trustedBases(android.content.Context context) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        try {
            RuntimePack pack = RuntimePackStore.load(context);
            addHttps(result, pack.primaryApi());
            JSONArray fallbacks = pack.fallbackApis();
            for (int i = 0; i < fallbacks.length(); i++) {
                String base = trimSlash(fallbacks.optString(i));
                // Vercel используется только когда политика бэкенда это разрешает.
                if (!GroupleBackendPolicy.VERCEL_BASE.equals(base)
                        || GroupleBackendPolicy.mayUseVercel(context)) addHttps(result, base);
            }
        } catch (Exception ignored) {
            // Пакет не загрузился — остаются встроенные адреса.
            addHttps(result, "https://primary-node.example");
            addHttps(result, "https://lookup-relay.example");
        }
        return new ArrayList<>(result);
    }

    private static void addHttps(Set<String> result, String base) {
        String normalized = trimSlash(base);
        try {
            URL url = new URL(normalized);
            if ("https".equalsIgnoreCase(url.getProtocol()) && url.getQuery() == null
                    && url.getRef() == null && (url.getPath().isEmpty() || "/".equals(url.getPath()))) {
                result.add(normalized);
            }
        } catch (Exception ignored) { }
    }

    static HttpJson requestStatus(String method, String address, JSONObject body, String token)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(9000);
        // Redirects are not followed, so a 3xx comes back as a non-2xx status instead of the body
        // and token being sent to another address.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "SkazkaHub/" + InstalledVersion.nameForUserAgent());
        if (token != null && !token.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The body length is known in advance, so it is sent with a fixed Content-Length
            // instead of being buffered by the connection.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
        }
        int status = connection.getResponseCode();
        // Error bodies are read too, so resumePending can inspect JSON that comes with a non-2xx
        // status; a null stream becomes "{}".
        InputStream stream = status >= 200 && status < 300
                ? connection.getInputStream() : connection.getErrorStream();
        String response = stream == null ? "{}" : readLimited(stream);
        connection.disconnect();
        try {
            // An empty body parses as {}, so callers see missing fields rather than an exception.
            return new HttpJson(status, new JSONObject(response.isEmpty() ? "{}" : response));
        } catch (Exception e) {
            throw new IOException("Некорректный ответ Grouple Auth", e);
        }
    }

    private static JSONObject request(String method, String address, JSONObject body, String token)
            throws IOException {
        HttpJson response = requestStatus(method, address, body, token);
        if (response.status < 200 || response.status >= 300) {
            throw new IOException("Grouple Auth HTTP " + response.status);
        }
        return response.body;
    }

    /**
     * Throws as soon as the total would pass 65,536 bytes and closes the input through
     * try-with-resources. It decodes UTF-8 only after the whole read, so multibyte characters are
     * never split across buffers.
     */
    private static String readLimited(InputStream input) throws IOException {
        try (InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (out.size() + read > MAX_RESPONSE) throw new IOException("Слишком большой ответ Grouple Auth");
                out.write(buffer, 0, read);
            }
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * n random bytes encode to ceil(4n/3) unpadded chars: 32 gives 43, 48 gives 64.
     */
    private static String randomToken(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * The verifier is base64url and therefore pure ASCII; the 32-byte digest encodes to 43 chars,
     * giving the S256 code challenge.
     */
    private static String sha256(String value) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return Base64.encodeToString(digest.digest(value.getBytes(StandardCharsets.US_ASCII)),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Checks every char without exiting early, so the time taken does not depend on where the
     * first mismatch is; null or a length difference returns false at once.
     */
    private static boolean constantTime(String expected, String actual) {
        if (expected == null || actual == null || expected.length() != actual.length()) return false;
        int diff = 0;
        for (int i = 0; i < expected.length(); i++) diff |= expected.charAt(i) ^ actual.charAt(i);
        return diff == 0;
    }

    private static String trimSlash(String value) {
        String result = value == null ? "" : value.trim();
        while (result.endsWith("/")) result = result.substring(0, result.length() - 1);
        return result;
    }

    private static String value(String value) { return value == null ? "" : value; }

    /**
     * Display name used in toasts; an unknown provider string is returned unchanged.
     */
    static String providerName(String provider) {
        if ("telegram".equals(provider)) return "Telegram";
        if ("google".equals(provider)) return "Google";
        if ("passkey".equals(provider)) return "Passkey";
        if ("email".equals(provider)) return "e-mail";
        return provider;
    }

    /**
     * Holds the base that passed discover together with its raw JSON. enabled and planned read
     * providers.<name>.enabled or .planned, and return false when any level is missing.
     */
    static final class Capabilities {
        final String base;
        final JSONObject raw;
        Capabilities(String base, JSONObject raw) { this.base = base; this.raw = raw; }
        boolean enabled(String provider) {
            JSONObject providers = raw.optJSONObject("providers");
            JSONObject p = providers == null ? null : providers.optJSONObject(provider);
            return p != null && p.optBoolean("enabled", false);
        }
        boolean planned(String provider) {
            JSONObject providers = raw.optJSONObject("providers");
            JSONObject p = providers == null ? null : providers.optJSONObject(provider);
            return p != null && p.optBoolean("planned", false);
        }
    }

    /**
     * Status and parsed body; requestStatus never returns a null body.
     */
    static final class HttpJson {
        final int status;
        final JSONObject body;
        HttpJson(int status, JSONObject body) { this.status = status; this.body = body; }
    }
}
