/*
 * Turns a source's JSON search response and HTML work page into JSONObjects, using paths, tag
 * names and class names from the SourceManifest given by SourceRuntime.current(). Each entry point
 * first calls require, which throws IllegalStateException when the source lacks the capability.
 * HTML is scanned with regexes: TAG finds each tag, attrs splits it into lowercase-named decoded
 * attributes, and text strips markup from a slice. Links are resolved against a base, filtered by
 * the manifest, and keyed by SyncPolicy.work to drop duplicates.
 */
package me.zaza.reader;

import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class ZazaSource {
    static final String BASE = "https://a.zazaza.me";
    /**
     * DOTALL lets a tag span lines, and the 16000-character cap bounds how far one '<' can match.
     */
    static final Pattern TAG = Pattern.compile("<[^>]{1,16000}>", Pattern.DOTALL);
    /**
     * Exactly one of groups 2 to 4 is set: the double-quoted, single-quoted or bare value.
     * Attributes written without '=' produce no entry.
     */
    static final Pattern ATTR = Pattern.compile("([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    static java.util.Map<String,String> attrs(String tag) {
        java.util.Map<String,String> out = new HashMap<>();
        Matcher m = ATTR.matcher(tag);
        while (m.find()) {
            String name = m.group(1).toLowerCase(Locale.ROOT);
            String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            // When an attribute name repeats, the later value overwrites the earlier one.
            out.put(name, decode(value));
        }
        return out;
    }

    /**
     * Numeric references are replaced first, then named ones. "&amp;" goes last so "&amp;lt;" ends
     * as "&lt;" and not "<". For example, "&#x41;&amp;" becomes "A&". Out-of-range numbers, or
     * ones that overflow parseInt, stay unchanged.
     */
    static String decode(String raw) {
        Matcher m = Pattern.compile("&#(x[0-9a-fA-F]+|[0-9]+);").matcher(raw);
        StringBuffer b = new StringBuffer();
        while (m.find()) {
            String repl = m.group();
            try {
                String n = m.group(1);
                int c = Integer.parseInt(n.startsWith("x") ? n.substring(1) : n,
                        n.startsWith("x") ? 16 : 10);
                if (Character.isValidCodePoint(c)) repl = new String(Character.toChars(c));
            } catch (Exception ignored) {}
            // quoteReplacement keeps a decoded '$' or '\' from being read as a group reference.
            m.appendReplacement(b, Matcher.quoteReplacement(repl));
        }
        m.appendTail(b);
        return b.toString().replace("&nbsp;"," ").replace("&quot;","\"").replace("&apos;","'")
                .replace("&lt;","<").replace("&gt;",">").replace("&amp;","&");
    }

    static String text(String html) {
        // Tags become spaces so words in adjacent elements don't merge. "<b>a</b><i>b</i>" yields
        // "a b".
        return decode(TAG.matcher(html).replaceAll(" ")).replaceAll("\\s+"," ").trim();
    }

    /**
     * Any parse failure returns "", which callers then pass to workUrl or image checks.
     */
    static String resolve(String base, String href) {
        try { return URI.create(base).resolve(href.trim()).toString(); }
        catch (Exception e) { return ""; }
    }

    static boolean workUrl(String url) {
        return SourceRuntime.current().workUrl(url);
    }

    static String searchUrl(String query) {
        require(SourceCapability.SEARCH);
        return SourceRuntime.current().searchUrl(query);
    }

    static JSONArray search(String json) throws Exception {
        require(SourceCapability.SEARCH);
        SourceManifest source = SourceRuntime.current();
        JSONArray data = source.arrayAt(new JSONObject(json), source.searchRowsPath);
        JSONArray out = new JSONArray(); Set<String> seen = new HashSet<>();
        // The trailing slash makes relative links like "x/1" resolve under the base path.
        String base=SourceRegistry.activeBase()+"/";
        for (int i=0;i<data.length();i++) {
            // Non-object rows and rows the manifest rejects are skipped.
            JSONObject item=data.optJSONObject(i); if(item==null||!source.searchRowAllowed(item)) continue;
            String link=resolve(base,source.stringAt(item,source.searchLinkPath)); if(!workUrl(link)) continue;
            // Only the first row with a title for each work key is kept.
            String workKey=SyncPolicy.work(link);
            String title=source.stringAt(item,source.searchTitlePath); if(title.isEmpty()||!seen.add(workKey)) continue;
            long externalId=source.longAt(item,source.searchExternalIdPath);
            JSONObject o=new JSONObject().put("url",workKey).put("title",title)
                    .put("kind",source.stringAt(item,source.searchKindPath)).put("syncMeta",new JSONObject()
                    .put("externalId",externalId).put("siteId",source.searchSiteIdValue)
                    .put("type",source.searchTypeValue));
            String cover=resolve(base,source.stringAt(item,source.searchCoverPath));
            // A cover is added only when covers are supported and the resolved link passes the
            // image check.
            if(SourceRuntime.supports(SourceCapability.COVERS)&&UrlPolicy.image(cover)) o.put("cover",cover);
            out.put(o);
        }
        return out;
    }

    static String chapterKey(String url) {
        require(SourceCapability.CHAPTER_CONTENT);
        // Slashes before the query or the end are stripped, so ".../ch/1/?p=2" becomes
        // ".../ch/1?p=2".
        return UrlPolicy.chapterUrl(url).replaceAll("/+(?=\\?|$)", "");
    }

    static int chapterCount(Collection<JSONObject> chapters) {
        Set<String> paths = new HashSet<>();
        for (JSONObject chapter : chapters) {
            // Chapters count as one when their canonical paths match, even if their queries
            // differ. URLs that throw are not counted.
            try { paths.add(URI.create(chapterKey(chapter.optString("url"))).getPath()); }
            catch (Exception ignored) {}
        }
        return paths.size();
    }

    /**
     * Makes one pass over all tags in order, using state variables. titleStart and openText hold
     * the offset after an open tag, or -1 when none is open.
     */
    static JSONObject work(String html,String pageUrl) throws Exception {
        require(SourceCapability.METADATA); require(SourceCapability.CHAPTER_LIST);
        SourceManifest source=SourceRuntime.current(); if(!source.workUrl(pageUrl)) throw new IllegalArgumentException("Нужна ссылка на произведение");
        // Comments, scripts and styles are removed first so tags inside them are never matched.
        html=html.replaceAll("(?is)<!--.*?-->|<script\\b[^>]*>.*?</script\\s*>|<style\\b[^>]*>.*?</style\\s*>","");
        String expected=SyncPolicy.work(pageUrl); Matcher m=TAG.matcher(html);
        Map<String,JSONObject> out=new LinkedHashMap<>(); String title="",desc="",cover=""; boolean inList=false; String openUrl=""; int titleStart=-1,openText=-1; long externalId=0L;
        while(m.find()) {
            String tag=m.group(),lower=tag.toLowerCase(Locale.ROOT); java.util.Map<String,String> tagAttrs=attrs(tag);
            // The text between the title tags becomes the title, and the last pair found wins.
            if(opens(lower,source.titleTag)) titleStart=m.end(); if(closes(lower,source.titleTag)&&titleStart>=0){title=text(html.substring(titleStart,m.start()));titleStart=-1;}
            // The element whose id matches marks the chapter list as present. A non-numeric id
            // attribute leaves externalId unchanged.
            if(source.chaptersListId.equals(tagAttrs.get("id"))){try{externalId=Long.parseLong(tagAttrs.getOrDefault(source.externalIdAttr,"0"));}catch(Exception ignored){}inList=true;}
            // For covers, the last matching img or og:image tag wins.
            if(SourceRuntime.supports(SourceCapability.COVERS)&&opens(lower,"img")&&hasClass(tagAttrs,source.coverClass))cover=resolve(pageUrl,tagAttrs.getOrDefault("src",""));
            if(SourceRuntime.supports(SourceCapability.COVERS)&&opens(lower,"meta")&&"og:image".equals(tagAttrs.get("property")))cover=resolve(pageUrl,tagAttrs.getOrDefault("content",""));
            if(opens(lower,"meta")&&("description".equals(tagAttrs.get("name"))||"og:description".equals(tagAttrs.get("property"))))desc=text(tagAttrs.getOrDefault("content",""));
            // A pending link is kept only for a chapter URL of this same work. Any other <a>
            // clears it, so its </a> adds nothing.
            if(opens(lower,"a")){if(hasClass(tagAttrs,source.chapterClass)){String href=resolve(pageUrl,tagAttrs.getOrDefault("href",""));if(source.chapterUrl(href)&&SyncPolicy.work(href).equals(expected)){openUrl=UrlPolicy.chapterUrl(href);openText=m.end();}else{openUrl="";openText=-1;}}else{openUrl="";openText=-1;}}
            // Empty link text falls back to the URL path. putIfAbsent keeps the first title for a
            // repeated URL, and LinkedHashMap keeps page order.
            if(closes(lower,"a")&&openText>=0){String t=text(html.substring(openText,m.start()));if(t.isEmpty())t=URI.create(openUrl).getPath();out.putIfAbsent(openUrl,new JSONObject().put("url",openUrl).put("title",t));openText=-1;}
        }
        // A page with no title or no list element is treated as a failed fetch, even if some links
        // were collected.
        if(title.isEmpty()||!inList) throw new IllegalStateException("Сайт не вернул список глав. Возможно, нужен вход или изменился формат страницы.");
        JSONArray chapters=new JSONArray(); for(JSONObject c:out.values())chapters.put(c);
        JSONObject o=new JSONObject().put("url",expected).put("workTitle",title).put("chapters",chapters);
        if(!desc.isEmpty())o.put("description",desc); if(SourceRuntime.supports(SourceCapability.COVERS)&&UrlPolicy.image(cover))o.put("cover",cover);
        // syncMeta is written only for a positive id, so a missing or zero attribute leaves it
        // out.
        if(externalId>0)o.put("syncMeta",new JSONObject().put("externalId",externalId).put("siteId",source.searchSiteIdValue).put("type",source.searchTypeValue));
        return o;
    }

    private static void require(SourceCapability capability) {
        if (!SourceRuntime.supports(capability))
            throw new IllegalStateException("Источник не поддерживает: " + capability.name());
    }

    private static boolean hasClass(java.util.Map<String,String> attributes, String wantedClass) {
        // Matches an exact whitespace-separated class token, so "chapter-old" does not match
        // "chapter".
        return Arrays.asList(attributes.getOrDefault("class", "").split("\\s+")).contains(wantedClass);
    }

    /**
     * Both helpers get the lowercased tag. Requiring '>' or whitespace after the name keeps "<abbr>"
     * from counting as "a".
     */
    private static boolean opens(String tag,String name){return tag.equals("<"+name+">")||tag.startsWith("<"+name)&&tag.length()>name.length()+1&&Character.isWhitespace(tag.charAt(name.length()+1));}
    private static boolean closes(String tag,String name){return tag.startsWith("</"+name+">")||tag.startsWith("</"+name+" ");}
}
