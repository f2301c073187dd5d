/*
 * Downloads and verifies the runtime pack, trying up to three HTTPS endpoints in a fixed order.
 * fetch tries the primary endpoint, then CLOUDFLARE_FALLBACK, and only then VERCEL_FALLBACK, and
 * only if GroupleBackendPolicy allows it. Each attempt goes through fetchEndpoint, which follows
 * redirects by hand and checks every hop against a host allow-list. It also caps the response size
 * and hands the body to RuntimePackTrust.verifyRemote. Results of the VERCEL_FALLBACK attempt are
 * reported back to GroupleBackendPolicy, and the errors from every failed attempt are attached to
 * the final exception.
 */
package me.zaza.reader;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Locale;

final class RuntimePackClient {
    static final String HOSTKEY_PRIMARY = "https://runtime-core.example/api/runtime-pack";
    static final String VERCEL_FALLBACK = "https://runtime-mirror.example/api/runtime-pack";
    static final String CLOUDFLARE_FALLBACK =
            "https://runtime-discovery.example/api/runtime-pack";
    /**
     * Allows the first request plus three redirects, four requests in total, before giving up.
     */
    private static final int MAX_REDIRECTS = 3;

    private RuntimePackClient() {
    }

    /**
     * Pairs the verified pack with a label naming the endpoint that supplied it; pack is taken
     * from verified at construction.
     */
    static final class Result {
        final RuntimePackTrust.Verified verified;
        final RuntimePack pack;
        final String provider;

        Result(RuntimePackTrust.Verified verified, String provider) {
            this.verified = verified;
            this.pack = verified.pack;
            this.provider = provider;
        }
    }

    /**
     * An endpoint is only counted as a success after verification passes, so a reachable endpoint
     * serving a rejected pack falls through to the next endpoint.
     */
    static Result fetch(Context context) throws IOException {
        IOException hostkeyFailure = null;
        IOException cloudflareFailure = null;
        try {
            return new Result(
                    fetchEndpoint(context, HOSTKEY_PRIMARY, false),
                    "hostkey-primary"
            );
        } catch (IOException hostkeyError) {
            hostkeyFailure = hostkeyError;
        }
        try {
            return new Result(
                    fetchEndpoint(context, CLOUDFLARE_FALLBACK, false),
                    "cloudflare-fallback"
            );
        } catch (IOException cloudflareError) {
            cloudflareFailure = cloudflareError;
        }
        // When policy forbids the last endpoint, both earlier errors are kept as suppressed
        // exceptions, so callers can see why each attempt failed.
        if (!GroupleBackendPolicy.mayUseVercel(context)) {
            final IOException error = new IOException(
                    "HOSTKEY и Cloudflare недоступны; Vercel fallback отключён"
            );
            error.addSuppressed(hostkeyFailure);
            error.addSuppressed(cloudflareFailure);
            throw error;
        }
        // Success is recorded only after a verified Result exists, so a pack that fails
        // verification goes to the transport-failure branch instead.
        try {
            final Result result = new Result(
                    fetchEndpoint(context, VERCEL_FALLBACK, true),
                    "vercel-fallback"
            );
            GroupleBackendPolicy.markVercelSuccess(context);
            return result;
        } catch (HttpFailure error) {
            GroupleBackendPolicy.markVercelHttpFailure(context, error.code, error.retryAfter);
            final IOException failure = new IOException(
                    "HOSTKEY и Cloudflare недоступны; Vercel fallback временно недоступен"
            );
            failure.addSuppressed(hostkeyFailure);
            failure.addSuppressed(cloudflareFailure);
            failure.addSuppressed(error);
            throw failure;
        } catch (IOException error) {
            GroupleBackendPolicy.markVercelTransportFailure(context);
            final IOException failure = new IOException(
                    "HOSTKEY и Cloudflare недоступны; Vercel fallback временно недоступен"
            );
            failure.addSuppressed(hostkeyFailure);
            failure.addSuppressed(cloudflareFailure);
            failure.addSuppressed(error);
            throw failure;
        }
    }

