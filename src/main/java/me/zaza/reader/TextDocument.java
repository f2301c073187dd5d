/*
 * Gets one readable body out of a content JSON object. It uses the first non-blank source in this
 * order: "text", then "html", then the text of the "blocks" joined together. Plain text is
 * normalized, while HTML is kept exactly as given. The constructor turns nulls into empty strings
 * and PLAIN, so no field is ever null.
 */
package me.zaza.reader;

import org.json.JSONArray;
import org.json.JSONObject;

final class TextDocument {
    enum Format { PLAIN, HTML }

    final String id;
    final String title;
    final String body;
    final Format format;

    TextDocument(String id, String title, String body, Format format) {
        this.id = id == null ? "" : id;
        this.title = title == null ? "" : title;
        this.body = body == null ? "" : body;
        this.format = format == null ? Format.PLAIN : format;
    }

    static TextDocument from(JSONObject source) {
        if (source == null) return new TextDocument("", "", "", Format.PLAIN);
        String id = source.optString("id");
        // "Глава" is used only when the key is missing; an existing empty title stays "".
        String title = source.optString("title", "Глава");
        String text = source.optString("text");
        if (!text.trim().isEmpty()) return new TextDocument(id, title, normalize(text), Format.PLAIN);
        String html = source.optString("html");
        if (!html.trim().isEmpty()) return new TextDocument(id, title, html, Format.HTML);
        JSONArray blocks = source.optJSONArray("blocks");
        if (blocks == null) return new TextDocument(id, title, "", Format.PLAIN);
        StringBuilder result = new StringBuilder();
        for (int index = 0; index < blocks.length(); index++) {
            JSONObject block = blocks.optJSONObject(index);
            if (block == null) continue;
            // A block's kind comes from the first non-blank value among these keys.
            ContentKind kind = ContentKind.parse(first(block, "contentKind", "contentType", "type", "kind"));
            // Image, audio and video blocks add nothing to the text.
            if (kind == ContentKind.IMAGE || kind == ContentKind.AUDIO || kind == ContentKind.VIDEO) continue;
            String value = first(block, "text", "content");
            if (value.trim().isEmpty()) continue;
            // Blocks are separated by a blank line and each is trimmed. For example, "a" and " b "
            // become "a\n\nb".
            if (result.length() > 0) result.append("\n\n");
            result.append(value.trim());
        }
        return new TextDocument(id, title, normalize(result.toString()), Format.PLAIN);
    }

    boolean empty() { return body.trim().isEmpty(); }

    int length() { return body.length(); }

    /**
     * Returns the matching value untrimmed, or "" when every named key is blank or missing.
     */
    private static String first(JSONObject source, String... names) {
        for (String name : names) {
            String value = source.optString(name);
            if (!value.trim().isEmpty()) return value;
        }
        return "";
    }

    /**
     * Turns CRLF and lone CR into LF, removes spaces and tabs before each line break, and shrinks
     * three or more breaks to two. For example, "a \r\n\r\n\r\nb" becomes "a\n\nb".
     */
    private static String normalize(String value) {
        return value.replace("\r\n", "\n").replace('\r', '\n').replaceAll("[ \\t]+\\n", "\n").replaceAll("\\n{3,}", "\n\n").trim();
    }
}
