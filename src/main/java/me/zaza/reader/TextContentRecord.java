/*
 * Turns an incoming content JSON object into the record kept for offline text reading.
 * TextDocument picks the body and its format. The body must not be empty and must fit the UTF-8
 * size limit. The record id is a SHA-256 of the source id plus the content id, or the url when
 * there is no content id. Only a fixed set of metadata fields is copied across, so any other key
 * in the input is dropped.
 */
package me.zaza.reader;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

final class TextContentRecord {
    /**
     * Limit on the body's UTF-8 byte count: 16 * 1024 * 1024 = 16,777,216 bytes.
     */
    static final long MAX_BYTES = 16L * 1024L * 1024L;

    static JSONObject normalize(JSONObject source) {
        if (source == null) throw new IllegalArgumentException("Пустой текстовый контент");
        TextDocument document = TextDocument.from(source);
        if (document.empty()) throw new IllegalArgumentException("Текст отсутствует");
        byte[] bytes = document.body.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_BYTES) throw new IllegalArgumentException("Текст превышает лимит 16 МБ");
        String sourceId = source.optString("sourceId").trim();
        String sourceContent = source.optString("id").trim();
        String url = source.optString("url").trim();
        // A content id is preferred over the url. For example, sourceId "s1" with an empty id and
        // url "u" gives the identity "s1|u", so the same item always hashes to the same record id.
        String identity = sourceId + "|" + (!sourceContent.isEmpty() ? sourceContent : url);
        // The identity ends in "|" when both fallbacks are empty after trimming, whatever the
        // sourceId.
        if (identity.endsWith("|")) throw new IllegalArgumentException("У контента нет устойчивого идентификатора");
        try {
            JSONObject result = new JSONObject()
                .put("id", hash(identity))
                .put("sourceContentId", sourceContent)
                .put("sourceId", sourceId)
                .put("url", url)
                .put("title", document.title.trim().isEmpty() ? "Глава" : document.title.trim())
                .put("workTitle", source.optString("workTitle"))
                .put("contentKind", ContentKind.TEXT.name())
                .put("bytes", bytes.length);
            copy(source, result, "work");
            copy(source, result, "workId");
            if (document.format == TextDocument.Format.HTML) result.put("html", document.body);
            else result.put("text", document.body);
            return result;
        } catch (Exception error) {
            throw new IllegalStateException("Не удалось подготовить текст для офлайна", error);
        }
    }

    /**
     * Returns 64 lowercase hex characters, two per digest byte, which is the form TextContentStore
     * requires for file names and ids.
     */
    static String hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            // The mask keeps negative bytes from sign-extending, so 0xF3 prints as "f3" and every
            // byte gives exactly two characters.
            for (byte item : digest) result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return result.toString();
        } catch (Exception error) {
            throw new IllegalStateException("SHA-256 недоступен", error);
        }
    }

    /**
     * Copies only a non-blank value and stores it trimmed, so a blank input never adds the key.
     */
    private static void copy(JSONObject source, JSONObject target, String field) throws Exception {
        String value = source.optString(field).trim();
        if (!value.isEmpty()) target.put(field, value);
    }

    private TextContentRecord() {}
}
