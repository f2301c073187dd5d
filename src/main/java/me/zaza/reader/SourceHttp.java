/*
 * Fetches raw bytes from the reader's source over HTTP, with endpoint fallback and health
 * bookkeeping. For pages, get tries the candidate URLs the registry returns for one address,
 * reports each attempt's outcome and latency back to the registry, and rethrows the last failure
 * if none succeeds; images go straight to one fetch. getOne follows up to five redirects by hand,
 * checks each target against UrlPolicy, and caps the body at the manifest's size limits. classify
 * turns a failure into a short reason for the registry, and text decodes a page.
 */
package me.zaza.reader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

final class SourceHttp {
    static byte[] get(
        String url,
        String cookie,
        String ua,
        boolean imageRequest
    ) throws IOException {
        // Image requests skip fallback and registry bookkeeping and never carry the cookie, so an
        // image failure counts against no endpoint.
        if (imageRequest) {
            return getOne(url, "", ua, true);
        } else {
            IOException last = null;
            // Candidates are tried in the registry's order, and the first success returns at once,
            // so later candidates are not contacted.
            for (String candidate : SourceRegistry.requestUrls(url)) {
                long started = System.nanoTime();
                try {
                    // The cookie is passed only to the one fixed API host; other candidates get an
                    // empty cookie, which getOne treats as none.
                    boolean api = SourceRegistry.host(candidate).equals("a.zazaza.me");
                    byte[] result = getOne(candidate, api ? cookie : "", ua, false);
                    SourceRegistry.markSuccess(candidate);
                    return result;
                } catch (IOException e) {
                    // Latency is this attempt's wall time in milliseconds, e.g. started at
                    // 2_000_000_000 ns and failed at 3_500_000_000 ns gives 1500.
                    SourceRegistry.markEndpointFailure(
                        candidate,
                        classify(e),
                        Math.max(0L, (System.nanoTime() - started) / 1_000_000L)
                    );
                    last = e;
                }
            }
            // Reached when every candidate failed or the list was empty; in the empty case last
            // stays null and a generic IOException is thrown.
            SourceRegistry.markAllEndpointsFailed();
            throw last != null ? last : new IOException(
                "Нет доступного адреса источника"
            );
        }
    }

    private static byte[] getOne(
        String request,
        String cookie,
        String ua,
        boolean imageRequest
    ) throws IOException {
        SourceManifest manifest = SourceRuntime.current();
        // Redirects are followed by hand so that every hop is checked against the URL policy.
        for (int redirects = 0; redirects < 5; redirects += 1) {
            // The policy is checked at the top of every hop, so the first URL and each redirect
            // target must pass before a connection opens.
            boolean allowed = imageRequest
                ? UrlPolicy.image(request)
                : UrlPolicy.site(request);
            if (!allowed) {
                throw new IOException("Неподдерживаемый адрес источника");
            }
            HttpURLConnection connection = (HttpURLConnection)
                new URL(request).openConnection();
            try {
                // Automatic redirects are off so that a 3xx comes back here and its Location can
                // be vetted.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(manifest.connectTimeoutMs);
                connection.setReadTimeout(manifest.readTimeoutMs);
                connection.setRequestProperty("User-Agent", ua);
                // Identity encoding keeps Content-Length and the counted bytes in step with the
                // body size limit.
                connection.setRequestProperty(
                    "Accept-Encoding",
                    "identity"
                );
                if (!imageRequest) {
                    connection.setRequestProperty(
                        "Referer",
                        manifest.refererFor(request)
                    );
                }
                // Checked on every hop, so a redirect away from the API host drops the cookie even
                // when get passed one.
                if (
                    !imageRequest &&
                    cookie != null &&
                    !cookie.isEmpty() &&
                    SourceRegistry.host(request).equals("a.zazaza.me")
                ) {
                    connection.setRequestProperty("Cookie", cookie);
                }
                int code = connection.getResponseCode();
                if (code >= 300 && code < 400) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) {
                        throw new IOException("Некорректное перенаправление");
                    }
                    // request is replaced by the target ZazaSource.resolve derives from the
                    // current URL and the Location.
                    request = ZazaSource.resolve(request, location);
                    boolean nextAllowed = imageRequest
                        ? UrlPolicy.image(request)
                        : UrlPolicy.site(request);
                    if (!nextAllowed) {
                        // Only page redirects are passed to the registry as unknown; a rejected
                        // image redirect just fails.
                        if (!imageRequest) {
                            SourceRegistry.observeUnknownRedirect(request);
                        }
                        throw new IOException(
                            "Новый адрес отправлен в Grouple на проверку"
                        );
                    }
                    continue;
                } else if (code != HttpURLConnection.HTTP_OK) {
                    String message;
                    if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
                        message = "Источник требует входа или временно ограничил доступ";
                    } else {
                        message = "Источник вернул HTTP " + code;
                    }
                    // HttpStatusException keeps the code so classify can map it, e.g. 429 to
                    // rate_limited.
                    throw new HttpStatusException(code, message);
                }
                int maxBytes = imageRequest
                    ? manifest.imageMaxBytes
                    : manifest.documentMaxBytes;
                // getContentLengthLong returns -1 when the length is unknown, which passes here
                // and leaves the limit to the read loop.
                if (
                    connection.getContentLengthLong() > maxBytes
                ) {
                    throw new IOException(
                        "Слишком большой ответ источника"
                    );
                }
                try (
                    InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output =
                        new ByteArrayOutputStream()
                ) {
                    byte[] buffer = new byte[16384];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // An interrupt aborts between reads with InterruptedIOException, which
                        // classify reports as io_error.
                        if (
                            Thread.currentThread().isInterrupted()
                        ) {
                            throw new InterruptedIOException();
                        }
                        // A body of exactly maxBytes is accepted; with a limit of 1000, 990
                        // buffered plus a 16-byte read gives 1006 and fails before writing.
                        if (
                            output.size() + read > maxBytes
                        ) {
                            throw new IOException(
                                "Слишком большой ответ источника"
                            );
                        }
                        output.write(buffer, 0, read);
                    }
                    return output.toByteArray();
                }
            } finally {
                // Runs on every exit, including continue, so each hop closes its connection before
                // the next opens.
                connection.disconnect();
            }
        }
        // Reached after five responses in a row that were all redirects.
        throw new IOException("Слишком много перенаправлений");
    }

    /**
     * A 3xx without Location, an oversized body or a policy rejection is a plain IOException and
     * falls through to io_error.
     */
    private static String classify(IOException error) {
        if (error instanceof SocketTimeoutException) {
            return "timeout";
        }
        if (error instanceof UnknownHostException) {
            return "dns";
        }
        if (error instanceof ConnectException) {
            return "connect";
        }
        if (error instanceof HttpStatusException) {
            int code = ((HttpStatusException) error).code;
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
                return "restricted";
            }
            if (code == 429) {
                return "rate_limited";
            }
            // Other statuses split at 500, e.g. 404 becomes http_error and 503 server_error.
            return code >= 500 ? "server_error" : "http_error";
        }
        return "io_error";
    }

    static String text(
        String url,
        String cookie,
        String ua
    ) throws IOException {
        // The bytes are always decoded as UTF-8, whatever charset the response declares.
        return new String(
            get(url, cookie, ua, false),
            StandardCharsets.UTF_8
        );
    }

    private static final class HttpStatusException extends IOException {
        final int code;

        HttpStatusException(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
