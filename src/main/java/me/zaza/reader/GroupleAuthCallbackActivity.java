/*
 * Handles the deep link that returns from a Grouple sign-in and finishes the PKCE exchange.
 * onCreate shows a status label and hands the launching intent to complete. complete checks the
 * link's shape, then compares its state with the pending login that GroupleAccountStore holds: the
 * state, base, verifier and start time. It also requires the stored base to be in the set that
 * trustedBases builds. Only then does it POST the code, state and verifier to that base on
 * CatalogUi.EXEC and save the returned session. Every outcome clears the pending login and returns
 * to MainActivity with a toast.
 */
package me.zaza.reader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Обрабатывает callback входа Grouple и завершает PKCE-обмен через backend. */
public final class GroupleAuthCallbackActivity extends Activity {
    /**
     * Byte cap for any response body read by readLimited: 64 * 1024 = 65536.
     */
    private static final int MAX_RESPONSE = 64 * 1024;
    /**
     * A pending login is usable for 15 minutes (900000 ms), counted from pendingAt.
     */
    private static final long PENDING_TTL = 15L * 60L * 1000L;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setText("Завершение входа в Grouple…");
        message.setTextSize(18);
        message.setTextColor(0xFFEDF5FF);
        message.setBackgroundColor(0xFF151B29);
        message.setGravity(android.view.Gravity.CENTER);
        message.setPadding(32, 32, 32, 32);
        setContentView(message);
        complete(getIntent());
    }

    private void complete(Intent intent) {
        // A null intent, or one without data, fails the same way as a malformed link.
        Uri data = intent == null ? null : intent.getData();
        GroupleAccountStore store = new GroupleAccountStore(this);
        if (data == null || !"skazkahub".equals(data.getScheme())
                || !"auth".equals(data.getHost()) || !"/callback".equals(data.getPath())) {
            fail(store, "Некорректная ссылка входа");
            return;
        }
        String expectedState = store.pendingState();
        String returnedState = value(data.getQueryParameter("state"));
        String base = store.pendingBase();
        String verifier = store.pendingVerifier();
        long age = System.currentTimeMillis() - store.pendingAt();
        // The isEmpty test is needed because constantTime("", "") returns true, so with no pending
        // login an empty state would pass. A negative age (clock moved back) is rejected, and so
        // is 16 minutes (960000 > 900000). The stored base is matched verbatim against the
        // normalized trusted set.
        if (expectedState.isEmpty() || age < 0 || age > PENDING_TTL
                || !constantTime(expectedState, returnedState)
                || !trustedBases().contains(base)) {
            fail(store, "Ссылка входа устарела или не принадлежит этому устройству");
            return;
        }
        // The state is verified before the error parameter is read, so only a link bound to this
        // device's pending login can report an error.
        if (!value(data.getQueryParameter("error")).isEmpty()) {
            fail(store, "Вход отменён или не завершён");
            return;
        }
        String code = value(data.getQueryParameter("code"));
        // Verifiers shorter than 43 characters, the PKCE minimum, are rejected, and codes over
        // 4096 characters are refused.
        if (code.isEmpty() || code.length() > 4096 || verifier.length() < 43) {
            fail(store, "Сервер не вернул корректный код входа");
            return;
        }
        // The network call runs off the UI thread, and both outcomes post back with runOnUiThread
        // because finishToApp shows a toast and starts an activity.
        CatalogUi.EXEC.execute(() -> {
            try {
                JSONObject body = new JSONObject().put("code", code)
                        .put("state", returnedState).put("codeVerifier", verifier);
                JSONObject response = request(base + "/api/auth/exchange", body);
                // A non-2xx status, an unparsable body or ok=false all land in the catch below.
                if (!response.optBoolean("ok")) throw new IOException("exchange rejected");
                JSONObject user = response.optJSONObject("user");
                long expiresAt = response.optLong("expiresAt", 0);
                String token = response.optString("token");
                // A missing expiresAt defaults to 0 and so fails, as does a time already past.
                // Tokens under 20 characters are refused.
                if (user == null || expiresAt <= System.currentTimeMillis()
                        || token.length() < 20) {
                    throw new IOException("invalid session");
                }
                store.save(base, token, expiresAt, user);
                store.clearPending();
                runOnUiThread(() -> finishToApp("Вход в Grouple выполнен"));
            } catch (Exception ignored) {
                // Clearing on failure makes a second delivery of the same link fail the
                // empty-state check.
                store.clearPending();
                runOnUiThread(() -> finishToApp(
                        "Не удалось завершить вход. Повторите попытку."));
            }
        });
    }

    /**
     * Clears the pending login before leaving, so any later callback finds nothing to match.
     */
    private void fail(GroupleAccountStore store, String message) {
        store.clearPending();
        finishToApp(message);
    }

    private void finishToApp(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task rather than
        // stacking a new one. The openGroupleAccount extra travels with it.
        Intent app = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("openGroupleAccount", true);
        startActivity(app);
        finish();
    }

    private Set<String> trustedBases() {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        try {
            RuntimePack pack = RuntimePackStore.load(this);
            addHttps(values, pack.primaryApi());
            JSONArray fallbacks = pack.fallbackApis();
            for (int index = 0; index < fallbacks.length(); index++) {
                String base = trimSlash(fallbacks.optString(index));
                if (!GroupleBackendPolicy.VERCEL_BASE.equals(base)
                        || GroupleBackendPolicy.mayUseVercel(this)) {
                    addHttps(values, base);
                }
            }
        } catch (Exception ignored) {
            values.addAll(GroupleAuthClient.trustedBases(this));
        }
        return values;
    }

    private static void addHttps(Set<String> target, String base) {
        String normalized = trimSlash(base);
        try {
            URL url = new URL(normalized);
            if ("https".equalsIgnoreCase(url.getProtocol()) && url.getQuery() == null
                    && url.getRef() == null
                    && (url.getPath().isEmpty() || "/".equals(url.getPath()))) target.add(normalized);
        } catch (Exception ignored) {}
    }

    private static JSONObject request(String url, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(6_000);
        connection.setReadTimeout(9_000);
        // Redirects are not followed, so a 3xx response reaches the status check and becomes an
        // IOException.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setDoOutput(true);
        // Fixed-length mode sends the body with a known length instead of buffering or chunking
        // it.
        connection.setFixedLengthStreamingMode(data.length);
        try (OutputStream output = connection.getOutputStream()) { output.write(data); }
        int code = connection.getResponseCode();
        // The error stream is read too, capped by readLimited, before a non-2xx status throws.
        InputStream input = code >= 200 && code < 300
                ? connection.getInputStream() : connection.getErrorStream();
        String text = input == null ? "" : readLimited(input);
        connection.disconnect();
        if (code < 200 || code >= 300) throw new IOException("Grouple Auth HTTP " + code);
        try { return new JSONObject(text); }
        catch (Exception parseFailure) {
            throw new IOException("Некорректный ответ Grouple Auth",
                    parseFailure);
        }
    }

    /**
     * Checks the cap before each write and closes the input either way. For example, 63488 bytes
     * held plus a 4096-byte chunk gives 67584 > 65536, so it throws.
     */
    private static String readLimited(InputStream input) throws IOException {
        try (InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (out.size() + read > MAX_RESPONSE) {
                    throw new IOException("Слишком большой ответ Grouple Auth");
                }
                out.write(buffer, 0, read);
            }
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * Returns early only on null or a length mismatch. Otherwise it XORs every character pair into
     * diff, so the time taken does not depend on where the strings differ. For example, "ab" vs
     * "ac": 'b'^'c' = 1, so it returns false.
     */
    private static boolean constantTime(String expected, String actual) {
        if (expected == null || actual == null || expected.length() != actual.length()) return false;
        int diff = 0;
        for (int i = 0; i < expected.length(); i++) {
            diff |= expected.charAt(i) ^ actual.charAt(i);
        }
        return diff == 0;
    }
    private static String trimSlash(String value) {
        String result = value == null ? "" : value.trim();
        while (result.endsWith("/")) result = result.substring(0, result.length() - 1);
        return result;
    }
    /**
     * Turns a missing query parameter into "" so the callers can use isEmpty and length.
     */
    private static String value(String candidate) {
        return candidate == null ? "" : candidate;
    }
}
