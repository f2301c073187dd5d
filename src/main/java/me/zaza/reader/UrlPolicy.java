/*
 * Static URL checks that mostly hand off to the active source manifest from
 * SourceRuntime.current() or to SourceRegistry. chapterImage adds its own fallback test for image
 * links found on a chapter page.
 */
package me.zaza.reader;

import java.net.URI;
import java.util.Locale;

/** Правила проверки URL. */
public final class UrlPolicy {
    private UrlPolicy() {}

    public static boolean site(String url) {
        return SourceRegistry.site(url);
    }

    public static String chapterUrl(String url) {
        return SourceRuntime.current().canonicalChapter(url);
    }

    public static boolean navigation(String url) {
        return SourceRuntime.current().navigationUrl(url);
    }

    public static boolean image(String url) {
        return SourceRuntime.current().imageUrl(url);
    }

    /**
     * Accepts at once when the source's image rule matches. Otherwise the page URL must
     * canonicalize without throwing, and the image must be plain https on the default port with a
     * dotted host name. Any exception, such as URI.create on a malformed string, yields false.
     */
    public static boolean chapterImage(String imageUrl, String pageUrl) {
        if (image(imageUrl)) return true;
        try {
            // канонизация страницы главы; исключение означает отказ
            chapterUrl(pageUrl);
            URI image = URI.create(imageUrl);
            if (!"https".equalsIgnoreCase(image.getScheme()) || image.getRawUserInfo() != null) return false;
            int port = image.getPort();
            if (port != -1 && port != 443) return false;
            String host = image.getHost();
            if (host == null) return false;
            host = host.toLowerCase(Locale.ROOT);
            // Single-label hosts like "cdn" have no dot and fail. Bracketed IPv6 literals contain
            // ':' and fail.
            if (host.length() < 4 || host.length() > 253 || !host.contains(".") || host.indexOf(':') >= 0) return false;
            if (host.endsWith(".") || host.matches("[0-9.]+")) return false;
            if (host.equals("localhost") || host.endsWith(".localhost") || host.endsWith(".local")
                    || host.endsWith(".localdomain") || host.endsWith(".internal")
                    || host.endsWith(".home") || host.endsWith(".lan")
                    || host.endsWith(".invalid") || host.endsWith(".test")) return false;
            // Each label is 1 to 63 lowercase letters, digits or inner hyphens, with at least two
            // labels. "img.example.com" passes and "-a.com" fails.
            return host.matches("(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+"
                    + "[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?");
        } catch (Exception e) {
            return false;
        }
    }
}
