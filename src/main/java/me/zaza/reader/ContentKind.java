/*
 * Lists the kinds of downloaded content the app knows. parse turns free text such as a stored
 * contentKind, a type name in any case or a MIME type into a kind and never returns null: anything
 * it cannot read is UNKNOWN.
 */
package me.zaza.reader;

import java.util.Locale;

enum ContentKind {
    IMAGE, TEXT, MIXED, AUDIO, VIDEO, UNKNOWN;

    /**
     * Trims, ignores case and reads '-' as '_', so " image ", "Image" and "IMAGE" are IMAGE. A
     * MIME type counts by its major type: "text/html" is TEXT, "image/png" IMAGE, "audio/mpeg"
     * AUDIO and "video/mp4" VIDEO. Null, blank and other values give UNKNOWN.
     */
    static ContentKind parse(String value) {
        if (value == null) return UNKNOWN;
        String normalized = value.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        if (normalized.startsWith("text/")) return TEXT;
        if (normalized.startsWith("image/")) return IMAGE;
        if (normalized.startsWith("audio/")) return AUDIO;
        if (normalized.startsWith("video/")) return VIDEO;
        for (ContentKind kind : values())
            if (kind.name().toLowerCase(Locale.ROOT).equals(normalized)) return kind;
        return UNKNOWN;
    }
}
