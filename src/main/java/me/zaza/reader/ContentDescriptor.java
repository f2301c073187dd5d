/*
 * Describes what kind of content a JSON item holds, for the stores, download plans and readers
 * that dispatch on it. from reads an explicit kind first (contentKind, contentType, type, kind),
 * then guesses from the content itself: blocks, text or html, pages, and last the MIME type or
 * the primary asset. A null item is UNKNOWN and from never throws.
 */
package me.zaza.reader;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class ContentDescriptor {
    final ContentKind kind;

    private ContentDescriptor(ContentKind kind) {
        this.kind = kind;
    }

    /**
     * Blocks with both TEXT and IMAGE kinds make MIXED and text-only blocks make TEXT; a non-blank
     * text, html or content makes TEXT; a non-empty pages array (old chapter.json, extract.js
     * result) makes IMAGE.
     */
    static ContentDescriptor from(JSONObject item) {
        return new ContentDescriptor(kindOf(item));
    }

    private static ContentKind kindOf(JSONObject item) {
        if (item == null) return ContentKind.UNKNOWN;
        ContentKind kind = ContentKind.parse(first(item, "contentKind", "contentType", "type", "kind"));
        if (kind != ContentKind.UNKNOWN) return kind;
        JSONArray blocks = item.optJSONArray("blocks");
        if (blocks != null) {
            boolean text = false, image = false;
            for (int i = 0; i < blocks.length(); i++) {
                ContentKind block = kindOf(blocks.optJSONObject(i));
                text |= block == ContentKind.TEXT;
                image |= block == ContentKind.IMAGE;
            }
            if (text && image) return ContentKind.MIXED;
            if (text) return ContentKind.TEXT;
        }
        if (!first(item, "text", "html", "content").isEmpty()) return ContentKind.TEXT;
        JSONArray pages = item.optJSONArray("pages");
        if (pages != null && pages.length() > 0) return ContentKind.IMAGE;
        kind = ContentKind.parse(first(item, "mimeType", "mime"));
        if (kind != ContentKind.UNKNOWN) return kind;
        List<ContentAsset> assets = ContentAsset.from(item);
        return assets.isEmpty() ? ContentKind.UNKNOWN : assets.get(0).kind;
    }

    private static String first(JSONObject item, String... names) {
        for (String name : names) {
            String value = item.optString(name).trim();
            if (!value.isEmpty()) return value;
        }
        return "";
    }
}
