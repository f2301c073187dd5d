/*
 * Carries a downloaded mixed chapter's JSON and its image files, keyed by block position, plus an
 * action that close() runs, so it fits try-with-resources. The constructor copies the JSON through
 * its text form and the map into an unmodifiable, insertion-ordered copy, so later changes to the
 * caller's objects do not reach it. A null map becomes empty and a null cleanup becomes a no-op.
 */
package me.zaza.reader;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

final class MixedDownloadPayload implements AutoCloseable {
    final JSONObject content;
    final Map<Integer, File> imageBlocks;
    private final Runnable cleanup;

    MixedDownloadPayload(JSONObject content, Map<Integer, File> imageBlocks) {
        this(content, imageBlocks, () -> {});
    }

    MixedDownloadPayload(JSONObject content, Map<Integer, File> imageBlocks, Runnable cleanup) {
        if (content == null) throw new IllegalArgumentException("MIXED payload отсутствует");
        try { this.content = new JSONObject(content.toString()); }
        catch (Exception e) { throw new IllegalArgumentException("Некорректный MIXED payload", e); }
        this.imageBlocks = Collections.unmodifiableMap(new LinkedHashMap<>(
                imageBlocks == null ? Collections.emptyMap() : imageBlocks));
        this.cleanup = cleanup == null ? () -> {} : cleanup;
    }

    @Override public void close() { cleanup.run(); }
}
