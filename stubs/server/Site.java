/*
 * Stand-in, not part of the app: the manga site a.zazaza.me (and its mirror a2.zazaza.me, same
 * content), its image host img.zazaza.me, its bookmark API, the 3.grouple.co bookmarks page, and
 * the chapter cache on the Grouple bases primary-node.example and lookup-relay.example. Everything
 * comes from a small in-memory catalogue of three works, whose page images and covers are PNGs
 * drawn at start, or from what clients sent: bookmarks are kept per bearer token, cached chapters
 * per chapter URL (the cache starts out holding the catalogue's own chapters). The shapes are those
 * the builtin SourceManifest describes.
 */

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class Site {
    static final String IMG = "https://img.zazaza.me";

    static final class Chapter {
        final int vol, num, pages;
        Chapter(int vol, int num, int pages) { this.vol = vol; this.num = num; this.pages = pages; }
        String title() { return "Том " + vol + ". Глава " + num; }
    }

    static final class Work {
        final String slug, title, description, author, authorSlug;
        final long externalId;
        final List<Chapter> chapters = new ArrayList<>();
        Work(String slug, String title, long externalId, String author, String authorSlug, String description, int... chapters) {
            this.slug = slug; this.title = title; this.externalId = externalId;
            this.author = author; this.authorSlug = authorSlug; this.description = description;
            // chapters come as triples: vol, num, page count
            for (int i = 0; i + 2 < chapters.length; i += 3) this.chapters.add(new Chapter(chapters[i], chapters[i + 1], chapters[i + 2]));
        }
        Chapter chapter(double vol, double num) {
            for (Chapter c : chapters) if (c.vol == vol && c.num == num) return c;
            return null;
        }
    }

    static final List<Work> CATALOGUE = List.of(
        new Work("lunnyi-sad", "Лунный сад", 101, "Ирина Светлова", "irina-svetlova",
            "Садовница ухаживает за садом, который цветёт только при луне.", 1, 1, 3, 1, 2, 2, 2, 3, 3),
        new Work("stalnoe-pero", "Стальное перо", 102, "Павел Грач", "pavel-grach",
            "Писарь из портового города находит перо, которое пишет само.", 1, 1, 2, 1, 2, 3),
        new Work("tikhaya-gavan", "Тихая гавань", 103, "Мария Ким", "mariya-kim",
            "Смотритель маяка принимает странных гостей.", 1, 1, 2, 1, 2, 2, 1, 3, 3));

    /** Image path on img.zazaza.me ("/covers/x.png", "/pages/x/1/2/3.png") → PNG bytes. */
    static final Map<String, byte[]> IMAGES = new ConcurrentHashMap<>();

    /** Bearer token → (externalId → bookmark), in the order first saved. */
    static final Map<String, Map<Long, Mark>> BOOKMARKS = new ConcurrentHashMap<>();

    static final class Mark {
        final Work work; final Chapter chapter; final String status; final long page;
        Mark(Work work, Chapter chapter, String status, long page) {
            this.work = work; this.chapter = chapter; this.status = status; this.page = page;
        }
    }

    /** Chapter cache: canonical chapter URL → entry, and key → entry for the page URLs. */
    static final Map<String, Cached> CACHE_BY_URL = new ConcurrentHashMap<>();
    static final Map<String, Cached> CACHE_BY_KEY = new ConcurrentHashMap<>();

    static final class Cached {
        final String key; final Map<String, Object> chapter; final TreeMap<Long, byte[]> pages = new TreeMap<>();
        final Map<Long, String> mimes = new LinkedHashMap<>();
        Cached(String key, Map<String, Object> chapter) { this.key = key; this.chapter = chapter; }
    }

    static void register() throws IOException {
        System.setProperty("java.awt.headless", "true");
        for (int w = 0; w < CATALOGUE.size(); w++) {
            Work work = CATALOGUE.get(w);
            IMAGES.put("/covers/" + work.slug + ".png", png(100, 140, w / 3f, 0, true));
            for (int c = 0; c < work.chapters.size(); c++) {
                Chapter ch = work.chapters.get(c);
                // The cache starts out holding every chapter, as if other readers had uploaded it.
                String url = "https://a.zazaza.me" + chapterPath(work, ch);
                Cached cached = new Cached(sha256(url), StandIn.obj("url", url, "title", ch.title(), "workTitle", work.title,
                    "syncMeta", StandIn.obj("externalId", work.externalId, "siteId", "1", "type", "MANGA", "vol", ch.vol, "num", ch.num)));
                for (int i = 1; i <= ch.pages; i++) {
                    byte[] page = png(120, 170, w / 3f + c * 0.07f, i, false);
                    IMAGES.put("/pages/" + work.slug + "/" + ch.vol + "/" + ch.num + "/" + i + ".png", page);
                    cached.pages.put(i - 1L, page);
                    cached.mimes.put(i - 1L, "image/png");
                }
                CACHE_BY_URL.put(url, cached);
                CACHE_BY_KEY.put(cached.key, cached);
            }
        }
        StandIn.host("a.zazaza.me", Site::site);
        StandIn.host("a2.zazaza.me", Site::site);
        StandIn.host("a.zazaza.me", "/api/bookmark/", Site::bookmarks);
        StandIn.host("img.zazaza.me", Site::image);
        StandIn.host("3.grouple.co", Site::groupleBookmarks);
        StandIn.host("primary-node.example", "/api/content-cache/", Site::cache);
        StandIn.host("lookup-relay.example", "/api/content-cache/", Site::cache);
    }

    /** A text-free page or cover: a coloured background with darker panels, distinct by hue and page. */
    static byte[] png(int width, int height, float hue, int page, boolean cover) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor(hue + page * 0.02f, 0.35f + page * 0.15f, 0.95f));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.getHSBColor(hue + page * 0.02f, 0.8f, 0.45f));
        if (cover) {
            g.fillOval(width / 5, height / 4, width * 3 / 5, width * 3 / 5);
        } else {
            for (int row = 0; row < page + 1; row++) {
                int h = (height - 10) / (page + 1);
                g.drawRect(5, 5 + row * h, width - 11, h - 5);
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static Work bySlug(String slug) {
        for (Work w : CATALOGUE) if (w.slug.equals(slug)) return w;
        return null;
    }

    static Work byExternalId(Object id) {
        for (Work w : CATALOGUE) if (String.valueOf(w.externalId).equals(String.valueOf(id))) return w;
        return null;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String chapterPath(Work w, Chapter c) {
        return "/" + w.slug + "/vol" + c.vol + "/" + c.num;
    }

    // ---- a.zazaza.me / a2.zazaza.me ----

    static final Pattern WORK_PATH = Pattern.compile("/([a-z0-9-]+)/?");
    static final Pattern CHAPTER_PATH = Pattern.compile("/([a-z0-9-]+)/vol(\\d+)/(\\d+)/?");

    static void site(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/api/search")) { search(ex); return; }
        if (path.equals("/")) { home(ex); return; }
        Matcher m = WORK_PATH.matcher(path);
        Work w = m.matches() ? bySlug(m.group(1)) : null;
        if (w != null) { workPage(ex, w); return; }
        m = CHAPTER_PATH.matcher(path);
        w = m.matches() ? bySlug(m.group(1)) : null;
        Chapter c = w == null ? null : w.chapter(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        if (c != null) { chapterPage(ex, w, c); return; }
        StandIn.html(ex, 404, "<!doctype html><title>Не найдено</title><h1>Страница не найдена</h1>");
    }

    static void home(HttpExchange ex) throws IOException {
        StringBuilder b = new StringBuilder("<!doctype html><html><head><meta charset=\"utf-8\"><title>ZazaZa</title></head><body><h1>Каталог</h1><ul>");
        for (Work w : CATALOGUE) b.append("<li><a href=\"/").append(w.slug).append("\">").append(esc(w.title)).append("</a></li>");
        StandIn.html(ex, 200, b.append("</ul></body></html>").toString());
    }

    /** Works whose title contains the query (case-insensitive), led by the first match's author row. */
    static void search(HttpExchange ex) throws IOException {
        String q = StandIn.query(ex).getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        List<Object> items = new ArrayList<>();
        for (Work w : CATALOGUE) {
            if (!w.title.toLowerCase(Locale.ROOT).contains(q)) continue;
            if (items.isEmpty()) items.add(StandIn.obj("entity", "person", "link", "/" + w.authorSlug, "title", w.author,
                "kind", "Автор", "externalId", 900 + w.externalId));
            items.add(StandIn.obj("entity", "work", "link", "/" + w.slug, "title", w.title, "kind", "Манга",
                "externalId", w.externalId, "cover", IMG + "/covers/" + w.slug + ".png"));
        }
        StandIn.json(ex, 200, StandIn.obj("data", StandIn.obj("items", items)));
    }

    static void workPage(HttpExchange ex, Work w) throws IOException {
        StringBuilder b = new StringBuilder("<!doctype html><html><head><meta charset=\"utf-8\"><title>")
            .append(esc(w.title)).append(" | ZazaZa</title><meta name=\"description\" content=\"").append(esc(w.description))
            .append("\"></head><body><h1>").append(esc(w.title)).append("</h1><p class=\"author\">").append(esc(w.author))
            .append("</p><img class=\"work-cover\" src=\"").append(IMG).append("/covers/").append(w.slug).append(".png\">")
            .append("<div id=\"chapters-list\" data-external-id=\"").append(w.externalId).append("\">");
        for (Chapter c : w.chapters)
            b.append("<div class=\"chapter-row\"><a class=\"chapter-link\" href=\"").append(chapterPath(w, c)).append("\">")
                .append(esc(c.title())).append("</a></div>");
        StandIn.html(ex, 200, b.append("</div></body></html>").toString());
    }

    static void chapterPage(HttpExchange ex, Work w, Chapter c) throws IOException {
        StringBuilder b = new StringBuilder("<!doctype html><html><head><meta charset=\"utf-8\"><title>")
            .append(esc(w.title)).append(" - ").append(esc(c.title())).append("</title></head><body>")
            .append("<h1 class=\"chapter-title\">").append(esc(c.title())).append("</h1>")
            .append("<a class=\"work-link\" href=\"/").append(w.slug).append("\">").append(esc(w.title)).append("</a>")
            .append("<app-bookmark-progress external-id=\"").append(w.externalId).append("\" vol=\"").append(c.vol)
            .append("\" num=\"").append(c.num).append("\"></app-bookmark-progress><select class=\"page-selector\">");
        for (int i = 1; i <= c.pages; i++) b.append("<option value=\"").append(i - 1).append("\">").append(i).append(" / ").append(c.pages).append("</option>");
        b.append("</select><div class=\"pages\">");
        for (int i = 1; i <= c.pages; i++)
            b.append("<img class=\"page-image\" src=\"").append(IMG).append("/pages/").append(w.slug).append('/').append(c.vol)
                .append('/').append(c.num).append('/').append(i).append(".png\">");
        StandIn.html(ex, 200, b.append("</div></body></html>").toString());
    }

    // ---- img.zazaza.me ----

    static void image(HttpExchange ex) throws IOException {
        byte[] data = IMAGES.get(ex.getRequestURI().getPath());
        if (data == null) StandIn.text(ex, 404, "no such image");
        else StandIn.bytes(ex, "image/png", data);
    }

    // ---- bookmark API: POST /api/bookmark/{getAllList,save,list}, keyed by bearer token ----

    @SuppressWarnings("unchecked")
    static void bookmarks(HttpExchange ex) throws IOException {
        String method = ex.getRequestURI().getPath().substring("/api/bookmark/".length());
        if (!"POST".equals(ex.getRequestMethod())) { StandIn.json(ex, 405, StandIn.obj("error", "POST only")); return; }
        String token = StandIn.bearer(ex);
        if (token.isEmpty()) { StandIn.json(ex, 401, StandIn.obj("error", "unauthorized")); return; }
        Map<String, Object> body = StandIn.jsonBody(ex);
        if (body == null) { StandIn.json(ex, 400, StandIn.obj("error", "JSON object expected")); return; }
        Map<Long, Mark> marks = BOOKMARKS.computeIfAbsent(token, k -> new LinkedHashMap<>());
        synchronized (marks) {
            switch (method) {
                case "getAllList": {
                    List<Object> list = new ArrayList<>();
                    Object ids = body.get("elementIds");
                    if (ids instanceof List) {
                        for (Object id : (List<Object>) ids) {
                            if (!(id instanceof Map)) continue;
                            Map<String, Object> e = (Map<String, Object>) id;
                            Work w = byExternalId(e.get("externalId"));
                            if (w != null && "1".equals(String.valueOf(e.get("siteId"))) && "MANGA".equals(e.get("type")) && marks.containsKey(w.externalId))
                                list.add(item(marks.get(w.externalId)));
                        }
                    } else for (Mark mark : marks.values()) list.add(item(mark));
                    StandIn.json(ex, 200, StandIn.obj("list", list));
                    return;
                }
                case "list": {
                    long offset = body.get("offset") instanceof Number ? ((Number) body.get("offset")).longValue() : 0;
                    long limit = body.get("limit") instanceof Number ? ((Number) body.get("limit")).longValue() : 50;
                    List<Mark> all = new ArrayList<>(marks.values());
                    List<Object> list = new ArrayList<>();
                    for (long i = Math.max(0, offset); i < all.size() && i < offset + Math.max(0, limit); i++) list.add(item(all.get((int) i)));
                    StandIn.json(ex, 200, StandIn.obj("list", list, "total", all.size()));
                    return;
                }
                case "save": {
                    Map<String, Object> id = body.get("elementId") instanceof Map ? (Map<String, Object>) body.get("elementId") : null;
                    Work w = id == null ? null : byExternalId(id.get("externalId"));
                    if (w == null || !"1".equals(String.valueOf(id.get("siteId"))) || !"MANGA".equals(id.get("type"))) {
                        StandIn.json(ex, 400, StandIn.obj("error", "unknown elementId"));
                        return;
                    }
                    Chapter c = body.get("vol") instanceof Number && body.get("num") instanceof Number
                        ? w.chapter(((Number) body.get("vol")).doubleValue(), ((Number) body.get("num")).doubleValue()) : null;
                    long page = body.get("page") instanceof Number ? ((Number) body.get("page")).longValue() : -1;
                    if (c == null || page < 0 || page >= c.pages) {
                        StandIn.json(ex, 400, StandIn.obj("error", "no such chapter or page"));
                        return;
                    }
                    Object status = body.get("status");
                    Mark mark = new Mark(w, c, status instanceof String && !((String) status).isEmpty() ? (String) status : "WATCHING", page);
                    marks.put(w.externalId, mark);
                    StandIn.json(ex, 200, StandIn.obj("ok", true, "item", item(mark)));
                    return;
                }
                default:
                    StandIn.json(ex, 404, StandIn.obj("error", "unknown method " + method));
            }
        }
    }

    static Map<String, Object> item(Mark m) {
        return StandIn.obj(
            "element", StandIn.obj(
                "elementId", StandIn.obj("externalId", m.work.externalId, "siteId", "1", "type", "MANGA"),
                "elementUrl", "/" + m.work.slug, "name", m.work.title,
                "picUrl", IMG + "/covers/" + m.work.slug + ".png", "deleted", false),
            "status", m.status,
            "resume", StandIn.obj("url", chapterPath(m.work, m.chapter) + "#page=" + m.page));
    }

    /** The site account's bookmarks page in the WebView; the account is the gwt cookie's token. */
    static void groupleBookmarks(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!path.equals("/") && !path.equals("/private/bookmarks")) { StandIn.html(ex, 404, "<h1>Не найдено</h1>"); return; }
        String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
        Matcher m = Pattern.compile("(?:^|;\\s*)gwt=([^;]+)").matcher(cookie);
        Map<Long, Mark> marks = m.find() ? BOOKMARKS.get(m.group(1)) : null;
        StringBuilder b = new StringBuilder("<!doctype html><html><head><meta charset=\"utf-8\"><title>Закладки</title></head><body><h1>Закладки</h1>");
        if (marks == null) b.append("<p>Войдите, чтобы увидеть закладки.</p>");
        else synchronized (marks) {
            b.append("<ul>");
            for (Mark mark : marks.values())
                b.append("<li><a href=\"https://a.zazaza.me").append(chapterPath(mark.work, mark.chapter)).append("\">")
                    .append(esc(mark.work.title)).append(", ").append(esc(mark.chapter.title())).append("</a></li>");
            b.append("</ul>");
        }
        StandIn.html(ex, 200, b.append("</body></html>").toString());
    }

    // ---- chapter cache: /api/content-cache/{lookup,upload,pages/<key>/<index>} ----

    static final Pattern CACHE_PAGE = Pattern.compile("/api/content-cache/pages/([0-9a-f]{64})/(\\d{1,9})");

    @SuppressWarnings("unchecked")
    static void cache(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String verb = ex.getRequestMethod();
        if (path.equals("/api/content-cache/lookup") && verb.equals("GET")) {
            String url = StandIn.query(ex).getOrDefault("url", "");
            Cached c = CACHE_BY_URL.get(url);
            if (url.isEmpty()) { StandIn.json(ex, 400, StandIn.obj("ok", false, "error", "url required")); return; }
            if (c == null) { StandIn.json(ex, 404, StandIn.obj("ok", false, "error", "not_found")); return; }
            Map<String, Object> chapter = new LinkedHashMap<>(c.chapter);
            List<Object> pages = new ArrayList<>();
            for (Long index : c.pages.keySet())
                pages.add(StandIn.obj("index", index, "url", StandIn.base(ex) + "/api/content-cache/pages/" + c.key + "/" + index));
            chapter.put("pages", pages);
            StandIn.json(ex, 200, StandIn.obj("ok", true, "chapter", chapter));
            return;
        }
        if (path.equals("/api/content-cache/upload") && verb.equals("POST")) {
            Map<String, Object> body = StandIn.jsonBody(ex);
            Object url = body == null ? null : body.get("url");
            Object pages = body == null ? null : body.get("pages");
            if (!(url instanceof String) || ((String) url).isEmpty() || !(pages instanceof List) || ((List<Object>) pages).isEmpty()) {
                StandIn.json(ex, 400, StandIn.obj("ok", false, "error", "url and pages required"));
                return;
            }
            Cached c = new Cached(sha256((String) url), StandIn.obj("url", url, "title", str(body.get("title")),
                "workTitle", str(body.get("workTitle")), "syncMeta", body.get("syncMeta") instanceof Map ? body.get("syncMeta") : StandIn.obj()));
            for (Object p : (List<Object>) pages) {
                Map<String, Object> page = p instanceof Map ? (Map<String, Object>) p : Map.of();
                String mime = str(page.get("mime"));
                byte[] data;
                try { data = Base64.getDecoder().decode(str(page.get("data"))); } catch (IllegalArgumentException e) { data = new byte[0]; }
                if (!(page.get("index") instanceof Long) || (Long) page.get("index") < 0 || !mime.startsWith("image/") || data.length == 0) {
                    StandIn.json(ex, 400, StandIn.obj("ok", false, "error", "each page needs index, image mime and base64 data"));
                    return;
                }
                c.pages.put((Long) page.get("index"), data);
                c.mimes.put((Long) page.get("index"), mime);
            }
            CACHE_BY_URL.put((String) url, c);
            CACHE_BY_KEY.put(c.key, c);
            StandIn.json(ex, 201, StandIn.obj("ok", true));
            return;
        }
        Matcher m = CACHE_PAGE.matcher(path);
        if (m.matches() && verb.equals("GET")) {
            Cached c = CACHE_BY_KEY.get(m.group(1));
            long index = Long.parseLong(m.group(2));
            byte[] data = c == null ? null : c.pages.get(index);
            if (data == null) StandIn.json(ex, 404, StandIn.obj("ok", false, "error", "not_found"));
            else StandIn.bytes(ex, c.mimes.get(index), data);
            return;
        }
        StandIn.json(ex, 404, StandIn.obj("ok", false, "error", "not_found"));
    }

    static String str(Object o) {
        return o instanceof String ? (String) o : "";
    }

    static String sha256(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Site() {}
}
