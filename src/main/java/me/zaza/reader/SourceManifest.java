/*
 * Describes one reading source: its id and canonical base, the bookmark API base, network limits,
 * where the search reply keeps its rows and fields, which tag, id and class names mark the parts
 * of a work page, the config handed to the chapter extraction script, and the URL rules for work,
 * chapter, navigation and image links. builtin parses the JSON constant below; parse reads the
 * same shape from a runtime pack and reports every failure as IOException. Site hosts are checked
 * through SourceRegistry, so mirrors count as the site.
 */
package me.zaza.reader;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SourceManifest {
    private static final String BUILTIN = "{"
            + "\"id\":\"zazaza\","
            + "\"canonicalBase\":\"https://a.zazaza.me\","
            + "\"bookmarkApiBase\":\"https://a.zazaza.me/api/bookmark\","
            + "\"navigationHosts\":[\"3.grouple.co\"],"
            + "\"imageHosts\":[\"img.zazaza.me\"],"
            + "\"limits\":{\"connectTimeoutMs\":15000,\"readTimeoutMs\":30000,"
            + "\"documentMaxBytes\":2097152,\"imageMaxBytes\":8388608},"
            + "\"search\":{\"url\":\"https://a.zazaza.me/api/search?q=\",\"rows\":\"data.items\","
            + "\"link\":\"link\",\"title\":\"title\",\"kind\":\"kind\",\"cover\":\"cover\","
            + "\"externalId\":\"externalId\",\"siteId\":\"1\",\"type\":\"MANGA\","
            + "\"rowFilter\":{\"path\":\"entity\",\"equals\":\"work\"}},"
            + "\"work\":{\"titleTag\":\"h1\",\"chaptersListId\":\"chapters-list\","
            + "\"externalIdAttr\":\"data-external-id\",\"coverClass\":\"work-cover\","
            + "\"chapterClass\":\"chapter-link\"},"
            + "\"extraction\":{\"pageSelector\":\"img.page-image\",\"pageAttribute\":\"src\","
            + "\"titleSelector\":\"h1.chapter-title\",\"workLinkSelector\":\"a.work-link\","
            + "\"progressSelector\":\"app-bookmark-progress\"}"
            + "}";

    final String id;
    /** No trailing slash. */
    final String canonicalBase;
    final String bookmarkApiBase;
    final int connectTimeoutMs;
    final int readTimeoutMs;
    final int documentMaxBytes;
    final int imageMaxBytes;
    /** Dotted paths into the search reply, e.g. "data.items". */
    final String searchRowsPath;
    final String searchLinkPath;
    final String searchTitlePath;
    final String searchKindPath;
    final String searchCoverPath;
    final String searchExternalIdPath;
    final String searchSiteIdValue;
    final String searchTypeValue;
    final String titleTag;
    final String chaptersListId;
    final String externalIdAttr;
    final String coverClass;
    final String chapterClass;
    private final String searchUrl;
    private final String rowFilterPath;
    private final String rowFilterValue;
    private final Set<String> navigationHosts;
    private final Set<String> imageHosts;
    private final String extraction;

    private SourceManifest(JSONObject value) throws JSONException, IOException {
        id = required(value, "id");
        canonicalBase = https(required(value, "canonicalBase"));
        if (canonicalBase.endsWith("/")) throw new IOException("canonicalBase без завершающего /");
        bookmarkApiBase = https(required(value, "bookmarkApiBase"));
        navigationHosts = hosts(value.getJSONArray("navigationHosts"));
        imageHosts = hosts(value.getJSONArray("imageHosts"));
        JSONObject limits = value.getJSONObject("limits");
        connectTimeoutMs = positive(limits, "connectTimeoutMs");
        readTimeoutMs = positive(limits, "readTimeoutMs");
        documentMaxBytes = positive(limits, "documentMaxBytes");
        imageMaxBytes = positive(limits, "imageMaxBytes");
        JSONObject search = value.getJSONObject("search");
        searchUrl = https(required(search, "url"));
        searchRowsPath = required(search, "rows");
        searchLinkPath = required(search, "link");
        searchTitlePath = required(search, "title");
        searchKindPath = required(search, "kind");
        searchCoverPath = required(search, "cover");
        searchExternalIdPath = required(search, "externalId");
        searchSiteIdValue = required(search, "siteId");
        searchTypeValue = required(search, "type");
        JSONObject filter = search.getJSONObject("rowFilter");
        rowFilterPath = required(filter, "path");
        rowFilterValue = required(filter, "equals");
        JSONObject work = value.getJSONObject("work");
        // ZazaSource compares these with lowercased tags and attribute names.
        titleTag = required(work, "titleTag").toLowerCase(Locale.ROOT);
        chaptersListId = required(work, "chaptersListId");
        externalIdAttr = required(work, "externalIdAttr").toLowerCase(Locale.ROOT);
        coverClass = required(work, "coverClass");
        chapterClass = required(work, "chapterClass");
        extraction = value.getJSONObject("extraction").toString();
    }

    /** The zazaza manifest the app ships with. */
    static SourceManifest builtin() {
        try {
            return parse(new JSONObject(BUILTIN));
        } catch (Exception e) {
            throw new IllegalStateException("Встроенный Source Manifest повреждён", e);
        }
    }

    static SourceManifest parse(JSONObject value) throws IOException {
        if (value == null) throw new IOException("Source Manifest отсутствует");
        try {
            return new SourceManifest(value);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Некорректный Source Manifest", e);
        }
    }

    /** A site URL whose path is one segment, /<slug>. */
    boolean workUrl(String url) {
        String[] parts = segments(url);
        return parts != null && parts.length == 1;
    }

    /** A site URL whose path is /<slug>/vol<V>/<N>. */
    boolean chapterUrl(String url) {
        String[] parts = segments(url);
        return parts != null && parts.length == 3 && parts[1].startsWith("vol") && parts[1].length() > 3;
    }

    /** The chapter on the canonical host, query kept and fragment dropped. */
    String canonicalChapter(String url) {
        if (!chapterUrl(url)) throw new IllegalArgumentException("Нужна ссылка на главу");
        URI uri = URI.create(url);
        String query = uri.getRawQuery();
        return canonicalBase + uri.getRawPath() + (query == null ? "" : "?" + query);
    }

    /** The work on the canonical host for a work or chapter URL. */
    String canonicalWork(String url) {
        if (!workUrl(url) && !chapterUrl(url)) throw new IllegalArgumentException("Нужна ссылка на произведение");
        return canonicalBase + "/" + segments(url)[0];
    }

    boolean navigationUrl(String url) {
        return SourceRegistry.site(url) || navigationHosts.contains(SourceRegistry.host(url));
    }

    boolean imageUrl(String url) {
        return SourceRegistry.site(url) || imageHosts.contains(SourceRegistry.host(url));
    }

    String searchUrl(String query) {
        return searchUrl + URLEncoder.encode(query == null ? "" : query, StandardCharsets.UTF_8);
    }

    /** An empty array when the path is missing or holds no array. */
    JSONArray arrayAt(JSONObject value, String path) {
        Object found = at(value, path);
        return found instanceof JSONArray ? (JSONArray) found : new JSONArray();
    }

    /** "" when the path is missing, null or holds an object or array. */
    String stringAt(JSONObject value, String path) {
        Object found = at(value, path);
        if (found == null || found == JSONObject.NULL || found instanceof JSONObject || found instanceof JSONArray) return "";
        return String.valueOf(found);
    }

    /** 0 when the path is missing or not a number. */
    long longAt(JSONObject value, String path) {
        Object found = at(value, path);
        if (found instanceof Number) return ((Number) found).longValue();
        try {
            return found instanceof String ? Long.parseLong(((String) found).trim()) : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    boolean searchRowAllowed(JSONObject row) {
        return rowFilterValue.equals(stringAt(row, rowFilterPath));
    }

    /** The origin of url with a slash, or the canonical base for anything else. */
    String refererFor(String url) {
        String host = SourceRegistry.host(url);
        return host.isEmpty() ? canonicalBase + "/" : "https://" + host + "/";
    }

    /** A fresh copy each call, so callers may change it. */
    JSONObject chapterExtractionJson() {
        try {
            return new JSONObject(extraction);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Path segments of a site URL, or null for other URLs and empty segments. */
    private static String[] segments(String url) {
        if (!SourceRegistry.site(url)) return null;
        try {
            String path = URI.create(url).getRawPath();
            if (path == null || !path.startsWith("/")) return null;
            if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            String[] parts = path.substring(1).split("/", -1);
            for (String part : parts) if (part.isEmpty()) return null;
            return parts;
        } catch (Exception e) {
            return null;
        }
    }

    private static Object at(JSONObject value, String path) {
        Object current = value;
        for (String key : path.split("\\.")) {
            if (!(current instanceof JSONObject)) return null;
            current = ((JSONObject) current).opt(key);
        }
        return current;
    }

    private static String required(JSONObject value, String key) throws IOException {
        String text = value.optString(key, "").trim();
        if (text.isEmpty()) throw new IOException("В Source Manifest нет " + key);
        return text;
    }

    private static String https(String url) throws IOException {
        if (!url.startsWith("https://")) throw new IOException("Source Manifest допускает только https: " + url);
        return url;
    }

    private static int positive(JSONObject value, String key) throws JSONException, IOException {
        int number = value.getInt(key);
        if (number <= 0) throw new IOException("Некорректное значение " + key);
        return number;
    }

    private static Set<String> hosts(JSONArray array) {
        Set<String> values = new HashSet<>();
        for (int i = 0; i < array.length(); i++) values.add(array.optString(i).trim().toLowerCase(Locale.ROOT));
        values.remove("");
        return Collections.unmodifiableSet(values);
    }
}