    /**
     * The vercel flag stays fixed for the whole redirect chain, so only a chain that starts at
     * VERCEL_FALLBACK may land on its hosts.
     */
    private static RuntimePackTrust.Verified fetchEndpoint(
            Context context,
            String startUrl,
            boolean vercel
    ) throws IOException {
        String url = startUrl;
        // When a redirect leads to `continue`, the finally block still runs, so each connection is
        // closed before the next URL is opened.
        for (int redirect = 0; redirect <= MAX_REDIRECTS; redirect++) {
            // Every URL, including each redirect target, is checked before any connection is
            // opened.
            validateUrl(url, vercel);
            final HttpURLConnection connection =
                    (HttpURLConnection) new URL(url).openConnection();
            try {
                // Redirects are followed here rather than by HttpURLConnection, so each target
                // passes validateUrl before it is requested.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(7000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Accept", "application/json");
                // Asking for an unencoded body keeps the declared length and the byte cap tied to
                // the bytes actually received.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setRequestProperty("X-Grouple-Client", "skazka-hub");
                connection.setRequestProperty(
                        "User-Agent",
                        "SkazkaHub/" + InstalledVersion.name(context) + " Android"
                );
                final int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    final String location = connection.getHeaderField("Location");
                    if (location == null || location.trim().isEmpty()) {
                        throw new IOException("Runtime Pack вернул некорректное перенаправление");
                    }
                    // A Location that is no valid URI fails this endpoint like an empty one.
                    try {
                        url = URI.create(url).resolve(location).toString();
                    } catch (IllegalArgumentException error) {
                        throw new IOException("Runtime Pack вернул некорректное перенаправление", error);
                    }
                    continue;
                }
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new HttpFailure(status, connection.getHeaderField("Retry-After"));
                }
                // A declared length of 0 or more than MAX_ENVELOPE_BYTES (384 KiB) is rejected up
                // front. An unknown length of -1 passes, leaving readLimited to enforce the same
                // cap while reading.
                final long declared = connection.getContentLengthLong();
                if (declared == 0L
                        || declared > RuntimePackTrust.MAX_ENVELOPE_BYTES) {
                    throw new IOException("Некорректный размер ответа Runtime Pack");
                }
                // The installed version is read only after a full body has arrived, and a failure
                // to read it becomes an IOException.
                final byte[] body = readLimited(connection.getInputStream());
                final long appVersionCode;
                try {
                    appVersionCode = InstalledVersion.code(context);
                } catch (Exception versionError) {
                    throw new IOException(
                            "Не удалось определить версию приложения",
                            versionError
                    );
                }
                return RuntimePackTrust.verifyRemote(body, appVersionCode);
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("Слишком много перенаправлений Runtime Pack");
    }

    /**
     * The stream is closed on every exit path. Interruption is checked after each read, so a
     * cancelled thread stops downloading between chunks.
     */
    private static byte[] readLimited(InputStream input) throws IOException {
        try (InputStream stream = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new IOException("Загрузка Runtime Pack прервана");
                }
                // The check runs before writing, so the buffer never grows past MAX_ENVELOPE_BYTES,
                // even with a final chunk of up to 8192 bytes.
                if (output.size() + read > RuntimePackTrust.MAX_ENVELOPE_BYTES) {
                    throw new IOException("Подписанный Runtime Pack превышает лимит");
                }
                output.write(buffer, 0, read);
            }
            // Catches a body that ends without data, including the unknown-length case that passed
            // the declared-size check.
            if (output.size() == 0) {
                throw new IOException("Пустой ответ Runtime Pack");
            }
            return output.toByteArray();
        }
    }

    /**
     * Malformed syntax makes URI.create throw IllegalArgumentException, which is wrapped as an
     * IOException. A URI without a host, such as "https:foo", fails the scheme-and-host check.
     */
    private static void validateUrl(String value, boolean vercel) throws IOException {
        try {
            final URI uri = URI.create(value);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
                throw new IOException("Runtime Pack разрешён только по HTTPS");
            }
            final String host = uri.getHost().toLowerCase(Locale.ROOT);
            // Because && binds tighter than ||, the vercel flag gates only the mirror host and the
            // ".vercel.app" suffix; the other two hosts are always allowed.
            final boolean allowed = host.equals("runtime-core.example")
                    || host.equals("runtime-discovery.example")
                    || vercel
                    && (
                    host.equals("runtime-mirror.example")
                            || host.endsWith(".vercel.app")
            );
            if (!allowed) {
                throw new IOException("Runtime Pack перенаправлен на недоверенный хост");
            }
        } catch (IllegalArgumentException error) {
            throw new IOException("Некорректный URL Runtime Pack", error);
        }
    }

    /**
     * Carries the status code and the raw Retry-After header, which may be null, so fetch can pass
     * them to GroupleBackendPolicy.
     */
    static final class HttpFailure extends IOException {
        final int code;
        final String retryAfter;

        HttpFailure(int code, String retryAfter) {
            super("Runtime Pack HTTP " + code);
            this.code = code;
            this.retryAfter = retryAfter;
        }
    }
}
