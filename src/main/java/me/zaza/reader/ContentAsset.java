/*
 * Builds immutable asset descriptions from JSON that can list files under assets, pages or a
 * single media object, and writes them back with toJson. For each item, fromObject accepts several
 * key aliases through first, then resolves the kind and role from each other in a fixed order:
 * explicit kind, then MIME type, then role, with the role in turn defaulting from the array it
 * came from and from the kind. The constructor normalizes null strings to empty and negative
 * numbers to zero, so readers never see null or negative values.
 */
package me.zaza.reader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Неизменяемое описание отдельного файла или ресурса пакета. */
final class ContentAsset {
    enum Role { PRIMARY, PAGE, AUDIO_TRACK, VIDEO_TRACK, SUBTITLE, COVER, ATTACHMENT }

    final String id, url, localName, mimeType, language, quality;
    final ContentKind kind;
    final Role role;
    final long sizeBytes, durationMs;
    final int width, height;
    ContentAsset(String id, ContentKind kind, Role role, String url, String localName,
                 String mimeType, String language, String quality, long sizeBytes,
                 long durationMs, int width, int height) {
        // A null kind becomes UNKNOWN and a null role becomes PRIMARY; sizes, duration and
        // dimensions below zero are clamped to zero.
        this.id = text(id); this.kind = kind == null ? ContentKind.UNKNOWN : kind;
        this.role = role == null ? Role.PRIMARY : role; this.url = text(url);
        this.localName = text(localName); this.mimeType = text(mimeType);
        this.language = text(language); this.quality = text(quality);
        this.sizeBytes = Math.max(0L, sizeBytes); this.durationMs = Math.max(0L, durationMs);
        this.width = Math.max(0, width); this.height = Math.max(0, height);
    }

    /** Принимает массив assets, массив страниц и media одним и тем же правилом разбора. */
    static List<ContentAsset> from(JSONObject object) {
        // Results keep input order: all assets, then all pages, then media; a null object or
        // non-object array entries simply add nothing.
        List<ContentAsset> result = new ArrayList<>();
        if (object == null) return result;
        JSONArray assets = object.optJSONArray("assets");
        if (assets != null) {
            for (int i = 0; i < assets.length(); i++) {
                JSONObject item = assets.optJSONObject(i);
                if (item != null) result.add(fromObject(item, i, Role.PRIMARY));
            }
        }
        JSONArray pages = object.optJSONArray("pages");
        if (pages != null) {
            // Для страниц роль по умолчанию — PAGE.
            for (int i = 0; i < pages.length(); i++) {
                JSONObject item = pages.optJSONObject(i);
                if (item != null) result.add(fromObject(item, i, Role.PAGE));
            }
        }
        JSONObject media = object.optJSONObject("media");
        // Media is parsed with index 0, so a media object and the first asset entry, both without
        // ids, each get the generated id primary:0.
        if (media != null) result.add(fromObject(media, 0, Role.PRIMARY));
        return result;
    }

