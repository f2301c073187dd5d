/*
 * Builds and opens a support page URL with diagnostic query parameters. The base comes from the
 * runtime pack's primary API when it is a plain https URL, otherwise from FALLBACK. Every value is
 * stripped of control characters and capped in length, and empty values are left out.
 */
package me.zaza.reader;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.net.URI;

final class SupportLinks {
    final static String FALLBACK = "https://reader-help.example/support/";

    private SupportLinks() {
    }

    static void open(MainActivity activity, String category, String screen, String operation,
                     String problemId) {
        String url = build(activity, category, screen, operation, problemId);
        try {
            // A RuntimeException from opening the page becomes a toast instead of a crash.
            SkazkaWebSurface.openHttps(activity, url);
        } catch (RuntimeException e) {
            activity.toast("Не удалось открыть поддержку");
        }
    }

    static String build(Context context, String category, String screen, String operation,
                        String problemId) {
        Uri.Builder b = Uri.parse(base(context)).buildUpon();
        put(b, "category", safe(category, 24));
        String version = InstalledVersion.name(context).trim();
        // The version is left out when it is blank or is the placeholder that name() returns for
        // an unavailable version.
        if (!version.isEmpty() && !"версия недоступна".equals(version))
            put(b, "version", safe(version, 64));
        put(b, "screen", safe(screen, 80));
        put(b, "operation", safe(operation, 80));
        put(b, "errorCode", safe(problemId, 300));
        put(b, "androidVersion", String.valueOf(Build.VERSION.SDK_INT));
        put(b, "deviceModel", safe((Build.MANUFACTURER + " " + Build.MODEL).trim(), 100));
        try {
            // If the active source host cannot be resolved, sourceName is simply omitted.
            put(b, "sourceName", safe(SourceRegistry.host(SourceRegistry.activeBase()), 120));
        } catch (RuntimeException ignored) {
        }
        return b.build().toString();
    }

    static String base(Context context) {
        try {
            RuntimePack pack = RuntimePackManager.get(context);
            if (pack != null) {
                String api = pack.primaryApi();
                if (validHttps(api)) return trimSlash(api) + "/support/";
            }
        } catch (RuntimeException ignored) {
        }
        return FALLBACK;
    }

    static boolean validHttps(String value) {
        try {
            URI uri = URI.create(value);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                    && uri.getUserInfo() == null && uri.getPort() == -1 && uri.getFragment() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    static String safe(String value, int maxLength) {
        if (value == null) return "";
        // Control characters become spaces, then the text is trimmed and cut; "a\nb" becomes "a
        // b".
        String text = value.replaceAll("[\\x00-\\x1F\\x7F]", " ").trim();
        return text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    static String trimSlash(String value) {
        String text = value == null ? "" : value.trim();
        while (text.endsWith("/")) text = text.substring(0, text.length() - 1);
        return text;
    }

    static void put(Uri.Builder builder, String key, String value) {
        // Skipping empty values keeps absent fields from showing up as empty parameters.
        if (value != null && !value.isEmpty()) builder.appendQueryParameter(key, value);
    }
}
