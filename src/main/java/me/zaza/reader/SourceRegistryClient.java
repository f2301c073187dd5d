/*
 * Downloads the source registry from a fixed list of endpoints; the first accepted response wins.
 * refresh chooses the signed path, which verifies the envelope through SourceRegistryTrust and
 * hands it to SourceRegistryStore, or the legacy path, which passes a plain sources array straight
 * to SourceRegistry.applyLegacy. The optional mirror is tried last, only when GroupleBackendPolicy
 * allows it, and every attempt on it reports success or failure back to that policy.
 */
package me.zaza.reader;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class SourceRegistryClient {
    private static final String HOSTKEY_BASE = "https://registry-core.example";
    private static final String CF_BASE = "https://registry-discovery.example";
    private SourceRegistryClient() {}

    /**
     * Returns true only when some endpoint yielded an accepted registry; SourceRegistryJob uses
     * the result to decide on a retry.
     */
    static boolean refresh(Context context) {
        return RuntimePackManager.feature(context, "remoteSourceRegistry", false)
                ? refreshSigned(context)
                : refreshLegacy(context);
    }

    private static boolean refreshSigned(Context context) {
        final ArrayList<String> urls = new ArrayList<>();
        urls.add(HOSTKEY_BASE + "/v1/source-registry");
        urls.add(CF_BASE + "/v1/source-registry");
        if (GroupleBackendPolicy.mayUseVercel(context)) urls.add("https://registry-mirror.example/v1/source-registry");
        // Endpoints are tried in list order and the loop stops at the first success, so later ones
        // are contacted only after earlier ones fail.
        for (String url : urls) {
            try {
                final SourceRegistryTrust.Verified verified = SourceRegistryTrust.verify(getBytes(url, SourceRegistryTrust.MAX_BYTES));
                // A verified but stale document is handled like a transport failure and the next
                // endpoint is tried.
                if (!verified.fresh(System.currentTimeMillis())) throw new IOException("Source Registry устарел");
                // accept throws IOException for a lower revision or for different content under
                // the same revision, which also moves on to the next endpoint.
                SourceRegistryStore.accept(context, verified);
                if (url.startsWith("https://registry-mirror.example")) GroupleBackendPolicy.markVercelSuccess(context);
                return true;
            } catch (IOException ignored) {
                if (url.startsWith("https://registry-mirror.example")) GroupleBackendPolicy.markVercelTransportFailure(context);
            }
        }
        return false;
    }

    private static boolean refreshLegacy(Context context) {
        final ArrayList<String> urls = new ArrayList<>();
        urls.add(HOSTKEY_BASE + "/v1/sources");
        urls.add(CF_BASE + "/v1/sources");
        if (GroupleBackendPolicy.mayUseVercel(context)) urls.add("https://registry-mirror.example/v1/sources");
        for (String url : urls) {
            try {
                final JSONObject object = new JSONObject(new String(getBytes(url, 1024 * 1024), StandardCharsets.UTF_8));
                final JSONArray array = object.optJSONArray("sources");
                if (!object.optBoolean("ok") || array == null) throw new IOException("invalid_registry");
                SourceRegistry.applyLegacy(context, array);
                if (url.startsWith("https://registry-mirror.example")) GroupleBackendPolicy.markVercelSuccess(context);
                return true;
            } catch (Exception ignored) {
                if (url.startsWith("https://registry-mirror.example")) GroupleBackendPolicy.markVercelTransportFailure(context);
            }
        }
        return false;
    }

    /**
     * Redirects are not followed, so a 3xx reply fails on the status check; only 200 is accepted,
     * and the connection is always disconnected.
     */
    private static byte[] getBytes(String url, int limit) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            connection.setRequestProperty("User-Agent", "SkazkaHub-Registry/2.0");
            connection.setRequestProperty("Accept", "application/json");
            final int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + status);
            // The declared length is checked first, but it may be absent (-1) or wrong, so the
            // read loop enforces limit as well.
            if (connection.getContentLengthLong() > limit) throw new IOException("registry_too_large");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                final byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // With a 1 MiB limit, a body one byte larger fails on the chunk that crosses
                    // the limit, before that chunk is written.
                    if (output.size() + read > limit) throw new IOException("registry_too_large");
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        } finally { connection.disconnect(); }
    }
}