    static ContentAsset fromObject(JSONObject item, int index, Role defaultRole) {
        String mime = first(item, "mimeType", "mime");
        // Kind comes from the first non-empty of four alias keys; only when that is UNKNOWN does
        // the MIME type decide, and only after that does the role below decide.
        ContentKind kind = ContentKind.parse(first(item, "contentKind", "contentType", "type", "kind"));
        if (kind == ContentKind.UNKNOWN) kind = fromMime(mime);
        // An explicit role string wins; otherwise a non-PRIMARY default such as PAGE is kept, and
        // a PRIMARY default turns into a track role for AUDIO or VIDEO kinds.
        Role role = parseRole(item.optString("role"), defaultRole, kind);
        if (kind == ContentKind.UNKNOWN) {
            if (role == Role.PAGE || role == Role.COVER) kind = ContentKind.IMAGE;
            else if (role == Role.AUDIO_TRACK) kind = ContentKind.AUDIO;
            else if (role == Role.VIDEO_TRACK) kind = ContentKind.VIDEO;
            else if (role == Role.SUBTITLE) kind = ContentKind.TEXT;
        }
        String id = first(item, "id", "assetId");
        // Example: an assets entry at index 3 with only mime audio/mpeg gets kind AUDIO from the
        // MIME type, role AUDIO_TRACK from parseRole, and id audio_track:3.
        if (id.isEmpty()) id = role.name().toLowerCase(Locale.ROOT) + ":" + index;
        return new ContentAsset(id, kind, role, first(item, "url", "src"),
                first(item, "localName", "name"), mime, first(item, "language", "lang"),
                first(item, "quality", "label"), item.optLong("sizeBytes", item.optLong("bytes", 0L)),
                item.optLong("durationMs", item.optLong("duration", 0L)),
                item.optInt("width", 0), item.optInt("height", 0));
    }
    private static Role parseRole(String value, Role defaultRole, ContentKind kind) {
        // Replacing hyphens with underscores lets audio-track and audio_track match the same case;
        // toJson writes role names that lowercase back into these cases.
        switch (text(value).trim().toLowerCase(Locale.ROOT).replace('-', '_')) {
            case "page": return Role.PAGE; case "audio": case "audio_track": return Role.AUDIO_TRACK;
            case "video": case "video_track": return Role.VIDEO_TRACK;
            case "subtitle": case "subtitles": return Role.SUBTITLE; case "cover": return Role.COVER;
            case "attachment": return Role.ATTACHMENT; case "primary": return Role.PRIMARY;
            // Reached for empty or unrecognized role text; a non-PRIMARY default, such as PAGE
            // from the pages array, is kept even when the kind is AUDIO or VIDEO.
            default: if (defaultRole != null && defaultRole != Role.PRIMARY) return defaultRole;
                if (kind == ContentKind.AUDIO) return Role.AUDIO_TRACK;
                if (kind == ContentKind.VIDEO) return Role.VIDEO_TRACK;
                return defaultRole == null ? Role.PRIMARY : defaultRole;
        }
    }

    private static ContentKind fromMime(String mime) {
        // Only the major type prefix matters, so audio/mpeg and audio/ogg both map to AUDIO.
        String normalized = text(mime).trim().toLowerCase(Locale.ROOT);
        if (normalized.startsWith("text/")) return ContentKind.TEXT;
        if (normalized.startsWith("image/")) return ContentKind.IMAGE;
        if (normalized.startsWith("audio/")) return ContentKind.AUDIO;
        if (normalized.startsWith("video/")) return ContentKind.VIDEO;
        if (normalized.contains("subtitle") || normalized.equals("application/x-subrip") || normalized.equals("text/vtt")) return ContentKind.TEXT;
        return ContentKind.UNKNOWN;
    }

    private static String first(JSONObject object, String... names) {
        for (String name : names) {
            // optString gives an empty string for a missing key, so blank or missing aliases are
            // skipped and the first non-empty trimmed value wins.
            String value = object.optString(name).trim();
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    JSONObject toJson() {
        try {
            // Required fields are always written, even when empty or zero; the optional strings
            // that follow are written only when non-empty, under the same primary key names
            // fromObject reads.
            JSONObject object = new JSONObject()
                    .put("id", id).put("contentKind", kind.name()).put("role", role.name())
                    .put("mimeType", mimeType).put("sizeBytes", sizeBytes)
                    .put("durationMs", durationMs).put("width", width).put("height", height);
            if (!url.isEmpty()) object.put("url", url); if (!localName.isEmpty()) object.put("localName", localName);
            if (!language.isEmpty()) object.put("language", language);
            if (!quality.isEmpty()) object.put("quality", quality);
            return object;
        } catch (Exception ex) { throw new IllegalStateException("Не удалось сериализовать asset", ex); }
    }
    private static String text(String value) { return value == null ? "" : value; }
}
